/*
 * InputHandler: keeps the MIDlet and the canvas the game is played on, and whether touch input
 * is on. The pointer events themselves go from the canvas to GameController, which turns the
 * coordinates into the game's.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class InputHandler {

	static MIDlet midlet;
	static Canvas canvas;
	static boolean touchEnabled;

	/**
	 * Keeps the MIDlet and its canvas, on which the game is drawn width by height, and turns touch
	 * input on where the canvas gets pointer events.
	 */
	static void attach(MIDlet m, Canvas c, int width, int height) {
		midlet = m;
		canvas = c;
		touchEnabled = c.hasPointerEvents();
	}

	/** Whether touch input is on. */
	static boolean isEnabled() {
		return touchEnabled;
	}
}
