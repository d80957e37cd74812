/*
 * Runs loading and unloading of game resources one step per call and draws the soft-key labels, a
 * gauge and a scrolling item list. loadMode selects a step sequence and loadStepIndex indexes the
 * step within it. runCurrentStep advances loadStepIndex after each step until it reaches loadStepCount,
 * which latches canStart. A resource opened with loadResource usually stays open across several
 * steps until a later finishLoad, and the steps in between read indexed objects from it. The item
 * list state (listItems, listItemCount, listPageRows, cursorIndex, listScrollTop) is set by setItems and layoutPage,
 * changed by markUsed and navigateItems, and read by drawItemList, drawItemRow and drawSoftKeys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends MathUtil {
	/**
	 * Runs the one step numbered loadStepIndex for the current loadMode, then increments loadStepIndex
	 * unless canStart is already set. An exception in a step is printed and swallowed, so the
	 * counter still advances and the next call runs the following step. Mode 0 builds menu
	 * widgets, mode 1 frees them and loads a level, mode 2 tears the level down and rebuilds the
	 * menu sprites, and mode 4 loads a reduced set. Any other mode only advances the counter.
	 */
	private static void runCurrentStep() {
		// steps that break out of this block skip the shared sprite check after the first switch
		loadStep: {
			try {
				if (loadMode == 0) {
					switch (loadStepIndex) {
					case 0: {
						// Builds "/" followed by the code of languageIndex and opens it with index
						// 0, while mode 1 step 2 opens the same path through loadTexts with
						// index 1 + levelIndex.
						String textPath = (new StringBuffer().append("/")).append(LanguageCodes.LANGUAGE_CODES[languageIndex]).toString();
						MathUtil.loadTexts(textPath, 0, 1);
						break loadStep;
					}

					case 1:
						MathUtil.loadResource("/2");
						break loadStep;

					case 2:
						sprites[4] = loadSprite(1, 7, false, false);
						// From here sprites[5] refers to the same Sprite object as sprites[4].
						sprites[5] = sprites[4];
						int widgetSlot;
						// findSpriteSlot runs only when hasSpriteSlot is true, and a result of -1 leaves
						// the sprite's variant untouched.
						if (hasSpriteSlot(1, "/2") && (widgetSlot = findSpriteSlot(1, "/2")) != -1)
							sprites[4].setVariant(widgetSlot);
						break loadStep;

					case 3:
						// Reads object 0 of the "/2" resource loaded in step 1, which stays open
						// until step 4 calls finishLoad.
						short[] frameData = (short[]) MathUtil.readObject(0);
						sprites[4].setData(frameData);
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
						sprites[3] = loadSprite(1, 0, false, false);
						sprites[12] = loadSprite(6, 1, true, true);
						sprites[8] = loadSprite(3, 0, false, false);
						sprites[9] = loadSprite(4, 1, true, true);
						sprites[14] = loadSprite(7, 1, true, true);
						buttons = new Animation(sprites[14], 0, 0);
						sprites[15] = loadSprite(8, 0, false, false);
						sprites[10] = loadSprite(5, 0, false, false);
						break loadStep;

					case 8:
						sprites[7] = loadSprite(2, 0, false, false);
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
						// trackPriorities must be read before finishLoad closes "/4" in this same step.
						trackPriorities = (byte[]) MathUtil.readObject(7);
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
						byte imageData[] = MathUtil.readBytes(0);
						// Decodes the raw bytes of object 0 into an Image while "/7" is still
						// open.
						badgeImages[0] = Image.createImage(imageData, 0, imageData.length);
						MathUtil.finishLoad();
						break loadStep;

					default:
						break loadStep;
					}
					// Reached only from steps 5 and 6; it creates sprites[2] once, from object 0
					// with mask 2, so only frame 1 gets a frame box.
					if (sprites[2] == null)
						sprites[2] = loadSprite(0, 2, true, false);
				}
				else if (loadMode == 1) {
					// Cleared on every mode 1 step, not only the first.
					firstLanguagePick = false;
					switch (loadStepIndex) {
					case 0:
						if (badgeImages[0] != null)
							badgeImages[0] = null;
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
						// Step 0 drops the menu background, the menu sprites and the hit splash
						// before any level data is loaded.
						releaseOffscreenBuffer();
						hitSplashSprite = null;
						MathUtil.collectGarbage();
						break;

					case 1:
						MathUtil.loadResource("/4");
						// loadTables reads from "/4" between its loadResource and its finishLoad,
						// in the same step.
						loadTables();
						MathUtil.finishLoad();
						break;

					case 2:
						String textPath = (new StringBuffer().append("/")).append(LanguageCodes.LANGUAGE_CODES[languageIndex]).toString();
						loadTexts(textPath, 1 + levelIndex);
						break;

					case 3:
						// resourcePaths holds two entries per level: the even one is loaded here
						// and the odd one in step 6, so levelIndex 2 uses entries 4 and 5. This
						// resource stays open through loadTileSheets in step 4 until step 5 closes
						// it.
						MathUtil.loadResource(resourcePaths[levelIndex << 1]);
						break;

					case 4:
						loadTileSheets();
						break;

					case 5:
						MathUtil.finishLoad();
						break;

					case 6:
						MathUtil.loadResource(resourcePaths[(levelIndex << 1) + 1]);
						initMap();
						break;

					case 7:
						loadMapLayer();
						break;

					case 8:
						MathUtil.finishLoad();
						break;

					case 9:
						scanResources();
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
						// When packedData is null no actors are created, but the checkpoint buffer,
						// the level stats and animTick are still reset.
						if (packedData != null) {
							parseRecords(packedData);
							sortActorsById(0);
						}
						allocCheckpointBuffer();
						clearLevelStats();
						animTick = 0;
						break;

					case 30:
					case 31:
						break;

					default:
						// Steps 11 to 24 map to animations 0 to 13, so step 11 loads 0 and step 24
						// loads 13; steps past 31 do nothing.
						if (loadStepIndex >= 11 && loadStepIndex < 25)
							loadActorSprite(loadStepIndex - 11);
						break;
					}
				}
				else if (loadMode == 2) {
					switch (loadStepIndex) {
					case 0:
						clearAll();
						resetLevel(true);
						unloadMap();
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
						releaseScripts();
						MathUtil.collectGarbage();
						break;

					case 3:
						MathUtil.loadResource("/6");
						if (sprites[12] == null)
							sprites[12] = loadSprite(6, 1, true, true);
						sprites[2] = loadSprite(0, 2, true, false);
						sprites[3] = loadSprite(1, 0, false, false);
						sprites[10] = loadSprite(5, 0, false, false);
						sprites[8] = loadSprite(3, 0, false, false);
						MathUtil.finishLoad();
						// "/6" is closed before "/7" is opened, so the two resources are never
						// open together in this step.
						MathUtil.loadResource("/7");
						byte imageData[] = MathUtil.readBytes(0);
						imageData = null;
						imageData = MathUtil.readBytes(0);
						badgeImages[0] = Image.createImage(imageData, 0, imageData.length);
						MathUtil.finishLoad();
						break;
					}
				}
				else if (loadMode == 4) {
					switch (loadStepIndex) {
					case 0:
						MathUtil.loadResource("/6");
						sprites[2] = loadSprite(0, 2, true, false);
						break;

					case 2:
						sprites[10] = loadSprite(5, 0, false, false);
						sprites[12] = loadSprite(6, 1, true, true);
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
		// Once loadStepIndex reaches loadStepCount, canStart latches true and loadStepIndex stops changing,
		// so each later call reruns that same step.
		if (!canStart)
			if (++loadStepIndex >= loadStepCount)
				canStart = true;
	}

	/**
	 * Must run while "/4" is open; it reads objects 0 to 4 and 6 into static tables, and the
	 * result of object 6 is not kept.
	 */
	private static void loadTables() {
		AiController.typeParams = (int[][]) MathUtil.readObject(0);
		AiController.restDurations = (int[]) MathUtil.readObject(1);
		AiController.frameAngles = (int[][]) MathUtil.readObject(2);
		Actor.homePoints = (int[][]) MathUtil.readObject(3);
		MathUtil.readObject(6);
		Hud.weaponStats = (int[]) MathUtil.readObject(4);
		weaponCount = Hud.weaponStats.length / 7;
	}

	/**
	 * Undoes loadTables by dropping every table it filled.
	 */
	private static void clearTables() {
		AiController.typeParams = null;
		AiController.restDurations = null;
		AiController.frameAngles = null;
		Actor.homePoints = null;
		Hud.weaponStats = null;
	}

	/**
	 * Must run while "/8" is open: reads entry animIndex into hudSprites[animIndex], with the frame boxes of
	 * palettes 0 to 3 (mask 15: the actors draw in palette 0, the ally in 2, the player in 3 or
	 * its weapon's) as loadSprite makes them. Only the slots that scanResources flagged for this
	 * level's actors are built.
	 */
	private static void loadActorSprite(int animIndex) {
		hudSprites[animIndex] = loadSprite(animIndex, 15, true, resourceFlags[animIndex] != 0);
	}

	/**
	 * Decodes packedData into actors. Each record is a length byte n followed by n little-endian
	 * shorts, and the first short is the actor id. For example, bytes 02 05 00 FF 7F give the
	 * shorts 5 and 0x7FFF, with id 5. A record whose length byte is 0, or one cut short, throws
	 * inside the loop; the catch ends parsing and keeps the actors already created. Because pos is a
	 * short, an offset past 32767 wraps negative and the next read throws in the same way.
	 */
	private static void parseRecords(byte data[]) {
		startFadeOut();
		fadeLevel = 32;
		short pos = 0;
		try {
			// each record: a length byte, then that many little-endian shorts
			while (pos < data.length) {
				short actorType = pos;
				// Masking keeps the length in the range 0 to 255.
				int shortCount = (data[pos++] & 0xff) + 0;
				short[] record = new short[shortCount];
				for (int k = 0; k < shortCount; k++) {
					record[k] = (short) ((data[pos] & 0xff | (data[pos + 1] & 0xff) << 8) + 0);
					pos += 2;
				}

				actorType = record[0];
				// An id in skippedIds is skipped only after its record has been consumed, so pos
				// still points at the next record.
				if (isSkippedId(actorType))
					continue;
				Actor actor = Actor.create(actorType, record);
				if (actor.type == 0)
					player = (Hud) actor;
				// A type 8 actor with stats[0] of 0 is the ally, as in loadCheckpoint.
				if (actor.type == 8 && actor.stats[0] == 0) {
					ally = (AiController) actor;
					ally.flags |= 4;
				}
				// A type 8 actor gets a running Order only when stats[0] is nonzero and stats[9]
				// is not -1; stats[9] selects the order through Order.findOrderId.
				if (actor.type == 8 && actor.stats[0] != 0 && actor.stats[9] != -1) {
					actor.sequence = null;
					actor.sequence = new Order();
					int orderId = Order.findOrderId(actor.stats[9]);
					actor.sequence.setOrderId(orderId);
					actor.sequence.start();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same as loadSpriteWithFlags with its last flag false.
	 */
	private static Sprite loadSprite(int objectIndex, int paletteMask, boolean makeBoxes, boolean freePalettes) {
		return loadSpriteWithFlags(objectIndex, paletteMask, makeBoxes, freePalettes, false);
	}

	/**
	 * Loads the frames of object objectIndex from the open resource. When makeBoxes is true, each set bit k of
	 * mask paletteMask gives frame k a box. For example, paletteMask = 2 touches only frame 1, and paletteMask = 0 skips the
	 * loop. The sprite is built only when makeBoxes and freePalettes are both true.
	 */
	private static Sprite loadSpriteWithFlags(int objectIndex, int paletteMask, boolean makeBoxes, boolean freePalettes, boolean drawEnabled) {
		Sprite sprite = new Sprite();
		sprite.loadFrames(MathUtil.readBytes(objectIndex), 0);
		if (drawEnabled)
			sprite.setEnabled(true);
		for (int k = 0; paletteMask >> k != 0; k++)
			if ((paletteMask >> k & 1) != 0 && makeBoxes)
				sprite.setFrameBox(k, 0, -1, -1);

		if (makeBoxes && freePalettes)
			sprite.build();
		return sprite;
	}

	/**
	 * drawSoftKeys reads these: rightKeyMode governs the right-hand key, and leftKeyMode governs the
	 * left-hand key.
	 */
	private static void setSoftKeys(int rightKey, int leftKey, boolean darkBar) {
		leftKeyMode = leftKey;
		rightKeyMode = rightKey;
		softKeyBackground = darkBar;
	}

	/**
	 * Draws the soft keys from sprites[9], with the left key at x 0 and the right key at x 400.
	 * Each key sits on the bottom edge, at 240 minus the height of frame (3,0). A key shows its
	 * pressed frame when its button is held and either GameController is available or a press or
	 * release is in progress. With rightKeyMode at -3, it also drives the gauge animation and the
	 * shrinking fanfare circle.
	 */
	private static void drawSoftKeys() {
		if (currentState == SCREEN_GAME)
			MathUtil.setClip(0, 0, 400, 240);
		Graphics graphics = MathUtil.graphics;
		if (MathUtil.isScreenReady())
			graphics = MathUtil.graphics;
		// Skips drawing when nothing requests a redraw and levelScript is null or the state is 12,
		// 13 or 14; states 17, 20 and 21 always draw.
		if (!needsRedraw && !MathUtil.repaintAll && (levelScript == null || currentState == 12 || currentState == 13 || currentState == 14) && currentState != 21 && currentState != 20 && currentState != SCREEN_GAME)
			return;
		if (softKeyBackground) {
			graphics.setColor(0);
			MathUtil.fillRect(graphics, 0, 225, 400, 15);
		}
		if (touchController.showLeftKey && leftKeyMode != -1 && rightKeyMode != -3 && leftKeyMode != -2) {
			int keyHeight = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
			if (touchController.isButtonPressed(12))
				if (GameController.isAvailable())
					sprites[9].drawFrame(MathUtil.graphics, 5, 0, 0, 240 - keyHeight, 0);
				else if (!touchController.isTouchDown() && !touchController.isTouchDragged())
					sprites[9].drawFrame(MathUtil.graphics, 4, 0, 0, 240 - keyHeight, 0);
				else
					sprites[9].drawFrame(MathUtil.graphics, 5, 0, 0, 240 - keyHeight, 0);
			else
				sprites[9].drawFrame(MathUtil.graphics, 4, 0, 0, 240 - keyHeight, 0);
			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.graphics, getLabel(1), 30, 225, 3);
		}
		if (touchController.showRightKey && rightKeyMode != -1 && rightKeyMode != -3 && rightKeyMode != -2) {
			int keyHeight = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
			if (touchController.isButtonPressed(13))
				if (GameController.isAvailable())
					sprites[9].drawFrame(MathUtil.graphics, 3, 0, 400, 240 - keyHeight, 0);
				else if (!touchController.isTouchDown() && !touchController.isTouchDragged())
					sprites[9].drawFrame(MathUtil.graphics, 2, 0, 400, 240 - keyHeight, 0);
				else
					sprites[9].drawFrame(MathUtil.graphics, 3, 0, 400, 240 - keyHeight, 0);
			else
				sprites[9].drawFrame(MathUtil.graphics, 2, 0, 400, 240 - keyHeight, 0);
			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.graphics, getLabel(2), 370, 225, 3);
		}
		if (sprites == null || sprites[5] == null) {
			return;
		}
		sprites[5].setPalette(0);
		// The two tests on leftKeyMode together require it to be -2.
		if (!touchController.compactTopButton && leftKeyMode != -1 && leftKeyMode == -2 && hudSprites != null && hudSprites[8] != null)
			hudSprites[8].drawFrame(graphics, 28, 0, 0, 240, 0);
		if (rightKeyMode != -1) {
			if (levelScript != null && levelScript.shown && currentState == SCREEN_GAME) {
				if (currentState == SCREEN_GAME) {
					// In state 17 the right key goes back to its 80 by 32 box in the bottom-right
					// corner; the -3 branch below moves it to 170,10 and sets buttonMoved so this
					// restore runs.
					if (buttonLayoutPending || buttonMoved) {
						touchController.setButtonDefault(13, 320, 208, 80, 32);
						buttonLayoutPending = false;
						buttonMoved = false;
					}
					int keyHeight = sprites[9].frameHeight(sprites[9].frameOf(3, 0));
					if (touchController.isButtonPressed(13) && (touchController.isTouchDown() || touchController.isTouchDragged()))
						sprites[9].drawFrame(MathUtil.graphics, 3, 0, 400, 240 - keyHeight, 0);
					else
						sprites[9].drawFrame(MathUtil.graphics, 2, 0, 400, 240 - keyHeight, 0);
					// Key 13 held with no press or release in progress, while a dialog is up and
					// scriptLocked is set, unlocks and finishes the level script and drops the
					// dialog.
					if (touchController.isButtonPressed(13) && dialog != null && scriptLocked && !touchController.isTouchDown() && !touchController.isTouchDragged()) {
						levelScript.locked = false;
						levelScript.finished = true;
						dialog.reset();
						dialog = null;
					}
					sprites[5].drawText(MathUtil.graphics, getLabel(5), 360, 225, 3);
				}
			} else {
				if (rightKeyMode == -2)
					return;
				if (rightKeyMode == -3) {
					if (currentState != SCREEN_GAME || player.aimTarget != null && player.aimTarget.type == 26)
						return;
					if (letterboxHeight > 0 || fadeMode != 0 || dialog != null)
						return;
					Sprite gaugeSprite = hudSprites[8];
					if (gauge == null)
						gauge = new Animation(gaugeSprite, 0, 0);
					gauge.setTimer(MathUtil.frameTime);
					if (buttonLayoutPending) {
						touchController.setButtonDefault(13, 170, 10, 80, 32);
						buttonLayoutPending = false;
						buttonMoved = true;
					}
					gauge.setPosition(180, 30);
					if (ally != null && !ally.disabled && (ally.postOrdered || ally.inAllyZone)) {
						if (ally.inAllyZone) {
							if (gauge.isFinished() || gauge.id != 22)
								gauge.play(22, -1);
						} else if (ally.postOrdered && (gauge.isFinished() || gauge.id != 20))
							gauge.play(20, -1);
					} else {
						// These player conditions return before the idle animation, the advance
						// and the fanfare below.
						if (player.weaponIndex == 1 || player.secondaryWeapon == 1 || player.secondaryWeapon == -1 || player.specialActive || player.state == 38)
							return;
						if (gauge.id != 40 || gauge.isFinished())
							gauge.play(40, -1);
					}
					if (ally != null && !ally.disabled && (ally.postOrdered || ally.inAllyZone))
						gauge.advance();
					// The circle shrinks by 33 per frame and stays centred near 364,232; for
					// example, a radius of 99 draws sizes 99, 66 and 33, then stops at 0.
					if (fanfareRadius > 0) {
						MathUtil.setColor(-1);
						MathUtil.fillArc(364 - (fanfareRadius >> 1), 232 - (fanfareRadius >> 1), fanfareRadius, fanfareRadius, 0, 360);
						fanfareRadius -= 33;
					}
				}
			}
		}
	}

	private static void clearSoftKeys() {
		rightKeyMode = -1;
		leftKeyMode = -1;
		softKeyBackground = false;
	}

	/**
	 * Copies the ids into listItems, which holds 20, so a longer array throws. listItemCount becomes
	 * the count, and layoutPage positions the cursor with rowsPerPage rows per page.
	 */
	private static void setItems(int startCell, int itemIds[], int rowsPerPage) {
		items = itemIds;
		listItemCount = itemIds.length;
		for (int k = 0; k < listItemCount; k++)
			listItems[k] = itemIds[k];

		layoutPage(startCell, rowsPerPage);
	}

	private static void setItemsWithPrefix(int startCell, int prefixLabelId, int itemIds[], int rowsPerPage) {
		items = itemIds;
		listItemCount = itemIds.length;
		itemPrefixId = prefixLabelId;
		for (int i = 0; i < listItemCount; i++)
			listItems[i] = itemIds[i];

		layoutPage(startCell, rowsPerPage);
	}

	/**
	 * listPageRows is the rows per page and listScrollTop is the first visible row. A negative startCell starts the
	 * cursor at 0, and otherwise savedCursors[startCell] gives the start. A cursor beyond listItemCount resets to
	 * 0. For example, listPageRows 5 and cursorIndex 7 give listScrollTop 3, so rows 3 to 7 show.
	 */
	private static void layoutPage(int startCell, int rowsPerPage) {
		listScrollTop = 0;
		int defaultCursor = 0;
		listPageRows = rowsPerPage;
		cursorIndex = startCell >= 0 ? savedCursors[startCell] : defaultCursor;
		if (cursorIndex > listItemCount)
			cursorIndex = 0;
		if (cursorIndex > listPageRows - 1)
			listScrollTop = cursorIndex - (listPageRows - 1);
	}

	// the high bit marks an entry as used
	private static void markUsed(int itemId, boolean remove) {
		// Sets the high bit on every entry equal to itemId. When remove is true, each entry from the
		// first match onward is overwritten by its successor, which removes the match. For
		// example, [4,7,9] with markUsed(7, true) becomes 4,9 and listItemCount becomes 2.
		boolean removing = false;
		for (int j = 0; j < listItemCount; j++) {
			if (listItems[j] == itemId) {
				listItems[j] |= 0x80000000;
				if (remove)
					removing = true;
			}
			if (removing && j + 1 < listItemCount)
				listItems[j] = listItems[j + 1];
		}

		if (removing) {
			listItemCount--;
			if (cursorIndex > listItemCount)
				cursorIndex = 0;
			if (cursorIndex > listPageRows - 1)
				listScrollTop = cursorIndex - (listPageRows - 1);
		}
	}

	/**
	 * The first key mask moves the cursor back and the second moves it forward, both skipping
	 * entries with the high bit set. A list that fits one page wraps without touching listScrollTop. A
	 * longer list scrolls listScrollTop to keep the cursor visible; wrapping back from 0 with listItemCount 8 and
	 * listPageRows 5 gives cursor 7 and listScrollTop 3.
	 */
	private static void navigateItems() {
		// The touch layouts clear the cursor (-1) so that no row shows; a key confirm then takes
		// the first row, as the difficulty list falls back to its stored choice.
		if (cursorIndex == -1 && isPressed(KEY_CONFIRM))
			cursorIndex = 0;
		if (isPressed(KEY_UP)) {
			if (listItemCount <= listPageRows) {
				int row = cursorIndex;
				do {
					// A cursor of -1, as processPendingAction sets, stays at -1 when moving back.
					if (row <= -1)
						break;
					if (--row < 0)
						row = listItemCount - 1;
				} while ((listItems[row] & 0x80000000) == 0x80000000);
				cursorIndex = row;
			} else {
				do {
					cursorIndex--;
					if (cursorIndex < listScrollTop)
						listScrollTop--;
					if (cursorIndex < 0) {
						cursorIndex = listItemCount - 1;
						listScrollTop = 0 > listItemCount - listPageRows ? 0 : listItemCount - listPageRows;
					}
				} while ((listItems[cursorIndex] & 0x80000000) == 0x80000000);
			}
			needsRedraw = true;
		}
		if (isPressed(KEY_DOWN)) {
			moveDown: {
				if (listItemCount <= listPageRows) {
					int row = cursorIndex;
					do {
						if (row >= listItemCount)
							break moveDown;
						// Wrapping forward lands on 0 without checking whether entry 0 is marked.
						if (++row > listItemCount - 1) {
							cursorIndex = 0;
							break moveDown;
						}
					} while ((listItems[row] & 0x80000000) == 0x80000000);
					cursorIndex = row;
				} else {
					do {
						cursorIndex++;
						if (cursorIndex > listScrollTop + listPageRows - 1)
							listScrollTop++;
						if (cursorIndex == listItemCount) {
							cursorIndex = 0;
							listScrollTop = 0;
						}
					} while ((listItems[cursorIndex] & 0x80000000) == 0x80000000);
				}
			}
			needsRedraw = true;
		}
	}

	/**
	 * Acts on menuAction only when act is true, but always clears it and returns true. 4 requests
	 * nextScreen, 1 requests state 4, ACTION_OPEN_PAGE (2) sets pageOpen and clears cursorIndex and
	 * pageChoice, and ACTION_CLOSE_PAGE (3) clears pageOpen and cursorIndex.
	 */
	private static boolean processPendingAction(boolean act) {
		if (act) {
			if (menuAction == 4)
				requestState(nextScreen);
			else if (menuAction == 1)
				requestState(4);
			else if (menuAction == ACTION_OPEN_PAGE) {
				pageOpen = true;
				touchController.reset();
				cursorIndex = -1;
				pageChoice = -1;
				dirty = true;
				needsRedraw = true;
			} else if (menuAction == ACTION_CLOSE_PAGE) {
				pageOpen = false;
				touchController.reset();
				cursorIndex = -1;
				dirty = true;
				needsRedraw = true;
			}
		}
		menuAction = 0;
		return true;
	}

	private static void drawItems(int x, int y, boolean staticLayer) {
		drawItemList(x, y, staticLayer, false);
	}

	/**
	 * While dirty is set, cursorIndex is -1 during drawing so no row is highlighted, and it is
	 * restored afterward. min(listItemCount, listPageRows) rows are drawn 37 pixels apart starting at row listScrollTop,
	 * so listItemCount 0 draws nothing. Labels strip the high bit from the id, or, when items is null, use
	 * the prefix label plus a one-based number. Id 297 uses palette 3, marked entries use palette
	 * 2, and palette 0 is set only when no page is open (pageOpen).
	 */
	private static void drawItemList(int x, int y, boolean staticLayer, boolean withText) {
		int savedCursor = cursorIndex;
		if (dirty)
			cursorIndex = -1;
		String label = "";
		for (int i = 0; i < (listItemCount < listPageRows ? listItemCount : listPageRows); i++) {
			int entry = (listScrollTop + i) % listItemCount;
			if (entry < 0)
				continue;
			if (!staticLayer || withText) {
				if (items != null)
					label = getLabel(listItems[entry] & 0xfffffff);
				else
					label = (new StringBuffer()).append(getLabel(itemPrefixId)).append(" ").append(entry + 1).toString();
				label = label.toUpperCase();
				sprites[5].setText(label);
				if (listItems[entry] == 297)
					sprites[5].setPalette(3);
				else if ((listItems[entry] & 0x80000000) == 0x80000000)
					sprites[5].setPalette(2);
				else if (!pageOpen)
					sprites[5].setPalette(0);
			}
			drawItemRow(entry, label, x, y + i * 37, cursorIndex == entry, 10, staticLayer, withText);
		}

		cursorIndex = savedCursor;
	}

	private static void drawBackground() {
		if (promoVisited)
			return;
		if (promoVisited)
			return;
		if (badgeImages[0] == null)
			return;
		// Draws only when shouldDraw and blinkPhase both hold, anchored by the right edge and
		// vertical centre at 235,145.
		if (DrawUtil.shouldDraw(MathUtil.graphics, badgeImages[0], 1000, 1000, 10) && blinkPhase())
			MathUtil.graphics.drawRegion(badgeImages[0], 0, 0, badgeImages[0].getWidth(), badgeImages[0].getHeight(), 0, 235, 145, 10);
	}

	/**
	 * A selected row draws the highlight frame and its text. An unselected row under staticLayer or
	 * withText draws the plain frame, plus part 4 of sprites[8] when the entry is marked. Its text is
	 * drawn only when dirty is set and withText is set or staticLayer is not.
	 */
	private static void drawItemRow(int entry, String label, int x, int y, boolean selected, int anchor, boolean staticLayer, boolean withText) {
		if (selected) {
			if (GameController.isAvailable() || touchController.isTouchDown() || touchController.isTouchDragged())
				sprites[9].drawFrame(MathUtil.graphics, 1, 0, 400, y, 0);
			if (currentState == 10 || currentState == 14 || currentState == 11 || currentState == 22)
				sprites[9].drawFrame(MathUtil.graphics, 1, 0, 400, y, 0);
			sprites[5].drawText(MathUtil.graphics, label, x, y, anchor);
		} else if (staticLayer || withText) {
			sprites[9].drawPart(MathUtil.graphics, 0, 400, y, 0);
			if ((listItems[entry] & 0x80000000) == 0x80000000 && sprites[8] != null)
				sprites[8].drawPart(MathUtil.graphics, 4, 400, y + 0, 0);
		}
		if ((!staticLayer || withText) && dirty)
			sprites[5].drawText(MathUtil.graphics, label, x, y + 0, anchor);
	}

	/**
	 * player is also cast to Actor, and its x and y are then read in fixed point with 8 fractional
	 * bits.
	 */
	static Hud player;
	public static Actor activeActor;
	public static AiController ally;
	public static Effect dialog;
	public static Actor selectedActor;
	/** Current Screen */
	public static int currentState;
	public static boolean fading;
	public static int loadMode;
	/**
	 * Screen id to enter next. It is usually set together with menuAction 4, or read through
	 * requestState(4).
	 */
	public static int nextScreen;
	/**
	 * Step counter for runCurrentStep within the current loadMode.
	 */
	public static int loadStepIndex;
	/**
	 * Step count at which canStart latches. The version screens reuse it as the zero-based page of
	 * screenText, with pageMode as the last page index; the arrow keys wrap between 0 and pageMode.
	 */
	public static int loadStepCount;
	public static boolean canStart;
	/**
	 * -1 hides the left key; drawSoftKeys also treats -2 specially. drawPageSoftKeys saves and puts
	 * back the soft-key modes around its draw.
	 */
	public static int leftKeyMode = -1;
	/**
	 * -1 hides the right key, -2 returns early and -3 shows the gauge.
	 */
	public static int rightKeyMode = -1;
	public static boolean softKeyBackground = false;
	public static boolean buttonMoved;
	/**
	 * Holds the list cursor a screen had when it was left, written in phase 3: slot 0 for the main
	 * menu, slot 2 for the options menus and slot 3 for the pause menu. Starting a new run clears
	 * slot 1, opening options from the main menu clears slot 2, and the exit menu and the game
	 * screen zero slot 0.
	 */
	public static int[] savedCursors = new int[9];
	public static int[] items;
	/**
	 * Item ids of the list that is showing. Callers mask each entry with 0x0fffffff before
	 * comparing it, so only the low 28 bits are the id.
	 */
	/**
	 * Current menu entries indexed by cursorIndex; handlers compare each masked entry with text
	 * ids such as 80 or 103 to choose an action.
	 */
	/**
	 * Item ids for the list, with the high bit marking an entry as used; the capacity is 20.
	 */
	public static int[] listItems = new int[20];
	public static int itemPrefixId;
	/**
	 * Row under the cursor in listItems; some actions set it to -1, and the sound menus seed it
	 * from the saved toggle.
	 */
	public static int cursorIndex;
	/**
	 * Index of the first visible row of the item list.
	 */
	public static int listScrollTop;
	/**
	 * Passed to setListLayout by every list screen, so the list layout is cellSize = 60 + 20 *
	 * listItemCount.
	 */
	/**
	 * Number of live entries in listItems.
	 */
	public static int listItemCount;
	/**
	 * Rows shown per page of the item list.
	 */
	public static int listPageRows;
	/**
	 * Paired with nextScreen: input code writes both (4 with a screen number, or 2 when a page
	 * opens) and leaves them for processPendingAction.
	 */
	/**
	 * Action code consumed and cleared by processPendingAction.
	 */
	public static int menuAction;
	public static final int[] reservedIds = { 34, 35 };
	/**
	 * While true, the menus draw the open page (drawOptionRow, or screenText for a message) in place
	 * of the item list; the title screen sets it as it opens page 28.
	 */
	public static boolean pageOpen;
	/**
	 * Dialog choice, where 1 confirms. For drawing it becomes 1→0, any other value →1, and -1
	 * stays -1.
	 */
	/**
	 * Choice on the open page: -1 none, 1 maps to focus 0 (left, x 0) and any other value to focus
	 * 1 (right, x 400) when drawOptionRow is called.
	 */
	public static int pageChoice;
	static boolean promoVisited;
	/**
	 * Layout size set by the row setters: 60 + 20 * index for lists, 24 + mode for option rows, 60
	 * after resetListLayout.
	 */
	public static int cellSize;
	public static int gridCols;
	/**
	 * Mode checked by drawOptionRow: only 2, 3 or 4 draw, and a draw leaves it at 4; setOptionRowLayout
	 * sets 2, while setListLayout and resetListLayout set 0, which makes drawOptionRow do
	 * nothing.
	 */
	public static int optionRowMode;
	/**
	 * Row of optionRowFrames drawn as the idle frames of the option row.
	 */
	public static int idleFrameRow;
	/**
	 * Row of optionRowFrames that holds the highlight frames, indexed by focus 0 or 1.
	 */
	public static int highlightFrameRow;
	static int tickCount;
	static int tickLimit;
	public static int languageIndex;
	public static boolean firstLanguagePick;
	public static Image badgeImages[];
	public static Sprite sprites[];
	public static Sprite hudSprites[];
	/**
	 * Gates the whole paint phase unless MathUtil.wasInterrupted is set; dirty additionally
	 * rebuilds the cached layer before it is copied.
	 */
	public static boolean needsRedraw;
	public static boolean dirty;
	public static int levelIndex;
	/**
	 * Length-prefixed records of little-endian shorts; loadCheckpoint passes record[0] to Actor.create
	 * and matches record[1] against saved spawn ids.
	 */
	private static byte[] packedData;
	/**
	 * Two files per level: its tile set ("/10" to "/12", which also picks its list icon), then its
	 * map and actors.
	 */
	public static final String resourcePaths[] = { "/10", "/20", "/11", "/21", "/12", "/22" };
	static int stageTimer;
	public static int animTick;
	public static final int animFrames[][] = {};
	public static int effectCount;
	static boolean scriptLocked;
	public static int lastTargetId;
	/**
	 * Release bits gathered since the last updateKeyState.
	 */
	static int pendingReleases;
	static int scriptLastPage = -1;
	static int auxState;
	/**
	 * renderFrame uses 120 * fadeLevel / 16 as the height of each black band while a fade runs.
	 */
	/**
	 * Ranges from 0 to 16 and is stepped by updateFadeMode. fadeMode 1 counts it down, fadeMode 2
	 * counts it up, and 0 leaves it alone.
	 */
	private static int fadeLevel;
	public static int fadeMode;
	public static Animation hitSplashSprite;
	/**
	 * The running level script, or null. While set, the game screen stops adding to
	 * levelStats[0]; resetGame closes it and drops the reference.
	 */
	public static Order levelScript;
	public static int letterboxHeight;
	static Animation gauge;
	/**
	 * Diameter of the fanfare circle; it drops by 33 each frame while positive.
	 */
	static int fanfareRadius;
	public static int auxCounter;
	/**
	 * Indexed by track number; while channel 0 is busy, an effect whose value is higher than the
	 * playing track's value is dropped.
	 */
	static byte trackPriorities[];
	/**
	 * Countdown for the hint message; showHint sets it to 110 and paintMessage lowers it by 3 per
	 * call.
	 */
	static int hintTimer;
	public static GameController touchController;
	public static Animation buttons;
	public static boolean buttonLayoutPending;

	/*
	 * Drives the game's screens and shared session state through static fields that many short
	 * routines read and write. Input handlers set menuAction or pageAnswered, update routines move the
	 * camera, player and dialog, and renderFrame paints a 400 by 240 frame in layers under changing
	 * clip rectangles. Page text comes from getLabel, which folds accented capitals to plain letters
	 * and turns backslash-b pairs into a control character before the text is wrapped and measured.
	 * Progress lives in a ten-byte record named MC2, written by writeSaveData and read by
	 * readSaveData, which rebuilds a default record when the stored one is absent or has a bad header.
	 * runBootScreen step 0 allocates the sprite table, so it must run before any routine touches sprites.
	 */


	/**
	 * Key constants are bit masks. keyToAction compares its input bits against the same values, so
	 * one logical key can cover several input bits.
	 */
	final static int KEY_LEFT = 4112;
	final static int KEY_UP = 1028;
	final static int KEY_RIGHT = 8256;
	final static int KEY_DOWN = 2304;
	final static int KEY_ACTION = 16416;
	final static int KEY_SOFT_RIGHT = 65536;
	final static int KEY_HORIZONTAL = 12368;
	final static int KEY_CONFIRM = 49184;

	final static int SCREEN_TITLE = 3;

	final static int ACTION_OPEN_PAGE = 2;
	final static int ACTION_CLOSE_PAGE = 3;
	final static int SCREEN_LANGUAGE_MENU = 9;
	final static int SCREEN_GAME = 17;

	final static int SND_MENU_CANCEL = 14;

	final static int SND_MENU_CONFIRM = 15;

	final static int SND_MENU_MOVE = 16;

	final static int SND_FIREBALL = 18;

	public static Actor mainActor;
	public static Actor targetActor;
	public static boolean paused;
	public static int previousState;
	public static int lastScreen;
	public static boolean fadeOut;
	public static int screenTime;
	public static int menuSelection;
	public static int menuCount;
	public static int menuScroll;
	public static int menuTop;
	public static int menuTimer;
	/**
	 * Set once an open dialog has been answered. The next input phase reads openPageId to know
	 * which dialog it was and pageChoice to know the answer.
	 */
	/**
	 * Set once a page opened by openPage has closed; the next input phase clears it and acts on
	 * openPageId (the page id) and pageChoice instead of reading keys.
	 */
	public static boolean pageAnswered;
	public static int pageMode;
	public static int openPageId;
	public static String currentLabel;
	public static boolean pageCancelable;
	/**
	 * Height of the wrapped page text (Sprite.getTextHeight()); setOptionRowLayout turns it into
	 * cellSize = 24 + pageTextHeight, which paint code compares so it does not repeat the call.
	 */
	public static int pageTextHeight;
	static boolean pageInBuffer;
	public static byte[] dataBytes;
	public static int saveSlot;
	public static boolean drawingMap;
	/**
	 * With blackFrames, asks for one all-black frame: in the game screen (state 17) reached from
	 * state 12, and in the pause menu and pause options paint phases in state 12 reached from 17.
	 * Both are reset on the following frame.
	 */
	static boolean screenJustSwitched;
	static int blackFrames;
	static boolean entryBlackPending;
	static int entryBlackFrames;
	/**
	 * Each code is a sequence of key masks that checkCheatCodes matches one step per call, with
	 * cheatIndexA and cheatIndexB tracking progress.
	 */
	public static final int[] cheatCodeA = { 2, 4, 8, 16 }; // keys 1, 2, 3, 4
	public static final int[] cheatCodeB = { 512, 256, 128, 64 }; // keys 9, 8, 7, 6
	public static int cheatIndexA;
	public static int cheatIndexB;
	/** Debug grid colour of each tile type. */
	public static int[] tileColors = { 0, 16711680, 65280, 255, 16776960, 16711935, 65535, 16777215 };
	public static boolean introShown;
	public static boolean sessionActive;
	static boolean bonusUnlocked;
	private String moreGamesUrl = null; // URL of the "more games" page
	private boolean moreGamesEnabled = false; // Whether the "more games" entry is enabled
	public static boolean quitToMenu;
	public static int scoreValue;
	/**
	 * Read as the starting cursor of both the language list and the difficulty list. Confirming a
	 * difficulty stores the chosen index here.
	 */
	public static int difficulty;
	public static int gridColumns;
	static int pageIndex;
	static int continueLevel;
	static int[] levelOrder = { 0, 1, 2, 3 }; // the levels in the order they are played; 3, past the last, ends the game
	public static int optionIndex;
	public static String supportUrl;
	public static boolean isGameStarted;
	public static Animation widget;
	public static String screenText;
	/**
	 * Result of wrapText for screenText; element 0 sets the page count (textPageCount) and the scroll
	 * limit of the about screen.
	 */
	public static short[] textLineBreaks;
	public static int levelStage;
	public static boolean hardUnlocked;
	/**
	 * updateGame clears this to 0 around the free-camera updates and then restores the previous
	 * value.
	 */
	private static int recurseGuard;
	public static int cameraMode;
	/**
	 * Holds the key bits that keyToAction turns into an action code.
	 */
	static int actionKeyBits;
	static int keyRepeat;
	static int keyTimer;
	static int lastKey;
	public static boolean cheatTileGrid;
	static int shakeTimer;
	public static int cooldown;
	public static int letterboxSpeed;
	static int bannerY;
	public static boolean backgroundDirty;
	public static boolean redrawHealthBar;
	public static boolean redrawWeaponPanel;
	public static boolean redrawThrowCount;
	public static int upgradeCursor;
	public static int upgradeCount;
	public static int reachedLevelCount = 1;
	public static int slotIndex;
	public static int slotCount;
	static int titleFrame;
	public static boolean recordFlag;
	static boolean fireballSoundPending;
	static boolean flashPending;
	public static int resetCounter;

	/**
	 * Shows a plain message page. pageMode 0 means no choice is offered and openPageId -1 means no
	 * label id. The text is wrapped to width 301 with font 5, and its height is stored in pageTextHeight
	 * for layout.
	 */
	private static void showMessage(String message)
	{
		pageMode = 0;
		openPageId = -1;
		currentLabel = message;
		screenText = sprites[5].wrapText(currentLabel, 301);

		sprites[5].measureText(screenText);

		pageTextHeight = Sprite.getTextHeight();

		needsRedraw = true;
	}

	/**
	 * Shows label page as a two-way choice page (pageMode 1). cancelable decides whether KEY_SOFT_RIGHT may
	 * cancel it, and initialChoice is the choice selected at first.
	 */
	private static void openPage(int page, int initialChoice, boolean cancelable)
	{
		pageMode = 1;

		pageCancelable = cancelable;
		openPageId = page;

		currentLabel = getLabel(page);

		pageChoice = initialChoice;

		// Page 105 wraps narrower, at 273 instead of 301. Line widths are always computed against
		// 333.
		if (page == 105)
		{
			screenText = sprites[5].wrapText(currentLabel, 273);
		}
		else
		{
			screenText = sprites[5].wrapText(currentLabel, 301);
		}

		sprites[5].measureText(screenText);

		pageTextHeight = Sprite.getTextHeight();

		sprites[5].setAlignment(0);
		textLineBreaks = sprites[5].computeLineWidths(screenText, 333, 0);

		needsRedraw = true;
	}

	private static void handlePageInput()
	{
		// KEY_HORIZONTAL equals KEY_LEFT | KEY_RIGHT (0x1010 | 0x2040 = 0x3050), so either direction
		// moves the choice: left selects 1 and right selects 0.
		if ((pageMode == 1) && (isPressed(KEY_HORIZONTAL)))
		{
			playSfx(SND_MENU_MOVE);

			needsRedraw = true;

			if (isPressed(KEY_LEFT))
			{
				pageChoice = 1;
			}
			else
			{
				pageChoice = 0;
			}
		}
		// KEY_CONFIRM is KEY_ACTION plus bit 0x8000. Confirming always closes the page, and the
		// sound is skipped on the title screen, which asks whether sound is wanted.
		if (isPressed(KEY_CONFIRM))
		{
			if (currentState != SCREEN_TITLE)
			{
				playSfx(SND_MENU_CONFIRM);
			}
			menuAction = ACTION_CLOSE_PAGE;
			pageAnswered = true;
		}
		// Cancelling only works on choice pages opened with cancelable true. It clears pageInBuffer
		// and also closes the page (ACTION_CLOSE_PAGE).
		if ((pageMode == 1) && (pageCancelable) && (isPressed(KEY_SOFT_RIGHT)))
		{
			playSfx(SND_MENU_CANCEL);
			pageInBuffer = false;
			menuAction = ACTION_CLOSE_PAGE;
		}
		processPendingAction(true);
	}

	/**
	 * Sets the soft keys that the page type needs, draws them, then restores leftKeyMode,
	 * rightKeyMode and softKeyBackground, so the draw leaves the soft keys as they were.
	 */
	private static void drawPageSoftKeys()
	{
		int savedLeftKey = leftKeyMode;
		int savedRightKey = rightKeyMode;
		boolean savedDarkBar = softKeyBackground;
		if (pageMode == 1)
		{
			if (pageCancelable)
			{
				setSoftKeys(2, 0, savedDarkBar);
			}
			else
			{
				setSoftKeys(-1, 0, false);
			}
		}
		else
		{
			setSoftKeys(-1, 1, savedDarkBar);
		}
		drawSoftKeys();
		setSoftKeys(savedRightKey, savedLeftKey, savedDarkBar);
	}

	public static final String getLabel(int labelId)
	{
		// Accents are stripped before escapes are converted, so the finished label holds only
		// plain capitals and character 8 markers.
		String text = MathUtil.getText(labelId);

		return convertEscapes(stripAccents(text));
	}

	/**
	 * Replaces each backslash followed by b or B with character 8 and deletes the letter, so
	 * "a\bc" becomes 'a', 8, 'c'. The loop reads buffer.length() on every pass because the buffer
	 * shrinks as letters are removed.
	 */
	public static final String convertEscapes(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		for (int i = 0; i < buffer.length(); i++)
		{
			char ch;
			if (((ch = buffer.charAt(i)) == '\\') && ((buffer.charAt(i + 1) == 'b') || (buffer.charAt(i + 1) == 'B')))
			{
				buffer.setCharAt(i, (char) 8);
				if ((ch == '\\') && ((buffer.charAt(i + 1) == 'b') || (buffer.charAt(i + 1) == 'B')))
				{
					buffer.deleteCharAt(i + 1);
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Swaps Latin-1 accented capitals for plain ones: 192 and 194 become A, 200 to 203 become E,
	 * 206 and 207 become I, 212 becomes O, 217 and 219 become U, and 199 becomes C. Each swap
	 * keeps the length, so length stays correct. For example, "ÉTÉ" becomes "ETE"; lowercase
	 * letters are left alone.
	 */
	public static final String stripAccents(String text)
	{
		int length;
		for (int i = 0; i < (length = text.length()); i++)
		{
			switch (text.charAt(i))
			{
			case 192:
			case 194:
				text = new StringBuffer().append(text.substring(0, i)).append('A').append(text.substring(i + 1, length)).toString();
				break;
			case 200:
			case 201:
			case 202:
			case 203:
				text = new StringBuffer().append(text.substring(0, i)).append('E').append(text.substring(i + 1, length)).toString();

				break;
			case 206:
			case 207:
				text = new StringBuffer().append(text.substring(0, i)).append('I').append(text.substring(i + 1, length)).toString();

				break;
			case 212:
				text = new StringBuffer().append(text.substring(0, i)).append('O').append(text.substring(i + 1, length)).toString();

				break;
			case 217:
			case 219:
				text = new StringBuffer().append(text.substring(0, i)).append('U').append(text.substring(i + 1, length)).toString();

				break;
			case 199:
				text = new StringBuffer().append(text.substring(0, i)).append('C').append(text.substring(i + 1, length)).toString();

				break;
			}
		}
		return text;
	}

	private static void initSaveData()
	{
		// An existing buffer is kept only if it has at least 10 bytes and header byte 1. Either
		// way all ten bytes are zeroed, then a full mode-0 record is written so the store always
		// holds a valid header.
		if (dataBytes == null)
		{
			dataBytes = new byte[10];
		}
		else if ((dataBytes.length < 10) || (dataBytes[0] != 1))
		{
			dataBytes = null;
			dataBytes = new byte[10];
		}
		for (int i = 0; i < 10; i++)
		{
			dataBytes[i] = 0;
		}
		writeSaveData(0);
	}

	// Writes the fields selected by the mode into the save buffer and stores it
	private static void writeSaveData(int mode)
	{
		// Layout: byte 0 is header 1, 1 is recordFlag, 2 is languageIndex, 3 is difficulty (low
		// 8 bits only), 4 is hardUnlocked, 5-6 are levelIndex, 7-8 are levelOrder[reachedLevelCount - 1],
		// and 9 is promoVisited. Mode 1 saves settings, while modes 2 and 3 save progress.
		switch (mode)
		{
		case 0:
			MathUtil.writeByte(dataBytes, 0, (byte) 1);
			MathUtil.writeShort(dataBytes, 5, (short) levelIndex);
			MathUtil.writeShort(dataBytes, 7, (short) levelOrder[reachedLevelCount - 1]);
			MathUtil.writeByte(dataBytes, 1, (byte) (recordFlag ? 1 : 0));
			MathUtil.writeByte(dataBytes, 3, (byte) difficulty);
			MathUtil.writeByte(dataBytes, 9, (byte) (promoVisited ? 1 : 0));
			break;
		case 1:
			MathUtil.writeByte(dataBytes, 1, (byte) (recordFlag ? 1 : 0));
			MathUtil.writeByte(dataBytes, 2, (byte) languageIndex);
			MathUtil.writeByte(dataBytes, 3, (byte) difficulty);
			MathUtil.writeByte(dataBytes, 4, (byte) (hardUnlocked ? 1 : 0));
			break;
		case 2:
		case 3:
			MathUtil.writeShort(dataBytes, 5, (short) levelIndex);
			MathUtil.writeByte(dataBytes, 4, (byte) (hardUnlocked ? 1 : 0));
			MathUtil.writeShort(dataBytes, 7, (short) levelOrder[reachedLevelCount - 1]);
		}
		// A failed store is printed and swallowed, so play continues and the in-memory buffer
		// keeps the new values.
		try
		{
			MathUtil.saveRecord("MC2", dataBytes);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	private static void readSaveData()
	{
		dataBytes = null;
		try
		{
			dataBytes = MathUtil.loadRecord("MC2");
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
		// A missing, short or wrong-header record is not read; it is replaced by a default record
		// and firstLanguagePick is set.
		if ((dataBytes == null) || (dataBytes.length < 10) || (dataBytes[0] != 1))
		{
			firstLanguagePick = true;
			initSaveData();
			return;
		}
		levelIndex = MathUtil.readShort(dataBytes, 5);
		// With five levelIds entries, a stored 9 becomes 4.
		if (levelIndex >= levelIds.length)
		{
			levelIndex = levelIds.length - 1;
		}
		continueLevel = levelIndex;
		// Sets levelUnlocked true for levelOrder entries at positions 0 through the position stored
		// in bytes 7-8, never past the array's end.
		for (int i = 0; (i < levelOrder.length) && (i <= MathUtil.readShort(dataBytes, 7)); i++)
		{
			levelUnlocked[levelOrder[i]] = true;
		}
		// Reverses the save formula: when levelOrder[i] == i, reachedLevelCount 3 is saved as 2 and read
		// back as 3.
		reachedLevelCount = 1 + levelOrder[MathUtil.readShort(dataBytes, 7)];
		difficulty = MathUtil.readByte(dataBytes, 3);
		languageIndex = MathUtil.readByte(dataBytes, 2);
		hardUnlocked = MathUtil.readByte(dataBytes, 4) == 1;
		promoVisited = MathUtil.readByte(dataBytes, 9) == 1;
	}

	private static void resetProgress()
	{
		levelIndex = 0;
		optionRowMode = 0;
		reachedLevelCount = 1;
		sessionActive = false;
		difficulty = 0;
		// Starts at 1, so levelUnlocked[0] keeps its value.
		for (int i = 1; i < levelUnlocked.length; i++)
		{
			levelUnlocked[i] = false;
		}
	}

	private void renderFrame()
	{
		// In state 17 with lastScreen 12 and screenJustSwitched set, the first frame is painted black and
		// nothing else is drawn. blackFrames counts these frames and is reset below once normal
		// drawing resumes.
		if ((lastScreen == 12) && (currentState == SCREEN_GAME) && (screenJustSwitched))
		{
			blackFrames += 1;
			if (blackFrames <= 1)
			{
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
				return;
			}
		}
		screenJustSwitched = false;
		blackFrames = 0;
		// During a fade the visible band shrinks from top and bottom. fadeLevel 8 gives newHeight
		// 60, so the clip starts at row 60 with height 120. The top never starts above row 35.
		if (fadeMode != 0)
		{
			MathUtil.setColor(0);
			MathUtil.setClip(0, 0, 400, 240);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
			int newHeight = 120 * fadeLevel / 16;
			int topOffset = newHeight;
			if (newHeight < 35)
			{
				topOffset = 35;
			}
			MathUtil.setClip(0, topOffset, 400, 240 - (newHeight * 2));
		}
		else
		{
			// letterboxSpeed acts as a per-frame change to letterboxHeight, which is clamped to 0..10.
			// With letterboxHeight 10, rows 0-35 and 230-240 are blacked out and the clip lies between
			// them. An unfinished dialog pushes the top down 81 more rows.
			letterboxHeight += letterboxSpeed;
			if (letterboxHeight <= 0)
			{
				letterboxHeight = 0;
			}
			else if (letterboxHeight >= 10)
			{
				letterboxHeight = 10;
			}
			if (letterboxHeight > 0)
			{
				int topOffset = 35;
				int bottomOffset = 240 - letterboxHeight;
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(0, 0, 400, topOffset);
				MathUtil.fillRect(0, bottomOffset, 400, letterboxHeight);
				if ((fadeLevel == 0) && (dialog != null) && (!dialog.isDone))
				{
					topOffset += 81;
				}
				MathUtil.setClip(0, topOffset, 400, bottomOffset - topOffset);
			}
		}
		drawMap();
		drawScene();
		if (cheatTileGrid)
		{
			drawTileGrid();
		}
		if ((!cheatFreeMove) && (currentState == SCREEN_GAME))
		{
			if ((player != null) && (player.anim != null) && (player.anim.sprite == hudSprites[6]))
			{
				player.anim.update();
			}
			drawFlash(MathUtil.graphics);
			if (cooldown > 0)
			{
				cooldown--;
			}
			// While the player's state is 38, only drawScopeView runs, and only when no dialog is open.
			if (player.state == 38)
			{
				if (dialog == null)
				{
					drawScopeView(MathUtil.graphics);
				}
			}
			else if ((letterboxHeight <= 0) && (fadeMode == 0))
			{
				if ((backgroundDirty) || (MathUtil.repaintAll))
				{
					drawHudStrip(MathUtil.graphics);
				}
				if (redrawHealthBar)
				{
					drawHealthBar();
				}
				if ((redrawWeaponPanel) || (isOutOfAmmo()))
				{
					drawWeaponPanel();
				}
				if (redrawThrowCount)
				{
					drawThrowCount();
				}
			}
			else
			{
				// Panels are skipped during fades or while the letterbox shows, and backgroundDirty
				// makes drawHudStrip repaint on the first clean frame.
				backgroundDirty = true;
			}
			drawingMap = false;
			// A finished dialog is drawn with a full-screen clip. The previous clip is saved and
			// restored so later layers keep the letterboxed clip.
			if ((fadeLevel == 0) && (dialog != null) && (dialog.isDone))
			{
				saveClipRect();
				MathUtil.setClip(0, 0, 400, 240);
				dialog.render();
				restoreClipRect();
				drawingMap = true;
			}
			updateTextScroll();
		}
		if ((player != null) && (player.levelDone) && (player.exitIndex == -1))
		{
			drawTitleFrame();
		}
		drawSpeeches(MathUtil.graphics);
		paintMessage(MathUtil.graphics);

		updateHitSplash();
		if (levelScript != null)
		{
			levelScript.paint(MathUtil.graphics);
		}
		if (flashPending)
		{
			drawHitFlash(0);
			flashPending = false;
		}
		if (fadeOut)
		{
			MathUtil.setColor(0);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
		}
		drawSlots(MathUtil.graphics);
		updateLevelBanner();
		// In state 17 at lastScreen 4, 12 or 20 with entryBlackPending set, up to 15 frames are overdrawn
		// black after all layers. entryBlackFrames counts them.
		if (((lastScreen == 4) || (lastScreen == 12) || (lastScreen == 20)) && (currentState == SCREEN_GAME) && (entryBlackPending))
		{
			entryBlackFrames += 1;
			if (entryBlackFrames <= 15)
			{
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
				return;
			}
		}
		entryBlackPending = false;
		entryBlackFrames = 0;
	}

	private static void updateGame()
	{
		if (fireballSoundPending)
		{
			playSfx(SND_FIREBALL);
		}
		if (dialog != null)
		{
			dialog.update();
			// Cancelling a cancelable, enabled level script resets and drops the dialog and ends the
			// update early for this frame.
			if ((isPressed(KEY_SOFT_RIGHT)) && (levelScript != null) && (levelScript.cancelable) && (levelScript.enabled))
			{
				playSfx(SND_MENU_CANCEL);
				levelScript.cancel();

				levelScript.enabled = true;
				dialog.reset();
				dialog = null;
				Effect.clearButtons();
				return;
			}
			if (!dialog.initialized)
			{
				dialog = null;
			}
		}
		// Free-camera mode handles one held direction per frame. It moves the camera 20 units and
		// the player 20 << 8 in fixed point, keeps the player inside the 400 by 240 view, and
		// makes any attached actor follow.
		if (cheatFreeMove)
		{
			if (isKeyDown(KEY_UP))
			{
				cameraY -= 20;
				if (player != null)
				{
					player.y -= 20 << 8;
				}
			}
			else if (isKeyDown(KEY_DOWN))
			{
				cameraY += 20;
				if (player != null)
				{
					player.y += 20 << 8;
				}
			}
			else if (isKeyDown(KEY_LEFT))
			{
				cameraX -= 20;
				if (player != null)
				{
					player.x -= 20 << 8;
				}
			}
			else if (isKeyDown(KEY_RIGHT))
			{
				cameraX += 20;
				if (player != null)
				{
					player.x += 20 << 8;
				}
			}
			if (player != null)
			{
				player.x = clamp(player.x, cameraX << 8, (cameraX + 400) << 8);

				player.y = clamp(player.y, cameraY << 8, (cameraY + 240) << 8);
			}
			if ((player != null) && (player.carried != null))
			{
				player.carried.x = player.x;
				player.carried.y = player.y;
			}
			// Only the camera and units update in this mode; updateScene and updateFadeMode are
			// skipped.
			int savedGuard = recurseGuard;
			recurseGuard = 0;
			updateCamera();
			updateActors();
			recurseGuard = savedGuard;
			return;
		}
		updateCamera();
		updateScene();

		updateFadeMode();
	}

	private static boolean checkCheatCodes()
	{
		// A step advances only when the expected key is reported pressed; otherwise the index
		// drops to 0. Code A is checked first, so if A completes, code B is not advanced on that
		// call.
		// A frame with no key pressed leaves both codes where they are.
		if (!hasPressedKeys())
			return false;
		if (isPressed(cheatCodeA[cheatIndexA]))
		{
			cheatIndexA += 1;
			if (cheatIndexA == cheatCodeA.length)
			{
				cheatIndexA = 0;

				// On completion both codes set menuAction to ACTION_OPEN_PAGE and show their own
				// label (98 or 99).
				menuAction = ACTION_OPEN_PAGE;
				pageInBuffer = true; // the page's text is drawn into the menu buffer
				showMessage(getLabel(98));
				return true;
			}
		}
		else
		{
			cheatIndexA = 0;
		}
		if (isPressed(cheatCodeB[cheatIndexB]))
		{
			cheatIndexB += 1;
			if (cheatIndexB == cheatCodeB.length)
			{
				cheatIndexB = 0;

				menuAction = ACTION_OPEN_PAGE;
				pageInBuffer = true; // the page's text is drawn into the menu buffer
				showMessage(getLabel(99));
				return true;
			}
		}
		else
		{
			cheatIndexB = 0;
		}
		return false;
	}

	private static void drawTileGrid()
	{
		// Covers the view with 20-unit cells, from the cell holding the camera's top-left to the
		// cell holding its far edges. For example, cameraX = 30 gives columns 1 to 21, with the
		// first drawn at screen x -10.
		int startCol = (cameraX + 0) / 20;
		int startRow = (cameraY + 0) / 20;
		int endCol = (cameraX + 400 + 0) / 20;
		int endRow = (cameraY + 240 + 0) / 20;
		int cellX = startCol * 20 - cameraX;
		for (int col = startCol; col <= endCol; col++)
		{
			int cellY = startRow * 20 - cameraY;
			for (int row = startRow; row <= endRow; row++)
			{
				drawTileCount(cellX, cellY);
				cellY += 20;
			}
			cellX += 20;
		}
	}

	private static void drawTileCount(int posX, int posY)
	{
		// Maps the screen position back to cell indices, then shifts down 35 rows. tileType indexes
		// tileColors, so it must not exceed that array's last index.
		int tileType = tileAt((posX + cameraX) / 20, (posY + cameraY) / 20);
		posY += 35;
		if (tileType > 0)
		{
			MathUtil.setColor(tileColors[tileType]);
			MathUtil.drawRect(posX, posY + 1, 20, 20);
			sprites[4].setAlignment(1);
			sprites[4].drawString(MathUtil.graphics, new StringBuffer().append("").append(tileType).toString(), posX + 10, posY + 10, 0);
		}
	}

	private void runBootScreen(int phase) throws Exception
	{
		// Step 0 loads texts, allocates the image and sprite tables, and reads URL-SUPPORT,
		// leaving supportUrl null when that property is absent or "0". If more_games_status is
		// missing, getAppProperty returns null, and the resulting exception is caught and turns
		// the entry off.
		if (phase == 0)
		{
			MathUtil.loadTexts("/1", 0, 1);
			MathUtil.setEncoding("UTF-8");

			badgeImages = new Image[1];
			sprites = new Sprite[16];

			if (GloftSAN2.instance.getAppProperty("URL-SUPPORT") != null
					&& !GloftSAN2.instance.getAppProperty("URL-SUPPORT").equals("0"))
			{
				supportUrl = GloftSAN2.instance.getAppProperty("URL-SUPPORT");
			}
			else
			{
				supportUrl = null;
			}

			recordFlag = false;
			isGameStarted = false;
			languageIndex = -1;
			MathUtil.initEngine();
			initSpriteSlots();
			initSlots();
			try
			{
				moreGamesEnabled = MathUtil.midlet.getAppProperty("more_games_status").toLowerCase().equals("on");
				if (moreGamesEnabled)
				{
					moreGamesUrl = MathUtil.midlet.getAppProperty("more_games_url");
				}
			}
			catch (Exception nullEx)
			{
				moreGamesEnabled = false;
			}
		}
		if (phase == 1)
		{
			runState(2);
		}
		if (phase == 2)
		{
			MathUtil.graphics.setColor(0);
			MathUtil.graphics.fillRect(0, 0, 400, 240);
		}
		// Steps 4 and 5 only switch isGameStarted off and on.
		if (phase == 4)
		{
			isGameStarted = false;
		}
		if (phase == 5)
		{
			isGameStarted = true;
		}
	}

	private static void runLogoScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			// Sprite 0 is built from pack /5 once and kept until phase 3 drops it.
			if (sprites[0] == null)
			{
				MathUtil.loadResource("/5");
				sprites[0] = loadSprite(0, 1, true, true);
				MathUtil.finishLoad();
			}
			needsRedraw = true;
			MathUtil.loadTexts("/1", 0, 1);
			levelIndex = 0;
			difficulty = 0;
			loadStepIndex = 0;
			loadStepCount = 0;
		}
		// After screenTime passes 4000, phase 1 goes through the loading screen (runState(4)) to
		// the title screen.
		if ((phase == 1) && (screenTime > 4000))
		{
			nextScreen = SCREEN_TITLE;
			loadMode = 0;
			runState(4);
		}
		// Repaints only when a redraw is pending, drawing frames 0 and 2 of sprite 0 at the centre
		// point (200, 120).
		if ((phase == 2) && ((needsRedraw) || (MathUtil.repaintAll)))
		{
			MathUtil.setColor(0);
			MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

			needsRedraw = false;
			sprites[0].drawFrame(MathUtil.graphics, 0, 0, 200, 120, 0);
			sprites[0].drawFrame(MathUtil.graphics, 2, 0, 200, 120, 0);
			ensureLevelIcons();
		}
		if (phase == 3)
		{
			loadStepIndex = 0;
			sprites[0] = null;
			levelIndex = 0;
			readSaveData();
			// With no stored language, the device locale is matched. With no match, firstLanguagePick is
			// set and the language menu follows; with a match, it is saved using mode 1.
			if (languageIndex == -1)
			{
				languageIndex = LocaleMatcher.detectLanguageIndex(LanguageCodes.LANGUAGE_CODES);
				if (languageIndex == -1)
				{
					firstLanguagePick = true;

					languageIndex = 0;
					nextScreen = SCREEN_LANGUAGE_MENU;
					return;
				}
				firstLanguagePick = false;
				writeSaveData(1);
			}
		}
	}

	/**
	 * Builds sprite 12 from pack /6 on first use, opening the pack and closing it again around the
	 * creation.
	 */
	private static void ensureLevelIcons()
	{
		if (sprites[12] == null)
		{
			MathUtil.loadResource("/6");

			sprites[12] = loadSprite(6, 1, true, true);
			MathUtil.finishLoad();
		}
	}

	private static void drawLoadingBackground()
	{
		// A full redraw clips to the whole screen; otherwise only the band from row 190 to 230 is
		// repainted. The gradient call always spans the screen, and the clip limits what it
		// changes.
		if ((MathUtil.repaintAll) || (needsRedraw))
		{
			MathUtil.setClip(0, 0, 400, 240);
		}
		else
		{
			MathUtil.setClip(0, 190, 400, 40);
		}
		MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);
	}

	/**
	 * Fills the whole screen with the menu gradient, the background that the menu screens draw
	 * their title and list over.
	 */
	private static void prepareFrame()
	{
		MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);
	}

	private static void drawLabel(int labelIndex)
	{
		// The label id is offset by levelIndex, so drawLabel(234) with levelIndex 2 shows label
		// 236. A null label becomes "" before widths are computed.
		screenText = getLabel(labelIndex + levelIndex);
		if (screenText == null)
		{
			screenText = "";
		}
		textLineBreaks = sprites[4].computeLineWidths(screenText, 350, 0);
		sprites[4].drawLines(MathUtil.graphics, screenText, textLineBreaks, 200, 97, 0, 100, 3);
	}

	private static void runLoadingScreen(int phase) throws Exception
	{
		// Step 0 hides the soft keys, restarts the loading steps and stops the music, step 1
		// handles input, step 2 paints, and step 3 only sets loadMode to 3.
		if (phase == 0)
		{
			setSoftKeys(-1, -1, false);
			resetLoadingSteps();
			stopMusic();
			if (sprites[4] != null)
			{
				sprites[4].setAlignment(0);
			}
			needsRedraw = true;
			if (nextScreen != SCREEN_GAME)
			{
				refreshSpriteSlots();
			}
			introShown = true;
		}
		if (phase == 3)
		{
			loadMode = 3;
		}
		if (phase == 1)
		{
			if ((nextScreen == SCREEN_GAME) && (canStart))
			{
				// bonusUnlocked skips the wait for KEY_ACTION. nextScreen becomes -1 after the
				// switch, which later makes the paint step skip the progress bar.
				if ((isPressed(KEY_ACTION)) || (bonusUnlocked))
				{
					if (nextScreen == SCREEN_GAME)
					{
						refreshSpriteSlots();
						initSpriteSlots();
					}
					playSfx(SND_MENU_CONFIRM);
					runState(nextScreen);
					nextScreen = -1;
				}
			}
			runCurrentStep();
			consumePendingState();
		}
		if (phase == 2)
		{
			if (loadMode == 4)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 400, 240);
				int progressWidth;
				// The progress width is 300 * loadStepIndex / loadStepCount, capped at 300. For example,
				// loadStepIndex 50 with loadStepCount 100 gives 150, a 149-wide fill inside the 300-wide
				// outline.
				if ((progressWidth = 300 * loadStepIndex / loadStepCount) > 300)
				{
					progressWidth = 300;
				}
				sprites[5].drawString(MathUtil.graphics, getLabel(36), 200, 110, 3);
				MathUtil.setColor(16777215);
				MathUtil.drawRect(50, 121, 300, 4);
				MathUtil.setColor(9437184);
				MathUtil.fillRect(51, 121, progressWidth - 1, 3);
				return;
			}
			// Until introShown is set, only the strip just above row 198 down to the screen bottom
			// is redrawn.
			if (!introShown)
			{
				MathUtil.setClip(0, 198 - sprites[5].lineHeight, 400, 42 + sprites[5].lineHeight);
			}
			if (loadMode != 0)
			{
				if ((needsRedraw) || (MathUtil.repaintAll) || (canStart))
				{
					drawLoadingBackground();
					if (!quitToMenu)
					{
						if ((needsRedraw) || (MathUtil.repaintAll))
						{
							drawLabel(234);
						}
					}
					else
					{
						quitToMenu = false;
					}
					needsRedraw = false;
				}
			}
			else
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 400, 240);
			}
			int progressWidth;
			if ((progressWidth = 300 * loadStepIndex / loadStepCount) > 300)
			{
				progressWidth = 300;
			}
			if (sprites[5] != null)
			{
				if (nextScreen == SCREEN_GAME)
				{
					if (introShown)
					{
						introShown = false;
					}
					// Once start is allowed, a blinking prompt replaces the progress bar, and the
					// early return skips the bar.
					if (canStart)
					{
						if (blinkPhase())
						{
							sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
						}
						return;
					}
					sprites[5].drawString(MathUtil.graphics, getLabel(36), 200, 198, 3);
				}
				else if ((getLabel(36) != null) && (!canStart))
				{
					sprites[5].drawString(MathUtil.graphics, getLabel(36), 200, 198, 3);
				}
			}
			if (nextScreen == -1)
			{
				return;
			}
			MathUtil.setColor(16777215);
			MathUtil.drawRect(50, 211, 300, 4);
			MathUtil.setColor(9437184);
			MathUtil.fillRect(51, 211, progressWidth - 1, 3);

			MathUtil.setClip(0, 0, 400, 240);
		}
	}

	// Maps the current key bits to an action code
	private static int keyToAction()
	{
		// Checks run in a fixed order, so the first match wins. The masks equal KEY_LEFT (23),
		// KEY_RIGHT (24), KEY_UP (21) and KEY_DOWN (32); bit 0x8000 or KEY_ACTION gives 25. For
		// example, KEY_SOFT_RIGHT and KEY_LEFT together give 26, and no bits give 0.
		int action = 0;
		if ((actionKeyBits & KEY_SOFT_RIGHT) != 0)
		{
			action = 26;
		}
		else if ((actionKeyBits & KEY_LEFT) != 0)
		{
			action = 23;
		}
		else if ((actionKeyBits & KEY_RIGHT) != 0)
		{
			action = 24;
		}
		else if ((actionKeyBits & KEY_UP) != 0)
		{
			action = 21;
		}
		else if ((actionKeyBits & KEY_DOWN) != 0)
		{
			action = 32;
		}
		else if (((actionKeyBits & 0x8000) != 0) || ((actionKeyBits & KEY_ACTION) != 0))
		{
			action = 25;
		}
		return action;
	}

	/*
	 * Runs the front-end menu screens: promo, loading prompt, main menu, options, paged version text,
	 * language list, difficulty and sound toggles. Every screen is one handler called with a phase: 0
	 * sets the screen up, 1 reads keys once per tick, 2 paints, 3 and 4 do cleanup and reset the
	 * dialog cursor. A handler leaves by setting menuAction and nextScreen, or by calling requestState,
	 * and then processPendingAction(true) acts on the request at the end of its input phase. Painting
	 * redraws the static part into an offscreen buffer only while dirty is set, then flushes it every
	 * frame and draws the highlights on top. The handlers share the static cursor, item list, sprite
	 * sheets and paged text fields.
	 */

	/**
	 * All state is held in statics, so a value one handler leaves behind, such as cursorIndex,
	 * screenText or returnScreen, is what the next handler reads.
	 */

	public static Actor				focusActor;
	public static int				requestedScreen;
	public static int				itemLevel;
	public static int				optionType;
	/**
	 * Screen the exit menu, the language list and the difficulty list return to on the back key;
	 * the pause menu sets 12 before going to screen 22, and the value 12 also makes the exit menu
	 * paint through buffer 0 instead of the offscreen image.
	 */
	public static int				returnScreen;
	/**
	 * Main-menu ids. The array length also places the extra hotspot cursor values: length gives
	 * 80, length+1 gives 76 and length+2 gives 297.
	 */
	public static final int[]		mainMenuItems		= { 299, 102, 69, 45, 75, 78 };
	/**
	 * Sound-menu choices. Id 34 turns the selected option on and 35 turns it off.
	 */
	public static final int[]		onOffItems	= { 34, 35 };
	public static final int[]		languageItems		= { 13, 14, 15, 16, 17 };
	public static final int[]		difficultyItems		= { 54, 55, 56 };
	public static final int[]		optionsMenuItems = { 93, 30, 29, 9, 53 };
	public static int				animFrame2;
	/**
	 * Id of the open dialog. The options screen treats -1 as a plain message with a blinking
	 * prompt, not a two-choice row.
	 */
	public static int				fontColor;
	static int						gems;
	public static int				bonus;
	public static boolean			hasSaveData;
	boolean							skipMenuMusic			= false;
	static boolean					isTutorialShown;
	public static boolean			inSubmenu;
	public static int				animFrame;
	public static int				drawFlags;
	public static int				keyCode2;
	public static int				keyCode3;
	boolean							playConfirmSound		= true;
	static int						kills;
	/**
	 * Only its length is used here, as the number of levels that levelIndex and reachedLevelCount are
	 * clamped to.
	 */
	/** One entry per level; only its length, the number of levels, is read. */
	public static final int[]		levelIds = { 0, 1, 2 };
	public static int				cutSceneTimer;
	public static int				comboTimer;
	static int						combo;
	static int						awardExp;
	static int						maxHP;
	static int						iterationValue;
	public static SoundPlayer		mSound;
	public static boolean			musicEnabled;
	public static boolean			soundEnabled;
	public static int				fights;
	public static int				shots;

	/**
	 * Phase 0 sets up PromoScreen and loads its three images from pack "/7": entry 1 is the icon,
	 * 3 the normal button and 2 the pressed button. Any exception while loading is swallowed, so
	 * the screen still runs without the images. When update reports true, control moves to screen
	 * 6.
	 */
	private void runPromoScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setSoftKeys(-1, -1, false);
			PromoScreen.init(getLabel(36), languageIndex);
			promoVisited = true;
			writeSaveData(0);
			try
			{
				MathUtil.loadResource("/7");
				byte[] iconData;
				Image iconImage = Image.createImage(iconData = MathUtil.readBytes(1), 0, iconData.length);
				byte[] normalData;
				Image normalButton = Image.createImage(normalData = MathUtil.readBytes(3), 0, normalData.length);
				byte[] pressedData;
				Image pressedButton = Image.createImage(pressedData = MathUtil.readBytes(2), 0, pressedData.length);
				MathUtil.finishLoad();
				PromoScreen.setButtonImage(normalButton, false);
				PromoScreen.setButtonImage(pressedButton, true);
				PromoScreen.setImages(iconImage, iconImage);
			} catch (Exception e)
			{
			}
			stopMusic();
		}

		if (phase == 1 && PromoScreen.update(pressedKeys))
		{
			nextScreen = 6;
			loadMode = 4;
			// The flag makes the main menu skip starting its music track on its next setup.
			skipMenuMusic = true;
			requestState(4);
		}

		if (phase == 2)
		{
			PromoScreen.paint(MathUtil.graphics);
		}
	}

	/**
	 * Phase 0 refreshes the sprite slots and drops the sprites[12] reference. Phase 1 moves to
	 * state 23 on the confirm mask. Phase 2 draws label 306 wrapped and centered, with a prompt
	 * that blinks under blinkPhase.
	 */
	private static void runGameEndScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			refreshSpriteSlots();
			if (sprites[12] != null)
			{
				sprites[12] = null;
			}
			needsRedraw = true;
			setSoftKeys(-1, 0, false);
		}

		if (phase == 1)
		{
			if (isPressed(KEY_CONFIRM))
				requestState(23);
		}
		if (phase == 2)
		{
			prepareFrame();
			MathUtil.setColor(-1);
			String labelText = getLabel(306);

			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.graphics, labelText, sprites[5].wrapText(labelText, 170, 200), 200,
					120, 0, 4, 3);
			if (blinkPhase())
				sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
		}

	}

	/**
	 * Main menu. Phase 0 builds the item list and caches the background. Phase 1 turns the
	 * selected id, or a touch hotspot, into a screen change or a dialog. Phase 3 stores the cursor
	 * and, when leaving for state 23, frees the offscreen buffer and sprite sheets 2, 10 and 12.
	 */
	private void runMainMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			createOffscreenBuffer();
			dirty = true;
			System.out.println("_______TTTTTTTT____" + listScrollTop);
			setItems(0, mainMenuItems, 5);
			System.out.println("_______SSSSSSSSS____" + listScrollTop);
			// Latches true once progress is past the first level and stays true after that.
			hasSaveData = hasSaveData || reachedLevelCount > 1;
			// One of 102 and 299 is always flagged, depending on save data. 297 is flagged when
			// the promo is off.
			if (!hasSaveData)
				markUsed(102, true);
			if (hasSaveData)
				markUsed(299, true);
			if (!PromoScreen.isEnabled())
			{
				markUsed(297, true);
			}
			needsRedraw = true;
			setListLayout(listItemCount);
			// Centers the rows on the 240-pixel-high screen. With cellSize 24 this gives 120 -
			// 12 = 108.
			menuTop = 120 - (cellSize >> 1);
			if (lastScreen == 4 && !skipMenuMusic)
				playTrackWithVolume(0, 1);
			// Pack "/7" is read only while no background is cached, so later visits reuse the
			// image.
			if (badgeImages[0] == null)
			{

				MathUtil.loadResource("/7");
				MathUtil.readBytes(0);

				byte[] imageData = null;
				imageData = MathUtil.readBytes(0);

				badgeImages[0] = Image.createImage(imageData, 0, imageData.length);
				MathUtil.finishLoad();
			}

			skipMenuMusic = false;
			isTutorialShown = false;
		}

		if (phase == 3)
		{
			savedCursors[0] = cursorIndex;
			if (requestedScreen == 23)
			{
				releaseOffscreenBuffer();
				sprites[2].dispose();
				sprites[2] = null;
				sprites[10].dispose();
				sprites[10] = null;
				sprites[12].dispose();
				sprites[12] = null;
				System.gc();
			}
		}

		if (phase == 4)
			pageChoice = 0;

		if (phase == 1)
		{
			if (pageAnswered) // answer to an open dialog
			{
				pageAnswered = false;
				// Confirming dialog 39 quits at once. The return skips processPendingAction.
				if ((openPageId == 39) && (pageChoice == 1)) // exit
				{
					stopMusic();
					MathUtil.destroy();
					return;
				} else if ((openPageId == 42) && (pageChoice == 1))
				{

					// Confirming dialog 42 resets progress, writes save slot 3 and opens screen
					// 11, with returnScreen 6 naming the screen to return to.
					menuAction = 4;
					nextScreen = 11;
					returnScreen = 6;
					resetProgress();
					writeSaveData(3);
					savedCursors[1] = 0;
				}

			} else
			{
				checkCheatCodes();
				if (isPressed(3332))
				{

					playSfx(SND_MENU_MOVE);
				}

				navigateItems();
				if (isPressed(KEY_CONFIRM))
				{
					// Cursor values past the list stand for touch hotspots. With a length of 6,
					// index 5 returns with no sound, 6 becomes 80, 7 becomes 76 and 8 becomes 297.
					int itemId = listItems[cursorIndex];

					if (cursorIndex == mainMenuItems.length - 1)
					{
						return;
					} else if (cursorIndex == mainMenuItems.length)
						itemId = 80;
					else if (cursorIndex == mainMenuItems.length + 1)
						itemId = 76;
					else if (cursorIndex == mainMenuItems.length + 2)
						itemId = 297;
					playSfx(SND_MENU_CONFIRM);
					// With save data, id 69 first opens confirmation dialog 42, whose answer is
					// handled above. Without save data it starts screen 11 directly.
					if (itemId == 69)
					{
						pageInBuffer = true;
						if (hasSaveData)
						{
							menuAction = ACTION_OPEN_PAGE;
							openPage(42, 0, true);
						} else
						{
							menuAction = 4;
							nextScreen = 11;
							returnScreen = 6;
							levelIndex = 0;
							savedCursors[1] = 0;
						}
					} else if ((itemId == 102))
					{
						nextScreen = SCREEN_GAME;
						loadMode = 1;
						requestState(4);
						// Clamps to the last levelIds index. With a length of 4 and
						// continueLevel 7, levelIndex becomes 3.
						if (continueLevel >= levelIds.length)
							continueLevel = levelIds.length - 1;
						levelIndex = continueLevel;
					} else if ((itemId == 75))
					{
						menuAction = 4;
						nextScreen = 8;
						returnScreen = 6;
						savedCursors[2] = 0;
					} else if ((itemId == 76))
					{
						menuAction = 4;
						nextScreen = 15;
					} else if ((itemId == 78))
					{
						menuAction = 4;
						nextScreen = 18;
					} else if (itemId == 80)
					{
						if (moreGamesEnabled)
						{
							menuAction = 4;
							nextScreen = 22;
							returnScreen = 6;
						} else
						{
							menuAction = ACTION_OPEN_PAGE;
							pageInBuffer = true;
							openPage(39, -1, true); // exit dialog
						}
					} else if (itemId == 45)
					{
						menuAction = 4;
						nextScreen = 7;
					} else if (itemId == 299)
					{
						isTutorialShown = true;
						nextScreen = SCREEN_GAME;
						loadMode = 1;
						requestState(4);
					} else if (itemId == 297)
					{
						// Opens moreGamesUrl as a link. It then sets the list cursor and the
						// controller hover to -1, so nothing is left selected.
						if (moreGamesEnabled)
						{
							if (moreGamesUrl != null)
							{
								promoVisited = true;
								writeSaveData(0);
								MathUtil.launchUrl(moreGamesUrl);
								stopMusic();
								cursorIndex = -1;
								touchController.hoverIndex = -1;
							}

						} else
						{
							requestState(23);
						}
					}
				}
			}
			// Runs after input every tick, including after a dialog answer, so a queued menuAction
			// takes effect.
			processPendingAction(true);
		}
		if (phase == 2)
		{
			// The static layer is rebuilt only when dirty and no full repaint is pending.
			// Everything after flushOffscreen is drawn again every frame.
			if (dirty && !MathUtil.repaintAll)
			{
				beginOffscreenDraw();
				prepareFrame();
				if (!pageOpen)
				{
					if (PromoScreen.isEnabled())
					{
						int frameWidth = sprites[15]
								.getFrameWidth(sprites[15].getFrameIndex(0, 0));
						int frameHeight = sprites[15]
								.getFrameHeight(sprites[15].getFrameIndex(0, 0));
						int oldColor = MathUtil.getColor();
						MathUtil.setColor(0x69727C);
						MathUtil.fillRect(MathUtil.graphics, 0, 0, frameWidth, frameHeight);
						MathUtil.setColor(oldColor);
						// The promo label uses palette 0 when hovered, provided the controller is
						// available or the pointer is down. Otherwise it uses palette 3.
						if (touchController.hoverIndex == mainMenuItems.length + 2)
						{
							if (GameController.isAvailable())
								sprites[4].setPalette(0);
							else
								if (touchController.isTouchDown() || touchController.isTouchDragged())
									sprites[4].setPalette(0);
								else
									sprites[4].setPalette(3);
						} else
							sprites[4].setPalette(3);
						sprites[4].drawString(MathUtil.graphics, getLabel(297), 5,
								0, 20);

						sprites[15]
								.drawFrameOffset(MathUtil.graphics, 1, 0, 0, 0, 0);
					}
				}
				if (sprites[10] != null && !pageOpen)
					sprites[10].drawFrame(MathUtil.graphics, 0, 195, sprites[10]
							.getFrameHeight(0) / 2 + 120, 0);

				if (pageOpen)
				{
					menuTop = 120 - (cellSize >> 1);
					// The row mode is rebuilt only when cellSize no longer equals 24 +
					// pageTextHeight.
					if (cellSize != 24 + pageTextHeight)
						setOptionRowLayout(pageTextHeight);
					// The buffer gets the static dialog row (last argument false) only on the
					// first frame. The highlighted row (true) is drawn over the flush each frame.
					if (pageInBuffer)
						drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, false, screenText);
				} else
				{
					drawItemList(395, 57, true, true);
					int frameWidth = sprites[9]
							.getFrameWidth(sprites[9].getFrameIndex(26, 0));
					sprites[9]
							.drawFrameOffset(MathUtil.graphics, 25, 0, 0, 240, 0);
					// The second soft button sits one frame width of frame 26, plus 10 pixels, to
					// the right of the first.
					sprites[9]
							.drawFrameOffset(MathUtil.graphics, 27, 0, frameWidth + 10, 240, 0);
				}

				drawSoftKeys();
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();
			if (pageOpen)
			{
				drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, true, screenText);
			} else
				drawItems(395, 57, false);
			{
				int frameWidth = sprites[9].getFrameWidth(sprites[9]
						.getFrameIndex(26, 0));
				// Swaps in pressed frames 26 or 28 while the matching hotspot is hovered, using
				// the same controller or pointer test as the promo label.
				if (touchController.hoverIndex == mainMenuItems.length)
				{
					if (GameController.isAvailable())
					{
						sprites[9].drawFrameOffset(MathUtil.graphics, 26, 0, 0, 240, 0);
					} else
						if (touchController.isTouchDown() || touchController.isTouchDragged())
						{
							sprites[9].drawFrameOffset(MathUtil.graphics, 26, 0, 0, 240, 0);

						} else
							sprites[9].drawFrameOffset(MathUtil.graphics, 25, 0, 0, 240, 0);
				} else if (touchController.hoverIndex == mainMenuItems.length + 1)
				{
					if (GameController.isAvailable())
						sprites[9].drawFrameOffset(MathUtil.graphics, 28, 0, frameWidth + 10, 240, 0);
					else
						if (touchController.isTouchDown() || touchController.isTouchDragged())
							sprites[9].drawFrameOffset(MathUtil.graphics, 28, 0, frameWidth + 10, 240, 0);
						else
							sprites[9].drawFrameOffset(MathUtil.graphics, 27, 0, frameWidth + 10, 240, 0);

				}
				if (PromoScreen.isEnabled() && !pageOpen && touchController.hoverIndex == mainMenuItems.length + 2)
				{
					if (GameController.isAvailable())
						sprites[4].setPalette(0);
					else
						if (touchController.isTouchDown() || touchController.isTouchDragged())
							sprites[4].setPalette(0);
						else
							sprites[4].setPalette(3);
					sprites[4].drawString(MathUtil.graphics, getLabel(297), 5, 0, 20);
				}
			}
			if (!pageOpen)
				drawBackground();
		}
	}

	/**
	 * Options list. Id 93 opens reset dialog 96. Ids 29 and 30 open screen 10 with optionType 1 or
	 * 3. Ids 9 and 53 open screens 9 and 11 with returnScreen 8 as the return screen. Back goes to 8
	 * inside the reset submenu and to 6 otherwise.
	 */
	private void runOptionsMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			setItems(2, optionsMenuItems, optionsMenuItems.length);
			setSoftKeys(2, 0, false);
			needsRedraw = true;
			setListLayout(listItemCount);
			dirty = true;
		}

		if (phase == 3)
		{
			savedCursors[2] = cursorIndex;
			inSubmenu = false;
		}

		if (phase == 4)
			pageChoice = 0;

		if (phase == 1)
		{
			if (pageAnswered) // answer to an open dialog
			{
				pageAnswered = false;
				// Confirming dialog 96 wipes progress, clears hardUnlocked, writes slot 3 and
				// leaves label 97 on screen as a plain message page.
				if ((openPageId == 96) && (pageChoice == 1))
				{
					resetProgress();
					hardUnlocked = false;
					writeSaveData(3);
					showMessage(getLabel(97));
					pageOpen = true;
					dirty = true;
				}

				inSubmenu = false;
			} else
			{
				navigateItems();
				if (isPressed(3332))
					playSfx(SND_MENU_MOVE);
				if (isPressed(KEY_CONFIRM))
				{
					playSfx(SND_MENU_CONFIRM);
					if ((listItems[cursorIndex] & 0x0fffffff) == 93)
					{
						menuAction = ACTION_OPEN_PAGE;
						pageInBuffer = true;
						openPage(96, 0, true);
						returnScreen = 8;
						inSubmenu = true;
					} else if ((listItems[cursorIndex] & 0x0fffffff) == 30)
					{
						menuAction = 4;
						nextScreen = 10;
						optionType = 3;
					} else if ((listItems[cursorIndex] & 0x0fffffff) == 29)
					{
						menuAction = 4;
						nextScreen = 10;
						optionType = 1;
					} else if ((listItems[cursorIndex] & 0x0fffffff) == 9)
					{
						menuAction = 4;
						nextScreen = SCREEN_LANGUAGE_MENU;
						returnScreen = 8;
					} else if ((listItems[cursorIndex] & 0x0fffffff) == 53)
					{
						menuAction = 4;
						nextScreen = 11;
						returnScreen = 8;
					}
				} else if (isPressed(KEY_SOFT_RIGHT))
				{
					playSfx(SND_MENU_CANCEL);
					menuAction = 4;
					if (inSubmenu)
						nextScreen = 8;
					else
					{
						nextScreen = 6;
					}
				}
			}
			processPendingAction(true);
		}
		if (phase == 2)
		{
			// Painting stops early when nothing asked for a redraw.
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				// A plain message (openPageId -1) is drawn over sprite 2 with palette 1, wrapped to
				// 220 pixels.
				if (pageOpen && openPageId == -1)
				{
					sprites[2].setPalette(1);
					sprites[2].drawFrame(MathUtil.graphics, 0, 0, 0, 0);
				}
				prepareFrame();
				if (pageOpen)
				{
					if (openPageId == -1)
					{
						textLineBreaks = sprites[5].wrapText(screenText, 220, 0);
						sprites[5].setPalette(0);
						sprites[5]
								.drawText(MathUtil.graphics, screenText, textLineBreaks, 200, 127, 0, 999, 17);

					} else
					{
						if (cellSize != 24 + pageTextHeight)
							setOptionRowLayout(pageTextHeight);
						drawOptionRow(pageTextHeight, pageChoice == 1 ? 0 : 1, false, screenText);
					}
				} else
				{
					sprites[5].drawString(MathUtil.graphics, MathUtil.getText(75), 200, 15, 3);
					drawItemList(395, 40, true, true);
				}
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();

			if (pageOpen)
			{
				if (openPageId == -1)
				{
					if (blinkPhase())
						sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
				} else
				{
					drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, true, screenText);
				}
			} else
				drawItems(395, 40, false);
		}
	}

	/**
	 * Builds screenText by formatting label 263 with the MIDlet-Version app property, then pages
	 * through it at seven wrapped lines per page. Back requests state 6.
	 */
	private static void runVersionScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setSoftKeys(2, -1, false);
			screenText = getLabel(263);
			screenText = MathUtil.format(screenText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textLineBreaks = sprites[4].wrapText(screenText, 380, 0);
			loadStepCount = 0;
			// Element 0 of the wrap result is used as the line count. With 15 lines, 14/7 = 2, so
			// pages 0 to 2 show as "1/3" to "3/3".
			pageMode = 0 + ((textLineBreaks[0] - 1) / 7);
			needsRedraw = true;
			dirty = true;
		}

		if (phase == 1)
		{
			if (isPressed(KEY_LEFT))
			{
				dirty = true;
				loadStepCount--;
				// Paging back from page 0 wraps to the last page, and paging forward past the last
				// wraps to 0.
				if (loadStepCount < 0)
					loadStepCount = pageMode;
			} else if (isPressed(KEY_RIGHT))
			{
				dirty = true;
				loadStepCount++;
				if (loadStepCount > pageMode)
					loadStepCount = 0;
			} else if (isPressed(KEY_SOFT_RIGHT))
			{
				playSfx(SND_MENU_CANCEL);
				requestState(6);
			}
			processPendingAction(true);
			needsRedraw = true;
		}
		if (phase == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				dirty = false;
				beginOffscreenDraw();
				prepareFrame();

				textLineBreaks = sprites[4].wrapText(screenText, 395, 0);
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(76), 200, 15, 3);
				sprites[4].setPalette(0);
				sprites[4].selectedLine = -1;
				// seven text lines per page
				sprites[4].drawText(MathUtil.graphics, screenText, textLineBreaks, 200, 120,
						loadStepCount * 7, 7, 3);
				sprites[5].drawString(MathUtil.graphics, "" + (loadStepCount + 1) + "/" + (pageMode + 1), 200, 220, 3);
				sprites[9].drawFrame(MathUtil.graphics, 40, 226, 222, 3);
				sprites[9].drawFrame(MathUtil.graphics, 41, 174, 222, 3);

				endOffscreenDraw();
			}
			flushOffscreen();

			// Draws pressed arrow frames over the static arrows while controller button 6 or 4 is
			// held.
			if (touchController.isButtonPressed(6))
				sprites[9].drawFrame(MathUtil.graphics, 35, 226, 222, 3);
			else if (touchController.isButtonPressed(4))
				sprites[9].drawFrame(MathUtil.graphics, 36, 174, 222, 3);
		}
		if (phase == 3)
		{
			// Resets the page so the next visit starts at page 1.
			loadStepCount = 0;
		}

	}

	/**
	 * Same paged text as the version screen, but it owns an offscreen buffer and fills a 400x240
	 * background in color 0xA0CDEF. Back goes to screen 13.
	 */
	private static void runPauseVersionScreen(int phase) throws Exception
	{
		if (phase == 0)
		{

			setSoftKeys(2, -1, false);
			screenText = getLabel(263);
			screenText = MathUtil.format(screenText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textLineBreaks = sprites[4].wrapText(screenText, 395, 0);
			pageMode = 0 + (textLineBreaks[0] / 7);
			loadStepCount = 0;
			dirty = true;
			createOffscreenBuffer();
			needsRedraw = true;
		}

		if (phase == 1)
		{
			if (isPressed(KEY_LEFT))
			{
				dirty = true;
				loadStepCount--;
				if (loadStepCount < 0)
					loadStepCount = pageMode;
			} else if (isPressed(KEY_RIGHT))
			{
				dirty = true;
				loadStepCount++;
				if (loadStepCount > pageMode)
					loadStepCount = 0;
			} else if (isPressed(KEY_SOFT_RIGHT))
			{
				playSfx(SND_MENU_CANCEL);
				menuAction = 4;
				nextScreen = 13;
			}
			processPendingAction(true);
			needsRedraw = true;
		}
		if (phase == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			// The current screen image is drawn first, under the redrawn layer.
			if (MathUtil.getScreenImage() != null)
				MathUtil.graphics.drawImage(MathUtil.getScreenImage(), 0, 0, 0);
			if (dirty)
			{
				beginOffscreenDraw();
				MathUtil.setColor(0xA0CDEF);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
				prepareFrame();

				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(76), 200, 15, 3);

				textLineBreaks = sprites[4].wrapText(screenText, 380, 0);

				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(76), 200, 15, 3);
				sprites[4].drawText(MathUtil.graphics, screenText, textLineBreaks, 200, 120,
						loadStepCount * 7, 7, 3);
				sprites[5].drawString(MathUtil.graphics, "" + (loadStepCount + 1) + "/" + (pageMode + 1), 200, 220, 3);
				sprites[9].drawFrame(MathUtil.graphics, 40, 226, 222, 3);
				sprites[9].drawFrame(MathUtil.graphics, 41, 174, 222, 3);
				dirty = false;
				endOffscreenDraw();
			}
			flushOffscreen();

			if (touchController.isButtonPressed(6))
				sprites[9].drawFrame(MathUtil.graphics, 35, 226, 222, 3);
			else if (touchController.isButtonPressed(4))
				sprites[9].drawFrame(MathUtil.graphics, 36, 174, 222, 3);
		}
	}

	/**
	 * Language list. The cursor starts at difficulty. While firstLanguagePick is set, back is ignored
	 * and confirm goes to screen 3, clearing it. Otherwise both confirm and back return to
	 * returnScreen. Confirm loads the chosen language and writes save slot 1.
	 */
	private void runLanguageMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			setItems(-1, languageItems, 5);
			cursorIndex = -1;
			cursorIndex = difficulty;
			if (firstLanguagePick)
			{
				createOffscreenBuffer();
				dirty = true;
				setSoftKeys(-1, -1, false);
			} else
			{
				setSoftKeys(2, 0, false);
			}
			needsRedraw = true;
			setListLayout(listItemCount);
			dirty = true;
		}

		if (phase == 1)
		{
			navigateItems();
			if (isPressed(3332))
				playSfx(SND_MENU_MOVE);

			if (isPressed(KEY_CONFIRM))
			{
				languageIndex = cursorIndex;
				if (firstLanguagePick)
				{
					firstLanguagePick = false;
					nextScreen = SCREEN_TITLE;
				} else
				{
					playSfx(SND_MENU_CONFIRM);
					nextScreen = returnScreen;
				}
				menuAction = 4;
				loadLanguage(languageIndex);
				writeSaveData(1);
			} else if (isPressed(KEY_SOFT_RIGHT))
				if (!firstLanguagePick)
				{
					playSfx(SND_MENU_CANCEL);
					menuAction = 4;
					nextScreen = returnScreen;
				}

			processPendingAction(true);
		}
		if (phase == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				prepareFrame();
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(9), 200, 15, 3);
				drawItemList(395, 40, true, true);
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();
			drawItems(395, 40, false);
			// Staying true keeps the list overlay repainting every frame.
			needsRedraw = true;
		}
	}

	/**
	 * Difficulty list. Id 56 is flagged unless hardUnlocked is set.
	 */
	private void runDifficultyMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			setItems(-1, difficultyItems, 5);
			if (!hardUnlocked)
				markUsed(56, false);
			cursorIndex = -1;
			cursorIndex = difficulty;
			setSoftKeys(2, 0, false);
			needsRedraw = true;
			setListLayout(listItemCount);

			dirty = true;
		}

		if (phase == 1)
		{
			// A cursor of -1 falls back to the stored choice before navigation.
			if (cursorIndex == -1)
				cursorIndex = difficulty;
			navigateItems();
			if (isPressed(3332))
				playSfx(SND_MENU_MOVE);
			if (isPressed(KEY_CONFIRM))
			{
				difficulty = cursorIndex;
				playSfx(SND_MENU_CONFIRM);
				menuAction = 4;
				// When entered from options (returnScreen 8), confirm returns there. Otherwise it moves
				// on to screen 17 with returnScreen 11, and menuAction 0 overrides the 4 set just above.
				if (returnScreen == 8)
				{
					nextScreen = 8;

				} else
				{
					menuAction = 0;
					nextScreen = SCREEN_GAME;
					loadMode = 1;
					returnScreen = 11;
					requestState(4);
				}
				writeSaveData(1);
			} else if (isPressed(KEY_SOFT_RIGHT))
			{
				playSfx(SND_MENU_CANCEL);
				menuAction = 4;
				nextScreen = returnScreen;
			}

			processPendingAction(true);
		}

		if (phase == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				prepareFrame();
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(53), 200, 15, 3);
				drawItemList(395, 57, true, true);
				endOffscreenDraw();

				dirty = false;
			}
			flushOffscreen();
			drawItems(395, 57, false);
			needsRedraw = true;
		}
	}

	/**
	 * On/off toggle for music (optionType 1) or sound (optionType 3), with cursor 0 meaning on and
	 * 1 meaning off. Both confirm and back return to screen 8. Confirm writes save slot 1.
	 */
	private void runSoundMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			setItems(-1, onOffItems, 5);
			cursorIndex = musicEnabled ? 0 : 1;
			setSoftKeys(2, 0, false);
			needsRedraw = true;
			setListLayout(listItemCount);
			// optionType 3 resets the cursor from soundEnabled. In the other cases the
			// musicEnabled value set above stays.
			switch (optionType)
			{
			case 1:
				if (musicEnabled)
				{
					cursorIndex = 0;
				} else
				{
					cursorIndex = 1;
				}
				break;
			case 3:
				if (soundEnabled)
				{
					cursorIndex = 0;
				} else
				{
					cursorIndex = 1;
				}
				break;
			default:
				break;
			}

			dirty = true;
		}

		if (phase == 1)
		{
			if (cursorIndex == -1)
				cursorIndex = musicEnabled ? 0 : 1;
			navigateItems();
			if (isPressed(3332))
				playSfx(SND_MENU_MOVE);
			if (isPressed(KEY_CONFIRM))
			{
				if ((listItems[cursorIndex] & 0x0fffffff) == 34)
				{
					switch (optionType)
					{
						case 1:
							musicEnabled = true;
							// Clearing playConfirmSound skips the confirm sound once after a music
							// change. The flag is set back to true right after.
							playConfirmSound = false;
							// Enabling music plays track 0, and enabling sound plays track 15,
							// both at volume 1.
							playTrackWithVolume(0, 1);
							break;
						case 3:
							soundEnabled = true;
							playTrackWithVolume(SND_MENU_CONFIRM, 1);
							break;
						default:
							break;
					}
				}
				else
				if ((listItems[cursorIndex] & 0x0fffffff) == 35)
				{
					switch (optionType)
					{
						case 1:
							playConfirmSound = false;
							// Turning music off stops the player before stopIfMuted runs.
							stopMusic();
							musicEnabled = false;
							stopIfMuted();
							break;
						case 3:
							soundEnabled = false;
							stopIfMuted();
							break;
						default:
							break;
					}
				}
				if (playConfirmSound)
				{
					playSfx(SND_MENU_CONFIRM);
				} else
				{
					playConfirmSound = true;
				}
				writeSaveData(1);
				menuAction = 4;
				nextScreen = 8;
			} else if (isPressed(KEY_SOFT_RIGHT))
			{
				playSfx(SND_MENU_CANCEL);
				menuAction = 4;
				nextScreen = 8;
			}

			processPendingAction(true);
		}

		if (phase == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				prepareFrame();
				int titleLabel = 29;
				// The title is label 29 for music and 30 for sound.
				if (optionType == 3)
					titleLabel = 30;
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(titleLabel), 200, 15, 3);
				drawItemList(395, 57, true, true);
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();
			new StringBuffer().append("s_menuSelection=").append(cursorIndex);
			drawItems(395, 57, false);
		}
	}

	/*
	 * Runs a set of menu and info screens plus the in-game loop, one handler per screen, each called
	 * with a phase code: 0 sets the screen up, 1 reads keys, 2 paints, and 3 to 5 store or reset
	 * cursor and flag state. Handlers share static fields. Input picks an entry by masking
	 * listItems[cursorIndex] and writes the menuAction/nextScreen pair or calls requestState, and
	 * processPendingAction(true) ends each input phase. Painting rebuilds the static layer into an
	 * offscreen image or menu buffer 0 only while dirty, then copies it every frame and draws the
	 * live items over it. Pages opened with openPage report back through pageAnswered, openPageId and
	 * cursor.
	 */

	/**
	 * Extends MathUtil, so the unqualified helpers called here (setItems, isPressed, playSfx and
	 * others) are its members; nearly all state is static and shared by every handler.
	 */

    static Actor actor;
    public static Actor selectedUnit;
    public static Actor target;
    public static boolean isSoundOn;









    /**
     * Pause-menu entries used when supportUrl is set; 314 opens supportUrl as a URL, and
     * pauseMenuItems is the same list without it.
     */
    public static final int[] pauseMenuItemsWithSupport = {
            314, 103, 104, 75, 67, 80
    };

    public static final int[] pauseMenuItems = {
            103, 104, 75, 67, 80
    };


    /**
     * Exit menu entries: 297 may launch moreGamesUrl, 80 ends the game.
     */
    public static final int[] exitMenuItems = {
        297, 80
    };

    public static int[] pauseOptionsItems = { 29, 30, 76 };









    public static int        hitCount;


    public static int        hoverIndex;
    public static int        clickedIndex;


    public static int  textScrollSpeed;

    public static int textPage;

    public static int textPageCount;

    public static int[][] levelLayout;






    /**
     * Frame ids into sprites[9], one row per page; element 0 is drawn at the left edge (x 0) and
     * the others at x 400, all at y 160.
     */
    public static int[][]    optionRowFrames = { { 4, 2 } };



    /**
     * Offscreen image built by createOffscreenBuffer; with offscreenGraphics it caches the static
     * layer of the menu, about, title and result screens.
     */
    static Image              offscreenImage;

    static Graphics           offscreenGraphics;

    /**
     * Holds the real MathUtil.graphics while drawing is redirected; both begin/end pairs use it,
     * so a begin must reach its end before the other pair starts, or the real context is lost.
     */
    static Graphics           savedGraphics;





    /**
     * Created on first use for the touch highlight in drawOptionRow, and advanced by frameTime on
     * every call in modes 2 to 4.
     */
    public static Animation   cursorWidget;









    public static int  cameraOffsetY;







    static int                accelY;

    static int               cameraAdjustY;
    public static int pulseTimer;

    static int                scriptPageWait = -1;


    /**
     * Stats for the finished level; index 0 is divided by 1000 before display and comparison, and
     * the others are used as they are.
     */
    /**
     * Slot 0 gathers play time in frameTime / 100 steps; slot 2 counts resets that keep the logs.
     */
    static int[]              levelStats = new int[4];
    public static Animation   ratingAnim;

    public static int levelRating;

    public static int         bgOffset;

    public static int    currentTrack;




    public static boolean     flashing;

    public static boolean     adsLoaded;

    public static int   animIndex;

    public static boolean     closeRequested;

    public static int        clipX;

    public static int      clipY;

    /**
     * Exit menu handler with entries 297 and 80: phase 0 fills the list, 1 reads keys, 2 paints, 3
     * zeroes savedCursors[0].
     */
    private void runExitMenu(int phase) throws Exception
    {
        if(phase == 0)
        {
            setItems(-1, exitMenuItems, 5);
            setSoftKeys(2, 0, false);
            needsRedraw = true;
            // List layout from listItemCount: cellSize = 60 + 20 * listItemCount, optionRowMode 0.
            setListLayout(listItemCount);
            cursorIndex = -1;
            dirty = true;
        }
        if(phase == 3)
        {
            savedCursors[0] = 0;
        }
        if(phase == 1)
        {
            navigateItems();

            // Key mask 3332 only plays the move sound; navigateItems has already run.
            if(isPressed(3332))
            {
                playSfx(SND_MENU_MOVE);
            }

            if(isPressed(KEY_CONFIRM))
            {
                // the low 28 bits of a menu entry hold its text id
                if((listItems[cursorIndex] & 0xfffffff) == 80)
                {
                    // Player state is reset before exitGame is called.
                    stopMusic();
                    MathUtil.destroy();
                }
                else if((listItems[cursorIndex] & 0xfffffff) == 297)
                {
                    if(moreGamesUrl != null)
                    {
                        // Save slot 0 is written before launchUrl; afterwards the player is reset
                        // and the cursor cleared.
                        promoVisited = true;
                        writeSaveData(0);
                        MathUtil.launchUrl(moreGamesUrl);
                        stopMusic();
                        cursorIndex = -1;
                    }
                }
            }
            else if(isPressed(KEY_SOFT_RIGHT))
            {
                playSfx(SND_MENU_CANCEL);
                // Back key: leaves through menuAction 4 to whichever screen returnScreen names.
                menuAction = 4;
                nextScreen = returnScreen;
            }

            processPendingAction(true);
        }
        if(phase == 2)
        {
            // With returnScreen 12 the static layer goes into menu buffer 0 over a gradient,
            // instead of the offscreen image with prepareFrame; the title text 80 and the item
            // list are the same.
            if(returnScreen == 12)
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
                prepareFrame();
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
     * Clears the units, the level script and messages. If clearLogs is false and hasCheckpoint is
     * true, it reloads the checkpoint (loadCheckpoint); otherwise it rebuilds a fresh level from
     * packedData. clearLogs also chooses between clearing levelStats (clearLevelStats) and counting
     * one more reset in levelStats[2].
     */
    private static void resetGame(boolean clearLogs)
    {
        flushClears();
        animTick = 0;
        clearActors();
        resetLevel(false);
        // levelScript is closed before the reference is dropped, so no script is left running after
        // a reset.
        if(levelScript != null)
        {
            levelScript.close();
        }
        levelScript = null;
        // Example: accepting page 41 in the pause menu passes true, so the checkpoint is ignored and
        // levelStats are cleared.
        if(!clearLogs && hasCheckpoint())
        {
            loadCheckpoint();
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

            allocCheckpointBuffer();
            // packedData is parsed after allocCheckpointBuffer, and sortActorsById(0) then orders the new
            // units.
            parseRecords(packedData);
            sortActorsById(0);
            // HUD bounds restart at 0,0 with the size from mapInfo[2] and [3], only when a
            // player exists.
            if(player != null)
            {
                Hud.moveBounds[0] = 0;
                Hud.moveBounds[1] = 0;
                Hud.moveBounds[2] = mapInfo[2];
                Hud.moveBounds[3] = mapInfo[3];
                setCameraMode(0);
            }
        }
        if(clearLogs)
        {
            clearLevelStats();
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
            GloftSAN2.instance.platformRequest(url);
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Pause menu handler: phase 0 builds the list, 1 handles keys or the answer of a page, 2
     * paints, 3 stores the cursor and releases dialogs, 4 resets cursor.
     */
    private void runPauseMenu(int phase) throws Exception
    {
        if(phase == 0)
        {
            // Without supportUrl the link entry 314 is left out.
            if(supportUrl == null)
            {
                setItems(3, pauseMenuItems, pauseMenuItems.length);
            }
            else
            {
                setItems(3, pauseMenuItemsWithSupport, pauseMenuItemsWithSupport.length);
            }
            needsRedraw = true;
            quitToMenu = false;

            // Arriving with lastScreen 17 puts both cursorIndex and listScrollTop back to 0.
            if(lastScreen == SCREEN_GAME)
            {
                cursorIndex = listScrollTop = 0;
            }
            setListLayout(listItemCount);
            // stopMusic is skipped only when arriving with lastScreen 14.
            if(lastScreen != 14)
            {
                stopMusic();
            }
            dirty = true;
        }
        if(phase == 3)
        {
            // Keeps the cursor in slot 3, reinitialises buffer 0 and marks the background for a
            // redraw.
            savedCursors[3] = cursorIndex;
            initMenuBuffer();
            backgroundDirty = true;

            if(dialog != null)
            {
                dialog.isPause = true;
            }
            inSubmenu = false;
            // A running level script is not closed here; closeRequested asks for it instead.
            if(levelScript != null && levelScript.isRunning())
            {
                closeRequested = true;
            }

            isSoundOn = false;
        }

        if(phase == 4)
        {
            pageChoice = 0;
        }

        if(phase == 1)
        {
            // Only pageChoice 1 acts on a page answer; any other value just clears the flag, and keys
            // are read again on the next frame.
            if(pageAnswered)
            {
                pageAnswered = false;
                // Page 105 (entry 67) accepted: goes to screen 6 with loadMode 2 via
                // requestState(4), and quitToMenu stops this screen from painting.
                if(openPageId == 105)
                {
                    if(pageChoice == 1)
                    {
                        quitToMenu = true;
                        loadMode = 2;
                        nextScreen = 6;
                        requestState(4);
                        return;
                    }
                }
                else if(openPageId == 39)
                {
                    // Page 39 (entry 80) accepted: sound is reset and the MIDlet destroyed, and
                    // the method returns at once.
                    if(pageChoice == 1)
                    {
                        resetSound();
                        GloftSAN2.instance.destroyApp(true);
                        return;
                    }
                }
                else if(openPageId == 41 && pageChoice == 1)
                {
                    // Page 41 (entry 104) accepted: full reset with clearLogs true, then screen
                    // 17.
                    entryBlackPending = true;
                    resetGame(true);
                    nextScreen = SCREEN_GAME;
                    requestState(nextScreen);
                    return;
                }
            }
            else
            {
                navigateItems();
                if(isPressed(3332))
                {
                    playSfx(SND_MENU_MOVE);
                }

                // Confirm key: plays sound 15 and dispatches on the entry's text id.
                if(isPressed(KEY_CONFIRM))
                {
                    playSfx(SND_MENU_CONFIRM);
                    if((listItems[cursorIndex] & 0xfffffff) == 103)
                    {
                        menuAction = 4;
                        nextScreen = SCREEN_GAME;
                    }
                    else if((listItems[cursorIndex] & 0xfffffff) == 104)
                    {
                        inSubmenu = true;
                        menuAction = ACTION_OPEN_PAGE;
                        pageInBuffer = true;
                        openPage(41, 0, true);
                    }
                    else if((listItems[cursorIndex] & 0xfffffff) == 75)
                    {
                        menuAction = 4;
                        nextScreen = 13;
                    }
                    else if((listItems[cursorIndex] & 0xfffffff) == 314)
                    {
                        // The cursor is cleared before the link opens.
                        cursorIndex = -1;
                        openUrl(supportUrl);
                    }
                    else if((listItems[cursorIndex] & 0xfffffff) == 67)
                    {
                        inSubmenu = true;
                        menuAction = ACTION_OPEN_PAGE;
                        pageInBuffer = true;
                        openPage(105, 0, true);
                    }
                    else if((listItems[cursorIndex] & 0xfffffff) == 80)
                    {
                        if(moreGamesEnabled)
                        {
                            menuAction = 4;
                            nextScreen = 22;
                            returnScreen = 12;
                        }
                        else
                        {
                            inSubmenu = true;
                            menuAction = ACTION_OPEN_PAGE;
                            pageInBuffer = true;
                            openPage(39, 0, true);
                        }
                    }
                }
                else if(isPressed(KEY_SOFT_RIGHT))
                {
                    playSfx(SND_MENU_CANCEL);
                    menuAction = 4;
                    // inSubmenu is set when this screen opened a page and cleared in phase 3; it
                    // sends back to 12 instead of 17.
                    if(inSubmenu)
                    {
                        nextScreen = 12;
                    }
                    else
                    {
                        nextScreen = SCREEN_GAME;
                    }
                }

                processPendingAction(true);
            }
        }
        if(phase == 2)
        {
            // Example: blackFrames goes from 0 to 1, the screen is cleared to black and painting
            // stops; on the next frame blackFrames becomes 2 and passes, then both flags reset.
            if(lastScreen == SCREEN_GAME && currentState == 12 && screenJustSwitched)
            {
                blackFrames++;
                if(blackFrames <= 1)
                {
                    MathUtil.setColor(0);
                    MathUtil.setClip(0, 0, 400, 240);
                    MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
                    return;
                }
            }

            screenJustSwitched = false;
            blackFrames = 0;

            needsRedraw = true;

            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            // After page 105 is accepted nothing more is drawn here.
            if(quitToMenu)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);

                if(pageOpen)
                {
                    // setOptionRowLayout also puts optionRowMode back to 2, but it runs only when the layout
                    // changed, since drawOptionRow leaves optionRowMode at 4.
                    if(cellSize != 24 + pageTextHeight)
                    {
                        setOptionRowLayout(pageTextHeight);
                    }
                    // The cached pass, with selected false, draws the idle frames and the page
                    // text.
                    drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, false, screenText);
                }
                else
                {
                    // requestedScreen -1 draws the list into the cache; any other value leaves only
                    // the gradient.
                    if(requestedScreen == -1)
                    {
                        drawItemList(395, 25, true, true);
                    }
                }
                endMenuBackDraw();
                dirty = false;
            }


            drawMenuBackground();

            if(pageOpen)
            {
                // The live pass, with selected true, draws only the highlighted side and the side
                // labels.
                drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, true, screenText);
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
    private static void runAboutScreen(int phase) throws Exception
    {
        if(phase == 0)
        {
            setSoftKeys(2, -1, false);
            screenText = getLabel(147);
            screenText = MathUtil.format(screenText, MathUtil.midlet.getAppProperty("MIDlet-Version"));

            textLineBreaks = sprites[4].wrapText(screenText, MathUtil.getScreenWidth() - 20, 0);
            // Pages of 7 wrapped lines: for example, textLineBreaks[0] = 20 gives 20 / 7 + 1 = 3
            // pages.
            textPageCount = textLineBreaks[0] / 7 + 1;


            // Scroll start: 32 pixels above the bottom of the screen.
            loadStepIndex = MathUtil.getScreenHeight() - 32;
            textScrollSpeed = 2;

            needsRedraw = true;

            createOffscreenBuffer();
            dirty = true;
        }

        if(phase == 4)
        {
            clearKeys();
            textScrollSpeed = 2;
        }

        if(phase == 1)
        {
            playTrack(0, 1);
            if(isPressed(KEY_LEFT))
            {
                needsRedraw = true;
                // Wraps around: from page 0 this goes to textPageCount - 1.
                textPage--;
                if(textPage < 0)
                {
                    textPage = textPageCount - 1;
                }
                dirty = true;
            }
            else if(isPressed(KEY_RIGHT))
            {
                needsRedraw = true;
                textPage++;
                if(textPage > textPageCount - 1)
                {
                    textPage = 0;
                }
                dirty = true;
            }
            else if(isPressed(KEY_SOFT_RIGHT))
            {
                playSfx(SND_MENU_CANCEL);
                requestState(6);
            }
            else if(isKeyDown(KEY_DOWN))
            {
                textScrollSpeed = 4;
            }
            else
            {
                textScrollSpeed = 2;
            }

            // The line height is font height + spacing + 1. loadStepIndex falls by textScrollSpeed until it
            // reaches 240 - lineHeight * lines - 230, then restarts at screen height - 32.
            // Example: height 12 and 20 lines give a limit of 240 - 240 - 230 = -230.
            int totalHeight = sprites[4].fontHeight + sprites[4].lineSpacing + 1;
            if(loadStepIndex > 240 - totalHeight * textLineBreaks[0] - 230)
            {
                loadStepIndex -= textScrollSpeed;
            }
            else
            {
                loadStepIndex = MathUtil.getScreenHeight() - 32;
            }
        }
        if(phase == 2)
        {
            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(dirty)
            {
                beginOffscreenDraw();

                prepareFrame();

                sprites[5].drawString(MathUtil.graphics, MathUtil.getText(78), 200, 15, 3);

                // Rewraps at 380 pixels for drawing; phase 0 wrapped at screen width - 20 for the
                // page count.
                textLineBreaks = sprites[4].wrapText(screenText, 380, 0);

                sprites[4].setPalette(1);
                // Starts at line textPage * 7 and draws 7 lines centred at 200,120.
                sprites[4].drawWrappedText(MathUtil.graphics, screenText, textLineBreaks, 200, 120, textPage * 7, 7, 3);

                sprites[5].setPalette(0);

                // Page label, for example "2/3" for textPage 1 of 3 pages.
                sprites[5].drawString(MathUtil.graphics, "" + (textPage + 1) + "/" + textPageCount, 200, 220, 3);

                endOffscreenDraw();
                dirty = false;
            }

            flushOffscreen();

            // Button frames are drawn every frame outside the cache: 35 or 36 while touchController
            // reports key 6 or 4 down, otherwise 40 or 41.
            if(touchController.isButtonPressed(6))
            {
                sprites[9].drawFrame(MathUtil.graphics, 35, 228, 222, 3);
            }
            else
            {
                sprites[9].drawFrame(MathUtil.graphics, 40, 228, 222, 3);
            }
            if(touchController.isButtonPressed(4))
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
        if(phase == 3)
        {
            // Phase 3 returns to the first page.
            textPage = 0;
        }
    }

    /**
     * In-game handler: phase 0 prepares the level view, 1 updates the game and counts time, 2
     * renders, 4 and 5 clear or set isGameStarted.
     */
    private void runGameScreen(int phase) throws Exception
    {
        if(phase == 0)
        {
            setSoftKeys(-3, -2, false);
            initSlots();
            loadMode = 3;

            if(lastScreen == 4)
            {
                clearMessage();
                levelBannerState = 0; // a level starts: its banner plays
            }
            backgroundDirty = true;
            // continueLevel starts at the current levelIndex.
            continueLevel = levelIndex;
            savedCursors[0] = 0;

            flashing = false;
            adsLoaded = false;

            Actor.pickupsEnabled = false;
        }

        if(phase == 1)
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
                playSfx(SND_MENU_CONFIRM);
                isGameStarted = true;

                clearKeys();

                MathUtil.setColor(0);
                MathUtil.setClip(0, 0, 400, 240);
                MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);

                requestState(12);
            }
            // The right soft key (in play, the gauge button at 170,10) swaps the two weapons; in
            // the ally zone it sends the ally instead (Actor.updateTrigger).
            if(isPressed(KEY_SOFT_RIGHT) && levelScript == null && (ally == null || !ally.inAllyZone))
                changeWeapon = true;

            if(levelScript == null)
            {
                // Time accrues only while no level script exists.
                levelStats[0] += MathUtil.divide(MathUtil.frameTime, 100);
            }
        }
        if(phase == 2)
        {
            renderFrame();

            // updateTouchControls runs with the top 35 rows clipped off.
            MathUtil.setClip(0, 35, 400, 240);
            updateTouchControls();
        }

        if(phase == 4)
        {
            isGameStarted = false;
            if(dialog != null)
            {
                dialog.isPause = true;
            }
            backgroundDirty = true;
        }

        if(phase == 5)
        {
            isGameStarted = true;
        }
    }

    /**
     * Restores the default list layout (cellSize 60, optionRowMode 0). gridCols becomes 1 once
     * levelIndex reaches levelLayout[1][0], for example 5 >= 5. combo is reloaded from comboTimer.
     */
    private static void resetListLayout()
    {
        optionRowMode = 0;
        cellSize = 60;
        gridCols = 0;
        if(levelIndex >= levelLayout[1][0])
        {
            gridCols = 1;
        }
        combo = comboTimer;
    }

    private void setListLayout(int itemCount)
    {
        setListLayoutWithMode(itemCount, 0);
    }

    /**
     * Example: itemCount 2 with rowState 0 gives cellSize 100 and optionRowMode 0, so drawOptionRow draws
     * nothing until setOptionRowLayout runs.
     */
    private static void setListLayoutWithMode(int itemCount, int rowState)
    {
        cellSize = 60 + 20 * itemCount;
        optionRowMode = rowState;
    }

    private void setOptionRowLayout(int textHeight)
    {
        setOptionRowLayoutWithMode(textHeight, 2);
    }

    /**
     * Example: textHeight 3 gives cellSize 27 and optionRowMode 2, which enables drawOptionRow.
     */
    private static void setOptionRowLayoutWithMode(int textHeight, int rowState)
    {
        cellSize = 24 + textHeight;
        optionRowMode = rowState;
    }

    /**
     * Two-pass option row: called with selected false into a cached layer (idle frames and wrapped
     * text) and with true each frame (highlight). Returns false and draws nothing unless optionRowMode
     * is 2, 3 or 4.
     */
    private static boolean drawOptionRow(int slot, int focus, boolean selected, String text)
    {
        switch(optionRowMode)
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
                    // Idle frames come from optionRowFrames[idleFrameRow].
                    for(int i = 0; i < optionRowFrames[idleFrameRow].length; i++)
                    {
                        if(i == 0)
                        {
                            sprites[9].drawFrameWithFlags(MathUtil.graphics, optionRowFrames[idleFrameRow][i], 0,   0, 160, 0);
                        }
                        else
                        {
                            sprites[9].drawFrameWithFlags(MathUtil.graphics, optionRowFrames[idleFrameRow][i], 0, 400, 160, 0);
                        }
                    }
                }

                // Highlight for focus 0 (left) or 1 (right); focus -1 draws none.
                if((focus != -1) && selected)
                {
                    // Touch: the widget is created once, set to animation 5 or 3 at that side and
                    // rendered while openPageId is not -1. When it finishes or differs from
                    // optionRowFrames[highlightFrameRow][focus], it switches to that id.
                    if(GameController.regionTouchActive)
                    {
                        if (cursorWidget == null)
                        {
                            cursorWidget = new Animation(sprites[9], 0, 0);
                        }
                        cursorWidget.setAnim(focus == 0 ? 5 : 3, -1);
                        cursorWidget.setPosition(focus == 0 ? 0 : 400, 160);
                        if(openPageId != -1)
                        {
                            cursorWidget.render();
                        }
                        if(cursorWidget.isFinished() || (cursorWidget.id != optionRowFrames[highlightFrameRow][focus]))
                        {
                            cursorWidget.setAnim(optionRowFrames[highlightFrameRow][focus], -1);
                        }
                    }
                    else if (GameController.isAvailable())
                    {
                        sprites[9].drawFrameWithFlags(MathUtil.graphics, optionRowFrames[highlightFrameRow][focus], 0, focus == 0 ? 0 : 400, 160, 0);
                    }
                    else if (touchController.isTouchDown() || touchController.isTouchDragged())
                    {
                        sprites[9].drawFrameWithFlags(MathUtil.graphics, optionRowFrames[highlightFrameRow][focus], 0, focus == 0 ? 0 : 400, 160, 0);
                    }
                }
                if(!selected)
                {
                    sprites[5].setPalette(0);
                    // Text equal to label 105 is drawn 4 pixels further left than other pages.
                    if (text.equals(getLabel(105)))
                    {
                        sprites[5].drawWrappedText(MathUtil.graphics, text, textLineBreaks, 196, 60, 0, 100, 17);
                    }
                    else
                    {
                        sprites[5].drawWrappedText(MathUtil.graphics, text, textLineBreaks, 200, 60, 0, 100, 17);
                    }
                }
                // Side labels 6 and 7 are drawn at x 26 and 374 whenever a page id is set.
                if(openPageId != -1)
                {
                    sprites[5].setPalette(0);
                    sprites[5].drawString(MathUtil.graphics, getLabel(6), 26, 172, 6);
                    sprites[5].setPalette(0);
                    sprites[5].drawString(MathUtil.graphics, getLabel(7), 374, 172, 10);
                    sprites[5].setPalette(0);
                }

                // Marks the row as drawn; 4 still passes the switch, so later calls keep drawing.
                optionRowMode = 4;
                return true;
        }
    }

    // toggles about every half second
    private static boolean blinkPhase()
    {
        return (System.currentTimeMillis() & 512L) != 0L;
    }

    private void runTitleScreen(int phase) throws Exception
    {
        if(phase == 0)
        {
            createOffscreenBuffer();
            dirty = true;
            setSoftKeys(-1, 0, false);
            openPage(28, -1, false);
            pageOpen = true;

            setOptionRowLayout(pageTextHeight);
        }
        if(phase == 1)
        {
            if(pageAnswered)
            {
                pageAnswered = false;
                if(openPageId == 28)
                {
                    // pageChoice 1 turns both flags on and plays track 0; any other answer turns both
                    // off.
                    if(pageChoice == 1)
                    {
                        musicEnabled = true;
                        soundEnabled = true;
                        playTrack(0, 1);
                    }
                    else
                    {
                        musicEnabled = false;
                        soundEnabled = false;
                    }
                    setSoftKeys(-1, -1, false);
                }
            }
            else
            {
                if(isPressed(KEY_ACTION))
                {
                    requestState(6);
                }
            }
        }
        if(phase == 4)
        {
            pageChoice = -1;
        }

        if(phase == 2)
        {
            if(needsRedraw || MathUtil.wasInterrupted)
            {
                if(dirty)
                {
                    beginOffscreenDraw();

                    if(pageOpen)
                    {
                        prepareFrame();
                    }
                    else
                    {
                        prepareFrame();

                        if(sprites[10] != null && !pageOpen)
                        {
                            // sprites[10] frame 0 goes at x 195, y = 120 + half its frame height,
                            // for example 200 for a 160-pixel frame.
                            sprites[10].drawFrame(MathUtil.graphics, 0, 195, sprites[10].getFrameHeight(0) / 2 + 120, 0);
                        }
                    }

                    if(pageOpen)
                    {
                        drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, false, getLabel(28));
                    }
                    else
                    {
                        sprites[4].drawString(MathUtil.graphics, "© 2012 Northwind Games", 200, 230, 3);

                    }
                    endOffscreenDraw();
                    dirty = false;
                }

                flushOffscreen();

                if(pageOpen)
                {
                    drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, true, getLabel(28));
                }
                else if(blinkPhase())
                {
                    sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
                }
            }
        }
    }

    /**
     * Options list built from pauseOptionsItems. Entries 29 and 30 open the pause sound menu (screen
     * 14) with optionType 1 or 3, entry 76 goes to screen 16, and back goes to 12. Painting matches
     * the pause menu plus title text 75.
     */
    private void runPauseOptionsMenu(int phase) throws Exception
    {
        if(phase == 0)
        {
            setItems(2, pauseOptionsItems, 5);
            setSoftKeys(2, 0, false);

            needsRedraw = true;
            setListLayout(listItemCount);
            dirty = true;

            cursorIndex = 0;
        }
        if(phase == 3)
        {
            // Phase 3 keeps the cursor in slot 2.
            savedCursors[2] = cursorIndex;
        }

        if(phase == 1)
        {
            navigateItems();

            if(isPressed(3332))
            {
                playSfx(SND_MENU_MOVE);
            }

            // Confirm key: entries 29 and 30 lead to the same screen and differ only in optionType.
            if(isPressed(KEY_CONFIRM))
            {
                playSfx(SND_MENU_CONFIRM);
                if((listItems[cursorIndex] & 0xfffffff) == 29)
                {
                    menuAction = 4;
                    nextScreen = 14;
                    optionType = 1;
                }
                if((listItems[cursorIndex] & 0xfffffff) == 30)
                {
                    menuAction = 4;
                    nextScreen = 14;
                    optionType = 3;
                }
                else if((listItems[cursorIndex] & 0xfffffff) == 76)
                {
                    menuAction = 4;
                    nextScreen = 16;
                }
            }
            else if(isPressed(KEY_SOFT_RIGHT))
            {
                playSfx(SND_MENU_CANCEL);
                menuAction = 4;
                nextScreen = 12;
            }

            processPendingAction(true);
        }
        if(phase == 2)
        {
            if(lastScreen == SCREEN_GAME && currentState == 12 && screenJustSwitched)
            {
                blackFrames++;
                if(blackFrames <= 1)
                {
                    MathUtil.setColor(0);
                    MathUtil.setClip(0, 0, 400, 240);
                    MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
                    return;
                }
            }

            screenJustSwitched = false;
            blackFrames = 0;

            needsRedraw = true;

            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(quitToMenu)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);

                if(pageOpen)
                {
                    if(cellSize != 24 + pageTextHeight)
                    {
                        setOptionRowLayout(pageTextHeight);
                    }
                    drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, false, screenText);
                }
                else
                {
                    if(requestedScreen == -1)
                    {
                        sprites[5].drawString(MathUtil.graphics, MathUtil.getText(75), 200, 15, 3);

                        drawItemList(395, 57, true, true);
                    }
                }
                endMenuBackDraw();
                dirty = false;
            }
            drawMenuBackground();

            if(pageOpen)
            {
                drawOptionRow(pageTextHeight, pageChoice == -1 ? -1 : pageChoice == 1 ? 0 : 1, true, screenText);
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
     * Yes/no screen for the toggle chosen by optionType. Either answer writes save slot 1 and returns
     * to screen 13; the back key returns without saving.
     */
    private void runPauseSoundMenu(int phase) throws Exception
    {
        if(phase == 0)
        {
            setItems(-1, onOffItems, 5);
            // The default from musicEnabled is replaced per optionType: for example, optionType 3 with
            // soundEnabled false puts the cursor on row 1 (entry 35).
            cursorIndex = musicEnabled ? 0 : 1;
            setSoftKeys(2, 0, false);

            needsRedraw = true;
            setListLayout(listItemCount);

            switch(optionType)
            {
                case 1:
                    cursorIndex = (musicEnabled == true) ? 0 : 1;
                    break;

                case 3:
                    cursorIndex = (soundEnabled == true) ? 0 : 1;
                    break;
            }
            dirty = true;
        }

        if(phase == 1)
        {
            navigateItems();

            if(isPressed(3332))
            {
                playSfx(SND_MENU_MOVE);
            }

            if(isPressed(KEY_CONFIRM))
            {
                if((listItems[cursorIndex] & 0xfffffff) == 34)
                {
                    switch (optionType)
                    {
                        case 1:
                            musicEnabled = true;
                            playConfirmSound = false;
                            // Turning music on starts the track given by getLastMusicTrack.
                            playTrack(getLastMusicTrack(), 1);
                            break;

                        case 3:
                            soundEnabled = true;
                            break;
                    }
                }
                else if((listItems[cursorIndex] & 0xfffffff) == 35)
                {
                    switch (optionType)
                    {
                        case 1:
                            // Turning it off calls stopMusic, then stopIfMuted.
                            playConfirmSound = false;
                            stopMusic();

                            musicEnabled = false;
                            stopIfMuted();
                            break;

                        case 3:
                            soundEnabled = false;
                            stopIfMuted();
                            break;
                    }
                }

                // playConfirmSound, cleared above for optionType 1, skips sound 15 once and is then
                // restored.
                if(playConfirmSound)
                {
                    playSfx(SND_MENU_CONFIRM);
                }
                else
                {
                    playConfirmSound = true;
                }
                writeSaveData(1);

                menuAction = 4;
                nextScreen = 13;
            }
            else if(isPressed(KEY_SOFT_RIGHT))
            {
                playSfx(SND_MENU_CANCEL);

                menuAction = 4;
                nextScreen = 13;
            }

            processPendingAction(true);
        }
        if(phase == 2)
        {
            if(!needsRedraw && !MathUtil.wasInterrupted)
            {
                return;
            }

            if(dirty)
            {
                beginMenuBackDraw();
                prepareFrame();

                // Title text id: 29 for optionType 1, 30 for optionType 3.
                int titleLabel = 29;
                if (optionType == 3)
                {
                    titleLabel = 30;
                }
                sprites[5].drawString(MathUtil.graphics, MathUtil.getText(titleLabel), 200, 15, 3);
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
        savedGraphics = MathUtil.graphics;
        MathUtil.graphics = offscreenGraphics;
    }

    private static void endOffscreenDraw()
    {
        MathUtil.graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void createOffscreenBuffer()
    {
        // Creates the image only when missing, so repeated phase 0 calls reuse it.
        if((offscreenImage == null) || (offscreenGraphics == null))
        {
            offscreenImage = Image.createImage(400, 240);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    /**
     * Copies the cached image through drawTiled; does nothing after releaseOffscreenBuffer.
     */
    private static void flushOffscreen()
    {
        if(offscreenImage != null)
        {
            drawTiled(MathUtil.graphics, offscreenImage);
        }
    }

    /**
     * Drops both references; the next createOffscreenBuffer builds a new image.
     */
    private static void releaseOffscreenBuffer()
    {
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * Same swap as beginOffscreenDraw but into menu buffer 0; it shares savedGraphics, so the
     * two pairs must not overlap.
     */
    private static void beginMenuBackDraw()
    {
        savedGraphics = MathUtil.graphics;
        MathUtil.graphics = MathUtil.getBufferGraphics(0);
    }

    private static void endMenuBackDraw()
    {
        MathUtil.graphics = savedGraphics;
        savedGraphics = null;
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
        MathUtil.graphics.drawImage(MathUtil.getBufferImage(0), 0, 0, 0);
    }

    private static void initMenuBuffer()
    {
        MathUtil.initBuffer(0);
    }

	/*
	 * Keeps the game's shared state in static fields and runs three jobs on it: the level-select menu,
	 * loading and unloading a level's map, and steering the camera. The menu is driven through
	 * updateLevelSelect in three phases (set up, read input, draw), and menuView switches between a
	 * group screen and a list screen. Both screens read levelGroups and levelUnlocked, and both move
	 * selectedGroup and levelIndex. Loading reads numbered chunks into mapInfo, tileMap and layer
	 * 0, and resetLevel and unloadMap undo this. Each frame, updateCamera moves cameraX/cameraY
	 * according to cameraMode, clamps them to the mapInfo and cameraLimits bounds, and derives the
	 * view rectangles in 8-bit fixed point.
	 */

	/**
	 * Nearly all state is static, so the menu, loader and camera code share it directly without
	 * passing it around; the constructor only gets the controller and runs initialize.
	 */

    static boolean actorActive;
    static Actor bossActor;
    static Actor bonusActor;
    public static Actor cameraAnchor;
    public static Actor carried;
    /**
     * Keys newly pressed in the current frame, not counting those also released before
     * updateKeyState ran.
     */
    public static int pressedKeys;
    public static int lastSound;
    public static int flashTimer = 0;
    public static final int[] fireKeys = {297, 80};
    public static final int[] stageOffsets = {};
    /** The level names (text ids 46 on) listed by the level select. */
    public static final int[] levelNameItems = {46, 47, 48};
    public static boolean menuRefresh;
    public static int pointerX;
    public static int pointerY;
    public static String menuLabel;
    public static int lastKeyCode;
    public static boolean redrawAll;
    public static int gameTicks;
    private boolean started = false;
    public static int hintIndex;
    public static int jingleIndex;
    /** Level numbers of each level group, in order. */
    public static final int[][] levelGroups = {{0, 1}, {2}};
    public static int transitionFrames;
    public static int listState;
    public static int selectedGroup;
    /**
     * Holds either groupView or listView; input handling and drawing both compare against these
     * two to decide which screen is live.
     */
    static int menuView;
    static int groupView;
    static int listView = 1;
    /**
     * Indexed by level number, not by group or row.
     */
    public static boolean[] levelUnlocked = { true, false, false, false }; // the first level is open; the last entry is past the last level
    /**
     * Copy of selectedLevel taken when the menu opens; backing out of the group screen restores
     * it.
     */
    /**
     * Copy of levelIndex taken when the menu opens; backing out of the group screen restores
     * it.
     */
    public static int savedLevel;
    public static int loadedResource;
    public static TileLayer activeLayer;
    public static TileLayer overlayLayer;
    public static boolean reloadScreen;
    public static boolean fullRedraw;
    public static int idleFrames;
    /**
     * Filled by loadMapLayer: [2],[3] and [5],[6] are the layer's pixel width and height, [0] and
     * [1] those sizes divided by 20, [4] their product, and [7]..[10] the camera's min X, max X,
     * min Y and max Y.
     */
    public static int[] mapInfo;
    public static Sprite[] tileSheets;
    /**
     * Indexed by selectedLevel; type 1 picks the alternative layer load and variant 1.
     */
    /**
     * Indexed by levelIndex; type 1 picks the alternative layer load and variant 1.
     */
    public static final int[] levelTypes = {0, 0, 0};
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffsetX;
    /**
     * Written by updateCamera as minX, minY, maxX, maxY shifted left 8 bits, covering exactly the
     * 400x240 view.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Same layout as viewBounds but widened by 280 px on each side, 168 px above and 72 px below.
     */
    public static int[] activeBounds = new int[4];
    /**
     * Four optional camera bounds in the same order as viewBounds; a zero entry means that bound
     * is not set and the map bound is used.
     */
    public static int[] cameraLimits = new int[4];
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
    public static Actor[] effects = new Actor[20];
    public static int pickupCount;
    /**
     * resetLevel clears 50 entries here and in projectiles, so both need at least that length.
     */
    public static Actor[] enemies = new Actor[50];
    public static int enemyCount;
    public static Actor[] projectiles = new Actor[50];
    static boolean holdCamera;
    public static TileLayer backgroundLayer;
    public static int levelTime;
    static int scoreBonus;
    static int scoreTime;
    static int scoreKills;
    static int scoreItems;
    static int scoreTotal;
    static String cheatMessage;
    static int cheatMessageTimer;
    static int checkpointIndex;
    static int triggerIndex;
    public static int dialogState;
    public static boolean slowMotion;
    /**
     * Divides every camera step limit while slowMotion is set, so it must not be zero then.
     */
    public static int moveDivisor = 1;
    /**
     * While positive during a cutscene, drawMap shortens the map clip by this many pixels.
     */
    public static int hudSlide;
    public static int hudSlideTarget;
    static TileLayer foregroundLayer;
    static TileLayer decorLayer;
    static TileLayer skyLayer;
    static int pendingEvent;
    public static int fadeColor;
    public static int fadeAlpha;
    public static int[][] imageInfo = new int[5][3];
    public static int pauseTimer;

    /**
     * Splits the image into a 5x5 grid and draws each cell at its own position with top-left
     * anchoring, which rebuilds the image in 25 pieces. Cell sizes use integer division, so with a
     * 103-pixel-wide image the cells are 20 wide and the rightmost 3 columns are never drawn.
     */
    private static void drawTiled(Graphics graphics, Image image) {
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
            savedLevel = levelIndex;
            setItemsWithPrefix(-1, 45, levelNameItems, 5);
            setSoftKeys(2, 0, false);
            reloadScreen = true;
            clearKeys();
            ensureLevelIcons();
            fullRedraw = true;
            // The image behind sprite 3 is loaded only the first time. The resource has to be
            // opened before loadSprite reads from it and closed afterwards.
            if (sprites[3] == null) {
                MathUtil.loadResource("/6");
                sprites[3] = loadSprite(1, 1, true, true);
                MathUtil.finishLoad();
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
            if (isPressed(6416)) {
                playSfx(SND_MENU_MOVE);
                // Stepping left from the first group wraps around to the last one.
                if (selectedGroup > 0) {
                    selectedGroup--;
                } else {
                    selectedGroup = levelGroups.length - 1;
                }
                // Steps further back past groups whose first level is not yet available. For
                // example, with reachedLevelCount 6, a group starting at level 8 is skipped.
                while (reachedLevelCount <= levelGroups[selectedGroup][0]) {
                    selectedGroup--;
                }
                levelIndex = firstUnlockedLevel(selectedGroup);
            }
            if (isPressed(9284)) {
                playSfx(SND_MENU_MOVE);
                // Moves right only if the level after this group's last level is still available;
                // otherwise it wraps to group 0. For example, with group {0,1,2} and
                // reachedLevelCount 3, 2 + 1 < 3 fails and the selection wraps.
                if (levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1] + 1 < reachedLevelCount) {
                    selectedGroup++;
                } else {
                    selectedGroup = 0;
                }
                levelIndex = firstUnlockedLevel(selectedGroup);
            }
            // Opens the list with a 24-frame transition. The current levelIndex is kept if it
            // lies inside the group's level range; otherwise the group's first unlocked level is
            // chosen.
            if (isPressed(KEY_CONFIRM)) {
                playSfx(SND_MENU_CONFIRM);
                menuView = listView;
                listState = 2;
                transitionFrames = 24;
                fullRedraw = true;
                if (levelIndex < levelGroups[selectedGroup][0] || levelIndex > levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                    levelIndex = firstUnlockedLevel(selectedGroup);
                }
            }
            // Backing out restores the level saved in phase 0 and leaves the menu through state 6;
            // the return skips the list checks below.
            if (isPressed(KEY_SOFT_RIGHT)) {
                levelIndex = savedLevel;
                playSfx(SND_MENU_CANCEL);
                requestState(6);
                return;
            }
        } else if (menuView == listView && listState == 3) {
            // A level of -1, as the controller sets for touch, falls back to the group's first
            // unlocked level before navigation, so no key starts level -1 or leaves the group.
            if (levelIndex == -1)
                levelIndex = firstUnlockedLevel(selectedGroup);
            if (isPressed(KEY_UP)) {
                playSfx(SND_MENU_MOVE);
                // Moving up stops at the group's first unlocked level; a step below it puts the
                // selection on the group's first entry. For example, in {3,4,5} with 3 unlocked,
                // moving up from 3 goes to 2, which is less than 3, so the selection returns to 3.
                do { levelIndex--; } while (levelIndex > firstUnlockedLevel(selectedGroup) && !levelUnlocked[levelIndex]);
                if (levelIndex < firstUnlockedLevel(selectedGroup)) {
                    levelIndex = levelGroups[selectedGroup][0];
                }
            }
            // Breaking out of this label leaves levelIndex unchanged when no unlocked level
            // follows the current one in the group.
            scan: {
                if (isPressed(KEY_DOWN)) {
                    playSfx(SND_MENU_MOVE);
                    if (levelIndex < levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                        // Move to the next unlocked level of the group, if any
                        int level = levelIndex;
                        // Walks forward one level at a time until it reaches an unlocked level.
                        // For example, in {3,4,5} with 4 locked and 5 unlocked, starting at 3 it
                        // tests 4, then 5, and stops at 5. If 5 were locked too, the walk reaches
                        // 5, meets the last-level check and breaks.
                        do {
                            if (level >= levelGroups[selectedGroup][levelGroups[selectedGroup].length - 1]) {
                                break scan;
                            }
                        } while (!levelUnlocked[++level]);
                        levelIndex = level;
                    }
                }
            }
            // Confirming a level queues screen 17 with step 1 and hands control to state 4.
            if (isPressed(KEY_CONFIRM)) {
                playSfx(SND_MENU_CONFIRM);
                nextScreen = SCREEN_GAME;
                loadMode = 1;
                requestState(4);
            }
            // Going back picks the highest group whose first level is not above levelIndex. The
            // loop stops before group 0, so for a level in group 0 selectedGroup keeps its
            // previous value.
            if (isPressed(KEY_SOFT_RIGHT)) {
                fullRedraw = true;
                playSfx(SND_MENU_CANCEL);
                menuView = groupView;
                for (int group = levelGroups.length - 1; group > 0; group--) {
                    if (levelIndex >= levelGroups[group][0]) {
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
            beginOffscreenDraw();
            drawMenuBackground();
            prepareFrame();
            sprites[3].drawFrame(MathUtil.graphics, 0, 200, 120, 0);
            // LayoutData.SCREEN_POSITION holds x,y pairs, one per group, so the loop steps by 2 and
            // index / 2 is the group number. Frame 0 marks a group whose first level is unlocked,
            // frame 2 one whose first level is locked.
            for (int index = 0; index < levelGroups.length << 1; index += 2) {
                if (levelUnlocked[levelGroups[index / 2][0]]) {
                    sprites[8].drawFrame(MathUtil.graphics, 0, LayoutData.SCREEN_POSITION[index], LayoutData.SCREEN_POSITION[index + 1], 0);
                } else {
                    sprites[8].drawFrame(MathUtil.graphics, 2, LayoutData.SCREEN_POSITION[index], LayoutData.SCREEN_POSITION[index + 1], 0);
                }
            }
            sprites[5].drawText(MathUtil.graphics, getText(45).toUpperCase(), 200, 10, 3);
            endOffscreenDraw();
            fullRedraw = false;
        }
        flushOffscreen();
        int index = 0;
        // Skips pairs until it reaches the selected group, then draws that one icon and stops.
        while (index < levelGroups.length << 1) {
            if (index >> 1 != selectedGroup) {
                index += 2;
                continue;
            }
            // Frame 1 is used while the controller's pointer is over one of the groups; otherwise
            // the selected icon is redrawn with frame 0.
            if (touchController.hoverIndex != -1 && touchController.hoverIndex < levelGroups.length) {
                sprites[8].drawFrame(MathUtil.graphics, 1, LayoutData.SCREEN_POSITION[index], LayoutData.SCREEN_POSITION[index + 1], 0);
            } else {
                sprites[8].drawFrame(MathUtil.graphics, 0, LayoutData.SCREEN_POSITION[index], LayoutData.SCREEN_POSITION[index + 1], 0);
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
                    beginOffscreenDraw();
                    // Fills the 250x180 list panel with whatever colour is current before the rows
                    // are drawn over it.
                    MathUtil.fillRect(75, 22, 250, 180);
                    drawLevelList(true);
                    endOffscreenDraw();
                    fullRedraw = false;
                }
                flushOffscreen();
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
                sprites[12].drawFrame(MathUtil.graphics, 0 + iconIndex(resourcePaths[2 * (row + levelGroups[selectedGroup][0])]), 92, firstRowY + rowHeight * row, 0);
                sprites[5].drawText(MathUtil.graphics, name, 119 + iconWidth, firstRowY + rowHeight * row, 6);
                if (!levelUnlocked[levelGroups[selectedGroup][row]]) {
                    // Frame 5 is centred on the icon to mark a locked level.
                    sprites[8].drawFrame(MathUtil.graphics, 5, 92 + iconWidth / 2, firstRowY + rowHeight * row, 0);
                }
            }
        } else {
            sprites[5].setStyle(0);
            for (int row = 0; row < levelGroups[selectedGroup].length; row++) {
                if (levelIndex == levelGroups[selectedGroup][row]) {
                    MathUtil.graphics.setColor(-42752);
                    // The bar starts rowHeight / 6 into the row and covers the remaining five
                    // sixths. For example, with rowHeight 45 it starts 7 px down and is 37 px
                    // tall.
                    MathUtil.fillRect(75, 22 + rowHeight / 6 + rowHeight * row + 0, 250, 5 * rowHeight / 6);
                    String name = getText(46 + levelGroups[selectedGroup][row]);
                    sprites[12].drawFrame(MathUtil.graphics, 0 + iconIndex(resourcePaths[2 * (row + levelGroups[selectedGroup][0])]), 92, firstRowY + rowHeight * row, 0);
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
    private static void loadLanguage(int languageIndex) {
        try {
            MathUtil.loadTexts(new StringBuffer().append("/").append(LanguageCodes.LANGUAGE_CODES[languageIndex]).toString(), 0, 1);
            loadedResource = languageIndex;
            return;
        } catch (Exception e) {
            return;
        }
    }

    Game(Object display, Object midlet) {
        super(display, midlet);
        // The controller is fetched before initialize, so initialize can use it.
        touchController = GameController.getInstance(this);
        initialize();
    }

    final void paintFrame() throws Exception {
        paintState();
        // The notice is drawn on top of the state's own painting and counts down once per paint.
        // On the paint where noticeFrames reaches 0 it is cleared and not drawn.
        if (cheatMessage != null) {
            if (cheatMessageTimer <= 0) {
                cheatMessage = null;
                return;
            }
            cheatMessageTimer--;
            MathUtil.setColor(-16777216);
            // A black box one third of the screen wide and 40 px tall sits behind the notice text.
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth() / 3, 40);
            sprites[4].setStyle(2);
            sprites[4].drawText(MathUtil.graphics, cheatMessage, 5, 5, 20);
        }
    }

    public final void updateFrame() throws Exception {
        // Counts consecutive updates spent with the player in state 38 and resets the count on any
        // other state or when there is no player. The count is updated before updateState runs.
        if (player != null && player.state == 38) {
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
        stopAll();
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

    /**
     * Queues the boot screen 0 (runBootScreen); the first updateState enters it. Until then no screen
     * runs.
     */
    private void initialize() {
        currentState = -1;
        requestState(0);
    }

    /**
     * Asks for screen id. The switch happens at the end of the current updateState, after the
     * running screen has finished its update; a later request in the same update replaces it.
     */
    static void requestState(int id) {
        requestedScreen = id;
    }

    /**
     * Switches to screen id at once: the current screen leaves (phase 3) and the new one enters
     * (phase 0) before runState returns.
     */
    static void runState(int id) throws Exception {
        ((Game) MathUtil.instance).switchState(id);
    }

    /**
     * Leaves the current screen (phase 3, which still sees the new id in requestedScreen), makes it the
     * previous screen in lastScreen, restarts the screen's clocks and enters screen id (phase 0).
     * screenJustSwitched asks for the one black frame that the game and pause screens paint when they
     * follow each other.
     */
    private void switchState(int id) throws Exception {
        requestedScreen = id;
        runHandler(currentState, 3);
        lastScreen = currentState;
        currentState = id;
        requestedScreen = -1;
        screenTime = 0;
        screenFrames = 0;
        screenJustSwitched = true;
        runHandler(id, 0);
    }

    /**
     * One update: the frame's keys, the cheat keys and the touch buttons are read first, then the
     * open page (handlePageInput) or the current screen (phase 1) runs. The screen's clocks advance,
     * screenTime by the frame's milliseconds and screenFrames by one, and a requested screen is
     * switched to.
     */
    private void updateState() throws Exception {
        updateKeyState();
        updateCheatCode();
        touchController.update();
        if (pageOpen) {
            handlePageInput();
        } else {
            runHandler(currentState, 1);
        }
        screenTime += MathUtil.frameTime;
        screenFrames++;
        if (requestedScreen != -1) {
            switchState(requestedScreen);
        }
    }

    /**
     * One paint: the current screen (phase 2), then the soft keys over it, laid out for the open
     * page by drawPageSoftKeys while one is open.
     */
    private void paintState() throws Exception {
        runHandler(currentState, 2);
        if (pageOpen) {
            drawPageSoftKeys();
        } else {
            drawSoftKeys();
        }
    }

    /**
     * Passes a canvas event to the current screen as its phase: 4 when the canvas is shown again,
     * 5 when it is hidden. A failure is printed, as the game loop does with its own.
     */
    private void notifyEvent(int event) {
        try {
            runHandler(currentState, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the loading screen has run all its steps, goes on to nextScreen; the game (17) and -1
     * are left to the loading screen, which waits for a key before the game.
     */
    private static void consumePendingState() {
        if (canStart && nextScreen != SCREEN_GAME && nextScreen != -1) {
            requestState(nextScreen);
        }
    }

    /**
     * Restarts the loading steps: loadStepIndex from 0, canStart cleared, and loadStepCount set to the
     * number of steps of loadMode (mode 0 has 18, mode 1 32, mode 2 4 and mode 4 3). Any other mode
     * has no steps, and its one call latches canStart.
     */
    private static void resetLoadingSteps() {
        loadStepIndex = 0;
        canStart = false;
        switch (loadMode) {
        case 0:
            loadStepCount = 18;
            break;
        case 1:
            loadStepCount = 32;
            break;
        case 2:
            loadStepCount = 4;
            break;
        case 4:
            loadStepCount = 3;
            break;
        default:
            loadStepCount = 1;
            break;
        }
    }

    /**
     * Runs phase phase of screen id: 0 enter, 1 update, 2 paint, 3 leave, 4 canvas shown, 5 canvas
     * hidden. Screen 0 is the boot, 19 the level won and 20 the retry page after a lost life; an
     * id without a screen does nothing.
     */
    private void runHandler(int id, int phase) throws Exception {
        switch (id) {
        case 0:
            runBootScreen(phase);
            break;
        case 2:
            runLogoScreen(phase);
            break;
        case 3:
            runTitleScreen(phase);
            break;
        case 4:
            runLoadingScreen(phase);
            break;
        case 6:
            runMainMenu(phase);
            break;
        case 7:
            updateLevelSelect(phase);
            break;
        case 8:
            runOptionsMenu(phase);
            break;
        case 9:
            runLanguageMenu(phase);
            break;
        case 10:
            runSoundMenu(phase);
            break;
        case 11:
            runDifficultyMenu(phase);
            break;
        case 12:
            runPauseMenu(phase);
            break;
        case 13:
            runPauseOptionsMenu(phase);
            break;
        case 14:
            runPauseSoundMenu(phase);
            break;
        case 15:
            runVersionScreen(phase);
            break;
        case 16:
            runPauseVersionScreen(phase);
            break;
        case 17:
            runGameScreen(phase);
            break;
        case 18:
            runAboutScreen(phase);
            break;
        case 19:
            runLevelCompleteScreen(phase);
            break;
        case 20:
            runRetryScreen(phase);
            break;
        case 21:
            runResultScreen(phase);
            break;
        case 22:
            runExitMenu(phase);
            break;
        case 23:
            runPromoScreen(phase);
            break;
        case 24:
            runGameEndScreen(phase);
            break;
        default:
            break;
        }
    }

    private static void initMap() {
        if (mapInfo != null) {
            mapInfo = null;
        }
        if (packedData != null) {
            packedData = null;
        }
        // A fresh 11-slot mapInfo is created here, and loadMapLayer later fills it.
        mapInfo = new int[11];
        TileLayer.setView(400, 205, 20, 20);
        // Mode 0 makes the first updateCamera snap to the player instead of easing in from the old
        // position.
        setCameraMode(0);
        // Chunk 0 is kept as raw level data and chunk 1 is parsed right away by loadLevelData.
        packedData = MathUtil.readBytes(0);
        loadScripts(MathUtil.readBytes(1));
    }

    /**
     * Must run after initMap, because it writes into the mapInfo that initMap allocates.
     */
    private static void loadMapLayer() {
        int variant = 0;
        if (levelTypes[levelIndex] == 1) {
            variant = 1;
        }
        // Levels whose type passes usesAltLayer use the load overload that takes true as its sixth
        // argument; both branches then reset layer 0 to the origin.
        if (usesAltLayer(levelTypes[levelIndex])) {
            TileLayer.load(0, MathUtil.readBytes(3), MathUtil.readBytes(4), null, tileSheets[0], true, 16, variant, 0);
            TileLayer.setPosition(0, 0, 0);
        } else {
            TileLayer.load(0, MathUtil.readBytes(3), MathUtil.readBytes(4), null, tileSheets[0], 0, 16, variant, 0);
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
        tileMap = MathUtil.readBytes(2);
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
        tileSheets = new Sprite[1];
        tileSheets[0] = new Sprite();
        if (hasSpriteSlot(0, "/10")) {
            int imageIndex;
            if ((imageIndex = findSpriteSlot(0, "/10")) != -1) {
                tileSheets[0] = loadSprite(0, 1, false, false);
                Sprite.setSlotValue(imageIndex, imageInfo[imageIndex][2]);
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
        Order.clearAll();
        resetLevel(true);
        if (hudSprites != null) {
            for (int index = 0; index < 14; index++) {
                if (hudSprites[index] != null) {
                    hudSprites[index].release();
                    hudSprites[index] = null;
                }
            }
        }
        hudSprites = null;
        unloadMap();
        MathUtil.collectGarbage();
        Actor.loaded = false;
    }

    private static void unloadMap() {
        TileLayer.release(0);
        tileMap = null;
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
            player.releaseAll();
        }
        Hud.pickingUp = false;
        Hud.nearbyCount = 0;
        overlayLayer = null;
        triggerIndex = -1;
        player = null;
        ally = null;
        actor = null;
        bossActor = null;
        bonusActor = null;
        pendingEvent = -1;
        carried = null;
        cameraAnchor = null;
        cameraLock = null;
        scrollTarget = null;
        followTarget = null;
        pivot = null;
        leader = null;
        carrySpeed = 0;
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
        // The running cutscene is stopped before Order.clearAll removes the others.
        if (levelScript != null) {
            levelScript.cancel();
            Order.clearAll();
            levelScript = null;
        }
        flashTimer = 0;
        cameraFollowFrames = 0;
        AiController.enableMove = false;
        Actor.spawnCount = 0;
        Actor.timeLeft = 0; // the countdown (group rule 6) starts from its full time again
        hudSlide = 0;
        if (enemies != null) {
            for (int index = 0; index < 50; index++) {
                if (enemies[index] != null) {
                    enemies[index] = null;
                }
            }
        }
        enemyCount = 0;
        actorCount = enemyCount;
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
            releaseScripts();
        }
        resetEffects();
        MathUtil.collectGarbage();
    }

    /**
     * Empties the effect pool's count, as resetLevel does for the enemy and projectile pools.
     */
    private static void resetEffects() {
        effectCount = 0;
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
        if (hudSlide <= 0 && dialogState == 0 && levelScript == null && player != null && !player.isFreeAim()) {
            MathUtil.setClip(0, 35, 400, 205);
        } else if (dialogState == 0 && levelScript != null && !levelScript.finished) {
            if (!player.isFreeAim()) {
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
        if (cameraTarget.stats[8] == 0) {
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
                    int targetX = (player.x >> 8) - 200;
                    int targetY = (player.y >> 8) - 120;
                    cameraX = targetX;
                    cameraY = targetY;
                    setCameraMode(1);
                    resetBox(cameraLimits);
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
                    int targetX = (player.x >> 8) - focusX;
                    int targetY = (player.y >> 8) - focusY;
                    int deltaX = targetX - cameraX;
                    int deltaY = targetY - cameraY - 0;
                    cameraX += limitCameraSpeed(deltaX, 50);
                    cameraY += limitCameraSpeed(deltaY, 22);
                    break;
                }
            case 8:
                if (cameraTarget != null) {
                    // A target by the map's edge is sought where the view stops, at that edge.
                    int targetX = clamp((cameraTarget.x >> 8) - 200, mapInfo[7], mapInfo[8]);
                    int targetY = clamp((cameraTarget.y >> 8) - 120, mapInfo[9], mapInfo[10]);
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
                    // Mode 9 tracks the target horizontally only, keeping it 40 px from the left
                    // edge.
                    int deltaX = (cameraTarget.x >> 8) - 40 - cameraX;
                    cameraX += limitCameraSpeed(deltaX, cameraSpeed);
                }
                break;
            case 10:
                {
                    // Auto-scrolls horizontally with the player
                    int targetY = (player.y >> 8) - 180;
                    int deltaY = targetY - cameraY;
                    // The default scroll of 5888 is 23 px per frame after the shift. When the
                    // player's speed is below 3840 (15 px) in magnitude, the player's own velocity
                    // is used instead; for example, a velocityX of 2560 scrolls 10 px.
                    int scrollSpeed = 5888;
                    if (player.isFacingLeft()) {
                        scrollSpeed = -5888;
                    }
                    if (3840 > MathUtil.abs(player.velX)) {
                        scrollSpeed = player.velX;
                    }
                    if (slowMotion) {
                        scrollSpeed /= moveDivisor;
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
            if (levelIndex == 5) {
                cameraMaxX += 50;
                cameraMinX -= 50;
            } else if (levelIndex == 0) {
                cameraMinY -= 100;
                cameraMinX -= 150;
            }
        }
        // The offsets are added after clamping, so a non-zero offset can move the view past the
        // bounds.
        // While a shake from shakeScreen runs, the view is moved by up to 3 px each way.
        if (shakeTimer > 0) {
            shakeTimer--;
            cameraOffsetX = MathUtil.randomRange(-3, 3);
            cameraOffsetY = MathUtil.randomRange(-3, 3);
        } else {
            cameraOffsetX = 0;
            cameraOffsetY = 0;
        }
        cameraX = clamp(cameraX, cameraMinX, cameraMaxX) + cameraOffsetX;
        cameraY = clamp(cameraY, cameraMinY, cameraMaxY) + cameraOffsetY;
        if (cameraAnchor != null) {
            TileLayer.setPosition(0, cameraAnchor.stats[11], cameraAnchor.stats[12]);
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
        int targetX = (player.x >> 8) - 200;
        int targetY = (player.y >> 8) - 120 - cameraLift;
        if ((player.flags & 1) != 0) {
            targetX = (player.x >> 8) - 300;
        }
        int maxStep = 16;
        // For states 6 and 13 with the matching key held, the camera leads in the facing direction:
        // the player sits 350 px from the left when facing 2 and 50 px when facing 4. The step
        // drops to 13 px in both cases.
        if (player.state == 6 || player.state == 13) {
            switch (player.facing) {
                case 2:
                    if (isKeyDown(KEY_LEFT)) {
                        targetX = (player.x >> 8) - 350;
                        maxStep = 13;
                    }
                    break;
                case 4:
                    if (isKeyDown(KEY_RIGHT)) {
                        targetX = (player.x >> 8) - 50;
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
        if (isKeyDown(13018) || player.carrying != null || player.state == 6 || player.state == 13
                || player.state == 11 && levelScript == null || player.state == 18 && player.specialState == 1 || player.state == 24
                || player.state == 25 || player.state == 59 || player.state == 29 || cameraFollowFrames > 0) {
            // A waiting cutscene sets the step to zero, which freezes horizontal movement.
            if (levelScript != null && levelScript.waitsForKey()) {
                maxStep = 0;
            }
            // Horizontal movement is skipped only when holdCamera is set, levelScript is set and the
            // player is not active, all three together.
            if (!holdCamera || levelScript == null || player.isActive()) {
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
            limit = maxStep / moveDivisor;
        }
        int step;
        if ((step = distance / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

	/**
	 * Holds the global state of a running level and drives each frame's actor pipeline. updateScene
	 * refreshes the player and input boxes. buildLists then removes flagged actors and sorts the
	 * live ones into a missile list, a draw list ordered by layer and y, and an update list.
	 * updateActors steps any cutscene before ticking those lists, and drawScene ticks and paints the
	 * draw list and the target indicator. The actors array is kept sorted by id so findActorById can
	 * binary search it, and missiles and pickups are built through Actor.create from packed short
	 * parameter arrays.
	 */

    static boolean playerInView;
    static boolean partnerInView;
    static boolean sceneFlag;
    public static short selectedIndex = -1;
    public static int gameMode;
    public static int tick;
    public static int currentIndex;
    public static int selectedId = -1;
    public static int[] statusValues = new int[9];
    public static final int[] skillGroupA = {34, 35};
    public static final int[] skillGroupB = {54, 55, 56};
    public static boolean menuOpen;
    public static int timer;
    public static int areaId;
    public static int mapId;
    public static boolean allUnlocked;
    public static int missileCount;
    /**
     * Rebuilt by buildLists every frame; addMissile stops accepting entries once 20 are held.
     */
    public static Actor[] missiles = new Actor[20];
    /**
     * One slot per resource; scanResources clears 14 of them and sets a slot to 1 when a level
     * command needs that resource.
     */
    private static int[] resourceFlags = new int[14];
    /**
     * Maps a command kind to a resource slot, with -1 meaning the kind needs none; resourceByItem
     * and resourceByObject do the same for command[4] of kind 4 and kind 19 commands, where a
     * negative entry means none.
     */
    // By actor type, the "/8" slot: 0 player 6, 1 and 11 enemies 1, 2 shots 10, 4, 5 and 19 props
    // 5, 7 and 32 effects 3, 8 ally 0, 9 and 25 markers 4, 15 pickups 2.
    public static final int[] resourceByKind = {6, 1, 10, -1, 5, 5, -1, 3, 0, 4, -1, 1, -1, -1, -1, 2,
            -1, -1, -1, 5, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, 3};
    public static final int[] resourceByItem = {3};
    public static final int[] resourceByObject = {};
    public static int actorCount;
    /**
     * Must stay sorted by ascending id for findActorById. addActor caps it at 290 entries, and
     * removeDeadActors compacts it without reordering.
     */
    public static Actor[] actors = new Actor[290];
    public static int drawCount;
    public static Actor[] drawList = new Actor[50];
    public static int updateCount;
    public static Actor[] updateList = new Actor[50];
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
    static String[] cheatNames = {"Free Move", "Debug Draw", "Option 2", "Option 3", "God Mode", "Cheat 5", "Cheat 6", "Unlock All", "Give Items", "Clear Stage"};
    static int cheatCursor;
    public static boolean cheatInputActive;
    public static boolean cheatFreeMove;
    public static boolean cheatDebugDraw;
    public static boolean cheatOptionTwo;
    public static boolean cheatOptionThree;
    public static boolean cheatGodMode;
    public static int cheatInputCode;
    static int cheatInputStep;
    static int cheatInputTimer;
    static int cheatInputKey;
    public static int cheatCodeLength;
    public static int cheatCodeIndex;
    public static boolean controlsEnabled;
    // Per map: the map id followed by the ids of actors that are always drawn there.
    static final int[][] alwaysDrawnByMap = {};
    /** The type 103 camera zone that holds the camera, or null. */
    public static Actor cameraLock;
    /** The type 106 look zone that last limited scrolling, or null. */
    public static Actor scrollTarget;
    /** The actor that the type 25 off-screen arrow tracks. */
    public static Actor followTarget;
    /** The type 104 zone the player touched last, which a camera wrap moves everything to. */
    public static Actor pivot;
    /** The first type 5 actor that started its rush. */
    public static Actor leader;
    /** Set while a thrown item shows its pick-up marker. */
    public static boolean lockFollow;
    /** Conveyor speed in pixels a frame while the player carries something; 0 when none. */
    public static int carrySpeed;
    /** Enemies may spot and target the player only while this is set. */
    public static boolean attackEnabled = true;
    /** Enemies may target the ally only while this is set (or the player aims freely). */
    public static boolean allyReady = true;
    /** Set while a pickup shows its prompt marker. */
    public static boolean pickupPromptShown;
    /** Frames since the pickup prompt appeared. */
    public static int pickupDelay;
    /** Raised by the draw of a type 9 marker on animation 5, lowered by the other draws. */
    public static boolean showPanel;
    /** Set when a type 11 actor's health bar is drawn. */
    public static boolean showBar;
    /** Set while a type 11 actor is drawn under a script warning. */
    public static boolean showWarning;
    /** Set on collecting a pickup of kind 0, 2, 3 or 4. */
    public static boolean itemCollected;
    /** Set on collecting a pickup of kind 1. */
    public static boolean extraCollected;
    /** HUD frame of the marker icon and the frames it has left (see drawIcon). */
    public static int iconId;
    public static int iconTimer;
    /** Non-zero picks the variant a marker on animation 14 or 15 draws. */
    public static int playerPhase;
    /** Bits of the hide zones the player has entered. */
    public static int unlockedMask;
    public static int seenMask;
    /** Hint level, raised to 15 by the cheat in Actor.defeatEnemy. */
    public static int hintLevel;
    /** Number of weapons in "/4" object 4 (seven ints each); 0 starts the player unarmed. */
    public static int weaponCount;
    /** Hint bits the player has earned: 8 a leap, 16 a landing, 32 a climb. */
    public static int hintType;
    /** Keeps the free-aim pan running without a held direction. */
    public static boolean autoRun;
    /** Asks the player to swap the primary and the secondary weapon. */
    public static boolean changeWeapon;
    /** Set when the special attack or free aim ends. */
    public static boolean changeWeaponFlag;
    /** While above 0, an idle ally near the player attacks the player's target. */
    public static int availableBonus;
    /** Lets an untimed panel dialogue advance by itself after 2 seconds. */
    public static boolean autoAdvance;
    /** Set each time a panel dialogue advances. */
    public static boolean dialogueAdvanced;
    /** Set when the finger is lifted while a level script exists; a key clears it. */
    public static boolean scriptTouchReleased;
    /** Set once hotspot 991 is tapped. */
    public static boolean bonusTapped;
    /** The long press that holds key 4 (left) or 6 (right), and which one. */
    public static boolean holdActive;
    public static boolean holdLeft;
    public static boolean holdRight;

    /**
     * Draws the marker icon, HUD frame id, at x, y; each call uses up one of its timer frames.
     */
    static void drawIcon(int x, int y, int id, int timer) {
        hudSprites[8].drawFrame(MathUtil.graphics, id, 0, x, y, 0);
        iconTimer = timer - 1;
    }

    /**
     * Has the HUD panels repainted on the next frame, after a pickup changed what they show.
     */
    static void refreshView() {
        backgroundDirty = true;
    }

    /**
     * Builds the missile sprite, hudSprites[10], when the level's records did not flag it and
     * loadActorSprite left it unbuilt.
     */
    private static void prepareMissile(int kind) {
        if (resourceFlags[10] == 0) {
            hudSprites[10].build();
            resourceFlags[10] = 1;
        }
    }

    /**
     * The target cell is scattered by ±2 while key 16416 is down, otherwise by ±6 for kind 2. The
     * speed starts in 10240–12800 and is reconsidered from a roll drawn on every call. For
     * example, kind 5 fired while the player's height is 5120 with a roll of 40 gets a speed in
     * 7680–10240.
     */
    public static Actor spawnMissile(int kind, int cell, int startX, int startY, int variant, int targetX, int targetY, int offsetX) {
        prepareMissile(kind);
        int targetCell = cell;
        if (isKeyDown(KEY_ACTION)) {
            targetCell += MathUtil.randomRange(-2, 2);
        } else if (kind == 2) {
            targetCell += MathUtil.randomRange(-6, 6);
        }
        // The cell's tile column and row are scaled by 32, so column 3 gives x 96; offsetX shifts
        // only x.
        int x = 32 * MathUtil.cosOf(targetCell);
        int y = 32 * MathUtil.sinOf(targetCell);
        int shiftedX = x + offsetX;
        int speed = MathUtil.randomRange(10240, 12800);
        int roll = MathUtil.randomRange(0, 100);
        // Kinds 0 and 2 look at the player's target's height; kinds 1, 5, 8 and 14 look at the
        // player's own height. Any other kind keeps the first speed.
        if (kind != 0 && kind != 2) {
            if ((kind == 1 || kind == 5 || kind == 8 || kind == 14) && player.height == 5120) {
                if (roll < 90) {
                    speed = MathUtil.randomRange(7680, 10240);
                } else {
                    speed = MathUtil.randomRange(10240, 12800);
                }
            }
        } else if (player.aimTarget != null && player.aimTarget.height == 5120) {
            if (roll < 70) {
                speed = MathUtil.randomRange(5120, 10240);
            } else {
                speed = MathUtil.randomRange(10240, 12800);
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
            // The aim point is stored twice, in stats[8..9] and stats[10..11], and stats[12] holds
            // the vertical gap from the missile's y to the aim y. All of these are set before init
            // runs.
            missile.stats[8] = aimX;
            missile.stats[9] = aimY;
            missile.stats[10] = aimX;
            missile.stats[11] = aimY;
            missile.stats[12] = missile.y - aimY;
            missile.stats[18] = 12;
            missile.init();
            // The animation is built after init, at the missile's screenX and screenY.
            missile.anim = new Animation(hudSprites[10], missile.screenX, missile.screenY);
        }
        return missile;
    }

    public static Actor spawnEffectActor(int x, int y, int type, int subtype) {
        return spawnEffectActor(x, y, type, subtype, 0);
    }

    /**
     * Builds a type 7 actor from seven shorts: 7, -1, the position shifted right by 8, type,
     * subtype and extra. A type 3 effect plays sound 25 unless its subtype is 7.
     */
    private static Actor spawnEffectActor(int x, int y, int type, int subtype, int extra) {
        if (type == 3 && subtype != 7) {
            playSfx(25);
        }
        short[] params;
        (params = new short[7])[0] = 7;
        params[1] = -1;
        params[2] = (short) (x >> 8);
        params[3] = (short) (y >> 8);
        params[4] = (short) type;
        params[5] = (short) subtype;
        params[6] = (short) extra;
        return Actor.create(7, params);
    }

    public static void explodeAt(int x, int y, int type, boolean flagA, boolean flagB, boolean flagC, int amount) {
        explodeAt(x, y);
    }

    /**
     * Plays sound 21 and spawns a type 3, subtype 0 effect actor, so spawnEffectActor also plays sound 25 for
     * it.
     */
    public static void explodeAt(int x, int y) {
        playSfx(21);
        System.out.println("BBBBBBBBBBBBBBBBBBBBBBBBBBB");
        spawnEffectActor(x, y, 3, 0);
    }

    public static void spawnExplosion(int x, int y) {
        explodeAt(x, y);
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
     * True only for kind 12, and only while player.specialActive is set.
     */
    private static boolean isSpecialKind(int kind) {
        switch (kind) {
            case 12:
                if (player.specialActive) {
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
        while (pos < packedData.length) {
            byte length = packedData[pos++];
            for (int i = 0; i < length; i++) {
                command[i] = (short) ((packedData[pos++] & 0xff) + (packedData[pos++] << 8));
            }
            // Ignored commands set no flags, but their bytes have already been consumed, so the
            // scan stays aligned.
            if (isSkippedId(command[0])) {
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
        if (actor.type != 100 && actor.type != 101 && actor.type != 103 && actor.type != 105) {
            return false;
        }
        return true;
    }

    /**
     * The rules are checked in order, and the first four draw an actor even when flag 0x10 or
     * 0x8000 is set. In the general case an actor needs neither flag and must not be a hidden
     * marker. Flag 8 then skips the screen test; otherwise its cull box must intersect viewBounds.
     */
    private static boolean shouldDraw(Actor actor) {
        if (actor.type == 8 && actor.carried != null && (actor.flags & 8) != 0) {
            return true;
        }
        // Each row matches only when its first entry equals mapId, and its later entries are the
        // actor ids to draw.
        for (int i = 0; i < alwaysDrawnByMap.length; i++) {
            for (int j = 1; j < alwaysDrawnByMap[i].length; j++) {
                if (mapId == alwaysDrawnByMap[i][0] && actor.uid == alwaysDrawnByMap[i][j]) {
                    return true;
                }
            }
        }
        if (actor.type == 100 && actor.stats[0] == 6 && (actor.flags & 0x10) == 0) {
            return true;
        }
        // A kind 9 actor with stats[7] equal to 4 is tested against activeBounds rather than
        // viewBounds.
        if (actor.type == 9 && actor.stats[7] == 4 && overlaps(actor.rangeBox, activeBounds)) {
            return true;
        }
        if ((actor.flags & 0x10) == 0 && (actor.flags & 0x8000) == 0 && !isHiddenMarker(actor)) {
            if ((actor.flags & 8) == 0 && !overlaps(actor.rangeBox, viewBounds)) {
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
        switch (actor.type) {
            case 0:
            case 2:
                return true;
            default:
                if (player.carried != null && actor.uid == player.carried.uid) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Flag 0x8000 or 0x20 keeps an actor out. Flag 4 keeps it updating anywhere; otherwise its
     * cull box must meet activeBounds.
     */
    static boolean shouldUpdate(Actor actor) {
        if (isSkippedForUpdate(actor)) {
            return false;
        }
        if ((actor.flags & 0x8000) == 0 && (actor.flags & 0x20) == 0) {
            if ((actor.flags & 4) == 0 && !overlaps(actor.rangeBox, activeBounds)) {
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
        // A kind 104 actor with stats[2] equal to 6 goes to the front, so it ticks before every
        // other listed actor.
        if (actor.type == 104 && actor.stats[2] == 6) {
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
        if (levelScript != null) {
            if (levelScript.isRunning()) {
                levelScript.update();
                if (levelScript.locked) {
                    frozen = true;
                    GameController.inputEnabled = false;
                    controlsEnabled = false;
                }
            }
            if (levelScript.isComplete()) {
                levelScript = null;
                clearKeyBits(KEY_ACTION);
                clearKeyBits(32768);
                clearKeyBits(KEY_SOFT_RIGHT);
                GameController.inputEnabled = true;
                controlsEnabled = true;
            } else if (levelScript.finished) {
                while (!levelScript.isComplete()) {
                    levelScript.update();
                }
                MathUtil.resetFrame();
                levelScript = null;
                clearKeyBits(KEY_ACTION);
                clearKeyBits(32768);
                clearKeyBits(KEY_SOFT_RIGHT);
                GameController.inputEnabled = true;
                controlsEnabled = true;
            }
        }
        scriptLocked = frozen; // a locked level cutscene runs: its dialogue may be skipped
        for (int i = 0; i < missileCount; i++) {
            missiles[i].update(frozen);
        }
        for (int i = 0; i < updateCount; i++) {
            if (updateList[i].isActive()) {
                updateList[i].update(frozen);
            }
        }
        if (player != null) {
            player.update(frozen);
            if (player.carried != null) {
                player.carried.update(frozen);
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
            if (!(actor = actors[i]).isActive() && actor.type != 2) {
                if (actor.type == 1 && actor.state == 31) {
                    actor.markDead();
                }
            } else {
                actor.prepareBoxes(3);
                if (actor.type == 2) {
                    addMissile(actor);
                }
                if (shouldDraw(actor)) {
                    // While the alert timer runs, the first drawn on-screen, non-neutral kind 1 or
                    // 27 actor marks the alert as still seen.
                    if (Actor.alertTimer > 0 && alertFound == 0 && (actor.type == 1 || actor.type == 27) && actor.onScreen() && !Actor.isDefeated(actor)) {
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
    static Actor findActor(int id) {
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
            if ((midId = actors[mid].uid) != -1 && midId <= id) {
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
     * Hud and input boxes are refreshed before buildLists and the ticks read them. The
     * in-view flags keep their old values while their actor is off screen, and they are true only
     * when the body box lies wholly inside viewBounds.
     */
    private static void updateScene() {
        if (player != null && player.onScreen()) {
            player.prepareBoxes(1);
            player.prepareBoxes(0);
            player.prepareBoxes(2);
            player.sampleTiles();
            playerInView = fullyInside(player.bodyBox, viewBounds);
        }
        if (ally != null && ally.onScreen()) {
            ally.prepareBoxes(0);
            ally.prepareBoxes(1);
            // The body box is read just below, so it is made here as for the player.
            ally.prepareBoxes(2);
            ally.sampleTiles();
            partnerInView = fullyInside(ally.bodyBox, viewBounds);
        }
        buildLists();
        // Hud's missile test reads the actors under the names enemies and enemyCount.
        enemies = actors;
        enemyCount = actorCount;
        updateActors();
    }

    private static void drawScene() {
        drawActors();
    }

    /**
     * Each listed actor is drawn into MathUtil.graphics; inactive ones are passed
     * over unless they are missiles. The indicator and the input come after the loop, so they
     * paint over the listed actors.
     */
    private static void drawActors() {
        for (int i = 0; i < drawCount; i++) {
            if (drawList[i].isActive() || drawList[i].type == 2) {
                drawList[i].draw(MathUtil.graphics);
                // The debug overlay shows each actor's id, its range box or zone (hasZone), its
                // attack box in 65280 and its body box in 16711680. For the player and its
                // promptMarker it also shows x and y shifted right by 8.
                if (cheatDebugDraw) {
                    drawList[i].prepareBoxes(3);
                    int screenX = toScreenX(drawList[i].rangeBox[0]);
                    int screenY = toScreenY(drawList[i].rangeBox[1]);
                    MathUtil.setColor(-1);
                    MathUtil.fillRect(screenX, screenY - 10, 20, 10);
                    MathUtil.setColor(0);
                    MathUtil.drawString(Integer.toString(drawList[i].uid), screenX, screenY, 36);
                    if (drawList[i].type == 1 && drawList[i].hasZone()) {
                        int[] box;
                        (box = new int[4])[0] = drawList[i].x + drawList[i].stats[5];
                        box[1] = drawList[i].y + drawList[i].stats[6];
                        box[2] = box[0] + drawList[i].stats[7];
                        box[3] = box[1] + drawList[i].stats[8];
                        drawBox(box, 255);
                    } else {
                        drawBox(drawList[i].rangeBox, 255);
                    }
                    if (drawList[i] == player || drawList[i] == player.promptMarker) {
                        MathUtil.setColor(-1);
                        int labelX = toScreenX(drawList[i].rangeBox[0]);
                        int labelY = toScreenY(drawList[i].rangeBox[1]);
                        MathUtil.fillRect(labelX, labelY, 30, 20);
                        MathUtil.setColor(0);
                        MathUtil.drawString(Integer.toString(drawList[i].x >> 8), labelX, labelY, 20);
                        MathUtil.drawString(Integer.toString(drawList[i].y >> 8), labelX, labelY + 10, 20);
                    }
                    drawList[i].prepareBoxes(1);
                    drawBox(drawList[i].attackBox, 65280);
                    // Kind 12 keeps its existing body box rather than recomputing it.
                    if (drawList[i].type != 12) {
                        drawList[i].prepareBoxes(2);
                    }
                    drawBox(drawList[i].bodyBox, 16711680);
                    MathUtil.setColor(16711680);
                    MathUtil.drawRect(drawList[i].screenX, drawList[i].screenY + 1, 1, 1);
                }
            }
        }
        drawIndicator();
        if (ally != null && ally.onScreen()) {
            ally.draw(MathUtil.graphics);
        }
        // The ally's rest countdown shows while it rests.
        if (ally != null) {
            ally.renderRestTimer();
        }
    }

    /**
     * In player state 72 the indicator marks the grabbed actor's point in stats[18] and stats[19],
     * or draws nothing when nothing is grabbed. The indicator is created on first use.
     */
    private static void drawIndicator() {
        if (player.state == 72) {
            if (player.carried != null) {
                if (indicator == null) {
                    indicator = new Animation(hudSprites[6], 0, 0);
                }
                indicator.setAction(0, 1);
                indicator.setPosition(toScreenX(player.carried.stats[18]), toScreenY(player.carried.stats[19]));
                indicator.advance(MathUtil.frameTime);
                indicator.draw();
                return;
            }
        } else {
            drawTargetIndicator(player.aimTarget);
        }
    }

    /**
     * The timer drops even when the call returns early. Nothing is drawn during a cutscene or
     * while carrying with a carryId set, and a null target resets the tracked id to -1.
     */
    private static void drawTargetIndicator(Actor target) {
        indicatorTimer--;
        if (levelScript != null) {
            return;
        }
        if (player.carrying != null && player.carryId != -1) {
            return;
        }
        if (target == null) {
            indicatorTargetId = -1;
            return;
        }
        if (indicator == null) {
            indicator = new Animation(hudSprites[6], toScreenX(target.x), toScreenY(target.y) + 35);
            indicator.setAction(1, 1);
            indicatorTargetId = -1;
        }
        if (indicatorTargetId != target.uid) {
            indicatorTargetId = target.uid;
            indicator.setAction(3, 1);
        }
        // The animation does not advance while the player is in state 3.
        if (player.state != 3) {
            indicator.advance(MathUtil.frameTime);
        }
        int screenX = toScreenX(target.x);
        int screenY = toScreenY(target.y);
        // Kind 11 and kind 12 targets keep their raw screen position, kind 19 is raised by 26, and
        // any other unlisted kind returns before the position or blink flag is touched.
        if (target.type == 11) {
            screenY += 0;
        } else if (target.type == 1) {
            if (player.carrying != null) {
                indicator.setAction(2, -1);
            } else {
                indicator.setAction(3, -1);
            }
            if (indicator.id == 3 && indicatorTimer >= 0 && !isKeyDown(KEY_ACTION)) {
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
            if (player.carrying != null) {
                screenY -= 52;
            } else {
                int frame = target.anim.getFrame();
                screenY = toScreenY(target.y) - target.anim.sprite.getFrameHeight(frame) + 13;
            }
        } else if (target.type == 19) {
            screenY -= 26;
        } else if (target.type != 12) {
            return;
        }
        indicator.setPosition(screenX, screenY + 35 - 3);
        // Drawn only while player.weaponIndex is not -1, and over a kind 11 target only when
        // indicatorForced is set.
        if (player.weaponIndex != -1 && (target.type != 11 || indicatorForced)) {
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
            Actor.waypoints[i] = null;
            Actor.waypointCount = 0;
        }
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i].releaseAll();
            actors[i] = null;
        }
        actorCount = 0;
        drawCount = 0; // the disposed actors leave the draw list too, until buildLists refills it
    }

    /**
     * Strictly lower layer, or the same layer and a smaller y. Equal pairs return false, which
     * keeps insertion order stable.
     */
    private static boolean drawsBefore(Actor actor, Actor other) {
        if (actor.zOrder < other.zOrder) {
            return true;
        }
        if (actor.zOrder == other.zOrder && actor.y < other.y) {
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
                if (actors[j].uid != -1 && (actors[i].uid > actors[j].uid || actors[i].uid == -1)) {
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
            int kept = 0;
            for (int i = 0; i < actorCount; i++) {
                if ((actors[i].flags & 0x8000) != 0) {
                    actors[i].releaseAll();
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
     * off. Cases 0, 8 and 9 do nothing unless currentState is 17, and cases 5 and 6 do nothing at
     * all.
     */
    static void toggleCheat(int cheat) {
        switch (cheat) {
            case 0:
                if (currentState != SCREEN_GAME) {
                    return;
                }
                cheatFreeMove = !cheatFreeMove;
                // Leaving free move stops the player, sets state 1 and layer 20, and resets the
                // movement limits to the map's. It also drops the prompt marker, the grabbed actor and
                // targetActor.
                if (!cheatFreeMove) {
                    player.velX = 0;
                    player.velY = 0;
                    player.state = 1;
                    player.setAnim(0, -1);
                    player.zOrder = 20;
                    Hud.moveBounds[0] = 0;
                    Hud.moveBounds[1] = 0;
                    Hud.moveBounds[2] = mapInfo[2];
                    Hud.moveBounds[3] = mapInfo[3];
                    player.promptMarker = null;
                    player.carried = null;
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
                cheatGodMode = !cheatGodMode;
                cheatMessage = cheatNames[cheat];
                if (!cheatGodMode) {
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
                // Marks everything unlocked and sets the unlocked count to the full levelIds
                // length.
                allUnlocked = true;
                reachedLevelCount = levelIds.length;
                for (int i = 0; i < levelUnlocked.length; i++) {
                    levelUnlocked[i] = true;
                }
                break;
            case 8:
                if (currentState != SCREEN_GAME) {
                    return;
                }
                cheatMessage = cheatNames[cheat];
                cheatMessageTimer = 30;
                player.refillAmmo();
                return;
            case 9:
                if (currentState != SCREEN_GAME) {
                    return;
                }
                cheatMessage = cheatNames[cheat];
                cheatMessageTimer = 30;
                completeLevel();
                break;
            default:
                break;
        }
    }

    /**
     * Runs cheat n as the cheat menu and the cheat taps number it: 5 unlocks everything, 6 wins
     * the level and 7 loses it (both only in play); every other number is toggleCheat's (0 free
     * move, 1 debug boxes, 4 god mode, 8 give items, 9 clear stage).
     */
    static void applyCheat(int cheat) {
        switch (cheat) {
            case 5:
                toggleCheat(7);
                return;
            case 6:
                if (currentState == SCREEN_GAME) {
                    completeLevel();
                }
                return;
            case 7:
                if (currentState == SCREEN_GAME) {
                    failLevel();
                }
                return;
            default:
                toggleCheat(cheat);
                return;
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

	/*
	 * Holds the game's shared static state, together with helpers for input, geometry, the tile map,
	 * resources and HUD drawing. Key callbacks gather press and release bits into accumulators, and
	 * updateKeyState turns them into per-frame pressed and held masks. isPressed, isKeyDown and the
	 * cheat matcher read those masks. Geometry helpers work on world values that carry 8 fractional
	 * bits, and on rectangles stored as {left, top, right, bottom}. The tile map stores each type
	 * minus one, and tile clears can be queued and applied in a batch. Other methods load packed
	 * script and text data, step fades and the level script's text pages, and draw HUD panels onto
	 * graphics.
	 */

	/**
	 * Extends MathUtil, and uses inherited static helpers such as loadResource, readInt, randomRange,
	 * blinkPhase, drawNumber, graphics and frameTime without qualification.
	 */

    static boolean stateFlag;
    static Actor markedActor;
    static Actor bonusSprite;
    public static Actor carriedItem;
    public static boolean isStateEntering;
    public static int menuIndex = 0;
    public static boolean cheatUnlocked;
    public static Animation backdrop;
    public static Animation weaponChangeAnim;
    public static int barWidth;
    /**
     * Holds one byte per tile, row-major with frameDelays[0] tiles per row. Each stored value is
     * the tile type minus one, so readers add one back.
     */
    /**
     * Holds one byte per tile, row-major with mapInfo[0] tiles per row. Each stored value is
     * the tile type minus one, so readers add one back.
     */
    private static byte[] tileMap;
    /**
     * Press bits gathered since the last updateKeyState.
     */
    static int pendingPresses;
    /**
     * Keys currently down. Presses set bits here and releases clear them.
     */
    static int liveKeys;
    /**
     * The held mask that isKeyDown reads. A press sets it at once, and each updateKeyState copies
     * the keys currently down into it.
     */
    static int keysHeld;
    static int holdFrames;
    /**
     * The last nonzero pressed mask seen on an earlier frame. frameSkip counts the frames since
     * then.
     */
    static int lastPressedKeys;
    static int frameSkip;
    /**
     * Key masks that must be pressed one after another to open the cheat menu.
     */
    static int[] cheatSequence = {2, 4, 8, 16, 32}; // keys 1 to 5
    /**
     * One mask per cheat, compared against lastPressedKeys when a cheat is confirmed.
     */
    static int[] cheatKeyMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512}; // keys 0 to 9 pick cheats 0 to 9
    static boolean cheatMatching;
    static int cheatSequenceStep;
    public static boolean cheatMenuOpen;
    /**
     * While true and number keys are disabled, the platform key callbacks are ignored. Only
     * pressKey and releaseKey get through, because they clear it around their own calls.
     */
    private static boolean platformKeysBlocked;
    /**
     * clearQueueX and clearQueueY act as the x and y columns of the tile-clear queue, and -1 marks
     * an empty slot.
     */
    public static int[] clearQueueX = new int[15];
    public static int[] clearQueueY = new int[15];
    public static int pendingClearCount;
    static boolean pagesFromLabels;
    public static int pauseCount;
    public static int pauseLimit;
    /**
     * Indexed by [script][part]. Each part block is the raw part bytes followed by a two-byte
     * offset to its box list.
     */
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    /**
     * Byte sizes of custom parameter types, indexed by type minus 100.
     */
    static final int[] customParamSizes = {};
    public static String[] messages;
    static Animation hudSprite;
    static Animation lockSprite;
    public static boolean emptyAmmoBlinkDrawn;
    /**
     * State for updateLevelBanner: 0 starts a banner, 1 plays it, and any other value does nothing.
     */
    static int levelBannerState;
    public static int highScore;
    public static int revealLength;
    public static boolean hitSplashPending;

    /**
     * Reads only this frame's pressedKeys. While the menu is open, one mask applies cheat 0, and
     * the other applies the first cheat whose flag overlaps lastPressedKeys, or closes the menu if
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
                cheatSequenceStep = 0;
                return;
            }
            // lastPressedKeys holds the nonzero press from an earlier frame, so the cheat chosen is
            // the one whose flag matches the key pressed before this confirming key.
            for(int idx = 0; idx < cheatKeyMasks.length; idx++)
            {
                if((lastPressedKeys & cheatKeyMasks[idx]) == 0)
                {
                    continue;
                }
                applyCheat(idx);
                return;
            }

            closeCheatMenu();
        }
        if(cheatMatching)
        {
            if(isPressed(cheatSequence[cheatSequenceStep]))
            {
                cheatSequenceStep++;
                // For example, with a four-entry cheatSequence the fourth correct press brings
                // cheatSequenceStep to 4, which opens the menu and shows the message for 30 updates.
                if(cheatSequenceStep >= cheatSequence.length)
                {
                    cheatMenuOpen = true;
                    cheatMatching = false;
                    cheatSequenceStep = 0;
                    cheatMessage = "Open Cheat";
                    cheatMessageTimer = 30;
                }
            } else
            if(hasPressedKeys())
            {
                cheatMatching = false;
                cheatSequenceStep = 0;
            }
        }
    }

    /**
     * Must run once per frame before isPressed or isKeyDown are queried. It turns the accumulated
     * press and release bits into frame masks, and drops a key that was pressed and released
     * within the same frame from pressedKeys.
     */
    private static final void updateKeyState()
    {
        if(pressedKeys != 0)
        {
            // Saves the previous frame's nonzero press before pressedKeys is overwritten below.
            // frameSkip then restarts, reading 1 after the increment that follows.
            lastPressedKeys = pressedKeys;
            frameSkip = 0;
        }
        frameSkip++;
        // holdFrames restarts when the held set changes. It is set to -1 here and raised to 0 just
        // below if keys were held, then grows by one each frame the same nonempty set stays down.
        // For example, a change from A to A+B gives 0, and the next unchanged frame gives 1.
        if(keysHeld != liveKeys)
        {
            holdFrames = -1;
        }
        if(keysHeld != 0)
        {
            holdFrames++;
        }
        keysHeld = liveKeys;
        pressedKeys = pendingPresses & ~pendingReleases;
        liveKeys &= ~pendingReleases;
        // The accumulators are cleared last, so the next frame sees only events that arrive after
        // this call.
        pendingPresses = 0;
        pendingReleases = 0;
    }

    /**
     * Platform press callback. The bits go into all three masks at once, so a key counts as held
     * from the moment it is pressed, before the next updateKeyState.
     */
    protected final void keyPressed(int key)
    {
        if(!GameController.numberKeysEnabled && platformKeysBlocked)
        {
            return;
        }
        pendingPresses |= keyMask(key);
        keysHeld |= pendingPresses;
        liveKeys |= pendingPresses;
    }

    protected final void keyReleased(int key)
    {
        if(!GameController.numberKeysEnabled && platformKeysBlocked)
        {
            return;
        }
        // Releases are recorded for the next updateKeyState and removed from the down mask at
        // once. keysHeld keeps the bit until that update.
        pendingReleases |= keyMask(key);
        liveKeys &= ~pendingReleases;
    }

    /**
     * Injects a press. With number keys disabled, repeats are dropped, and platformKeysBlocked is lowered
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
            platformKeysBlocked = false;
            keyPressed(key);
            platformKeysBlocked = true;
            return;
        }
    }

    /**
     * Mirrors pressKey for releases, under the same platformKeysBlocked rules.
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
            platformKeysBlocked = false;
            keyReleased(key);
            platformKeysBlocked = true;
            return;
        }
    }

    public static final boolean isKeyDown(int mask)
    {
        if((keysHeld & mask) != 0)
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
        liveKeys = 0;
        keysHeld = 0;
        pressedKeys = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    /**
     * Consumes these keys for the rest of the frame. liveKeys is left unchanged, so a key still
     * down reads as held again after the next updateKeyState.
     */
    public static final void clearKeyBits(int mask)
    {
        keysHeld &= ~mask;
        pressedKeys &= ~mask;
    }

    /**
     * An all-zero rectangle is the empty marker that rectsOverlap rejects.
     */
    public static final void resetBox(int rect[])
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
    public static final int toScreenX(int worldX)
    {
        return (worldX >> 8) - TileLayer.originX(0) + 0;
    }

    public static final int toScreenY(int worldY)
    {
        return (worldY >> 8) - TileLayer.originY(0) + 0;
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

    public static final boolean inRect(int pointX, int pointY, int left, int top, int right, int bottom)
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
    public static final boolean containsPoint(int pointX, int pointY, int bounds[])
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
    public static final boolean overlaps(int rect[], int other[])
    {
        if(rect[0] == 0 && rect[2] == 0 && rect[1] == 0 && rect[3] == 0)
        {
            return false;
        }
        if(other[0] == 0 && other[2] == 0 && other[1] == 0 && other[3] == 0)
        {
            return false;
        }
        if(rect[0] <= other[2] && rect[2] >= other[0] && rect[1] <= other[3] && rect[3] >= other[1])
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final boolean rangesOverlap(int left, int top, int right, int bottom, int otherLeft, int otherTop, int otherRight, int otherBottom)
    {
        if(left <= otherRight && right >= otherLeft && top <= otherBottom && bottom >= otherTop)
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
    public static final boolean fullyInside(int inner[], int outer[])
    {
        if(inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3])
        {
            return true;
        } else
        {
            return false;
        }
    }

    // A shot in flight (type 2, state 1) meets rect when its trail, from stats[5] and stats[6] to its head, crosses it.
    public static final boolean shotTrailCrosses(Actor unit, int rect[])
    {
        return unit.type == 2 && unit.state == 1 && segmentCrossesBox(unit.stats[5], unit.stats[6], unit.x, unit.y, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    /**
     * Only a missile (type 2) can hit a target. The target's hit box is rebuilt with
     * prepareBoxes(0) before the caster's segment is tested against it.
     */
    public static final boolean shotHits(Actor caster, Actor target)
    {
        if(caster == null || target == null)
        {
            return false;
        }
        if(caster.type != 2)
        {
            return false;
        } else
        {
            target.prepareBoxes(0);
            return shotPathCrosses(caster, target.hitBox);
        }
    }

    /**
     * Builds a segment from stats[1] and stats[2], shifted into the same 8-bit fixed-point
     * scale, to the unit's current x and y. rect is converted to origin plus width and height
     * before testing.
     */
    public static final boolean shotPathCrosses(Actor unit, int rect[])
    {
        if(unit == null || rect == null)
        {
            return false;
        }
        if(unit.type != 2)
        {
            return false;
        }
        int startX = unit.stats[1] << 8;
        int startY = unit.stats[2] << 8;
        int unitX = unit.x;
        int unitY = unit.y;
        int rectW = rect[2] - rect[0];
        int rectH = rect[3] - rect[1];
        return segmentCrossesBox(startX, startY, unitX, unitY, rect[0], rect[1], rectW, rectH);
    }

    /**
     * The four early tests reject a segment whose two ends lie on the same outer side of the box.
     * Only then is clipLine consulted, and any nonzero result counts as a hit. For
     * example, ends at x 0 and 5 against a box starting at x 10 fail the first test.
     */
    private static final boolean segmentCrossesBox(int startX, int startY, int endX, int endY, int boxX, int boxY, int boxWidth, int boxHeight)
    {
        if(startX < boxX && endX < boxX)
        {
            return false;
        }
        if(startY < boxY && endY < boxY)
        {
            return false;
        }
        if(startY > boxY + boxHeight && endY > boxY + boxHeight)
        {
            return false;
        }
        if(startX > boxX + boxWidth && endX > boxX + boxWidth)
        {
            return false;
        }
        if(MathUtil.clipLine(startX, startY, endX, endY, boxX, boxY, boxWidth, boxHeight) != 0)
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
    public static final int distance(int fromX, int fromY, int toX, int toY)
    {
        return approxDistance(toX - fromX >> 8, toY - fromY >> 8);
    }

    public static final int distanceBetween(Actor actor, Actor other)
    {
        return distance(actor.x, actor.y, other.x, other.y);
    }

    /**
     * Off-map pixels read as 2, the same value as a stored 1. Tiles are 20 pixels square, so pixel
     * (45, 19) lies in tile (2, 0).
     */
    public static final int tileAtPixel(int pixelX, int pixelY)
    {
        if(pixelX < 0 || pixelX >= mapInfo[2] || pixelY < 0 || pixelY >= mapInfo[3])
        {
            return 2;
        } else
        {
            int tileX = pixelX / 20;
            int tileY = pixelY / 20;
            return tileMap[tileX + tileY * mapInfo[0]] + 1;
        }
    }

    public static final int tileAt(int tileX, int tileY)
    {
        if(tileX < 0 || tileX >= mapInfo[0] || tileY < 0 || tileY >= mapInfo[1])
        {
            return 2;
        } else
        {
            return tileMap[tileX + tileY * mapInfo[0]] + 1;
        }
    }

    /**
     * Stores type - 1 so that tileAt returns type again, and the cast keeps only the low 8 bits.
     * Writes outside the map are refused and return false.
     */
    public static final boolean setTile(int tileX, int tileY, int type)
    {
        if(tileX < 0 || tileX >= mapInfo[0] || tileY < 0 || tileY >= mapInfo[1])
        {
            return false;
        } else
        {
            tileMap[tileX + tileY * mapInfo[0]] = (byte)(type - 1);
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
            clearQueueX[pendingClearCount] = tileX;
            clearQueueY[pendingClearCount] = tileY;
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
            if(clearQueueX[i] == -1 || clearQueueY[i] == -1)
            {
                continue;
            }
            setTile(clearQueueX[i], clearQueueY[i], 0);
            clearQueueX[i] = -1;
            clearQueueY[i] = -1;
        }

        pendingClearCount = 0;
    }

    /**
     * Draws one page over a cleared screen. When scriptPageWait is 0, the page waits for a key. A
     * positive scriptPageWait counts down once per call and then reaches 0, where it also waits.
     * Values below -1 advance one page per call. Past scriptLastPage, all three indices are reset to
     * -1 and levelScript.close() ends the script.
     */
    private static final void updateTextScroll()
    {
        if(scriptPage == -1 || scriptLastPage == -1 || scriptPageWait == -1 || levelScript == null)
        {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 400, 240);
        sprites[4].setPalette(2);
        String pageText = null;
        // pagesFromLabels decides whether the page text comes from getLabel or from the messages
        // table loaded by loadTexts.
        if(pagesFromLabels)
        {
            pageText = getLabel(scriptPage);
        } else
        {
            pageText = messages[scriptPage];
        }
        // Wraps the text to 380 pixels wide within 200 high, then draws the wrapped lines at (200,
        // 120).
        short lines[] = sprites[4].wrapText(pageText, 380, 200);
        sprites[4].drawWrapped(graphics, pageText, lines, 200, 120, 0, 100, 3);
        if(scriptPageWait == 0)
        {
            if(blinkPhase())
            {
                sprites[4].drawString(graphics, MathUtil.getText(38), 200, 210, 3);
            }
            levelScript.update();
            // A key in this mask moves to the next page. On the last page it resets the indices
            // and closes the script instead.
            if(isPressed(KEY_ACTION))
            {
                if(scriptPage < scriptLastPage)
                {
                    scriptPage++;
                    return;
                } else
                {
                    scriptPageWait = -1;
                    scriptLastPage = -1;
                    scriptPage = -1;
                    levelScript.close();
                    return;
                }
            }
            return;
        }
        // The post-decrement means a value of 1 shows one more frame and then leaves 0, which
        // turns into waiting for a key on the next call.
        if(scriptPageWait-- > 0)
        {
            levelScript.update();
            return;
        }
        if(scriptPageWait < 0)
        {
            if(scriptPage < scriptLastPage)
            {
                scriptPage++;
                return;
            } else
            {
                scriptPageWait = -1;
                scriptLastPage = -1;
                scriptPage = -1;
                levelScript.close();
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
     * The splash is created on the first call. While it plays, it is updated and drawn, and any
     * pending request is discarded. Only when it has finished does a pending request pick a random
     * position and animation 0 or 1.
     */
    private static void updateHitSplash()
    {
        if(hitSplashSprite == null)
        {
            hitSplashSprite = new Animation(hudSprites[9], 0, 0);
        } else
        if(!hitSplashSprite.isFinished())
        {
            hitSplashSprite.update(frameTime);
            hitSplashSprite.draw();
            hitSplashPending = false;
            return;
        }
        if(hitSplashPending)
        {
            hitSplashPending = false;
            int dialogY = 0;
            // When a dialog exists, the vertical range narrows from 55..220 to 136..220.
            if(dialog == null)
            {
                dialogY = randomRange(55, 220);
            } else
            {
                dialogY = randomRange(136, 220);
            }
            hitSplashSprite.setPosition(randomRange(20, 380), dialogY);
            hitSplashSprite.setAnimation(randomRange(0, 1), 1);
        }
    }

    /**
     * Only raises a flag, and updateHitSplash starts the splash once the previous one has finished.
     */
    public static void showHitSplash()
    {
        hitSplashPending = true;
    }

    /**
     * Any speed of zero or less behaves like resetSpeed. A positive speed is stored as the step
     * and sets slowMotion.
     */
    public static final void setSpeed(int speed)
    {
        if(speed <= 0)
        {
            moveDivisor = 1;
            slowMotion = false;
            return;
        } else
        {
            moveDivisor = speed;
            slowMotion = true;
            return;
        }
    }

    public static final void resetSpeed()
    {
        slowMotion = false;
        moveDivisor = 1;
    }

    // Splits the packed script data into one byte block per part; each block ends with the
    // little-endian offset of its box list
    private static final void loadScripts(byte src[])
    {
        // Layout per script: a little-endian 16-bit id, a part-count byte and two skipped
        // bytes. Each part is a type byte, one skipped byte, two extra bytes for types 2 and 3, a
        // 16-bit box count, and then the boxes. The file starts with a one-byte script count.
        int pos = 0;
        short count = src[pos++];
        scriptData = new byte[count][][];
        scriptIds = new short[count];
        for(int scriptIndex = 0; scriptIndex < count; scriptIndex++)
        {
            // Little-endian, so the bytes 0x34 and 0x12 give the id 0x1234.
            short scriptId = (short)((src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8));
            pos++;
            pos++;
            scriptIds[scriptIndex] = scriptId;
            byte partCount = src[pos++];
            pos += 2;
            scriptData[scriptIndex] = new byte[partCount][];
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
                scriptData[scriptIndex][partIndex] = new byte[partLength + 2];
                partOffsets[partIndex] = boxStart - partStart;
                System.arraycopy(src, partStart, scriptData[scriptIndex][partIndex], 0, partLength);
                scriptData[scriptIndex][partIndex][partLength] = (byte)(partOffsets[partIndex] & 0xff);
                scriptData[scriptIndex][partIndex][partLength + 1] = (byte)(partOffsets[partIndex] >> 8 & 0xff);
            }

        }

    }

    /**
     * Drops the script tables and also clears levelScript.
     */
    private static final void releaseScripts()
    {
        scriptData = null;
        scriptIds = null;
        levelScript = null;
    }

    /**
     * type must be at least 100 and within customParamSizes.
     */
    static final int customParamSize(int type)
    {
        return customParamSizes[type - 100];
    }

    /**
     * showLetterbox sets letterboxHeight 0 and letterboxSpeed 4, and hideLetterbox sets 10 and -4.
     */
    public static final void showLetterbox()
    {
        letterboxHeight = 0;
        letterboxSpeed = 4;
    }

    public static final void hideLetterbox()
    {
        letterboxHeight = 10;
        letterboxSpeed = -4;
    }

    /**
     * A text entry holds an int count, then count cumulative end offsets, then the UTF-8 bytes,
     * and the last offset is the total length. String i spans from offset i-1 (0 for the first
     * string) to offset i. For example, offsets {5, 12} give bytes 0..4 and 5..11.
     */
    private static final void loadTexts(String textName, int textClass)
    {
        MathUtil.loadResource(textName);
        MathUtil.selectEntry(textClass);
        messages = null;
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
        MathUtil.finishLoad();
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
     * lock indicator at the screen centre. It stops there while scriptLocked is set, while an active dialog
     * exists, or in camera mode 8. Otherwise it adds the camera-limit icons and the text label.
     */
    private static final void drawScopeView(Graphics graphics)
    {
        setColor(0);
        fillRect(graphics, 0, 0, 400, 48);
        fillRect(graphics, 0, 192, 400, 48);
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
        if(scriptLocked || dialog != null && dialog.isActive() || getCameraMode() == 8)
        {
            return;
        }
        // Each of the four checks compares the camera against its own limit, such as cameraMinX
        // for the x test. The frames above 10 are used in place of 2 to 5 while the lock is
        // active.
        if(cameraX > Game.cameraMinX)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 13;
            } else
            {
                iconIndex = 4;
            }
            hudSprite.sprite.drawFrame(graphics, iconIndex, 0, 200, 120, 0);
        }
        if(cameraX < Game.cameraMaxX + 0)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 14;
            } else
            {
                iconIndex = 5;
            }
            hudSprite.sprite.drawFrame(graphics, iconIndex, 0, 200, 120, 0);
        }
        if(cameraY > Game.cameraMinY)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 11;
            } else
            {
                iconIndex = 2;
            }
            hudSprite.sprite.drawFrame(graphics, iconIndex, 0, 200, 120, 0);
        }
        if(cameraY < Game.cameraMaxY)
        {
            int iconIndex;
            if(Hud.lockTimer >= 1)
            {
                iconIndex = 12;
            } else
            {
                iconIndex = 3;
            }
            hudSprite.sprite.drawFrame(graphics, iconIndex, 0, 200, 120, 0);
        }
        // Below 32, the label is drawn only when ultimateState is set and lockTimer has reached 1.
        // If ultimateState is set but the lock has not yet reached 1, needsRedraw is requested
        // instead. Any width of 32 or more is reset to 0.
        if(barWidth < 32)
        {
            if(Game.player.ultimateState != -1 && Hud.lockTimer < 1)
            {
                Game.needsRedraw = true;
                return;
            }
            int labelId = 230;
            if(Game.player.ultimateState != -1)
            {
                labelId = 232;
            }
            sprites[4].setPalette(0);
            if(Game.player.ultimateState != -1)
            {
                Game.sprites[4].drawWrapped(graphics, getLabel(232), Game.sprites[4].wrapText(getLabel(labelId), 150, 250), 210, 201, 0, 4, 17);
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
    private static final void drawHealthBar()
    {
        if(backdrop == null)
        {
            backdrop = new Animation(hudSprites[8], 0, 0);
        }
        setClip(0, 0, 400, 35);
        hudSprites[8].drawFrame(graphics, 26, 0, 120, 150, 0);
        int windowX = 49 + (66 * Game.player.stats[2]) / Game.player.stats[1];
        setClip(windowX, 7, 66, 15);
        hudSprites[8].drawFrame(graphics, 25, 0, 120, 150, 0);
        setClip(0, 0, 400, 240);
    }

    /**
     * True only when stats[9] and stats[10] are both zero.
     */
    private static final boolean isOutOfAmmo()
    {
        if(Game.player.stats[9] == 0 && Game.player.stats[10] == 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private final void drawWeaponPanel()
    {
        setClip(0, 0, 400, 35);
        // emptyAmmoBlinkDrawn marks that the blinking empty-ammo frame was drawn on the last call, so
        // frame 1 is painted over that spot first.
        if(Game.emptyAmmoBlinkDrawn)
        {
            hudSprites[13].drawFrame(graphics, 1, 0, 203, 150, 0);
            Game.emptyAmmoBlinkDrawn = false;
        }
        if(Game.player.weaponIndex != -1)
        {
            // While weaponChangeAnim plays, it is drawn at (278, 145) and redrawWeaponPanel stays true.
            // Once it finishes, it is dropped and the weapon icon is drawn in the same call.
            if(weaponChangeAnim != null)
            {
                if(weaponChangeAnim.isFinished())
                {
                    weaponChangeAnim = null;
                } else
                {
                    setColor(0);
                    hudSprites[13].drawFrame(graphics, 1, 0, 203, 150, 0);
                    weaponChangeAnim.setPosition(278, 145);
                    weaponChangeAnim.update(Game.frameTime);
                    weaponChangeAnim.draw();
                }
                Game.redrawWeaponPanel = true;
            }
            if(weaponChangeAnim == null)
            {
                // weaponStats holds 7 entries per weapon, and entry 5 is the frame to draw. For
                // example, weaponIndex 2 reads weaponStats[19].
                hudSprites[8].drawFrame(graphics, Hud.weaponStats[Game.player.weaponIndex * 7 + 5], 0, 278, 145, 0);
                if((Game.player.stats[9] == 0 && Game.player.stats[10] == 0) && blinkPhase())
                {
                    hudSprites[8].drawFrame(graphics, 46, 0, 280, 150, 0);
                    Game.emptyAmmoBlinkDrawn = true;
                }
                Game.redrawWeaponPanel = false;
            }
        }
        // The counters are always shown, except when a weapon is set and both counts are zero;
        // then they blink with blinkPhase. When stats[10] is -1, frame 6 is drawn in place of a
        // number.
        if(Game.player.weaponIndex == -1 || Game.player.stats[9] != 0 || Game.player.stats[10] != 0 || blinkPhase())
        {
            drawNumber(graphics, Game.player.stats[9], 315, 17);
            hudSprites[8].drawFrame(graphics, 17, 0, 333, 17, 0);
            if(Game.player.stats[10] == -1)
            {
                hudSprites[8].drawFrame(graphics, 6, 0, 340, 17, 0);
                return;
            } else
            {
                drawNumber(graphics, Game.player.stats[10], 340, 17);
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
    private final void drawThrowCount()
    {
        setClip(0, 0, 400, 35);
        hudSprites[8].drawFrame(graphics, 4, 0, 139, 128, 0);
        drawNumber(graphics, Game.player.stats[11], 251, 10);
    }

	/*
	 * Shared static state and screen logic for the game: it draws the top HUD strip, pop-up level
	 * slots, banners and numbers, and runs the level-complete, retry and result screens. The screen
	 * handlers take a step code: 0 sets up, 1 polls keys, 2 draws, and the result screen's 3 tears
	 * down. Level progress moves through levelOrder, with levelIds.length as the number of
	 * levels. saveCheckpoint snapshots the player and entities into checkpointData as a 46-byte header plus
	 * 16-byte records. loadCheckpoint rebuilds actors by matching records in packedData against that
	 * snapshot by spawn id.
	 */



   public static int screenFrames;
   public static final int[] actionKeys = {};
   public static int backgroundFrame;

   static int pendingPage;



   /**
    * Ten parallel per-slot arrays; a slotFrame of -1 marks a free slot.
    */
   static int[] slotFrame;
   static int[] slotAmount;
   static int[] slotY;
   static int[] heights;
   static int[] offsetsX;
   static int[] slotTimer;
   static Animation levelBannerAnim;
   static String levelBannerText;

   /**
    * Set in runLevelCompleteScreen; when true, runResultScreen shows an extra header on the last level.
    */
   private static boolean firstCompletion;
   /**
    * False until the result screen has been drawn once, so step 1 ignores the advance keys before
    * then.
    */
   public static boolean canAdvance;
   public static int[] levelStars;
   /**
    * Indexed [tier][stat][level]; ratingFor compares levelStats against tier 1 and then tier 0.
    */
   static int[][][] ratingThresholds = {{{60, 90, 120}, {1, 2, 2}, {0, 0, 0}, {0, 0, 0}},
                                     {{120, 180, 240}, {0, 1, 1}, {2, 2, 2}, {0, 0, 0}}};
   public static boolean advanceKeyPressed;
   /**
    * Checkpoint buffer of 4686 bytes: 46 header bytes plus room for 290 entity records of 16
    * bytes each.
    */
   public static byte[] checkpointData;
   public static int backgroundColor;

   /**
    * Fills the 400x35 top strip, draws the fixed HUD frames, then the health bar, throw count and
    * weapon panel, and finally an extra icon while the player has a secondary weapon
    * (secondaryWeapon not -1).
    */
   private void drawHudStrip(Graphics graphics) {
      MathUtil.setClip(0, 0, 400, 35);
      MathUtil.setColor(9371904);
      MathUtil.fillRect(0, 0, 400, 35);
      hudSprites[13].drawFrame(graphics, 1, 0, 203, 150, 0);
      hudSprites[13].drawFrame(graphics, 2, 0, 203, 150, 0);
      Sprite sprite = hudSprites[8];
      hudSprites[13].drawFrame(graphics, 0, 0, 120, 150, 0);
      sprite.drawFrame(graphics, 45, 0, 120, 150, 0);
      drawHealthBar();
      sprites[4].selectPalette(0);
      drawThrowCount();
      drawWeaponPanel();
      if (player.secondaryWeapon != -1) {
         sprite.drawFrame(graphics, 38, 0, 278, 150, 0);
      }
   }

   /**
    * Allocates the ten slot arrays and marks every slot free, with its start values. drawSlots
    * uses the same values when it resets a free slot.
    */
   private static void initSlots() {
      slotFrame = new int[10];
      slotAmount = new int[10];
      slotY = new int[10];
      heights = new int[10];
      offsetsX = new int[10];
      slotTimer = new int[10];

      for(int slot = 0; slot < 10; ++slot) {
         slotAmount[slot] = 1;
         slotFrame[slot] = -1;
         heights[slot] = 100;
         offsetsX[slot] = 5;
         slotTimer[slot] = 12;
         slotY[slot] = 120;
      }

   }

   /**
    * Animates each occupied slot and resets each free one. Ending a slot's countdown sets
    * slotFrame back to -1, and the next pass then resets it.
    */
   private static void drawSlots(Graphics graphics) {
      MathUtil.setClip(0, 0, 400, 240);

      for(int i = 0; i < slotFrame.length; ++i) {
         if (slotFrame[i] != -1) {
            Sprite sprite;
            (sprite = hudSprites[7]).drawFrame(graphics, slotFrame[i], 0, 180, slotY[i], 0);
            // Makes a pending dialog visible once fadeLevel reaches 0, while any slot is showing.
            if (fadeLevel == 0 && dialog != null) {
               dialog.isVisible = true;
            }

            sprites[4].selectPalette(0);
            // slide the slot up until it reaches its resting height, then count down its display time
            if (slotY[i] > 60 + sprite.getFrameHeight(sprite.getFrameIndex(slotFrame[i], 0))) {
               slotY[i] -= 6;
            } else {
               --slotTimer[i];
            }

            if (slotTimer[i] <= 0) {
               slotFrame[i] = -1;
            }
         } else {
            slotY[i] = 120;
            slotTimer[i] = 12;
            offsetsX[i] = 5;
            // A free slot 9 resets its amount (a running count) to 0; slots 0 to 8 to 1.
            if (i == 9) {
               slotAmount[i] = 0;
            } else {
               slotAmount[i] = 1;
            }
         }
      }

   }

   /**
    * The switch has no breaks, so case 0 builds the banner and falls straight into case 1 to draw
    * its first frame. Every path ends in default, which keeps saveClipRect and restoreClipRect
    * paired.
    */
   private static void updateLevelBanner() {
      Sprite sprite = hudSprites[8];
      saveClipRect();
      MathUtil.setClip(0, 35, 400, 240);
      switch(levelBannerState) {
      case 0:
         levelBannerText = getLabel(307);
         levelBannerAnim = new Animation(sprite, 0, 0);
         levelBannerAnim.play(32, 2);
         sprites[5].prepareText(levelBannerText);
         // Level 6 places the banner and its text in a different spot from all other levels.
         if (levelIndex == 6) {
            levelBannerAnim.setPosition(123, 120);
         } else {
            levelBannerAnim.setPosition(8, 80);
         }

         levelBannerState = 1;
      case 1:
         if (!levelBannerAnim.isFinished()) {
            levelBannerAnim.update(MathUtil.frameTime);
            levelBannerAnim.draw();
            if (levelIndex == 6) {
               sprites[5].drawString(MathUtil.graphics, levelBannerText, 143, 110, 20);
            } else {
               sprites[5].drawString(MathUtil.graphics, levelBannerText, 28, 70, 20);
            }
         } else {
            // Once the banner animation has finished, the state goes idle and nothing more is
            // drawn until levelBannerState is set back to 0.
            levelBannerState = -1;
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

   /**
    * Leaves the level for a level-end screen: closes the dialogue box, the level script and the
    * hint message, then unloads the level and its actors, so the next level loads from nothing.
    */
   private static void leaveGame() {
      if (dialog != null) {
         dialog.reset();
         dialog = null;
      }
      if (levelScript != null) {
         levelScript.close();
         levelScript = null;
      }
      clearMessage();
      clearAll();
      unloadLevel();
   }

   /**
    * Stores the progress once the last level is done and levelIndex has been pinned to it.
    */
   private static void saveFinalProgress() {
      writeSaveData(3);
   }

   public static void completeLevel() {
      resetSound();
      requestState(19);
   }

   /**
    * Ends any active special attack first. highScore is forced back to 0 unless it is 0 or 1, then
    * state 20 is requested.
    */
   public static void failLevel() {
      resetSound();
      if (player.specialActive) {
         player.endSpecial();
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
   private void runLevelCompleteScreen(int step) throws Exception {
      if (step == 0) {
         refreshSpriteSlots();
         clearSoftKeys();
         leaveGame();
         // The rating must be computed before anything changes, because runResultScreen later plays
         // it as the rating animation.
         levelRating = ratingFor(levelIndex);
         int savedLevelIndex = levelIndex;
         int savedLevelCount = reachedLevelCount;

         // advance temporarily to the next level so the save records it, then restore
         for(int i = 0; i < levelOrder.length - 1; ++i) {
            if (levelIndex == levelOrder[i]) {
               levelIndex = levelOrder[i + 1];
               break;
            }
         }

         // reachedLevelCount only grows here and is capped at the number of levels; both values are put
         // back after the save.
         if (levelIndex >= reachedLevelCount) {
            reachedLevelCount = levelIndex + 1;
            if (reachedLevelCount > levelIds.length) {
               reachedLevelCount = levelIds.length;
            }
         }

         // True only when the successor lies past the last level, difficulty is 1 and hardUnlocked
         // is not yet set, so this can fire only once.
         if (levelIndex >= levelIds.length && difficulty == 1 && !hardUnlocked) {
            hardUnlocked = true;
            firstCompletion = true;
         } else {
            firstCompletion = false;
         }

         writeSaveData(2);
         // continueLevel keeps the successor after levelIndex is restored.
         continueLevel = levelIndex;
         reachedLevelCount = savedLevelCount;
         levelIndex = savedLevelIndex;
         playSfx(4);
      }

      // screenFrames * 4 exceeds 255 once screenFrames reaches 64.
      if (step == 1 && screenFrames * 4 > 255) {
         requestState(21);
      }

      if (step == 2) {
         MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);

         String label;
         // The last level gets label 313; every other level gets 308.
         if (levelIndex == levelIds.length - 1) {
            label = getLabel(313);
         } else {
            label = getLabel(308);
         }

         String wrapped = sprites[5].wrapText(label, 340);
         sprites[5].drawString(MathUtil.graphics, wrapped, 200, 120, 3);
      }
   }

   /**
    * Retry screen, after failLevel: step 0 resets and picks a random text, step 1 polls keys,
    * step 2 reveals the text.
    */
   private static void runRetryScreen(int step) throws Exception {
      if (step == 0) {
         setSoftKeys(-1, -1, false);
         loadStepCount = 0;
         revealLength = 0;
         flashing = false;
         adsLoaded = false;
         // The random offset picks which label from 207 on step 2 shows.
         loadStepIndex = MathUtil.randomRange(0, 20);
         playSfx(5);
         paused = false;
      }

      if (step == 1) {
         setSoftKeys(7, 6, false);
         // KEY_CONFIRM starts a game in state 17, setting entryBlackPending when no checkpoint
         // exists. KEY_SOFT_RIGHT opens the menu, state 4, with screen 6.
         if (isPressed(KEY_CONFIRM)) {
            resetSound();
            playSfx(SND_MENU_CONFIRM);
            if (!hasCheckpoint()) {
               entryBlackPending = true;
            }

            resetGame(false);
            requestState(SCREEN_GAME);
         } else if (isPressed(KEY_SOFT_RIGHT)) {
            playSfx(SND_MENU_CANCEL);
            loadMode = 2;
            nextScreen = 6;
            requestState(4);
         }
      }

      if (step == 2) {
         MathUtil.setClip(0, 0, 400, 240);
         MathUtil.graphics.setColor(0);
         MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
         // The label is reloaded every frame, so cutting it to revealLength characters never builds
         // on the previous frame's cut.
         screenText = getLabel(207 + loadStepIndex);
         ++revealLength;
         // reveal the text word by word
         if (revealLength < screenText.length()) {
            while(revealLength < screenText.length() && screenText.charAt(revealLength) != ' ' && screenText.charAt(revealLength) != ',' && screenText.charAt(revealLength) != '.' && screenText.charAt(revealLength) != '-') {
               ++revealLength;
            }

            screenText = screenText.substring(0, revealLength);
            textLineBreaks = sprites[5].getLineBreaks(screenText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.graphics, screenText, textLineBreaks, 200, 75, 0, 100, 3);
         } else {
            // When the reveal is complete, label 286 is drawn under the full text at y 157.
            revealLength = screenText.length();
            textLineBreaks = sprites[5].getLineBreaks(screenText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.graphics, screenText, textLineBreaks, 200, 75, 0, 100, 3);
            screenText = getLabel(286);
            textLineBreaks = sprites[5].getLineBreaks(screenText, 380, 0);
            sprites[5].drawTextBlock(MathUtil.graphics, screenText, textLineBreaks, 200, 157, 0, 100, 3);
         }

         sprites[5].selectPalette(0);
      }

   }

   /**
    * Returns 2 if any stat misses its tier 1 threshold, 0 if all stats also meet tier 0, and 1
    * otherwise. Stats 0 and 2 must be at most their threshold; stats 1 and 3 must be at least
    * theirs.
    */
   private static int ratingFor(int level) {
      if (levelStats[0] / 1000 <= ratingThresholds[1][0][level] && levelStats[1] >= ratingThresholds[1][1][level] && levelStats[2] <= ratingThresholds[1][2][level] && levelStats[3] >= ratingThresholds[1][3][level]) {
         return levelStats[0] / 1000 <= ratingThresholds[0][0][level] && levelStats[1] >= ratingThresholds[0][1][level] && levelStats[2] <= ratingThresholds[0][2][level] && levelStats[3] >= ratingThresholds[0][3][level] ? 0 : 1;
      } else {
         return 2;
      }
   }

   /**
    * Result screen: step 0 loads assets and builds the rating animation, 1 handles advancing, 2
    * draws to an offscreen buffer, 3 frees everything.
    */
   private static void runResultScreen(int step) {
      int nextLevel;
      if (step == 0) {
         nextLevel = levelIndex;

         int i;
         for(i = 0; i < levelOrder.length - 1; ++i) {
            if (nextLevel == levelOrder[i]) {
               nextLevel = levelOrder[i + 1];
               break;
            }
         }

         // A successor past the last level selects -1 instead of 2.
         if (nextLevel >= levelIds.length) {
            setSoftKeys(-1, 0, false);
         } else {
            setSoftKeys(2, 0, false);
         }

         leaveGame();
         MathUtil.randomRange(0, 20);
         revealLength = 0;
         // Sprite pack "/6" is opened only when a result sprite is missing, and is always closed
         // before continuing.
         if (sprites[12] == null || sprites[13] == null) {
            MathUtil.loadResource("/6");
            if (sprites[13] == null) {
               sprites[13] = loadSprite(9, 1, true, true);
            }

            MathUtil.finishLoad();
         }

         canAdvance = false;
         screenText = getLabel(46 + levelIndex);
         if (levelStars == null) {
            levelStars = new int[4];
         }

         for(i = 0; i < levelStars.length; ++i) {
            levelStars[i] = 0;
         }

         // The animation starts off screen at y -100 and loops the levelRating sequence; step 2
         // moves it to its real position.
         ratingAnim = new Animation(sprites[13], 0, -100);
         ratingAnim.play(levelRating, -1);
         needsRedraw = true;
         dirty = true;
         createOffscreenBuffer();
      }

      if (step == 1) {
         // On the last level KEY_SOFT_RIGHT cannot advance (advanceKeyPressed stays false).
         if (levelIndex >= levelIds.length - 1) {
            advanceKeyPressed = false;
         } else {
            advanceKeyPressed = isPressed(KEY_SOFT_RIGHT);
         }

         if (canAdvance && (isPressed(32768) || advanceKeyPressed)) {
            for(nextLevel = 0; nextLevel < levelOrder.length - 1; ++nextLevel) {
               if (levelIndex == levelOrder[nextLevel]) {
                  levelIndex = levelOrder[nextLevel + 1];
                  break;
               }
            }

            // Advancing unlocks the successor and grows reachedLevelCount, capped at the number of
            // levels, so the progress made temporarily in runLevelCompleteScreen now becomes permanent.
            levelUnlocked[levelIndex] = true;
            if (levelIndex >= reachedLevelCount) {
               reachedLevelCount = levelIndex + 1;
               if (reachedLevelCount > levelIds.length) {
                  reachedLevelCount = levelIds.length;
               }
            }

            // Running past the last level pins levelIndex to the last level, then goes to state 24
            // when InputHandler is enabled, or to the menu otherwise.
            if (levelIndex >= levelIds.length) {
               levelIndex = levelIds.length - 1;
               saveFinalProgress();
               if (difficulty == 1 && !hardUnlocked) {
                  hardUnlocked = true;
               }

               if (InputHandler.isEnabled()) {
                  requestState(24);
               } else {
                  loadMode = 2;
                  nextScreen = 6;
                  requestState(4);
               }
            } else {
               if (isPressed(KEY_SOFT_RIGHT)) {
                  playSfx(SND_MENU_CANCEL);
                  loadMode = 2;
                  nextScreen = 6;
                  requestState(4);
               }

               // The 32768 key moves on through state 4 to screen 17 with loadMode 1.
               if (isPressed(32768)) {
                  playSfx(SND_MENU_CONFIRM);
                  nextScreen = SCREEN_GAME;
                  loadMode = 1;
                  requestState(4);
               }
            }
         }
      }

      // Runs only when a redraw is flagged. dirty rebuilds the offscreen image once, and later
      // frames just flush it.
      if (step == 2 && (needsRedraw || MathUtil.repaintAll)) {
         if (dirty) {
            beginOffscreenDraw();
            sprites[5].selectPalette(0);
            MathUtil.fillGradient(0, 0, 400, 240, 2772087, 6454678, 32);
            sprites[5].selectPalette(0);
            sprites[5].drawString(MathUtil.graphics, screenText, 33, 40, 36);
            String header = getLabel(311);
            String wrapped = sprites[5].wrapText(header, 340);
            if (levelIndex >= levelIds.length - 1 && difficulty == 1 && firstCompletion) {
               sprites[5].drawString(MathUtil.graphics, wrapped, 200, 55, 3);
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

               sprites[5].drawString(MathUtil.graphics, getLabel(labelId), 33, 75 + nextLevel * 22, 0);
               if (nextLevel == 0) {
                  sprites[5].drawString(MathUtil.graphics, formatTime(levelStats[nextLevel] / 1000), 333, 75 + nextLevel * 22, 24);
               } else {
                  sprites[5].drawString(MathUtil.graphics, new StringBuffer().append(levelStats[nextLevel]).append("").toString(), 333, 75 + nextLevel * 22, 24);
               }
            }

            if (canAdvance) {
               canAdvance = false;
               ratingAnim.setPosition(200, 187);
               canAdvance = true;
               ratingAnim.update(MathUtil.frameTime);
               ratingAnim.draw();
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

         ratingAnim = null;
         if (sprites[13] != null) {
            sprites[13] = null;
         }

         releaseOffscreenBuffer();
      }

   }

   /**
    * Every byte starts as -1, so record slots that are never written stay filled with -1.
    */
   private static void allocCheckpointBuffer() {
      if (checkpointData != null) {
         checkpointData = null;
      }

      checkpointData = new byte[4686];

      for(int i = 0; i < checkpointData.length; ++i) {
         checkpointData[i] = -1;
      }

   }

   /**
    * Writes the header at fixed offsets: camera at 0 and 2, record count at 4, player spawn id at
    * 6, position at 8 and 10, animation and state at 12 and 14, flags at 16, then frame, extra
    * state, six stats and held item up to 36. Values are cut to 16 bits.
    */
   public static void saveCheckpoint() {
      if (checkpointData == null || checkpointData.length != 4686) {
         allocCheckpointBuffer();
      } else {
         for(int i = 0; i < checkpointData.length; ++i) {
            checkpointData[i] = -1;
         }
      }

      new StringBuffer().append("Save Level Info:").append(actorCount);
      // header: camera, entity count and player state; entity records of 16 bytes start at offset 46
      MathUtil.writeShort(checkpointData, 0, (short)cameraX);
      MathUtil.writeShort(checkpointData, 2, (short)cameraY);
      MathUtil.writeShort(checkpointData, 4, (short)actorCount);
      MathUtil.writeShort(checkpointData, 6, (short)player.uid);
      MathUtil.writeShort(checkpointData, 8, (short)(player.x >> 8));
      MathUtil.writeShort(checkpointData, 10, (short)(player.y >> 8));
      if (player.anim.sprite != null) {
         MathUtil.writeShort(checkpointData, 14, (short)player.state);
         MathUtil.writeShort(checkpointData, 12, (short)player.anim.id);
      } else {
         // With no animation sprite, state 1 and animation 0 are stored instead.
         MathUtil.writeShort(checkpointData, 14, (short)1);
         MathUtil.writeShort(checkpointData, 12, (short)0);
      }

      MathUtil.writeInt(checkpointData, 16, player.flags);
      MathUtil.writeShort(checkpointData, 20, (short)player.getFrameIndex());
      MathUtil.writeShort(checkpointData, 22, (short)player.weaponIndex);
      MathUtil.writeShort(checkpointData, 24, (short)player.stats[9]);
      MathUtil.writeShort(checkpointData, 26, (short)player.stats[10]);
      MathUtil.writeShort(checkpointData, 28, (short)player.stats[11]);
      MathUtil.writeShort(checkpointData, 30, (short)player.stats[16]);
      MathUtil.writeShort(checkpointData, 32, (short)player.stats[17]);
      MathUtil.writeShort(checkpointData, 34, (short)player.stats[18]);
      MathUtil.writeShort(checkpointData, 36, (short)player.secondaryWeapon);
      // playerIndex starts at actorCount, so no record is shifted until a type 0 entity has been
      // seen.
      int playerIndex = actorCount;

      for(int entity = 0; entity < actorCount; ++entity) {
         int offset = 46 + entity * 16;
         // Once a type 0 entity is met, each later entity is written one record earlier. Its
         // successor takes the slot that entity would have filled.
         if (entity > playerIndex) {
            offset -= 16;
         }

         if (actors[entity] != null && actors[entity].type == 0) {
            playerIndex = entity;
         }

         // Entities that are null, have no spawn id (-1), have flag bit 32768 set, or are type 0
         // are skipped; their slots keep the -1 fill.
         if (actors[entity] != null && actors[entity].uid != -1 && (actors[entity].flags & 32768) == 0 && actors[entity].type != 0) {
            MathUtil.writeShort(checkpointData, offset + 0, (short)actors[entity].uid);
            // This resets state 10 to 0 on the live actor itself, not only in the stored record.
            if (actors[entity].type == 1 && actors[entity].state == 10) {
               actors[entity].state = 0;
            }

            // positions are stored in 24.8 fixed point
            int pixelX = actors[entity].x >> 8;
            int pixelY = actors[entity].y >> 8;
            MathUtil.writeShort(checkpointData, offset + 2, (short)pixelX);
            MathUtil.writeShort(checkpointData, offset + 4, (short)pixelY);
            MathUtil.writeShort(checkpointData, offset + 6, (short)actors[entity].getAnimId());
            MathUtil.writeShort(checkpointData, offset + 8, (short)actors[entity].state);
            MathUtil.writeInt(checkpointData, offset + 10, actors[entity].flags);
            MathUtil.writeShort(checkpointData, offset + 14, (short)actors[entity].getFrameIndex());
         }
      }

   }

   /**
    * True only for a buffer of the exact snapshot size whose stored record count is above zero.
    */
   private static boolean hasCheckpoint() {
      if (checkpointData != null && checkpointData.length == 4686) {
         if (MathUtil.readShort(checkpointData, 4) <= 0) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Does nothing unless there is a checkpoint and packedData. Otherwise it restores the camera and
    * walks every packed record, building the player and each entity whose record[1] matches a
    * saved spawn id. It then sorts units and sets camera mode 0.
    */
   private static void loadCheckpoint() {
      if (!hasCheckpoint()) {
      } else if (packedData == null) {
      } else {
         cameraX = MathUtil.readShort(checkpointData, 0);
         cameraY = MathUtil.readShort(checkpointData, 2);
         short count = MathUtil.readShort(checkpointData, 4);
         int pos = 0;

         while(true) {
            if (pos < packedData.length) {
               // each packed record is a length byte followed by little-endian shorts
               int len = packedData[pos++] & 255;
               short[] record = new short[len];

               for(int i = 0; i < len; ++i) {
                  record[i] = (short)(packedData[pos] & 255 | (packedData[pos + 1] & 255) << 8);
                  pos += 2;
               }

               short spawnId;
               // The record whose id matches the saved player spawn id (offset 6) becomes the
               // player. Its stats, position, state, flags and animation come from the header, its
               // bounds come from mapInfo.
               if ((spawnId = record[1]) == MathUtil.readShort(checkpointData, 6)) {
                  Actor loaded;
                  player = (Hud)(loaded = Actor.create(record[0], record));
                  Hud.moveBounds[0] = 0;
                  Hud.moveBounds[1] = 0;
                  Hud.moveBounds[2] = mapInfo[2];
                  Hud.moveBounds[3] = mapInfo[3];
                  player.stats[9] = MathUtil.readShort(checkpointData, 24);
                  player.stats[10] = MathUtil.readShort(checkpointData, 26);
                  player.stats[11] = MathUtil.readShort(checkpointData, 28);
                  player.weaponIndex = MathUtil.readShort(checkpointData, 22);
                  player.stats[16] = MathUtil.readShort(checkpointData, 30);
                  player.stats[17] = MathUtil.readShort(checkpointData, 32);
                  player.stats[18] = MathUtil.readShort(checkpointData, 34);
                  player.secondaryWeapon = MathUtil.readShort(checkpointData, 36);
                  // Positions were stored as whole units, so shifting back by 8 restores them with
                  // a zero fraction.
                  loaded.x = MathUtil.readShort(checkpointData, 8) << 8;
                  loaded.y = MathUtil.readShort(checkpointData, 10) << 8;
                  loaded.state = MathUtil.readShort(checkpointData, 14);
                  loaded.flags = MathUtil.readInt(checkpointData, 16);
                  short frameIndex = MathUtil.readShort(checkpointData, 20);
                  short animId = MathUtil.readShort(checkpointData, 12);
                  // Animation is restored only for types 0 to 99 that are not fixed types.
                  if (loaded.type >= 0 && loaded.type < 100 && !Actor.isSpecialType(loaded.type)) {
                     loaded.playAnimation(animId, frameIndex);
                  }
               }

               // Linear search of the saved records; the first one with this spawn id builds the
               // actor, and a packed record with no match creates nothing.
               for(int slot = 0; slot < count; ++slot) {
                  int offset = 46 + slot * 16;
                  if (spawnId == MathUtil.readShort(checkpointData, offset + 0)) {
                     Actor loaded;
                     // A type 0 actor is created but gets no saved state.
                     if ((loaded = Actor.create(record[0], record)).type == 0) {
                        break;
                     }

                     // A type 8 actor with stats[0] of 0 becomes the ally. Any other
                     // type 8 with stats[9] set gets a fresh Order sequence instead of its saved
                     // position and state.
                     if (loaded.type == 8) {
                        if (loaded.stats[0] == 0) {
                           ally = (AiController)loaded;
                           ally.flags |= 4;
                        } else if (loaded.stats[9] != -1) {
                           loaded.sequence = null;
                           loaded.sequence = new Order();
                           int orderId = Order.findOrderId(loaded.stats[9]);
                           loaded.sequence.setOrderId(orderId);
                           loaded.sequence.start();
                           break;
                        }
                     }

                     loaded.x = MathUtil.readShort(checkpointData, offset + 2) << 8;
                     loaded.y = MathUtil.readShort(checkpointData, offset + 4) << 8;
                     loaded.state = MathUtil.readShort(checkpointData, offset + 8);
                     loaded.flags = MathUtil.readInt(checkpointData, offset + 10);
                     // A restored controller in state 4 is put back to state 0.
                     if (loaded.type == 8 && loaded.stats[0] == 0) {
                        ally = (AiController)loaded;
                        if (ally.state == 4) {
                           ally.state = 0;
                        }
                     }

                     short frameIndex = MathUtil.readShort(checkpointData, offset + 14);
                     short animId = MathUtil.readShort(checkpointData, offset + 6);
                     // Type 30 never gets its saved animation replayed.
                     if (loaded.type != 30 && loaded.type >= 0 && loaded.type < 100 && !Actor.isSpecialType(loaded.type)) {
                        loaded.playAnimation(animId, frameIndex);
                     }
                     break;
                  }
               }

               continue;
            }

            // Runs once packedData is used up, after all actors exist.
            sortActorsById(0);
            setCameraMode(0);
            break;
         }

      }
   }

   public static boolean isDemoMode() {
      return false;
   }

   private static void drawSpeeches(Graphics graphics) {
      for(int k = 0; k < drawCount; ++k) {
         drawList[k].drawSpeech(graphics);
      }

   }

   /**
    * Covers the whole screen in the current colour while bgOffset is positive.
    */
   private static void drawFlash(Graphics graphics) {
      if (bgOffset > 0) {
         MathUtil.fillRect(graphics, 0, 0, 400, 240);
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
    * Shown only when scriptLocked is clear, no dialog is open and the camera mode is not 8. Module
    * 19 is drawn while button 0 is pressed, 18 otherwise; in every other case barWidth is reset to
    * 0.
    */
   private static void drawLockedMessage() {
      if (!scriptLocked && dialog == null && getCameraMode() != 8) {
         if (dialog == null) {
            sprites[4].drawTextBlock(MathUtil.graphics, getLabel(232), sprites[4].getLineBreaks(getLabel(232), 250, 250), 210, 37, 0, 4, 17);
            if (touchController.isButtonPressed(0)) {
               sprites[14].drawModule(MathUtil.graphics, 19, 310, 210, 0);
            } else {
               sprites[14].drawModule(MathUtil.graphics, 18, 310, 210, 0);
            }
         }
      } else {
         barWidth = 0;
      }

   }

   /**
    * backgroundFrame advances when frameCount is a multiple of 3 (frames 0, 3, 6, ...) and wraps to 0
    * at the sequence's frame count. The frame is drawn centred on the full screen, and the
    * previous clip is restored afterwards.
    */
   private static void drawBackground(int index) {
      saveClipRect();
      MathUtil.graphics.setClip(0, 0, 400, 240);
      if (hudSprites[12] != null) {
         if (MathUtil.frameCount % 3 == 0) {
            ++backgroundFrame;
         }

         int frames = hudSprites[12].getFrameCount(index);
         if (backgroundFrame >= frames) {
            backgroundFrame = 0;
         }

         hudSprites[12].drawFrame(MathUtil.graphics, index, backgroundFrame, 200, 120, 0);
      }

      restoreClipRect();
   }

	/*
	 * Holds the game canvas's shared static state and the logic that uses it: sound playback, timed
	 * hint messages, clip saving, sprite slots and their lookups, touch targeting and on-screen
	 * button drawing. Sounds are loaded once into 34 slots and then pass through playTrack.
	 * playTrack sends tracks 0 to 5 to channel 0 as music and alternates higher tracks between
	 * channels 0 and 1. The per-frame HUD path is updateTouchControls, then updateButtons, then updateHud,
	 * and they share flags such as radialActive, inputLocked, closeRequested and adsLoaded. Pointer
	 * events are forwarded to the controller.
	 */

	static boolean hasPending;
	static boolean isMenuOpen;
	/**
	 * A value of -1 means no button animation is queued; updateButtons only draws when this is 0
	 * or greater.
	 */
	public static short hintButton = -1;
	public static int iconPairIndex;
	/**
	 * scriptPage, scriptLastPage and scriptPageWait are the page shown, the last page and the wait
	 * control of the level script's text pages (box 36). A value of -1 in any of them means no pages
	 * are showing.
	 */
	public static int scriptPage = -1;
	public static int camH2;
	public static final int[] mainIds = {299, 102, 69, 45, 75, 78};
	public static final int[] altIds = {103, 104, 75, 67, 80};
	public static final int[] pairIds = {34, 35};
	public static final int[] tripleIds = {54, 55, 56};
	public static boolean cheatActive;
	public static int camW;
	public static int camW2;
	public static int camX2;
	static Animation loadingSprite;
	/**
	 * soundData and soundSizes are filled in parallel by loadSoundData, one entry per track
	 * index from 0 to 33.
	 */
	static byte[][] soundData = new byte[34][];
	static int[] soundSizes = new int[34];
	static final int[] initParams = {0, 0, 0, 100}; // [3] is the sound volume
	static int lastMusicTrack;
	/**
	 * Together with sfxInterval, this rate-limits sound effects: a new effect is ignored until
	 * sfxInterval milliseconds have passed since the last one started.
	 */
	public static long lastStartTime;
	/**
	 * Flips between 0 and 1 on each effect, so two effects can overlap.
	 */
	public static int sfxChannel;
	public static long sfxInterval;
	static boolean initOk;
	static boolean introPlaying;
	static String message;
	static final String[] resourceNames = {};
	public static final int[] slotValues = {0, 0, 0, 0, 0};
	/**
	 * Each row is read as {level index, resource name index, slot}, and column 2 is also matched
	 * against the sprite slots (applyWidgetSlots).
	 */
	public static int[][] spriteSlotTable = {};
	public static boolean inputLocked;
	public static boolean fromMenu;
	public static boolean isPortalActive;
	public static int radialAnim;
	/**
	 * Stored as pairs: entry 2n is the normal icon and 2n+1 the pressed icon for iconPairIndex n.
	 */
	public static final int[] buttonIconPairs = {12, 13};
	public static boolean isSecretFound;
	static final int[] skippedIds = {};
	public static int clipW;
	public static int clipH;

	static boolean isPlayingState() {
		// Only levelIndex values 0, 1, 4 and 5 count as playing.
		if(levelIndex != 0 && levelIndex != 1 &&
				levelIndex != 4 && levelIndex != 5)
			return false;
		return true;
	}

	/** Scaled play, which doubles enemy health, is the hard difficulty (index 2). */
	static boolean isScaled() {
		return difficulty == 2;
	}

	static boolean isPausedState() { 
		if (levelIndex == 3) {
			return true;
		}
		return false;
	}

	private static void loadSoundData() {
		try {
			// The sound system is sized for 34 entries before anything is loaded, and the volume
			// comes from initParams[3].
			loadResource("/0");MathUtil.initSounds(34);MathUtil.setVolume(initParams[3]);
			MathUtil.loadResource("/3");
			for (int index = 0; index < 34; index++) {
				soundData[index] = MathUtil.readBytes(index);
				// opCode is read straight after each readBytes, so it must hold the length for
				// that entry; reordering these lines would pair data with the wrong size.
				soundSizes[index] = opCode;
			}
			for (int index = 0; index < 34; index++) { MathUtil.loadSound(soundData[index], soundSizes[index], index, false);}
			initOk = true;
		} catch (Exception e) { initOk = false; }
	}
	private static void stopIfMuted() {
		if (!musicEnabled && !soundEnabled) {MathUtil.stopChannel(0);MathUtil.stopChannel(1);}
	}
	private static boolean areSoundsReady() {
		if (initOk && MathUtil.getPlayer(0) == null && 
				MathUtil.getPlayer(1) == null ) {
			return true;
		}
		return false;
	}
	private static boolean isTrackPlaying() {
		try { return MathUtil.isPlaying(0);
		} catch (Exception e) { return false;}
	}
	private static void playTrack(int track, int volume) {
		// The intro started by startIntro is stopped by the next play request, even one that is
		// rejected below, such as track -1.
		if(introPlaying){
			introPlaying = false;
			MathUtil.stopChannel(0);
		}
		if (track < 0 || track >= 34) {
			return;
		}
		// Music (0 to 5) needs musicEnabled and tracks 7 and up need soundEnabled; track 6
		// passes both checks. Example: track 3 with musicEnabled false returns here.
		if (track <= 5 && !musicEnabled) {
			return;
		}
		if (track >= 7 && !soundEnabled) {
			return;
		}
		// Track 21 skips the effect rate limit here. Requesting 18 while another track is current
		// sets fireballSoundPending, and the flag is cleared once 18 actually starts.
		if(isSfxTrack(track) && 21 != track) {
			if(track == SND_FIREBALL && !fireballSoundPending && currentTrack != SND_FIREBALL){
				fireballSoundPending = true;
			}
			if(System.currentTimeMillis() - lastStartTime < sfxInterval) {
				return;
			}
		}
		if (isTrackPlaying()) {
			// While fireballSoundPending is set and channel 0 is busy, only tracks 18 and 21 can get
			// through.
			if(fireballSoundPending) {
				if(track != SND_FIREBALL && 21 != track) {
					return;
				}
			}
			// Repeating the current music track is ignored, and repeating the current effect is
			// still rate-limited.
			if(currentTrack == track) {
				if(!isSfxTrack(track))
					return;
				else if(System.currentTimeMillis() - lastStartTime < sfxInterval) 
					return;
			}else {
				if(track >= 0)
					if(currentTrack >= 0)
						if(trackPriorities[track] > trackPriorities[currentTrack])
							if(isSfxTrack(track))
								return; 
			}
		}
		try { 
			if(fireballSoundPending && track == SND_FIREBALL){
				fireballSoundPending = false;
			}
			if(!isSfxTrack(track)) {
				System.out.println("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY");
				MathUtil.play(0, track, volume, 100, 0);
			}else {
				// sound effects alternate between two channels
				sfxChannel = (sfxChannel + 1) % 2;
				MathUtil.play(sfxChannel, track, volume, 100, 0);
			}

			if(21 == track){
				System.out.println("EEEEEEEEEEPPPPPPPPSSSSSSSSSSSSSSS");
			}
			if(isSfxTrack(track))
				lastStartTime = System.currentTimeMillis();
			currentTrack = track;
			// Only music tracks are remembered, so getLastMusicTrack can return to them after
			// effects.
			if(currentTrack <= 5) {
				lastMusicTrack = currentTrack;
			}
		} catch (Exception ex) { new StringBuffer().append("exception when player start, index = ").append(track);}
	}
	private static void stopTrack() {
		// Setting currentTrack to -1 makes the next playTrack call see no current track.
		MathUtil.stopChannel(0); currentTrack = -1;
	}
	public static void stopAll() {
		stopTrack();
		MathUtil.stopChannel(1);
	}
	private static void stopMusic() {
		stopTrack();
	}
	private static void resetSound() {
		stopTrack();
	}
	public static void playSfx(int track) {
		playTrack(track, 1);
	}
	
	private static void playTrackWithVolume(int track, int volume) {
		 playTrack(track, volume);
	}
	private static int getLastMusicTrack() {
		// Both -1 (never set) and 0 fall back to track 2.
		if (lastMusicTrack == -1 || lastMusicTrack == 0) {
			lastMusicTrack = 2;
		}
		return lastMusicTrack;
	}
	private static boolean isSfxTrack(int track) {
		if (track > 5) {
			return true;
		}
		return false;// bgm
	}
	private static void stopMusicLater() {
		stopMusic();
	}
	private static void startIntro() {
		if (musicEnabled || soundEnabled) {
			try { 
				introPlaying = true;
				MathUtil.play(0, 18, 1, 1, 0);
			} catch (Exception e) { }
		}
	}
	
	private static void handleMenuChoice(int choice){
		switch(choice){ 
			case 0:
		    case 1:
		    case 3:
		    	// Choice 0 with attributes[16] equal to 2 sends track -1, which playTrack rejects
		    	// after any intro has been stopped, so no click is heard.
		    	if(choice == 0 && player.stats[16] == 2){
					playSfx(-1);
		    	} else {playSfx(30);}
    		break;
		case 2:break;
		}
	}
	public static void showHint(int hintIndex) {
		if (hintIndex < 0) {
			clearMessage();
		} else {
			// With steps of 3, the message stays for 37 paintMessage calls: 110 falls to 2 after
			// 36 calls and to -1 on the 37th, which clears it.
			hintTimer = 110;
			message = getLabel(hintIndex);
		}
	}

	private static void paintMessage(Graphics graphics) {
		// The clip is set even when there is no message, so later drawing inherits it.
		setClip(0, 35, 400, 240);
		if (message == null) {
			return;
		}
		if (hintTimer >= 0) {
			hintTimer -= 3;
		}
		if (hintTimer <= 0) {
			clearMessage();
		}
		sprites[4].setPalette(0);
		sprites[4].drawString(graphics, message, 16, 173, 20);
	}
	private static void clearMessage(){message = null;}

	/**
	 * The red hit flash is drawn only while no fade is running, as the HUD panels are.
	 */
	private static boolean canDrawOverlay() {
		return fadeMode == 0;
	}

	/**
	 * Asks for one frame of the red full-screen flash that renderFrame draws after the layers.
	 */
	static void flash() {
		flashPending = true;
	}

	/**
	 * Shakes the view for the given number of frames (updateCamera moves it meanwhile).
	 */
	static void shakeScreen(int frames) {
		shakeTimer = frames;
	}

	/**
	 * Turns the text key of a dialogue script line (a line of messages) into the text id that
	 * getLabel reads; the key is the id written in decimal.
	 */
	static int resolveKey(String key) {
		return Integer.parseInt(key.trim());
	}

	private static void drawHitFlash(int frameColor) {
		if (!canDrawOverlay()) {
			return;
		}
		// A color of 0 is treated as "use the default", so callers cannot ask for color 0 itself.
		if (frameColor == 0) {
			frameColor = 0x44ff0000;
		}
		setColor(frameColor);
		fillRect(graphics, 0, 0, 400, 240); 
	}
	
	
	private static void clearLevelStats() {
		for (int i = 0; i < levelStats.length; i++)
			levelStats[i] = 0;
	}

	private static String formatTime(int time) {
		if (levelStats == null)
			return null;
		int minutesShown;
		String result = "";
		// The input is in seconds; hours are computed but not shown. Example: 125 gives hour 0,
		// minute 2, second 5, so the result is "2:05".
		int hour = time / 60;            
		hour = hour / 60;                 
		int minute = (time-hour*3600) / 60;
		int second = time%60;                 
		result = result + second;
		if(second < 10)
			result = "0" + result;                 
		minutesShown = minute;    
		result = minutesShown+ ":" + result; 
		return result;
	}
	private static int indexOfName(String name) { 
		if(name == "")
			return -1;
		// Linear search that returns the first equal name, or -1 if none matches.
		for(int j = 0; j < resourceNames.length; j++){
			if(resourceNames[j].equals(name)){
				return j;
			}
		}
		return -1;
	}
	private static void initSpriteSlots() {
		Sprite.initSlots(5);
		for (int i = 0; i < 5; i++)
			Sprite.setSlotValue(i, slotValues[i]);
	}
	
	private static void refreshSpriteSlots() {
		// For each of the 5 slots, widget modules are applied before the slot is reset and its
		// value set again.
		for (int i = 0; i < 5; i++) {
			applyWidgetSlots(i);
			Sprite.resetSlot(i);
			Sprite.setSlotValue(i, slotValues[i]);
		}
	}
	private static void applyWidgetSlots(int slot) {
		for(int i = 0; i < spriteSlotTable.length; i++) {
			// Every row whose slot column matches reapplies the same entries, so repeated matches
			// are harmless.
			if(slot == spriteSlotTable[i][2]) {
				for(int j = 0; j < Sprite.slotEntries[slot].length; j++) {
					Sprite sprite = Sprite.slotSprites[slot][j];
					short entry = Sprite.slotEntries[slot][j];
					// upper bits select the module, lower 10 bits its value
					if(sprite != null && entry != -1)
						sprite.setModule(entry >> 10, entry & 0x03ff);
				}
			}
		}
	}
	private static boolean hasSpriteSlot (int levelIndex, String slotName) {
		if(slotName == "")
			return false; 
		for(int i = 0; i < spriteSlotTable.length; i++) {
			// A match needs both the level and the resource name index; a name missing from
			// resourceNames gives -1 and matches only rows that store -1.
			if(spriteSlotTable[i][0] == levelIndex) {
				if(spriteSlotTable[i][1] == indexOfName(slotName)){
					return true;
				}
			}
		}
		return false;
	}
	private static int findSpriteSlot(int levelIndex, String slotName) {
		for(int i = 0; i < spriteSlotTable.length; i++) {
			if(spriteSlotTable[i][0] == levelIndex) {
				if(spriteSlotTable[i][1] == indexOfName(slotName)){
					return spriteSlotTable[i][2];
				}
			}
		}
		return -1;
	}
	public final void pointerPressed(int x, int y) {
		touchController.onTouchDown(x, y);
	}
	public final void pointerReleased(int x, int y) {
		touchController.onTouchUp(x, y);
	}
	public final void pointerDragged(int x, int y) {
		touchController.onTouchDrag(x, y);
	}
	
	private static void updateButtons() {
		// Closing is requested when the player is in state 11, when scriptLocked is set and
		// there is no dialog or it waits for a key, outside camera mode 8, or when levelScript
		// waits for a key.
		if( player.state == 11 ||
		scriptLocked && (dialog == null || dialog != null && dialog.waitsForKey()) && 
			getCameraMode() != 8 || null != levelScript && levelScript.waitsForKey()) {		
			GameController.radialActive = false;
			closeRequested = true;
		}
		if(currentState == SCREEN_GAME && !scriptLocked && (dialog == null) && fadeLevel <= 0 || fadeLevel <= 0 && player.state == 38 && !scriptLocked && (dialog == null || dialog != null && !dialog.waitsForKey())) {
			GameController.radialActive = true;
		}	
		if(hintButton > -1) {
			if(message != null )
				return;
			if(buttons != null){
				buttons.setLayer(frameTime);
				// Cases 0 to 2 share a position; case 4 also clears adsLoaded and bonusUnlocked.
				switch(hintButton){
				case 0: buttons.setAnimation(18, -1); buttons.setPosition(358, 198); break; 
				case 1: buttons.setAnimation(19, -1); buttons.setPosition(358, 198); break;
				case 2: buttons.setAnimation(20, -1); buttons.setPosition(358, 198); break;
				case 3: buttons.setAnimation(21, -1); buttons.setPosition(310, 210); break;
				case 4: buttons.setAnimation(17, -1); buttons.setPosition(77, 170); adsLoaded = false; bonusUnlocked = false; break;
				case 5: buttons.setAnimation(22, -1); buttons.setPosition(331, 140); break;
				}
				buttons.render();
			} 
		}
		if(GameController.radialActive && adsLoaded && !scriptLocked && dialog == null) {
			adsLoaded = false;
		}

		if(GameController.radialActive || (getCameraMode() == 7 && levelScript == null && dialog == null)) {
			inputLocked = true;
		}
		if( GameController.radialActive || adsLoaded) {
			if(adsLoaded) {
				if(message != null)
					return;
				int frames = sprites[14].getFrameCount(17);
				int period = 10;
				// animIndex moves forward once every 10 values of screenFrames and wraps at the
				// frame count of animation 17.
				if(screenFrames % period == 0)
					animIndex++;
				if(animIndex >= frames)
					animIndex = 0;
				sprites[14].drawAnimFrame(graphics, 17, animIndex, 77, 170, 0);
			}
			
			if(message != null)
				return;
			if(buttons != null){
				buttons.setLayer(frameTime);
			}		
			// With no pending animation, the digit frame for the current key is drawn instead.
			if(radialAnim == -1) {
				sprites[14].drawFrame(graphics, GameController.sectorFrame(), 77, 170, 0);
			}else {
				if(touchController.computeSector() != -9999 ) {
					if(buttons.isFinished() || buttons.id != radialAnim)
						buttons.setAnimation(radialAnim, 1);
					
					buttons.setPosition(77, 170);
					buttons.render();
				}else {
					sprites[14].drawFrame(graphics, 1, 77, 170, 0);
				}
			}
			
		}
		 

	}
	
	private static void updateHud() {
		// Hud.actionIconShown tells GameController to place the touch button (row 5, key 5) under the
		// icon at 358,198; it is raised wherever that icon is drawn below.
		Hud.actionIconShown = false;
		// Runs only after updateButtons or updateTouchControls has set inputLocked.
		if(!inputLocked) {
			return;
		}
		// Attack button: it appears when a live team-1 target is within 40 units and the radial
		// mode is active.
		if( player.aimTarget != null && distanceBetween(player.aimTarget, player) <= 40 && GameController.radialActive && player.state != 72 && player.aimTarget.type == 1 && player.aimTarget.stats[9] > 0) {
			Hud.actionIconShown = true;
			if(touchController.isButtonPressed(5)) {
				sprites[14].drawFrame(graphics, 17, 358, 198, 0);
			}else {
				sprites[14].drawFrame(graphics, 16, 358, 198, 0);
			}
		}else if(!scriptLocked && (dialog == null || dialog != null && !dialog.waitsForKey()) && player.ready && getCameraMode() == 7 && player.ultimateState == -1 && player != null && player.controlEnabled) {
			if( getCameraMode() == 8 || GameController.radialActive) {
			}else {
				if(touchController.isButtonPressed(5)) {
					sprites[14].drawFrame(graphics, 19, 310, 210, 0);
				}else {
					sprites[14].drawFrame(graphics, 18, 310, 210, 0);
				}
			}
			if(!isSoundOn) {
				Hud.actionIconShown = true;
				if(touchController.isButtonPressed(5)) {
					sprites[14].drawFrame(graphics, 11, 358, 198, 0);
				}else {
					sprites[14].drawFrame(graphics, 10, 358, 198, 0);
				}
			}
		}else {
			if(player.state != 72) {
				if(isSoundOn || isSecretFound || fromMenu || isPortalActive) {
					Hud.actionIconShown = true;
					if(player.state != 72) {
						if(touchController.isButtonPressed(5)) {
							// iconPairIndex picks a pair from buttonIconPairs; example: 2 uses
							// entries 4 (normal) and 5 (pressed).
							sprites[14].drawFrame(graphics, buttonIconPairs[(iconPairIndex<<1) + 1], 358, 198, 0);
						}else {
							sprites[14].drawFrame(graphics, buttonIconPairs[(iconPairIndex<<1)], 358, 198, 0);
						}
					}
				}else {
					if(fadeLevel <= 0 && (GameController.radialActive || getCameraMode() == 7) && (player.weaponIndex != -1 && player.stats[9] > 0 || player.state == 38 || player.ready)) {
						Hud.actionIconShown = true;
						if(touchController.isButtonPressed(5)) {
							sprites[14].drawFrame(graphics, 11, 358, 198, 0);
						}else {
							sprites[14].drawFrame(graphics, 10, 358, 198, 0);
						}
					}
				}
				 
			}
		}
		if(flashing) {
			touchController.setButton(11, 306, 115, 50, 50, 0);
			// Bit 512 of the clock switches the icon every 512 ms, which makes it blink.
			if((System.currentTimeMillis() & 512) != 0) {
				sprites[14].drawFrame(graphics, 15, 331, 140, 0);
			}else {
				sprites[14].drawFrame(graphics, 14, 331, 140, 0);
			}
		}else if(player.stats[11] > 0 && player.aimTarget != null && player.isInRange(player.aimTarget) && (
				player.state == 1 || 
				player.state == 4)) {
			touchController.setButton(11, 306, 115, 50, 50, 0);
			if(touchController.isButtonPressed(11)) {
				sprites[14].drawFrame(graphics, 13, 331, 140, 0);
			}else {
				sprites[14].drawFrame(graphics, 12, 331, 140, 0);
			}
		}else if(player.stats[11] <= 0 || player.aimTarget == null || !player.isInRange(player.aimTarget) || !flashing) {
			// Button area 11 is removed whenever it is not being drawn, so touches there do
			// nothing.
			touchController.deactivateButton(11);
		}
	}
	
	private void updateTouchControls() {
		if(currentState == 20)
			return;
		 
		// A dialog waiting for a key resets the radial and input flags before updateButtons and
		// updateHud read them in the same frame.
		if(null != levelScript && levelScript.waitsForKey() && (dialog != null && dialog.waitsForKey())
				|| dialog != null && dialog.waitsForKey()) { 
			GameController.radialActive = false;
			inputLocked = false;
			closeRequested = true;
		}
		
		updateButtons();
		 
		updateHud();
		
		if(touchController.showLeftKey){
			if(touchController.isButtonPressed(12)) {
				if(GameController.isAvailable()) {
					sprites[14].drawFrame(graphics, 21, 0, 40, 0);
				}else {
					if(touchController.isTouchDown() || touchController.isTouchDragged()) {
						sprites[14].drawFrame(graphics, 21, 0, 40, 0);
					}else {
						sprites[14].drawFrame(graphics, 20, 0, 40, 0);
					}
				}
				
			}else {
				sprites[14].drawFrame(graphics, 20, 0, 40, 0);
			}
		}
	}
	private static boolean pointInRect(final int[] rect, int pointX, int pointY) {
		// Edges count as inside; rect is read as {x, y, width, height}.
		if(pointX >= rect[0] && pointX <= rect[0] + rect[2] && pointY >= rect[1] && pointY <= rect[1] + rect[3])
			return true;
		return false;
	}
	public final void onTouchAt(int x, int y) {
        try {
        	if (Hud.nearbyCount > 0) 
			{
        		final int fixedShift = 8;
	        	for(int i = 0; i < Hud.nearbyCount; i++){
	        		int targetRect[] = new int[4];
	        		targetRect[0] = toScreenX(player.nearby[i].rangeBox[0]);
	        		targetRect[1] = toScreenY(player.nearby[i].rangeBox[1]);
	        		// Subtraction binds before the shift, so the bounds difference is shifted
	        		// right by 8. Example: a difference of 5120 gives a 20-pixel box.
	        		targetRect[2] = player.nearby[i].rangeBox[2] - player.nearby[i].rangeBox[0] >> fixedShift;
	        		targetRect[3] = player.nearby[i].rangeBox[3] - player.nearby[i].rangeBox[1] >> fixedShift;
					if (pointInRect(targetRect, x, y)) {
						new StringBuffer().append("========= target touch index :").append(i);
						// The first unit hit wins; a touch that hits no unit keeps the current
						// target.
						player.aimTarget =  player.nearby[i];
						return;
					}
		        }
			}
        } catch (Exception ex) { };
    }
	
	private static boolean isSkippedId(int actorType) {
		for(int i = 0; i < skippedIds.length; i++) {
			if(actorType == skippedIds[i]) {
				return true;
			}
		}
		return false;
	}
	
	public static void saveClipRect() {
		// The clip x is kept in clipX, and restoreClipRect reads it back from there; call
		// saveClipRect first.
		clipX = getClipX();
		clipY = getClipY();
		clipW = getClipWidth();
		clipH = getClipHeight();
	}
	public static void restoreClipRect() {
		MathUtil.setGraphicsClip(graphics, clipX, clipY, clipW, clipH);
	}
}
