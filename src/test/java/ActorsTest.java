import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The actors of level 0 act on its data: the ally zone round the start, the ammo pickup, the
 * guard that sees the player, shoots, and falls to the player's shots. The tests share one
 * running game and go on from where the one before left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {
	/** Main menu, New game, the difficulty if asked, loading, then '5' into play (screen 17). */
	static void startLevel0() throws Exception {
		GameHarness.bootToMainMenu();
		GameHarness.press(GameHarness.KEY_DOWN);
		GameHarness.press(GameHarness.KEY_FIRE);
		if (GameHarness.waitState(11, 30))
			GameHarness.press(GameHarness.KEY_FIRE);
		for (int i = 0; i < 40 && Game.currentState != 17; i++)
			GameHarness.press('5');
		assertEquals(17, Game.currentState);
		GameHarness.frames(5);
	}

	static int px() {
		return Game.player.x >> 8;
	}

	@Test
	public void a_allyZoneFiresWhileThePlayerStandsInIt() throws Exception {
		startLevel0();
		// type 104, rule 0: the player starts inside the zone, so the ally icon shows
		assertTrue(Game.ally.inAllyZone);
		for (int i = 0; i < 30 && Game.gauge == null; i++)
			GameHarness.frames(1);
		assertEquals(22, Game.gauge.id);
	}

	@Test
	public void b_ammoPickupIsTakenByTouchAndTheActionKey() throws Exception {
		Actor ammo = Game.findActor(2);
		int reserve = Game.player.stats[10];
		// the pickup's box starts 8 px before it, the player's 10 px before the player
		while (px() < 94)
			GameHarness.hold(GameHarness.KEY_RIGHT, 1);
		assertEquals(0, ammo.state);
		GameHarness.press('5');
		for (int i = 0; i < 30 && Game.findActor(2) != null; i++)
			GameHarness.frames(1);
		assertNull(Game.findActor(2));
		assertTrue(Game.player.stats[10] >= reserve + 15 && Game.player.stats[10] <= reserve + 30);
		// the ammo pop-up slot
		assertEquals(9, Game.slotFrame[0]);
	}

	@Test
	public void c_allyZoneLetsGoOnceThePlayerLeavesIt() throws Exception {
		while (px() < 125)
			GameHarness.hold(GameHarness.KEY_RIGHT, 1);
		GameHarness.frames(2);
		assertTrue(px() < 140);
		assertTrue(!Game.ally.inAllyZone);
	}

	@Test
	public void d_guardSeesThePlayerAndShoots() throws Exception {
		// the group zone at x 140 opens the dialogue; each '5' goes on a line
		GameHarness.hold(GameHarness.KEY_RIGHT, 3);
		for (int i = 0; i < 10 && Game.levelScript != null; i++) {
			GameHarness.press('5');
			GameHarness.frames(10);
		}
		assertNull(Game.levelScript);
		while (px() < 300)
			GameHarness.hold(GameHarness.KEY_RIGHT, 1);
		int health = Game.player.stats[2];
		Actor guard = Game.findActor(5);
		boolean shot = false;
		for (int i = 0; i < 60 && !shot; i++) {
			GameHarness.frames(1);
			for (int m = 0; m < Game.missileCount; m++)
				shot |= Game.missiles[m].type == 2 && Game.missiles[m].stats[0] == 1;
		}
		assertTrue("the guard fires", shot);
		assertEquals(Game.player, guard.target);
		for (int i = 0; i < 60 && Game.player.stats[2] >= health; i++)
			GameHarness.frames(1);
		assertTrue("a shot hits the player", Game.player.stats[2] < health);
		// after its eight shots the guard reloads (state 13) and fires again (state 1)
		for (int i = 0; i < 120 && guard.state != 13; i++)
			GameHarness.frames(1);
		assertEquals(13, guard.state);
		for (int i = 0; i < 40 && guard.state == 13; i++)
			GameHarness.frames(1);
		assertEquals(1, guard.state);
	}
	@Test
	public void e_guardFallsToThePlayersShotsAndDropsItsPickup() throws Exception {
		// the player, hit by the guard and after the ammo pickup, holds fire at it
		Actor guard = Game.findActor(5);
		GloftSAN2.gameScreen.keyPressed(GameHarness.KEY_FIRE);
		for (int i = 0; i < 100 && guard.stats[9] > 0; i++)
			GameHarness.frames(1);
		GloftSAN2.gameScreen.keyReleased(GameHarness.KEY_FIRE);
		assertEquals(0, guard.stats[9]);
		for (int i = 0; i < 60 && Game.findActor(5) != null; i++)
			GameHarness.frames(1);
		assertNull(Game.findActor(5));
		// its record drops pickup kind 0 (ammo) where it fell
		Actor drop = null;
		for (int i = 0; i < Game.actorCount; i++)
			if (Game.actors[i].type == 15 && Game.actors[i].uid == -1)
				drop = Game.actors[i];
		assertNotNull(drop);
		assertEquals(0, drop.stats[0]);
		assertEquals(guard.x >> 8, drop.x >> 8);
	}

	@Test
	public void f_allyRestsAtNoHealthAndThePlayerRevivesIt() throws Exception {
		AiController ally = Game.ally;
		// as enemy shots leave it, where it followed the player: 60 px east of him
		ally.x = Game.player.x + (60 << 8);
		ally.y = Game.player.y;
		ally.stats[8] = 0;
		GameHarness.frames(2);
		assertEquals(4, ally.state);
		int rest = ally.restTimer;
		GameHarness.frames(5);
		assertTrue(ally.restTimer < rest && rest <= AiController.restDurations[Game.difficulty] * 1000);
		for (int i = 0; i < 200 && Game.distanceBetween(Game.player, ally) >= 40; i++) {
			int dx = ally.x - Game.player.x, dy = ally.y - Game.player.y;
			if (Math.abs(dx) > Math.abs(dy))
				GameHarness.hold(dx > 0 ? GameHarness.KEY_RIGHT : GameHarness.KEY_LEFT, 1);
			else
				GameHarness.hold(dy > 0 ? GameHarness.KEY_DOWN : GameHarness.KEY_UP, 1);
		}
		GameHarness.press('5');
		assertEquals(0, ally.state);
		assertEquals(ally.stats[17], ally.stats[8]);
	}
}
