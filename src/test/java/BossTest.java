import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 2's boss (type 11), started by the zone above the start: it fires kind-5 shots from its
 * emitters, shows its health bar, loses health to the hero's shots and, at none, plays its defeat
 * and is removed. With one home point it keeps to that one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {
	@Test
	public void a_withOneHomePointTheBossKeepsToIt() throws Exception {
		LevelEndGameTest.startLevel2();
		assertFalse(Game.showBar);
		int[][] homePoints = Actor.homePoints;
		Actor.homePoints = new int[][] { homePoints[0] };
		StoryTest.walk(GameHarness.KEY_UP, false, 45);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 100); // into the zone that starts the boss
		Actor boss = Game.findActor(14);
		long frame = MathUtil.frameCount;
		GameHarness.frames(60); // it reaches the point and picks the next one
		assertTrue(MathUtil.frameCount >= frame + 60);
		assertEquals(0, boss.stats[10]);
		assertEquals(homePoints[0][0], boss.screenX);
		Actor.homePoints = homePoints;
	}

	@Test
	public void b_bossFiresAndFallsToThePlayersFire() throws Exception {
		Actor boss = Game.findActor(14);
		assertNotNull(boss);
		assertTrue(boss.isActive());
		boolean fired = false, defeat = false;
		GloftSAN2.gameScreen.keyPressed(GameHarness.KEY_FIRE); // the boss is the target: hold fire
		for (int i = 0; i < 400 && (boss.flags & 0x8000) == 0 && Game.currentState == 17; i++) {
			for (int k = 0; k < Game.actorCount; k++)
				fired |= Game.actors[k].type == 2 && Game.actors[k].stats[0] == 5;
			defeat |= boss.state == 5 || boss.state == 6;
			GameHarness.frames(1);
		}
		GloftSAN2.gameScreen.keyReleased(GameHarness.KEY_FIRE);
		assertTrue(fired);
		assertTrue(Game.showBar);
		assertTrue(defeat);
		assertEquals(0, boss.stats[1]);
		assertTrue((boss.flags & 0x8000) != 0); // removed at the end of its defeat
	}
}
