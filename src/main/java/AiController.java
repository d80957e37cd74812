/**
 * Runs one AI-driven actor each frame through update(), which first regenerates stats[8] toward
 * the cap in stats[17] and then either drives a running Order sequence or dispatches on state.
 * State 0 stands or attacks, 1 recoils from a hit, 2 plays an attack, 3 walks a path and 4 counts
 * down a rest timer. changeState keeps the previous state in nextState so a recoil can return to
 * it. Waypoints in targetPoint chain through nextId and start Orders on arrival. Attacks spawn
 * missiles aimed at targetActor or along the facing; incoming missiles are tested in
 * checkCollisions at the end of each non-rest frame. enableMove is static and shared by every
 * controller.
 */
final class AiController extends Actor {

	/**
	 * Indexed by stats[2]: [0] fills the stats[8] cap in stats[17], [1] reloads the attack counter
	 * stats[10], and [2] is the stun length written to stats[11].
	 */
	static int[][] typeParams;

	/**
	 * Indexed by Game.difficulty; both update and checkCollisions turn the entry into milliseconds
	 * for restTimer.
	 */
	static int[] restDurations;

	/**
	 * One row per frame of animation 35: [0] is used when faceDirection is 0, [1] otherwise.
	 */
	public static int[][] frameAngles;

	/**
	 * -1 until measured by chasePlayer or state 4; checkCollisions needs it to be at most 120
	 * before it grants a bonus target.
	 */
	int playerDistance;

	/**
	 * True when rangeBox overlaps Game.viewBounds; attacks in state 0 need it.
	 */
	boolean inView;

	/**
	 * Nearest valid enemy picked by findEnemy; aiAttk aims at it and faces it.
	 */
	Actor targetActor;//targetEntity

	/**
	 * Waypoint being walked to; on arrival a positive mode starts an Order and nextId chains to
	 * the next waypoint.
	 */
	Target targetPoint;

	/**
	 * Set on reaching a waypoint; while set, state 1 does not call getTarget.
	 */
	boolean isWillAttack;

	/**
	 * While set, state 0 stops the actor and calls aiAttk(true) each frame it is in view.
	 */
	boolean isAttacking;

	/**
	 * With postOrdered, sends an idle actor with no path to the nearest kind-2 waypoint.
	 */
	boolean inAllyZone;

	boolean postOrdered;

	/**
	 * Static, so clearing it for one actor clears it for all; resetOrders(false) keeps a normal
	 * actor attacking only while it is set.
	 */
	public static boolean enableMove = false;

	// remaining rest time, in milliseconds
	int restTimer;

	/**
	 * Frames left before the next one-point regeneration step.
	 */
	int regenCooldown;

	/**
	 * Animation that was playing before the last changeAnim; it is replayed when a completed
	 * sequence is restarted.
	 */
	int resumeAnim;

	boolean resumeFacingLeft;

	/** Set when the ally zone is off for this ally; an ally zone then removes itself. */
	boolean disabled;

	/** While set, no ally zone is active: each one removes itself. */
	static boolean suppressed = false;

	AiController() {
		// -1 marks a distance not yet measured.
		playerDistance = -1;
		inView = false;
		isWillAttack = false;
		isAttacking = false;
		inAllyZone = false;
		postOrdered = false;
		restTimer = 0;
		regenCooldown = 0;
	}

