/*
 * Plays the game through the Game harness, from the title screen to a new hero, by sending
 * scripted keys and then checking squares, modes, panel texts and unit fields that are read by
 * reflection. Every test calls start or join first, because each helper goes through the game
 * field. The helpers build on one another: press sends keys, go also closes panels, step and walk
 * check the hero's square, panel waits for the help panel and dismisses it, and itemMenu, cursor
 * and choose move around the inventory screen and its option menu. Squares are packed as x*10+y,
 * so (3,2) becomes 32.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * In-game actions from a new hero (a warrior) at (2,3) of map 0.0: sign (2,2), door (3,4),
 * elder (5,1), trader (6,2), locked chest (6,5), giant rat (2,6).
 */
public class ActionsTest {
	private static final String INV = "InventoryScreen";
	/**
	 * Set by start. It stays null until then, and join checks it so that it can reuse a game a
	 * test has already started.
	 */
	private Game game;

	@Test
	public void movesWithDigitsAndArrows() throws Exception {
		start();
		// The expected squares show that the digit keys and the arrow keys move along y in
		// opposite directions: '8' takes y from 1 to 2, while UP takes it from 3 to 2.
		step('6', 3, 3);
		step('3', 4, 2);
		step('1', 3, 1);
		step('8', 3, 2);
		step('4', 3, 2); // the sign blocks
		step(Game.RIGHT, 4, 2);
		step(Game.DOWN, 4, 3);
		step(Game.LEFT, 3, 3);
		step(Game.UP, 3, 2);
		step('7', 2, 3);
		step('9', 2, 3); // the closed door blocks
	}

	@Test
	public void inspectTheSignThenWatchTheMap() throws Exception {
		start();
		press('*', '6');
		panel(t(216));
		press('*');
		assertEquals(1, mode());
		// From (2,3), '2' points at (2,2), the sign's square, so the panel describes the sign and
		// the mode falls back to 0.
		press('2');
		panel("|A weathered signpost.");
		assertEquals(0, mode());
		game.gameMenu("Watch");
		assertEquals(2, mode());
		assertEquals(t(18) + t(19), "" + game.get("MapRenderer", "titleText") + game.get("MapRenderer", "subtitleText"));
		// Starting from the hero's square 23, '6' twice and '8' once move the focus to (4,4),
		// which packs to 44. '5' then leaves the mode and the focus returns to 23.
		press('6', '6', '8');
		assertEquals(44, focus());
		press('5');
		assertEquals(0, mode());
		assertEquals(23, focus());
	}

	@Test
	public void doorWaitMeleeKeyAndChest() throws Exception {
		start();
		press('5', '6');
		panel(t(14));
		go('6', '5', '8');
		assertEquals(1, state(2));
		// The rat is fetched before the fight so that its position and fields can be watched while
		// it moves.
		Object rat = table("quinaryTable", 0);
		go('0');
		assertFalse("the rat comes", Arrays.equals(new byte[] { 2, 6 }, game.position(rat)));
		go(towards(rat));
		// The check passes if either the rat's hp is at or below 0 or the hero's actionPoints
		// equal 1 after the step toward it.
		assertTrue("attacked", n(rat, "hp") <= 0 || game.unitField("actionPoints") == 1);
		// Runs at most 40 rounds, so a fight that never ends fails the test instead of hanging it.
		// Each round FIRE must lead to mode 4, and then the hero steps toward the rat again.
		for (int i = 0; i < 40 && n(rat, "pathState") == 0; i++) {
			press(Game.FIRE);
			assertEquals(4, mode());
			go(towards(rat));
		}
		game.gameMenu("Inspect");
		press('8');
		panel("Chest key <br> Value: 0 <br>  <br> Key <br> <br> Rat tail");
		press('5', '8');
		game.choose(t(290));
		game.closePanels();
		itemMenu(0, "Chest key", "Take");
		press('0');
		game.gameMenu("Inventory");
		itemMenu(4, "Chest key", "Use with...");
		press('8'); // the door
		panel(t(15));
		press('8', '9', '6', '5', '6');
		game.choose(t(39));
		panel(t(23));
		assertEquals(0, state(3));
		game.gameMenu("Inventory");
		itemMenu(4, "Chest key", "Use with...");
		assertEquals(5, mode());
		// In mode 5, '6' picks the chest. Its state(3) goes from 0 to 1, and the key leaves the
		// carried items.
		press('6');
		panel("The key turns and the chest opens.");
		assertEquals(1, state(3));
		assertFalse(game.carried().contains("Chest key"));
		press('5', '6');
		itemMenu(0, "Healing potion", "Take");
		press('0');
		assertTrue(game.carried().contains("Healing potion"));
	}

