/*
 * Boots the MIDlet only for its class loader and static tables, loads one level through
 * Config.loadLevel, and then parses two map files with the game's own GameMap constructor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The generated game data read back by the game's own readers, check strings included. */
public class GameDataTest {

	@Test
	public void adventureAndMapsReadWithTheirCheckStrings() throws Exception {
		Game game = Game.boot();
		game.call("Config", "loadLevel", "33_36_0_0.png");
		assertTrue(((Number) Game.field(game.get("DataLoader", "tertiaryTable"), "size")).intValue() >= 27);
		assertEquals(4, ((Number) Game.field(game.get("DataLoader", "quinaryTable"), "size")).intValue());
		for (String map : new String[] { "0.0", "0.1" }) {
			ClassLoader loader = game.type("GameMap").getClassLoader();
			DataInputStream in = new DataInputStream(loader.getResourceAsStream(map + ".dat"));
			// The first public constructor is taken, so GameMap must expose one that accepts these
			// four arguments in this order.
			Object gameMap = game.type("GameMap").getConstructors()[0].newInstance(in,
					game.get("DataLoader", "tertiaryTable"), game.get("DataLoader", "quinaryTable"),
					game.type("ElementFactory").newInstance());
			// If read() returns -1, the constructor consumed every byte, so the reader and the
			// file agree on layout.
			assertEquals(-1, in.read());
			assertTrue(((Number) Game.field(gameMap, "width")).intValue() > 4);
			assertEquals(map.equals("0.1"), Game.field(gameMap, "objects") != null); // the crypt's own group
		}
	}
}
