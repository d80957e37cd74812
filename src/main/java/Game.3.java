/*
 * Runs the front-end menu screens: promo, loading prompt, main menu, options, paged version text,
 * level list, difficulty and sound toggles. Every screen is one handler called with a phase: 0
 * sets the screen up, 1 reads keys once per tick, 2 paints, 3 and 4 do cleanup and reset the
 * dialog cursor. A handler leaves by setting nextState and nextScreen, or by calling requestState,
 * and then processPendingAction(true) acts on the request at the end of its input phase. Painting
 * redraws the static part into an offscreen buffer only while dirty is set, then flushes it every
 * frame and draws the highlights on top. The handlers share the static cursor, item list, sprite
 * sheets and paged text fields.
 */
import javax.microedition.lcdui.Image;

/**
 * All state is held in statics, so a value one handler leaves behind, such as cursorIndex,
 * versionText or combo2, is what the next handler reads.
 */
public final class Game extends MathUtil
{
	public static Actor				mainActor;
	public static Actor				focusActor;
	public static int				levelID;
	public static int				focusIndex2;
	public static int				itemLevel;
	public static int				menuMode;
	/**
	 * Screen id to enter next. It is usually set together with nextState 4, or read through
	 * requestState(4).
	 */
	public static int				nextScreen;
	public static int				keyCode;
	/**
	 * Holds the list cursor a screen had when it was left: slot 0 for the main menu and slot 2 for
	 * options. Starting a new run clears slot 1, and opening options from the main menu clears
	 * slot 2.
	 */
	public static int[]				cellOffsets		= new int[9];
	/**
	 * Item ids of the list that is showing. Callers mask each entry with 0x0fffffff before
	 * comparing it, so only the low 28 bits are the id.
	 */
	public static int[]				collectedItems	= new int[20];
	public static int				cursorIndex;
	public static int				keys;
	public static int				flags;
	public static int				nextState;
	public static int				optionType;
	public static int				combo2;
	/**
	 * Main-menu ids. The array length also places the extra hotspot cursor values: length gives
	 * 80, length+1 gives 76 and length+2 gives 297.
	 */
	public static final int[]		hudOffsetsA		= { 299, 102, 69, 45, 75, 78 };
	/**
	 * Sound-menu choices. Id 34 turns the selected option on and 35 turns it off.
	 */
	public static final int[]		confirmItems	= { 34, 35 };
	public static final int[]		levelItems		= { 13, 14, 15, 16, 17 };
	public static final int[]		digitKeys		= { 54, 55, 56 };
	public static final int[]		helpItems;
	/**
	 * While true, the menus draw a dialog or message through drawOptionRow or versionText in place
	 * of the item list.
	 */
	public static boolean			dimmed;
	/**
	 * Set once an open dialog has been answered. The next input phase reads tmpStates to know
	 * which dialog it was and cursor to know the answer.
	 */
	public static boolean			exitRequested;
	public static int				animFrame2;
	/**
	 * Id of the open dialog. The options screen treats -1 as a plain message with a blinking
	 * prompt, not a two-choice row.
	 */
	public static int				tmpStates;
	/**
	 * Dialog choice, where 1 confirms. For drawing it becomes 1→0, any other value →1, and -1
	 * stays -1.
	 */
	public static int				cursor;
	public static int				cursorY;
	static boolean					isFirstFrame;
	public static int				fontColor;
	static int						coins;
	static int						gems;
	public static int				bonus;
	static boolean					isMirrored;
	public static int				menuTop;
	public static boolean			hasSaveData;
	boolean							isDirty			= false;
	static boolean					isTutorialShown;
	public static boolean			inSubmenu;
	/**
	 * Zero-based page of versionText now shown. fadeStep holds the last page index, and the arrow
	 * keys wrap between 0 and fadeStep.
	 */
	public static int				fadeLevel3;
	public static int				fadeStep;
	private String					statusText		= null;
	private boolean					focusLost		= false;
	public static int				animFrame;
	public static int				drawFlags;
	public static int				keyCode2;
	public static int				itemFontSize;
	public static int				keyCode3;
	boolean							autoSelect		= true;
	static int						hitCount;
	static int						kills;
	static int						maxPageIndex;
	public static int				selectedLevel;
	public static boolean			inSlotMode;
	public static Image[]			backgroundImages;
	public static SpriteSheet[]		sprites;
	public static String			versionText;
	public static short[]			textWidths;
	public static boolean			needsRedraw;
	public static boolean			dirty;
	public static int				cooldown;
	public static int				bonus2;
	/**
	 * Read as the starting cursor of both the level list and the difficulty list. Confirming a
	 * difficulty stores the chosen index here.
	 */
	public static int				bestScore;
	public static boolean			allSelected;
	public static final int[]		directionMask;
	public static int				cutSceneTimer;
	public static int				comboTimer;
	static int						combo;
	static int						awardExp;
	static int						maxHP;
	static int						iterationValue;
	public static int				currentLevel;
	public static SoundPlayer		soundPlayer;
	public static boolean			musicEnabled;
	public static boolean			soundEnabled;
	public static GameController	achievements;
	public static int				fights;
	public static int				shots;

