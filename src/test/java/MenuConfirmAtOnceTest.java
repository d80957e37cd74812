import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The touch layouts leave a list's cursor at -1 so that no row shows; a key confirm before any
 * arrow key takes the first row instead of reading entry -1 (the game thread prints what it
 * catches to System.err).
 */
public class MenuConfirmAtOnceTest {
	static void confirmAtOnce(int key) throws Exception {
		GameHarness.frames(2);
		assertEquals(-1, Game.cursorIndex);
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			GameHarness.press(key);
		} finally {
			System.setErr(old);
		}
		assertFalse(err.toString(), err.toString().contains("Exception"));
	}

	@Test
	public void mainMenuAndPauseMenuTakeTheFirstRowOnAConfirmAtOnce() throws Exception {
		GameHarness.bootToMainMenu();
		confirmAtOnce(GameHarness.KEY_FIRE);
		StoryTest.startLevel(); // play, the main menu's first row
		MovesScopePauseTest.skipStartDialogue();
		GameHarness.press(GameHarness.SOFT_LEFT);
		assertTrue(GameHarness.waitState(12, 20));
		confirmAtOnce('5'); // the pause menu's first row hands its link to the platform
		assertEquals(12, Game.currentState);
	}
}
