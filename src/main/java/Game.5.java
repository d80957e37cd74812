/*
 * Keeps the game's shared state in static fields and runs three jobs on it: the level-select menu,
 * loading and unloading a level's map, and steering the camera. The menu is driven through
 * updateLevelSelect in three phases (set up, read input, draw), and menuView switches between a
 * group screen and a list screen. Both screens read levelGroups and levelUnlocked, and both move
 * selectedGroup and selectedLevel. Loading reads numbered chunks into mapInfo, mapData and layer
 * 0, and resetLevel and unloadMap undo this. Each frame, updateCamera moves cameraX/cameraY
 * according to cameraMode, clamps them to the mapInfo and cameraLimits bounds, and derives the
 * view rectangles in 8-bit fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the menu, loader and camera code share it directly without
 * passing it around; the constructor only gets the controller and runs initialize.
 */
public final class Game extends MathUtil {
    static Player player;
    static Actor actor;
    public static Actor selectedUnit;
    static boolean actorActive;
    static Actor bossActor;
    static Actor bonusActor;
    public static AiController input;
    public static Cutscene cutscene;
    public static Actor cameraAnchor;
    public static Actor linkedActor;
    public static int pressedKeys;
    public static int lastSound;
    public static int flashTimer = 0;
    public static int nextScreenStep;
    public static int nextScreen;
    public static int frameCounter;
    public static final int[] fireKeys = {297, 80};
    public static final int[] stageOffsets;
    public static final int[] menuLayout;
    public static boolean menuRefresh;
    public static int pointerX;
    public static int pointerY;
    public static String menuLabel;
    public static int lastKeyCode;
    public static int menuIndex;
    public static boolean redrawAll;
    public static int fadeStep;
    public static int gameTicks;
    private boolean started = false;
    public static int hintIndex;
    public static int jingleIndex;
    /** Level numbers of each level group, in order. */
    public static final int[][] levelGroups;
    public static int transitionFrames;
    public static int listState;
    public static int selectedGroup;
    public static int levelCount;
    /**
     * Holds either groupView or listView; input handling and drawing both compare against these
     * two to decide which screen is live.
     */
    static int menuView;
    static int groupView;
    static int listView;
    /**
     * Indexed by level number, not by group or row.
     */
    public static boolean[] levelUnlocked;
    /**
     * Copy of selectedLevel taken when the menu opens; backing out of the group screen restores
     * it.
     */
    public static int savedLevel;
    public static int loadedResource;
    public static SpriteSheet[] sprites;
    public static TileLayer activeLayer;
    public static TileLayer overlayLayer;
    public static SpriteSheet[] levelSprites;
    public static boolean reloadScreen;
    public static boolean fullRedraw;
    public static int idleFrames;
    public static int selectedLevel;
    /**
     * Filled by loadMapLayer: [2],[3] and [5],[6] are the layer's pixel width and height, [0] and
     * [1] those sizes divided by 20, [4] their product, and [7]..[10] the camera's min X, max X,
     * min Y and max Y.
     */
    public static int[] mapInfo;
    private static byte[] mapData;
    private static byte[] levelData;
    public static SpriteSheet[] tileSheets;
    /**
     * Indexed by selectedLevel; type 1 picks the alternative layer load and variant 1.
     */
    public static final int[] levelTypes;
    /**
     * Read at index 2 * level and passed to iconIndex to choose a level's list icon.
     */
    public static final String[] levelResources;
    private static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Written by updateCamera as minX, minY, maxX, maxY shifted left 8 bits, covering exactly the
     * 400x240 view.
     */
    public static int[] viewBounds;
    /**
     * Same layout as viewBounds but widened by 280 px on each side, 168 px above and 72 px below.
     */
    public static int[] activeBounds;
    /**
     * Four optional camera bounds in the same order as viewBounds; a zero entry means that bound
     * is not set and the map bound is used.
     */
    public static int[] cameraLimits;
    public static int previousCameraMode;
    public static Actor cameraTarget;
    public static int cameraSpeed;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int cameraFocusY;
    static int cameraFocusX;
    public static int cameraFollowFrames;
    public static int cameraLift;
    public static int projectileCount;
    /**
     * resetLevel clears the first 20 entries, so this array must hold at least 20 whenever it is
     * non-null.
     */
    public static Actor[] effects;
    public static int effectCount;
    public static int pickupCount;
    /**
     * resetLevel clears 50 entries here and in projectiles, so both need at least that length.
     */
    public static Actor[] enemies;
    public static int enemyCount;
    public static Actor[] projectiles;
    static boolean holdCamera;
    public static TileLayer backgroundLayer;
    public static int levelTime;
    static int scoreBonus;
    static int scoreTime;
    static int scoreKills;
    static int scoreItems;
    static int scoreTotal;
    static String noticeText;
    static int noticeFrames;
    static int checkpointIndex;
    static int triggerIndex;
    public static int dialogState;
    public static boolean slowMotion;
    /**
     * Divides every camera step limit while slowMotion is set, so it must not be zero then.
     */
    public static int slowMotionFactor;
    public static Popup popup;
    /**
     * While positive during a cutscene, drawMap shortens the map clip by this many pixels.
     */
    public static int hudSlide;
    public static int hudSlideTarget;
    static TileLayer foregroundLayer;
    static TileLayer decorLayer;
    static TileLayer skyLayer;
    static int pendingEvent;
    public static int levelsAvailable;
    public static int fadeColor;
    public static int fadeAlpha;
    public static int[][] imageInfo;
    public static GameController controller;
    public static int pauseTimer;

