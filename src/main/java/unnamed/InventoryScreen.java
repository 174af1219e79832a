/*
 * Runs a modal inventory and character screen drawn as a 176-pixel square panel centred on the
 * game canvas. openScreen groups identical item objects into parallel item and count lists: the
 * "bag" (an ItemContainer's contents, items on the map at a location, or nothing) and the active
 * unit's pack. It paints the panel and then blocks in the key repeater's loop, with handleKey as
 * the key handler. handleKey and handleMenuChoice change the game data and these lists together,
 * and queue map actions in pendingActions; those actions run only when the player leaves through
 * Exit or Use with.... All state is static and shared by the paint, drawScreen, handleKey and
 * handleMenuChoice methods, so openScreen must set it up before any of them runs, and only one
 * screen can be open at a time.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class InventoryScreen {
	/**
	 * Pixel positions of the four scroll arrows, set in openScreen from the panel origin. The left
	 * and right x values sit over the bag and pack columns; the top and bottom y values mark items
	 * above or below the visible four rows.
	 */
	private static int scrollTopY;
	private static int scrollBottomY;
	private static int scrollLeftX;
	private static int scrollRightX;
	/**
	 * Active party slot when the screen opened. The star key changes SaveManager.activeSlot, so
	 * Exit and Use with... put this value back before closing.
	 */
	private static byte savedSlot;
	/**
	 * Exists only while the screen is open. Switching tabs changes its interval: 100 on text tabs,
	 * 150 on the item grid.
	 */
	private static KeyRepeater keyRepeater;
	/**
	 * Modes 1 and 2 give an empty bag and a read-only screen. Mode 2 also opens on tab 3, hides
	 * the party portraits and soft buttons, and ignores tab and unit switching. Mode 3 turns bag
	 * and pack actions into Buy and Sell, and shows money in the header.
	 */
	static byte mode;
	// x offset, width and height in iconsImage of the silhouette drawn in each empty equipment slot
	private static final short[] slotIconRegions = new short[] {0,18,27,18,23,20,41,20,19,61,22,22,83,20,27,103,16,22,119,17,21,136,14,26,150,18,18,168,19,19,187,17,22,204,23,19};
	/**
	 * bagItems and bagCounts are parallel lists: entry i is a distinct item object (compared by
	 * identity) and the number of copies of it as an Integer. Every add, remove or count change
	 * must touch both lists at the same index.
	 */
	private static ObjectList bagItems;
	private static ObjectList bagCounts;
	/**
	 * Pack lists for the active unit's inventory, kept in the same parallel form. Some actions
	 * rebuild them from scratch with rebuildPackList; others patch them in place.
	 */
	private static ObjectList packItems;
	private static ObjectList packCounts;
	/**
	 * True in modes 1 and 2. All item actions except Look... are then hidden, and queued actions
	 * are not run on exit.
	 */
	private static boolean readOnly;
	/**
	 * Index of the bag item shown in the top row. Screen row r of column 0 holds list entry r +
	 * bagScroll; packScroll works the same way for column 4.
	 */
	private static short bagScroll = 0;
	private static short packScroll = 0;
	/**
	 * Scroll position of the text panel on tabs 1 to 3. The up and down keys change it, and each
	 * draw replaces it with the value returned by HelpPanel.showScrollable.
	 */
	private static int detailScroll = 0;
	/**
	 * Cursor position on tab 0. panel is the column, 0 to 4: 0 is the bag, 1 to 3 the equipment
	 * grid, 4 the pack. row is the visible row, 0 to 3.
	 */
	static short panel = 0;
	static short row = 0;
	private static Species[][] slotGrid = new Species[4][];
	/**
	 * Map actions collected while the screen is open. Kind 3 is queued when an item leaves the bag
	 * and kind 4 when an item is dropped or sold into it. Use steps may add others. Exit and Use
	 * with... hand the list to Config.runActions unless the screen is read-only.
	 */
	private static EffectList pendingActions = new EffectList();
	/**
	 * Map location whose items fill the bag when there is no container. It is also copied into
	 * every queued action.
	 */
	private static int ownerId;
	private static int ownerZ;
	/**
	 * Returned by openScreen. It starts as "Cancel", and only the Use with... choice replaces it.
	 */
	private static String resultText;
	/**
	 * Cached text for tabs 1 to 3, built lazily by drawScreen. It is set to null on tab or unit
	 * change so that the next draw rebuilds it for the new content.
	 */
	private static StringRows detailPanel = null;
	/**
	 * Sprite sheets loaded in openScreen and cleared when it returns. frameImage is the sheet that
	 * drawSprite cuts border pieces and the cursor from.
	 */
	private static Image arrowsImage;
	private static Image iconsImage;
	private static Image frameImage;
	/**
	 * Current tab: 0 is the item grid, 1 the attributes and combat values, 2 the further stat
	 * list, 3 the group and quest page.
	 */
	static byte tab;
	/**
	 * Top-left corner of the 176x176 panel. Every drawing coordinate in this class is an offset
	 * from this point.
	 */
	static int originX;
	static int originY;
	static GameCanvas canvas;
	/**
	 * Labels of the last action menu, in the order they were offered.
	 */
	private static String[] menuItems;
	/**
	 * Container the bag came from, or null. It is stored in each queued action alongside ownerId
	 * and ownerZ.
	 */
	private static Object owner;

	/**
	 * Sets up all shared state, draws the panel, shows the first-time tutorial if due, then blocks
	 * in keyRepeater.runLoop until the screen closes. Afterwards it drops references to images,
	 * lists and the canvas, and returns resultText: "Use with..." when that choice closed the
	 * screen, otherwise "Cancel".
	 */
	public static final String openScreen(GameCanvas engine, int ownerId, int ownerZ, Object owner, byte mode) throws Exception {
		InventoryScreen.mode = mode;
		// Captured before anything can change the active unit, so the original slot can be
		// restored on exit.
		savedSlot = SaveManager.activeSlot;
		InventoryScreen.canvas = engine;
		InventoryScreen.ownerId = ownerId;
		InventoryScreen.ownerZ = ownerZ;
		// Modes other than 1 and 2 fill the bag: from the owner when it is an ItemContainer,
		// otherwise from the items lying on the current map at ownerId/ownerZ.
		if (InventoryScreen.mode != 1 && InventoryScreen.mode != 2) {
			if (owner != null && owner instanceof ItemContainer) {
				ItemContainer container = (ItemContainer) owner;
				InventoryScreen.bagItems = new ObjectList(container.getItemCount(), 1);
				InventoryScreen.bagCounts = new ObjectList(container.getItemCount(), 1);

				// Walks the container backwards and merges identical objects into one entry with a
				// count. For example, items [A, B, A] are read as A, B, A from the end: A becomes
				// (A,1), B becomes (B,1), then the second A finds slot 0 and becomes 2. The result
				// is bag [A, B] with counts [2, 1]. The last item in the container is listed
				// first.
				for (int index = container.getItemCount() - 1; index >= 0; --index) {
					Species item = container.getItem(index);
					boolean found = false;

					for (int slot = InventoryScreen.bagItems.size - 1; slot >= 0 && !found; --slot) {
						if (InventoryScreen.bagItems.get(slot) == item) {
							// Integers are immutable, so a new one with the incremented count
							// replaces the entry directly in the backing array.
							Integer count = new Integer(((Integer) InventoryScreen.bagCounts.get(slot)).intValue() + 1);
							InventoryScreen.bagCounts.elements[slot] = count;
							found = true;
						}
					}

					if (!found) {
						InventoryScreen.bagItems.add(item);
						InventoryScreen.bagCounts.add(new Integer(1));
					}
				}

				InventoryScreen.readOnly = false;
			} else {
				// Same merging as above, applied to the map's item list at this location; the list
				// is fetched again on each iteration.
				GameMap map = MapRenderer.currentMap;
				InventoryScreen.bagItems = new ObjectList(map.countItemsAt(ownerId, ownerZ), 1);
				InventoryScreen.bagCounts = new ObjectList(map.countItemsAt(ownerId, ownerZ), 1);

				for (int index = map.countItemsAt(ownerId, ownerZ) - 1; index >= 0; --index) {
					Object item = map.getItemsAt(ownerId, ownerZ).get(index);
					boolean found = false;

					for (int slot = InventoryScreen.bagItems.size - 1; slot >= 0 && !found; --slot) {
						if (InventoryScreen.bagItems.get(slot) == item) {
							Integer count = new Integer(((Integer) InventoryScreen.bagCounts.get(slot)).intValue() + 1);
							InventoryScreen.bagCounts.elements[slot] = count;
							found = true;
						}
					}

					if (!found) {
						InventoryScreen.bagItems.add(item);
						InventoryScreen.bagCounts.add(new Integer(1));
					}
				}

				InventoryScreen.readOnly = false;
			}
		} else {
			// Read-only modes start with an empty bag, so column 0 shows nothing and offers no
			// actions.
			InventoryScreen.bagItems = new ObjectList();
			InventoryScreen.bagCounts = new ObjectList();
			InventoryScreen.readOnly = true;
		}

		// The pack list, scroll positions and cursor are reset on every open, so nothing carries
		// over from an earlier screen.
		InventoryScreen.rebuildPackList();
		InventoryScreen.bagScroll = 0;
		InventoryScreen.packScroll = 0;
		InventoryScreen.detailScroll = 0;
		InventoryScreen.panel = 0;
		InventoryScreen.row = 0;
		InventoryScreen.slotGrid = new Species[4][];
		InventoryScreen.pendingActions = new EffectList();
		// Stays "Cancel" unless the player picks Use with....
		InventoryScreen.resultText = "Cancel";
		// Mode 2 opens straight onto the group page. The tab key is disabled in that mode, so it
		// stays there.
		if (InventoryScreen.mode != 2) {
			InventoryScreen.tab = 0;
		} else {
			InventoryScreen.tab = 3;
		}

		InventoryScreen.owner = owner;
		InventoryScreen.frameImage = MapRenderer.getTileImage(Config.PANEL_FRAME_IMAGE);
		InventoryScreen.arrowsImage = MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE);
		InventoryScreen.iconsImage = MapRenderer.getTileImage(Config.EMPTY_SLOTS_IMAGE);
		// Centres the panel; '-' binds tighter than '>>'. A 240x320 canvas gives originX =
		// (240-176)>>1 = 32 and originY = (320-176)>>1 = 72.
		InventoryScreen.originX = InventoryScreen.canvas.getWidth() - 176 >> 1;
		InventoryScreen.originY = InventoryScreen.canvas.getHeight() - 176 >> 1;
		// With originY = 72, the top arrows sit at y = 72+37 = 109 and the bottom arrows at 72+168
		// = 240. The bag arrow is at x = originX+10 and the pack arrow at originX+150.
		InventoryScreen.scrollLeftX = InventoryScreen.originX + 10;
		InventoryScreen.scrollTopY = InventoryScreen.originY + 3 + 30 + 4;
		InventoryScreen.scrollRightX = InventoryScreen.originX + 150;
		InventoryScreen.scrollBottomY = InventoryScreen.originY + 176 - 4 - 3 - 1;

		for (byte line = 0; line < 4; ++line) {
			InventoryScreen.slotGrid[line] = new Species[5];
		}

		// Paints once before the tutorial so the help panels appear over a complete screen.
		InventoryScreen.paint();
		// One-time tutorial, only for modes other than 2 and 3 and not read-only. Config.gameWon
		// is set before anything is shown, so the tutorial never repeats. Each help text is
		// followed by a repaint and a two-pixel box around the area the next text describes: the
		// bag column, the equipment grid, then the pack column. Each next text is placed beside or
		// below that box.
		if (InventoryScreen.mode != 2 && InventoryScreen.mode != 3 && !Config.gameWon && !InventoryScreen.readOnly) {
			Config.gameWon = true;
			HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{Config.loadString(229),Config.loadString(230)}}), -1, -1);
			InventoryScreen.paint();
			// Two nested drawRect outlines, the second one pixel inside the first, give a
			// two-pixel-wide frame. serviceRepaints makes the frame visible before the next
			// blocking help panel.
			InventoryScreen.canvas.getGraphics().setColor(15733780);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 3, InventoryScreen.originY + 30 + 3, 29, 140);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 3 + 1, InventoryScreen.originY + 30 + 4 + 1, 27, 138);
			((Canvas) InventoryScreen.canvas).repaint();
			((Canvas) InventoryScreen.canvas).serviceRepaints();
			HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{Config.loadString(264),Config.loadString(231)}}), InventoryScreen.originX + 32 + 3, -1);
			InventoryScreen.paint();
			InventoryScreen.canvas.getGraphics().setColor(15733780);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 32 + 16 + 4, InventoryScreen.originY + 30 + 6, 72, 64);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 32 + 16 + 4 + 1, InventoryScreen.originY + 30 + 6 + 1, 70, 64);
			((Canvas) InventoryScreen.canvas).repaint();
			((Canvas) InventoryScreen.canvas).serviceRepaints();
			HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{Config.loadString(265),Config.loadString(232)}}), -1, InventoryScreen.originY + 96);
			InventoryScreen.paint();
			InventoryScreen.canvas.getGraphics().setColor(15733780);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 176 - 32 - 2, InventoryScreen.originY + 30 + 4, 29, 140);
			InventoryScreen.canvas.getGraphics().drawRect(InventoryScreen.originX + 176 - 32 - 2 + 1, InventoryScreen.originY + 30 + 4 + 1, 27, 138);
			((Canvas) InventoryScreen.canvas).repaint();
			((Canvas) InventoryScreen.canvas).serviceRepaints();
			HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{Config.loadString(266),Config.loadString(233)}}), InventoryScreen.originX + 3, -1);
			InventoryScreen.paint();
		}

		// The interval is lowered to 100 in mode 2, the same value the tab key uses for the text
		// tabs.
		InventoryScreen.keyRepeater = new KeyRepeater(400, 150, 500);
		if (InventoryScreen.mode == 2) {
			InventoryScreen.keyRepeater.interval = 100;
		}

		// Blocks here until the handler reports that the screen should close; the cleanup below
		// runs only after that.
		InventoryScreen.keyRepeater.runLoop((byte)3);
		// Clears references so the images and lists can be garbage-collected between screens.
		InventoryScreen.keyRepeater = null;
		InventoryScreen.bagItems = null;
		InventoryScreen.slotGrid = null;
		InventoryScreen.pendingActions = null;
		InventoryScreen.frameImage = null;
		InventoryScreen.arrowsImage = null;
		InventoryScreen.canvas = null;
		InventoryScreen.menuItems = null;
		InventoryScreen.owner = null;
		InventoryScreen.iconsImage = null;
		InventoryScreen.detailPanel = null;
		HelpPanel.reset();
		return InventoryScreen.resultText;
	}

	/**
	 * Rebuilds the pack lists from the active unit's inventory, merging identical objects. It
	 * works on a copy of the inventory and walks it forwards, so first-seen order is kept: [S, P,
	 * S] gives items [S, P] with counts [2, 1]. It is called whenever the unit or its inventory
	 * may have changed in ways the in-place patches do not cover.
	 */
	private static final void rebuildPackList() {
		ObjectList itemList = new ObjectList(SaveManager.getActiveUnit().inventory.size, 1);
		itemList.addAll(SaveManager.getActiveUnit().inventory);
		InventoryScreen.packItems = new ObjectList();
		InventoryScreen.packCounts = new ObjectList();

		for (int index = 0; index < itemList.size; ++index) {
			Object item = itemList.get(index);
			boolean found = false;

			for (int slot = InventoryScreen.packItems.size - 1; slot >= 0 && !found; --slot) {
				if (item == InventoryScreen.packItems.get(slot)) {
					Integer count = new Integer(((Integer) InventoryScreen.packCounts.get(slot)).intValue() + 1);
					InventoryScreen.packCounts.elements[slot] = count;
					found = true;
				}
			}

			if (!found) {
				InventoryScreen.packItems.add(item);
				InventoryScreen.packCounts.add(new Integer(1));
			}
		}
	}

	/**
	 * Redraws only the panel body, not the header, then forces a synchronous repaint. It is used
	 * after cursor moves and other changes that leave the name, money and portraits unchanged.
	 */
	private static void redraw() throws IOException {
		InventoryScreen.drawScreen();
		((Canvas) InventoryScreen.canvas).repaint();
		((Canvas) InventoryScreen.canvas).serviceRepaints();
	}

	/**
	 * Draws one fixed region of a sprite sheet, chosen by sprite index: 0 is the 7x7 corner, 1 the
	 * 13x7 tick, 2 the 11x11 junction, 3 the 15x15 crossing, 4 the 30x30 cursor. It draws through
	 * MapRenderer.canvas's Graphics rather than the screen's own canvas reference. Anchor 20 is
	 * Graphics.TOP|LEFT. transform takes the MIDP Sprite transform constants, as drawScreen uses
	 * to rotate ticks.
	 */
	public final static void drawSprite(Image image, byte sprite, int x, int y, int transform) {
		Graphics g = MapRenderer.canvas.getGraphics();
		int regionX;
		int regionY;
		int width;
		int height;
		switch (sprite) {
			case 0:
				regionX = 30;
				regionY = 0;
				width = 7;
				height = 7;
				break;
			case 1:
				regionX = 30;
				regionY = 7;
				width = 13;
				height = 7;
				break;
			case 2:
				regionX = 30;
				regionY = 14;
				width = 11;
				height = 11;
				break;
			case 3:
				regionX = 30;
				regionY = 25;
				width = 15;
				height = 15;
				break;
			case 4:
				regionX = 0;
				regionY = 0;
				width = 30;
				height = 30;
				break;
			default:
				// Any other index is a programming error and fails immediately.
				throw new RuntimeException("Error: " + sprite);
		}

		g.drawRegion(image, regionX, regionY, width, height, transform, x, y, 20);
	}

	/**
	 * Draws the frame header (active unit or group info, party portraits and
	 * tab markers), then the body of the current tab.
	 */
	private static final void paint() throws IOException {
		Graphics g = InventoryScreen.canvas.getGraphics();
		StringBuffer buffer = new StringBuffer();
		UnitData unit = SaveManager.getActiveUnit();
		Config.showMessageScreen(0, false, null);
		// Header drawing is clipped to the panel square so that corner sprites placed 2 pixels
		// outside the frame are cut at its edge.
		g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
		g.setColor(9142903);
		// Header band: 170 by 30 pixels, inset 3 pixels from the panel edge. The body starts below
		// it at originY+36.
		g.fillRect(InventoryScreen.originX + 3, InventoryScreen.originY + 3, 170, 30);
		// Corner pieces at the four corners of the header. Each 7-pixel sprite is offset by -2 so
		// it overlaps the bevelled border.
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2, InventoryScreen.originY - 2, 0);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 5, InventoryScreen.originY - 2, 0);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2, InventoryScreen.originY + 3 + 30 - 2, 0);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 5, InventoryScreen.originY + 3 + 30 - 2, 0);
		// Top, left and right bevels of the header. The right one is reversed so its shading runs
		// inward from the right edge.
		drawBevelLine(g, InventoryScreen.originX, InventoryScreen.originY, InventoryScreen.originX + 176, InventoryScreen.originY, true, true, false, 13222843, 13222843, 0);
		drawBevelLine(g, InventoryScreen.originX, InventoryScreen.originY, InventoryScreen.originX, InventoryScreen.originY + 3 + 30 + 3 - 1, true, true, false, 13222843, 13222843, 0);
		drawBevelLine(g, InventoryScreen.originX + 176 - 1, InventoryScreen.originY, InventoryScreen.originX + 176 - 1, InventoryScreen.originY + 3 + 30 + 3 - 1, true, true, true, 13222843, 13222843, 7432802);
		// On tabs 0 to 2 the header shows the active unit's name, then either its class, HP and MP
		// line or, in shop mode, its money. Tab 3 shows "Group", the stage as experience, and
		// money, for example "Money: 120 Copper".
		if (InventoryScreen.tab != 3) {
			TextRenderer.drawText(unit.name, true, false, (byte)0, g, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 3);
			if (InventoryScreen.mode != 3) {
				drawPlayerInfo(g, unit, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 6 + TextRenderer.lineHeight(true, false) + 1);
			} else {
				TextRenderer.drawText(buffer.append("Money").append(": ").append(SaveManager.gold).append(" ").append("Copper").toString(), false, false, (byte)0, g, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 6 + TextRenderer.lineHeight(true, false) + 1);
			}
		} else {
			String title = "Group";
			TextRenderer.drawText("Group", true, false, (byte)0, g, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 3);
			buffer.append("(").append(SaveManager.stage).append(" ").append("Experience").append(")");
			// The experience text starts 3 pixels after the bold title's width and 2 pixels lower,
			// so it lines up with the smaller font.
			TextRenderer.drawText(buffer.toString(), false, false, (byte)0, g, InventoryScreen.originX + 3 + 2 + TextRenderer.width(title, true, false) + 3, InventoryScreen.originY + 3 + 2);
			buffer.setLength(0);
			buffer.append("Money").append(": ").append(SaveManager.gold).append(" ").append("Copper");
			TextRenderer.drawText(buffer.toString(), false, false, (byte)0, g, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 6 + TextRenderer.lineHeight(true, false) + 1);
		}

		// Party portraits are packed from the right edge: portraitX starts at originX+173 and
		// moves 13 pixels left only for slots holding a unit. With units in slots 0, 1 and 3, slot
		// 3 is drawn at originX+160, slot 1 at +147 and slot 0 at +134. Each portrait region is
		// chosen by levelIndexOf(sizeCode) times 13.
		if (InventoryScreen.mode != 2) {
			int portraitX = InventoryScreen.originX + 176 - 3;
			int markerY = InventoryScreen.originY + 3 + 11 + 3 + 3;

			for (byte slot = 3; slot >= 0; --slot) {
				UnitData member;
				if ((member = SaveManager.getUnit((int) slot)) != null) {
					portraitX -= 13;
					Image portraits = MapRenderer.getTileImage(Config.PANEL_PORTRAITS_IMAGE);
					g.drawRegion(portraits, UnitData.levelIndexOf(member.sizeCode) * 13, 0, 13, 14, 0, portraitX, InventoryScreen.originY + 3 + 1, 20);
					// Red box around the portrait of the unit whose inventory is shown.
					if (member == unit) {
						g.setColor(16711680);
						g.drawRect(portraitX, InventoryScreen.originY + 3, 13, 15);
					}
				}

				// Tab markers for tabs 0 to 2 sit at fixed x positions, independent of the
				// portraits: originX+173-(3-slot)*9 gives +146, +155 and +164. Each marker uses
				// its own icon from the small-icon sheet.
				if (slot < 3 && InventoryScreen.mode != 3) {
					g.drawRegion(InventoryScreen.arrowsImage, slot == 0 ? 29 : (slot == 1 ? 37 : 45), 0, 8, 11, 0, InventoryScreen.originX + 176 - 3 - (3 - slot) * 9, markerY, 20);
				}

				if (slot == InventoryScreen.tab && InventoryScreen.mode != 3) {
					g.setColor(16711680);
					g.drawRect(InventoryScreen.originX + 176 - 3 - (3 - slot) * 9, markerY, 8, 11);
				}
			}
		}

		// Header first, then the body, then one synchronous repaint, so the whole screen appears
		// at once.
		InventoryScreen.drawScreen();
		((Canvas) InventoryScreen.canvas).repaint();
		((Canvas) InventoryScreen.canvas).serviceRepaints();
	}

	/**
	 * Lays out the class name, an HP icon with "hp/maxHp", and, only when maxMp > 0, an MP icon
	 * with "mp/maxMp" on one line. Each x comes from the width returned by the previous drawText:
	 * a 40-pixel name at x = 5 puts the icon at 47 and the HP text at 60.
	 */
	public static final void drawPlayerInfo(Graphics g, UnitData unit, int x, int y) throws IOException {
		Image icons = MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE);
		int cursorX = x + TextRenderer.drawText(Config.getSlotName(unit.sizeCode), false, false, (byte)0, g, x, y);
		cursorX += 2;
		g.drawRegion(icons, 11, 0, 11, 11, 0, cursorX, y - 1, 20);
		cursorX += 13;
		StringBuffer text = new StringBuffer().append(unit.hp).append("/");
		int afterHpX = cursorX + TextRenderer.drawText(text.append(unit.maxHp).toString(), false, false, (byte)0, g, cursorX, y);
		if (unit.maxMp > 0) {
			afterHpX += 4;
			g.drawRegion(icons, 0, 0, 11, 11, 0, afterHpX, y - 1, 20);
			afterHpX += 13;
			StringBuffer manaText = new StringBuffer().append(unit.mp).append("/");
			TextRenderer.drawText(manaText.append(unit.maxMp).toString(), false, false, (byte)0, g, afterHpX, y);
		}
	}

	/**
	 * Draws one 32x32 grid cell. Cells repeat every 35 pixels, so column 4, row 2 sits at
	 * (originX+143, originY+106). A non-usable item gets a red background and a special item a
	 * coloured one; the image is centred in the cell, and a count is printed in the bottom-right
	 * corner only when it is above 1.
	 */
	private static final void drawSlot(Image image, int column, int slotRow, boolean usable, boolean special, int count) throws IOException {
		Graphics g = InventoryScreen.canvas.getGraphics();
		int slotX = InventoryScreen.originX + 3 + column * 35;
		int slotY = InventoryScreen.originY + 3 + 30 + 3 + slotRow * 35;
		if (!usable) {
			g.setColor(16711680);
			g.fillRect(slotX, slotY, 32, 32);
		} else if (special) {
			g.setColor(16252793);
			g.fillRect(slotX, slotY, 32, 32);
		}

		g.drawImage(image, slotX + (32 - image.getWidth() >> 1), slotY + (32 - image.getHeight() >> 1), 20);
		if (count > 1) {
			TextRenderer.drawText("" + count, false, true, (byte)1, g, InventoryScreen.originX + 3 + column * 35 + 32 - TextRenderer.width("" + count, false, true), InventoryScreen.originY + 3 + 30 + 3 + slotRow * 35 + 32 - TextRenderer.lineHeight(false, true));
		}
	}

	/**
	 * Handles a key press on the inventory screen: cursor movement, scrolling,
	 * the action menu, tab switching and cycling through party members.
	 * Returns true when the screen should close.
	 */
	public final static boolean handleKey(int keyCode) throws Exception {
		// Each case pairs an MIDP game-action code (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) with
		// the matching keypad code (KEY_NUM2 50, KEY_NUM4 52, KEY_NUM6 54, KEY_NUM8 56, KEY_NUM5
		// 53). 35 is '#', 42 is '*' and 48 is '0'.
		switch (keyCode) {
			case 1:
			case 50:
				switch (InventoryScreen.tab) {
					case 0:
						// Moving above row 0 in the bag or pack column scrolls that list up by one
						// and puts the row back to 0. Otherwise the row is clamped at 0, which is
						// what happens in the equipment columns.
						--InventoryScreen.row;
						if (InventoryScreen.row < 0) {
							if (InventoryScreen.panel == 0 && InventoryScreen.bagScroll > 0) {
								--InventoryScreen.bagScroll;
								++InventoryScreen.row;
							} else if (InventoryScreen.panel == 4 && InventoryScreen.packScroll > 0) {
								--InventoryScreen.packScroll;
								++InventoryScreen.row;
							} else {
								InventoryScreen.row = 0;
							}
						}
						break;
					default:
						// Text tabs scroll their panel instead. The new value is checked by
						// HelpPanel.showScrollable on the next draw, and its result replaces this
						// field.
						--InventoryScreen.detailScroll;
						break;
				}
				break;
			case 2:
			case 52:
				// Left and right wrap around the five columns: left from 0 goes to 4, right from 4
				// goes to 0.
				if (InventoryScreen.tab == 0) {
					--InventoryScreen.panel;
					if (InventoryScreen.panel < 0) {
						InventoryScreen.panel = 4;
					}
				}
				break;
			case 5:
			case 54:
				if (InventoryScreen.tab == 0) {
					++InventoryScreen.panel;
					if (InventoryScreen.panel == 5) {
						InventoryScreen.panel = 0;
					}
				}
				break;
			case 6:
			case 56:
				switch (InventoryScreen.tab) {
					case 0:
						// Moving past row 3 scrolls only while hidden items remain below. A bag of
						// 6 lets bagScroll reach 2, showing entries 2 to 5. With 4 or fewer items,
						// size-4 is at most 0, so the row just clamps at 3 and the cursor can rest
						// on empty cells.
						++InventoryScreen.row;
						if (InventoryScreen.row == 4) {
							if (InventoryScreen.panel == 0 && InventoryScreen.bagScroll < InventoryScreen.bagItems.size - 4) {
								++InventoryScreen.bagScroll;
								--InventoryScreen.row;
							} else if (InventoryScreen.panel == 4 && InventoryScreen.packScroll < InventoryScreen.packItems.size - 4) {
								++InventoryScreen.packScroll;
								--InventoryScreen.row;
							} else {
								InventoryScreen.row = 3;
							}
						}
						break;
					default:
						++InventoryScreen.detailScroll;
						break;
				}
				break;
			case 8:
			case 53: {
				// Fire opens an action menu. Item actions are offered only on tab 0, for the item
				// under the cursor. The tail is fixed: Look..., Exit, Help on tabs 1 and 2, then
				// Cancel last.
				ObjectList options = new ObjectList();
				Species item = null;
				if (InventoryScreen.tab == 0) {
					item = getSlotItem(InventoryScreen.panel, InventoryScreen.row);
					// One-time hint, shown the first time the player opens the menu on an item
					// with offsetTotal > 0 on a writable screen. The flag is set first so the hint
					// never repeats.
					if (!Config.helpShown && item != null && item.offsetTotal > 0 && !InventoryScreen.readOnly) {
						Config.helpShown = true;
						HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{Config.loadString(251),Config.loadString(252)}}), -1, -1);
						paint();
					}

					if (item != null) {
						if (!InventoryScreen.readOnly) {
							if (InventoryScreen.mode == 3) {
								if (InventoryScreen.panel == 0) {
									// Shop price: baseValue minus a percentage given by the best
									// unit's stat 2, with a minimum of 1. Integer division
									// truncates: baseValue 50 with a bonus of 10 gives 50 -
									// 500/100 = 45. handleMenuChoice recomputes the same formula.
									int price = item.baseValue - item.baseValue * UnitData.proficiencyBonusFor(SaveManager.getBestUnit((byte)2).getStat((byte)2, true)) / 100;
									if (price < 1) {
										price = 1;
									}

									options.add("Buy" + " (" + price + ")");
								} else if (!item.isSpecial()) {
									// Selling pays half the base value, rounded down by the shift:
									// 7 becomes 3. Special items get no Sell option.
									options.add("Sell" + " (" + (item.baseValue >> 1) + ")");
								}
							} else if (InventoryScreen.panel != 0 && InventoryScreen.panel != 4) {
								options.add("Put away");
								if (SaveManager.getActiveUnit().pathState == 0) {
									options.add("Use with...");
								}
							} else {
								// Equip is offered only for items with a tier other than -1 that
								// carry the flag for the unit's size code, and only when pathState
								// is 0.
								if (item.tier != -1 && item.hasFlag(SaveManager.getActiveUnit().sizeCode) && SaveManager.getActiveUnit().pathState == 0) {
									options.add("Equip");
								}

								if (InventoryScreen.panel == 0 && SaveManager.getActiveUnit().pathState == 0) {
									options.add("Take");
								}

								if (InventoryScreen.panel == 4) {
									// Use is offered only when the item's moves yield at least one
									// step.
									ObjectList steps = item.moves != null ? QuestStep.collectSteps(item.moves, (byte)0, null) : new ObjectList(0, 1);
									if (steps.size > 0 && SaveManager.getActiveUnit().pathState == 0 && item.hasFlag(SaveManager.getActiveUnit().sizeCode)) {
										options.add("Use");
									}
								}

								// Items of the category named by loaded string 286 get an extra
								// option labelled with string 284. handleMenuChoice matches that
								// same loaded label.
								if (InventoryScreen.panel == 4 && item.getCategory().equals(Config.loadString(286))) {
									options.add(Config.loadString(284));
								}

								if (InventoryScreen.panel == 4 && SaveManager.getActiveUnit().pathState == 0 && item.hasFlag(SaveManager.getActiveUnit().sizeCode)) {
									options.add("Use with...");
								}

								if (InventoryScreen.panel == 4) {
									options.add("Pass to...");
								}
							}

							// Drop applies to the pack and equipment columns only, never to
							// special items and never in shop mode.
							if (InventoryScreen.panel != 0 && !item.isSpecial() && InventoryScreen.mode != 3) {
								options.add("Drop");
							}
						}

						options.add("Look...");
					}
				}

				options.add("Exit");
				if (InventoryScreen.tab == 1 || InventoryScreen.tab == 2) {
					options.add("Help");
				}

				options.add("Cancel");
				// OptionMenu takes a String array, so the collected labels are copied out in
				// order.
				InventoryScreen.menuItems = new String[options.size];

				for (short index = 0; index < InventoryScreen.menuItems.length; ++index) {
					InventoryScreen.menuItems[index] = (String) options.get(index);
				}

				// The menu draws over the panel, so a full paint follows. The chosen label then
				// decides the action. When no item was under the cursor, only Exit, Help and
				// Cancel can come back, and item is null.
				String choice = OptionMenu.show(InventoryScreen.canvas, "What now?", InventoryScreen.menuItems);
				paint();
				return handleMenuChoice(item, choice);
			}
			// '#' steps through tabs 0, 1 and 2; reaching 3 wraps to 0, so this key never shows
			// tab 3. It is ignored in modes 2 and 3. The cached text panel and help state are
			// cleared so the new tab builds its own.
			case 35:
				if (InventoryScreen.mode != 2 && InventoryScreen.mode != 3) {
					InventoryScreen.detailScroll = 0;
					++InventoryScreen.tab;
					InventoryScreen.detailPanel = null;
					HelpPanel.reset();
					if (InventoryScreen.readOnly && InventoryScreen.tab == 3) {
						++InventoryScreen.tab;
					}

					if (InventoryScreen.tab >= 3) {
						InventoryScreen.tab = 0;
					}

					// Text tabs use the faster 100 ms repeat and the item grid 150 ms, as the key
					// repeater's interval.
					switch (InventoryScreen.tab) {
						case 1:
						case 2:
						case 3:
							InventoryScreen.keyRepeater.interval = 100;
							break;
						default:
							InventoryScreen.keyRepeater.interval = 150;
							break;
					}

					paint();
				}
				break;
			// '*' makes the next occupied party slot active when groupMode is 0; otherwise it
			// shows message 53. The loop stops because the current slot holds a unit. From slot 1
			// with units in 0, 1 and 3 it picks 3; from 3 it wraps to 0.
			case 42:
				if (InventoryScreen.mode != 2) {
					if (Config.groupMode == 0) {
						int slot = SaveManager.activeSlot;

						do {
							++slot;
							if (slot > 3) {
								slot = 0;
							}
						} while (SaveManager.getUnit(slot) == null);

						// The pack, cached panel and scrolls are reset for the new unit. panel and
						// row are kept.
						SaveManager.activeSlot = (byte) slot;
						InventoryScreen.rebuildPackList();
						InventoryScreen.detailPanel = null;
						HelpPanel.reset();
						InventoryScreen.detailScroll = 0;
						InventoryScreen.bagScroll = 0;
						InventoryScreen.packScroll = 0;
						paint();
						break;
					}

					HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{"",Config.loadString(53)}}), -1, -1);
					paint();
				}
				break;
			// '0' leaves the screen exactly as choosing Exit would, including running the queued
			// actions.
			case 48:
				return handleMenuChoice(null, "Exit");
			default:
				break;
		}

		// Cases that break out of the switch end here with a body redraw and keep the screen open.
		// Cases that return earlier skip this step.
		InventoryScreen.redraw();
		return false;
	}

	/**
	 * Carries out one menu label. Buy and Sell labels include a price, so they are matched with
	 * indexOf. Returns true only for Exit and Use with..., which close the screen. Each branch
	 * updates the game data, the local lists and the queued actions together, then repaints.
	 */
	private static final boolean handleMenuChoice(Species item, String choice) throws IOException, Exception {
		short index;
		if (choice.equals("Take") || choice.indexOf("Buy") != -1) {
			// The price uses the same formula as the menu; the Take path computes it too but never
			// uses it.
			int price = item.baseValue - item.baseValue * UnitData.proficiencyBonusFor(SaveManager.getBestUnit((byte)2).getStat((byte)2, true)) / 100;
			if (choice.indexOf("Buy") != -1 && SaveManager.gold < Math.max(price, 1)) {
				HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{"",Config.loadString(38)}}), -1, -1);
				paint();
				return false;
			}

			// removeItem works from the current panel and row, so the item must be the one under
			// the bag cursor. The pack entry is patched in place rather than rebuilt.
			InventoryScreen.removeItem(item);
			SaveManager.getActiveUnit().addToInventory(item);
			index = InventoryScreen.packItems.indexOf(item);
			if (index != -1) {
				Integer count = (Integer) InventoryScreen.packCounts.get(index);
				InventoryScreen.packCounts.elements[index] = new Integer(count.intValue() + 1);
			} else {
				InventoryScreen.packItems.add(item);
				InventoryScreen.packCounts.add(new Integer(1));
			}

			if (choice.indexOf("Buy") != -1) {
				if (price < 1) {
					price = 1;
				}

				// The purchase is charged after the item moves. A full paint follows because the
				// header shows the money total.
				SaveManager.gold -= price;
				paint();
			} else {
				InventoryScreen.redraw();
			}
		} else if (choice.equals("Drop") || choice.indexOf("Sell") != -1) {
			if (choice.indexOf("Sell") != -1 && item.baseValue >> 1 < 1) {
				HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{"",Config.loadString(34)}}), -1, -1);
				paint();
				return false;
			}

			InventoryScreen.removeItem(item);
			index = InventoryScreen.bagItems.indexOf(item);
			if (index != -1) {
				Integer count = (Integer) InventoryScreen.bagCounts.get(index);
				InventoryScreen.bagCounts.elements[index] = new Integer(count.intValue() + 1);
			} else {
				InventoryScreen.bagItems.add(item);
				InventoryScreen.bagCounts.add(new Integer(1));
			}

			InventoryScreen.pendingActions.add(new SlotMap((byte)4, new byte[]{11, 12, 9, 1}, new Object[]{new Short((short)InventoryScreen.ownerId), new Short((short)InventoryScreen.ownerZ), InventoryScreen.owner, new Short(DataLoader.tertiaryTable.indexOf(item))}));
			if (choice.indexOf("Sell") != -1) {
				SaveManager.gold += item.baseValue >> 1;
				paint();
			} else {
				InventoryScreen.redraw();
			}
		} else if (choice.equals("Pass to...")) {
			// Possible receivers are ready units with line of sight from the giver, excluding the
			// giver. The menu lists their names with Cancel appended last.
			ObjectList readyUnits = SaveManager.getReadyUnits();
			ObjectList receivers = new ObjectList(3, 1);
			UnitData giver = SaveManager.getActiveUnit();

			for (int unitIndex = 0; unitIndex < readyUnits.size; ++unitIndex) {
				UnitData candidate = (UnitData) readyUnits.get(unitIndex);
				if (Pawn.hasLineOfSight(giver.posX, giver.posY, candidate.posX, candidate.posY) && giver != candidate) {
					receivers.add(candidate);
				}
			}

			String[] names = new String[receivers.size + 1];

			for (int unitIndex = 0; unitIndex < receivers.size; ++unitIndex) {
				names[unitIndex] = ((UnitData) receivers.get(unitIndex)).name;
			}

			names[names.length - 1] = "Cancel";
			String picked = OptionMenu.show(InventoryScreen.canvas, Config.loadString(4), names);
			if (picked != "Cancel") {
				UnitData receiver = null;

				// The picked name is looked up again among all ready units, and the first unit
				// with that name becomes the receiver.
				for (int unitIndex = 0; unitIndex < readyUnits.size && receiver == null; ++unitIndex) {
					UnitData candidate = (UnitData) readyUnits.get(unitIndex);
					if (picked.equals(candidate.name)) {
						receiver = candidate;
					}
				}

				// The item leaves the giver and goes to the receiver, so the pack is rebuilt
				// rather than patched.
				InventoryScreen.removeItem(item);
				receiver.addToInventory(item);
				InventoryScreen.rebuildPackList();
			}

			paint();
			return false;
		} else if (choice.equals("Equip")) {
			InventoryScreen.removeItem(item);
			SaveManager.getActiveUnit().assignSlot(item);
			InventoryScreen.rebuildPackList();
			paint();
		} else if (choice.equals("Put away")) {
			SaveManager.getActiveUnit().unequip(item);
			SaveManager.getActiveUnit().addToInventory(item);
			index = InventoryScreen.packItems.indexOf(item);
			if (index != -1) {
				Integer count = (Integer) InventoryScreen.packCounts.get(index);
				InventoryScreen.packCounts.elements[index] = new Integer(count.intValue() + 1);
			} else {
				InventoryScreen.packItems.add(item);
				InventoryScreen.packCounts.add(new Integer(1));
			}

			paint();
			return false;
		} else if (choice.equals("Exit")) {
			SaveManager.activeSlot = InventoryScreen.savedSlot;
			if (!InventoryScreen.readOnly) {
				Config.runActions(InventoryScreen.pendingActions);
			}

			return true;
		} else if (choice.equals("Use with...")) {
			if (InventoryScreen.getSlotItem(InventoryScreen.panel, InventoryScreen.row) != null) {
				Config.selectedItem = InventoryScreen.getSlotItem(InventoryScreen.panel, InventoryScreen.row);
				InventoryScreen.resultText = "Use with...";
			}

			SaveManager.activeSlot = InventoryScreen.savedSlot;
			if (!InventoryScreen.readOnly) {
				Config.runActions(InventoryScreen.pendingActions);
			}

			return true;
		} else if (choice.equals("Look...")) {
			HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{item.getName(), item.describe()}}), -1, -1);
			paint();
			return false;
		} else if (choice.equals(Config.loadString(284))) {
			if (Config.groupMode != 0) {
				HelpPanel.show(InventoryScreen.canvas, new StringRows("", new String[][]{{"",Config.loadString(285)}}), -1, -1);
			} else {
				index = DataLoader.tertiaryTable.indexOf(item);

				for (int unitIndex = 0; unitIndex < SaveManager.countUnits(); ++unitIndex) {
					UnitData member = SaveManager.getUnit(unitIndex);
					if (member.cacheIndex == index) {
						SaveManager.getActiveUnit().unequip(item);
						member.hp = 1;
						member.pathState = 0;
						member.boundsW = ImageKey.keyCodeFor(0, SaveManager.getActiveUnit().spriteDir);
						if (member.baseMaxHp > 10) {
							member.baseMaxHp -= 2;
							member.maxHp -= 2;
						}
					}
				}

				InventoryScreen.rebuildPackList();
			}

			paint();
			return false;
		} else if (choice == "Help") {
			Config.showMessageScreen(0, false, null);
			if (InventoryScreen.tab == 1) {
				HelpPanel.show(InventoryScreen.canvas, new StringRows(Config.loadString(71), new String[][]{{"Str-" + Config.loadString(78),Config.loadString(197)},{"Con-" + Config.loadString(79),Config.loadString(198)},{"Dex-" + Config.loadString(80),Config.loadString(199)},{"Perc-" + Config.loadString(81),Config.loadString(200)},{Config.loadString(76) + "-" + Config.loadString(82),Config.loadString(201)},{Config.loadString(77) + "-" + Config.loadString(83),Config.loadString(202)}}), -1, -1);
			} else {
				HelpPanel.show(InventoryScreen.canvas, new StringRows(Config.loadString(40), new String[][]{{Config.loadString(41),""},{Config.loadString(125),Config.loadString(85)},{Config.loadString(126),Config.loadString(86)},{Config.loadString(124),Config.loadString(87)},{Config.loadString(127),Config.loadString(88)},{Config.loadString(129),Config.loadString(89)},{Config.loadString(130),Config.loadString(90)},{Config.loadString(128),Config.loadString(187)},{Config.loadString(42),""},{Config.loadString(122),Config.loadString(54)},{Config.loadString(123),Config.loadString(157)},{Config.loadString(120),Config.loadString(268)},{Config.loadString(121),Config.loadString(28)},{Config.loadString(43),""},{Config.loadString(146),Config.loadString(46)},{Config.loadString(145),Config.loadString(48)},{Config.loadString(142),Config.loadString(29)},{Config.loadString(143),Config.loadString(51)},{Config.loadString(148),Config.loadString(49)},{Config.loadString(144),Config.loadString(96)},{Config.loadString(141),Config.loadString(2)},{Config.loadString(147),Config.loadString(97)},{Config.loadString(44),""},{Config.loadString(140),Config.loadString(101)},{Config.loadString(131),Config.loadString(47)},{Config.loadString(132),Config.loadString(45)},{Config.loadString(133),Config.loadString(99)},{Config.loadString(135),Config.loadString(98)},{Config.loadString(134),Config.loadString(94)},{Config.loadString(136),Config.loadString(95)},{Config.loadString(137),Config.loadString(104)},{Config.loadString(139),Config.loadString(93)},{Config.loadString(138),Config.loadString(103)}}), -1, -1);
			}

			Config.showMessageScreen(0, false, null);
			paint();
			return false;
		} else if (choice == "Use") {
			ObjectList steps = item.moves != null ? QuestStep.collectSteps(item.moves, (byte)0, null) : new ObjectList(0, 1);
			boolean done = false;
			byte stepIndex = 0;

			while (stepIndex < steps.size && !done) {
				done = ((QuestStep) steps.get(stepIndex)).execute(InventoryScreen.pendingActions, InventoryScreen.ownerId, InventoryScreen.ownerZ);
				++stepIndex;
			}

			ObjectList shownMessages = new ObjectList(1, 1);

			for (int actionIndex = 0; actionIndex < InventoryScreen.pendingActions.size; ++actionIndex) {
				SlotMap action = (SlotMap) InventoryScreen.pendingActions.get(actionIndex);
				if (action.kind == 7) {
					String title = Config.getNameById(action.getShort((byte)8));
					String message = Config.getNameById(action.getShort((byte)7));
					HelpPanel.show(InventoryScreen.canvas, new StringRows(title, new String[][]{{"",message}}), -1, -1);
					paint();
					shownMessages.add(action);
				}
			}

			// Removal happens in a second loop so the queue's indexes do not shift while the first
			// loop is still walking it.
			for (int actionIndex = 0; actionIndex < shownMessages.size; ++actionIndex) {
				InventoryScreen.pendingActions.remove(shownMessages.get(actionIndex));
			}

			// A step may have used up or added items, so the pack is rebuilt.
			InventoryScreen.rebuildPackList();
			paint();
		}

		return false;
	}

	/**
	 * Takes one copy of item away from the place the cursor column names. Column 0 takes it from
	 * the bag and queues a kind-3 action; column 4 takes it from the pack and the unit's
	 * inventory; columns 1 to 3 unequip it. When the list had more than one entry's worth of
	 * scroll, the scroll steps back by one.
	 */
	private static final void removeItem(Species item) {
		if (InventoryScreen.panel == 0) {
			// The bag is changed only while the cursor row maps to a real bag entry.
			if (InventoryScreen.row + InventoryScreen.bagScroll < InventoryScreen.bagItems.size) {
				short index = InventoryScreen.bagItems.indexOf(item);
				int count;
				if ((count = ((Integer) InventoryScreen.bagCounts.get(index)).intValue()) == 1) {
					InventoryScreen.bagItems.removeAt(index);
					InventoryScreen.bagCounts.removeAt(index);
				} else {
					InventoryScreen.bagCounts.elements[index] = new Integer(count - 1);
				}

				if (InventoryScreen.bagScroll > 0) {
					--InventoryScreen.bagScroll;
				}

				InventoryScreen.pendingActions.add(new SlotMap((byte)3, new byte[]{11, 12, 9, 1}, new Object[]{new Short((short)InventoryScreen.ownerId), new Short((short)InventoryScreen.ownerZ), InventoryScreen.owner, new Short(DataLoader.tertiaryTable.indexOf(item))}));
			}
		} else if (InventoryScreen.panel == 4) {
			if (InventoryScreen.packScroll > 0) {
				--InventoryScreen.packScroll;
			}

			short index = InventoryScreen.packItems.indexOf(item);
			int count;
			// A count above 1 is decremented. The last copy removes the entry from both parallel
			// lists at the same index, keeping them aligned.
			if ((count = ((Integer) InventoryScreen.packCounts.get(index)).intValue()) > 1) {
				InventoryScreen.packCounts.elements[index] = new Integer(count - 1);
			} else {
				InventoryScreen.packItems.removeAt(index);
				InventoryScreen.packCounts.removeAt(index);
			}

			SaveManager.getActiveUnit().removeFromInventory(item);
		} else {
			SaveManager.getActiveUnit().unequip(item);
		}
	}

	/**
	 * Maps a grid cell to its item. Columns 0 and 4 index the bag and pack with their scroll
	 * offsets. Columns 1 to 3 map rows 0 to 3 to equipment indexes (10,0,1), (3,2,4), (6,7,5) and
	 * (11,8,9). Any other column returns null. This layout must match the slot-to-cell switch in
	 * drawScreen and the order of slotIconRegions.
	 */
	static final Species getSlotItem(int column, int slotRow) {
		if (column == 0) {
			return (Species) InventoryScreen.bagItems.get(slotRow + InventoryScreen.bagScroll);
		} else if (column == 4) {
			return (Species) InventoryScreen.packItems.get(slotRow + InventoryScreen.packScroll);
		}

		switch (slotRow) {
			case 0:
				switch (column) {
					case 1:
						return SaveManager.getActiveUnit().equipment[10];
					case 2:
						return SaveManager.getActiveUnit().equipment[0];
					case 3:
						return SaveManager.getActiveUnit().equipment[1];
					default:
						return null;
				}
			case 1:
				switch (column) {
					case 1:
						return SaveManager.getActiveUnit().equipment[3];
					case 2:
						return SaveManager.getActiveUnit().equipment[2];
					case 3:
						return SaveManager.getActiveUnit().equipment[4];
					default:
						return null;
				}
			case 2:
				switch (column) {
					case 1:
						return SaveManager.getActiveUnit().equipment[6];
					case 2:
						return SaveManager.getActiveUnit().equipment[7];
					case 3:
						return SaveManager.getActiveUnit().equipment[5];
					default:
						return null;
				}
			case 3:
				switch (column) {
					case 1:
						return SaveManager.getActiveUnit().equipment[11];
					case 2:
						return SaveManager.getActiveUnit().equipment[8];
					case 3:
						return SaveManager.getActiveUnit().equipment[9];
					default:
						return null;
				}
			default:
				break;
		}

		return null;
	}

	/**
	 * Draws the panel body for the current tab inside the panel clip, and, except in mode 2, the
	 * soft buttons. On tabs 1 to 3 the text is built once into detailPanel and then drawn through
	 * HelpPanel.showScrollable, which returns the next scroll position.
	 */
	private static void drawScreen() throws IOException {
		Graphics g = InventoryScreen.canvas.getGraphics();
		if (InventoryScreen.mode != 2) {
			g.setClip(0, 0, InventoryScreen.canvas.getWidth(), InventoryScreen.canvas.getHeight());
			// The second soft button depends on the tab (4, 6 or 5) and is hidden in shop mode.
			MapRenderer.paintButton((byte)2, (byte)0);
			if (InventoryScreen.mode != 3) {
				int button;
				if (InventoryScreen.tab == 0) {
					button = 4;
				} else if (InventoryScreen.tab == 1) {
					button = 6;
				} else {
					button = 5;
				}

				MapRenderer.paintButton((byte)button, (byte)1);
			}
		}

		g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
		// Tab 0 uses a different fill for the 31-pixel bag column than for the 139-pixel area to
		// its right; the other tabs fill the full width with one colour.
		if (InventoryScreen.tab == 0) {
			g.setColor(10919315);
			g.fillRect(InventoryScreen.originX + 3, InventoryScreen.originY + 3 + 30 + 3, 31, 140);
			g.setColor(9142903);
			g.fillRect(InventoryScreen.originX + 3 + 31 + 3, InventoryScreen.originY + 3 + 30 + 3, 139, 140);
		} else {
			g.setColor(9142903);
			g.fillRect(InventoryScreen.originX + 3 + 3, InventoryScreen.originY + 3 + 30 + 3, 170, 140);
		}

		// Each corner sprite is clipped to a 7x7 box, so only the quarter inside the frame shows
		// at the header/body join.
		g.setClip(InventoryScreen.originX, InventoryScreen.originY + 3 + 30, 7, 7);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2, InventoryScreen.originY + 3 + 30 - 2, 0);
		g.setClip(InventoryScreen.originX + 176 - 7, InventoryScreen.originY + 3 + 30, 7, 7);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 5, InventoryScreen.originY + 3 + 30 - 2, 0);
		g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
		drawBevelLine(g, InventoryScreen.originX + 3 + 2, InventoryScreen.originY + 3 + 30, InventoryScreen.originX + 176 - 3 - 2, InventoryScreen.originY + 3 + 30, false, false, false, 7432802, 13222843, 0);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2, InventoryScreen.originY + 176 - 5, 0);
		drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 5, InventoryScreen.originY + 176 - 5, 0);
		drawBevelLine(g, InventoryScreen.originX, InventoryScreen.originY + 3 + 30, InventoryScreen.originX, InventoryScreen.originY + 176, true, true, false, 13222843, 13222843, 0);
		drawBevelLine(g, InventoryScreen.originX + 176 - 1, InventoryScreen.originY + 3 + 30, InventoryScreen.originX + 176 - 1, InventoryScreen.originY + 176, true, true, true, 13222843, 13222843, 7432802);
		drawBevelLine(g, InventoryScreen.originX, InventoryScreen.originY + 176 - 3, InventoryScreen.originX + 176, InventoryScreen.originY + 176 - 3, true, true, true, 13222843, 13222843, 0);
		// Equipped items are placed by slot index. This switch is the inverse of getSlotItem, so
		// both must change together when the layout changes.
		if (InventoryScreen.tab == 0) {
			UnitData unit = SaveManager.getActiveUnit();

			for (int orderIndex = UnitData.slotOrder.length - 1; orderIndex >= 0; --orderIndex) {
				byte slot = UnitData.slotOrder[orderIndex];
				Species equipped;
				if ((equipped = unit.equipment[slot]) != null) {
					int column = -1;
					int slotRow = -1;
					switch (slot) {
						case 0:
							column = 2;
							slotRow = 0;
							break;
						case 1:
							column = 3;
							slotRow = 0;
							break;
						case 2:
							column = 2;
							slotRow = 1;
							break;
						case 3:
							column = 1;
							slotRow = 1;
							break;
						case 4:
							column = 3;
							slotRow = 1;
							break;
						case 5:
							column = 3;
							slotRow = 2;
							break;
						case 6:
							column = 1;
							slotRow = 2;
							break;
						case 7:
							column = 2;
							slotRow = 2;
							break;
						case 8:
							column = 2;
							slotRow = 3;
							break;
						case 9:
							column = 3;
							slotRow = 3;
							break;
						case 10:
							column = 1;
							slotRow = 0;
							break;
						case 11:
							column = 1;
							slotRow = 3;
							break;
						default:
							break;
					}

					drawSlot(MapRenderer.getTileImage(equipped.createBox()), column, slotRow, true, equipped.isSpecial(), 1);
				}
			}

			// Pack rows are drawn only for entries that exist after scrolling. A row counts as
			// usable when the item has the flag for the active unit's size code, and its count
			// comes from the parallel list.
			for (short line = 0; line < 4 && line < InventoryScreen.packItems.size; ++line) {
				if (line + InventoryScreen.packScroll < InventoryScreen.packItems.size) {
					Species packItem = (Species) InventoryScreen.packItems.get(line + InventoryScreen.packScroll);
					drawSlot(MapRenderer.getTileImage(packItem.createBox()), 4, line, packItem.hasFlag(SaveManager.getActiveUnit().sizeCode), packItem.isSpecial(), ((Integer) InventoryScreen.packCounts.get(line + InventoryScreen.packScroll)).intValue());
				}
			}

			for (short line = 0; line < 4 && line < InventoryScreen.bagItems.size; ++line) {
				Species bagItem;
				if ((bagItem = (Species) InventoryScreen.bagItems.get(line + InventoryScreen.bagScroll)) != null) {
					drawSlot(MapRenderer.getTileImage(bagItem.createBox()), 0, line, bagItem.hasFlag(SaveManager.getActiveUnit().sizeCode), bagItem.isSpecial(), ((Integer) InventoryScreen.bagCounts.get(line + InventoryScreen.bagScroll)).intValue());
				}
			}

			// The 30x30 cursor sprite sits 1 pixel inside the 32-pixel cell chosen by panel and
			// row.
			drawSprite(InventoryScreen.frameImage, (byte)4, InventoryScreen.originX + 3 + InventoryScreen.panel * 35 + 1, InventoryScreen.originY + 3 + 30 + 3 + InventoryScreen.row * 35 + 1, 0);
			// An up arrow appears while the scroll is above 0 and a down arrow while scroll + 4 is
			// below the size. A bag of 6 with bagScroll 2 shows only the up arrow.
			if (InventoryScreen.bagScroll > 0) {
				drawScrollArrow(g, true, InventoryScreen.scrollLeftX, InventoryScreen.scrollTopY);
			}

			if (InventoryScreen.bagScroll + 4 < InventoryScreen.bagItems.size) {
				drawScrollArrow(g, false, InventoryScreen.scrollLeftX, InventoryScreen.scrollBottomY);
			}

			if (InventoryScreen.packScroll > 0) {
				drawScrollArrow(g, true, InventoryScreen.scrollRightX, InventoryScreen.scrollTopY);
			}

			if (InventoryScreen.packScroll + 4 < InventoryScreen.packItems.size) {
				drawScrollArrow(g, false, InventoryScreen.scrollRightX, InventoryScreen.scrollBottomY);
			}

			// Vertical bevels separate the bag and pack columns from the equipment grid, with
			// corner pieces clipped to 2 pixels at their bottom ends.
			drawBevelLine(g, InventoryScreen.originX + 3 + 31, InventoryScreen.originY + 3 + 30 + 5, InventoryScreen.originX + 3 + 31, InventoryScreen.originY + 176 - 3, false, false, false, 7432802, 13222843, 0);
			drawBevelLine(g, InventoryScreen.originX + 176 - 3 - 31 - 3, InventoryScreen.originY + 3 + 30 + 5, InventoryScreen.originX + 176 - 3 - 31 - 3, InventoryScreen.originY + 176 - 3, false, false, false, 7432802, 13222843, 0);
			g.setClip(InventoryScreen.originX - 2 + 31 + 3, InventoryScreen.originY + 176 - 5, 7, 2);
			drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2 + 31 + 3, InventoryScreen.originY + 176 - 5, 0);
			g.setClip(InventoryScreen.originX + 176 - 5 - 31 - 3, InventoryScreen.originY + 176 - 5, 7, 2);
			drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 5 - 31 - 3, InventoryScreen.originY + 176 - 5, 0);
			g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
			// tickX = originX+64 is the first gap between equipment columns. Two gaps get ticks at
			// the top, and at the bottom rotated 180 degrees (transform 3).
			int tickX = InventoryScreen.originX + 3 + 31 + 3 + 34 - 7;

			for (int tick = 0; tick < 2; ++tick) {
				drawSprite(InventoryScreen.frameImage, (byte)1, tickX + tick * 35, InventoryScreen.originY + 3 + 30 + 2, 0);
				drawSprite(InventoryScreen.frameImage, (byte)1, tickX + tick * 35, InventoryScreen.originY + 176 - 7 - 2, 3);
			}

			// Row gaps get side ticks at both grid edges, rotated 270 and 90 degrees (transforms 6
			// and 5) so they point inward.
			int tickY = InventoryScreen.originY + 3 + 30 + 3 + 34 - 7;

			for (int tick = 0; tick < 3; ++tick) {
				drawSprite(InventoryScreen.frameImage, (byte)1, InventoryScreen.originX + 3 + 31 + 3 - 1, tickY + tick * 35, 6);
				drawSprite(InventoryScreen.frameImage, (byte)1, InventoryScreen.originX + 176 - 3 - 31 - 3 - 7 + 1, tickY + tick * 35, 5);
			}

			// A crossing sprite is drawn at each interior intersection of the equipment grid:
			// three rows, two per row.
			int crossX = InventoryScreen.originX + 3 + 31 + 3 + 34 - 7 - 1;
			int crossY = InventoryScreen.originY + 3 + 30 + 3 + 34 - 7 - 1;

			for (int cross = 0; cross < 3; ++cross) {
				drawSprite(InventoryScreen.frameImage, (byte)3, crossX, crossY, 0);
				drawSprite(InventoryScreen.frameImage, (byte)3, crossX + 34 + 1, crossY, 0);
				crossY += 35;
			}

			// Junction pieces where the two column separators meet the header bevel.
			drawSprite(InventoryScreen.frameImage, (byte)2, InventoryScreen.originX + 3 + 31 - 5 + 1, InventoryScreen.originY + 3 + 30 - 5 + 1, 0);
			drawSprite(InventoryScreen.frameImage, (byte)2, InventoryScreen.originX + 176 - 3 - 31 - 3 - 5 + 1, InventoryScreen.originY + 3 + 30 - 5 + 1, 0);
			// Silhouettes for empty equipment cells. The loop starts at the bottom-right cell (row
			// 3, column 4) and steps back through the grid. Only columns 1 to 3 consume a triple
			// from slotIconRegions, starting with the last one, so cell (r, c) uses triple r*3 +
			// c-1. The array holds 12 triples, one for each equipment cell.
			int iconY = InventoryScreen.originY + 3 + 30 + 3 + 105;
			byte regionIndex = (byte) (InventoryScreen.slotIconRegions.length - 3);

			for (byte gridRow = 3; gridRow >= 0; --gridRow) {
				int iconX = InventoryScreen.originX + 3 + 140;
				for (byte column = 4; column >= 0; --column) {
					if (column > 0 && column < 4) {
						if (InventoryScreen.getSlotItem(column, gridRow) == null) {
							// Centres the icon in a 36-pixel box: a width of 18 gives an offset of
							// (36-18)>>1 = 9.
							int offsetX = 36 - InventoryScreen.slotIconRegions[regionIndex + 1] >> 1;
							int offsetY = 36 - InventoryScreen.slotIconRegions[regionIndex + 2] >> 1;
							g.drawRegion(InventoryScreen.iconsImage, InventoryScreen.slotIconRegions[regionIndex], 0, InventoryScreen.slotIconRegions[regionIndex + 1], InventoryScreen.slotIconRegions[regionIndex + 2], 0, iconX + offsetX, iconY + offsetY, 20);
						}

						regionIndex -= 3;
					}

					iconX -= 35;
				}

				iconY -= 35;
			}
		} else if (InventoryScreen.tab == 1) {
			UnitData unit = SaveManager.getActiveUnit();
			g.setColor(9142903);
			g.fillRect(InventoryScreen.originX + 3, InventoryScreen.originY + 3 + 30 + 3, 34, 137);
			short panelX = (short) (InventoryScreen.originX + 3 + 1);
			short statsY = (short) (InventoryScreen.originY + 3 + 30 + 6 + 1);
			Graphics statsGraphics = InventoryScreen.canvas.getGraphics();
			StringBuffer buffer = new StringBuffer();
			int lineStep = TextRenderer.lineHeight(false, false) + 4;
			short leftX = (short) (InventoryScreen.originX + 3 + 2);
			short rightX = (short) (InventoryScreen.originX + 3 + 88);
			int leftBarX = leftX + 30 + 1;
			int leftValueX = leftBarX + 34 + 2;
			int rightBarX = rightX + 30 + 1;
			int rightValueX = rightBarX + 34 + 2;
			TextRenderer.drawText("Str", false, false, (byte)0, statsGraphics, leftX, statsY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(leftBarX + 1, statsY + 3, (int) (unit.strength * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.strength));
			statsGraphics.fillRect(leftBarX, statsY + 2, (int) (unit.strength * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.strength).toString(), false, false, (byte)0, statsGraphics, leftValueX, statsY);
			TextRenderer.drawText("Dex", false, false, (byte)0, statsGraphics, rightX, statsY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(rightBarX + 1, statsY + 3, (int) (unit.constitution * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.constitution));
			statsGraphics.fillRect(rightBarX, statsY + 2, (int) (unit.constitution * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.constitution).toString(), false, false, (byte)0, statsGraphics, rightValueX, statsY);
			int secondRowY = statsY + lineStep;
			TextRenderer.drawText("Con", false, false, (byte)0, statsGraphics, leftX, secondRowY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(leftBarX + 1, secondRowY + 3, (int) (unit.dexterity * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.dexterity));
			statsGraphics.fillRect(leftBarX, secondRowY + 2, (int) (unit.dexterity * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.dexterity).toString(), false, false, (byte)0, statsGraphics, leftValueX, secondRowY);
			TextRenderer.drawText("Perc", false, false, (byte)0, statsGraphics, rightX, secondRowY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(rightBarX + 1, secondRowY + 3, (int) (unit.wisdom * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.wisdom));
			statsGraphics.fillRect(rightBarX, secondRowY + 2, (int) (unit.wisdom * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.wisdom).toString(), false, false, (byte)0, statsGraphics, rightValueX, secondRowY);
			int thirdRowY = secondRowY + lineStep;
			TextRenderer.drawText(Config.loadString(76), false, false, (byte)0, statsGraphics, leftX, thirdRowY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(leftBarX + 1, thirdRowY + 3, (int) (unit.intellect * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.intellect));
			statsGraphics.fillRect(leftBarX, thirdRowY + 2, (int) (unit.intellect * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.intellect).toString(), false, false, (byte)0, statsGraphics, leftValueX, thirdRowY);
			TextRenderer.drawText(Config.loadString(77), false, false, (byte)0, statsGraphics, rightX, thirdRowY);
			statsGraphics.setColor(0);
			statsGraphics.fillRect(rightBarX + 1, thirdRowY + 3, (int) (unit.charisma * 1.7), 5);
			statsGraphics.setColor(levelColor(unit.charisma));
			statsGraphics.fillRect(rightBarX, thirdRowY + 2, (int) (unit.charisma * 1.7), 5);
			buffer.setLength(0);
			TextRenderer.drawText(buffer.append(unit.charisma).toString(), false, false, (byte)0, statsGraphics, rightValueX, thirdRowY);
			// The scrollable text starts below the third attribute row, separated by a bevel whose
			// ends are clipped corner sprites.
			int panelY = thirdRowY + lineStep + 3;
			drawBevelLine(g, InventoryScreen.originX + 3, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4), InventoryScreen.originX + 176 - 3, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4), false, false, false, 7432802, 13222843, 0);
			g.setClip(InventoryScreen.originX + 3 - 1, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4) - 2, 7, 7);
			drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX - 2, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4) - 2, 0);
			g.setClip(InventoryScreen.originX + 176 - 7 + 2, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4) - 2, 3, 7);
			drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 176 - 7 + 2, InventoryScreen.originY + 3 + 30 + 3 + 3 * (TextRenderer.lineHeight(false, false) + 4) - 2, 0);
			g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
			drawSprite(InventoryScreen.frameImage, (byte)2, InventoryScreen.originX + 82, InventoryScreen.originY + 3 + 30 - 5 + 1, 0);
			drawBevelLine(g, InventoryScreen.originX + 88 - 2, InventoryScreen.originY + 3 + 30 + 5 + 2, InventoryScreen.originX + 88 - 2, InventoryScreen.originY + 3 + 30 + 3 * (TextRenderer.lineHeight(false, false) + 4), false, false, false, 7432802, 13222843, 0);
			g.setClip(InventoryScreen.originX + 84, InventoryScreen.originY + 3 + 30 + 3 * (TextRenderer.lineHeight(false, false) + 4) + 1, 7, 3);
			drawSprite(InventoryScreen.frameImage, (byte)0, InventoryScreen.originX + 84, InventoryScreen.originY + 3 + 30 + 3 * (TextRenderer.lineHeight(false, false) + 4) + 1, 0);
			g.setClip(InventoryScreen.originX, InventoryScreen.originY, 176, 176);
			// Built once per tab visit. Combat values cover the main weapon, an optional second
			// weapon, armour and damage bonuses; a Misc section follows. A Spells/Effects row is
			// added only when the unit has effects.
			if (InventoryScreen.detailPanel == null) {
				UnitData activeUnit = SaveManager.getActiveUnit();

				StringBuffer text;
				(text = new StringBuffer()).setLength(0);
				// The main weapon line shows name, effect/bonus and range. The evasion/crit pair
				// is appended only when either one is non-zero.
				text.append(activeUnit.getSlot((byte)3).getName()).append(" ").append(activeUnit.computeEffect((byte)0, (byte)3, null, 1)).append("/").append(activeUnit.computeBonus((byte)0, 0)).append(", ").append(activeUnit.formatRange((byte)3, (byte)0));
				if (activeUnit.getEvasionValue((byte)0) != 0 || activeUnit.getCritValue((byte)0, (byte)3) != 0) {
					text.append(" (").append(activeUnit.getEvasionValue((byte)0)).append("/").append(activeUnit.getCritValue((byte)0, (byte)3)).append(")");
				}

				text.append(Config.LINE_BREAK);
				// Equipment slot 4 is described by its variant: 3 shows name and sizeB; 1 is
				// formatted like the main weapon with an extra line break; 2 uses effect mode 1
				// with thresholdA. Any other variant adds only the line break.
				if (activeUnit.equipment[4] != null) {
					Species secondWeapon = activeUnit.getSlot((byte)4);
					if (secondWeapon.variant == 3) {
						text.append(secondWeapon.getName()).append(" ");
						text.append(secondWeapon.sizeB);
					} else if (secondWeapon.variant == 1) {
						text.append(secondWeapon.getName()).append(" ").append(activeUnit.computeEffect((byte)0, (byte)4, null, 1)).append("/").append(activeUnit.computeBonus((byte)0, 0)).append(", ").append(activeUnit.formatRange((byte)4, (byte)0));
						text.append(Config.LINE_BREAK);
					} else if (secondWeapon.variant == 2) {
						text.append(secondWeapon.getName()).append(" ").append(activeUnit.computeEffect((byte)1, (byte)4, null, secondWeapon.thresholdA)).append(", ").append(activeUnit.formatRange((byte)4, (byte)1));
					}

					text.append(Config.LINE_BREAK);
				}

				text.append("Armour").append(": ").append(activeUnit.getRoundedInitiative());
				text.append(Config.LINE_BREAK);
				text.append("Melee").append(":").append(Config.LINE_BREAK);
				text.append("   ").append("Damage bonus").append(": ").append(activeUnit.attack).append(Config.LINE_BREAK);
				text.append("Long rng.").append(Config.LINE_BREAK);
				text.append("   ").append("Damage bonus").append(": ").append(activeUnit.range).append(Config.LINE_BREAK);
				String[] combatSection = new String[]{"Combat values", text.toString()};
				text.setLength(0);
				text.append("Detect").append(":").append(Config.TAB_MARKER).append(activeUnit.range).append(Config.LINE_BREAK);
				text.append("Stealth").append(":").append(Config.TAB_MARKER).append(activeUnit.reach).append(Config.LINE_BREAK);
				text.append("Movement").append(":").append(Config.TAB_MARKER).append(activeUnit.tempo).append(Config.LINE_BREAK);
				text.append("Knowledge points").append(":").append(Config.TAB_MARKER).append(activeUnit.armorBase);
				String[] miscSection = new String[]{"Misc", text.toString()};
				InventoryScreen.detailPanel = new StringRows("", new String[][]{combatSection, miscSection});
				// Each effect contributes one line of text looked up from its kind.
				ObjectList spells = activeUnit.effects;
				if (spells.size > 0) {
					text.setLength(0);

					for (int spellIndex = 0; spellIndex < spells.size; ++spellIndex) {
						Glyph effect = (Glyph) spells.get(spellIndex);
						text.append(Glyph.loadText(effect.kind)).append(Config.LINE_BREAK);
					}

					InventoryScreen.detailPanel.addRow(new String[]{"Spells/Effects", text.toString()});
				}
			}

			InventoryScreen.detailScroll = HelpPanel.showScrollable(InventoryScreen.detailPanel, InventoryScreen.detailScroll, InventoryScreen.canvas, panelX, panelY, 164, InventoryScreen.originY + 176 - panelY - 6, 9142903);
		} else if (InventoryScreen.tab == 2) {
			g.setColor(9142903);
			g.fillRect(InventoryScreen.originX + 3, InventoryScreen.originY + 3 + 30 + 3, 34, 137);
			short panelY = (short) (InventoryScreen.originY + 3 + 30 + 3 + 2);
			short panelX = (short) (InventoryScreen.originX + 3 + 1);
			if (InventoryScreen.detailPanel == null) {
				UnitData unit = SaveManager.getActiveUnit();
				StringBuffer buffer = new StringBuffer();
				String separator = " ";
				int value;
				if ((value = unit.getStat((byte)22, true)) >= 0) {
					buffer.append(Config.loadString(125)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)23, true)) >= 0) {
					buffer.append(Config.loadString(126)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)21, true)) >= 0) {
					buffer.append(Config.loadString(124)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)24, true)) >= 0) {
					buffer.append(Config.loadString(127)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)25, true)) >= 0) {
					buffer.append(Config.loadString(128)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)26, true)) >= 0) {
					buffer.append(Config.loadString(129)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)27, true)) >= 0) {
					buffer.append(Config.loadString(130)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				String[] firstSection = new String[]{Config.loadString(41), buffer.toString()};
				buffer.setLength(0);
				if ((value = unit.getStat((byte)3, true)) >= 0) {
					buffer.append(Config.loadString(122)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)4, true)) >= 0) {
					buffer.append(Config.loadString(123)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)1, true)) >= 0) {
					buffer.append(Config.loadString(120)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)2, true)) >= 0) {
					buffer.append(Config.loadString(121)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				String[] secondSection = new String[]{Config.loadString(42), buffer.toString()};
				buffer.setLength(0);
				if ((value = unit.getStat((byte)55, true)) >= 0) {
					buffer.append(Config.loadString(146)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)54, true)) >= 0) {
					buffer.append(Config.loadString(145)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)51, true)) >= 0) {
					buffer.append(Config.loadString(142)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)52, true)) >= 0) {
					buffer.append(Config.loadString(143)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)57, true)) >= 0) {
					buffer.append(Config.loadString(148)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)53, true)) >= 0) {
					buffer.append(Config.loadString(144)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)50, true)) >= 0) {
					buffer.append(Config.loadString(141)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)56, true)) >= 0) {
					buffer.append(Config.loadString(147)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				String[] thirdSection = new String[]{Config.loadString(43), buffer.toString()};
				buffer.setLength(0);
				if ((value = unit.getStat((byte)30, true)) >= 0) {
					buffer.append(Config.loadString(131)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)31, true)) >= 0) {
					buffer.append(Config.loadString(132)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)32, true)) >= 0) {
					buffer.append(Config.loadString(133)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)34, true)) >= 0) {
					buffer.append(Config.loadString(135)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)33, true)) >= 0) {
					buffer.append(Config.loadString(134)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)35, true)) >= 0) {
					buffer.append(Config.loadString(136)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)36, true)) >= 0) {
					buffer.append(Config.loadString(137)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)38, true)) >= 0) {
					buffer.append(Config.loadString(139)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)37, true)) >= 0) {
					buffer.append(Config.loadString(138)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				if ((value = unit.getStat((byte)39, true)) >= 0) {
					buffer.append(Config.loadString(140)).append(separator).append(Config.TAB_MARKER).append(value).append(Config.LINE_BREAK);
				}

				String[] magicSection = new String[]{Config.loadString(44), buffer.toString()};
				if (unit.maxMp > 0) {
					InventoryScreen.detailPanel = new StringRows("", new String[][]{firstSection, secondSection, thirdSection, magicSection});
				} else {
					InventoryScreen.detailPanel = new StringRows("", new String[][]{firstSection, secondSection, thirdSection});
				}
			}

			InventoryScreen.detailScroll = HelpPanel.showScrollable(InventoryScreen.detailPanel, InventoryScreen.detailScroll, InventoryScreen.canvas, panelX, panelY, 170, 134, 9142903);
		} else if (InventoryScreen.tab == 3) {
			short panelX = (short) (InventoryScreen.originX + 3 + 3);
			short titleY = (short) (InventoryScreen.originY + 3 + 30 + 3 + 2);
			g.setColor(9142903);
			g.fillRect(InventoryScreen.originX + 3, InventoryScreen.originY + 3 + 30 + 3, 34, 137);
			TextRenderer.drawText("Quests", true, false, (byte)0, g, panelX, titleY);
			int panelY = titleY + (TextRenderer.lineHeight(true, false) + 2);
			if (InventoryScreen.detailPanel == null && SaveManager.itemBag.keys.size != 0) {
				String[][] quests = new String[SaveManager.itemBag.keys.size][];

				for (byte questIndex = 0; questIndex < SaveManager.itemBag.keys.size; ++questIndex) {
					quests[questIndex] = new String[]{(String) SaveManager.itemBag.keyAt(questIndex), (String) SaveManager.itemBag.valueAt(questIndex)};
				}

				InventoryScreen.detailPanel = new StringRows("", quests);
			}

			if (InventoryScreen.detailPanel != null) {
				InventoryScreen.detailScroll = HelpPanel.showScrollable(InventoryScreen.detailPanel, InventoryScreen.detailScroll, InventoryScreen.canvas, panelX, panelY, 167, InventoryScreen.originY + 176 - panelY - 3, 9142903);
			}
		}

		// The clip is reset to the whole canvas so that drawing done later elsewhere is not cut to
		// the panel.
		g.setClip(0, 0, InventoryScreen.canvas.getWidth(), InventoryScreen.canvas.getHeight());
	}

	/**
	 * Bar colour by value in five bands: up to 8, 9-10, 11-13, 14-16, and 17 or more. A value of
	 * 12 falls in the third band.
	 */
	private static final int levelColor(byte level) {
		if (level <= 8) {
			return 16717064;
		} else if (level <= 10) {
			return 16753152;
		} else if (level <= 13) {
			return 16770887;
		} else {
			return level <= 16 ? 12053247 : 3193343;
		}
	}

	/**
	 * Draws three parallel 1-pixel lines (outer, middle, inner colour) to give a bevelled edge.
	 * The middle and inner lines are shortened by 4 pixels at the start or end when insetStart or
	 * insetEnd is set. Lines that are neither horizontal nor vertical draw nothing.
	 */
	public final static void drawBevelLine(Graphics g, int x1, int y1, int x2, int y2, boolean insetStart, boolean insetEnd, boolean reversed, int outerColor, int middleColor, int innerColor) {
		// A horizontal bevel normally runs downward from y1. When reversed it starts at y1+2 and
		// runs upward, so at y = 10 the outer line is at 12, the middle at 11 and the inner at 10.
		if (y1 == y2) {
			int offset;
			if (reversed) {
				offset = 2;
			} else {
				offset = 0;
			}

			g.setColor(outerColor);
			g.drawLine(x1, y1 + offset, x2, y2 + offset);
			offset += reversed ? -1 : 1;
			g.setColor(middleColor);
			g.drawLine(x1 + (insetStart ? 4 : 0), y1 + offset, x2 - (insetEnd ? 4 : 0), y2 + offset);
			offset += reversed ? -1 : 1;
			g.setColor(innerColor);
			g.drawLine(x1 + (insetStart ? 4 : 0), y1 + offset, x2 - (insetEnd ? 4 : 0), y2 + offset);
		} else if (x1 == x2) {
			int offset = 0;

			g.setColor(outerColor);
			g.drawLine(x1, y1, x2, y2);
			offset += reversed ? -1 : 1;
			g.setColor(middleColor);
			g.drawLine(x1 + offset, y1 + (insetStart ? 4 : 0), x2 + offset, y2 - (insetEnd ? 4 : 0));
			offset += reversed ? -1 : 1;
			g.setColor(innerColor);
			g.drawLine(x1 + offset, y1 + (insetStart ? 4 : 0), x2 + offset, y2 - (insetEnd ? 4 : 0));
		}
	}

	/**
	 * Draws a white triangle of four rows 2, 6, 10 and 14 pixels wide, each centred on x+7: row 0
	 * spans x+6 to x+8 and row 3 spans x to x+14. An up arrow grows downward from y; a down arrow
	 * starts at y+4 and grows upward, so its point is at the bottom.
	 */
	private static final void drawScrollArrow(Graphics g, boolean up, int x, int y) {
		g.setColor(16777215);
		int step;
		if (up) {
			step = 1;
		} else {
			y += 4;
			step = -1;
		}

		for (int line = 0; line < 4; ++line) {
			int length = (line << 2) + 2;
			int startX = x + (6 - (line << 1));
			g.drawLine(startX, y, startX + length, y);
			y += step;
		}
	}
}
