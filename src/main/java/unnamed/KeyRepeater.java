package unnamed;

/**
 * The modal key loop every screen runs in. runLoop polls the keys that GameCanvas stores and hands
 * each one to the handler of the given screen until that handler says it is done. A held key is
 * handed on again after delay ms and then every interval ms; a negative delay or interval turns
 * repeating off.
 */
public final class KeyRepeater {
	public short delay;
	public short interval;
	/** A key that repeats like a direction key while extraKeyEnabled is set. */
	public int extraKey = -1;
	public boolean extraKeyEnabled = false;
	/** ms without a key after which the name entry ends the letter that is being cycled. */
	private final int idleTime;

	public KeyRepeater(int delay, int interval, int idleTime) {
		this.delay = (short) delay;
		this.interval = (short) interval;
		this.idleTime = idleTime;
	}

	public final void runLoop(byte screen) throws Exception {
		GameCanvas.setLastPressedKey(-1);
		int held = -1;
		long now = System.currentTimeMillis();
		long pressedAt = now, handedAt = now;
		while (true) {
			now = System.currentTimeMillis();
			int key = GameCanvas.getLastPressedKey();
			if (key != -1) {
				GameCanvas.setLastPressedKey(-1);
				held = key;
				pressedAt = handedAt = now;
			} else if (held != -1 && GameCanvas.getLastReleasedKey() == held && repeats(held)
					&& delay >= 0 && interval >= 0 && now - pressedAt >= delay && now - handedAt >= interval) {
				key = held;
				handedAt = now;
			} else if (screen == 5 && now - handedAt >= idleTime) {
				NameEntryScreen.restart();
				handedAt = now;
			}
			if (key != -1 && handle(screen, key)) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private final boolean repeats(int key) {
		return GameCanvas.isActionKey(key) || key == GameCanvas.UP || key == GameCanvas.DOWN
				|| key == GameCanvas.LEFT || key == GameCanvas.RIGHT || (extraKeyEnabled && key == extraKey);
	}

	private static boolean handle(byte screen, int key) throws Exception {
		switch (screen) {
			case 0:
				return Config.processKey(key);
			case 1:
				return OptionMenu.handleKey(key);
			case 2:
				return HelpPanel.handleKey(key);
			case 3:
				return InventoryScreen.handleKey(key);
			case 4:
				return BoardView.handleKey(key);
			case 5:
				return NameEntryScreen.handleKey(key);
			default:
				return PanelRenderer.handleKey(key);
		}
	}
}
