/*
 * Runs a set of menu and info screens plus the in-game loop, one handler per screen, each called
 * with a phase code: 0 sets the screen up, 1 reads keys, 2 paints, and 3 to 5 store or reset
 * cursor and flag state. Handlers share static fields. Input picks an entry by masking
 * collectedItems[cursorIndex] and writes the nextState/nextScreen pair or calls requestState, and
 * processPendingAction(true) ends each input phase. Painting rebuilds the static layer into an
 * offscreen image or Animation buffer 0 only while dirty, then copies it every frame and draws the
 * live items over it. Pages opened with openPage report back through exitRequested, fadeTarget and
 * cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends MathUtil, so the unqualified helpers called here (setItems, isPressed, playSfx and
 * others) are its members; nearly all state is static and shared by every handler.
 */
public final class Game extends MathUtil
{
    static Hud player;
    static Actor actor;
    public static Actor selectedUnit;
    public static Effect dialog;
    public static Actor target;
    public static boolean isSoundOn;
    public static int frameCounter;
    public static int levelTimer;
    public static int currentState;
    public static int focusIndex2;
    public static int animFrame2;
    public static int    menuMode;

    public static int nextScreen;
    public static int    inputDelay;
    public static int    fadeLevel3;
    public static boolean    canStart;

    /**
     * Per-screen slots written in phase 3: the settings handler keeps its cursor in slot 3 and the
     * options handler in slot 2; the exit menu and the loading screen zero slot 0.
     */
    public static int[] cellOffsets = new int[9];
    /**
     * Current menu entries indexed by cursorIndex; handlers compare each masked entry with text
     * ids such as 80 or 103 to choose an action.
     */
    public static int[] collectedItems = new int[20];

    /**
     * Row under the cursor in collectedItems; some actions set it to -1, and the confirm screen
     * seeds it from the saved toggle.
     */
    public static int cursorIndex;

    public static int      coins;

    /**
     * Passed to setSelectionRow by every list screen, so the list layout is cellSize = 60 + 20 *
     * flags.
     */
    public static int      flags;

    /**
     * Paired with nextScreen: input code writes both (4 with a screen number, or 2 when a page
     * opens) and leaves them for processPendingAction.
     */
    public static int      nextState;

    /**
     * Chooses the toggle the confirm screen edits: 1 for isRecording (title text 29), 3 for
     * isTutorialShown (title text 30); set by the options screen before it moves to screen 14.
     */
    public static int      bonus2;

    /**
     * Screen the exit menu returns to on the back key; the settings handler sets 12 before going
     * to screen 22, and the value 12 also makes the exit menu paint through buffer 0 instead of
     * the offscreen image.
     */
    public static int      combo2;

    /**
     * Settings entries used when gameTitle is set; 314 opens gameTitle as a URL, and
     * guestMenuItems is the same list without it.
     */
    public static final int[] mainMenuItems = {
            314, 103, 104, 75, 67, 80
    };

    public static final int[] guestMenuItems = {
            103, 104, 75, 67, 80
    };

    /**
     * Entries of the confirm screen, matched as 34 (turn on) and 35 (turn off).
     */
    public static final int[] confirmItems = {
            34, 35
    };

    /**
     * Exit menu entries: 297 may launch statusText, 80 ends the game.
     */
    public static final int[] exitMenuItems = {
        297, 80
    };

    public static int[] actionKeys2;

    /**
     * When set, paint phases draw the option row through drawOptionRow instead of the item list;
     * the credits screen sets it as it opens page 28.
     */
    public static boolean dimmed;

    /**
     * Set once a page opened by openPage has closed; the next input phase clears it and acts on
     * fadeTarget (the page id) and cursor instead of reading keys.
     */
    public static boolean exitRequested;

    public static int     fadeTarget;

    /**
     * Choice on the open page: -1 none, 1 maps to focus 0 (left, x 0) and any other value to focus
     * 1 (right, x 400) when drawOptionRow is called.
     */
    public static int     cursor;

    /**
     * Row mode for the option page; setRowMode turns it into cellSize = 24 + cursorY, which paint
     * code compares so it does not repeat the call.
     */
    public static int      cursorY;
    static boolean isFirstFrame;
    /**
     * With cameraX, makes the settings and options paint phases show one all-black frame when
     * reached with levelTimer 17 from state 12; both are reset on the following frame.
     */
    static boolean isShopState;

    static int     cameraX;

    static boolean           exitFrames;

    public static int        cheatIndexB;
    static boolean           isMirrored;
    /**
     * URL the exit menu launches for entry 297; while it is null that entry does nothing.
     */
    private String           statusText;

    public static int        hitCount;

    public static boolean    inSubmenu;

    public static int        hoverIndex;
    public static int        clickedIndex;
    /**
     * Decides entry 80 in settings: true goes straight to screen 22, false first opens
     * confirmation page 39.
     */
    private boolean          focusLost;

    public static boolean     isSelected;

    public static int  mapWidth;

    public static int mapHeight;

    public static int maxWave;

    public static int[][] levelLayout;

