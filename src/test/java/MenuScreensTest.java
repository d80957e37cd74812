import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's entries, one after the other in one running MIDlet: each test starts and ends on
 * the main menu (6), the last one quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
	static final int DOWN = GameHarness.KEY_DOWN, FIRE = GameHarness.KEY_FIRE;

	/** Moves the list cursor down to row and confirms. */
	static void choose(int row) throws Exception {
		for (int i = 0; i < 10 && Game.cursorIndex != row; i++)
			GameHarness.press(DOWN);
		assertEquals(row, Game.cursorIndex);
		GameHarness.press(FIRE);
	}

	static void enter(int state) throws Exception {
		enter(state, 200);
	}

	static void enter(int state, int maxFrames) throws Exception {
		assertTrue("screen " + state + ", not " + Game.currentState, GameHarness.waitState(state, maxFrames));
		GameHarness.frames(2); // the screen lays out its touch targets on its first frame
	}

	static byte recordByte(int i) throws Exception {
		return MathUtil.loadRecord("MC2")[i];
	}

	@Test
	public void a_soundAnswerYesLoadsTheSoundsAndSwitchesMusicAndEffectsOn() throws Exception {
		GameHarness.bootToMainMenu();
		assertTrue(Game.initOk);
		assertTrue(Game.musicEnabled && Game.soundEnabled);
		// yes plays music track 0, on channel 0; each menu move plays effect 16 on the other channel
		assertEquals(0, Game.lastMusicTrack);
		int channel = Game.sfxChannel;
		GameHarness.press(DOWN);
		assertEquals(1 - channel, Game.sfxChannel);
		GameHarness.press(DOWN);
		assertEquals(channel, Game.sfxChannel);
	}

	@Test
	public void b_optionsSwitchEffectsAndMusicOffAndOn() throws Exception {
		choose(3); // options
		enter(8);
		choose(1); // sound
		enter(10); // the cursor starts on the setting: on
		choose(1); // off
		enter(8);
		assertFalse(Game.soundEnabled);
		int channel = Game.sfxChannel;
		GameHarness.press(DOWN);
		assertEquals("no effect is played", channel, Game.sfxChannel);
		choose(1);
		enter(10);
		choose(0); // on
		enter(8);
		assertTrue(Game.soundEnabled);
		choose(2); // music
		enter(10);
		choose(1); // off
		enter(8);
		assertFalse(Game.musicEnabled);
		assertEquals(-1, Game.currentTrack);
		choose(2);
		enter(10);
		choose(0); // on
		enter(8);
		assertTrue(Game.musicEnabled);
		assertEquals(0, Game.currentTrack);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		enter(6);
	}

	@Test
	public void c_languageChoiceLoadsItsTextsAndIsSaved() throws Exception {
		choose(3);
		enter(8);
		choose(3); // language
		enter(9);
		assertEquals("Language", MathUtil.getText(9));
		choose(2); // Deutsch
		enter(8);
		assertEquals("Sprache", MathUtil.getText(9));
		assertEquals(2, recordByte(2));
		choose(3);
		enter(9);
		choose(0); // back to English
		enter(8);
		assertEquals("Language", MathUtil.getText(9));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		enter(6);
	}

	@Test
	public void d_difficultySkipsLockedHardAndIsSaved() throws Exception {
		choose(3);
		enter(8);
		choose(4); // difficulty
		enter(11);
		GameHarness.press(DOWN);
		assertEquals(1, Game.cursorIndex);
		GameHarness.press(DOWN);
		assertEquals("hard is locked, the cursor wraps past it", 0, Game.cursorIndex);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		enter(8);
		assertEquals(1, Game.difficulty);
		assertEquals(1, recordByte(3));
		GameHarness.press(GameHarness.SOFT_RIGHT);
		enter(6);
	}

	@Test
	public void e_helpShowsItsTextInPages() throws Exception {
		choose(4); // help
		enter(18);
		assertTrue(Game.screenText.startsWith("Move with the arrow keys"));
		assertTrue(Game.textPageCount > 1);
		GameHarness.press(GameHarness.KEY_RIGHT);
		assertEquals(1, Game.textPage);
		GameHarness.press(GameHarness.KEY_LEFT);
		GameHarness.press(GameHarness.KEY_LEFT);
		assertEquals("before the first page it wraps", Game.textPageCount - 1, Game.textPage);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		enter(6);
	}

	@Test
	public void f_versionShowsTheMidletVersion() throws Exception {
		// From here on the tests tap: once a tap has pressed a key, the game stops reading keys.
		GameHarness.tap(12, 72); // the second icon at the bottom left of the landscape screen
		enter(15);
		assertTrue(Game.screenText.startsWith("Version 1.0.0. "));
		GameHarness.tap(16, 360); // the back button at the bottom right
		enter(6);
	}

	@Test
	public void g_moreGamesOpensThePromoPageAndMarksItSeen() throws Exception {
		// more_games_status is set but not "on": the top-left label leads to the promo page
		GameHarness.tap(223, 50);
		enter(23);
		assertEquals(1, recordByte(9));
		GameHarness.tap(120, 200); // the page's button
		enter(6);
	}

	@Test
	public void h_exitPageChoosesCancelsAndQuits() throws Exception {
		GameHarness.tap(12, 20); // the first icon at the bottom left
		GameHarness.frames(2);
		assertTrue(Game.pageOpen);
		assertEquals(39, Game.openPageId);
		GameHarness.tap(66, 350); // no, at the right: the page closes
		assertFalse(Game.pageOpen);
		assertEquals(6, Game.currentState);
		GameHarness.frames(2);
		GameHarness.tap(12, 20);
		GameHarness.frames(2);
		GameHarness.tap(66, 40); // yes, at the left: the MIDlet ends, and its game loop with it
		for (int i = 0; i < 100 && MathUtil.gameThread != null; i++)
			Thread.sleep(20);
		assertNull(MathUtil.gameThread);
	}
}