	final void update() {
		// A cap of zero or less is replaced by the per-type default.
		if (super.stats[17] <= 0)
			super.stats[17] = typeParams[super.stats[2]][0];
		if (regenCooldown > 0)
			regenCooldown--;
		// Regeneration adds one point every 10 frames and stops at the cap; for example 3 of 5
		// reaches 4, then 5 ten frames later. A value of 0 never regenerates and is left to the
		// rest state.
		if (regenCooldown <= 0 && isNormalType() && super.stats[8] > 0
				&& super.stats[8] < super.stats[17]) {
			regenCooldown = 10;
			super.stats[8] += 1;
		}
		// While a dialog is open only an attack already in progress keeps spawning missiles; the
		// state machine, idle check and collision test are all skipped.
		if (Game.dialog != null) {
			if (isAttackAnim())
				aiAttk(false);
			return;
		}
		// A sequence drives the actor unless a normal actor is resting in state 4.
		if ((super.sequence != null)
				&& (!super.sequence.isComplete() || super.stats[11] > 0)
				&& (!isNormalType() || super.state != 4)) {
			super.sequence.update();
			// Clears path and velocity and returns state to 0 every frame, so only the sequence
			// moves the actor.
			resetOrders(false);
			if (isAttackAnim()) {
				findEnemy();
				aiAttk(false);
			}
			// A completed sequence, with no stun, restores the saved facing and animation and
			// calls start again.
			if (!handleStun() && super.sequence.isComplete()) {
				setFacingLeft(resumeFacingLeft);
				super.anim.play(resumeAnim, 1);
				super.sequence.start();
			}
			if (super.anim.isFinished())
				super.anim.play(super.anim.id, 1);
			// Once done the sequence is dropped, and the state machine runs from the next frame.
			if (super.sequence.isDone())
				super.sequence = null;
		} else {
			switch (super.state) {
			case 0: // '\0'
				if (isNormalType() && !handleStun()) {
					if (inAllyZone) {
						// Kind-2 waypoints are searched without the view and range limits; one
						// closer than 10 counts as reached at once.
						if (postOrdered && super.path == null) {
							inAllyZone = false;
							targetPoint = findTarget(2, true);
							if (targetPoint != null) {
								if (Game.distance(super.x, super.y, targetPoint.x, targetPoint.y) < 10) {
									reachWaypoint();
									break;
								}
								findPath(super.x, super.y, targetPoint.x, targetPoint.y);
								faceToward(targetPoint.x, targetPoint.y);
								changeState(3);
							}
						}
					} else {
						isWillAttack = false;
					}
					if (super.path == null) {
						// Free aim, or stats[16] of 0, keeps the actor in place; any other
						// stats[16] makes it chase the player.
						if (Game.player.isFreeAim() || super.stats[16] == 0) {
							inView = Game.overlaps(super.rangeBox, Game.viewBounds);
							if (super.stats[16] == 0 && !isAttacking)
								getTarget();
							if (isNormalType())
								tileIndex();
							// Tile type 1 lifts a low-stance actor back to animation 0; types 3 to
							// 7 drop a standing actor into low stance 5.
							if (super.tileTypes[8] == 1) {
								if (isLowStanceAnim(super.anim.id))
									changeAnim(0);
							} else if ((super.tileTypes[8] == 3
									|| super.tileTypes[8] == 4
									|| super.tileTypes[8] == 5
									|| super.tileTypes[8] == 6 || super.tileTypes[8] == 7)
									&& !isLowStanceAnim(super.anim.id))
								changeAnim(5);
						} else {
							chasePlayer();
							tryMove();
						}
						// tryMove switched to path-walking because it was blocked, so the attack
						// logic waits.
						if (super.state == 3)
							break;
						// A defeated target is replaced by the nearest valid enemy; with none left
						// the actor stops attacking and a completed sequence resumes.
						if (isAttacking && targetActor != null && Actor.isDefeated(targetActor)) {
							targetActor = null;
							findEnemy();
							if (targetActor == null) {
								isAttacking = false;
								if (super.sequence != null && super.sequence.isComplete()) {
									setFacingLeft(resumeFacingLeft);
									super.anim.play(resumeAnim, 1);
									super.sequence.start();
								}
							}
						}
						if (isAttacking && inView)
							if (targetActor == null) {
								findEnemy();
								if (targetActor != null) {
									super.velX = 0;
									super.velY = 0;
									aiAttk(true);
								} else {
									isAttacking = false;
									if (super.sequence != null
											&& super.sequence.isComplete()) {
										setFacingLeft(resumeFacingLeft);
										super.anim.play(resumeAnim, 1);
										super.sequence.start();
									}
								}
							} else {
								super.velX = 0;
								super.velY = 0;
								aiAttk(true);
							}
						break;
					}
					// Walks the path at speed 3328 and runs the arrival logic at its end.
					if (super.anim.id != 3)
						changeAnim(3);
					if (stepPath(3328))
						reachWaypoint();
				}
				break;

			case 1: // '\001'
				if (super.nextState == 1) {
					break;
				}
				// Gives three frames in which checkCollisions ignores missiles once recoil ends.
				super.stats[15] = 3;
				if (super.anim.isFinished()) {
					if (resumeAnim >= 0 && resumeAnim == 21) {
						changeAnim(0);
						changeAnim(resumeAnim);
					}
					if (!isNormalType()) {
						changeState(0);
					} else if (canRest()) {
						changeState(4);
						if (Game.player.isFreeAim())
							changeAnim(23);
						// restDurations is indexed by difficulty and holds seconds; for 5 the
						// timer becomes 5000 ms, counted down by MathUtil.frameTime.
						restTimer = restDurations[Game.difficulty];
						restTimer *= 1000;
					} else {
						if (super.path == null && super.nextState == 0
								&& !isWillAttack)
							getTarget();
						// nextState holds the state before the hit, so the actor resumes what it
						// was doing; -1 keeps it in recoil.
						if (super.nextState != -1)
							changeState(super.nextState);
					}
				}
				break;

			case 2: // '\002'
				if (isNormalType() && !handleStun()) {
					aiAttk(false);
					if (super.anim.isFinished())
						changeState(0);
				}
				break;

			case 3: // '\003'
				if (!isNormalType()) {
					changeState(0);
					break;
				}
				if (super.anim.id != 3 || super.anim.isFinished())
					changeAnim(3);
				// On arrival, a running sequence is cancelled before a new Order is built from the
				// waypoint's mode.
				if (stepPath(3328)) {
					resetOrders(true);
					if (targetPoint != null && targetPoint.mode > 0) {
						if (isNormalType())
							enableMove = false;
						super.sequence = null;
						super.sequence = new Order();
						int orderId = Order.findOrderId(targetPoint.mode);
						super.sequence.setOrderId(orderId);
						super.sequence.start();
						if (targetPoint.nextId < 0)
							targetPoint = null;
						else
							targetPoint = Actor.waypointById(targetPoint.nextId);
					}
					changeState(0);
				} else if (super.path != null && super.path.next != null)
					faceToward(super.path.next.x, super.path.next.y);
				else {
					// With no next node the actor stands still until stepPath reports arrival.
					super.velX = 0;
					super.velY = 0;
				}
				break;

			case 4: // '\004'
				if (isNormalType()) {
					restTimer -= MathUtil.frameTime;
					// The rest ends when the timer runs out or the player is in free-aim mode.
					if (restTimer < 0 || Game.player.isFreeAim()) {
						// Resting while still in view, and not already followed by the camera,
						// fails the level with pending event 1.
						if (Game.overlaps(super.rangeBox, Game.viewBounds)
								&& (Game.cameraTarget == null || Game.cameraTarget.uid != super.uid)) {
							Game.pendingEvent = 1;
							Game.failLevel();
						} else if (Game.cameraTarget == null
								|| Game.cameraTarget.uid != super.uid) {
							if (Game.player.isFreeAim()) {
								Game.player.endSpecial();
								restTimer = 0;
								changeAnim(32);
							}
							// Out of view and not yet the camera target: the camera moves to this
							// actor at speed 50.
							Game.focusCamera(this, 50);
						}
					} else {
						playerDistance = Game.distanceBetween(Game.player, this);
						// Within 40 of the player the action key revives the actor: stats[8] is
						// refilled to the cap and the state returns to 0. Farther away marker 19
						// is shown instead of 5.
						if (playerDistance < 40) {
							placeMarker(5, super.x, super.y);
							showMarker();
							if (Game.isKeyDown(Game.KEY_ACTION)) {
								removeMarker();
								targetPoint = null;
								resetOrders(false);
								changeAnim(0);
								restTimer = 0;
								super.stats[8] = super.stats[17];
								changeState(0);
							}
							break;
						}
						placeMarker(19, super.x, super.y);
						showMarker();
					}
				}
				break;

			default:
				break;
			}
		}
		// A resting actor skips the idle animation and the missile checks.
		if (super.state != 4) {
			if (super.sequence == null && Game.dialog == null && isNormalType())
				checkIdle();
			if (isNormalType() || super.sequence != null) {
				updateStanceHeight();
				checkCollisions();
			}
		}
	}

