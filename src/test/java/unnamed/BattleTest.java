package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.invoke;
import static unnamed.Game.num;
import static unnamed.Game.set;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Random;

import org.junit.Test;

/** Battle with the giant rat, enemy turns and the game menu (jobs 37-45), each from a new game. */
public class BattleTest {
	private static final String LOOP = "MainMenu.handleMenuCommand";

	@Test
	public void battleSplitsGroupPassesTurnsAndLastsTwoEnemyTurns() throws Exception {
		Game game = start();
		recruit(game);
		game.typeKeys("7458"); // to the door and open it: the rat sees the party
		assertEquals(2, config(game, "phase"));
		assertEquals(1, config(game, "groupMode"));
		assertEquals(2, config(game, "pendingRounds"));
		String panels = game.closePanels();
		Object first = game.activeUnit();
		game.press('0');
		panels += game.closePanels();
		assertNotSame(first, game.activeUnit());
		assertEquals(0, num(Game.field(first, "actionPoints")));
		byte[] lair = game.position(rat(game));
		game.press('0'); // the last member is done: the enemy turn
		panels += game.closePanels();
		assertTrue(panels.contains(game.text(235)) && panels.contains(game.text(75)));
		assertTrue("the rat chases", game.position(rat(game))[1] < lair[1]);
		assertEquals(1, config(game, "pendingRounds"));
		assertSame(first, game.activeUnit());
		assertEquals(num(Game.field(first, "tempo")), game.unitField("actionPoints"));
		panels = fight(game);
		assertEquals(1, num(Game.field(rat(game), "pathState")));
		assertEquals(0, config(game, "phase"));
		assertTrue(config(game, "pendingRounds") <= 0);
		assertTrue(panels.contains(game.text(246)));
		assertEquals("out of sight, held while rounds are pending", 2, phaseAfter(game, 1));
		assertEquals(0, phaseAfter(game, 0));
	}

	@Test
	public void partyShotDownAtRangeEndsTheGame() throws Exception {
		Game game = start();
		// Not in the data alone: the rat's bite never gets through the armour, and it has no bow.
		Object hero = game.activeUnit();
		for (Object item : ((Object[]) Game.field(hero, "equipment")).clone())
			if (item != null && num(Game.field(item, "offsetTotal")) > 0)
				invoke(hero, "unequip", item);
		invoke(hero, "setHp", 3);
		Object bow = invoke(game.get("DataLoader", "tertiaryTable"), "get", 8);
		assertEquals("Short bow", invoke(bow, "getName"));
		Array.set(Game.field(rat(game), "equipment"), 4, bow);
		game.typeKeys("658");
		// The first shot, from (2,6) at range 4, is rolled so that it misses at that range and would
		// hit if the bow were aimed as for range 3 or less.
		int hitRoll = 14 - num(invoke(rat(game), "computeEffect", (byte) 1, (byte) 4, hero, 4));
		set(game.type("Config"), "random", new Random() {
			boolean shot;

			public int nextInt(int bound) { // the d10 to shoot comes right before the d20 to hit
				boolean hit = shot && bound == 20;
				shot = bound == 10 || shot && bound != 20;
				return bound == 10 ? 0 : bound != 20 ? bound - 1 : hit ? hitRoll - 1 : 0;
			}
		});
		game.closePanels();
		game.press('0');
		game.closePanels();
		assertEquals(3, num(Game.field(hero, "hp")));
		set(game.type("Config"), "random", new Random());
		String panels = "";
		for (int i = 0; i < 80 && !"OptionMenu.show".equals(game.waitingIn()); i++) {
			panels += game.closePanels();
			if (LOOP.equals(game.waitingIn())) {
				byte[] r = game.position(rat(game));
				assertTrue("never in melee", Math.max(Math.abs(r[0] - 3), Math.abs(r[1] - 3)) > 1);
				game.press('0');
			}
		}
		assertTrue(num(Game.field(hero, "hp")) <= 0);
		assertTrue(panels, panels.contains(game.text(287)) && panels.endsWith(game.text(17)));
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
	}

	@Test
	public void lostEnemyFollowsLastSeenPlaceThenGoesHome() throws Exception {
		Game game = start();
		Object rat = rat(game);
		set(rat, "slot", Integer.valueOf(4 << 8 | 6)); // last saw the party at (4,6)
		String path = "";
		for (int i = 0; i < 8; i++) {
			game.press('0');
			byte[] p = game.position(rat);
			path += " " + p[0] + "," + p[1];
		}
		assertTrue(path, path.contains(" 4,6 ") && path.endsWith(" 2,6"));
		assertNull(Game.field(rat, "slot"));
		assertEquals("its waypoint index, not a sprite code", 0, num(Game.field(rat, "frame")));
	}

