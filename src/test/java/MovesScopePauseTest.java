import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Player jobs on the levels' data, on one running game from a save that plays level 1 and has
 * reached level 2: level 1's drop zone, its cover tiles, the leap over the low wall and the vault
 * and climb zones; the pause menu's restart, options and quit; then level 2's scope scene, which
 * ends once the lock-on has worn its target down, and the exit's scope, whose aim fells the sentry.
 * Each test goes on from where the one before it left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovesScopePauseTest {
	/** Bit s set: the player was seen in state s (below 64) by holdUntil or waitUntil. */
	static long seen;

	/** Waits (at most n frames) until the player's state is one of states, noting those seen. */
	static void waitUntil(int n, int... states) throws Exception {
		for (int i = 0; i < n && !seen(0, Game.player.state, states); i++) {
			GameHarness.frames(1);
			seen |= 1L << Game.player.state;
		}
	}

	static boolean seen(long mask, int state, int... states) {
		for (int i = 0; i < states.length; i++)
			if (states[i] == state || (mask & 1L << states[i]) != 0)
				return true;
		return false;
	}

	/** Holds a key (at most n frames) until the player's state is one of states. */
	static void holdUntil(int key, int n, int... states) throws Exception {
		seen = 0;
		GloftSAN2.gameScreen.keyPressed(key);
		waitUntil(n, states);
		GloftSAN2.gameScreen.keyReleased(key);
		GameHarness.frames(2);
	}

	/** On level 2, clear of the pit: walks east into zone 10, the scope scene on target 16. */
	static void walkIntoScopeScene() throws Exception {
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 360);
		StoryTest.walk(GameHarness.KEY_UP, false, 80);
		holdUntil(GameHarness.KEY_RIGHT, 40, 38);
	}

	/** In a scope scene: pans the aim left onto the scene's target until it locks, then fires. */
	static void lockOnAndFire() throws Exception {
		for (int i = 0; i < 30 && Hud.lockTimer < 1; i++)
			GameHarness.hold(GameHarness.KEY_LEFT, 1);
		for (int i = 0; i < 6 && Game.player.state == 38; i++) {
			GameHarness.press(GameHarness.KEY_FIRE);
			for (int j = 0; j < 30 && Game.player.ultimateState > 0; j++)
				GameHarness.frames(1);
		}
	}

	/** On level 2 east of the low wall: walks into exit zone 12, whose scope looks at the sentry. */
	static void walkIntoSentryScope() throws Exception {
		holdUntil(GameHarness.KEY_RIGHT, 60, 38);
		for (int i = 0; i < 30 && Game.getCameraMode() != 7; i++)
			GameHarness.frames(1);
	}

	/**
	 * In the sentry's scope: Fire opens the aim, which pans to within 10 px of the target nearest
	 * the view's centre (the sentry, unless the view was moved) and then sways.
	 */
	static void openTheAim() throws Exception {
		holdUntil(GameHarness.KEY_FIRE, 10, 18);
		for (int i = 0; i < 30 && Game.player.specialState != 0; i++)
			GameHarness.frames(1);
	}

	/** In the aim, as a player would: the arrows steer it onto the sentry's middle; Fire shoots. */
	static void snipeTheSentry() throws Exception {
		int sentryX = Game.findActor(9).x >> 8;
		for (int i = 0; i < 20 && MathUtil.abs(Game.cameraX + 200 - sentryX) > 5; i++) {
			GameHarness.hold(Game.cameraX + 200 > sentryX ? GameHarness.KEY_LEFT : GameHarness.KEY_RIGHT, 1);
			GameHarness.frames(1);
		}
		GameHarness.press(GameHarness.KEY_FIRE);
		for (int i = 0; i < 30 && Game.dialog == null; i++)
			GameHarness.frames(1);
	}

	static void skipStartDialogue() throws Exception {
		for (int i = 0; i < 20 && Game.dialog == null; i++)
			GameHarness.frames(1);
		GameHarness.press(GameHarness.SOFT_RIGHT);
	}

	@Test
	public void a_dropCoverStanceLeapOverTheLowWallAndVault() throws Exception {
		GameHarness.boot();
		assertTrue(GameHarness.waitState(2, 200));
		MathUtil.saveRecord("MC2", new byte[] { 1, 0, 0, 1, 0, 1, 0, 2, 0, 0 });
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE); // play
		StoryTest.startLevel();
		assertEquals(1, Game.levelIndex);
		skipStartDialogue();
		StoryTest.walk(GameHarness.KEY_UP, false, 60);
		// into the drop zone west of the top-left block
		holdUntil(GameHarness.KEY_RIGHT, 40, 30, 29, 25, 12);
		waitUntil(60, 1);
		assertTrue(seen(seen, -1, 30, 29, 25)); // drops, falls past the block's corner, lands, rolls
		assertEquals(1, Game.player.state);
		assertTrue(Game.player.x >> 8 >= 260 && Game.player.y >> 8 >= 80);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 110);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 320); // past the checkpoint at x 300
		StoryTest.walk(GameHarness.KEY_DOWN, false, 150);
		holdUntil(GameHarness.KEY_RIGHT, 20, 4); // onto the '<' cover tile: the crouched stance
		assertEquals(4, Game.player.state);
		assertEquals(350, Game.player.x >> 8);
		holdUntil(GameHarness.KEY_LEFT, 20, 2); // its exit west: steps off
		assertTrue(Game.player.x >> 8 < 340);
		holdUntil(GameHarness.KEY_RIGHT, 20, 4);
		holdUntil(GameHarness.KEY_RIGHT, 40, 8, 2); // east, the low wall: crouch (13), then leap (8)
		waitUntil(40, 1, 2);
		assertTrue(seen(seen, -1, 13, 8));
		assertTrue(Game.player.x >> 8 > 420); // 83 px on, past the wall
		StoryTest.walk(GameHarness.KEY_UP, false, 110); // back west round the wall's top end
		StoryTest.walk(GameHarness.KEY_LEFT, true, 320);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 180);
		holdUntil(GameHarness.KEY_RIGHT, 20, 23, 24, 26); // into the vault zone
		waitUntil(60, 1);
		assertTrue(seen(seen, -1, 23, 24)); // vault, slide into the climb zone on the wall,
		assertTrue(seen(seen, -1, 26, 27, 28)); // climb over, stand
		assertEquals(1, Game.player.state);
		assertTrue(Game.player.x >> 8 > 380); // over the wall
	}

	@Test
	public void b_pauseMenuRestartsFreshSetsOptionsAndQuitsToTheMainMenu() throws Exception {
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitState(12, 20));
		GameHarness.chooseEntry(104); // restart
		assertTrue(Game.pageOpen);
		assertEquals(41, Game.openPageId);
		GameHarness.press(GameHarness.KEY_LEFT); // yes
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(17, 100));
		assertEquals(60, Game.player.x >> 8); // the level's start, not the checkpoint
		boolean checkpoint = false;
		for (int i = 0; i < Game.actorCount; i++)
			checkpoint |= Game.actors[i].type == 105;
		assertTrue(checkpoint);
		skipStartDialogue();
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitState(12, 20));
		GameHarness.chooseEntry(75); // options
		assertTrue(GameHarness.waitState(13, 100));
		GameHarness.chooseEntry(29); // music
		assertTrue(GameHarness.waitState(14, 100));
		GameHarness.press(GameHarness.KEY_DOWN); // off
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(13, 100));
		assertFalse(Game.musicEnabled);
		GameHarness.chooseEntry(76); // version
		assertTrue(GameHarness.waitState(16, 100));
		assertTrue(Game.screenText.startsWith("Version "));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitState(13, 100));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameHarness.waitState(12, 100));
		GameHarness.chooseEntry(80); // exit: asks page 39; no
		assertTrue(Game.pageOpen);
		assertEquals(39, Game.openPageId);
		GameHarness.press(GameHarness.KEY_RIGHT);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertFalse(Game.pageOpen);
		assertEquals(12, Game.currentState);
		GameHarness.chooseEntry(67); // quit to the main menu: asks page 105; yes
		assertEquals(105, Game.openPageId);
		GameHarness.press(GameHarness.KEY_LEFT);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(6, 200));
		assertNull(Game.player);
		assertEquals(0, Game.actorCount);
	}

	@Test
	public void c_scopeSceneEndsOnceTheLockOnWearsItsTargetDown() throws Exception {
		GameHarness.frames(2);
		for (int i = 0; i < 3; i++) // Continue, New game, Select level
			GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(7, 100));
		GameHarness.press(GameHarness.KEY_RIGHT); // group 1: level 2
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.frames(30);
		GameHarness.press(GameHarness.KEY_FIRE);
		StoryTest.startLevel();
		assertEquals(2, Game.levelIndex);
		skipStartDialogue();
		Game.cheatGodMode = true; // god mode: the guard and the sentry fire at the hero on the way east
		StoryTest.walk(GameHarness.KEY_UP, false, 112); // clear of the pit
		walkIntoScopeScene();
		for (int i = 0; i < 60 && Game.getCameraMode() != 7; i++)
			GameHarness.frames(1); // the camera pans to the target, then stays
		assertEquals(38, Game.player.state);
		int camX = Game.cameraX;
		GameHarness.hold(GameHarness.KEY_RIGHT, 2);
		assertTrue(Game.cameraX >= camX + 20);
		Actor target = Game.findActor(16);
		lockOnAndFire();
		assertEquals(0, target.stats[2]);
		assertEquals(1, Game.player.state); // out of the scope
		for (int i = 0; i < 60 && Game.getCameraMode() != 1; i++)
			GameHarness.frames(1);
		assertEquals(1, Game.getCameraMode()); // the camera follows the hero again
		StoryTest.walk(GameHarness.KEY_DOWN, false, 160);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 600);
		GameHarness.frames(10);
		assertTrue(Game.player.x >> 8 >= 600); // no second scope on the way
		assertTrue(Game.cameraX > 200);
	}

	@Test
	public void d_exitScopeOpensTheAimWhoseShotFellsTheSentryAndEndsTheGame() throws Exception {
		walkIntoSentryScope();
		assertEquals(38, Game.player.state);
		assertEquals(-1, Game.player.ultimateState); // no lock-on: Fire opens the aim
		Actor sentry = Game.findActor(9), guard = Game.findActor(8);
		// The guard stands at his patrol's west end, where seeing the hero took him; the view moves
		// west until he is nearer its centre than the sentry.
		assertEquals(380, guard.x >> 8);
		for (int i = 0; i < 20 && Game.cameraX + 200 > 440; i++)
			GameHarness.hold(GameHarness.KEY_LEFT, 1);
		openTheAim();
		assertSame(guard, Game.player.aimTarget); // the aim opens on the guard
		assertEquals(0, Game.player.specialState); // and its pan onto him ends
		snipeTheSentry();
		assertEquals(18, Game.player.state); // the aim
		assertEquals(0, sentry.stats[9]); // felled
		assertNotNull(Game.dialog); // group 18 has started script 2: its line, then the end
		GameHarness.press(StoryTest.KEY_5);
		assertTrue(GameHarness.waitState(19, 50));
	}
}