	@Test
	public void rogueShootsTheRat() throws Exception {
		join(164);
		press('7', '7');
		game.gameMenu("Divide Group");
		press('*');
		step('1', 2, 1);
		step('7', 1, 2); // out of sight of the rat
		press('*');
		step('6', 3, 3);
		press('5', '8'); // the warrior sees the rat: battle
		game.closePanels();
		go('0');
		Object rogue = game.activeUnit(), rat = table("quinaryTable", 0);
		press('5');
		assertEquals(6, mode());
		press('6');
		panel(t(281));
		step('9', 2, 3);
		step('3', 3, 2);
		go('5');
		go('6');
		assertEquals(0, cfg("targetIndex"));
		// 26 packs the square (2,6), where the rat starts.
		assertEquals(26, focus());
		press('6');
		assertEquals(-1, cfg("targetIndex"));
		go('4', '5');
		assertEquals(-1, cfg("targetIndex"));
		assertEquals(0, num("SaveManager", "activeSlot")); // the shot ends the rogue's turn
		// The rat starts at 6 hp, so the loop runs until the first damage lands, for at most 60
		// rounds.
		for (int i = 0; i < 60 && n(rat, "hp") == 6; i++)
			fight(rogue, rat);
		assertTrue("an arrow hits the rat", n(rat, "hp") < 6);
	}

	/** The rogue shoots (or strikes when the rat is next to it), the warrior waits. */
	private void fight(Object rogue, Object rat) throws Exception {
		// Only the rogue opens the mode-6 aim with '5'; the warrior waits with '0'. In mode 6, '6'
		// and '5' shoot. Mode 4 means a step toward the rat follows.
		go(game.activeUnit() == rogue ? '5' : '0');
		if (mode() == 6)
			go('6', '5');
		if (mode() == 4)
			go(towards(rat));
	}

	@Test
	public void divideSwitchSwapAndUnite() throws Exception {
		join(164);
		Object hero = game.activeUnit(), rogue = unit(1);
		game.gameMenu("Divide Group");
		assertEquals(1, cfg("groupMode"));
		game.gameMenu("Inventory");
		game.closePanels();
		press('*');
		panel(t(53));
		press('0');
		byte[] rogueAt = game.position(rogue);
		press('*');
		assertEquals(rogue, game.activeUnit());
		assertEquals(rogueAt[0], num("MapRenderer", "focusX"));
		// Stepping into the hero swaps the two units: the rogue takes the hero's square (4,1),
		// where join leaves him, and the hero takes the rogue's old square.
		press(towards(hero));
		assertArrayEquals(new byte[] { 4, 1 }, game.position(rogue));
		assertArrayEquals(rogueAt, game.position(hero));
		press('*');
		assertEquals(hero, game.activeUnit());
		walk(1, 3);
		press('*');
		step('9', 5, 2);
		// From (5,2) the uniting only shows a panel and groupMode stays 1. After one step to (4,2)
		// it succeeds, and both units end on the same packed square.
		game.gameMenu("Unite Group");
		panel(t(21));
		assertEquals(1, cfg("groupMode"));
		step('4', 4, 2);
		game.gameMenu("Unite Group");
		assertEquals(0, cfg("groupMode"));
		assertEquals(n(hero, "posX") * 10 + n(hero, "posY"), n(rogue, "posX") * 10 + n(rogue, "posY"));
	}

