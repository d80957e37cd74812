import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With progress saved, Continue loads the level the record names. */
public class MenuContinueTest {
	@Test
	public void continueLoadsTheSavedLevel() throws Exception {
		GameHarness.boot();
		MathUtil.saveRecord("MC2", new byte[] { 1, 0, 0, 0, 0, 2, 0, 2, 0, 0 });
		GameHarness.bootToMainMenu();
		MenuScreensTest.choose(0); // Continue
		MenuScreensTest.enter(4);
		for (int i = 0; i < 100 && Game.currentState != 17; i++)
			GameHarness.press('5');
		assertEquals(17, Game.currentState);
		assertEquals(2, Game.levelIndex);
	}
}
