package unnamed;

import java.io.DataInputStream;

/**
 * A unit placed on the map by a script (an NPC or a map enemy). It keeps its own move speed, and
 * holds the pose that actOnUnit saves and endAction restores while the hero talks to it.
 */
public final class SkillUnit extends Unit
{
	int savedDirection;
	int savedFrameIndex;
	boolean savedWaiting;
	byte savedActionState;

	/**
	 * The caller sets the team. canWander only matters for team 1, whose units walk at random
	 * while it is set.
	 */
	public SkillUnit(String name, int unitId, byte sprite, byte gridX, byte gridY, byte direction, boolean canWander, boolean loadSprites)
	{
		super(unitId, name, sprite, gridX, gridY, direction, (byte)2, loadSprites);
		canMove = canWander;
		updateScreenPos();
	}

	public final void readFromStream(DataInputStream ds) {}
}
