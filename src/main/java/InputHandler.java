/*
 * InputHandler: whether touch input is on. The pointer events themselves go from the canvas to
 * GameController, which turns the coordinates into the game's.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class InputHandler {

	static boolean touchEnabled;

	/**
	 * Turns touch input on where the canvas, on which the game is drawn width by height, gets
	 * pointer events.
	 */
	static void attach(MIDlet m, Canvas c, int width, int height) {
		touchEnabled = c.hasPointerEvents();
	}

	/** Whether touch input is on. */
	static boolean isEnabled() {
		return touchEnabled;
	}
}