	/**
	 * Phase 0 sets up PromoScreen and loads its three images from pack "/7": entry 1 is the icon,
	 * 3 the normal button and 2 the pressed button. Any exception while loading is swallowed, so
	 * the screen still runs without the images. When update reports true, control moves to screen
	 * 6.
	 */
	private void runPromoScreen(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			setSelection(-1, -1, false);
			PromoScreen.init(getLabel(36), selectedLevel);
			isMirrored = true;
			writeSaveData(0);
			try
			{
				MathUtil.openPack("/7");
				byte[] iconData;
				Image iconImage = Image.createImage(iconData = MathUtil.readEntry(1), 0, iconData.length);
				byte[] normalData;
				Image normalButton = Image.createImage(normalData = MathUtil.readEntry(3), 0, normalData.length);
				byte[] pressedData;
				Image pressedButton = Image.createImage(pressedData = MathUtil.readEntry(2), 0, pressedData.length);
				MathUtil.closePack();
				PromoScreen.setButtonImage(normalButton, false);
				PromoScreen.setButtonImage(pressedButton, true);
				PromoScreen.setImages(iconImage, iconImage);
			} catch (Exception e)
			{
			}
			resetPlayer();
		}

		if (frameID == 1 && PromoScreen.update(getPressedKeys()))
		{
			nextScreen = 6;
			menuMode = 4;
			// The flag makes the main menu skip starting its music track on its next setup.
			isDirty = true;
			requestState(4);
		}

