/*
 * Holds the game's shared static state, together with helpers for input, geometry, the tile map,
 * resources and HUD drawing. Key callbacks gather press and release bits into accumulators, and
 * updateKeyState turns them into per-frame pressed and held masks. isPressed, isHeld and the cheat
 * matcher read those masks. Geometry helpers work on world values that carry 8 fractional bits,
 * and on rectangles stored as {left, top, right, bottom}. The tile map stores each type minus one,
 * and tile clears can be queued and applied in a batch. Other methods load packed animation and
 * text data, step fades and a paged text popup, and draw HUD panels onto canvasGraphics.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends MathUtil, and uses inherited static helpers such as openResource, readInt, randomRange,
 * blinkPhase, drawNumber, canvasGraphics and frameTime without qualification.
 */
public final class Game extends MathUtil
{
    static Hud hud;
    public static Actor selectedUnit;
    static boolean stateFlag;
    static Actor markedActor;
    static Actor bonusSprite;
    public static Effect dialog;
    public static Actor carriedItem;
    public static Actor target;
    public static int frameCounter;
    public static int currentState;
    public static boolean fadeOut;
    public static boolean isStateEntering;
    public static int menuIndex = 0;
    public static int nextScreen;
    public static int activeIndex = -1;
    public static boolean cheatUnlocked;
    public static int[] cellOffsets = new int[9];
    public static int[] collectedItems = new int[20];
    public static final int[] exitMenuItems = new int[] {
        297, 80
    };
    public static final int[] helpItems = new int[] {
        13, 14, 15, 16, 17
    };
    public static String currentLabel;
    public static byte[] dataBytes;
    private String statusText = null;
    public static final int[][] levelLayout;
    static Image spriteSheet;
    static Graphics screenGraphics;
    public static boolean[] unlocked;
    public static Image[] backgroundImages;
    public static Sprite[] sprites;
    public static Animation backdrop;
    public static Animation currentLevel2;
    public static Sprite[] hudSprites;
    public static boolean needsRedraw;
    public static int barWidth;
    /**
     * Holds the map dimensions. Indices 0 and 1 bound tile coordinates in tileAt and setTile, and
     * indices 2 and 3 bound pixel coordinates in tileAtPixel.
     */
    public static int[] frameDelays;
    /**
     * Holds one byte per tile, row-major with frameDelays[0] tiles per row. Each stored value is
     * the tile type minus one, so readers add one back.
     */
    private static byte[] tileMap;
    public static int cameraX2;
    public static int cameraY2;
    static int bulletSpeed;
    static int animationStep;
    static int ageTicks;
    static int accelX;
    static boolean animating;
    /**
     * Keys newly pressed in the current frame, not counting those also released before
     * updateKeyState ran.
     */
    static int pressedKeys;
    /**
     * Press bits gathered since the last updateKeyState.
     */
    static int hudTick;
    /**
     * Keys currently down. Presses set bits here and releases clear them.
     */
    static int hudScroll;
    /**
     * The held mask that isHeld reads. A press sets it at once, and each updateKeyState copies the
     * keys currently down into it.
     */
    static int keysHeldPrev;
    static int holdFrames;
    /**
     * Release bits gathered since the last updateKeyState.
     */
    static int flashTicks;
    /**
     * The last nonzero pressed mask seen on an earlier frame. frameSkip counts the frames since
     * then.
     */
    static int keySequence;
    static int frameSkip;
    /**
     * Key masks that must be pressed one after another to open the cheat menu.
     */
    static int[] cheatSequence;
    /**
     * One mask per cheat, compared against keySequence when a cheat is confirmed.
     */
    static int[] bitFlags;
    static boolean cheatMatching;
    static int cheatIndex;
    public static boolean cheatMenuOpen;
    static String cheatMessage;
    static int messageTimer;
    /**
     * While true and number keys are disabled, the platform key callbacks are ignored. Only
     * pressKey and releaseKey get through, because they clear it around their own calls.
     */
    private static boolean injectingKey;
    /**
     * itemCounts and itemPrices act as the x and y columns of the tile-clear queue, and -1 marks
     * an empty slot.
     */
    public static int[] itemCounts;
    public static int[] itemPrices;
    public static int pendingClearCount;
    /**
     * pendingIndex, coinsTaken and focusIndex are the page shown, the last page and the wait
     * control of the text popup. A value of -1 in any of them means no popup is running.
     */
    static int pendingIndex;
    static int coinsTaken;
    static int focusIndex;
    static boolean isUnlockPending;
    /**
     * Ranges from 0 to 16 and is stepped by updateFadeMode. fadeMode 1 counts it down, fadeMode 2
     * counts it up, and 0 leaves it alone.
     */
    private static int fadeLevel;
    public static int fadeMode;
    public static int cooldown;
    public static int pauseCount;
    public static int pauseLimit;
    public static boolean isMuted;
    public static int menuAnimStep;
    /**
     * Indexed by [animation][part]. Each part block is the raw part bytes followed by a two-byte
     * offset to its box list.
     */
    public static byte[][][] animationData;
    public static short[] animationIds;
    public static Order popup;
    /**
     * Byte sizes of custom parameter types, indexed by type minus 100.
     */
    static final int[] customParamSizes;
    public static int delayTicks;
    public static int bannerTimer;
    public static String[] messages;
    static int fanfareRadius;
    static Animation hudSprite;
    static Animation lockSprite;
    public static boolean optionVibrate;
    public static boolean optionShowFps;
    static int lastIconIndex;
    public static int highScore;
    public static int lifeCount;
    public static int levelCount;
    public static Animation bannerSprite;
    public static boolean dialogPending;