	@Test
	public void castSpells() throws Exception {
		start();
		game.gameMenu("Cast spell...");
		panel(t(26));
		// game is already set here, so join keeps this hero instead of starting a new one.
		join(166);
		press('9', '5', '6');
		game.choose("Hire a companion");
		game.createCharacter(161);
		game.waitFor("MainMenu.handleMenuCommand");
		Object priest = unit(2);
		String hero = name(game.activeUnit()), caster = name(priest);
		game.gameMenu("Cast spell...");
		game.waitForMenu();
		assertEquals(t(267), game.get("OptionMenu", "title"));
		game.choose(caster);
		game.closePanels();
		game.waitFor("BoardView.pickOption");
		press('#');
		assertEquals(1, num("BoardView", "selected"));
		press('0');
		game.gameMenu("Cast spell...");
		game.choose(caster);
		game.waitFor("BoardView.pickOption");
		press(Game.FIRE);
		game.waitForMenu();
		assertEquals(t(4), game.get("OptionMenu", "title"));
		game.choose(hero);
		assertEquals(17, n(priest, "mp"));
		// Runs at 17, 14, 11, 8 and 5 mp, so there are five casts of 3 mp each, and the priest
		// ends at 2. The last cast attempt then only shows a panel and leaves 2 mp.
		for (int mp = 17; mp >= 3; mp -= 3) { // again from the recent-spells bar
			game.gameMenu("Cast spell...");
			game.choose(caster);
			game.closePanels();
			assertEquals(8, mode());
			press('6');
			assertEquals(1, num("MapRenderer", "selectedSpellIndex"));
			press('4', '5');
			game.choose(hero);
			assertEquals(mp - 3, n(priest, "mp"));
		}
		game.gameMenu("Cast spell...");
		game.choose(caster);
		press('5');
		panel(t(20));
		assertEquals(2, n(priest, "mp"));
	}

	@Test
	public void inventoryEquipDropTakePassAndLook() throws Exception {
		join(164);
		Object hero = game.activeUnit(), rogue = unit(1);
		// worn is read once, so the later checks on slot 3 rely on the hero keeping this same
		// array.
		Object[] worn = (Object[]) Game.field(hero, "equipment");
		Object sword = worn[3];
		game.gameMenu("Inventory");
		game.closePanels();
		cursor(1, 1);
		choose("Put away");
		assertNull(worn[3]);
		itemMenu(4, "Sword", "Equip");
		assertEquals(sword, worn[3]);
		itemMenu(4, "Rations", "Drop");
		assertTrue(Game.names(game.get(INV, "bagItems")).contains("Rations"));
		itemMenu(0, "Rations", "Take");
		itemMenu(4, "Rations", "Pass to...");
		game.choose(name(rogue));
		assertFalse(game.carried().contains("Rations"));
		assertEquals(Arrays.asList("Rations", "Rations"), Game.names(Game.field(rogue, "inventory")));
		press('*');
		assertEquals(rogue, game.activeUnit());
		cursor(3, 1);
		choose("Look...");
		panel("Short bow");
		itemMenu(4, "Rations", "Drop");
		press('0');
		assertEquals(hero, game.activeUnit());
		Object map = game.get("MapRenderer", "currentMap"); // the drop is applied on exit
		// The hero stands at (4,1) after join, so the dropped rations are counted on that square.
		assertEquals(1, map.getClass().getMethod("countItemsAt", int.class, int.class).invoke(map, 4, 1));
	}

	@Test
	public void reviveFallenCompanionPickTheLockAndDrink() throws Exception {
		join(164);
		Object rogue = unit(1), rat = table("quinaryTable", 0);
		String name = name(rogue);
		int maxHp = n(rogue, "maxHp");
		game.gameMenu("Inventory");
		game.closePanels();
		press('*');
		cursor(2, 1); // the leather armour off, so that the rat bites
		choose("Put away");
		press('0', '7', '7');
		game.gameMenu("Divide Group");
		press('*');
		step('8', 3, 3);
		go('5', '8');
		// Each loop has a cap: up to 300 waits for the rogue's pathState to change, 60 steps at
		// the rat, and 10 waits while phase is 2.
		for (int i = 0; i < 300 && n(rogue, "pathState") == 0; i++)
			go('0');
		for (int i = 0; i < 60 && n(rat, "pathState") == 0; i++)
			go(towards(rat));
		for (int i = 0; i < 10 && cfg("phase") == 2; i++)
			go('0');
		press('5', '6');
		itemMenu(0, name, "Take");
		itemMenu(4, name, t(284));
		panel(t(285));
		press('0');
		assertEquals(1, n(rogue, "pathState"));
		game.gameMenu("Unite Group");
		game.gameMenu("Inventory");
		// After uniting, the same entry sets pathState back to 0 and leaves the rogue at 1 hp,
		// with maxHp 2 lower than before.
		itemMenu(4, name, t(284));
		assertEquals(0, n(rogue, "pathState"));
		assertEquals(1, n(rogue, "hp"));
		assertEquals(maxHp - 2, n(rogue, "maxHp"));
		assertFalse(game.carried().contains(name));
		press('0');
		walk(3, 3);
		press('8', '9');
		step('6', 5, 5);
		press('5', '6');
		game.choose(t(39)); // the rogue is the best at lockpicking
		panel(t(24));
		assertEquals(1, state(3));
		press('5', '6', '*');
		itemMenu(0, "Healing potion", "Take");
		itemMenu(4, "Healing potion", "Use");
		assertTrue("the potion heals", n(rogue, "hp") > 1);
		assertFalse(game.carried().contains("Healing potion"));
	}