    /**
     * Layout size set by the row setters: 60 + 20 * index for lists, 24 + mode for option rows, 60
     * after resetSelection.
     */
    public static int       cellSize;

    public static int     gridCols;

    /**
     * Mode checked by drawOptionRow: only 2, 3 or 4 draw, and a draw leaves it at 4; setRowMode
     * sets 2, while setSelectionRow and resetSelection set 0, which makes drawOptionRow do
     * nothing.
     */
    public static int     gridRows;

    /**
     * Row of hitBoxes drawn as the idle frames of the option row.
     */
    public static int  lastPage;

    /**
     * Row of hitBoxes that holds the highlight frames, indexed by focus 0 or 1.
     */
    public static int    score;

    /**
     * Frame ids into sprites[9], one row per page; element 0 is drawn at the left edge (x 0) and
     * the others at x 400, all at y 160.
     */
    public static int[][]    hitBoxes;
    /**
     * When false, the next confirm in runConfirmScreen skips sound 15 and sets it back to true;
     * both answers for bonus2 1 clear it.
     */
    boolean                   autoSelect = true;

    static int                combo;

    static int                comboTimer;

    /**
     * Offscreen image built by createOffscreenBuffer; with screenGraphics it caches the static
     * layer of the about, credits and exit menu screens.
     */
    static Image              spriteSheet;

    static Graphics           screenGraphics;

    /**
     * Holds the real MathUtil.graphics while drawing is redirected; both begin/end pairs use it,
     * so a begin must reach its end before the other pair starts, or the real context is lost.
     */
    static Graphics           backGraphics;

    static int                maxPageIndex;

    public static String      gameTitle;

    public static boolean     isGameStarted;

    public static Sprite[]    sprites;

    /**
     * Created on first use for the touch highlight in drawOptionRow, and advanced by frameTime on
     * every call in modes 2 to 4.
     */
    public static Animation   cursorWidget;

    public static String      versionText;

    /**
     * Result of wrapText for versionText; element 0 sets the page count (maxWave) and the scroll
     * limit of the about screen.
     */
    public static short[]     textWidths;

    /**
     * Gates the whole paint phase unless MathUtil.wasInterrupted is set; dirty additionally
     * rebuilds the cached layer before it is copied.
     */
    public static boolean     needsRedraw;

    public static boolean     dirty;

    public static int      levelIndex;

    public static int         bestScore;

    public static int[]       frameDelays;

    private static byte[]     packedData;

    public static int  cameraOffsetY;

    public static int     animFrame;

    public static int      drawFlags;

    static int                bulletSpeed;

    static int                animationStep;

    static int                ageTicks;

    static int                accelX;

    static int                accelY;

    static int               cameraAdjustY;
    public static int pulseTimer;
    public static int animTick;

    static int                cooldown3;
    static int                focusIndex;
    public static int         menuAnimStep;
    /**
     * While set, the loading screen stops adding to levelStats[0]; resetGame closes it and drops
     * the reference.
     */
    public static Order      popup;

    public static boolean     backgroundDirty;

    /**
     * Slot 0 gathers play time in frameTime / 100 steps; slot 2 counts resets that keep the logs.
     */
    static int[]              levelStats;
    public static Animation   gameSettings;

    public static int levelZone;

    public static int         bgOffset;

    public static int    currentTrack;

    public static boolean     isRecording;

    public static boolean     isTutorialShown;

    public static GameController achievements;

    public static boolean     flashing;

    public static boolean     adsLoaded;

    public static int   animIndex;

    public static boolean     closeRequested;

    public static int        bonusCount;

    public static int      clipY;

