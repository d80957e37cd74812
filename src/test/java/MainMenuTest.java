import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start the game and reach the main menu (screen 6), then move its cursor. */
public class MainMenuTest {
	@Test
	public void bootReachesMainMenuAndCursorMoves() throws Exception {
		GameHarness.boot();
		assertTrue("sound question", GameHarness.waitState(3, 600));
		GameHarness.press(GameHarness.KEY_LEFT);
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.press('5');
		assertTrue("main menu", GameHarness.waitState(6, 100));
		GameHarness.press(GameHarness.KEY_DOWN);
		int first = Game.cursorIndex;
		GameHarness.press(GameHarness.KEY_DOWN);
		assertEquals(first + 1, Game.cursorIndex);
	}
}