	@Test
	public void characterSheetAndHelp() throws Exception {
		start();
		game.gameMenu("Inventory");
		game.closePanels();
		press('#');
		String sheet = rows();
		assertTrue(sheet, sheet.contains("|Combat values|Sword ") && sheet.contains("|Misc|Detect:"));
		Object hero = game.activeUnit();
		// The bar is the stat times 1.7, truncated: a stat of 12 gives (int) 20.4, which is 20
		// pixels.
		assertEquals((int) (Game.num(Game.invoke(hero, "getStat", (byte) 101, false)) * 1.7), barBeside("Con"));
		assertEquals((int) (Game.num(Game.invoke(hero, "getStat", (byte) 102, false)) * 1.7), barBeside("Dex"));
		choose("Help");
		panel(t(71) + "|Str-" + t(78) + "|" + t(197));
		press('#');
		sheet = rows();
		assertTrue(sheet, sheet.contains("|" + t(41) + "|") && sheet.contains(t(123)));
		choose("Help");
		panel(t(40) + "|" + t(41) + "||" + t(125));
		press('#');
		assertEquals(0, num(INV, "tab"));
		press('0');
		assertEquals("MainMenu.handleMenuCommand", game.waitingIn());
	}

	@Test
	public void talkAskForWorkAndReadTheQuestLog() throws Exception {
		start();
		// '3' twice walks from (2,3) to (4,1), next to the elder at (5,1).
		press('3', '3', '5', '6');
		game.choose("Talk");
		panel("Hello, elder. <br>  <br> <b>Elder Brom: Welcome to Test Hall, traveller.");
		press('5', '6');
		game.choose("Ask for work");
		game.closePanels();
		String quest = "|The giant rat|Elder Brom asked you to kill the giant rat in the storeroom south of the hall.";
		game.gameMenu("Quests");
		game.waitFor("InventoryScreen.openScreen");
		assertEquals(quest, rows());
		press('0');
		game.gameMenu("Game...");
		game.choose(t(270));
		game.choose(t(249)); // arrows as shortcuts: UP opens the quests
		press(Game.UP);
		game.waitFor("InventoryScreen.openScreen");
		assertEquals(quest, rows());
	}

	private void press(int... keys) throws Exception {
		for (int key : keys)
			game.press(key);
	}

	private void go(int... keys) throws Exception {
		press(keys);
		// Closing panels after the keys lets the next step start from the map.
		game.closePanels();
	}

	private String t(int index) throws Exception {
		return game.text(index);
	}

	private void start() throws Exception {
		// Each test needs a fresh game, which starts at the title screen and goes straight to a
		// new hero.
		game = Game.toTitle().newHero();
	}

	/** From the start to the elder, "Join me" and a companion of the class (its label); ends at (4,1). */
	private void join(int cls) throws Exception {
		if (game == null)
			start();
		// These keys reach the elder in the same way as talkAskForWorkAndReadTheQuestLog does.
		press('3', '3', '5', '6');
		game.choose("Join me");
		game.createCharacter(cls);
		// Waiting for the main menu's command handler leaves the game idle before the next key.
		game.waitFor("MainMenu.handleMenuCommand");
	}

	private void step(int key, int x, int y) throws Exception {
		go(key);
		// For example, (4,2) is expected as 42.
		assertEquals("after " + key, x * 10 + y, here());
	}

	private void walk(int x, int y) throws Exception {
		// Each press is chosen by keyToward from the remaining dx and dy, for at most 10 presses.
		// From (4,1) to (1,3) these are -3 and 2. The assertion after the loop catches a blocked
		// path.
		for (int i = 0; i < 10 && here() != x * 10 + y; i++)
			press(Game.keyToward(x - here() / 10, y - here() % 10));
		assertEquals(x * 10 + y, here());
	}

	private char towards(Object creature) throws Exception {
		byte[] at = game.position(creature);
		return Game.keyToward(at[0] - here() / 10, at[1] - here() % 10);
	}

	private void panel(String text) throws Exception {
		game.waitFor("HelpPanel.show");
		// The assertion message is the whole panel text, so a failing check shows what was on
		// screen. '#' then dismisses the panel.
		assertTrue(game.panel(), game.panel().contains(text));
		press('#');
	}