    /**
     * Exit menu handler with entries 297 and 80: phase 0 fills the list, 1 reads keys, 2 paints, 3
     * zeroes cellOffsets[0].
     */
    private void runMainMenu(int state) throws Exception
    {
        if(state == 0)
        {
            setItems(-1, exitMenuItems, 5);
            setSelection(2, 0, false);
            needsRedraw = true;
            // List layout from flags: cellSize = 60 + 20 * flags, gridRows 0.
            setSelectionRow(flags);
            cursorIndex = -1;
            dirty = true;
        }
        if(state == 3)
        {
            cellOffsets[0] = 0;
        }
        if(state == 1)
        {
            navigateItems();

            // Key mask 3332 only plays the move sound; navigateItems has already run.
            if(isPressed(3332))
            {
                playSfx(16);
            }

            if(isPressed(49184))
            {
                // the low 28 bits of a menu entry hold its text id
                if((collectedItems[cursorIndex] & 0xfffffff) == 80)
                {
                    // Player state is reset before exitGame is called.
                    resetPlayer();
                    MathUtil.exitGame();
                }
                else if((collectedItems[cursorIndex] & 0xfffffff) == 297)
                {
                    if(statusText != null)
                    {
                        // Save slot 0 is written before launchUrl; afterwards the player is reset
                        // and the cursor cleared.
                        isMirrored = true;
                        writeSaveData(0);
                        MathUtil.launchUrl(statusText);
                        resetPlayer();
                        cursorIndex = -1;
                    }
                }
            }
            else if(isPressed(65536))
            {
                playSfx(14);
                // Back key: leaves through nextState 4 to whichever screen combo2 names.
                nextState = 4;
                nextScreen = combo2;
            }

            processPendingAction(true);
        }
        if(state == 2)
        {
            // With combo2 12 the static layer goes into Animation buffer 0 over a gradient,
            // instead of the offscreen image with drawMenuFrame; the title text 80 and the item
            // list are the same.
            if(combo2 == 12)
            {
                // Nothing is painted unless a redraw was requested or the app was interrupted;
                // dirty alone does not force a paint.
                if(!needsRedraw && !MathUtil.wasInterrupted)
                {
                    return;
                }

                if(dirty)
                {
                    beginMenuBackDraw();


                    MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);

                    sprites[5].drawString(MathUtil.graphics, MathUtil.getText(80), 200, 15, 3);

                    drawItemList(395, 57, true, true);
                    endMenuBackDraw();
                    dirty = false;
                }

                // Each painted frame copies the cached layer, then drawItems with false draws over
                // it.
                drawMenuBackground();

                drawItems(395, 57, false);

                return;
            }

            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(dirty)
            {

                beginOffscreenDraw();
                drawMenuFrame();
                sprites[5].drawString(MathUtil.graphics, MathUtil.getText(80), 200, 15, 3);

                drawItemList(395, 57, true, true);
                endOffscreenDraw();
                dirty = false;
            }

            flushOffscreen();

            new StringBuffer().append("s_menuSelection=").append(cursorIndex);


            drawItems(395, 57, false);

            return;
        }
    }

    /**
     * Clears the units, the order popup and messages. If clearLogs is false and hasSaveData is
     * true, it reloads saved data; otherwise it rebuilds a fresh level from packedData. clearLogs
     * also chooses between clearing play times and counting one more reset in levelStats[2].
     */
    private static void resetGame(boolean clearLogs)
    {
        flushClears();
        animTick = 0;
        clearUnits();
        resetGame2(false);
        // The popup is closed before the reference is dropped, so no popup is left open after a
        // reset.
        if(popup != null)
        {
            popup.close();
        }
        popup = null;
        // Example: accepting page 41 in settings passes true, so saved data is ignored and play
        // times are cleared.
        if(!clearLogs && hasSaveData())
        {
            loadLevel();
            player.updateMoving();
        }
        else
        {
            // Fresh start: waypoint slots 0 to 49 are emptied before records are parsed.
            for(int i = 0; i < 50; i++)
            {
                Actor.waypoints[i] = null;
                Actor.waypointCount = 0;
            }

            allocSaveBuffer();
            // packedData is parsed after allocSaveBuffer, and sortUnitsById(0) then orders the new
            // units.
            parseRecords(packedData);
            sortUnitsById(0);
            // HUD bounds restart at 0,0 with the size from frameDelays[2] and [3], only when a
            // player exists.
            if(player != null)
            {
                Hud.savedBounds[0] = 0;
                Hud.savedBounds[1] = 0;
                Hud.savedBounds[2] = frameDelays[2];
                Hud.savedBounds[3] = frameDelays[3];
                setScreenState(0);
            }
        }
        if(clearLogs)
        {
            clearPlayTimes();
        }
        else
        {
            levelStats[2]++;
        }
        clearMessage();
    }

    /**
     * Hands the URL to the MIDlet's platformRequest; any exception is swallowed, so a failed
     * request leaves the screen as it was.
     */
    private static void openUrl(String url)
    {
        try
        {
            ((MIDlet) GloftSAN2.instance).platformRequest(url);
        }
        catch(Exception exception1)
        {
        }
    }

    /**
     * Settings list handler: phase 0 builds the list, 1 handles keys or the answer of a page, 2
     * paints, 3 stores the cursor and releases dialogs, 4 resets cursor.
     */
    private void runSettingsMenu(int state) throws Exception
    {
        if(state == 0)
        {
            // Without gameTitle the link entry 314 is left out.
            if(gameTitle == null)
            {
                setItems(3, guestMenuItems, guestMenuItems.length);
            }
            else
            {
                setItems(3, mainMenuItems, mainMenuItems.length);
            }
            needsRedraw = true;
            isSelected = false;

            // Arriving with levelTimer 17 puts both cursorIndex and coins back to 0.
            if(levelTimer == 17)
            {
                cursorIndex = coins = 0;
            }
            setSelectionRow(flags);
            // The player reset is skipped only when arriving with levelTimer 14.
            if(levelTimer != 14)
            {
                resetPlayer();
            }
            dirty = true;
        }
        if(state == 3)
        {
            // Keeps the cursor in slot 3, reinitialises buffer 0 and marks the background for a
            // redraw.
            cellOffsets[3] = cursorIndex;
            initMenuAssets();
            backgroundDirty = true;

            if(dialog != null)
            {
                dialog.dismissed = true;
            }
            inSubmenu = false;
            // An open popup is not closed here; closeRequested asks for it instead.
            if(popup != null && popup.isOpen)
            {
                closeRequested = true;
            }

            isSoundOn = false;
        }

        if(state == 4)
        {
            cursor = 0;
        }

        if(state == 1)
        {
            // Only cursor 1 acts on a page answer; any other value just clears the flag, and keys
            // are read again on the next frame.
            if(exitRequested)
            {
                exitRequested = false;
                // Page 105 (entry 67) accepted: goes to screen 6 with menuMode 2 via
                // requestState(4), and isSelected stops this screen from painting.
                if(fadeTarget == 105)
                {
                    if(cursor == 1)
                    {
                        isSelected = true;
                        menuMode = 2;
                        nextScreen = 6;
                        requestState(4);
                        return;
                    }
                }
                else if(fadeTarget == 39)
                {
                    // Page 39 (entry 80) accepted: sound is reset and the MIDlet destroyed, and
                    // the method returns at once.
                    if(cursor == 1)
                    {
                        resetSound();
                        GloftSAN2.instance.destroyApp(true);
                        return;
                    }
                }
                else if(fadeTarget == 41 && cursor == 1)
                {
                    // Page 41 (entry 104) accepted: full reset with clearLogs true, then screen
                    // 17.
                    exitFrames = true;
                    resetGame(true);
                    nextScreen = 17;
                    requestState(nextScreen);
                    return;
                }
            }
            else
            {
                navigateItems();
                if(isPressed(3332))
                {
                    playSfx(16);
                }

                // Confirm key: plays sound 15 and dispatches on the entry's text id.
                if(isPressed(49184))
                {
                    playSfx(15);
                    if((collectedItems[cursorIndex] & 0xfffffff) == 103)
                    {
                        nextState = 4;
                        nextScreen = 17;
                    }
                    else if((collectedItems[cursorIndex] & 0xfffffff) == 104)
                    {
                        inSubmenu = true;
                        nextState = 2;
                        isFirstFrame = true;
                        openPage(41, 0, true);
                    }
                    else if((collectedItems[cursorIndex] & 0xfffffff) == 75)
                    {
                        nextState = 4;
                        nextScreen = 13;
                    }
                    else if((collectedItems[cursorIndex] & 0xfffffff) == 314)
                    {
                        // The cursor is cleared before the link opens.
                        cursorIndex = -1;
                        openUrl(gameTitle);
                    }
                    else if((collectedItems[cursorIndex] & 0xfffffff) == 67)
                    {
                        inSubmenu = true;
                        nextState = 2;
                        isFirstFrame = true;
                        openPage(105, 0, true);
                    }
                    else if((collectedItems[cursorIndex] & 0xfffffff) == 80)
                    {
                        if(focusLost)
                        {
                            nextState = 4;
                            nextScreen = 22;
                            combo2 = 12;
                        }
                        else
                        {
                            inSubmenu = true;
                            nextState = 2;
                            isFirstFrame = true;
                            openPage(39, 0, true);
                        }
                    }
                }
                else if(isPressed(65536))
                {
                    playSfx(14);
                    nextState = 4;
                    // inSubmenu is set when this screen opened a page and cleared in phase 3; it
                    // sends back to 12 instead of 17.
                    if(inSubmenu)
                    {
                        nextScreen = 12;
                    }
                    else
                    {
                        nextScreen = 17;
                    }
                }

                processPendingAction(true);
            }
        }
        if(state == 2)
        {
            // Example: cameraX goes from 0 to 1, the screen is cleared to black and painting
            // stops; on the next frame cameraX becomes 2 and passes, then both flags reset.
            if(levelTimer == 17 && currentState == 12 && isShopState)
            {
                cameraX++;
                if(cameraX <= 1)
                {
                    MathUtil.setColor(0);
                    MathUtil.setClip(0, 0, 400, 240);
                    MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
                    return;
                }
            }

            isShopState = false;
            cameraX = 0;

            needsRedraw = true;

            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            // After page 105 is accepted nothing more is drawn here.
            if(isSelected)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);

                if(dimmed)
                {
                    // setRowMode also puts gridRows back to 2, but it runs only when the layout
                    // changed, since drawOptionRow leaves gridRows at 4.
                    if(cellSize != 24 + cursorY)
                    {
                        setRowMode(cursorY);
                    }
                    // The cached pass, with selected false, draws the idle frames and the page
                    // text.
                    drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, false, versionText);
                }
                else
                {
                    // focusIndex2 -1 draws the list into the cache; any other value leaves only
                    // the gradient.
                    if(focusIndex2 == -1)
                    {
                        drawItemList(395, 25, true, true);
                    }
                }
                endMenuBackDraw();
                dirty = false;
            }


            drawMenuBackground();

            if(dimmed)
            {
                // The live pass, with selected true, draws only the highlighted side and the side
                // labels.
                drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, true, versionText);
            }
            else
            {
                drawItems(395, 25, false);
            }

            needsRedraw = true;

            return;
        }
    }

    /**
     * Paged text screen built from label 147 with the MIDlet-Version property inserted; key masks
     * 4112 and 8256 step through pages of 7 lines, numbered at the bottom.
     */
    private static void runAboutScreen(int state) throws Exception
    {
        if(state == 0)
        {
            setSelection(2, -1, false);
            versionText = getLabel(147);
            versionText = MathUtil.insertParam(versionText, MathUtil.midlet.getAppProperty("MIDlet-Version"));

            textWidths = sprites[4].wrapText(versionText, MathUtil.getScreenWidth() - 20, 0);
            // Pages of 7 wrapped lines: for example, textWidths[0] = 20 gives 20 / 7 + 1 = 3
            // pages.
            maxWave = textWidths[0] / 7 + 1;


            // Scroll start: 32 pixels above the bottom of the screen.
            inputDelay = MathUtil.getScreenHeight() - 32;
            mapWidth = 2;

            needsRedraw = true;

            createOffscreenBuffer();
            dirty = true;
        }

        if(state == 4)
        {
            clearKeys();
            mapWidth = 2;
        }

        if(state == 1)
        {
            playTrack(0, 1);
            if(isPressed(4112))
            {
                needsRedraw = true;
                // Wraps around: from page 0 this goes to maxWave - 1.
                mapHeight--;
                if(mapHeight < 0)
                {
                    mapHeight = maxWave - 1;
                }
                dirty = true;
            }
            else if(isPressed(8256))
            {
                needsRedraw = true;
                mapHeight++;
                if(mapHeight > maxWave - 1)
                {
                    mapHeight = 0;
                }
                dirty = true;
            }
            else if(isPressed(65536))
            {
                playSfx(14);
                requestState(6);
            }
            else if(isKeyHeld(2304))
            {
                mapWidth = 4;
            }
            else
            {
                mapWidth = 2;
            }

            // The line height is font height + spacing + 1. inputDelay falls by mapWidth until it
            // reaches 240 - lineHeight * lines - 230, then restarts at screen height - 32.
            // Example: height 12 and 20 lines give a limit of 240 - 240 - 230 = -230.
            int totalHeight = sprites[4].fontHeight + sprites[4].lineSpacing + 1;
            if(inputDelay > 240 - totalHeight * textWidths[0] - 230)
            {
                inputDelay -= mapWidth;
            }
            else
            {
                inputDelay = MathUtil.getScreenHeight() - 32;
            }
        }
        if(state == 2)
        {
            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(dirty)
            {
                beginOffscreenDraw();

                drawMenuFrame();

                sprites[5].drawString(MathUtil.graphics, MathUtil.getText(78), 200, 15, 3);

                // Rewraps at 380 pixels for drawing; phase 0 wrapped at screen width - 20 for the
                // page count.
                textWidths = sprites[4].wrapText(versionText, 380, 0);

                sprites[4].setPalette(1);
                // Starts at line mapHeight * 7 and draws 7 lines centred at 200,120.
                sprites[4].drawWrappedText(MathUtil.graphics, versionText, textWidths, 200, 120, mapHeight * 7, 7, 3);

                sprites[5].setPalette(0);

                // Page label, for example "2/3" for mapHeight 1 of 3 pages.
                sprites[5].drawString(MathUtil.graphics, "" + (mapHeight + 1) + "/" + maxWave, 200, 220, 3);

                endOffscreenDraw();
                dirty = false;
            }

            flushOffscreen();

            // Button frames are drawn every frame outside the cache: 35 or 36 while achievements
            // reports key 6 or 4 down, otherwise 40 or 41.
            if(achievements.isKeyDown(6))
            {
                sprites[9].drawFrame(MathUtil.graphics, 35, 228, 222, 3);
            }
            else
            {
                sprites[9].drawFrame(MathUtil.graphics, 40, 228, 222, 3);
            }
            if(achievements.isKeyDown(4))
            {
                sprites[9].drawFrame(MathUtil.graphics, 36, 172, 222, 3);
            }
            else
            {
                sprites[9].drawFrame(MathUtil.graphics, 41, 172, 222, 3);
            }
            // Once cleared, painting waits for a page step or an interruption.
            needsRedraw = false;
        }
        if(state == 3)
        {
            // Phase 3 returns to the first page.
            mapHeight = 0;
        }
    }

    /**
     * In-game handler: phase 0 prepares the level view, 1 updates the game and counts time, 2
     * renders, 4 and 5 clear or set isGameStarted.
     */
    private void runLoadingScreen(int state) throws Exception
    {
        if(state == 0)
        {
            setSelection(-3, -2, false);
            initSlots();
            menuMode = 3;

            if(levelTimer == 4)
            {
                clearMessage();
            }
            backgroundDirty = true;
            // maxPageIndex starts at the current levelIndex.
            maxPageIndex = levelIndex;
            cellOffsets[0] = 0;

            flashing = false;
            adsLoaded = false;

            Actor.pickupsEnabled = false;
        }

        if(state == 1)
        {
            updateGame();
            if(MathUtil.wasInterrupted)
            {
                showNotify();
            }
            // Key mask 32768, or an interruption before play has started, clears the screen to
            // black, resets input and requests state 12.
            if(isPressed(32768) || (MathUtil.wasInterrupted && !isGameStarted))
            {
                playSfx(15);
                isGameStarted = true;

                MathUtil.resetInput();

                MathUtil.setColor(0);
                MathUtil.setClip(0, 0, 400, 240);
                MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);

                requestState(12);
            }

            if(popup == null)
            {
                // Time accrues only while no popup is open.
                levelStats[0] += MathUtil.divide(MathUtil.frameTime, 100);
            }
        }
        if(state == 2)
        {
            renderFrame();

            // updateFrame3 runs with the top 35 rows clipped off.
            MathUtil.setClip(0, 35, 400, 240);
            updateFrame3();
        }

        if(state == 4)
        {
            isGameStarted = false;
            if(dialog != null)
            {
                dialog.dismissed = true;
            }
            backgroundDirty = true;
        }

        if(state == 5)
        {
            isGameStarted = true;
        }
    }

    /**
     * Restores the default list layout (cellSize 60, gridRows 0). gridCols becomes 1 once
     * levelIndex reaches levelLayout[1][0], for example 5 >= 5. combo is reloaded from comboTimer.
     */
    private static void resetSelection()
    {
        gridRows = 0;
        cellSize = 60;
        gridCols = 0;
        if(levelIndex >= levelLayout[1][0])
        {
            gridCols = 1;
        }
        combo = comboTimer;
    }

    private void setSelectionRow(int index)
    {
        setSelectionRowWithOffset(index, 0);
    }

    /**
     * Example: index 2 with height 0 gives cellSize 100 and gridRows 0, so drawOptionRow draws
     * nothing until setRowMode runs.
     */
    private static void setSelectionRowWithOffset(int cellIndex, int height)
    {
        cellSize = 60 + 20 * cellIndex;
        gridRows = height;
    }

    private void setRowMode(int id)
    {
        setRowModeWithOffset(id, 2);
    }

    /**
     * Example: mode 3 gives cellSize 27 and gridRows 2, which enables drawOptionRow.
     */
    private static void setRowModeWithOffset(int mode, int offset)
    {
        cellSize = 24 + mode;
        gridRows = offset;
    }

    /**
     * Two-pass option row: called with selected false into a cached layer (idle frames and wrapped
     * text) and with true each frame (highlight). Returns false and draws nothing unless gridRows
     * is 2, 3 or 4.
     */
    private static boolean drawOptionRow(int slot, int focus, boolean selected, String text)
    {
        switch(gridRows)
        {
            default:
                return false;

            case 2:
            case 3:
            case 4:
                if(cursorWidget != null)
                {
                    // The widget advances even during the cached pass.
                    cursorWidget.update(MathUtil.frameTime);
                }
                if(!selected)
                {
                    // Idle frames come from hitBoxes[lastPage].
                    for(int i = 0; i < hitBoxes[lastPage].length; i++)
                    {
                        if(i == 0)
                        {
                            sprites[9].drawFrameWithFlags(MathUtil.graphics, hitBoxes[lastPage][i], 0,   0, 160, 0);
                        }
                        else
                        {
                            sprites[9].drawFrameWithFlags(MathUtil.graphics, hitBoxes[lastPage][i], 0, 400, 160, 0);
                        }
                    }
                }

                // Highlight for focus 0 (left) or 1 (right); focus -1 draws none.
                if((focus != -1) && selected)
                {
                    // Touch: the widget is created once, set to animation 5 or 3 at that side and
                    // rendered while fadeTarget is not -1. When it finishes or differs from
                    // hitBoxes[score][focus], it switches to that id.
                    if(GameController.touchActive)
                    {
                        if (cursorWidget == null)
                        {
                            cursorWidget = new Animation(sprites[9], 0, 0);
                        }
                        cursorWidget.setAnim(focus == 0 ? 5 : 3, -1);
                        cursorWidget.setPosition(focus == 0 ? 0 : 400, 160);
                        if(fadeTarget != -1)
                        {
                            cursorWidget.render();
                        }
                        if(cursorWidget.isFinished() || (cursorWidget.currentAnim != hitBoxes[score][focus]))
                        {
                            cursorWidget.setAnim(hitBoxes[score][focus], -1);
                        }
                    }
                    else if (GameController.isAvailable())
                    {
                        sprites[9].drawFrameWithFlags(MathUtil.graphics, hitBoxes[score][focus], 0, focus == 0 ? 0 : 400, 160, 0);
                    }
                    else if (achievements.isPressed() || achievements.isReleased())
                    {
                        sprites[9].drawFrameWithFlags(MathUtil.graphics, hitBoxes[score][focus], 0, focus == 0 ? 0 : 400, 160, 0);
                    }
                }
                if(!selected)
                {
                    sprites[5].setPalette(0);
                    // Text equal to label 105 is drawn 4 pixels further left than other pages.
                    if (text.equals(getLabel(105)))
                    {
                        sprites[5].drawWrappedText(MathUtil.graphics, text, textWidths, 196, 60, 0, 100, 17);
                    }
                    else
                    {
                        sprites[5].drawWrappedText(MathUtil.graphics, text, textWidths, 200, 60, 0, 100, 17);
                    }
                }
                // Side labels 6 and 7 are drawn at x 26 and 374 whenever a page id is set.
                if(fadeTarget != -1)
                {
                    sprites[5].setPalette(0);
                    sprites[5].drawString(MathUtil.graphics, getLabel(6), 26, 172, 6);
                    sprites[5].setPalette(0);
                    sprites[5].drawString(MathUtil.graphics, getLabel(7), 374, 172, 10);
                    sprites[5].setPalette(0);
                }

                // Marks the row as drawn; 4 still passes the switch, so later calls keep drawing.
                gridRows = 4;
                return true;
        }
    }

    // toggles about every half second
    private static boolean blinkPhase()
    {
        return (System.currentTimeMillis() & 512L) != 0L;
    }

    private void runCreditsScreen(int state) throws Exception
    {
        if(state == 0)
        {
            createOffscreenBuffer();
            dirty = true;
            setSelection(-1, 0, false);
            openPage(28, -1, false);
            dimmed = true;

            setRowMode(cursorY);
        }
        if(state == 1)
        {
            if(exitRequested)
            {
                exitRequested = false;
                if(fadeTarget == 28)
                {
                    // cursor 1 turns both flags on and plays track 0; any other answer turns both
                    // off.
                    if(cursor == 1)
                    {
                        isRecording = true;
                        isTutorialShown = true;
                        playTrack(0, 1);
                    }
                    else
                    {
                        isRecording = false;
                        isTutorialShown = false;
                    }
                    setSelection(-1, -1, false);
                }
            }
            else
            {
                if(isPressed(16416))
                {
                    requestState(6);
                }
            }
        }
        if(state == 4)
        {
            cursor = -1;
        }

        if(state == 2)
        {
            if(needsRedraw || MathUtil.wasInterrupted)
            {
                if(dirty)
                {
                    beginOffscreenDraw();

                    if(dimmed)
                    {
                        drawMenuFrame();
                    }
                    else
                    {
                        drawMenuFrame();

                        if(sprites[10] != null && !dimmed)
                        {
                            // sprites[10] frame 0 goes at x 195, y = 120 + half its frame height,
                            // for example 200 for a 160-pixel frame.
                            sprites[10].drawFrame(MathUtil.graphics, 0, 195, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                        }
                    }

                    if(dimmed)
                    {
                        drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, false, getLabel(28));
                    }
                    else
                    {
                        sprites[4].drawString(MathUtil.graphics, "© 2012 Northwind Games", 200, 230, 3);

                    }
                    endOffscreenDraw();
                    dirty = false;
                }

                flushOffscreen();

                if(dimmed)
                {
                    drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, true, getLabel(28));
                }
                else if(blinkPhase())
                {
                    sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
                }
            }
        }
    }

    /**
     * Options list built from actionKeys2. Entries 29 and 30 open confirm screen 14 with bonus2 1
     * or 3, entry 76 goes to screen 16, and back goes to 12. Painting matches the settings screen
     * plus title text 75.
     */
    private void runOptionsScreen(int state) throws Exception
    {
        if(state == 0)
        {
            setItems(2, actionKeys2, 5);
            setSelection(2, 0, false);

            needsRedraw = true;
            setSelectionRow(flags);
            dirty = true;

            cursorIndex = 0;
        }
        if(state == 3)
        {
            // Phase 3 keeps the cursor in slot 2.
            cellOffsets[2] = cursorIndex;
        }

        if(state == 1)
        {
            navigateItems();

            if(isPressed(3332))
            {
                playSfx(16);
            }

            // Confirm key: entries 29 and 30 lead to the same screen and differ only in bonus2.
            if(isPressed(49184))
            {
                playSfx(15);
                if((collectedItems[cursorIndex] & 0xfffffff) == 29)
                {
                    nextState = 4;
                    nextScreen = 14;
                    bonus2 = 1;
                }
                if((collectedItems[cursorIndex] & 0xfffffff) == 30)
                {
                    nextState = 4;
                    nextScreen = 14;
                    bonus2 = 3;
                }
                else if((collectedItems[cursorIndex] & 0xfffffff) == 76)
                {
                    nextState = 4;
                    nextScreen = 16;
                }
            }
            else if(isPressed(65536))
            {
                playSfx(14);
                nextState = 4;
                nextScreen = 12;
            }

            processPendingAction(true);
        }
        if(state == 2)
        {
            if(levelTimer == 17 && currentState == 12 && isShopState)
            {
                cameraX++;
                if(cameraX <= 1)
                {
                    MathUtil.setColor(0);
                    MathUtil.setClip(0, 0, 400, 240);
                    MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
                    return;
                }
            }

            isShopState = false;
            cameraX = 0;

            needsRedraw = true;

            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(isSelected)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);

                if(dimmed)
                {
                    if(cellSize != 24 + cursorY)
                    {
                        setRowMode(cursorY);
                    }
                    drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, false, versionText);
                }
                else
                {
                    if(focusIndex2 == -1)
                    {
                        sprites[5].drawString(MathUtil.graphics, MathUtil.getText(75), 200, 15, 3);

                        drawItemList(395, 57, true, true);
                    }
                }
                endMenuBackDraw();
                dirty = false;
            }
            drawMenuBackground();

            if(dimmed)
            {
                drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, true, versionText);
            }
            else
            {
                drawItems(395, 57, false);
            }

            needsRedraw = true;

            return;
        }
    }

    /**
     * Yes/no screen for the toggle chosen by bonus2. Either answer writes save slot 1 and returns
     * to screen 13; the back key returns without saving.
     */
    private void runConfirmScreen(int state) throws Exception
    {
        if(state == 0)
        {
            setItems(-1, confirmItems, 5);
            // The default from isRecording is replaced per bonus2: for example, bonus2 3 with
            // isTutorialShown false puts the cursor on row 1 (entry 35).
            cursorIndex = isRecording ? 0 : 1;
            setSelection(2, 0, false);

            needsRedraw = true;
            setSelectionRow(flags);

            switch(bonus2)
            {
                case 1:
                    cursorIndex = (isRecording == true) ? 0 : 1;
                    break;

                case 3:
                    cursorIndex = (isTutorialShown == true) ? 0 : 1;
                    break;
            }
            dirty = true;
        }

        if(state == 1)
        {
            navigateItems();

            if(isPressed(3332))
            {
                playSfx(16);
            }

            if(isPressed(49184))
            {
                if((collectedItems[cursorIndex] & 0xfffffff) == 34)
                {
                    switch (bonus2)
                    {
                        case 1:
                            isRecording = true;
                            autoSelect = false;
                            // Turning recording on starts the track given by getLastLowTrack.
                            playTrack(getLastLowTrack(), 1);
                            break;

                        case 3:
                            isTutorialShown = true;
                            break;
                    }
                }
                else if((collectedItems[cursorIndex] & 0xfffffff) == 35)
                {
                    switch (bonus2)
                    {
                        case 1:
                            // Turning it off resets the player and calls preloadSounds.
                            autoSelect = false;
                            resetPlayer();

                            isRecording = false;
                            preloadSounds();
                            break;

                        case 3:
                            isTutorialShown = false;
                            preloadSounds();
                            break;
                    }
                }

                // autoSelect, cleared above for bonus2 1, skips sound 15 once and is then
                // restored.
                if(autoSelect)
                {
                    playSfx(15);
                }
                else
                {
                    autoSelect = true;
                }
                writeSaveData(1);

                nextState = 4;
                nextScreen = 13;
            }
            else if(isPressed(65536))
            {
                playSfx(14);

                nextState = 4;
                nextScreen = 13;
            }

            processPendingAction(true);
        }
        if(state == 2)
        {
            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                drawMenuFrame();

                // Title text id: 29 for bonus2 1, 30 for bonus2 3.
                int fontId = 29;
                if (bonus2 == 3)
                {
                    fontId = 30;
                }
                sprites[5].drawString(MathUtil.graphics, MathUtil.getText(fontId), 200, 15, 3);
                drawItemList(395, 57, true, true);

                endMenuBackDraw();
                dirty = false;
            }

            drawMenuBackground();

            drawItems(395, 57, false);

            return;
        }
    }

    /**
     * Redirects the shared MathUtil.graphics to the offscreen image; it needs
     * createOffscreenBuffer first and must be matched by endOffscreenDraw before any other begin.
     */
    private static void beginOffscreenDraw()
    {
        backGraphics = MathUtil.graphics;
        MathUtil.graphics = screenGraphics;
    }

    private static void endOffscreenDraw()
    {
        MathUtil.graphics = backGraphics;
        backGraphics = null;
    }

    private static void createOffscreenBuffer()
    {
        // Creates the image only when missing, so repeated phase 0 calls reuse it.
        if((spriteSheet == null) || (screenGraphics == null))
        {
            spriteSheet = Image.createImage(240, 400);
            screenGraphics = spriteSheet.getGraphics();
        }
    }

    /**
     * Copies the cached image through drawTiles; does nothing after releaseOffscreenBuffer.
     */
    private static void flushOffscreen()
    {
        if(spriteSheet != null)
        {
            drawTiles(MathUtil.graphics, spriteSheet);
        }
    }

    /**
     * Drops both references; the next createOffscreenBuffer builds a new image.
     */
    private static void releaseOffscreenBuffer()
    {
        spriteSheet = null;
        screenGraphics = null;
    }

    /**
     * Same swap as beginOffscreenDraw but into Animation buffer 0; it shares backGraphics, so the
     * two pairs must not overlap.
     */
    private static void beginMenuBackDraw()
    {
        backGraphics = MathUtil.graphics;
        MathUtil.graphics = Animation.getBufferGraphics(0);
    }

    private static void endMenuBackDraw()
    {
        MathUtil.graphics = backGraphics;
        backGraphics = null;
    }

    /**
     * Full-screen clip unless canStart is set, then buffer 0 is copied to 0,0.
     */
    private static void drawMenuBackground()
    {
        if(!canStart)
        {
            MathUtil.setClip(0, 0, 400, 240);
        }
        MathUtil.graphics.drawImage(Animation.getBufferImage(0), 0, 0, 0);
    }

    private static void initMenuAssets()
    {
        Animation.initBuffer(0);
    }

}
