import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Touch controls (GameController), played on one game in order: the main menu's rows, then in
 * play the radial pad, the pad held into a dialogue, and the fire icon. The canvas is 240x400
 * portrait and shows the game turned a quarter turn, so game point (gx, gy) is canvas point
 * (240 - gy, gx).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {
	static void down(int gx, int gy) {
		GloftSAN2.gameScreen.pointerPressed(240 - gy, gx);
	}

	static void drag(int gx, int gy) {
		GloftSAN2.gameScreen.pointerDragged(240 - gy, gx);
	}

	static void up(int gx, int gy) {
		GloftSAN2.gameScreen.pointerReleased(240 - gy, gx);
	}

	@Test
	public void a_tapOnMainMenuRowOpensIt() throws Exception {
		GameHarness.bootToMainMenu();
		GameHarness.frames(3);
		// Pressed on row 0 (x 250..400, y 44..74), dragged off the rows and lifted: the selection
		// follows the finger off and nothing opens.
		down(325, 60);
		GameHarness.frames(2);
		assertEquals(0, Game.cursorIndex);
		drag(150, 60);
		GameHarness.frames(2);
		up(150, 60);
		GameHarness.frames(4);
		assertEquals(6, Game.currentState);
		assertEquals(-1, Game.cursorIndex);
		// A plain tap, down then up, on row 0 (PLAY) opens it: the loading screen.
		GameHarness.tap(240 - 60, 325);
		assertTrue(GameHarness.waitState(4, 20));
	}

	@Test
	public void b_radialPadHoldsTheSectorKeyUntilLifted() throws Exception {
		for (int i = 0; i < 300 && !Game.canStart; i++)
			GameHarness.frames(1);
		GameHarness.tap(120, 200); // the loading screen's full-screen button: key 5
		assertTrue(GameHarness.waitState(17, 40));
		// GameController turns the pad on as play starts, then the level's fade keeps it off for
		// 32 frames: the pad is on for good once it is seen on in two frames running.
		for (int i = 0, on = 0; i < 100 && on < 2; i++) {
			GameHarness.frames(1);
			on = GameController.radialActive ? on + 1 : 0;
		}
		Actor player = Game.player;
		// The pad is centred at (77, 170): 13 pixels round the centre press nothing.
		down(82, 175);
		GameHarness.frames(3);
		assertFalse(Game.isKeyDown(0x3fde));
		// Dragged right of the centre: key 6 (right) is held and the player walks right.
		int x = player.x;
		drag(120, 170);
		GameHarness.frames(3);
		assertTrue(Game.isKeyDown(64));
		for (int i = 0; i < 20 && player.x <= x; i++)
			GameHarness.frames(1);
		assertTrue(player.x > x);
		// Dragged below the centre: key 6 goes, key 8 (down) is held.
		drag(77, 215);
		GameHarness.frames(3);
		assertFalse(Game.isKeyDown(64));
		assertTrue(Game.isKeyDown(256));
		// Through the centre and back below it: key 8 goes, then is held again.
		drag(77, 170);
		GameHarness.frames(3);
		assertFalse(Game.isKeyDown(256));
		drag(77, 215);
		GameHarness.frames(3);
		assertTrue(Game.isKeyDown(256));
		// Lifted: no key stays held and the player stops.
		up(77, 215);
		GameHarness.frames(3);
		assertFalse(Game.isKeyDown(0x3fde));
		int y = player.y;
		GameHarness.frames(3);
		assertEquals(y, player.y);
	}

	@Test
	public void c_padKeyHeldIntoADialogueIsLetGoWhenLifted() throws Exception {
		Actor player = Game.player;
		// Held right until level 0's zone dialogue opens at x 148, which turns the radial off.
		down(82, 175);
		GameHarness.frames(2);
		drag(120, 170);
		for (int i = 0; i < 200 && Game.dialog == null; i++)
			GameHarness.frames(1);
		assertTrue(Game.dialog != null);
		GameHarness.frames(3);
		up(120, 170);
		GameHarness.frames(3);
		// Tapped through, the dialogue closes and leaves the key up and the hero where he stood.
		for (int i = 0; i < 10 && Game.levelScript != null; i++)
			GameHarness.tap(240 - 120, 200);
		assertTrue(Game.levelScript == null);
		assertFalse(Game.isKeyDown(0x3fde));
		int x = player.x;
		GameHarness.frames(10);
		assertEquals(x, player.x);
	}

	@Test
	public void d_tapOnTheFireIconCostsAShot() throws Exception {
		for (int i = 0; i < 100 && !GameController.radialActive; i++)
			GameHarness.frames(1);
		int clip = Game.player.stats[9];
		GameHarness.tap(240 - 198, 358); // the fire icon, drawn at (358, 198)
		for (int i = 0; i < 20 && Game.player.stats[9] == clip; i++)
			GameHarness.frames(1);
		assertEquals(clip - 1, Game.player.stats[9]);
	}
}
