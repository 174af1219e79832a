/*
 * Presents the game on a full-screen canvas. Drawing goes into an off-screen image reached through
 * getGraphics, and paint only copies that image to the screen. keyPressed normalises each key:
 * numeric keys stay key codes, while other keys become game-action or star/pound codes. The result
 * is stored in static fields that other code polls through the synchronized getters. The static
 * helpers turn normalised codes into one of eight headings (0 up, then clockwise to 7 up-left) or
 * into a neighbouring grid cell.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with double-buffering and key polling.
 * 
 * @see Canvas
 */
public final class GameCanvas extends Canvas {

	Image				backbuffer;
	private Graphics	gfx				= null;

	private static int	lastPressedKey	= -1;
	private static int	lastReleasedKey	= -1;

	/**
	 * Maps numeric or arrow keys to the even headings used by directionOf, e.g. KEY_NUM6 or
	 * Canvas.RIGHT give 2. Any unlisted code, including KEY_NUM5 and FIRE, falls back to 6, the
	 * same as left.
	 */
	public static final byte keyToSlot(int number) {
		switch (number) {
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case Canvas.UP:
				return 0;
			case KEY_NUM4:
			case Canvas.LEFT:
				return 6;
			case KEY_NUM6:
			case Canvas.RIGHT:
				return 2;
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
			case Canvas.DOWN:
				return 4;
			default:
				return 6;
		}
	}

	/**
	 * Turns unit steps in x and y, with y growing downwards, into a heading: (1, -1) gives 1 and
	 * (-1, 1) gives 5. Any other pair, including (0, 0) or a step larger than one, keeps the
	 * default 6.
	 */
	public static final byte directionOf(int sx, int sy) {
		byte heading = 6;
		if (sx == -1) {
			if (sy == 0) {
				heading = 6;
			} else if (sy == -1) {
				heading = 7;
			} else if (sy == 1) {
				heading = 5;
			}
		} else if (sx == 1) {
			if (sy == 0) {
				heading = 2;
			} else if (sy == -1) {
				heading = 1;
			} else if (sy == 1) {
				heading = 3;
			}
		} else if (sx == 0) {
			if (sy == -1) {
				heading = 0;
			} else if (sy == 1) {
				heading = 4;
			}
		}
		return heading;
	}

	public static final boolean isActionKey(int number) {
		switch (number) {
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				return true;
			default:
				if (Config.movementEnabled
						&& (number == Canvas.UP || number == Canvas.DOWN || number == Canvas.LEFT || number == Canvas.RIGHT)) {
					return true;
				}
				return false;
		}
	}

	/**
	 * Returns a new array {x, y} moved one cell toward the key, e.g. (5, 5) with KEY_NUM3 gives
	 * (6, 4). Unlisted codes, KEY_NUM5 among them, return the position unchanged, and the short
	 * casts wrap at the type's limits.
	 */
	public static final short[] offsetPosition(short x, short y, int direction) {
		short[] result = new short[] { x, y };
		switch (direction) {
			case KEY_NUM1:
				result = new short[] { (short) (x - 1), (short) (y - 1) };
				break;
			case KEY_NUM3:
				result = new short[] { (short) (x + 1), (short) (y - 1) };
				break;
			case KEY_NUM7:
				result = new short[] { (short) (x - 1), (short) (y + 1) };
				break;
			case KEY_NUM9:
				result = new short[] { (short) (x + 1), (short) (y + 1) };
				break;
			case KEY_NUM2:
			case Canvas.UP:
				result = new short[] { x, (short) (y - 1) };
				break;
			case Canvas.LEFT:
			case KEY_NUM4:
				result = new short[] { (short) (x - 1), y };
				break;
			case KEY_NUM6:
			case Canvas.RIGHT:
				result = new short[] { (short) (x + 1), y };
				break;
			case Canvas.DOWN:
			case KEY_NUM8:
				result = new short[] { x, (short) (y + 1) };
				break;
		}
		return result;
	}

	public GameCanvas() {
		setFullScreenMode(true);

		// getWidth and getHeight are overridden to return these cached statics, so the size must
		// be stored before the back buffer is created below. With the initial -1 values,
		// Image.createImage would throw IllegalArgumentException.
		canvasWidth = super.getWidth();
		canvasHeight = super.getHeight();

		backbuffer = Image.createImage(getWidth(), getHeight());
	}

