package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless runner (default MIDlet class loader, record
 * stores in memory) and drives it with key presses, as a player would. The game's classes live in
 * the emulator's MIDlet class loader, so their state is read by reflection.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = '*', POUND = '#';

	private static Thread running;
	private final ClassLoader loader;

	private Game(ClassLoader loader) {
		this.loader = loader;
	}

	/**
	 * Starts the MIDlet and waits until the title menu asks for the music setting. A start is tried
	 * again when the emulator is still tearing down a MIDlet that ended itself.
	 */
	@SuppressWarnings("deprecation")
	static Game boot() throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (running != null) {
			// A stopped engine ends its MIDlet, which must be over before the next one starts.
			running.stop();
			running.join(10000);
		}
		for (int attempt = 0; attempt < 3; attempt++) {
			Object before = MIDletBridge.getCurrentMIDlet();
			Headless.main(new String[] { "--quiet", "--appclasspath", new File("target/classes").getAbsolutePath(),
					"cyroVio.ChiStoMidlet" });
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				Object midlet = MIDletBridge.getCurrentMIDlet();
				if (midlet != null && midlet != before) {
					Game game = new Game(midlet.getClass().getClassLoader());
					running = game.thread();
					if (running != null) {
						game.waitForMenu();
						return game;
					}
				}
				Thread.sleep(50);
			}
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Boots and answers the music question with "off", ending at the title menu. */
	static Game toTitle() throws Exception {
		Game game = boot();
		game.choose(game.text(6));
		game.waitForMenu();
		return game;
	}

	/**
	 * From the title menu: a new adventure with a new hero of the first class on offer, with its
	 * default name, ending in the game loop on the start map.
	 */
	Game newHero() throws Exception {
		choose(text(220));
		waitFor("HelpPanel.show");
		press(POUND);
		choose(text(189));
		choose(text(159));
		waitFor("NameEntryScreen.showMenu");
		press(POUND);
		choose(text(184));
		waitFor("HelpPanel.show");
		press(POUND);
		choose(text(184));
		waitFor("HelpPanel.show");
		press(POUND);
		waitFor("MainMenu.handleMenuCommand");
		return this;
	}

	/** Opens the in-game menu with '#' and picks the entry. */
	void gameMenu(String entry) throws Exception {
		press(POUND);
		choose(entry);
	}

	/** Saves through "Game..." and the save entry (text 36), back in the game loop. */
	void save() throws Exception {
		gameMenu("Game...");
		choose(text(36));
		waitFor("HelpPanel.show");
		assertTrue(panel().contains(text(25)));
		press(POUND);
	}

	/** Quits through "Game..." (text 37) without saving, back at the title menu. */
	void quitToTitle() throws Exception {
		gameMenu("Game...");
		choose(text(37));
		waitForMenu();
		if (text(7).equals(get("OptionMenu", "title")))
			choose(text(6));
		waitUntil("title menu", new Check() {
			public boolean holds() throws Exception {
				return "OptionMenu.show".equals(waitingIn()) && text(217).equals(get("OptionMenu", "title"));
			}
		});
	}

	/** All text of the open text panel, title and rows. */
	String panel() throws Exception {
		Object rows = get("HelpPanel", "text");
		StringBuilder all = new StringBuilder((String) field(rows, "name"));
		for (String[] row : (String[][]) rows.getClass().getMethod("getRows").invoke(rows))
			for (String cell : row)
				all.append('|').append(cell);
		return all.toString();
	}

	Object activeUnit() throws Exception {
		return call("SaveManager", "getActiveUnit");
	}

	int unitField(String field) throws Exception {
		return ((Number) field(activeUnit(), field)).intValue();
	}

	/** Presses and releases a key, then waits until the game has handled it and waits for the next. */
	void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(10);
		display.keyReleased(key);
		waitUntil("key handled", new Check() {
			public boolean holds() throws Exception {
				return idle() && idle();
			}
		});
	}

	/** True when the engine sleeps in a key loop with no key pending. */
	boolean idle() throws Exception {
		Thread.sleep(40);
		Thread engine = thread();
		if (engine == null)
			return true;
		StackTraceElement[] stack = engine.getStackTrace();
		return stack.length > 1 && stack[1].getMethodName().equals("runLoop")
				&& ((Integer) call("GameCanvas", "getLastPressedKey")).intValue() == -1;
	}

	void typeKeys(String digits) throws Exception {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName("unnamed." + name, true, loader);
	}

	Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object field(Object target, String field) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(field);
	}

	Object call(String cls, String method, Object... args) throws Exception {
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	String text(int index) throws Exception {
		return (String) call("Config", "loadString", index);
	}

	/** The game's own thread: the engine, a Thread of the MIDlet's class loader. */
	Thread thread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getClassLoader() == loader)
				return t;
		return null;
	}

	/** The method that runs the key loop the game waits in now, e.g. "OptionMenu.show". */
	String waitingIn() {
		Thread t = thread();
		if (t != null) {
			StackTraceElement[] stack = t.getStackTrace();
			for (int i = 0; i + 1 < stack.length; i++) {
				if (stack[i].getClassName().equals("unnamed.KeyRepeater") && stack[i].getMethodName().equals("runLoop")) {
					StackTraceElement caller = stack[i + 1];
					return caller.getClassName().substring("unnamed.".length()) + "." + caller.getMethodName();
				}
			}
		}
		return null;
	}

	void waitUntil(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (check.holds())
				return;
			Thread.sleep(50);
		}
		StringBuilder stack = new StringBuilder();
		Thread t = thread();
		if (t != null)
			for (StackTraceElement e : t.getStackTrace())
				stack.append("\n  ").append(e);
		fail("timed out waiting for " + what + "; game waits in " + waitingIn() + stack);
	}

	void waitFor(final String loop) throws Exception {
		waitUntil(loop, new Check() {
			public boolean holds() {
				return loop.equals(waitingIn());
			}
		});
	}

	void waitForMenu() throws Exception {
		waitFor("OptionMenu.show");
	}

	String[] menu() throws Exception {
		return (String[]) get("OptionMenu", "options");
	}

	/** Moves the cursor of the open option menu to the entry and confirms it. */
	void choose(String entry) throws Exception {
		waitForMenu();
		String[] options = menu();
		int index = -1;
		for (int i = 0; i < options.length; i++)
			if (options[i].equals(entry))
				index = i;
		assertTrue("no menu entry " + entry, index >= 0);
		while (((Integer) get("OptionMenu", "selected")).intValue() != index)
			press(DOWN);
		press(FIRE);
		waitUntil("menu closed", new Check() {
			public boolean holds() throws Exception {
				return !"OptionMenu.show".equals(waitingIn()) || menu() != options;
			}
		});
	}

	interface Check {
		boolean holds() throws Exception;
	}
}
