/*
 * The more-games page (screen 23): an icon, a line of text and a button, shown until the
 * player confirms or goes back. The page exists while the MIDlet property more_games_status is
 * set; when it is "on", the main menu opens more_games_url instead of this page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PromoScreen {
	/** The text shown under the icon. */
	static String label;
	/** The icon, and the icon while the button is pressed. */
	static Image icon, iconPressed;
	/** The button, and the button while pressed. */
	static Image button, buttonPressed;
	/** Whether the player pressed the button: by a confirm key, or by a tap (PointerTracker). */
	static boolean pressed;

	/**
	 * Sets up the page with its text, already in the player's language, so the language index
	 * (the second argument) is not needed.
	 */
	static void init(String text, int language) {
		label = text;
		pressed = false;
	}

	/** Sets the button image: the pressed one when pressedImage is true, else the normal one. */
	static void setButtonImage(Image img, boolean pressedImage) {
		if (pressedImage)
			buttonPressed = img;
		else
			button = img;
	}

	/** Sets the icon and the icon shown while the button is pressed. */
	static void setImages(Image normal, Image whilePressed) {
		icon = normal;
		iconPressed = whilePressed;
	}

	/**
	 * Reads this frame's pressed keys. Confirm (left soft key, fire or 5) presses the button, which
	 * is shown pressed for one frame; back (right soft key) leaves at once. Returns true to leave.
	 */
	static boolean update(int keys) {
		if (pressed)
			return true;
		if ((keys & 49184) != 0)
			pressed = true;
		return (keys & 65536) != 0;
	}

	/** Draws the page on the 400x240 screen; a missing image is left out. */
	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 400, 240);
		Image img = pressed ? iconPressed : icon;
		if (img != null)
			g.drawImage(img, 200, 70, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getDefaultFont());
		g.drawString(label, 200, 140, Graphics.HCENTER | Graphics.TOP);
		img = pressed ? buttonPressed : button;
		if (img != null)
			g.drawImage(img, 200, 200, Graphics.HCENTER | Graphics.VCENTER);
	}

	/** Whether the page exists: the MIDlet property more_games_status is set. */
	static boolean isEnabled() {
		return MathUtil.midlet.getAppProperty("more_games_status") != null;
	}
}
