import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With no progress, the level select starts neither a locked group nor a locked level. */
public class LevelLockTest {
	@Test
	public void lockedLevelsDoNotStart() throws Exception {
		GameHarness.bootToMainMenu();
		for (int i = 0; i < 3; i++) // Play, New game, Select level
			GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(7, 100));
		GameHarness.press(GameHarness.KEY_RIGHT); // group 1 (level 2) is locked
		assertEquals(0, Game.selectedGroup);
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.KEY_DOWN); // level 1 is locked
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(4, 50));
		assertEquals(0, Game.levelIndex);
		for (int i = 0; i < 300 && !Game.canStart; i++)
			GameHarness.frames(1);
		GameHarness.press('5');
		assertTrue(GameHarness.waitState(17, 50));
		assertEquals(60, ((Actor) Game.player).x >> 8); // level 0's start
	}
}