	/**
	 * Returns the graphics object used for double-buffering.
	 */
	public final Graphics getGraphics() {
		if (gfx == null) {
			gfx = backbuffer.getGraphics();
		}
		return gfx;
	}

	protected final void keyPressed(int number) {
		if (number == -6) { // left soft key
			number = KEY_STAR;
		} else if (number == -7) { // right soft key
			number = KEY_POUND;
		}
		else {
			// Numeric keys keep their key code and everything else goes through getGameAction, so
			// the helpers above accept both forms. An unrecognised action leaves the raw device
			// code in place.
			boolean ok = false;
			switch (number) {
				case KEY_NUM1:
				case KEY_NUM2:
				case KEY_NUM3:
				case KEY_NUM4:
				case KEY_NUM5:
				case KEY_NUM6:
				case KEY_NUM7:
				case KEY_NUM8:
				case KEY_NUM9:
					ok = true;
					break;
			}
			if (!ok) {
				switch (getGameAction(number)) {
					case Canvas.UP:
					case Canvas.LEFT:
					case Canvas.RIGHT:
					case Canvas.DOWN:
					case Canvas.FIRE:
						number = getGameAction(number);
						break;
					case Canvas.GAME_A:
					case Canvas.GAME_C:
						number = KEY_STAR;
						break;
					case Canvas.GAME_B:
					case Canvas.GAME_D:
						number = KEY_POUND;
						break;
					default:
						break;
				}
			}
		}
		// remember the last seven keys to detect the cheat sequence 3-8-4-5-3-3-8
		keyMemory[keyCounter] = number;
		// keyCounter now points at the oldest entry, so the checks below walk the seven remembered
		// keys from oldest to newest. For example, after the entry at index 0 is written, indices
		// 1 to 6 and then 0 are compared.
		keyCounter = (byte) ((keyCounter + 1) % 7);

		if(keyMemory[keyCounter % 7] == KEY_NUM3)
			if (keyMemory[(keyCounter + 1) % 7] == KEY_NUM8)
				if (keyMemory[(keyCounter + 2) % 7] == KEY_NUM4)
					if (keyMemory[(keyCounter + 3) % 7] == KEY_NUM5)
						if (keyMemory[(keyCounter + 4) % 7] == KEY_NUM3)
							if (keyMemory[(keyCounter + 5) % 7] == KEY_NUM3)
								if (keyMemory[(keyCounter + 6) % 7] == KEY_NUM8) {
									
									NamedSpecies ET = new NamedSpecies("Death Dagger",
											"The ultimate weapon.", (byte) 2, new ImageKey(12,
													17, 0, 4),
													Short.MAX_VALUE, 0, 0, 4, 3,
											new int[] { 6, 8, 10, 0, 0, 0, 0, 0, 0  } ,
											new int[] { 1, 6, 20, 0, 4, 0, 27, 20, 0, 0, 0  } ,
											0, null);
									UnitData unit = SaveManager.getUnit(0);
									if (unit != null) {
										unit.addToInventory(ET);
										DataLoader.quaternaryTable.add(ET);
										DataLoader.tertiaryTable.add(ET);
									}
								}
		
		// Both fields get the code, and keyReleased resets only the released one. So
		// lastPressedKey keeps the last key after release, while lastReleasedKey is not -1 only
		// until the release arrives.
		setLastPressedKey(number);
		System.currentTimeMillis();
		setLastReleasedKey(number);
	}

	protected final void keyReleased(int number) {
		setLastReleasedKey(-1);
	}

	protected final void paint(Graphics g) {
		g.drawImage(backbuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public static final synchronized int getLastPressedKey() {
		return lastPressedKey;
	}

	public static final synchronized void setLastPressedKey(int key) {
		lastPressedKey = key;
	}

	public static final synchronized int getLastReleasedKey() {
		return lastReleasedKey;
	}

	private static final synchronized void setLastReleasedKey(int key) {
		lastReleasedKey = key;
	}

	/**
	 * Ring buffer of the last seven normalised key codes, written at keyCounter, which stays
	 * within 0 to 6.
	 */
	private static int[] keyMemory = {-1, -1, -1, -1, -1, -1, -1};
	private static byte keyCounter = 0;
	private static int canvasWidth = -1;
	private static int canvasHeight = -1;
	
	public final int getHeight() {
		return canvasHeight;
	}

	/**
	 * Returns the (cached) Canvas width at the time the constructor was called.
	 */

	public final int getWidth() {
		return canvasWidth;
	}

}
