package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ItemRecord extends Unit {
	int deathCount;
	byte[] bonusStats;
	short statPoints;
	String pendingText;
	boolean finished;
	byte currentMode;
	byte defaultMode;
	Image cachedImage;
	Image bImage;

	public ItemRecord(DataInputStream stream, boolean loadSprites) throws IOException {
		super(stream, (byte) 0, loadSprites);
	}

	/**
	 * data[0] gives level and the last element is added as a skill, so data needs at least one
	 * element.
	 */
	public ItemRecord(byte id, String name, byte sprite, byte[] data, boolean loadSprites) {
		super(id, name, sprite, (byte) 0, (byte) 0, (byte) 0, (byte) 0, loadSprites);
		this.direction = 1;
		this.level = data[0];
		this.skillIds = new byte[5];
		this.skillLevelList = new byte[4];
		this.learnedFlags = new byte[14];
		int length = learnedFlags.length;
		// Fills learnedFlags[i] = i + 1, two entries per pass, giving 1, 2, ... 14.
		for (int idx = 0; idx < length; idx = idx + 1 + 1) {
			learnedFlags[idx] = (byte) (idx + 1);
			if (idx + 1 < length) {
				learnedFlags[idx + 1] = (byte) (idx + 1 + 1);
			}
		}
		addSkill(data[data.length - 1]);
		applyStats(data);
	}

	public final void readFromStream(DataInputStream stream) throws IOException {
		super.readState(stream);
	}
}
