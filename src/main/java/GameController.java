/**
 * Turns touch events on a rotated 400x240 screen into key presses for Game, and rebuilds the touch
 * targets whenever the screen state changes. The touch handlers store a rotated cursor and a
 * touchState, and update() runs once per frame. update() releases last frame's tap keys, compares
 * a screen snapshot, clears and rebuilds buttons, regions and hotspots on a change, then runs the
 * screen's refresh step. That step matches the cursor against a 14-row button table, a list of
 * menu regions, or sorted hotspots that feed a radial direction pad. Keys sent for a tap are
 * marked pending, so each tap lasts exactly one update. A single instance is created through
 * getInstance(), and cheat taps are checked on every touch down.
 */
public final class GameController {

    /**
     * Number of onTouchDown calls since the last update(). handleTouch() reads it to tell a
     * same-frame tap from a release after a hold.
     */
    public int touchDownCount;
    public int dragCount;

    /* ---------------- STATE ---------------- */
    int lastMode;
    /**
     * With lastMode and lastFlag, this holds the snapshot kept by stateChanged(). All three start
     * at -1, and currentSelection() never returns -1 outside screen 7, so the first update()
     * always counts as a change.
     */
    int lastSelection;
    int lastFlag;
    /**
     * Result of stateChanged() for the current update(). Each screen case reads it to decide
     * whether to rerun its build step.
     */
    boolean modeChanged;
    /**
     * One flag per button row, set by markKeyPending() when a tap presses that row's key. update()
     * releases every flagged key at its start, so a tapped key stays down for one frame.
     */
    private boolean[] keyPending;
    /**
     * True when any keyPending flag is set, which lets update() skip the scan on most frames.
     */
    private boolean hasPending;

    /**
     * When true, the next update() reruns the current screen's build step and layout even without
     * a state change. Each case lowers it once it has rebuilt.
     */
    boolean needsRebuild;
    // {x, y, w, h, keyCode, state, type, unused}
    private int[][] buttons = {
        {-1, -1, -1, -1, 48, 0, 0, 0},
        {-1, -1, -1, -1, 49, 0, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0, 0},
        {-1, -1, -1, -1, 53, 0, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0, 0},
        {-1, -1, -1, -1, 55, 0, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0, 0},
        {-1, -1, -1, -1, 42, 0, 0, 0},
        {-1, -1, -1, -1, -6, 0, 0, 0},
        {-1, -1, -1, -1, -7, 0, 0, 0}
    };
    /**
     * Row that keeps its pressed highlight for one call after a tap, or -1. It works together with
     * pressTimer and isButtonPressed().
     */
    int pressedIndex;
    /**
     * Set to 1 by setPressed(). decayPressTimer() counts it down at the start of each
     * handleTouch() and clears pressedIndex when it reaches 0.
     */
    int pressTimer;

    /**
     * Stores the rotated point and marks a down event, then lets the game and the cheat check
     * react at once, before the next update(). The raw point also goes to PointerTracker.
     */
    final void onTouchDown(int screenX, int screenY) {
        PointerTracker.onDown(screenX, screenY);
        // The stored cursor is (screenY, 240 - screenX). For example, screen point (40, 300)
        // becomes cursor (300, 200).
        int[] rotated = pair(screenY, (240 - screenX));
        cursorX = rotated[0];
        cursorY = rotated[1];
        // touchState 2 marks a down event; isTouchDown() and the button and region handlers read
        // it.
        touchState = 2;
        touchDownCount++;
        // The game receives the rotated coordinates immediately. The button, region and hotspot
        // handlers see them only in the next update().
        gameMain.onTouchAt(cursorX, cursorY);
        // This has to run after touchState is set to 2, because handleCheatTap() only acts on a
        // down event.
        handleCheatTap(cursorX, cursorY);
    }

    /**
     * A release only records the rotated point and state 1. The screen's refresh step in the next
     * update() decides whether a button, region or hotspot fires.
     */
    final void onTouchUp(int screenX, int screenY) {
        PointerTracker.onUp(screenX, screenY);
        int[] rotated = pair(screenY, (240 - screenX));
        cursorX = rotated[0];
        cursorY = rotated[1];
        touchState = 1;
    }

    /**
     * A drag stores the rotated point and state 0, and counts itself for the frame.
     */
    final void onTouchDrag(int screenX, int screenY) {
        PointerTracker.onDrag(screenX, screenY);
        int[] rotated = pair(screenY, (240 - screenX));
        cursorX = rotated[0];
        cursorY = rotated[1];
        touchState = 0;
        dragCount++;
    }

    // -1 = none, 0 = set by onTouchDrag, 1 = set by onTouchUp, 2 = set by onTouchDown
    private int touchState = -1;

    /**
     * Static so that the static pressKeyCode() and releaseKeyCode() can reach the game. Only the
     * constructor assigns it.
     */
    private static Game gameMain;

    /**
     * Private because getInstance() is the only way in. Coordinates and drag deltas start at
     * -9999, the value this class uses for "no point".
     */
    private GameController(Game gameMain) {
        GameController.gameMain = gameMain;
        lastMode = -1;
        lastSelection = -1;
        lastFlag = -1;
        modeChanged = true;
        keyPending = new boolean[14];
        hasPending = false;
        needsRebuild = false;

        pressedIndex = -1;
        pressTimer = 0;
        touchDownCount = 0;
        dragCount = 0;
        regionCount = 0;
        hoverIndex = -1;
        hotspotCount = 0;
        // Starting at -9999 rather than -1 lets the first no-input pass in updateHotspots() clear
        // the selected flags once.
        lastTouchState = -9999;

        touchX = -9999;
        touchY = -9999;
        anchorX = -9999;
        anchorY = -9999;
        selectedSlot = -1;
        lastSlot = -1;
        releasedSlot = -1;
        // A drag delta of -9999 means no press anchor exists yet. The next selected pass in
        // updateHotspots() sets a new anchor.
        dragDeltaX = -9999;
        dragDeltaY = -9999;
        longPressEnabled = false;
        holdStartMillis = 0;
        bonusTriggered = false;

        showLeftKey = false;
        showRightKey = false;
        compactTopButton = false;
        cursorX = -9999;
        cursorY = -9999;
        // The cheat fields are static, so a new controller starts them from a known state.
        resetCheat();

    }

    /**
     * Creates the controller on the first call only. Every later call returns that first instance
     * and ignores its argument.
     */
    public static GameController getInstance(Game gameMain) {
        if (instance == null) {
            instance = new GameController(gameMain);
        }
        return instance;
    }

    public static GameController instance;


    /**
     * True from a down until the next drag, release, reset() or pending-key release changes
     * touchState.
     */
    public final boolean isTouchDown() {
        return (touchState == 2);
    }

    public final boolean isTouchDragged() {
        return (touchState == 0);
    }

    /**
     * Drops the stored touch so that handlers later in the same frame see no input. handleTouch()
     * returns early and findRegion() reports no hit when touchState is -1. It is used after a tap
     * has fired, so one release cannot fire twice.
     */
    public final void reset() {
        cursorX = -9999;
        cursorY = -9999;
        touchState = -1;
    }
    // ---------------------------------------------------
    // INPUT HANDLING
    // ---------------------------------------------------
    public int cursorX, cursorY;

    /**
     * Compares the screen state, selection and flag with the last snapshot, and stores the new
     * values when any of them differ. It updates the snapshot, so update() must call it exactly
     * once per frame. For example, moving from screen 6 to screen 8 returns true once and then
     * false until the next change. Opening a page on screen 6 changes the selection from 0 to 1
     * and also returns true.
     */
    private boolean stateChanged() {
        int mode = currentScreen();
        int selection = currentSelection();
        int flag = noSelection();

        if (mode == lastMode && flag == lastFlag && selection == lastSelection) {
            return false;
        }

        lastMode = mode;
        lastSelection = selection;
        lastFlag = flag;
        return true;
    }

