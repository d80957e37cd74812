/*
 * Every game object is an Actor whose type code, set by load from a placement record, picks its
 * behaviour: update runs the per-type logic each tick and draw paints it per type. Positions x and
 * y are fixed-point with 8 fractional bits, while screenX and screenY are pixels relative to the
 * layer-0 origin. updateScreenPos and syncWorldPos convert between the two, and draw adds 35
 * pixels vertically. The stats array is a per-type record whose slots differ by type, and
 * prepareBoxes must fill the collision boxes before they are tested. Static fields (the waypoint
 * table, alert timer, countdown time and cheat flag) are shared by all actors.
 */
import javax.microedition.lcdui.Graphics;

class Actor {
	/**
	 * Fixed table of 50 waypoints shared by every actor. Type 102 records fill it in load order at
	 * waypointCount, and every lookup stops at the first null, so entries stay contiguous. A 51st
	 * waypoint record throws ArrayIndexOutOfBoundsException.
	 */
	public static Target[] waypoints = new Target[50];
	/**
	 * Index of the next free slot in waypoints. Only load of a type 102 record advances it.
	 */
	public static int waypointCount;
	/**
	 * Per-type state machine code. The same number means different things for an enemy, a boss, a
	 * projectile or a pickup.
	 */
	int state;
	/**
	 * State an enemy returns to once the hit reaction of state 9 ends. A negative value makes
	 * state 9 call chooseNext instead. Type 8 starts it at -1.
	 */
	int nextState;
	/**
	 * Animation that resumeState plays once when it is positive; otherwise resumeState plays
	 * animation 1.
	 */
	int pendingAnim;
	/**
	 * Selects the branch in load, update and draw. Load sets it to -1 for unknown record types,
	 * and update then marks such an actor dead.
	 */
	int type;
	/**
	 * World position in fixed point at 256 units per pixel, so x >> 8 is the pixel column and 5120
	 * is 20 pixels, one tile.
	 */
	int x;
	int y;
	/**
	 * Height above ground in fixed point. Types 0 and 1 load 12800 (50 pixels), which
	 * canSeePlayerFrom treats as standing. Projectiles lose 256 / moveDivisor each flight tick,
	 * and checkTile lets them pass type 3 tiles at 7680 or more.
	 */
	int height;
	/**
	 * Current sprite-frame offset in fixed point. updateFrameOffset refreshes it and negates it
	 * when the actor is mirrored, and buildBox adds it to every box.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Velocity in fixed point per tick. applyVelocity adds it to the position and keeps it, so
	 * callers that want a one-tick push zero it afterwards, as updateEnemy does.
	 */
	int velX;
	int velY;
	/**
	 * Per-tick acceleration. applyVelocity adds it to velocity and then clears it.
	 */
	int forceX;
	int forceY;
	/**
	 * Pixel position on screen, derived from x and y by updateScreenPos. The screen-space boss
	 * moves this directly and writes it back with syncWorldPos.
	 */
	int screenX;
	int screenY;
	/**
	 * Bit set read throughout: 1 facing left, 2 vertical mirror of the frame offset, 4 and 8 set
	 * as a pair (4 suspends behaviour while a level script runs), 16 paused, 32 inactive, 32768
	 * marked dead, 65536 frozen.
	 */
	int flags;
	/**
	 * Per-type data slots sized by load: 44 for an enemy, 25 for a boss, as few as 1 for a pickup.
	 * An index past the type's size throws.
	 */
	int[] stats;
	/**
	 * Collision boxes held as {left, top, right, bottom} in fixed point. prepareBoxes fills each
	 * with the matching kind: 0 hitBox, 1 attackBox, 2 bodyBox, 3 rangeBox. Callers treat a box
	 * whose [0] equals [2], or one of four zeros, as absent in the current frame.
	 */
	int[] rangeBox;
	int[] attackBox;
	int[] hitBox;
	int[] bodyBox;
	/**
	 * Palette index handed to sprite.setPalette before painting types 4, 9, 15, 19 and 25.
	 */
	int palette;
	/**
	 * Draw depth. Several states raise or lower it; for example a ledge boss drops to -6 once it
	 * lands on a floor tile.
	 */
	int zOrder;
	/**
	 * Main animation. Load creates it only for types 0 to 99 other than 2 and 30, so those types
	 * and the 100-range types run with it null, and setAnim would fail for them.
	 */
	Animation anim;
	/**
	 * Secondary animation advanced together with anim in update. It serves as the off-screen arrow
	 * of a chaser, the trail sprite of a projectile, or the reload ring of the player.
	 */
	Animation childAnim;
	Animation spareAnim;
	/**
	 * Attached balloon effect. update advances it and drops it once its initialized flag goes
	 * false.
	 */
	Effect speechBalloon;
	/**
	 * Placement id from record[1], or -1 for actors spawned at run time. Game.findActor looks
	 * actors up by it, and cover waypoints are marked as owned by it.
	 */
	int uid;
	/**
	 * Scripted Order that drives the actor. While it runs, updateMoving and enemy state 10 give it
	 * the tick instead of running their own logic.
	 */
	Order sequence;
	/**
	 * Marker actor owned by this one. spawnMarker creates it, placeMarker reuses it, and
	 * removeMarker kills it.
	 */
	Actor promptMarker;
	/**
	 * Actor this one is linked to. For the player it is the trigger or object being held; for a
	 * moving object or an enemy it is the actor whose velocity it copies or keeps.
	 */
	Actor carrying;
	Actor carried;
	/**
	 * Linked actor that effect subtypes 14 and 15 follow or land on.
	 */
	Actor partner;
	/**
	 * Tile samples on 20-pixel cells. [8] is the tile under x,y (tileIndex); sampleTiles fills the
	 * others with the attack-box edges and corners and the four neighbours.
	 */
	int[] tileTypes;
	/**
	 * Play count passed to the last setAnim. -1 means the animation loops and never finishes,
	 * which several states test before waiting on anim.isFinished().
	 */
	int lastPlayCount = -1;
	/**
	 * Screen-pixel {x, y} rest points for bosses without a waypoint, indexed by stats[10].
	 * advanceWaypoint chooses among them at random.
	 */
	static int[][] homePoints;
	/**
	 * Current waypoint; null when the route ended or was never set.
	 */
	Target waypoint;
	/**
	 * Actor an enemy aims at, either the player or the ally, chosen by canSeeTarget. It may stay
	 * set after the enemy loses sight.
	 */
	Actor target;
	/**
	 * Alert shared by all actors. It is set to 2 whenever an enemy spots a target or is hurt, and
	 * relay rule 15, trigger kinds 4 and 12 and canSeeTarget all read it. A task trigger clears
	 * it.
	 */
	static int alertTimer = 0;
	/**
	 * Milliseconds left on the shared countdown. reduceTime ticks it and drawTime draws it;
	 * activating a timer relay starts it at 90000 when it is not running.
	 */
	public static int timeLeft;
	/**
	 * Shared flag that rollDamage sets on each roll of damage kind 2. While it is set, kind 0 and
	 * 11 damage is 250 and defeatEnemy always takes the scoring branch.
	 */
	static boolean cheat = false;
	/** Cleared by Game when the game screen is entered. */
	static boolean pickupsEnabled;
	/** Cleared by Game once a level is unloaded, so the next load starts from nothing. */
	static boolean loaded;
	/** Zeroed by Game for every level. */
	static int spawnCount;
	/** Zeroed by Game for every level. */
	static int killCount;
	/** Set by Game while the target indicator shows its frames 12 and 13. */
	static boolean indicatorBlink;
	/**
	 * Head of a linked list of path points built by findPath. The head holds the start position,
	 * and reachedPoint follows the list node by node.
	 */
	public Target path;
	/**
	 * Six ints for the typed-out speech: [0] line id, [1] length, [2] characters revealed, [3]
	 * ticks left, [4] tick counter, [5] ticks per character.
	 */
	int[] speechTiming;
	/**
	 * Text that drawSpeech shows; null hides the line.
	 */
	String speech = null;

	/**
	 * Sets or clears bit 1 on both the actor and its animation so the two never disagree. anim
	 * must not be null.
	 */
	final void setFacingLeft(boolean facingLeft) {
		if (facingLeft) {
			flags |= 1;
			anim.flags |= 1;
		} else {
			flags &= -2;
			anim.flags &= -2;
		}
	}

	/**
	 * Copies bit 1 of the actor flags to the animation on every update. This is needed because
	 * flags can also be assigned directly, as load does.
	 */
	final void applyFacing() {
		if (anim == null) {
			return;
		}
		if ((flags & 1) != 0) {
			anim.flags |= 1;
		} else if ((flags & 1) == 0) {
			anim.flags &= -2;
		}
	}

	/**
	 * Starts animation animId with playCount plays, where -1 loops. For a type 8 actor whose
	 * sequence is running and not suspended, it first stores the request in Game.ally.resumeAnim
	 * and resumeFacingLeft.
	 */
	final void setAnim(int animId, int playCount) {
		if (type != 0 && type == 8
				&& Game.ally != null
				&& sequence != null
				&& !sequence.suspended
				&& sequence.isRunning()) {
			Game.ally.resumeAnim = animId;
			Game.ally.resumeFacingLeft = isFacingLeft();
		}

		// When the last request looped and the same id is now asked for a finite count, the
		// animation is first switched to id -1. The one-shot request is then not a same-id call on
		// the animation.
		if (lastPlayCount == -1 && playCount != -1 && animId == getAnimId()) {
			anim.setAnim(-1, 1);
		}

		anim.setAnim(animId, playCount);
		lastPlayCount = playCount;
	}

	/**
	 * Returns -1 when there is no animation or sprite, so callers can compare ids without null
	 * checks.
	 */
	final int getAnimId() {
		if (anim != null && anim.sprite != null) {
			return anim.id;
		}
		return -1;
	}

	/**
	 * Restores a saved animation at a saved frame. It plays once from there; states that loop it
	 * request it again.
	 */
	final void playAnimation(short animId, short frame) {
		setAnim(animId, 1);
		anim.frame = frame;
	}

	final int getAnimFrame() {
		if (anim != null && anim.sprite != null) {
			return anim.frame;
		}
		return -1;
	}

	final int getAnimFrameCount() {
		if (anim != null && anim.sprite != null) {
			return anim.getFrameCount();
		}
		return 0;
	}

	/**
	 * Clamps the frame to the last valid index: frame 7 of a 6-frame animation gives 5. Without an
	 * animation the frame is -1 and the count 0, so it returns -1.
	 */
	final int getFrameIndex() {
		int frame = getAnimFrame();
		return frame >= getAnimFrameCount() ? getAnimFrameCount() - 1 : frame;
	}

	/**
	 * Looks up the sprite frame as frameStart[animation] plus the frame index and stores its
	 * offset in fixed point. The offset is negated for bit 1 (horizontal) or bit 2 (vertical).
	 * With no animation or frame, the old offsets stay.
	 */
	final void updateFrameOffset() {
		if (getAnimId() < 0 || getFrameIndex() < 0) {
			return;
		}

		int spriteFrame = anim.sprite.frameStart[getAnimId()] + getFrameIndex();
		offsetX = anim.sprite.getOffsetX(spriteFrame) << 8;
		if ((flags & 1) != 0) {
			offsetX = -offsetX;
		}

		offsetY = anim.sprite.getOffsetY(spriteFrame) << 8;
		if ((flags & 2) != 0) {
			offsetY = -offsetY;
		}
	}

	final void applyVelocity() {
		// In scaled mode each step is divided by slowMotionFactor twice: once into velocity and
		// once into position. For example, with a divisor of 2 a force of 512 adds 256 to velocity
		// and moves x by 128.
		if (Game.slowMotion) {
			velX += forceX / Game.moveDivisor;
			velY += forceY / Game.moveDivisor;
			x += velX / Game.moveDivisor;
			y += velY / Game.moveDivisor;
		} else {
			velX += forceX;
			velY += forceY;
			x += velX;
			y += velY;
		}

		// Forces last one tick only, while velocity carries over to the next call.
		forceY = 0;
		forceX = 0;
	}

	/**
	 * Moves by baseX/baseY plus deltaX/deltaY. In slow motion the delta is divided twice and the
	 * base once: delta 512, base 256 and divisor 2 give 256 + 256 = 512, then x moves 256. At
	 * normal speed x moves 768.
	 */
	final void moveBy(int deltaX, int deltaY, int baseX, int baseY) {
		if (Game.slowMotion) {
			deltaX = baseX + deltaX / Game.moveDivisor;
			deltaY = baseY + deltaY / Game.moveDivisor;
			x += deltaX / Game.moveDivisor;
			y += deltaY / Game.moveDivisor;
		} else {
			deltaX = baseX + deltaX;
			deltaY = baseY + deltaY;
			x += deltaX;
			y += deltaY;
		}
	}

	/**
	 * Per-tick entry point. With frozenOnly set, every visible actor still advances its
	 * animations, but only frozen actors run their behaviour.
	 */
	void update(boolean frozenOnly) {
		// Off-screen actors do nothing this tick, except projectiles, which keep flying so that
		// moveProjectile can retire them.
		if (!onScreen() && type != 2) {
			return;
		}
		applyFacing();
		// Animation time is the frame time, divided in slow motion: a 40 ms frame with divisor 2
		// advances animations by 20.
		int elapsed = MathUtil.frameTime;
		if (Game.slowMotion) {
			elapsed /= Game.moveDivisor;
		}

		if (anim != null) {
			anim.advance(elapsed);
		}

		if (childAnim != null) {
			childAnim.advance(elapsed);
		}

		// While a level script runs, actors with flag 4 keep animating but skip their behaviour
		// and speech updates. Camera zones (type 103) are exempt so the view limits still apply.
		if (Game.levelScript != null
				&& Game.levelScript.isRunning()
				&& type != 103
				&& (flags & 4) != 0) {
			return;
		}

		if (speechBalloon != null) {
			speechBalloon.update();
			if (!speechBalloon.initialized) {
				speechBalloon = null;
			}
		}

		// With frozenOnly set, only frozen actors (flag 65536 or type 2) get their behaviour run.
		if (frozenOnly && !isFrozen()) {
			return;
		}

		// Dispatch on type. Types with no case, such as 0, 20 or 102, have no behaviour here.
		switch (type) {
		case -1:
			markDead();
			break;
		case 1:
			updateEnemy();
			return;
		case 2:
			updateProjectile();
			return;
		case 4:
			updateAttack();
			return;
		case 5:
			updateMoving();
			return;
		case 7:
			updateEffectActor();
			return;
		// createActor builds every type 8 as an AiController, so this cast holds.
		case 8:
			((AiController) this).update();
			return;
		case 9:
			updateMarker();
			return;
		case 11:
			updateBoss();
			return;
		case 15:
			updatePickup();
			return;
		case 19:
			updateBomb();
			return;
		case 25:
			updateFollow();
			return;
		case 32:
			updateBlastChain();
			return;
		case 100:
			updateGroup();
			return;
		case 101:
			updateTaskTrigger();
			return;
		case 103:
			updateCameraZone();
			return;
		case 104:
			updateTrigger();
			return;
		case 105:
			updateCheckpoint();
			return;
		case 106:
			updateLook();
			return;
		case 107:
			updateSteal();
			return;
		default:
			break;
		}
	}

	/**
	 * Lays a row of blast effects from this x leftwards to the view's left edge, one every 83
	 * pixels (21248 >> 8), each at depth 0. A random 0 gives subtype 1, a 1 gives 5, and anything
	 * else gives 6.
	 */
	private void spawnBlastRow() {
		for (int rowX = x; rowX >= Game.viewBounds[0]; rowX -= 21248) {
			int subtype;
			switch (MathUtil.randomRange(0, 3)) {
			case 0:
				subtype = 1;
				break;
			case 1:
				subtype = 5;
				break;
			default:
				subtype = 6;
			}

			Actor blast = Game.spawnEffectActor(rowX, y, 3, subtype);
			blast.zOrder = 0;
		}

	}

	/**
	 * Behaviour of moving objects (type 5). stats[2] is health, stats[5] the start mode, and
	 * stats[13] an optional Order id that runs before anything else.
	 */
	private void updateMoving() {
		// While the player holds it, only physics run; a dead player (state 19) stops it first.
		if (Game.player.carrying == this) {
			if (Game.player.state == 19) {
				velY = 0;
				velX = 0;
			}

			applyVelocity();
			return;
		}

		int value;
		// A running sequence takes the whole tick. Once it completes it is dropped, and the state
		// machine continues in the same tick.
		if (sequence != null) {
			sequence.update();
			if (!sequence.isComplete()) {
				return;
			}
			sequence = null;
		}

		if (isPaused()) {
			return;
		}

		switch (state) {
		// Setup from the start mode. Mode 2 makes a chaser (state 7) with health 100, speed 2816
		// and acceleration 213. Mode 3 makes a target (state 4) that may hold the actor with uid
		// stats[6]. Otherwise animation 1 means a waiting target (state 3), and anything else goes
		// to state 5.
		case 0:
			value = anim.id;
			state = 5;
			if (stats[5] == 2) {
				stats[2] = 100;
				stats[10] = 2816;
				stats[11] = 213;
				state = 7;
			} else if (stats[5] == 3) {
				state = 4;
				if (stats[6] > 0) {
					carrying = Game.findActor(stats[6]);
				}
			} else if (value == 1) {
				state = 3;
			}

			// An Order id in stats[13] replaces the state machine. The recursive call runs the
			// Order's first update at once; because the sequence is now set, the call returns at
			// the check above unless the Order completed immediately.
			if (stats[13] > 0) {
				sequence = null;
				sequence = new Order();
				value = Order.findOrderId(stats[13]);
				sequence.setOrderId(value);
				sequence.start();
				updateMoving();
				return;
			}
			break;
		// Destroyed: loops animation 9 and only drifts.
		case 2:
			setAnim(9, -1);
			break;
		// Idles on animation 1 until isHitByShot registers a shot, which also applies the damage.
		// It then plays the hit animation once in state 4.
		case 3:
			if (anim.id != 1 || !isHitByShot()) {
				break;
			}

			state = 4;
			setAnim(1, 1);
			break;
		// Explodes at zero health. Otherwise it returns to waiting once the one-shot ends, and a
		// stats[3] of 1 is cleared here.
		case 4:
			if (stats[2] <= 0) {
				Game.explodeAt(x, y, -1, false, false, false, 0);
				state = 2;
			} else if (anim.isFinished()) {
				state = 3;
				setAnim(1, -1);
				if (stats[3] == 1) {
					setAnim(1, -1);
					stats[3] = 0;
				}
			}
			break;
		// Chaser that trails the view. While its range box lies wholly left of the view it runs at
		// 8448 (33 pixels a tick) and shows an arrow from HUD sprite set 4 once out of view.
		// Otherwise it accelerates by stats[11] up to 2560; on its first in-view tick, 2816 + 213
		// is capped to 2560.
		case 7:
			// The first chaser to run becomes Game.leader.
			if (Game.leader == null) {
				Game.leader = this;
			}

			setAnim(2, -1);
			velY = 0;
			if (rangeBox[2] <= Game.viewBounds[0]) {
				stats[11] = 213;
				velX = 8448;
				if (childAnim == null
						&& !Game.overlaps(rangeBox, Game.viewBounds)) {
					childAnim = new Animation(Game.hudSprites[4], screenX,
							screenY);
					childAnim.setAnim(64, -1);
				}
			} else if (rangeBox[2] <= Game.viewBounds[0] + 42496) {
				childAnim = null;
				stats[10] += stats[11];
				if (stats[10] >= 2560) {
					stats[10] = 2560;
				}

				velX = stats[10];
			} else {
				childAnim = null;
				stats[10] += stats[11];
				if (stats[10] >= 2560) {
					stats[10] = 2560;
				}

				velX = stats[10];
			}

			// A negative stats[11], if something has set one, turns back to +213 once speed falls
			// to 2048 or below.
			if (stats[11] < 0 && velX <= 2048) {
				stats[11] = 213;
			}

			// Never lags more than 30 pixels (7680) behind the view; past that it is put back to
			// 29 pixels behind.
			if (x <= Game.viewBounds[0] - 7680) {
				x = Game.viewBounds[0] + 256 - 7680;
			}

			// Touching the player with its attack box deals 99999 damage in mode 5.
			prepareBoxes(1);
			if (Game.overlaps(attackBox, Game.player.rangeBox)) {
				applyDamage(Game.player, 99999, 5, 0, 0, 1);
			}
			break;
		// Turret. While alive it loops animation 5 and fires missile kind 1 from its body box
		// toward a point 25 pixels (6400) above the player. Bit value 16 of the clock gates
		// firing, so it fires in alternate 16 ms windows.
		case 19:
			if (stats[2] <= 0) {
				Game.explodeAt(x, y, -1, false, false, false, 0);
				state = 2;
				break;
			}

			if (anim.id != 5) {
				setAnim(5, -1);
			}

			prepareBoxes(2);
			if ((System.currentTimeMillis() & 16L) != 0L
					&& (bodyBox[1] != 0 || bodyBox[3] != 0 || bodyBox[0] != 0 || bodyBox[2] != 0)) {
				value = MathUtil.angleOf(
						Game.player.x - bodyBox[0],
						Game.player.y - bodyBox[1] - 6400);
				Game.spawnMissile(1, value, bodyBox[0], bodyBox[1], zOrder,
						bodyBox[0], bodyBox[1], 0);
			}
			break;
		default:
			break;
		}

		// Velocity is not cleared here, so a set speed keeps moving the object each tick.
		applyVelocity();
	}

