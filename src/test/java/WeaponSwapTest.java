import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 2's scope scene (group rule 14 by the low wall), played from a save that has reached
 * level 2: it gives the hero a second weapon (0), empty; once he is out of the scope, the right soft
 * key swaps his two weapons, and the ammo pickup on the way east fills the one he holds.
 */
public class WeaponSwapTest {
	@Test
	public void outOfTheScopeSceneTheRightSoftKeySwapsTheTwoWeapons() throws Exception {
		LevelEndGameTest.startLevel2();
		MovesScopePauseTest.walkIntoScopeScene();
		MovesScopePauseTest.lockOnAndFire(); // out of the scope
		assertEquals(1, Game.player.state);
		assertEquals(2, Game.player.weaponIndex);
		assertEquals(0, Game.player.secondaryWeapon);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(0, Game.player.weaponIndex);
		assertEquals(2, Game.player.secondaryWeapon);
		assertEquals(0, Game.player.stats[10]);
		StoryTest.walk(GameHarness.KEY_DOWN, false, 170);
		StoryTest.walk(GameHarness.KEY_RIGHT, true, 600); // onto the ammo pickup (uid 19)
		GameHarness.press(GameHarness.KEY_FIRE); // takes it, then reloads
		for (int i = 0; i < 60 && Game.player.stats[9] == 0; i++)
			GameHarness.frames(1);
		int clip = Game.player.stats[9];
		assertTrue(clip > 0);
		GameHarness.hold(GameHarness.KEY_FIRE, 2);
		assertEquals(clip - 1, Game.player.stats[9]); // weapon 0 fires
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, Game.player.weaponIndex);
		assertEquals(0, Game.player.secondaryWeapon);
	}
}