	/**
	 * Animations 40 to 45 make checkCollisions skip the missile scan.
	 */
	private boolean isBusyAnim() {
		switch (super.anim.id) {
		case 40: // '('
		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
			return true;

		default:
			return false;
		}
	}

	/**
	 * Same arrival logic as state 3: a waypoint with a positive mode starts its Order and advances
	 * along nextId; any other waypoint makes the actor attack in place with a fresh enemy search.
	 */
	private void reachWaypoint() {
		isWillAttack = true;
		postOrdered = false;
		if (isNormalType())
			enableMove = false;
		super.path = null;
		if (targetPoint != null && targetPoint.mode > 0) {
			if (isNormalType())
				enableMove = false;
			super.sequence = null;
			super.sequence = new Order();
			int orderId = Order.findOrderId(targetPoint.mode);
			super.sequence.setOrderId(orderId);
			super.sequence.start();
			if (targetPoint.nextId < 0)
				targetPoint = null;
			else
				targetPoint = Actor.waypointById(targetPoint.nextId);
		} else {
			isAttacking = true;
			targetActor = null;
		}
	}

	/**
	 * A kind-3 waypoint in view is only chosen if it is more than 6 units away and not reached at
	 * once by reachedPoint (which lays the path to it); otherwise the actor attacks in place.
	 */
	private void getTarget() {
		targetPoint = findTarget(3, false);
		if (targetPoint == null
				|| Game.distance(super.x, super.y, targetPoint.x, targetPoint.y) <= 6
				|| reachedPoint(targetPoint.x, targetPoint.y, 1536))
		{
			targetPoint = null;
			clearPath();
			isAttacking = true;
			targetActor = null;
			return;
		}
		faceToward(targetPoint.x, targetPoint.y);
	}

