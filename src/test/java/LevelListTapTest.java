import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level select's level list (screen 7) starts the level of the row that a tap lands on: the
 * touch rows (GameController.buildLevelSelect, sized by frame 12 of sprites[9]) lie on the drawn rows.
 */
public class LevelListTapTest {
	@Test
	public void tapAtTheCentreOfALevelRowStartsThatLevel() throws Exception {
		GameHarness.boot();
		// Progress as the record store keeps it: level 0 current, levels up to order index 2 open.
		MathUtil.saveRecord("MC2", new byte[] { 1, 0, 0, 0, 0, 0, 0, 2, 0, 0 });
		GameHarness.bootToMainMenu();
		GameHarness.chooseEntry(45); // select level
		MenuScreensTest.enter(7);
		assertEquals(0, Game.selectedGroup); // levels 0 and 1
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.frames(30);
		// drawLevelList draws the group's two rows 250 wide and 90 high from (75, 22); the centre
		// of the second, game point (200, 157), is canvas point (240 - 157, 200)
		GameHarness.tap(240 - 157, 200);
		assertTrue(GameHarness.waitState(4, 50));
		assertEquals(1, Game.levelIndex);
	}
}
