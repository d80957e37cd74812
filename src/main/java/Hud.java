// Player actor: walking, ladders and climbing, weapons and ammo, target selection,
// taking damage, and the free-aim camera mode.
final class Hud extends Actor
{

    /**
     * Static bounds in pixels, shared by every Hud. isMoveable treats index 0 as the left limit, 1
     * as the top, 2 as the right and 3 as the bottom, and compares the player's box edges (shifted
     * right by 8) against them. resetSpawn sets them to 0, 0, Game.mapInfo[2] and Game.mapInfo[3].
     */
    public static int[] moveBounds = new int[4];
    /**
     * Current target, or null. scanTargets drops it once it carries flag 0x8000, or once its
     * kind-1 stats[9] or kind-11 stats[1] reaches 0. selectTarget keeps, cycles or replaces it.
     * startFiring, startThrow and state 1 read it to choose between aimed, melee and throw
     * actions.
     */
    Actor aimTarget;

    /**
     * Capacity used when each Hud builds its nearby array. The array length is fixed when the
     * object is created, so a later change only affects Hud objects created afterwards.
     */
    public static int nearbyLimit = 8;
    /**
     * Number of entries filled in nearby during the last scan. It is static, so every Hud instance
     * writes the same counter.
     */
    public static int nearbyCount = 0;
    /**
     * Candidates found by scanTargets, packed from index 0 up to nearbyCount. Slots past
     * nearbyCount are null after each scan.
     */
    Actor nearby[] = new Actor[Hud.nearbyLimit];
    /**
     * Advanced with the other animations at the start of every update, even while the state
     * machine is frozen.
     */
    Animation shadowSprite;

    /**
     * Gate for startFiring, startThrow and requestAction: while it is false none of them starts
     * anything. resetSpawn and state 0 set it back to true.
     */
    boolean ready = true;
    /**
     * Read by state 8 when a leap ends with the walk direction held. When set, the player goes
     * through setState(2); when clear, walk animation 1 is set directly.
     */
    boolean queued = false;
    /**
     * While false, update passes the 0x3fde bits to Game.clearKeyBits before any state reads
     * input. State 0 sets it to true.
     */
    boolean controlEnabled = true;

    /**
     * 0 for none, or 1 or 2 as chosen by updateWallSide when the tile ahead blocks. moveAxis turns
     * 1 into an upward nudge of 1024 and 2 into a downward one. update resets it to 0 in every
     * state except 2, 41 and 43.
     */
    int wallSide = 0;
    /**
     * Primary weapon, -1 for none. It selects a row of seven values in weaponStats, read as
     * weaponStats[weaponIndex * 7 + field].
     */
    int weaponIndex = -1;
    /**
     * Stored second weapon, -1 for none. While it is not in hand, its clip and reserve are kept in
     * stats[17] and stats[18].
     */
    int secondaryWeapon = -1;

    /**
     * Direction code, as case 1 and moveAxis show: 1 goes with negative velY, 2 with negative
     * velX, 3 with positive velY and 4 with positive velX. 0 means none.
     */
    public int facing = 0;
    /**
     * Read by states 23 and 24. A value of 1 leads to animation 45 with no horizontal push; 2 and
     * 4 wait for animation 42 to end; any other value goes straight to animation 44.
     */
    public int pendingAction = 0;
    /**
     * A negative value while a target is held lets a turn start the back step in state 10. Walking
     * resets any non-negative value to 0, and state 10 increments it on each update a horizontal
     * key is held.
     */
    public int comboCounter = 0;
    public boolean runToggle = false;
    public boolean sprinting = false;
    public int recoilTimer = 0;
    public int invulnTimer = 0;
    /**
     * Updates of damage immunity left. update lowers it by one per call and holds it at 0, and
     * takeHit ignores every hit while it is positive.
     */
    public int hitStun = 0;


    /**
     * Seven ints per weapon. Field 0 is the full value that refillAmmo and reloads put in
     * stats[9]. Field 2 is the reload countdown put in stats[13]. Field 3 is the amount each shot
     * takes from stats[9]. Field 4 is the reserve amount that refillAmmo sets and an ammo pickup
     * adds.
     */
    static int weaponStats[];
    /**
     * True while state 71 plays animation 67. startFiring does nothing while it is set.
     */
    public static boolean pickingUp = false;
    /**
     * Offset from the shooter to the last actor passed to computeTargetOffset, aim raise included.
     * targetDistanceIfVisible reads these values, so they describe whichever actor
     * computeTargetOffset handled most recently.
     */
    static int targetDx = 0;
    static int targetDy = 0;
    /**
     * Angle toward the current target, from computeTargetOffset. When firing with no target it is
     * wrapAngle(0) or wrapAngle(180), depending on facing. startFiring and setState(39) turn it
     * into animation frames, and each shot copies it to attackAngle.
     */
    int aimAngle;
    /**
     * Angle passed to Game.spawnMissile in two places: while state 3 shows a frame with a body
     * box, and in state 72, where it is the angle from the carried actor's box to its aim point.
     */
    int attackAngle;
    /**
     * Aimed-shot animation ids, indexed by (MathUtil.angleBin(aimAngle) + 15) / 30. A bin of 100
     * gives 115 / 30 = 3, so animation 39. The 13 entries cover results 0 to 12.
     */
    public static final int attackFramesA[] = {
        9, 10, 38, 39, 38, 10, 9, 11, 36, 37, 
        36, 11, 9
    };
    /**
     * Indexed the same way as attackFramesA and used when the queued state is 4. A bin of 100
     * again gives index 3, here animation 17.
     */
    public static final int attackFramesB[] = {
        12, 12, 16, 17, 16, 12, 12, 13, 14, 15, 
        14, 13, 12
    };
    /**
     * Throw animation ids, indexed by (MathUtil.angleBin(aimAngle) + 30) / 60 in setState(39). A
     * bin of 100 gives 130 / 60 = 2, so animation 66. The 7 entries cover results 0 to 6.
     */
    public static final int throwFrames[] = {
        65, 66, 66, 65, 64, 64, 65
    };
    /**
     * Set true by each aimed shot, then set false when the target is not facing the player.
     */
    static boolean hitConfirmed = true;
    /**
     * Set to 30 by takeHit. regenerateHealth tests the value before decrementing it, so healing
     * resumes on the 32nd update after a hit and then adds one point per update.
     */
    static int recoverTimer = 0;
    /**
     * takeHit sets this once, together with warnTimer at 6, on the first default-type hit reaction
     * while it is clear.
     */
    static boolean warned = false;
    static int warnTimer = 0;
    /**
     * Stage of the free-aim mode run by updateSpecial: 0 free panning and firing, 1 leave, 2
     * recoil after a shot, 3 glide to the target, 4 lock-on. endSpecial sets -1, which matches no
     * stage.
     */
    int specialState;
    public int specialCharge = 0;
    /**
     * While set, isFreeAim is true and state 18 runs updateSpecial on each update. startSpecial
     * sets it and endSpecial clears it.
     */
    public boolean specialActive = false;
    /**
     * -1 means no ultimate is running. 0 to 3 are its stages in updateLockOn.
     */
    public int ultimateState = -1;
    /**
     * Effect actor spawned by ultimate stage 1 and released when its animation ends. While it is
     * non-null, state 38 does not read pan input.
     */
    Actor ultimateEffect;
    /**
     * Camera step in pixels, added on each update in free aim. updatePanInput sets it to plus or
     * minus 10, or 7 during a special. Without input it is halved each update: 10 goes to 5, 2, 1,
     * then 0.
     */
    public int panDx = 0;
    public int panDy = 0;
    /**
     * Counts updates of the idle camera shake, or of the post-shot recoil, in updateSpecial. The
     * two offsets below are the shake applied to the camera.
     */
    public int shakeCount = 0;
    public int shakeOffsetY = 0;
    public int shakeOffsetX = 0;
    /**
     * Aim point in pixels: the screen centre (camera plus 200, 120) raised by 35. It is set when a
     * free-aim shot is fired and while locking on.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Target held by the ultimate lock-on, shared statically. updateLockOn keeps it while it stays
     * within the lock radius of the aim point and clears it otherwise.
     */
    public static Actor lockedTarget = null;
    /**
     * Counts up once a lock is held and is capped at 1, so the action press is accepted on the
     * same update the lock is taken.
     */
    public static int lockTimer = 0;
    /** Set by Actor while the player is in a split-view zone; drawn clipped at splitTop/splitBottom. */
    public boolean inSplitView = false;
    /** Screen y of the split-view zone's top; the player is drawn above it while inSplitView. */
    public int splitTop = 0;
    /** Screen y of the split-view zone's bottom; the player is drawn below it while inSplitView. */
    public int splitBottom = 0;
    /** Set by Actor when the player enters a rule-5 trigger zone. */
    public boolean hidden = false;
    /** Set by Actor while the player is attached to a rule-9 trigger zone. */
    public boolean hitsBlocked = false;
    /** While set, enemy vision (Actor.canSeePlayerFrom) ignores the player. */
    public boolean stealth = false;
    /** Set by Game while it draws the fire or action icon at 358,198; GameController sets row 5. */
    public static boolean actionIconShown = false;
    /** While set, Game.resetLevel releases the player's animations before dropping it. */
    public boolean spawned = false;
    /** While set and exitIndex is -1, Game draws the title frame over the level. */
    public boolean levelDone = false;
    /** -1 for none; read with levelDone. */
    public int exitIndex = -1;
    /** -1 for none; while set and the player is attached (carrying), Game draws no target mark. */
    public int carryId = -1;

    /**
     * Restores spawn defaults. The move bounds cover the whole map, and stats[6] and stats[7]
     * store the current position, which state 16 also uses as its destination. stats[8], the step
     * counter of state 16, restarts at 0.
     */
    public final void resetSpawn()
    {
        moveBounds[0] = 0;
        moveBounds[1] = 0;
        moveBounds[2] = Game.mapInfo[2];
        moveBounds[3] = Game.mapInfo[3];
        stats[5] = 0;
        stats[6] = super.x;
        stats[7] = super.y;
        stats[8] = 0;
        ready = true;
    }

    /**
     * Fills the clip stats[9] from weapon field 0, sets the reserve stats[10] to field 4, and asks
     * for the weapon panel to redraw. With no weapon it changes nothing.
     */
    void refillAmmo()
    {
        if(weaponIndex != -1)
        {
            stats[9] = weaponStats[weaponIndex * 7 + 0];
            stats[10] = weaponStats[weaponIndex * 7 + 4];
            Game.redrawWeaponPanel = true;
        }
    }

    /**
     * Fire input: true for as long as Game.KEY_ACTION is held, unlike the single presses tested
     * with isPressed.
     */
    private static boolean isInteractHeld()
    {
        if(Game.isKeyDown(Game.KEY_ACTION))
            return true;
        return false;
    }

