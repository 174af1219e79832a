package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text with the device font. bold picks the bold face; overlay draws the text
 * with a dark outline so that it stays readable over map graphics. The style byte picks the colour:
 * 0 panel text, 1 highlighted, 2 damage, 3 healing, 4 unselected row, 5 points.
 */
public final class TextRenderer {
	private static final int[] COLOURS = { 0x000000, 0xFFFFFF, 0xFF4030, 0x40E040, 0x3C3C3C, 0xFFE040 };

	private static Font font(boolean bold) {
		return Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Draws text with its top left corner at x/y and returns the width drawn.
	 */
	public static int drawText(String text, boolean bold, boolean overlay, byte style, Graphics g, int x, int y) throws IOException {
		g.setFont(font(bold));
		if (overlay) {
			g.setColor(0x000000);
			g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
			x++;
			y++;
		}
		g.setColor(COLOURS[style < 0 || style >= COLOURS.length ? 0 : style]);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		return width(text, bold, overlay);
	}

	public static int width(String text, boolean bold, boolean overlay) {
		return font(bold).stringWidth(text) + (overlay ? 2 : 0);
	}

	public static int lineHeight(boolean bold, boolean overlay) {
		return font(bold).getHeight();
	}
}
