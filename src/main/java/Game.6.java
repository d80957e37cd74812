/**
 * Holds the global state of a running level and drives each frame's actor pipeline. updateScene
 * refreshes the player and partner boxes. buildLists then removes flagged actors and sorts the
 * live ones into a missile list, a draw list ordered by layer and y, and an update list.
 * updateActors steps any cutscene before ticking those lists, and drawScene ticks and paints the
 * draw list and the target indicator. The actors array is kept sorted by id so findActorById can
 * binary search it, and missiles and pickups are built through Actor.create from packed short
 * parameter arrays.
 */
public final class Game extends MathUtil {
    static Player player;
    public static Actor activeActor;
    static boolean playerInView;
    static boolean partnerInView;
    static boolean sceneFlag;
    public static short selectedIndex = -1;
    static Actor targetActor;
    public static Partner partner;
    public static Effect effect;
    public static int gameMode;
    public static int gameState;
    public static int tick;
    public static int currentIndex;
    public static int selectedId = -1;
    public static int[] statusValues = new int[9];
    public static final int[] skillGroupA = {34, 35};
    public static final int[] skillGroupB = {54, 55, 56};
    public static final int[] skillGroupC;
    public static boolean menuOpen;
    public static int timer;
    public static boolean[] unlocked;
    public static int areaId;
    public static Sprite[] sprites;
    public static int mapId;
    public static boolean allUnlocked;
    public static int[] mapLimits;
    private static byte[] levelData;
    public static final int[] unlockables;
    public static int[] screenRect;
    public static int[] updateRect;
    public static int missileCount;
    /**
     * Rebuilt by buildLists every frame; addMissile stops accepting entries once 20 are held.
     */
    public static Actor[] missiles;
    /**
     * One slot per resource; scanResources clears 14 of them and sets a slot to 1 when a level
     * command needs that resource.
     */
    private static int[] resourceFlags;
    /**
     * Maps a command kind to a resource slot, with -1 meaning the kind needs none; resourceByItem
     * and resourceByObject do the same for command[4] of kind 4 and kind 19 commands, where a
     * negative entry means none.
     */
    public static final int[] resourceByKind;
    public static final int[] resourceByItem;
    public static final int[] resourceByObject;
    public static int actorCount;
    /**
     * Must stay sorted by ascending id for findActorById. addActor caps it at 290 entries, and
     * removeDeadActors compacts it without reordering.
     */
    public static Actor[] actors;
    public static int drawCount;
    public static Actor[] drawList;
    public static int updateCount;
    public static Actor[] updateList;
    /**
     * Reset to false at the start of updateActors and set when an active cutscene forbids
     * movement; every tick in that pass receives it.
     */
    static boolean frozen;
    public static Animation indicator;
    /**
     * Id of the actor the indicator last pointed at, or -1; a change restarts indicator action 3.
     */
    public static int indicatorTargetId;
    /**
     * Decremented on every drawTargetIndicator call. While it is still zero or above, a kind 1
     * target on action 3 holds the middle frame unless key 16416 is down.
     */
    static int indicatorTimer;
    /**
     * Lets the indicator draw over a kind 11 target; cleared once the indicator is drawn with
     * screenY above 35.
     */
    static boolean indicatorForced;
    /**
     * removeDeadActors only compacts when this is set, and it clears the flag on every call.
     */
    public static boolean removalPending;
    static int tempX;
    static int tempY;
    static int tempZ;
    static String[] cheatNames;
    static boolean cheatMenuOpen;
    static int cheatCursor;
    public static boolean cheatInputActive;
    public static boolean cheatFreeMove;
    public static boolean cheatDebugDraw;
    public static boolean cheatOptionTwo;
    public static boolean cheatOptionThree;
    public static boolean cheatOptionFour;
    static String cheatMessage;
    static int cheatMessageTimer;
    public static int cheatInputCode;
    static int cheatInputStep;
    static int cheatInputTimer;
    static int cheatInputKey;
    public static int cheatCodeLength;
    public static int cheatCodeIndex;
    public static Cutscene cutscene;
    public static int unlockedCount;
    public static boolean controlsEnabled;
    // Per map: the map id followed by the ids of actors that are always drawn there.
    static final int[][] alwaysDrawnByMap;

