import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A first start on a device whose locale matches no language, with a record of a bad header in
 * the store: the record is rebuilt, the language list opens, then the sound question in the
 * chosen language, the main menu and Play.
 */
public class MenuFirstStartTest {
	@Test
	public void badRecordAndUnknownLocaleOpenTheLanguageList() throws Exception {
		GameHarness.boot();
		// both are read when the logo has been shown, four seconds after the start
		System.clearProperty("microedition.locale");
		MathUtil.saveRecord("MC2", new byte[] { 0, 1, 3, 2, 1, 2, 0, 2, 0, 1 });
		MenuScreensTest.enter(9, 600);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, MathUtil.loadRecord("MC2"));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals("no way back from the first choice", 9, Game.currentState);
		MenuScreensTest.choose(2); // Deutsch
		MenuScreensTest.enter(3);
		assertEquals(2, MathUtil.loadRecord("MC2")[2]);
		assertEquals("Ton einschalten?", Game.currentLabel);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue("page 28 cannot be cancelled", Game.pageOpen);
		GameHarness.press(GameHarness.KEY_RIGHT); // no
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.frames(2);
		assertFalse(Game.musicEnabled || Game.soundEnabled);
		GameHarness.press('5');
		MenuScreensTest.enter(6);
		MenuScreensTest.choose(0); // Play: no progress yet
		MenuScreensTest.enter(4);
		for (int i = 0; i < 100 && Game.currentState != 17; i++)
			GameHarness.press('5');
		assertEquals(17, Game.currentState);
		assertEquals(0, Game.levelIndex);
	}
}
