import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2, played from a save that has reached it: the hero dies in the frame its scope trigger
 * (rule 11) starts, and the death still leads to the retry page.
 */
public class ScopeDeathTest {
	@Test
	public void deathAsTheScopeStartsReachesTheRetryPage() throws Exception {
		LevelEndGameTest.startLevel2();
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 360);
		StoryTest.walk(GameHarness.KEY_UP, false, 80); // trigger 11 (x 250) is on screen
		Game.player.setState(19); // dies, as in the death pit
		Game.findActor(11).activate(); // as zone 10 does
		assertTrue(GameHarness.waitState(20, 150));
	}
}