	/**
	 * Weapon effects (type 4) whose item uses resource 3; other items do nothing. Animation 0 is a
	 * blast dealing 100 in mode 2 each tick until it ends; 1 and 2 deal 20 in mode 1 each tick; 4
	 * explodes when its hit box touches the player's attack box.
	 */
	private void updateAttack() {
		switch (Game.resourceByItem[stats[0]]) {
		case 3:
			switch (anim.id) {
			case 0:
				damageNearby(100, 2, true);
				if (anim.isFinished()) {
					markDead();
				}
				break;
			case 1:
			case 2:
				damageNearby(20, 1, true);
				break;
			case 4:
				prepareBoxes(0);
				// Equal left and right edges mean the frame has no hit box.
				if (hitBox[0] != hitBox[2]
						&& Game.overlaps(hitBox, Game.player.attackBox)) {
					Game.explodeAt(x, y, -1, false, false, false, 0);
					markDead();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Stores a firing sweep around the angle to the player, start in stats[3] and end in stats[4]:
	 * plus or minus 6 on a ledge, 10 otherwise. An angle of 100 gives 90 to 110, which boss state
	 * 3 covers in three volleys at steps of 10.
	 */
	private void aimAtPlayer() {
		int angle = MathUtil.angleOf(Game.player.x - x,
				Game.player.y - y);
		if (isOnLedge()) {
			stats[3] = angle - 6;
			stats[4] = angle + 6;
		} else {
			stats[3] = angle - 10;
			stats[4] = angle + 10;
		}

	}

	/**
	 * Draws a horizontal bar with its fill scaled to value/max. value is clamped to max, and max
	 * must be non-zero.
	 */
	public static void drawBar(int value, int max, int x, int y,
			int width, int height, boolean flashing) {
		if (Game.paused) {
			return;
		}
		// Bars sit 35 pixels lower, the same offset draw applies to every sprite.
		y += 35;
		// Clamped so the fill never exceeds the frame: a value of 30 out of a max of 60 at width
		// 60 fills 30 pixels.
		if (value > max) {
			value = max;
		}
		MathUtil.setColor(16777215);
		MathUtil.fillRect(x, y, width, height);
		// A flashing bar alternates its fill colour on even frames.
		if (flashing && MathUtil.frameCount % 2 == 0) {
			MathUtil.setColor(16751161);
		} else {
			MathUtil.setColor(16711680);
		}

		System.out.println("__________________PPPPPPPPPPPPPPPPPP____________");

		MathUtil.fillRect(x + 1, y, width * value / max, height);
		MathUtil.setColor(0);
		MathUtil.drawRect(x, y + 1, width, height);
	}

	/**
	 * Switches to the hit reaction that matches the current pose: 2 or 3 to 12, 5 to 22, 6 to 15,
	 * 7 to 13, 8 to 14, 16 to 17, 18 to 19. Every result is in isRangedAnim's list, so setAnimSafe
	 * lets the reaction finish before anything replaces it.
	 */
	private void pickAttackAnim() {
		int animId = getAnimId();
		switch (animId) {
		case 2:
		case 3:
			setAnim(12, 1);
			break;
		case 5:
			setAnim(22, 1);
			break;
		case 6:
			setAnim(15, 1);
			break;
		case 7:
			setAnim(13, 1);
			break;
		case 8:
			setAnim(14, 1);
			break;
		case 16:
			setAnim(17, 1);
			break;
		case 18:
			setAnim(19, 1);
			break;
		default:
			break;
		}

	}

	/**
	 * True for the reaction animations that pickAttackAnim chooses; the boss bar also flashes
	 * while one of them plays.
	 */
	private static boolean isRangedAnim(int animId) {
		switch (animId) {
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
		case 19:
		case 22:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Changes animation only when the current one has finished or is not a reaction. Animation 0
	 * is special: the request is replaced by animation 1 played once.
	 */
	public final void setAnimSafe(int animId, int playCount) {
		int currentAnim = getAnimId();
		if (anim.isFinished() || !isRangedAnim(currentAnim)) {
			if (currentAnim == 0) {
				setAnim(1, 1);
			} else {
				setAnim(animId, playCount);
			}
		}
	}

	static boolean isDisabled() {
		return false;
	}

	/**
	 * Bit 2 of stats[24]; for a boss it comes from record[15]. A locked boss that reaches the view
	 * edge waits in state 16 instead of turning back.
	 */
	final boolean isLocked() {
		if ((stats[24] & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes 1 to stats[19] and stats[20] when restFlag is 1, and clears both for any other value.
	 */
	final void setRestFlag(int restFlag) {
		if (restFlag == 1) {
			stats[20] = restFlag;
			stats[19] = restFlag;
		} else {
			stats[20] = 0;
			stats[19] = 0;
		}

	}

	/**
	 * Boss behaviour (type 11). stats[1] is health, stats[9] step speed, stats[10] the home index
	 * and stats[8] the first waypoint id. stats[13] is 1 for a ledge boss that moves in world
	 * units; other bosses move screenX/screenY and write them back at the end.
	 */
	private void updateBoss() {
		// A paused boss stays still except in states 16 and 17, which handle its waiting and
		// re-entry.
		if ((flags & 16) != 0 && state != 16 && state != 17) {
			return;
		}

		// While a level script is set, the actor fires from its emitter boxes at the player. Only
		// states 5 to 7 continue to the state machine.
		if (Game.levelScript != null) {
			if (Game.player != null
					&& Game.player.isActive()
					&& (anim.id == 7 || anim.id == 21)) {
				int angle = MathUtil.angleOf(
						Game.player.x - x,
						Game.player.y - y);
				prepareBoxes(2);
				if (bodyBox[1] != 0 || bodyBox[3] != 0
						|| bodyBox[0] != 0 || bodyBox[2] != 0) {
					Game.spawnMissile(5, angle, bodyBox[0], bodyBox[1],
							zOrder, bodyBox[0], bodyBox[1], 0);
				}

				prepareBoxes(1);
				if (attackBox[1] != 0 || attackBox[3] != 0
						|| attackBox[0] != 0 || attackBox[2] != 0) {
					Game.spawnMissile(5, angle, attackBox[0],
							attackBox[1], zOrder, attackBox[0],
							attackBox[1], 0);
				}
			}

			if (state != 5 && state != 6 && state != 7) {
				return;
			}
		}

		// Timers: stats[22] counts down to -1 and stays there, and stats[21] counts down while the
		// boss lives.
		if (stats[22] >= 0) {
			stats[22]--;
		}

		if (stats[1] > 0 && stats[21] > 0) {
			stats[21]--;
		}

		switch (state) {
		// Start: picks the first waypoint or home point, which also sets the next state, and
		// raises flags 4 and 8.
		case 0:
			advanceWaypoint(true);
			setAnimSafe(stats[0], -1);
			// Flags 4 and 8 are set together here and in showMarker, so they are read as a
			// pair.
			flags |= 12;
			break;
		// Walks to the waypoint. stats[2] climbs to 100, after which the boss moves to depth 10.
		case 1:
			if (stats[2] > 0 && stats[2] < 100) {
				stats[2]++;
			} else {
				zOrder = 10;
			}

			if (stats[14] > 0) {
				stats[14]--;
			}

			// The cooldown test comes first because isHitByShot applies damage and consumes the
			// shot, so no shot is registered while stats[14] is positive.
			if ((stats[14] <= 0 || isDisabled()) && isHitByShot()) {
				if (stats[1] <= 0) {
					setAnimSafe(9, -1);
					state = 5;
					break;
				}

				stats[14] = 1;
				pickAttackAnim();
			}

			// A ledge boss walks in world units at stats[9] (3328, 13 pixels a tick). Other bosses
			// walk in screen pixels at stats[9] >> 8, the same 13.
			if (isOnLedge()) {
				if (anim.isFinished() || anim.id != 3) {
					setAnimSafe(3, -1);
				}

				if (moveTowardPos(waypoint.x, waypoint.y, stats[9])) {
					advanceWaypoint(false);
				}
				break;
			}

			if (anim.isFinished() || anim.id != 6) {
				setAnimSafe(6, -1);
			}

			if (screenX > waypoint.x) {
				setFacingLeft(true);
			} else {
				setFacingLeft(false);
			}

			if (moveTowardPoint(waypoint.x >> 8, waypoint.y >> 8,
					stats[9] >> 8)) {
				advanceWaypoint(false);
			}
			break;
		// Goes to the firing spot, which is the waypoint if any, else home point stats[10]. On
		// arrival it aims, sets stats[5] to 30 and passes to state 4.
		case 2:
			if (isOnLedge()) {
				if (waypoint == null) {
					if (anim.isFinished() || getAnimId() != 3) {
						setAnimSafe(3, -1);
					}
				} else {
					// The ledge walk picks animation 6 when the move is mostly horizontal and 2
					// when mostly vertical, and faces left when the target lies to the left.
					int deltaX = x - waypoint.x;
					int deltaY = y - waypoint.y;
					if (MathUtil.abs(deltaX) >= MathUtil.abs(deltaY)) {
						setAnimSafe(6, -1);
					} else {
						setAnimSafe(2, -1);
					}

					setFacingLeft(deltaX > 0);
				}

				if (waypoint == null
						|| moveTowardPos(waypoint.x, waypoint.y, 3328)) {
					setAnimSafe(2, -1);
					aimAtPlayer();
					stats[5] = 30;
					state = 4;
				}
			} else {
				if (anim.isFinished() || getAnimId() != 6) {
					setAnimSafe(6, -1);
				}

				if (waypoint == null && screenX > homePoints[stats[10]][0]
						|| waypoint != null && screenX > waypoint.x) {
					setFacingLeft(true);
				} else {
					setFacingLeft(false);
				}

				if (waypoint == null
						&& moveTowardPoint(homePoints[stats[10]][0],
								homePoints[stats[10]][1], 13)
						|| waypoint != null
						&& moveTowardPoint(waypoint.x >> 8,
								waypoint.y >> 8, 13)) {
					aimAtPlayer();
					setAnimSafe(2, 1);
					stats[5] = 30;
					state = 4;
				}
			}

			if (stats[1] <= 0) {
				setAnimSafe(9, -1);
				state = 5;
				break;
			}

			if (isHitByShot()) {
				if (stats[1] <= 0) {
					setAnimSafe(9, -1);
					state = 5;
					break;
				}

				pickAttackAnim();
			}
			break;
		// Sweep fire: each tick, both emitter boxes of the current frame fire missile kind 5 at
		// the sweep angle stats[3].
		case 3: {
			setAnimSafe(7, 1);
			if (isHitByShot()) {
				if (stats[1] <= 0) {
					setAnim(9, -1);
					state = 5;
					break;
				}

				pickAttackAnim();
			}

			prepareBoxes(2);
			boolean fired = false;
			if (bodyBox[1] != 0 || bodyBox[3] != 0 || bodyBox[0] != 0
					|| bodyBox[2] != 0) {
				Game.spawnMissile(5, stats[3], bodyBox[0], bodyBox[1],
						zOrder, bodyBox[0], bodyBox[1], 0);
				fired = true;
			}

			prepareBoxes(1);
			if (attackBox[1] != 0 || attackBox[3] != 0
					|| attackBox[0] != 0 || attackBox[2] != 0) {
				Game.spawnMissile(5, stats[3], attackBox[0],
						attackBox[1], zOrder, attackBox[0],
						attackBox[1], 0);
				fired = true;
			}

			// visible tells whether the actor is on screen. It keeps sweeping while it is visible and
			// has not passed the end angle.
			boolean visible = Game.overlaps(rangeBox, Game.viewBounds);
			// With no emitter in this frame while on screen, it waits for one before advancing the
			// sweep.
			if (!fired && visible) {
				break;
			}

			if (visible && stats[3] < stats[4]) {
				if (isOnLedge()) {
					stats[3] += 2;
					break;
				}
				stats[3] += 10;
				break;
			}

			// Sweep over. A ledge boss follows its route if it has one, re-aims if still visible,
			// or otherwise runs toward the player's side in state 13.
			if (isOnLedge()) {
				if (stats[8] > 0) {
					advanceWaypoint(false);
					break;
				}

				if (visible) {
					aimAtPlayer();
					state = 4;
					break;
				}

				if (x < Game.player.x) {
					velX = 6656;
				} else {
					velX -= 6656;
				}

				state = 13;
				break;
			}

			// A screen-space boss picks its next spot and walks there.
			advanceWaypoint(false);
			state = 2;
			break;
		}
		// Always passes to state 3 in the same tick. When the aiming one-shot has ended, it picks
		// the follow-up animation: 5 after 4, else 3.
		case 4:
			if (anim.isFinished()) {
				if (getAnimId() == 4) {
					setAnimSafe(5, -1);
				} else {
					setAnimSafe(3, -1);
				}
			}

			state = 3;
			if (isHitByShot()) {
				if (stats[1] <= 0) {
					setAnim(9, -1);
					state = 5;
					break;
				}

				pickAttackAnim();
			}
			break;
		// Death start: the fall arc runs from angle 192 down to 64. A ledge boss explodes; a
		// screen-space one stores the arc centre (screenX, 150) in stats[11..12] and the radius
		// |150 - screenY| in stats[10]. It then falls into state 6.
		case 5:
			stats[3] = 192;
			stats[4] = 64;
			if (isOnLedge()) {
				Game.spawnExplosion(x, y);
			} else {
				stats[11] = screenX;
				stats[12] = 150;
				stats[10] = MathUtil.abs(150 - screenY);
			}

			state = 6;
			zOrder = 100;
		// Falling. A ledge boss drops 5 pixels left and 10 down per tick until the tile under it
		// has type 1, then steps back up and plays animation 10.
		case 6:
			if (isOnLedge()) {
				x -= 1280;
				y += 2560;
				tileIndex();
				if (tileTypes[8] == 1) {
					y -= 2560;
					zOrder = -6;
					setAnimSafe(10, 1);
					state = 7;
				}
			} else {
				// The angle step grows as the arc goes on. From 192 it falls by 4 until below 160,
				// then by 8, 12 and 16, while stats[2] rises by 5, 10, 15 and 20.
				if (stats[3] < 96) {
					stats[3] -= 16;
					stats[2] += 20;
				} else if (stats[3] < 128) {
					stats[3] -= 12;
					stats[2] += 15;
				} else if (stats[3] < 160) {
					stats[3] -= 8;
					stats[2] += 10;
				} else {
					stats[3] -= 4;
					stats[2] += 5;
				}

				// Position on the circle of radius stats[10] around the stored centre, with the
				// cosOf and sinOf products shifted down 8 bits.
				screenX = stats[11] + (MathUtil.cosOf(stats[3])
						* stats[10] >> 8);
				screenY = stats[12] + (MathUtil.sinOf(stats[3])
						* stats[10] >> 8);
				// Below the end angle it lands: a sound plays, animation 10 plays once, the state
				// becomes 7 and the game speed resets.
				if (stats[3] < stats[4]) {
					Game.playSfx(21);
					setAnimSafe(10, 1);
					state = 7;
					Game.resetSpeed();
				}
			}
			break;
		// Dead: health is forced to 0. After the landing animation, animation 11 plays once and
		// the boss is removed; in game mode 3 the camera then returns to the player.
		case 7:
			stats[1] = 0;
			if (anim.isFinished()) {
				if (anim.id == 11) {
					markDead();
					if (Game.gameMode == 3) {
						Game.focusCamera(Game.player, 0);
						Game.setCameraMode(3);
					}
					break;
				}
				setAnim(11, 1);
			}
			break;
		// Re-entry from the paused state: unpauses, sets flag 8 and continues as state 13.
		case 17:
			flags &= -17;
			flags |= 8;
		case 13: {
			// In state 17 missiles fire straight at angle 64; while running they lean 10 toward
			// the direction of travel.
			int emitAngle = 64;
			if (state == 17) {
				setFacingLeft(false);
				velX = 0;
			} else {
				setFacingLeft(velX < 0);
				emitAngle = 64;
				if (velX > 0) {
					emitAngle += 10;
				} else {
					emitAngle -= 10;
				}
			}

			setAnimSafe(20, -1);
			prepareBoxes(2);
			if (bodyBox[1] != 0 || bodyBox[3] != 0 || bodyBox[0] != 0
					|| bodyBox[2] != 0) {
				Game.spawnMissile(5, emitAngle, bodyBox[0], bodyBox[1],
						zOrder, bodyBox[0], bodyBox[1], 0);
			}

			prepareBoxes(1);
			if (attackBox[1] != 0 || attackBox[3] != 0
					|| attackBox[0] != 0 || attackBox[2] != 0) {
				Game.spawnMissile(5, emitAngle, attackBox[0], attackBox[1],
						zOrder, attackBox[0], attackBox[1], 0);
			}

			// State 17 slides screenX toward 50 in steps of 16 and then holds: from 90 it goes to
			// 74, then 58, then snaps to 50 because it is within 16.
			if (state == 17) {
				int distance;
				if (MathUtil.abs(distance = screenX - 50) < 16) {
					screenX = 50;
				} else if (distance > 0) {
					screenX -= 16;
				} else {
					screenX += 16;
				}

				syncWorldPos();
				break;
			}

			// Running across. At a view edge a locked boss waits 5 ticks in state 16, a boss with
			// a route follows it, and any other turns back in state 14.
			x += velX;
			if (velX > 0) {
				if (x >= Game.viewBounds[2] + 0) {
					if (isLocked()) {
						stats[5] = 5;
						state = 16;
						break;
					}
					if (stats[8] > 0) {
						velX = 0;
						advanceWaypoint(false);
						break;
					}
					velX = -velX;
					state = 14;
				}
				break;
			}

			if (x <= Game.viewBounds[0] - 0) {
				if (isLocked()) {
					stats[5] = 5;
					state = 16;
					break;
				}
				if (stats[8] > 0) {
					velX = 0;
					advanceWaypoint(false);
					break;
				}
				velX = -velX;
				state = 14;
			}
			break;
		}
		// Returning: walks back until its range box is fully in view, then stops, aims and attacks
		// through state 4.
		case 14:
			setFacingLeft(velX < 0);
			setAnimSafe(20, -1);
			x += velX;
			if (Game.fullyInside(rangeBox, Game.viewBounds)) {
				setAnimSafe(2, -1);
				velX = 0;
				aimAtPlayer();
				state = 4;
			}
			break;
		// Exit: runs right at 6656 (26 pixels a tick) in world units, with stats[13] set to 1, and
		// is removed once past the right edge and out of view.
		case 15:
			if (velX == 0) {
				velX = 6656;
			}

			stats[13] = 1;
			setFacingLeft(false);
			setAnimSafe(6, -1);
			x += velX;
			if (x > Game.viewBounds[2]
					&& !Game.overlaps(rangeBox, Game.viewBounds)) {
				markDead();
			}
			break;
		// Waiting off screen. It first finishes any waypoint, then counts stats[5] down while
		// paused, so a value of 5 waits 5 ticks. After that it takes the opposite direction, is
		// placed at the edge it enters from if it was paused, and runs in state 13.
		case 16:
			if (waypoint != null) {
				if (moveTowardPos(waypoint.x, waypoint.y, 3328)) {
					waypoint = null;
				}
				break;
			}

			if (stats[5] <= 0) {
				if (velX <= 0) {
					velX = 6656;
				} else {
					velX = -6656;
				}

				if ((flags & 16) != 0) {
					flags &= -17;
					flags |= 8;
					if (velX > 0) {
						x = Game.viewBounds[0] - 0;
					} else {
						x = Game.viewBounds[2] + 0;
					}
				}

				state = 13;
				break;
			}

			stats[5]--;
			flags &= -9;
			flags |= 16;
			break;
		// Carried along with the player's velocity, restarting the looping animation whenever it
		// ends.
		case 18:
			if (anim.isFinished()) {
				setAnim(getAnimId(), -1);
			}

			velX = Game.player.velX;
			velY = Game.player.velY;
			applyVelocity();
			break;
		default:
			break;
		}

		// Screen-space bosses write screenX/screenY back to x/y. State 7 is excluded so the death
		// animation keeps its place. The conversion drops the fractional part of x and y.
		if (!isOnLedge() && state != 7) {
			syncWorldPos();
		}
	}

	/**
	 * A stats[13] of 1 marks a ledge boss that moves in world coordinates.
	 */
	public final boolean isOnLedge() {
		if (stats[13] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * initial true means an initial pick. From an existing waypoint the actor follows nextId.
	 * Otherwise it picks a homePoints entry, and when not initial, a different one from the
	 * current one.
	 */
	private void advanceWaypoint(boolean initial) {
		if (waypoint != null) {
			waypoint = waypointById(waypoint.nextId);
		} else {
			// With no route, a non-initial pick chooses a new home point and walks there in state
			// 2.
			if (!initial) {
				if (!isOnLedge()) {
					int previousHome = stats[10];

					// Loops until a different index comes up. With only one home point this never
					// picks another, and the loop is skipped.
					while (previousHome == stats[10] && homePoints.length > 1) {
						stats[10] = MathUtil.randomRange(0, homePoints.length);
					}
				}

				state = 2;
				return;
			}

			if (!isOnLedge()) {
				stats[10] = MathUtil.randomRange(0, homePoints.length);
				if (!Game.overlaps(rangeBox, Game.viewBounds)) {
					screenX = 0;
					screenY = 0;
				}
			}

			// An initial pick made off screen also moves the screen position to 0,0; the route
			// then starts at stats[8].
			waypoint = waypointById(stats[8]);
		}

		// Waypoint kind 5 is a firing spot reached through state 2; any other kind is walked
		// through state 1.
		if (waypoint != null) {
			if (waypoint.kind == 5) {
				state = 2;
				setAnimSafe(3, -1);
			} else {
				state = 1;
			}
		} else {
			// With no route at all, an off-screen screen-space boss enters at pixel 200,60 and
			// goes to state 2.
			if (!isOnLedge() && !Game.overlaps(rangeBox, Game.viewBounds)) {
				screenX = 200;
				screenY = 60;
			}

			state = 2;
		}
	}

	/**
	 * Bit 2 of stats[31]: an enemy that returns to its patrol route when in danger.
	 */
	public final boolean isLeashed() {
		if ((stats[31] & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 128 of stats[31]. Load sets stats[36] to 0 for these enemies.
	 */
	public final boolean isSolid() {
		if ((stats[31] & 128) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * In danger when health stats[9] has fallen to half of its starting value stats[32] (20 of
	 * 40), or when it faces the player within a Game.distance of 80 measured on x alone.
	 */
	public final boolean isDanger() {
		if (stats[9] <= stats[32] >> 1) {
			return true;
		}

		if (isFacing(Game.player)
				&& Game.distance(x, 0, Game.player.x, 0) <= 80) {
			return true;
		}
		return false;
	}

	/**
	 * True only when kind equals stats[0] and stats[0] is 52 or 55. Load uses it so those two
	 * start animations play once instead of looping.
	 */
	final boolean matchesType(int kind) {
		if (kind != stats[0]) {
			return false;
		}

		switch (stats[0]) {
		case 52:
		case 55:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Animations after which a reload plays 45 instead of 44.
	 */
	final boolean isChaseAnim() {
		switch (getAnimId()) {
		case 5:
		case 6:
		case 17:
		case 45:
		case 46:
		case 71:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Bit 2048 of the enemy flag word stats[2]. A stunned enemy is clipped when drawn, and effect
	 * subtype 8 stops on it.
	 */
	final boolean isStunned() {
		if ((stats[2] & 2048) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 4096 of stats[2]: the enemy starts in state 27 and alternates pausing and firing at
	 * route points.
	 */
	final boolean isFleeing() {
		if ((stats[2] & 4096) != 0) {
			return true;
		}
		return false;
	}

	final boolean isBlocked() {
		if (stats[9] <= 0) {
			return false;
		}

		if (!Game.overlaps(rangeBox, Game.viewBounds)) {
			return false;
		}
		return false;
	}

	/**
	 * Bit 512 of stats[2]: load stores this enemy's zone corner relative to its start position.
	 */
	final boolean isSkittish() {
		if ((stats[2] & 512) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Plays flinch animation 18 when the 0..100 roll is 50 or less, else 64, each once.
	 */
	final void pickRandomAnim() {
		if (MathUtil.randomRange(0, 100) <= 50) {
			setAnim(18, 1);
		} else {
			setAnim(64, 1);
		}

	}

	/**
	 * Fires a missile (Game.spawnMissile) only while the hit box overlaps the view. The boolean
	 * argument is not read.
	 */
	private void fireIfVisible(int kind, int angle, int startX, int startY, int depth,
			int targetX, int targetY, boolean unused) {
		if (Game.overlaps(hitBox, Game.viewBounds)) {
			Game.spawnMissile(kind, angle, startX, startY, depth, targetX, targetY, 0);
			return;
		}
	}

	/**
	 * When the shot counter stats[16] is empty, plays the reload animation (45 when fleeing, else
	 * 44) and enters state 13, which refills the counter when the animation ends. Returns true so
	 * the caller stops firing this tick.
	 */
	public final boolean reloadIfEmpty() {
		if (stats[16] <= 0) {
			if (isFleeing()) {
				setAnim(45, 1);
			} else {
				setAnim(44, 1);
			}

			Game.playSfx(9);
			setState(13);
			return true;
		}
		return false;
	}

	/**
	 * Per-tick enemy (type 1). targetVisible holds whether a target is visible, computed once before any
	 * state change.
	 */
	private void updateEnemy() {
		boolean targetVisible = canSeeTarget(x, y);
		// Being hit (isHitByShot) interrupts most states. The state is saved so state 9 can resume
		// it after the flinch.
		if ((stats[9] > 0 && state != 9 && state != 35 && state != 27
				&& state != 41 && (!isFleeing() || state != 27))
				&& isHitByShot()) {
			Game.playSfx(MathUtil.randomRange(19, 21));
			// In cinematic state 10 a hit interrupts only when stats[2] has bit 8, and then
			// without flinch or reload. A live enemy in any other state flinches and gets a
			// refilled shot counter.
			boolean reacts = stats[9] > 0 && state != 10;

			if (state != 10 || (stats[2] & 8) != 0) {
				alertTimer = 2;
				if (!targetVisible) {
					targetVisible = canSeeTarget(x, y);
				}

				if (target != null) {
					faceToward(target.x, target.y);
				}

				if (reacts) {
					pickRandomAnim();
				}

				// The interrupted state is kept in nextState so that state 9 can resume it.
				if (state != 9) {
					nextState = state;
				}

				setState(9);
			}

			if (reacts) {
				reloadShots();
			}
		}

		// Aggro and timer decay runs every tick, before the state logic.
		decayTimers();
		switch (state) {
		// Setup from the placement: stats[12] starts a cinematic Order, stats[10] names the first
		// waypoint and stats[19] the initial state. An initial state of 0 or less, a cinematic
		// state without an Order, or route state 26 without a waypoint removes the enemy.
		case 0:
			if (stats[12] > 0) {
				sequence = new Order();
				sequence.setOrderId(Order.findOrderId(stats[12]), this);
				sequence.start();
				setState(10);
				break;
			}

			if (stats[10] != -1) {
				waypoint = waypointById(stats[10]);
			}

			setState(stats[19]);
			if (stats[19] <= 0) {
				markDead();
				new StringBuffer().append("Wrong InitState of Enemy:")
						.append(uid);
				return;
			}

			// A returning enemy set to idle state 8 is changed to patrol state 6.
			if (isLeashed()) {
				if (stats[10] <= 0) {
					new StringBuffer().append(
							"Waring......The 'Enable Go Back Enemy' has no way!!!--")
							.append(uid);
				}

				if (stats[19] == 8) {
					new StringBuffer()
							.append("Waring......Set The 'Enable Go Back Enemy' state to 'PARTROL'--")
							.append(uid);
					stats[19] = 6;
				}
			}

			if (sequence == null && stats[19] == 10) {
				markDead();
				new StringBuffer().append("Wrong cinematic of Enemy:")
						.append(uid);
				return;
			}

			if (waypoint == null && stats[19] == 26) {
				markDead();
				new StringBuffer().append("Wrong WayPoint of Enemy:")
						.append(uid);
				return;
			}

			// Start animations 61 and 62 mean the enemy first glides to its waypoint in state 41
			// and then idles in state 8; any other animation ends setup here.
			if (getAnimId() != 61 && getAnimId() != 62) {
				if (isPatrol() && stats[19] == 8) {
					stats[19] = 6;
				}
				break;
			}

			if (waypoint == null) {
				markDead();
				new StringBuffer().append("Wrong WayPoint of Enemy:")
						.append(uid);
				break;
			}

			stats[19] = 8;
			setState(41);
			break;
		// Engage. It retreats to its route when in danger, seeks cover when inside its own zone,
		// then fires from the body-box emitter at the target.
		case 1:
			if (stats[9] <= 0) {
				defeatEnemy();
				break;
			}

			if (isBlocked()) {
				break;
			}

			if (isLeashed() && isDanger()) {
				waypoint = null;
				setState(38);
				break;
			}

			// zoneContains tests the given actor against this enemy's own zone. Passing itself
			// checks whether the enemy is still inside its zone.
			if (zoneContains(this)) {
				chooseTarget(targetVisible);
			}

			if (target != null) {
				faceToward(target.x, target.y);
			}

			if (reloadIfEmpty()) {
				break;
			}

			// With no target it plays the idle animation once.
			if (target == null) {
				setAnim(1, 1);
				break;
			}

			// Aims using the animation for the target's angle sector, with base 8.
			setAnim(animForAngle(8, angleToTarget()), -1);
			prepareBoxes(2);
			if (bodyBox[1] == 0 && bodyBox[3] == 0 && bodyBox[0] == 0
					&& bodyBox[2] == 0) {
				break;
			}

			// When boxes of 15 pixels (3840) around the enemy and the target overlap, a close hit
			// of 10 (damage kind 1) lands straight on the player instead of a missile.
			if (Game.rangesOverlap(x - 3840, y - 3840, x + 3840, y + 3840,
					target.x - 3840, target.y - 3840,
					target.x + 3840, target.y + 3840)) {
				Game.player.takeHit(target, rollDamage(1), 0);
				Game.showHitSplash();
				break;
			}

			fireIfVisible(1,
					MathUtil.angleOf(target.x - x,
							target.y - y), bodyBox[0], bodyBox[1],
					zOrder, x, y, false);
			// Each shot uses one from the counter. reloadIfEmpty reloads when it reaches 0.
			stats[16]--;
			break;
		// In cover: fires at the visible target until the counter runs out. Losing sight sets
		// state 2 and animation 0.
		case 3:
			if (isBlocked()) {
				break;
			}

			if (isLeashed() && isDanger()) {
				waypoint = null;
				setState(38);
				break;
			}

			if (!targetVisible) {
				setState(2);
				setAnim(0, -1);
				break;
			}

			if (reloadIfEmpty()) {
				break;
			}

			faceToward(target.x, target.y);
			setAnim(animForAngle(8, angleToTarget()), -1);
			prepareBoxes(2);
			if (bodyBox[1] == 0 && bodyBox[3] == 0 && bodyBox[0] == 0
					&& bodyBox[2] == 0) {
				break;
			}

			fireIfVisible(1,
					MathUtil.angleOf(target.x - x,
							target.y - y), bodyBox[0], bodyBox[1],
					zOrder, x, y, false);
			stats[16]--;
			break;
		// Patrol along the waypoint chain from stats[10], waiting waypoint.delay ticks at each
		// point (stats[20]); arrival means within 3 pixels (768). A returning enemy does nothing
		// here. A visible target, a stats[10] of -1 or a broken chain sends it to state 8.
		case 6:
			if (isBlocked() || isLeashed()) {
				break;
			}

			if (stats[10] != -1 && !targetVisible) {
				if (waypoint == null) {
					waypoint = waypointById(stats[10]);
				}

				if (stats[20] > 0) {
					setAnim(1, -1);
					stats[20]--;
					break;
				}

				if (waypoint == null) {
					setState(8);
					break;
				}

				setAnim(2, -1);
				faceToward(waypoint.x, waypoint.y);
				if (reachedPoint(waypoint.x, waypoint.y, 768)) {
					stats[20] = waypoint.delay;
					waypoint = waypointById(waypoint.nextId);
				}
				break;
			}

			setState(8);
			break;
		// Idle: a visible target starts engagement; otherwise animation 1 replays whenever it
		// ends.
		case 8:
			if (stats[9] <= 0) {
				defeatEnemy();
				break;
			}

			if (targetVisible) {
				setState(1);
				break;
			}

			if (getAnimId() != 1) {
				setAnim(1, 1);
				break;
			}

			if (anim.isFinished()) {
				setAnim(getAnimId(), 1);
			}
			break;
		// Hit reaction. It waits for a one-shot flinch to end (a looping one is not waited on),
		// then dies, resumes nextState, or chooses afresh. A hit that leaves exactly 0 health
		// comes here and dies.
		case 9:
			if (!anim.isFinished() && stats[9] > 0 && lastPlayCount != -1) {
				break;
			}

			if (stats[9] <= 0) {
				defeatEnemy();
				break;
			}

			if (nextState >= 0) {
				setState(nextState);
				break;
			}

			chooseNext();
			break;
		// Cinematic: the script started in state 0 runs until it completes, then a fresh choice.
		case 10:
			sequence.update();
			if (sequence.isComplete()) {
				sequence = null;
				chooseNext();
			}
			break;
		// Dying, with health at 0. When the death animation ends it switches to the matching lying
		// animation and state 46, while a looping death animation goes to state 46 at once. A held
		// actor named by stats[21] is placed here, activated and unpaused.
		case 12:
			stats[9] = 0;
			if (anim.isFinished()) {
				switch (getAnimId()) {
				case 47:
					setAnim(66, 1);
					break;
				case 53:
					setAnim(54, -1);
					break;
				case 63:
					setAnim(65, -1);
					break;
				default:
					setAnim(26, -1);
					break;
				}

				setState(46);
				if (stats[21] != -1) {
					Actor released = Game.findActor(stats[21]);
					// findActor must find stats[21]. The released actor is put one unit below the
					// body.
					released.x = x;
					released.y = y + 1;
					released.activate();
					released.flags &= -17;
				}
				break;
			}

			if (lastPlayCount == -1) {
				setState(46);
				if (stats[21] != -1) {
					Actor released = Game.findActor(stats[21]);
					released.x = x;
					released.y = y + 1;
					released.activate();
					released.flags &= -17;
				}
			}
			break;
		// Reloading. A returning enemy in danger goes back to its route, and an enemy that is off
		// screen while the player is in its zone switches to state 53. Otherwise the reload
		// animation plays and the counter refills when it ends.
		case 13:
			if (stats[9] <= 0) {
				defeatEnemy();
				break;
			}

			if (waypoint != null && isLeashed() && isDanger()) {
				reloadShots();
				setState(6);
				break;
			}

			if (stats[19] != 8 && zoneContains(Game.player)
					&& !Game.overlaps(rangeBox, Game.viewBounds)) {
				setAnim(0, -1);
				setState(53);
				break;
			}

			if (getAnimId() != 44 && getAnimId() != 45) {
				if (isChaseAnim()) {
					setAnim(45, 1);
				} else {
					setAnim(44, 1);
				}
			}

			if (anim.isFinished()) {
				reloadShots();
				chooseNext();
			}
			break;
		// Pauses with animation 5 for stats[17] ticks (40 from load), then returns to cover fire
		// in state 3 with the counter reset to 40.
		case 17:
			if (stats[9] <= 0) {
				defeatEnemy();
				break;
			}

			if (isBlocked()) {
				break;
			}

			if (isLeashed() && isDanger()) {
				waypoint = null;
				setState(38);
				break;
			}

			setAnim(5, -1);
			stats[17]--;
			if (stats[17] <= 0) {
				stats[17] = 40;
				setState(3);
			}
			break;
		// Short scripted aim: idle once, then face the target and play animation 15 once, then
		// state 2. The target must be set by then.
		case 18:
			setAnim(1, 1);
			setState(19);
			break;
		case 19:
			if (anim.isFinished()) {
				faceToward(target.x, target.y);
				setAnim(15, 1);
				setState(20);
			}
			break;
		case 20:
			if (anim.isFinished()) {
				setState(2);
			}
			break;
		// Taken down by the player. The enemy is pinned to the player's position one depth above,
		// turns away from the player, plays animation 47 and dies through state 12.
		case 21:
			if (x < Game.player.x) {
				setFacingLeft(true);
			} else {
				setFacingLeft(false);
			}

			x = Game.player.x;
			y = Game.player.y;
			zOrder = Game.player.zOrder + 1;
			if (Game.player.anim.id == 18 && Game.player.anim.frame == 5) {
				Game.playSfx(31);
			}

			setAnim(47, 1);
			setState(12);
			Game.playSfx(MathUtil.randomRange(19, 21));
			stats[9] = 0;
			break;
		// Route walking at 1280 (5 pixels a tick). At each waypoint it takes the delay. Kind 6
		// starts six ticks of fire and six of pause in state 28, while any other kind waits in
		// state 27. A route that ends removes the enemy.
		case 26:
			setAnim(6, 1);
			if (waypoint == null) {
				if (stats[10] == -1) {
					break;
				}

				waypoint = waypointById(stats[10]);
			}

			faceToward(waypoint.x, waypoint.y);
			if (moveTowardPos(waypoint.x, waypoint.y, 1280)) {
				stats[20] = waypoint.delay;
				velX = 0;
				velY = 0;
				if (waypoint.kind == 6) {
					stats[30] = 6;
					stats[17] = 6;
					setState(28);
				} else {
					setState(27);
				}

				waypoint = waypointById(waypoint.nextId);
				if (waypoint == null) {
					markDead();
					new StringBuffer().append("Wrong Enemy way point:")
							.append(uid);
				}
			}
			break;
		// Waiting at a route point. A fleeing enemy shows animation 71 for stats[17] ticks, then
		// fires in state 28 with stats[17] at 15. Others wait stats[20] ticks and walk on.
		case 27:
			if (isBlocked()) {
				break;
			}

			if (isFleeing()) {
				setAnim(71, 1);
				if (stats[17] > 0) {
					stats[17]--;
					break;
				}

				stats[17] = 15;
				setAnim(5, -1);
				setState(28);
				break;
			}

			setAnim(5, -1);
			if (stats[20] > 0) {
				stats[20]--;
				break;
			}

			setState(26);
			break;
		// Firing round: stats[30] ticks of fire with each shot using the counter, then stats[17]
		// ticks aiming with base animation 33, then both reset to 6 with a reload. Non-fleeing
		// enemies leave for the next waypoint once the delay stats[20] runs out; fleeing ones go
		// back to state 27 after firing.
		case 28:
			if (isBlocked()) {
				break;
			}

			if (stats[30] > 0) {
				stats[30]--;
				setAnim(animForAngle(8, angleToTarget()), -1);
				if (target == null) {
					alertTimer = 2;
					// Without a target it raises the alert and looks again; canSeeTarget's result
					// is not used.
					canSeeTarget(x, y);
				} else {
					faceToward(target.x, target.y);
					if (reloadIfEmpty()) {
						break;
					}

					if (stats[16] > 0) {
						prepareBoxes(2);
						if (bodyBox[1] != 0 || bodyBox[3] != 0
								|| bodyBox[0] != 0 || bodyBox[2] != 0) {
							fireIfVisible(
									1,
									MathUtil.angleOf(
											target.x - x,
											target.y - y),
									bodyBox[0],
									bodyBox[1],
									zOrder, x, y, false);
							stats[16]--;
						}
					}
				}
			} else {
				if (isFleeing()) {
					stats[30] = 10;
					setState(27);
					break;
				}

				if (stats[17] > 0) {
					stats[17]--;
					setAnim(animForAngle(33, angleToTarget()), -1);
				} else {
					stats[30] = 6;
					stats[17] = 6;
					reloadShots();
				}
			}

			if (isFleeing()) {
				break;
			}

			if (stats[20] > 0) {
				stats[20]--;
				break;
			}

			setState(26);
			break;
		// Alarm run. After animation 48 it plays 55 and jumps 40 pixels (10240): rightwards when
		// it stands right of the player facing left, leftwards otherwise. It then plays 56 and is
		// removed.
		case 31:
		case 50:
			if (anim.isFinished()) {
				if (anim.id == 48) {
					setAnim(55, 1);
					if (x > Game.player.x && (flags & 1) != 0) {
						setFacingLeft(true);
						x += 10240;
					} else {
						setFacingLeft(false);
						x -= 10240;
					}
				} else if (anim.id == 55) {
					setAnim(56, 1);
				} else if (anim.id == 56) {
					markDead();
				}
			}
			break;
		// Entry glide to the waypoint at 8 pixels a tick (2048), or 15 (3840) with animation 62,
		// each axis snapping when within one step. A stats[11] above 100 eases toward 100: 40
		// pixels at step 8 is 5 steps, so 150 becomes 140.
		case 41: {
			int deltaX = waypoint.x - x;
			int deltaY = waypoint.y - y;
			int distanceX = MathUtil.abs(deltaX);
			int distanceY = MathUtil.abs(deltaY);
			int step = 2048;
			if (getAnimId() == 62) {
				step = 3840;
			}

			if (distanceX <= step && distanceY < step) {
				x = waypoint.x;
				y = waypoint.y;
				if (stats[11] >= 100) {
					stats[11] = 100;
				}

				setAnim(1, 1);
				alertTimer = 2;
				setState(stats[19]);
				break;
			}

			int distance = distanceX > distanceY ? distanceX : distanceY;
			int steps = distance / step;
			if (steps <= 0) {
				steps = 1;
			}

			if (stats[11] > 100) {
				stats[11] += (100 - stats[11]) / steps;
			}

			if (distanceX <= step) {
				x = waypoint.x;
			} else if (deltaX < 0) {
				x -= step;
			} else {
				x += step;
			}

			if (distanceY <= step) {
				y = waypoint.y;
			} else if (deltaY < 0) {
				y -= step;
			} else {
				y += step;
			}
			break;
		}
		// After a reaction animation: the lying animation for 53 or 68, health 0, and state 12.
		case 45:
			if (anim.isFinished()) {
				switch (getAnimId()) {
				case 53:
					setAnim(54, -1);
					break;
				case 68:
					setAnim(69, -1);
					break;
				default:
					break;
				}

				stats[9] = 0;
				setState(12);
			}
			break;
		case 46:
			// Drops pickup kind stats[43] - 1 once, so 0 means no drop and 3 gives kind 2.
			if (stats[43] != 0) {
				spawnPickup(0 + stats[43] - 1, x, y, 20);
				stats[43] = 0;
			}

			zOrder = 0;
			// Waits for a one-shot lying animation to finish (a looping one is not waited on),
			// then removes the body.
			if (lastPlayCount != -1 && !anim.isFinished()) {
				break;
			}

			markDead();
			break;
		case 48:
			if (anim.isFinished()) {
				resumeState();
			}
			break;
		default:
			break;
		}

		// An enemy riding another actor takes that actor's velocity for this tick.
		if (carrying != null) {
			velX = carrying.velX;
			velY = carrying.velY;
		}

		// Velocity lasts one tick: it is applied here and then zeroed, so knockback from
		// applyDamage moves the enemy once.
		applyVelocity();
		velX = 0;
		velY = 0;
	}

	/**
	 * Bit 32 of stats[2]: setReaction sends these enemies through defeatEnemy.
	 */
	final boolean isGuard() {
		if ((stats[2] & 32) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only acts in states 47 and 48. It plays pendingAnim (or 1) once, then returns to nextState
	 * when that is set and not 47; otherwise it chooses afresh.
	 */
	final void resumeState() {
		if (state != 48 && state != 47) {
			return;
		}

		if (pendingAnim > 0) {
			setAnim(pendingAnim, 1);
		} else {
			setAnim(1, 1);
		}

		if (nextState > 0 && nextState != 47) {
			setState(nextState);
			return;
		}

		chooseNext();
	}

	/**
	 * Cover enemies (stats[22] set by markAttacked) go back to state 3, returning ones to patrol
	 * 6, and all others to engage 1.
	 */
	final void chooseNext() {
		if (isWaiting()) {
			setState(3);
		} else if (isLeashed()) {
			setState(6);
		} else {
			setState(1);
		}

	}

	/**
	 * Applies a player takedown. Reactions 0 and 1 leave 0 health, 2 leaves 5, and 3 sends the
	 * enemy straight to dying; guards (stats[2] bit 32) go through defeatEnemy instead. Every
	 * other outcome ends in state 45, which leads to state 12.
	 */
	final void setReaction(int reaction) {
		if (reaction == 0) {
			Game.playSfx(32);
		} else {
			Game.playSfx(MathUtil.randomRange(19, 21));
		}

		switch (reaction) {
		case 0:
			// Reaction 0 also counts the kill: the slot 9 display fields, level stat 1 and the
			// player's stats[19].
			stats[9] = 0;
			Game.slotY[9] = 120;
			Game.slotTimer[9] = 12;
			Game.slotFrame[9] = 10;
			Game.slotAmount[9]++;
			Game.offsetsX[9] = 5;
			Game.levelStats[1]++;
			Game.player.stats[19]++;
			if (isGuard()) {
				defeatEnemy();
				return;
			}

			setAnim(68, 1);
			break;
		case 1:
			stats[9] = 0;
			if (isGuard()) {
				defeatEnemy();
				return;
			}

			setAnim(68, 1);
			break;
		case 2:
			stats[9] = 5;
			setAnim(68, 1);
			break;
		case 3:
			stats[9] = 0;
			setState(12);
			if (isGuard()) {
				defeatEnemy();
				return;
			}

			setAnim(68, 1);
			return;
		default:
			break;
		}

		setState(45);
	}

	/**
	 * Only a living enemy starts the alarm run of state 31.
	 */
	final void startAlarm() {
		if (stats[9] <= 0) {
			return;
		}

		setAnim(48, 1);
		setState(31);
	}

	final void defeatEnemy() {
		stats[9] = 0;
		carrying = null;
		int roll = MathUtil.randomRange(0, 100);
		// Usually the enemy plays a surrender pose with score side effects. About 15% of the time,
		// or with hitConfirmed set, it plays a fall animation instead. With roll at 15 or below
		// only the last branch can run.
		if (!cheat && (roll <= 15 || Hud.hitConfirmed)) {
			if (roll > 33 && roll <= 66) {
				setAnim(63, 1);
			} else if (roll > 66 && roll <= 100) {
				setAnim(68, 1);
			} else {
				setAnim(53, 1);
			}
		} else {
			// This branch also runs whenever cheat is set, which raises hintLevel to 15. It counts
			// the kill the same way as setReaction 0.
			if (cheat) {
				Game.hintLevel = 15;
			}

			setAnim(18, 1);
			Game.slotY[9] = 120;
			Game.slotTimer[9] = 12;
			Game.slotFrame[9] = 10;
			Game.slotAmount[9]++;
			Game.offsetsX[9] = 5;
			Game.levelStats[1]++;
			Game.player.stats[19]++;
			Game.playSfx(32);
		}

		// State 12 plays out the death whichever branch ran.
		setState(12);
		carried = null;
	}

	/**
	 * Randomizes stats[29] in 0..10 and stats[20] in 2..5, as MathUtil.randomRange produces them.
	 */
	public final void randomizeTimers() {
		stats[29] = MathUtil.randomRange(0, 10);
		stats[20] = MathUtil.randomRange(2, 5);
	}

	/**
	 * Bit 2 of stats[2]: cover-seeking enemies that get eight shots per reload.
	 */
	final boolean isPatrol() {
		if ((stats[2] & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * targetVisible is visibility. A patrol enemy that cannot see its target keeps walking the path toward
	 * it. Otherwise it claims the nearest free cover waypoint.
	 */
	private void chooseTarget(boolean targetVisible) {
		boolean patrol = isPatrol();
		if (!targetVisible && patrol) {
			if (target != null) {
				// Only steps along the path toward the last target; arrival is ignored.
				reachedPoint(target.x, target.y, 1280);
				return;
			}
		} else {
			if (patrol) {
				waypoint = findNearestWaypoint(0, false);
			} else {
				// Non-patrol enemies never take cover and fight where they stand.
				waypoint = null;
			}

			if (waypoint == null) {
				setAnim(animForAngle(8, angleToTarget()), -1);
				setState(1);
				return;
			}

			// Writing uid claims the cover point, so findNearestWaypoint skips it for other
			// enemies.
			waypoint.owner = uid;
			if (reachedPoint(waypoint.x, waypoint.y, 1280)) {
				// In cover the enemy aims once and fires from state 3, and markAttacked makes
				// chooseNext return it there.
				setAnim(animForAngle(8, angleToTarget()), 1);
				setState(3);
				markAttacked();
			}
		}
	}

	/**
	 * stats[24] (player aggro) and stats[25] (ally aggro) fall by one a tick and stop at 0;
	 * stats[36] and stats[37] fall with no floor.
	 */
	private void decayTimers() {
		stats[24]--;
		if (stats[24] <= 0) {
			stats[24] = 0;
		}

		stats[25]--;
		if (stats[25] <= 0) {
			stats[25] = 0;
		}

		stats[36]--;
		stats[37]--;
	}

	/**
	 * Adds aggro and turns toward the attacker. Ally damage (kind 3) adds 40 per point to
	 * stats[25], and other damage 10 per point to stats[24], both capped at 1200; 15 ally damage
	 * adds 600.
	 */
	private void addAggro(int kind, int amount) {
		if (kind == 3) {
			stats[25] += amount * 4 * 10;
			if (Game.ally != null) {
				faceToward(Game.ally.x, Game.ally.y);
			}
		} else {
			stats[24] += amount * 10;
			faceToward(Game.player.x, Game.player.y);
		}

		if (stats[25] > 1200) {
			stats[25] = 1200;
		}

		if (stats[24] > 1200) {
			stats[24] = 1200;
		}
	}

	final boolean isWaiting() {
		if (stats[22] == 1) {
			return true;
		}
		return false;
	}

	private void markAttacked() {
		stats[22] = 1;
	}

	/**
	 * A request for state 23 always calls Game.playSfx(-1), even when already in that state; the
	 * state itself changes only on a new value.
	 */
	private void setState(int newState) {
		if (newState == 23) {
			Game.playSfx(-1);
		}

		if (state == newState) {
			return;
		}
		state = newState;
	}

	/**
	 * Refills the shot counter: 1 for stats[2] bit 4, 8 for patrol enemies, stats[42] when it is
	 * not -1, and otherwise 3.
	 */
	private void reloadShots() {
		if ((stats[2] & 4) == 4) {
			stats[16] = 1;
		} else if ((stats[2] & 2) == 2) {
			stats[16] = 8;
		} else if (stats[42] != -1) {
			stats[16] = stats[42];
		} else {
			stats[16] = 3;
		}

	}

	/**
	 * Aims at target. With no target it aims at the ally in free-aim mode and at the player
	 * otherwise, so Game.ally must exist whenever free aim is on.
	 */
	public final int angleToTarget() {
		int deltaY;
		int deltaX;
		if (target != null) {
			deltaX = target.x - x;
			deltaY = target.y - y;
		} else if (Game.player.isFreeAim()) {
			deltaX = Game.ally.x - x;
			deltaY = Game.ally.y - y;
		} else {
			deltaX = Game.player.x - x;
			deltaY = Game.player.y - y;
		}

		return MathUtil.angleOf(deltaX, deltaY);
	}

	/**
	 * Maps an angle to one of seven aiming animations. 181..202 gives baseAnim, and bands of about
	 * 22 further round the circle add 1 to 6, ending at 53..74 for +6. A shared bound goes to the
	 * first test, so 202 gives +0; 100 matches 96..117 and gives baseAnim + 4.
	 */
	public final int animForAngle(int baseAnim, int angle) {
		if (angle >= 181 && angle <= 202) {
			return baseAnim;
		}
		if (angle >= 202 && angle <= 224 || angle >= 160 && angle <= 181) {
			return baseAnim + 1;
		}
		if (angle >= 224 && angle <= 245 || angle >= 138 && angle <= 160) {
			return baseAnim + 2;
		}
		if (angle >= 245 || angle >= 117 && angle <= 138) {
			return baseAnim + 3;
		}
		if (angle <= 10) {
			return baseAnim + 3;
		}
		if (angle >= 10 && angle <= 32 || angle >= 96 && angle <= 117) {
			return baseAnim + 4;
		}
		if (angle >= 32 && angle <= 53 || angle >= 74 && angle <= 96) {
			return baseAnim + 5;
		}
		if (angle >= 53 && angle <= 74) {
			return baseAnim + 6;
		}
		if (angle >= 64 && angle <= 192) {
			setFacingLeft(true);
		} else {
			setFacingLeft(false);
		}

		return 0;
	}

	/**
	 * Finds the first actor whose shot trail crosses this hit box, skipping retired shots and the
	 * listed kinds. Kind 7 counts as a hit without damage. Any other kind deals rollDamage of its
	 * kind with its stats[3]/stats[4] as knockback and is retired (state 2). At most one shot
	 * registers per call.
	 */
	public final boolean isHitByShot() {
		// Enemies in the alarm run cannot be hit.
		if (type == 1 && state == 31) {
			return false;
		}

		prepareBoxes(0);

		for (int i = 0; i < Game.actorCount; ++i) {
			Actor other;
			if ((other = Game.actors[i]) == null
					|| other.state == 2
					|| other.stats[0] == 1
					|| other.stats[0] == 8
					|| other.stats[0] == 9
					|| other.stats[0] == 10
					|| other.stats[0] == 12
					|| other.stats[0] == 5
					|| !Game.shotTrailCrosses(other, hitBox)) {
				continue;
			}

			if (other.stats[0] != 7) {
				applyDamage(this, rollDamage(other.stats[0]), 1,
						other.stats[3], other.stats[4], other.stats[0]);
				other.state = 2;
			}

			return true;
		}

		return false;
	}

	/**
	 * Linear search; a negative id or no match gives null.
	 */
	public static Target waypointById(int id) {
		if (id < 0) {
			return null;
		}

		for (int i = 0; i < waypoints.length && waypoints[i] != null; i++) {
			if (waypoints[i].id == id) {
				return waypoints[i];
			}
		}

		return null;
	}

	/**
	 * Picks the closest waypoint of the given kind that is free or owned by this actor. Unless
	 * ignoreRange is set, it must be visible and within 60 pixels (15360 >> 8).
	 */
	public Target findNearestWaypoint(int kind, boolean ignoreRange) {
		int nearestIndex = -1;
		int nearestDistance = -1;
		Target origin = new Target(x, y);

		for (int i = 0; i < waypoints.length && waypoints[i] != null; ++i) {
			if (waypoints[i].kind == kind
					&& (waypoints[i].owner == -1 || waypoints[i].owner == uid)
					&& (ignoreRange || canSeeTarget(waypoints[i].x,
							waypoints[i].y))) {
				int distance = distanceBetween(waypoints[i], origin);
				// The first candidate seeds the minimum, and a later one replaces it only when
				// strictly closer, so ties keep the earlier table entry.
				if (nearestDistance == -1) {
					nearestDistance = distance;
					nearestIndex = i;
				}

				if (nearestDistance > distance) {
					nearestDistance = distance;
					nearestIndex = i;
				}
			}
		}

		if (nearestIndex != -1 && (ignoreRange || nearestDistance <= 15360)) {
			return waypoints[nearestIndex];
		}
		return null;
	}

	/**
	 * step is a fixed-point step. The arrival radius is step >> 8 pixels. Otherwise the actor
	 * follows a path built on demand.
	 */
	public final boolean reachedPoint(int targetX, int targetY, int step) {
		// Within reach, any path is dropped. The path is built once on the first call and then
		// kept, so a moving target is followed to where it was; arrival clears the path so the
		// next call builds a new one.
		if (Game.distance(x, y, targetX, targetY) <= step >> 8) {
			clearPath();
			return true;
		}

		if (path == null) {
			findPath(x, y, targetX, targetY);
		}

		if (stepPath(step)) {
			clearPath();
			return true;
		}
		return false;
	}

	/**
	 * Turns right when the target is to the right and left otherwise, so a target straight above
	 * or below (same x) turns it left.
	 */
	public final void faceToward(int targetX, int targetY) {
		if (x == targetX && y == targetY) {
			return;
		}

		if (x - targetX < 0) {
			setFacingLeft(false);
		} else {
			setFacingLeft(true);
		}

	}

	/**
	 * True when the type 1 placement gave the enemy a zone, stats[5..8], of some size.
	 */
	final boolean hasZone() {
		if (stats[7] != 0 || stats[8] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The zone is the rectangle from (stats[5], stats[6]) with width stats[7] * 2 and height
	 * stats[8] * 2; a record value of 40 for stats[7] gives 80 pixels.
	 */
	public final boolean zoneContains(Actor other) {
		return Game.inRect(other.x, other.y, stats[5], stats[6],
				stats[5] + (stats[7] << 1), stats[6] + (stats[8] << 1));
	}

	/**
	 * Sight box of 300 pixels (76800) ahead of the facing side and 300 up and down. A player at
	 * standing height (12800) inside it is seen. At any other height the player is seen only on
	 * tile 7 (facing left) or 6 (facing right), on tile 5 when not below the enemy, or on tile 4
	 * when below. Stealth or disabled attacks hide the player.
	 */
	public final boolean canSeePlayerFrom(int viewX, int viewY) {
		if (Game.player.stealth) {
			return false;
		}

		if (!Game.attackEnabled) {
			return false;
		}

		int range = 76800;
		if (isFacingLeft()) {
			if (Game.inRect(Game.player.x, Game.player.y,
					viewX - range, viewY - range, viewX, viewY + range)) {
				if (Game.player.height != 12800) {
					if (Game.player.tileTypes[8] == 7) {
						return true;
					}

					if (y - Game.player.y >= 0) {
						if (Game.player.tileTypes[8] == 5) {
							return true;
						}
					} else if (Game.player.tileTypes[8] == 4) {
						return true;
					}

					return false;
				}

				return true;
			}
		} else if (Game.inRect(Game.player.x, Game.player.y,
				viewX, viewY - range, viewX + range, viewY + range)) {
			if (Game.player.height != 12800) {
				if (Game.player.tileTypes[8] == 6) {
					return true;
				}

				if (y - Game.player.y >= 0) {
					if (Game.player.tileTypes[8] == 5) {
						return true;
					}
				} else if (Game.player.tileTypes[8] == 4) {
					return true;
				}

				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Ally sight uses the same box but only 150 pixels up and down, and a low-stance ally is seen
	 * only on the tile types listed for the player. An ally with stats[13] of 1 is never seen, nor
	 * is one that is not ready outside free aim.
	 */
	public final boolean canSeeAllyFrom(int viewX, int viewY) {
		if (Game.ally == null) {
			return false;
		}
		if (Game.ally.stats[13] == 1) {
			return false;
		}
		if (!Game.allyReady && !Game.player.isFreeAim()) {
			return false;
		}

		int range = 76800;
		int halfRange = 76800 >> 1;
		if (isFacingLeft()) {
			if (Game.inRect(Game.ally.x, Game.ally.y, viewX
					- range, viewY - halfRange, viewX, viewY + halfRange)) {
				if (AiController.isLowStanceAnim(Game.ally.getAnimId())) {
					if (Game.ally.tileTypes[8] == 7) {
						return true;
					}

					if (y - Game.ally.y >= 0) {
						if (Game.ally.tileTypes[8] == 5) {
							return true;
						}
					} else if (Game.ally.tileTypes[8] == 4) {
						return true;
					}

					return false;
				}

				return true;
			}
		} else if (Game.inRect(Game.ally.x, Game.ally.y, viewX,
				viewY - halfRange, viewX + range, viewY + halfRange)) {
			if (AiController.isLowStanceAnim(Game.ally.getAnimId())) {
				if (Game.ally.tileTypes[8] == 6) {
					return true;
				}

				if (y - Game.ally.y >= 0) {
					if (Game.ally.tileTypes[8] == 5) {
						return true;
					}
				} else if (Game.ally.tileTypes[8] == 4) {
					return true;
				}

				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Chooses target and returns whether the enemy may shoot. Only living enemies outside state 54
	 * look, and stats[31] bit 4 blinds them to the player. If both are visible it takes the
	 * nearer; if one is, that one. If neither is, a raised alert still gives a target: the player
	 * when there is no ally, otherwise the player when stats[24] is at least stats[25] outside
	 * free aim, else the ally.
	 */
	public boolean canSeeTarget(int viewX, int viewY) {
		if (stats[9] > 0 && state != 54) {
			boolean playerVisible = (stats[31] & 4) == 0
					&& canSeePlayerFrom(viewX, viewY)
					&& !isLineBlocked(viewX, viewY, Game.player.x,
							Game.player.y, 0);
			boolean allyVisible = canSeeAllyFrom(viewX, viewY)
					&& !isLineBlocked(viewX, viewY, Game.ally.x,
							Game.ally.y, 0);

			// isLineBlocked returns true when a wall blocks, so the negation means a clear view.
			if (playerVisible && allyVisible) {
				if (Game.distance(x, y, Game.ally.x,
						Game.ally.y) < Game.distance(x, y,
						Game.player.x, Game.player.y)) {
					target = Game.ally;
				} else {
					target = Game.player;
				}

				alertTimer = 2;
				return true;
			}

			if (playerVisible) {
				target = Game.player;
				alertTimer = 2;
				if (Game.attackEnabled) {
					return true;
				}
				return false;
			}

			if (allyVisible) {
				target = Game.ally;
				alertTimer = 2;
				if (!Game.allyReady && !Game.player.isFreeAim()) {
					return false;
				}
				return true;
			}

			if (Game.ally == null) {
				target = Game.player;
				if (Game.attackEnabled && alertTimer != 0) {
					return true;
				}
				return false;
			}

			if (!Game.player.isFreeAim() && (stats[31] & 4) == 0
					&& stats[24] >= stats[25]) {
				if (Game.attackEnabled && alertTimer != 0) {
					target = Game.player;
					return true;
				}
				target = null;
			} else {
				if (alertTimer != 0) {
					target = Game.ally;
					return true;
				}
				target = null;
			}

			return false;
		}
		return false;
	}

	/**
	 * Maps the facing bit to 0 when facing left and 4 otherwise.
	 */
	public static int faceDirection(int actorFlags) {
		if ((actorFlags & 1) != 0) {
			return 0;
		}
		return 4;
	}

	/**
	 * Steps step fixed-point units toward the target and snaps when within step >> 8 pixels on
	 * both axes. Velocity is used only as scratch.
	 */
	private boolean moveTowardPos(int targetX, int targetY, int step) {
		if (x == targetX && y == targetY) {
			return true;
		}

		// The move is step times cosOf/sinOf of the angle, shifted down 8 bits. velX/velY are
		// zeroed after use so the move is not repeated by applyVelocity. A step of 3328 snaps
		// within 13 pixels on both axes.
		int angle = MathUtil.angleOf(targetX - x, targetY - y);
		velX = step * MathUtil.cosOf(angle) >> 8;
		velY = step * MathUtil.sinOf(angle) >> 8;
		x += velX;
		y += velY;
		velX = 0;
		velY = 0;
		int snapRadius = step >> 8;
		if (MathUtil.abs(x - targetX >> 8) <= snapRadius
				&& MathUtil.abs(y - targetY >> 8) <= snapRadius) {
			x = targetX;
			y = targetY;
			return true;
		}
		return false;
	}

	/**
	 * Screen-pixel version of moveTowardPos, used by screen-space bosses. The snap radius is a
	 * fixed 16 pixels whatever the step, so a 13-pixel step arrives from up to 16 away.
	 */
	private boolean moveTowardPoint(int targetX, int targetY, int step) {
		if (screenX == targetX && screenY == targetY) {
			return true;
		}

		int angle = MathUtil.angleOf(targetX - screenX, targetY - screenY);
		velX = step * MathUtil.cosOf(angle) >> 8;
		velY = step * MathUtil.sinOf(angle) >> 8;
		screenX += velX;
		screenY += velY;
		velX = 0;
		velY = 0;
		if (MathUtil.abs(screenX - targetX) <= 16
				&& MathUtil.abs(screenY - targetY) <= 16) {
			screenX = targetX;
			screenY = targetY;
			return true;
		}
		return false;
	}

	/**
	 * Subtracts this frame's milliseconds and stops at 0.
	 */
	public static void reduceTime() {
		timeLeft -= MathUtil.frameTime;
		if (timeLeft < 0) {
			timeLeft = 0;
		}

	}

	/**
	 * Draws timeLeft as MM:SS.hh with zero padding: 75430 ms is 75 seconds and 43 hundredths,
	 * giving 01:15.43. At zero nothing is drawn. In free-aim mode the text sits lower, at y 95.
	 */
	public static void drawTime(Graphics graphics) {
		if (timeLeft <= 0) {
			timeLeft = 0;
		} else {
			Game.sprites[5].setAlign(0);
			int seconds;
			String text;
			if ((seconds = timeLeft / 1000) / 60 <= 0) {
				text = "00:";
			} else if (seconds / 60 < 10) {
				text = new StringBuffer().append("0")
						.append(Integer.toString(seconds / 60)).append(":")
						.toString();
			} else {
				text = new StringBuffer().append(Integer.toString(seconds / 60))
						.append(":").toString();
			}

			if (seconds % 60 <= 0) {
				text = new StringBuffer().append(text).append("00.").toString();
			} else if (seconds % 60 < 10) {
				text = new StringBuffer().append(text).append("0")
						.append(Integer.toString(seconds % 60)).append(".")
						.toString();
			} else {
				text = new StringBuffer().append(text)
						.append(Integer.toString(seconds % 60)).append(".")
						.toString();
			}

			int hundredths;
			if ((hundredths = timeLeft / 10 % 100) <= 0) {
				text = new StringBuffer().append(text).append("00").toString();
			} else if (hundredths < 10) {
				text = new StringBuffer().append(text).append("0")
						.append(Integer.toString(hundredths)).toString();
			} else {
				text = new StringBuffer().append(text).append(Integer.toString(hundredths)).toString();
			}

			if (Game.player != null && Game.player.isFreeAim()) {
				Game.sprites[5].drawText(graphics, text, 170, 95, 20);
			} else {
				Game.sprites[5].drawText(graphics, text, 170, 35, 20);
			}
		}
	}

	/**
	 * Relay (type 100). Up to three source/target pairs are given by uid in stats[3..5] and
	 * stats[6..8], a negative id meaning none, and stats[0] is the rule applied each tick.
	 */
	private void updateGroup() {
		Actor[] sources = new Actor[3];
		Actor[] targets = new Actor[3];
		boolean anyLinked = false;

		for (int i = 0; i < 3; ++i) {
			if (stats[3 + i] >= 0) {
				sources[i] = Game.findActor(stats[3 + i]);
			}

			if (stats[6 + i] >= 0) {
				targets[i] = Game.findActor(stats[6 + i]);
			}

			if (sources[i] != null || targets[i] != null) {
				anyLinked = true;
			}
		}

		// Without any linked actor, only the timer rule (6) runs.
		if (!anyLinked && stats[0] != 6) {
			return;
		}

		switch (stats[0]) {
		// Rules 0 and 1 activate or deactivate each target whose source is active.
		case 0:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] != null
						&& sources[i].isActive()
						&& targets[i] != null) {
					targets[i].activate();
				}
			}
			break;
		case 1:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] != null
						&& sources[i].isActive()
						&& targets[i] != null) {
					targets[i].deactivate();
				}
			}
			break;
		// Rules 2 and 3 act on each target whose source is cleared (isCleared) or absent.
		case 2:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] == null) {
					if (targets[i] != null) {
						targets[i].activate();
					}
				} else if (isCleared(sources[i])
						&& targets[i] != null) {
					targets[i].activate();
				}
			}
			break;
		case 3:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] == null) {
					if (targets[i] != null) {
						targets[i].deactivate();
					}
				} else if (isCleared(sources[i])
						&& targets[i] != null) {
					targets[i].deactivate();
				}
			}
			break;
		// Rule 4 fires once when the player touches the zone, or in state 38 or free aim when the
		// zone is on screen, and never for a dead player (state 19). It then activates the targets
		// and removes the relay. An empty-handed player in state 3 or 17, or one pressing action
		// with a weapon, makes it wait.
		case 4:
			if (!Game.overlaps(rangeBox, Game.player.rangeBox)
					&& (Game.player.state != 38 && !Game.player.isFreeAim()
							|| !Game.overlaps(Game.viewBounds, rangeBox))
					|| Game.player.state == 19) {
				break;
			}

			if (Game.player.carrying == null) {
				if (Game.player.state == 3
						|| Game.player.state == 17) {
					break;
				}

				if (Game.isKeyDown(Game.KEY_ACTION) && Game.player.weaponIndex != -1) {
					return;
				}
			}

			for (int i = 0; i < 3; ++i) {
				if (targets[i] != null) {
					targets[i].activate();
				}
			}

			markDead();
			return;
		// Rule 5: the player's attack box touching the zone deactivates the targets once.
		case 5:
			if (Game.overlaps(rangeBox, Game.player.attackBox)) {
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null) {
						targets[i].deactivate();
					}
				}

				markDead();
				return;
			}
			break;
		// Rule 6: when the countdown runs out, the relay is removed and the targets activate.
		// timeLeft is static, so all timers share one clock.
		case 6:
			reduceTime();
			if (timeLeft <= 0) {
				markDead();
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null) {
						targets[i].activate();
					}
				}
			}
			break;
		// Rule 8 waits until every linked source is cleared, then activates the targets once. Rule
		// 9 deactivates them on every tick after that and stays.
		case 8:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] != null && !isCleared(sources[i])) {
					return;
				}
			}

			for (int i = 0; i < 3; ++i) {
				if (targets[i] != null) {
					targets[i].activate();
				}
			}

			markDead();
			return;
		case 9:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] != null && !isCleared(sources[i])) {
					return;
				}
			}

			for (int i = 0; i < 3; ++i) {
				if (targets[i] != null) {
					targets[i].deactivate();
				}
			}
			break;
		// Rule 10: while the player is in state 18, activates targets of type 20.
		case 10:
			if (Game.player.state == 18) {
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null && targets[i].type == 20) {
						targets[i].activate();
					}
				}
			}
			break;
		// Rules 11 and 14 fire on player entry and remove the relay, but only 14 activates the
		// targets. A type 5 or 11 target starts a scope scene: camera mode 7 on the target, with
		// the player in state 38 and standing still. A camera zone target applies its limits at
		// once.
		case 11:
		case 14:
			if (Game.overlaps(rangeBox, Game.player.rangeBox)) {
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null && stats[0] == 14) {
						targets[i].activate();
						if (targets[i].type != 5 && targets[i].type != 11) {
							if (targets[i].type == 103) {
								targets[i].prepareBoxes(3);
								targets[i].updateCameraZone();
							}
						} else {
							Game.player.secondaryWeapon = 0;
							Game.player.ultimateState = 0; // the lock-on on this scene's target (Hud.updateLockOn) is its way out
							Game.setCameraMode(7);
							Game.focusCamera(targets[i], 50);
							Game.player.setState(38);
							Game.player.velX = 0;
							Game.player.velY = 0;
						}
					}
				}

				markDead();
				return;
			}
			break;
		// Rule 12 focuses the camera on the first target whose source is cleared or absent, then
		// removes the relay.
		case 12:
			for (int i = 0; i < 3; ++i) {
				if (sources[i] == null) {
					if (targets[i] != null) {
						Game.focusCamera(targets[i], 0);
						markDead();
						return;
					}
				} else if (isCleared(sources[i]) && targets[i] != null) {
					Game.focusCamera(targets[i], 0);
					markDead();
					return;
				}
			}
			break;
		// Rule 13 focuses the camera on the first target when the player enters, then removes the
		// relay.
		case 13:
			if (Game.overlaps(rangeBox, Game.player.rangeBox)) {
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null) {
						Game.focusCamera(targets[i], 0);
						markDead();
						return;
					}
				}
			}
			break;
		// Rule 15: a raised alert activates the targets once.
		case 15:
			if (alertTimer != 0) {
				for (int i = 0; i < 3; ++i) {
					if (targets[i] != null) {
						targets[i].activate();
					}
				}

				markDead();
				return;
			}
			break;
		// Rule 18 hides its marker unless the player, in state 1 or 2, touches it with the attack
		// box, or stands inside it in state 56.
		case 18:
			if (Game.player.state != 1
					&& Game.player.state != 2
					|| !Game.overlaps(rangeBox, Game.player.attackBox)) {
				if (Game.player.state == 56 && Game.overlaps(rangeBox, Game.player.rangeBox)) {
					return;
				}
				hideMarker();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Trigger zone (type 104). stats[2] is the kind, and the other slots hold its settings from
	 * the record.
	 */
	private void updateTrigger() {
		switch (stats[2]) {
		// Ally zone. While the player's attack box is inside, the right soft key sends the ally to
		// its post and the gauge shows animation 21. Leaving shows 20 or 19, depending on whether
		// the ally was ordered. A disabled or suppressed ally removes the zone.
		case 0:
			if (Game.ally == null) {
				return;
			}

			if (!Game.ally.disabled && !AiController.suppressed) {
				if (Game.overlaps(Game.player.attackBox, rangeBox)) {
					Game.ally.inAllyZone = true;
					if (Game.isPressed(Game.KEY_SOFT_RIGHT))
						Game.ally.postOrdered = true; // the right soft key (the ally icon's button) sends the ally to its post
					if (Game.gauge != null
							&& Game.gauge.id != 22
							&& Game.gauge.id != 21) {
						Game.gauge.setAnim(21, 1);
						return;
					}
					break;
				}

				Game.ally.inAllyZone = false;
				if (Game.gauge != null
						&& (Game.gauge.id == 22 || Game.gauge.id == 21)) {
					if (Game.ally.postOrdered) {
						Game.gauge.setAnim(20, 1);
						return;
					}
					Game.gauge.setAnim(19, 1);
					return;
				}
				break;
			}

			markDead();
			return;
		// Carry lane: sets the carry speed and gives the held object a velocity of stats[5],
		// stats[6] pixels per tick.
		case 3:
			if (Game.overlaps(Game.player.rangeBox, rangeBox) && Game.player.carrying != null) {
				Game.carrySpeed = stats[5];
				Game.player.carrying.velX = stats[5] << 8;
				Game.player.carrying.velY = stats[6] << 8;
				return;
			}
			break;
		// Alarm countdown. stats[7] and stats[8] start equal, and a raised alert bumps stats[7];
		// after that stats[8] falls every tick and fails the level at 0. Starting from 100,
		// failure comes 100 ticks after the alert.
		case 4:
			if (stats[8] != stats[7]) {
				stats[8]--;
				if (stats[8] <= 0) {
					Game.failLevel();
					markDead();
					return;
				}
				break;
			}

			if (alertTimer != 0) {
				stats[7]++;
				return;
			}
			break;
		// Secret: entering unlocks bit stats[9] in both masks, hides the player and removes the
		// zone.
		case 5:
			if (Game.overlaps(Game.player.rangeBox, rangeBox)) {
				Game.player.hidden = true;
				Game.unlockedMask |= 1 << stats[9];
				Game.seenMask |= 1 << stats[9];
				markDead();
				return;
			}
			break;
		// Split zone. Contact with the attack box makes the zone the held object. Inside it the
		// player is centred, set to state 29 and shown in split view between the zone's top and
		// bottom; leaving ends the split view.
		case 7:
			if (Game.overlaps(Game.player.attackBox, rangeBox)
					&& Game.player.carrying == null) {
				Game.player.carrying = this;
			}

			if (Game.overlaps(Game.player.rangeBox, rangeBox)
					&& Game.player.carrying == this) {
				Game.player.x = rangeBox[2] + rangeBox[0] >> 1;
				Game.player.setState(29);
				Game.setCameraMode(6);
				Game.player.inSplitView = true;
				Game.player.splitTop = Game.toScreenY(rangeBox[1]);
				Game.player.splitBottom = Game.toScreenY(rangeBox[3]);
				Game.player.velX = 0;
				Game.player.forceX = 0;
				return;
			}

			if (Game.player.carrying != null
					&& Game.player.carrying == this
					&& !Game.overlaps(Game.player.rangeBox, rangeBox)) {
				Game.player.inSplitView = false;
				Game.player.splitTop = 0;
				Game.player.splitBottom = 0;
				Game.player.carrying = null;
				return;
			}
			break;
		// Scroll follower: stats[11] moves by half the player's horizontal pixel speed, clamped
		// between the zone's left edge and its right edge minus 400. A velX of 2560 (10 pixels)
		// adds 5.
		case 8:
			if (Game.player.velX != 0) {
				int minScroll = rangeBox[0] >> 8;
				int maxScroll = (rangeBox[2] >> 8) - 400;
				stats[11] += Game.player.velX >> 8 >> 1;
				stats[11] = Game.clamp(stats[11], minScroll, maxScroll);
				return;
			}
			break;
		// Grip zone: holding it sets hitsBlocked until the attack box leaves.
		case 9:
			if (Game.overlaps(Game.player.attackBox, rangeBox) && Game.player.carrying == null) {
				Game.player.carrying = this;
				Game.player.hitsBlocked = true;
				return;
			}

			if (Game.player.carrying == this
					&& !Game.overlaps(Game.player.attackBox, rangeBox)) {
				Game.player.carrying = null;
				Game.player.hitsBlocked = false;
				return;
			}
			break;
		// Scope entry. The first pass shows the aim animation (62 with a secondary weapon, else
		// 60), stops the player and switches to camera mode 7 on this zone. The next pass in mode
		// 7 puts the player in state 38 and removes the zone.
		case 11:
			// A dead hero is left to his death (as group rule 4 skips him): the looping scope
			// animation would replace the one whose end leads to the retry page.
			if (Game.player.state == 19) {
				break;
			}
			if (Game.getCameraMode() != 7 && Game.getCameraMode() != 8) {
				if (Game.player.secondaryWeapon != -1) {
					Game.player.setAnim(62, -1);
				} else {
					Game.player.setAnim(60, -1);
				}

				Game.player.velX = 0;
				Game.player.velY = 0;
				Game.player.forceX = 0;
				Game.player.forceY = 0;
				Game.setCameraMode(7);
				Game.focusCamera(this, 50);
				return;
			}

			if (Game.getCameraMode() == 7) {
				Game.player.setState(38);
				markDead();
				return;
			}
			break;
		// Raises the alert once when the player enters.
		case 12:
			if (alertTimer == 0 && Game.overlaps(rangeBox, Game.player.rangeBox)) {
				alertTimer = 2;
				return;
			}
			break;
		// Kind 16 records itself as the pivot, and kind 17 teleports. While the player is inside
		// and the camera is past kind 17's left edge, the camera, the listed actor types and the
		// player move by the gap between that edge and the pivot's, keeping their offsets. With
		// edges at 1000 and 200 pixels, a player at 1050 lands at 250.
		case 16:
			if (Game.overlaps(rangeBox, Game.player.rangeBox)) {
				Game.pivot = this;
				return;
			}
			break;
		case 17:
			if (Game.pivot != null && Game.overlaps(rangeBox, Game.player.hitBox) && Game.cameraX >= rangeBox[0] >> 8) {
				int cameraOffset = Game.cameraX - (rangeBox[0] >> 8) - (Game.player.velX >> 8);
				Game.cameraX = (Game.pivot.rangeBox[0] >> 8) + cameraOffset;
				for (int i = 0; i < Game.updateCount; ++i) {
					Actor other;
					if ((other = Game.updateList[i]) != null
							&& (other.type == 1 || other.type == 4 && Game.resourceByItem[other.stats[0]] == 3
									|| other.type == 7 || other.type == 2 || other.type == 31)) {
						int zoneOffset = other.x - rangeBox[0];
						other.x = Game.pivot.rangeBox[0] + zoneOffset;
					}
				}

				int playerOffset = Game.player.x - rangeBox[0];
				Game.player.x = Game.pivot.rangeBox[0] + playerOffset;
				Game.updateCamera();
				return;
			}
			break;
		// Kind 18 removes itself once stats[14] is 0 or less.
		case 18:
			if (stats[14] <= 0) {
				markDead();
				return;
			}
			break;
		// Kind 19 puts the player into state 19 on entry.
		case 19:
			if (Game.player.state != 19 && Game.overlaps(rangeBox, Game.player.rangeBox)) {
				Game.player.setState(19);
				return;
			}
			break;
		// Kind 23 locks input for stats[8] + 1 ticks; because of the post-decrement, a start of 3
		// tests 3, 2 and 1 and unlocks on 0.
		case 23:
			Game.inputLocked = true;
			if (stats[8]-- <= 0) {
				Game.inputLocked = false;
				markDead();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Checkpoint (type 105): a living player touching it saves once and resets the counter, and
	 * the checkpoint is removed.
	 */
	final void updateCheckpoint() {
		if (Game.overlaps(rangeBox, Game.player.rangeBox) && Game.player.state != 19) {
			markDead();
			Game.saveCheckpoint();
			Game.resetCounter = 0;
		}
	}

	/**
	 * Marker (type 9), with its mode in stats[7]. Modes 0 and 2 show while the player's attack box
	 * touches them. Once touched and then left, a one-shot marker (stats[4] of 1) is removed and
	 * others pause again.
	 */
	private void updateMarker() {
		switch (stats[7]) {
		case 0:
		case 2:
			if (Game.overlaps(Game.player.attackBox, rangeBox)) {
				flags &= -17;
				stats[3] = 1;
				return;
			}

			if (stats[3] == 1) {
				if (stats[4] == 1) {
					markDead();
					childAnim = null;
					return;
				}

				flags |= 16;
				childAnim = null;
				return;
			}
			break;
		// Mode 1, with the player inside the zone: an active marker pauses while the player's own
		// prompt marker is showing, so the two prompts never show together.
		case 1:
			if (Game.containsPoint(Game.player.x, Game.player.y, rangeBox)) {
				if ((flags & 32) == 0) {
					if (Game.player.promptMarker != null && (Game.player.promptMarker.flags & 16) == 0) {
						flags |= 16;
					} else {
						flags &= -17;
					}
				}

				stats[3] = 1;
				return;
			}

			if (stats[3] == 1 && stats[4] == 1) {
				markDead();
				childAnim = null;
				return;
			}
			break;
		// Mode 3, set by spawnMarker, is moved only by its owner.
		case 3:
			return;
		// Mode 4 is removed once it is fully on screen.
		case 4:
			if (Game.fullyInside(rangeBox, Game.viewBounds)) {
				markDead();
				return;
			}
			break;
		// Mode 5 follows actor stats[10] and is removed when that actor is type 6 and the player
		// is not in state 11.
		case 5:
			if (carried != null && carried.type == 6 && Game.player.state != 11) {
				markDead();
				carried = null;
				return;
			}

			if (stats[10] != -1) {
				carried = Game.findActor(stats[10]);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Pickup (type 15); stats[0] is the kind.
	 */
	private void updatePickup() {
		switch (state) {
		case 0:
			prepareBoxes(0);
			// Pickup prompt: the prompt marker shows only while the player touches it, except
			// for kind 2. Kind 4 never shows one.
			if (stats[0] != 2 && !Game.overlaps(hitBox, Game.player.attackBox) && !Game.overlaps(hitBox, Game.player.hitBox)) {
				removeMarker();
			} else if (stats[0] != 4 && placeMarker(5, x - 5120, y)) {
				Game.pickupPromptShown = true;
				Game.pickupDelay = 0;
				showMarker();
			}

			// Without a press (or, for kind 4, without the attack box touching), with the player
			// busy (state 8, 71 or 19), or when not touching, it only checks for collection.
			// Otherwise the player starts the pickup: a sound plays, the player enters state 71
			// and turns to face it.
			if (!Game.isPressed(Game.KEY_ACTION)
					&& (stats[0] != 4 || !Game.overlaps(hitBox, Game.player.attackBox))
					|| Game.player.state == 8
					|| Game.player.state == 71
					|| Game.player.state == 19
					|| !Game.overlaps(hitBox, Game.player.attackBox)
					&& !Game.overlaps(hitBox, Game.player.hitBox)) {
				// Collection happens when the player's animation 67 reaches its last frame while
				// still touching.
				if (Game.player.getAnimId() == 67
						&& Game.player.getFrameIndex() == Game.player.getAnimFrameCount() - 1
						&& (Game.overlaps(hitBox, Game.player.attackBox) || Game.overlaps(hitBox, Game.player.hitBox))) {
					removeMarker();
					// Kind 0 adds 15..30 to the player's stats[10] unless that is -1. Kind 1 adds
					// to stats[11], and kind 2 equips weapon 1. Kind 3 equips weapon 2 unless
					// addAmmoPickup returns true, in which case it adds 15..30 to stats[10]. Kind
					// 4 only sets flags, and kind 8 adds to stats[12].
					switch (stats[0]) {
					case 0:
						Game.slotAmount[0] = MathUtil.randomRange(15, 30);
						if (Game.player.stats[10] != -1) {
							Game.player.stats[10] += Game.slotAmount[0];
						}

						Game.slotFrame[0] = 9;
						Game.itemCollected = true;
						break;
					case 1:
						Game.player.stats[11]++;
						Game.slotFrame[1] = 1;
						Game.extraCollected = true;
						break;
					case 2:
						Game.slotFrame[3] = 2;
						Game.player.equipWeapon(1, 0);
						Game.itemCollected = true;
						break;
					case 3:
						Game.slotFrame[4] = 3;
						if (!Game.player.addAmmoPickup(2)) {
							Game.player.equipWeapon(2, 0);
						} else {
							Game.slotAmount[0] = MathUtil.randomRange(15, 30);
							Game.player.stats[10] += Game.slotAmount[0];
						}

						Game.itemCollected = true;
						break;
					case 4:
						Game.slotFrame[6] = 4;
						Game.itemCollected = true;
						break;
					case 8:
						Game.player.stats[12]++;
						break;
					default:
						break;
					}

					// After collection it rides with the player while animation 6 plays once, then
					// is removed.
					setAnim(6, 1);
					state = 1;
					x = Game.player.x;
					y = Game.player.y + 1;
					zOrder = Game.player.zOrder;
					return;
				}
				break;
			}

			Game.playSfx(29);
			Game.player.setState(71);
			if (!Game.player.isFacing(this)) {
				Game.player.flags ^= 1;
				Game.player.anim.flags ^= 1;
			}
			Game.refreshView();
			return;
		case 1:
			if (anim.isFinished()) {
				markDead();
				return;
			}

			x = Game.player.x;
			y = Game.player.y + 1;
			break;
		default:
			break;
		}

	}

	/**
	 * Starts the order in stats[1] once it is found. Game.levelScript is cleared first, so a
	 * previous order is always replaced.
	 */
	private void updateTaskTrigger() {
		switch (stats[0]) {
		case 0:
			// Starting the Order also clears the alert, disables the ally zone and removes the
			// trigger. When the Order id is not found, the trigger stays and retries every tick.
			Game.levelScript = null;
			if (stats[1] > 0) {
				if (Game.levelScript == null) {
					Game.levelScript = new Order();
				}

				int orderId;
				if (!Game.levelScript.isRunning() && (orderId = Order.findOrderId(stats[1])) >= 0) {
					Game.levelScript.setOrderId(orderId);
					Game.levelScript.start();
					alertTimer = 0;
					if (Game.ally != null) {
						Game.ally.setZoneEnabled(false);
					}

					markDead();
					return;
				}
			}
			break;
		default:
			new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(uid);
			break;
		}

	}

	/**
	 * Projectile (type 2) kinds 0..12 and 14 fly; any other kind stays put.
	 */
	private void updateProjectile() {
		switch (stats[0]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 14:
			moveProjectile();
			break;
		default:
			break;
		}

	}

	/**
	 * Projectile flight. stats[3..4] is the velocity and stats[1..2] the launch point in pixels.
	 * stats[5..6] is the trail tail, stats[8..11] the segment tested against walls, and
	 * stats[15..16] the landing point of lobbed kinds.
	 */
	private void moveProjectile() {
		// Leaving the update area removes it at once.
		if (!onScreen()) {
			markDead();
			return;
		}

		int speedX;
		switch (state) {
		// Launch: records the tail and advances the segment head one step, so the first wall test
		// already looks ahead. Level-script force or carry speed adds horizontal drift.
		case 0:
			stats[5] = x;
			stats[6] = y;
			state = 1;
			speedX = stats[3];
			if (Game.levelScript != null && Game.levelScript.forceMove) {
				speedX = stats[3] + (Game.levelScript.amount << 8);
			}

			if (Game.carrySpeed != 0) {
				speedX = stats[3] + (Game.carrySpeed << 8);
			}

			stats[10] += speedX / Game.moveDivisor;
			stats[11] += stats[4] / Game.moveDivisor;
			return;
		case 1:
			if (stats[0] == 14) {
				velX = 5888;
				applyVelocity();
			}

			// Leaving the view ends the flight, except for kinds 6 and 9 or in free aim. Kind 12
			// is moved to the view edge in its direction of travel and flagged to burst there.
			if (stats[0] != 6
					&& stats[0] != 9
					&& !Game.containsPoint(x, y, Game.viewBounds)
					&& !Game.player.isFreeAim()) {
				stats[17] = 0;
				if (stats[0] == 12) {
					if (stats[1] < x >> 8) {
						x = Game.viewBounds[2];
					} else {
						x = Game.viewBounds[0];
					}

					stats[17] = 1;
				}

				state = 2;
				return;
			}

			speedX = stats[3];
			if (Game.levelScript != null && Game.levelScript.forceMove) {
				speedX = stats[3] + (Game.levelScript.amount << 8);
			}

			if (Game.carrySpeed != 0) {
				speedX = stats[3] + (Game.carrySpeed << 8);
			}

			x += speedX / Game.moveDivisor;
			y += stats[4] / Game.moveDivisor;
			stats[10] += speedX / Game.moveDivisor;
			stats[11] += stats[4] / Game.moveDivisor;
			stats[8] += speedX / Game.moveDivisor;
			stats[9] += stats[4] / Game.moveDivisor;
			// Height falls one pixel a tick at normal speed.
			height -= 256 / Game.moveDivisor;
			zOrder = 21;
			// The tail follows only once the head is more than 70 away, so the drawn trail grows
			// to that length and then keeps it.
			if (Game.distance(x, y, stats[5], stats[6]) > 70) {
				stats[5] += speedX / Game.moveDivisor;
				stats[6] += stats[4] / Game.moveDivisor;
			}

			// Kinds 4 and 6 lob to stats[15..16] and land when y reaches it, and kind 14 climbs
			// until y is at or above stats[16]. Kinds 10 and 11 also end 240 away from launch. All
			// other kinds end when isLineBlocked in mode 1 finds a wall tile on the segment.
			if (stats[0] != 4 && stats[0] != 6) {
				if (stats[0] != 10 && stats[0] != 11) {
					if (stats[0] == 14) {
						if (y <= stats[16]) {
							state = 2;
							y = stats[16];
						}
						return;
					}
				} else if (Game.distance(stats[1] << 8, stats[2] << 8, x, y) > 240) {
					stats[17] = 0;
					state = 2;
					return;
				}

				if (isLineBlocked(stats[8], stats[9], stats[10], stats[11], 1)) {
					state = 2;
					stats[17] = 0;
					return;
				}
				break;
			}

			if (y >= stats[16]) {
				state = 2;
				x = stats[15];
				y = stats[16];
			}
			return;
		// End: removes the projectile once, and kind 12 leaves a blast facing toward its launch
		// side.
		case 2:
			if ((flags & 32768) != 0) {
				return;
			}

			markDead();
			switch (stats[0]) {
			case 12: {
				Actor blast = Game.spawnEffectActor(x, y, 3, 0);
				if (stats[1] < x >> 8) {
					blast.setFacingLeft(true);
					return;
				}
				blast.setFacingLeft(false);
				break;
			}
			default:
				break;
			}
			return;
		// States 3 and 4: after the animation ends, a counter of 100 falls by 20 a tick, ending
		// the projectile on the sixth tick of state 4.
		case 3:
			if (anim != null && anim.isFinished()) {
				state = 4;
				stats[7] = 100;
				return;
			}
			break;
		case 4:
			if (stats[7] <= 0) {
				state = 2;
				return;
			}
			stats[7] -= 20;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the trail only while the head is in view and has moved from the tail. Debug drawing
	 * adds the wall-test segment as a red line.
	 */
	private void drawTrail(Graphics graphics, int kind) {
		if (Game.containsPoint(x, y, Game.viewBounds) && (stats[5] != x || stats[6] != y)) {
			drawTrailSegments(graphics, x, y, kind);
			if (Game.cheatDebugDraw) {
				int fromX = Game.toScreenX(stats[8]);
				int fromY = Game.toScreenY(stats[9]);
				int toX = Game.toScreenX(stats[10]);
				int toY = Game.toScreenY(stats[11]);
				graphics.setColor(16711680);
				graphics.drawLine(fromX, fromY + 35, toX, toY + 35);
			}
		}
	}

	/**
	 * Draws the trail sprite behind the head along angle stats[14]: two segments, each -2 *
	 * cos/sin of that angle further back, plus the head. It uses frame 0 for kinds 0 and 3, else
	 * 2. Parts at or above the 35-pixel top offset are not drawn.
	 */
	private void drawTrailSegments(Graphics graphics, int headX, int headY, int kind) {
		if (childAnim != null) {
			Sprite sprite = childAnim.sprite;
			int stepX = -2 * MathUtil.cosOf(stats[14]);
			int stepY = -2 * MathUtil.sinOf(stats[14]);
			int frame = 2;
			if (kind == 0 || kind == 3) {
				frame = 0;
			}

			int segmentX = headX;
			int segmentY = headY;
			if (stats[14] > 160 && stats[14] < 224) {
				stats[18] -= 2;
			}

			if (stats[18] < 2) {
				stats[18] = 2;
			}

			stats[18] = 2;
			graphics.setColor(16759895);

			for (int i = 0; i < stats[18]; ++i) {
				segmentX += stepX;
				segmentY += stepY;
				int drawX = Game.toScreenX(segmentX);
				int drawY = Game.toScreenY(segmentY);
				drawY += 35;
				if (drawY > 35) {
					sprite.drawFrame(graphics, frame, 0, drawX, drawY, 0);
				}
			}

			if (Game.toScreenY(headY) > 35) {
				sprite.drawFrame(graphics, frame, 0, Game.toScreenX(headX),
						Game.toScreenY(headY) + 35, 0);
			}
		}

	}

	/**
	 * The player sprite is hidden in state 38, which the scope scenes set.
	 */
	private void drawNormal(Graphics graphics) {
		if (Game.player.state != 38) {
			drawAnimPart(graphics);
		}
	}

	private void drawSplit(Graphics graphics) {
		// Split view: draws the sprite above splitTop and again below splitBottom, then restores the
		// full 400x240 clip.
		MathUtil.setClip(0, 0, 400, Game.player.splitTop);
		drawAnimPart(graphics);
		MathUtil.setClip(0, Game.player.splitBottom, 400, 240 - Game.player.splitBottom);
		drawAnimPart(graphics);
		MathUtil.setClip(0, 0, 400, 240);
	}

	/**
	 * Player sprite drawing. Unarmed in game mode 0 it uses palette 3; with stats[16] of 1, the
	 * palette comes from slot 6 of the weapon's 7-entry row in Hud.weaponStats.
	 */
	private void drawAnimPart(Graphics graphics) {
		if (Game.player.state == 72) {
			return;
		}

		if (Game.gameMode == 0 && Game.player.weaponIndex == -1) {
			anim.sprite.paletteOverride = 3;
		} else if (stats[16] == 1) {
			anim.sprite.paletteOverride = Hud.weaponStats[Game.player.weaponIndex
					* 7 + 6];
		}

		if (Hud.warnTimer < 0) {
			Hud.warned = false;
		}

		anim.setScreenPos(screenX, screenY + 35);
		anim.paint();
		// State 17 shows the reload ring, with fill frame = last frame * (reload time - stats[13])
		// / reload time: 8 frames, reload 20 and 5 left give 7 * 15 / 20 = 5.
		if (state == 17) {
			if (childAnim != null
					&& childAnim.sprite == Game.hudSprites[4]) {
				int lastFrame = childAnim.getFrameCount() - 1;
				int reloadTime = Hud.weaponStats[7 * Game.player.weaponIndex + 2];
				int fillFrame = lastFrame * (reloadTime - stats[13]) / reloadTime;
				childAnim.sprite.drawFrame(graphics, 16, fillFrame, screenX, screenY + 35, 0);
			}
		} else if (childAnim != null && childAnim.sprite != Game.hudSprites[6]
				&& state != 17) {
			childAnim.setScreenPos(screenX, screenY);
			childAnim.paint();
		}
	}

	/**
	 * Refreshes the screen position (except for type 25, which places itself) and paints per type.
	 * Speech balloons draw only on the game screen, and debug drawing adds the path.
	 */
	public final void draw(Graphics graphics) {
		int value;
		if (type != 25) {
			updateScreenPos();
		}

		// Every drawn actor except a marker clears showPanel, and a marker with animation 5 sets
		// it again, so the result depends on draw order.
		if (type != 9 && Game.showPanel) {
			Game.showPanel = false;
		}

		switch (type) {
		case 0:
			if (Game.player.inSplitView) {
				drawSplit(graphics);
			} else {
				drawNormal(graphics);
			}
			break;
		case 1:
			// Enemies that Game does not update still animate here, and a finished animation 55
			// turns into a looping 56.
			if (!Game.shouldUpdate(this)) {
				anim.advance(MathUtil.frameTime);
				value = getAnimId();
				if (anim.isFinished() && value == 55) {
					setAnim(56, -1);
				}
			}

			anim.setScreenPos(screenX, screenY + 35);
			// A stunned living enemy keeps the alert raised and is clipped to a box half its width
			// plus 6 pixels on each side, 106 pixels high from 120 above.
			if (stats[9] > 0 && isStunned()) {
				alertTimer = 2;
				value = (rangeBox[2] - rangeBox[0] >> 8 >> 1) + 6;
				MathUtil.setClip(screenX - value, screenY - 120, value << 1, 106);
				anim.paint();
				MathUtil.setClip(0, 0, 400, 240);
			} else {
				anim.paint();
			}
			break;
		case 2:
			// Kinds 10 to 12 are never drawn. In flight, kind 9 is mirrored when stats[8] lies in
			// 65..191, and other kinds draw their trail. Ending states 3 and 4 show the main
			// animation.
			if (stats[0] == 10 || stats[0] == 11 || stats[0] == 12) {
				return;
			}

			if (childAnim != null && state == 1) {
				if (stats[0] == 9) {
					if (stats[8] > 64 && stats[8] < 192) {
						childAnim.flags |= 1;
					} else {
						childAnim.flags &= -2;
					}

					childAnim.setScreenPos(screenX, screenY + 35);
					childAnim.paint();
				} else {
					drawTrail(graphics, stats[0]);
				}
			}

			if (anim != null && (state == 3 || state == 4)) {
				anim.setScreenPos(screenX, screenY + 35);
				anim.paint();
			}
			break;
		case 4:
			anim.sprite.setPalette(palette);
			anim.setScreenPos(screenX, screenY + 35);
			anim.paint();
			break;
		case 5:
			anim.setScreenPos(screenX, screenY + 35);
			anim.paint();
			// The off-screen arrow sits 20 pixels from the left edge when facing left, else at
			// 380.
			if (childAnim != null) {
				childAnim.setScreenPos(isFacingLeft() ? 20 : 380, screenY
						+ 0);
				childAnim.paint();
			}
			break;
		// Effects. Kind 1 draws nothing. Kind 3 subtypes 14 and 15 are moved here in draw: 14 is
		// removed out of view, and 15 ends with its partner. Subtype 21 is drawn 110 pixels left
		// and subtype 0 40 pixels lower.
		case 7:
			switch (stats[0]) {
			case 1:
				return;
			case 3:
				if (stats[1] == 14) {
					applyVelocity();
					if (!Game.overlaps(rangeBox, Game.viewBounds)) {
						markDead();
					}
					break;
				}

				if (stats[1] == 15) {
					applyVelocity();
					if (partner != null
							&& (partner.flags & 32768) == 0
							&& (partner.type != 2 || partner.state != 2)) {
						break;
					}
					markDead();
				}
				break;
			case 5:
				anim.setScreenPos(screenX, screenY + 35);
				anim.paint();
				break;
			default:
				break;
			}

			if (stats[1] == 15) {
				screenY -= 0;
			}

			if (stats[1] == 21) {
				screenX -= 110;
			}

			if (stats[1] == 0) {
				screenY += 40;
			}

			anim.setScreenPos(screenX, screenY);
			if (stats[1] == 15) {
				screenY += 0;
			}

			anim.paint();
			break;
		case 8:
			anim.sprite.paletteOverride = 2;
			anim.setScreenPos(screenX, screenY + 35);
			anim.paint();
			// The ally's bar fills 22 * stats[8] / stats[17] of its 22 pixels, so stats[17] must
			// not be 0; 30 of 60 fills 11 pixels.
			if (stats[0] == 0 && needsHealthBar()) {
				graphics.setColor(16777215);
				MathUtil.fillRect(graphics, screenX - 12, screenY - 60 + 35, 24, 4);
				graphics.setColor(16711680);
				MathUtil.fillRect(graphics, screenX - 12 + 1, screenY - 60 + 1 + 35,
						22 * stats[8] / stats[17], 2);
			}
			break;
		case 9:
			// Mode 2 markers sit on the player. Mode 4 stays on screen, clamped to x 30 or 370
			// when off either side.
			if (stats[7] == 2) {
				screenX = Game.toScreenX(Game.player.x);
				screenY = Game.toScreenY(Game.player.y);
			} else if (stats[7] == 4) {
				screenX = Game.toScreenX(x);
				if (screenX < 0) {
					screenX = 30;
				} else if (screenX > 400) {
					screenX = 370;
				}

				screenY = Game.toScreenY(y);
			} else {
				updateScreenPos();
			}

			// While playerPhase is not 0, animations 14 and 15 use variant 79 + (phase - 1) * 2.
			if ((anim.id == 14 || anim.id == 15)
					&& Game.playerPhase != 0) {
				anim.setVariant(79 + (Game.playerPhase - 1) * 2);
			}

			anim.sprite.setPalette(palette);
			anim.setScreenPos(screenX, screenY + 35 + 0);
			anim.paint();
			if (anim.id == 5 && !Game.pickupPromptShown) {
				Game.showPanel = true;
			} else if (anim.id != 5) {
				Game.showPanel = false;
			}

			if (childAnim != null) {
				childAnim.paint();
			}

			if (getAnimId() == 36 && Game.iconTimer > 0) {
				Game.drawIcon(screenX, screenY - 40 - 5, Game.iconId,
						Game.iconTimer);
			}
			break;
		case 11:
			anim.setScreenPos(screenX, screenY + 0 + 35);
			anim.paint();
			// The boss bar (60 by 6, starting 30 pixels left of centre and 40 above) shows outside
			// the start and death states and flashes during reactions.
			if (state != 0 && state != 6 && state != 5 && state != 7
					&& !isDisabled() && stats[1] > 0) {
				Game.showBar = true;
				drawBar(stats[1], stats[15], screenX - 30, screenY - 40,
						60, 6, isRangedAnim(getAnimId()));
			}

			if (Order.showWarning) {
				Game.showWarning = true;
			}
			break;
		case 15:
			anim.sprite.setPalette(palette);
			anim.setScreenPos(screenX, screenY + 35);
			anim.paint();
			break;
		case 19:
			anim.sprite.setPalette(palette);
			anim.setScreenPos(screenX, screenY + 35);
			anim.paint();
			break;
		case 25:
			if (state == 0) {
				anim.sprite.setPalette(palette);
				anim.setScreenPos(screenX, screenY + 35);
				anim.paint();
			}
			break;
		case 100:
			zOrder = 100;
			if (stats[0] == 6 && isActive()) {
				drawTime(graphics);
			}
			break;
		default:
			break;
		}

		if (speechBalloon != null && Game.currentState == Game.SCREEN_GAME) {
			speechBalloon.render();
		}

		if (Game.cheatDebugDraw) {
			drawPath();
		}

	}

	/**
	 * Hidden at full health (stats[8] equals stats[17]) unless in game mode 1.
	 */
	public final boolean needsHealthBar() {
		if (Game.gameMode != 1 && stats[8] == stats[17]) {
			return false;
		}
		return true;
	}

	/**
	 * Only flags the actor and asks Game to sweep. The actor keeps being updated until then, which
	 * is why moveProjectile checks bit 32768 before running its ending again.
	 */
	final void markDead() {
		flags |= 32768;
		Game.removalPending = true;
	}

	/**
	 * Drops camera locks this actor holds and frees its animations, sequence and speech balloon.
	 */
	final void releaseAll() {
		// Same release as deactivate for a look zone: movement bounds reset to the map size, and
		// the camera limit it set is cleared (left for kind 0, right for kind 1).
		if (Game.scrollTarget != null && Game.scrollTarget == this) {
			Game.scrollTarget = null;
			Hud.moveBounds[0] = 0;
			Hud.moveBounds[1] = 0;
			Hud.moveBounds[2] = Game.mapInfo[2];
			Hud.moveBounds[3] = Game.mapInfo[3];
			if (stats[0] == 0) {
				Game.cameraLimits[0] = 0;
			} else if (stats[0] == 1) {
				Game.cameraLimits[2] = 0;
			}
		}

		if (Game.cameraLock != null && Game.cameraLock == this) {
			Game.cameraLock = null;
			Game.resetBox(Game.cameraLimits);
		}

		anim = null;
		childAnim = null;
		sequence = null;
		if (speechBalloon != null) {
			speechBalloon.reset();
			speechBalloon = null;
		}

	}

	/**
	 * Turns the listed flag values into 1 and passes all others through, so record value 64 gives
	 * a flag word of 1 while 2 keeps the patrol bit.
	 */
	public static int mapType(int value) {
		switch (value) {
		case 4:
		case 64:
		case 256:
		case 8192:
		case 16384:
		case 32768:
			return 1;
		default:
			return value;
		}
	}

	/**
	 * Builds the actor from a placement record. [1] is uid and [2]/[3] are the pixel position.
	 * Later fields depend on type. animId is the initial animation, playCount the play count and spriteSet the
	 * sprite set.
	 */
	/**
	 * Missile flight setup, run once the aim point is stored in stats[8..9]: the flight lands at
	 * stats[15..16], so that becomes the aim point.
	 */
	final void init() {
		stats[15] = stats[8];
		stats[16] = stats[9];
	}

	/**
	 * The type branch fills stats, flags and depth from record slots that differ by type. Types
	 * 0..99 other than 2 and 30 then get an animation, with the sprite set defaulting to
	 * Game.resourceByKind for the type.
	 */
	public final void load(int actorType, short[] record) {
		this.type = actorType;
		this.uid = record[1];
		this.x = record[2] << 8;
		this.y = record[3] << 8;
		this.updateScreenPos();
		short animId = 0;
		int playCount = -1;
		int spriteSet = -1;
		switch (type) {
		case 0:
			stats = new int[20];
			stats[0] = animId = record[4];
			flags = record[5];
			zOrder = record[6];
			int health = record[7];
			// Difficulty scales type 0 health: difficulty 0 gives 125 percent and 2 gives 80, so
			// 200 becomes 250 or 160.
			if (Game.difficulty == 0) {
				health = health * 125 / 100;
			} else if (Game.difficulty == 2) {
				health = health * 80 / 100;
			}

			stats[2] = stats[1] = health;
			stats[5] = 0;
			stats[14] = record[8];
			this.height = 12800;
			state = 0;
			stats[16] = 1;
			break;
		case 1:
			stats = new int[44];
			stats[0] = animId = record[4];
			// Bit 32 is cleared in the stored copy of record[5], while flags keeps the full value.
			stats[1] = record[5] & -33;
			stats[2] = mapType(record[7]);
			stats[3] = this.x;
			stats[4] = this.y;
			stats[5] = this.x + (record[8] << 8);
			stats[6] = this.y + (record[9] << 8);
			stats[7] = record[10] << 8;
			stats[8] = record[11] << 8;

			// Scaled mode doubles enemy health, so 20 becomes 40. stats[23] and stats[32] keep the
			// start value that isDanger compares against.
			if (Game.isScaled()) {
				stats[9] = stats[23] = stats[32] = record[12] << 1;
			} else {
				stats[9] = stats[23] = stats[32] = record[12];
			}

			stats[10] = record[13];
			stats[11] = record[14];
			// A negative stats[11] becomes 100, the value state 41 eases toward.
			if (stats[11] < 0) {
				stats[11] = 100;
			}

			stats[12] = record[15];
			stats[13] = record[16];
			stats[14] = record[17];
			stats[15] = record[18];
			stats[18] = record[19];
			stats[19] = record[20];
			stats[21] = record[21];
			stats[28] = stats[29] = record[22];
			stats[31] = record[23];
			stats[34] = record[24];
			stats[35] = record[25];
			stats[33] = 0;
			stats[17] = 40;
			stats[22] = 0;
			stats[36] = 100;
			stats[37] = 0;
			stats[38] = 0;
			stats[40] = 0;
			stats[41] = 50;
			stats[42] = record[26];
			stats[16] = 0;
			stats[24] = 1000;
			stats[25] = 900;
			flags = record[5];
			stats[43] = record[27];
			zOrder = record[6];
			this.height = 12800;
			state = 0;
			if (matchesType(animId)) {
				playCount = 1;
			}

			// Skittish enemies keep their zone corner relative to their start position.
			if (isSkittish()) {
				stats[5] -= this.x;
				stats[6] -= this.y;
			}

			// Fleeing enemies start waiting at a route point (state 27) with 10 fire ticks and 15
			// pause ticks.
			if (isFleeing()) {
				stats[19] = 27;
				stats[30] = 10;
				stats[17] = 15;
			}

			if (isSolid()) {
				stats[36] = 0;
			}
			break;
		case 2:
			stats = new int[20];
			stats[0] = record[0];
			stats[1] = record[2];
			stats[2] = record[3];
			stats[3] = record[4] << 8;
			stats[4] = record[5] << 8;
			stats[7] = 178;
			stats[14] = record[8];
			this.height = record[6];
			zOrder = record[7];
			// 65544 is 65536 plus 8: the frozen bit and flag 8.
			flags |= 65544;
			state = 0;
			break;
		case 4:
			stats = new int[5];
			stats[1] = animId = record[5];
			stats[0] = record[4];
			stats[2] = record[8];
			stats[3] = record[9];
			stats[4] = record[10];
			zOrder = record[7];
			flags = record[6];
			switch (spriteSet = Game.resourceByItem[stats[0]]) {
			case 3:
				switch (animId) {
				case 0:
					playCount = 1;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 5:
			stats = new int[20];
			stats[1] = animId = record[5];
			stats[0] = record[4];
			zOrder = record[7];
			flags = record[6];
			stats[2] = record[8];
			stats[4] = record[9];
			stats[5] = record[10];
			stats[6] = record[11];
			stats[13] = record[12];
			stats[14] = record[13];
			stats[16] = record[17];
			stats[17] = record[18];
			stats[7] = 0;
			stats[8] = record[14];
			stats[9] = record[15];
			stats[15] = record[16];
			stats[18] = this.x;
			stats[19] = this.y;
			break;
		case 7:
			stats = new int[26];
			stats[1] = animId = record[5];
			stats[0] = spriteSet = record[4];
			stats[3] = -1;

			for (int i = 0; i < 15; ++i) {
				stats[10 + i] = 0;
			}

			zOrder = 100;
			// Effects always carry flags 4 and 8, so their behaviour stops while a level script
			// runs, and they play their animation once.
			flags = 12 | record[6];
			playCount = 1;
			break;
		case 8:
			stats = new int[20];
			animId = record[14];
			stats[0] = record[4];
			stats[1] = record[5];
			stats[2] = record[6];
			stats[3] = record[7];
			stats[4] = record[8];
			stats[5] = record[9];
			stats[6] = record[10];
			stats[9] = record[13];
			stats[11] = 0;
			stats[12] = 0;
			stats[13] = 0;
			stats[14] = 0;
			stats[16] = 1;
			stats[7] = 0;
			// stats[8] is the current and stats[17] the maximum health, as the bar in draw shows.
			stats[8] = stats[17] = record[15];
			state = record[11];
			nextState = -1;
			pendingAnim = -1;
			flags = record[12];
			zOrder = 20;
			spriteSet = 0;
			break;
		case 9:
			stats = new int[11];
			stats[0] = animId = record[4];
			stats[1] = record[7];
			stats[2] = record[8];
			stats[3] = 0;
			stats[4] = record[9];
			stats[5] = record[10];
			stats[6] = record[11];
			stats[7] = record[12];
			stats[8] = record[13];
			stats[9] = record[14];
			stats[10] = record[15];
			flags = record[5];
			zOrder = record[6];
			// Markers not in mode 1 start paused.
			if (stats[7] != 1) {
				flags |= 16;
			}
			break;
		case 11:
			stats = new int[25];
			stats[0] = record[4];
			stats[1] = stats[15] = record[7];
			stats[2] = record[8];
			stats[23] = record[9];
			stats[24] = record[15];
			stats[5] = 30;
			stats[6] = record[10];
			stats[7] = record[11];
			stats[8] = record[12];
			stats[13] = record[13];
			stats[20] = stats[19] = record[14];
			stats[9] = 3328;
			stats[21] = 0;
			stats[14] = 0;
			stats[16] = 0;
			stats[17] = 20;
			stats[18] = 40;
			stats[22] = 320;
			flags = record[5];
			zOrder = record[6];
			state = 0;
			break;
		case 15:
			stats = new int[1];
			stats[0] = animId = record[4];
			flags = record[5];
			zOrder = record[6];
			state = 0;
			break;
		case 19:
			stats = new int[6];
			stats[1] = animId = record[5];
			stats[4] = record[8];
			// Object ids within the table map to a sprite set; larger values are used directly as
			// the set.
			if (record[4] < Game.resourceByObject.length) {
				stats[0] = spriteSet = Game.resourceByObject[record[4]];
			} else {
				stats[0] = spriteSet = record[4];
			}

			flags = record[6];
			zOrder = record[7];
			break;
		case 25:
			stats = new int[3];
			flags = stats[0] = record[5];
			stats[1] = record[7];
			zOrder = 100;
			break;
		case 32:
			stats = new int[7];
			stats[0] = 3;
			spriteSet = 3;
			animId = record[4];
			zOrder = 100;
			flags = record[5];
			stats[2] = record[8];
			stats[3] = record[9];
			stats[4] = record[6];
			stats[5] = record[7];
			stats[6] = record[7];
			break;
		case 100:
			flags = record[6];
			stats = new int[9];
			stats[0] = record[7];
			stats[1] = record[4];
			stats[2] = record[5];
			stats[3] = record[8];
			stats[4] = record[9];
			stats[5] = record[10];
			stats[6] = record[11];
			stats[7] = record[12];
			stats[8] = record[13];
			break;
		case 101:
			stats = new int[2];
			stats[0] = record[4];
			stats[1] = record[6];
			flags = record[5];
			break;
		// Waypoint records only add an entry to the shared table, with the record's uid as the
		// waypoint id. The actor gets no stats, and createActor does not register it.
		case 102:
			Target newWaypoint;
			(newWaypoint = new Target(this.x, this.y)).id = this.uid;
			newWaypoint.kind = record[4];
			newWaypoint.nextId = record[5];
			newWaypoint.mode = record[6];
			newWaypoint.delay = record[7];
			waypoints[waypointCount++] = newWaypoint;
			break;
		case 103:
			stats = new int[4];
			stats[0] = record[5];
			stats[1] = record[6];
			stats[3] = record[8];
			stats[2] = record[7];
			flags = record[4];
			break;
		case 104:
			stats = new int[15];
			stats[0] = record[4];
			stats[1] = record[5];
			stats[2] = record[7];
			stats[3] = record[8];
			stats[5] = record[9];
			// Kind 6 scales stats[6] by 240/320, so 160 becomes 120.
			if (stats[2] == 6) {
				stats[6] = record[10] * 240 / 320;
			} else {
				stats[6] = record[10];
			}

			// Both copies start equal; kind 4 counts down once they differ.
			stats[7] = stats[8] = record[11];
			stats[9] = record[12];
			stats[10] = record[13];
			stats[13] = record[14];
			stats[14] = record[15];
			flags = record[6];
			break;
		case 105:
			stats = new int[2];
			stats[0] = record[4];
			stats[1] = record[5];
			flags = record[6];
			break;
		case 106:
			stats = new int[1];
			stats[0] = record[4];
			flags = record[5];
			break;
		case 107:
			stats = new int[7];
			stats[0] = record[4];
			stats[1] = record[6];
			stats[2] = record[7];
			stats[3] = record[8];
			stats[4] = record[9] << 8;
			stats[5] = record[10];
			stats[6] = record[11];
			flags = record[5];
			break;
		default:
			this.type = -1;
			break;
		}

		try {
			// Sprite-less types stop here with anim left null.
			if (this.type < 0 || this.type >= 100 || isSpecialType(this.type)) {
				return;
			}

			if (spriteSet < 0) {
				spriteSet = Game.resourceByKind[this.type];
			}

			anim = new Animation(Game.hudSprites[spriteSet], screenX, screenY);
			setAnim(animId, playCount);
			// Reapplies the loaded facing bit to the new animation.
			if (!isFacingLeft()) {
				setFacingLeft(false);
				return;
			}
			setFacingLeft(true);
		} catch (Exception exception) {
			new StringBuffer().append("SetAnim fail ... uniID : ").append(uid);
		}

	}

	/**
	 * Types 2 and 30 get no animation in load.
	 */
	static boolean isSpecialType(int actorType) {
		if (actorType != 2 && actorType != 30) {
			return false;
		}

		return true;
	}

	final boolean isActive() {
		if ((flags & 32) == 0) {
			return true;
		}
		return false;
	}

	final boolean isPaused() {
		if ((flags & 16) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the inactive and paused bits. Some types also get flag 4, and types 20 and 25 also
	 * get flag 8. A timer relay gets flag 4 and a 90-second countdown when none is running. An
	 * already active actor is left unchanged.
	 */
	final void activate() {
		if (isActive()) {
			return;
		}

		flags &= -33;
		flags &= -17;
		if (type == 101 || type == 20 || type == 25 || type == 30
				|| type == 104 && stats[2] == 11 || type == 5 && stats[5] == 3) {
			flags |= 4;
		}

		if (type == 20 || type == 25) {
			flags |= 8;
		}

		if (type == 100 && stats[0] == 6) {
			flags |= 4;
			if (timeLeft <= 0) {
				timeLeft = 90000;
			}
		}

	}

	/**
	 * Sets the inactive bit, clears flag 4 of a timer relay, and gives up any camera lock or
	 * scroll target it holds, as releaseAll does.
	 */
	final void deactivate() {
		flags |= 32;
		if (type == 100 && stats[0] == 6) {
			flags &= -5;
		}

		if (Game.cameraLock != null && Game.cameraLock == this) {
			Game.cameraLock = null;
			Game.resetBox(Game.cameraLimits);
		}

		if (Game.scrollTarget != null && Game.scrollTarget == this) {
			Game.scrollTarget = null;
			Hud.moveBounds[0] = 0;
			Hud.moveBounds[1] = 0;
			Hud.moveBounds[2] = Game.mapInfo[2];
			Hud.moveBounds[3] = Game.mapInfo[3];
			if (stats[0] == 0) {
				Game.cameraLimits[0] = 0;
				return;
			}
			if (stats[0] == 1) {
				Game.cameraLimits[2] = 0;
			}
		}

	}

	/**
	 * Pixel position minus the layer-0 origin; the 35-pixel offset is added only when drawing.
	 */
	final void updateScreenPos() {
		screenX = (x >> 8) - TileLayer.originX(0) + 0;
		screenY = (y >> 8) - TileLayer.originY(0) + 0;
	}

	/**
	 * Inverse of updateScreenPos. The shift binds last, giving (screen + origin) << 8, and the
	 * subpixel parts of x and y are lost.
	 */
	final void syncWorldPos() {
		x = screenX - 0 + TileLayer.originX(0) << 8;
		y = screenY - 0 + TileLayer.originY(0) << 8;
	}

	/**
	 * The update area is the view plus 40 pixels (10240) below, and for types 5 and 8 also 40
	 * pixels on each side; camera zones always count.
	 */
	public final boolean onScreen() {
		if (type == 103) {
			return true;
		}

		if (type != 5 && type != 8) {
			return Game.inRect(
					x,
					y,
					Game.viewBounds[0] - 0,
					Game.viewBounds[1] - 0,
					Game.viewBounds[2] + 0,
					Game.viewBounds[3] + 10240);
		}
		return Game.inRect(
				x,
				y,
				Game.viewBounds[0] - 10240,
				Game.viewBounds[1] - 0,
				Game.viewBounds[2] + 10240,
				Game.viewBounds[3] + 10240);
	}

	public static Actor create(int actorType, short[] data) {
		return createActor(actorType, data);
	}

	/**
	 * Type 0 builds a Hud and type 8 an AiController. Type 2 is refused once 20 missiles exist (the missile list holds 20).
	 */
	public static Actor createActor(int actorType, short[] record) {
		if (actorType == 0) {
			Hud hud;
			(hud = new Hud()).load(actorType, record);
			Game.addActor(hud);
			return hud;
		} else if (actorType == 8) {
			AiController controller;
			(controller = new AiController()).load(actorType, record);
			Game.addActor(controller);
			return controller;
		} else if (actorType == 2 && Game.missileCount >= 20) {
			return null;
		} else {
			Actor actor;
			(actor = new Actor()).load(actorType, record);
			// Waypoint records are only table entries, so they are not added to Game's actor list.
			if (actorType != 102) {
				Game.addActor(actor);
			}

			return actor;
		}
	}

	/**
	 * Tiles are 20 pixels, so an x of 10240 (40 pixels) is column 2. The tile is stored in
	 * tileTypes[8] and returned, with the array allocated on first use.
	 */
	final int tileIndex() {
		int tileX = (x >> 8) / 20;
		int tileY = (y >> 8) / 20;
		if (tileTypes == null) {
			tileTypes = new int[13];
		}

		tileTypes[8] = Game.tileAt(tileX, tileY);
		return tileTypes[8];
	}

	/**
	 * Samples 13 tiles. [0..3] are the middles of the attack box's left, top, right and bottom
	 * edges, [4..7] its corners, [8] the centre, and [9..12] the cells above, left, right and
	 * below. prepareBoxes(1) runs first so the attack box matches the current frame.
	 */
	public final void sampleTiles() {
		prepareBoxes(1);
		int tileX = (x >> 8) / 20;
		int tileY = (y >> 8) / 20;
		int topRow = (attackBox[1] >> 8) / 20;
		int bottomRow = (attackBox[3] >> 8) / 20;
		int leftColumn = (attackBox[0] >> 8) / 20;
		int rightColumn = (attackBox[2] >> 8) / 20;
		if (tileTypes == null) {
			tileTypes = new int[13];
		}

		tileTypes[1] = Game.tileAt(tileX, topRow);
		tileTypes[4] = Game.tileAt(leftColumn, topRow);
		tileTypes[5] = Game.tileAt(rightColumn, topRow);
		tileTypes[6] = Game.tileAt(leftColumn, bottomRow);
		tileTypes[7] = Game.tileAt(rightColumn, bottomRow);
		tileTypes[3] = Game.tileAt(tileX, bottomRow);
		tileTypes[0] = Game.tileAt(leftColumn, tileY);
		tileTypes[2] = Game.tileAt(rightColumn, tileY);
		tileTypes[8] = Game.tileAt(tileX, tileY);
		tileTypes[10] = Game.tileAt(tileX - 1, tileY);
		tileTypes[11] = Game.tileAt(tileX + 1, tileY);
		tileTypes[9] = Game.tileAt(tileX, tileY - 1);
		tileTypes[12] = Game.tileAt(tileX, tileY + 1);
	}

	/**
	 * Allocates the requested box if needed and fills it. Sprite-less actors and markers get
	 * rangeBox from stats whatever kind is asked for. Sprite actors get the requested box from
	 * frame data, left reset when the frame type does not carry it.
	 */
	final void prepareBoxes(int boxKind) {
		switch (boxKind) {
		case 0:
			if (this.hitBox == null) {
				this.hitBox = new int[4];
			}
			break;
		case 1:
			if (this.attackBox == null) {
				this.attackBox = new int[4];
			}
			break;
		case 2:
			if (this.bodyBox == null) {
				this.bodyBox = new int[4];
			}
			break;
		case 3:
			if (this.rangeBox == null) {
				this.rangeBox = new int[4];
			}
			break;
		default:
			break;
		}

		// Sprite-less sizes: relays use stats[1..2] as width and height in pixels, camera zones
		// stats[2..3], and markers stats[1..2] offset by stats[8..9]. Projectile kind 2 gets a
		// 20-pixel square, look zones 40 by 240 pixels, steal zones stats[1..2], and triggers and
		// checkpoints stats[0..1].
		if (anim == null || anim.sprite == null || type == 9) {
			if (type == 100) {
				if (rangeBox == null) {
					rangeBox = new int[4];
				}

				Game.resetBox(rangeBox);
				rangeBox[0] = x;
				rangeBox[1] = y;
				rangeBox[2] = x + (stats[1] << 8);
				rangeBox[3] = y + (stats[2] << 8);
			} else if (type != 104 && type != 105) {
				if (type == 103) {
					if (rangeBox == null) {
						rangeBox = new int[4];
					}

					Game.resetBox(rangeBox);
					rangeBox[0] = x;
					rangeBox[1] = y;
					rangeBox[2] = x + (stats[2] << 8);
					rangeBox[3] = y + (stats[3] << 8);
				} else if (type == 9) {
					if (rangeBox == null) {
						rangeBox = new int[4];
					}

					Game.resetBox(rangeBox);
					rangeBox[0] = x + (stats[8] << 8);
					rangeBox[1] = y + (stats[9] << 8);
					rangeBox[2] = rangeBox[0] + (stats[1] << 8);
					rangeBox[3] = rangeBox[1] + (stats[2] << 8);
				} else if (type == 2) {
					if (stats[0] == 2) {
						if (rangeBox == null) {
							rangeBox = new int[4];
						}

						Game.resetBox(rangeBox);
						rangeBox[0] = x - 2560;
						rangeBox[1] = y - 2560;
						rangeBox[2] = x + 2560;
						rangeBox[3] = y + 2560;
					}
				} else if (type == 106) {
					if (rangeBox == null) {
						rangeBox = new int[4];
					}

					Game.resetBox(rangeBox);
					rangeBox[0] = x - 5120;
					rangeBox[1] = y - 30720;
					rangeBox[2] = x + 5120;
					rangeBox[3] = y + 30720;
				} else if (type == 107) {
					if (rangeBox == null) {
						rangeBox = new int[4];
					}

					Game.resetBox(rangeBox);
					rangeBox[0] = x;
					rangeBox[1] = y;
					rangeBox[2] = x + (stats[1] << 8);
					rangeBox[3] = y + (stats[2] << 8);
				}
			} else {
				if (rangeBox == null) {
					rangeBox = new int[4];
				}

				Game.resetBox(rangeBox);
				rangeBox[0] = x;
				rangeBox[1] = y;
				rangeBox[2] = x + (stats[0] << 8);
				rangeBox[3] = y + (stats[1] << 8);
			}

		} else {
			updateFrameOffset();
			int animId = getAnimId();
			int frame = getAnimFrame();
			int frameCount = getAnimFrameCount();
			switch (boxKind) {
			case 0:
				Game.resetBox(hitBox);
				break;
			case 1:
				Game.resetBox(attackBox);
				break;
			case 2:
				Game.resetBox(bodyBox);
				break;
			case 3:
				Game.resetBox(rangeBox);
				break;
			default:
				return;
			}

			if (animId >= 0 && frame >= 0 && frame <= frameCount - 1) {
				int frameId = anim.sprite.getFrameId(animId, frame);
				switch (boxKind) {
				case 0:
					// boxKind is 0 in this branch, so this block is never run.
					if (boxKind == 4) {
						hitBox[0] = x;
						hitBox[1] = y;
						hitBox[2] = x + (stats[2] << 8);
						hitBox[3] = y + (stats[3] << 8);
						return;
					}

					// Frame types nest: above 0 a frame carries a hit box, above 1 an attack box,
					// above 2 a body box.
					if (anim.sprite.getFrameType(frameId) > 0) {
						buildBox(animId, frame, 0, hitBox, flags & 7);
						return;
					}
					break;
				case 1:
					if (anim.sprite.getFrameType(frameId) > 1) {
						buildBox(animId, frame, 1, attackBox, flags & 7);
						return;
					}
					break;
				case 2:
					if (anim.sprite.getFrameType(frameId) > 2) {
						buildBox(animId, frame, 2, bodyBox, flags & 7);
						return;
					}
					break;
				case 3:
					// The player's range box during a special move or in state 38 is a 40-pixel
					// square at the screen centre.
					if (type == 0
							&& (Game.player.specialActive || Game.player.state == 38)) {
						int centerX = Game.cameraX + 200;
						int centerY = Game.cameraY + 120;
						rangeBox[0] = centerX - 20 << 8;
						rangeBox[1] = centerY - 20 << 8;
						rangeBox[2] = centerX + 20 << 8;
						rangeBox[3] = centerY + 20 << 8;
						return;
					}

					// computeBounds gives pixel offsets, which are made absolute and converted to
					// fixed point.
					anim.sprite.computeBounds(rangeBox, animId, frame, 0, 0, flags & 1);
					rangeBox[0] += x >> 8;
					rangeBox[1] += y >> 8;
					rangeBox[2] += x >> 8;
					rangeBox[3] += y >> 8;
					rangeBox[0] = rangeBox[0] << 8;
					rangeBox[1] = rangeBox[1] << 8;
					rangeBox[2] = rangeBox[2] << 8;
					rangeBox[3] = rangeBox[3] << 8;
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Turns sprite box data into absolute fixed-point coordinates. It adds the frame offset and
	 * the position to the first corner and, except for the body box of types 0 and 1, adds that
	 * corner to [2] and [3] as well. Those body boxes are used only through [0] and [1], as
	 * emitter points.
	 */
	private void buildBox(int animId, int frame, int boxKind, int[] box, int flipFlags) {
		anim.sprite.computeBox(animId, frame, boxKind, box, flipFlags & 7);
		box[0] += this.offsetX >> 8;
		box[1] += this.offsetY >> 8;
		if (type == 1) {
			box[0] += x >> 8;
			box[1] += y >> 8;
			if (boxKind != 2) {
				box[2] += box[0];
				box[3] += box[1];
			}
		} else if (type == 0) {
			box[0] += x >> 8;
			box[1] += y >> 8;
			if (boxKind != 2) {
				box[2] += box[0];
				box[3] += box[1];
			}
		} else {
			box[0] += x >> 8;
			box[1] += y >> 8;
			box[2] += box[0];
			box[3] += box[1];
		}

		box[0] = box[0] << 8;
		box[1] = box[1] << 8;
		box[2] = box[2] << 8;
		box[3] = box[3] << 8;
	}

	/**
	 * tileTypes must be sampled first.
	 */
	final boolean isOnDirectionalTile() {
		int tileType = tileTypes[8];
		return isDirectionalTile(tileType);
	}

	/**
	 * Tile types 4 to 7, which the sight checks test by facing and height.
	 */
	static boolean isDirectionalTile(int tileType) {
		if (tileType != 5 && tileType != 6 && tileType != 7 && tileType != 4) {
			return false;
		}

		return true;
	}

	/**
	 * Walkable tile types, used by findPath and by the knockback test.
	 */
	static boolean isPassableTile(int tileType) {
		if (tileType == 1 || tileType == 4 || tileType == 5 || tileType == 6 || tileType == 7
				|| tileType == 11 || tileType == 9 || tileType == 10 || tileType == 8) {
			return true;
		}

		return false;
	}

	/**
	 * Frozen means flag 65536 is set or the actor is a projectile.
	 */
	final boolean isFrozen() {
		if ((flags & 65536) == 0 && type != 2) {
			return false;
		}

		return true;
	}

	/**
	 * Walks the tiles on a Bresenham line from (startX,startY) to (endX,endY) and returns true when
	 * checkTile reports a hit. Mode 2 or more checks only the first tile.
	 */
	public final boolean isLineBlocked(int startX, int startY, int endX, int endY,
			int mode) {
		// Works on 20-pixel cells. The end cell itself is never tested, so equal start and end
		// cells return false; from cell (0,0) to (3,1) the cells tested are (0,0), (1,0) and
		// (2,0).
		int startPixelX = startX >> 8;
		int startPixelY = startY >> 8;
		int endPixelX = endX >> 8;
		int endPixelY = endY >> 8;
		startX = startPixelX / 20;
		endX = endPixelX / 20;
		startY = startPixelY / 20;
		endY = endPixelY / 20;
		int spanX = endX - startX;
		int spanY = endY - startY;
		int stepX;
		if (spanX < 0) {
			spanX = -spanX;
			stepX = -1;
		} else {
			stepX = 1;
		}

		int stepY;
		if (spanY < 0) {
			spanY = -spanY;
			stepY = -1;
		} else {
			stepY = 1;
		}

		int error;
		if (spanX > spanY) {
			error = spanX >> 1;

			while (startX != endX) {
				if (checkTile(mode, startX, startY)) {
					return true;
				}

				if (mode >= 2) {
					return false;
				}

				startX += stepX;
				if ((error += spanY) > spanX) {
					startY += stepY;
					error -= spanX;
				}
			}
		} else {
			error = spanY >> 1;

			while (startY != endY) {
				if (checkTile(mode, startX, startY)) {
					return true;
				}

				if (mode >= 2) {
					return false;
				}

				startY += stepY;
				if ((error += spanX) > spanY) {
					startX += stepX;
					error -= spanY;
				}
			}
		}

		return false;
	}

	/**
	 * Mode 0 is sight: tile 2 blocks, and a projectile notes it in stats[13]. Mode 1 is impact:
	 * tile 2, or tile 3 for a projectile below 30 pixels (7680), stops the projectile (state 2) at
	 * a random spot in the hit cell.
	 */
	private boolean checkTile(int mode, int tileX, int tileY) {
		switch (mode) {
		case 0:
			if (Game.tileAt(tileX, tileY) == 2) {
				if (type == 2) {
					stats[13] = 2;
				}

				return true;
			}
			break;
		case 1:
			if (Game.tileAt(tileX, tileY) != 2
					&& (Game.tileAt(tileX, tileY) != 3 || this.height >= 7680)) {
				break;
			}

			stats[13] = Game.tileAt(tileX, tileY);
			state = 2;
			// The landing spot keeps the line of flight. Horizontal shots get a random y in the
			// cell plus stats[12], vertical ones a random x, and diagonal ones a random x with y
			// along the slope. With stats[3] 512 and stats[4] 256, a shot from x 100 landing at
			// 140 ends 20 pixels past stats[6].
			if (stats[3] == 0) {
				y = tileY * 20 + MathUtil.randomRange(0, 20) << 8;
				y += stats[12];
			} else if (stats[4] == 0) {
				x = tileX * 20 + MathUtil.randomRange(0, 20) << 8;
			} else if (stats[3] != 0 && stats[4] != 0) {
				int landX = tileX * 20 + MathUtil.randomRange(0, 20);
				int deltaX = landX - (stats[5] >> 8);
				int deltaY = deltaX * stats[4] / stats[3];
				x = landX << 8;
				y = stats[6] + (deltaY << 8);
			}
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Counts as facing when the other actor is within 20 pixels (5120) on either side, or lies on
	 * the side this one faces. Facing left with the other actor 30 pixels to the left is true; 30
	 * pixels to the right is false.
	 */
	final boolean isFacing(Actor other) {
		if (other == null) {
			return false;
		}

		boolean facingLeft = (flags & 1) != 0;
		boolean otherOnLeft = x - other.x > 0;
		boolean close = MathUtil.abs(x - other.x) < 5120;

		if (close) {
			return true;
		}

		if (facingLeft && otherOnLeft) {
			return true;
		}

		if (!facingLeft && !otherOnLeft) {
			return true;
		}
		return false;
	}

	/**
	 * Bit 1 of flags is the one setFacingLeft(true) sets.
	 */
	final boolean isFacingLeft() {
		if ((flags & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * A roll above 70 (about 30 percent) doubles the base for kinds 0, 11 and 2. Kinds 0 and 11
	 * read the weapon's damage from slot 1 of its 7-entry row in Hud.weaponStats, kind 3 is 8 in
	 * free aim and 15 otherwise, and unlisted kinds deal 0.
	 */
	static int rollDamage(int kind) {
		int roll = MathUtil.randomRange(0, 100);
		int multiplier = 1;
		if (roll > 70) {
			multiplier = 2;
		}
		switch (kind) {
		case 0:
		case 11:
			if (cheat) {
				return 250;
			}

			return Hud.weaponStats[Game.player.weaponIndex * 7 + 1] * multiplier;
		case 1:
			return 10;
		case 2:
			if (multiplier == 2) {
				// Kind 2 also sets the shared cheat flag from the roll, which later changes defeatEnemy
				// and the kind 0 damage.
				cheat = true;
			} else {
				cheat = false;
			}
			return 50 * multiplier;
		case 3:
			if (Game.player.isFreeAim()) {
				return 8;
			}
			return 15;
		case 5:
			return 20;
		case 8:
			return 5;
		case 9:
			return 0;
		case 10:
			return 20;
		case 12:
			return 50;
		case 13:
			return 50;
		default:
			return 0;
		}
	}

	/**
	 * mode is the hit mode: 1 knockback, 2 alarm, 4 stun. knockX/knockY are the knockback angle pair
	 * and sourceKind the source kind.
	 */
	final void applyDamage(Actor victim, int damage, int mode, int knockX, int knockY,
			int sourceKind) {
		// The player and the ally take damage through their own fields, and enemies, bosses and
		// moving objects are handled here; other types ignore it.
		if (victim == Game.player) {
			Game.player.takeHit(this, damage, mode);
			return;
		}

		if (victim == Game.ally) {
			// The ally ignores damage of kinds 0 and 2, and its health floors at 0.
			if (sourceKind == 2 || sourceKind == 0) {
				damage = 0;
			}

			Game.ally.stats[8] -= damage;
			if (Game.ally.stats[8] < 0) {
				Game.ally.stats[8] = 0;
				return;
			}
		} else if (victim.type == 1) {
			// Alarm hits skip dying enemies. In a playing game the enemy flinches, then startAlarm
			// moves a living one to state 31 with animation 48, replacing the flinch.
			if (mode == 2) {
				if (victim.state == 12) {
					return;
				}

				if (Game.isPlayingState()) {
					victim.setAnim(18, 1);
					victim.setState(9);
				}

				victim.startAlarm();
				return;
			}

			victim.stats[9] -= damage;
			// Stun hits record the attacker's position in stats[26..27] and send the enemy to
			// state 12.
			if (mode == 4) {
				victim.stats[26] = this.x;
				victim.stats[27] = this.y;
				victim.setAnim(1, 1);
				victim.setState(12);
				return;
			}

			// Knockback hits raise the alert. The push is tried by moving the enemy and then
			// restoring it, and is kept only when the spot is walkable and the hit box stays in
			// view; updateEnemy applies it on its next tick. A knockX of 5120 gives 512, 2 pixels.
			// The trial also clears the victim's force.
			if (mode == 1) {
				alertTimer = 2;
				if ((knockX != 0 || knockY != 0) && victim.stats[9] > 0 && victim.state != 22) {
					// Knockback velocity is 10% of knockX across and of knockY down.
					victim.velX = knockX * 10 / 100;
					victim.velY = knockY * 10 / 100;
					int savedX = victim.x;
					int savedY = victim.y;
					victim.applyVelocity();
					if (!isPassableTile(victim.tileIndex()) || !Game.fullyInside(victim.hitBox, Game.viewBounds)) {
						victim.velX = 0;
						victim.velY = 0;
					}

					victim.x = savedX;
					victim.y = savedY;
				}

				victim.addAggro(sourceKind, damage);
				return;
			}

			// Other modes: health below 0 defeats the enemy at once, otherwise it flinches. A hit
			// that leaves exactly 0 is defeated by state 9 after the flinch.
			if (victim.stats[9] < 0) {
				victim.stats[9] = 0;
				victim.defeatEnemy();
				return;
			}

			victim.setState(9);
			victim.pickRandomAnim();
		} else if (victim.type == 11) {
			victim.stats[1] -= damage;
			if (victim.stats[1] < 0) {
				victim.stats[1] = 0;
			}
		} else if (victim.type == 5) {
			// Moving objects take damage only when stats[4] is 1, and their health floors at 0.
			if (victim.stats[4] != 1) {
				return;
			}

			victim.stats[2] -= damage;
			if (victim.stats[2] < 0) {
				victim.stats[2] = 0;
			}
		}

	}

	/**
	 * Deals the given damage, in the given mode, to every object whose hit box overlaps this one. Type 1
	 * objects are also hit through their range box, and the listed kind is removed instead.
	 */
	final void damageNearby(int damage, int mode, boolean includePlayer) {
		// Nothing happens for an empty hit box, and includePlayer false skips type 0. The mode is
		// also passed as the damage kind, so the ally ignores mode 2 blasts.
		prepareBoxes(0);
		if (hitBox[0] != hitBox[2]) {
			for (int i = 0; i < Game.actorCount; ++i) {
				if (includePlayer || Game.actors[i].type != 0) {
					Game.actors[i].prepareBoxes(0);
					if (Game.overlaps(hitBox, Game.actors[i].hitBox)
							|| Game.actors[i].type == 1
							&& Game.overlaps(hitBox, Game.actors[i].rangeBox)) {
						if (Game.actors[i].type == 19
								&& Game.actors[i].stats[0] == 11) {
							Game.actors[i].markDead();
						} else {
							applyDamage(Game.actors[i], damage, mode, 0, 0, mode);
						}
					}
				}
			}
		}

	}

	/**
	 * Effect (type 7) behaviour, with stats[0] the effect group, stats[1] the subtype and stats[2]
	 * a step counter. Groups 1 and 5 are passive. After the switch, any effect that falls through
	 * is removed when its animation ends.
	 */
	final void updateEffectActor() {
		switch (stats[0]) {
		case 1:
			return;
		case 3: {
			int curveSteps = 8;
			if (stats[1] == 22) {
				curveSteps = 4;
			}

			// Subtypes 1, 5 and 6 form the blast row: looping, dealing 20 in mode 1 each tick, and
			// removed once out of view.
			switch (stats[1]) {
			case 1:
			case 5:
			case 6:
				setAnim(stats[1], -1);
				damageNearby(20, 1, true);
				if (!Game.overlaps(rangeBox, Game.viewBounds)) {
					markDead();
				}
				return;
			// Thrown subtypes follow a curve for curveSteps + 1 positions and then switch to their
			// resting variant: 8 to 10, 7 to 9, 12 to 13.
			case 7:
			case 8:
			case 12:
				if (stats[2] > curveSteps) {
					if (stats[1] == 8) {
						stats[1] = 10;
						setAnim(10, 1);
						return;
					}

					if (stats[1] == 7) {
						stats[1] = 9;
						setAnim(9, 1);
						return;
					}

					if (stats[1] == 12) {
						stats[1] = 13;
						setAnim(13, 1);
					}
					return;
				}

				// Position follows a curve through three points. The parameter runs 0..stepCount
				// over curveSteps steps, 8 normally or 4 for 22.
				MathUtil.curvePoint(Game.toScreenX(stats[4]),
						Game.toScreenY(stats[5]),
						Game.toScreenX(stats[6]),
						Game.toScreenY(stats[7]),
						Game.toScreenX(stats[8]),
						Game.toScreenY(stats[9]), stats[2]
								* MathUtil.stepCount / curveSteps);
				// With 8 steps, stats[2] of 4 evaluates the curve halfway. The point comes back in
				// MathUtil.resultX/resultY as screen pixels and is written to x and y.
				screenX = MathUtil.resultX;
				screenY = MathUtil.resultY;
				syncWorldPos();
				stats[2]++;
				// Subtype 8 stops early on a stunned enemy it overlaps.
				if (stats[1] == 8) {
					for (int i = 0; i < Game.actorCount; ++i) {
						if (Game.actors[i].type == 1
								&& Game.actors[i].isStunned()
								&& Game.overlaps(rangeBox,
										Game.actors[i].rangeBox)) {
							stats[1] = 10;
							setAnim(10, 1);
							return;
						}
					}
				}
				return;
			// Resting charge that explodes when its animation ends. Meanwhile a free-handed player
			// touching it gets a prompt, and key code 262144 picks it up (player state 40). It
			// also removes bomb-kind 11 subtype 0 actors it overlaps.
			case 9:
			case 10:
				if (anim.isFinished()) {
					Game.explodeAt(x, y, -1, false, false, false, 0);
					markDead();
					hideMarker();
					Game.lockFollow = false;
					return;
				}

				if (Game.overlaps(Game.player.attackBox, rangeBox)
						&& Game.player.carried == null
						&& Game.player.carrying == null) {
					if (placeMarker(78, Game.player.x,
							Game.player.y)) {
						Game.lockFollow = true;
						showMarker();
					}

					if (Game.isPressed(262144)) {
						Game.player.setState(40);
						markDead();
						hideMarker();
						Game.lockFollow = false;
						return;
					}
				}

				for (int i = 0; i < Game.actorCount; ++i) {
					if (Game.actors[i].type == 19
							&& Game.actors[i].stats[0] == 11
							&& Game.actors[i].stats[1] == 0
							&& Game.overlaps(Game.actors[i].rangeBox,
									rangeBox)) {
						Game.actors[i].markDead();
					}
				}
				return;
			// Subtype 14 keeps its screen position while attached to a type 22 partner.
			case 14:
				if (partner != null && partner.type == 22) {
					syncWorldPos();
				}
				break;
			// Subtype 15 falls until it reaches its partner's y, then sets partner stats[2] to -2
			// and is removed. Without a partner it is removed at once.
			case 15:
				if (partner != null) {
					applyVelocity();
					updateScreenPos();
					if (y < partner.y) {
						return;
					}

					y = partner.y;
					partner.stats[2] = -2;
				}

				markDead();
				return;
			default:
				// Any other subtype is a blast dealing 100 in mode 2 each tick until its animation
				// ends.
				damageNearby(100, 2, true);
				break;
			}
			break;
		}
		case 5:
			return;
		default:
			break;
		}

		if (anim == null || anim.isFinished()) {
			markDead();
		}
	}

	/**
	 * Camera zone (type 103). While the player's hit box is fully inside (or, in free aim, the
	 * screen centre), the zone takes the camera lock if free and clamps the edges chosen by
	 * stats[1]: 1 left, 2 top, 4 right (minus the 400-pixel width), 8 bottom (minus 240). Leaving
	 * releases the lock and resets the limits.
	 */
	final void updateCameraZone() {
		// Skipped entirely for a dead player.
		if (Game.player.state == 19) {
			return;
		}

		boolean inside = Game.fullyInside(Game.player.hitBox, rangeBox);
		if (Game.player.isFreeAim()) {
			inside = Game.containsPoint(Game.cameraX + 200 << 8, Game.cameraY + 120 << 8,
					rangeBox);
		}

		if (inside && (Game.cameraLock == null || Game.cameraLock == this)) {
			Game.cameraLock = this;
			if ((stats[1] & 1) != 0) {
				Game.cameraLimits[0] = rangeBox[0] >> 8;
			}

			if ((stats[1] & 2) != 0) {
				Game.cameraLimits[1] = rangeBox[1] >> 8;
			}

			if ((stats[1] & 4) != 0) {
				Game.cameraLimits[2] = (rangeBox[2] >> 8) - 400;
			}

			if ((stats[1] & 8) != 0) {
				Game.cameraLimits[3] = (rangeBox[3] >> 8) - 240;
				return;
			}
		} else if (Game.cameraLock == this) {
			Game.cameraLock = null;
			Game.resetBox(Game.cameraLimits);
		}
	}

	/**
	 * While visible, it limits camera scroll at this x. Kinds 0 and 2 act when the player is right
	 * of it, kinds 1 and 3 when left. Kinds 2 and 3 do not move cameraLimits.
	 */
	private void updateLook() {
		// Movement bounds reset to the whole map each time, before the side rule applies. The new
		// bound is clamped to mapInfo[7] and mapInfo[8] on the left, or mapInfo[7] and mapInfo[2]
		// on the right.
		if (Game.overlaps(rangeBox, Game.viewBounds)) {
			Game.scrollTarget = this;
			Hud.moveBounds[0] = 0;
			Hud.moveBounds[1] = 0;
			Hud.moveBounds[2] = Game.mapInfo[2];
			Hud.moveBounds[3] = Game.mapInfo[3];
			if ((stats[0] == 0 || stats[0] == 2) && Game.player.x >= x) {
				if (stats[0] != 2) {
					Game.cameraLimits[0] = x >> 8;
				}

				Hud.moveBounds[0] = x >> 8;
				Hud.moveBounds[0] = Game.clamp(Hud.moveBounds[0], Game.mapInfo[7], Game.mapInfo[8]);
				return;
			}

			if ((stats[0] == 1 || stats[0] == 3) && Game.player.x <= x) {
				if (stats[0] != 3) {
					Game.cameraLimits[2] = (x >> 8) - 400;
				}

				Hud.moveBounds[2] = x >> 8;
				Hud.moveBounds[2] = Game.clamp(Hud.moveBounds[2], Game.mapInfo[7], Game.mapInfo[2]);
			}
		}

	}

	/**
	 * Sides 1 and 3 need the player facing left, and 0 and 2 facing right.
	 */
	private boolean playerFacesSide() {
		if ((stats[3] == 1 || stats[3] == 3) && Game.player.isFacingLeft()
				|| (stats[3] == 0 || stats[3] == 2) && !Game.player.isFacingLeft()) {
			return true;
		}

		return false;
	}

	/**
	 * Steal zone (type 107), ignored in free aim. Kinds 0 and 3 act when a player in state 1 or 2
	 * stands inside facing the set side. Kind 1 moves a player in state 24 along the zone's
	 * diagonal.
	 */
	private void updateSteal() {
		if (Game.player.isFreeAim()) {
			return;
		}

		switch (stats[0]) {
		case 0:
		case 3:
			if (Game.player.state != 2 && Game.player.state != 1) {
				break;
			}

			int[] zone = new int[4];
			zone[0] = rangeBox[0] - 0;
			zone[1] = rangeBox[1] - 0;
			zone[2] = rangeBox[2] + 0;
			zone[3] = rangeBox[3] + 0;
			if (Game.containsPoint(Game.player.x, Game.player.y, zone)
					&& playerFacesSide()) {
				Game.playSfx(11);
				// Kind 0 sets state 23 with animation 42. Side 1 queues action 2, side 0 action 4,
				// and sides 2 and 3 action 1 with the player centred.
				if (stats[0] == 0) {
					Game.player.velX = 0;
					Game.player.velY = 0;
					Game.player.state = 23;
					Game.player.setAnim(42, 1);
					if (stats[3] == 1) {
						Game.player.pendingAction = 2;
						break;
					}

					if (stats[3] == 0) {
						Game.player.pendingAction = 4;
						break;
					}

					if (stats[3] == 2 || stats[3] == 3) {
						Game.player.pendingAction = 1;
						Game.player.x = rangeBox[0] + rangeBox[2] >> 1;
					}
					return;
				}

				// Kind 3 snaps the player to the zone edge they face and starts state 30 with
				// animation 51.
				if (stats[0] == 3) {
					Game.player.velX = 0;
					Game.player.velY = 0;
					if (Game.player.isFacingLeft()) {
						Game.player.x = rangeBox[0];
					} else {
						Game.player.x = rangeBox[2];
					}

					Game.player.state = 30;
					Game.player.setAnim(51, 1);
					return;
				}
			}
			break;
		case 1:
			if (Game.player.state == 24) {
				Game.player.prepareBoxes(0);
				if (Game.overlaps(rangeBox, Game.player.hitBox)) {
					Game.playSfx(11);
					Game.player.velX = 0;
					Game.player.velY = 0;
					Game.player.state = 26;
					int spanX = rangeBox[2] - rangeBox[0];
					int spanY = rangeBox[3] - rangeBox[1];
					if (stats[3] == 1) {
						spanY = rangeBox[1] - rangeBox[3];
					}

					int run = MathUtil.abs(spanX >> 8);
					int rise = MathUtil.abs(spanY >> 8);
					if (stats[3] == 1) {
						Game.player.setAnim(53, 1);
						Game.player.y = rangeBox[1] + (Game.player.hitBox[0] - rangeBox[0])
								* rise / run;
						Game.player.x = Game.player.hitBox[0];
						Game.player.zOrder = -6;
						return;
					}

					Game.player.setAnim(50, 1);
					Game.player.y = rangeBox[1] + (Game.player.hitBox[2] - rangeBox[0])
							* rise / run;
					Game.player.x = Game.player.hitBox[2];
				}
			}
			break;
		case 2:
			return;
		default:
			break;
		}

	}

	public static boolean spawnPickup(int kind, int x, int y, int depth) {
		short[] record = new short[7];
		record[0] = 15;
		record[1] = -1;
		record[2] = (short) (x >> 8);
		record[3] = (short) (y >> 8);
		record[4] = (short) kind;
		record[5] = 0;
		record[6] = (short) depth;
		if (create(15, record) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a type 9 marker with a 50x50 zone. stats[7]=3 makes updateMarker leave it alone.
	 */
	private boolean spawnMarker(int animId, int firstValue, int secondValue, int positionX, int positionY) {
		short[] record = new short[16];
		record[0] = 9;
		record[1] = -1;
		record[2] = (short) positionX;
		record[3] = (short) positionY;
		record[4] = (short) animId;
		record[7] = 50;
		record[8] = 50;
		record[9] = 0;
		record[10] = (short) firstValue;
		record[11] = (short) secondValue;
		record[5] = 0;
		record[6] = 100;
		record[13] = 0;
		record[14] = 0;
		record[15] = -1;
		Actor marker;
		if ((marker = create(9, record)) != null) {
			this.promptMarker = marker;
			this.promptMarker.stats[7] = 3;
			return true;
		}
		return false;
	}

	/**
	 * Reuses the existing marker by retargeting its animation and position. Otherwise it spawns
	 * one. A negative animation does nothing.
	 */
	final boolean placeMarker(int animId, int positionX, int positionY) {
		if (animId < 0) {
			return false;
		} else if (this.promptMarker == null) {
			if (this.spawnMarker(animId, 0, 0, positionX, positionY)) {
				return true;
			}
			return false;
		} else if (this.promptMarker != null) {
			this.promptMarker.setAnim(animId, -1);
			this.promptMarker.x = positionX;
			this.promptMarker.y = positionY;
			return true;
		} else {
			return false;
		}
	}

	final void removeMarker() {
		Game.pickupPromptShown = false;
		if (this.promptMarker != null) {
			this.promptMarker.markDead();
			this.promptMarker = null;
		}

	}

	/**
	 * Shows the marker: clears pause and sets the 8/4 flag pair. hideMarker does the
	 * opposite.
	 */
	final void showMarker() {
		if (this.promptMarker != null) {
			this.promptMarker.flags &= -17;
			this.promptMarker.flags |= 8;
			this.promptMarker.flags |= 4;
		}

	}

	final void hideMarker() {
		if (this.promptMarker != null) {
			this.promptMarker.flags |= 16;
			this.promptMarker.flags &= -9;
			this.promptMarker.flags &= -5;
		}

	}

	private void updateBomb() {
		switch (stats[0]) {
		case 11:
			switch (stats[1]) {
			case 0:
				for (int i = 0; i < Game.actorCount; ++i) {
					if (Game.actors[i] != null
							&& Game.actors[i].stats[0] != 1
							&& Game.actors[i].stats[0] != 8
							&& Game.actors[i].stats[0] != 9
							&& Game.actors[i].stats[0] != 5
							&& (Game.shotTrailCrosses(Game.actors[i], rangeBox)
									&& Game.actors[i].stats[0] != 2
									|| Game.actors[i].type == 2 && Game.actors[i].stats[0] == 2 && Game.containsPoint(
											Game.actors[i].stats[15],
											Game.actors[i].stats[16],
											rangeBox))) {
						Game.playSfx(21);
						markDead();
						Actor blast;
						if ((blast = Game.spawnEffectActor(x, y, 3, 0)) != null) {
							blast.flags = Game.player.flags & 3;
						}

						Game.actors[i].state = 2;
						int tileX = (x >> 8) / 20;
						int tileY = (y >> 8) / 20;
						Game.setTile(tileX, tileY, 1);
						Game.queueClear(tileX, tileY);
					}
				}
				return;
			case 1:
				for (int i = 0; i < Game.actorCount; ++i) {
					if (Game.actors[i].type == 5
							&& Game.overlaps(rangeBox, Game.actors[i].rangeBox)) {
						System.out.println("0000000000000000000000000000");
						markDead();
						Game.spawnEffectActor(x, y, 3, 0);
						spawnBlastRow();
						return;
					}
				}
				return;
			default:
				return;
			}
		default:
			break;
		}

	}

	private void updateFollow() {
		switch (state) {
		case 0:
			if (stats[1] > 0) {
				if (Game.followTarget == null) {
					Game.followTarget = Game.findActor(stats[1]);
				}

				if (Game.followTarget == null) {
					state = 1;
					return;
				}

				x = Game.followTarget.x;
				y = Game.followTarget.y;
				if (Game.containsPoint(x, y, Game.viewBounds)) {
					state = 2;
					return;
				}
			} else if (Game.containsPoint(x, y, Game.viewBounds)) {
				state = 1;
				return;
			}

			int centerX = Game.cameraX + 200 << 8;
			int centerY = Game.cameraY + 120 << 8;
			int direction = (MathUtil.angleOf(x - centerX, y - centerY) + 16) / 32;
			int screens = Game.distance(centerX, centerY, x, y) / 400;
			int band;
			if (screens > 2) {
				band = 0;
			} else if (screens >= 1 && screens <= 2) {
				band = 1;
			} else {
				band = 2;
			}

			if (Game.player.isFreeAim()) {
				band = 0;
			}

			stats[2] = 37 + direction % 9 + 9 * band;
			int clipLeft = Game.viewBounds[0] + 7680;
			int clipTop = Game.viewBounds[1] + 7680;
			int clipWidth = Game.viewBounds[2] - Game.viewBounds[0] - 15360;
			int clipHeight = Game.viewBounds[3] - Game.viewBounds[1] - 15360;
			int edgeX = 0;
			int edgeY = 0;
			if (MathUtil.clipLine(centerX, centerY, x, y, clipLeft, clipTop, clipWidth, clipHeight) != 0) {
				if (centerX > x) {
					if (MathUtil.hitPoints[0][0] < centerX) {
						edgeX = MathUtil.hitPoints[0][0];
					} else if (MathUtil.hitPoints[1][0] < centerX) {
						edgeX = MathUtil.hitPoints[1][0];
					}
				} else if (centerX < x) {
					if (MathUtil.hitPoints[0][0] > centerX) {
						edgeX = MathUtil.hitPoints[0][0];
					} else if (MathUtil.hitPoints[1][0] > centerX) {
						edgeX = MathUtil.hitPoints[1][0];
					}
				} else {
					edgeX = centerX;
				}

				if (centerY > y) {
					if (MathUtil.hitPoints[0][1] < centerY) {
						edgeY = MathUtil.hitPoints[0][1];
					} else if (MathUtil.hitPoints[1][1] < centerY) {
						edgeY = MathUtil.hitPoints[1][1];
					}
				} else if (centerY < y) {
					if (MathUtil.hitPoints[0][1] > centerY) {
						edgeY = MathUtil.hitPoints[0][1];
					} else if (MathUtil.hitPoints[1][1] > centerY) {
						edgeY = MathUtil.hitPoints[1][1];
					}
				} else {
					edgeY = centerY;
				}
			}

			screenX = Game.toScreenX(edgeX);
			screenY = Game.toScreenY(edgeY);
			setAnim(stats[2], -1);
			return;
		case 1:
			markDead();
			return;
		case 2:
			if (stats[1] > 0) {
				if (Game.followTarget == null) {
					Game.followTarget = Game.findActor(stats[1]);
				}

				if (Game.followTarget == null) {
					state = 1;
					return;
				}

				x = Game.followTarget.x;
				y = Game.followTarget.y;
				if (!Game.containsPoint(x, y, Game.viewBounds)) {
					state = 0;
					return;
				}
			}
			break;
		default:
			break;
		}

	}

	static boolean isDefeated(Actor actor) {
		if (actor == null) {
			return true;
		}
		if (actor.type == 1) {
			try {
				if (actor.stats[9] > 0) {
					return false;
				}
				return true;
			} catch (Exception exception) {
				exception.printStackTrace();
				return true;
			}
		}
		if (actor.type == 11 && actor.stats[1] <= 0) {
			return true;
		}
		return false;
	}

	static boolean isCleared(Actor actor) {
		if (actor == null) {
			return true;
		}
		if (actor.type == 1) {
			if (actor.anim == null) {
				return true;
			}
			try {
				int animId = actor.anim.id;
				if (!isDefeated(actor) || actor.state != 12 && actor.state != 30 && actor.state != 23
						&& animId != 26 && animId != 54 && animId != 65) {
					return false;
				}
				return true;
			} catch (Exception exception) {
				exception.printStackTrace();
				return true;
			}

		}
		if (actor.type == 11 && actor.anim != null) {
			if (isDefeated(actor)) {
				return true;
			}
		} else if (actor.type == 19 && actor.stats[0] == 11
				&& (actor.flags & 32768) != 0) {
			return true;
		}

		return false;
	}

	public final boolean stepPath(int step) {
		if (path == null) {
			return true;
		}

		if (moveTowardPos(path.x, path.y, step)) {
			path = path.next;
		}

		if (path == null) {
			return true;
		}

		return false;
	}

	public final int pathLength() {
		int length = 0;
		if (this.path == null) {
			return 0;
		}

		for (Target node = this.path; node.next != null; node = node.next) {
			++length;
		}

		return length;
	}

	public final boolean pathTooLong() {
		int length;
		if ((length = this.pathLength()) >= 20) {
			new StringBuffer().append("too many turn ways!!! + len ")
					.append(length);
			return true;
		}
		return false;
	}

	public final void clearPath() {
		if (path != null && path.next != null) {
			path.next.release();
		}

		path = null;
	}

	public final boolean findPath(int startX, int startY, int goalX, int goalY) {
		new StringBuffer().append("Get a Path:").append(uid);
		clearPath();
		int distance;
		if ((distance = Game.distance(startX, startY, goalX, goalY)) < 20) {
			return false;
		}

		this.path = new Target(startX, startY);
		Target head = this.path;
		int walkX = startX;
		int walkY = startY;
		int stepX = 0;
		int stepY = 0;
		boolean searchLeft = true;
		boolean searchRight = true;
		boolean searchUp = true;
		boolean searchDown = true;

		while (distance >= 20 && (searchUp || searchDown || searchLeft || searchRight)) {
			int deltaX = goalX - walkX;
			int deltaY = goalY - walkY;
			if (MathUtil.abs(deltaX) < 5120) {
				stepX = 0;
			} else if (deltaX < 0) {
				stepX = -5120;
			} else if (deltaX > 0) {
				stepX = 5120;
			}

			if (MathUtil.abs(deltaY) < 5120) {
				stepY = 0;
			} else if (deltaY < 0) {
				stepY = -5120;
			} else if (deltaY > 0) {
				stepY = 5120;
			}

			if (stepX == 0 && stepY == 0) {
				if (this.path.next != null) {
					return true;
				}
				return false;
			}

			// walk straight toward the goal while the tiles allow it
			boolean moved = false;
			while (isPassable(walkX + stepX, walkY + stepY) && distance >= 20) {
				walkX += stepX;
				walkY += stepY;
				moved = true;
				distance = Game.distance(walkX, walkY, goalX, goalY);
				deltaX = goalX - walkX;
				deltaY = goalY - walkY;
				if (stepX != 0 && MathUtil.abs(deltaX) < 5120
						|| stepY != 0 && MathUtil.abs(deltaY) < 5120) {
					break;
				}
			}

			if (moved) {
				appendPoint(head, walkX, walkY);
				if (pathTooLong()) {
					return true;
				}

				if (stepX != 0 && MathUtil.abs(deltaX) < 5120
						|| stepY != 0 && MathUtil.abs(deltaY) < 5120) {
					continue;
				}
			}

			// blocked vertically: search sideways for an opening
			boolean horizontalGap = false;
			searchRight = searchLeft = !isPassable(walkX, walkY + stepY);
			// preferLeft prefers the left gap when the actor is moving left or not moving horizontally.
			// Otherwise a right gap is taken at once and a left one only after 8 cells.
			boolean preferLeft = searchLeft && stepX <= 0;
			int sideCells = 0;
			int leftGap = 0;
			int rightGap = 0;
			while (distance >= 20 && (searchLeft || searchRight)) {
				sideCells++;
				if (searchLeft && leftGap == 0) {
					if (!isPassable(walkX - 5120 * sideCells, walkY)) {
						searchLeft = false;
					}

					if (searchLeft && isPassable(walkX - 5120 * sideCells, walkY + stepY)) {
						if (preferLeft) {
							searchRight = false;
							horizontalGap = true;
							break;
						}

						leftGap = sideCells;
					}
				} else if (sideCells >= 8 && leftGap != 0) {
					searchRight = false;
					horizontalGap = true;
					break;
				}

				if (searchRight && rightGap == 0) {
					if (!isPassable(walkX + 5120 * sideCells, walkY)) {
						searchRight = false;
					}

					if (searchRight && isPassable(walkX + 5120 * sideCells, walkY + stepY)) {
						if (!preferLeft) {
							searchLeft = false;
							horizontalGap = true;
							break;
						}

						rightGap = sideCells;
					}
				} else if (sideCells >= 8 && rightGap != 0) {
					searchLeft = false;
					horizontalGap = true;
					break;
				}

				if (!searchLeft && !searchRight) {
					break;
				}

				if (searchLeft && !searchRight) {
					distance = Game.distance(walkX - 5120 * sideCells, walkY + stepY, goalX, goalY);
					continue;
				}

				if (!searchLeft && searchRight) {
					distance = Game.distance(walkX + 5120 * sideCells, walkY + stepY, goalX, goalY);
				}
			}

			if (horizontalGap) {
				boolean stepped = false;
				if (searchLeft) {
					if (leftGap != 0) {
						sideCells = leftGap;
					}

					while (sideCells > 1) {
						sideCells--;
						walkX -= 5120;
						stepped = true;
					}

					if (stepped) {
						appendPoint(head, walkX, walkY);
					}

					walkX -= 5120;
					walkY += stepY;
					appendPoint(head, walkX, walkY);
					if (pathTooLong()) {
						return true;
					}
					continue;
				}

				if (searchRight) {
					if (rightGap != 0) {
						sideCells = rightGap;
					}

					while (sideCells > 1) {
						sideCells--;
						walkX += 5120;
						stepped = true;
					}

					if (stepped) {
						appendPoint(head, walkX, walkY);
					}

					walkX += 5120;
					walkY += stepY;
					appendPoint(head, walkX, walkY);
					if (pathTooLong()) {
						return true;
					}
				}
				continue;
			}

			// blocked horizontally: search up and down for an opening
			boolean verticalGap = false;
			searchUp = true;
			searchDown = true;
			// Same scan along the vertical axis. preferUp prefers the upper gap when moving up or not
			// moving vertically.
			boolean preferUp = stepY <= 0;
			int verticalCells = 0;
			int upGap = 0;
			int downGap = 0;
			while (distance >= 20 && (searchUp || searchDown)) {
				verticalCells++;
				if (searchUp && upGap == 0) {
					if (!isPassable(walkX, walkY - 5120 * verticalCells)) {
						searchUp = false;
					}

					if (searchUp && isPassable(walkX + stepX, walkY - 5120 * verticalCells)) {
						if (preferUp) {
							searchDown = false;
							verticalGap = true;
							break;
						}

						upGap = verticalCells;
					}
				} else if (verticalCells >= 8 && upGap != 0) {
					searchDown = false;
					verticalGap = true;
					break;
				}

				if (searchDown && downGap == 0) {
					if (!isPassable(walkX, walkY + 5120 * verticalCells)) {
						searchDown = false;
					}

					if (searchDown && isPassable(walkX + stepX, walkY + 5120 * verticalCells)) {
						if (!preferUp) {
							searchUp = false;
							verticalGap = true;
							break;
						}

						downGap = verticalCells;
					}
				} else if (verticalCells >= 8 && downGap != 0) {
					searchUp = false;
					verticalGap = true;
					break;
				}

				if (!searchUp && !searchDown) {
					break;
				}

				if (searchUp && !searchDown) {
					distance = Game.distance(walkX + stepX, walkY - 5120 * verticalCells, goalX, goalY);
					continue;
				}

				if (!searchUp && searchDown) {
					distance = Game.distance(walkX + stepX, walkY + 5120 * verticalCells, goalX, goalY);
				}
			}

			if (verticalGap) {
				boolean stepped = false;
				if (searchUp) {
					if (upGap != 0) {
						verticalCells = upGap;
					}

					while (verticalCells > 1) {
						verticalCells--;
						walkY -= 5120;
						stepped = true;
					}

					if (stepped) {
						appendPoint(head, walkX, walkY);
					}

					walkX += stepX;
					walkY -= 5120;
					appendPoint(head, walkX, walkY);
					if (pathTooLong()) {
						return true;
					}
					continue;
				}

				if (searchDown) {
					if (downGap != 0) {
						verticalCells = downGap;
					}

					while (verticalCells > 1) {
						verticalCells--;
						walkY += 5120;
						stepped = true;
					}

					if (stepped) {
						appendPoint(head, walkX, walkY);
					}

					walkX += stepX;
					walkY += 5120;
					appendPoint(head, walkX, walkY);
					if (pathTooLong()) {
						return true;
					}
				}
			}
		}

		return true;
	}

	private static void appendPoint(Target head, int x, int y) {
		Target point = new Target(x, y);

		Target tail;
		for (tail = head; tail.next != null; tail = tail.next) {
			;
		}

		tail.next = point;
	}

	public static int distanceBetween(Target from, Target to) {
		return Game.distance(from.x, from.y, to.x, to.y) << 8;
	}

	/**
	 * A walkable point is one whose tile type isPassableTile accepts.
	 */
	public static boolean isPassable(int x, int y) {
		return isPassableTile(Game.tileAtPixel(x >> 8, y >> 8));
	}

	public final void drawPath() {
		if (this.path == null) {
			return;
		}

		Target node = this.path;
		int segment = 0;
		MathUtil.setColor(-1);

		for (; node.next != null; node = node.next) {
			segment++;
			if ((segment & 1) != 0) {
				MathUtil.setColor(-1);
			} else {
				MathUtil.setColor(-65281);
			}

			MathUtil.drawLine((node.x >> 8) - TileLayer.originX(0),
					(node.y >> 8) - TileLayer.originY(0),
					(node.next.x >> 8) - TileLayer.originX(0),
					(node.next.y >> 8) - TileLayer.originY(0));
		}
	}

	/**
	 * Launches an effect of kind effectKind on a curve from the body box point to (targetX,targetY). The control
	 * point is midway in x and 50 pixels above the higher end.
	 */
	public final void spawnEffect(int effectKind, int targetX, int targetY) {
		Actor projectile = Game.spawnEffectActor(x, y, 3, effectKind);
		projectile.zOrder = zOrder;
		int startX = bodyBox[0];
		int startY = bodyBox[1];
		int endX = targetX;
		int endY = targetY;
		int controlX = startX + endX >> 1;
		int topY = startY <= endY ? startY : endY;
		projectile.stats[2] = 0;
		projectile.stats[4] = startX;
		projectile.stats[5] = startY;
		projectile.stats[6] = controlX;
		projectile.stats[7] = topY - 12800;
		projectile.stats[8] = endX;
		projectile.stats[9] = endY;
	}

	public final void say(int lineId, int duration) {
		if (lineId < 0) {
			clearSpeech();
			return;
		}

		if (this.speechTiming == null
				|| this.speechTiming != null
				&& this.speechTiming.length < 6) {
			this.speechTiming = null;
			this.speechTiming = new int[6];
		}

		this.speechTiming[0] = lineId;
		this.speechTiming[1] = Game.messages[lineId].length();
		this.speechTiming[2] = 0;
		if (duration <= 0) {
			duration = 100;
		}

		this.speechTiming[3] = duration;
		this.speechTiming[4] = 0;
		this.speechTiming[5] = this.speechTiming[3] / this.speechTiming[1] >> 1;
		this.speech = Game.messages[lineId];
	}

	public final void drawSpeech(Graphics graphics) {
		if (this.speech == null) {
			return;
		}

		this.speechTiming[3]--;
		if (this.speechTiming[3] <= 0) {
			clearSpeech();
			return;
		}

		int direction = 1;
		if (screenX > 200) {
			direction = -1;
		}

		int startX = screenX + 20 * direction;
		int startY = screenY - 60;
		int elbowX = startX + 20 * direction;
		int elbowY = startY - 20;
		int endX = elbowX + this.speechTiming[1] * 5 * direction;
		int endY = elbowY;
		graphics.setColor(2469786);
		graphics.drawLine(startX, startY, elbowX, elbowY);
		graphics.drawLine(elbowX, elbowY, endX, endY);
		int textX = elbowX;
		int textY = elbowY - 5;
		if (direction == -1) {
			textX = endX;
		}

		this.speechTiming[4]++;
		if (this.speechTiming[4] > this.speechTiming[5]) {
			this.speechTiming[2]++;
			this.speechTiming[4] = 0;
		}

		String text;
		if (this.speechTiming[2] < this.speechTiming[1]) {
			text = new StringBuffer()
					.append(this.speech.substring(0,
							this.speechTiming[2])).append((char) (65 + MathUtil
							.randomRange(0, 25))).toString();
		} else {
			text = this.speech;
		}

		Game.sprites[5].setAlign(3);
		Game.sprites[5].drawText(graphics, text, textX, textY, 36);
	}

	public final void clearSpeech() {
		speech = null;
	}

	/**
	 * Blast-chain link. It spawns the next link once when armed and stats[6] is 0, then deals 100
	 * damage to the player on contact. stats[6] counts down every tick.
	 */
	private void updateBlastChain() {
		if (this.stats[4] > 0 && this.stats[6] == 0) {
			this.spawnNextBlast();
			this.stats[4] = 0;
		}

		this.prepareBoxes(0);
		if (Game.overlaps(this.hitBox, Game.player.attackBox)) {
			this.applyDamage(Game.player, 100, 1, 0, 0, 1);
			Hud.setHitStun(5);
		}

		this.stats[6]--;
	}

	public final void spawnNextBlast() {
		short[] record = new short[10];
		record[1] = -1;
		record[5] = 0;
		record[2] = (short) ((x >> 8) + this.stats[2]);
		record[3] = (short) ((y >> 8) + this.stats[3]);
		if (MathUtil.abs(record[2] - Game.player.y << 8) > 400) {
			Game.playSfx(21);
			record[4] = (short) this.stats[1];
			record[8] = (short) this.stats[2];
			record[9] = (short) this.stats[3];
			record[6] = (short) (this.stats[4] - 1);
			record[7] = (short) this.stats[5];
			create(32, record);
		}
	}
}