    /**
     * Reads only this frame's pressedKeys. While the menu is open, one mask applies cheat 0, and
     * the other applies the first cheat whose flag overlaps keySequence, or closes the menu if
     * none does. While the menu is closed, that second mask starts matching cheatSequence.
     */
    private static final void updateCheatCode()
    {
        if(isPressed(262144))
        {
            if(cheatMenuOpen)
            {
                applyCheat(0);
            }
        } else
        if(isPressed(524288))
        {
            if(!cheatMenuOpen)
            {
                // Returns before the matching block, so the start key itself is never checked
                // against cheatSequence[0]. Matching begins with the next frame's press.
                cheatMatching = true;
                cheatIndex = 0;
                return;
            }
            // keySequence holds the nonzero press from an earlier frame, so the cheat chosen is
            // the one whose flag matches the key pressed before this confirming key.
            for(int idx = 0; idx < bitFlags.length; idx++)
            {
                if((keySequence & bitFlags[idx]) == 0)
                {
                    continue;
                }
                applyCheat(idx);
                return;
            }

            closeCheat();
        }
        if(cheatMatching)
        {
            if(isPressed(cheatSequence[cheatIndex]))
            {
                cheatIndex++;
                // For example, with a four-entry cheatSequence the fourth correct press brings
                // cheatIndex to 4, which opens the menu and shows the message for 30 updates.
                if(cheatIndex >= cheatSequence.length)
                {
                    cheatMenuOpen = true;
                    cheatMatching = false;
                    cheatIndex = 0;
                    cheatMessage = "Open Cheat";
                    messageTimer = 30;
                }
            } else
            if(hasPressedKeys())
            {
                cheatMatching = false;
                cheatIndex = 0;
            }
        }
    }

    /**
     * Must run once per frame before isPressed or isHeld are queried. It turns the accumulated
     * press and release bits into frame masks, and drops a key that was pressed and released
     * within the same frame from pressedKeys.
     */
    private static final void updateKeyState()
    {
        if(pressedKeys != 0)
        {
            // Saves the previous frame's nonzero press before pressedKeys is overwritten below.
            // frameSkip then restarts, reading 1 after the increment that follows.
            keySequence = pressedKeys;
            frameSkip = 0;
        }
        frameSkip++;
        // holdFrames restarts when the held set changes. It is set to -1 here and raised to 0 just
        // below if keys were held, then grows by one each frame the same nonempty set stays down.
        // For example, a change from A to A+B gives 0, and the next unchanged frame gives 1.
        if(keysHeldPrev != hudScroll)
        {
            holdFrames = -1;
        }
        if(keysHeldPrev != 0)
        {
            holdFrames++;
        }
        keysHeldPrev = hudScroll;
        pressedKeys = hudTick & ~flashTicks;
        hudScroll &= ~flashTicks;
        // The accumulators are cleared last, so the next frame sees only events that arrive after
        // this call.
        hudTick = 0;
        flashTicks = 0;
    }

    /**
     * Platform press callback. The bits go into all three masks at once, so a key counts as held
     * from the moment it is pressed, before the next updateKeyState.
     */
    protected final void keyPressed(int key)
    {
        if(!GameController.numberKeysEnabled && injectingKey)
        {
            return;
        }
        hudTick |= keyToMask(key);
        keysHeldPrev |= hudTick;
        hudScroll |= hudTick;
    }

    protected final void keyReleased(int key)
    {
        if(!GameController.numberKeysEnabled && injectingKey)
        {
            return;
        }
        // Releases are recorded for the next updateKeyState and removed from the down mask at
        // once. keysHeldPrev keeps the bit until that update.
        flashTicks |= keyToMask(key);
        hudScroll &= ~flashTicks;
    }

