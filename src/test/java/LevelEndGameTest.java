import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last level (2) played from a save that has reached it on difficulty 1: the sentry shot from
 * its exit's scope ends the game, the hard mode is unlocked, and the results lead to the
 * end-of-game page, then the promo.
 */
public class LevelEndGameTest {
	/** Plays the level from such a save, its start dialogue skipped. */
	static void startFromSave(int level) throws Exception {
		GameHarness.boot();
		assertTrue(GameHarness.waitState(2, 200));
		// A player's save, stored while the logo shows and read when it ends: English, difficulty
		// 1, the level to play and reached.
		byte[] save = new byte[10];
		MathUtil.writeByte(save, 0, (byte) 1);
		MathUtil.writeByte(save, 3, (byte) 1);
		MathUtil.writeShort(save, 5, (short) level);
		MathUtil.writeShort(save, 7, (short) level);
		MathUtil.saveRecord("MC2", save);
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE); // play
		StoryTest.startLevel();
		GameHarness.frames(5);
		GameHarness.press(GameHarness.SOFT_RIGHT); // skip the start dialogue
		assertEquals(level, Game.levelIndex);
	}

	/** Plays level 2 from a save, the hero clear of the pit, in god mode. */
	static void startLevel2() throws Exception {
		startFromSave(2);
		Game.cheatGodMode = true; // the guard and the sentry fire at the hero on the way east
		StoryTest.walk(GameHarness.KEY_UP, false, 112); // clear of the pit
	}

	@Test
	public void lastLevelLeadsToTheEndOfGamePage() throws Exception {
		startLevel2();
		assertEquals(2, Game.levelIndex);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 360);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 160); // clear of the scope zone
		MovesScopePauseTest.walkIntoSentryScope(); // exit zone 12
		MovesScopePauseTest.openTheAim();
		MovesScopePauseTest.snipeTheSentry(); // his fall starts script 2
		GameHarness.press(StoryTest.KEY_5); // its dialogue line, then END LEVEL
		assertTrue(GameHarness.waitState(19, 50));
		assertEquals(1, MathUtil.readByte(MathUtil.loadRecord("MC2"), 4)); // hard mode unlocked
		assertTrue(GameHarness.waitState(21, 100));
		GameHarness.frames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertEquals(24, Game.currentState);
		assertEquals(2, Game.levelIndex);
		assertEquals(2, MathUtil.readShort(MathUtil.loadRecord("MC2"), 5));
		GameHarness.press(StoryTest.KEY_5);
		assertEquals(23, Game.currentState);
	}
}
