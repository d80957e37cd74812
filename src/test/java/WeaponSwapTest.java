import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Level 2's scope scene (group rule 14 by the low wall), played from a save that has reached
 * level 2: it gives the hero a second weapon (0); once he is out of the scope, the right soft key
 * swaps his two weapons.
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
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(2, Game.player.weaponIndex);
		assertEquals(0, Game.player.secondaryWeapon);
	}
}