	/**
	 * Actors with a nonzero stats[0] skip regeneration, waypoints and attacks and only follow
	 * sequences.
	 */
	private boolean isNormalType() {
		return super.stats[0] == 0;
	}

	private boolean canRest() {
		return super.stats == null || super.stats[8] <= 0;
	}

	/**
	 * With cancelSequence set and a sequence running, only the sequence is cancelled and the state is
	 * kept. With cancelSequence set and no sequence, only the movement fields are cleared. Without
	 * cancelSequence the attack cooldown is reset, the stun is cleared and the state returns to 0.
	 */
	public final void resetOrders(boolean cancelSequence) {
		super.path = null;
		isWillAttack = false;
		inAllyZone = false;
		postOrdered = false;
		super.stats[12] = 0;
		super.velX = 0;
		super.velY = 0;
		if (!cancelSequence || super.sequence == null) {
			if (cancelSequence) {
				return;
			}
			super.stats[10] = typeParams[super.stats[2]][1];
			super.stats[11] = 0;
			if (isNormalType() && enableMove) {
				isAttacking = true;
			} else {
				targetActor = null;
				isAttacking = false;
			}
			changeState(0);
		} else {
			super.sequence.cancel();
			super.sequence = null;
			if (isNormalType()) {
				enableMove = false;
				return;
			}
		}
	}

	/**
	 * Returns the nearest waypoint of the given kind whose owner is -1. The scan stops at the
	 * first null entry. Unless ignoreDist is set the waypoint must be in view and within 15360 of
	 * the actor.
	 */
	public final Target findTarget(int waypointKind, boolean ignoreDist) {
		// -1 marks no candidate yet; because the comparison is strict, the earlier of two equally
		// near waypoints wins.
		int minDist = -1;
		int minIdx = -1;
		Target origin = new Target(super.x, super.y);
		for (int i = 0; i < Actor.waypoints.length
				&& Actor.waypoints[i] != null; i++)
			if (Actor.waypoints[i].kind == waypointKind
					&& Actor.waypoints[i].owner == -1
					&& (ignoreDist || canSeeTarget(Actor.waypoints[i].x,
							Actor.waypoints[i].y))) {
				int distance = Actor.distanceBetween(Actor.waypoints[i], origin);
				if (minDist == -1) {
					minDist = distance;
					minIdx = i;
				}
				if (minDist > distance) {
					minDist = distance;
					minIdx = i;
				}
			}

		if (minIdx == -1 || !ignoreDist && minDist > 15360)
			return null;
		else
			return Actor.waypoints[minIdx];
	}