	private int mode() throws Exception {
		return cfg("currentMode");
	}

	private int cfg(String field) throws Exception {
		return num("Config", field);
	}

	private int focus() throws Exception {
		return num("MapRenderer", "focusX") * 10 + num("MapRenderer", "focusY");
	}

	private int here() throws Exception {
		return game.unitField("posX") * 10 + game.unitField("posY");
	}

	private int num(String cls, String field) throws Exception {
		return ((Number) game.get(cls, field)).intValue();
	}

	private static int n(Object target, String field) throws Exception {
		// Reads an instance field, while num reads a field that game.get looks up by class name.
		return ((Number) Game.field(target, field)).intValue();
	}

	private static String name(Object unit) throws Exception {
		return (String) Game.field(unit, "name");
	}

	private Object unit(int slot) throws Exception {
		return game.call("SaveManager", "getUnit", slot);
	}

	private Object table(String table, int index) throws Exception {
		// Returns the entry at index from the elements array of one of DataLoader's tables.
		return ((Object[]) Game.field(game.get("DataLoader", table), "elements"))[index];
	}

	private int state(int element) throws Exception {
		return n(table("primaryTable", element), "typeId");
	}

	/**
	 * The length of the attribute bar beside the label on the character sheet, read from the screen:
	 * the label is found among the four slots of the first two rows by its black pixels.
	 */
	private int barBeside(String label) throws Exception {
		// The sheet is read from the canvas backbuffer, so the bar checks test what was drawn, not
		// the stored values.
		Object screen = Game.field(game.get(INV, "canvas"), "backbuffer");
		int height = Game.num(game.call("TextRenderer", "lineHeight", false, false));
		Object written = game.imageType().getMethod("createImage", int.class, int.class).invoke(null, 30, height);
		// Style 0 draws in black, so the label's ink is exactly the opaque pixels 0xFF000000.
		game.call("TextRenderer", "drawText", label, false, false, (byte) 0, Game.invoke(written, "getGraphics"), 0, 0);
		int[] ink = Game.pixels(written, 0, 0, 30, height);
		for (int slot = 0; slot < 4; slot++) {
			// The slots form two columns 86 pixels apart and two rows height+4 apart. Slot 3, for
			// example, sits at originX+91 and originY+44+height.
			int x = num(INV, "originX") + 5 + slot % 2 * 86, y = num(INV, "originY") + 40 + slot / 2 * (height + 4);
			int[] shown = Game.pixels(screen, x, y, 30, height);
			boolean same = true;
			for (int i = 0; i < ink.length; i++)
				same &= (ink[i] == 0xFF000000) == (shown[i] == 0xFF000000);
			if (same) {
				int[] bar = Game.pixels(screen, x + 31, y + 2, 40, 1);
				int length = 0;
				// The bar's length is the run of pixels that have the same colour as its first
				// pixel, up to 40.
				while (length < bar.length && bar[length] == bar[0])
					length++;
				return length;
			}
		}
		throw new AssertionError("no label " + label + " on the sheet");
	}

	private String rows() throws Exception {
		Object rows = game.get(INV, "detailPanel");
		StringBuilder all = new StringBuilder();
		for (String[] row : (String[][]) rows.getClass().getMethod("getRows").invoke(rows))
			all.append('|').append(row[0]).append('|').append(row[1]);
		return all.toString();
	}

	private void cursor(int column, int row) throws Exception {
		// panel holds the focused column and row holds the focused line.
		while (num(INV, "panel") != column)
			press(Game.LEFT);
		while (num(INV, "row") != row)
			press(num(INV, "row") > row ? Game.UP : Game.DOWN);
	}

	private void itemMenu(int column, String item, String entry) throws Exception {
		game.waitFor("InventoryScreen.openScreen");
		// Column 0 lists bagItems, and every other column lists packItems.
		int index = Game.names(game.get(INV, column == 0 ? "bagItems" : "packItems")).indexOf(item);
		assertTrue("no " + item, index >= 0);
		cursor(column, 0);
		for (int i = 0; i < index; i++)
			press(Game.DOWN);
		choose(entry);
	}

	private void choose(String entry) throws Exception {
		go(Game.FIRE);
		game.waitForMenu();
		// Matching by prefix lets entries such as "Use with..." or a name followed by details be
		// chosen. The first match wins, and the test fails if there is none.
		for (String option : game.menu())
			if (option.startsWith(entry)) {
				game.choose(option);
				return;
			}
		throw new AssertionError(entry);
	}
}
