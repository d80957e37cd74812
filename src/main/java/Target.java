/**
 * Target: a level waypoint (a type 102 record, kept in Actor.waypoints) or one node of an actor's
 * path (built by Actor.findPath). x and y are fixed point, 256 units to a pixel.
 */
final class Target {
	int x;
	int y;
	/** Waypoint id, the uid of its record. */
	int id;
	/** Waypoint kind: 5 stops to aim, 6 is a firing pause. */
	int kind;
	/** Id of the next waypoint in the chain; below 0 ends the chain. */
	int nextId;
	/** Order id an ally starts on reaching this waypoint; 0 or less starts none. */
	int mode;
	/** Frames an actor waits on reaching this waypoint. */
	int delay;
	/** Uid of the actor that claimed this waypoint, -1 while it is free. */
	int owner = -1;
	/** Next node of a path; null at its end. */
	Target next;

	Target(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Unlinks every node after this one, the far end first.
	 */
	final void release() {
		if (next != null) {
			next.release();
			next = null;
		}
	}
}
