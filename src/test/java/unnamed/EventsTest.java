/*
 * Plays new games through the adventure's events, using key presses and reflection through Game:
 * the elder's talk and task, door, rat, stairs, chest, altar, shop, rest, recruiting and
 * level-ups, plus condition sets built from raw bytes. Each test begins with start(), directly or
 * through askForWork. The helpers move the hero one key at a time toward a cell, then call toLoop.
 * toLoop closes panels, answers menus and spends level points until the game waits in its main
 * loop again. Most steps depend on that: the next press only counts once the game waits where the
 * test expects it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The adventure's events. Map 0.0: elder (5,1), trader (6,2), sign (2,2), door (3,4), rat (2,6), stairs (6,6).
 * Map 0.1: arrival (2,1), altar (1,3), gate (4,3), skeleton (6,2).
 */
public class EventsTest {
	/**
	 * These are the names of the methods the game can be waiting in: the main loop, a text panel
	 * and a level-up step. The helpers compare game.waitingIn() against them.
	 */
	private static final String LOOP = "MainMenu.handleMenuCommand", PANEL = "HelpPanel.show", LEVEL = "QuestStep.execute";
	/**
	 * Set by start(), so every test must call start() before any helper that reads it.
	 */
	private Game game;

	@Test
	public void conversationShowsLinesWhoseConditionHolds() throws Exception {
		start();
		String talk = talk("Talk");
		assertTrue(talk.startsWith("Elder Brom||<b>") && talk.contains("Is there work") && !talk.contains("Where is the rat?"));
		close();
		assertTrue(talk("Ask for work").startsWith("Elder Brom||A giant rat lives"));
		toLoop();
		talk = talk("Talk");
		assertTrue(talk.contains("Where is the rat?") && !talk.contains("Is there work"));
	}

	@Test
	public void doorRatStairsAndChestChangeTheWorld() throws Exception {
		start();
		// Checked both on the first map and again after the stairs, so a hero drawn only in tile
		// colours would fail on either map.
		heroStandsOut();
		Object door = element(2), chest = element(3), map;
		goTo(3, 3);
		// Using the door twice must flip its typeId to 1 and then back to 0, so the door both
		// opens and closes.
		for (int state : new int[] { 1, 0 }) {
			useAt(3, 4);
			toLoop();
			assertEquals(state, num(field(door, "typeId")));
		}
		byte[] fell = killRat();
		// From (3,5), where killRat stops, these steps reach the stairs at (6,6).
		game.typeKeys("966");
		assertEquals("The crypt||You climb down the stairs.", panel());
		toLoop();
		heroStandsOut();
		game.gameMenu("Watch"); // the crypt is dark and nobody carries a light
		assertTrue(panel().contains(game.text(204)));
		toLoop();
		// From the arrival at (2,1), these steps reach the gate at (4,3), which stays shut at this
		// stage.
		game.typeKeys("99");
		assertTrue(panel().startsWith("Gate||The gate stays shut"));
		toLoop();
		walk("114");
		// The map is fetched again because returning to 0.0 reloads it; the two items and the
		// empty cell prove the rat's death is applied again and not lost.
		map = map(); // 0.0 loaded again: the rat's death is replayed
		assertEquals(2, num(invoke(map, "countItemsAt", fell[0], fell[1])));
		assertNull(invoke(map, "getEntityAt", (int) fell[0], (int) fell[1]));
		useAt(fell[0], fell[1]);
		inventory(0, "Chest key", "Take");
		goTo(5, 5);
		game.gameMenu("Inventory");
		// Column 4 is the pack; using the key with the cell to the right (key '6') targets the
		// chest at (6,5).
		inventory(4, "Chest key", "Use with...");
		game.press('6');
		assertEquals("Chest||The key turns and the chest opens.", panel());
		toLoop();
		assertEquals(1, num(field(chest, "typeId")));
		assertFalse(game.carried().contains("Chest key"));
		useAt(6, 5);
		inventory(0, "Healing potion", "Take");
		assertEquals(1, num(invoke(chest, "getItemCount")));
		set(game.activeUnit(), "hp", (short) 10);
		game.gameMenu("Inventory");
		inventory(4, "Healing potion", "Use");
		assertTrue(game.unitField("hp") >= 20);
		assertFalse(game.carried().contains("Healing potion"));
	}

