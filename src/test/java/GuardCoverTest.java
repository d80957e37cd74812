import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's cover guard (uid 24, initial state 26), played from a save that has reached level 1:
 * it runs its cover waypoints, waiting at kind-5 waypoint 62 and firing from kind-6 waypoint 63,
 * and when it falls, the inactive pickup its record links (uid 25) shows at its body. The second
 * test goes on from where the first left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardCoverTest {
	@Test
	public void a_guardRunsBetweenItsCoverWaypoints() throws Exception {
		LevelEndGameTest.startFromSave(1);
		Actor guard = Game.findActor(24);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 470); // the guard comes on screen
		for (int i = 0; i < 100 && guard.state != 27; i++)
			GameHarness.frames(1);
		assertEquals(27, guard.state); // waits at waypoint 62
		assertEquals(540, guard.x >> 8);
		for (int i = 0; i < 100 && guard.x >> 8 != 610; i++)
			GameHarness.frames(1);
		assertEquals(150, guard.y >> 8); // at waypoint 63, which fires
		for (int i = 0; i < 20 && guard.state == 26; i++)
			GameHarness.frames(1);
		assertTrue(guard.state != 26 && guard.state != 27);
		assertEquals(62, guard.waypoint.id);
	}

	@Test
	public void b_theLinkedPickupShowsWhereTheGuardFalls() throws Exception {
		Actor guard = Game.findActor(24), pickup = Game.findActor(25);
		assertEquals(32, pickup.flags & 32); // inactive so far
		Game.cheatGodMode = true; // god mode: the east room's guards fire at the player on the way
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 580);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 150);
		GameHarness.press(GameHarness.KEY_FIRE); // close-range takedown
		for (int i = 0; i < 100 && (pickup.flags & 32) != 0; i++)
			GameHarness.frames(1);
		assertEquals(0, guard.stats[9]);
		assertEquals(0, pickup.flags & 48);
		assertEquals(guard.x >> 8, pickup.x >> 8);
	}
}
