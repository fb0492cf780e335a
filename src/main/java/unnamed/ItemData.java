/*
 * Builds a Unit from a string record and manages the static LookupTable loaded from "/m.dat". The
 * constructor parses fields at fixed positions, from fields[0] through fields[16]. findRecord
 * queries the table by numeric id, so loadData must run first. unloadData clears and drops the
 * table, and findRecord can only be used again after loadData.
 */
package unnamed;

import java.io.DataInputStream;

// 物品数据
public final class ItemData extends Unit {
    byte[] dropIds;
    static LookupTable dataFile;

    /**
     * fields needs at least 17 entries. Any non-numeric entry makes the parse throw
     * NumberFormatException.
     */
    public ItemData(byte id, byte typeId, String[] fields, byte gridX, byte gridY,
            boolean flag) {
        super(id, fields[0], Byte.parseByte(fields[1]), gridX, gridY, (byte) 0, (byte) 2, false);
        this.groupId = typeId;
        this.level = Byte.parseByte(fields[2]);
        this.hp = Short.parseShort(fields[3]);
        // hp and maxHpStat are both taken from fields[3], mp and its cap maxMpStat from fields[4].
        this.maxHpStat = Short.parseShort(fields[3]);
        this.mp = Short.parseShort(fields[4]);
        this.maxMpStat = this.mp;
        this.baseAttack = Short.parseShort(fields[5]);
        this.baseDefense = Short.parseShort(fields[6]);
        this.luck = Short.parseShort(fields[7]);
        this.agility = Short.parseShort(fields[8]);
        this.speed = Short.parseShort(fields[9]);
        this.experience = Short.parseShort(fields[10]);
        // Three drop ids are taken from fields 11 to 13, and three skill ids from fields 14 to 16.
        // skillLevelList is sized to match but left at zero.
        this.dropIds = new byte[3];
        this.dropIds[0] = Byte.parseByte(fields[11]);
        this.dropIds[1] = Byte.parseByte(fields[12]);
        this.dropIds[2] = Byte.parseByte(fields[13]);
        this.skillIds = new byte[3];
        this.skillLevelList = new byte[3];
        this.skillIds[0] = Byte.parseByte(fields[14]);
        this.skillIds[1] = Byte.parseByte(fields[15]);
        this.skillIds[2] = Byte.parseByte(fields[16]);
    }

    public final void readFromStream(DataInputStream stream) {
    }

    static void loadData() {
        try {
            dataFile = null;
            // If loading fails, the exception is printed and dataFile stays null.
            dataFile = new LookupTable("/m.dat");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static String[] findRecord(int id) {
        // The key is the id's decimal text, for example 7 looks up "7".
        return dataFile.get("" + id);
    }

    static void unloadData() {
        if (dataFile != null) {
            // The table's entries are cleared before the table and the file are dropped.
            dataFile.table.clear();
            dataFile.table = null;
            dataFile = null;
        }
    }
}
