/*
 * Drawing helper for the main menu's blinking "new" badge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DrawUtil {
	/**
	 * Whether the badge image should be drawn on g: it points at the more-games page, so only
	 * while that page exists. The caller blinks it; the other arguments are not needed to decide
	 * that.
	 */
	static boolean shouldDraw(Graphics g, Image img, int a, int b, int anchor) {
		return PromoScreen.isEnabled();
	}
}
