package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** Battle with the giant rat, enemy turns and the game menu (jobs 37-45), each from a new game. */
public class BattleTest {
	private static final String LOOP = "MainMenu.handleMenuCommand", PANEL = "HelpPanel.show";

	@Test
	public void battleSplitsGroupPassesTurnsAndLastsTwoEnemyTurns() throws Exception {
		Game g = start();
		recruit(g);
		g.typeKeys("7458"); // to the door and open it: the rat sees the party
		assertEquals(2, config(g, "phase"));
		assertEquals(1, config(g, "groupMode"));
		assertEquals(2, config(g, "pendingRounds"));
		String panels = closePanels(g);
		Object first = g.activeUnit();
		g.press('0');
		panels += closePanels(g);
		assertNotSame(first, g.activeUnit());
		assertEquals(0, num(Game.field(first, "actionPoints")));
		byte[] lair = pos(g, rat(g));
		g.press('0'); // the last member is done: the enemy turn
		panels += closePanels(g);
		assertTrue(panels.contains(g.text(235)) && panels.contains(g.text(75)));
		assertTrue("the rat chases", pos(g, rat(g))[1] < lair[1]);
		assertEquals(1, config(g, "pendingRounds"));
		assertSame(first, g.activeUnit());
		assertEquals(num(Game.field(first, "tempo")), g.unitField("actionPoints"));
		panels = fight(g);
		assertEquals(1, num(Game.field(rat(g), "pathState")));
		assertEquals(0, config(g, "phase"));
		assertTrue(config(g, "pendingRounds") <= 0);
		assertTrue(panels.contains(g.text(246)));
		assertEquals("out of sight, held while rounds are pending", 2, phaseAfter(g, 1));
		assertEquals(0, phaseAfter(g, 0));
	}

	@Test
	public void partyShotDownAtRangeEndsTheGame() throws Exception {
		Game g = start();
		// Not in the data alone: the rat's bite never gets through the armour, and it has no bow.
		Object hero = g.activeUnit();
		for (Object item : ((Object[]) Game.field(hero, "equipment")).clone())
			if (item != null && num(Game.field(item, "offsetTotal")) > 0)
				invoke(hero, "unequip", item);
		invoke(hero, "setHp", 3);
		Object bow = invoke(g.get("DataLoader", "tertiaryTable"), "get", 8);
		assertEquals("Short bow", invoke(bow, "getName"));
		Array.set(Game.field(rat(g), "equipment"), 4, bow);
		g.typeKeys("658");
		String panels = "";
		for (int i = 0; i < 80 && !"OptionMenu.show".equals(g.waitingIn()); i++) {
			panels += closePanels(g);
			if (LOOP.equals(g.waitingIn())) {
				byte[] r = pos(g, rat(g));
				assertTrue("never in melee", Math.max(Math.abs(r[0] - 3), Math.abs(r[1] - 3)) > 1);
				g.press('0');
			}
		}
		assertTrue(num(Game.field(hero, "hp")) <= 0);
		assertTrue(panels, panels.contains(g.text(287)) && panels.endsWith(g.text(17)));
		assertEquals(g.text(217), g.get("OptionMenu", "title"));
	}

	@Test
	public void lostEnemyFollowsLastSeenPlaceThenGoesHome() throws Exception {
		Game g = start();
		Object rat = rat(g);
		set(rat, "slot", Integer.valueOf(4 << 8 | 6)); // last saw the party at (4,6)
		String path = "";
		for (int i = 0; i < 8; i++) {
			g.press('0');
			byte[] p = pos(g, rat);
			path += " " + p[0] + "," + p[1];
		}
		assertTrue(path, path.contains(" 4,6 ") && path.endsWith(" 2,6"));
		assertNull(Game.field(rat, "slot"));
		assertEquals("its waypoint index, not a sprite code", 0, num(Game.field(rat, "frame")));
	}

	@Test
	public void attackRollsDecideHitDodgeAndDamage() throws Exception {
		Game g = start();
		Object hero = g.activeUnit(), rat = rat(g);
		int value = num(invoke(hero, "computeEffect", (byte) 0, (byte) 3, rat, 1));
		int bonus = num(Game.field(invoke(hero, "getSlot", (byte) 3), "speedBonus")) + num(Game.field(hero, "hit"));
		int armour = num(invoke(rat, "getRoundedInitiative"));
		attack(g, 2, 0, hero, rat, 14 - value); // d20 + value below 15 misses
		Object hit = attack(g, 1, (6 + bonus) / 2 - armour, hero, rat, 15 - value, 1, 6); // halved
		hit = invoke(hit, "get", num(invoke(hit, "indexOfType", (byte) 6)));
		assertEquals((6 + bonus) / 2 - armour, num(invoke(hit, "getShort", (byte) 5)));
		attack(g, 1, 1 + bonus - armour, hero, rat, 23 - value, 1, 1); // full
		assertEquals(6, num(Game.field(rat, "hp"))); // a pawn's damage goes through the effect
		// The rat bites the hero: the hero's guard dodges, else the armour takes it all.
		int guard = num(invoke(hero, "computeBonus", (byte) 0, invoke(rat, "getCritValue", (byte) 0, (byte) 3)));
		attack(g, 3, 0, rat, hero, 20, 21 - guard);
		assertTrue((4 + num(Game.field(rat, "hit"))) / 2 <= num(invoke(hero, "getRoundedInitiative")));
		attack(g, 4, 0, rat, hero, 20, 20 - guard, 4);
		assertEquals(35, g.unitField("hp"));
	}