	@Test
	public void reportRewardsTheTaskThenTheGateEndsTheAdventure() throws Exception {
		Object log = field(askForWork().get("SaveManager", "itemBag"), "keys");
		assertEquals("[The giant rat]", Arrays.toString(elements(log)));
		backFromRat();
		recruit("Join me", 166);
		recruit("Hire a companion", 163);
		// The gold, the witch's spell count and the ring count are taken before the report, so
		// each reward can be checked as a difference.
		int gold = gold(), witchSpells = elements(field(member(1), "inventory2")).length;
		int rings = Collections.frequency(game.carried(), "Ring");
		// At this point the party has less than 50 gold, and the blessing must not be offered.
		assertFalse(open('2').contains("Bless us")); // less than 50 gold
		game.choose("Report");
		toLoop();
		assertEquals(gold + 50, gold());
		open('2');
		game.choose("Bless us");
		assertEquals("Elder Brom||May the gods guard you all.", panel());
		toLoop();
		// The blessing costs exactly the 50 gold the report paid, so the total returns to what it
		// was before.
		assertEquals(gold, gold());
		for (int i = 0; i < 3; i++) {
			Object[] effects = elements(field(member(i), "effects"));
			// Each of the three members must end with an effect of kind 8 as its newest entry,
			// which shows the blessing reached the whole party.
			assertEquals(8, num(field(effects[effects.length - 1], "kind")));
		}
		assertEquals(rings + 1, Collections.frequency(game.carried(), "Ring"));
		assertEquals(0, elements(log).length);
		// spell 3 is of the druid's domain only; it is taught after the level-up pick
		Object[] witch = elements(field(member(1), "inventory2")), druid = elements(field(member(2), "inventory2"));
		assertEquals((byte) 3, druid[druid.length - 1]);
		assertTrue(witch.length == witchSpells + 1 && !Arrays.asList(witch).contains((byte) 3));
		// RecordStore is loaded through the game's class loader, so the listing comes from the
		// store the game itself writes to.
		Class<?> store = Class.forName("javax.microedition.rms.RecordStore", true, game.type("Config").getClassLoader());
		assertTrue(Arrays.asList((String[]) store.getMethod("listRecordStores").invoke(null)).contains("victory001"));
		// Goes back past the door and down the stairs to the crypt gate, which now ends the
		// adventure instead of staying shut.
		goTo(3, 3);
		goTo(3, 5);
		walk("966");
		game.typeKeys("99");
		assertEquals("Epilogue||" + game.call("Config", "getNameById", (short) 3), panel());
		org.microemu.DisplayAccess keys = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The emulator's display is used directly so that the key press returns at once. The loop
		// then polls the option menu up to 60 times at 500 ms, giving the credits about 30
		// seconds.
		keys.keyPressed(POUND); // not Game.press: the credits outlast its wait
		keys.keyReleased(POUND);
		for (int i = 0; i < 60 && !"OptionMenu.show".equals(game.waitingIn()); i++)
			Thread.sleep(500);
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
		game.choose(game.text(219));
		// After the epilogue, choosing text 219 on the title menu must show a panel ending in text
		// 283.
		assertTrue(panel().endsWith(game.text(283)));
	}

	@Test
	public void experienceBeyondTheLastTierKeepsTheTopTier() throws Exception {
		askForWork();
		backFromRat();
		set(game.type("SaveManager"), "stage", (short) 900);
		open('2');
		game.choose("Report");
		toLoop();
		// 900 plus the report's reward must be kept as 1050, showing that experience past the last
		// tier is not cut back.
		assertEquals(1050, num(game.get("SaveManager", "stage")));
	}

	@Test
	public void levelUpScreensAcceptShowAndRedo() throws Exception {
		askForWork();
		backFromRat();
		Object hero = game.activeUnit();
		// Strength and constitution are read as stats 100 and 101, together with base max HP, so
		// the accepted level-up can be compared against them.
		int strength = stat(hero, 100), constitution = stat(hero, 101), maxHp = num(field(hero, "baseMaxHp"));
		open('2');
		game.choose("Report");
		assertTrue(panel().startsWith(game.text(239) + "|"));
		close();
		game.waitFor(LEVEL);
		game.press(DOWN);
		game.press(FIRE);
		close();
		assertEquals(1, level("unusedIndex"));
		while (level("knowledgePoints") > 0)
			spend();
		close();
		game.waitForMenu();
		assertEquals(constitution + 1, stat(hero, 101));
		// Text 174 shows a summary; its panel lists HP and the new constitution next to text 79.
		game.choose(game.text(174));
		assertTrue(panel().contains(game.text(170) + "|HP") && panel().contains(game.text(79) + " <tab> -> " + (constitution + 1)));
		close();
		// Text 186 undoes the pick: the level-up restarts at index 0 and constitution is back to
		// its old value.
		game.choose(game.text(186));
		game.waitFor(LEVEL);
		assertEquals(0, level("unusedIndex"));
		assertEquals(constitution, stat(hero, 101));
		// toLoop spends the points on the first choice and accepts it with text 184. That raises
		// strength instead and grows max HP, and the stage ends at 150.
		toLoop();
		assertEquals(strength + 1, stat(hero, 100));
		assertEquals(constitution, stat(hero, 101));
		assertTrue(num(field(hero, "baseMaxHp")) > maxHp);
		assertEquals(150, num(game.get("SaveManager", "stage")));
	}

