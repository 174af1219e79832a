/*
 * Modal spell picker drawn as a 176-pixel square panel centred on the map canvas. pickOption
 * groups the given spell ids into pages by Glyph table entry 5, draws the panel and runs a
 * KeyRepeater loop. handleKey moves between pages and spells, scrolls the description and stores
 * the choice in result, and drawPanel repaints everything from the static fields. Because all
 * state is static, pickOption has to set it up before the other methods run, and it nulls most of
 * it again before returning result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BoardView {
	static UnitData player;
	private static int screenX;
	private static int screenY;
	static GameCanvas screen;/**Usually the MapRenderer.canvas*/
	static ObjectMap cache;
	private static Image panelTex;
	private static Image spellTex;
	static byte selected;
	/**
	 * Index of the highlighted spell within options, the list of the shown page.
	 */
	static byte manaSource;
	static ObjectList options;
	static byte result;
	static int scroll;
	static StringRows panelData;
	static String title;

	final static void drawPanel() throws Exception{
		Graphics g = screen.getGraphics();
		Config.showMessageScreen(0, false, null);
		g.setClip(0, 0, screen.getWidth(), screen.getHeight());
		//Page switch hints in the lower corners
		Graphics g0 = screen.getGraphics();
		int y0 = screen.getHeight()-19;
		int x0 = screen.getWidth()-32;
		g0.setColor(0xBCBCBC);
		g0.fillRoundRect(x0,y0,32,19,5,5);
		// The lower right hint shows the icon of the page that '#' leads to, wrapping from the
		// last page to page 0.
		byte nextSpellPage=(byte)(selected+1);
		if(nextSpellPage>=cache.keys.size)
			nextSpellPage=(byte)0;
		byte selectedIconForChangingPage = ((Byte)cache.keyAt(nextSpellPage)).byteValue();
		g0.drawRegion(MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE), 22, 0, 7, 11, 0,
				x0+8, y0+4, Graphics.TOP|Graphics.LEFT);
		//Note status icon for changing spellPage:
		g0.drawRegion(MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE), iconFor(selectedIconForChangingPage), 
				0, 11, 11, 0, x0+8+7, y0+4, Graphics.TOP|Graphics.LEFT);
		// The lower left hint is drawn only when the page has more than one spell: with one spell
		// the next index wraps back to the current one, since size 1 gives 1 and then 0.
		byte nextSpellRow = (byte)(manaSource+1);
		if(nextSpellRow>=options.size)
			nextSpellRow=0;
		if(nextSpellRow!=manaSource){
			g0.fillRoundRect(0,y0,32,19,5,5);
			byte icon = ((Byte)options.get(nextSpellRow)).byteValue();
			g0.drawRegion(MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE), 22, 0, 7, 11, 0, 8, y0+4, Graphics.TOP|Graphics.LEFT);
			Glyph.drawIcon(g0, icon, 15, y0+4, false);
		}

		// Main panel:
		g.setClip(screenX, screenY, 176, 176);
		g.setColor(0x8B8277);
		g.fillRect(screenX+3, screenY+3, 176-6, 176);//Background
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX-2, screenY-2, 0);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX+176-5, screenY-2, 0);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX-2, screenY+176-5, 0);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX+176-5, screenY+176-5, 0);
		int brdrClr = 0xC9C3BB;
		InventoryScreen.drawBevelLine(g, screenX, screenY,			 screenX+176, screenY, true, true,false, brdrClr, brdrClr, 0);
		InventoryScreen.drawBevelLine(g, screenX, screenY+176-3, screenX+176, screenY+176-3, true, true, true, brdrClr, brdrClr, 0);
		InventoryScreen.drawBevelLine(g, screenX, screenY, 				screenX, screenY+176, true, true,false, brdrClr, brdrClr, 0);
		InventoryScreen.drawBevelLine(g, screenX+176-1, screenY, screenX+176-1, screenY+176, true, true, true, brdrClr, brdrClr, 0x716A62);
		//Draw the divot in the vertical bars
		g.setClip(screenX+3-1, screenY+3+29-2, 7, 7);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX-2, screenY+3+29-2, 0);
		g.setClip(screenX+176-7+2, screenY+3+29-2, 3, 7);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX+176-5, screenY+3+29-2, 0);
		g.setClip(screenX, screenY, 176, 176);
		//Draw the separator row
		InventoryScreen.drawBevelLine(g, screenX+3+2, screenY+3+29, screenX+176-3-2, screenY+3+29, false,
				false, false, 0x716A62, brdrClr, 0);

		int oy = screenY+3;
		TextRenderer.drawText(player.name, true, false, (byte)0, g,
				screenX+3+2, oy);
		oy+=3+TextRenderer.lineHeight(true, false)+1;

		/**
		 * Draw PlayerStat
		 */
		InventoryScreen.drawPlayerInfo(g, player, screenX+3+2, oy);
		oy+=TextRenderer.lineHeight(false, false)+9;
		// Page tabs sit 14 pixels apart; the selected tab gets a double frame and a tick below it,
		// and its centre x is kept for the connector line.
		int markerX = Integer.MAX_VALUE;
		for(int i=0;i<cache.keys.size;i++){
			byte ic = ((Byte)cache.keyAt(i)).byteValue();
			int singleSpellX = screenX+3+2+(i*14);
			int icon = iconFor(ic);
			g.drawRegion(spellTex, icon, 0, 11, 11,
					0, singleSpellX, oy, Graphics.LEFT | Graphics.TOP);
			if(i==selected){
				g.setColor(0xffffff);
				g.drawRect(singleSpellX-1, oy-1, 12, 12);
				g.setColor(0x000000);
				g.drawRect(singleSpellX-2, oy-2, 14, 14);
				int pfeilX = ((singleSpellX+5));
				g.setColor(0x000000);
				g.drawLine(pfeilX,oy+11+1,pfeilX,oy+11+3);
				markerX = pfeilX;
			}
		}
		oy += 11;
		int startX = screenX+3+2+7;//Draw the spells that are on the page
		g.setColor(0x000000);
		// With screenX 32 and three spells, the selected tab 0 is centred at 42 and the spells at
		// 49 to 77, so the connector runs from 42 to 77.
		g.drawLine(Math.min(startX+5, markerX), oy+3, Math.max(startX+(((options.size-1)*14))+5, markerX), oy+3);
		oy+=9;
		for(int i=0;i<options.size;i++){
			byte optionMs0 = ((Byte)options.get(i)).byteValue();
			boolean isDisabled = false;
			// A spell is drawn disabled when the player's mp is below its Glyph table entry 0.
			if(player.mp<Glyph.getTableEntry(optionMs0, (byte)0)){
				isDisabled=true;
			}
			Glyph.drawIcon(g, optionMs0, startX+(i*14), oy, isDisabled);
			g.setColor(0x000000);
			g.drawLine(startX+(i*14)+5,oy-3+1,startX+(i*14)+5,oy-6);
			if(i==manaSource){
				g.setColor(0xffffff);
				g.drawRect(startX+(i*14)-1, oy-1, 12, 12);
				g.setColor(0x000000);
				g.drawRect(startX+(i*14)-2, oy-2, 14, 14);
			}
		}
		oy += 14;
		InventoryScreen.drawBevelLine(g, screenX+3+2, oy, screenX+176-3-2, oy, false,
				false, false, 0x716A62, brdrClr, 0);
		g.setClip(screenX+3-1, oy-2, 7, 7);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX-2, oy-2, 0);
		g.setClip(screenX+176-7+2, oy-2, 3, 7);
		InventoryScreen.drawSprite(panelTex, (byte)0, screenX+176-5, oy-2, 0);
		g.setClip(screenX, screenY, 176, 176);
		oy += 3;
		oy += 3;
		// The returned value replaces scroll, so the next draw starts from it.
		scroll = HelpPanel.showScrollable(panelData, scroll, screen, screenX+3+1,
				oy-1, 176-9, ((screenY+176-3)-oy), 0x8B8277);

		((Canvas)screen).repaint();
		((Canvas)screen).serviceRepaints();
		// One-time hint for pages with several spells; the flag is set before the recursive
		// redraw, so the recursion stops after one level.
		if(!Config.hardMode && options.size>1){
			Config.hardMode = true;
			HelpPanel.show(MapRenderer.canvas, new StringRows("",
					new String[][]{{Config.loadString(292),Config.loadString(293)}}), -1, -1);
			drawPanel();
		}
	}

	public static final byte pickOption(UnitData unit, ObjectList spellIds, String windowTitle) throws Exception {
		player= unit;
		screen = MapRenderer.canvas;
		scroll = 0;
		// Centring offset: for a 240-pixel-wide canvas, (240-176)>>1 gives 32.
		screenX = (screen.getWidth()-176)>>1;
		screenY = (screen.getHeight()-176)>>1;
		title = windowTitle;
		panelTex=MapRenderer.getTileImage(Config.PANEL_FRAME_IMAGE);
		spellTex = MapRenderer.getTileImage(Config.SMALL_ICONS_IMAGE);
		cache = new ObjectMap();
		// Pages appear in the order their first spell is met, and each page keeps its ids in input
		// order.
		for(int i=0;i<spellIds.size;i++){
			Byte d = (Byte)spellIds.get(i);
			byte tree = Glyph.getTableEntry(d.byteValue(), (byte)5);
			Byte t = new Byte(tree);
			ObjectList pageSpells = (ObjectList)cache.get(t);
			if(pageSpells==null){
				pageSpells = new ObjectList();
				pageSpells.add(d);
				cache.put(t, pageSpells);
			}else{
				pageSpells.add(d);
			}
		}
		selected = 0;
		manaSource=0;
		// spellIds must not be empty, because page 0 and its first option are read right away.
		options = (ObjectList)cache.get(cache.keyAt(selected));
		panelData = new StringRows("", Glyph.loadTextPairs((Byte)options.get(manaSource)));
		drawPanel();
		// Shown only while Config.tutorialShown is false; the panel is then drawn again over the
		// help.
		if(!Config.tutorialShown){
			Config.tutorialShown = true;
			HelpPanel.show(screen, new StringRows("",
					new String[][]{{Config.loadString(241),Config.loadString(242)}}), -1, -1);
			drawPanel();
		}
		// Once the loop ends, the static references are cleared and result is returned.
		new KeyRepeater(400, 150, 500).runLoop((byte)4);
		panelTex = null;
		spellTex = null;
		screen = null;
		player = null;
		options = null;
		panelData = null;
		HelpPanel.reset();
		title = null;
		return result;
	}

	/**
	 * Key handler of the spell book (screen 4). Left and right, or '*' as the lower left hint shows,
	 * step through the spells of the page; '#' turns to the page the lower right hint shows; up and
	 * down scroll the description. FIRE or 5 picks the spell, 0 cancels with -1.
	 */
	static final boolean handleKey(int key) throws Exception {
		switch (key) {
			case 2:
			case 52:
				// Adding size minus one before the modulo wraps left without a negative value:
				// with 3 spells, index 0 becomes 2.
				manaSource = (byte) ((manaSource + options.size - 1) % options.size);
				break;
			case 5:
			case 54:
			case 42:
				manaSource = (byte) ((manaSource + 1) % options.size);
				break;
			case 35:
				// The new page may hold fewer spells, so the spell index restarts at 0.
				selected = (byte) ((selected + 1) % cache.keys.size);
				options = (ObjectList) cache.get(cache.keyAt(selected));
				manaSource = 0;
				break;
			case 1:
			case 50:
				// Scrolling redraws without reloading the description and returns before the reset
				// below.
				scroll--;
				drawPanel();
				return false;
			case 6:
			case 56:
				scroll++;
				drawPanel();
				return false;
			case 8:
			case 53:
				result = ((Byte) options.get(manaSource)).byteValue();
				return true;
			case 48:
				result = -1;
				return true;
			default:
				return false;
		}
		// Reached only after a selection change, so the description restarts at the top for the
		// newly highlighted spell.
		scroll = 0;
		panelData = new StringRows("", Glyph.loadTextPairs((Byte) options.get(manaSource)));
		drawPanel();
		return false;
	}

	/**
	 * Maps a page id from 30 to 39 to the x offset of its 11-pixel icon in the small icon strip;
	 * offsets step by 11 from 53, with 37 and 38 swapped, and any other id throws.
	 */
	private static final int iconFor(byte id){
		int icon;
		switch(id){
		case 30:
			icon = 53;break;
		case 31:icon =64;break;
		case 32:icon = 75;break;
		case 33:icon =86;break;
		case 34:icon = 97;break;
		case 35:icon =108;break;
		case 36:icon = 119;break;
		case 38:icon =130;break;
		case 37:icon = 141;break;
		case 39:icon =152;break;
		default:throw new RuntimeException("Error: "+id);
		}
		return icon;
	}
}
