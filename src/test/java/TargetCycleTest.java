import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Targeting on level 2, played from a save that has reached it: the nearest guard is chosen
 * automatically, and once the sentry past the low wall is in range too, '#' cycles to it.
 */
public class TargetCycleTest {
	@Test
	public void hashCyclesToTheNextTarget() throws Exception {
		GameHarness.boot();
		assertTrue(GameHarness.waitState(2, 200));
		byte[] save = new byte[10]; // English, difficulty 1, level 2 to play and reached
		MathUtil.writeByte(save, 0, (byte) 1);
		MathUtil.writeByte(save, 3, (byte) 1);
		MathUtil.writeShort(save, 5, (short) 2);
		MathUtil.writeShort(save, 7, (short) 2);
		MathUtil.saveRecord("MC2", save);
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE); // play
		StoryTest.startLevel();
		GameHarness.frames(5);
		GameHarness.press(GameHarness.SOFT_RIGHT); // skip the start dialogue
		StoryTest.walk(GameHarness.KEY_UP, false, 112); // clear of the pit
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
