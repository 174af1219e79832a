package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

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
		createCharacter(159);
		waitFor("HelpPanel.show");
		press(POUND);
		waitFor("MainMenu.handleMenuCommand");
		return this;
	}

	/**
	 * Character creation from its intro panel: the first variant, the class of that label, its
	 * default name, the unit accepted.
	 */
	void createCharacter(int classText) throws Exception {
		waitFor("HelpPanel.show");
		press(POUND);
		choose(text(189));
		choose(text(classText));
		waitFor("NameEntryScreen.showMenu");
		press(POUND);
		choose(text(184));
		waitFor("HelpPanel.show");
		press(POUND);
		choose(text(184));
	}

	/** Closes the open text panels, at most 9 in a row; returns their texts. */
	String closePanels() throws Exception {
		String panels = "";
		for (int i = 0; i < 9 && "HelpPanel.show".equals(waitingIn()); i++) {
			panels += panel();
			press(POUND);
		}
		return panels;
	}

	/** The key that steps one field in the direction (dx, dy): 1-9 as on the keypad. */
	static char keyToward(int dx, int dy) {
		return "123456789".charAt((Integer.signum(dy) + 1) * 3 + Integer.signum(dx) + 1);
	}

	/** Where the creature stands on the current map, or null. */
	byte[] position(Object creature) throws Exception {
		return (byte[]) invoke(get("MapRenderer", "currentMap"), "findEntityPosition", creature);
	}

	/** The names of the items in an ObjectList of items. */
	static List<String> names(Object list) throws Exception {
		List<String> names = new ArrayList<String>();
		Object[] elements = (Object[]) field(list, "elements");
		for (int i = 0; i < num(field(list, "size")); i++)
			names.add((String) invoke(elements[i], "getName"));
		return names;
	}

	/** The names of the items the active member carries. */
	List<String> carried() throws Exception {
		return names(field(activeUnit(), "inventory"));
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

	/** The host's lcdui Image class, as the MIDlet's loader sees it. */
	Class<?> imageType() throws ClassNotFoundException {
		return Class.forName("javax.microedition.lcdui.Image", true, loader);
	}

	/** The ARGB pixels of the w x h rectangle at (x, y) of an lcdui Image. */
	static int[] pixels(Object image, int x, int y, int w, int h) throws Exception {
		int[] rgb = new int[w * h];
		invoke(image, "getRGB", rgb, 0, w, x, y, w, h);
		return rgb;
	}

	Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object field(Object target, String field) throws Exception {
		return find(target.getClass(), field).get(target);
	}

	/** Sets a field of the object, or a static field when owner is a class. */
	static void set(Object owner, String name, Object value) throws Exception {
		boolean isStatic = owner instanceof Class;
		find(isStatic ? (Class<?>) owner : owner.getClass(), name).set(isStatic ? null : owner, value);
	}

	private static Field find(Class<?> type, String field) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(field);
	}

	/** Calls a method of the object, declared in its class or a superclass. */
	static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
		throw new NoSuchMethodException(method);
	}

	static int num(Object value) {
		return ((Number) value).intValue();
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