	@Test
	public void companionJoinsThenRestRestoresEveryMemberAndSaves() throws Exception {
		start();
		recruit("Join me", 166);
		game.gameMenu("Divide Group");
		goTo(2, 3);
		Object hero = game.activeUnit(), witch = member(1);
		assertFalse(place(hero).equals(place(witch)));
		set(hero, "hp", (short) (num(field(hero, "baseMaxHp")) - 5));
		set(witch, "hp", (short) (num(field(witch, "baseMaxHp")) - 3));
		set(witch, "mp", (short) (num(field(witch, "baseMaxMp")) - 4));
		open('2');
		game.choose("Rest");
		// The panel reports only what was missing: the witch lacked 3 HP and 4 MP, so those
		// numbers appear in the text.
		assertTrue(panel().endsWith("|" + field(witch, "name") + "|" + game.text(117) + "3 " + game.text(91) + ", 4 " + game.text(92) + "."));
		for (Object member : new Object[] { hero, witch }) {
			assertEquals(field(member, "baseMaxHp"), field(member, "hp"));
			assertEquals(field(member, "baseMaxMp"), field(member, "mp"));
		}
		assertEquals(0, num(game.get("Config", "groupMode"))); // resting unites the group
		assertEquals(place(hero), place(witch));
		close();
		assertTrue(panel().endsWith(game.text(25)));
		// The rest also saves, which is shown by the panel ending in text 25.
		toLoop();
		// dexterity 8 (health) and intellect 8 (mana), no reflex bonus: a rest gives at most 2d4 + 8 - 4 = 12
		set(hero, "dexterity", (byte) 8);
		set(witch, "intellect", (byte) 8);
		// With reflex bonus 0 and dexterity or intellect 8, a rest gives at most 12. Starting from
		// 50 out of 100, HP and MP therefore cannot pass 62.
		for (Object member : new Object[] { hero, witch })
			set(member, "refTotal", (byte) 0);
		set(hero, "baseMaxHp", (short) 100);
		set(hero, "hp", (short) 50);
		set(witch, "baseMaxMp", (short) 100);
		set(witch, "mp", (short) 50);
		open('2');
		game.choose("Rest");
		assertTrue(num(field(hero, "hp")) <= 62 && num(field(witch, "mp")) <= 62);
		toLoop();
		// The step after the rest is not saved: loading returns the hero to 0.0 at 2,3, where the
		// rest's save was made.
		walk("6");
		game.quitToTitle();
		game.choose(game.text(219));
		game.waitForMenu();
		assertEquals("[Test Hall save, Cancel]", Arrays.toString(game.menu()));
		game.choose("Test Hall save");
		game.waitFor("Config.handleMenuCommand");
		assertEquals("0.0 2,3", place(game.activeUnit()));
	}

