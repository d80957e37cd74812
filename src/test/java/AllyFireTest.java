import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 0's ally at its post: the right soft key in the ally zone sends it there, pressed again
 * it opens fire on the guard, and once the guard is on screen its shots fell him.
 */
public class AllyFireTest {
	@Test
	public void allySentToItsPostFellsTheGuard() throws Exception {
		ActorsTest.startLevel0();
		AiController ally = Game.ally;
		Target post = Actor.waypointById(52);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		for (int i = 0; i < 200 && (Game.distance(ally.x, ally.y, post.x, post.y) >= 10 || ally.state != 0); i++)
			GameHarness.frames(1);
		assertTrue("the ally reached its post", Game.distance(ally.x, ally.y, post.x, post.y) < 10);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		Actor guard = Game.findActor(5);
		assertTrue(ally.isAttacking);
		assertEquals(guard, ally.targetActor);
		int clip = Game.player.stats[9];
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 150); // zone 3's dialogue
		GameHarness.press(GameHarness.SOFT_RIGHT);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 240); // the guard comes on screen
		for (int i = 0; i < 300 && guard.stats[9] > 0; i++)
			GameHarness.frames(1);
		assertEquals(0, guard.stats[9]);
		assertEquals("the player did not fire", clip, Game.player.stats[9]);
	}
}
