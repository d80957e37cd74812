import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 and level 1 played in turn from a new game: the zone dialogue of level 0 with its hint
 * and the ally's speech, its exit, the results and the next level, level 1's start dialogue
 * skipped, and a retry from its checkpoint.
 * Each test goes on from where the one before it left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static final int KEY_5 = '5';

	/** Holds a direction key until the player's x (or y) in pixels passes target or a dialogue opens. */
	static void walk(int key, boolean alongX, int target) throws Exception {
		GloftSAN2.gameScreen.keyPressed(key);
		boolean up = key == GameHarness.KEY_RIGHT || key == GameHarness.KEY_DOWN;
		for (int i = 0; i < 200 && Game.currentState == 17 && Game.dialog == null; i++) {
			int at = (alongX ? Game.player.x : Game.player.y) >> 8;
			if (up ? at >= target : at <= target)
				break;
			GameHarness.frames(1);
		}
		GloftSAN2.gameScreen.keyReleased(key);
		GameHarness.frames(2);
	}

	/** Presses 5 on the loading screen until the level is on show. */
	static void startLevel() throws Exception {
		assertTrue(GameHarness.waitState(4, 100));
		for (int i = 0; i < 40 && Game.currentState != 17; i++)
			GameHarness.press(KEY_5);
		assertEquals(17, Game.currentState);
	}

	/** From the main menu: New game on difficulty 1, into level 0. */
	static void newGame() throws Exception {
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE); // new game
		assertTrue(GameHarness.waitState(11, 50));
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE); // difficulty 1
		startLevel();
	}

	@Test
	public void a_zoneDialogueOpensAndGoesLineByLine() throws Exception {
		newGame();
		assertEquals(0, Game.levelIndex);
		walk(GameHarness.KEY_RIGHT, true, 150); // into zone 3, which starts script 1
		Effect box = Game.dialog;
		assertNotNull(box);
		assertTrue(Game.levelScript.locked);
		GameHarness.press(KEY_5);
		GameHarness.press(KEY_5);
		assertTrue(Game.dialog == box && box.initialized); // lines 0 and 1 gone, line 2 shows
		GameHarness.press(KEY_5);
		assertNull(Game.dialog);
		GameHarness.frames(2);
		assertNull(Game.levelScript);
		assertEquals(Game.getLabel(249), Game.message); // the script's last box: a hint
		walk(GameHarness.KEY_RIGHT, true, 210); // into zone 9: script 3, the ally's speech bubble
		GameHarness.frames(2);
		assertEquals(Game.messages[3], Game.ally.speech);
	}

	@Test
	public void b_exitEndsTheLevelThenResultsLeadToTheNextLevel() throws Exception {
		walk(GameHarness.KEY_RIGHT, true, 760); // exit zone 6: script 2 ends the level
		assertTrue(GameHarness.waitState(19, 100));
		byte[] record = MathUtil.loadRecord("MC2");
		assertEquals(1, MathUtil.readShort(record, 5)); // the next level is the one to play
		assertTrue(GameHarness.waitState(21, 100));
		GameHarness.frames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		startLevel();
		assertEquals(1, Game.levelIndex);
		assertTrue(Game.levelUnlocked[1]);
		int players = 0;
		for (int i = 0; i < Game.actorCount; i++)
			if (Game.actors[i].type == 0)
				players++;
		assertEquals(1, players); // level 0's actors are gone
	}

	@Test
	public void c_rightSoftKeySkipsTheStartDialogue() throws Exception {
		for (int i = 0; i < 20 && Game.dialog == null; i++)
			GameHarness.frames(1);
		assertNotNull(Game.dialog);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertNull(Game.dialog);
		GameHarness.frames(2);
		assertNull(Game.levelScript);
		assertFalse(Game.paused); // the player can be hurt again
	}

	@Test
	public void d_retryAfterADeathRestartsFromTheCheckpoint() throws Exception {
		walk(GameHarness.KEY_RIGHT, true, 330); // past checkpoint zone 3 at x 300
		int savedX = Game.player.x >> 8;
		walk(GameHarness.KEY_UP, false, 60); // into the pit
		assertTrue(GameHarness.waitState(20, 150));
		GameHarness.frames(5);
		GameHarness.press(KEY_5);
		assertEquals(17, Game.currentState);
		assertTrue(Game.player.x >> 8 >= 290 && Game.player.x >> 8 <= savedX);
		assertEquals(1, Game.levelStats[2]); // one retry
		for (int i = 0; i < Game.actorCount; i++)
			assertTrue(Game.actors[i].type != 105); // the checkpoint is passed
	}
}