	@Test
	public void attackRollsDecideHitDodgeAndDamage() throws Exception {
		Game game = start();
		Object hero = game.activeUnit(), rat = rat(game);
		int value = num(invoke(hero, "computeEffect", (byte) 0, (byte) 3, rat, 1));
		int bonus = num(Game.field(invoke(hero, "getSlot", (byte) 3), "speedBonus")) + num(Game.field(hero, "hit"));
		int armour = num(invoke(rat, "getRoundedInitiative"));
		attack(game, 2, 0, hero, rat, 14 - value); // d20 + value below 15 misses
		Object hit = attack(game, 1, (6 + bonus) / 2 - armour, hero, rat, 15 - value, 1, 6); // halved
		hit = invoke(hit, "get", num(invoke(hit, "indexOfType", (byte) 6)));
		assertEquals((6 + bonus) / 2 - armour, num(invoke(hit, "getShort", (byte) 5)));
		attack(game, 1, 1 + bonus - armour, hero, rat, 23 - value, 1, 1); // full
		assertEquals(6, num(Game.field(rat, "hp"))); // a pawn's damage goes through the effect
		// The rat bites the hero: the hero's guard dodges, else the armour takes it all.
		int guard = num(invoke(hero, "computeBonus", (byte) 0, invoke(rat, "getCritValue", (byte) 0, (byte) 3)));
		attack(game, 3, 0, rat, hero, 20, 21 - guard);
		assertTrue((4 + num(Game.field(rat, "hit"))) / 2 <= num(invoke(hero, "getRoundedInitiative")));
		attack(game, 4, 0, rat, hero, 20, 20 - guard, 4);
		assertEquals(35, game.unitField("hp"));
	}

	@Test
	public void enemyTargetsNearestReachableNotExcluded() throws Exception {
		Game game = start();
		Object rat = rat(game), hero = game.activeUnit(), elder = invoke(game.get("DataLoader", "quinaryTable"), "get", 1);
		Object targets = Game.field(rat, "items"), excluded = game.type("ObjectList").getConstructor().newInstance();
		Constructor<?> slot = game.type("Slot").getConstructors()[0];
		Object hall = slot.newInstance(hero, 0, 0, 2, 3), nearer = slot.newInstance(elder, 0, 0, 5, 1);
		invoke(targets, "add", hall);
		invoke(targets, "add", nearer);
		assertSame("through the door", hall, invoke(rat, "findTarget", 2, 6, excluded));
		assertSame(nearer, invoke(rat, "findTarget", 4, 2, excluded));
		invoke(excluded, "add", elder);
		assertSame(hall, invoke(rat, "findTarget", 4, 2, excluded));
		invoke(excluded, "add", hero);
		assertNull(invoke(rat, "findTarget", 4, 2, excluded));
	}

	@Test
	public void loneHeroLeavesBattleAtOnceWhenOutOfSight() throws Exception {
		assertEquals(0, phaseAfter(start(), 2));
	}

	@Test
	public void savedGameKeepsTheBattleOutcome() throws Exception {
		Game game = start();
		game.typeKeys("658");
		fight(game);
		int loot = itemsAt(game, 2, 6); // the key and the tail the rat dropped
		assertTrue(loot > 0);
		game.save();
		game.quitToTitle();
		load(game);
		assertNull(game.position(rat(game)));
		assertEquals(loot, itemsAt(game, 2, 6));
		assertEquals("door open", 1, num(invoke(game.get("MapRenderer", "currentMap"), "getTileKind", 3, 4)));
	}

	@Test
	public void musicAndControlSettings() throws Exception {
		Game game = start();
		for (int answer : new int[] { 5, 6 }) {
			gameMenuEntry(game, 269);
			game.choose(game.text(answer));
			assertEquals(answer == 5, game.get("Config", "musicEnabled"));
		}
		gameMenuEntry(game, 270);
		game.waitForMenu();
		assertEquals(game.text(270), game.get("OptionMenu", "title"));
		game.choose(game.text(249));
		assertEquals(false, game.get("Config", "movementEnabled"));
		game.press(Game.RIGHT); // cast
		assertTrue(game.panel().contains(game.text(26)));
		game.press('#');
		game.press(Game.LEFT); // watch
		assertEquals(2, config(game, "currentMode"));
		game.press('5');
		game.press(Game.UP); // quests
		assertEquals(2, num(game.get("InventoryScreen", "mode")));
		game.press('0');
		game.press(Game.FIRE); // inventory, its walkthrough first
		assertTrue(game.closePanels().contains(game.text(230)));
		assertEquals(0, num(game.get("InventoryScreen", "mode")));
		game.press('0');
		game.press(Game.DOWN); // unite: nothing to unite, and no step
		assertEquals(3, game.unitField("posY"));
		gameMenuEntry(game, 270);
		game.choose("Movement");
		game.press(Game.RIGHT);
		assertEquals(3, game.unitField("posX"));
	}

	@Test
	public void quitOffersToSaveOnlyWhenTheLastSaveIsOld() throws Exception {
		Game game = start();
		set(game.type("Config"), "lastSaveTime", 0L);
		gameMenuEntry(game, 37);
		game.waitForMenu();
		assertEquals(game.text(7), game.get("OptionMenu", "title"));
		assertArrayEquals(new String[] { game.text(5), game.text(6), "Cancel" }, game.menu());
		game.choose("Cancel");
		game.waitFor(LOOP);
		game.press('6');
		gameMenuEntry(game, 37);
		game.choose(game.text(5)); // save, then quit
		assertTrue(game.panel().contains(game.text(25)));
		game.press('#');
		game.waitForMenu();
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
		load(game);
		assertEquals(3, game.unitField("posX"));
		gameMenuEntry(game, 37); // just saved: no question
		game.waitForMenu();
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
	}

