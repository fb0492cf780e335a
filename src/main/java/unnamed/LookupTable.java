/*
 * Loads a resource in which string keys each map to a string array, keeps them in a Hashtable, and
 * looks them up by key. The no-argument constructor leaves table null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class LookupTable
{
	public Hashtable table;

	public LookupTable(String path)
	throws IOException
	{
		this.table = new Hashtable();
		load(new DataInputStream(getClass().getResourceAsStream(path)));
	}

	private void load(DataInputStream stream)
	throws IOException
	{
		// Stream layout: a key-count byte, then for each key a UTF key, a value-count byte and
		// that many UTF values. Counts are signed bytes.
		byte keyCount = stream.readByte();
		EquipTemplate.buffer.delete(0, EquipTemplate.buffer.length());
		for (int i = 0; i < keyCount; i++)
		{
			String key = stream.readUTF();
			byte valueCount = stream.readByte();
			String[] values = new String[valueCount];
			for (int j = 0; j < valueCount; j++)
			{
				values[j] = stream.readUTF();
			}
			this.table.put(key, values);
		}
		stream.close();
	}

	public final String[] get(String key)
	{
		return (String[])this.table.get(key);
	}

	public LookupTable() {}
}
