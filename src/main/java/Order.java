import javax.microedition.lcdui.Graphics;

/**
 * Order: runs one script of the level. Game.loadScripts splits a level's chunk 1 into scripts
 * (Game.scriptIds[i], Game.scriptData[i][part]); an Order plays one of them as the level
 * script (Game.levelScript), an enemy's or mover's cinematic, or an ally's sequence (Actor.sequence).
 *
 * Data (little-endian; the byte layout is the one loadScripts reads):
 *   script  u16 id, u8 part count, 2 spare bytes, the parts
 *   part    u8 type, u8 modes, s16 actor uid (types 2 and 3 only), u16 box count, the boxes
 *   box     u16 delay, u8 param count, the params (a type byte, then its payload)
 * The parts run side by side. Each runs its boxes in turn: a box runs `delay` frames after the one
 * before it in its part has run and that box's hold is over, so a box with a delay and no params
 * is a plain wait of that many frames. The script is complete once every part has run its last
 * box and been released.
 *
 * Part types:
 *   2, 3    actor part: its params act on the actor with that uid (-1: the owner given to
 *           setOrderId; an unknown uid leaves the actor params without effect)
 *   others  main part: no actor
 *
 * Modes (the byte after the part type, ORed over all parts; on from start() to the script's end):
 *   1  LOCK       locked: Game takes control from the player and freezes the actors; blocked
 *   2  LETTERBOX  black bars slide in (Game.showLetterbox) and out again (Game.hideLetterbox)
 *   4  SKIP       shown: the skip soft key is offered; a skip sets finished
 *   8  CANCEL     cancelable: the right soft key (Game.KEY_SOFT_RIGHT) cancels the script during a
 *                 dialogue, running none of its boxes left
 *  16  WARNING    showWarning: the boss warning is shown
 *
 * Params (payload in order; s16 is a signed 16-bit value, s8 a signed byte):
 *   1            END LEVEL  Game.completeLevel() (the level-complete screen)
 *   2            WAIT ANIM  actor: holds until the actor's animation has finished
 *  11  s16 s16   MOVE       actor: walks from waypoint id (first value) along the chain of nextId
 *                           to its end at speed (second, 1/256 px a frame, 0 or less: 768),
 *                           staying Target.delay frames on each waypoint; holds until the end
 *  21  s16 s16   ANIM       actor: setAnim(anim, count); count -1 loops
 *  32  s8        SCROLL     forceMove = value != 0; amount = value, in px a frame, is added to
 *                           the speed of moving projectiles; it lasts until the next SCROLL or start
 *  34  s16 s16   SAY        actor: Actor.say(line of Game.messages, ticks on show; 0 or less: 100),
 *                           a speech bubble that types itself in
 *  35  s16 s16 s16 DIALOGUE lines first..last, timer in frames a line (0: each line waits for the
 *                           key). Main part: the dialogue box, Game.dialog, over P_SCRIPTS lines.
 *                           Actor part: a speech balloon over the actor, Actor.speechBalloon, over
 *                           text ids (timer 0 types a step every 30 frames). Holds until it closes
 *  36  s16 s16 s16 s16 PAGES text pages first..last on a black screen (Game.updateTextScroll):
 *                           wait as Game.scriptPageWait (0: key, n > 0: n frames, then key, below -1:
 *                           a page a frame), source 0 = Game.messages, others = text ids. The
 *                           closing of the last page closes the script, so put it last
 *  37  s16       HINT       Game.showHint(text id): the hint line at the bottom left
 *  38  s16 s16   CAPTION    paint() shows text id (first) at the bottom for frames (second)
 *  41  s16 s16   FOCUS      Game.focusCamera on the actor with uid (-1: the part's actor, the owner
 *                           in a main part) at speed px a frame (0 or less: 16); holds until the
 *                           camera is there
 *  42  s8        CAMERA     Game.setCameraMode(value); 1 follows the player again
 * A box holds on its last holding param. Other types are passed over by the sizes loadScripts
 * uses; 100 and up take theirs from Game.customParamSizes.
 */
final class Order {
	private static final int LOCK = 1;
	private static final int LETTERBOX = 2;
	private static final int SKIP = 4;
	private static final int CANCEL = 8;
	private static final int WARNING = 16;

	private static final int HOLD_NONE = 0;
	private static final int HOLD_MOVE = 1;
	private static final int HOLD_ANIM = 2;
	private static final int HOLD_TALK = 3;
	private static final int HOLD_PAGES = 4;
	private static final int HOLD_CAMERA = 5;

	/** Set while a WARNING script runs; type 11 actors raise Game.showWarning. */
	static boolean showWarning;
	/** Set while a LOCK script runs; the special attack key is ignored meanwhile. */
	static boolean blocked;

