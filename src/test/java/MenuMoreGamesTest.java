import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * With more_games_status "on" in the JAD, more games hands more_games_url to the platform, and
 * exit goes through the exit menu (22).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuMoreGamesTest {
	/** The messages of the headless host: it reports each platform request as one. */
	static final Vector messages = new Vector();

	/** Starts the MIDlet as GameHarness does, with a copy of the JAD whose more_games_status is on. */
	static void bootWithMoreGamesOn() throws Exception {
		String jad = new String(Files.readAllBytes(new File("GloftSAN2.jad").toPath()), "UTF-8");
		File on = new File("target/more-games-on.jad");
		FileWriter out = new FileWriter(on);
		out.write(jad.replaceAll("more_games_status: .*", "more_games_status: on"));
		out.close();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text.indexOf("URL") >= 0)
					messages.addElement(text);
			}
		});
		System.setProperty("java.awt.headless", "true");
		System.setProperty("microedition.locale", "en");
		final String[] args = { "--resizableDevice", "240", "400", "--appclassloader", "system", "--rms", "memory",
				"--propertiesjad", on.getPath(), "GloftSAN2" };
		Thread t = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 1000 && GloftSAN2.gameScreen == null; i++)
			Thread.sleep(20);
		MenuScreensTest.enter(3, 600);
		GameHarness.press(GameHarness.KEY_LEFT);
		GameHarness.press(GameHarness.KEY_FIRE);
		GameHarness.press('5');
		MenuScreensTest.enter(6);
	}

	/** Waits for the host to report the platform request of the more-games link. */
	static void expectLinkOpened(int count) throws Exception {
		for (int i = 0; i < 100 && messages.size() < count; i++)
			Thread.sleep(20);
		assertEquals(count, messages.size());
		assertEquals("MIDlet requests that the device handle the following URL: http://localhost/games",
				messages.lastElement());
	}

	@Test
	public void a_moreGamesInTheMainMenuOpensTheLink() throws Exception {
		bootWithMoreGamesOn();
		// the version page, and back; the first tap makes the top-left label a touch region from
		// the next menu
		GameHarness.tap(12, 72);
		MenuScreensTest.enter(15);
		GameHarness.tap(16, 360);
		MenuScreensTest.enter(6);
		GameHarness.tap(223, 50);
		expectLinkOpened(1);
		assertEquals(6, Game.currentState);
		assertEquals(1, MathUtil.loadRecord("MC2")[9]);
	}

	@Test
	public void b_exitMenuOpensTheLinkAndQuits() throws Exception {
		GameHarness.tap(12, 20);
		MenuScreensTest.enter(22);
		GameHarness.tap(181, 325); // more games, the first row
		expectLinkOpened(2);
		GameHarness.tap(16, 360); // back
		MenuScreensTest.enter(6);
		GameHarness.tap(12, 20);
		MenuScreensTest.enter(22);
		GameHarness.tap(144, 325); // exit, the second row: the MIDlet ends
		for (int i = 0; i < 100 && MathUtil.gameThread != null; i++)
			Thread.sleep(20);
		assertNull(MathUtil.gameThread);
	}
}