    /**
     * Injects a press. With number keys disabled, repeats are dropped, and injectingKey is lowered
     * only for this call so that keyPressed accepts it. It is then raised again, which shuts out
     * direct platform presses.
     */
    public final void pressKey(int key, boolean repeat)
    {
        if(GameController.numberKeysEnabled)
        {
            keyPressed(key);
            return;
        }
        if(repeat)
        {
            return;
        } else
        {
            injectingKey = false;
            keyPressed(key);
            injectingKey = true;
            return;
        }
    }

    /**
     * Mirrors pressKey for releases, under the same injectingKey rules.
     */
    public final void releaseKey(int key, boolean repeat)
    {
        if(GameController.numberKeysEnabled)
        {
            keyReleased(key);
            return;
        }
        if(repeat)
        {
            return;
        } else
        {
            injectingKey = false;
            keyReleased(key);
            injectingKey = true;
            return;
        }
    }

    public static final boolean isHeld(int mask)
    {
        if((keysHeldPrev & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True if any bit of mask was pressed this frame, not only when all of them were.
     */
    public static final boolean isPressed(int mask)
    {
        if((pressedKeys & mask) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static final boolean hasPressedKeys()
    {
        if(pressedKeys != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * After this call, no key reads as pressed or held until a new press arrives.
     */
    public static final void clearKeys()
    {
        hudScroll = 0;
        keysHeldPrev = 0;
        pressedKeys = 0;
        hudTick = 0;
        flashTicks = 0;
    }

    /**
     * Consumes these keys for the rest of the frame. hudScroll is left unchanged, so a key still
     * down reads as held again after the next updateKeyState.
     */
    public static final void clearKeyBits(int mask)
    {
        keysHeldPrev &= ~mask;
        pressedKeys &= ~mask;
    }

    /**
     * An all-zero rectangle is the empty marker that rectsOverlap rejects.
     */
    public static final void clearRect(int rect[])
    {
        rect[0] = 0;
        rect[2] = 0;
        rect[1] = 0;
        rect[3] = 0;
    }

    /**
     * Drops the 8 fractional bits to get pixels, then subtracts the camera's left edge. For
     * example, 12800 >> 8 is 50, and with a left edge of 30 the result is 20.
     */
    public static final int toCameraX(int worldX)
    {
        return (worldX >> 8) - Animation.cameraLeft(0) + 0;
    }

    public static final int toCameraY(int worldY)
    {
        return (worldY >> 8) - Animation.cameraTop(0) + 0;
    }

    /**
     * If low is greater than high, the result is always high.
     */
    public static final int clamp(int value, int low, int high)
    {
        return Math.min(Math.max(value, low), high);
    }

    /**
     * Accepts the bounds in either order, both inclusive. For example, inRange(5, 10, 2) is true.
     */
    private static final boolean inRange(int value, int first, int second)
    {
        if(first < second)
        {
            if(value >= first && value <= second)
            {
                return true;
            } else
            {
                return false;
            }
        }
        if(value >= second && value <= first)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean pointInBox(int pointX, int pointY, int left, int top, int right, int bottom)
    {
        if(inRange(pointX, left, right) && inRange(pointY, top, bottom))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * bounds is {left, top, right, bottom}, and the edges may be given in either order.
     */
    public static final boolean pointInBounds(int pointX, int pointY, int bounds[])
    {
        if(inRange(pointX, bounds[0], bounds[2]) && inRange(pointY, bounds[1], bounds[3]))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch still overlap. An all-zero rectangle
     * never overlaps anything, even when the other box covers the origin.
     */
    public static final boolean rectsOverlap(int a[], int b[])
    {
        if(a[0] == 0 && a[2] == 0 && a[1] == 0 && a[3] == 0)
        {
            return false;
        }
        if(b[0] == 0 && b[2] == 0 && b[1] == 0 && b[3] == 0)
        {
            return false;
        }
        if(a[0] <= b[2] && a[2] >= b[0] && a[1] <= b[3] && a[3] >= b[1])
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean rangesOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
    {
        if(ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Coinciding edges still count as contained.
     */
    public static final boolean rectContains(int inner[], int outer[])
    {
        if(inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only a caster in state 2 can see a target. The target's hit box is rebuilt with
     * updateHitBox(0) before the caster's segment is tested against it.
     */
    public static final boolean canSeeUnit(Actor caster, Actor target)
    {
        if(caster == null || target == null)
        {
            return false;
        }
        if(caster.state != 2)
        {
            return false;
        } else
        {
            target.updateHitBox(0);
            return unitInRect(caster, target.hitBox);
        }
    }

    /**
     * Builds a segment from coords[1] and coords[2], shifted into the same 8-bit fixed-point
     * scale, to the unit's current x and y. rect is converted to origin plus width and height
     * before testing.
     */
    public static final boolean unitInRect(Actor unit, int rect[])
    {
        if(unit == null || rect == null)
        {
            return false;
        }
        if(unit.state != 2)
        {
            return false;
        }
        int boxLeft = unit.coords[1] << 8;
        int boxTop = unit.coords[2] << 8;
        int unitX = unit.x;
        int unitY = unit.y;
        int rectW = rect[2] - rect[0];
        int rectH = rect[3] - rect[1];
        return boxesOverlap(boxLeft, boxTop, unitX, unitY, rect[0], rect[1], rectW, rectH);
    }

    /**
     * The four early tests reject a segment whose two ends lie on the same outer side of the box.
     * Only then is segmentIntersectsRect consulted, and any nonzero result counts as a hit. For
     * example, ends at x 0 and 5 against a box starting at x 10 fail the first test.
     */
    private static final boolean boxesOverlap(int ax, int ay, int ax2, int ay2, int bx, int by, int bw, int bh)
    {
        if(ax < bx && ax2 < bx)
        {
            return false;
        }
        if(ay < by && ay2 < by)
        {
            return false;
        }
        if(ay > by + bh && ay2 > by + bh)
        {
            return false;
        }
        if(ax > bx + bw && ax2 > bx + bw)
        {
            return false;
        }
        if(segmentIntersectsRect(ax, ay, ax2, ay2, bx, by, bw, bh) != 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Octagonal approximation of the Euclidean length of (dx, dy)
    private static final int approxDistance(int dx, int dy)
    {
        if(dx == 0 && dy == 0)
        {
            return 0;
        }
        if(dx < 0)
        {
            dx = -dx;
        }
        if(dy < 0)
        {
            dy = -dy;
        }
        // The result is roughly dx + dy - 0.625 * smaller, since one half plus one quarter minus
        // one eighth is 0.625. For example, dx 3 and dy 4 give 7 - 1 - 0 + 0 = 6, where the exact
        // length is 5; the shifts truncate small values.
        int smaller = dx <= dy ? dx : dy;
        return (dx + dy) - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * The differences are taken in fixed point and shifted to pixels before being approximated, so
     * the result is in pixels.
     */
    public static final int distanceBetween(int x1, int y1, int x2, int y2)
    {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    public static final int distanceBetweenUnits(Actor a, Actor b)
    {
        return distanceBetween(a.x, a.y, b.x, b.y);
    }

    /**
     * Off-map pixels read as 2, the same value as a stored 1. Tiles are 20 pixels square, so pixel
     * (45, 19) lies in tile (2, 0).
     */
    public static final int tileAtPixel(int pixelX, int pixelY)
    {
        if(pixelX < 0 || pixelX >= frameDelays[2] || pixelY < 0 || pixelY >= frameDelays[3])
        {
            return 2;
        } else
        {
            int tileX = pixelX / 20;
            int tileY = pixelY / 20;
            return tileMap[tileX + tileY * frameDelays[0]] + 1;
        }
    }

    public static final int tileAt(int tileX, int tileY)
    {
        if(tileX < 0 || tileX >= frameDelays[0] || tileY < 0 || tileY >= frameDelays[1])
        {
            return 2;
        } else
        {
            return tileMap[tileX + tileY * frameDelays[0]] + 1;
        }
    }

    /**
     * Stores type - 1 so that tileAt returns type again, and the cast keeps only the low 8 bits.
     * Writes outside the map are refused and return false.
     */
    public static final boolean setTile(int tileX, int tileY, int type)
    {
        if(tileX < 0 || tileX >= frameDelays[0] || tileY < 0 || tileY >= frameDelays[1])
        {
            return false;
        } else
        {
            tileMap[tileX + tileY * frameDelays[0]] = (byte)(type - 1);
            return true;
        }
    }

    /**
     * Requests beyond 15 pending entries are dropped without notice. Queued tiles change only when
     * flushClears runs.
     */
    public static final void queueClear(int tileX, int tileY)
    {
        if(pendingClearCount < 15)
        {
            itemCounts[pendingClearCount] = tileX;
            itemPrices[pendingClearCount] = tileY;
            pendingClearCount++;
        }
    }

    /**
     * Each queued tile is set to type 0, which stores -1. Slots holding -1 are skipped and every
     * applied slot is reset to -1, which fits because setTile refuses negative coordinates anyway.
     */
    private static final void flushClears()
    {
        for(int i = 0; i < pendingClearCount; i++)
        {
            if(itemCounts[i] == -1 || itemPrices[i] == -1)
            {
                continue;
            }
            setTile(itemCounts[i], itemPrices[i], 0);
            itemCounts[i] = -1;
            itemPrices[i] = -1;
        }

        pendingClearCount = 0;
    }

    /**
     * Draws one page over a cleared screen. When focusIndex is 0, the page waits for a key. A
     * positive focusIndex counts down once per call and then reaches 0, where it also waits.
     * Values below -1 advance one page per call. Past coinsTaken, all three indices are reset to
     * -1 and popup.close() ends the popup.
     */
    private static final void updateTextScroll()
    {
        if(pendingIndex == -1 || coinsTaken == -1 || focusIndex == -1 || popup == null)
        {
            return;
        }
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 400, 240);
        sprites[4].setPalette(2);
        String str = null;
        // isUnlockPending decides whether the page text comes from getLabel or from the messages
        // table loaded by loadTexts.
        if(isUnlockPending)
        {
            str = getLabel(pendingIndex);
        } else
        {
            str = messages[pendingIndex];
        }
        // Wraps the text to 380 pixels wide within 200 high, then draws the wrapped lines at (200,
        // 120).
        short lines[] = sprites[4].wrapText(str, 380, 200);
        sprites[4].drawWrapped(canvasGraphics, str, lines, 200, 120, 0, 100, 3);
        if(focusIndex == 0)
        {
            if(blinkPhase())
            {
                sprites[4].drawString(canvasGraphics, getString(38), 200, 210, 3);
            }
            popup.update();
            // A key in this mask moves to the next page. On the last page it resets the indices
            // and closes the popup instead.
            if(isPressed(16416))
            {
                if(pendingIndex < coinsTaken)
                {
                    pendingIndex++;
                    return;
                } else
                {
                    focusIndex = -1;
                    coinsTaken = -1;
                    pendingIndex = -1;
                    popup.close();
                    return;
                }
            }
            return;
        }
        // The post-decrement means a value of 1 shows one more frame and then leaves 0, which
        // turns into waiting for a key on the next call.
        if(focusIndex-- > 0)
        {
            popup.update();
            return;
        }
        if(focusIndex < 0)
        {
            if(pendingIndex < coinsTaken)
            {
                pendingIndex++;
                return;
            } else
            {
                focusIndex = -1;
                coinsTaken = -1;
                pendingIndex = -1;
                popup.close();
                return;
            }
        }
    }

    /**
     * Steps fadeLevel by one per call. Mode 1 counts down to 0 and then sets the mode back to 0.
     * Mode 2 counts up and stays in mode 2 once clamped at 16. Both active modes clear
     * GameController.radialActive on every step.
     */
    private static final void updateFadeMode()
    {
        switch(fadeMode)
        {
        case 1: // '\001'
            fadeLevel--;
            if(fadeLevel <= 0)
            {
                fadeLevel = 0;
                fadeMode = 0;
            }
            GameController.radialActive = false;
            return;

        case 2: // '\002'
            fadeLevel++;
            break;

        default:
            return;
        }
        if(fadeLevel >= 16)
        {
            fadeLevel = 16;
        }
        GameController.radialActive = false;
    }

    public static final void startFadeIn()
    {
        fadeMode = 2;
        fadeLevel = 0;
    }

    public static final void startFadeOut()
    {
        fadeMode = 1;
        fadeLevel = 16;
        GameController.radialActive = false;
    }

    public static final void setTransitionStep(int step)
    {
        cooldown = step;
    }

    /**
     * The banner is created on the first call. While it plays, it is updated and drawn, and any
     * pending request is discarded. Only when it has finished does a pending request pick a random
     * position and animation 0 or 1.
     */
    private static void updateDialog()
    {
        if(bannerSprite == null)
        {
            bannerSprite = new Animation(hudSprites[9], 0, 0);
        } else
        if(!bannerSprite.isFinished())
        {
            bannerSprite.update(frameTime);
            bannerSprite.draw();
            dialogPending = false;
            return;
        }
        if(dialogPending)
        {
            dialogPending = false;
            int dialogY = 0;
            // When a dialog exists, the vertical range narrows from 55..220 to 136..220.
            if(dialog == null)
            {
                dialogY = randomRange(55, 220);
            } else
            {
                dialogY = randomRange(136, 220);
            }
            bannerSprite.setPosition(randomRange(20, 380), dialogY);
            bannerSprite.setAnimation(randomRange(0, 1), 1);
        }
    }

    /**
     * Only raises a flag, and updateDialog starts the banner once the previous one has finished.
     */
    public static void showDialog()
    {
        dialogPending = true;
    }

    /**
     * Any speed of zero or less behaves like resetSpeed. A positive speed is stored as the step
     * and sets isMuted.
     */
    public static final void setSpeed(int speed)
    {
        if(speed <= 0)
        {
            menuAnimStep = 1;
            isMuted = false;
            return;
        } else
        {
            menuAnimStep = speed;
            isMuted = true;
            return;
        }
    }

    public static final void resetSpeed()
    {
        isMuted = false;
        menuAnimStep = 1;
    }

    // Splits the packed animation data into one byte block per part; each block ends with the
    // little-endian offset of its box list
    private static final void loadAnimations(byte src[])
    {
        // Layout per animation: a little-endian 16-bit id, a part-count byte and two skipped
        // bytes. Each part is a type byte, one skipped byte, two extra bytes for types 2 and 3, a
        // 16-bit box count, and then the boxes. The file starts with a one-byte animation count.
        int pos = 0;
        short count = (short)src[pos++];
        animationData = new byte[count][][];
        animationIds = new short[count];
        for(int animIndex = 0; animIndex < count; animIndex++)
        {
            // Little-endian, so the bytes 0x34 and 0x12 give the id 0x1234.
            short type = (short)((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
            pos++;
            pos++;
            animationIds[animIndex] = type;
            byte partCount = src[pos++];
            pos += 2;
            animationData[animIndex] = new byte[partCount][];
            int partOffsets[] = new int[partCount];
            for(int partIndex = 0; partIndex < partCount; partIndex++)
            {
                int partStart = pos;
                byte partType = src[pos++];
                pos++;
                switch(partType)
                {
                case 2: // '\002'
                    pos += 2;
                    break;

                case 3: // '\003'
                    pos += 2;
                    break;
                }
                short boxCount = (short)((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
                pos += 2;
                int boxStart = pos;
                // Each box is two bytes, a parameter-count byte and its parameters. This scan only
                // moves pos to find where the part ends.
                for(int boxIndex = 0; boxIndex < boxCount; boxIndex++)
                {
                    pos += 2;
                    byte paramCount = src[pos++];
                    for(int paramIndex = 0; paramIndex < paramCount; paramIndex++)
                    {
                        byte paramType;
                        // Types of 100 and above take their size from customParamSizes, and only
                        // that many bytes are skipped.
                        if((paramType = src[pos++]) >= 100)
                        {
                            StringBuffer debug = new StringBuffer();
                            debug.append("READING CUSTOM PARAM").append(paramType).append(" ").append(customParamSize(paramType));
                            pos += customParamSize(paramType);
                            continue;
                        }
                        // Types not listed here take up only their type byte.
                        switch(paramType)
                        {
                        case 11: // '\013'
                        case 12: // '\f'
                        case 21: // '\025'
                        case 31: // '\037'
                        case 41: // ')'
                            pos += 4;
                            break;

                        case 22: // '\026'
                        case 32: // ' '
                        case 42: // '*'
                            pos++;
                            break;

                        case 23: // '\027'
                        case 24: // '\030'
                        case 25: // '\031'
                        case 43: // '+'
                        case 44: // ','
                            pos += 4;
                            break;

                        case 34: // '"'
                        case 35: // '#'
                        case 36: // '$'
                            // Types 34, 35 and 36 skip 4, 6 and 8 bytes. For example, type 35
                            // gives ((1 % 3) + 1) << 1 = 4, plus 2, which makes 6.
                            pos += (((paramType - 34) % 3 + 1) << 1) + 2;
                            break;

                        case 37: // '%'
                        case 38: // '&'
                        case 39: // '\''
                            // Types 37, 38 and 39 skip 2, 4 and 6 bytes, since (3..5) % 3 + 1 is
                            // 1..3 two-byte values.
                            pos += ((paramType - 34) % 3 + 1) << 1;
                            break;
                        }
                    }

                }

                // The copied block is extended by two bytes that hold boxStart - partStart, low
                // byte first. For example, a type 2 part has a 6-byte header (1 + 1 + 2 + 2), so
                // it stores 6.
                int partLength = pos - partStart;
                animationData[animIndex][partIndex] = new byte[partLength + 2];
                partOffsets[partIndex] = boxStart - partStart;
                System.arraycopy(src, partStart, animationData[animIndex][partIndex], 0, partLength);
                animationData[animIndex][partIndex][partLength] = (byte)(partOffsets[partIndex] & 0xff);
                animationData[animIndex][partIndex][partLength + 1] = (byte)(partOffsets[partIndex] >> 8 & 0xff);
            }

        }

    }

    /**
     * Drops the animation tables and also clears popup.
     */
    private static final void releaseAnimations()
    {
        animationData = (byte[][][])null;
        animationIds = null;
        popup = null;
    }

    /**
     * type must be at least 100 and within customParamSizes.
     */
    static final int customParamSize(int type)
    {
        return customParamSizes[type - 100];
    }

    /**
     * scrollNormal sets delayTicks 0 and bannerTimer 4, and scrollFast sets 10 and -4.
     */
    public static final void scrollNormal()
    {
        delayTicks = 0;
        bannerTimer = 4;
    }

    public static final void scrollFast()
    {
        delayTicks = 10;
        bannerTimer = -4;
    }

    /**
     * A text entry holds an int count, then count cumulative end offsets, then the UTF-8 bytes,
     * and the last offset is the total length. String i spans from offset i-1 (0 for the first
     * string) to offset i. For example, offsets {5, 12} give bytes 0..4 and 5..11.
     */
    private static final void loadTexts(String textName, int textClass)
    {
        MathUtil.openResource(textName);
        MathUtil.selectEntry(textClass);
        messages = (String[])null;
        int textCount = MathUtil.readInt();
        new StringBuffer().append("textCount=").append(textCount);
        messages = new String[textCount];
        int textOffsets[] = new int[textCount];
        for(int iterator = 0; iterator < textCount; iterator++)
        {
            textOffsets[iterator] = MathUtil.readInt();
        }

        byte textData[] = new byte[textOffsets[textCount - 1]];
        MathUtil.readBytes(textData, 0, textOffsets[textCount - 1]);
        // The resource is closed before decoding, so a decoding failure never leaves it open.
        MathUtil.closeResource();
        for(int textIndex = 0; textIndex < textCount; textIndex++)
        {
            try
            {
                if(textIndex == 0)
                {
                    messages[textIndex] = new String(textData, 0, textOffsets[textIndex], "UTF-8");
                    continue;
                }
                messages[textIndex] = new String(textData, textOffsets[textIndex - 1], textOffsets[textIndex] - textOffsets[textIndex - 1], "UTF-8");
            }
            catch(Exception ex)
            {
                // On a decoding error, the strings after the failing one stay null.
                ex.printStackTrace();
                return;
            }
        }

    }

    /**
     * Blacks out the top and bottom 48-pixel strips and draws the hudSprites[12] overlay and a
     * lock indicator at the screen centre. It stops there while animating, while an active dialog
     * exists, or in screen state 8. Otherwise it adds the camera-limit icons and the text label.
     */
    private static final void drawHud(Graphics g)
    {
        setFillColor(0);
        fillArea(g, 0, 0, 400, 48);
        fillArea(g, 0, 192, 400, 48);
        if(hudSprite == null)
        {
            // hudSprite is kept between calls and only rebound when hudSprites[12] changes.
            hudSprite = new Animation(hudSprites[12], 0, 0);
        } else
        if(hudSprite.sprite != hudSprites[12])
        {
            hudSprite.setSprite(hudSprites[12]);
        }
        hudSprite.setAnimation(1, -1);
        hudSprite.update(Game.frameTime);
        hudSprite.setPosition(200, 120);
        hudSprite.draw();
        if(lockSprite == null)
        {
            lockSprite = new Animation(Game.hudSprites[12], 0, 0);
        }
        // Frame 8 is the default, and frame 10 is used once Hud.lockTimer is at least 1.
        int hudFrame = 8;
        if(Hud.lockTimer > 0 && Hud.lockTimer < 1)
        {
            hudFrame = 9;
        } else
        if(Hud.lockTimer >= 1)
        {
            hudFrame = 10;
        }
        lockSprite.setAnimation(hudFrame, -1);
        lockSprite.update(Game.frameTime);
        lockSprite.setPosition(200, 120);
        lockSprite.draw();
        if(animating || dialog != null && dialog.isActive() || getScreenState() == 8)
        {
            return;
        }
        // Each of the four checks compares the camera against its own limit, such as bulletSpeed
        // for the x test. The frames above 10 are used in place of 2 to 5 while the lock is
        // active.
        if(cameraX2 > Game.bulletSpeed)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 13;
            } else
            {
                iconIndex = 4;
            }
            hudSprite.sprite.drawFrame(g, iconIndex, 0, 200, 120, 0);
        }
        if(cameraX2 < Game.ageTicks + 0)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 14;
            } else
            {
                iconIndex = 5;
            }
            hudSprite.sprite.drawFrame(g, iconIndex, 0, 200, 120, 0);
        }
        if(cameraY2 > Game.animationStep)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 11;
            } else
            {
                iconIndex = 2;
            }
            hudSprite.sprite.drawFrame(g, iconIndex, 0, 200, 120, 0);
        }
        if(cameraY2 < Game.accelX)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 12;
            } else
            {
                iconIndex = 3;
            }
            hudSprite.sprite.drawFrame(g, iconIndex, 0, 200, 120, 0);
        }
        // Below 32, the label is drawn only when ultimateState is set and lockTimer has reached 1.
        // If ultimateState is set but the lock has not yet reached 1, needsRedraw is requested
        // instead. Any width of 32 or more is reset to 0.
        if(barWidth < 32)
        {
            if(Game.hud.ultimateState != -1 && Hud.lockTimer < 1)
            {
                Game.needsRedraw = true;
                return;
            }
            int iconIndex = 230;
            if(Game.hud.ultimateState != -1)
            {
                iconIndex = 232;
            }
            sprites[4].setPalette(0);
            if(Game.hud.ultimateState != -1)
            {
                Game.sprites[4].drawWrapped(g, getLabel(232), Game.sprites[4].wrapText(getLabel(iconIndex), 150, 250), 210, 201, 0, 4, 17);
            }
        } else
        {
            Game.barWidth = 0;
        }
    }

    /**
     * Draws frame 26 clipped to the top 35 rows. It then redraws frame 25 inside a 66x15 window
     * that starts at x = 49 + 66 * stats[2] / stats[1]. For example, stats 50 of 100 put the
     * window at x 82. The clip is restored to the full 400x240 screen afterwards.
     */
    private static final void drawTopBar()
    {
        if(backdrop == null)
        {
            backdrop = new Animation(hudSprites[8], 0, 0);
        }
        setClip(0, 0, 400, 35);
        hudSprites[8].drawFrame(canvasGraphics, 26, 0, 120, 150, 0);
        int w = 49 + (66 * Game.hud.stats[2]) / Game.hud.stats[1];
        setClip(w, 7, 66, 15);
        hudSprites[8].drawFrame(canvasGraphics, 25, 0, 120, 150, 0);
        setClip(0, 0, 400, 240);
    }

    /**
     * True only when stats[9] and stats[10] are both zero.
     */
    private static final boolean noQueuedUnits()
    {
        if(Game.hud.stats[9] == 0 && Game.hud.stats[10] == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private final void drawUpgradePanel()
    {
        setClip(0, 0, 400, 35);
        // optionShowFps marks that the blinking marker was drawn on the last call, so frame 1 is
        // painted over that spot first.
        if(Game.optionShowFps)
        {
            hudSprites[13].drawFrame(Game.canvasGraphics, 1, 0, 203, 150, 0);
            Game.optionShowFps = false;
        }
        if(Game.hud.weaponIndex != -1)
        {
            // While currentLevel2 plays, it is drawn at (278, 145) and optionVibrate stays true.
            // Once it finishes, it is dropped and the weapon icon is drawn in the same call.
            if(currentLevel2 != null)
            {
                if(currentLevel2.isFinished())
                {
                    currentLevel2 = null;
                } else
                {
                    setFillColor(0);
                    hudSprites[13].drawFrame(Game.canvasGraphics, 1, 0, 203, 150, 0);
                    currentLevel2.setPosition(278, 145);
                    currentLevel2.update(Game.frameTime);
                    currentLevel2.draw();
                }
                Game.optionVibrate = true;
            }
            if(currentLevel2 == null)
            {
                // weaponStats holds 7 entries per weapon, and entry 5 is the frame to draw. For
                // example, weaponIndex 2 reads weaponStats[19].
                hudSprites[8].drawFrame(Game.canvasGraphics, Hud.weaponStats[Game.hud.weaponIndex * 7 + 5], 0, 278, 145, 0);
                if((Game.hud.stats[9] == 0 && Game.hud.stats[10] == 0) && blinkPhase())
                {
                    hudSprites[8].drawFrame(Game.canvasGraphics, 46, 0, 280, 150, 0);
                    Game.optionShowFps = true;
                }
                Game.optionVibrate = false;
            }
        }
        // The counters are always shown, except when a weapon is set and both counts are zero;
        // then they blink with blinkPhase. When stats[10] is -1, frame 6 is drawn in place of a
        // number.
        if(Game.hud.weaponIndex == -1 || Game.hud.stats[9] != 0 || Game.hud.stats[10] != 0 || blinkPhase())
        {
            drawNumber(Game.canvasGraphics, Game.hud.stats[9], 315, 17);
            hudSprites[8].drawFrame(Game.canvasGraphics, 17, 0, 333, 17, 0);
            if(Game.hud.stats[10] == -1)
            {
                hudSprites[8].drawFrame(Game.canvasGraphics, 6, 0, 340, 17, 0);
                return;
            } else
            {
                drawNumber(Game.canvasGraphics, Game.hud.stats[10], 340, 17);
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Draws frame 4 and the stats[11] number inside the top 35-row clip, which stays in place
     * after the call.
     */
    private final void drawStatusBar()
    {
        setClip(0, 0, 400, 35);
        hudSprites[8].drawFrame(canvasGraphics, 4, 0, 139, 128, 0);
        drawNumber(Game.canvasGraphics, Game.hud.stats[11], 251, 10);
    }

}
