/*
 * Loads equipment templates from the resource "/i.dat" into a static Hashtable and serves them by
 * id. loadTemplates reads a count byte, then builds one template per fixed-layout record, and
 * stores each under the GameScreen2.byteCache entry for its typeId. getTemplate looks templates up
 * under that same key, so it only finds anything after loadTemplates has run. For kinds 1 and 2
 * the constructor appends the level requirement to the description, using the shared static
 * buffer. The accessors expose the stat bonuses, and canEquip compares a unit's level with the
 * requirement.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

// 装备模板
public final class EquipTemplate {
    byte typeId;
    String name;
    String desc;
    short price;
    private byte reqLevel;
    byte kind;
    byte rank;
    private short attackBonus;
    short defense;
    short attack;
    short hpGain;
    short mpGain;
    byte slot;
    private static Hashtable templates;
    public static StringBuffer buffer;

    static {
        String[] labels = { "全部", "二虎", "童渊", "杜文雁", "颜雨", "王越和童渊",
                "杜文雁和颜雨" };
        String[] ids = { "0123", "0", "1", "2", "3", "01", "23" };
        templates = new Hashtable();
        buffer = new StringBuffer();
    }

    /**
     * Reads one record in a fixed order. The discarded reads keep the stream aligned with the next
     * field, so removing or reordering any read would shift every later field and every later
     * record.
     */
    private EquipTemplate(DataInputStream stream) throws IOException {
        this.typeId = stream.readByte();
        this.name = stream.readUTF();
        this.kind = stream.readByte();
        stream.readByte();
        this.price = stream.readShort();
        stream.readByte();
        this.reqLevel = stream.readByte();
        this.desc = stream.readUTF();
        this.rank = stream.readByte();
        this.hpGain = stream.readShort();
        this.mpGain = stream.readShort();
        this.defense = stream.readShort();
        stream.readShort();
        this.attack = stream.readShort();
        stream.readShort();
        stream.readShort();
        this.attackBonus = stream.readShort();
        stream.readShort();
        stream.readShort();
        stream.readByte();
        this.slot = stream.readByte();
        stream.readByte();
        // For kinds 1 and 2 the text "要求:N级" is appended to desc, for example a requirement of 5
        // adds "要求:5级". The static buffer is cleared before and after use because every template
        // shares it.
        if (this.kind == 1 || this.kind == 2) {
            buffer.delete(0, buffer.length());
            buffer.append(this.desc);
            buffer.append("要求:" + this.reqLevel + "级");
            this.desc = buffer.toString();
            buffer.delete(0, buffer.length());
        }
    }

    /**
     * Returns true when the unit's level is at least reqLevel: reqLevel 5 with level 5 gives true,
     * with level 4 gives false.
     */
    final boolean canEquip(Unit unit) {
        if (unit.level >= this.reqLevel) {
            return true;
        }
        return false;
    }

    final short getHpGain() {
        return this.hpGain;
    }

    final short getMpGain() {
        return this.mpGain;
    }

    /**
     * Adds the base attack and the bonus, then casts to short, for example 30 + 12 gives 42. A sum
     * above 32767 wraps in the cast.
     */
    final short getTotalAttack() {
        return (short) (this.attack + this.attackBonus);
    }

    final short getDefense() {
        return this.defense;
    }

    /**
     * The first byte is the record count, and the loop counter is also a byte. A count that reads
     * as negative builds no templates. Any exception is printed and ends loading, and templates
     * stored before it stay in the table.
     */
    public static void loadTemplates() {
        DataInputStream stream = new DataInputStream("".getClass()
                .getResourceAsStream("/i.dat"));
        try {
            byte count = stream.readByte();
            for (byte i = 0; i < count; ++i) {
                EquipTemplate template = new EquipTemplate(stream);
                // The key is the byteCache entry for typeId, so a later record with the same
                // typeId replaces the earlier one.
                templates.put(GameScreen2.byteCache[template.typeId], template);
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static EquipTemplate getTemplate(byte id) {
        return (EquipTemplate) templates.get(GameScreen2.byteCache[id]);
    }

    public static int getTemplateCount() {
        return templates.size();
    }
}
