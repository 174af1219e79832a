/*
 * Each test starts the MIDlet anew through Game.boot or Game.toTitle, which first stop the
 * previous engine, then drives menus by key presses and reads results from static fields by
 * reflection. Menu entries are matched by the game's own strings from Config.loadString, so the
 * tests follow whatever text those indices hold.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The jobs of the title menu, each from a fresh start of the MIDlet. */
public class TitleMenuTest {

	@Test
	public void startShowsMusicQuestionThenTitleMenu() throws Exception {
		Game game = Game.boot();
		// Text 269 heads the first menu, and answering it with text 6 is the same choice toTitle
		// makes, confirmed below by musicEnabled being false.
		assertEquals(game.text(269), game.get("OptionMenu", "title"));
		game.choose(game.text(6));
		game.waitForMenu();
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
		assertArrayEquals(new String[] { game.text(218), game.text(219), game.text(220), game.text(221), game.text(222) },
				game.menu());
		assertEquals(Boolean.FALSE, game.get("Config", "musicEnabled"));
	}

	@Test
	public void aboutPanelReturnsToTitle() throws Exception {
		Game game = Game.toTitle();
		game.choose(game.text(218));
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.waitForMenu();
		assertEquals(game.text(217), game.get("OptionMenu", "title"));
	}

	@Test
	public void newHeroStartsOnMapAndMoves() throws Exception {
		Game game = Game.toTitle().newHero();
		assertEquals(game.text(296), Game.field(game.activeUnit(), "name"));
		int x = game.unitField("posX");
		int y = game.unitField("posY");
		// keyToward(1, 0) gives '6': index (0+1)*3+1+1 = 5 in "123456789".
		game.press('6');
		game.waitUntil("step right", new Game.Check() {
			public boolean holds() throws Exception {
				return game.unitField("posX") == x + 1;
			}
		});
		assertEquals(y, game.unitField("posY"));
	}

	@Test
	public void characterCreationHelpNameLookRejectAccept() throws Exception {
		Game game = Game.toTitle();
		game.choose(game.text(220));
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		// Variant 190 is taken here instead of 189, and its menu offers Help before the class
		// choice.
		game.choose(game.text(190));
		game.choose("Help");
		game.waitFor("HelpPanel.show");
		assertTrue(game.panel().contains(game.text(207)));
		game.press(Game.POUND);
		game.choose(game.text(159));
		game.waitFor("NameEntryScreen.showMenu");
		assertEquals(game.text(297), game.get("NameEntryScreen", "text").toString());
		// Each digit is pressed and awaited separately, and two '2' presses must yield the single
		// letter "b".
		game.typeKeys("22");
		assertEquals(game.text(297) + "b", game.get("NameEntryScreen", "text").toString());
		game.press(Game.POUND);
		game.choose(game.text(184));
		game.waitFor("HelpPanel.show");
		assertTrue(game.panel().startsWith(game.text(102)));
		game.press(Game.POUND);
		// After '0' leaves the inventory, text 186 returns to the variant menu and creation runs
		// again; the typed name survives, since it is still expected at the end.
		game.choose("Look...");
		game.waitFor("InventoryScreen.openScreen");
		game.press('0');
		game.choose(game.text(186));
		game.choose(game.text(189));
		game.choose(game.text(159));
		game.waitFor("NameEntryScreen.showMenu");
		game.press(Game.POUND);
		game.choose(game.text(184));
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.choose(game.text(184));
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.waitFor("MainMenu.handleMenuCommand");
		Object hero = game.activeUnit();
		assertEquals(game.text(297) + "b", Game.field(hero, "name"));
		assertEquals(2, ((Number) Game.field(hero, "sizeCode")).intValue());
		assertEquals(Game.field(hero, "maxHp"), Game.field(hero, "hp"));
		assertTrue(((Object[]) Game.field(hero, "equipment"))[3] != null);
	}