    /**
     * The target cell is scattered by ±2 while key 16416 is down, otherwise by ±6 for kind 2. The
     * speed starts in 10240–12800 and is reconsidered from a roll drawn on every call. For
     * example, kind 5 fired while the player's altitude is 5120 with a roll of 40 gets a speed in
     * 7680–10240.
     */
    public static Actor spawnMissile(int kind, int cell, int startX, int startY, int variant, int targetX, int targetY, int offsetX) {
        prepareMissile(kind);
        int targetCell = cell;
        if (isKeyDown(16416)) {
            targetCell += MathUtil.random(-2, 2);
        } else if (kind == 2) {
            targetCell += MathUtil.random(-6, 6);
        }
        // The cell's tile column and row are scaled by 32, so column 3 gives x 96; offsetX shifts
        // only x.
        int x = 32 * MathUtil.tileColumn(targetCell);
        int y = 32 * MathUtil.tileRow(targetCell);
        int shiftedX = x + offsetX;
        int speed = MathUtil.random(10240, 12800);
        int roll = MathUtil.random(0, 100);
        // Kinds 0 and 2 look at the player's target's altitude; kinds 1, 5, 8 and 14 look at the
        // player's own altitude. Any other kind keeps the first speed.
        if (kind != 0 && kind != 2) {
            if ((kind == 1 || kind == 5 || kind == 8 || kind == 14) && ((Actor) player).altitude == 5120) {
                if (roll < 90) {
                    speed = MathUtil.random(7680, 10240);
                } else {
                    speed = MathUtil.random(10240, 12800);
                }
            }
        } else if (player.target != null && ((Actor) player.target).altitude == 5120) {
            if (roll < 70) {
                speed = MathUtil.random(5120, 10240);
            } else {
                speed = MathUtil.random(10240, 12800);
            }
        }
        return createMissile(kind, startX, startY, speed, shiftedX, y, variant, targetX, targetY, cell);
    }

    /**
     * Packs nine shorts for a type 2 actor: kind, -1, start and destination shifted right by 8,
     * speed, variant plus one, and cell. A start x of 5120 becomes 20. Speeds from spawnMissile
     * top out at 12800, so they fit in a short.
     */
    private static Actor createMissile(int kind, int startX, int startY, int speed, int x, int y, int variant, int targetX, int targetY, int cell) {
        short[] params;
        (params = new short[9])[0] = (short) kind;
        params[1] = -1;
        params[2] = (short) (startX >> 8);
        params[3] = (short) (startY >> 8);
        params[4] = (short) (x >> 8);
        params[5] = (short) (y >> 8);
        params[6] = (short) speed;
        params[7] = (short) (variant + 1);
        params[8] = (short) cell;
        Actor missile;
        // When Actor.create returns null, nothing is set up and null is returned to the caller.
        if ((missile = Actor.create(2, params)) != null) {
            int aimX = targetX;
            int aimY = targetY;
            // The aim point is stored twice, in data[8..9] and data[10..11], and data[12] holds
            // the vertical gap from the missile's y to the aim y. All of these are set before init
            // runs.
            missile.data[8] = aimX;
            missile.data[9] = aimY;
            missile.data[10] = aimX;
            missile.data[11] = aimY;
            missile.data[12] = missile.y - aimY;
            missile.data[18] = 12;
            missile.init();
            // The animation is built after init, at the missile's screenX and screenY.
            missile.animation = new Animation(sprites[10], missile.screenX, missile.screenY);
        }
        return missile;
    }

    public static Actor spawnPickup(int x, int y, int type, int subtype) {
        return spawnPickup(x, y, type, subtype, 0);
    }