	@Test
	public void altarWakesTheSkeletonAndTheOfferingLaysItToRest() throws Exception {
		start();
		byte[] fell = killRat();
		useAt(fell[0], fell[1]);
		inventory(0, "Rat tail", "Take");
		goTo(3, 5);
		walk("9668"); // down to the crypt, beside the altar
		// Element 10 is the altar, and entry 3 of the fifth table is the skeleton, as the later
		// checks on them show.
		Object altar = element(10), skeleton = elements(game.get("DataLoader", "quinaryTable"))[3];
		open('7');
		game.choose(game.text(289));
		// Both choices are offered only while the rat tail is carried and the amulet still lies on
		// the altar.
		assertEquals("[Pray, Offer the rat tail, Cancel]", Arrays.toString(game.menu()));
		game.choose("Pray");
		assertEquals("Altar||The amulet falls from the altar.", panel());
		close();
		// the enemy turn runs the crypt's own action group
		assertEquals("The crypt||The skeleton wakes and guards the altar!", panel());
		toLoop();
		assertEquals(0, num(invoke(altar, "getItemCount")));
		assertEquals("[Amulet]", names(invoke(map(), "getItemsAt", 1, 3)).toString());
		assertEquals(1, num(field(skeleton, "side")));
		assertArrayEquals(new short[] { 2, 3 }, (short[]) invoke(skeleton, "updateHpBar"));
		// Passes up to five turns until the woken skeleton leaves its start cell at (6,2), so the
		// later drop can be told apart from that cell.
		for (int i = 0; i < 5 && Arrays.equals(new byte[] { 6, 2 }, game.position(skeleton)); i++)
			walk("0");
		assertFalse(Arrays.equals(new byte[] { 6, 2 }, game.position(skeleton)));
		byte[] at = game.position(skeleton);
		game.gameMenu("Use");
		game.closePanels();
		game.press('7');
		game.choose(game.text(289));
		// Once the amulet has fallen, Pray is no longer listed; only the offering remains.
		assertEquals("[Offer the rat tail, Cancel]", Arrays.toString(game.menu()));
		game.choose("Offer the rat tail");
		assertEquals("Altar||The rat tail burns on the altar, and the skeleton crumbles to dust.", panel());
		toLoop();
		assertEquals(1, num(field(skeleton, "pathState")));
		// The skeleton's drop lands where it last stood, and the rat tail ends up on the altar
		// instead of in the pack.
		assertEquals("[Scroll]", names(invoke(map(), "getItemsAt", (int) at[0], (int) at[1])).toString());
		assertEquals("Rat tail", invoke(invoke(altar, "getItem", 0), "getName"));
		assertFalse(game.carried().contains("Rat tail"));
	}

	@Test
	public void shopBuysAndSells() throws Exception {
		start();
		assertEquals("[Trade, Cancel]", open('6'));
		game.choose("Trade");
		// With no gold the purchase is refused, and the panel ends in text 38.
		inventory(0, "Fine sword", "Buy");
		assertTrue(panel().endsWith(game.text(38)));
		close();
		set(elements(game.get("DataLoader", "tertiaryTable"))[26], "baseValue", 1); // no item of the data is worth < 2
		inventory(4, "Rations", "Sell");
		assertTrue(panel().endsWith(game.text(34)));
		close();
		assertEquals(0, gold());
		select(1, 1); // the sword
		// The sword sells for 10, and exactly that 10 buys the healing potion, bringing the gold
		// back to 0.
		game.choose("Sell (10)");
		assertEquals(10, gold());
		inventory(0, "Healing potion", "Buy (10)");
		assertEquals(0, gold());
		game.press('0');
		toLoop();
		assertTrue(game.carried().contains("Healing potion"));
	}

	@Test
	public void conditionsCompareStatesAndNegate() throws Exception {
		start();
		set(element(9), "typeId", (byte) 1); // the elder's task
		// Each string holds one mark per value 0, 1 and 2. For example ">=" gives "++-", because
		// 1>=0 and 1>=1 hold while 1>=2 fails.
		String[] expected = { "-+-", "++-", "+--", "-++", "--+", "+-+" }; // 1 vs 0, 1, 2 by == >= > <= < !=
		for (int op = 0; op < 6; op++)
			for (int value = 0; value < 3; value++) {
				assertEquals(op + " " + value, expected[op].charAt(value) == '+', holds(0, op, value));
				// The negated clause must give the opposite result in every one of the 18 cases.
				assertEquals(op + " " + value, expected[op].charAt(value) == '-', holds(1, op, value));
			}
	}

	@Test
	public void ownedItemsCountEquipmentAndPack() throws Exception {
		start();
		// A second copy of item 0 is added beside the one the warrior wears, so 2 copies are found
		// but not 3.
		invoke(game.activeUnit(), "addToInventory", elements(game.get("DataLoader", "tertiaryTable"))[0]);
		// one clause: not negated, kind 0, item 0 (the sword the warrior wears), no container, copies
		assertTrue(satisfied(new byte[] { 0, 1, 0, 0, 0, 0, -1, -1, 2 }));
		assertFalse(satisfied(new byte[] { 0, 1, 0, 0, 0, 0, -1, -1, 3 }));
	}

	/** Evaluates a condition set read from the clause "task state op value", maybe negated. */
	private boolean holds(int negated, int op, int value) throws Exception {
		// Only the negation, value and operator bytes change between calls; the rest of the clause
		// stays the same.
		return satisfied(new byte[] { 0, 1, (byte) negated, 1, (byte) value, (byte) op, 0, 9 });
	}

