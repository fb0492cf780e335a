/*
 * Moves a unit that chases a target unit across the tile grid. In state 0, each animation tick
 * picks a free tile beside the target, plans a path to it as queued directions, and then starts
 * one queued direction per tick. While a reload is requested, the same queue instead plays
 * scripted moves with pause markers, or random moves for team 1 units. State 10 only continues the
 * current step, and every other state does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class Pursuer extends Unit
{
	public Pursuer(String name, int unitId, byte sprite, byte gridX, byte gridY, byte direction, boolean loadSprites)
	{
		super(unitId, name, sprite, gridX, gridY, direction, (byte)3, loadSprites);
		updateScreenPos();
	}

	public final void readFromStream(DataInputStream ds) {}

	/**
	 * True only when the target shares this unit's row or column and lies at most range tiles
	 * away.
	 */
	private boolean isInLine(Unit target, int range)
	{
		int dx = Math.abs(gridX - target.gridX);
		int dy = Math.abs(gridY - target.gridY);
		if (dx > range || dy > range || (gridX != target.gridX && gridY != target.gridY))
		{
			return false;
		}
		return true;
	}

	public final void updateAnimation()
	{
		switch (actionState)
		{
		case 0:
			byte[] coords = null;
			if (!GameScreen2.reloadRequested && inQueue)
			{
				Unit targetUnit = super.getTargetUnit();
				if (targetUnit == null)
				{
					return;
				}
				// Off the target's row and column, or beyond captureRange, the unit heads for a
				// tile beside the target. In line but more than one tile away, it does the same.
				// In line and adjacent, coords stays null, so no path is planned.
				coords = isInLine(targetUnit, captureRange) ? 
							(!isInLine(targetUnit, 1) ? 
								chooseStep((byte)targetUnit.direction, (byte)targetUnit.gridX, (byte)targetUnit.gridY) 
								: coords) : 
							chooseStep((byte)targetUnit.direction, (byte)targetUnit.gridX, (byte)targetUnit.gridY);
				// A result of {-1, -1} from chooseStep means every neighbour of the target is off
				// the grid, impassable or occupied.
				if (coords != null && coords[0] != -1)
				{
					tryStep(coords[0], coords[1]);
				}
			}
			// Queued directions are used up one per tick; break leads to stepMove below. During a
			// reload the queue is left to the branch below, which reads its pause markers.
			if (!GameScreen2.reloadRequested && !actionQueue.isEmpty())
			{
				startMoveTo(((Byte)actionQueue.dequeue()).byteValue());
				break;
			}
			else if (GameScreen2.reloadRequested && ((forcedMove) || (team == 1 && canMove)))
			{
				if (waitTicks > 0)
				{
					waitTicks -= 1;
				}
				else if (actionQueue.isEmpty())
				{
					// Once the queue is drained, a forced move ends facing forcedDirection, while
					// other units pick a new random move.
					if (forcedMove)
					{
						forcedMove = false;
						setAnimState(forcedDirection);
						returnToIdle();
					}
					else
					{
						returnToIdle();
						chooseRandomMove();
					}
				}
				else
				{
					byte nextCmd = ((Byte)actionQueue.dequeue()).byteValue();
					if (nextCmd != -1)
					{
						if (forcedMove || canMoveTo(nextCmd))
						{
							startMoveTo(nextCmd);
							stepMove();
						}
					}
					else
					{
						// A -1 entry is a pause marker, and the byte after it is how many ticks to
						// wait. For example, the entries -1, 3 skip three ticks.
						waitTicks = ((Byte)actionQueue.dequeue()).byteValue();
					}
				}
			}
			else if (!returning)
			{
				returning = true;
				if (inQueue)
				{
					super.setAnimState(GameScreen2.heroes[0].direction);
				}
				else
				{
					super.setAnimState(direction);
				}
				return;
			}
			if (returning)
			{
				tickAnimTimer();
			}
			return;
		// State 10 falls through to stepMove after the switch.
		case 10:
			break;
		case 60:
			return;
		default:
			return;
		}
		stepMove();
	}
	
	// Returns the free tile next to the target that is closest to this unit, or {-1, -1} if there is none.
	private byte[] chooseStep(byte targetDirection, byte targetTileX, byte targetTileY)
	{
		byte[][] steps = null;
		// The candidate order depends on the target's direction. Because ties keep the earlier
		// index, this order sets priority. Example: with the target at (5,5) facing 0 and this
		// unit at (5,8), the candidate (5,6) has a squared distance of 4 and wins.
		switch (targetDirection)
		{
		case 0:
			steps = new byte[][] { { targetTileX, (byte)(targetTileY + 1) }, { (byte)(targetTileX + 1), targetTileY }, { (byte)(targetTileX - 1), targetTileY }, { targetTileX, (byte)(targetTileY - 1) } };
			break;
		case 1:
			steps = new byte[][] { { targetTileX, (byte)(targetTileY - 1) }, { (byte)(targetTileX + 1), targetTileY }, { (byte)(targetTileX - 1), targetTileY }, { targetTileX, (byte)(targetTileY + 1) } };
			break;
		case 2:
			steps = new byte[][] { { (byte)(targetTileX + 1), targetTileY }, { targetTileX, (byte)(targetTileY - 1) }, { targetTileX, (byte)(targetTileY + 1) }, { (byte)(targetTileX - 1), targetTileY } };
			break;
		case 3:
			steps = new byte[][] { { (byte)(targetTileX - 1), targetTileY }, { targetTileX, (byte)(targetTileY - 1) }, { targetTileX, (byte)(targetTileY + 1) }, { (byte)(targetTileX + 1), targetTileY } };
		}
		int bestIndex = -1;
		int minDistance = 10000;
		int n = steps.length;
		for (int i = 0; i < n; i++)
		{
			byte stepX = steps[i][0];
			byte stepY = steps[i][1];
			// A candidate counts only if it is on the grid, has a non-negative terrain cost and
			// has no unit on it.
			if ((stepX >= 0 && stepX < Unit.gridWidth && stepY >= 0 && stepY < Unit.gridHeight && Unit.terrainCost[stepY][stepX] >= 0) && 
				(Unit.unitGrid[stepY][stepX] == null))
			{
				int distance = (stepX - gridX) * (stepX - gridX) + (stepY - gridY) * (stepY - gridY);
				if (distance >= minDistance)
				{
					continue;
				}
				bestIndex = i;
				minDistance = distance;
			}
		}
		if (bestIndex == -1)
		{
			return new byte[] { -1, -1 };
		}
		return steps[bestIndex];
	}

	/**
	 * Returns false when the unit already stands on the target. Returns true when a plan is
	 * already queued or a new path was queued.
	 */
	private boolean tryStep(byte targetX, byte targetY)
	{
		if (targetX == gridX && targetY == gridY)
		{
			return false;
		}
		if (!actionQueue.isEmpty())
		{
			return true;
		}
		Vector<?> path = TileMap.findPath(gridX, gridY, targetX, targetY, true);
		int pathLength = path.size();
		if (pathLength > 0)
		{
			int currentX = gridX;
			int currentY = gridY;
			// Entry 0 is skipped. Each later entry becomes the direction from the previous
			// position, starting at the unit's own tile.
			for (int i = 1; i < pathLength; i++)
			{
				byte[] coord = (byte[])path.elementAt(i);
				byte dir = (byte)GameScreen2.compareDirection(currentX, currentY, coord[0], coord[1]);
				actionQueue.enqueue(new Byte(dir));
				currentX = coord[0];
				currentY = coord[1];
			}
			return true;
		}
		// With no path, setting returning lets updateAnimation fall into its idle branch.
		returning = true;
		return false;
	}

	/**
	 * Tile range that isInLine uses in updateAnimation to decide whether the target is lined up.
	 */
	private byte captureRange = 6;

}
