import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A start with a record of saved choices and progress in the store ("MC2"): the game reads it back
 * as it starts, then resetting the progress in the options and a new game, which asks first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRecordTest {
	/** Counts the white (text) pixels of a part of the 400x240 screen. */
	static int whitePixels(int x, int y, int w, int h) {
		int[] px = new int[w * h];
		MathUtil.screenImage.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == 0xFFFFFF)
				n++;
		return n;
	}

	@Test
	public void a_startReadsTheSavedChoicesBack() throws Exception {
		GameHarness.boot();
		// header 1, French, normal, hard unlocked, level 2 next, levelOrder position 1 reached,
		// promo seen; read when the logo has been shown
		MathUtil.saveRecord("MC2", new byte[] { 1, 0, 1, 1, 1, 2, 0, 1, 0, 1 });
		GameHarness.bootToMainMenu();
		assertEquals(1, Game.languageIndex);
		assertEquals("Langue", MathUtil.getText(9));
		assertEquals(1, Game.difficulty);
		assertTrue(Game.hardUnlocked);
		assertEquals(2, Game.levelIndex);
		assertEquals(2, Game.reachedLevelCount);
		assertTrue(Game.levelUnlocked[1]);
		assertTrue(Game.promoVisited);
		assertEquals("Continue takes the place of Play", 102, Game.listItems[0]);
	}

	@Test
	public void b_resetProgressAsksThenClearsIt() throws Exception {
		MenuScreensTest.choose(3); // options
		MenuScreensTest.enter(8);
		MenuScreensTest.choose(0); // reset progress
		GameHarness.frames(2);
		assertEquals(96, Game.openPageId);
		GameHarness.press(GameHarness.KEY_RIGHT); // no
		GameHarness.press(GameHarness.KEY_FIRE);
		assertFalse(Game.pageOpen);
		assertTrue(Game.hardUnlocked);
		MenuScreensTest.choose(0);
		GameHarness.press(GameHarness.KEY_LEFT); // yes
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(Game.pageOpen);
		assertEquals(Game.getLabel(97), Game.currentLabel);
		GameHarness.frames(2);
		assertTrue("the message is on screen, left of where the list was", whitePixels(100, 115, 140, 25) > 0);
		assertFalse(Game.hardUnlocked);
		assertEquals(1, Game.reachedLevelCount);
		byte[] record = MathUtil.loadRecord("MC2");
		for (int i = 4; i <= 8; i++)
			assertEquals("byte " + i, 0, record[i]);
		GameHarness.press(GameHarness.KEY_FIRE); // the message closes
		assertFalse(Game.pageOpen);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		MenuScreensTest.enter(6);
	}

	@Test
	public void c_newGameWithProgressAsksFirst() throws Exception {
		MenuScreensTest.choose(1); // new game
		GameHarness.frames(2);
		assertEquals(42, Game.openPageId);
		GameHarness.press(GameHarness.KEY_LEFT);
		GameHarness.press(GameHarness.KEY_FIRE);
		MenuScreensTest.enter(11);
		GameHarness.press(GameHarness.KEY_FIRE); // normal, the difficulty saved
		MenuScreensTest.enter(4);
		for (int i = 0; i < 100 && Game.currentState != 17; i++)
			GameHarness.press('5');
		assertEquals(17, Game.currentState);
		assertEquals(0, Game.levelIndex);
	}
}