	@Test
	public void helpTopicsShowTheirTexts() throws Exception {
		Game game = start();
		int[] topics = { 247, 249, 243, 229, 234, 251, 241, 239, 253 };
		for (int topic : topics) {
			game.gameMenu("Help");
			game.choose(game.text(topic));
			assertTrue(game.panel().contains(game.text(topic) + "|" + game.text(topic + 1)));
			game.press('#');
			game.waitFor(LOOP);
		}
	}

	@Test
	public void useTipShowsOnceAndTheSaveRemembersIt() throws Exception {
		Game game = start();
		for (int i = 0; i < 3; i++)
			assertFalse(useShowsTip(game));
		game.save(); // before the tip
		assertTrue(useShowsTip(game));
		assertFalse(useShowsTip(game));
		game.quitToTitle();
		load(game);
		assertTrue(useShowsTip(game));
		game.save(); // after the tip
		set(game.type("Config"), "bonusShown", false); // as a fresh start of the program would have it
		game.quitToTitle();
		load(game);
		assertFalse(useShowsTip(game));
	}

	@Test
	public void typedCheatGivesFirstMemberTheDeathDagger() throws Exception {
		Game game = start();
		game.typeKeys("3845338");
		Object inventory = Game.field(game.call("SaveManager", "getUnit", 0), "inventory");
		Object dagger = invoke(inventory, "get", num(Game.field(inventory, "size")) - 1);
		assertEquals("Death Dagger", invoke(dagger, "getName"));
	}

	private static Game start() throws Exception {
		return Game.toTitle().newHero();
	}

	/** "Game..." in the game menu, then the entry of that text. */
	private static void gameMenuEntry(Game game, int text) throws Exception {
		game.gameMenu("Game...");
		game.choose(game.text(text));
	}

	/** "Use" from the menu, then 0 to leave the use mode; true if the tip (text 33) showed. */
	private static boolean useShowsTip(Game game) throws Exception {
		game.gameMenu("Use");
		boolean tip = game.closePanels().contains(game.text(33));
		game.press('0');
		return tip;
	}
	/** From the start: a companion joins through elder Brom's "Join me"; ends at (5,2). */
	private static void recruit(Game game) throws Exception {
		game.typeKeys("63652");
		game.choose("Join me");
		game.createCharacter(164);
		game.waitFor(LOOP);
		assertEquals(2, num(game.call("SaveManager", "countUnits")));
	}

	/** Each member in turn walks to the rat and strikes it until the battle ends; the panels seen. */
	private static String fight(Game game) throws Exception {
		String panels = game.closePanels();
		for (int i = 0; i < 120 && config(game, "phase") != 0; i++) {
			byte[] r = game.position(rat(game));
			int x = game.unitField("posX"), y = game.unitField("posY");
			if (r == null)
				game.press('0');
			else if (y < 5 && Math.max(Math.abs(r[0] - x), Math.abs(r[1] - y)) > 1)
				game.press(x == 3 ? '8' : x < 3 ? '6' : '4');
			else
				game.press(Game.keyToward(r[0] - x, r[1] - y));
			panels += game.closePanels();
		}
		return panels;
	}

	/** performAttack with these dice; checks outcome and damage, returns the effects. */
	private static Object attack(Game game, int outcome, int damage, Object attacker, Object defender, int... rolls)
			throws Exception {
		Object effects = game.type("EffectList").getConstructor().newInstance();
		set(game.type("Config"), "random", new Random() {
			int next;

			public int nextInt(int bound) {
				return next < rolls.length ? rolls[next++] - 1 : 0;
			}
		});
		Object result = game.call("Species", "performAttack", attacker, defender, effects, (byte) 3, 1);
		assertEquals(outcome, num(game.call("Species", "byteAt", result, (byte) 1)));
		assertEquals(Math.max(damage, 0), num(game.call("Species", "byteAt", result, (byte) 2)));
		return effects;
	}

	private static void load(Game game) throws Exception {
		game.choose(game.text(219));
		game.choose("Player-savegame");
		game.waitFor("Config.handleMenuCommand");
	}

	/** The phase after a visibility check in battle with no enemy in sight. */
	private static int phaseAfter(Game game, int pendingRounds) throws Exception {
		set(game.type("Config"), "phase", (byte) 2);
		set(game.type("Config"), "pendingRounds", (byte) pendingRounds);
		game.call("Config", "updateWorldState");
		return config(game, "phase");
	}

	private static int config(Game game, String field) throws Exception {
		return num(game.get("Config", field));
	}

	private static Object rat(Game game) throws Exception {
		return invoke(game.get("DataLoader", "quinaryTable"), "get", 0);
	}

	private static int itemsAt(Game game, int x, int y) throws Exception {
		return num(invoke(game.get("MapRenderer", "currentMap"), "countItemsAt", x, y));
	}
}