    /**
     * Splits the image into a 5x5 grid and draws each cell at its own position with top-left
     * anchoring, which rebuilds the image in 25 pieces. Cell sizes use integer division, so with a
     * 103-pixel-wide image the cells are 20 wide and the rightmost 3 columns are never drawn.
     */
    private static void drawTiled(Graphics graphics, Image image) {
        int offset = 0;
        int width = image.getWidth();
        int height = image.getHeight();
        int cellWidth = width / 5;
        int cellHeight = height / 5;
        for (int column = 0; column < 5; column++) {
            graphics.drawRegion(image, cellWidth * column, 0, cellWidth, cellHeight, 0, cellWidth * column, 0, 20);
            for (int row = 0; row < 5; row++) {
                graphics.drawRegion(image, cellWidth * column, cellHeight * row, cellWidth, cellHeight, 0, cellWidth * column, cellHeight * row, 20);
            }
        }
    }

    /**
     * Phase 0 runs once when the menu opens, phase 1 handles input each frame, and phase 2 draws
     * the screen chosen by menuView.
     */
    private void updateLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            // Taken before anything else so that backing out can return to the level that was
            // selected before the menu opened.
            savedLevel = selectedLevel;
            setupMenu(-1, 45, menuLayout, 5);
            startTransition(2, 0, false);
            reloadScreen = true;
            resetInput();
            loadMenuAssets();
            fullRedraw = true;
            // The image behind sprite 3 is loaded only the first time. The resource has to be
            // opened before loadSprite reads from it and closed afterwards.
            if (sprites[3] == null) {
                MathUtil.openResource("/6");
                sprites[3] = loadSprite(1, 1, true, true);
                MathUtil.closeResource();
            }
        }
        if (phase == 1) {
            if (menuRefresh) {
                menuRefresh = false;
            }
            handleLevelSelectInput();
        }
        if (phase == 2) {
            // The group screen returns early, so the list screen is drawn only when menuView is
            // not groupView.
            if (menuView == groupView) {
                drawGroupView();
                return;
            }
            drawListView();
        }
    }

    /** Returns the first unlocked level of the group, or -1 if none is unlocked. */
    private static int firstUnlockedLevel(int group) {
        // Scans the group in its stored order, so the earliest unlocked entry wins. For example,
        // with group {3,4,5} where only 4 and 5 are unlocked, it returns 4.
        for (int index = 0; index < levelGroups[group].length; index++) {
            if (levelUnlocked[levelGroups[group][index]]) {
                return levelGroups[group][index];
            }
        }
        return -1;
    }

    /**
     * The group screen takes input whenever it is shown. The list screen takes input only once
     * listState has reached 3, which drawListView sets one frame after the list opens.
     */
    private void handleLevelSelectInput() {
        if (menuView == groupView) {
            if (isKeyPressed(6416)) {
                playSound(16);
                // Stepping left from the first group wraps around to the last one.
                if (selectedGroup > 0) {
                    selectedGroup--;
                } else {
                    selectedGroup = levelGroups.length - 1;
                }
                // Steps further back past groups whose first level is not yet available. For
                // example, with levelsAvailable 6, a group starting at level 8 is skipped.
                while (levelsAvailable <= levelGroups[selectedGroup][0]) {
                    selectedGroup--;
                }
                selectedLevel = firstUnlockedLevel(selectedGroup);
            }
            if (isKeyPressed(9284)) {
                playSound(16);
                // Moves right only if the level after this group's last level is still available;
                // otherwise it wraps to group 0. For example, with group {0,1,2} and
                // levelsAvailable 3, 2 + 1 < 3 fails and the selection wraps.
                if (levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1] + 1 < levelsAvailable) {
                    selectedGroup++;
                } else {
                    selectedGroup = 0;
                }
                selectedLevel = firstUnlockedLevel(selectedGroup);
            }
            // Opens the list with a 24-frame transition. The current selectedLevel is kept if it
            // lies inside the group's level range; otherwise the group's first unlocked level is
            // chosen.
            if (isKeyPressed(49184)) {
                playSound(15);
                menuView = listView;
                listState = 2;
                transitionFrames = 24;
                fullRedraw = true;
                if (selectedLevel < levelGroups[selectedGroup][0] || selectedLevel > levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                    selectedLevel = firstUnlockedLevel(selectedGroup);
                }
            }
            // Backing out restores the level saved in phase 0 and leaves the menu through state 6;
            // the return skips the list checks below.
            if (isKeyPressed(65536)) {
                selectedLevel = savedLevel;
                playSound(14);
                changeState(6);
                return;
            }
        } else if (menuView == listView && listState == 3) {
            if (isKeyPressed(1028)) {
                playSound(16);
                // Moving up stops at the group's first unlocked level; a step below it puts the
                // selection on the group's first entry. For example, in {3,4,5} with 3 unlocked,
                // moving up from 3 goes to 2, which is less than 3, so the selection returns to 3.
                selectedLevel--;
                if (selectedLevel < firstUnlockedLevel(selectedGroup)) {
                    selectedLevel = levelGroups[selectedGroup][0];
                }
            }
            // Breaking out of this label leaves selectedLevel unchanged when no unlocked level
            // follows the current one in the group.
            scan: {
                if (isKeyPressed(2304)) {
                    playSound(16);
                    if (selectedLevel < levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                        // Move to the next unlocked level of the group, if any
                        int level = selectedLevel;
                        // Walks forward one level at a time until it reaches an unlocked level.
                        // For example, in {3,4,5} with 4 locked and 5 unlocked, starting at 3 it
                        // tests 4, then 5, and stops at 5. If 5 were locked too, the walk reaches
                        // 5, meets the last-level check and breaks.
                        do {
                            if (level >= levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                                break scan;
                            }
                        } while (!levelUnlocked[++level]);
                        selectedLevel = level;
                    }
                }
            }
            // Confirming a level queues screen 17 with step 1 and hands control to state 4.
            if (isKeyPressed(49184)) {
                playSound(15);
                nextScreen = 17;
                nextScreenStep = 1;
                changeState(4);
            }
            // Going back picks the highest group whose first level is not above selectedLevel. The
            // loop stops before group 0, so for a level in group 0 selectedGroup keeps its
            // previous value.
            if (isKeyPressed(65536)) {
                fullRedraw = true;
                playSound(14);
                menuView = groupView;
                for (int group = levelGroups.length - 1; group > 0; group--) {
                    if (selectedLevel >= levelGroups[group][0]) {
                        selectedGroup = group;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The static part (background, sprite 3, one icon per group and the title) is drawn only when
     * fullRedraw is set. After refreshFrame, the selected group's icon and name are repainted
     * every frame.
     */
    private static void drawGroupView() {
        if (fullRedraw) {
            beginDraw();
            drawMenuBackground();
            sprites[3].drawFrame(MathUtil.graphics, 0, 200, 120, 0);
            // MenuLayout.positions holds x,y pairs, one per group, so the loop steps by 2 and
            // index / 2 is the group number. Frame 0 marks a group whose first level is unlocked,
            // frame 2 one whose first level is locked.
            for (int index = 0; index < levelGroups.length << 1; index += 2) {
                if (levelUnlocked[levelGroups[index / 2][0]]) {
                    sprites[8].drawFrame(MathUtil.graphics, 0, MenuLayout.positions[index], MenuLayout.positions[index + 1], 0);
                } else {
                    sprites[8].drawFrame(MathUtil.graphics, 2, MenuLayout.positions[index], MenuLayout.positions[index + 1], 0);
                }
            }
            sprites[5].drawText(MathUtil.graphics, getText(45).toUpperCase(), 200, 10, 3);
            endDraw();
            fullRedraw = false;
        }
        refreshFrame();
        int index = 0;
        // Skips pairs until it reaches the selected group, then draws that one icon and stops.
        while (index < levelGroups.length << 1) {
            if (index >> 1 != selectedGroup) {
                index += 2;
                continue;
            }
            // Frame 1 is used while the controller's pointer is over one of the groups; otherwise
            // the selected icon is redrawn with frame 0.
            if (controller.pointerIndex != -1 && controller.pointerIndex < levelGroups.length) {
                sprites[8].drawFrame(MathUtil.graphics, 1, MenuLayout.positions[index], MenuLayout.positions[index + 1], 0);
            } else {
                sprites[8].drawFrame(MathUtil.graphics, 0, MenuLayout.positions[index], MenuLayout.positions[index + 1], 0);
            }
            break;
        }
        sprites[5].drawText(MathUtil.graphics, getText(304 + selectedGroup).toUpperCase(), 160, 230, 3);
    }

    /**
     * State 2 is a one-frame pause that draws nothing and only advances to state 3; states 3 and 4
     * draw the list, and other states draw nothing.
     */
    private static void drawListView() {
        switch (listState) {
            case 2:
                listState = 3;
                return;
            case 3:
            case 4:
                if (fullRedraw) {
                    beginDraw();
                    // Fills the 250x180 list panel with whatever colour is current before the rows
                    // are drawn over it.
                    MathUtil.fillRect(75, 22, 250, 180);
                    drawLevelList(true);
                    endDraw();
                    fullRedraw = false;
                }
                refreshFrame();
                drawLevelList(false);
                break;
            default:
                break;
        }
    }

    /** Draws every level of the selected group, or only the highlighted one when not full. */
    private static void drawLevelList(boolean full) {
        // Splits the 180-pixel panel evenly among the group's levels, with each row's centre used
        // as its y. For example, 4 levels give rowHeight 45 and firstRowY 44, so the rows sit at
        // 44, 89, 134 and 179.
        int rowHeight = 180 / levelGroups[selectedGroup].length;
        int firstRowY = 22 + rowHeight / 2;
        int iconWidth = sprites[12].getFrameWidth(0);
        if (full) {
            sprites[5].setStyle(0);
            for (int row = 0; row < levelGroups[selectedGroup].length; row++) {
                String name = getText(46 + levelGroups[selectedGroup][row]);
                // The icon's resource index uses row plus the group's first level, which matches
                // levelGroups[selectedGroup][row] only when the group's level numbers are
                // consecutive.
                sprites[12].drawFrame(MathUtil.graphics, 0 + iconIndex(levelResources[2 * (row + levelGroups[selectedGroup][0])]), 92, firstRowY + rowHeight * row, 0);
                sprites[5].drawText(MathUtil.graphics, name, 119 + iconWidth, firstRowY + rowHeight * row, 6);
                if (!levelUnlocked[levelGroups[selectedGroup][row]]) {
                    // Frame 5 is centred on the icon to mark a locked level.
                    sprites[8].drawFrame(MathUtil.graphics, 5, 92 + iconWidth / 2, firstRowY + rowHeight * row, 0);
                }
            }
        } else {
            sprites[5].setStyle(0);
            for (int row = 0; row < levelGroups[selectedGroup].length; row++) {
                if (selectedLevel == levelGroups[selectedGroup][row]) {
                    MathUtil.graphics.setColor(-42752);
                    // The bar starts rowHeight / 6 into the row and covers the remaining five
                    // sixths. For example, with rowHeight 45 it starts 7 px down and is 37 px
                    // tall.
                    MathUtil.fillRect(75, 22 + rowHeight / 6 + rowHeight * row + 0, 250, 5 * rowHeight / 6);
                    String name = getText(46 + levelGroups[selectedGroup][row]);
                    sprites[12].drawFrame(MathUtil.graphics, 0 + iconIndex(levelResources[2 * (row + levelGroups[selectedGroup][0])]), 92, firstRowY + rowHeight * row, 0);
                    sprites[5].drawText(MathUtil.graphics, name, 119 + iconWidth, firstRowY + rowHeight * row, 6);
                    // Stops after the selected row, so a partial redraw repaints only that one row
                    // over the frame restored by refreshFrame.
                    return;
                }
            }
        }
    }

    /**
     * Maps the three known resource names to icon frames 0 to 2; any other name, including null,
     * gets frame 0.
     */
    private static int iconIndex(String resource) {
        if ("/10".equals(resource)) {
            return 0;
        }
        if ("/11".equals(resource)) {
            return 1;
        }
        if ("/12".equals(resource)) {
            return 2;
        }
        return 0;
    }

    /**
     * Loads the resource whose path is "/" followed by its listed name. loadedResource changes
     * only if loadFile returns normally; any exception is dropped and the previous value stays.
     */
    private static void loadResource(int index) {
        try {
            String path;
            MathUtil.loadFile(path = new StringBuffer().append("/").append(ResourceList.names[index]).toString(), 0);
            loadedResource = index;
            return;
        } catch (Exception e) {
            return;
        }
    }

    Game(Object display, Object midlet) {
        super(display, midlet);
        // The controller is fetched before initialize, so initialize can use it.
        controller = GameController.getInstance(this);
        initialize();
    }

    final void paintFrame() throws Exception {
        paintState();
        // The notice is drawn on top of the state's own painting and counts down once per paint.
        // On the paint where noticeFrames reaches 0 it is cleared and not drawn.
        if (noticeText != null) {
            if (noticeFrames <= 0) {
                noticeText = null;
                return;
            }
            noticeFrames--;
            MathUtil.setColor(-16777216);
            // A black box one third of the screen wide and 40 px tall sits behind the notice text.
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 40);
            sprites[4].setStyle(2);
            sprites[4].drawText(MathUtil.graphics, noticeText, 5, 5, 20);
        }
    }

    public final void updateFrame() throws Exception {
        // Counts consecutive updates spent with the player in type 38 and resets the count on any
        // other type or when there is no player. The count is updated before updateState runs.
        if (player != null && ((Actor) player).type == 38) {
            idleFrames++;
        } else {
            idleFrames = 0;
        }
        updateState();
    }

    public final void hideNotify() {
        super.hideNotify();
        // Sends event 5 and then pauses sounds when the canvas is hidden.
        notifyEvent(5);
        pauseSounds();
    }

    public final void showNotify() {
        super.showNotify();
        // Once the canvas is visible again, every redraw flag is forced so the next paint rebuilds
        // the whole screen. lastKeyCode is set to -1 so a key code stored before hiding is
        // discarded.
        reloadScreen = true;
        fullRedraw = true;
        redrawAll = true;
        notifyEvent(4);
        lastKeyCode = -1;
    }

    private static void initMap() {
        if (mapInfo != null) {
            mapInfo = null;
        }
        if (levelData != null) {
            levelData = null;
        }
        // A fresh 11-slot mapInfo is created here, and loadMapLayer later fills it.
        mapInfo = new int[11];
        TileLayer.setView(400, 205, 20, 20);
        // Mode 0 makes the first updateCamera snap to the player instead of easing in from the old
        // position.
        setCameraMode(0);
        // Chunk 0 is kept as raw level data and chunk 1 is parsed right away by loadLevelData.
        levelData = MathUtil.readChunk(0);
        loadLevelData(MathUtil.readChunk(1));
    }

    /**
     * Must run after initMap, because it writes into the mapInfo that initMap allocates.
     */
    private static void loadMapLayer() {
        int variant = 0;
        if (levelTypes[selectedLevel] == 1) {
            variant = 1;
        }
        // Levels whose type passes usesAltLayer use the load overload that takes true as its sixth
        // argument; both branches then reset layer 0 to the origin.
        if (usesAltLayer(levelTypes[selectedLevel])) {
            TileLayer.load(0, MathUtil.readChunk(3), MathUtil.readChunk(4), null, tileSheets[0], true, 16, variant, 0);
            TileLayer.setPosition(0, 0, 0);
        } else {
            TileLayer.load(0, MathUtil.readChunk(3), MathUtil.readChunk(4), null, tileSheets[0], 0, 16, variant, 0);
            TileLayer.setPosition(0, 0, 0);
        }
        // For example, a 1600x480 layer gives mapInfo[0] = 80, [1] = 24, [4] = 1920, a maximum
        // camera X of 1200 and a maximum camera Y of 240. The maxima are the map size minus the
        // 400x240 view, so the view never runs past the map's edge.
        mapInfo[2] = TileLayer.getWidth(0);
        mapInfo[3] = TileLayer.getHeight(0);
        mapInfo[5] = TileLayer.getWidth(0);
        mapInfo[6] = TileLayer.getHeight(0);
        mapInfo[0] = mapInfo[2] / 20;
        mapInfo[1] = mapInfo[3] / 20;
        mapInfo[4] = mapInfo[0] * mapInfo[1];
        mapInfo[7] = 0;
        mapInfo[9] = 0;
        mapInfo[8] = mapInfo[2] - 400;
        mapInfo[10] = mapInfo[3] - 240;
        mapData = MathUtil.readChunk(2);
    }

    /**
     * If image table 0 already holds "/10", the sheet is built around that existing image instead
     * of loading it again. If the name is found but findImageIndex returns -1, tileSheets[0] stays
     * the empty sheet created just above.
     */
    private static void loadTileSheets() {
        if (tileSheets != null) {
            tileSheets = null;
        }
        tileSheets = new SpriteSheet[1];
        tileSheets[0] = new SpriteSheet();
        if (hasImage(0, "/10")) {
            int imageIndex;
            if ((imageIndex = findImageIndex(0, "/10")) != -1) {
                tileSheets[0] = loadSprite(0, 1, false, false);
                SpriteSheet.bindImage(imageIndex, imageInfo[imageIndex][2]);
                tileSheets[0].setImage(imageIndex);
                return;
            }
        } else {
            tileSheets[0] = loadSprite(0, 1, true, true);
        }
    }

    /**
     * Teardown runs in this order: events first, then actors and resources through resetLevel,
     * then up to 14 level sprites, then the map. Actor.loaded is cleared last, so the next level
     * load starts from nothing.
     */
    private static void unloadLevel() {
        clearEvents();
        resetLevel(true);
        if (levelSprites != null) {
            for (int index = 0; index < 14; index++) {
                if (levelSprites[index] != null) {
                    levelSprites[index].release();
                    levelSprites[index] = null;
                }
            }
        }
        levelSprites = null;
        unloadMap();
        MathUtil.collectGarbage();
        Actor.loaded = false;
    }

    private static void unloadMap() {
        TileLayer.release(0);
        mapData = null;
        mapInfo = null;
        if (tileSheets != null) {
            for (int index = 0; index < tileSheets.length; index++) {
                if (tileSheets[index] != null) {
                    tileSheets[index] = null;
                }
            }
        }
        tileSheets = null;
        MathUtil.collectGarbage();
    }

    /**
     * Despawns the player before dropping the reference, then clears every per-level link, layer,
     * counter and pool. The pools keep their arrays but have their slots nulled. Only a true
     * argument also releases the loaded resources.
     */
    private static void resetLevel(boolean releaseAll) {
        if (player != null && player.spawned) {
            player.despawn();
        }
        Player.frozen = false;
        Player.comboCount = 0;
        overlayLayer = null;
        triggerIndex = -1;
        player = null;
        input = null;
        actor = null;
        bossActor = null;
        bonusActor = null;
        pendingEvent = -1;
        linkedActor = null;
        cameraAnchor = null;
        backgroundLayer = null;
        pickupCount = 0;
        foregroundLayer = null;
        activeLayer = null;
        decorLayer = null;
        skyLayer = null;
        hudSlide = 0;
        hudSlideTarget = 0;
        fadeColor = 16777215;
        fadeAlpha = 0;
        // The running cutscene is stopped before Cutscene.clearAll removes the others.
        if (cutscene != null) {
            cutscene.stop();
            Cutscene.clearAll();
            cutscene = null;
        }
        flashTimer = 0;
        cameraFollowFrames = 0;
        AiController.enabled = false;
        Actor.spawnCount = 0;
        hudSlide = 0;
        if (enemies != null) {
            for (int index = 0; index < 50; index++) {
                if (enemies[index] != null) {
                    enemies[index] = null;
                }
            }
        }
        enemyCount = 0;
        if (projectiles != null) {
            for (int index = 0; index < 50; index++) {
                if (projectiles[index] != null) {
                    projectiles[index] = null;
                }
            }
        }
        projectileCount = 0;
        if (effects != null) {
            for (int index = 0; index < 20; index++) {
                if (effects[index] != null) {
                    effects[index] = null;
                }
            }
        }
        cameraX = 0;
        cameraY = 0;
        Actor.killCount = 0;
        if (releaseAll) {
            releaseResources();
        }
        resetEffects();
        MathUtil.collectGarbage();
    }

    /**
     * Only level type 1 counts as using the alternative layer.
     */
    private static boolean usesAltLayer(int levelType) {
        switch (levelType) {
            case 1:
                return true;
            default:
                return false;
        }
    }

    /**
     * Picks a clip before drawing layer 0. During normal play with the player off the ground, the
     * clip is y 35, 205 px tall. During a cutscene with no dialog, an airborne player gets y 116
     * and height 124, reduced by hudSlide (a hudSlide of 20 gives 104); a grounded player gets y
     * 48 and height 144. In any other case the clip is left as it was.
     */
    private static void drawMap() {
        int clipY = 35;
        int clipHeight = 205;
        if (hudSlide <= 0 && dialogState == 0 && cutscene == null && player != null && !player.isOnGround()) {
            MathUtil.setClip(0, 35, 400, 205);
        } else if (dialogState == 0 && cutscene != null && !cutscene.finished) {
            if (!player.isOnGround()) {
                clipY += 81;
                clipHeight -= 81;
                if (hudSlide > 0) {
                    clipHeight = 124 - hudSlide;
                }
            } else {
                clipY = 48;
                clipHeight = 144;
            }
            MathUtil.setClip(0, clipY, 400, clipHeight);
        }
        prepareMap();
        TileLayer.draw(MathUtil.graphics, 0, 35, 0);
    }

    private static void prepareMap() {
        TileLayer.prepare(0);
    }

    /**
     * Requests for mode 11 or higher are ignored. Whenever the current mode is 3, the custom focus
     * offsets are cleared before the switch, even when switching back to 3.
     */
    public static void setCameraMode(int mode) {
        if (mode >= 11) {
            return;
        }
        if (cameraMode == 3) {
            cameraFocusY = 0;
            cameraFocusX = 0;
        }
        cameraMode = mode;
    }

    /** Moves the camera towards the target at the given speed, 16 when not positive. */
    public static void focusCamera(Actor target, int speed) {
        // The mode in use is saved so endCameraFocus can return to it; a null target changes
        // nothing.
        if (target != null) {
            previousCameraMode = cameraMode;
            cameraTarget = target;
            cameraMode = 8;
            if (speed > 0) {
                cameraSpeed = speed;
                return;
            }
            cameraSpeed = 16;
        }
    }

    /**
     * If the target has no health left, the camera goes back to player-following mode 1. Returning
     * to mode 1 starts 32 frames during which followPlayer always moves horizontally.
     */
    private static void endCameraFocus() {
        if (cameraTarget.health == 0) {
            previousCameraMode = 1;
        }
        if (previousCameraMode == 1) {
            cameraFollowFrames = 32;
        }
        setCameraMode(previousCameraMode);
        if (cameraTarget != null) {
            cameraTarget = null;
        }
    }

    public static int getCameraMode() {
        return cameraMode;
    }

    /**
     * Actor coordinates are in 8-bit fixed point, so shifting right by 8 gives pixels. Subtracting
     * 200 and 120 puts an actor at the centre of the 400x240 view. After the mode-specific move,
     * the position is clamped, shifted by the offsets and pushed to layer 0 and the bound arrays.
     */
    public static void updateCamera() {
        switch (cameraMode) {
            case 0:
                {
                    // Mode 0 jumps straight to the player with no easing, switches to following
                    // and clears any bounds left over from before.
                    int targetX = (((Actor) player).x >> 8) - 200;
                    int targetY = (((Actor) player).y >> 8) - 120;
                    cameraX = targetX;
                    cameraY = targetY;
                    setCameraMode(1);
                    resetArray(cameraLimits);
                    break;
                }
            case 1:
                followPlayer();
                break;
            case 3:
            case 4:
            case 6:
                {
                    // Mode 3 aims with the player 200 px from the left and at the top edge, while
                    // modes 4 and 6 centre the player. Non-zero cameraFocusX and cameraFocusY
                    // override these, and cameraLift is added to a custom Y. Steps are capped at
                    // 50 px horizontally and 22 px vertically.
                    int focusY = 0;
                    int focusX = 200;
                    if (cameraMode == 6) {
                        focusY = 120;
                        focusX = 200;
                    } else if (cameraMode == 4) {
                        focusY = 120;
                    }
                    if (cameraFocusY != 0) {
                        focusY = cameraFocusY + cameraLift;
                    }
                    if (cameraFocusX != 0) {
                        focusX = cameraFocusX;
                    }
                    int targetX = (((Actor) player).x >> 8) - focusX;
                    int targetY = (((Actor) player).y >> 8) - focusY;
                    int deltaX = targetX - cameraX;
                    int deltaY = targetY - cameraY - 0;
                    cameraX += limitCameraSpeed(deltaX, 50);
                    cameraY += limitCameraSpeed(deltaY, 22);
                    break;
                }
            case 8:
                if (cameraTarget != null) {
                    int targetX = (((Actor) cameraTarget).x >> 8) - 200;
                    int targetY = (((Actor) cameraTarget).y >> 8) - 120;
                    int deltaX = targetX - cameraX;
                    int deltaY = targetY - cameraY;
                    cameraX += limitCameraSpeed(deltaX, cameraSpeed);
                    cameraY += limitCameraSpeed(deltaY, cameraSpeed);
                    // Focus ends once both axes are within one step of the target, so the last
                    // approach is never overshot.
                    if (MathUtil.abs(targetX - cameraX) < cameraSpeed && MathUtil.abs(targetY - cameraY) < cameraSpeed) {
                        endCameraFocus();
                    }
                }
                break;
            case 9:
                if (cameraTarget != null) {
                    int targetX;
                    // Mode 9 tracks the target horizontally only, keeping it 40 px from the left
                    // edge.
                    int deltaX = (targetX = (((Actor) cameraTarget).x >> 8) - 40) - cameraX;
                    cameraX += limitCameraSpeed(deltaX, cameraSpeed);
                }
                break;
            case 10:
                {
                    // Auto-scrolls horizontally with the player
                    int targetY = (((Actor) player).y >> 8) - 180;
                    int offsetX = 0;
                    int deltaY = targetY - cameraY;
                    // The default scroll of 5888 is 23 px per frame after the shift. When the
                    // player's speed is below 3840 (15 px) in magnitude, the player's own velocity
                    // is used instead; for example, a velocityX of 2560 scrolls 10 px.
                    int scrollSpeed = 5888;
                    if (player.isFacingLeft()) {
                        scrollSpeed = -5888;
                    }
                    if (3840 > MathUtil.abs(((Actor) player).velocityX)) {
                        scrollSpeed = ((Actor) player).velocityX;
                    }
                    if (slowMotion) {
                        scrollSpeed /= slowMotionFactor;
                    }
                    cameraX += scrollSpeed >> 8;
                    cameraY += limitCameraSpeed(deltaY, 3);
                    break;
                }
            default:
                break;
        }
        // The map's edges are the default bounds.
        cameraMinX = mapInfo[7];
        cameraMinY = mapInfo[9];
        cameraMaxX = mapInfo[8];
        cameraMaxY = mapInfo[10];
        // Outside modes 2, 6, 7 and 8, each non-zero cameraLimits entry replaces the matching map
        // bound after being clamped into the map's range.
        if (cameraMode != 2 && cameraMode != 6 && cameraMode != 7 && cameraMode != 8) {
            if (cameraLimits[0] != 0) {
                cameraMinX = clamp(cameraLimits[0], mapInfo[7], mapInfo[8]);
            }
            if (cameraLimits[1] != 0) {
                cameraMinY = clamp(cameraLimits[1], mapInfo[9], mapInfo[10]);
            }
            if (cameraLimits[2] != 0) {
                cameraMaxX = clamp(cameraLimits[2], mapInfo[7], mapInfo[8]);
            }
            if (cameraLimits[3] != 0) {
                cameraMaxY = clamp(cameraLimits[3], mapInfo[9], mapInfo[10]);
            }
        } else if (cameraMode == 7) {
            if (cameraLimits[0] != 0) {
                cameraMinX = cameraLimits[0] - 25;
            }
            if (cameraLimits[1] != 0) {
                cameraMinY = cameraLimits[1];
            }
            if (cameraLimits[2] != 0) {
                cameraMaxX = cameraLimits[2] + 50;
            }
            if (cameraLimits[3] != 0) {
                cameraMaxY = cameraLimits[3];
            }
        }
        // Mode 7 widens the bounds further for levels 5 and 0.
        if (cameraMode == 7) {
            if (selectedLevel == 5) {
                cameraMaxX += 50;
                cameraMinX -= 50;
            } else if (selectedLevel == 0) {
                cameraMinY -= 100;
                cameraMinX -= 150;
            }
        }
        // The offsets are added after clamping, so a non-zero offset can move the view past the
        // bounds.
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX) + cameraOffsetX;
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY) + cameraOffsetY;
        if (cameraAnchor != null) {
            TileLayer.setPosition(0, cameraAnchor.params[11], cameraAnchor.params[12]);
        } else {
            int layerY = cameraY;
            TileLayer.setPosition(0, cameraX * 1 / 10, layerY);
        }
        TileLayer.setPosition(0, cameraX, cameraY);
        // Addition binds tighter than the shift, so cameraY + 240 << 8 is (cameraY + 240) << 8.
        // For example, cameraY 10 gives 2560 for the top and 64000 for the bottom.
        viewBounds[1] = cameraY << 8;
        viewBounds[0] = cameraX << 8;
        viewBounds[3] = cameraY + 240 << 8;
        viewBounds[2] = cameraX + 400 << 8;
        activeBounds[1] = cameraY - 168 << 8;
        activeBounds[0] = cameraX - 280 << 8;
        activeBounds[3] = cameraY + 240 + 72 << 8;
        activeBounds[2] = cameraX + 400 + 280 << 8;
    }

    /**
     * Aims to centre the player, raised by cameraLift. Flag bit 1 puts the player 300 px from the
     * left edge instead of 200. Vertical following always runs, at up to 3 px a step.
     */
    private static void followPlayer() {
        int targetX = (((Actor) player).x >> 8) - 200;
        int targetY = (((Actor) player).y >> 8) - 120 - cameraLift;
        if ((player.flags & 1) != 0) {
            targetX = (((Actor) player).x >> 8) - 300;
        }
        int maxStep = 16;
        // For types 6 and 13 with the matching key held, the camera leads in the facing direction:
        // the player sits 350 px from the left when facing 2 and 50 px when facing 4. The step
        // drops to 13 px in both cases.
        if (((Actor) player).type == 6 || ((Actor) player).type == 13) {
            switch (player.direction) {
                case 2:
                    if (isKeyHeld(4112)) {
                        targetX = (((Actor) player).x >> 8) - 350;
                        maxStep = 13;
                    }
                    break;
                case 4:
                    if (isKeyHeld(8256)) {
                        targetX = (((Actor) player).x >> 8) - 50;
                        maxStep = 13;
                    }
                    break;
                default:
                    break;
            }
        }
        int deltaX = targetX - cameraX;
        int deltaY = targetY - cameraY;
        // The camera moves horizontally only in these listed situations or while
        // cameraFollowFrames is positive; otherwise the player can move sideways without the
        // camera following.
        if (isKeyHeld(13018) || player.carriedObject != null || ((Actor) player).type == 6 || ((Actor) player).type == 13
                || ((Actor) player).type == 11 && popup == null || ((Actor) player).type == 18 && player.mode == 1 || ((Actor) player).type == 24
                || ((Actor) player).type == 25 || ((Actor) player).type == 59 || ((Actor) player).type == 29 || cameraFollowFrames > 0) {
            // A waiting cutscene sets the step to zero, which freezes horizontal movement.
            if (cutscene != null && cutscene.isWaiting()) {
                maxStep = 0;
            }
            // Horizontal movement is skipped only when holdCamera is set, a popup is open and the
            // player is not active, all three together.
            if (!holdCamera || popup == null || player.isActive()) {
                cameraX += limitCameraSpeed(deltaX, maxStep);
            }
        }
        // The frame counter is floored at 0, so it goes down by one on every call and never goes
        // negative.
        cameraFollowFrames--;
        if (cameraFollowFrames < 0) {
            cameraFollowFrames = 0;
        }
        cameraY += limitCameraSpeed(deltaY, 3);
    }

    /** Half the distance, limited to the step (divided by the slow motion factor when active). */
    private static int limitCameraSpeed(int distance, int maxStep) {
        // Halving the distance eases the camera in: it covers half the remaining gap each frame.
        // For example, a distance of 30 with a limit of 16 moves 15, and 100 moves 16. With a
        // slowMotionFactor of 2, the limit of 16 becomes 8. Integer division truncates, so a
        // distance of 1 moves 0 and the camera can rest 1 px short of its target.
        int limit = maxStep;
        if (slowMotion) {
            limit = maxStep / slowMotionFactor;
        }
        int step;
        if ((step = distance / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }
}
