/*
 * Models a map creature with a side, a behaviour state and either one position or a list of
 * waypoints, along with static grid helpers for line of sight, distances and pathfinding on
 * MapRenderer.currentMap. findPath floods a shared distance grid outward from the destination and
 * reports the cheapest first move from the start. stepToward turns that move into an effect queued
 * on an EffectList. act chooses, by state and dice rolls, between turning, following waypoints,
 * jumping to a random neighbour or stepping, and spends action points for each choice.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Pawn extends Creature {
	/**
	 * When findPath runs for this side, a pawn on the same side lets the path through its tile and
	 * any other pawn blocks it.
	 */
	public byte side;
	private short nameId;
	/**
	 * Selects how position is stored: states 0, 1 and 3 hold one short[] point, and state 2 holds
	 * a short[][] of waypoints.
	 */
	public byte state = 0;
	private Object position = null;
	public QuestStep[] parts = null;
	public Integer slot = null;
	/**
	 * Index of the current waypoint in position when state is 2; act wraps it to 0 after the last
	 * waypoint.
	 */
	public byte frame = 0;
	/**
	 * Slot entries that findTarget scores by path cost.
	 */
	public ObjectList items = new ObjectList();

	/**
	 * Sentinel for an unreachable destination. Callers compare against it with ==, so a different
	 * empty array would not be recognised.
	 */
	private static int[] noPath = new int[0];
	/**
	 * Scratch grid shared by every findPath call. It is reallocated only when the map's width or
	 * height changes and is rewritten in full on each call.
	 */
	private static byte[][] pathGrid = null;

	/**
	 * Sign of the cross product of (p1 - p0) and (p2 - p0): 1 or -1 for the two sides of the line
	 * p0-p1, and 0 when the points are collinear. For p0 (0,0), p1 (1,0) and p2 (0,1), the product
	 * is 1*1 - 0*0 = 1.
	 */
	private static final int orientation(int x0, int y0, int x1, int y1,
					  				   	 int x2, int y2) {
		int res = 0;
		if ((res = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0)) > 0) return 1;
		else if (res < 0) return -1;
		else return 0;
	}

	/**
	 * Segments cross only when each segment's endpoints get different orientations against the
	 * other segment's line. Equal orientations, including both collinear, mean no crossing.
	 */
	public static final boolean segmentsCross(int x00, int y00, int x01, int y01,
											  int x10, int y10, int x11, int y11) {
		if (orientation(x00, y00, x01, y01, x10, y10)
				==
			orientation(x00, y00, x01, y01, x11, y11)) return false;
		if (orientation(x10, y10, x11, y11, x00, y00)
				==
			orientation(x10, y10, x11, y11, x01, y01)) return false;
		return true;
	}

	/**
	 * Floored Euclidean distance: (0,0) to (3,4) gives 5, and the diagonal (0,0) to (1,1) gives 1,
	 * the same as an orthogonal neighbour.
	 */
	public static final int distance(int x1, int y1, int x2, int y2) {
		x1 = Math.abs(x1 - x2);
		y1 = Math.abs(y1 - y2);
		return (int)Math.floor(Math.sqrt(x1 * x1 + y1 * y1));
	}

	/**
	 * Returns false for a distance of exactly 1. Otherwise returns true when distance plus
	 * beforeSpell exceeds paths, or when the current map's mapFlags is 1 and distance exceeds
	 * attackRange. With paths 5, beforeSpell 2 and distance 4, 6 > 5 gives true.
	 */
	public static final boolean canReach(int paths, int beforeSpell, int attackRange,
										 int x, int y, int x1, int y1) {
		int actDist = 0;
		if ((actDist = distance(x, y, x1, y1)) == 1) return false;
		
		if (actDist + beforeSpell > paths) return true;
		else if (MapRenderer.currentMap.mapFlags == 1
				 &&
				 actDist > attackRange) {
			return true;
		} else return false;
	}

	public static final boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
		// Touching tiles, and a tile with itself, always see each other, and no walls are tested
		// for them.
		if (Math.abs(x1 - x2) <= 1 && Math.abs(y1 - y2) <= 1) return true;

		// sight line between the tile centres, in pixels
		int px1 = (x1 << 5) + 16;
		int py1 = (y1 << 5) + 16;
		int px2 = (x2 << 5) + 16;
		int py2 = (y2 << 5) + 16;
		// Pulls both ends one pixel toward each other on each axis where they differ, so the
		// tested segment stops just short of the two centre points.
		if (px1 < px2) {
			px1++;
			px2--;
		} else if (px1 > px2) {
			px1--;
			px2++;
		}
		if (py1 < py2) {
			py1++;
			py2--;
		} else if (py1 > py2) {
			py1--;
			py2++;
		}

		ObjectList blocking = new ObjectList(); // 0: x1, 1: y1, 2: x2, 3: y2
		// Bounding box of the two tiles in pixels, whole tiles included: tiles (2,3) and (5,3)
		// give x from 64 to 192 and y from 96 to 128. Walls with both ends beyond the same side of
		// this box are dropped before the crossing tests.
		int xMin = Math.min(x1, x2) << 5;
		int yMin = Math.min(y1, y2) << 5;
		int xMax = (Math.max(x1, x2) + 1) << 5;
		int yMax = (Math.max(y1, y2) + 1) << 5;
		ObjectList borders = MapRenderer.currentMap.wallSegments;
		short[] border = null;
		for (int i = borders.size - 1; i >= 0; i--) {
			border = (short[])borders.get(i);
			if ((border[0] < xMin && border[2] < xMin)
				||
				(border[0] > xMax && border[2] > xMax)
				||
				(border[1] < yMin && border[3] < yMin)
				||
				(border[1] > yMax && border[3] > yMax)) continue;

			blocking.add(border);
		}

		for (int i = blocking.size - 1; i >= 0; i--) {
			border = (short[])blocking.get(i);
			// A single crossing wall is enough to block sight.
			if (segmentsCross(px1, py1, px2, py2, border[0], border[1],
				border[2], border[3])) return false;
		}

		return true;
	}

	/**
	 * Picks the slot in items with the lowest path cost from (x, y), skipping unreachable slots
	 * and slots whose creature is in disabled. The comparison is strict, so on a tie the slot
	 * examined first, the highest index, wins. Returns null when no slot qualifies.
	 */
	public final Slot findTarget(int x, int y, ObjectList disabled) {
		int[] pathResult = null;
		Slot res = null;
		int min = Integer.MAX_VALUE;
		int length = 0;
		for (int i = items.size - 1; i >= 0; i--) {
			Slot slot = (Slot)items.get(i);
			pathResult = findPath(x, y, slot.tileX, slot.tileY, (byte)1);
			if (pathResult == null || pathResult == noPath) continue;

			// A one-element result holds only the search's step count; otherwise the cost is
			// element 2.
			if (pathResult.length == 1) length = pathResult[0];
			else length = pathResult[2];
			if (length < min && disabled.indexOf(slot.creature) == -1) {
				res = slot;
				min = length;
			}
		}

		return res;
	}

	/**
	 * Checks the up to eight cells around (x, y), skipping the cell itself and any cell off the
	 * grid.
	 */
	public static final boolean hasNeighbor(byte[][] path, int x, int y, byte nVal) {
		for (byte i = 0; i < 3; i++) {
			for (byte j = 0; j < 3; j++) {
				if (i == 1 && j == 1 ||
					x - i + 1 < 0 ||
					x - i + 1 >= path.length ||
					y - j + 1 < 0 ||
					y - j + 1 >= path[0].length) continue;
				if (path[x - i + 1][y - j + 1] == nVal) return true;
			}
		}

		return false;
	}

	private static int[] findPath(int x1, int y1, int x2, int y2, byte side) {
		// Neighbouring or identical tiles need no search: the move is the plain offset with cost
		// 1, unless the destination tile kind is 0.
		if (Math.abs(x1 - x2) <= 1 && Math.abs(y1 - y2) <= 1) {
			if (MapRenderer.currentMap.getTileKind(x2, y2) == 0) return noPath;
			else return new int[] {x2 - x1, y2 - y1, 1};
		}

		if (pathGrid == null || pathGrid.length != MapRenderer.currentMap.width ||
			pathGrid[0].length != MapRenderer.currentMap.height) {
			pathGrid = new byte[MapRenderer.currentMap.width][MapRenderer.currentMap.height];
		}
		int xLen = pathGrid.length;
		int yLen = pathGrid[0].length;
		byte step = 0;
		Creature target = null;

		// -1: blocked, 0: free, > 0: distance from the target
		for (short x = 0; x < xLen; x++) {
			for (short y = 0; y < yLen; y++) {
				if (MapRenderer.currentMap.getTileKind(x, y) == 0) {
					pathGrid[x][y]= -1;
				} else if (x == x1 && y == y1) {
					pathGrid[x][y] = -1;
				} else if ((x == x2 && y == y2) ||
						MapRenderer.currentMap.getEntityAt(x, y) == null) {
					pathGrid[x][y] = 0;
				} else {
					target = MapRenderer.currentMap.getEntityAt(x, y);
					if (target instanceof Pawn) {
						if (((Pawn)target).side != side) {
							pathGrid[x][y] = -1;
						} else {
							pathGrid[x][y] = 0;
						}
					} else if (target instanceof UnitData && side == 1) {
							pathGrid[x][y] = -1;
					} else {
						pathGrid[x][y] = 0;
					}
				}
			}
		}

		step = 1;
		int progress = 0; // 1: start reached, 2: search finished
		int remaining = 0; // further rounds to search before giving up
		short x = -1;
		short y = -1;
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		byte val = 0;
		byte min = -1;
		// Each round scans a square of radius step around the destination, clamped to the map, and
		// numbers free cells next to a cell holding step - 1. In round 1 that value is 0, so the
		// free cells beside the destination are numbered.
		do {
			minX = x2 - step;
			maxX = x2 + step;
			minY = y2 - step;
			maxY = y2 + step;
			if (minX < 0) minX = 0;
			if (maxX > MapRenderer.currentMap.width - 1) {
				maxX = MapRenderer.currentMap.width - 1;
			}
			if (minY < 0) minY = 0;
			if (maxY > MapRenderer.currentMap.height - 1) {
				maxY = MapRenderer.currentMap.height - 1;
			}

			for (int cellX = minX; cellX <= maxX; cellX++) {
				for (int cellY = minY; cellY <= maxY; cellY++) {
					if (cellX == x2 && cellY == y2 || pathGrid[cellX][cellY] != 0) {
						continue;
					}

					if (hasNeighbor(pathGrid, cellX, cellY, (byte)(step - 1))) {
						// Kind 3 tiles cost one extra and kind 2 tiles five extra. remaining is
						// raised so the rounds reach those values: a cell marked step + 5 only
						// serves as a neighbour value six rounds later.
						if (MapRenderer.currentMap.getTileKind(cellX, cellY) == 3) {
							pathGrid[cellX][cellY] = (byte)(step + 1);
							remaining = Math.max(remaining, 2);
						} else if (MapRenderer.currentMap.getTileKind(cellX, cellY) == 2){
							pathGrid[cellX][cellY] = (byte)(step + 5);
							remaining = Math.max(remaining, 6);
						} else {
							pathGrid[cellX][cellY] = step;
							remaining = Math.max(remaining, 1);
						}

						// After each marking, the start's neighbours are rechecked. If none of
						// them is free, the search ends. If the lowest numbered neighbour is at
						// most the current round, the search also ends. If it is higher, progress
						// becomes 1, recording that the start was reached, which overrides an
						// ending set here by having no free neighbours.
						boolean surrounded = true;
						min = -1;
						int nx = x1 - 1;
						for (int i = 0; i < 3; i++) {
							int ny = y1 - 1;
							for (int j = 0; j < 3; j++) {
								if (nx >= 0 && nx < pathGrid.length &&
									ny >= 0 && ny < pathGrid[0].length &&
									!(i == 1 && j == 1)) {
									val = pathGrid[nx][ny];
									if (val == 0) surrounded = false;
									if (val > 0) {
										if (val < min || min == -1) {
											min = val;
										}
									}
								}
								ny++;
							}
							nx++;
						}
						if (surrounded) progress = 2;
						if (min > 0) {
							if (min <= step) progress = 2;
							else progress = 1;
						}
					}
				}
			}

			step++;
			remaining--;
		} while (remaining >= 0 && progress != 2);

		// The rounds ran out before any neighbour of the start was numbered.
		if (remaining < 0 && progress == 0) {
			return noPath;
		}

		// Collects every neighbour of the start that shares the lowest positive value.
		min = Byte.MAX_VALUE;
		ObjectList tiles = new ObjectList();
		short[] pos = null;
		for (byte i = 0; i < 3; i++) {
			for (byte j = 0; j < 3; j++) {
				if (i == 1 && j == 1 ||
					x1 - i + 1 < 0 ||
					x1 - i + 1 >= pathGrid.length ||
					y1 - j + 1 < 0 ||
					y1 - j + 1 >= pathGrid[0].length) continue;
				if (pathGrid[x1 - i + 1][y1 - j + 1] > 0 &&
						pathGrid[x1 - i + 1][y1 - j + 1] <= min) {
					if (pathGrid[x1 - i + 1][y1 - j + 1] < min) {
						tiles.clear();
						min = pathGrid[x1 - i + 1][y1 - j + 1];
					}
					tiles.add(new short[] {(short)(x1 - i + 1), (short)(y1 - j + 1)});
				}
			}
		}

		// Among those neighbours, only kind 1 or 3 tiles are usable moves. An orthogonal one ends
		// the scan; otherwise the last usable diagonal examined is kept.
		boolean adjacent = false;
		for (short i = 0; i < tiles.size && !adjacent; i++) {
			pos = (short[])tiles.get(i);
			val = MapRenderer.currentMap.getTileKind(pos[0], pos[1]);
			if (val == 1 || val == 3) {
				x = pos[0];
				y = pos[1];
				if (Math.abs(x - x1) + Math.abs(y - y1) == 1) {
					adjacent = true;
				}
			}
		}

		// With no usable move, only the step count is returned. Otherwise the result is the offset
		// to the chosen neighbour plus the round counter step, already advanced past the last
		// round.
		if (x == -1) {
			return new int[] {step};
		} else return new int[] {x - x1, y - y1, step};
	}

	/**
	 * Returns -1 when no route exists and the bare step count when there is no usable first move.
	 * A first move onto a kind 1 tile queues a type 5 effect that pairs each field code with the
	 * parameter at the same index. A move onto a kind 3 tile queues an effect carrying the first
	 * set board among that tile's cells and the board's count. The pawn's stored position is not
	 * changed here.
	 */
	public static final int stepToward(Pawn pawn, int x, int y, short newx, short newy, EffectList effects) {
		int[]path = findPath(x, y, newx, newy, pawn.side);
		byte[] fields = null;
		Object[] params = null;
		SlotMap effect = null;
		if (path == noPath) return -1;
		if (path.length == 1) return path[0];
		if (path != null) {
			if (MapRenderer.currentMap.getTileKind(x + path[0], y + path[1]) == 1) {
				int xNew = x + path[0];
				int yNew = y + path[1];
				fields = new byte[] {11, 12, 0,
								     2, 3, 4,
									 13};
				params = new Object[] {new Short((short)(x + path[0])),
									   new Short((short)(y + path[1])),
									   new Short((short)GameCanvas.directionOf(path[0], path[1])),
									   new Short(DataLoader.quinaryTable.indexOf(pawn)),
									   new Short((short)x),
									   new Short((short)y),
									   new Short((short)pawn.frame)};
				effect = new SlotMap((byte)5, fields, params);
			} else if (MapRenderer.currentMap.getTileKind(x + path[0], y + path[1]) == 3) {
				int xNew = x + path[0];
				int yNew = y + path[1];
				ItemContainer board = null;
				ObjectList tiles = new ObjectList(4, 1);
				MapRenderer.currentMap.collectTilesAt(xNew, yNew, tiles);
				for (int i = 0; i < tiles.size && board == null; i++) {
					Cell tile = (Cell)tiles.get(i);
					if (tile.board.isSet()) board = tile.board;
				}
				fields = new byte[] {9, 6};
				params = new Object[] {board, new Short((short)board.count)};
				effect = new SlotMap((byte)fields.length, fields, params);
			}
			if (effects != null && effect != null) effects.add(effect);
			return path[2];
		}
		return -1;
	}

	/**
	 * When the target equals the pawn's current position, the pawn acts by state. Otherwise it
	 * steps along a path searched from (targetx, targety) toward its current position, spending 1
	 * action point if a route exists and 11 if not.
	 */
	public final void act(int targetx, int targety, EffectList effects) {
		byte rand = 0;
		if (targetx == updateHpBar()[0] && targety == updateHpBar()[1]) {
			switch (state) {
				case 0:
				case 1:
					rand = Config.rollDice(1, 20);
					// A roll of 3 or less turns the sprite one direction onward, wrapping from 7
					// to 0, through a type 15 effect. Either way, 11 points are spent.
					if (rand <= 3) {
						byte dir = (byte)(spriteDir + 1);
						if (dir > 7) dir = 0;
						effects.add(new SlotMap((byte)15,
												new byte[] {0, 2},
												new Object[] {new Short((short)dir),
															  new Short(DataLoader.quinaryTable.indexOf(this))}));
					}
					spendActionPoints((byte)11);
					break;
				case 2:
					rand = Config.rollDice(1, 20);
					if (rand < 9) {
						byte dir = (byte)(spriteDir + 1);
						if (dir > 7) dir = 0;
						effects.add(new SlotMap((byte)15,
												new byte[] {0, 2},
												new Object[] {new Short((short)dir),
															  new Short(DataLoader.quinaryTable.indexOf(this))}));
					} else if (rand < 12) {
						// A roll from 9 to 11 advances to the next waypoint, wrapping at the end,
						// and queues a step from the old position toward it. This spends 1 point
						// instead of 11.
						frame++;
						if (frame >= ((short[][])position).length) frame = 0;
						stepToward(this, targetx, targety, updateHpBar()[0],
								updateHpBar()[1], effects);
						spendActionPoints((byte)1);
						break;
					}
					spendActionPoints((byte)11);
					break;
				case 3:
					rand = Config.rollDice(1, 2);
					// On a 2, the pawn jumps to a random neighbour. Direction 0 is (0, -1), and
					// each later value moves one neighbour clockwise, reaching (-1, -1) at 7.
					// Rolls repeat until the chosen tile's kind is not 0.
					if (rand == 2) {
						short[] pos = null;
						while (pos == null ||
							   MapRenderer.currentMap.getTileKind(pos[0], pos[1]) == 0) {
							byte dir = (byte)(Config.rollDice(1, 8) - 1);
							pos = null;
							switch (dir) {
								case 4:
									pos = new short[] {(short)posX, (short)(posY + 1)};
									break;
								case 5:
									pos = new short[] {(short)(posX - 1), (short)(posY + 1)};
									break;
								case 6:
									pos = new short[] {(short)(posX - 1), (short)posY};
									break;
								case 7:
									pos = new short[] {(short)(posX - 1), (short)(posY - 1)};
									break;
								case 0:
									pos = new short[] {(short)posX, (short)(posY - 1)};
									break;
								case 1:
									pos = new short[] {(short)(posX + 1), (short)(posY - 1)};
									break;
								case 2:
									pos = new short[] {(short)(posX + 1), (short)posY};
									break;
								case 3:
									pos = new short[] {(short)(posX + 1), (short)(posY + 1)};
									break;
								default:
									pos = new short[] {(short)posX, (short)posY};
									break;
							}
						}
						// The move is applied at once and announced with a type 13 effect, and the
						// method returns without spending action points.
						setPosition(pos[0], pos[1]);
						effects.add(new SlotMap((byte)13,
							new byte[] {11, 12, 2},
							new Object[] {new Short(pos[0]), new Short(pos[1]),
										  new Short(DataLoader.quinaryTable.indexOf(this))}));
						return;
					}
					spendActionPoints((byte)11);
					break;
				default:
					break;
			}
		} else {
			int path = stepToward(this, targetx, targety, updateHpBar()[0], updateHpBar()[1], effects);
			if (path >= 0) spendActionPoints((byte)1);
			else {
				spendActionPoints((byte)11);
			}
		}
	}

	public Pawn(DataInputStream file, ObjectList references, ObjectMap map) throws IOException {
		super(file, references, (byte)25);

		nameId = file.readShort();
		side = file.readByte();
		state = file.readByte();
		// Reads must follow the stream order: name id, side, state, then either a byte-counted
		// waypoint list for state 2 or a single x, y pair.
		if (state == 2) {
			byte len = file.readByte();
			short[][] path = new short[len][];
			for (byte i = 0; i < len; i++) {
				path[i] = new short[] {file.readShort(), file.readShort()};
			}
			position = path;
		} else position = new short[] {file.readShort(), file.readShort()};
		// Each following short is stored in map with this pawn as its key.
		short linkCount = file.readShort();
		for (int i = 0; i < linkCount; i++) {
			short start = file.readShort();
			map.put(this, new Short(start));
		}
	}

	/**
	 * Returns the current position: the single point, or for state 2 the waypoint at frame. Any
	 * other state gives null.
	 */
	public final short[] updateHpBar() {
		if (state == 0 || state == 1
			||
			state == 3) {
			return (short[])position;
		} else if (state == 2) {
			return ((short[][])position)[frame];
		} else return null;

	}

	/**
	 * For state 2, only the first waypoint is replaced, whatever frame is current. States 0, 1 and
	 * 3 get a new single point.
	 */
	public final void setPosition(int x, int y) {
		if (state == 0 || state == 1
				||
			state == 3) {
			position = new short[] {(short)x, (short)y};
		} else if (state == 2) {
				short[][] path = ((short[][])position);
				path[0] = new short[] {(short)x, (short)y};
		}
	}

	public final String getName() {
		return Config.getNameById(nameId);
	}

	/**
	 * Smallest Chebyshev distance from (x, y) to any slot, or -1 for an empty list. A slot at (4,
	 * 7) seen from (1, 5) gives max(3, 2) = 3.
	 */
	public static final byte minDistance(ObjectList areas, int x, int y) {
		byte min = -1;
		Slot area = null;
		byte x1 = 0;
		byte y1 = 0;
		byte xChange = 0;
		byte yChange = 0;

		for (short i = 0; i < areas.size; i++) {
			area = (Slot)areas.get(i);
			x1 = area.tileX;
			y1 = area.tileY;
			xChange = (byte)Math.abs(x1 - x);
			yChange = (byte)Math.abs(y1 - y);
			xChange = (byte)Math.max(xChange, yChange);
			if (xChange < min || min == -1) min = xChange;
		}

		return min;
	}
}