    /**
     * Builds a type 7 actor from seven shorts: 7, -1, the position shifted right by 8, type,
     * subtype and extra. A type 3 pickup plays sound 25 unless its subtype is 7.
     */
    private static Actor spawnPickup(int x, int y, int type, int subtype, int extra) {
        if (type == 3 && subtype != 7) {
            playSound(25);
        }
        short[] params;
        (params = new short[7])[0] = 7;
        params[1] = -1;
        params[2] = (short) (x >> 8);
        params[3] = (short) (y >> 8);
        params[4] = (short) type;
        params[5] = (short) subtype;
        params[6] = (short) extra;
        Actor pickup;
        return pickup = Actor.create(7, params);
    }

    public static void dropReward(int x, int y, int type, boolean flagA, boolean flagB, boolean flagC, int amount) {
        dropReward(x, y);
    }

    /**
     * Plays sound 21 and spawns a type 3, subtype 0 pickup, so spawnPickup also plays sound 25 for
     * it.
     */
    public static void dropReward(int x, int y) {
        playSound(21);
        System.out.println("BBBBBBBBBBBBBBBBBBBBBBBBBBB");
        spawnPickup(x, y, 3, 0);
    }

    public static void rewardAt(int x, int y) {
        dropReward(x, y);
    }

    /**
     * Always appends, because index equals count, so insertAt shifts nothing; the 21st missile
     * onward is dropped.
     */
    private static void addMissile(Actor actor) {
        if (missileCount > 19) {
            return;
        }
        insertAt(missiles, actor, missileCount, missileCount);
        missileCount++;
    }