	@Test
	public void enemyTargetsNearestReachableNotExcluded() throws Exception {
		Game g = start();
		Object rat = rat(g), hero = g.activeUnit(), elder = invoke(g.get("DataLoader", "quinaryTable"), "get", 1);
		Object targets = Game.field(rat, "items"), excluded = g.type("ObjectList").getConstructor().newInstance();
		Constructor<?> slot = g.type("Slot").getConstructors()[0];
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
		Game g = start();
		g.typeKeys("658");
		fight(g);
		int loot = itemsAt(g, 2, 6); // the key and the tail the rat dropped
		assertTrue(loot > 0);
		g.save();
		g.quitToTitle();
		load(g);
		assertNull(pos(g, rat(g)));
		assertEquals(loot, itemsAt(g, 2, 6));
		assertEquals("door open", 1, num(invoke(g.get("MapRenderer", "currentMap"), "getTileKind", 3, 4)));
	}

	@Test
	public void musicAndControlSettings() throws Exception {
		Game g = start();
		for (int answer : new int[] { 5, 6 }) {
			game(g, 269);
			g.choose(g.text(answer));
			assertEquals(answer == 5, g.get("Config", "musicEnabled"));
		}
		game(g, 270);
		g.choose(g.text(249));
		assertEquals(false, g.get("Config", "movementEnabled"));
		g.press(Game.RIGHT); // cast
		assertTrue(g.panel().contains(g.text(26)));
		g.press('#');
		g.press(Game.LEFT); // watch
		assertEquals(2, config(g, "currentMode"));
		g.press('5');
		g.press(Game.UP); // quests
		assertEquals(2, num(g.get("InventoryScreen", "mode")));
		g.press('0');
		g.press(Game.FIRE); // inventory, its walkthrough first
		assertTrue(closePanels(g).contains(g.text(230)));
		assertEquals(0, num(g.get("InventoryScreen", "mode")));
		g.press('0');
		g.press(Game.DOWN); // unite: nothing to unite, and no step
		assertEquals(3, g.unitField("posY"));
		game(g, 270);
		g.choose("Movement");
		g.press(Game.RIGHT);
		assertEquals(3, g.unitField("posX"));
	}

	@Test
	public void quitOffersToSaveOnlyWhenTheLastSaveIsOld() throws Exception {
		Game g = start();
		set(g.type("Config"), "lastSaveTime", 0L);
		game(g, 37);
		g.waitForMenu();
		assertEquals(g.text(7), g.get("OptionMenu", "title"));
		assertArrayEquals(new String[] { g.text(5), g.text(6), "Cancel" }, g.menu());
		g.choose("Cancel");
		g.waitFor(LOOP);
		g.press('6');
		game(g, 37);
		g.choose(g.text(5)); // save, then quit
		assertTrue(g.panel().contains(g.text(25)));
		g.press('#');
		g.waitForMenu();
		assertEquals(g.text(217), g.get("OptionMenu", "title"));
		load(g);
		assertEquals(3, g.unitField("posX"));
		game(g, 37); // just saved: no question
		g.waitForMenu();
		assertEquals(g.text(217), g.get("OptionMenu", "title"));
	}

	@Test
	public void helpTopicsShowTheirTexts() throws Exception {
		Game g = start();
		int[] topics = { 247, 249, 243, 229, 234, 251, 241, 239, 253 };
		for (int topic : topics) {
			g.gameMenu("Help");
			g.choose(g.text(topic));
			assertTrue(g.panel().contains(g.text(topic) + "|" + g.text(topic + 1)));
			g.press('#');
			g.waitFor(LOOP);
		}
	}

	@Test
	public void useTipShowsOnceAndTheSaveRemembersIt() throws Exception {
		Game g = start();
		for (int i = 0; i < 3; i++)
			assertFalse(useShowsTip(g));
		g.save(); // before the tip
		assertTrue(useShowsTip(g));
		assertFalse(useShowsTip(g));
		g.quitToTitle();
		load(g);
		assertTrue(useShowsTip(g));
		g.save(); // after the tip
		set(g.type("Config"), "bonusShown", false); // as a fresh start of the program would have it
		g.quitToTitle();
		load(g);
		assertFalse(useShowsTip(g));
	}