		if (frameID == 2)
		{
			PromoScreen.paint(MathUtil.graphics);
		}
	}

	/**
	 * Phase 0 refreshes volumes and drops the sprites[12] reference. Phase 1 moves to state 23 on
	 * the confirm mask. Phase 2 draws label 306 wrapped and centered, with a prompt that blinks
	 * under blinkPhase.
	 */
	private static void handleLoadingScreen(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			refreshVolumes();
			if (sprites[12] != null)
			{
				sprites[12] = null;
			}
			needsRedraw = true;
			setSelection(-1, 0, false);
		}

		if (frameID == 1)
		{
			if (isPressed(49184))
				requestState(23);
		}
		if (frameID == 2)
		{
			prepareFrame();
			MathUtil.setColor(-1);
			String loadingStr = getLabel(306);

			sprites[5].setPalette(0);
			sprites[5].drawText(MathUtil.graphics, loadingStr, sprites[4].wrapText(loadingStr, 170, 200), 200,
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
	private void runMainMenu2(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			createOffscreenBuffer();
			dirty = true;
			System.out.println("_______TTTTTTTT____" + keys);
			setItems(0, hudOffsetsA, 5);
			System.out.println("_______SSSSSSSSS____" + keys);
			// Latches true once progress is past the first level and stays true after that.
			hasSaveData = hasSaveData || currentLevel > 1;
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
			setSelectionRow(flags);
			// Centers the rows on the 240-pixel-high screen. With itemFontSize 24 this gives 120 -
			// 12 = 108.
			menuTop = 120 - (itemFontSize >> 1);
			if (levelID == 4 && !isDirty)
				playTrackWithVolume(0, 1);
			// Pack "/7" is read only while no background is cached, so later visits reuse the
			// image.
			if (backgroundImages[0] == null)
			{

				MathUtil.openPack("/7");
				MathUtil.readEntry(0);

				byte[] arr = null;
				arr = MathUtil.readEntry(0);

				backgroundImages[0] = Image.createImage(arr, 0, arr.length);
				MathUtil.closePack();
			}

			isDirty = false;
			isTutorialShown = false;
		}

		if (frameID == 3)
		{
			cellOffsets[0] = cursorIndex;
			if (focusIndex2 == 23)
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

		if (frameID == 4)
			cursor = 0;

		if (frameID == 1)
		{
			if (exitRequested) // answer to an open dialog
			{
				exitRequested = false;
				// Confirming dialog 39 quits at once. The return skips processPendingAction.
				if ((tmpStates == 39) && (cursor == 1)) // exit
				{
					resetPlayer();
					MathUtil.quit();
					return;
				} else if ((tmpStates == 42) && (cursor == 1))
				{

					// Confirming dialog 42 resets progress, writes save slot 3 and opens screen
					// 11, with combo2 6 naming the screen to return to.
					nextState = 4;
					nextScreen = 11;
					combo2 = 6;
					resetState();
					writeSaveData(3);
					cellOffsets[1] = 0;
				}

			} else
			{
				checkCheatCodes();
				if (isPressed(3332))
				{

					playSfx(16);
				}

				navigateItems();
				if (isPressed(49184))
				{
					// Cursor values past the list stand for touch hotspots. With a length of 6,
					// index 5 returns with no sound, 6 becomes 80, 7 becomes 76 and 8 becomes 297.
					int func = collectedItems[cursorIndex];

					if (cursorIndex == hudOffsetsA.length - 1)
					{
						return;
					} else if (cursorIndex == hudOffsetsA.length)
						func = 80;
					else if (cursorIndex == hudOffsetsA.length + 1)
						func = 76;
					else if (cursorIndex == hudOffsetsA.length + 2)
						func = 297;
					playSfx(15);
					// With save data, id 69 first opens confirmation dialog 42, whose answer is
					// handled above. Without save data it starts screen 11 directly.
					if (func == 69)
					{
						isFirstFrame = true;
						if (hasSaveData)
						{
							nextState = 2;
							openPage(42, 0, true);
						} else
						{
							nextState = 4;
							nextScreen = 11;
							combo2 = 6;
							bonus2 = 0;
							cellOffsets[1] = 0;
						}
					} else if ((func == 102))
					{
						nextScreen = 17;
						menuMode = 1;
						requestState(4);
						// Clamps to the last directionMask index. With a length of 4 and
						// maxPageIndex 7, bonus2 becomes 3.
						if (maxPageIndex >= directionMask.length)
							maxPageIndex = directionMask.length - 1;
						bonus2 = maxPageIndex;
					} else if ((func == 75))
					{
						nextState = 4;
						nextScreen = 8;
						combo2 = 6;
						cellOffsets[2] = 0;
					} else if ((func == 76))
					{
						nextState = 4;
						nextScreen = 15;
					} else if ((func == 78))
					{
						nextState = 4;
						nextScreen = 18;
					} else if (func == 80)
					{
						if (focusLost)
						{
							nextState = 4;
							nextScreen = 22;
							combo2 = 6;
						} else
						{
							nextState = 2;
							isFirstFrame = true;
							openPage(39, -1, true); // exit dialog
						}
					} else if (func == 45)
					{
						nextState = 4;
						nextScreen = 7;
					} else if (func == 299)
					{
						isTutorialShown = true;
						nextScreen = 17;
						menuMode = 1;
						requestState(4);
					} else if (func == 297)
					{
						// Opens statusText as a link. It then sets the list cursor and the
						// controller hover to -1, so nothing is left selected.
						if (focusLost)
						{
							if (statusText != null)
							{
								isMirrored = true;
								writeSaveData(0);
								MathUtil.openLink(statusText);
								resetPlayer();
								cursorIndex = -1;
								achievements.hoverIndex = -1;
							}

						} else
						{
							requestState(23);
						}
					}
				}
			}
			// Runs after input every tick, including after a dialog answer, so a queued nextState
			// takes effect.
			processPendingAction(true);
		}
		if (frameID == 2)
		{
			// The static layer is rebuilt only when dirty and no full repaint is pending.
			// Everything after flushOffscreen is drawn again every frame.
			if (dirty && !MathUtil.repaintAll)
			{
				beginOffscreenDraw();
				prepareFrame();
				if (!dimmed)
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
						if (achievements.hoverIndex == hudOffsetsA.length + 2)
						{
							if (GameController.isAvailable())
								sprites[4].setPalette(0);
							else
								if (achievements.isPointerPressed() || achievements.isPointerDragged())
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
				if (sprites[10] != null && !dimmed)
					sprites[10].drawFrame(MathUtil.graphics, 0, 195, sprites[10]
							.getFrameHeight(0) / 2 + 120, 0);

				if (dimmed)
				{
					menuTop = 120 - (itemFontSize >> 1);
					// The row mode is rebuilt only when itemFontSize no longer equals 24 +
					// cursorY.
					if (itemFontSize != 24 + cursorY)
						setRowMode(cursorY);
					// The buffer gets the static dialog row (last argument false) only on the
					// first frame. The highlighted row (true) is drawn over the flush each frame.
					if (isFirstFrame)
						drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, false, versionText);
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

				drawScreen();
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();
			if (dimmed)
			{
				drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, true, versionText);
			} else
				drawItems(395, 57, false);
			{
				int frameWidth = sprites[9].getFrameWidth(sprites[9]
						.getFrameIndex(26, 0));
				// Swaps in pressed frames 26 or 28 while the matching hotspot is hovered, using
				// the same controller or pointer test as the promo label.
				if (achievements.hoverIndex == hudOffsetsA.length)
				{
					if (GameController.isAvailable())
					{
						sprites[9].drawFrameOffset(MathUtil.graphics, 26, 0, 0, 240, 0);
					} else
						if (achievements.isPointerPressed() || achievements.isPointerDragged())
						{
							sprites[9].drawFrameOffset(MathUtil.graphics, 26, 0, 0, 240, 0);

						} else
							sprites[9].drawFrameOffset(MathUtil.graphics, 25, 0, 0, 240, 0);
				} else if (achievements.hoverIndex == hudOffsetsA.length + 1)
				{
					if (GameController.isAvailable())
						sprites[9].drawFrameOffset(MathUtil.graphics, 28, 0, frameWidth + 10, 240, 0);
					else
						if (achievements.isPointerPressed() || achievements.isPointerDragged())
							sprites[9].drawFrameOffset(MathUtil.graphics, 28, 0, frameWidth + 10, 240, 0);
						else
							sprites[9].drawFrameOffset(MathUtil.graphics, 27, 0, frameWidth + 10, 240, 0);

				}
				if (PromoScreen.isEnabled() && !dimmed && achievements.hoverIndex == hudOffsetsA.length + 2)
				{
					if (GameController.isAvailable())
						sprites[4].setPalette(0);
					else
						if (achievements.isPointerPressed() || achievements.isPointerDragged())
							sprites[4].setPalette(0);
						else
							sprites[4].setPalette(3);
					sprites[4].drawString(MathUtil.graphics, getLabel(297), 5, 0, 20);
				}
			}
			if (!dimmed)
				drawBackground();
		}
	}

	/**
	 * Options list. Id 93 opens reset dialog 96. Ids 29 and 30 open screen 10 with optionType 1 or
	 * 3. Ids 9 and 53 open screens 9 and 11 with combo2 8 as the return screen. Back goes to 8
	 * inside the reset submenu and to 6 otherwise.
	 */
	private void runOptionsMenu(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			setItems(2, helpItems, helpItems.length);
			setSelection(2, 0, false);
			needsRedraw = true;
			setSelectionRow(flags);
			dirty = true;
		}

		if (frameID == 3)
		{
			cellOffsets[2] = cursorIndex;
			inSubmenu = false;
		}

		if (frameID == 4)
			cursor = 0;

		if (frameID == 1)
		{
			if (exitRequested) // answer to an open dialog
			{
				exitRequested = false;
				// Confirming dialog 96 wipes progress, clears allSelected, writes slot 3 and
				// leaves label 97 on screen as a dimmed message.
				if ((tmpStates == 96) && (cursor == 1))
				{
					resetState();
					allSelected = false;
					writeSaveData(3);
					showMessage(getLabel(97));
					dimmed = true;
				}

				inSubmenu = false;
			} else
			{
				navigateItems();
				if (isPressed(3332))
					playSfx(16);
				if (isPressed(49184))
				{
					playSfx(15);
					if ((collectedItems[cursorIndex] & 0x0fffffff) == 93)
					{
						nextState = 2;
						isFirstFrame = true;
						openPage(96, 0, true);
						combo2 = 8;
						inSubmenu = true;
					} else if ((collectedItems[cursorIndex] & 0x0fffffff) == 30)
					{
						nextState = 4;
						nextScreen = 10;
						optionType = 3;
					} else if ((collectedItems[cursorIndex] & 0x0fffffff) == 29)
					{
						nextState = 4;
						nextScreen = 10;
						optionType = 1;
					} else if ((collectedItems[cursorIndex] & 0x0fffffff) == 9)
					{
						nextState = 4;
						nextScreen = 9;
						combo2 = 8;
					} else if ((collectedItems[cursorIndex] & 0x0fffffff) == 53)
					{
						nextState = 4;
						nextScreen = 11;
						combo2 = 8;
					}
				} else if (isPressed(65536))
				{
					playSfx(14);
					nextState = 4;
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
		if (frameID == 2)
		{
			// Painting stops early when nothing asked for a redraw.
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				// A plain message (tmpStates -1) is drawn over sprite 2 with palette 1, wrapped to
				// 220 pixels.
				if (dimmed && tmpStates == -1)
				{
					sprites[2].setPalette(1);
					sprites[2].drawFrame(MathUtil.graphics, 0, 0, 0, 0);
				}
				prepareFrame();
				if (dimmed)
				{
					if (tmpStates == -1)
					{
						textWidths = sprites[5].wrapText(versionText, 220, 0);
						sprites[5].setPalette(0);
						sprites[5]
								.drawText(MathUtil.graphics, versionText, textWidths, 200, 127, 0, 999, 17);

					} else
					{
						if (itemFontSize != 24 + cursorY)
							setRowMode(cursorY);
						drawOptionRow(cursorY, cursor == 1 ? 0 : 1, false, versionText);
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

			if (dimmed)
			{
				if (tmpStates == -1)
				{
					if (blinkPhase())
						sprites[4].drawString(MathUtil.graphics, MathUtil.getText(38), 200, 210, 3);
				} else
				{
					drawOptionRow(cursorY, cursor == -1 ? -1 : cursor == 1 ? 0 : 1, true, versionText);
				}
			} else
				drawItems(395, 40, false);
		}
	}

	/**
	 * Builds versionText by formatting label 263 with the MIDlet-Version app property, then pages
	 * through it at seven wrapped lines per page. Back requests state 6.
	 */
	private static void runVersionScreen(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			setSelection(2, -1, false);
			versionText = getLabel(263);
			versionText = MathUtil.format(versionText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textWidths = sprites[4].wrapText(versionText, 395, 0);
			fadeLevel3 = 0;
			// Element 0 of the wrap result is used as the line count. With 15 lines, 15/7 = 2, so
			// pages 0 to 2 show as "1/3" to "3/3".
			fadeStep = 0 + (textWidths[0] / 7);
			needsRedraw = true;
			dirty = true;
		}

		if (frameID == 1)
		{
			if (isPressed(4112))
			{
				dirty = true;
				fadeLevel3--;
				// Paging back from page 0 wraps to the last page, and paging forward past the last
				// wraps to 0.
				if (fadeLevel3 < 0)
					fadeLevel3 = fadeStep;
			} else if (isPressed(8256))
			{
				dirty = true;
				fadeLevel3++;
				if (fadeLevel3 > fadeStep)
					fadeLevel3 = 0;
			} else if (isPressed(65536))
			{
				playSfx(14);
				requestState(6);
			}
			processPendingAction(true);
			needsRedraw = true;
		}
		if (frameID == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				dirty = false;
				beginOffscreenDraw();
				prepareFrame();

				textWidths = sprites[4].wrapText(versionText, 395, 0);
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(76), 200, 15, 3);
				sprites[4].setPalette(0);
				sprites[4].selectedLine = -1;
				// seven text lines per page
				sprites[4].drawText(MathUtil.graphics, versionText, textWidths, 200, 120,
						fadeLevel3 * 7, 7, 3);
				sprites[5].drawString(MathUtil.graphics, "" + (fadeLevel3 + 1) + "/" + (fadeStep + 1), 200, 220, 3);
				sprites[9].drawFrame(MathUtil.graphics, 40, 226, 222, 3);
				sprites[9].drawFrame(MathUtil.graphics, 41, 174, 222, 3);

				endOffscreenDraw();
			}
			flushOffscreen();

			// Draws pressed arrow frames over the static arrows while controller button 6 or 4 is
			// held.
			if (achievements.isButtonDown(6))
				sprites[9].drawFrame(MathUtil.graphics, 35, 226, 222, 3);
			else if (achievements.isButtonDown(4))
				sprites[9].drawFrame(MathUtil.graphics, 36, 174, 222, 3);
		}
		if (frameID == 3)
		{
			// Resets the page so the next visit starts at page 1.
			fadeLevel3 = 0;
		}

	}

	/**
	 * Same paged text as the version screen, but it owns an offscreen buffer and fills a 400x240
	 * background in color 0xA0CDEF. Back goes to screen 13.
	 */
	private static void runAboutScreen2(int frameID) throws Exception
	{
		if (frameID == 0)
		{

			setSelection(2, -1, false);
			versionText = getLabel(263);
			versionText = MathUtil.format(versionText, MathUtil.midlet.getAppProperty("MIDlet-Version"));
			textWidths = sprites[4].wrapText(versionText, 395, 0);
			fadeStep = 0 + (textWidths[0] / 7);
			fadeLevel3 = 0;
			dirty = true;
			createOffscreenBuffer();
			needsRedraw = true;
		}

		if (frameID == 1)
		{
			if (isPressed(4112))
			{
				dirty = true;
				fadeLevel3--;
				if (fadeLevel3 < 0)
					fadeLevel3 = fadeStep;
			} else if (isPressed(8256))
			{
				dirty = true;
				fadeLevel3++;
				if (fadeLevel3 > fadeStep)
					fadeLevel3 = 0;
			} else if (isPressed(65536))
			{
				playSfx(14);
				nextState = 4;
				nextScreen = 13;
			}
			processPendingAction(true);
			needsRedraw = true;
		}
		if (frameID == 2)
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

				textWidths = sprites[4].wrapText(versionText, 380, 0);

				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(76), 200, 15, 3);
				sprites[4].drawText(MathUtil.graphics, versionText, textWidths, 200, 120,
						fadeLevel3 * 7, 7, 3);
				sprites[5].drawString(MathUtil.graphics, "" + (fadeLevel3 + 1) + "/" + (fadeStep + 1), 200, 220, 3);
				sprites[9].drawFrame(MathUtil.graphics, 40, 226, 222, 3);
				sprites[9].drawFrame(MathUtil.graphics, 41, 174, 222, 3);
				dirty = false;
				endOffscreenDraw();
			}
			flushOffscreen();

			if (achievements.isButtonDown(6))
				sprites[9].drawFrame(MathUtil.graphics, 35, 226, 222, 3);
			else if (achievements.isButtonDown(4))
				sprites[9].drawFrame(MathUtil.graphics, 36, 174, 222, 3);
		}
	}

	/**
	 * Level list. The cursor starts at bestScore. In slot mode, back is ignored and confirm goes
	 * to screen 3, ending slot mode. Otherwise both confirm and back return to combo2. Confirm
	 * loads the chosen level and writes save slot 1.
	 */
	private void runLevelMenu(int frameID) throws Exception
	{
		if (frameID == 0)
		{
			setItems(-1, levelItems, 5);
			cursorIndex = -1;
			cursorIndex = bestScore;
			if (inSlotMode)
			{
				createOffscreenBuffer();
				dirty = true;
				setSelection(-1, -1, false);
			} else
			{
				setSelection(2, 0, false);
			}
			needsRedraw = true;
			setSelectionRow(flags);
			dirty = true;
		}

		if (frameID == 1)
		{
			navigateItems();
			if (isPressed(3332))
				playSfx(16);

			if (isPressed(49184))
			{
				selectedLevel = cursorIndex;
				if (inSlotMode)
				{
					inSlotMode = false;
					nextScreen = 3;
				} else
				{
					playSfx(15);
					nextScreen = combo2;
				}
				nextState = 4;
				loadLevelFile(selectedLevel);
				writeSaveData(1);
			} else if (isPressed(65536))
				if (!inSlotMode)
				{
					playSfx(14);
					nextState = 4;
					nextScreen = combo2;
				}

			processPendingAction(true);
		}
		if (frameID == 2)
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
	 * Difficulty list. Id 56 is flagged unless allSelected is set.
	 */
	private void runDifficultyMenu(int stateID) throws Exception
	{
		if (stateID == 0)
		{
			setItems(-1, digitKeys, 5);
			if (!allSelected)
				markUsed(56, false);
			cursorIndex = -1;
			cursorIndex = bestScore;
			setSelection(2, 0, false);
			needsRedraw = true;
			setSelectionRow(flags);

			dirty = true;
		}

		if (stateID == 1)
		{
			// A cursor of -1 falls back to the stored choice before navigation.
			if (cursorIndex == -1)
				cursorIndex = bestScore;
			navigateItems();
			if (isPressed(3332))
				playSfx(16);
			if (isPressed(49184))
			{
				bestScore = cursorIndex;
				playSfx(15);
				nextState = 4;
				// When entered from options (combo2 8), confirm returns there. Otherwise it moves
				// on to screen 17 with combo2 11, and nextState 0 overrides the 4 set just above.
				if (combo2 == 8)
				{
					nextScreen = 8;

				} else
				{
					nextState = 0;
					nextScreen = 17;
					menuMode = 1;
					combo2 = 11;
					requestState(4);
				}
				writeSaveData(1);
			} else if (isPressed(65536))
			{
				playSfx(14);
				nextState = 4;
				nextScreen = combo2;
			}

			processPendingAction(true);
		}

		if (stateID == 2)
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
	private void runSoundMenu(int stateID) throws Exception
	{
		if (stateID == 0)
		{
			setItems(-1, confirmItems, 5);
			cursorIndex = musicEnabled ? 0 : 1;
			setSelection(2, 0, false);
			needsRedraw = true;
			setSelectionRow(flags);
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

		if (stateID == 1)
		{
			if (cursorIndex == -1)
				cursorIndex = musicEnabled ? 0 : 1;
			navigateItems();
			if (isPressed(3332))
				playSfx(16);
			if (isPressed(49184))
			{
				if ((collectedItems[cursorIndex] & 0x0fffffff) == 34)
				{
					switch (optionType)
					{
						case 1:
							musicEnabled = true;
							// Clearing autoSelect skips the confirm sound once after a music
							// change. The flag is set back to true right after.
							autoSelect = false;
							// Enabling music plays track 0, and enabling sound plays track 15,
							// both at volume 1.
							playTrackWithVolume(0, 1);
							break;
						case 3:
							soundEnabled = true;
							playTrackWithVolume(15, 1);
							break;
						default:
							break;
					}
				}
				else
				if ((collectedItems[cursorIndex] & 0x0fffffff) == 35)
				{
					switch (optionType)
					{
						case 1:
							autoSelect = false;
							// Turning music off stops the player before preloadSounds runs.
							resetPlayer();
							musicEnabled = false;
							preloadSounds();
							break;
						case 3:
							soundEnabled = false;
							preloadSounds();
							break;
						default:
							break;
					}
				}
				if (autoSelect)
				{
					playSfx(15);
				} else
				{
					autoSelect = true;
				}
				writeSaveData(1);
				nextState = 4;
				nextScreen = 8;
			} else if (isPressed(65536))
			{
				playSfx(14);
				nextState = 4;
				nextScreen = 8;
			}

			processPendingAction(true);
		}

		if (stateID == 2)
		{
			if (!needsRedraw && !MathUtil.repaintAll)
				return;
			if (dirty)
			{
				beginOffscreenDraw();
				prepareFrame();
				int tmpStr4 = 29;
				// The title is label 29 for music and 30 for sound.
				if (optionType == 3)
					tmpStr4 = 30;
				sprites[5].drawString(MathUtil.graphics, MathUtil.getText(tmpStr4), 200, 15, 3);
				drawItemList(395, 57, true, true);
				endOffscreenDraw();
				dirty = false;
			}
			flushOffscreen();
			new StringBuffer().append("s_menuSelection=").append(cursorIndex);
			drawItems(395, 57, false);
		}
	}

}
