/**
 * PointerTracker: sees every pointer event first, in raw (unturned) screen coordinates, before
 * GameController turns it into game space. It tracks whether the device's pointer is in use, which
 * decides whether the main menu offers its top-left promo label (0,0,100,35) as a touch region.
 */
final class PointerTracker {
	/** Set by the first pointer event of the run: the screen is being touched. */
	static boolean touched;

	static void onDown(int screenX, int screenY) {
		touched = true;
	}

	static void onDrag(int screenX, int screenY) {
		touched = true;
	}

	/** A finger lifted anywhere presses the more-games page's button, which has no touch target. */
	static void onUp(int screenX, int screenY) {
		touched = true;
		PromoScreen.pressed = true;
	}

	/**
	 * The top-left region exists once the pointer is in use and while the promo label is drawn
	 * there.
	 */
	static boolean hasTopRegion() {
		return touched && PromoScreen.isEnabled();
	}
}
