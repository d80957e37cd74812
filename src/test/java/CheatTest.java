import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheats, played on one game in order: a key code on the main menu, then the tap codes. Keys come
 * first, as the game stops reading the device's keys once a touch has pressed one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
	/** Taps game point (gx, gy) on the portrait canvas, which shows the game turned a quarter turn. */
	static void tapGame(int gx, int gy) throws InterruptedException {
		GameHarness.tap(240 - gy, gx);
	}

	@Test
	public void a_keyCodeOnMainMenuShowsItsMessage() throws Exception {
		GameHarness.bootToMainMenu();
		// cheatCodeA is keys 1, 2, 3, 4, pressed a few frames apart as a player does.
		for (int key = '1'; key <= '4'; key++)
			GameHarness.press(key);
		assertTrue(Game.pageOpen);
		assertEquals(Game.getLabel(98), Game.currentLabel);
		GameHarness.press('5');
		assertEquals(false, Game.pageOpen);
	}

	@Test
	public void b_tapCode12345ThenLoseLevelInPlay() throws Exception {
		// The five corner boxes of the main menu are digits 1 to 5; 12345 turns the cheat taps on.
		int[][] digits = { {130, 20}, {230, 20}, {380, 20}, {230, 225}, {380, 225} };
		for (int i = 0; i < 5; i++)
			tapGame(digits[i][0], digits[i][1]);
		assertTrue(GameController.cheatEnabled);
		assertEquals(6, Game.currentState);
		tapGame(325, 60); // PLAY
		assertTrue(GameHarness.waitState(4, 20));
		for (int i = 0; i < 300 && !Game.canStart; i++)
			GameHarness.frames(1);
		tapGame(200, 120);
		assertTrue(GameHarness.waitState(17, 40));
		// In play the third box of the top-left toolbar is cheat 7, "lose level": the retry page.
		tapGame(100, 20);
		assertTrue(GameHarness.waitState(20, 20));
	}
}
