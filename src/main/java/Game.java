/*
 * Runs loading and unloading of game resources one step per call and draws the soft-key labels, a
 * gauge and a scrolling item list. menuMode selects a step sequence and inputDelay indexes the
 * step within it. runCurrentStep advances inputDelay after each step until it reaches fadeLevel3,
 * which latches canStart. A resource opened with loadResource usually stays open across several
 * steps until a later finishLoad, and the steps in between read indexed objects from it. The item
 * list state (collectedItems, flags, alpha, cursorIndex, coins) is set by setItems and layoutPage,
 * changed by markUsed and navigateItems, and read by drawItemList, drawItemRow and drawScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends MathUtil {
	/**
	 * Runs the one step numbered inputDelay for the current menuMode, then increments inputDelay
	 * unless canStart is already set. An exception in a step is printed and swallowed, so the
	 * counter still advances and the next call runs the following step. Mode 0 builds menu
	 * widgets, mode 1 frees them and loads a level, mode 2 tears the level down and rebuilds the
	 * menu sprites, and mode 4 loads a reduced set. Any other mode only advances the counter.
	 */
	private static void runCurrentStep() {
		// steps that break out of this block skip the shared sprite check after the first switch
		loadStep: {
			try {
				if (menuMode == 0) {
					switch (inputDelay) {
					case 0: {
						// Builds "/" followed by the code of currentLevel and opens it with index
						// 0, while mode 1 step 2 opens the same path through openLevelArchive with
						// index 1 + levelIndex.
						String s = (new StringBuffer().append("/")).append(Levels.codes[currentLevel]).toString();
						MathUtil.openArchive(s, 0);
						break loadStep;
					}

					case 1:
						MathUtil.loadResource("/2");
						break loadStep;

					case 2:
						sprites[4] = createWidget(1, 7, false, false);
						// From here sprites[5] refers to the same Sprite object as sprites[4].
						sprites[5] = sprites[4];
						int lk;
						// findRouteSlot runs only when hasRoute is true, and a result of -1 leaves
						// the sprite's variant untouched.
						if (hasRoute(1, "/2") && (lk = findRouteSlot(1, "/2")) != -1)
							sprites[4].setVariant(lk);
						break loadStep;

					case 3:
						// Reads object 0 of the "/2" resource loaded in step 1, which stays open
						// until step 4 calls finishLoad.
						short[] lj = (short[]) MathUtil.readObject(0);
						sprites[4].setData(lj);
						sprites[5].copyFrom(sprites[4]);
						sprites[5].resetFrames();
						break loadStep;

					case 4:
						MathUtil.finishLoad();
						break loadStep;

					case 5:
						MathUtil.loadResource("/6");
						// Steps 5 and 6 use a plain break and reach the sprites[2] check below the
						// switch; every other step breaks out of loadStep and skips it.
						break;

					case 6:
						break;

					case 7:
						MathUtil.loadResource("/6");
						sprites[3] = createWidget(1, 0, false, false);
						sprites[12] = createWidget(6, 1, true, true);
						sprites[8] = createWidget(3, 0, false, false);
						sprites[9] = createWidget(4, 1, true, true);
						sprites[14] = createWidget(7, 1, true, true);
						buttons = new Animation(sprites[14], 0, 0);
						sprites[15] = createWidget(8, 0, false, false);
						sprites[10] = createWidget(5, 0, false, false);
						break loadStep;

					case 8:
						sprites[7] = createWidget(2, 0, false, false);
						break loadStep;

					case 9:
						MathUtil.finishLoad();
						break loadStep;

					case 10:
						MathUtil.loadResource("/5");
						break loadStep;

					case 11:
						MathUtil.finishLoad();
						break loadStep;

					case 12:
						MathUtil.loadResource("/4");
						// imageBytes must be read before finishLoad closes "/4" in this same step.
						imageBytes = (byte[]) MathUtil.readObject(7);
						MathUtil.finishLoad();
						loadSoundData();
						break loadStep;

					case 13:
						MathUtil.loadResource("/3");
						loadSoundData();
						break loadStep;

					case 14:
						MathUtil.finishLoad();
						break loadStep;

					case 17:
						MathUtil.loadResource("/7");
						byte abyte0[] = MathUtil.readBytes(0);
						// Decodes the raw bytes of object 0 into an Image while "/7" is still
						// open.
						backgroundImages[0] = Image.createImage(abyte0, 0, abyte0.length);
						MathUtil.finishLoad();
						break loadStep;

					default:
						break loadStep;
					}
					// Reached only from steps 5 and 6; it creates sprites[2] once, from object 0
					// with mask 2, so only frame 1 gets a frame box.
					if (sprites[2] == null)
						sprites[2] = createWidget(0, 2, true, false);
				}
				else if (menuMode == 1) {
					// Cleared on every mode 1 step, not only the first.
					inSlotMode = false;
					switch (inputDelay) {
					case 0:
						if (backgroundImages[0] != null)
							backgroundImages[0] = null;
						if (sprites != null) {
							if (sprites[2] != null) {
								sprites[2].build();
								sprites[2] = null;
							}
							if (sprites[12] != null)
								sprites[12] = null;
							if (sprites[3] != null) {
								sprites[3].build();
								sprites[3] = null;
							}
							if (sprites[10] != null) {
								sprites[10].build();
								sprites[10] = null;
							}
						}
						// Step 0 drops the menu background, the menu sprites and the banner before
						// any level data is loaded.
						releaseOffscreenBuffer();
						bannerSprite = null;
						MathUtil.resetScene();
						break;

					case 1:
						MathUtil.loadResource("/4");
						// loadTables reads from "/4" between its loadResource and its finishLoad,
						// in the same step.
						loadTables();
						MathUtil.finishLoad();
						break;

					case 2:
						String s1 = (new StringBuffer().append("/")).append(Levels.codes[currentLevel]).toString();
						openLevelArchive(s1, 1 + levelIndex);
						break;

					case 3:
						// resourcePaths holds two entries per level: the even one is loaded here
						// and the odd one in step 6, so levelIndex 2 uses entries 4 and 5. This
						// resource stays open through loadHeroSprite in step 4 until step 5 closes
						// it.
						MathUtil.loadResource(resourcePaths[levelIndex << 1]);
						break;

					case 4:
						loadHeroSprite();
						break;

					case 5:
						MathUtil.finishLoad();
						break;

					case 6:
						MathUtil.loadResource(resourcePaths[(levelIndex << 1) + 1]);
						loadHud();
						break;

					case 7:
						initHud();
						break;

					case 8:
						MathUtil.finishLoad();
						break;

					case 9:
						buildReachability();
						break;

					case 10:
						MathUtil.loadResource("/8");
						// Allocated only if absent, with 14 slots; steps 11 to 24 then fill them
						// from "/8", and step 25 closes that resource.
						if (hudSprites == null)
							hudSprites = new Sprite[14];
						break;

					case 25:
						MathUtil.finishLoad();
						break;

					case 26:
						MathUtil.loadResource("/9");
						break;

					case 27:
						// Each animFrames row holds a hudSprites index, the first argument to
						// setFrameData, and an object index in "/9". Rows whose sprite is null are
						// skipped.
						for (int i = 0; i < animFrames.length; i++)
							if (hudSprites[animFrames[i][0]] != null)
								hudSprites[animFrames[i][0]].setFrameData(animFrames[i][1], MathUtil.readBytes(animFrames[i][2]));

						break;

					case 28:
						MathUtil.finishLoad();
						break;

					case 29:
						// When packedData is null no actors are created, but the save buffer, the
						// play times and animTick are still reset.
						if (packedData != null) {
							parseRecords(packedData);
							sortUnitsById(0);
						}
						allocSaveBuffer();
						clearPlayTimes();
						animTick = 0;
						break;

					case 30:
					case 31:
						break;

					default:
						// Steps 11 to 24 map to animations 0 to 13, so step 11 loads 0 and step 24
						// loads 13; steps past 31 do nothing.
						if (inputDelay >= 11 && inputDelay < 25)
							loadAnimation(inputDelay - 11);
						break;
					}
				}
				else if (menuMode == 2) {
					switch (inputDelay) {
					case 0:
						resetAll();
						resetGame2(true);
						clearSprites();
						clearTables();
						break;

					case 1:
						if (hudSprites != null) {
							for (int j = 0; j < 14; j++)
								if (hudSprites[j] != null) {
									hudSprites[j].release();
									hudSprites[j] = null;
								}

						}
						hudSprites = null;
						break;

					case 2:
						releaseResources();
						MathUtil.resetScene();
						break;

					case 3:
						MathUtil.loadResource("/6");
						if (sprites[12] == null)
							sprites[12] = createWidget(6, 1, true, true);
						sprites[2] = createWidget(0, 2, true, false);
						sprites[3] = createWidget(1, 0, false, false);
						sprites[10] = createWidget(5, 0, false, false);
						sprites[8] = createWidget(3, 0, false, false);
						MathUtil.finishLoad();
						// "/6" is closed before "/7" is opened, so the two resources are never
						// open together in this step.
						MathUtil.loadResource("/7");
						byte abyte1[] = MathUtil.readBytes(0);
						abyte1 = null;
						abyte1 = MathUtil.readBytes(0);
						backgroundImages[0] = Image.createImage(abyte1, 0, abyte1.length);
						MathUtil.finishLoad();
						break;
					}
				}
				else if (menuMode == 4) {
					switch (inputDelay) {
					case 0:
						MathUtil.loadResource("/6");
						sprites[2] = createWidget(0, 2, true, false);
						break;

					case 2:
						sprites[10] = createWidget(5, 0, false, false);
						sprites[12] = createWidget(6, 1, true, true);
						MathUtil.finishLoad();
						break;

					default:
						// Every mode 4 step other than 0 and 2 only requests garbage collection.
						System.gc();
						break;
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		// Once inputDelay reaches fadeLevel3, canStart latches true and inputDelay stops changing,
		// so each later call reruns that same step.
		if (!canStart)
			if (++inputDelay >= fadeLevel3)
				canStart = true;
	}

	/**
	 * Must run while "/4" is open; it reads objects 0 to 4 and 6 into static tables, and the
	 * result of object 6 is not kept.
	 */
	private static void loadTables() {
		AiController.unitStats = (int[][]) MathUtil.readObject(0);
		AiController.restDurations = (int[]) MathUtil.readObject(1);
		AiController.spriteOffsets = (int[][]) MathUtil.readObject(2);
		Actor.frameTable = (int[][]) MathUtil.readObject(3);
		MathUtil.readObject(6);
		Hud.weaponStats = (int[]) MathUtil.readObject(4);
	}

	/**
	 * Undoes loadTables by dropping every table it filled.
	 */
	private static void clearTables() {
		AiController.unitStats = (int[][]) null;
		AiController.restDurations = null;
		AiController.spriteOffsets = (int[][]) null;
		Actor.frameTable = (int[][]) null;
		Hud.weaponStats = null;
	}

	/**
	 * Decodes packedData into actors. Each record is a length byte n followed by n little-endian
	 * shorts, and the first short is the actor id. For example, bytes 02 05 00 FF 7F give the
	 * shorts 5 and 0x7FFF, with id 5. A record whose length byte is 0, or one cut short, throws
	 * inside the loop; the catch ends parsing and keeps the actors already created. Because j is a
	 * short, an offset past 32767 wraps negative and the next read throws in the same way.
	 */
	private static void parseRecords(byte abyte0[]) {
		startFadeOut();
		fadeLevel = 32;
		short i = 0;
		short j = 0;
		try {
			// each record: a length byte, then that many little-endian shorts
			while (j < abyte0.length) {
				short word0 = j;
				// Masking keeps the length in the range 0 to 255.
				int j1 = (abyte0[j++] & 0xff) + 0;
				short[] aword = new short[j1];
				for (int k = 0; k < j1; k++) {
					aword[k] = (short) ((abyte0[j] & 0xff | (abyte0[j + 1] & 0xff) << 8) + 0);
					j += 2;
				}

				word0 = aword[0];
				// A special id is skipped only after its record has been consumed, so j still
				// points at the next record.
				if (isSpecialId(word0))
					continue;
				Actor actor = Actor.create(word0, aword);
				if (actor.type == 0)
					player = (Hud) actor;
				// A type 8 actor gets a running Order only when stats[0] is nonzero and stats[9]
				// is not -1; stats[9] selects the order through Order.lookup.
				if (actor.type == 8 && actor.stats[0] != 0 && actor.stats[9] != -1) {
					actor.sequence = null;
					actor.sequence = new Order();
					int l = Order.lookup(actor.stats[9]);
					actor.sequence.setup(l);
					actor.sequence.start();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same as createWidgetWithFlags with its last flag false.
	 */
	private static Sprite createWidget(int i, int j, boolean flag, boolean flag1) {
		return createWidgetWithFlags(i, j, flag, flag1, false);
	}

	/**
	 * Loads the frames of object i from the open resource. When flag is true, each set bit k of
	 * mask j gives frame k a box. For example, j = 2 touches only frame 1, and j = 0 skips the
	 * loop. The sprite is built only when flag and flag1 are both true.
	 */
	private static Sprite createWidgetWithFlags(int i, int j, boolean flag, boolean flag1, boolean flag2) {
		Sprite sprite = new Sprite();
		sprite.loadFrames(MathUtil.readBytes(i), 0);
		if (flag2)
			sprite.setEnabled(true);
		for (int k = 0; j >> k != 0; k++)
			if ((j >> k & 1) != 0 && flag)
				sprite.setFrameBox(k, 0, -1, -1);

		if (flag && flag1)
			sprite.build();
		return sprite;
	}

	/**
	 * drawScreen reads these: activeIndex governs the right-hand key, and hoverIndex2 governs the
	 * left-hand key.
	 */
	private static void setSelection(int i, int j, boolean flag) {
		hoverIndex2 = j;
		activeIndex = i;
		isGameOver = flag;
	}

	/**
	 * Draws the soft keys from sprites[9], with the left key at x 0 and the right key at x 400.
	 * Each key sits on the bottom edge, at 240 minus the height of frame (3,0). A key shows its
	 * pressed frame when its button is held and either GameController is available or a press or
	 * release is in progress. With activeIndex at -3, it also drives the gauge animation and the
	 * shrinking fanfare circle.
	 */
	private static void drawScreen() {
		if (currentState == 17)
			MathUtil.setClip(0, 0, 400, 240);
		Graphics g = MathUtil.screen;
		if (MathUtil.isScreenReady())
			g = MathUtil.screen;
		// Skips drawing when nothing requests a redraw and any popup belongs to states 12, 13 or
		// 14; states 17, 20 and 21 always draw.
		if (!needsRedraw && !MathUtil.pendingRedraw && (popup == null || currentState == 12 || currentState == 13 || currentState == 14) && currentState != 21 && currentState != 20 && currentState != 17)
			return;
		if (isGameOver) {
			g.setColor(0);
			MathUtil.fillRect(g, 0, 225, 400, 15);
		}
		if (controller.showTop && hoverIndex2 != -1 && activeIndex != -3 && hoverIndex2 != -2) {
			int lk = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
			if (controller.isButtonPressed(12))
				if (GameController.isAvailable())
					sprites[9].drawFrame(MathUtil.screen, 5, 0, 0, 240 - lk, 0);
				else if (!controller.isPressed() && !controller.isReleased())
					sprites[9].drawFrame(MathUtil.screen, 4, 0, 0, 240 - lk, 0);
				else
					sprites[9].drawFrame(MathUtil.screen, 5, 0, 0, 240 - lk, 0);
			else
				sprites[9].drawFrame(MathUtil.screen, 4, 0, 0, 240 - lk, 0);
			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.screen, getLabel(1), 30, 225, 3);
		}
		if (controller.showBottom && activeIndex != -1 && activeIndex != -3 && activeIndex != -2) {
			int i1 = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
			if (controller.isButtonPressed(13))
				if (GameController.isAvailable())
					sprites[9].drawFrame(MathUtil.screen, 3, 0, 400, 240 - i1, 0);
				else if (!controller.isPressed() && !controller.isReleased())
					sprites[9].drawFrame(MathUtil.screen, 2, 0, 400, 240 - i1, 0);
				else
					sprites[9].drawFrame(MathUtil.screen, 3, 0, 400, 240 - i1, 0);
			else
				sprites[9].drawFrame(MathUtil.screen, 2, 0, 400, 240 - i1, 0);
			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.screen, getLabel(2), 370, 225, 3);
		}
		if (sprites == null || sprites[5] == null) {
			return;
		}
		sprites[5].setPalette(0);
		// The two tests on hoverIndex2 together require it to be -2.
		if (!controller.showOverlay && hoverIndex2 != -1 && hoverIndex2 == -2 && hudSprites != null && hudSprites[8] != null)
			hudSprites[8].drawFrame(g, 28, 0, 0, 240, 0);
		if (activeIndex != -1) {
			if (popup != null && popup.shown && currentState == 17) {
				if (currentState == 17) {
					// In state 17 the right key goes back to its 80 by 32 box in the bottom-right
					// corner; the -3 branch below moves it to 170,10 and sets buttonMoved so this
					// restore runs.
					if (buttonLayoutPending || buttonMoved) {
						controller.setButtonDefault(13, 320, 208, 80, 32);
						buttonLayoutPending = false;
						buttonMoved = false;
					}
					int j2 = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
					if (controller.isButtonPressed(13) && (controller.isPressed() || controller.isReleased()))
						sprites[9].drawFrame(MathUtil.screen, 3, 0, 400, 240 - j2, 0);
					else
						sprites[9].drawFrame(MathUtil.screen, 2, 0, 400, 240 - j2, 0);
					// Key 13 held with no press or release in progress, while a dialog is
					// animating, unlocks and finishes the popup and drops the dialog.
					if (controller.isButtonPressed(13) && dialog != null && animating && !controller.isPressed() && !controller.isReleased()) {
						popup.locked = false;
						popup.finished = true;
						dialog.reset();
						dialog = null;
					}
					sprites[5].drawText(MathUtil.screen, getLabel(5), 360, 225, 3);
				}
			} else {
				if (activeIndex == -2)
					return;
				if (activeIndex == -3) {
					if (currentState != 17 || player.activeTarget != null && player.activeTarget.type == 26)
						return;
					if (delayTicks > 0 || fadeMode != 0 || dialog != null)
						return;
					Sprite lk1 = hudSprites[8];
					if (gauge == null)
						gauge = new Animation(lk1, 0, 0);
					gauge.setTimer(MathUtil.fadeTick);
					if (buttonLayoutPending) {
						controller.setButtonDefault(13, 170, 10, 80, 32);
						buttonLayoutPending = false;
						buttonMoved = true;
					}
					gauge.setPosition(180, 30);
					if (input != null && input.isEnabled() && (input.leftHeld || input.rightHeld)) {
						if (input.rightHeld) {
							if (gauge.isFinished() || gauge.currentAnim != 22)
								gauge.play(22, -1);
						} else if (input.leftHeld && (gauge.isFinished() || gauge.currentAnim != 20))
							gauge.play(20, -1);
					} else {
						// These player conditions return before the idle animation, the advance
						// and the fanfare below.
						if (player.weaponIndex == 1 || player.secondaryWeapon == 1 || player.secondaryWeapon == -1 || player.specialActive || ((Actor) (player)).kind == 38)
							return;
						if (gauge.currentAnim != 41 || gauge.isFinished())
							gauge.play(40, -1);
					}
					if (input != null && input.isEnabled() && (input.leftHeld || input.rightHeld))
						gauge.advance();
					// The circle shrinks by 33 per frame and stays centred near 364,232; for
					// example, a radius of 99 draws sizes 99, 66 and 33, then stops at 0.
					if (fanfareRadius > 0) {
						MathUtil.setAlpha(-1);
						MathUtil.fillArc(364 - (fanfareRadius >> 1), 232 - (fanfareRadius >> 1), fanfareRadius, fanfareRadius, 0, 360);
						fanfareRadius -= 33;
					}
				}
			}
		}
	}

	private static void clearSelection() {
		activeIndex = -1;
		hoverIndex2 = -1;
		isGameOver = false;
	}

	/**
	 * Copies the ids into collectedItems, which holds 20, so a longer array throws. flags becomes
	 * the count, and layoutPage positions the cursor with j rows per page.
	 */
	private static void setItems(int i, int ai[], int j) {
		items = ai;
		flags = ai.length;
		for (int k = 0; k < flags; k++)
			collectedItems[k] = ai[k];

		layoutPage(i, j);
	}

	private static void setItemsWithPrefix(int i, int j, int ai[], int k) {
		items = ai;
		flags = ai.length;
		itemPrefixId = j;
		for (int l = 0; l < flags; l++)
			collectedItems[l] = ai[l];

		layoutPage(i, k);
	}

	/**
	 * alpha is the rows per page and coins is the first visible row. A negative i starts the
	 * cursor at 0, and otherwise cellOffsets[i] gives the start. A cursor beyond flags resets to
	 * 0. For example, alpha 5 and cursorIndex 7 give coins 3, so rows 3 to 7 show.
	 */
	private static void layoutPage(int i, int j) {
		coins = 0;
		int k = 0;
		alpha = j;
		cursorIndex = i >= 0 ? cellOffsets[i] : k;
		if (cursorIndex > flags)
			cursorIndex = 0;
		if (cursorIndex > alpha - 1)
			coins = cursorIndex - (alpha - 1);
	}

	// the high bit marks an entry as used
	private static void markUsed(int i, boolean flag) {
		// Sets the high bit on every entry equal to i. When flag is true, each entry from the
		// first match onward is overwritten by its successor, which removes the match. For
		// example, [4,7,9] with markUsed(7, true) becomes 4,9 and flags becomes 2.
		boolean flag1 = false;
		for (int j = 0; j < flags; j++) {
			if (collectedItems[j] == i) {
				collectedItems[j] |= 0x80000000;
				if (flag)
					flag1 = true;
			}
			if (flag1)
				collectedItems[j] = collectedItems[j + 1];
		}

		if (flag1) {
			flags--;
			if (cursorIndex > flags)
				cursorIndex = 0;
			if (cursorIndex > alpha - 1)
				coins = cursorIndex - (alpha - 1);
		}
	}

	/**
	 * The first key mask moves the cursor back and the second moves it forward, both skipping
	 * entries with the high bit set. A list that fits one page wraps without touching coins. A
	 * longer list scrolls coins to keep the cursor visible; wrapping back from 0 with flags 8 and
	 * alpha 5 gives cursor 7 and coins 3.
	 */
	private static void navigateItems() {
		if (isPressed(1028)) {
			if (flags <= alpha) {
				int i = cursorIndex;
				do {
					// A cursor of -1, as processPendingAction sets, stays at -1 when moving back.
					if (i <= -1)
						break;
					if (--i < 0)
						i = flags - 1;
				} while ((collectedItems[i] & 0x80000000) == 0x80000000);
				cursorIndex = i;
			} else {
				do {
					cursorIndex--;
					if (cursorIndex < coins)
						coins--;
					if (cursorIndex < 0) {
						cursorIndex = flags - 1;
						coins = 0 > flags - alpha ? 0 : flags - alpha;
					}
				} while ((collectedItems[cursorIndex] & 0x80000000) == 0x80000000);
			}
			needsRedraw = true;
		}
		if (isPressed(2304)) {
			moveDown: {
				if (flags <= alpha) {
					int j = cursorIndex;
					do {
						if (j >= flags)
							break moveDown;
						// Wrapping forward lands on 0 without checking whether entry 0 is marked.
						if (++j > flags - 1) {
							cursorIndex = 0;
							break moveDown;
						}
					} while ((collectedItems[j] & 0x80000000) == 0x80000000);
					cursorIndex = j;
				} else {
					do {
						cursorIndex++;
						if (cursorIndex > coins + alpha - 1)
							coins++;
						if (cursorIndex == flags) {
							cursorIndex = 0;
							coins = 0;
						}
					} while ((collectedItems[cursorIndex] & 0x80000000) == 0x80000000);
				}
			}
			needsRedraw = true;
		}
	}

	/**
	 * Acts on nextState only when flag is true, but always clears it and returns true. 4 requests
	 * nextScreen, 1 requests state 4, 2 dims the list and clears both cursors, and 3 undims it.
	 */
	private static boolean processPendingAction(boolean flag) {
		if (flag) {
			if (nextState == 4)
				requestState(nextScreen);
			else if (nextState == 1)
				requestState(4);
			else if (nextState == 2) {
				dimmed = true;
				controller.reset();
				cursorIndex = -1;
				cursor = -1;
				dirty = true;
				needsRedraw = true;
			} else if (nextState == 3) {
				dimmed = false;
				controller.reset();
				cursorIndex = -1;
				dirty = true;
				needsRedraw = true;
			}
		}
		nextState = 0;
		return true;
	}

	private static void drawItems(int i, int j, boolean flag) {
		drawItemList(i, j, flag, false);
	}

	/**
	 * While dirty is set, cursorIndex is -1 during drawing so no row is highlighted, and it is
	 * restored afterward. min(flags, alpha) rows are drawn 37 pixels apart starting at row coins,
	 * so flags 0 draws nothing. Labels strip the high bit from the id, or, when items is null, use
	 * the prefix label plus a one-based number. Id 297 uses palette 3, marked entries use palette
	 * 2, and palette 0 is set only when the list is not dimmed.
	 */
	private static void drawItemList(int i, int j, boolean flag, boolean flag1) {
		int k = cursorIndex;
		if (dirty)
			cursorIndex = -1;
		String s = "";
		for (int l = 0; l < (flags < alpha ? flags : alpha); l++) {
			int i1 = (coins + l) % flags;
			if (i1 < 0)
				continue;
			if (!flag || flag1) {
				if (items != null)
					s = getLabel(collectedItems[i1] & 0xfffffff);
				else
					s = (new StringBuffer()).append(getLabel(itemPrefixId)).append(" ").append(i1 + 1).toString();
				s = s.toUpperCase();
				sprites[5].setText(s);
				if (collectedItems[i1] == 297)
					sprites[5].setPalette(3);
				else if ((collectedItems[i1] & 0x80000000) == 0x80000000)
					sprites[5].setPalette(2);
				else if (!dimmed)
					sprites[5].setPalette(0);
			}
			drawItemRow(i1, s, i, j + l * 37, cursorIndex == i1, 10, flag, flag1);
		}

		cursorIndex = k;
	}

	private static void drawBackground() {
		if (isMirrored)
			return;
		if (isMirrored)
			return;
		if (backgroundImages[0] == null)
			return;
		// Draws only when shouldDraw and blinkPhase both hold, anchored by the right edge and
		// vertical centre at 235,145.
		if (DrawUtil.shouldDraw(MathUtil.screen, backgroundImages[0], 1000, 1000, 10) && blinkPhase())
			MathUtil.screen.drawRegion(backgroundImages[0], 0, 0, backgroundImages[0].getWidth(), backgroundImages[0].getHeight(), 0, 235, 145, 10);
	}

	/**
	 * A selected row draws the highlight frame and its text. An unselected row under flag1 or
	 * flag2 draws the plain frame, plus part 4 of sprites[8] when the entry is marked. Its text is
	 * drawn only when dirty is set and flag2 is set or flag1 is not.
	 */
	private static void drawItemRow(int i, String s, int j, int k, boolean flag, int l, boolean flag1, boolean flag2) {
		if (flag) {
			if (GameController.isAvailable() || controller.isPressed() || controller.isReleased())
				sprites[9].drawFrame(MathUtil.screen, 1, 0, 400, k, 0);
			if (currentState == 10 || currentState == 14 || currentState == 11 || currentState == 22)
				sprites[9].drawFrame(MathUtil.screen, 1, 0, 400, k, 0);
			sprites[5].drawText(MathUtil.screen, s, j, k, l);
		} else if (flag1 || flag2) {
			sprites[9].drawPart(MathUtil.screen, 0, 400, k, 0);
			if ((collectedItems[i] & 0x80000000) == 0x80000000 && sprites[8] != null)
				sprites[8].drawPart(MathUtil.screen, 4, 400, k + 0, 0);
		}
		if ((!flag1 || flag2) && dirty)
			sprites[5].drawText(MathUtil.screen, s, j, k + 0, l);
	}

	static Hud player;
	public static Actor activeActor;
	public static AiController input;
	public static Dialog dialog;
	public static Actor selectedActor;
	public static int currentState;
	public static boolean fading;
	public static int menuMode;
	public static int nextScreen;
	/**
	 * Step counter for runCurrentStep within the current menuMode.
	 */
	public static int inputDelay;
	/**
	 * Step count at which canStart latches.
	 */
	public static int fadeLevel3;
	public static boolean canStart;
	/**
	 * -1 hides the left key; drawScreen also treats -2 specially.
	 */
	public static int hoverIndex2 = -1;
	/**
	 * -1 hides the right key, -2 returns early and -3 shows the gauge.
	 */
	public static int activeIndex = -1;
	public static boolean isGameOver = false;
	public static boolean buttonMoved;
	public static int[] cellOffsets = new int[9];
	public static int[] items;
	/**
	 * Item ids for the list, with the high bit marking an entry as used; the capacity is 20.
	 */
	public static int[] collectedItems = new int[20];
	public static int itemPrefixId;
	public static int cursorIndex;
	/**
	 * Index of the first visible row of the item list.
	 */
	public static int coins;
	/**
	 * Number of live entries in collectedItems.
	 */
	public static int flags;
	/**
	 * Rows shown per page of the item list.
	 */
	public static int alpha;
	/**
	 * Action code consumed and cleared by processPendingAction.
	 */
	public static int nextState;
	public static final int[] reservedIds = { 34, 35 };
	public static boolean dimmed;
	public static int cursor;
	static boolean isMirrored;
	public static int cellSize;
	public static int gridCols;
	public static int gridRows;
	public static int lastPage;
	public static int score;
	static int tickCount;
	static int tickLimit;
	public static int currentLevel;
	public static boolean inSlotMode;
	public static Image backgroundImages[];
	public static Sprite sprites[];
	public static Sprite hudSprites[];
	public static boolean needsRedraw;
	public static boolean dirty;
	public static int levelIndex;
	private static byte[] packedData;
	public static final String resourcePaths[];
	public static int cameraY2;
	static int stageTimer;
	public static int animTick;
	public static final int animFrames[][];
	public static int entityCount;
	public static int effectCount;
	static boolean animating;
	public static int lastTargetId;
	static int flashTicks;
	static int coinsTaken;
	static int auxState;
	private static int fadeLevel;
	public static int fadeMode;
	public static Animation bannerSprite;
	public static Order popup;
	public static int delayTicks;
	static Animation gauge;
	/**
	 * Diameter of the fanfare circle; it drops by 33 each frame while positive.
	 */
	static int fanfareRadius;
	public static int auxCounter;
	static byte imageBytes[];
	static int lastInput;
	public static GameController controller;
	public static Animation buttons;
	public static boolean buttonLayoutPending;
}
