import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play (screen 17) on level 0, reached as a player does: main menu, New game, difficulty,
 * loading, '5'. The tests run in name order on one running game, each going on from where the
 * previous one left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/** Fires an enemy's shot (kind 1) at the hero from 100 px to his right, as a guard does. */
	private static void enemyShot() throws InterruptedException {
		int x = Game.player.x + (100 << 8), y = Game.player.y - (30 << 8);
		Game.spawnMissile(1, MathUtil.angleOf(Game.player.x - x, Game.player.y - y - 6400), x, y, 0, x, y, 0);
		GameHarness.frames(6);
	}

	/** Shoots the hero until he dies; true once the retry screen (20) is up. */
	private static boolean die() throws InterruptedException {
		for (int i = 0; i < 40 && Game.player.state != 19; i++)
			enemyShot();
		boolean retry = GameHarness.waitState(20, 200);
		GameHarness.frames(5);
		return retry;
	}

	@Test
	public void a_newGameReachesPlayAndTheHeroWalks() throws Exception {
		StoryTest.newGame();
		GameHarness.frames(5);
		int x = Game.player.x, y = Game.player.y;
		GameHarness.hold(GameHarness.KEY_UP, 5);
		assertTrue(Game.player.y < y);
		GameHarness.hold(GameHarness.KEY_RIGHT, 2);
		assertTrue(Game.player.x > x);
	}

	@Test
	public void ab_cameraFocusOnTheHeroByTheMapsEdgeEnds() throws Exception {
		// The hero stands 60 px from the left edge, so the view stops short of centring him.
		Game.focusCamera(Game.player, 0);
		assertEquals(8, Game.cameraMode);
		GameHarness.frames(5);
		assertEquals(1, Game.cameraMode);
		assertEquals(0, Game.cameraX);
	}

	@Test
	public void b_heldFireShootsAndCostsAmmo() throws Exception {
		int clip = Game.player.stats[9];
		GameHarness.hold(GameHarness.KEY_FIRE, 2);
		assertTrue(Game.missileCount > 0);
		assertEquals(clip - Hud.weaponStats[Game.player.weaponIndex * 7 + 3], Game.player.stats[9]);
	}

	@Test
	public void c_leftSoftKeyOrAnInterruptionPausesAndResumeGoesBack() throws Exception {
		GameHarness.frames(20);
		int x = Game.player.x;
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(12, Game.currentState);
		GameHarness.chooseEntry(103); // resume
		assertTrue(GameHarness.waitState(17, 100));
		assertEquals(x, Game.player.x);
		GloftSAN2.gameScreen.hideNotify();
		GameHarness.frames(2);
		GloftSAN2.gameScreen.showNotify();
		assertTrue(GameHarness.waitState(12, 20));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitState(17, 100));
	}

	@Test
	public void d_aShotCostsHealthThatComesBackAfterAPause() throws Exception {
		GameHarness.frames(10);
		int full = Game.player.stats[2];
		enemyShot();
		assertTrue(Game.player.stats[2] < full);
		GameHarness.frames(50);
		assertEquals(full, Game.player.stats[2]);
	}

	@Test
	public void e_deathOpensTheRetryScreenWhoseConfirmRestartsTheLevel() throws Exception {
		assertTrue(die());
		GameHarness.press('5');
		assertTrue(GameHarness.waitState(17, 100));
		GameHarness.frames(5);
		assertEquals(1, Game.player.state);
		assertEquals(Game.player.stats[1], Game.player.stats[2]);
		assertEquals(60, Game.player.x >> 8);
	}

	@Test
	public void f_backOnTheRetryScreenGoesToTheMainMenu() throws Exception {
		assertTrue(die());
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitState(6, 200));
	}
}