    // ---------------------------------------------------
    // MAIN UPDATE
    // ---------------------------------------------------
    public final void update() {

        // --- process delayed key release ---
        if (hasPending) {
            // The flag is lowered before the scan. Any key marked later in this update() waits for
            // the next one.
            hasPending = false;
            // Each marked row's key is released. touchState is also set to -1, so input left over
            // from the tap is not handled again this frame.
            for (int i = 0; i < 14; i++) {
                if (keyPending[i]) {
                    releaseKeyCode(buttons[i][4]);
                    touchState = -1;
                    keyPending[i] = false;
                }
            }
        }

        // The snapshot changes here, and the switch below reads lastMode, which is now the current
        // screen.
        modeChanged = stateChanged();

        // On a change, everything from the old screen is torn down: cursor, regions, button
        // rectangles and states, hotspots, held keys, corner visibility and the radial pad. The
        // case below then builds the new screen from scratch.
        if (modeChanged) {
            reset();
            resetRegions();
            clearButtons();
            resetHotspots();
            releaseAllKeys();

            setVisibility(false, false);
            deactivateAllButtons();
            setRadialActive(false);
        }

        // Each case follows the same steps. On a change or rebuild it runs the build step and then
        // updateButtonsLayout(), which must come second because the build sets the corner flags.
        // It then runs the per-frame refresh, then the radial slot checks. Screen values not
        // listed here get only the teardown above.
        switch (lastMode) {

            case 3:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildTitleScreen();
                    updateButtonsLayout();
                }
                refreshTitleScreen();
                // selectedSlot is the hotspot slot that updateHotspots() selected this frame. When
                // it moves away from a slot that was selected, releaseRadial() runs, which fires
                // the sector key in non-zero sector modes.
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                // releasedSlot holds the id of the hotspot a release ended in. It triggers
                // releaseRadial() once and is then cleared.
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 4:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildLoadingScreen();
                    updateButtonsLayout();
                }
                refreshLoadingScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            // On the main menu the refresh step only checks regions. The corner rows are hidden by
            // buildMainMenu(), and no button row is set.
            case 6:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildMainMenu();
                    updateButtonsLayout();
                }
                refreshMainMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            // On screen 7, currentSelection() includes menuView, so switching between map and list
            // view counts as a state change and rebuilds the regions.
            case 7:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildLevelSelect();
                    updateButtonsLayout();
                }
                refreshLevelSelect();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 8:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildOptionsMenu();
                    updateButtonsLayout();
                }
                refreshOptionsMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 9:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildLanguageMenu();
                    updateButtonsLayout();
                }
                refreshLanguageMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 10:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildSoundMenu();
                    updateButtonsLayout();
                }
                refreshSoundMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 11:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildDifficultyMenu();
                    updateButtonsLayout();
                }
                refreshDifficultyMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 12:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildPauseMenu();
                    updateButtonsLayout();
                }
                refreshPauseMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 13:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildPauseOptionsMenu();
                    updateButtonsLayout();
                }
                refreshPauseOptionsMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 14:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildPauseSoundMenu();
                    updateButtonsLayout();
                }
                refreshPauseSoundMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 15:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildVersionScreen();
                    updateButtonsLayout();
                }
                refreshVersionScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 16:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildPauseVersionScreen();
                    updateButtonsLayout();
                }
                refreshPauseVersionScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 17:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildGameLayout();
                    updateButtonsLayout();
                }
                // The game screen uses updateHud() instead of a refresh step. It rearranges
                // buttons every frame and calls updateRadial() itself, and the radialActive check
                // after the switch calls updateRadial() a second time in the same frame.
                updateHud();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 18:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildAboutScreen();
                    updateButtonsLayout();
                }
                refreshAboutScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 20:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildRetryScreen();
                    updateButtonsLayout();
                }
                refreshRetryScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 21:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildResultScreen();
                    updateButtonsLayout();
                }
                refreshResultScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 22:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildExitMenu();
                    updateButtonsLayout();
                }
                refreshExitMenu();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 24:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    buildGameEndScreen();
                    updateButtonsLayout();
                }
                refreshGameEndScreen();
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;

            case 25:
                if (modeChanged || needsRebuild) {
                    needsRebuild = false;
                    // No build or refresh step runs here. After a state change the corner flags
                    // are false, so this only deactivates rows 12 and 13.
                    updateButtonsLayout();
                }
                if (lastSlot != selectedSlot) {
                    if (lastSlot >= 0) {
                        releaseRadial();
                    }
                    lastSlot = selectedSlot;
                }
                if (releasedSlot >= 0) {
                    releaseRadial();
                    releasedSlot = -1;
                }
                break;
        }

        // The radial pad is updated on any screen while radialActive is set. This covers the
        // frames after buildGameLayout() turns it on.
        if (radialActive) {
            updateRadial();
        }

        // These counters cover only the events between two updates. The type 0 button branch uses
        // touchDownCount to tell whether a down occurred in the same frame as the drag.
        touchDownCount = 0;
        dragCount = 0;
    }

    // ---------------------------------------------------
    // ABSTRACTIONS
    // ---------------------------------------------------
    private void markKeyPending(int keyCode) {
        // Marks the first row whose key code matches. A key code found in no row, such as the
        // dead-zone value -9999, is never marked and so is not released by update().
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i][4] == keyCode) {
                hasPending = true;
                keyPending[i] = true;
                return;
            }
        }
    }

    /**
     * State 1 means idle and state 2 means held, and both count as active. State 0 means inactive,
     * and handleTouch() skips such rows.
     */
    private boolean isButtonActive(int buttonIndex) {
        if (buttons[buttonIndex][5] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the state changes. The rectangle and type stay in the row until the next setButton() or
     * clearButtons().
     */
    public final void deactivateButton(int buttonIndex) {
        buttons[buttonIndex][5] = 0;
    }

    /**
     * Activates row buttonIndex (state 1) with the given rectangle and type. The keyCode is fixed by the
     * table and cannot be changed here.
     */
    public final void setButton(int buttonIndex, int x, int y, int width, int height, int type) {
        // handleTouch() treats both edges as inside. A button at x 152 with width 40 therefore
        // accepts x from 152 to 192.
        buttons[buttonIndex][0] = x;
        buttons[buttonIndex][1] = y;
        buttons[buttonIndex][2] = width;
        buttons[buttonIndex][3] = height;
        buttons[buttonIndex][5] = 1;
        buttons[buttonIndex][6] = type;
    }

    /**
     * Type 1 fires its key only when the finger lifts inside the rectangle.
     */
    public final void setButtonDefault(int buttonIndex, int x, int y, int width, int height) {
        setButton(buttonIndex, x, y, width, height, 1);
    }

    private void deactivateAllButtons() {
        for (int i = 0; i < buttons.length; i++) {
            deactivateButton(i);
        }
    }

    /**
     * Uses the cursor stored by the last touch event, which may be -9999 after reset().
     */
    private void refreshTouch() {
        handleTouch(cursorX, cursorY);
    }

    /**
     * Matches one point against every active button row according to the row's type, pressing and
     * releasing keys as needed. The press highlight decays first, so a setPressed() from the
     * previous call lasts exactly one call. Rows the point misses, or that lose to an earlier
     * match, go back to idle state 1.
     */
    private void handleTouch(int x, int y) {
        decayPressTimer();
        if (touchState == -1) {
            return;
        }

        boolean handled = false;

        // Rows are scanned from the last to the first, so a higher row wins where rectangles
        // overlap. On the game screen, a tap at (10, 40) goes to row 12 at (0, 33, 40, 30), and
        // row 5, which covers the full screen, is treated as missed.
        for (int i = buttons.length - 1; i >= 0; i--) {

            int type = buttons[i][6];
            if (!isButtonActive(i)) {
                continue;
            }

            switch (type) {

                // Type 0: held while the finger is down, and completed on release. On release, the
                // key is tapped (press, then released next update) only if a down also arrived in
                // this frame; otherwise the held key is released.
                case 0: {
                    if (!handled
                            && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2]
                            && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {

                        handled = true;

                        // A release inside the button ends it. If a down arrived in the same
                        // frame, the finger never held the key across an update, so the key is
                        // pressed now and released by the next update(). Otherwise the key pressed
                        // on the earlier down is released. reset() then hides the touch from the
                        // rest of the frame.
                        if (touchState == 1) {
                            if (touchDownCount > 0) {
                                pressKeyCode(buttons[i][4]);
                                markKeyPending(buttons[i][4]);
                            } else {
                                releaseKeyCode(buttons[i][4]);
                            }
                            touchState = -1;
                            buttons[i][5] = 1;
                            setPressed(i);
                            reset();
                            break;
                        }

                        // The key is pressed only on the transition into the held state. A drag
                        // that stays inside does not press it again every frame.
                        if (touchState == 2 || touchState == 0) {
                            if (buttons[i][5] != 2) {
                                pressKeyCode(buttons[i][4]);
                            }
                            setPressed(i);
                            buttons[i][5] = 2;
                        }
                        break;
                    }

                    // If the finger has slid off, or another row took the point, a held key is
                    // released here.
                    if (buttons[i][5] == 2) {
                        releaseKeyCode(buttons[i][4]);
                    }
                    buttons[i][5] = 1;
                    break;
                }

                // Type 1: the key fires only when the finger lifts inside the button. Down or drag
                // just shows it as held and presses no key.
                case 1: {
                    if (!handled
                            && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2]
                            && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {

                        handled = true;

                        // reset() runs before the remaining rows are scanned, so they see no input
                        // and the same release cannot fire another row.
                        if (touchState == 1) {
                            pressKeyCode(buttons[i][4]);
                            reset();
                            buttons[i][5] = 1;
                            markKeyPending(buttons[i][4]);
                            setPressed(i);
                            break;
                        }

                        if (touchState == 2 || touchState == 0) {
                            setPressed(i);
                            buttons[i][5] = 2;
                        }
                        break;
                    }

                    buttons[i][5] = 1;
                    break;
                }

                // Type 2 fires its key as soon as the finger goes down, and it is released on the
                // next update().
                case 2: {
                    if (!handled
                            && x >= buttons[i][0] && x <= buttons[i][0] + buttons[i][2]
                            && y >= buttons[i][1] && y <= buttons[i][1] + buttons[i][3]) {

                        handled = true;

                        if (touchState == 2) {
                            pressKeyCode(buttons[i][4]);
                            reset();
                            markKeyPending(buttons[i][4]);
                            buttons[i][5] = 1;
                        }

                        // After a down, reset() has already set touchState to -1, so this block
                        // runs only for a drag. A drag shows the button as held but presses no
                        // key.
                        if (touchState == 2 || touchState == 0) {
                            setPressed(i);
                            buttons[i][5] = 2;
                        }
                        break;
                    }

                    buttons[i][5] = 1;
                    break;
                }
            }
        }

        // When no button took the point, key 53 is released if the game still reports it down. Row
        // 5 and every menu region use key 53.
        if (!handled && Game.isKeyDown(53)) {
            releaseKeyCode(53);
        }
    }

    /**
     * Row buttonIndex shows as pressed while held, or for one more call after setPressed() while it is still
     * active.
     */
    public final boolean isButtonPressed(int buttonIndex) {
        return buttons[buttonIndex][5] == 2 || (buttonIndex == pressedIndex && buttons[buttonIndex][5] == 1 && pressTimer > 0);
    }

    /**
     * Every column except the key code is zeroed, so rows keep their key codes while becoming
     * inactive (state 0) with type 0.
     */
    private void clearButtons() {
        for (int i = 0; i < buttons.length; i++) {
            for (int j = 0; j < buttons[i].length; j++) {
                if (j != 4) {
                    buttons[i][j] = 0;
                }
            }
        }
    }

    /**
     * Only one row can carry the short highlight at a time, and a new tap moves it.
     */
    private void setPressed(int buttonIndex) {
        pressedIndex = buttonIndex;
        pressTimer = 1;
    }

    /**
     * A timer of 1 reaches 0 on the next call, which clears pressedIndex.
     */
    private void decayPressTimer() {
        if (pressTimer > 0) {
            pressTimer--;
            if (pressTimer == 0) {
                pressedIndex = -1;
            }
        }
    }

    // ---------------------------------------------------
    // CONTEXT MENU INPUT (REGIONS)
    // ---------------------------------------------------
    public static final boolean isAvailable() {
        return true;
    }

    /**
     * Raised while a down or drag is over a region. In this class it is lowered only by a release
     * on the region that was hovered.
     */
    public static boolean regionTouchActive = false;
    /** Lowered by Game while a level script forbids movement, raised again when it ends. */
    public static boolean inputEnabled = true;
    /**
     * Each region uses 5 ints, {x, y, width, height, keyCode}. addRegion() ignores regions beyond
     * 20.
     */
    private static final int MAX_REGIONS = 20;
    int regionCount;
    /**
     * Region i starts at index i * 5. For example, the fourth region (index 3) starts at 15.
     */
    int[] regions = new int[MAX_REGIONS * 5];
    /**
     * Index of the region the finger is over after a down or drag, or -1. A release fires a region
     * only if it ends on this same region.
     */
    int hoverIndex;

    /**
     * Old region values stay in the array, but findRegion() scans only the first regionCount
     * entries.
     */
    private void resetRegions() {
        regionCount = 0;
        hoverIndex = -1;
    }

    /**
     * Replaces all regions with count rectangles, each offset by (stepX, stepY) from the previous one.
     * For example, count 3 starting at (250, 44) with a step of (0, 37) gives y values of 44, 81
     * and 118.
     */
    private void addRegionGrid(int count, int startX, int startY,
            int width, int height, int stepX, int stepY, int keyCode) {
        resetRegions();
        int x = startX, y = startY;
        for (int i = 0; i < count; i++) {
            addRegion(x, y, width, height, keyCode);
            x += stepX;
            y += stepY;
        }
        hoverIndex = -1;
    }

    /**
     * Appends at the next free index. Region indices are therefore the order of addRegion() calls,
     * and setHoverIndex() maps them to selections.
     */
    private void addRegion(int x, int y, int width, int height, int keyCode) {
        if (regionCount >= MAX_REGIONS) {
            return;
        }
        int offset = regionCount * 5;
        regions[offset] = x;
        regions[offset + 1] = y;
        regions[offset + 2] = width;
        regions[offset + 3] = height;
        regions[offset + 4] = keyCode;
        regionCount++;
    }

    /**
     * Matches regions against the stored cursor, so it sees reset() from any earlier step in the
     * same frame.
     */
    private int findRegionAtCursor() {
        return findRegion(cursorX, cursorY);
    }

    /**
     * Returns the index of the first region containing (x, y), or -1. Down or drag updates the
     * screen's selection. On a release over the same region it presses that region's key, which is
     * released on the next update().
     */
    private int findRegion(int x, int y) {
        if (touchState == -1) {
            return -1; // No interaction allowed
        }

        int hit = -1;
        int offset = 0;
        for (int i = 0; i < regionCount; i++) {
            int regionX = regions[offset];
            int regionY = regions[offset + 1];
            int regionWidth = regions[offset + 2];
            int regionHeight = regions[offset + 3];
            offset += 5;

            // The hit test includes the left and top edges but excludes the right and bottom ones,
            // and the first match wins. For a grid with height 30 and step 37 starting at y 44,
            // the first item covers y 44 to 73 and the next starts at 81, so y 75 hits nothing.
            if (x >= regionX && y >= regionY && x < regionX + regionWidth && y < regionY + regionHeight) {
                hit = i;
                break;
            }
        }

        if (hit >= 0) {
            switch (touchState) {
                case 0: // touch drag
                case 2: // touch down
                    hoverIndex = hit; // Selection follows finger
                    setHoverIndex(hit);
                    regionTouchActive = true;
                    break;

                case 1: // touch up
                    // A release on a region other than the hovered one fires nothing and drops the
                    // touch.
                    if (hoverIndex != hit) {
                        reset();
                        break;
                    } else {
                        regionTouchActive = false;
                        int regionX = regions[hit * 5 + 0];
                        int regionY = regions[hit * 5 + 1];
                        int regionWidth = regions[hit * 5 + 2];
                        int regionHeight = regions[hit * 5 + 3];

                        // This second test is strict on every edge. A release exactly on a
                        // region's left or top edge passes the test above but presses no key.
                        if (cursorX > regionX && cursorY > regionY
                                && cursorX < regionX + regionWidth && cursorY < regionY + regionHeight) {
                            pressKeyCode(regions[hit * 5 + 4]);
                            markKeyPending(regions[hit * 5 + 4]);
                        }
                    }
                    break;
            }

        } else {
            // Leaving all regions clears the screen's selection once, only when something was
            // hovered, and sets hoverIndex back to -1.
            if (hoverIndex >= 0) {
                hoverIndex = hit;
                clearHover(); // Only clear when moving outside
            }
        }

        return hit;
    }

    // ---------------------------------------------------
    // HOTSPOTS (SORTED BY ID, BINARY SEARCH)
    // hotspot[slot] = {id, x, y, w, h, flags}
    // flags: bit0 = used, bit1 = active, bit2 = selected
    // ---------------------------------------------------
    private static final int MAX_HOTSPOTS = 20;

    /**
     * Each hotspot uses 6 ints, {id, x, y, width, height, flags}. The first hotspotCount records
     * are kept sorted by id, so findHotspot() can binary search them.
     */
    private int[] hotspots = new int[MAX_HOTSPOTS * 6];
    private int hotspotCount = 0;

    /**
     * Reuses the slot of an existing hotspot with the same id. Failing that, it uses the first
     * unused slot in range, and failing that, it appends while fewer than 20 exist. A new or
     * updated hotspot gets flags 3, used and active, with its selection cleared. The table is
     * re-sorted afterwards because the id may now be out of order.
     */
    private void addHotspot(int id, int x, int y, int width, int height) {
        int slot = -1;

        int offset = 0;
        for (int i = 0; i < hotspotCount; i++) {
            if (hotspots[offset] == id) {
                slot = i;
                break;
            }
            offset += 6;
        }

        if (slot == -1) {
            offset = 0;
            for (int i = 0; i < hotspotCount; i++) {
                if ((hotspots[offset + 5] & 1) == 0) {
                    slot = i;
                    break;
                }
                offset += 6;
            }
        }

        if (slot == -1 && hotspotCount < MAX_HOTSPOTS) {
            slot = hotspotCount;
            hotspotCount++;
        }

        if (slot >= 0) {
            offset = slot * 6;
            hotspots[offset] = id;
            hotspots[offset + 1] = x;
            hotspots[offset + 2] = y;
            hotspots[offset + 3] = width;
            hotspots[offset + 4] = height;
            hotspots[offset + 5] = 3; // used + active
        }

        sortHotspots();
    }

    /**
     * Only the count is cleared. addHotspot() and the lookups never read records past the count.
     */
    private void resetHotspots() {
        hotspotCount = 0;
    }

    /**
     * Touch state seen by the last updateHotspots() call. The no-input case uses it to clear the
     * selected flags once, not every frame.
     */
    private int lastTouchState = -9999;
    private int touchX = -9999;
    private int touchY = -9999;

    /**
     * Point where the current press first selected a hotspot. dragDeltaX and dragDeltaY are
     * measured from it.
     */
    private int anchorX = -9999;
    private int anchorY = -9999;

    /**
     * selectedSlot is a slot position in the sorted table, while releasedSlot holds a hotspot id.
     * Both are reset at the start of each updateHotspots() call that has hotspots.
     */
    private int selectedSlot = -1;
    private int lastSlot = -1;
    private int releasedSlot = -1;

    public int dragDeltaX = -9999;
    public int dragDeltaY = -9999;

    private boolean longPressEnabled = false;
    /**
     * 0 means no hold is being timed, and any other value is the System.currentTimeMillis() when
     * timing began.
     */
    private long holdStartMillis = 0;
    /**
     * Limits hotspot 991 to one bonus tap per press. A release inside that hotspot lowers it
     * again.
     */
    private boolean bonusTriggered = false;
    /**
     * Runs the hotspot table against one pointer position and the current touchState. A down or
     * drag selects the first active hotspot containing the point and records its slot. A release
     * records the id of the first active hotspot it ends in. With no input, selection is cleared
     * once.
     */
    private void updateHotspots(int pointerX, int pointerY) {

        // With an empty table this returns before clearing selectedSlot and releasedSlot, so those
        // keep their last values.
        if (hotspotCount == 0) {
            return;
        }

        int offset = 0;

        touchX = pointerX;
        touchY = pointerY;

        selectedSlot = -1;
        releasedSlot = -1;

        switch (touchState) {

            case -1: { // NO INPUT / CLEARED

                // While a level script exists, this flag is raised whenever no finger is down.
                // pressKeyCode() and releaseKeyCode() lower it, so it stays true only until a key
                // is sent.
                if (Game.levelScript != null) {
                    Game.scriptTouchReleased = true;
                }

                // clear selection once after input ends
                if (lastTouchState != -1) {
                    lastTouchState = -1;

                    for (int i = 0; i < hotspotCount; i++) {
                        // clear SELECTED flag only
                        hotspots[offset + 5] &= ~4;
                        offset += 6;
                    }
                }
                break;
            }

            case 0:   // TOUCH DRAG
            case 2: { // TOUCH DOWN

                lastTouchState = touchState;

                boolean selectedFound = false;

                for (int i = 0; i < hotspotCount; i++, offset += 6) {

                    int flags = hotspots[offset + 5];

                    // only ACTIVE + USED hotspots participate
                    if ((flags & 3) != 3) {
                        continue;
                    }

                    int hotspotX = hotspots[offset + 1];
                    int hotspotY = hotspots[offset + 2];
                    int hotspotWidth = hotspots[offset + 3];
                    int hotspotHeight = hotspots[offset + 4];

                    // Bonus logic (tap trigger)
                    if (hotspots[offset + 0] == 991) {
                        if (!bonusTriggered && isInsideRect(pointerX, pointerY, hotspotX, hotspotY, hotspotWidth, hotspotHeight)) {
                            Game.bonusTapped = true;
                            bonusTriggered = true;
                        }
                    }

                    // single-selection logic
                    if (!selectedFound && isInsideRect(pointerX, pointerY, hotspotX, hotspotY, hotspotWidth, hotspotHeight)) {

                        // Compute drag delta from press start
                        if (dragDeltaX == -9999 || dragDeltaY == -9999) {
                            anchorX = touchX;
                            anchorY = touchY;
                        }

                        dragDeltaX = touchX - anchorX;
                        dragDeltaY = touchY - anchorY;

                        hotspots[offset + 5] |= 4; // set SELECTED
                        selectedFound = true;
                        selectedSlot = i;

                        // Long press triggers a held direction key
                        if (longPressEnabled) {
                            if (holdStartMillis == 0) {
                                holdStartMillis = System.currentTimeMillis();
                            }

                            long holdMillis = System.currentTimeMillis() - holdStartMillis;
                            long holdThreshold = 500;

                            if (holdMillis >= holdThreshold && holdStartMillis > 0) {
                                Game.holdActive = true;
                                if ((Game.player.flags & 1) != 0) {
                                    pressKeyCode(52);
                                    Game.holdLeft = true;
                                } else {
                                    pressKeyCode(54);
                                    Game.holdRight = true;
                                }
                                holdStartMillis = 0;
                            }

                        } else if ((Game.holdLeft || Game.holdRight) && Game.holdActive) {
                            // Release a held direction key once long press is off
                            releaseKeyCode(52);
                            releaseKeyCode(54);

                            Game.holdLeft = false;
                            Game.holdRight = false;
                            Game.holdActive = false;
                            holdStartMillis = 0;

                        } else {
                            // Reset timer if not holding button
                            holdStartMillis = 0;
                        }

                    } else {
                        // clear SELECTED flag only
                        hotspots[offset + 5] &= ~4;
                    }
                }
                break;
            }

            case 1: { // TOUCH UP

                if (Game.levelScript != null) {
                    Game.scriptTouchReleased = true;
                }

                // clear drag info
                dragDeltaX = -9999;
                dragDeltaY = -9999;

                lastTouchState = touchState;

                for (int i = 0; i < hotspotCount; i++, offset += 6) {

                    // The first active hotspot that contains the release point supplies the id.
                    // Later matches are ignored because releasedSlot is no longer negative.
                    if (releasedSlot < 0
                            && (hotspots[offset + 5] & 3) == 3
                            && (hotspots[offset + 5] & 2) != 0
                            && isInsideRect(
                                    pointerX, pointerY,
                                    hotspots[offset + 1],
                                    hotspots[offset + 2],
                                    hotspots[offset + 3],
                                    hotspots[offset + 4])) {

                        releasedSlot = hotspots[offset + 0];

                        if (releasedSlot == 991) {
                            bonusTriggered = false;
                        }

                        // release the held direction key
                        if (longPressEnabled) {
                            if ((Game.player.flags & 1) != 0) {
                                releaseKeyCode(52);
                            } else {
                                releaseKeyCode(54);
                            }

                            // reset all long-press state
                            Game.holdLeft = false;
                            Game.holdRight = false;
                            Game.holdActive = false;
                        }
                    }

                    // The hold timer is cleared and every selected flag is dropped on release,
                    // whether or not a hotspot was hit.
                    holdStartMillis = 0;

                    // always clear SELECTED flag
                    hotspots[offset + 5] &= ~4;
                }

                // Only a release that hit a hotspot drops the touch. A release elsewhere stays
                // visible to the rest of the frame.
                if (releasedSlot >= 0) {
                    reset();
                }
                break;
            }
        }
    }

    private void updateHotspotsAtCursor() {
        updateHotspots(cursorX, cursorY);
    }

    /**
     * Looks up the selected bit by id, so it works for any slot position after sorting.
     */
    private boolean isHotspotSelected(int id) {
        return hasHotspotFlag(id, 4);
    }

    /**
     * Exchange sort by id over at most 20 records. Whole 6-int records move through a scratch
     * array, and equal ids are not swapped. For example, ids 10000 then 991 become 991 then 10000.
     */
    private void sortHotspots() {
        int offset = 0;
        int[] swap = new int[6];
        for (int i = 0; i < hotspotCount - 1; i++, offset += 6) {
            int otherOffset = offset + 6;
            for (int j = i + 1; j < hotspotCount; j++, otherOffset += 6) {
                if (hotspots[offset + 0] > hotspots[otherOffset + 0]) {
                    System.arraycopy(hotspots, offset, swap, 0, 6);
                    System.arraycopy(hotspots, otherOffset, hotspots, offset, 6);
                    System.arraycopy(swap, 0, hotspots, otherOffset, 6);
                }
            }
        }
    }

    /**
     * Binary search over the first hotspotCount records, which must be sorted. It returns the slot
     * or -1. addHotspot() reuses the slot of an existing id, so each id appears at most once.
     */
    private int findHotspot(int id) {
        int low = 0, high = hotspotCount;
        while (low < high) {
            int middle = (low + high) >> 1;
            int middleId = hotspots[middle * 6 + 0];
            if (id > middleId) {
                low = middle + 1;
            } else if (id < middleId) {
                high = middle;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /**
     * An unknown id reads as having no flags.
     */
    private boolean hasHotspotFlag(int id, int flag) {
        int slot = findHotspot(id);
        if (slot < 0) {
            return false;
        }
        return (hotspots[slot * 6 + 5] & flag) != 0;
    }

    // ---------------------------------------------------
    // SCREEN LAYOUTS
    // ---------------------------------------------------
    public boolean compactTopButton = false;

    /**
     * Rows 4 and 6 become release-fired buttons side by side at the bottom, covering x 152 to 192
     * and 208 to 248. Only the right corner row is shown.
     */
    private void buildAboutScreen() {
        setButtonDefault(4, 152, 206, 40, 32);
        setButtonDefault(6, 208, 206, 40, 32);
        setVisibility(false, true);
    }

    private void refreshAboutScreen() {
        refreshTouch();
    }

    /**
     * Row 5 covers the whole screen, so a release anywhere not taken by a higher row sends its
     * key.
     */
    private void buildGameEndScreen() {
        setButtonDefault(5, 0, 0, 400, 240);
        setVisibility(false, false);
    }

    private void refreshGameEndScreen() {
        refreshTouch();
    }

    /**
     * The radial hotspot is added before the radial is set active. initRadial() sets radialActive
     * to false, so the order matters. compactTopButton makes updateButtonsLayout() use the small
     * top-left position for row 12.
     */
    private void buildGameLayout() {
        prepareRadial();
        setRadialActive(true);
        // Type 2 fires on the down, so on the game screen any touch not taken by a higher row
        // presses row 5's key at once.
        setButton(5, 0, 0, 400, 240, 2);
        compactTopButton = true;
        setVisibility(true, true);
    }

    /**
     * Chooses each frame which buttons the game screen offers, from the game's blocking state. It
     * then lets buttons take the touch first, then hotspots, then the radial pad. A button tap
     * calls reset(), so the hotspots and pad do not also act on that touch.
     */
    private void updateHud() {

        // CASE 1: NONE OF THE BLOCKING CONDITIONS ARE TRUE
        if (!Game.inputLocked
                && (Game.levelScript == null
                || (Game.levelScript != null
                && !Game.levelScript.isRunning()))
                && Game.pageMode < 32
                && Game.player.ready
                && Game.getCameraMode() == 7
                && Game.player.ultimateState == -1) {

            // In free play with control enabled and the pad on, rows 0 and 5 become hold buttons
            // (type 0) in the bottom right. If this inner test fails, both rows keep their
            // previous setup.
            if (Game.player != null
                    && Game.player.controlEnabled
                    && Game.getCameraMode() != 8
                    && radialActive) {

                setButton(0, 285, 180, 50, 60, 0);
                setButton(5, 326, 166, 65, 65, 0);
            }

        } // CASE 2: BLOCKING CONDITIONS MET
        else {
            // While the action icon is shown, row 5 is the same hold button, and row 0 is left as
            // it was.
            if (Hud.actionIconShown) {
                setButton(5, 326, 166, 65, 65, 0);
            } else {
                // A script waiting for a key gets a full-screen release button, but only after the
                // finger has lifted since the last key was sent.
                if (Game.levelScript != null
                        && Game.levelScript.waitsForKey()
                        && Game.scriptLocked) {

                    // The null check is always false here, because the outer condition already
                    // requires levelScript. Only scriptTouchReleased decides.
                    if (Game.levelScript == null || Game.scriptTouchReleased) {
                        setButtonDefault(5, 0, 0, 400, 240);
                    }

                } else {
                    // Row 5 is turned off. Row 0 is not changed in this branch.
                    deactivateButton(5);
                }
            }

        }

        refreshTouch();
        updateHotspotsAtCursor();

        // The pad reads the hotspot selection that updateHotspotsAtCursor() just set.
        updateRadial();
    }

    /**
     * With a page open, the regions are two choices at y 160, each 102 by 29, one at x -2 and one
     * at x 300. setHoverIndex() maps the first to pageChoice 1 and the second to 0. Otherwise the
     * menu list starts at (250, 44) with a step of 37, so four items sit at y 44, 81, 118 and 155.
     * All regions press key 53.
     */
    private void buildMainMenu() {
        if (Game.pageOpen) {
            Game.pageChoice = -1;
            addRegionGrid(2, -2, 160, 102, 29, 302, 0, 53);
        } else {
            Game.cursorIndex = -1;
            addRegionGrid(Game.mainMenuItems.length, 250, 44, 150, 30, 0, 37, 53);
            int frameWidth = Game.sprites[9].frameWidth(Game.sprites[9].frame(25, 0));
            int frameHeight = Game.sprites[9].frameHeight(Game.sprites[9].frame(25, 0));
            // The two icon regions come after the list. With n menu items they become cursorIndex
            // n and n + 1 through setHoverIndex().
            addRegion(0, 240 - frameHeight, frameWidth, frameHeight, 53);
            addRegion(frameWidth + 12, 240 - frameHeight, frameWidth, frameHeight, 53);
            // When PointerTracker.hasTopRegion() is true, one more region is added at the top
            // left, after the icons.
            if (PointerTracker.hasTopRegion()) {
                addRegion(0, 0, 100, 35, 53);
            }
        }
        setVisibility(false, false);
    }

    private void refreshMainMenu() {
        findRegionAtCursor();
    }

    /**
     * Same list layout as the main menu, one region per onOffItems entry. Only the right corner
     * row is shown.
     */
    private void buildSoundMenu() {
        addRegionGrid(Game.onOffItems.length, 250, 44, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    /**
     * Buttons are checked before regions. A tap on the corner row calls reset(), so the region
     * check then sees no input.
     */
    private void refreshSoundMenu() {
        refreshTouch();
        findRegionAtCursor();
    }

    private void buildPauseSoundMenu() {
        addRegionGrid(Game.onOffItems.length, 250, 44, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    private void refreshPauseSoundMenu() {
        refreshTouch();
        findRegionAtCursor();
    }

    /**
     * The region count is the number of difficulty items, or one fewer when hard is locked.
     */
    private void buildDifficultyMenu() {
        int itemCount = Game.difficultyItems.length;
        if (!Game.hardUnlocked) {
            // The last difficulty (hard, id 56) gets no region unless hardUnlocked is set.
            itemCount = Game.difficultyItems.length - 1;
        }
        addRegionGrid(itemCount, 250, 44, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    private void refreshDifficultyMenu() {
        refreshTouch();
        findRegionAtCursor();
    }

    private void buildVersionScreen() {
        setButtonDefault(4, 152, 206, 40, 32);
        setButtonDefault(6, 208, 206, 40, 32);
        setVisibility(false, true);
    }

    private void refreshVersionScreen() {
        refreshTouch();
    }

    private void buildPauseVersionScreen() {
        setButtonDefault(4, 152, 206, 40, 32);
        setButtonDefault(6, 208, 206, 40, 32);
        setVisibility(false, true);
    }

    private void refreshPauseVersionScreen() {
        refreshTouch();
    }

    /**
     * The pause list starts higher, at y 12. Neither corner row is shown.
     */
    private void buildPauseMenu() {
        if (Game.pageOpen) {
            Game.pageChoice = -1;
            addRegionGrid(2, -2, 160, 102, 29, 302, 0, 53);
        } else {
            Game.cursorIndex = -1;
            addRegionGrid(Game.pauseMenuItems.length, 250, 12, 150, 30, 0, 37, 53);
        }
        setVisibility(false, false);
    }

    private void refreshPauseMenu() {
        findRegionAtCursor();
    }

    /**
     * With a page open, this returns before setVisibility(), so the corner flags stay as they were
     * (false after a state change).
     */
    private void buildLanguageMenu() {
        if (Game.pageOpen) {
            Game.pageChoice = -1;
            addRegionGrid(2, -2, 160, 102, 29, 302, 0, 53);
            return;
        }

        Game.cursorIndex = -1;
        addRegionGrid(Game.languageItems.length, 250, 24, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    /**
     * With a page open and no page id, row 5 is added once as a full-screen release button. Its
     * release calls reset(), so the choice regions then only track hover. Both use key 53.
     */
    private void refreshLanguageMenu() {
        if (Game.pageOpen && Game.openPageId == -1) {
            if (!isButtonActive(5)) {
                setButtonDefault(5, 0, 0, 400, 240);
            }
        }
        refreshTouch();
        findRegionAtCursor();
    }

    private void buildLevelSelect() {
        // Map view gets one 32x32 region per world, centred on its node, but only for worlds whose
        // first value is below reachedLevelCount. Skipped worlds shift later region indices, and
        // setHoverIndex() uses those indices directly.
        if (Game.menuView == Game.groupView) {
            int groupIndex = 0;
            // i steps by 2 through the x, y pairs of LayoutData.SCREEN_POSITION, so group g uses
            // entries 2g and 2g + 1. Each region's top-left corner is the node position minus 16.
            for (int i = 0; i < (Game.levelGroups.length << 1); i += 2) {
                int x = LayoutData.SCREEN_POSITION[i] - 16;
                int y = LayoutData.SCREEN_POSITION[i + 1] - 16;
                if (Game.levelGroups[groupIndex][0] < Game.reachedLevelCount) {
                    addRegion(x, y, 32, 32, 53);
                }
                groupIndex++;
            }
        } else {
            // No level is selected until a region is hovered.
            Game.levelIndex = -1;
            int startY = 22;
            int frameWidth = Game.sprites[9].frameWidth(Game.sprites[9].frame(12, 0));
            int frameHeight = Game.sprites[9].frameHeight(Game.sprites[9].frame(12, 0));

            // fitCount is how many frame heights fit into 180. For example, frameHeight = 30 gives fitCount = 6.
            int fitCount = 180 / frameHeight;
            int extraGap = 0;
            int regionHeight = frameHeight;
            // When the whole group fits, spacing and region height both grow by extraGap. For
            // example, frameHeight 30 gives fitCount 6, and a group of 4 levels gives extraGap 6 *
            // 5 = 30. The rows are then at y 22, 82, 142 and 202, each 60 tall.
            if (Game.levelGroups[Game.selectedGroup].length <= fitCount) {
                extraGap = fitCount * (Game.levelGroups[Game.selectedGroup].length + 1);
                regionHeight = frameHeight + extraGap;
            }

            int x = 75;
            for (int i = 0; i < Game.levelGroups[Game.selectedGroup].length; i++) {
                int y = startY + (frameHeight + extraGap) * i;
                // Regions are added in list order for reached levels only. setHoverIndex() adds
                // the group's first level to the region index.
                if (Game.levelGroups[Game.selectedGroup][i] < Game.reachedLevelCount) {
                    addRegion(x, y, frameWidth, regionHeight, 53);
                }
            }
        }
        setVisibility(false, true);
    }

    private void refreshLevelSelect() {
        refreshTouch();
        findRegionAtCursor();
    }

    /**
     * Same behaviour as the language menu: a page open gives the two choice regions and leaves the
     * corner flags as they are. Otherwise the list starts at y 24.
     */
    private void buildOptionsMenu() {
        if (Game.pageOpen) {
            Game.pageChoice = -1;
            addRegionGrid(2, -2, 160, 102, 29, 302, 0, 53);
            return;
        }
        Game.cursorIndex = -1;
        addRegionGrid(Game.optionsMenuItems.length, 250, 24, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    /**
     * Uses the same full-screen row 5 rule as refreshLanguageMenu().
     */
    private void refreshOptionsMenu() {
        if (Game.pageOpen && Game.openPageId == -1) {
            if (!isButtonActive(5)) {
                setButtonDefault(5, 0, 0, 400, 240);
            }
        }
        refreshTouch();
        findRegionAtCursor();
    }

    /**
     * Never checks pageOpen. The list always starts at y 44.
     */
    private void buildPauseOptionsMenu() {
        Game.cursorIndex = -1;
        addRegionGrid(Game.optionsMenuItems.length, 250, 44, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    private void refreshPauseOptionsMenu() {
        refreshTouch();
        findRegionAtCursor();
    }

    /**
     * Shows both corner rows. Clearing compactTopButton puts row 12 at the bottom-left position.
     */
    private void buildResultScreen() {
        compactTopButton = false;
        setVisibility(true, true);
    }

    private void refreshResultScreen() {
        refreshTouch();
    }

    /**
     * Same layout as the result screen.
     */
    private void buildRetryScreen() {
        compactTopButton = false;
        setVisibility(true, true);
    }

    private void refreshRetryScreen() {
        refreshTouch();
    }

    /**
     * Uses the same list geometry as the sound menu.
     */
    private void buildExitMenu() {
        addRegionGrid(Game.onOffItems.length, 250, 44, 150, 30, 0, 37, 53);
        setVisibility(false, true);
    }

    private void refreshExitMenu() {
        refreshTouch();
        findRegionAtCursor();
    }

    /**
     * A page open gives the two choice regions. Otherwise one full-screen release button sends row
     * 5's key.
     */
    private void buildTitleScreen() {
        if (Game.pageOpen) {
            Game.pageChoice = -1;
            addRegionGrid(2, -2, 160, 102, 29, 302, 0, 53);
        } else {
            setButtonDefault(5, 0, 0, 400, 240);
        }
        setVisibility(false, false);
    }

    /**
     * Must match the build step: regions when a page is open, buttons otherwise.
     */
    private void refreshTitleScreen() {
        if (Game.pageOpen) {
            findRegionAtCursor();
        } else {
            refreshTouch();
        }
    }

    /**
     * Same full-screen release button as the title screen without a page.
     */
    private void buildLoadingScreen() {
        setButtonDefault(5, 0, 0, 400, 240);
        setVisibility(false, false);
    }

    private void refreshLoadingScreen() {
        refreshTouch();
    }

    // ---------------------------------------------------
    // BUTTON LAYOUT UPDATE
    // ---------------------------------------------------
    public boolean showLeftKey = false;
    public boolean showRightKey = false;
    /**
     * Places or removes the two corner buttons from showLeftKey and showRightKey. It must run after the
     * build step that sets those flags.
     */
    private void updateButtonsLayout() {
        // Normal layout puts row 12 at the bottom left (0, 208, 80, 32). Compact layout puts it at
        // (0, 33, 40, 30).
        if (!compactTopButton) {
            if (showLeftKey) {
                setButtonDefault(12, 0, 208, 80, 32);
            } else {
                deactivateButton(12);
            }
        } else {
            if (showLeftKey) {
                setButtonDefault(12, 0, 33, 40, 30);
            } else {
                deactivateButton(12);
                // compactTopButton is cleared only when the left key's button is hidden, so the
                // small position stays in effect until then.
                compactTopButton = false;
            }
        }
        if (showRightKey) {
            // On the game screen, row 13 is neither placed nor deactivated here.
            if (Game.currentState != Game.SCREEN_GAME) {
                setButtonDefault(13, 320, 208, 80, 32);
            }
        } else {
            deactivateButton(13);
        }
    }

    // ---------------------------------------------------
    // VISIBILITY CONTROL
    // ---------------------------------------------------
    private void setVisibility(boolean top, boolean bottom) {
        // This only records the flags. updateButtonsLayout() turns them into rows 12 and 13.
        showLeftKey = top;
        showRightKey = bottom;
    }
    /**
     * 0 makes updateRadial() hold the key of the sector under the finger. Any other value makes
     * releaseRadial() fire one tap instead.
     */
    public static int sectorMode = -1;
    /**
     * Key code of the sector under the finger, -1 for none, or -9999 in the dead zone.
     */
    public static int hoveredSector = -1;
    /**
     * Key code the pad is currently holding down in mode 0, or -1.
     */
    public static int activeSector = -1;
    /**
     * Static, and set through setRadialActive(). initRadial() lowers it, and buildGameLayout()
     * raises it.
     */
    public static boolean radialActive = false;
    /** Raised by Effect.reset() when a dialogue box starts or ends, lowered by Effect.clearButtons(). */
    public static boolean mIsActorCanDrawRadial = false;
    /**
     * When set, computeSector() uses two bins per quadrant instead of three.
     */
    public static boolean coarseMode = false;

    /**
     * Every edge is excluded. A rectangle at x 0 with width 40 accepts x from 1 to 39.
     */
    private static boolean isInsideRect(int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
        return (x > rectX && y > rectY && x < rectX + rectWidth && y < rectY + rectHeight);
    }

    /**
     * Four quadrants of three key codes each. computeSector() indexes them with quadrant offset 0,
     * 3, 6 or 9 plus bin 0, 1 or 2. Neighbouring quadrants share their boundary entries, so the 12
     * entries hold 8 distinct keys.
     */
    public static final int[] angleBins = {
        54, 57, 56,
        56, 55, 52,
        52, 49, 50,
        50, 51, 54
    };

    /**
     * Sets up the pad in hold mode.
     */
    private void prepareRadial() {
        initRadial(0);
    }

    /**
     * Hotspot 10000 spans x -28 to 182 and y 65 to 275, with its centre at (77, 170), the same
     * point computeSector() uses. radialActive is lowered here, so callers must raise it
     * afterwards.
     */
    private void initRadial(int mode) {
        radialActive = false;
        hoveredSector = -1;
        activeSector = -1;
        sectorMode = mode;
        coarseMode = false;

        addHotspot(10000, -28, 65, 210, 210);

        Game.radialAnim = 0;
        Game.buttons.play(0, 1);
    }

    /**
     * A lifted finger lets go of the pad's keys first, whatever the radial's state. Otherwise
     * nothing happens while a running, locked level script (scriptLocked) or a message is present.
     * In mode 0, it keeps the key for the sector under the finger pressed, and releases it when the
     * finger moves to another sector or the hotspot is no longer selected.
     */
    private void updateRadial() {
        // Without a finger on the pad, both the hovered and held keys are released, and the
        // animation is set to the matching released frame.
        if (!isHotspotSelected(10000)) {
            if (hoveredSector >= 0) {
                releaseKeyCode(hoveredSector);
                Game.radialAnim = keyToReleasedAnim(hoveredSector);
            }

            if (activeSector >= 0) {
                releaseKeyCode(activeSector);
                Game.radialAnim = keyToReleasedAnim(activeSector);
            }

            hoveredSector = -1;
            activeSector = -1;
        }
        if (Game.levelScript != null
                && Game.levelScript.isRunning()
                && Game.scriptLocked) {
            return;
        }

        if (Game.message != null) {
            return;
        }

        if (!radialActive) {
            return;
        }
        if (radialActive && sectorMode == 0) {

            if (isHotspotSelected(10000)) {

                // Inside the dead zone this is -9999, so neither of the press branches below runs.
                hoveredSector = computeSector();
                longPressEnabled = false;

                // On a move from one sector to another, the old key is released and the new one
                // pressed. For example, 54 to 57 releases 54 (animation 10) and presses 57
                // (animation 15).
                if (activeSector != hoveredSector) {

                    if (activeSector >= 0) {
                        releaseKeyCode(activeSector);
                        Game.radialAnim = keyToReleasedAnim(activeSector);
                        // In the dead zone no sector is held, so a return to the last one
                        // presses it again.
                        if (hoveredSector < 0)
                            activeSector = -1;
                    }

                    if (activeSector == -1) {

                        if (hoveredSector >= 0) {
                            activeSector = hoveredSector;
                            pressKeyCode(hoveredSector);
                            Game.radialAnim = keyToPressedAnim(hoveredSector);
                        }

                    } else if (hoveredSector >= 0) {
                        activeSector = hoveredSector;
                        pressKeyCode(hoveredSector);
                        Game.radialAnim = keyToPressedAnim(hoveredSector);
                    }
                }

            }
        }
    }

    /**
     * In a non-zero mode, the sector under the last touch is pressed as a tap and released by the
     * next update(). In mode 0 it only clears hoveredSector.
     */
    private void releaseRadial() {
        if (!radialActive) {
            return;
        }

        if (radialActive && sectorMode != 0) {

            hoveredSector = computeSector();

            if (hoveredSector >= 0) {
                pressKeyCode(hoveredSector);
                markKeyPending(hoveredSector);
            }
        }

        hoveredSector = -1;
    }
    /**
     * Static so that the static pad fields and this flag change together.
     */
    private static void setRadialActive(boolean active) {
        radialActive = active;
    }

    /**
     * Maps the last touch to a key from angleBins around the centre (77, 170). Each quadrant is
     * rotated into the first quadrant before the angle test. The test compares (dx/dy)^2, scaled
     * by 256, against thresholds. For example, touch (107, 200) gives dx = dy = 30, slope 256, slopeSquared
     * 256, which selects the middle entry, 57. Touches within 13 on both axes return -9999.
     */
    public final int computeSector() {

        // dx is measured on touchY and dy on touchX from the centre (77, 170). For a touch inside
        // hotspot 10000, both offsets stay within 105.
        int dx = touchY - 170;
        int dy = touchX - 77;

        int sectorOffset = 0;

        // Each case rotates the offsets into the first quadrant and records the quadrant offset.
        // For example, touch (47, 200) gives dy = -30 and dx = 30, which becomes offset 3 with dx
        // = 30 and dy = 30, and so slopeSquared 256 and angleBins[4] = 55.
        if (dy < 0 && dx < 0) {
            sectorOffset = 6;
            dy = -dy;
            dx = -dx;
        } else if (dy < 0) {
            sectorOffset = 3;
            int swap = dx;
            dx = -dy;
            dy = swap;
        } else if (dx < 0) {
            sectorOffset = 9;
            int swap = dy;
            dy = -dx;
            dx = swap;
        }

        // The dead zone is tested after rotation, so it is the square of both offsets under 13.
        // Callers test for values of 0 or more, which excludes -9999.
        if (dy < 13 && dx < 13) {
            return -9999;
        }

        // After rotation, dy is 0 only with dx of 13 or more, which always maps to the quadrant's
        // last bin.
        if (dy != 0) {
            // slope is 256 * dx / dy, and slopeSquared is about 256 * (dx / dy)^2. With both
            // offsets within 105, slope is at most 26880, so slope * slope stays within int range.
            // For example, dx = 10 and dy = 40 give slope 64 and slopeSquared 16, which is the
            // first bin. dx = 40 and dy = 10 give 4096, which is the last bin.
            int slope = (dx << 8) / dy;
            int slopeSquared = (slope * slope) >> 8;
            if (!coarseMode) {
                if (slopeSquared <= 46) {
                    return angleBins[sectorOffset];
                }
                if (slopeSquared <= 1424) {
                    return angleBins[sectorOffset + 1];
                }
                return angleBins[sectorOffset + 2];
            }

            // coarse mode
            if (slopeSquared <= 735) {
                return angleBins[sectorOffset];
            }
            return angleBins[sectorOffset + 2];

        } else {
            return angleBins[sectorOffset + 2];
        }
    }

    /**
     * Maps the hovered sector's key to frames 2 to 9. Any other value, including -1 and -9999,
     * gives frame 0.
     */
    public static final int sectorFrame() {
        switch (hoveredSector) {
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;

            default:
                return 0;
        }
    }

    /**
     * Pressed animations are the odd numbers 1 to 15, one for each pad key. The matching released
     * value in keyToReleasedAnim() is always one higher. Any other key gives 0.
     */
    private static int keyToPressedAnim(int keyCode) {
        switch (keyCode) {
            case 49:
                return 1;
            case 50:
                return 3;
            case 51:
                return 5;
            case 52:
                return 7;
            case 54:
                return 9;
            case 55:
                return 11;
            case 56:
                return 13;
            case 57:
                return 15;
        }
        return 0;
    }

    private static int keyToReleasedAnim(int keyCode) {
        switch (keyCode) {
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 6;
            case 52:
                return 8;
            case 54:
                return 10;
            case 55:
                return 12;
            case 56:
                return 14;
            case 57:
                return 16;
        }
        return 0;
    }

    /**
     * Returns a new two-element array {first, second}. The touch handlers call it with (screenY, 240 -
     * screenX).
     */
    private static final int[] pair(int first, int second) {
        int[] values = {first, second};
        return values;
    }

    /**
     * The screen state read here drives both the snapshot in stateChanged() and the cases in
     * update().
     */
    private static final int currentScreen() {
        return Game.currentState;
    }

    /**
     * On screen 7 the level-select view (menuView) is part of the snapshot, so switching views
     * rebuilds the regions.
     */
    private final int currentSelection() {
        if (currentScreen() == 0x07) {
            return Game.menuView;
        } else if (Game.pageOpen) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Always -1, so the third snapshot value never causes a change after the first update().
     */
    private static final int noSelection() {
        return -1;
    }

    /**
     * Sending any key lowers scriptTouchReleased, so updateHotspots() has to raise it again after
     * the next release.
     */
    private static void pressKeyCode(int keyCode) {
        gameMain.pressKey(keyCode, false);
        if (Game.scriptTouchReleased) {
            Game.scriptTouchReleased = false;
        }
    }

    /**
     * Called on every state change, so no key stays held across screens.
     */
    private static void releaseAllKeys() {
        Game.clearKeys();
    }

    private static void releaseKeyCode(int keyCode) {
        gameMain.releaseKey(keyCode, false);
        if (Game.scriptTouchReleased) {
            Game.scriptTouchReleased = false;
        }
    }

    /**
     * Maps a region index to the screen's selection. On choice pages (screen 3, or a page open on
     * 6, 8 or 12), index 0 selects 1 and any other index selects 0. In the level-select list view,
     * the index is offset by the selected group's first level.
     */
    private void setHoverIndex(int regionIndex) {
        switch (currentScreen()) {
            case 3:
                Game.pageChoice = (identity(regionIndex) == 0 ? 1 : 0);
                return;
            case 6:
            case 8:
            case 12:
                if (Game.pageOpen) {
                    Game.pageChoice = (identity(regionIndex) == 0 ? 1 : 0);
                } else {
                    Game.cursorIndex = identity(regionIndex);
                }
                return;
            case 7:
                if (Game.menuView == Game.groupView) {
                    Game.selectedGroup = identity(regionIndex);
                } else {
                    // In list view the region index is offset by the group's first level. For
                    // example, first level 10 and region 2 give levelIndex 12.
                    Game.levelIndex = identity(regionIndex) + Game.levelGroups[Game.selectedGroup][0];
                }
                return;
            default:
                Game.cursorIndex = identity(regionIndex);
                return;
        }
    }

    /**
     * Reverses setHoverIndex() for the same screen. On screen 7 only levelIndex is cleared, so
     * selectedGroup keeps its value.
     */
    private void clearHover() {
        switch (currentScreen()) {
            case 3:
                Game.pageChoice = -1;
                return;
            case 6:
            case 8:
            case 12:
                if (Game.pageOpen) {
                    Game.pageChoice = -1;
                } else {
                    Game.cursorIndex = -1;
                }
                return;
            case 7:
                Game.levelIndex = -1;
                return;
            default:
                Game.cursorIndex = -1;
                return;
        }
    }

    private static final int identity(int index) {
        return index;
    }

    /**
     * Unlike isInsideRect(), both edges count. The rectangle {110, 0, 40, 40} accepts x from 110
     * to 150.
     */
    private static boolean isInsideRow(int rects[][], int row, int x, int y) {
        return (x >= rects[row][0])
                && (x <= (rects[row][0] + rects[row][2]))
                && (y >= rects[row][1])
                && (y <= (rects[row][1] + rects[row][3]));
    }

    // ---------------------------------------------------
    // CHEAT INPUT
    // ---------------------------------------------------
    public static boolean cheatEnabled = false;
    /**
     * Toggled by code 13333 in runCheat().
     */
    public static boolean numberKeysEnabled = false;
    /**
     * Holds the digits tapped so far. pushCheatDigit() keeps only the last four before appending a
     * new one.
     */
    public static int cheatBuffer = 0;
    /**
     * Set to 10000 by resetCheat(). The buffer is reduced modulo it, and codes are padded up to at
     * least it.
     */
    public static int cheatModulus = 1;
    /**
     * Five digit targets on the top and bottom edges. The target at index i enters digit i + 1.
     */
    public static final int[][] cheatDigitRects = {
        {110, 0, 40, 40},
        {210, 0, 40, 40},
        {360, 0, 40, 40},
        {210, 200, 40, 40},
        {360, 200, 40, 40}
    };

    /**
     * Four shortcut targets for cheats 1 to 4 on the game screen.
     */
    public static final int[][] cheatShortcutRects = {
        {0, 0, 40, 40},
        {40, 0, 40, 40},
        {80, 0, 40, 40},
        {360, 40, 40, 40}
    };

    /**
     * On screens 6 and 12, a down event in one of the cheatDigitRects appends its index plus 1 as a
     * digit. On screen 17, one of the cheatShortcutRects runs cheats 1 to 4 directly.
     */
    private void handleCheatTap(int x, int y) {
        if ((currentScreen() == 6 || currentScreen() == 12) && touchState == 2) {
            for (int i = 0; i < cheatDigitRects.length; i++) {
                if (isInsideRow(cheatDigitRects, i, x, y)) {
                    pushCheatDigit((i + 1));
                    break;
                }
            }
        }
        if (currentScreen() == 17 && touchState == 2) {
            for (int i = 0; i < cheatShortcutRects.length; i++) {
                if (isInsideRow(cheatShortcutRects, i, x, y)) {
                    runCheat((i + 1));
                    return;
                }
            }
        }
    }

    /**
     * Code 12345 toggles cheatEnabled in any state. Every other code works only while it is
     * enabled, and an unknown code does nothing. Each cheat that runs clears the digit buffer and
     * shows a message for 30 ticks.
     */
    private static void runCheat(int cheatCode) {
        System.out.println("555555555555555555555555555555555");
        if (cheatCode == 12345) {
            System.out.println("44444444444444444444");

            cheatEnabled = !cheatEnabled;
            cheatBuffer = 0;

            Game.cheatMessage = "open cheat";
            Game.cheatMessageTimer = 30;
            return;
        }
        if (!cheatEnabled) {
            return;
        } else {
            System.out.println("333333333333333333333333333");
            switch (cheatCode) {
                case 1: {
                    Game.applyCheat(5);
                    cheatBuffer = 0;
                    Game.cheatMessage = "unlock all levels";
                    Game.cheatMessageTimer = 30;
                    break;
                }

                case 2: {
                    Game.applyCheat(6);
                    cheatBuffer = 0;
                    Game.cheatMessage = "win level";
                    Game.cheatMessageTimer = 30;
                    break;
                }

                case 3: {
                    Game.applyCheat(7);
                    cheatBuffer = 0;
                    Game.cheatMessage = "lose level";
                    Game.cheatMessageTimer = 30;
                    break;
                }

                case 4: {
                    Game.applyCheat(0);
                    cheatBuffer = 0;
                    Game.cheatMessage = "fast move";
                    Game.cheatMessageTimer = 30;
                    break;
                }

                case 13333: {
                    numberKeysEnabled = !numberKeysEnabled;
                    cheatBuffer = 0;
                    if (numberKeysEnabled) {
                        Game.cheatMessage = "activate number key";
                    } else {
                        Game.cheatMessage = "deactivate number key";
                    }
                    Game.cheatMessageTimer = 30;
                    break;
                }

                case 15555: {
                    Game.applyCheat(4);
                    cheatBuffer = 0;
                    Game.cheatMessage = "god mode";
                    Game.cheatMessageTimer = 30;
                    break;
                }
            }
        }
    }

    /**
     * Keeps the last four digits, appends the new one, then multiplies by 10 until the code is at
     * least 10000. For example, taps 1, 2, 3, 4, 5 give 12345, and a further 3 gives 2345 then
     * 23453. A lone first tap of 1 gives code 10000, which matches no cheat, so digits cannot
     * reach codes 1 to 4.
     */
    private void pushCheatDigit(int digit) {
        cheatBuffer %= cheatModulus;
        cheatBuffer = (cheatBuffer * 10) + digit;
        int code = cheatBuffer;
        while (code < cheatModulus) {
            code *= 10;
        }
        runCheat(code);
    }

    /**
     * cheatModulus ends as 10^4 = 10000.
     */
    private static void resetCheat() {
        cheatEnabled = false;
        cheatBuffer = 0;
        cheatModulus = 1;
        for (int i = 1; i < 5; i++) {
            cheatModulus *= 10;
        }
    }
}
