package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemRecord extends Unit {

	public ItemRecord(DataInputStream stream, boolean params) throws IOException {
		super(stream, (byte) 0, params);
	}

	/**
	 * data[0] gives itemClass and the last element is added as a skill, so data needs at least one
	 * element.
	 */
	public ItemRecord(byte id, String name, byte kind, byte[] data, boolean params) {
		super(id, name, kind, (byte) 0, (byte) 0, (byte) 0, (byte) 0, params);
		this.recordType = 1;
		this.itemClass = data[0];
		this.skillIds = new byte[5];
		this.moveFlags = new byte[4];
		this.skillLevels = new byte[14];
		int length = skillLevels.length;
		// Fills skillLevels[i] = i + 1, two entries per pass, giving 1, 2, ... 14.
		for (int idx = 0; idx < length; idx = idx + 1 + 1) {
			skillLevels[idx] = (byte) (idx + 1);
			if (idx + 1 < length) {
				skillLevels[idx + 1] = (byte) (idx + 1 + 1);
			}
		}
		addSkill(data[data.length - 1]);
		applyStats(data);
	}

	public final void readFromStream(DataInputStream stream) throws IOException {
		super.readState(stream);
	}
}
