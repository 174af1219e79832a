/*
 * Holds small records of kind, index, sub-index and amount, with a five-byte stream form that
 * SaveManager writes. A static initializer loads a nine-byte row per kind from a bundled table
 * resource, and drawIcon uses that row to pick an 11-pixel icon from a strip image. loadText and
 * loadTextPairs look up text for an id by scanning a second resource. sendBattleInfo and
 * sendDetails package values into SlotMap entries appended to an EffectList, and create hands out
 * sequential indexes from a separate counter per template type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph {

	public byte				kind;
	public short			amount;
	public byte				index;
	public byte				subIndex;
	private static ObjectMap iconTable	= new ObjectMap();
	static {
		// The resource holds a short count, then for each record one key byte followed by nine
		// value bytes. A read failure is only printed, leaving the table with the records read so
		// far.
		DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream("/" + Config.SPELL_TABLE_KEY.toFileName()));
		try {
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				Byte key = new Byte(dis.readByte());
				byte[] values = new byte[9];
				values[0] = dis.readByte();
				values[1] = dis.readByte();
				values[2] = dis.readByte();
				values[3] = dis.readByte();
				values[4] = dis.readByte();
				values[5] = dis.readByte();
				values[6] = dis.readByte();
				values[7] = dis.readByte();
				values[8] = dis.readByte();
				iconTable.put(key, values);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one of the nine bytes in a permuted column order: column 8 gives the first stored
	 * byte and column 0 the second. kind must be present in iconTable, otherwise the cast array is
	 * null and indexing it throws NullPointerException. Columns outside 0 to 8 return 0.
	 */
	public static final byte getTableEntry(byte kind, byte colIndex) {
		byte[] values = (byte[]) iconTable.get(new Byte(kind));
		switch (colIndex) {
			case 0:
				return values[1];
			case 1:
				return values[6];
			case 2:
				return values[7];
			case 3:
				return values[8];
			case 4:
				return values[4];
			case 5:
				return values[2];
			case 6:
				return values[5];
			case 7:
				return values[3];
			case 8:
				return values[0];
		}
		return 0;
	}

	/** Queues a message effect showing the given value at the creature's position. */
	public static final void sendBattleInfo(Creature coords, int delta, EffectList effectList) {
		byte[] targetKeys = new byte[] { 11, 12, 2, 5 };
		Object[] targetValues = new Object[] { new Short(coords.posX), new Short(coords.posY),
				new Short(DataLoader.quinaryTable.indexOf(coords)),
				new Short((short) delta) };
		SlotMap map = new SlotMap((byte) 6, targetKeys, targetValues);
		effectList.add(map);
	}

	private static byte noIcon = -1;

	/**
	 * @param iconType
	 * @param id
	 * @param valueUsedOrSubId
	 * @param specIconId
	 */
	public Glyph(byte iconType, int id, int valueUsedOrSubId, int specIconId) {
		// Parameters land in differently named fields: id goes to index, valueUsedOrSubId to
		// subIndex and specIconId to amount, each narrowed by a cast.
		kind = iconType;
		index = (byte) id;
		subIndex = (byte) valueUsedOrSubId;
		amount = (short) specIconId;
	}

	public Glyph(DataInputStream dis) throws IOException {
		kind = dis.readByte();
		index = dis.readByte();
		subIndex = dis.readByte();
		amount = dis.readShort();
	}

	public static byte nextPlainId		= 0;
	public static byte nextSixId		= 0;
	public static byte nextEighteenId	= 0;
	public static byte nextTwentyId	= 0;
	public static byte nextFortyTwoId	= 0;

	public static final Glyph create(byte templateType, int id, int colOrSubId) {

		// Each supported template type takes the next value of its own counter, so indexes rise
		// independently per type, and any other type gets -1. The byte counters wrap from 127 to
		// -128. The counter becomes index, id becomes subIndex and colOrSubId becomes amount.
		byte IconCurrentId;
		switch (templateType) {
			case 6:
				IconCurrentId = nextSixId;
				nextSixId++;
				break;

			case 18:
				IconCurrentId = nextEighteenId;
				nextEighteenId++;
				break;

			case 20:
				IconCurrentId = nextTwentyId;
				nextTwentyId++;
				break;

			case 42:
				IconCurrentId = nextFortyTwoId;
				nextFortyTwoId++;
				break;

			case 0:
				IconCurrentId = nextPlainId;
				nextPlainId++;
				break;

			default:
				IconCurrentId = noIcon;
		}
		return new Glyph(templateType, IconCurrentId, id, colOrSubId);

	}

	public final boolean equals(Object other) {
		// Two glyphs are equal when kind and index match; subIndex and amount are ignored.
		return (other instanceof Glyph && ((Glyph) other).kind == kind && ((Glyph) other).index == index);
	}

	/**
	 * Extracts <code>amount</code> bits of a 16 bit value, starting at bit <code>offset</code>.
	 * 
	 * @param value
	 * @param offset
	 * @param amount
	 * @return
	 */
	public static final int extractBits(short value, int offset, int amount) {
		// Builds a mask of amount low bits, shifts it up to offset, then shifts the selected bits
		// back down. For example, value 0x0F30 with offset 4 and amount 8 gives mask 0xFF0 and
		// result 0xF3.
		int filterValue = 0;
		for (int i = 0; i < amount; i++) {
			filterValue |= (1 << i);
		}
		return (value & (filterValue << offset)) >> offset;
	}

	public final void write(DataOutputStream dos) throws IOException {
		dos.writeByte(kind);
		dos.writeByte(index);
		dos.writeByte(subIndex);
		dos.writeShort(amount);
	}

	public static final String loadText(byte id) {
		try {
			DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(
					"/" + Config.SPELL_TEXTS_KEY.toFileName()));
			// Each record is an id byte followed by two UTF strings, and non-matching records skip
			// both. The first string of the first match is returned; an absent id or any read
			// error gives an empty string.
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				byte currentId = dis.readByte();
				if (currentId == id) {
					String text = dis.readUTF();
					dis.close();
					return text;
				} else {
					dis.readUTF();
					dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception e) {
		}
		return "";
	}

	public static final String[][] loadTextPairs(byte id) {
		try {
			DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(
					"/" + Config.SPELL_TEXTS_KEY.toFileName()));
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				byte currentId = dis.readByte();
				if (currentId == id) {
					String[][] pair = new String[][] { { dis.readUTF(), dis.readUTF() } };
					dis.close();
					return pair;
				} else {
					dis.readUTF();
					dis.readUTF();
				}
			}
			dis.close();
		} catch (Exception e) {
		}
		return new String[][] { { "", "" } };
	}

	public static final void drawIcon(Graphics g, byte iconType, int xDest, int yDest, boolean grayed) {
		// icons are 11x11 pixels, laid out in a single row
		Image iconImage = MapRenderer.getTileImage(Config.SPELL_ICONS_IMAGE);
		// Non-negative types find their strip position through column 8 of the table. Negative
		// types are offset by two, so -1 selects icon 1 and -2 selects icon 0.
		int iconIndex = iconType >= 0 ? getTableEntry(iconType, (byte) 8) : iconType + 2;
		if (grayed) {
			int[] rgbData = MapRenderer.allocIntArray(11 * 11);
			iconImage.getRGB(rgbData, 0, 11, iconIndex * 11, 0, 11, 11);

			for (int i = rgbData.length - 1; i >= 0; i--) {
				int c = rgbData[i];
				int r = (c & 0xff0000) >> 16;
				int gb = (c & 0xff00) >> 8;
				int bb = (c & 0xff);
				// Plain average of the three channels, e.g. (90, 60, 30) becomes 60 in all three.
				// Alpha is dropped and drawRGB is told to ignore it, so the grayed icon is drawn
				// opaque.
				int tempColor = (r + gb + bb) / 3;
				rgbData[i] = (tempColor | tempColor << 8 | tempColor << 16);
			}
			g.drawRGB(rgbData, 0, 11, xDest, yDest, 11, 11, false);
		} else {
			g.drawRegion(iconImage, iconIndex * 11, 0, 11, 11, 0, xDest, yDest, Graphics.LEFT | Graphics.TOP);
		}
	}

	public static final void sendDetails(Glyph rewardGlyph, Creature coords, EffectList effectList) {
		byte[] targetKeys = new byte[] { 19, 18, 17, 2, 20 };
		Object[] targetValues = new Object[] { new Short((short) rewardGlyph.kind), new Short(rewardGlyph.amount),
				new Short((short) rewardGlyph.index), new Short(DataLoader.quinaryTable.indexOf(coords)), new Short((short) rewardGlyph.subIndex) };
		SlotMap map = new SlotMap((byte) 16, targetKeys, targetValues);
		effectList.add(map);
	}
}