	/**
	 * For direction 0 the actor must lie in the rectangle from 15360 left of the target to the
	 * target, and within 15360 above or below it; direction 4 mirrors it to the right. Any other
	 * direction sees nothing.
	 */
	public final boolean canSeeTarget(int targetX, int targetY) {
		if (Actor.faceDirection(super.flags) == 0) {
			if (Game.inRect(super.x, super.y, targetX - 15360, targetY - 15360, targetX,
					targetY + 15360))
				return true;
			else
				return false;
		}
		if (Actor.faceDirection(super.flags) == 4) {
			if (Game.inRect(super.x, super.y, targetX, targetY - 15360, targetX + 15360,
					targetY + 15360))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Counts frames spent in animation 0 in stats[12]; on the 150th it plays animation 34 and
	 * resets. Any other animation resets the count.
	 */
	private void checkIdle() {
		if (super.anim.id == 0) {
			super.stats[12]++;
			if (super.stats[12] < 150)
				return;
			changeAnim(34);
		}
		super.stats[12] = 0;
	}

	/**
	 * The first applyVelocity only probes the tile the actor would reach. Position is then
	 * restored and the move applied again, with zero velocity if the tile is blocked, in which
	 * case a path to the player is laid and state 3 starts.
	 */
	private void tryMove() {
		if (super.velX == 0 && super.velY == 0 && super.forceX == 0
				&& super.forceY == 0)
			return;
		int savedX = super.x;
		int savedY = super.y;
		int velocityX = super.velX;
		int velocityY = super.velY;
		int knockX = super.forceX;
		int knockY = super.forceY;
		applyVelocity();
		tileIndex();
		if (super.tileTypes[8] == 1) {
			if (isLowStanceAnim(super.anim.id))
				changeAnim(0);
		} else if ((super.tileTypes[8] == 3 || super.tileTypes[8] == 4
				|| super.tileTypes[8] == 5 || super.tileTypes[8] == 6 || super.tileTypes[8] == 7)
				&& !isLowStanceAnim(super.anim.id))
			changeAnim(6);
		if (!onPassableTile()) {
			velocityX = 0;
			knockX = 0;
			velocityY = 0;
			knockY = 0;
			findPath(savedX, savedY, Game.player.x, Game.player.y);
			if (super.path != null && super.path.next != null)
				faceToward(super.path.next.x, super.path.next.y);
			else
				faceToward(Game.player.x, Game.player.y);
			changeState(3);
		}
		super.x = savedX;
		super.y = savedY;
		super.velX = velocityX;
		super.velY = velocityY;
		super.forceX = knockX;
		super.forceY = knockY;
		applyVelocity();
	}

	private boolean onPassableTile() {
		// Tile types 0, 2 and 3 block movement.
		return super.tileTypes[8] != 0 && super.tileTypes[8] != 2
				&& super.tileTypes[8] != 3;
	}

	static boolean isLowStanceAnim(int animId) {
		switch (animId) {
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
			return true;

		default:
			return false;
		}
	}

	/**
	 * While a low-stance animation plays the actor is 5120 high, otherwise 12800; other code tests
	 * height == 5120 to choose the low-stance variants of the attack animations.
	 */
	private void updateStanceHeight() {
		if (isLowStanceAnim(super.anim.id))
			super.height = 5120;
		else
			super.height = 12800;
	}

	/**
	 * The old state goes to nextState so that state 1 can return to it.
	 */
	private void changeState(int newState) {
		super.nextState = super.state;
		super.state = newState;
	}

	private void checkCollisions() {
		// A drained normal actor goes straight into rest with a fresh timer instead of testing
		// missiles.
		if (super.stats[8] <= 0 && isNormalType()) {
			restTimer = restDurations[Game.difficulty];
			restTimer *= 1000;
			if (Game.player.isFreeAim())
				changeAnim(23);
			changeState(4);
			return;
		}
		if (isBusyAnim()) {
			return;
		}
		// stats[15] counts frames that skip the scan, such as the three granted after a recoil.
		if (super.stats[15] > 0) {
			super.stats[15]--;
			return;
		}
		// Only states 2 and 3, or state 0 while not on a path, are tested against missiles.
		if (super.state != 1 && (super.state != 0 || super.path == null)) {
			int missileIndex = 0;
			do {
				if (missileIndex >= Game.missileCount)
					break;
				int missileType;
				// Missile types 1, 5 and 8 hurt; a hit sets the missile to state 2, pauses a ready
				// sequence, deals half the rolled damage and starts recoil.
				if ((missileType = Game.missiles[missileIndex].stats[0]) == 1 || missileType == 5
						|| missileType == 8) {
					// A projectile higher than this actor ends the scan for the whole frame, so
					// later actors are not tested.
					if (Game.missiles[missileIndex].height > super.height)
						return;
					if (Game.shotHits(Game.missiles[missileIndex], this)) {
						Game.missiles[missileIndex].state = 2;
						if (super.sequence != null && !super.sequence.isComplete()
								&& super.sequence.isReady())
							super.sequence.pause();
						changeAnim(21);
						if (isNormalType()) {
							int damage = Actor.rollDamage(missileType);
							applyDamage(this, damage >> 1, 0, 0, 0, 1);
						}
						super.velX = 0;
						super.velY = 0;
						Game.playSfx(Game.SND_FIREBALL);
						changeState(1);
						break;
					}
				}
				missileIndex++;
			} while (true);
			// getTarget clears targetActor again when it finds no usable waypoint, so the player's
			// aim target only persists if a waypoint is chosen.
			if (super.state == 0 && super.sequence == null && isNormalType()
					&& Game.availableBonus > 0 && inView && playerDistance <= 120) {
				targetActor = Game.player.aimTarget;
				getTarget();
				changeState(0);
			}
		}
	}

	/**
	 * stats[11] counts stun frames; animation 59 plays in low stance and 58 otherwise. When the
	 * count reaches 0 the state returns to 0. A true result tells callers to skip normal
	 * behaviour.
	 */
	private boolean handleStun() {
		if (super.stats[11] > 0) {
			super.stats[11]--;
			if (super.anim.id != 58 && super.anim.id != 59)
				if (super.height == 5120)
					changeAnim(59);
				else
					changeAnim(58);
			if (super.stats[11] == 0)
				changeState(0);
			else if (super.anim.isFinished())
				super.anim.play(super.anim.id, 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each spawned missile decrements stats[10]; at 0 it reloads from typeParams and a stun of
	 * typeParams[..][2] frames starts. With a reload of 3, every third missile stuns the actor.
	 */
	private void tickAttackCooldown() {
		if (super.stats[11] > 0)
			return;
		super.stats[10]--;
		if (super.stats[10] <= 0) {
			resumeAnim = super.anim.id;
			if (super.sequence != null)
				super.sequence.pause();
			super.stats[10] = typeParams[super.stats[2]][1];
			super.stats[11] = typeParams[super.stats[2]][2];
		}
	}

	private static boolean isValidEnemy(Actor actor) {
		// In game mode 1, or with no player aim target, any active and undefeated type-1 actor
		// qualifies. Above mode 1 the aim target is excluded. Below mode 1 with an aim target set,
		// nothing qualifies.
		return actor.type == 1 && actor.isActive() && !Actor.isDefeated(actor)
				&& (Game.player.aimTarget == null || Game.gameMode == 1 || Game.gameMode > 1
						&& actor.uid != Game.player.aimTarget.uid);
	}

	private void findEnemy() {
		// A target is kept only in mode 1, or above mode 1 when it is not the player's aim target;
		// otherwise the nearest valid actor is chosen by strict less-than, starting from 999999.
		if (targetActor == null || Actor.isDefeated(targetActor) || Game.gameMode != 1
				&& (Game.gameMode <= 1 || Game.player.aimTarget != null && targetActor.uid == Game.player.aimTarget.uid)) {
			targetActor = null;
			int minDist = 999999;
			for (int i = 0; i < Game.updateCount; i++)
				if (Game.updateList[i] != null && isValidEnemy(Game.updateList[i])) {
					int dist;
					if ((dist = Game.distanceBetween(this, Game.updateList[i])) < minDist) {
						targetActor = null;
						targetActor = Game.updateList[i];
						minDist = dist;
					}
				}

			if (targetActor != null)
				faceToward(targetActor.x, targetActor.y);
		}
	}

	/**
	 * bodyBox is filled by prepareBoxes(2); all four zero means the current frame has no attack
	 * box.
	 */
	private boolean hasAttackBox() {
		return bodyBox[0] != 0 || bodyBox[1] != 0 || bodyBox[2] != 0
				|| bodyBox[3] != 0;
	}

	private boolean isAttackAnim() {
		switch (super.anim.id) {
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 35: // '#'
			return true;
		}
		return false;
	}

	private static int frameAngle(int frame, boolean isRight) {
		if (frame < 0 || frame >= frameAngles.length)
			frame = 0;
		if (isRight)
			return frameAngles[frame][0];
		else
			return frameAngles[frame][1];
	}

	/**
	 * angle is a direction angle on a 0 to 255 scale. With no target it is fixed by facing;
	 * animation 35 takes it per frame from frameAngles. pickAnim true also picks the matching attack
	 * animation.
	 */
	private void aiAttk(boolean pickAnim) {
		// Fills bodyBox for the current frame before hasAttackBox tests it.
		prepareBoxes(2);
		int angle = 0;
		if (targetActor == null) {
			switch (super.anim.id) {
			case 11: // '\013'
			case 13: // '\r'
				if (Actor.faceDirection(super.flags) == 0)
					angle = 149;
				else
					angle = 234;
				break;

			case 35: // '#'
				angle = frameAngle(super.anim.frame, Actor.faceDirection(super.flags) == 0);
				break;

			default:
				if (Actor.faceDirection(super.flags) == 0)
					angle = 128;
				else
					angle = 0;
				break;
			}
		} else {
			faceToward(targetActor.x, targetActor.y);
			angle = MathUtil.angleOf(targetActor.x - super.x, targetActor.y - super.y);
		}
		if (hasAttackBox()) {
			// stats[1] scales the box about the actor as a percentage: at 150, an edge 200 left of
			// x moves to 300 left.
			if (super.stats[1] > 0) {
				int leftOffset = (bodyBox[0] - super.x) * super.stats[1] / 100;
				int rightOffset = (bodyBox[2] - super.x) * super.stats[1] / 100;
				int topOffset = (bodyBox[1] - super.y) * super.stats[1] / 100;
				int bottomOffset = (bodyBox[3] - super.y) * super.stats[1] / 100;
				bodyBox[0] = super.x + leftOffset;
				bodyBox[2] = super.x + rightOffset;
				bodyBox[1] = super.y + topOffset;
				bodyBox[3] = super.y + bottomOffset;
			}
			// Spawns at the box's top-left corner; each spawn advances the attack cooldown.
			Game.spawnMissile(3, angle, bodyBox[0], bodyBox[1], zOrder, super.x, super.y, 0);
			tickAttackCooldown();
		}
		if (pickAnim) {
			// pick the attack animation from the direction angle
			if (angle < 21 || angle > 245) {
				if (super.height == 5120)
					changeAnim(12);
				else
					changeAnim(9);
			} else if (angle < 42) {
				if (super.height == 5120)
					changeAnim(12);
				else
					changeAnim(10);
			} else if (angle < 64) {
				if (super.height == 5120)
					changeAnim(16);
				else 
					changeAnim(10);
			} else if (angle < 85) {
				if (super.height == 5120)
					changeAnim(17);
				else 
					changeAnim(10);
			} else if (angle < 106) {
				if (super.height == 5120)
					changeAnim(16);
				else
					changeAnim(10);
			} else if (angle < 128) {
				if (super.height == 5120)
					changeAnim(12);
				else
					changeAnim(10);
			} else if (angle < 149) {
				if (super.height == 5120)
					changeAnim(12);
				else
					changeAnim(9);
			} else if (angle < 170) {
				if (super.height == 5120)
					changeAnim(13);
				else
					changeAnim(11);
			} else if (angle < 192) {
				if (super.height == 5120)
					changeAnim(14);
				else
					changeAnim(11);
			} else if (angle < 213) {
				if (super.height == 5120)
					changeAnim(15);
				else
					changeAnim(11);
			} else if (angle < 234) {
				if (super.height == 5120)
					changeAnim(14);
				else
					changeAnim(11);
			} else if (super.height == 5120)
				changeAnim(13);
			else 
					changeAnim(11);
		}
	}

	/**
	 * The hit animation 21 is never stored as resumeAnim, so a restarted sequence does not replay
	 * the hit.
	 */
	private void changeAnim(int animId) {
		switch (super.anim.id) {
		default:
			resumeAnim = super.anim.id;
			break;

		case 21: // '\025'
			break;
		}
		setAnim(animId, 1);
	}

	/**
	 * In view, an actor already moving keeps walking at 1536 toward the player until it is within
	 * 1536 in x or the range boxes overlap; a stationary one stays idle. Out of view but within
	 * 260 it runs at the player's velX, or 3328, and steps 1536 vertically when 10240 or more
	 * away. Farther still it is placed 420 to the player's side, with y pulled to within 10240.
	 */
	private void chasePlayer() {
		playerDistance = Game.distanceBetween(Game.player, this);
		inView = Game.overlaps(super.rangeBox, Game.viewBounds);
		if (inView) {
			if (super.anim.isFinished())
				if (super.height == 5120)
					changeAnim(5);
				else
					changeAnim(0);
			if (!isAttacking && (super.velX != 0 || super.velY != 0)
					&& MathUtil.abs(super.x - Game.player.x) >= 1536) {
				if (Game.overlaps(super.rangeBox, Game.player.rangeBox)) {
					super.velX = 0;
					super.velY = 0;
					if (super.height == 5120)
						changeAnim(5);
					else
						changeAnim(0);
				} else {
					if (super.x < Game.player.x) {
						super.velX = 1536;
						setFacingLeft(false);
					} else {
						super.velX = -1536;
						setFacingLeft(true);
					}
					changeAnim(3);
				}
			} else if (!isAttacking) {
				if (super.height == 5120)
					changeAnim(5);
				else
					changeAnim(0);
				super.velX = 0;
				super.velY = 0;
			}
		} else if (playerDistance <= 260) {
			isWillAttack = false;
			faceToward(Game.player.x, Game.player.y);
			if (super.anim.id == 3 || super.anim.id == 6) {
				if (super.anim.isFinished())
					if (super.height == 5120)
						changeAnim(6);
					else
						changeAnim(3);
			} else if (super.height == 5120)
				changeAnim(6);
			else
				changeAnim(3);
			if (Game.player.velX != 0)
				super.velX = Game.player.velX;
			else if (super.x < Game.player.x)
				super.velX = 3328;
			else
				super.velX = -3328;
			if (MathUtil.abs(super.y - Game.player.y) < 10240) {
				super.velY = 0;
			} else if (super.y < Game.player.y)
				super.velY = 1536;
			else
				super.velY = -1536;
		} else {
			isWillAttack = false;
			faceToward(Game.player.x, Game.player.y);
			if (super.x < Game.player.x)
				super.x = Game.player.x - 400 - 20;
			else
				super.x = Game.player.x + 400 + 20;
			if (MathUtil.abs(super.y - Game.player.y) >= 10240) {
				if (super.y < Game.player.y)
					super.y = Game.player.y + 10240;
				else
					super.y = Game.player.y - 10240;
			}
			super.velX = 0;
			super.velY = 0;
		}
	}

	/** Turns the ally zone on (true) or off (false) for this ally; the level script turns it off. */
	final void setZoneEnabled(boolean enabled) {
		disabled = !enabled;
	}

	public final void renderRestTimer() {
		// Shown in whole seconds, truncated: 4999 ms displays 4.
		if (restTimer <= 0) {
			return;
		} else {
			Game.sprites[4].setMode(3);
			Game.sprites[4].drawText(MathUtil.graphics, Integer.toString(restTimer / 1000), 351, 37, 3);
			return;
		}
	}
}
