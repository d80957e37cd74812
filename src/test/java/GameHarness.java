import org.microemu.app.Headless;

/**
 * Boots the real MIDlet once per test run in MicroEmulator's headless host and drives it as a
 * player would: keys through Game's keyPressed/keyReleased, taps through pointerPressed and
 * pointerReleased, waiting game frames between them.
 */
final class GameHarness {
	static final int KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4, KEY_FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean booted;

	/** Starts GloftSAN2 in the headless emulator (first call only) and waits for the game object. */
	static synchronized Game boot() throws Exception {
		if (!booted) {
			booted = true;
			System.setProperty("java.awt.headless", "true");
			System.setProperty("microedition.locale", "en");
			final String[] args = { "--resizableDevice", "240", "400", "--appclassloader", "system",
					"--rms", "memory", "--propertiesjad", "GloftSAN2.jad", "GloftSAN2" };
			Thread t = new Thread() {
				public void run() {
					Headless.main(args);
				}
			};
			t.setDaemon(true);
			t.start();
		}
		long end = System.currentTimeMillis() + 20000;
		while (GloftSAN2.gameScreen == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		if (GloftSAN2.gameScreen == null)
			throw new IllegalStateException("the MIDlet did not start");
		return GloftSAN2.gameScreen;
	}

	/** Boots the game and answers the sound question, leaving the main menu (screen 6) on show. */
	static Game bootToMainMenu() throws Exception {
		Game game = boot();
		if (!waitState(3, 600))
			throw new IllegalStateException("no sound question, screen " + Game.currentState);
		frames(2); // the page lays out its touch targets (and clears its cursor) on its first frame
		press(KEY_LEFT);
		press(KEY_FIRE);
		press('5');
		// A 5 that lands while the page still takes the answer is let go unread (seen once in CI).
		for (int i = 0; i < 2 && !waitState(6, 40) && Game.currentState == 3; i++)
			press('5');
		if (!waitState(6, 100))
			throw new IllegalStateException("no main menu, screen " + Game.currentState);
		return game;
	}

	/** Waits until the game has run n more frames. */
	static void frames(int n) throws InterruptedException {
		long target = MathUtil.frameCount + n;
		long end = System.currentTimeMillis() + 20000 + n * 200L;
		while (MathUtil.frameCount < target && System.currentTimeMillis() < end)
			Thread.sleep(5);
	}

	/** Waits (at most the given number of frames) until the game shows the screen. */
	static boolean waitState(int state, int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames && Game.currentState != state; i++)
			frames(1);
		return Game.currentState == state;
	}

	/** Presses and releases a key, with frames in between so the game sees both. */
	static void press(int keyCode) throws InterruptedException {
		GloftSAN2.gameScreen.keyPressed(keyCode);
		frames(2);
		GloftSAN2.gameScreen.keyReleased(keyCode);
		frames(2);
	}

	/** Taps the portrait screen at raw canvas coordinates. */
	static void tap(int x, int y) throws InterruptedException {
		GloftSAN2.gameScreen.pointerPressed(x, y);
		frames(2);
		GloftSAN2.gameScreen.pointerReleased(x, y);
		frames(2);
	}

	/** Holds a key down for n frames, then lets it go. */
	static void hold(int keyCode, int n) throws InterruptedException {
		GloftSAN2.gameScreen.keyPressed(keyCode);
		frames(n);
		GloftSAN2.gameScreen.keyReleased(keyCode);
		frames(2);
	}

	/** Moves the cursor of the list on show to the entry with text id, then confirms. */
	static void chooseEntry(int id) throws InterruptedException {
		for (int i = 0; i < 8 && (Game.cursorIndex < 0 || (Game.listItems[Game.cursorIndex] & 0xfffffff) != id); i++)
			press(KEY_DOWN);
		press(KEY_FIRE);
		frames(2);
	}
}
