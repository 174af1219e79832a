package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ImageKey {

	public short sheetX, sheetY;
	byte variant;
	public byte frame;

	/**
	 * Valid inputs are direction 0 to 4 and animation 0 to 7; anything else throws. Only direction
	 * 0 has separate codes for animations 1 to 3 and 5 to 7.
	 */
	public static final byte keyCodeFor(int direction, int animation) {
		// Direction 4 uses one key for every animation
		if (direction == 4) {
			return '0';
		}

		switch (animation) {
			case 0: {
				switch (direction) {
					case 0:
						return 37;
					case 1:
						return 41;
					case 2:
						return 45;
					case 3:
						return 33;
					default:
						break;
				}
				break;
			}
			case 1:
			case 2:
			case 3: {
				switch (direction) {
					case 0:
						switch (animation) {
							case 1:
								return 73;
							case 2:
								return 36;
							case 3:
								return 74;
							default:
								return 36;
						}
					case 1:
						return 40;
					case 2:
						return 44;
					case 3:
						return 32;
					default:
						break;
				}
				break;
			}
			case 4: {
				switch (direction) {
					case 0:
						return 38;
					case 1:
						return 42;
					case 2:
						return 46;
					case 3:
						return 34;
					default:
						break;
				}
				break;
			}
			case 5:
			case 6:
			case 7: {
				switch (direction) {
					case 0:
						switch (animation) {
							case 5:
								return 75;
							case 6:
								return 39;
							case 7:
								return 76;
							default:
								return 35;
						}
					case 1:
						return 43;
					case 2:
						return 47;
					case 3:
						return 35;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}

		// Any other combination is an error
		throw new RuntimeException("Error: " + direction + ", " + animation);
	}

	public ImageKey(ImageKey key) {
		this(key.sheetX, key.sheetY, key.variant, key.frame);
	}

	public ImageKey(int sX, int sY, int v, int f) {
		sheetX = (short) sX;
		sheetY = (short) sY;
		// The casts truncate: a variant of 300 is stored as 44.
		variant = (byte) v;
		frame = (byte) f;
	}

	public ImageKey(DataInputStream is) throws IOException {
		sheetX = is.readShort();
		sheetY = is.readShort();
		variant = is.readByte();
		frame = is.readByte();
	}

	/**
	 * Parses "prefix:x_y_v_f.png"; without a colon the parse starts at index 0. For example,
	 * "a:12_3_0_1.png" gives 12, 3, 0 and 1. A name without ".png" makes substring throw.
	 */
	public ImageKey(String fName) {
		int limit = fName.indexOf(".png");
		String s2 = fName.substring(0, limit);
		// The ">" marker gives the last field an end even though it has no trailing "_".
		s2 += ">";
		int index = s2.indexOf(":") + 1;
		for (int i = 0; i < 4; i++) {
			int limQuali = s2.indexOf("_", index);
			int lim = s2.indexOf(">", index);

			if (limQuali != -1) {
				lim = Math.min(limQuali, lim);
			}

			switch (i) {
				case 0:
					sheetX = Short.parseShort(s2.substring(index, lim));
					break;
				case 1:
					sheetY = Short.parseShort(s2.substring(index, lim));
					break;
				case 2:
					variant = Byte.parseByte(s2.substring(index, lim));
					break;
				case 3:
					frame = Byte.parseByte(s2.substring(index, lim));
					break;
			}

			index = lim + 1;
		}
	}

	public final boolean equals(Object o) {
		if (o instanceof ImageKey) {
			ImageKey key = (ImageKey) o;
			return sheetX == key.sheetX && sheetY == key.sheetY
					&& variant == key.variant && frame == key.frame;
		}

		// Here o is not an ImageKey, so the identity check is always false.
		return super.equals(o);
	}

	public final int hashCode() {
		// Leaving the frame out keeps equal keys hashing alike. Keys differing only in frame, or
		// with swapped x and y, share a hash.
		return (new Integer(sheetX + sheetY + variant)).hashCode();
	}

	/**
	 * The output has no colon, so the String constructor parses it back from index 0.
	 */
	public final String toFileName() {
		return sheetX + "_" + sheetY + "_" + variant + "_" + frame
				+ ".png";
	}
}
