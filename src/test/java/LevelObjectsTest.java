import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1's objects and zones on its data: the off-screen arrow and the look limit at the start,
 * then, east of the low wall, the camera zone, the countdown, the prop that breaks under fire, the
 * bomb and the blast. The player walks east under the god-mode cheat, which the blast test turns
 * off. The tests share one running game and go on from where the one before left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
	/** Holds fire for a burst of 20 frames. */
	static void fire() throws Exception {
		GloftSAN2.gameScreen.keyPressed(GameHarness.KEY_FIRE);
		GameHarness.frames(20);
		GloftSAN2.gameScreen.keyReleased(GameHarness.KEY_FIRE);
		GameHarness.frames(3);
	}

	@Test
	public void a_arrowPointsAtTheGuardOffScreen() throws Exception {
		LevelEndGameTest.startFromSave(1);
		Actor arrow = Game.findActor(17);
		assertEquals(0, arrow.state);
		assertTrue(arrow.anim.id >= 37 && arrow.anim.id < 64);
		assertTrue(arrow.screenX > 300); // on the right edge, toward the guard
	}

	@Test
	public void b_lookLimitStartsTheViewAtTheWestWall() throws Exception {
		assertTrue(Game.scrollTarget == Game.findActor(16));
		assertEquals(20, Game.cameraX);
	}

	@Test
	public void c_cameraZoneHoldsTheViewOnTheEastRoom() throws Exception {
		Game.cheatGodMode = true;
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 560);
		assertTrue(Game.cameraLock == Game.findActor(15));
		assertEquals(400, Game.cameraX);
	}

	@Test
	public void d_countdownRunsStartsAfreshOnARestartAndEnds() throws Exception {
		assertTrue(Actor.timeLeft > 0 && Actor.timeLeft < 90000); // zone 13 at x 460 started it
		int left = Actor.timeLeft;
		GameHarness.frames(5);
		assertTrue(Actor.timeLeft < left);
		GameHarness.press(GameHarness.SOFT_LEFT); // pause, restart: a fresh start
		assertTrue(GameHarness.waitState(12, 20));
		GameHarness.chooseEntry(104);
		GameHarness.press(GameHarness.KEY_LEFT); // yes
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(17, 100));
		assertEquals(0, Actor.timeLeft); // no leftover
		MovesScopePauseTest.skipStartDialogue();
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 560);
		assertTrue(Actor.timeLeft > 85000); // zone 13 starts it from its full time
		Actor.timeLeft = 100;
		for (int i = 0; i < 50 && Game.findActor(14) != null; i++)
			GameHarness.frames(1);
		assertNull(Game.findActor(14));
		assertEquals(0, Actor.timeLeft);
	}

	@Test
	public void e_propBreaksUnderFire() throws Exception {
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 588);
		Actor prop = Game.findActor(18);
		for (int i = 0; i < 5 && prop.state != 2; i++)
			fire();
		assertEquals(2, prop.state);
		assertEquals(0, prop.stats[2]);
	}

	@Test
	public void f_shotSetsTheBombOff() throws Exception {
		StoryTest.walk(GameHarness.KEY_DOWN, false, 150);
		for (int i = 0; i < 5 && Game.player.aimTarget != Game.findActor(19); i++)
			GameHarness.press('#');
		for (int i = 0; i < 5 && Game.findActor(19) != null; i++)
			fire();
		assertNull(Game.findActor(19));
	}

	@Test
	public void g_blastOnContactTakes100Health() throws Exception {
		StoryTest.walk(GameHarness.KEY_DOWN, false, 190);
		Game.cheatGodMode = false;
		StoryTest.walk(GameHarness.KEY_LEFT, true, 540);
		assertEquals(0, Game.player.stats[2]);
		assertTrue(GameHarness.waitState(20, 150));
	}
}
