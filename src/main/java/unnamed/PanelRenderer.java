package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing state that must be set before drawPanel. The panel is 176 by 176 px at
 * originX/originY with a 3 px inner margin. items, levels and flags are parallel by index.
 */
public abstract class PanelRenderer {
	public static Graphics graphics;
	public static int originX;
	public static int originY;
	public static int scrollOffset;
	public static int selectedIndex;
	public static Image panelImage;

	public static UnitData player;

	public static ObjectList items;
	public static ObjectList levels;
	public static ObjectList flags;

	public static byte selectedLevel;

	public static ObjectList detailList;
	public static ObjectList notes;

	public static int count;
	public static int knowledgePoints;
	public static int unusedIndex;

	public static final void drawPanel() throws IOException {
		// Fill the leveling panel background
		graphics.setColor(9142903);
		// A width and height of 170 is 176 minus the 3 px margin on each side.
		graphics.fillRect(
				originX + 3,
				originY + 3,
				170,
				170);

		// Render the decorative corners
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX - 2,
							 originY - 2,
							 0);
		// The corner sprites sit 2 px outside the panel on the near edges and at 176 - 5 = 171 px
		// on the far edges.
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX + 176 - 5,
							 originY - 2,
							 0);
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX - 2,
							 originY + 176 - 5,
							 0);
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX + 176 - 5,
							 originY + 176 - 5,
							 0);

		// Render the decorative borders
		InventoryScreen.drawBevelLine(graphics,
														 originX,
														 originY,
														 originX + 176,
														 originY,
														 true,
														 true,
														 false,
														 13222843,
														 13222843,
														 0);
		// The bottom border runs at 176 - 3 = 173 px below the origin.
		InventoryScreen.drawBevelLine(graphics,
														 originX,
														 originY + 176 - 3,
														 originX + 176,
														 originY + 176 - 3,
														 true,
														 true,
														 true,
														 13222843,
														 13222843,
														 0);
		InventoryScreen.drawBevelLine(graphics,
														 originX,
														 originY,
														 originX,
														 originY + 176,
														 true,
														 true,
														 false,
														 13222843,
														 13222843,
														 0);
		// The right border runs at 175 px, the last column inside the 176 px panel.
		InventoryScreen.drawBevelLine(graphics,
														 originX + 176 - 1,
														 originY,
														 originX + 176 - 1,
														 originY + 176,
														 true,
														 true,
														 true,
														 13222843,
														 13222843,
														 7432802);

		// Fix the clipping area and redraw corners over the middle border bar
		graphics.setClip(
				originX + 3 - 1,
				originY + 3 + 43 - 2,
				7,
				7);
		// The 7 by 7 clip sits at the divider height, 3 + 43 - 2 = 44 px down, so only that slice
		// of the corner sprite is redrawn.
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX - 2,
							 originY + 3 + 43 - 2,
							 0);
		// The right clip starts at 176 - 7 + 2 = 171 px and is only 3 px wide.
		graphics.setClip(
				originX + 176 - 7 + 2,
				originY + 3 + 43 - 2,
				3,
				7);
		InventoryScreen.drawSprite(panelImage,
							 (byte) 0,
							 originX + 176 - 5,
							 originY + 3 + 43 - 2,
							 0);
		// Restores the clip to the whole panel. Without this, the text and list below would be
		// confined to the 3 by 7 strip.
		graphics.setClip(originX, originY, 176, 176);

		// Render the divider below the header
		InventoryScreen.drawBevelLine(graphics,
														 originX + 3 + 2,
														 originY + 3 + 43,
														 originX + 176 - 3 - 2,
														 originY + 3 + 43,
														 false,
														 false,
														 false,
														 7432802,
														 13222843,
														 0);

		// Render the player's name, level and knowledge points
		int textLeftX = originX + 3 + 2;
		// Text starts 1 px below the inner margin and 2 px right of it.
		int textY = originY + 3 + 1;

		TextRenderer.drawText(player.name,
												true,
												false,
												(byte) 0,
												graphics,
												textLeftX,
												textY);

		// Every line advances by the height for the first flag set, plus a 3 px gap, even for
		// lines drawn with that flag unset.
		textY += TextRenderer.lineHeight(true, false) + 3;

		TextRenderer.drawText(
				Config.loadString(178) + player.getTier(count),
				false,
				false,
				(byte) 0,
				graphics,
				textLeftX,
				textY);

		textY += TextRenderer.lineHeight(true, false) + 3;

		// Draw knowledge points
		TextRenderer.drawText(
				"Knowledge points" + ": " + knowledgePoints,
				false,
				false,
				(byte) 0,
				graphics,
				textLeftX,
				textY);

		// --- RENDER THE MAIN LEVELING PANEL ---
		textY += TextRenderer.lineHeight(true, false) + 6;

		// For every visible row of the list
		for (int i = 0; i < 7; i++) {
			// If this entry is off of the list, ignore it
			int index = scrollOffset + i;
			// At most 7 rows are drawn, starting at scrollOffset. Indices past items.size are
			// skipped without advancing y.
			if (index < items.size) {
				// Get the description of this row
				StringBuffer lBuf = new StringBuffer((String) items.get(index));

				// Render the entry. If selected, use the highlighted style
				int textColor = 0;
				// selectedIndex counts visible rows, not list positions, so it is compared with i.
				if (i == selectedIndex) {
					textColor = 1;
				}

				// Entries without a flag are plain text
				if (flags.get(index) == null) {
					// Rows with a null flag are drawn with colour 0, so the selection highlight
					// shows only on flagged rows.
					TextRenderer.drawText(lBuf.toString(),
															true,
															false,
															(byte) 0,
															graphics,
															textLeftX,
															textY);
				}

				else {
					// Add the parenthesis and current stat level to the row
					lBuf.append(" (").append(player.getStat(
																				((Byte) levels.get(index))
																							.byteValue(),
																				false));
					lBuf.append(")");

					// For a flagged row, levels must hold a Byte and flags a Boolean at the same
					// index, or the casts fail.
					TextRenderer.drawText(lBuf.toString(),
															false,
															false,
															(byte) textColor,
															graphics,
															textLeftX,
															textY);

					// If flagged, draw a +1 at the right of the row
					boolean canLevelStat = ((Boolean) flags.get(index))
							.booleanValue();
					// The "+1" is drawn 30 px left of the panel's right edge on the same line.
					if (canLevelStat) {
						lBuf.setLength(0);
						lBuf.append(" +1");
						TextRenderer.drawText(lBuf.toString(),
																false,
																false,
																(byte) 1,
																graphics,
																originX + 176 - 30,
																textY);
					}
				}

				// Increment the row for the following entry
				textY += TextRenderer.lineHeight(true, false) + 3;
			}
		}

		// If there are enough items in this list, render the scroll bar
		if (items.size > 7) {
			// The bar sits 176 - 3 - 3 - 4 = 166 px right and 3 + 43 + 3 + 3 = 52 px down, is 118
			// px tall, and shows 7 of items.size rows.
			HelpPanel.drawScrollbar(graphics,
															 originX + 176
															 - 3
															 - 3
															 - 4,
															 originY + 3
															 + 43
															 + 3 + 3,
															 118,
															 items.size,
															 7,
															 scrollOffset);
		}

		// Repaint the screen
		((Canvas) MapRenderer.canvas).repaint();

	}

	/**
	 * Key handler of the level-up page (screen 6). Up and down move the selection over the rows
	 * that carry a flag, scrolling the 7 visible rows; FIRE or 5 puts a knowledge point on the
	 * selected row, or takes it back; '#' or 0 leaves once every point is spent.
	 */
	public static final boolean handleKey(int key) throws IOException {
		int index = scrollOffset + selectedIndex;
		switch (key) {
			case 1:
			case 50:
			case 6:
			case 56:
				int step = (key == 1 || key == 50) ? -1 : 1;
				for (int i = index + step; i >= 0 && i < flags.size; i += step) {
					if (flags.get(i) != null) {
						index = i;
						break;
					}
				}
				if (index < scrollOffset) {
					scrollOffset = index;
				} else if (index >= scrollOffset + 7) {
					scrollOffset = index - 6;
				}
				selectedIndex = index - scrollOffset;
				break;
			case 8:
			case 53:
				if (index < flags.size && flags.get(index) == Boolean.TRUE) {
					flags.elements[index] = Boolean.FALSE;
					knowledgePoints++;
				} else if (index < flags.size && flags.get(index) != null && knowledgePoints > 0) {
					flags.elements[index] = Boolean.TRUE;
					knowledgePoints--;
				}
				break;
			case 35:
			case 48:
				if (knowledgePoints == 0 || flags.indexOf(Boolean.FALSE) == -1) {
					return true;
				}
				break;
		}
		drawPanel();
		return false;
	}

}
