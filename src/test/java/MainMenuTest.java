import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Start the game and reach the main menu (screen 6), then move its cursor. */
public class MainMenuTest {
	@Test
	public void bootReachesMainMenuAndCursorMoves() throws Exception {
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		int first = Game.cursorIndex;
		GameHarness.press(GameHarness.KEY_DOWN);
		assertEquals(first + 1, Game.cursorIndex);
	}
}
