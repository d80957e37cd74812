import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Targeting on level 2, played from a save that has reached it: the nearest guard is chosen
 * automatically, and once the sentry past the low wall is in range too, '#' cycles to it. More
 * guards in range than the scan keeps fill its list and play goes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TargetCycleTest {
	@Test
	public void a_hashCyclesToTheNextTarget() throws Exception {
		LevelEndGameTest.startLevel2();
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 300);
		GameHarness.frames(3);
		assertEquals(8, Game.player.aimTarget.uid); // the guard, the only one in range
		for (int x = 320; x <= 400 && Hud.nearbyCount < 2; x += 20) {
			StoryTest.walk(GameHarness.KEY_RIGHT, true, x);
			GameHarness.frames(3);
		}
		assertEquals(2, Hud.nearbyCount);
		GameHarness.press('#');
		assertEquals(9, Game.player.aimTarget.uid); // the sentry
	}

	@Test
	public void b_nineGuardsInRangeFillTheEightTargetSlots() throws Exception {
		int x = Game.player.x >> 8, y = Game.player.y >> 8;
		for (int i = 0; i < 9; i++) // level records of guards standing before the hero, uids 30 to 38
			Actor.create(1, new short[] { 1, (short) (30 + i), (short) (x + 30 + 15 * i), (short) y, 0, 0, 20, 2,
					(short) (-30 - x - 15 * i), (short) -y, 400, 120, 30, -1, -1, 0, 0, 0, 0, 0, 6, -1, 0, 0, 0, 0, -1, 1 });
		long frame = MathUtil.frameCount;
		GameHarness.frames(10);
		assertTrue(MathUtil.frameCount >= frame + 10);
		assertEquals(Hud.nearbyLimit, Hud.nearbyCount);
	}
}
