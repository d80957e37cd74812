/*
 * Drives the game's screens and shared session state through static fields that many short
 * routines read and write. Input handlers set nextState or exitRequested, update routines move the
 * camera, player and dialog, and renderFrame paints a 400 by 240 frame in layers under changing
 * clip rectangles. Page text comes from getLabel, which folds accented capitals to plain letters
 * and turns backslash-b pairs into a control character before the text is wrapped and measured.
 * Progress lives in a ten-byte record named MC2, written by writeSaveData and read by
 * readSaveData, which rebuilds a default record when the stored one is absent or has a bad header.
 * onLoad step 0 allocates the sprite table, so it must run before any routine touches sprites.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends MathUtil
{

	/**
	 * Key constants are bit masks. keyToAction compares its input bits against the same values, so
	 * one logical key can cover several input bits.
	 */
	final static int KEY_LEFT = 4112;
	final static int KEY_UP = 1028;
	final static int KEY_RIGHT = 8256;
	final static int KEY_DOWN = 2304;
	final static int KEY_ACTION = 16416;
	final static int KEY_FIRE = 65536;
	final static int KEY_START = 12368;
	final static int KEY_BACK_2 = 49184;

	final static int MENU_SETTINGS = 3;

	final static int STATE_LEVEL_RETRY = 2;
	final static int STATE_LEVEL_END = 3;
	final static int STATE_SPLASH = 9;
	final static int STATE_UNLOCK_ALL = 17;

	final static int SND_MENU_CANCEL = 14;

	final static int SND_MENU_CONFIRM = 15;

	final static int SND_MENU_MOVE = 16;

	final static int SND_FIREBALL = 18;

	/**
	 * player is also cast to Actor, and its x and y are then read in fixed point with 8 fractional
	 * bits.
	 */
	static Hud player;
	public static Actor mainActor;
	public static Dialog dialog;
	public static Actor targetActor;
	public static boolean paused;
	public static int previousState;
	public static int levelTimer;
	public static int currentState;
	public static boolean fadeOut;
	public static int frameCounter;
	public static int menuMode;
	public static int nextScreen;
	public static int inputDelay;
	public static int fadeLevel3;
	public static boolean canStart;
	/**
	 * -1 marks no hover or active entry; restoreState saves and puts back these values around a
	 * draw.
	 */
	public static int hoverIndex2 = -1;
	public static int activeIndex = -1;
	public static boolean isGameOver = false;
	public static int menuSelection;
	public static int menuCount;
	public static int menuScroll;
	public static int menuTop;
	public static int nextState;
	public static int menuTimer;
	public static boolean exitRequested;
	public static int fadeStep;
	public static int fadeTarget;
	public static String currentLabel;
	public static int cursor;
	public static boolean hasPrev;
	public static int cursorY;
	static boolean isFirstFrame;
	public static byte[] dataBytes;
	public static int saveSlot;
	public static boolean drawingMap;
	static boolean isMenuState;
	static int cameraX;
	static boolean exitFrames;
	static int cameraY;
	/**
	 * Each code is a sequence of key masks that checkCheatCodes matches one step per call, with
	 * cheatIndexA and cheatIndexB tracking progress.
	 */
	public static final int[] cheatCodeA;
	public static final int[] cheatCodeB;
	public static int cheatIndexA;
	public static int cheatIndexB;
	public static int[] cellIcons;
	public static boolean introShown;
	static boolean isMirrored;
	public static boolean sessionActive;
	static boolean bonusUnlocked;
	private String statusText = null; // URL of the "more games" page
	private boolean focusLost = false; // Whether the "more games" entry is enabled
	public static boolean isSelected;
	public static int scoreValue;
	public static int bestScore;
	public static int gridRows;
	public static int gridColumns;
	static int pageIndex;
	static int maxPageIndex;
	static int[] levelOrder;
	public static boolean[] lockedLevels;
	public static int optionIndex;
	public static int currentLevel;
	public static String gameTitle;
	public static boolean isRecording;
	public static boolean inSlotMode;
	public static Image[] backgroundImages;
	public static Sprite[] sprites;
	public static Animation widget;
	public static Sprite[] hudSprites;
	public static String versionText;
	public static short[] textWidths;
	public static boolean needsRedraw;
	public static int levelStage;
	public static int levelIndex;
	public static int totalScore;
	public static boolean allSelected;
	/**
	 * readSaveData clamps a stored levelIndex to the last index of this array.
	 */
	public static final int[] levelSizes;
	/**
	 * updateGame clears this to 0 around the free-camera updates and then restores the previous
	 * value.
	 */
	private static int recurseGuard;
	public static int cameraX2;
	public static int cameraY2;
	public static int cameraMode;
	/**
	 * Holds the key bits that keyToAction turns into an action code.
	 */
	static int cooldown3;
	static int keyRepeat;
	static int keyTimer;
	static int lastKey;
	public static boolean cheatEnabled;
	public static boolean cheatSpeedUp;
	static int shakeTimer;
	/**
	 * renderFrame uses 120 * fadeLevel / 16 as the height of each black band while a fade runs.
	 */
	private static int fadeLevel;
	public static int fadeMode;
	public static int cooldown;
	public static Effect popup;
	public static int delayTicks;
	public static int bannerTimer;
	static int bannerY;
	public static boolean backgroundDirty;
	public static boolean optionSfx;
	public static boolean optionVibrate;
	public static boolean optionHints;
	public static int upgradeCursor;
	public static int upgradeCount;
	public static int levelCount;
	public static int slotIndex;
	public static int slotCount;
	static int titleFrame;
	public static boolean isGameStarted;
	static boolean isStoryShown;
	static boolean isMusicPlaying;
	public static int resetCounter;

	/**
	 * Shows a plain message page. fadeStep 0 means no choice is offered and fadeTarget -1 means no
	 * label id. The text is wrapped to width 301 with font 5, and its height is stored in cursorY
	 * for layout.
	 */
	private static void showMessage(String message)
	{
		fadeStep = 0;
		fadeTarget = -1;
		currentLabel = message;
		versionText = sprites[5].wrapText(currentLabel, 301);

		sprites[5].measureText(versionText);

		cursorY = Sprite.getTextHeight();

		needsRedraw = true;
	}

	/**
	 * Shows label page as a two-way choice page (fadeStep 1). link decides whether KEY_FIRE may
	 * cancel it, and subMenu is the choice selected at first.
	 */
	private static void openPage(int page, int subMenu, boolean link)
	{
		fadeStep = 1;

		hasPrev = link;
		fadeTarget = page;

		currentLabel = getLabel(page);

		cursor = subMenu;

		// Page 105 wraps narrower, at 273 instead of 301. Line widths are always computed against
		// 333.
		if (page == 105)
		{
			versionText = sprites[5].wrapText(currentLabel, 273);
		}
		else
		{
			versionText = sprites[5].wrapText(currentLabel, 301);
		}

		sprites[5].measureText(versionText);

		cursorY = Sprite.getTextHeight();

		sprites[5].setAlignment(0);
		textWidths = sprites[5].computeLineWidths(versionText, 333, 0);

		needsRedraw = true;
	}

	private static void handleInput()
	{
		// KEY_START equals KEY_LEFT | KEY_RIGHT (0x1010 | 0x2040 = 0x3050), so either direction
		// moves the choice: left selects 1 and right selects 0.
		if ((fadeStep == 1) && (isPressed(KEY_START)))
		{
			playSfx(SND_MENU_MOVE);

			needsRedraw = true;

			if (isPressed(KEY_LEFT))
			{
				cursor = 1;
			}
			else
			{
				cursor = 0;
			}
		}
		// KEY_BACK_2 is KEY_ACTION plus bit 0x8000. Confirming always targets STATE_LEVEL_END, and
		// the sound is skipped when that is already the current state.
		if (isPressed(KEY_BACK_2))
		{
			if (currentState != STATE_LEVEL_END)
			{
				playSfx(SND_MENU_CONFIRM);
			}
			nextState = STATE_LEVEL_END;
			exitRequested = true;
		}
		// Cancelling only works on choice pages opened with link true. It clears isFirstFrame and
		// also goes to STATE_LEVEL_END.
		if ((fadeStep == 1) && (hasPrev) && (isPressed(KEY_FIRE)))
		{
			playSfx(SND_MENU_CANCEL);
			isFirstFrame = false;
			nextState = STATE_LEVEL_END;
		}
		processPendingAction(true);
	}

	/**
	 * Sets the selection that the page type needs, draws, then restores the saved hover index,
	 * active index and game-over flag, so the draw leaves selection state as it was.
	 */
	private static void restoreState()
	{
		int cursorIndex = hoverIndex2;
		int itemIndex = activeIndex;
		boolean menuAlt = isGameOver;
		if (fadeStep == 1)
		{
			if (hasPrev)
			{
				setSelection(2, 0, menuAlt);
			}
			else
			{
				setSelection(-1, 0, false);
			}
		}
		else
		{
			setSelection(-1, 1, menuAlt);
		}
		drawScreen();
		setSelection(itemIndex, cursorIndex, menuAlt);
	}

	public static final String getLabel(int labelId)
	{
		// Accents are stripped before escapes are converted, so the finished label holds only
		// plain capitals and character 8 markers.
		String question = MathUtil.getText(labelId);

		return convertEscapes(stripAccents(question));
	}

	/**
	 * Replaces each backslash followed by b or B with character 8 and deletes the letter, so
	 * "a\bc" becomes 'a', 8, 'c'. The loop reads buffer.length() on every pass because the buffer
	 * shrinks as letters are removed.
	 */
	public static final String convertEscapes(String helpString)
	{
		StringBuffer buffer = new StringBuffer(helpString);
		for (int i = 0; i < buffer.length(); i++)
		{
			char helpChar;
			if (((helpChar = buffer.charAt(i)) == '\\') && ((buffer.charAt(i + 1) == 'b') || (buffer.charAt(i + 1) == 'B')))
			{
				buffer.setCharAt(i, (char) (byte) 8);
				if ((helpChar == '\\') && ((buffer.charAt(i + 1) == 'b') || (buffer.charAt(i + 1) == 'B')))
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
	 * keeps the length, so helpInt2 stays correct. For example, "ÉTÉ" becomes "ETE"; lowercase
	 * letters are left alone.
	 */
	public static final String stripAccents(String heapString)
	{
		int helpInt2;
		for (int i = 0; i < (helpInt2 = heapString.length()); i++)
		{
			switch (heapString.charAt(i))
			{
			case 192:
			case 194:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('A').append(heapString.substring(i + 1, helpInt2)).toString();
				break;
			case 200:
			case 201:
			case 202:
			case 203:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('E').append(heapString.substring(i + 1, helpInt2)).toString();

				break;
			case 206:
			case 207:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('I').append(heapString.substring(i + 1, helpInt2)).toString();

				break;
			case 212:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('O').append(heapString.substring(i + 1, helpInt2)).toString();

				break;
			case 217:
			case 219:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('U').append(heapString.substring(i + 1, helpInt2)).toString();

				break;
			case 199:
				heapString = new StringBuffer().append(heapString.substring(0, i)).append('C').append(heapString.substring(i + 1, helpInt2)).toString();

				break;
			}
		}
		return heapString;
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
	private static void writeSaveData(int offset)
	{
		// Layout: byte 0 is header 1, 1 is isGameStarted, 2 is currentLevel, 3 is totalScore (low
		// 8 bits only), 4 is allSelected, 5-6 are levelIndex, 7-8 are levelOrder[levelCount - 1],
		// and 9 is isMirrored. Mode 1 saves settings, while modes 2 and 3 save progress.
		switch (offset)
		{
		case 0:
			MathUtil.writeByte(dataBytes, 0, (byte) 1);
			MathUtil.writeShort(dataBytes, 5, (short) levelIndex);
			MathUtil.writeShort(dataBytes, 7, (short) levelOrder[levelCount - 1]);
			MathUtil.writeByte(dataBytes, 1, (byte) (isGameStarted ? 1 : 0));
			MathUtil.writeByte(dataBytes, 3, (byte) totalScore);
			MathUtil.writeByte(dataBytes, 9, (byte) (isMirrored ? 1 : 0));
			break;
		case 1:
			MathUtil.writeByte(dataBytes, 1, (byte) (isGameStarted ? 1 : 0));
			MathUtil.writeByte(dataBytes, 2, (byte) currentLevel);
			MathUtil.writeByte(dataBytes, 3, (byte) totalScore);
			MathUtil.writeByte(dataBytes, 4, (byte) (allSelected ? 1 : 0));
			break;
		case 2:
		case 3:
			MathUtil.writeShort(dataBytes, 5, (short) levelIndex);
			MathUtil.writeByte(dataBytes, 4, (byte) (allSelected ? 1 : 0));
			MathUtil.writeShort(dataBytes, 7, (short) levelOrder[levelCount - 1]);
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
		// and inSlotMode is set.
		if ((dataBytes == null) || (dataBytes.length < 10) || (dataBytes[0] != 1))
		{
			inSlotMode = true;
			initSaveData();
			return;
		}
		levelIndex = MathUtil.readShort(dataBytes, 5);
		// With five levelSizes entries, a stored 9 becomes 4.
		if (levelIndex >= levelSizes.length)
		{
			levelIndex = levelSizes.length - 1;
		}
		maxPageIndex = levelIndex;
		// Sets lockedLevels true for levelOrder entries at positions 0 through the position stored
		// in bytes 7-8, never past the array's end.
		for (int i = 0; (i < levelOrder.length) && (i <= MathUtil.readShort(dataBytes, 7)); i++)
		{
			lockedLevels[levelOrder[i]] = true;
		}
		// Reverses the save formula: when levelOrder[i] == i, levelCount 3 is saved as 2 and read
		// back as 3.
		levelCount = 1 + levelOrder[MathUtil.readShort(dataBytes, 7)];
		totalScore = MathUtil.readByte(dataBytes, 3);
		currentLevel = MathUtil.readByte(dataBytes, 2);
		allSelected = MathUtil.readByte(dataBytes, 4) == 1;
		isMirrored = MathUtil.readByte(dataBytes, 9) == 1;
	}

	private static void resetState()
	{
		levelIndex = 0;
		gridRows = 0;
		levelCount = 1;
		sessionActive = false;
		totalScore = 0;
		// Starts at 1, so lockedLevels[0] keeps its value.
		for (int l = 1; l < lockedLevels.length; l++)
		{
			lockedLevels[l] = false;
		}
	}

	private void renderFrame()
	{
		// In state 17 with levelTimer 12 and isMenuState set, the first frame is painted black and
		// nothing else is drawn. cameraX counts these frames and is reset below once normal
		// drawing resumes.
		if ((levelTimer == 12) && (currentState == 17) && (isMenuState))
		{
			cameraX += 1;
			if (cameraX <= 1)
			{
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
				return;
			}
		}
		isMenuState = false;
		cameraX = 0;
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
			// bannerTimer acts as a per-frame change to delayTicks, which is clamped to 0..10.
			// With delayTicks 10, rows 0-35 and 230-240 are blacked out and the clip lies between
			// them. An unfinished dialog pushes the top down 81 more rows.
			delayTicks += bannerTimer;
			if (delayTicks <= 0)
			{
				delayTicks = 0;
			}
			else if (delayTicks >= 10)
			{
				delayTicks = 10;
			}
			if (delayTicks > 0)
			{
				int topOffset = 35;
				int bottomOffset = 240 - delayTicks;
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(0, 0, 400, topOffset);
				MathUtil.fillRect(0, bottomOffset, 400, delayTicks);
				if ((fadeLevel == 0) && (dialog != null) && (!dialog.isDone))
				{
					topOffset += 81;
				}
				MathUtil.setClip(0, topOffset, 400, bottomOffset - topOffset);
			}
		}
		drawViewport();
		renderFrame2();
		if (cheatSpeedUp)
		{
			drawTileGrid();
		}
		if ((!cheatEnabled) && (currentState == 17))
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
			// While the player's state is 38, only drawHud runs, and only when no dialog is open.
			if (((Actor) player).state == 38)
			{
				if (dialog == null)
				{
					drawHud(MathUtil.graphics);
				}
			}
			else if ((delayTicks <= 0) && (fadeMode == 0))
			{
				if ((backgroundDirty) || (MathUtil.repaintAll))
				{
					drawHud2(MathUtil.graphics);
				}
				if (optionSfx)
				{
					drawTopBar();
				}
				if ((optionVibrate) || (noQueuedUnits()))
				{
					drawUpgradePanel();
				}
				if (optionHints)
				{
					drawStatusBar();
				}
			}
			else
			{
				// Panels are skipped during fades or banner motion, and backgroundDirty makes
				// drawHud2 repaint on the first clean frame.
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
		drawEntities(MathUtil.graphics);
		paintMessage(MathUtil.graphics);

		updateDialog();
		if (popup != null)
		{
			popup.paint(MathUtil.graphics);
		}
		if (isMusicPlaying)
		{
			drawFrame(0);
			isMusicPlaying = false;
		}
		if (fadeOut)
		{
			MathUtil.setColor(0);
			MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
		}
		drawSlots(MathUtil.graphics);
		updateMenuText();
		// In state 17 at levelTimer 4, 12 or 20 with exitFrames set, up to 15 frames are overdrawn
		// black after all layers. cameraY counts them.
		if (((levelTimer == 4) || (levelTimer == 12) || (levelTimer == 20)) && (currentState == 17) && (exitFrames))
		{
			cameraY += 1;
			if (cameraY <= 15)
			{
				MathUtil.setColor(0);
				MathUtil.setClip(0, 0, 400, 240);
				MathUtil.fillRect(MathUtil.graphics, 0, 0, 400, 240);
				return;
			}
		}
		exitFrames = false;
		cameraY = 0;
	}

	private static void updateGame()
	{
		if (isStoryShown)
		{
			playSfx(SND_FIREBALL);
		}
		if (dialog != null)
		{
			dialog.update();
			// Cancelling a cancelable, enabled popup resets and drops the dialog and ends the
			// update early for this frame.
			if ((isPressed(KEY_FIRE)) && (popup != null) && (popup.cancelable) && (popup.enabled))
			{
				playSfx(SND_MENU_CANCEL);
				popup.cancel();

				popup.enabled = true;
				dialog.reset();
				dialog = null;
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
		if (cheatEnabled)
		{
			if (isHeld(KEY_UP))
			{
				cameraY2 -= 20;
				if (player != null)
				{
					((Actor) player).y -= 20 << 8;
				}
			}
			else if (isHeld(KEY_DOWN))
			{
				cameraY2 += 20;
				if (player != null)
				{
					((Actor) player).y += 20 << 8;
				}
			}
			else if (isHeld(KEY_LEFT))
			{
				cameraX2 -= 20;
				if (player != null)
				{
					((Actor) player).x -= 20 << 8;
				}
			}
			else if (isHeld(KEY_RIGHT))
			{
				cameraX2 += 20;
				if (player != null)
				{
					((Actor) player).x += 20 << 8;
				}
			}
			if (player != null)
			{
				((Actor) player).x = clamp(((Actor) player).x, cameraX2 << 8, (cameraX2 + 400) << 8);

				((Actor) player).y = clamp(((Actor) player).y, cameraY2 << 8, (cameraY2 + 240) << 8);
			}
			if ((player != null) && (player.attached != null))
			{
				((Actor) player.attached).x = ((Actor) player).x;
				((Actor) player.attached).y = ((Actor) player).y;
			}
			// Only the camera and units update in this mode; updateFrame and updateFadeMode are
			// skipped.
			int temp = recurseGuard;
			recurseGuard = 0;
			updateCamera();
			updateUnits();
			recurseGuard = temp;
			return;
		}
		updateCamera();
		updateFrame();

		updateFadeMode();
	}

	private static boolean checkCheatCodes()
	{
		// A step advances only when the expected key is reported pressed; otherwise the index
		// drops to 0. Code A is checked first, so if A completes, code B is not advanced on that
		// call.
		if (isPressed(cheatCodeA[cheatIndexA]))
		{
			cheatIndexA += 1;
			if (cheatIndexA == cheatCodeA.length)
			{
				cheatIndexA = 0;

				// On completion both codes set nextState to STATE_LEVEL_RETRY and show their own
				// label (98 or 99).
				nextState = STATE_LEVEL_RETRY;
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

				nextState = STATE_LEVEL_RETRY;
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
		// cell holding its far edges. For example, cameraX2 = 30 gives columns 1 to 21, with the
		// first drawn at screen x -10.
		int startCol = (cameraX2 + 0) / 20;
		int startRow = (cameraY2 + 0) / 20;
		int endCol = (cameraX2 + 400 + 0) / 20;
		int endRow = (cameraY2 + 240 + 0) / 20;
		int x0 = startCol * 20 - cameraX2;
		for (int col = startCol; col <= endCol; col++)
		{
			int y0 = startRow * 20 - cameraY2;
			for (int row = startRow; row <= endRow; row++)
			{
				drawTileCount(x0, y0);
				y0 += 20;
			}
			x0 += 20;
		}
	}

	private static void drawTileCount(int posX, int posY)
	{
		// Maps the screen position back to cell indices, then shifts down 35 rows. count indexes
		// cellIcons, so it must not exceed that array's last index.
		int count = tileAt((posX + cameraX2) / 20, (posY + cameraY2) / 20);
		posY += 35;
		if (count > 0)
		{
			MathUtil.setColor(cellIcons[count]);
			MathUtil.drawRect(posX, posY + 1, 20, 20);
			sprites[4].setAlignment(1);
			sprites[4].drawString(MathUtil.graphics, new StringBuffer().append("").append(count).toString(), posX + 10, posY + 10, 0);
		}
	}

	private void onLoad(int stateId) throws Exception
	{
		// Step 0 loads texts, allocates the image and sprite tables, and reads URL-SUPPORT,
		// leaving gameTitle null when that property is absent or "0". If more_games_status is
		// missing, getAppProperty returns null, and the resulting exception is caught and turns
		// the entry off.
		if (stateId == 0)
		{
			MathUtil.loadTexts("/1", 0, 1);
			MathUtil.setEncoding("UTF-8");

			backgroundImages = new Image[1];
			sprites = new Sprite[16];

			if (((MIDlet) GloftSAN2.instance).getAppProperty("URL-SUPPORT") != null
					&& !((MIDlet) GloftSAN2.instance).getAppProperty("URL-SUPPORT").equals("0"))
			{
				gameTitle = ((MIDlet) GloftSAN2.instance).getAppProperty("URL-SUPPORT");
			}
			else
			{
				gameTitle = null;
			}

			isGameStarted = false;
			isRecording = false;
			currentLevel = -1;
			MathUtil.initEngine();
			initVolumes();
			initSlots();
			try
			{
				focusLost = MathUtil.midlet.getAppProperty("more_games_status").toLowerCase().equals("on");
				if (focusLost)
				{
					statusText = MathUtil.midlet.getAppProperty("more_games_url");
				}
			}
			catch (Exception nullEx)
			{
				focusLost = false;
			}
		}
		if (stateId == 1)
		{
			runState(2);
		}
		if (stateId == 2)
		{
			MathUtil.graphics.setColor(0);
			MathUtil.graphics.fillRect(0, 0, 240, 400);
		}
		// Steps 4 and 5 only switch isRecording off and on.
		if (stateId == 4)
		{
			isRecording = false;
		}
		if (stateId == 5)
		{
			isRecording = true;
		}
	}

	private static void onEnter(int prevState) throws Exception
	{
		if (prevState == 0)
		{
			// Sprite 0 is built from pack /5 once and kept until prevState 3 drops it.
			if (sprites[0] == null)
			{
				MathUtil.openPack("/5");
				sprites[0] = createWidget(0, 1, true, true);
				MathUtil.closePack();
			}
			needsRedraw = true;
			MathUtil.loadTexts("/1", 0, 1);
			levelIndex = 0;
			totalScore = 0;
			inputDelay = 0;
			fadeLevel3 = 0;
		}
		// After frameCounter passes 4000, entry 1 forces the settings menu through runState(4).
		if ((prevState == 1) && (frameCounter > 4000))
		{
			nextScreen = MENU_SETTINGS;
			menuMode = 0;
			runState(4);
		}
		// Repaints only when a redraw is pending, drawing frames 0 and 2 of sprite 0 at the centre
		// point (200, 120).
		if ((prevState == 2) && ((needsRedraw) || (MathUtil.repaintAll)))
		{
			MathUtil.setColor(0);
			MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

			needsRedraw = false;
			sprites[0].drawFrame(MathUtil.graphics, 0, 0, 200, 120, 0);
			sprites[0].drawFrame(MathUtil.graphics, 2, 0, 200, 120, 0);
			ensureSprite12();
		}
		if (prevState == 3)
		{
			inputDelay = 0;
			sprites[0] = null;
			levelIndex = 0;
			readSaveData();
			// With no stored language, the device locale is matched. With no match, inSlotMode is
			// set and the splash screen follows; with a match, it is saved using mode 1.
			if (currentLevel == -1)
			{
				currentLevel = LocaleMatcher.detectLanguageIndex(LanguageCodes.codes);
				if (currentLevel == -1)
				{
					inSlotMode = true;

					currentLevel = 0;
					nextScreen = STATE_SPLASH;
					return;
				}
				inSlotMode = false;
				writeSaveData(1);
			}
		}
	}

	/**
	 * Builds sprite 12 from pack /6 on first use, opening the pack and closing it again around the
	 * creation.
	 */
	private static void ensureSprite12()
	{
		if (sprites[12] == null)
		{
			MathUtil.openPack("/6");

			sprites[12] = createWidget(6, 1, true, true);
			MathUtil.closePack();
		}
	}

	private static void drawBackground2()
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

	private static void drawLabel(int labelIndex)
	{
		// The label id is offset by levelIndex, so drawLabel(234) with levelIndex 2 shows label
		// 236. A null label becomes "" before widths are computed.
		versionText = getLabel(labelIndex + levelIndex);
		if (versionText == null)
		{
			versionText = "";
		}
		textWidths = sprites[4].computeLineWidths(versionText, 350, 0);
		sprites[4].drawLines(MathUtil.graphics, versionText, textWidths, 200, 97, 0, 100, 3);
	}

	private static void updateLoading(int index) throws Exception
	{
		// Step 0 resets selection and level state, step 1 handles input, step 2 paints, and step 3
		// only sets menuMode to 3.
		if (index == 0)
		{
			setSelection(-1, -1, false);
			clearLevelState();
			resetPlayer();
			if (sprites[4] != null)
			{
				sprites[4].setAlignment(0);
			}
			needsRedraw = true;
			if (nextScreen != STATE_UNLOCK_ALL)
			{
				refreshVolumes();
			}
			introShown = true;
		}
		if (index == 3)
		{
			menuMode = 3;
		}
		if (index == 1)
		{
			if ((nextScreen == STATE_UNLOCK_ALL) && (canStart))
			{
				// bonusUnlocked skips the wait for KEY_ACTION. nextScreen becomes -1 after the
				// switch, which later makes the paint step skip the progress bar.
				if ((isPressed(KEY_ACTION)) || (bonusUnlocked))
				{
					if (nextScreen == STATE_UNLOCK_ALL)
					{
						refreshVolumes();
						initVolumes();
					}
					playSfx(SND_MENU_CONFIRM);
					runState(nextScreen);
					nextScreen = -1;
				}
			}
			runCurrentStep();
			consumePendingState();
		}
		if (index == 2)
		{
			if (menuMode == 4)
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 400, 240);
				int helpInt3;
				// The progress width is 300 * inputDelay / fadeLevel3, capped at 300. For example,
				// inputDelay 50 with fadeLevel3 100 gives 150, a 149-wide fill inside the 300-wide
				// outline.
				if ((helpInt3 = 300 * inputDelay / fadeLevel3) > 300)
				{
					helpInt3 = 300;
				}
				sprites[5].drawString(MathUtil.graphics, getLabel(36), 200, 110, 3);
				MathUtil.setColor(16777215);
				MathUtil.drawRect(50, 121, 300, 4);
				MathUtil.setColor(9437184);
				MathUtil.fillRect(51, 121, helpInt3 - 1, 3);
				return;
			}
			// Until introShown is set, only the strip just above row 198 down to the screen bottom
			// is redrawn.
			if (!introShown)
			{
				MathUtil.setClip(0, 198 - sprites[5].lineHeight, 400, 42 + sprites[5].lineHeight);
			}
			if (menuMode != 0)
			{
				if ((needsRedraw) || (MathUtil.repaintAll) || (canStart))
				{
					drawBackground2();
					if (!isSelected)
					{
						if ((needsRedraw) || (MathUtil.repaintAll))
						{
							drawLabel(234);
						}
					}
					else
					{
						isSelected = false;
					}
					needsRedraw = false;
				}
			}
			else
			{
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 400, 240);
			}
			int helpInt3;
			if ((helpInt3 = 300 * inputDelay / fadeLevel3) > 300)
			{
				helpInt3 = 300;
			}
			if (sprites[5] != null)
			{
				if (nextScreen == STATE_UNLOCK_ALL)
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
			MathUtil.fillRect(51, 211, helpInt3 - 1, 3);

			MathUtil.setClip(0, 0, 400, 240);
		}
	}

	// Maps the current key bits to an action code
	private static int keyToAction()
	{
		// Checks run in a fixed order, so the first match wins. The masks equal KEY_LEFT (23),
		// KEY_RIGHT (24), KEY_UP (21) and KEY_DOWN (32); bit 0x8000 or KEY_ACTION gives 25. For
		// example, bits 65536 and KEY_LEFT together give 26, and no bits give 0.
		int action = 0;
		if ((cooldown3 & 65536) != 0)
		{
			action = 26;
		}
		else if ((cooldown3 & 0x1010) != 0)
		{
			action = 23;
		}
		else if ((cooldown3 & 0x2040) != 0)
		{
			action = 24;
		}
		else if ((cooldown3 & 0x404) != 0)
		{
			action = 21;
		}
		else if ((cooldown3 & 0x900) != 0)
		{
			action = 32;
		}
		else if (((cooldown3 & 0x8000) != 0) || ((cooldown3 & 0x4020) != 0))
		{
			action = 25;
		}
		return action;
	}

}