	private boolean satisfied(byte[] conditions) throws Exception {
		Class<?> list = game.type("ObjectList");
		// Builds the set directly from the bytes and the primary and tertiary tables, with the
		// last two arguments null. The result is only what allSatisfied returns.
		Object set = game.type("ConditionSet").getConstructor(DataInputStream.class, list, list, list, game.type("ElementFactory"))
				.newInstance(new DataInputStream(new ByteArrayInputStream(conditions)), game.get("DataLoader", "primaryTable"),
						game.get("DataLoader", "tertiaryTable"), null, null);
		return (Boolean) invoke(set, "allSatisfied");
	}

	/** A new game, the hero below the elder. */
	private void start() throws Exception {
		game = Game.toTitle().newHero();
		// From the new game's start, these steps bring the hero to (5,2), below the elder.
		game.typeKeys("6662");
	}

	private Game askForWork() throws Exception {
		start();
		talk("Ask for work");
		toLoop();
		return game;
	}

	private void backFromRat() throws Exception {
		killRat();
		goTo(3, 3);
		goTo(5, 2);
	}

	private void recruit(String entry, int label) throws Exception {
		int members = num(game.call("SaveManager", "countUnits"));
		// From (5,2), the elder is up (key '2') and the trader at (6,2) is to the right (key '6').
		open(entry.equals("Join me") ? '2' : '6');
		game.choose(entry);
		game.createCharacter(label);
		game.waitFor(LOOP);
		assertEquals(place(game.activeUnit()), place(member(members))); // joins the party
	}

	private void spend() throws Exception {
		// The flag of the highlighted entry sits at scrollOffset plus selectedIndex. FIRE picks an
		// entry whose flag is FALSE; otherwise DOWN moves on; POUND ends once no points remain.
		Object flag = elements(game.get("PanelRenderer", "flags"))[level("scrollOffset") + level("selectedIndex")];
		game.press(level("knowledgePoints") == 0 ? POUND : Boolean.FALSE.equals(flag) ? FIRE : DOWN);
	}

	private int x() throws Exception {
		return game.unitField("posX");
	}

	private int y() throws Exception {
		return game.unitField("posY");
	}

	/** The middle of the hero's cell on screen has a colour that no tile of 1.png has. */
	private void heroStandsOut() throws Exception {
		// Reads one pixel at the centre (+16) of the hero's tile on the back buffer, then checks
		// that it differs from every pixel of /1.png.
		Object screen = field(game.get("MapRenderer", "canvas"), "backbuffer");
		Object tiles = game.imageType().getMethod("createImage", String.class).invoke(null, "/1.png");
		int[] hero = pixels(screen, num(game.call("MapRenderer", "tileToScreenX", x())) + 16, num(game.call("MapRenderer", "tileToScreenY", y())) + 16, 1, 1);
		int[] tile = pixels(tiles, 0, 0, num(invoke(tiles, "getWidth")), num(invoke(tiles, "getHeight")));
		for (int colour : tile)
			assertTrue(Integer.toHexString(colour), colour != hero[0]);
	}

	private Object map() throws Exception {
		return game.get("MapRenderer", "currentMap");
	}

	private Object member(int slot) throws Exception {
		return game.call("SaveManager", "getUnit", slot);
	}

	private int gold() throws Exception {
		return num(game.get("SaveManager", "gold"));
	}

	private int level(String field) throws Exception {
		return num(game.get("PanelRenderer", field));
	}

	private static int stat(Object unit, int id) throws Exception {
		return num(invoke(unit, "getStat", (byte) id, false));
	}

	private static Object[] elements(Object list) throws Exception {
		// Only the first size entries of the backing array are copied, so unused slots at the end
		// are left out.
		return Arrays.copyOf((Object[]) field(list, "elements"), num(field(list, "size")));
	}

	private Object element(int index) throws Exception {
		return elements(game.get("DataLoader", "primaryTable"))[index];
	}

