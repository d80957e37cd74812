/*
 * Shared static state and screen logic for the game: it draws the top HUD strip, pop-up level
 * slots, banners and numbers, and runs the level-complete, title and result screens. The screen
 * handlers take a step code: 0 sets up, 1 polls keys, 2 draws, and the result screen's 3 tears
 * down. Level progress moves through levelOrder, with directionMask.length as the number of
 * levels. saveLevel snapshots the player and entities into musicData as a 46-byte header plus
 * 16-byte records. loadLevel rebuilds actors by matching records in packedData against that
 * snapshot by spawn id.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends MathUtil {
   static Hud player;
   static Actor actor;
   public static Actor selectedUnit;
   static boolean cheatActive;
   public static AiController input;
   public static Effect dialog;

   public static boolean isSoundOn;

   public static int focusIndex2;
   public static int fadeLevel2;
   public static int animFrame2;
   public static int menuMode;
   public static int nextScreen;
   public static int inputDelay;
   public static int fadeLevel3;
   public static int itemPrefixId;
   public static int cursorIndex;
   public static int coins;
   public static final int[] actionKeys;
   public static final int[] fireKeys;
   public static boolean exitRequested;
   public static int animFrame3;
   static boolean exitFrames;
   public static int score;
   static int combo;
   static int comboTimer;

   static int pendingPage;
   static int maxPageIndex;
   /**
    * Successor table: entry q is followed by entry q + 1, and the last entry has none.
    */
   static int[] levelOrder;
   public static boolean[] unlocked;

   public static Sprite[] sprites;
   public static Animation backdrop;
   public static Animation currentLevel2;
   public static Sprite[] hudSprites;
   public static String versionText;
   public static short[] textWidths;

   public static boolean needsRedraw;
   public static boolean dirty;
   public static int barWidth;
   public static int levelIndex;
   public static int bestScore;
   public static boolean allSelected;
   public static int[] frameDelays;
   /**
    * Length-prefixed records of little-endian shorts; loadLevel passes record[0] to Actor.create
    * and matches record[1] against saved spawn ids.
    */
   private static byte[] packedData;
   /**
    * Only its length is used here, as the number of levels that levelIndex and levelCount are
    * clamped to.
    */
   public static final int[] directionMask;
   public static int cameraX2;
   public static int cameraY2;
   public static int animFrame;
   public static int drawFlags;
   static int bulletSpeed;
   static int animationStep;
   static int ageTicks;
   public static int enemyCount;
   public static Actor[] entities;
   public static int entityCount;
   public static Actor[] drawables;
   static boolean animating;
   static int levelTime;
   static int cooldown3;

   private static int fadeLevel;
   /**
    * Ten parallel per-slot arrays; a slotLevel of -1 marks a free slot.
    */
   static int[] slotLevel;
   static int[] slotActive;
   static int[] slotY;
   static int[] heights;
   static int[] offsetsX;
   static int[] offsetsY;
   static Animation bannerWidget;
   static String errorMessage;
   /**
    * State for updateMenuText: 0 starts a banner, 1 plays it, and any other value does nothing.
    */
   static int lastIconIndex;

   public static int highScore;
   /**
    * Set in handleLevelStep; when true, handleResultStep shows an extra header on the last level.
    */
   private static boolean isSaveRequested;
   public static int lifeCount;
   public static int levelCount;
   /**
    * False until the result screen has been drawn once, so step 1 ignores the advance keys before
    * then.
    */
   public static boolean canAdvance;
   public static int[] levelStars;
   /**
    * Stats for the finished level; index 0 is divided by 1000 before display and comparison, and
    * the others are used as they are.
    */
   static int[] levelStats;
   /**
    * Indexed [tier][stat][level]; levelZoneFor compares levelStats against tier 1 and then tier 0.
    */
   static int[][][] collisionData;
   public static Animation gameSettings;
   public static int levelZone;
   public static boolean isBonusRound;
   /**
    * Level snapshot buffer of 4686 bytes: 46 header bytes plus room for 290 entity records of 16
    * bytes each.
    */
   public static byte[] musicData;
   public static int backgroundColor;
   public static int bgOffset;
   public static int currentTrack;
   static int camX;
   public static int camY;
   public static GameController achievements;
   public static boolean flashing;
   public static boolean adsLoaded;
   public static int clipY;

   /**
    * Fills the 400x35 top strip, draws the fixed HUD frames, then the top bar, status bar and
    * upgrade panel, and finally an extra icon while the player holds an item (heldItem not -1).
    */
   private void drawHud2(Graphics graphics) {
      MathUtil.setClip(0, 0, 400, 35);
      MathUtil.setColor(9371904);
      MathUtil.fillRect(0, 0, 400, 35);
      hudSprites[13].drawFrame(graphics, 1, 0, 203, 150, 0);
      hudSprites[13].drawFrame(graphics, 2, 0, 203, 150, 0);
      Sprite sprite = hudSprites[8];
      Sprite frameSprite;
      (frameSprite = hudSprites[13]).drawFrame(graphics, 0, 0, 120, 150, 0);
      sprite.drawFrame(graphics, 45, 0, 120, 150, 0);
      drawTopBar();
      sprites[4].selectPalette(0);
      drawStatusBar();
      drawUpgradePanel();
      if (player.heldItem != -1) {
         sprite.drawFrame(graphics, 38, 0, 278, 150, 0);
      }
   }

   /**
    * Allocates the ten slot arrays and marks every slot free, with its start values. drawSlots
    * uses the same values when it resets a free slot.
    */
   private static void initSlots() {
      slotLevel = new int[10];
      slotActive = new int[10];
      slotY = new int[10];
      heights = new int[10];
      offsetsX = new int[10];
      offsetsY = new int[10];

      for(int slot = 0; slot < 10; ++slot) {
         slotActive[slot] = 1;
         slotLevel[slot] = -1;
         heights[slot] = 100;
         offsetsX[slot] = 5;
         offsetsY[slot] = 12;
         slotY[slot] = 120;
      }

   }

   /**
    * Animates each occupied slot and resets each free one. Ending a slot's countdown sets
    * slotLevel back to -1, and the next pass then resets it.
    */
   private static void drawSlots(Graphics graphics) {
      MathUtil.setClip(0, 0, 400, 240);

      for(int i = 0; i < slotLevel.length; ++i) {
         if (slotLevel[i] != -1) {
            Sprite sprite;
            (sprite = hudSprites[7]).drawFrame(graphics, slotLevel[i], 0, 180, slotY[i], 0);
            // Makes a pending dialog visible once fadeLevel reaches 0, while any slot is showing.
            if (fadeLevel == 0 && dialog != null) {
               dialog.visible = true;
            }

            sprites[4].selectPalette(0);
            // slide the slot up until it reaches its resting height, then count down its display time
            if (slotY[i] > 60 + sprite.getFrameHeight(sprite.getFrameIndex(slotLevel[i], 0))) {
               slotY[i] -= 6;
            } else {
               --offsetsY[i];
            }

            if (offsetsY[i] <= 0) {
               slotLevel[i] = -1;
            }
         } else {
            slotY[i] = 120;
            offsetsY[i] = 12;
            offsetsX[i] = 5;
            // Slot 9 alone is marked inactive when free; slots 0 to 8 are marked active.
            if (i == 9) {
               slotActive[i] = 0;
            } else {
               slotActive[i] = 1;
            }
         }
      }

   }

   /**
    * The switch has no breaks, so case 0 builds the banner and falls straight into case 1 to draw
    * its first frame. Every path ends in default, which keeps saveClipRect and restoreClipRect
    * paired.
    */
   private static void updateMenuText() {
      Sprite sprite = hudSprites[8];
      saveClipRect();
      MathUtil.setClip(0, 35, 400, 240);
      switch(lastIconIndex) {
      case 0:
         errorMessage = getLabel(307);
         bannerWidget = new Animation(sprite, 0, 0);
         bannerWidget.play(32, 2);
         sprites[5].prepareText(errorMessage);
         // Level 6 places the banner and its text in a different spot from all other levels.
         if (levelIndex == 6) {
            bannerWidget.setPosition(123, 120);
         } else {
            bannerWidget.setPosition(8, 80);
         }

         lastIconIndex = 1;
      case 1:
         if (!bannerWidget.isFinished()) {
            bannerWidget.update(MathUtil.frameDelta);
            bannerWidget.draw();
            if (levelIndex == 6) {
               sprites[5].drawString(MathUtil.screenGraphics, errorMessage, 143, 110, 20);
            } else {
               sprites[5].drawString(MathUtil.screenGraphics, errorMessage, 28, 70, 20);
            }
         } else {
            // Once the banner animation has finished, the state goes idle and nothing more is
            // drawn until lastIconIndex is set back to 0.
            lastIconIndex = -1;
         }
      default:
         restoreClipRect();
      }
   }

   /**
    * Draws digits as frames 7 + digit of hudSprites[8], 7 pixels apart, always with at least two
    * digits. Negative values print as 00. Example: 1005 gives frames 8, 7, 7 and 12 ("1005"),
    * because hundreds are printed whenever thousands were; 7 gives "07".
    */
   private static void drawNumber(Graphics graphics, int value, int x, int y) {
      if (value < 0) {
         value = 0;
      }

      Sprite sprite = hudSprites[8];
      int thousands = 0;
      if (value >= 1000) {
         thousands = value / 1000;
         sprite.drawFrame(graphics, 7 + thousands, 0, x, y, 0);
         x += 7;
         value %= 1000;
      }

      if (value >= 100 || thousands > 0) {
         sprite.drawFrame(graphics, 7 + value / 100, 0, x, y, 0);
         x += 7;
         value %= 100;
      }

      sprite.drawFrame(graphics, 7 + value / 10, 0, x, y, 0);
      x += 7;
      sprite.drawFrame(graphics, 7 + value % 10, 0, x, y, 0);
   }

   /**
    * The outline is 116 wide, centred on x, and one pixel lower than the fill. The fill is 116 *
    * value / max wide: max 200 and value 50 give 29 pixels. A max of zero throws
    * ArithmeticException.
    */
   public static void drawBar(int x, int y, int max, int value) {
      MathUtil.setColor(255);
      MathUtil.fillRect(x - 58, y, 116 * value / max, 7);
      MathUtil.setColor(16777215);
      MathUtil.drawRect(x - 58, y + 1, 116, 7);
   }

   public static void restartLevel() {
      resetSound();
      requestState(19);
   }

   /**
    * Ends any active special attack first. highScore is forced back to 0 unless it is 0 or 1, then
    * state 20 is requested.
    */
   public static void continueGame() {
      resetSound();
      if (player.specialActive) {
         player.updateAttack();
      }

      if (highScore < 0 || highScore >= 2) {
         highScore = 0;
      }

      requestState(20);
   }

   /**
    * Level-complete screen. Step 0 records progress and plays a sound, step 1 waits for the fade,
    * and step 2 draws the closing message.
    */
   private void handleLevelStep(int step) throws Exception {
      if (step == 0) {
         refreshVolumes();
         clearSelection();
         leaveGame();
         // The zone must be computed before anything changes, because handleResultStep later plays
         // it as the rating animation.
         levelZone = levelZoneFor(levelIndex);
         int levelIdx = levelIndex;
         int oldCount = levelCount;

         // advance temporarily to the next level so the save records it, then restore
         for(int q = 0; q < levelOrder.length - 1; ++q) {
            if (levelIndex == levelOrder[q]) {
               levelIndex = levelOrder[q + 1];
               break;
            }
         }

         // levelCount only grows here and is capped at the number of levels; both values are put
         // back after the save.
         if (levelIndex >= levelCount) {
            levelCount = levelIndex + 1;
            if (levelCount > directionMask.length) {
               levelCount = directionMask.length;
            }
         }

         // True only when the successor lies past the last level, bestScore is 1 and allSelected
         // is not yet set, so this can fire only once.
         if (levelIndex >= directionMask.length && bestScore == 1 && !allSelected) {
            allSelected = true;
            isSaveRequested = true;
         } else {
            isSaveRequested = false;
         }

         writeSaveData(2);
         // maxPageIndex keeps the successor after levelIndex is restored.
         maxPageIndex = levelIndex;
         levelCount = oldCount;
         levelIndex = levelIdx;
         playSfx(4);
      }

      // fadeLevel2 * 4 exceeds 255 once fadeLevel2 reaches 64.
      if (step == 1 && fadeLevel2 * 4 > 255) {
         requestState(21);
      }

      if (step == 2) {
         MathUtil.fillRectOn(MathUtil.screenGraphics, 0, 0, 400, 240);

         String label;
         // The last level gets label 313; every other level gets 308.
         if (levelIndex == directionMask.length - 1) {
            label = getLabel(313);
         } else {
            label = getLabel(308);
         }

         String wrapped = sprites[5].wrapText(label, 340);
         sprites[5].drawString(MathUtil.screenGraphics, wrapped, 200, 120, 3);
      }
   }

   /**
    * Title screen: step 0 resets and picks a random text, step 1 polls keys, step 2 reveals the
    * text.
    */
   private static void handleMenuStep(int step) throws Exception {
      if (step == 0) {
         setSelection(-1, -1, false);
         fadeLevel3 = 0;
         lifeCount = 0;
         flashing = false;
         adsLoaded = false;
         // The random offset picks which label from 207 on step 2 shows.
         inputDelay = MathUtil.randomInt(0, 20);
         playSfx(5);
         Actor.paused = false;
      }

      if (step == 1) {
         setSelection(7, 6, false);
         // The first key mask starts a game in state 17, setting exitFrames when no snapshot
         // exists. The 65536 mask opens the menu, state 4, with screen 6.
         if (isKeyPressed(49184)) {
            resetSound();
            playSfx(15);
            if (!hasSaveData()) {
               exitFrames = true;
            }

            resetGame(false);
            requestState(17);
         } else if (isKeyPressed(65536)) {
            playSfx(14);
            menuMode = 2;
            nextScreen = 6;
            requestState(4);
         }
      }

      if (step == 2) {
         MathUtil.setClip(0, 0, 400, 240);
         MathUtil.screenGraphics.setColor(0);
         MathUtil.fillRectOn(MathUtil.screenGraphics, 0, 0, 400, 240);
         // The label is reloaded every frame, so cutting it to lifeCount characters never builds
         // on the previous frame's cut.
         versionText = getLabel(207 + inputDelay);
         ++lifeCount;
         // reveal the text word by word
         if (lifeCount < versionText.length()) {
            while(lifeCount < versionText.length() && versionText.charAt(lifeCount) != ' ' && versionText.charAt(lifeCount) != ',' && versionText.charAt(lifeCount) != '.' && versionText.charAt(lifeCount) != '-') {
               ++lifeCount;
            }

            versionText = versionText.substring(0, lifeCount);
            textWidths = sprites[5].getLineBreaks(versionText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.screenGraphics, versionText, textWidths, 200, 75, 0, 100, 3);
         } else {
            // When the reveal is complete, label 286 is drawn under the full text at y 157.
            lifeCount = versionText.length();
            textWidths = sprites[5].getLineBreaks(versionText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.screenGraphics, versionText, textWidths, 200, 75, 0, 100, 3);
            versionText = getLabel(286);
            textWidths = sprites[5].getLineBreaks(versionText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.screenGraphics, versionText, textWidths, 200, 157, 0, 100, 3);
         }

         sprites[5].selectPalette(0);
      }

   }

   /**
    * Returns 2 if any stat misses its tier 1 threshold, 0 if all stats also meet tier 0, and 1
    * otherwise. Stats 0 and 2 must be at most their threshold; stats 1 and 3 must be at least
    * theirs.
    */
   private static int levelZoneFor(int level) {
      if (levelStats[0] / 1000 <= collisionData[1][0][level] && levelStats[1] >= collisionData[1][1][level] && levelStats[2] <= collisionData[1][2][level] && levelStats[3] >= collisionData[1][3][level]) {
         return levelStats[0] / 1000 <= collisionData[0][0][level] && levelStats[1] >= collisionData[0][1][level] && levelStats[2] <= collisionData[0][2][level] && levelStats[3] >= collisionData[0][3][level] ? 0 : 1;
      } else {
         return 2;
      }
   }

   /**
    * Result screen: step 0 loads assets and builds the rating animation, 1 handles advancing, 2
    * draws to an offscreen buffer, 3 frees everything.
    */
   private static void handleResultStep(int step) {
      int nextLevel;
      if (step == 0) {
         nextLevel = levelIndex;

         int q;
         for(q = 0; q < levelOrder.length - 1; ++q) {
            if (nextLevel == levelOrder[q]) {
               nextLevel = levelOrder[q + 1];
               break;
            }
         }

         // A successor past the last level selects -1 instead of 2.
         if (nextLevel >= directionMask.length) {
            setSelection(-1, 0, false);
         } else {
            setSelection(2, 0, false);
         }

         leaveGame();
         MathUtil.randomInt(0, 20);
         lifeCount = 0;
         // Sprite pack "/6" is opened only when a result sprite is missing, and is always closed
         // before continuing.
         if (sprites[12] == null || sprites[13] == null) {
            MathUtil.openPack("/6");
            if (sprites[13] == null) {
               sprites[13] = createWidget(9, 1, true, true);
            }

            MathUtil.closePack();
         }

         canAdvance = false;
         versionText = getLabel(46 + levelIndex);
         if (levelStars == null) {
            levelStars = new int[4];
         }

         for(q = 0; q < levelStars.length; ++q) {
            levelStars[q] = 0;
         }

         // The animation starts off screen at y -100 and loops the levelZone sequence; step 2
         // moves it to its real position.
         gameSettings = new Animation(sprites[13], 0, -100);
         gameSettings.play(levelZone, -1);
         needsRedraw = true;
         dirty = true;
         createOffscreenBuffer();
      }

      if (step == 1) {
         // On the last level the 65536 key cannot count as a bonus-round advance.
         if (levelIndex >= directionMask.length - 1) {
            isBonusRound = false;
         } else {
            isBonusRound = isKeyPressed(65536);
         }

         if (canAdvance && (isKeyPressed(32768) || isBonusRound)) {
            for(nextLevel = 0; nextLevel < levelOrder.length - 1; ++nextLevel) {
               if (levelIndex == levelOrder[nextLevel]) {
                  levelIndex = levelOrder[nextLevel + 1];
                  break;
               }
            }

            // Advancing unlocks the successor and grows levelCount, capped at the number of
            // levels, so the progress made temporarily in handleLevelStep now becomes permanent.
            unlocked[levelIndex] = true;
            if (levelIndex >= levelCount) {
               levelCount = levelIndex + 1;
               if (levelCount > directionMask.length) {
                  levelCount = directionMask.length;
               }
            }

            // Running past the last level pins levelIndex to the last level, then goes to state 24
            // when InputHandler is enabled, or to the menu otherwise.
            if (levelIndex >= directionMask.length) {
               levelIndex = directionMask.length - 1;
               finishLevel();
               if (bestScore == 1 && !allSelected) {
                  allSelected = true;
               }

               if (InputHandler.isEnabled()) {
                  requestState(24);
               } else {
                  menuMode = 2;
                  nextScreen = 6;
                  requestState(4);
               }
            } else {
               if (isKeyPressed(65536)) {
                  playSfx(14);
                  menuMode = 2;
                  nextScreen = 6;
                  requestState(4);
               }

               // The 32768 key moves on through state 4 to screen 17 with menuMode 1.
               if (isKeyPressed(32768)) {
                  playSfx(15);
                  nextScreen = 17;
                  menuMode = 1;
                  requestState(4);
               }
            }
         }
      }

      // Runs only when a redraw is flagged. dirty rebuilds the offscreen image once, and later
      // frames just flush it.
      if (step == 2 && (needsRedraw || MathUtil.forceRepaint)) {
         if (dirty) {
            beginOffscreenDraw();
            sprites[5].selectPalette(0);
            MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);
            sprites[5].selectPalette(0);
            sprites[5].drawString(MathUtil.screenGraphics, versionText, 33, 40, 36);
            String header = getLabel(311);
            String wrapped = sprites[5].wrapText(header, 340);
            if (levelIndex >= directionMask.length - 1 && bestScore == 1 && isSaveRequested) {
               sprites[5].drawString(MathUtil.screenGraphics, wrapped, 200, 55, 3);
            }

            canAdvance = true;

            // Rows sit 22 pixels apart from y 75, so rows 0 to 3 land at 75, 97, 119 and 141. Row
            // 0 is shown through formatTime after dividing by 1000.
            for(nextLevel = 0; nextLevel < levelStars.length; ++nextLevel) {
               int labelId;
               // Only row 2 can swap its label, from 302 to 310, when that stat is 1 or less.
               if ((labelId = 300 + nextLevel) == 302 && nextLevel == 2 && levelStats[nextLevel] <= 1) {
                  labelId = 310;
               }

               sprites[5].drawString(MathUtil.screenGraphics, getLabel(labelId), 33, 75 + nextLevel * 22, 0);
               if (nextLevel == 0) {
                  sprites[5].drawString(MathUtil.screenGraphics, formatTime(levelStats[nextLevel] / 1000), 333, 75 + nextLevel * 22, 24);
               } else {
                  sprites[5].drawString(MathUtil.screenGraphics, new StringBuffer().append(levelStats[nextLevel]).append("").toString(), 333, 75 + nextLevel * 22, 24);
               }
            }

            if (canAdvance) {
               canAdvance = false;
               gameSettings.setPosition(200, 187);
               canAdvance = true;
               gameSettings.update(MathUtil.frameDelta);
               gameSettings.draw();
            }

            dirty = false;
            endOffscreenDraw();
         }

         flushOffscreen();
      }

      // Zeroes stats and stars so the next result screen starts clean, and drops the animation,
      // sprite 13 and the offscreen buffer.
      if (step == 3) {
         for(nextLevel = 0; nextLevel < levelStars.length; ++nextLevel) {
            int[] stars = levelStars;
            levelStats[nextLevel] = 0;
            stars[nextLevel] = 0;
         }

         gameSettings = null;
         if (sprites[13] != null) {
            sprites[13] = null;
         }

         releaseOffscreenBuffer();
      }

   }

   /**
    * Every byte starts as -1, so record slots that are never written stay filled with -1.
    */
   private static void allocSaveBuffer() {
      if (musicData != null) {
         musicData = null;
      }

      musicData = new byte[4686];

      for(int i = 0; i < musicData.length; ++i) {
         musicData[i] = -1;
      }

   }

   /**
    * Writes the header at fixed offsets: camera at 0 and 2, record count at 4, player spawn id at
    * 6, position at 8 and 10, animation and state at 12 and 14, flags at 16, then frame, extra
    * state, six stats and held item up to 36. Values are cut to 16 bits.
    */
   public static void saveLevel() {
      if (musicData == null || musicData.length != 4686) {
         allocSaveBuffer();
      } else {
         for(int i = 0; i < musicData.length; ++i) {
            musicData[i] = -1;
         }
      }

      new StringBuffer().append("Save Level Info:").append(enemyCount);
      // header: camera, entity count and player state; entity records of 16 bytes start at offset 46
      MathUtil.writeShort(musicData, 0, (short)cameraX2);
      MathUtil.writeShort(musicData, 2, (short)cameraY2);
      MathUtil.writeShort(musicData, 4, (short)enemyCount);
      MathUtil.writeShort(musicData, 6, (short)player.spawnId);
      MathUtil.writeShort(musicData, 8, (short)(((Actor)player).posX >> 8));
      MathUtil.writeShort(musicData, 10, (short)(((Actor)player).posY >> 8));
      if (player.animSprite != null) {
         MathUtil.writeShort(musicData, 14, (short)((Actor)player).state);
         MathUtil.writeShort(musicData, 12, (short)player.animPlayer.animId);
      } else {
         // With no animation sprite, state 1 and animation 0 are stored instead.
         MathUtil.writeShort(musicData, 14, (short)1);
         MathUtil.writeShort(musicData, 12, (short)0);
      }

      MathUtil.writeInt(musicData, 16, player.flags);
      MathUtil.writeShort(musicData, 20, (short)player.frameIndex);
      MathUtil.writeShort(musicData, 22, (short)player.extraState);
      MathUtil.writeShort(musicData, 24, (short)player.stats[9]);
      MathUtil.writeShort(musicData, 26, (short)player.stats[10]);
      MathUtil.writeShort(musicData, 28, (short)player.stats[11]);
      MathUtil.writeShort(musicData, 30, (short)player.stats[16]);
      MathUtil.writeShort(musicData, 32, (short)player.stats[17]);
      MathUtil.writeShort(musicData, 34, (short)player.stats[18]);
      MathUtil.writeShort(musicData, 36, (short)player.heldItem);
      // lastEntity starts at enemyCount, so no record is shifted until a type 0 entity has been
      // seen.
      int lastEntity = enemyCount;

      for(int entity = 0; entity < enemyCount; ++entity) {
         int offset = 46 + entity * 16;
         // Once a type 0 entity is met, each later entity is written one record earlier. Its
         // successor takes the slot that entity would have filled.
         if (entity > lastEntity) {
            offset -= 16;
         }

         if (entities[entity] != null && entities[entity].type == 0) {
            lastEntity = entity;
         }

         // Entities that are null, have no spawn id (-1), have flag bit 32768 set, or are type 0
         // are skipped; their slots keep the -1 fill.
         if (entities[entity] != null && entities[entity].spawnId != -1 && (entities[entity].flags & 32768) == 0 && entities[entity].type != 0) {
            MathUtil.writeShort(musicData, offset + 0, (short)entities[entity].spawnId);
            // This resets state 10 to 0 on the live actor itself, not only in the stored record.
            if (entities[entity].type == 1 && ((Actor)entities[entity]).state == 10) {
               ((Actor)entities[entity]).state = 0;
            }

            // positions are stored in 24.8 fixed point
            int tileX = ((Actor)entities[entity]).posX >> 8;
            int tileY = ((Actor)entities[entity]).posY >> 8;
            MathUtil.writeShort(musicData, offset + 2, (short)tileX);
            MathUtil.writeShort(musicData, offset + 4, (short)tileY);
            MathUtil.writeShort(musicData, offset + 6, (short)entities[entity].getAnimId());
            MathUtil.writeShort(musicData, offset + 8, (short)((Actor)entities[entity]).state);
            MathUtil.writeInt(musicData, offset + 10, entities[entity].flags);
            MathUtil.writeShort(musicData, offset + 14, (short)entities[entity].frameIndex);
         }
      }

   }

   /**
    * True only for a buffer of the exact snapshot size whose stored record count is above zero.
    */
   private static boolean hasSaveData() {
      if (musicData != null && musicData.length == 4686) {
         short count;
         if ((count = MathUtil.readShort(musicData, 4)) <= 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing unless there is a snapshot and packedData. Otherwise it restores the camera and
    * walks every packed record, building the player and each entity whose record[1] matches a
    * saved spawn id. It then sorts units and returns to screen state 0.
    */
   private static void loadLevel() {
      if (!hasSaveData()) {
      } else if (packedData == null) {
      } else {
         cameraX2 = MathUtil.readShort(musicData, 0);
         cameraY2 = MathUtil.readShort(musicData, 2);
         short count = MathUtil.readShort(musicData, 4);
         int pos = 0;

         while(true) {
            if (pos < packedData.length) {
               // each packed record is a length byte followed by little-endian shorts
               int len = packedData[pos++] & 255;
               short[] record = new short[len];

               for(int w = 0; w < len; ++w) {
                  record[w] = (short)(packedData[pos] & 255 | (packedData[pos + 1] & 255) << 8);
                  pos += 2;
               }

               short typeId;
               // The record whose id matches the saved player spawn id (offset 6) becomes the
               // player. Its stats, position, state, flags and animation come from the header, its
               // bounds come from frameDelays.
               if ((typeId = record[1]) == MathUtil.readShort(musicData, 6)) {
                  short recordId;
                  Actor loaded;
                  player = (Hud)(loaded = Actor.create(recordId = record[0], record));
                  Hud.savedBounds[0] = 0;
                  Hud.savedBounds[1] = 0;
                  Hud.savedBounds[2] = frameDelays[2];
                  Hud.savedBounds[3] = frameDelays[3];
                  player.stats[9] = MathUtil.readShort(musicData, 24);
                  player.stats[10] = MathUtil.readShort(musicData, 26);
                  player.stats[11] = MathUtil.readShort(musicData, 28);
                  player.extraState = MathUtil.readShort(musicData, 22);
                  player.stats[16] = MathUtil.readShort(musicData, 30);
                  player.stats[17] = MathUtil.readShort(musicData, 32);
                  player.stats[18] = MathUtil.readShort(musicData, 34);
                  player.heldItem = MathUtil.readShort(musicData, 36);
                  // Positions were stored as whole units, so shifting back by 8 restores them with
                  // a zero fraction.
                  loaded.posX = MathUtil.readShort(musicData, 8) << 8;
                  loaded.posY = MathUtil.readShort(musicData, 10) << 8;
                  loaded.state = MathUtil.readShort(musicData, 14);
                  loaded.flags = MathUtil.readInt(musicData, 16);
                  short anim2 = MathUtil.readShort(musicData, 20);
                  short anim1 = MathUtil.readShort(musicData, 12);
                  // Animation is restored only for types 0 to 99 that are not fixed types.
                  if (loaded.type >= 0 && loaded.type < 100 && !Actor.isFixedType(loaded.type)) {
                     loaded.playAnimation(anim1, anim2);
                  }
               }

               // Linear search of the saved records; the first one with this spawn id builds the
               // actor, and a packed record with no match creates nothing.
               for(int w = 0; w < count; ++w) {
                  int offset = 46 + w * 16;
                  if (typeId == MathUtil.readShort(musicData, offset + 0)) {
                     short recordId;
                     Actor loaded;
                     // A type 0 actor is created but gets no saved state.
                     if ((loaded = Actor.create(recordId = record[0], record)).type == 0) {
                        break;
                     }

                     // A type 8 actor with stats[0] of 0 becomes the input controller. Any other
                     // type 8 with stats[9] set gets a fresh Order sequence instead of its saved
                     // position and state.
                     if (loaded.type == 8) {
                        if (loaded.stats[0] == 0) {
                           input = (AiController)loaded;
                           input.flags |= 4;
                        } else if (loaded.stats[9] != -1) {
                           loaded.sequence = null;
                           loaded.sequence = new Order();
                           int seqIndex = Order.indexOf(loaded.stats[9]);
                           loaded.sequence.select(seqIndex);
                           loaded.sequence.start();
                           break;
                        }
                     }

                     loaded.posX = MathUtil.readShort(musicData, offset + 2) << 8;
                     loaded.posY = MathUtil.readShort(musicData, offset + 4) << 8;
                     loaded.state = MathUtil.readShort(musicData, offset + 8);
                     loaded.flags = MathUtil.readInt(musicData, offset + 10);
                     // A restored controller in state 4 is put back to state 0.
                     if (loaded.type == 8 && loaded.stats[0] == 0) {
                        input = (AiController)loaded;
                        if (((Actor)input).state == 4) {
                           ((Actor)input).state = 0;
                        }
                     }

                     short anim2 = MathUtil.readShort(musicData, offset + 14);
                     short anim1 = MathUtil.readShort(musicData, offset + 6);
                     // Type 30 never gets its saved animation replayed.
                     if (loaded.type != 30 && loaded.type >= 0 && loaded.type < 100 && !Actor.isFixedType(loaded.type)) {
                        loaded.playAnimation(anim1, anim2);
                     }
                     break;
                  }
               }

               continue;
            }

            // Runs once packedData is used up, after all actors exist.
            sortUnitsById(0);
            setScreenState(0);
            break;
         }

      }
   }

   public static boolean isDemoMode() {
      return false;
   }

   private static void drawEntities(Graphics graphics) {
      for(int k = 0; k < entityCount; ++k) {
         drawables[k].drawSpeech(graphics);
      }

   }

   /**
    * Covers the whole screen in the current colour while bgOffset is positive.
    */
   private static void drawFlash(Graphics graphics) {
      if (bgOffset > 0) {
         MathUtil.fillRectOn(graphics, 0, 0, 400, 240);
      }

   }

   /**
    * Clips below the 35-pixel HUD strip, then draws background sequence 0 and the locked message.
    */
   private static void drawTitleFrame() {
      MathUtil.setClip(0, 35, 400, 240);
      drawBackground(0);
      drawLockedMessage();
   }

   /**
    * Shown only when nothing is animating, no dialog is open and the screen state is not 8. Module
    * 19 is drawn while button 0 is pressed, 18 otherwise; in every other case barWidth is reset to
    * 0.
    */
   private static void drawLockedMessage() {
      if (!animating && dialog == null && getScreenState() != 8) {
         if (dialog == null) {
            sprites[4].drawTextBlock(MathUtil.screenGraphics, getLabel(232), sprites[4].getLineBreaks(getLabel(232), 250, 250), 210, 37, 0, 4, 17);
            if (achievements.isButtonPressed(0)) {
               sprites[14].drawModule(MathUtil.screenGraphics, 19, 310, 210, 0);
            } else {
               sprites[14].drawModule(MathUtil.screenGraphics, 18, 310, 210, 0);
            }
         }
      } else {
         barWidth = 0;
      }

   }

   /**
    * animFrame3 advances when frameCount is a multiple of 3 (frames 0, 3, 6, ...) and wraps to 0
    * at the sequence's frame count. The frame is drawn centred on the full screen, and the
    * previous clip is restored afterwards.
    */
   private static void drawBackground(int index) {
      saveClipRect();
      MathUtil.screenGraphics.setClip(0, 0, 400, 240);
      if (hudSprites[12] != null) {
         if (MathUtil.frameCount % 3 == 0) {
            ++animFrame3;
         }

         int frames = hudSprites[12].getFrameCount(index);
         if (animFrame3 >= frames) {
            animFrame3 = 0;
         }

         hudSprites[12].drawFrame(MathUtil.screenGraphics, index, animFrame3, 200, 120, 0);
      }

      restoreClipRect();
   }
}