	@Test
	public void typedCheatGivesFirstMemberTheDeathDagger() throws Exception {
		Game g = start();
		g.typeKeys("3845338");
		Object inventory = Game.field(g.call("SaveManager", "getUnit", 0), "inventory");
		Object dagger = invoke(inventory, "get", num(Game.field(inventory, "size")) - 1);
		assertEquals("Death Dagger", invoke(dagger, "getName"));
	}

	private static Game start() throws Exception {
		return Game.toTitle().newHero();
	}

	/** "Game..." in the game menu, then the entry of that text. */
	private static void game(Game g, int text) throws Exception {
		g.gameMenu("Game...");
		g.choose(g.text(text));
	}

	/** "Use" from the menu, then 0 to leave the use mode; true if the tip (text 33) showed. */
	private static boolean useShowsTip(Game g) throws Exception {
		g.gameMenu("Use");
		boolean tip = closePanels(g).contains(g.text(33));
		g.press('0');
		return tip;
	}

	/** From the start: a companion joins through elder Brom's "Join me"; ends at (5,2). */
	private static void recruit(Game g) throws Exception {
		g.typeKeys("63652");
		g.choose("Join me");
		for (int i = 0; i < 20 && !LOOP.equals(g.waitingIn()); i++)
			g.press(PANEL.equals(g.waitingIn()) || "NameEntryScreen.showMenu".equals(g.waitingIn()) ? '#' : Game.FIRE);
		assertEquals(2, num(g.call("SaveManager", "countUnits")));
	}

	private static String closePanels(Game g) throws Exception {
		String panels = "";
		for (int i = 0; i < 9 && PANEL.equals(g.waitingIn()); i++) {
			panels += g.panel();
			g.press('#');
		}
		return panels;
	}

	/** Each member in turn walks to the rat and strikes it until the battle ends; the panels seen. */
	private static String fight(Game g) throws Exception {
		String panels = closePanels(g);
		for (int i = 0; i < 120 && config(g, "phase") != 0; i++) {
			byte[] r = pos(g, rat(g));
			int x = g.unitField("posX"), y = g.unitField("posY");
			if (r == null)
				g.press('0');
			else if (y < 5 && Math.max(Math.abs(r[0] - x), Math.abs(r[1] - y)) > 1)
				g.press(x == 3 ? '8' : x < 3 ? '6' : '4');
			else
				g.press("123456789".charAt((Integer.signum(r[1] - y) + 1) * 3 + Integer.signum(r[0] - x) + 1));
			panels += closePanels(g);
		}
		return panels;
	}

	/** performAttack with these dice; checks outcome and damage, returns the effects. */
	private static Object attack(Game g, int outcome, int damage, Object attacker, Object defender, int... rolls)
			throws Exception {
		Object effects = g.type("EffectList").getConstructor().newInstance();
		set(g.type("Config"), "random", new Random() {
			int next;

			public int nextInt(int bound) {
				return next < rolls.length ? rolls[next++] - 1 : 0;
			}
		});
		Object result = g.call("Species", "performAttack", attacker, defender, effects, (byte) 3, 1);
		assertEquals(outcome, num(g.call("Species", "byteAt", result, (byte) 1)));
		assertEquals(Math.max(damage, 0), num(g.call("Species", "byteAt", result, (byte) 2)));
		return effects;
	}

	private static void load(Game g) throws Exception {
		g.choose(g.text(219));
		g.choose("Player-savegame");
		g.waitFor("Config.handleMenuCommand");
	}

	/** The phase after a visibility check in battle with no enemy in sight. */
	private static int phaseAfter(Game g, int pendingRounds) throws Exception {
		set(g.type("Config"), "phase", (byte) 2);
		set(g.type("Config"), "pendingRounds", (byte) pendingRounds);
		g.call("Config", "updateWorldState");
		return config(g, "phase");
	}

	private static int config(Game g, String field) throws Exception {
		return num(g.get("Config", field));
	}

	private static Object rat(Game g) throws Exception {
		return invoke(g.get("DataLoader", "quinaryTable"), "get", 0);
	}

	private static byte[] pos(Game g, Object creature) throws Exception {
		return (byte[]) invoke(g.get("MapRenderer", "currentMap"), "findEntityPosition", creature);
	}

	private static int itemsAt(Game g, int x, int y) throws Exception {
		return num(invoke(g.get("MapRenderer", "currentMap"), "countItemsAt", x, y));
	}

	private static int num(Object value) {
		return ((Number) value).intValue();
	}

	private static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(method);
	}

	/** Sets a field of the object, or a static field when owner is a class. */
	private static void set(Object owner, String name, Object value) throws Exception {
		Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}
}