	/** Picks the entry (or "Buy"/"Sell" with price) for the item in inventory column 0 (bag) or 4 (pack). */
	private void inventory(int column, String item, String entry) throws Exception {
		// Panels left open by the last step are closed first; otherwise the inventory screen is
		// never reached.
		while (PANEL.equals(game.waitingIn()))
			close();
		game.waitFor("InventoryScreen.openScreen");
		String bag = column == 0 ? "bag" : "pack";
		// The row is the item's index minus the scroll offset, because select counts rows on the
		// visible part of the list.
		select(column, names(game.get("InventoryScreen", bag + "Items")).indexOf(item) - num(game.get("InventoryScreen", bag + "Scroll")));
		for (String option : game.menu())
			entry = option.startsWith(entry + " (") ? option : entry;
		game.choose(entry);
		// Take and Use leave the screen with '0' and run toLoop, because both can open panels.
		if (entry.equals("Take") || entry.equals("Use")) {
			game.press('0');
			toLoop();
		}
	}

	private void select(int column, int row) throws Exception {
		// Moves right until the wanted column is active, then up or down until the wanted row is
		// active, and opens its menu with FIRE.
		while (num(game.get("InventoryScreen", "panel")) != column)
			game.press(RIGHT);
		while (num(game.get("InventoryScreen", "row")) != row)
			game.press(num(game.get("InventoryScreen", "row")) < row ? DOWN : UP);
		game.press(FIRE);
		game.waitForMenu();
	}

	private static String place(Object unit) throws Exception {
		// Gives the map as spriteRow.spriteCol followed by the cell, for example "0.0 2,3", so
		// places on different maps never compare equal.
		return field(unit, "spriteRow") + "." + field(unit, "spriteCol") + " " + field(unit, "posX") + "," + field(unit, "posY");
	}

	/** Opens the door, walks into the rat until it is dead and returns where it fell; ends at (3,5). */
	private byte[] killRat() throws Exception {
		goTo(3, 3);
		useAt(3, 4);
		// After the door opens, two steps from (3,3) lead the hero through it to (3,5).
		walk("88");
		Object rat = elements(game.get("DataLoader", "quinaryTable"))[0], map = map();
		byte[] at = null;
		// Each step goes toward the rat's current cell, which attacks it when next to it. The loop
		// is capped at 100 steps, and the last position seen is where the rat fell.
		for (int i = 0; i < 100 && num(field(rat, "pathState")) == 0; i++) {
			at = (byte[]) invoke(map, "findEntityPosition", rat);
			walk("" + towards(at[0], at[1]));
		}
		assertEquals(1, num(field(rat, "pathState")));
		goTo(3, 5);
		return at;
	}

	private char towards(int x, int y) throws Exception {
		return keyToward(x - x(), y - y());
	}

	private void goTo(int x, int y) throws Exception {
		// Takes at most 10 steps, one key each, and stops early once the cell is reached.
		for (int i = 0; i < 10 && (x() != x || y() != y); i++)
			walk("" + towards(x, y));
	}

	private void useAt(int x, int y) throws Exception {
		// Walks only until the target is one cell away, counting diagonals, then uses it with FIRE
		// followed by the direction key.
		for (int i = 0; i < 10 && Math.max(Math.abs(x - x()), Math.abs(y - y())) > 1; i++)
			walk("" + towards(x, y));
		game.press(FIRE);
		game.press(towards(x, y));
	}

	private String talk(String entry) throws Exception {
		open('2');
		game.choose(entry);
		return panel();
	}

	private String open(char direction) throws Exception {
		game.press(FIRE);
		game.press(direction);
		game.waitForMenu();
		// Returns the menu entries in the form "[Trade, Cancel]" so that tests can compare them as
		// one string.
		return Arrays.toString(game.menu());
	}

	private String panel() throws Exception {
		game.waitFor(PANEL);
		return game.panel();
	}

	private void close() throws Exception {
		game.press(POUND);
	}

	/** Closes panels and goes through level-ups (spending all points, accepting) until the game loop. */
	private void toLoop() throws Exception {
		// On each check at most one blocking place is handled: a panel is closed, a menu is
		// accepted with text 184, a board pick is confirmed, or a level point is spent. waitingIn
		// is then read again, because the action may have moved the game on.
		game.waitUntil("game loop", new Game.Check() {
			public boolean holds() throws Exception {
				String in = game.waitingIn();
				if (PANEL.equals(in))
					close();
				else if ("OptionMenu.show".equals(in))
					game.choose(game.text(184));
				else if ("BoardView.pickOption".equals(in))
					game.press(FIRE);
				else if (LEVEL.equals(in))
					spend();
				return LOOP.equals(game.waitingIn());
			}
		});
	}

	private void walk(String keys) throws Exception {
		// toLoop runs after every key, because any single step can start a fight, open a panel or
		// raise a level.
		for (int i = 0; i < keys.length(); i++) {
			game.press(keys.charAt(i));
			toLoop();
		}
	}
}