    /**
     * Per-frame driver. Animations and the speech balloon advance first, so they keep playing
     * while a level script or frozenOnly stops the state machine. Reload, incoming missiles,
     * target scan, weapon swap and healing then run before the switch, so every state sees this
     * update's ammo and target. Each state ends in one of three ways: break stateHandled goes
     * straight to applyVelocity, a plain break runs the shared walking code first, and return
     * leaves update without applyVelocity.
     */
    public final void update(boolean frozenOnly)
    {
        applyFacing();
        int elapsed = MathUtil.frameTime;
        // Animations advance by the scaled frame time, so slow motion slows them by
        // slowMotionFactor.
        if(Game.slowMotion)
            elapsed /= Game.moveDivisor;
        if(anim != null)
            anim.update(elapsed);
        if(childAnim != null)
            childAnim.update(elapsed);
        if(spareAnim != null)
            spareAnim.update(elapsed);
        if(shadowSprite != null)
            shadowSprite.update(elapsed);
        // A running level script (levelScript) freezes the state machine, except in free aim.
        if(Game.levelScript != null && Game.levelScript.isRunning() && !isFreeAim())
            return;
        // This runs before the switch, so every state below reads input only after this call.
        if(!controlEnabled)
            Game.clearKeyBits(0x3fde);
        hitStun--;
        if(hitStun <= 0)
            hitStun = 0;
        // A balloon whose initialized flag has gone false after its update is dropped.
        if(speechBalloon != null)
        {
            speechBalloon.update();
            if(!speechBalloon.initialized)
                speechBalloon = null;
        }
        // With frozenOnly set, only a frozen player (flag 65536) runs its states; otherwise
        // only animations and timers run.
        if(frozenOnly && !isFrozen())
            return;
        // stats[5] is cleared before the states run, on every update that gets this far.
        if(stats[5] != 0)
            stats[5] = 0;
        // These run before the switch, in this order. checkReload can move the player into state
        // 17, and checkShotHits and scanTargets settle damage and aimTarget before any state acts
        // on them.
        checkReload();
        checkShotHits();
        scanTargets();
        handleWeaponSwap();
        regenerateHealth();
        hideMarker();
        // Outside states 2, 41 and 43 the wall nudge is forgotten, so it starts fresh the next
        // time updateWallSide runs.
        if(state != 2 && state != 41 && state != 43)
            wallSide = 0;
        // While riding a kind-5 actor, the player is carried by that actor's velocity before its
        // own state moves it.
        if(carrying != null && carrying.type == 5)
        {
            super.x += carrying.velX;
            super.y += carrying.velY;
        }
stateHandled:
        {
        // Each case ends in one of three ways: break stateHandled ends at applyVelocity, a plain
        // break runs the shared walking code first, and return leaves update without
        // applyVelocity.
        switch(state)
        {
        // Fresh spawn: reset the position data, take weapon 2 when any weapon exists, fill its
        // ammo and stand idle with control enabled.
        case 0: // '\0'
            resetSpawn();
            if(Game.weaponCount == 0)
                weaponIndex = -1;
            else
                weaponIndex = 2;
            refillAmmo();
            state = 1;
            setAnim(0, -1);
            controlEnabled = true;
            ready = true;
            break stateHandled;

        case 1: // '\001'
            // height is compared in checkShotHits: enemies with a greater height do no contact
            // damage.
            // While standing this is 0x3200. States 4 and 5 use 0x1400, so more enemies are
            // skipped there.
            height = 0x3200;
            // Animation 7 carries the player one tile, 5120 (20 pixels), spread evenly over its
            // frames in the facing direction; with 4 frames that is 1280 per update. The vertical
            // share is added to y directly. updateMoving runs until the animation finishes, and
            // then the player idles with facing and velocity cleared.
            if(getAnimId() == 7)
            {
                switch(facing)
                {
                case 1: // '\001'
                    velY = -(5120 / getAnimFrameCount());
                    break;

                case 2: // '\002'
                    velX = -(5120 / getAnimFrameCount());
                    break;

                case 3: // '\003'
                    velY = 5120 / getAnimFrameCount();
                    break;

                case 4: // '\004'
                    velX = 5120 / getAnimFrameCount();
                    break;
                default:
                    break;
                }
                super.y += velY;
                if(anim.isFinished())
                {
                    setAnim(0, -1);
                    facing = 0;
                    velY = 0;
                    velX = 0;
                } else
                {
                    updateMoving();
                }
            }
            // While animation 62 or 60 plays, case 1 skips input and the walking code.
            if(getAnimId() == 62 || getAnimId() == 60)
                break stateHandled;
            // Movement input starts walking only on a passable tile. tileIndex fills tileTypes,
            // and tileTypes[8] is read as the tile under the player.
            if(Game.isKeyDown(0x3fde) && getAnimId() != 7)
            {
                tileIndex();
                int walkAnim = 3;
                // Bit 0 of flags set means facing left.
                int facingLeftBit = (flags & 1) == 0 ? 0 : 1;
                if(Actor.isPassableTile(tileTypes[8]))
                {
                    if(Game.isKeyDown(Game.KEY_LEFT))
                    {
                        // Holding the direction opposite to the facing, with a target held and
                        // comboCounter negative, starts the back step: state 10 with animation 2
                        // instead of a turn.
                        if(aimTarget != null && comboCounter < 0 && facingLeftBit == 0)
                        {
                            walkAnim = 2;
                            state = 10;
                            comboCounter = 0;
                        } else
                        {
                            if(comboCounter >= 0)
                                comboCounter = 0;
                            setFacingLeft(true);
                        }
                    }
                    if(Game.isKeyDown(Game.KEY_RIGHT))
                    {
                        if(aimTarget != null && comboCounter < 0 && facingLeftBit != 0)
                        {
                            walkAnim = 2;
                            state = 10;
                            comboCounter = 0;
                        } else
                        {
                            if(comboCounter >= 0)
                                comboCounter = 0;
                            setFacingLeft(false);
                        }
                    }
                    // Mask 130 is bits 2 and 128, and 520 is bits 8 and 512. These are the same
                    // bits the shared walking code pairs with a left or right turn.
                    if(Game.isKeyDown(130))
                    {
                        if(comboCounter >= 0)
                            comboCounter = 0;
                        setFacingLeft(true);
                    }
                    if(Game.isKeyDown(520))
                    {
                        if(comboCounter >= 0)
                            comboCounter = 0;
                        setFacingLeft(false);
                    }
                    // The state becomes 2, but this update still runs the fire and throw checks
                    // below and then the shared walking code.
                    setAnim(walkAnim, -1);
                    state = 2;
                }
            }
            if(!isInteractHeld())
            {
                // A throw needs a target within isInRange's 160 and a positive stats[11], the
                // count that setState(39) spends.
                if(Game.isPressed(0x40000))
                {
                    if(aimTarget != null && isInRange(aimTarget) && stats[11] > 0)
                        startThrow();
                } else
                if(Game.isPressed(1))
                    requestAction(1);
                // A plain break leaves only the switch, not stateHandled. This path therefore continues
                // into the shared walking code after the switch, as case 2 does. Every other exit
                // uses break stateHandled and skips that code.
                break;
            }
            // Holding the fire input stops the player and fires, with state 1 queued as the state
            // to return to.
            velX = 0;
            velY = 0;
            startFiring(1);
            break stateHandled;

        case 2: // '\002'
            break;

        // Firing. Animation 0 or 5 means the shot ended back in idle or in the stance, so the
        // state is switched at once; returning here also skips applyVelocity.
        case 3: // '\003'
            if(getAnimId() == 0)
            {
                state = 1;
                return;
            }
            if(getAnimId() == 5)
            {
                state = 4;
                return;
            }
            if(anim.isFinished())
            {
                // Holding the fire input with ammo left repeats the shot. Released, the player
                // returns to the queued state, also with movement held: the walking code then
                // takes the held direction on the next update.
                if(isInteractHeld() && stats[9] > 0)
                {
                    startFiring(3);
                    break stateHandled;
                }
                if(!Game.isKeyDown(0x3fde))
                {
                    returnToQueuedState();
                    break stateHandled;
                }
                returnToQueuedState();
                break stateHandled;
            }
            // Each update whose frame has a non-zero bodyBox spawns a missile at (bodyBox[0],
            // bodyBox[1]) along attackAngle. One shot can therefore emit several missiles when
            // several frames carry a box.
            if(bodyBox[1] != 0 || bodyBox[3] != 0 || bodyBox[0] != 0 || bodyBox[2] != 0)
                Game.spawnMissile(0, attackAngle, bodyBox[0], bodyBox[1], zOrder, super.x, super.y, 0);
            break stateHandled;

        // Stance on a ladder-like tile. Tile type 1 underfoot steps the player off upward with
        // animation 7.
        case 4: // '\004'
            tileIndex();
            if(tileTypes[8] == 1)
            {
                setAnim(7, 1);
                state = 1;
                facing = 1;
                return;
            }
            // The lower height used in this stance narrows which enemies checkShotHits lets deal
            // contact damage.
            height = 0x1400;
            // The player stands still while the enter animation 4 or the stance loop 5 plays.
            // Animation 4, or the draw animation 59, hands over to loop 5 when it finishes.
            if(getAnimId() == 4 || getAnimId() == 5)
            {
                velX = 0;
                velY = 0;
            }
            if((getAnimId() == 4 || getAnimId() == 59) && anim.isFinished())
                setAnim(5, -1);
            // Each ladder-like tile allows one exit: tile 4 upward, 5 downward, 6 leftward and 7
            // rightward. The exit is taken only if the tile one step that way is passable;
            // otherwise the stance is kept. Input matching none of these starts movement in state
            // 5.
            if(Game.isKeyDown(0x3fde) && getAnimId() != 4 && getAnimId() != 24 && Actor.isPassableTile(tileTypes[8]))
            {
                // Tile coordinates are pixels divided by the 20-pixel tile size: for x = 25600
                // (100 pixels) the column is 5.
                int tileX = (super.x >> 8) / 20;
                int tileY = (super.y >> 8) / 20;
                if(Game.isKeyDown(0x40e) && tileTypes[8] == 4)
                {
                    if(Actor.isPassableTile(Game.tileAt(tileX, tileY - 1)))
                    {
                        setAnim(7, 1);
                        state = 1;
                        facing = 1;
                        return;
                    }
                    setAnim(5, -1);
                    state = 4;
                    return;
                }
                if(Game.isKeyDown(0xb80) && tileTypes[8] == 5)
                {
                    if(Actor.isPassableTile(Game.tileAt(tileX, tileY + 1)))
                    {
                        setAnim(7, 1);
                        state = 1;
                        facing = 3;
                        return;
                    }
                    setAnim(5, -1);
                    state = 4;
                    return;
                }
                if(Game.isKeyDown(0x1092))
                {
                    setFacingLeft(true);
                    if(tileTypes[8] == 6)
                    {
                        if(Actor.isPassableTile(Game.tileAt(tileX - 1, tileY)))
                        {
                            setAnim(7, 1);
                            state = 1;
                            facing = 2;
                            return;
                        }
                        setAnim(5, -1);
                        state = 4;
                        return;
                    }
                }
                if(Game.isKeyDown(0x2248))
                {
                    setFacingLeft(false);
                    if(tileTypes[8] == 7)
                    {
                        if(Actor.isPassableTile(Game.tileAt(tileX + 1, tileY)))
                        {
                            setAnim(7, 1);
                            state = 1;
                            facing = 4;
                            return;
                        }
                        setAnim(5, -1);
                        state = 4;
                        return;
                    }
                }
                setAnim(6, -1);
                state = 5;
            }
            // Firing here queues state 4, so startFiring uses the attackFramesB set.
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(4);
                break stateHandled;
            }
            if(Game.isPressed(1))
            {
                requestAction(4);
                break stateHandled;
            }
            if(!Game.isPressed(0x40000))
                break stateHandled;
            if(aimTarget != null && isInRange(aimTarget) && stats[11] > 0)
                startThrow();
            break stateHandled;

        // Moving along ladder-like tiles at 2048 vertically and 2560 horizontally. Each direction
        // first checks for an exit off the current tile, as in state 4. A horizontal push into the
        // opposite edge tile (left on 7, right on 6) stops in state 13 instead.
        case 5: // '\005'
            height = 0x1400;
            if(Game.isKeyDown(0x3fde))
            {
                tileIndex();
                if(Actor.isPassableTile(tileTypes[8]))
                {
                    velX = 0;
                    velY = 0;
                    int tileX = (super.x >> 8) / 20;
                    int tileY = (super.y >> 8) / 20;
                    if(Game.isKeyDown(0x40e))
                    {
                        if(tileTypes[8] == 4)
                        {
                            if(Actor.isPassableTile(Game.tileAt(tileX, tileY - 1)))
                            {
                                setAnim(7, 1);
                                state = 1;
                                facing = 1;
                                return;
                            }
                            setAnim(5, -1);
                            state = 4;
                            return;
                        }
                        // An upward push moves at -2048 unless the tile is 5; an upward push on
                        // tile 4 has already returned above.
                        if(tileTypes[8] != 5)
                            velY = -2048;
                    }
                    if(Game.isKeyDown(0xb80))
                    {
                        if(tileTypes[8] == 5)
                        {
                            if(Actor.isPassableTile(Game.tileAt(tileX, tileY + 1)))
                            {
                                setAnim(7, 1);
                                state = 1;
                                facing = 3;
                                return;
                            }
                            setAnim(5, -1);
                            state = 4;
                            return;
                        }
                        if(tileTypes[8] != 4)
                            velY = 2048;
                    }
                    if(Game.isKeyDown(0x1092))
                    {
                        setFacingLeft(true);
                        if(tileTypes[8] == 6)
                        {
                            if(Actor.isPassableTile(Game.tileAt(tileX - 1, tileY)))
                            {
                                setAnim(7, 1);
                                state = 1;
                                facing = 2;
                                return;
                            }
                            setAnim(5, -1);
                            state = 4;
                            return;
                        }
                        if(tileTypes[8] == 7)
                        {
                            velX = 0;
                            velY = 0;
                            setAnim(26, 1);
                            state = 13;
                            return;
                        }
                        velX = -2560;
                    }
                    if(Game.isKeyDown(0x2248))
                    {
                        setFacingLeft(false);
                        if(tileTypes[8] == 7)
                        {
                            if(Actor.isPassableTile(Game.tileAt(tileX + 1, tileY)))
                            {
                                setAnim(7, 1);
                                state = 1;
                                facing = 4;
                                return;
                            }
                            setAnim(5, -1);
                            state = 4;
                            return;
                        }
                        if(tileTypes[8] == 6)
                        {
                            velX = 0;
                            velY = 0;
                            setAnim(26, 1);
                            state = 13;
                            return;
                        }
                        velX = 2560;
                    }
                    // updateMoving can switch the state through moveAxis, for example to 6 at a
                    // blocked end or to 16 for a diagonal move.
                    setAnim(6, -1);
                    updateMoving();
                }
                if(tileTypes[8] == 1)
                {
                    setAnim(7, 1);
                    state = 1;
                    return;
                }
            } else
            {
                // With no movement input the player stops and returns to the stance.
                velX = 0;
                velY = 0;
                setAnim(5, -1);
                state = 4;
            }
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(4);
                break stateHandled;
            }
            if(Game.isPressed(1))
                requestAction(4);
            break stateHandled;

        // Pushing against a blocked end in the facing direction. Each time the push animation
        // finishes, stats[3] is tried as a follow-up animation. moveAxis sets stats[3] to -1 on
        // entry; in that case a horizontal push steps off with animation 7 and any other push
        // replays animation 26.
        case 6: // '\006'
            if(facing == 3 && Game.isKeyDown(0xb80) || facing == 1 && Game.isKeyDown(0x40e) || facing == 2 && Game.isKeyDown(0x1092) || facing == 4 && Game.isKeyDown(0x2248))
            {
                if(anim.isFinished())
                {
                    if(stats[3] != -1)
                    {
                        int keyMask;
                        // stats[4] is a bit number, and 1 << stats[4] gives the input mask. Four
                        // single bits are widened by one more bit: 4 to 1028, 256 to 2304, 16 to
                        // 4112 and 64 to 8256. For stats[4] = 2 the mask is 4, widened to 1028.
                        if((keyMask = 1 << stats[4]) == 4)
                            keyMask = 1028;
                        else
                        if(keyMask == 256)
                            keyMask = 2304;
                        else
                        if(keyMask == 16)
                            keyMask = 4112;
                        else
                        if(keyMask == 64)
                            keyMask = 8256;
                        if(Game.isKeyDown(keyMask))
                        {
                            // With that input held, the stored animation plays once, sound 13
                            // starts, and state 12 moves the player on.
                            setAnim(stats[3], 1);
                            Game.playSfx(13);
                            state = 12;
                            return;
                        }
                    } else
                    if(facing == 2 && Game.isKeyDown(0x1092) || facing == 4 && Game.isKeyDown(0x2248))
                    {
                        setAnim(7, 1);
                        state = 1;
                    } else
                    {
                        setAnim(26, 1);
                    }
                }
                tileIndex();
                // Tile 6 shows marker animation 12 and tile 7 shows marker 11. Other tiles pass
                // -1, and showMarker runs only if placeMarker returns true.
                int markerAnim = -1;
                switch(tileTypes[8])
                {
                case 6: // '\006'
                    markerAnim = 12;
                    break;

                case 7: // '\007'
                    markerAnim = 11;
                    break;
                }
                if(placeMarker(markerAnim, super.x, super.y))
                    showMarker();
            } else
            {
                // Releasing the push leaves animation 26 looping in state 7.
                setAnim(26, -1);
                state = 7;
            }
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(7);
                break stateHandled;
            }
            if(Game.isPressed(1))
                requestAction(7);
            break stateHandled;