	/** Paused by pause() until the driven actors' animations have finished. */
	boolean suspended;
	/** Set by SCROLL: projectiles move amount more pixels a frame. */
	boolean forceMove;
	int amount;
	/** LOCK: the player has no control while the script runs. */
	boolean locked;
	/** SKIP: the skip soft key is offered. */
	boolean shown;
	/** CANCEL: the right soft key may cancel the script. */
	boolean cancelable;
	/** Set while the script holds on a dialogue or pages, the point at which it can be cancelled. */
	boolean enabled;
	/** A skip: the next update runs the rest of the script at once. */
	boolean finished;

	private byte[][] parts;
	private int partCount;
	private Actor owner;
	/** True until start() runs a loaded script, and again once it ends. */
	private boolean complete = true;
	private int modes;

	private int[] next;
	private int[] left;
	private int[] wait;
	private int[] hold;
	private boolean[] acting;
	private Actor[] actors;
	private Target[] point;
	private int[] pace;
	private int[] dwell;
	private Effect[] talk;
	private boolean[] untimed;
	private int[] lastAnim;
	private int[] lastCount;

	private int captionText;
	private int captionTime;

	/**
	 * Index of the script with this id in Game.scriptIds, or -1 when the level has none.
	 */
	static int findOrderId(int id) {
		for (int i = 0; i < Game.scriptIds.length; i++) {
			if (Game.scriptIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears the state scripts share across the level, for a level reset.
	 */
	static void clearAll() {
		blocked = false;
		showWarning = false;
	}

	final void setOrderId(int index) {
		setOrderId(index, null);
	}

	/**
	 * Loads script index (from findOrderId; below 0 loads none). The owner is the actor that uid -1
	 * stands for.
	 */
	final void setOrderId(int index, Actor owner) {
		this.owner = owner;
		parts = index < 0 ? null : Game.scriptData[index];
		partCount = parts == null ? 0 : parts.length;
		complete = true;
		next = new int[partCount];
		left = new int[partCount];
		wait = new int[partCount];
		hold = new int[partCount];
		acting = new boolean[partCount];
		actors = new Actor[partCount];
		point = new Target[partCount];
		pace = new int[partCount];
		dwell = new int[partCount];
		talk = new Effect[partCount];
		untimed = new boolean[partCount];
		lastAnim = new int[partCount];
		lastCount = new int[partCount];
	}

	/**
	 * Runs the loaded script again from its first boxes and switches its modes on. Without a script
	 * the order is complete at once.
	 */
	final void start() {
		complete = partCount == 0;
		if (complete) {
			return;
		}
		suspended = false;
		finished = false;
		forceMove = false;
		amount = 0;
		enabled = false;
		captionTime = 0;
		modes = 0;
		for (int p = 0; p < partCount; p++) {
			byte[] d = parts[p];
			int boxes = u16(d, d.length - 2);
			next[p] = boxes;
			left[p] = u16(d, boxes - 2);
			wait[p] = left[p] > 0 ? u16(d, boxes) : 0;
			hold[p] = HOLD_NONE;
			acting[p] = d[0] == 2 || d[0] == 3;
			actors[p] = acting[p] && s16(d, 2) != -1 ? Game.findActor(s16(d, 2)) : owner;
			point[p] = null;
			dwell[p] = 0;
			talk[p] = null;
			lastAnim[p] = -1;
			modes |= d[1] & 0xff;
		}
		locked = (modes & LOCK) != 0;
		shown = (modes & SKIP) != 0;
		cancelable = (modes & CANCEL) != 0;
		if (locked) {
			blocked = true;
		}
		if ((modes & WARNING) != 0) {
			showWarning = true;
		}
		if ((modes & LETTERBOX) != 0) {
			Game.showLetterbox();
		}
	}

	/**
	 * One frame of the script. After a skip (finished) it runs everything left in this call.
	 */
	final void update() {
		if (complete) {
			return;
		}
		if (suspended && !finished) {
			// The pause lasts until the interrupting animations are over; then the parts' own
			// animations come back.
			for (int p = 0; p < partCount; p++) {
				Actor a = actors[p];
				if (acting[p] && a != null && a.getAnimId() >= 0 && !a.anim.isFinished()) {
					return;
				}
			}
			suspended = false;
			for (int p = 0; p < partCount; p++) {
				if (acting[p] && actors[p] != null && lastAnim[p] >= 0) {
					actors[p].setAnim(lastAnim[p], lastCount[p]);
				}
			}
		}
		if (captionTime > 0) {
			captionTime--;
		}
		boolean done = true;
		for (int p = 0; p < partCount; p++) {
			if (!runPart(p)) {
				done = false;
			}
		}
		if (done) {
			end();
			return;
		}
		enabled = holding(false);
	}

	final boolean isComplete() {
		return complete;
	}

	final boolean isRunning() {
		return !complete;
	}

	/**
	 * There is no script to run, so a looping owner can drop this order.
	 */
	final boolean isDone() {
		return partCount == 0;
	}

	/**
	 * The script may be paused now: it runs and does not hold on a dialogue.
	 */
	final boolean isReady() {
		return !complete && !suspended && !enabled;
	}

	/**
	 * The script waits for the player: it holds on a dialogue line without a timer, or on pages.
	 */
	final boolean waitsForKey() {
		return holding(true);
	}

	final void pause() {
		suspended = true;
	}

	/**
	 * Stops the script where it is: moving actors stop and its modes are switched off.
	 */
	final void cancel() {
		for (int p = 0; p < partCount; p++) {
			if (acting[p] && actors[p] != null) {
				actors[p].clearPath();
			}
			hold[p] = HOLD_NONE;
		}
		end();
	}

	/**
	 * Closes the dialogue or pages the script has open, then ends it as cancel() does.
	 */
	final void close() {
		for (int p = 0; p < partCount; p++) {
			if (hold[p] == HOLD_TALK) {
				shut(p);
			} else if (hold[p] == HOLD_PAGES) {
				Game.scriptPage = -1;
				Game.scriptLastPage = -1;
				Game.scriptPageWait = -1;
			}
		}
		cancel();
	}

	/**
	 * Draws the caption over the scene.
	 */
	final void paint(Graphics g) {
		if (captionTime > 0) {
			Game.sprites[5].drawString(g, Game.getLabel(captionText), 200, 215, 3);
		}
	}

	private void end() {
		complete = true;
		enabled = false;
		locked = false;
		shown = false;
		captionTime = 0;
		if ((modes & LOCK) != 0) {
			blocked = false;
		}
		if ((modes & WARNING) != 0) {
			showWarning = false;
		}
		if ((modes & LETTERBOX) != 0) {
			Game.hideLetterbox();
		}
		modes = 0;
	}

	/**
	 * Runs the boxes of part p that are due. True once the part has nothing left.
	 */
	private boolean runPart(int p) {
		while (true) {
			if (hold[p] != HOLD_NONE) {
				if (!released(p)) {
					return false;
				}
				hold[p] = HOLD_NONE;
			}
			if (left[p] <= 0) {
				return true;
			}
			if (wait[p] > 0 && !finished) {
				wait[p]--;
				return false;
			}
			byte[] d = parts[p];
			int at = next[p] + 2;
			int count = d[at++];
			for (int i = 0; i < count; i++) {
				int type = d[at++];
				run(p, type, d, at);
				at += paramSize(type);
			}
			next[p] = at;
			left[p]--;
			if (left[p] > 0) {
				wait[p] = u16(d, at);
			}
		}
	}

	private void run(int p, int type, byte[] d, int at) {
		Actor a = acting[p] ? actors[p] : null;
		switch (type) {
		case 1:
			Game.completeLevel();
			break;
		case 2:
			if (a != null) {
				hold[p] = HOLD_ANIM;
			}
			break;
		case 11:
			point[p] = Actor.waypointById(s16(d, at));
			pace[p] = s16(d, at + 2) > 0 ? s16(d, at + 2) : 768;
			dwell[p] = 0;
			if (a != null && point[p] != null) {
				hold[p] = HOLD_MOVE;
			}
			break;
		case 21:
			if (a != null) {
				lastAnim[p] = s16(d, at);
				lastCount[p] = s16(d, at + 2);
				a.setAnim(lastAnim[p], lastCount[p]);
			}
			break;
		case 32:
			amount = d[at];
			forceMove = amount != 0;
			break;
		case 34:
			if (a != null && !finished) {
				a.say(s16(d, at), s16(d, at + 2));
			}
			break;
		case 37:
			if (!finished) {
				Game.showHint(s16(d, at));
			}
			break;
		case 35:
			if (finished || acting[p] && a == null) {
				break;
			}
			Effect e = new Effect();
			if (a != null) {
				e.begin(a, Game.sprites[4], true, s16(d, at), s16(d, at + 2), s16(d, at + 4));
				a.speechBalloon = e;
			} else {
				e.begin(null, Game.sprites[4], false, s16(d, at), s16(d, at + 2), s16(d, at + 4));
				Game.dialog = e;
			}
			talk[p] = e;
			untimed[p] = s16(d, at + 4) <= 0;
			hold[p] = HOLD_TALK;
			enabled = true;
			break;
		case 36:
			if (finished) {
				break;
			}
			Game.scriptPage = s16(d, at);
			Game.scriptLastPage = s16(d, at + 2);
			Game.scriptPageWait = s16(d, at + 4);
			Game.pagesFromLabels = s16(d, at + 6) != 0;
			hold[p] = HOLD_PAGES;
			enabled = true;
			break;
		case 38:
			if (!finished) {
				captionText = s16(d, at);
				captionTime = s16(d, at + 2);
			}
			break;
		case 41:
			if (!finished) {
				Game.focusCamera(s16(d, at) == -1 ? actors[p] : Game.findActor(s16(d, at)), s16(d, at + 2));
				hold[p] = HOLD_CAMERA;
			}
			break;
		case 42:
			Game.setCameraMode(d[at]);
			break;
		default:
			break;
		}
	}

	/**
	 * Whether part p's hold is over. After a skip every hold ends at once: a walk puts its actor
	 * on the last waypoint and an open dialogue is shut.
	 */
	private boolean released(int p) {
		Actor a = actors[p];
		switch (hold[p]) {
		case HOLD_MOVE:
			if (finished) {
				// A chain may loop, so the walk to its end stops after every waypoint once.
				Target t = point[p];
				for (int i = 0; i < Actor.waypointCount && Actor.waypointById(t.nextId) != null; i++) {
					t = Actor.waypointById(t.nextId);
				}
				a.clearPath();
				a.x = t.x;
				a.y = t.y;
				return true;
			}
			if (dwell[p] > 0) {
				if (--dwell[p] > 0) {
					return false;
				}
				point[p] = Actor.waypointById(point[p].nextId);
				return point[p] == null;
			}
			Target t = point[p];
			a.faceToward(t.x, t.y);
			if (!a.reachedPoint(t.x, t.y, pace[p])) {
				return false;
			}
			if (t.delay > 0) {
				dwell[p] = t.delay;
				return false;
			}
			point[p] = Actor.waypointById(t.nextId);
			return point[p] == null;
		case HOLD_ANIM:
			return finished || a == null || a.getAnimId() < 0 || a.anim.isFinished();
		case HOLD_TALK:
			if (finished) {
				shut(p);
				return true;
			}
			if (talk[p].initialized) {
				return false;
			}
			talk[p] = null;
			// Effect's buttons go only once no dialogue box is left open.
			if (Game.dialog == null || !Game.dialog.initialized) {
				Effect.clearButtons();
			}
			return true;
		case HOLD_PAGES:
			if (finished) {
				Game.scriptPage = -1;
				Game.scriptLastPage = -1;
				Game.scriptPageWait = -1;
				return true;
			}
			return Game.scriptPageWait == -1;
		case HOLD_CAMERA:
			return finished || Game.getCameraMode() != 8;
		default:
			return true;
		}
	}

	/**
	 * Shuts part p's dialogue box and takes it off the screen.
	 */
	private void shut(int p) {
		Effect e = talk[p];
		e.reset();
		if (Game.dialog == e) {
			Game.dialog = null;
		}
		if (actors[p] != null && actors[p].speechBalloon == e) {
			actors[p].speechBalloon = null;
		}
		talk[p] = null;
		if (Game.dialog == null || !Game.dialog.initialized) {
			Effect.clearButtons();
		}
	}

	/**
	 * Whether a part holds on a dialogue or pages; with untimedOnly, only on one that waits for the
	 * key.
	 */
	private boolean holding(boolean untimedOnly) {
		for (int p = 0; p < partCount; p++) {
			if (hold[p] == HOLD_PAGES || hold[p] == HOLD_TALK && (untimed[p] || !untimedOnly)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Payload size of a param type, as Game.loadScripts counts it.
	 */
	private static int paramSize(int type) {
		if (type >= 100) {
			return Game.customParamSize(type);
		}
		switch (type) {
		case 11:
		case 12:
		case 21:
		case 31:
		case 41:
		case 23:
		case 24:
		case 25:
		case 43:
		case 44:
			return 4;
		case 22:
		case 32:
		case 42:
			return 1;
		case 34:
		case 35:
		case 36:
			return (((type - 34) % 3 + 1) << 1) + 2;
		case 37:
		case 38:
		case 39:
			return ((type - 34) % 3 + 1) << 1;
		default:
			return 0;
		}
	}

	private static int u16(byte[] d, int at) {
		return (d[at] & 0xff) + ((d[at + 1] & 0xff) << 8);
	}

	private static int s16(byte[] d, int at) {
		return (short) u16(d, at);
	}
}
