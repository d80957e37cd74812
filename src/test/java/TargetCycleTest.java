import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Targeting on level 2, played from a save that has reached it: the nearest guard is chosen
 * automatically, and once the sentry past the low wall is in range too, '#' cycles to it.
 */
public class TargetCycleTest {
	@Test
	public void hashCyclesToTheNextTarget() throws Exception {
		LevelEndGameTest.startLevel2();
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 300);
		GameHarness.frames(3);
		assertEquals(8, Game.player.target3.uid); // the guard, the only one in range
		for (int x = 320; x <= 400 && Hud.nearbyCount < 2; x += 20) {
			StoryTest.walk(GameHarness.KEY_RIGHT, true, x);
			GameHarness.frames(3);
		}
		assertEquals(2, Hud.nearbyCount);
		GameHarness.press('#');
		assertEquals(9, Game.player.target3.uid); // the sentry
	}
}
