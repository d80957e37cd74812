import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player's close and thrown attacks in normal play, on the levels' data: a melee takedown of
 * level 0's guard, then on level 1 a grenade taken from its pickup and thrown with '*' at the
 * patrolling guard, and its weapon pickup. Each test goes on from where the one before left the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCombatTest {
	@Test
	public void a_fireNextToAGuardTakesHimDown() throws Exception {
		StoryTest.newGame();
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 150); // zone 3's dialogue
		GameHarness.press(GameHarness.SOFT_RIGHT);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 390); // guard 5 stands at 420
		Actor guard = Game.findActor(5);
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
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 760); // exit zone: level 1
		assertTrue(GameHarness.waitState(21, 200));
		GameHarness.frames(2);
		GameHarness.press(GameHarness.SOFT_LEFT);
		StoryTest.startLevel();
		for (int i = 0; i < 20 && Game.dialog == null; i++)
			GameHarness.frames(1);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, Game.player.stats[11]);
		for (int i = 0; i < 3 && Game.player.stats[11] == 0; i++) { // a guard's shot may push him off it
			StoryTest.walk(Game.player.x >> 8 < 200 ? GameHarness.KEY_RIGHT : GameHarness.KEY_LEFT, true, 200);
			StoryTest.walk(Game.player.y >> 8 < 150 ? GameHarness.KEY_DOWN : GameHarness.KEY_UP, false, 150);
			GameHarness.press(GameHarness.KEY_FIRE); // takes the grenade pickup
		}
		assertEquals(1, Game.player.stats[11]);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 290); // guard 4 is within 160
		Actor guard = Game.findActor(4);
		assertTrue(Game.player.aimTarget == guard);
		GameHarness.press('*');
		assertEquals(39, Game.player.state);
		assertEquals(0, Game.player.stats[11]);
		GameHarness.frames(40);
		assertTrue(Game.findActor(4) == null); // the blast felled him
	}

	@Test
	public void c_weaponPickupArmsTheHero() throws Exception {
		StoryTest.walk(GameHarness.KEY_LEFT, true, 240);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 170);
		assertEquals(2, Game.player.weaponIndex);
		GameHarness.press(GameHarness.KEY_FIRE); // takes the weapon pickup
		for (int i = 0; i < 30 && Game.player.weaponIndex != 1; i++)
			GameHarness.frames(1);
		assertEquals(1, Game.player.weaponIndex);
		assertEquals(2, Game.player.secondaryWeapon);
	}
}