	@Test
	public void backToNameEntryKeepsOnlyTheLastUnitsCopper() throws Exception {
		Game game = Game.toTitle();
		game.choose(game.text(220));
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.choose(game.text(189));
		game.choose(game.text(158)); // this class is granted copper
		String copper = null;
		// On the first pass, text 185 sends the unit back to name entry, and on the second pass
		// 184 accepts it, so copper holds the last summary's value.
		for (int build = 0; build < 2; build++) {
			game.waitFor("NameEntryScreen.showMenu");
			game.press(Game.POUND);
			game.choose(game.text(184));
			game.waitFor("HelpPanel.show");
			// The regex takes n from "n Copper", which must equal SaveManager.gold once, not a sum
			// over both builds.
			Matcher shown = Pattern.compile("(\\d+) Copper").matcher(game.panel());
			assertTrue(shown.find());
			copper = shown.group(1);
			game.press(Game.POUND);
			game.choose(game.text(build == 0 ? 185 : 184));
		}
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.waitFor("MainMenu.handleMenuCommand");
		assertEquals(copper, game.get("SaveManager", "gold").toString());
	}

	@Test
	public void newAdventureOffersStoredParty() throws Exception {
		Game game = Game.toTitle().newHero();
		String hero = (String) Game.field(game.activeUnit(), "name");
		// The quit does not save, yet entry 220 then lists the hero under title 280, so the party
		// outlives the quit.
		game.quitToTitle();
		game.choose(game.text(220));
		game.waitForMenu();
		assertEquals(game.text(280), game.get("OptionMenu", "title"));
		assertArrayEquals(new String[] { hero, game.text(194), "Cancel" }, game.menu());
		game.choose(hero);
		game.waitFor("HelpPanel.show");
		game.press(Game.POUND);
		game.waitFor("MainMenu.handleMenuCommand");
		assertEquals(hero, Game.field(game.activeUnit(), "name"));
	}

	/**
	 * Picks the title entry with no save present and checks the message, then plays a new hero one
	 * step, saves, quits and picks the entry again. Returns the saved x position.
	 */
	private static int withoutThenWithSave(Game game, int entry, int noSaveText) throws Exception {
		game.choose(game.text(entry));
		game.waitFor("HelpPanel.show");
		assertTrue(game.panel().contains(game.text(noSaveText)));
		game.press(Game.POUND);
		game.newHero();
		game.press('6');
		game.save();
		// x is read after saving, so it is the position the reload must restore.
		int x = game.unitField("posX");
		game.quitToTitle();
		game.choose(game.text(entry));
		return x;
	}

	@Test
	public void loadGameListsSavesAndResumes() throws Exception {
		Game game = Game.toTitle();
		// With no save, entry 219 shows text 283; after saving, it lists the save as
		// Player-savegame.
		int x = withoutThenWithSave(game, 219, 283);
		game.waitForMenu();
		assertEquals(game.text(279), game.get("OptionMenu", "title"));
		assertArrayEquals(new String[] { "Player-savegame", "Cancel" }, game.menu());
		game.choose("Player-savegame");
		game.waitFor("Config.handleMenuCommand");
		assertEquals(x, game.unitField("posX"));
	}

	@Test
	public void continueEarlierVersionSave() throws Exception {
		Game game = Game.toTitle();
		// Entry 221 shows text 12 without a save, and with one it enters the game loop directly.
		int x = withoutThenWithSave(game, 221, 12);
		game.waitFor("MainMenu.handleMenuCommand");
		assertEquals(x, game.unitField("posX"));
	}

	@Test
	public void exitClosesTheMidlet() throws Exception {
		final Game game = Game.toTitle();
		final Thread engine = game.thread();
		game.choose(game.text(222));
		// The engine thread is held from before the exit, because thread() finds nothing once it
		// ends.
		game.waitUntil("the engine ends", new Game.Check() {
			public boolean holds() {
				return !engine.isAlive();
			}
		});
	}
}
