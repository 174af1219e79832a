package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds up to two short values (A, B) and two object values (C, D), each under a byte key. Lookups
 * match the key, not the slot position.
 */
public final class Attributes {

	/**
	 * The attribute type.
	 */
	public byte type;

	/**
	 * The first short data field
	 */
	private byte keyA = -1;
	private short valueA = -1;

	/**
	 * The second short data field
	 */
	private byte keyB = -1;
	private short valueB = -1;

	/**
	 * The first Object data field
	 */
	private byte keyC = -1;
	private Object valueC;

	/**
	 * The second Object data field
	 */
	private byte keyD = -1;
	private Object valueD;

	/**
	 * Slots 0 and 1 take shorts and slots 7 and 8 take objects; any other slot throws. A non-Short
	 * value for slot 0 or 1 fails the cast.
	 */
	private final void setSlot(byte slot, byte key, Object value) {
		switch (slot) {
			case 0:
				keyA = key;
				valueA = ((Short) value).shortValue();
				break;
			case 1:
				keyB = key;
				valueB = ((Short) value).shortValue();
				break;
			case 7:
				keyC = key;
				valueC = value;
				break;
			case 8:
				keyD = key;
				valueD = value;
				break;
			default:
				throw new RuntimeException("Error: " + slot);
		}
	}

	/**
	 * Unset slots keep key -1, so asking for key -1 returns the -1 default. Any other missing key
	 * throws rather than returning a default.
	 */
	public final short getShort(byte slot) {
		if (keyA == slot) {
			return valueA;
		} else if (keyB == slot) {
			return valueB;
		} else {
			throw new RuntimeException("Error: " + slot);
		}
	}

	public final Object getObject(byte slot) {
		if (keyC == slot) {

			return valueC;
		} else if (keyD == slot) {

			return valueD;
		} else {
			throw new RuntimeException("Error: " + slot);
		}
	}

	/**
	 * Keys and values are read in parallel. A third Short moves indexShort to 2, and a third
	 * object moves indexObject to 9; either one throws in setSlot.
	 */
	public Attributes(byte type, byte[] keys, Object[] values) {
		this.type = type;
		// Shorts fill slots 0 and 1, other objects slots 7 and 8
		byte indexShort = 0;
		byte indexObject = 7;

		for (int i = 0; i < keys.length; i++) {
			if (values[i] instanceof Short) {
				setSlot(indexShort, keys[i], values[i]);
				indexShort++;
			} else {
				setSlot(indexObject, keys[i], values[i]);
				indexObject++;
			}
		}
	}

	public Attributes(DataInputStream is, ObjectList pList, ElementFactory binaryPartFactory)
			throws IOException {
		// The type decides which fields follow. Each case reads them in stream order, so
		// reordering the reads shifts every later field.
		this.type = is.readByte();

		switch (this.type) {
			case 0:
				keyC = 6;
				// Java evaluates arguments left to right, so the four shorts reach packFour in
				// stream order.
				valueC = new Integer(Creature.packFour(is.readShort(),
																						is.readShort(),
																						is.readShort(),
																						is.readShort()));

				keyA = 10;
				valueA = is.readShort();

				keyB = 3;

				valueB = is.readShort();
				break;
			case 1:
				keyC = 5;
				// ObjectList.get returns null for an index beyond its capacity, so a bad index
				// stores null instead of throwing.
				valueC = pList.get(is.readShort());

				keyA = 9;
				// The byte is sign-extended into the short, so 0xFF is stored as -1.
				valueA = is.readByte();

				keyB = 0;
				valueB = is.readByte();
				break;
			case 2:
			// Types 2 and 3 share one layout.
			case 3:
				keyC = 4;
				valueC = DataLoader.tertiaryTable.get(is.readShort());
				break;
			case 4:
				keyC = 4;
				valueC = DataLoader.tertiaryTable.get(is.readShort());

				keyD = 5;
				valueD = DataLoader.primaryTable.get(is.readShort());
				break;
			case 5:

				keyC = 4;
				valueC = DataLoader.tertiaryTable.get(is.readShort());

				keyD = 5;
				valueD = DataLoader.primaryTable.get(is.readShort());
				break;
			case 6:
			case 7:
				keyA = 10;
				valueA = is.readShort();

				keyB = 3;
				valueB = is.readShort();
				break;
			case 8:
			case 23:
				keyA = 10;
				valueA = is.readShort();
				break;
			case 9:
				keyA = 1;
				valueA = is.readShort();

				keyB = 11;
				valueB = is.readByte();
				break;
			case 10:
				keyC = 6;
				valueC = new Integer(Creature.packFour(is.readShort(),
																				is.readShort(),
																				is.readShort(),
																				is.readShort()));

				keyD = 7;
				valueD = DataLoader.quinaryTable.get(is.readShort());
				break;
			case 11:
				keyA = 10;
				valueA = is.readShort();

				keyC = 2;

				valueC = new Conversation(is,
															DataLoader.primaryTable,
															DataLoader.tertiaryTable,
															DataLoader.quinaryTable,
															binaryPartFactory);
				break;
			case 13:
				keyC = 7;
				valueC = DataLoader.quinaryTable.get(is.readShort());

				keyA = 1;
				valueA = is.readByte();
				break;
			case 14:
			case 17:
				keyA = 1;
				valueA = is.readShort();
				break;
			case 15:
				// Read the glyph count, then the glyphs into a list
				byte glyphCount = is.readByte();
				// A count byte at or above 0x80 reads as negative, and the list allocation throws
				// NegativeArraySizeException.
				ObjectList glyphs = new ObjectList(glyphCount, 1);

				for (int i = 0; i < glyphCount; i++) {
					glyphs.add(new Glyph(is));
				}

				keyC = 8;
				valueC = glyphs;

				keyA = 12;
				valueA = is.readByte();
				break;
			case 16:
				keyA = 1;
				valueA = is.readShort();

				keyB = 11;
				valueB = is.readByte();
				break;
			case 19:
				keyC = 7;
				valueC = DataLoader.quinaryTable.get(is.readShort());

				keyA = 13;
				valueA = is.readByte();
				break;
			case 20:
				keyA = 14;
				valueA = is.readByte();
				break;
			case 22:
				keyA = 15;
				valueA = is.readShort();
				break;
			case 24:

				keyC = 5;
				valueC = pList.get(is.readShort());
				break;
			case 25:
				keyA = 16;
				valueA = is.readByte();
				break;
			// Unlisted types read nothing past the type byte and leave every key at -1.
			default:
				break;
		}
	}
}