    /**
     * True only for kinds 3, 4, 6, 7, 8, 9, 10 and 13.
     */
    private static boolean isObstacleKind(int kind) {
        switch (kind) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for kind 12, and only while isSpecialActive() reports true.
     */
    private static boolean isSpecialKind(int kind) {
        switch (kind) {
            case 12:
                if (isSpecialActive()) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Marks which resources the level's commands need.
    private static void scanResources() {
        // Clearing first keeps flags from a previous scan from carrying over.
        for (int i = 0; i < 14; i++) {
            resourceFlags[i] = 0;
        }
        // Each command is a length byte followed by that many 16-bit values. The low byte is read
        // unsigned and the high byte signed, so bytes 0x13 0x00 give 19. The buffer holds up to 30
        // values.
        short[] command = new short[30];
        int pos = 0;
        while (pos < levelData.length) {
            byte length = levelData[pos++];
            for (int i = 0; i < length; i++) {
                command[i] = (short) ((levelData[pos++] & 0xff) + (levelData[pos++] << 8));
            }
            // Ignored commands set no flags, but their bytes have already been consumed, so the
            // scan stays aligned.
            if (isIgnoredCommand(command[0])) {
                continue;
            }
            if (command[0] < resourceByKind.length && resourceByKind[command[0]] != -1) {
                resourceFlags[resourceByKind[command[0]]] = 1;
            }
            // Kind 4 commands also flag the resource for the item in command[4], and kind 19
            // commands flag the resource for the object there. The length checks keep out-of-table
            // values from indexing past the end.
            if (command[0] == 4 && command[4] < resourceByItem.length && resourceByItem[command[4]] >= 0) {
                resourceFlags[resourceByItem[command[4]]] = 1;
            }
            if (command[0] == 19 && command[4] < resourceByObject.length && resourceByObject[command[4]] >= 0) {
                resourceFlags[resourceByObject[command[4]]] = 1;
            }
        }
    }

    /**
     * Kinds 100, 101, 103 and 105 are hidden unless debug drawing is on, which is how that cheat
     * reveals them.
     */
    private static boolean isHiddenMarker(Actor actor) {
        if (cheatDebugDraw) {
            return false;
        }
        if (actor.kind != 100 && actor.kind != 101 && actor.kind != 103 && actor.kind != 105) {
            return false;
        }
        return true;
    }

    /**
     * The rules are checked in order, and the first four draw an actor even when flag 0x10 or
     * 0x8000 is set. In the general case an actor needs neither flag and must not be a hidden
     * marker. Flag 8 then skips the screen test; otherwise its cull box must intersect screenRect.
     */
    private static boolean shouldDraw(Actor actor) {
        if (actor.kind == 8 && actor.link != null && (actor.flags & 8) != 0) {
            return true;
        }
        // Each row matches only when its first entry equals mapId, and its later entries are the
        // actor ids to draw.
        for (int i = 0; i < alwaysDrawnByMap.length; i++) {
            for (int j = 1; j < alwaysDrawnByMap[i].length; j++) {
                if (mapId == alwaysDrawnByMap[i][0] && actor.id == alwaysDrawnByMap[i][j]) {
                    return true;
                }
            }
        }
        if (actor.kind == 100 && actor.data[0] == 6 && (actor.flags & 0x10) == 0) {
            return true;
        }
        // A kind 9 actor with data[7] equal to 4 is tested against updateRect rather than
        // screenRect.
        if (actor.kind == 9 && actor.data[7] == 4 && rectsIntersect(actor.cullBox, updateRect)) {
            return true;
        }
        if ((actor.flags & 0x10) == 0 && (actor.flags & 0x8000) == 0 && !isHiddenMarker(actor)) {
            if ((actor.flags & 8) == 0 && !rectsIntersect(actor.cullBox, screenRect)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Keeps the draw list sorted by layer, then by y.
    private static void addToDrawList(Actor actor) {
        // Once 49 actors are listed, further ones are silently not drawn.
        if (drawCount >= 49) {
            return;
        }
        // The actor goes before the first entry it strictly precedes, so ties keep their arrival
        // order. Inserting layer 20, y 50 into [20/40, 20/60, 30/10] lands at index 1.
        for (int i = 0; i < drawCount; i++) {
            if (drawsBefore(actor, drawList[i])) {
                insertAt(drawList, actor, i, drawCount);
                drawCount++;
                return;
            }
        }
        insertAt(drawList, actor, drawCount, drawCount);
        drawCount++;
    }

    /**
     * Moves entries index through count-1 up one slot and writes list[count], so callers must keep
     * count below the array length. An index outside the array changes nothing.
     */
    private static void insertAt(Actor[] list, Actor actor, int index, int count) {
        if (index >= 0 && index < list.length) {
            for (int i = count; i > index; i--) {
                list[i] = list[i - 1];
            }
            list[index] = actor;
        }
    }

    /**
     * Kind 2 actors are ticked through the missile list, and the player's grabbed actor is ticked
     * right after the player. Skipping them here keeps them from ticking twice a frame; kind 0 is
     * skipped as well.
     */
    private static boolean isSkippedForUpdate(Actor actor) {
        switch (actor.kind) {
            case 0:
            case 2:
                return true;
            default:
                if (player.grabbed != null && actor.id == player.grabbed.id) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Flag 0x8000 or 0x20 keeps an actor out. Flag 4 keeps it updating anywhere; otherwise its
     * cull box must meet updateRect.
     */
    static boolean shouldUpdate(Actor actor) {
        if (isSkippedForUpdate(actor)) {
            return false;
        }
        if ((actor.flags & 0x8000) == 0 && (actor.flags & 0x20) == 0) {
            if ((actor.flags & 4) == 0 && !rectsIntersect(actor.cullBox, updateRect)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static void addToUpdateList(Actor actor) {
        if (updateCount >= 49) {
            return;
        }
        // A kind 104 actor with data[2] equal to 6 goes to the front, so it ticks before every
        // other listed actor.
        if (actor.kind == 104 && actor.data[2] == 6) {
            insertAt(updateList, actor, 0, updateCount);
        } else {
            insertAt(updateList, actor, updateCount, updateCount);
        }
        updateCount++;
    }

    /**
     * Steps the cutscene before any actor ticks, so freezing and input changes apply in the same
     * frame. When the cutscene finishes, or a skip runs it to completion at once, it is dropped,
     * keys 16416, 32768 and 65536 are cleared, and input is restored. Actors then tick in this
     * order: missiles, active update-list entries, the player, and the grabbed actor.
     */
    private static void updateActors() {
        frozen = false;
        if (cutscene != null) {
            if (cutscene.isActive()) {
                cutscene.step();
                if (!cutscene.allowsMovement) {
                    frozen = true;
                    Controller.inputEnabled = false;
                    controlsEnabled = false;
                }
            }
            if (cutscene.isFinished()) {
                cutscene = null;
                clearKey(16416);
                clearKey(32768);
                clearKey(65536);
                Controller.inputEnabled = true;
                controlsEnabled = true;
            } else if (cutscene.skipRequested) {
                while (!cutscene.isFinished()) {
                    cutscene.step();
                }
                MathUtil.resetFrame();
                cutscene = null;
                clearKey(16416);
                clearKey(32768);
                clearKey(65536);
                Controller.inputEnabled = true;
                controlsEnabled = true;
            }
        }
        for (int i = 0; i < missileCount; i++) {
            missiles[i].tick(frozen);
        }
        for (int i = 0; i < updateCount; i++) {
            if (updateList[i].isActive()) {
                updateList[i].tick(frozen);
            }
        }
        if (player != null) {
            player.tick(frozen);
            if (player.grabbed != null) {
                player.grabbed.tick(frozen);
            }
        }
    }

    /**
     * Counts are zeroed and flagged actors removed before the rebuild. Inactive actors other than
     * missiles are skipped, and a kind 1 in state 31 is finished. Every other actor gets its cull
     * box computed before the draw and update tests read it.
     */
    private static void buildLists() {
        drawCount = 0;
        updateCount = 0;
        missileCount = 0;
        removeDeadActors();
        int alertFound = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if (!(actor = actors[i]).isActive() && actor.kind != 2) {
                if (actor.kind == 1 && actor.state == 31) {
                    actor.finish();
                }
            } else {
                actor.computeBox(3);
                if (actor.kind == 2) {
                    addMissile(actor);
                }
                if (shouldDraw(actor)) {
                    // While the alert timer runs, the first drawn on-screen, non-neutral kind 1 or
                    // 27 actor marks the alert as still seen.
                    if (Actor.alertTimer > 0 && alertFound == 0 && (actor.kind == 1 || actor.kind == 27) && actor.isOnScreen() && !Actor.isNeutral(actor)) {
                        alertFound = 1;
                    }
                    addToDrawList(actor);
                }
                if (shouldUpdate(actor)) {
                    addToUpdateList(actor);
                }
            }
        }
        // Without such an actor the timer counts down by one per frame and is clamped at 0, so a
        // timer of 3 reaches 0 after three unseen frames.
        if (alertFound == 0) {
            if (Actor.alertTimer <= 0) {
                Actor.alertTimer = 0;
                return;
            }
            Actor.alertTimer--;
        }
    }

    // Binary search over the actors, which are kept sorted by id.
    static Actor findActorById(int id) {
        // Negative ids never match.
        if (id < 0) {
            return null;
        }
        // Assuming ids are distinct and non-negative, id n cannot sit beyond index n, so the
        // search is capped there. An empty list gives high -1 and returns null.
        int high = MathUtil.min(actorCount - 1, id);
        int low = 0;
        while (low <= high) {
            int mid = (low + high) / 2;
            int midId;
            // A slot holding id -1 is treated as too high, because sortActorsById pushes those
            // slots toward the end. For ids [0,2,5,7] and a search for 5: high is 3, mid 1 holds 2
            // so low becomes 2, and mid 2 matches.
            if ((midId = actors[mid].id) != -1 && midId <= id) {
                if (midId < id) {
                    low = mid + 1;
                    continue;
                }
                return actors[mid];
            }
            high = mid - 1;
        }
        return null;
    }

    /**
     * Player and partner boxes are refreshed before buildLists and the ticks read them. The
     * in-view flags keep their old values while their actor is off screen, and they are true only
     * when the body box lies wholly inside screenRect.
     */
    private static void updateScene() {
        if (player != null && player.isOnScreen()) {
            player.computeBox(1);
            player.computeBox(0);
            player.computeBox(2);
            player.commitBoxes();
            playerInView = rectInside(player.bodyBox, screenRect);
        }
        if (partner != null && partner.isOnScreen()) {
            partner.computeBox(0);
            partner.computeBox(1);
            partner.commitBoxes();
            partnerInView = rectInside(partner.bodyBox, screenRect);
        }
        buildLists();
        updateActors();
    }

    private static void drawScene() {
        drawActors();
    }

    /**
     * Each listed actor is ticked with MathUtil.paused while drawing; inactive ones are passed
     * over unless they are missiles. The indicator and the partner come after the loop, so they
     * paint over the listed actors.
     */
    private static void drawActors() {
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i].isActive() || drawList[i].kind == 2) {
                drawList[i].tick(MathUtil.paused);
                // The debug overlay shows each actor's id, its cull box or custom box, its attack
                // box in 65280 and its body box in 16711680. For the player and the companion it
                // also shows x and y shifted right by 8.
                if (cheatDebugDraw) {
                    drawList[i].computeBox(3);
                    int screenX = toScreenX(drawList[i].cullBox[0]);
                    int screenY = toScreenY(drawList[i].cullBox[1]);
                    MathUtil.setColor(-1);
                    MathUtil.fillRect(screenX, screenY - 10, 20, 10);
                    MathUtil.setColor(0);
                    MathUtil.drawString(Integer.toString(drawList[i].id), screenX, screenY, 36);
                    if (drawList[i].kind == 1 && drawList[i].hasCustomBox()) {
                        int[] box;
                        (box = new int[4])[0] = ((Actor) drawList[i]).x + drawList[i].data[5];
                        box[1] = ((Actor) drawList[i]).y + drawList[i].data[6];
                        box[2] = box[0] + drawList[i].data[7];
                        box[3] = box[1] + drawList[i].data[8];
                        drawBox(box, 255);
                    } else {
                        drawBox(drawList[i].cullBox, 255);
                    }
                    if (drawList[i] == player || drawList[i] == player.companion) {
                        MathUtil.setColor(-1);
                        int labelX = toScreenX(drawList[i].cullBox[0]);
                        int labelY = toScreenY(drawList[i].cullBox[1]);
                        MathUtil.fillRect(labelX, labelY, 30, 20);
                        MathUtil.setColor(0);
                        MathUtil.drawString(Integer.toString(((Actor) drawList[i]).x >> 8), labelX, labelY, 20);
                        MathUtil.drawString(Integer.toString(((Actor) drawList[i]).y >> 8), labelX, labelY + 10, 20);
                    }
                    drawList[i].computeBox(1);
                    drawBox(drawList[i].attackBox, 65280);
                    // Kind 12 keeps its existing body box rather than recomputing it.
                    if (drawList[i].kind != 12) {
                        drawList[i].computeBox(0);
                    }
                    drawBox(drawList[i].bodyBox, 16711680);
                    MathUtil.setColor(16711680);
                    MathUtil.drawRect(drawList[i].screenX, drawList[i].screenY + 1, 1, 1);
                }
            }
        }
        drawIndicator();
        if (partner != null && partner.isOnScreen()) {
            partner.draw();
        }
    }

    /**
     * In player state 72 the indicator marks the grabbed actor's point in data[18] and data[19],
     * or draws nothing when nothing is grabbed. The indicator is created on first use.
     */
    private static void drawIndicator() {
        if (((Actor) player).state == 72) {
            if (player.grabbed != null) {
                if (indicator == null) {
                    indicator = new Animation(sprites[6], 0, 0);
                }
                indicator.setAction(0, 1);
                indicator.setPosition(toScreenX(player.grabbed.data[18]), toScreenY(player.grabbed.data[19]));
                indicator.advance(MathUtil.frameTicks);
                indicator.draw();
                return;
            }
        } else {
            drawTargetIndicator(player.target);
        }
    }

    /**
     * The timer drops even when the call returns early. Nothing is drawn during a cutscene or
     * while carrying with a carryId set, and a null target resets the tracked id to -1.
     */
    private static void drawTargetIndicator(Actor target) {
        indicatorTimer--;
        if (cutscene != null) {
            return;
        }
        if (player.isCarrying() && player.carryId != -1) {
            return;
        }
        if (target == null) {
            indicatorTargetId = -1;
            return;
        }
        if (indicator == null) {
            indicator = new Animation(sprites[6], toScreenX(target.x), toScreenY(target.y) + 35);
            indicator.setAction(1, 1);
            indicatorTargetId = -1;
        }
        if (indicatorTargetId != target.id) {
            indicatorTargetId = target.id;
            indicator.setAction(3, 1);
        }
        // The animation does not advance while the player is in state 3.
        if (((Actor) player).state != 3) {
            indicator.advance(MathUtil.frameTicks);
        }
        int screenX = toScreenX(target.x);
        int screenY = toScreenY(target.y);
        // Kind 11 and kind 12 targets keep their raw screen position, kind 19 is raised by 26, and
        // any other unlisted kind returns before the position or blink flag is touched.
        if (target.kind == 11) {
            screenY += 0;
        } else if (target.kind == 1) {
            if (player.isCarrying()) {
                indicator.setAction(2, -1);
            } else {
                indicator.setAction(3, -1);
            }
            if (indicator.action == 3 && indicatorTimer >= 0 && !isKeyDown(16416)) {
                indicator.setFrame(indicator.getFrameCount() / 2);
            }
            // For a kind 1 target the indicator is nudged 5 toward the target's facing side. It is
            // placed 52 up while carrying, otherwise at the top of the current frame: a frame
            // height of 60 at screen y 200 gives 153, then 185 after the 32 added below.
            if (target.isFacingLeft()) {
                screenX -= 5;
            } else {
                screenX += 5;
            }
            if (player.isCarrying()) {
                screenY -= 52;
            } else {
                int frame = target.animator.getFrame();
                screenY = toScreenY(target.y) - target.animator.sprite.getFrameHeight(frame) + 13;
            }
        } else if (target.kind == 19) {
            screenY -= 26;
        } else if (target.kind != 12) {
            return;
        }
        indicator.setPosition(screenX, screenY + 35 - 3);
        // Drawn only while player.lockId is not -1, and over a kind 11 target only when
        // indicatorForced is set.
        if (player.lockId != -1 && (target.kind != 11 || indicatorForced)) {
            if (screenY > 35) {
                indicatorForced = false;
            }
            indicator.draw();
        }
        Actor.indicatorBlink = false;
        // The blink flag is raised only on indicator frames 12 and 13.
        if (indicator.getFrame() == 13 || indicator.getFrame() == 12) {
            Actor.indicatorBlink = true;
        }
    }

    private static void drawBox(int[] box, int color) {
        MathUtil.setColor(color);
        // Width and height are the box spans shifted right by 8, so a box from 0,0 to 5120,2560 is
        // drawn 20 by 10.
        MathUtil.drawRect(toScreenX(box[0]), toScreenY(box[1]) + 1, box[2] - box[0] >> 8, box[3] - box[1] >> 8);
    }

    /**
     * Disposes every actor, then empties the 50 pool slots and zeroes the pool count.
     */
    private static void clearAll() {
        clearActors();
        for (int i = 0; i < 50; i++) {
            Actor.pool[i] = null;
            Actor.poolCount = 0;
        }
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].dispose();
            actors[i] = null;
        }
        actorCount = 0;
    }

    /**
     * Strictly lower layer, or the same layer and a smaller y. Equal pairs return false, which
     * keeps insertion order stable.
     */
    private static boolean drawsBefore(Actor actor, Actor other) {
        if (actor.layer < other.layer) {
            return true;
        }
        if (actor.layer == other.layer && actor.y < other.y) {
            return true;
        }
        return false;
    }

    /**
     * Appends past the end with no id check, so the order findActorById needs holds only after
     * sortActorsById runs. Actors beyond 290 are dropped.
     */
    static void addActor(Actor actor) {
        if (actorCount < 290) {
            actors[actorCount] = actor;
            actorCount++;
        }
    }

    /**
     * An exchange sort from start: every later entry with a smaller id, and any entry that
     * replaces an id -1, is swapped into position i. Slots with id -1 therefore drift to the end.
     */
    private static void sortActorsById(int start) {
        for (int i = start; i < actorCount - 1; i++) {
            for (int j = i; j < actorCount; j++) {
                if (actors[i].id > actors[j].id || actors[i].id == -1) {
                    Actor swap = actors[i];
                    actors[i] = actors[j];
                    actors[j] = swap;
                }
            }
        }
    }

    // Compacts the actor list, disposing of actors flagged for removal.
    private static void removeDeadActors() {
        // Actors with flag 0x8000 are disposed, and survivors slide down in their original order,
        // so the id sort is kept and actorCount shrinks to the survivor count.
        if (removalPending) {
            int removed = 0;
            int moved = 0;
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x8000) != 0) {
                    actors[i].dispose();
                    actors[i] = null;
                } else {
                    if (kept != i) {
                        actors[kept] = actors[i];
                        actors[i] = null;
                    }
                    kept++;
                }
            }
            actorCount = kept;
        }
        removalPending = false;
    }

    /**
     * Negative codes are folded to positive before lookup, and each listed code maps to its own
     * single bit. Code 50 gives 4 and code 3 gives 4096; unlisted codes give 0.
     */
    private static int keyMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 8:
                return 131072;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Toggles show the cheat's name for 30 frames, with " disable" appended when the toggle turns
     * off. Cases 0, 8 and 9 do nothing unless gameState is 17, and cases 5 and 6 do nothing at
     * all.
     */
    static void toggleCheat(int cheat) {
        switch (cheat) {
            case 0:
                if (gameState != 17) {
                    return;
                }
                cheatFreeMove = !cheatFreeMove;
                // Leaving free move stops the player, sets state 1 and layer 20, and resets the
                // movement limits to the map's. It also drops the companion, the grabbed actor and
                // targetActor.
                if (!cheatFreeMove) {
                    ((Actor) player).speedX = 0;
                    player.speedY = 0;
                    ((Actor) player).state = 1;
                    player.setAnimation(0, -1);
                    player.layer = 20;
                    Player.limits[0] = 0;
                    Player.limits[1] = 0;
                    Player.limits[2] = mapLimits[2];
                    Player.limits[3] = mapLimits[3];
                    player.companion = null;
                    player.grabbed = null;
                    targetActor = null;
                }
                cheatMessage = cheatNames[cheat];
                if (!cheatFreeMove) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 1:
                cheatDebugDraw = !cheatDebugDraw;
                cheatMessage = cheatNames[cheat];
                if (!cheatDebugDraw) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 2:
                cheatOptionTwo = !cheatOptionTwo;
                cheatMessage = cheatNames[cheat];
                if (!cheatOptionTwo) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 3:
                cheatOptionThree = !cheatOptionThree;
                cheatMessage = cheatNames[cheat];
                if (!cheatOptionThree) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 4:
                cheatOptionFour = !cheatOptionFour;
                cheatMessage = cheatNames[cheat];
                if (!cheatOptionFour) {
                    cheatMessage = new StringBuffer().append(cheatMessage).append(" disable").toString();
                }
                cheatMessageTimer = 30;
                return;
            case 5:
            case 6:
                return;
            case 7:
                cheatMessage = cheatNames[cheat];
                cheatMessageTimer = 30;
                // Marks everything unlocked and sets the unlocked count to the full unlockables
                // length.
                allUnlocked = true;
                unlockedCount = unlockables.length;
                for (int i = 0; i < unlocked.length; i++) {
                    unlocked[i] = true;
                }
                break;
            case 8:
                if (gameState != 17) {
                    return;
                }
                cheatMessage = cheatNames[cheat];
                cheatMessageTimer = 30;
                cheatGiveItems();
                return;
            case 9:
                if (gameState != 17) {
                    return;
                }
                cheatMessage = cheatNames[cheat];
                cheatMessageTimer = 30;
                cheatClearStage();
                break;
            default:
                break;
        }
    }

    /**
     * Clears both the menu and cheat input and shows a closing message for 30 frames.
     */
    private static void closeCheatMenu() {
        cheatMenuOpen = false;
        cheatInputActive = false;
        cheatMessage = "Close Cheat";
        cheatMessageTimer = 30;
    }
}
