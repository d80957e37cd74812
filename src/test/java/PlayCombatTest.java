import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's close and thrown attacks in normal play, on the levels' data: a melee takedown of
 * level 0's guard, then on level 1 a grenade taken from its pickup and thrown with '*' at the
 * patrolling guard. The second test goes on from where the first left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCombatTest {
	/** Holds a direction key until the hero's x (or y) in pixels reaches target (or 200 frames pass). */
	private static void walk(int key, boolean alongX, int target) throws Exception {
		GloftSAN2.gameScreen.keyPressed(key);
		boolean up = key == GameHarness.KEY_RIGHT || key == GameHarness.KEY_DOWN;
		for (int i = 0; i < 200 && Game.currentState == 17; i++) {
			int at = (alongX ? Game.player.x : Game.player.y) >> 8;
			if (up ? at >= target : at <= target)
				break;
			GameHarness.frames(1);
		}
		GloftSAN2.gameScreen.keyReleased(key);
		GameHarness.frames(2);
	}

	private static Actor actor(int uid) {
		for (int i = 0; i < Game.actorCount; i++)
			if (Game.actors[i].uid == uid)
				return Game.actors[i];
		return null;
	}

	private static void startLevel() throws Exception {
		assertTrue(GameHarness.waitState(4, 100));
		for (int i = 0; i < 40 && Game.currentState != 17; i++)
			GameHarness.press('5');
		assertEquals(17, Game.currentState);
	}

	@Test
	public void a_fireNextToAGuardTakesHimDown() throws Exception {
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(11, 50));
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		startLevel();
		walk(GameHarness.KEY_RIGHT, true, 150); // zone 3's dialogue
		GameHarness.press(GameHarness.SOFT_RIGHT);
		walk(GameHarness.KEY_RIGHT, true, 390); // guard 5 stands at 420
		Actor guard = actor(5);
		int clip = Game.player.stats[9], takedowns = Game.levelStats[3];
		GameHarness.press(GameHarness.KEY_FIRE);
		assertEquals(20, Game.player.state);
		assertEquals(clip, Game.player.stats[9]); // no shot
		assertEquals(takedowns + 1, Game.levelStats[3]);
		GameHarness.frames(5);
		assertEquals(0, guard.stats[9]);
	}

	@Test
	public void b_starThrowsAGrenadeAtATargetInRange() throws Exception {
		walk(GameHarness.KEY_RIGHT, true, 760); // exit zone: level 1
		assertTrue(GameHarness.waitState(21, 200));
		GameHarness.frames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		startLevel();
		for (int i = 0; i < 20 && Game.dialog == null; i++)
			GameHarness.frames(1);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, Game.player.stats[11]);
		walk(GameHarness.KEY_RIGHT, true, 200);
		walk(GameHarness.KEY_DOWN, false, 150);
		GameHarness.press(GameHarness.KEY_FIRE); // takes the grenade pickup
		assertEquals(1, Game.player.stats[11]);
		walk(GameHarness.KEY_RIGHT, true, 290); // guard 4 is within 160
		Actor guard = actor(4);
		assertTrue(Game.player.target3 == guard);
		GameHarness.press('*');
		assertEquals(39, Game.player.state);
		assertEquals(0, Game.player.stats[11]);
		GameHarness.frames(40);
		assertTrue(actor(4) == null); // the blast felled him
	}
}
