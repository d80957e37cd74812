import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level select (screen 7) starts the level chosen in a later group, through the loading screen
 * (4) and its "press 5" wait, into play (17) with that level's player and actors.
 */
public class LevelSelectTest {
	@Test
	public void levelChosenInSecondGroupLoadsIntoPlay() throws Exception {
		GameHarness.boot();
		// Progress as the record store keeps it: level 0 current, levels up to order index 2 open.
		MathUtil.saveRecord("MC2", new byte[] { 1, 0, 0, 0, 0, 0, 0, 2, 0, 0 });
		GameHarness.bootToMainMenu();
		for (int i = 0; i < 3; i++) // Continue, New game, Select level
			GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		assertTrue(GameHarness.waitState(7, 100));
		GameHarness.press(GameHarness.KEY_RIGHT); // group 1: level 2
		assertEquals(1, Game.selectedGroup);
		GameHarness.press(GameHarness.KEY_FIRE); // opens the group's list
		GameHarness.frames(30);
		GameHarness.press(GameHarness.KEY_FIRE); // confirms its only level, as the list opened
		assertTrue(GameHarness.waitState(4, 50));
		for (int i = 0; i < 300 && !Game.canStart; i++)
			GameHarness.frames(1);
		GameHarness.frames(10);
		assertEquals("waits for the key once loaded", 4, Game.currentState);
		GameHarness.press('5');
		assertTrue(GameHarness.waitState(17, 50));
		assertEquals(2, Game.levelIndex);
		assertNotNull(Game.player);
		assertEquals(40, ((Actor) Game.player).x >> 8); // level 2's start
		int enemies = 0, pickups = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			enemies += Game.actors[i].type == 1 ? 1 : 0;
			pickups += Game.actors[i].type == 15 ? 1 : 0;
		}
		assertEquals(2, enemies);
		assertEquals(5, pickups);
		assertFalse(Game.hudSprites[6] == null);
	}
}