        // Resting at the blocked end. This case calls no tileIndex first, so tileTypes[8] comes
        // from the last sample.
        case 7: // '\007'
            int markerAnim = -1;
            switch(tileTypes[8])
            {
            case 6: // '\006'
                markerAnim = 12;
                break;

            case 7: // '\007'
                markerAnim = 11;
                break;
            }
            if(placeMarker(markerAnim, super.x, super.y))
                showMarker();
            if(stats[3] != -1)
            {
                int keyMask;
                if((keyMask = 1 << stats[4]) == 4)
                    keyMask = 1028;
                else
                if(keyMask == 256)
                    keyMask = 2304;
                else
                if(keyMask == 16)
                    keyMask = 4112;
                else
                if(keyMask == 64)
                    keyMask = 8256;
                if(Game.isKeyDown(keyMask))
                {
                    setAnim(stats[3], 1);
                    Game.playSfx(13);
                    state = 12;
                    return;
                }
            }
            if(Game.isKeyDown(0x3fde))
            {
                // Pushing the facing direction again steps off with animation 7 and state 1, but
                // this update still goes on to the fire checks. Any other input resumes state 5.
                if(facing == 3 && Game.isKeyDown(0xb80) || facing == 1 && Game.isKeyDown(0x40e) || facing == 2 && Game.isKeyDown(0x1092) || facing == 4 && Game.isKeyDown(0x2248))
                {
                    setAnim(7, 1);
                    state = 1;
                } else
                {
                    setAnim(6, -1);
                    state = 5;
                    return;
                }
            } else
            {
                setAnim(26, -1);
            }
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(7);
                break stateHandled;
            }
            if(Game.isPressed(1))
            {
                requestAction(7);
                break stateHandled;
            }
            break stateHandled;

        // Leap set up by tryLeapDirection. Sound 11 plays on frame 3. On the last frame, a
        // horizontal leap (animation 24) lands 21248, 83 pixels, further in the facing direction,
        // and the tile underfoot decides the next state.
        case 8: // '\b'
            if(anim.frame == 3)
                Game.playSfx(11);
            if(anim.isFinished())
            {
                Game.hintType = 8;
                if(getAnimId() == 24)
                    if((flags & 1) != 0)
                        super.x -= 21248;
                    else
                        super.x += 21248;
                tileIndex();
                if(!isOnDirectionalTile())
                {
                    if(Game.isKeyDown(0x3fde))
                    {
                        // After a left or right leap, holding the leap direction keeps the player
                        // walking; otherwise the player idles. With facing 1 or 3 and input held,
                        // the state stays 8 and this check repeats on the next update.
                        switch(facing)
                        {
                        case 2: // '\002'
                            if(Game.isKeyDown(Game.KEY_LEFT))
                            {
                                if(queued)
                                {
                                    setState(2);
                                    return;
                                }
                                setAnim(1, -1);
                                state = 2;
                            } else
                            {
                                setAnim(0, -1);
                                state = 1;
                            }
                            return;

                        case 4: // '\004'
                            if(Game.isKeyDown(Game.KEY_RIGHT))
                            {
                                if(queued)
                                {
                                    setState(2);
                                    return;
                                }
                                setAnim(1, -1);
                                state = 2;
                            } else
                            {
                                setAnim(0, -1);
                                state = 1;
                            }
                            return;
                        }
                        break stateHandled;
                    }
                    setAnim(0, -1);
                    state = 1;
                    return;
                } else
                {
                    setAnim(5, -1);
                    state = 4;
                }
            }
            break stateHandled;

        // Hit reaction from takeHit. The player is moved until animation 21 ends, then takes the
        // stance or idles depending on the tile.
        case 9: // '\t'
            if(anim.isFinished())
            {
                velX = 0;
                velY = 0;
                tileIndex();
                if(isOnDirectionalTile())
                {
                    setAnim(5, -1);
                    state = 4;
                } else
                {
                    setAnim(0, -1);
                    state = 1;
                }
            } else
            {
                updateMoving();
            }
            break stateHandled;

        // Back step: while a horizontal key is held and comboCounter is negative, the player moves
        // at 1024 toward the held key. comboCounter counts up by one per update while the key is
        // held; otherwise the player idles.
        case 10: // '\n'
            if(Game.isKeyDown(Game.KEY_HORIZONTAL))
            {
                if(comboCounter < 0)
                {
                    if(Game.isKeyDown(Game.KEY_LEFT))
                        velX = -1024;
                    else
                    if(Game.isKeyDown(Game.KEY_RIGHT))
                        velX = 1024;
                    setAnim(2, -1);
                    updateMoving();
                } else
                {
                    velX = 0;
                    velY = 0;
                    setAnim(0, -1);
                    state = 1;
                }
                comboCounter++;
            } else
            {
                velX = 0;
                velY = 0;
                setAnim(0, -1);
                state = 1;
            }
            break stateHandled;

        // Animation 55 pushes the player 3328, 13 pixels, per update toward the facing side until
        // it ends. The tile underfoot then picks the stance or idle.
        case 12: // '\f'
            if(getAnimId() == 55 && !anim.isFinished())
            {
                velX = 3328;
                if((flags & 1) != 0)
                    velX = -3328;
                updateMoving();
            }
            if(anim.isFinished())
            {
                velX = 0;
                velY = 0;
                tileIndex();
                if(isOnDirectionalTile())
                {
                    setAnim(5, -1);
                    state = 4;
                } else
                {
                    setAnim(0, -1);
                    state = 1;
                }
            }
            break stateHandled;

        // Corner entered from state 5. With input held, each finished animation 26 tries a leap;
        // on success state 8 plays it and this update returns.
        case 13: // '\r'
            if(Game.isKeyDown(0x3fde))
            {
                if(anim.isFinished())
                    if(tryLeapInput())
                    {
                        state = 8;
                        return;
                    } else
                    {
                        setAnim(26, 1);
                    }
                break stateHandled;
            }
            // The player drops back to the stance only when neither 32 nor 64 is pressed and no
            // movement input is held.
            if(!Game.isPressed(32) && !Game.isPressed(64) && !Game.isKeyDown(0x3fde))
            {
                setAnim(5, -1);
                state = 4;
            }
            break stateHandled;

        // Diagonal tile move set up by startTileMove. velX and velY keep the stored step for ten
        // updates. The position is then set to stats[6], stats[7] exactly, which removes any
        // rounding left by the division by 10.
        case 16: // '\020'
            setAnim(6, -1);
            stats[8]++;
            if(stats[8] >= 10)
            {
                tileIndex();
                super.x = stats[6];
                super.y = stats[7];
                velX = 0;
                velY = 0;
                if(isOnDirectionalTile())
                {
                    if(Game.isKeyDown(0x3fde))
                    {
                        setAnim(6, -1);
                        state = 5;
                    } else
                    {
                        setAnim(5, -1);
                        state = 4;
                    }
                } else
                {
                    setAnim(0, -1);
                    state = 1;
                }
                stats[8] = 0;
            }
            break stateHandled;

        // Reload countdown started by checkReload. When stats[13] drops below 0 the clip is topped
        // up from the reserve. With weapon field 0 = 12, clip 3 and reserve 20, 9 rounds move and
        // the reserve becomes 11. With reserve 5, the clip becomes 8 and the reserve 0. A reserve
        // of -1 fills the clip and stays -1.
        case 17: // '\021'
            stats[13]--;
            if(stats[13] < 0)
            {
                if(stats[10] > weaponStats[weaponIndex * 7 + 0] - stats[9] || stats[10] == -1)
                {
                    if(stats[10] != -1)
                        stats[10] -= weaponStats[weaponIndex * 7 + 0] - stats[9];
                    stats[9] = weaponStats[weaponIndex * 7 + 0];
                } else
                {
                    stats[9] += stats[10];
                    stats[10] = 0;
                }
                Game.redrawWeaponPanel = true;
                returnToQueuedState();
                // The reload overlay in childAnim is dropped once the reload ends.
                childAnim = null;
            }
            break stateHandled;

        // Free-aim special mode: updateSpecial runs only while specialActive is set.
        case 18: // '\022'
            if(specialActive)
                updateSpecial();
            break stateHandled;

        // Death: the player is held in place, and the level fails when the death animation ends.
        // setState refuses to leave state 19.
        case 19: // '\023'
            velX = 0;
            velY = 0;
            forceX = 0;
            forceY = 0;
            if(anim.isFinished())
                Game.failLevel();
            break stateHandled;

        // Melee hit started by startFiring. Sound 31 and a flash fire on every update in which
        // Game.player shows frame 3 of animation 18.
        case 20: // '\024'
            if(Game.player.anim.id == 18 && Game.player.anim.frame == 3)
            {
                Game.playSfx(31);
                Game.flash();
            }
            if(anim.isFinished() || getAnimId() == 0)
            {
                state = 1;
                setAnim(0, -1);
            }
            break stateHandled;

        // Waits on pendingAction. A value of 1 goes straight to animation 45; 2 and 4 wait for
        // animation 42 to finish; anything else goes to animation 44 and clears the marker.
        case 23: // '\027'
            if(pendingAction == 1)
            {
                state = 24;
                setAnim(45, 1);
                break stateHandled;
            }
            if(pendingAction == 2 || pendingAction == 4)
            {
                if(getAnimId() == 42 && anim.isFinished())
                {
                    hideMarker();
                    state = 24;
                    setAnim(44, 1);
                }
            } else
            {
                hideMarker();
                state = 24;
                setAnim(44, 1);
            }
            break stateHandled;

        // Unless pendingAction is 1, the player is pushed 3584, 14 pixels, per update toward the
        // facing side. At the end, a passable tile leads to the animation-55 move of state 12;
        // otherwise the player falls in state 29.
        case 24: // '\030'
            if(pendingAction != 1)
                if((flags & 1) != 0)
                    velX = -3584;
                else
                    velX = 3584;
            if(anim.isFinished())
            {
                tileIndex();
                if(Actor.isPassableTile(tileTypes[8]))
                {
                    velX = 0;
                    velY = 0;
                    setAnim(55, 1);
                    state = 12;
                } else
                {
                    state = 29;
                    setAnim(52, -1);
                }
            }
            break stateHandled;

        // Landing. Once animation 46 ends, a ladder-like tile gives the stance; anything else
        // plays sound 13 and the state-12 move. Camera mode 1 is set on every update of this
        // state.
        case 25: // '\031'
            if(anim.isFinished())
            {
                Game.hintType = 16;
                tileIndex();
                if(isOnDirectionalTile())
                {
                    setAnim(5, -1);
                    state = 4;
                } else
                {
                    Game.playSfx(13);
                    setAnim(55, 1);
                    state = 12;
                }
            }
            Game.setCameraMode(1);
            break stateHandled;

        // Three-step sequence. State 26 picks loop 54 after animation 53, and loop 47 otherwise.
        // State 27 lasts one update and starts animation 49, and state 28 finishes it.
        case 26: // '\032'
            if(anim.isFinished())
            {
                state = 27;
                int nextAnim = 47;
                if(getAnimId() == 53)
                    nextAnim = 54;
                setAnim(nextAnim, -1);
            }
            break stateHandled;

        case 27: // '\033'
            state = 28;
            setAnim(49, 1);
            break stateHandled;

        // From frame 2 the player is drawn at z-order 20. At the end it moves 4096, 16 pixels,
        // forward. If that tile is not passable, it is put at the centre of the passable tile
        // below, or failing that the one above. At pixel y 95 (row 4) with row 5 passable, y
        // becomes (5 * 20 + 10) << 8, which is 110 pixels.
        case 28: // '\034'
            if(getAnimFrame() == 2)
                zOrder = 20;
            if(anim.isFinished())
            {
                Game.hintType = 32;
                if(isFacingLeft())
                    super.x -= 4096;
                else
                    super.x += 4096;
                int tileX = (super.x >> 8) / 20;
                int tileY = (super.y >> 8) / 20;
                if(!Actor.isPassableTile(Game.tileAt(tileX, tileY)))
                {
                    if(Actor.isPassableTile(Game.tileAt(tileX, tileY + 1)))
                        super.y = (tileY + 1) * 20 + 10 << 8;
                    else
                    if(Actor.isPassableTile(Game.tileAt(tileX, tileY - 1)))
                        super.y = (tileY - 1) * 20 + 10 << 8;
                }
                state = 1;
                setAnim(0, -1);
            }
            break stateHandled;

        // Falling: forceY stays at 512 on each update until the tile underfoot is passable. Motion
        // then stops and landing state 25 starts with animation 46.
        case 29: // '\035'
            forceY = 512;
            tileIndex();
            if(Actor.isPassableTile(tileTypes[8]))
            {
                velX = 0;
                velY = 0;
                forceX = 0;
                forceY = 0;
                Game.playSfx(-1);
                state = 25;
                setAnim(46, 1);
                Game.setCameraMode(1);
            }
            break stateHandled;

        // When the animation ends, the player is moved 20 pixels down and 20 pixels forward and
        // starts falling.
        case 30: // '\036'
            if(anim.isFinished())
            {
                super.y += 5120;
                if(isFacingLeft())
                    super.x -= 5120;
                else
                    super.x += 5120;
                state = 29;
                setAnim(52, -1);
            }
            break stateHandled;

        // Standing in mode 34. Movement input switches to the moving state 35, and firing and
        // actions queue 34 as the state to return to.
        case 34: // '"'
            velX = 0;
            if(Game.isKeyDown(0x3fde))
            {
                state = 35;
                setAnim(3, -1);
            }
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(34);
                break stateHandled;
            }
            if(Game.isPressed(1))
                requestAction(34);
            break stateHandled;

        // Only one direction applies per update, in the order left, right, up, down: 2816
        // horizontally with a turn, or 1024 vertically.
        case 35: // '#'
            if(Game.isKeyDown(0x3fde))
            {
                velX = 0;
                velY = 0;
                if(Game.isKeyDown(Game.KEY_LEFT))
                {
                    velX = -2816;
                    setFacingLeft(true);
                } else
                if(Game.isKeyDown(Game.KEY_RIGHT))
                {
                    velX = 2816;
                    setFacingLeft(false);
                } else
                if(Game.isKeyDown(Game.KEY_UP))
                    velY = -1024;
                else
                if(Game.isKeyDown(Game.KEY_DOWN))
                    velY = 1024;
                setAnim(3, -1);
            } else
            {
                velX = 0;
                velY = 0;
                state = 34;
                setAnim(0, -1);
            }
            if(isInteractHeld())
            {
                velX = 0;
                velY = 0;
                startFiring(34);
                break stateHandled;
            }
            if(Game.isPressed(1))
                requestAction(34);
            break stateHandled;

        // Free-aim camera: the camera moves by panDx and panDy on each update. Pan input is read
        // only outside menus, running scripts, camera mode 8 and a running ultimate effect;
        // otherwise the pan decays by halves.
        case 38: // '&'
            if(((Game.isKeyDown(0x3fde) || Game.autoRun) && !Game.menuOpen && (Game.levelScript == null || (Game.levelScript == null || !Game.levelScript.isRunning())) && Game.getCameraMode() != 8 && ultimateEffect == null))
                updatePanInput();
            else
            {
                panDx /= 2;
                panDy /= 2;
            }
            Game.cameraX += panDx;
            Game.cameraY += panDy;
            // The action press starts the special only when no ultimate is running and
            // Order.blocked is clear.
            if(!Game.menuOpen && (Game.levelScript == null || (Game.levelScript != null && !Game.levelScript.isRunning())) && Game.getCameraMode() != 8 && Game.isPressed(Game.KEY_ACTION) && ultimateState == -1 && !Order.blocked)
                requestAction(38);
            if(ultimateState != -1)
                updateLockOn();
            break stateHandled;

        // Throw (39) or its variant (40). While the animation runs, a frame with a non-zero body
        // box plays sound 8 and spawns effect 8 at the target, or 200 pixels ahead when there is
        // none. When it ends, the player returns to the stance or to idle, depending on the tile.
        case 39: // '\''
        case 40: // '('
            if(anim.isFinished())
            {
                if(isOnDirectionalTile())
                    setState(4);
                else
                    setState(1);
                Game.redrawWeaponPanel = true;
                break stateHandled;
            }
            prepareBoxes(2);
            if(bodyBox[1] == 0 && bodyBox[3] == 0 && bodyBox[0] == 0 && bodyBox[2] == 0)
                break stateHandled;
            Game.playSfx(8);
            if(aimTarget != null)
            {
                spawnEffect(8, aimTarget.x, aimTarget.y);
                break stateHandled;
            }
            int throwOffsetX = 200;
            if(isFacingLeft())
                throwOffsetX = -200;
            spawnEffect(8, super.x + (throwOffsetX << 8), super.y);
            break stateHandled;

        // States with no case, such as 11, 41 and 43, run no state logic and only reach
        // applyVelocity.
        default:
            break stateHandled;

        // When the animation ends, the player idles with 32 updates of hit stun. updateMoving runs
        // on every update of this state, the last one included.
        case 50: // '2'
            if(anim.isFinished())
            {
                velX = 0;
                velY = 0;
                setState(1);
                setHitStun(32);
            }
            updateMoving();
            break stateHandled;

        // Pickup: the player stays still while animation 67 plays, and pickingUp blocks firing
        // until it ends.
        case 71: // 'G'
            Hud.pickingUp = true;
            velY = 0;
            velX = 0;
            if(!anim.isFinished() && getAnimId() == 67)
                break stateHandled;
            Hud.pickingUp = false; // the pickup is over: the player may fire again
            setState(1);
            break stateHandled;

        case 72: // 'H'
            // The linked actor's aim point in stats[18] drifts by Game.cameraOffsetX pixels each
            // update, the camera's own step, so it keeps its place on the screen.
            carried.stats[18] += Game.cameraOffsetX << 8;
            // carried.x and carried.y follow the player only while input is held.
            if(Game.isKeyDown(0x3fde))
            {
                int aimX = carried.stats[18];
                int aimY = carried.stats[19];
                if(Game.isKeyDown(0x2248))
                    aimX += 3328;
                if(Game.isKeyDown(0x1092))
                    aimX -= 3328;
                if(Game.isKeyDown(0x40e))
                    aimY -= 3328;
                if(Game.isKeyDown(0xb80))
                    aimY += 3328;
                // Moves the aim point 3328 (13 pixels) per held direction, kept inside the view.
                // The top bound is raised by 8960 (35 pixels) to match the offset subtracted when
                // aiming.
                int clampedX = Game.clamp(aimX, Game.viewBounds[0], Game.viewBounds[2]);
                int clampedY = Game.clamp(aimY, Game.viewBounds[1] + 8960, Game.viewBounds[3]);
                carried.stats[18] = clampedX;
                carried.stats[19] = clampedY;
                carried.x = super.x;
                carried.y = super.y;
            }
            // A carried actor on animation 5 or later fires from its body box toward the aim
            // point, raised by 8960, 35 pixels. Both box coordinates must be non-zero.
            if(carried.anim.id >= 5)
            {
                carried.prepareBoxes(2);
                if(carried.bodyBox != null && carried.bodyBox[0] != 0 && carried.bodyBox[1] != 0)
                {
                    attackAngle = MathUtil.angleOf(carried.stats[18] - carried.bodyBox[0], carried.stats[19] - carried.bodyBox[1] - 8960);
                    Game.spawnMissile(0, attackAngle, carried.bodyBox[0], carried.bodyBox[1], zOrder, carried.x, carried.y, 0);
                }
            }
            int poseAnim = 10;
            carried.prepareBoxes(1);
            // The pose is chosen only when the aim point is outside the shrunk box and more than 5
            // pixels (1280) past the view's left edge. 40960 (160 pixels) splits the left and right
            // poses; the box's vertical midpoint splits upper and lower. Otherwise pose 10 is
            // used.
            if(carried.attackBox != null && !Game.inRect(carried.stats[18], carried.stats[19] - 8960, carried.attackBox[0], carried.attackBox[1], carried.attackBox[2], carried.attackBox[3] - 7680) && carried.stats[18] > Game.viewBounds[0] + 1280)
                if(carried.stats[18] > Game.viewBounds[0] + 40960)
                {
                    if(carried.stats[19] - 8960 > carried.attackBox[1] + carried.attackBox[3] >> 1)
                        poseAnim = 5;
                    else
                        poseAnim = 6;
                } else
                if(carried.stats[19] - 8960 > carried.attackBox[1] + carried.attackBox[3] >> 1)
                    poseAnim = 7;
                else
                    poseAnim = 8;
            // The pose is set only when it changes, so a running pose animation is not replayed.
            if(carried.anim.id != poseAnim)
                carried.setAnim(poseAnim, -1);
            break stateHandled;
        }
        // Shared walking logic for the states that fall through to here.
        if(getAnimId() == 62 || getAnimId() == 60)
            break stateHandled;
        // Only states 1 and 2 reach this code, through a plain break. The standing height 0x3200
        // is restored for checkShotHits.
        height = 0x3200;
        if(Game.isKeyDown(0x3fde))
        {
            tileIndex();
            if(Actor.isPassableTile(tileTypes[8]))
            {
                velX = 0;
                velY = 0;
                // Walk animation 3 is the default; tryTurnAttack returns 2 when the turn becomes a
                // back step. Up and down set a vertical speed of 1024 either way.
                int walkAnim = 3;
                if(Game.isKeyDown(Game.KEY_UP))
                {
                    velY = -1024;
                    if(sprinting)
                        walkAnim = 3;
                }
                if(Game.isKeyDown(Game.KEY_DOWN))
                {
                    velY = 1024;
                    if(sprinting)
                        walkAnim = 3;
                }
                if(Game.isKeyDown(Game.KEY_LEFT))
                    walkAnim = tryTurnAttack(true, true, 2816);
                if(Game.isKeyDown(Game.KEY_RIGHT))
                    walkAnim = tryTurnAttack(false, true, 2816);
                // Bits 2 and 128 each add a vertical step and walk left; bits 8 and 512 do the
                // same to the right. Their return values are not used, and passing allowBackStep
                // as false keeps them from starting a back step.
                if(Game.isKeyDown(2))
                {
                    velY = -1024;
                    tryTurnAttack(true, false, 2816);
                }
                if(Game.isKeyDown(128))
                {
                    velY = 1024;
                    tryTurnAttack(true, false, 2816);
                }
                if(Game.isKeyDown(8))
                {
                    velY = -1024;
                    tryTurnAttack(false, false, 2816);
                }
                if(Game.isKeyDown(512))
                {
                    velY = 1024;
                    tryTurnAttack(false, false, 2816);
                }
                // With no weapon, the plain walk uses animation 69 instead of 3.
                if(Game.player.weaponIndex == -1 && walkAnim == 3)
                    walkAnim = 69;
                setAnim(walkAnim, -1);
                updateMoving();
            }
        } else
        {
            velX = 0;
            velY = 0;
            // Releasing input idles the player, except while animation 60, 62, 64, 65 or 66 is
            // still playing.
            if(getAnimId() != 60 && getAnimId() != 62 && getAnimId() != 65 && getAnimId() != 64 && getAnimId() != 66)
            {
                setAnim(0, -1);
                state = 1;
            }
        }
        if(isInteractHeld())
        {
            velX = 0;
            velY = 0;
            startFiring(1);
        } else
        if(Game.isPressed(1))
            requestAction(1);
        }
        // Reached after every break, but not after a return inside the switch.
        applyVelocity();
    }

    /**
     * Handles a pending Game.changeWeapon request once. The flag is cleared first, so a swap that
     * equipWeapon refuses is not retried.
     */
    private void handleWeaponSwap()
    {
        if(Game.changeWeapon)
        {
            System.out.println((new StringBuffer()).append("cGame.isChangeWeapon: ").append(Game.changeWeapon).toString());
            Game.changeWeapon = false;
            // Passing the secondary weapon in mode 1 makes equipWeapon swap the two slots.
            equipWeapon(secondaryWeapon, 1);
        }
    }

    public final boolean addAmmoPickup(int weaponId)
    {
        // Ammo pickup: returns false if weapon weaponId is in neither slot. An unlimited (-1) reserve is
        // left alone, but the pickup still counts as taken.
        if(weaponId != weaponIndex && weaponId != secondaryWeapon)
            return false;
        // If both slots hold weaponId, only the primary's reserve stats[10] grows; the secondary's
        // stored reserve is stats[18].
        if(Game.player.stats[10] != -1 && weaponId == weaponIndex)
            Game.player.stats[10] += weaponStats[weaponIndex * 7 + 4];
        else
        if(Game.player.stats[18] != -1 && weaponId == secondaryWeapon)
            Game.player.stats[18] += weaponStats[secondaryWeapon * 7 + 4];
        return true;
    }

    /**
     * Mode 0 equips weaponId as the primary with a full clip. If the secondary slot was empty, the
     * old primary moves there with its clip and reserve; otherwise the old primary is replaced.
     * Mode 1 swaps primary and secondary, along with their stats[9]/[10] and stats[17]/[18] pairs.
     * Both modes then play the switch icon and sound. Nothing changes when canSwitchWeapon is
     * false or when mode 1 has no secondary.
     */
    public final void equipWeapon(int weaponId, int mode)
    {
        if(!canSwitchWeapon())
            return;
        switch(mode)
        {
        case 0: // '\0'
            if(secondaryWeapon == -1)
            {
                secondaryWeapon = weaponIndex;
                stats[17] = stats[9];
                stats[18] = stats[10];
            }
            weaponIndex = weaponId;
            Game.player.refillAmmo();
            break;

        case 1: // '\001'
            if(secondaryWeapon == -1)
                return;
            secondaryWeapon = weaponIndex;
            weaponIndex = weaponId;
            int savedClip = stats[17];
            int savedReserve = stats[18];
            stats[17] = stats[9];
            stats[18] = stats[10];
            stats[9] = savedClip;
            stats[10] = savedReserve;
            Game.gauge.play(41, 1);
            break;
        }
        // The icon animation is created once and reused. Weapon 1 shows icon 37 and resets the
        // player to idle. Weapon 2 shows icon 33 and plays the draw animation, 59 on ladder-like
        // tiles and 58 elsewhere. Any other id shows icon 0.
        if(Game.weaponChangeAnim == null)
            Game.weaponChangeAnim = new Animation(Game.hudSprites[8], 0, 0);
        int iconAnim = 0;
        int playDraw = 0;
        switch(weaponId)
        {
        case 1: // '\001'
            iconAnim = 37;
            setAnim(0, -1);
            break;

        case 2: // '\002'
            iconAnim = 33;
            playDraw = 1;
            break;
        }
        Game.playSfx(9);
        if(playDraw != 0)
            if(isOnDirectionalTile())
                setAnim(59, 1);
            else
                setAnim(58, 1);
        Game.weaponChangeAnim.play(iconAnim, 1);
        Game.redrawWeaponPanel = true;
    }

    /**
     * Weapon 1 in either slot locks the weapons. Otherwise switching is allowed only in states 1
     * to 4, 6, 7, 34, 35 and 71.
     */
    private boolean canSwitchWeapon()
    {
        if(weaponIndex == 1 || secondaryWeapon == 1)
            return false;
        if(super.state == 4 || super.state == 1 || super.state == 2 || super.state == 3 || super.state == 71 || super.state == 34 || super.state == 35 || super.state == 6 || super.state == 7)
            return true;
        return false;
    }

    /**
     * When stats[16] is 1, the current animation id is played again on sprite sheet 0 and the ammo
     * is refilled.
     */
    public final void refreshWeaponAnim()
    {
        if(stats[16] == 1)
        {
            int animId = anim.id;
            anim.setImage(Game.hudSprites[0]);
            anim.play(animId, -1);
            refillAmmo();
        }
    }

    /**
     * Switches state and picks the matching animation. State 19 is final, so no call leaves it.
     * States with no case keep the current animation, and the state field is written last, after
     * the animation.
     */
    public final void setState(int newState)
    {
        if(super.state == 19)
            return;
        switch(newState)
        {
        case 1: // '\001'
            setAnim(0, -1);
            break;

        case 2: // '\002'
            setAnim(1, -1);
            break;

        case 4: // '\004'
            setAnim(5, -1);
            break;

        // Reload: all motion and forces are cleared and the draw animation plays, 59 on
        // ladder-like tiles and 58 elsewhere.
        case 17: // '\021'
            velX = 0;
            velY = 0;
            forceX = 0;
            forceY = 0;
            tileIndex();
            if(isOnDirectionalTile())
                setAnim(59, 1);
            else
                setAnim(58, 1);
            break;

        case 19: // '\023'
            setAnim(23, 1);
            break;

        case 29: // '\035'
            setAnim(52, -1);
            break;

        case 39: // '\''
        case 40: // '('
            velX = 0;
            velY = 0;
            forceX = 0;
            forceY = 0;
            int animId = 57;
            // Only state 39 spends a throw, keeping stats[11] at 0 or more, and picks its frame
            // from aimAngle. State 40 uses animation 57.
            if(newState == 39)
            {
                stats[11]--;
                if(stats[11] <= 0)
                    stats[11] = 0;
                int roundedBin = MathUtil.angleBin(aimAngle) + 30;
                int frameIndex = roundedBin / 60;
                animId = throwFrames[frameIndex];
                Game.redrawThrowCount = true;
            }
            setAnim(animId, 1);
            break;

        case 71: // 'G'
            setAnim(67, 1);
            break;
        }
        super.state = newState;
    }

    /**
     * Runs a horizontal pass and then a vertical pass of moveAxis, both from the same starting
     * position. Each pass only writes velocities and may switch state, and an axis with neither
     * speed nor force is skipped.
     */
    void updateMoving()
    {
moveDone:
        {
            int startX = super.x;
            int startY = super.y;
            if(velX != 0 || forceX != 0)
                moveAxis(startX, startY, velX, 0, forceX, 0, true);
            if(velY != 0 || forceY != 0)
            {
                moveAxis(startX, startY, 0, velY, 0, forceY, false);
            }
        }
    }

    /**
     * Trial step for one axis. moveBy, updateScreenPos and sampleTiles work on the moved position,
     * and the checks below adjust the speeds. At the end x and y are set back to posX and posY,
     * which hold the start or a snapped tile centre. Only the velocities and forces written here
     * carry the move on to applyVelocity.
     */
    private void moveAxis(int posX, int posY, int speedX, int speedY, int accelX, int accelY, 
                                  boolean horizontal)
    {
        // Sampled before moving, so tileType is the tile the player started on.
        int tileType = tileIndex();
        moveBy(accelX, accelY, speedX, speedY);
        updateScreenPos();
        anim.setPosition(screenX, screenY);
        sampleTiles();
        boolean snapped = false;
        // A player on a ladder tile (types 4 to 7) who starts walking is snapped to the tile centre
        // and switched to the state-4 stance.
        if(super.state == 2)
        {
            if(isOnDirectionalTile())
            {
                int tileX = (super.x >> 8) / 20;
                int tileY = (super.y >> 8) / 20;
                posX = tileX * 20 + 10 << 8;
                posY = tileY * 20 + 10 << 8;
                speedX = 0;
                accelX = 0;
                speedY = 0;
                accelY = 0;
                setAnim(4, 1);
                super.state = 4;
                facing = 0;
                snapped = true;
            }
        } else
        if(super.state == 5)
        {
            // In state 5 the tile ahead is found from the start position and the signs of the
            // speeds. In the vertical pass speedX is 0, so dirX is 0.
            int tileX = (posX >> 8) / 20;
            int tileY = (posY >> 8) / 20;
            int dirX = 0;
            int dirY = 0;
            if(speedX > 0)
                dirX = 1;
            else
            if(speedX < 0)
                dirX = -1;
            if(speedY > 0)
                dirY = 1;
            else
            if(speedY < 0)
                dirY = -1;
            // A blocking tile ahead (type 1, or 8 and above) snaps the player to the centre of its
            // current tile. On tiles 4 and 5, an up or down push steps off the end and a sideways
            // push enters state 6. Tiles 6 and 7 mirror this with the axes swapped.
            if(Game.tileAt(tileX + dirX, tileY + dirY) == 1 || Game.tileAt(tileX + dirX, tileY + dirY) >= 8 || Game.tileAt(tileX + dirX, tileY + dirY) >= 10)
            {
                posX = tileX * 20 + 10 << 8;
                posY = tileY * 20 + 10 << 8;
                switch(tileType)
                {
                case 4: // '\004'
                case 5: // '\005'
                    if(speedY < 0 && tileType == 4)
                    {
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(7, 1);
                        facing = 1;
                        super.state = 1;
                    } else
                    if(speedY > 0 && tileType == 5)
                    {
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(7, 1);
                        facing = 3;
                        super.state = 1;
                    } else
                    if(speedX != 0)
                    {
                        if(speedX < 0)
                            facing = 2;
                        else
                        if(speedX > 0)
                            facing = 4;
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(26, 1);
                        super.state = 6;
                        // stats[3] = -1 tells state 6 that there is no stored follow-up animation.
                        stats[3] = -1;
                    }
                    break;

                case 6: // '\006'
                case 7: // '\007'
                    if(speedX < 0 && tileType == 6)
                    {
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(7, 1);
                        facing = 2;
                        super.state = 1;
                    } else
                    if(speedX > 0 && tileType == 7)
                    {
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(7, 1);
                        facing = 4;
                        super.state = 1;
                    } else
                    if(speedY != 0)
                    {
                        if(speedY < 0)
                            facing = 1;
                        else
                        if(speedY > 0)
                            facing = 3;
                        speedX = 0;
                        speedY = 0;
                        accelX = 0;
                        accelY = 0;
                        setAnim(26, 1);
                        super.state = 6;
                        stats[3] = -1;
                    }
                    break;
                }
            }
            // Ahead of tiles 6 and 7, a tile of type 2, 3, or 8 and above can lead into a diagonal
            // move when the matching corner tile is present: 10 beside tile 6, 9 beside tile 7.
            // startTileMove sets the velocities and state 16, and returning here skips the
            // velocity writes below.
            if(Game.tileAt(tileX + dirX, tileY + dirY) == 3 || Game.tileAt(tileX + dirX, tileY + dirY) == 2 || Game.tileAt(tileX + dirX, tileY + dirY) >= 8 || Game.tileAt(tileX + dirX, tileY + dirY) >= 10)
            {
                if(tileType == 6)
                {
                    if(dirY == -1 && Game.tileAt(tileX - 1, tileY) == 10)
                    {
                        startTileMove(-1, -1, posX, posY, tileX, tileY);
                        return;
                    }
                    if(dirY == 1 && Game.tileAt(tileX, tileY + 1) == 10)
                    {
                        startTileMove(1, 1, posX, posY, tileX, tileY);
                        return;
                    }
                } else
                if(tileType == 7)
                {
                    if(dirY == -1 && Game.tileAt(tileX, tileY - 1) == 9)
                    {
                        startTileMove(-1, -1, posX, posY, tileX, tileY);
                        return;
                    }
                    if(dirY == 1 && Game.tileAt(tileX + 1, tileY) == 9)
                    {
                        startTileMove(1, 1, posX, posY, tileX, tileY);
                        return;
                    }
                }
            }
        }
        // The requested speeds are cut when the box reaches a move bound or the tile on that side
        // blocks. These tests read the fields velX and velY, not speedX and speedY.
        if(super.velX > 0 && !isMoveable(2) || super.velX < 0 && !isMoveable(0))
        {
            speedX = 0;
            accelX = 0;
        }
        if(velY > 0 && !isMoveable(3) || velY < 0 && !isMoveable(1))
        {
            speedY = 0;
            accelY = 0;
        }
        int tileX = (posX >> 8) / 20;
        int tileY = (posY >> 8) / 20;
        boolean nudged = false;
        // Applies only to horizontal passes that did not snap. With wallSide 1 and a non-blocking
        // tile above, -1024 is applied; with wallSide 2 and a non-blocking tile below, +1024.
        if(horizontal && !snapped)
            if(wallSide == 1)
            {
                if(!isBlockingTile(Game.tileAt(tileX, tileY - 1)))
                {
                    speedY = -1024;
                    nudged = true;
                }
            } else
            if(wallSide == 2 && !isBlockingTile(Game.tileAt(tileX, tileY + 1)))
            {
                speedY = 1024;
                nudged = true;
            }
        // The horizontal pass writes only horizontal motion. Vertical motion is written by the
        // vertical pass, by a nudge while velY is still 0, or by a snap, which zeroes it.
        if(horizontal)
        {
            super.velX = speedX;
            forceX = accelX;
        }
        if(!horizontal || nudged && velY == 0 || snapped)
        {
            velY = speedY;
            forceY = accelY;
        }
        super.x = posX;
        super.y = posY;
    }

    /**
     * Starts a ten-update diagonal move to the centre of the neighbouring tile. From pixel centre
     * (70, 110), tile (3, 5), with direction (-1, -1), the goal is (50, 90) and velX is (12800 -
     * 17920) / 10 = -512 per update. The goal stays in stats[6] and stats[7] for state 16 to snap
     * to.
     */
    private void startTileMove(int dirX, int dirY, int posX, int posY, int tileX, int tileY)
    {
        stats[6] = (tileX + dirX) * 20 + 10 << 8;
        stats[7] = (tileY + dirY) * 20 + 10 << 8;
        velX = (stats[6] - posX) / 10;
        velY = (stats[7] - posY) / 10;
        super.x = posX;
        super.y = posY;
        stats[8] = 0;
        super.state = 16;
    }

    /**
     * A leap needs an edge tile of type 3 right next to the player and a passable landing tile
     * four columns away sideways or three rows away vertically. Directions 1 and 3 use animation
     * 25, and 2 and 4 use animation 24. On success the facing is set, along with the flip for
     * sideways leaps.
     */
    private boolean tryLeapDirection(int direction)
    {
        int tileX = (super.x >> 8) / 20;
        int tileY = (super.y >> 8) / 20;
        int edgeDx = 0;
        int edgeDy = 0;
        int landDx = 0;
        int landDy = 0;
        int leapAnim = 24;
        switch(direction)
        {
        case 1: // '\001'
            edgeDx = 0;
            edgeDy = -1;
            landDx = 0;
            landDy = -3;
            leapAnim = 25;
            break;

        case 2: // '\002'
            edgeDx = -1;
            edgeDy = 0;
            landDx = -4;
            landDy = 0;
            break;

        case 3: // '\003'
            edgeDx = 0;
            edgeDy = 1;
            landDx = 0;
            landDy = 3;
            leapAnim = 25;
            break;

        case 4: // '\004'
            edgeDx = 1;
            edgeDy = 0;
            landDx = 4;
            landDy = 0;
            break;
        }
        if(Game.tileAt(tileX + edgeDx, tileY + edgeDy) == 3 && Actor.isPassableTile(Game.tileAt(tileX + landDx, tileY + landDy)))
        {
            if(direction == 4)
                setFacingLeft(false);
            else
            if(direction == 2)
                setFacingLeft(true);
            setAnim(leapAnim, 1);
            facing = direction;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only the first matching input is checked, in the order right, up, left, down, against the
     * neighbour samples tileTypes[11], [9], [10] and [12]. A matching input whose neighbour is not
     * type 3 returns false without trying the others.
     */
    private boolean tryLeapInput()
    {
        sampleTiles();
        if(Game.isKeyDown(0x2248))
        {
            if(tileTypes[11] == 3)
                return tryLeapDirection(4);
        } else
        if(Game.isKeyDown(Game.KEY_UP))
        {
            if(tileTypes[9] == 3)
                return tryLeapDirection(1);
        } else
        if(Game.isKeyDown(0x1092))
        {
            if(tileTypes[10] == 3)
                return tryLeapDirection(2);
        } else
        if(Game.isKeyDown(Game.KEY_DOWN))
        {
            if(tileTypes[12] == 3)
                return tryLeapDirection(3);
        }
        return false;
    }

    /**
     * Tile types 0, 2 and 3 block movement and count as walls for the nudge.
     */
    private static boolean isBlockingTile(int tileType)
    {
        return tileType == 3 || tileType == 2 || tileType == 0;
    }

    /**
     * Returns the animation to play. A turn while a target is held and comboCounter is negative
     * starts state 10 at 1024 and returns 2. Otherwise the player walks at speed walkSpeed and 3 is
     * returned.
     */
    private int tryTurnAttack(boolean toLeft, boolean allowBackStep, int walkSpeed)
    {
        boolean wasFacingLeft = (flags & 1) != 0;
        boolean turning = false;
        if(toLeft && !wasFacingLeft || !toLeft && wasFacingLeft)
            turning = true;
        if(aimTarget != null && comboCounter < 0 && turning && allowBackStep)
        {
            if(toLeft)
                super.velX = -1024;
            else
                super.velX = 1024;
            super.state = 10;
            comboCounter = 0;
            return 2;
        }
        if(comboCounter >= 0)
            comboCounter = 0;
        if(toLeft)
            super.velX = -walkSpeed;
        else
            super.velX = walkSpeed;
        setFacingLeft(toLeft);
        // After the turn, the tile ahead is checked to set or clear the wall nudge.
        checkFrontTile(toLeft);
        return 3;
    }

    /**
     * The column is taken 10 pixels ahead of the centre, and the tile one column further is the
     * front tile. At pixel x 95 facing right, column (95 + 10) / 20 = 5 gives front column 6;
     * facing left, (95 - 10) / 20 = 4 gives front column 3.
     */
    private void checkFrontTile(boolean toLeft)
    {
        int tileX = ((super.x >> 8) + 10) / 20;
        int tileY = (super.y >> 8) / 20;
        if(toLeft)
            tileX = ((super.x >> 8) - 10) / 20;
        int frontTile = 0;
        if(toLeft)
            frontTile = Game.tileAt(tileX - 1, tileY);
        else
            frontTile = Game.tileAt(tileX + 1, tileY);
        updateWallSide(frontTile, tileX, tileY);
    }

    private void updateWallSide(int frontTile, int tileX, int tileY)
    {
wallSideDone:
        {
            // Looks up to 2 tiles above and below for a blocking tile. None found counts as 3. A
            // tie, or a nearer one above, gives wallSide 2; a nearer one below gives 1. This is
            // set only from 0 while the front tile blocks, and cleared when it does not.
            if(wallSide == 0 && isBlockingTile(frontTile))
            {
                int upDistance = 3;
                for(int step = 1; step <= 2; step++)
                {
                    if(!isBlockingTile(Game.tileAt(tileX, tileY - step)))
                        continue;
                    upDistance = step;
                    break;
                }

                int downDistance = 3;
                if(wallSide == 0)
                {
                    for(int step = 1; step <= 2; step++)
                    {
                        if(!isBlockingTile(Game.tileAt(tileX, tileY + step)))
                            continue;
                        downDistance = step;
                        break;
                    }

                }
                // Example: a blocking tile 2 rows above and 1 row below gives 2 > 1, so wallSide 1
                // and the upward nudge. Blocking tiles at the same distance, or none at all, give
                // 2.
                if(upDistance <= downDistance)
                    wallSide = 2;
                else
                if(upDistance > downDistance)
                    wallSide = 1;
                break wallSideDone;
            }
            if(!isBlockingTile(frontTile))
                wallSide = 0;
        }
    }

    /**
     * Side 0 is left, 1 up, 2 right and 3 down, matching how moveAxis calls it. First, the
     * matching box edge in pixels must stay inside moveBounds; the top edge comes from rangeBox
     * and the others from attackBox. Then every sampled tile on that side must be non-blocking:
     * three samples up or down, one left or right.
     */
    private boolean isMoveable(int side)
    {
        switch(side)
        {
        case 0: // '\0'
            if(attackBox[0] >> 8 <= moveBounds[0])
                return false;
            break;

        case 1: // '\001'
            if(rangeBox[1] >> 8 <= moveBounds[1])
                return false;
            break;

        case 2: // '\002'
            if(attackBox[2] >> 8 >= moveBounds[2])
                return false;
            break;

        case 3: // '\003'
            if(attackBox[3] >> 8 >= moveBounds[3])
                return false;
            break;
        }
        if(side == 1)
        {
            if(tileTypes[1] != 0 && tileTypes[1] != 2 && tileTypes[1] != 3 && tileTypes[4] != 0 && tileTypes[4] != 2 && tileTypes[4] != 3 && tileTypes[5] != 0 && tileTypes[5] != 2 && tileTypes[5] != 3)
                return true;
            return false;
        }
        if(side == 3)
        {
            if(tileTypes[3] != 0 && tileTypes[3] != 2 && tileTypes[3] != 3 && tileTypes[6] != 0 && tileTypes[6] != 2 && tileTypes[6] != 3 && tileTypes[7] != 0 && tileTypes[7] != 2 && tileTypes[7] != 3)
                return true;
            return false;
        }
        if(tileTypes[side] != 0 && tileTypes[side] != 2 && tileTypes[side] != 3)
            return true;
        return false;
    }

    /**
     * A kind-19 actor with stats[0] 11 passes this test only while it shows animation 0 and the
     * player stands still.
     */
    private boolean canTarget(Actor actor)
    {
        if(actor.type == 19 && actor.anim != null && actor.stats[0] == 11)
            if(actor.getAnimId() == 0 && super.velX == 0 && velY == 0)
                return true;
        return false;
    }

    /**
     * True within a Game.distanceBetween of 160 from the player; used to allow throws.
     */
    final boolean isInRange(Actor actor)
    {
        int range = 160;
        if(Game.distanceBetween(actor, this) <= range)
            return true;
        return false;
    }

    private boolean isTargetable(Actor actor)
    {
        int distance = 0;
        // In free aim the distance is measured from the screen centre, (cameraX + 200, cameraY +
        // 120) shifted to fixed point; otherwise it is measured from the player.
        if(isFreeAim())
        {
            int aimX = Game.cameraX + 200 << 8;
            int aimY = Game.cameraY + 120 << 8;
            distance = Game.distance(actor.x, actor.y, aimX, aimY);
        } else
        {
            distance = Game.distanceBetween(actor, this);
        }
        // && binds tighter than ||. The test is (not kind 1 in view and usable) && !canTarget &&
        // (not kind 11 with stats[23] 1) && kind not 12 && kind not 5, OR Actor.isCleared(actor), OR
        // (not isInFront && not within 40). Any one of these three groups rejects the actor.
        if((actor.type != 1 || !Game.overlaps(actor.rangeBox, Game.viewBounds) || actor.stats[35] == 2 || actor.state == 7 || (actor.flags & 0x20) != 0) && !canTarget(actor) && (actor.type != 11 || actor.stats[23] != 1) && actor.type != 12 && actor.type != 5 || Actor.isCleared(actor) || !isInFront(actor) && !isCloseEnough(actor, distance))
            return false;
        return true;
    }

    /**
     * Kind-1 actors never pass by closeness; other kinds pass within 40.
     */
    private static boolean isCloseEnough(Actor actor, int distance)
    {
        int maxDistance = 40;
        if(actor.type == 1)
            return false;
        if(distance <= maxDistance)
            return true;
        return false;
    }

    private boolean isInFront(Actor actor)
    {
        if(isFreeAim())
            return true;
        return isFacing(actor);
    }

    /**
     * Returns the distance from the player, or from the screen centre in free aim. It returns -1
     * when that distance is beyond maxDistance, or, outside free aim, when the angle of
     * |targetDx|, |targetDy| exceeds wrapAngle(180).
     */
    private int targetDistanceIfVisible(Actor actor, int maxDistance)
    {
        int originX = super.x;
        int originY = super.y;
        if(isFreeAim())
        {
            originX = Game.cameraX + 200 << 8;
            originY = Game.cameraY + 120 << 8;
        }
        int distance;
        if((distance = Game.distance(actor.x, actor.y, originX, originY)) > maxDistance)
            return -1;
        int maxAngle = MathUtil.wrapAngle(180);
        if(!isFreeAim() && MathUtil.angleOf(MathUtil.abs(targetDx), MathUtil.abs(targetDy)) > maxAngle)
            return -1;
        return distance;
    }

    /**
     * Aims at a point raised above the actor by an amount set by its kind: 7680 for kind 4, 5120
     * for 21, 4096 for 12, half the range-box height for kind 19 with stats[0] 11, and the
     * stats[11]-scaled height for kind 1. The resulting offset is stored in targetDx and targetDy,
     * and its angle is returned.
     */
    private static int computeTargetOffset(Actor actor, int fromX, int fromY)
    {
        int aimRaise = 0;
        if(actor.type == 4)
            aimRaise = 7680;
        if(actor.type == 1)
        {
            // The aim point is raised by height * (100 - stats[11]) / 100. For example, height
            // 12800 and stats[11] 25 give 9600. At 0 or 100 it is not raised.
            if(actor.stats[11] > 0 && actor.stats[11] != 100)
                aimRaise = (actor.height * (100 - actor.stats[11])) / 100;
        } else
        if(actor.type == 21)
            aimRaise = 5120;
        else
        if(actor.type == 12)
            aimRaise = 4096;
        else
        if(actor.type == 19)
            if(actor.stats[0] == 11)
                aimRaise = (actor.rangeBox[3] - actor.rangeBox[1]) >> 1;
        targetDx = (actor.x + 0) - fromX;
        targetDy = actor.y - (fromY - aimRaise);
        return MathUtil.angleOf(targetDx, targetDy);
    }

    private boolean isInActiveState()
    {
        if(isFreeAim())
            return true;
        // Outside free aim, states 0, 8, 18 and 58 skip target scanning. scanTargets then clears
        // the target, except in 18.
        if(super.state != 0 && super.state != 8 && super.state != 18 && super.state != 58)
            return true;
        return false;
    }

    /**
     * A dead or depleted target is dropped first. nearby is then rebuilt from Game.actors, keeping
     * actors that pass isTargetable and lie within 240, or within 100 in free aim. selectTarget
     * then keeps, cycles or picks the target from that list.
     */
    private void scanTargets()
    {
        if(isInActiveState())
        {
            if(aimTarget != null && ((aimTarget.flags & 0x8000) != 0 || aimTarget.type == 1 && aimTarget.stats[9] <= 0 || aimTarget.type == 11 && aimTarget.stats[1] <= 0))
                aimTarget = null;
            for(int i = 0; i < nearby.length; i++)
                nearby[i] = null;

            nearbyCount = 0;
            int searchRadius = 240;
            if(isFreeAim())
                searchRadius = 100;
            for(int k = 0; k < Game.actorCount; k++)
            {
                if(Game.actors[k] == null)
                    continue;
                // nearby holds nearbyLimit entries, so no more than
                // that many actors may qualify in one scan.
                if(nearbyCount < nearby.length && isTargetable(Game.actors[k]) && targetDistanceIfVisible(Game.actors[k], searchRadius) != -1)
                    nearby[nearbyCount++] = Game.actors[k];
            }

            selectTarget();
        } else
        {
            if(super.state != 18)
                aimTarget = null;
        }
    }

    /**
     * Keeps, replaces or picks aimTarget from nearby and refreshes aimAngle. An existing target is
     * dropped when it leaves the front or nothing qualified. In free aim, the candidate nearest
     * the screen centre takes over, and any actor with stats[0] 11 and stats[1] 0 wins over all
     * others. Outside free aim, a press of 524288 cycles to a farther candidate. With no target
     * left, the nearest-chain search picks one.
     */
    private void selectTarget()
    {
        if(aimTarget != null)
        {
            if(!isInFront(aimTarget))
                aimTarget = null;
            if(nearbyCount < 1)
                aimTarget = null;
            int bestIndex;
            int bestDistance;
            // In free aim isInFront is always true, and this branch needs nearbyCount above 0, so
            // aimTarget is still non-null when its distance is read.
            if(isFreeAim() && nearbyCount > 0)
            {
                bestIndex = -1;
                int aimX = Game.cameraX + 200 << 8;
                int aimY = Game.cameraY + 120 << 8;
                bestDistance = Game.distance(aimX, aimY, aimTarget.x, aimTarget.y);
                Actor bestActor = aimTarget;
                for(int candidate = 0; candidate < nearbyCount; candidate++)
                {
                    int distance = Game.distance(aimX, aimY, nearby[candidate].x, nearby[candidate].y);
                    if(nearby[candidate].stats[0] == 11 && nearby[candidate].stats[1] == 0)
                    {
                        if(bestActor.stats[0] != 11 || bestActor.stats[1] != 0)
                        {
                            bestDistance = distance;
                            bestIndex = candidate;
                            bestActor = nearby[candidate];
                            continue;
                        }
                        if(distance >= bestDistance)
                            continue;
                    } else
                    if(distance >= bestDistance || bestActor.stats[0] == 11 && bestActor.stats[1] == 0)
                        continue;
                    bestDistance = distance;
                    bestIndex = candidate;
                    bestActor = nearby[candidate];
                }

                if(bestIndex != -1)
                    aimTarget = nearby[bestIndex];
            } else
            if(aimTarget != null && nearbyCount > 1 && Game.isPressed(524288))
            {
                // Cycling picks the nearest other candidate that is at least as far as the current
                // target and within 240. If none is found, cycleDistance stays 240 and the chain
                // search runs instead, which may pick the current target again.
                bestIndex = -1;
                int cycleDistance = 240;
                bestDistance = 0;
                int currentDistance = Game.distance(super.x, super.y, aimTarget.x, aimTarget.y);
                for(int candidate = 0; candidate < nearbyCount; candidate++)
                    if(nearby[candidate] != null && nearby[candidate].uid != aimTarget.uid)
                    {
                        int distance;
                        if((distance = Game.distance(super.x, super.y, nearby[candidate].x, nearby[candidate].y)) >= currentDistance && cycleDistance > distance)
                        {
                            cycleDistance = distance;
                            bestIndex = candidate;
                        }
                    }

                if(cycleDistance == 240)
                {
                    int searchRadius = 240;
                    for(int candidate = 0; candidate < nearbyCount; candidate++)
                        if(nearby[candidate] != null && isInFront(nearby[candidate]) && (searchRadius = targetDistanceIfVisible(nearby[candidate], searchRadius)) != -1)
                            bestIndex = candidate;

                }
                // bestIndex stays -1 only if both searches found nothing, which clears the target.
                if(bestIndex == -1)
                    aimTarget = null;
                else
                    aimTarget = nearby[bestIndex];
            }
            if(aimTarget != null)
                aimAngle = computeTargetOffset(aimTarget, super.x, super.y);
        }
        if(nearbyCount != 0 && aimTarget == null)
        {
            int searchRadius = 240;
            int nearestIndex = -1;
            // searchRadius is both the search radius and the result. Each accepted actor lowers searchRadius to its own
            // distance, so later picks must be at least as close, and nearestIndex ends on the nearest in
            // that chain. A rejected candidate sets searchRadius to -1, and after that no later actor can
            // pass.
            for(int candidate = 0; candidate < nearbyCount; candidate++)
                if(nearby[candidate] != null && isInFront(nearby[candidate]) && (searchRadius = targetDistanceIfVisible(nearby[candidate], searchRadius)) != -1)
                    nearestIndex = candidate;

            if(nearestIndex == -1)
            {
                aimTarget = null;
            } else
            {
                aimTarget = nearby[nearestIndex];
                aimAngle = computeTargetOffset(aimTarget, super.x, super.y);
            }
        }
    }

    /**
     * Throws only while ready; setState(39) spends one throw from stats[11].
     */
    private void startThrow()
    {
        if(!ready)
            return;
        setState(39);
    }

    /**
     * Fires, with queuedState becoming the state to return to; a repeat from state 3 keeps the
     * earlier one. With no ammo the player goes straight to that state. A kind-1 target within 40
     * while standing, walking or in stance 4 is hit in melee instead, which needs no ammo.
     * Otherwise the aimed frame follows the angle, and the weapon's per-shot cost is taken from
     * stats[9].
     */
    private void startFiring(int queuedState)
    {
        if(pickingUp)
            return;
        if(!ready)
            return;
        super.state = 3;
        super.height = 0x3200;
        if(queuedState != 3)
            super.nextState = queuedState;
        int ammoPerShot = 0;
        if(weaponIndex != -1)
            ammoPerShot = weaponStats[7 * weaponIndex + 3];
        if(aimTarget == null)
        {
            if(stats[9] <= 0)
            {
                super.state = super.nextState;
                return;
            }
            // The weapon's per-shot value is passed as setAnim's second argument. The stance uses
            // animation 12 and every other state uses 9.
            if(super.nextState == 4)
                setAnim(12, ammoPerShot);
            else
                setAnim(9, ammoPerShot);
            aimAngle = MathUtil.wrapAngle(0);
            if((flags & 1) != 0)
                aimAngle = MathUtil.wrapAngle(180);
        } else
        {
            int distance = Game.distanceBetween(aimTarget, this);
            // Melee: the player turns to face the target if needed, plays animation 18 in state
            // 20, puts the target in state 21 and counts the hit in Game.levelStats[3].
            if(aimTarget.type == 1 && distance <= 40 && (super.nextState == 1 || super.nextState == 2 || super.nextState == 4))
            {
                super.velX = 0;
                velY = 0;
                if(!isFacing(aimTarget))
                {
                    if(isFacingLeft())
                        setFacingLeft(false);
                    else
                        setFacingLeft(true);
                }
                setAnim(18, 1);
                super.state = 20;
                aimTarget.state = 21;
                Game.levelStats[3]++;
                return;
            }
            if(stats[9] <= 0)
            {
                super.state = super.nextState;
                return;
            }
            // frameIndex follows the attackFramesA indexing: a bin of 100 gives index 3.
            int frameIndex = (MathUtil.angleBin(aimAngle) + 15) / 30;
            if(super.nextState == 4)
                setAnim(attackFramesB[frameIndex], ammoPerShot);
            else
                setAnim(attackFramesA[frameIndex], ammoPerShot);
            Actor.alertTimer = 2;
            hitConfirmed = true;
            if(!aimTarget.isFacing(this))
                hitConfirmed = false;
        }
        attackAngle = aimAngle;
        stats[9] -= weaponStats[7 * weaponIndex + 3];
        Game.redrawWeaponPanel = true;
    }

    /**
     * With clip and reserve both empty, weapon 1 excepted, both are set to 0 and nothing else
     * happens. Otherwise an empty clip starts a reload, except in the listed busy states and in
     * free aim. States 41 and 43 refill at once and keep their state; others stop and enter state
     * 17 with the stance or idle queued. Both paths start reload overlay animation 16 and the
     * countdown in stats[13].
     */
    private void checkReload()
    {
        if(weaponIndex == -1)
            return;
        if(stats[10] <= 0 && stats[9] <= 0 && weaponIndex != 1)
        {
            stats[10] = (stats[9] = 0);
            return;
        }
        if(stats[9] <= 0 && super.state != 0 && super.state != 17 && super.state != 3 && super.state != 20 && super.state != 19 && super.state != 11 && super.state != 53 && super.state != 58 && super.state != 59 && super.state != 71 && !isFreeAim())
        {
            Game.playSfx(9);
            if(super.state == 41 || super.state == 43)
            {
                if(stats[10] > weaponStats[weaponIndex * 7 + 0] - stats[9] || stats[10] == -1)
                {
                    if(stats[10] != -1)
                        stats[10] -= weaponStats[weaponIndex * 7 + 0] - stats[9];
                    stats[9] = weaponStats[weaponIndex * 7 + 0];
                } else
                {
                    stats[9] += stats[10];
                    stats[10] = 0;
                }
                Game.redrawWeaponPanel = true;
            } else
            {
                velX = 0;
                velY = 0;
                if(super.state == 4)
                {
                    setAnim(5, -1);
                    super.nextState = 4;
                } else
                {
                    setAnim(0, -1);
                    super.nextState = 1;
                }
                setState(17);
            }
            if(childAnim == null)
                childAnim = new Animation(Game.hudSprites[4], screenX, screenY);
            else
            if(childAnim.sprite != Game.hudSprites[4])
                childAnim.setImage(Game.hudSprites[4]);
            updateScreenPos();
            childAnim.setPosition(screenX, screenY);
            childAnim.play(16, 1);
            stats[13] = weaponStats[7 * weaponIndex + 2];
        }
    }

    /**
     * Moves to the queued nextState (1 if none), sets its animation and clears the queue.
     * Returning to 1 also lets go of a carried kind-104 actor.
     */
    private void returnToQueuedState()
    {
        if(super.nextState < 0)
            super.nextState = 1;
        switch(super.nextState)
        {
        case 1: // '\001'
            setAnim(0, -1);
            if(carrying != null && carrying.type == 104)
                carrying = null;
            break;

        case 4: // '\004'
            setAnim(5, -1);
            break;

        case 7: // '\007'
            setAnim(26, -1);
            break;

        case 34: // '"'
            setAnim(0, -1);
            break;
        }
        super.state = super.nextState;
        super.nextState = -1;
    }

    /**
     * Skipped while paused and in states where the player cannot be hit. Each qualifying missile
     * whose trail crosses the player's hitBox deals Actor.rollDamage of its stats[0] through
     * takeHit. The missile is then set to state 2, so it counts only once. The scan ends at the
     * first empty slot.
     */
    private void checkShotHits()
    {
        if(Game.paused)
            return;
        if(super.state == 9 || super.state == 19 || super.state == 20 || super.state == 39 || super.state == 40 || super.state == 24 || super.state == 18 || super.state == 26 || super.state == 28 || super.state == 30 || super.state == 29)
            return;
        for(int i = 0; i < Game.missileCount; i++)
        {
            if(Game.missiles[i] == null)
                return;
            // Only enemies whose stats[0] is 1, 5, 8, 9, 10 or 12 and whose height does not exceed
            // the player's deal contact damage.
            if((Game.missiles[i].stats[0] != 1 && Game.missiles[i].stats[0] != 8 && Game.missiles[i].stats[0] != 9 && Game.missiles[i].stats[0] != 5 && Game.missiles[i].stats[0] != 10 && Game.missiles[i].stats[0] != 12) || Game.missiles[i].height > super.height)
                continue;
            prepareBoxes(0);
            if(Game.missiles[i].state != 2 && Game.shotTrailCrosses(Game.missiles[i], hitBox))
            {
                int missileType = Game.missiles[i].stats[0];
                takeHit(Game.missiles[i], Actor.rollDamage(missileType), 0);
                Game.missiles[i].state = 2;
            }
        }

    }

    /**
     * Once recoverTimer runs out, regains one point of stats[2] per update up to stats[1], but not
     * in state 72. A value above the maximum is cut to it.
     */
    private void regenerateHealth()
    {
        if(stats[2] < stats[1] && recoverTimer-- < 0)
        {
            if(Game.player.state == 72)
                return;
            stats[2]++;
            Game.redrawHealthBar = true;
        } else
        if(stats[2] >= stats[1])
            stats[2] = stats[1];
    }

    /**
     * After the guards, applies the hit: shake, flash, sound, and a 30-update pause in healing.
     * Damage is halved in state 72 (7 becomes 3), and hitType 5 is fatal. At 0 health the player
     * dies in state 19. Otherwise, outside states 8, 11, 13, 17 and 18, hitType picks the
     * reaction: 2, 3, 7 and 8 play the hit animation in state 9, with 2 also turning toward the
     * hitting actor; 9 gives a vertical push.
     */
    final void takeHit(Actor attacker, int damage, int hitType)
    {
        if(Game.paused)
            return;
        if(hitStun > 0)
            return;
        // God mode (cheat 4) keeps every hit off the player.
        if(Game.cheatGodMode)
            return;
        // Damage is ignored in states 9 and 19, in state 18 unless the linked actor is kind 20, and
        // in free aim. It is also ignored while hit stun is still running.
        if(super.state == 9 || super.state == 19 || super.state == 18 && (Game.player.carried == null || Game.player.carried.type != 20) || isFreeAim())
            return;
        Game.shakeScreen(5);
        recoverTimer = 30;
        Game.playSfx(Game.SND_FIREBALL);
        Game.flash();
        if(Game.player.state == 72)
            damage >>= 1;
        stats[2] -= damage;
        Game.redrawHealthBar = true;
        if(hitType == 5)
            stats[2] = 0;
        if(stats[2] <= 0)
        {
            stats[2] = 0;
            setState(19);
            Game.stopAll();
            return;
        }
        if(super.state != 8 && super.state != 11 && super.state != 13 && super.state != 17 && super.state != 18)
        {
            switch(hitType)
            {
            case 2: // '\002'
                if(attacker.x < super.x)
                    setFacingLeft(true);
                else
                    setFacingLeft(false);
                setAnim(21, 1);
                super.state = 9;
                break;

            case 3: // '\003'
                setAnim(21, 1);
                super.state = 9;
                break;

            case 7: // '\007'
                setAnim(21, 1);
                super.state = 9;
                break;

            case 8: // '\b'
                setAnim(21, 1);
                super.state = 9;
                break;

            case 9: // '\t'
                // Type 9 pushes with forceY 5888 vertically away from the hitting actor: upward
                // when that actor is below the player and is not kind 5, downward otherwise. The
                // push applies only when the tile 30 pixels that way is not 0, 2 or 3.
                int pixelX = super.x >> 8;
                int pixelY = super.y >> 8;
                if(attacker.y > super.y && attacker.type != 5)
                {
                    int tileAbove;
                    if((tileAbove = Game.tileAtPixel(pixelX, pixelY - 30)) != 0 && tileAbove != 3 && tileAbove != 2)
                        forceY = -5888;
                    break;
                }
                int tileBelow;
                if((tileBelow = Game.tileAtPixel(pixelX, pixelY + 30)) != 0 && tileBelow != 3 && tileBelow != 2)
                    forceY = 5888;
                break;

            default:
                if(!warned)
                {
                    warned = true;
                    warnTimer = 6;
                }
                // A kind-2 shot travelling the way the player faces hits from behind: it drops the
                // target and flips bit 0 of flags, so the player turns round.
                if(attacker != null && attacker.type == 2 && (attacker.stats[3] < 0 && isFacingLeft() || attacker.stats[3] > 0 && !isFacingLeft()))
                {
                    aimTarget = null;
                    flags ^= 1;
                }
                break;
            }
        }
        // In state 18 every hit that lands adds 5 updates of stun.
        if(super.state == 18)
            setHitStun(5);
    }

    /**
     * Stops the player and, except for 18, stores queuedState as the state to return to, even when
     * no action follows. Only 38 starts anything here: the special mode.
     */
    private void requestAction(int queuedState)
    {
        if(!ready)
            return;
        super.velX = 0;
        velY = 0;
        if(queuedState != 18)
            super.nextState = queuedState;
        switch(queuedState)
        {
        case 38: // '&'
            startSpecial();
            break;

        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        default:
            return;
        }
    }

    /**
     * Later inputs win: right over left and down over up. Directions that are not held keep their
     * previous pan value.
     */
    private void updatePanInput()
    {
        int panSpeed = 10;
        if(Game.player != null && Game.player.specialActive)
            panSpeed = 7;
        if(Game.isKeyDown(0x1092))
            panDx = -panSpeed;
        if(Game.isKeyDown(0x2248))
            panDx = panSpeed;
        if(Game.isKeyDown(0x40e))
            panDy = -panSpeed;
        if(Game.isKeyDown(0xb80))
            panDy = panSpeed;
    }

    /**
     * Runs the stage held in specialState on each update of state 18.
     */
    private void updateSpecial()
    {
        switch(specialState)
        {
        default:
            break;

        // Stage 0: a press of 1, or camera mode 8, leaves through stage 1. Input pans the camera;
        // without input the pan decays and an idle shake starts.
        case 0: // '\0'
            if(Game.isPressed(1) || Game.getCameraMode() == 8)
            {
                Game.playSfx(Game.SND_MENU_MOVE);
                specialState = 1;
                break;
            }
            if(Game.isKeyDown(0x3fde))
            {
                shakeCount = 0;
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                updatePanInput();
            } else
            {
                // Each time shakeCount is 0, the vertical offset flips between 1 and -1, and the
                // horizontal one flips sign and is scaled by MathUtil.randomRange(1, 3). The
                // offsets are added on every fourth frame, and shakeCount resets there once it
                // passes 5, so new offsets follow.
                if(shakeCount == 0)
                {
                    shakeOffsetY = shakeOffsetY <= 0 ? 1 : -1;
                    shakeOffsetX = shakeOffsetX <= 0 ? 1 : -1;
                    shakeOffsetX *= MathUtil.randomRange(1, 3);
                }
                shakeCount++;
                panDx /= 2;
                panDy /= 2;
            }
            Game.cameraX += panDx;
            Game.cameraY += panDy;
            if(MathUtil.frameCount % 4 == 0)
            {
                Game.cameraY += shakeOffsetY;
                Game.cameraX += shakeOffsetX;
                if(shakeCount > 5)
                    shakeCount = 0;
            }
            // Firing: the aim point is the screen centre raised by 35 pixels. Each live kind-1
            // actor hit there reacts with its hitZone. One missed, but within 40 pixels of its
            // range box, raises Actor.alertTimer; the rangeBox array is widened in place for this
            // test.
            if(Game.isKeyDown(Game.KEY_ACTION))
            {
                specialState = 2;
                Game.playSfx(7);
                targetX = Game.cameraX + 200;
                targetY = Game.cameraY + 120;
                targetY -= 35;
                for(int i = 0; i < Game.drawCount; i++)
                {
                    Actor actor = Game.drawList[i];
                    if(actor.type == 1 && !Actor.isDefeated(actor))
                    {
                        int zone;
                        if((zone = hitZone(actor, targetX, targetY)) != 4)
                            actor.setReaction(zone);
                        else
                        {
                            int widenedBox[];
                            (widenedBox = actor.rangeBox)[0] = widenedBox[0] - 10240;
                            widenedBox[1] = widenedBox[1] - 10240;
                            widenedBox[2] = widenedBox[2] + 10240;
                            widenedBox[3] = widenedBox[3] + 10240;
                            if(Game.containsPoint(targetX << 8, targetY << 8, widenedBox))
                                Actor.alertTimer = 2;
                        }
                        continue;
                    }
                    // A kind-19 actor with stats[0] 11 and stats[1] 0 under the aim point is
                    // destroyed, and a kind-3 effect spawns carrying the player's two low flag
                    // bits.
                    if(actor.type == 19 && actor.stats[0] == 11 && actor.stats[1] == 0 && Game.containsPoint(targetX << 8, targetY << 8, actor.rangeBox))
                    {
                        actor.markDead();
                        Actor blast;
                        if((blast = Game.spawnEffectActor(actor.x, actor.y, 3, 0)) != null)
                            blast.flags = Game.player.flags & 3;
                    }
                }

                // Starts the recoil in stage 2 with a -5 camera kick.
                shakeOffsetY = -5;
                shakeCount = 0;
            }
            break;

        case 1: // '\001'
            endSpecial();
            break;

        // Recoil: updates 1 to 3 move the camera up 5 each and updates 4 to 6 move it down 3 each,
        // a net 6 pixels up. The seventh update returns to stage 0. A press of 1 leaves instead.
        case 2: // '\002'
            if(Game.isPressed(1))
            {
                specialState = 1;
                break;
            }
            shakeCount++;
            if(shakeCount > 3)
                shakeOffsetY = 3;
            if(shakeCount > 6)
            {
                specialState = 0;
                break;
            }
            Game.cameraY += shakeOffsetY;
            break;

        // Glides the screen centre toward the target at 5 pixels per axis per update. The goal is
        // the target's y plus 15 pixels for a stats[0] 11, stats[1] 0 target, and minus 5 pixels
        // otherwise. Once both axes are within 5 pixels, or the distance is 10 or less, it returns
        // to stage 0 with no ultimate running, or locks the target and enters stage 4. With no
        // target, the same choice is made at once and nothing is locked.
        case 3: // '\003'
            int aimX = Game.cameraX + 200 << 8;
            int aimY = Game.cameraY + 120 << 8;
            int panX = 5;
            int panY = 5;
            if(aimTarget != null)
            {
                int goalX = aimTarget.x;
                int goalY = aimTarget.y + 8960;
                if(aimTarget.stats[0] == 11 && aimTarget.stats[1] == 0)
                    goalY += -5120;
                else
                    goalY += -10240;
                int distance = Game.distance(aimX, aimY, goalX, goalY);
                int diffX = aimX - goalX >> 8;
                int diffY = aimY - goalY >> 8;
                if(MathUtil.abs(diffX) <= 5)
                    panX = 0;
                else
                if(diffX > 0)
                    panX = -5;
                if(MathUtil.abs(diffY) <= 5)
                    panY = 0;
                else
                if(diffY > 0)
                    panY = -5;
                if(distance > 10 && (panX != 0 || panY != 0))
                {
                    Game.cameraX += panX;
                    Game.cameraY += panY;
                    break;
                }
                if(ultimateState == -1)
                {
                    specialState = 0;
                    break;
                }
                lockTimer = 0;
                if(aimTarget != null)
                    lockedTarget = aimTarget;
                else
                    lockedTarget = null;
                specialState = 4;
            } else
            {
                if(ultimateState == -1)
                {
                    specialState = 0;
                    break;
                }
                lockTimer = 0;
                if(aimTarget != null)
                    lockedTarget = aimTarget;
                else
                    lockedTarget = null;
                specialState = 4;
            }
            break;

        // Stage 4: a press of 1, or camera mode 8, ends the special, or starts it again if
        // specialActive was already clear. Panning works as in stage 0, and updateLockOn runs on
        // each update.
        case 4: // '\004'
            if(Game.isPressed(1) || Game.getCameraMode() == 8)
            {
                if(specialActive)
                    endSpecial();
                else
                    startSpecial();
            }
            if(Game.isKeyDown(0x3fde))
            {
                shakeCount = 0;
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                updatePanInput();
            } else
            {
                if(shakeCount == 0)
                {
                    shakeOffsetY = shakeOffsetY <= 0 ? 1 : -1;
                    shakeOffsetX = shakeOffsetX <= 0 ? 1 : -1;
                    shakeOffsetX *= MathUtil.randomRange(1, 3);
                }
                shakeCount++;
                panDx /= 2;
                panDy /= 2;
            }
            Game.cameraX += panDx;
            Game.cameraY += panDy;
            updateLockOn();
            break;
        }
    }

    /**
     * Leaves free aim: switches to camera mode 7 unless the mode is 8, returns to the queued
     * state, sets the stage to -1 and sets Game.changeWeaponFlag.
     */
    final void endSpecial()
    {
        // Mode 8 is left as it is. returnToQueuedState then returns the player to the queued state.
        if(Game.getCameraMode() != 8)
            Game.setCameraMode(7);
        returnToQueuedState();
        specialState = -1;
        specialActive = false;
        Game.changeWeaponFlag = true;
    }

    /**
     * Returns 0 for the top 30 percent of the actor's hit box, 1 for the part down to 60 percent,
     * and 2 for the rest. The box is extended down to the attack box's bottom, and that bottom is
     * written into actor.hitBox itself. It returns 4 when the point is outside. For a box from 0
     * to 10000 the cuts are 3000 and 6000, so y 2000 gives 0, 5000 gives 1 and 8000 gives 2.
     */
    private static int hitZone(Actor actor, int pointX, int pointY)
    {
        int fixedX = pointX << 8;
        int fixedY = pointY << 8;
        actor.prepareBoxes(0);
        actor.prepareBoxes(1);
        int box[];
        (box = actor.hitBox)[3] = actor.attackBox[3];
        int extent = box[3] - box[1];
        int upperCut = box[1] + (extent * 3) / 10;
        int lowerCut = box[1] + (extent * 6) / 10;
        extent = box[1] + extent;
        if(Game.containsPoint(fixedX, fixedY, box))
        {
            if(fixedY < upperCut)
                return 0;
            if(fixedY >= upperCut && fixedY <= lowerCut)
                return 1;
            if(fixedY > lowerCut && fixedY <= extent)
                return 2;
        }
        return 4;
    }

    /**
     * Ultimate stages: 0 takes and holds a lock, 1 spawns the effect, 2 runs the effect and
     * explodes at the target, and 3 checks whether the target is worn out.
     */
    private void updateLockOn()
    {
        switch(ultimateState)
        {
        default:
            break;

        case 0: // '\0'
            // The lock radius is 30 in state 38 and 15 elsewhere. A held lock is lost once the aim
            // point is farther than that from it. Without a lock, aimTarget is locked when it
            // comes closer than that.
            int lockRadius = 30;
            if(super.state != 38)
                lockRadius = 15;
            if(lockedTarget != null)
            {
                targetX = Game.cameraX + 200;
                targetY = Game.cameraY + 120;
                targetY -= 35;
                if(Game.distance(targetX << 8, targetY << 8, lockedTarget.x, lockedTarget.y) > lockRadius)
                {
                    lockedTarget = null;
                    lockTimer = 0;
                }
            } else
            if(aimTarget != null)
            {
                targetX = Game.cameraX + 200;
                targetY = Game.cameraY + 120;
                targetY -= 35;
                if(Game.distance(targetX << 8, targetY << 8, aimTarget.x, aimTarget.y) < lockRadius)
                {
                    lockedTarget = aimTarget;
                    lockTimer = 0;
                }
            }
            if(lockedTarget == null)
                break;
            // The Game.KEY_ACTION press moves to stage 1. A kind-11 target reacts with animation
            // 2, stats[5] set to 30 and state 4.
            lockTimer++;
            if(lockTimer >= 1)
            {
                lockTimer = 1;
                if(Game.isPressed(Game.KEY_ACTION))
                {
                    ultimateState = 1;
                    if(lockedTarget.type == 11)
                    {
                        lockedTarget.setAnim(2, 1);
                        lockedTarget.stats[5] = 30;
                        lockedTarget.state = 4;
                    }
                }
            }
            break;

        // The effect appears 400, 192 pixels from the tile layer origin, shifted 20 pixels up and
        // left, with stats[3] at 200.
        case 1: // '\001'
            lockTimer = 0;
            ultimateEffect = Game.spawnEffectActor((400 + TileLayer.originX(0) - 0 << 8) - 5120, (192 + TileLayer.originY(0) - 0 << 8) - 5120, 3, 21);
            ultimateState = 2;
            ultimateEffect.stats[3] = 200;
            break;

        // stats[3] falls by 10 per update while above 80, so 200 reaches 80 after 12 updates. When
        // the effect's animation ends, the effect is released and an explosion is set off 35
        // pixels below the locked target.
        case 2: // '\002'
            if(ultimateEffect.stats[3] > 80)
                ultimateEffect.stats[3] -= 10;
            if(ultimateEffect.anim.isFinished())
            {
                ultimateEffect.markDead();
                ultimateEffect = null;
                Game.explodeAt(lockedTarget.x, lockedTarget.y + 8960, -1, false, false, false, 0);
                ultimateState = 3;
            }
            break;

        case 3: // '\003'
            if(ultimateEffect != null)
            {
                ultimateEffect.markDead();
                ultimateEffect = null;
            }
            boolean defeated = false;
            // lockedTarget must be non-null in ultimate states 2 and 3, since it is read without a
            // check. Kind 11 keeps the checked value in stats[1] and kind 5 in stats[2]. The
            // sequence ends once damage has worn that value down to 0; otherwise it returns to state 0
            // for another lock.
            if(lockedTarget.type == 11 || lockedTarget.type == 5)
            {
                int statIndex = 1;
                if(lockedTarget.type == 5)
                    statIndex = 2;
                if(lockedTarget.stats[statIndex] <= 0)
                {
                    lockedTarget.stats[statIndex] = 0;
                    defeated = true;
                }
            }
            if(defeated)
            {
                ultimateState = -1;
                lockedTarget = null;
                super.nextState = -1;
                if(super.state == 38)
                {
                    endSpecial();
                    Game.setCameraMode(1); // out of the scope scene the camera follows the hero again
                    break;
                }
                setState(1);
                break;
            }
            ultimateState = 0;
            break;
        }
    }

    /**
     * Free aim covers state 38, and any state while the special is active.
     */
    final boolean isFreeAim()
    {
        if(super.state == 38 || specialActive)
            return true;
        return false;
    }

    /**
     * Starts a stun lasting duration updates only when none is running. A running stun is not
     * extended, and non-positive durations are ignored.
     */
    static void setHitStun(int duration)
    {
        if(Game.player.hitStun <= 0 && duration > 0)
            Game.player.hitStun = duration;
    }

    /**
     * Enters free aim in state 18 with camera mode 7. With a target, the camera first glides to it
     * in stage 3. Without one, free panning starts in stage 0, or the lock-on stage 4 while an
     * ultimate is running.
     */
    private void startSpecial()
    {
        specialActive = true;
        Game.setCameraMode(7);
        if(aimTarget == null)
        {
            if(ultimateState == -1)
                specialState = 0;
            else
                specialState = 4;
        } else
        {
            specialState = 3;
        }
        super.state = 18;
    }
}
