/*
 * Holds the game canvas's shared static state and the logic that uses it: sound playback, timed
 * hint messages, clip saving, volume and widget slots, route lookups, touch targeting and
 * on-screen button drawing. Sounds are loaded once into 34 slots and then pass through playTrack.
 * playTrack sends tracks 0 to 5 to channel 0 as music and alternates higher tracks between
 * channels 0 and 1. The per-frame HUD path is updateFrame3, then updateButtons, then updateHud,
 * and they share flags such as radialActive, inputLocked, closeRequested and adsLoaded. Pointer
 * events are forwarded to the achievements controller.
 */
import javax.microedition.lcdui.Graphics;

public final class Game extends MathUtil {
	static Hud player;
	static boolean hasPending;
	static boolean isMenuOpen;
	/**
	 * A value of -1 means no button animation is queued; updateButtons only draws when this is 0
	 * or greater.
	 */
	public static short keyCode = -1;
	public static Effect dialog;
	public static Actor target;
	public static boolean isSoundOn;
	public static int frameCounter;
	public static int focusIndex2;
	/** Current Screen */
	public static int currentState;
	public static int hoverIndex2;
	public static int fadeLevel2;
	public static int pendingIndex;
	public static int currentLevel;
	public static boolean dimmed;
	public static int[] cellOffsets = new int[9];
	public static int camY;
	public static int camH2;
	public static final int[] mainIds = {299, 102, 69, 45, 75, 78};
	public static final int[] altIds = {103, 104, 75, 67, 80};
	public static final int[] pairIds = {34, 35};
	public static final int[] tripleIds = {54, 55, 56};
	public static boolean cheatActive;
	static boolean isFirstFrame;
	static boolean bonusUnlocked;
	static Graphics screenGraphics;
	public static int camW;
	public static int camW2;
	public static Sprite[] sprites;
	public static int camX2;
	public static int levelIndex;
	public static final String[] texts;
	static boolean animating;
	private static int levelTimer;
	public static Order popup;
	static Animation loadingSprite;
	static int[] levelStats;
	public static Animation gameSettings;
	/**
	 * soundData and soundDurations are filled in parallel by loadSoundData, one entry per track
	 * index from 0 to 33.
	 */
	static byte[][] soundData;
	static int[] soundDurations;
	static final int[] initParams;
	/**
	 * Indexed by track number; while channel 0 is busy, an effect whose value is higher than the
	 * playing track's value is dropped.
	 */
	static byte[] imageBytes;
	public static int currentTrack;
	static int lastMusicTrack;
	/**
	 * Together with frameDuration, this rate-limits sound effects: a new effect is ignored until
	 * frameDuration milliseconds have passed since the last one started.
	 */
	public static long lastStartTime;
	public static boolean isRecording;
	/**
	 * Flips between 0 and 1 on each effect, so two effects can overlap.
	 */
	public static int sfxChannel;
	public static long frameDuration;
	public static boolean isTutorialShown;
	static boolean isStoryShown;
	static boolean initOk;
	static boolean isHelpShown;
	/**
	 * Countdown for the hint message; showHint sets it to 110 and paintMessage lowers it by 3 per
	 * call.
	 */
	static int lastInput;
	static String message;
	static final String[] resourceNames;
	public static final int[] slotValues;
	/**
	 * Each row is read as {level index, resource name index, slot}, and column 2 is also matched
	 * against volume slots.
	 */
	public static int[][] levelStats2;
	public static GameController achievements;
	public static boolean inputLocked;
	public static boolean flashing;
	public static boolean adsLoaded;
	public static boolean fromMenu;
	public static boolean isPortalActive;
	public static int animIndex;
	public static Animation buttons;
	public static int pendingIndex2;
	public static boolean closeRequested;
	/**
	 * Stored as pairs: entry 2n is the normal icon and 2n+1 the pressed icon for frameCounter n.
	 */
	public static final int[] buttonIconPairs;
	public static boolean isSecretFound;
	static final int[] jumpTable;
	public static int bonusCount;
	public static int clipY;
	public static int clipW;
	public static int clipH;

	private static boolean isPlayingState() {
		// Only levelIndex values 0, 1, 4 and 5 count as playing.
		if(levelIndex != 0 && levelIndex != 1 &&
				levelIndex != 4 && levelIndex != 5)
			return false;
		return true;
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
			loadResource("/0");Animation.initSounds(34);Animation.setVolume(initParams[3]);
			openPack("/3");
			for (int index = 0; index < 34; index++) {
				soundData[index] = readEntry(index);
				// opCode is read straight after each readEntry, so it must hold the length for
				// that entry; reordering these lines would pair data with the wrong duration.
				soundDurations[index] = opCode;
			}
			for (int index = 0; index < 34; index++) { Animation.loadSound(soundData[index], soundDurations[index], index, false);}
			initOk = true;
		} catch (Exception e) { initOk = false; }
	}
	private static void preloadSounds() {
		if (!isRecording && !isTutorialShown) {Animation.stopChannel(0);Animation.stopChannel(1);}
	}
	private static boolean areSoundsReady() {
		if (initOk && Animation.getPlayer(0) == null && 
				Animation.getPlayer(1) == null ) {
			return true;
		}
		return false;
	}
	private static boolean isTrackPlaying() {
		try { return Animation.isPlaying(0);
		} catch (Exception e) { return false;}
	}
	private static void playTrack(int track, int volume) {
		// The intro started by startIntro is stopped by the next play request, even one that is
		// rejected below, such as track -1.
		if(isHelpShown){
			isHelpShown = false;
			Animation.stopChannel(0);
		}
		if (track < 0 || track >= 34) {
			return;
		}
		// Music (0 to 5) needs isRecording and tracks 7 and up need isTutorialShown; track 6
		// passes both checks. Example: track 3 with isRecording false returns here.
		if (track <= 5 && !isRecording) {
			return;
		}
		if (track >= 7 && !isTutorialShown) {
			return;
		}
		// Track 21 skips the effect rate limit here. Requesting 18 while another track is current
		// sets isStoryShown, and the flag is cleared once 18 actually starts.
		if(isSfxTrack(track) && 21 != track) {
			if(track == 18 && !isStoryShown && currentTrack != 18){
				isStoryShown = true;
			}
			if(System.currentTimeMillis() - lastStartTime < frameDuration) {
				return;
			}
		}
		if (isTrackPlaying()) {
			// While the story flag is set and channel 0 is busy, only tracks 18 and 21 can get
			// through.
			if(isStoryShown) {
				if(track != 18 && 21 != track) {
					return;
				}
			}
			// Repeating the current music track is ignored, and repeating the current effect is
			// still rate-limited.
			if(currentTrack == track) {
				if(!isSfxTrack(track))
					return;
				else if(System.currentTimeMillis() - lastStartTime < frameDuration) 
					return;
			}else {
				if(track >= 0)
					if(currentTrack >= 0)
						if(imageBytes[track] > imageBytes[currentTrack])
							if(isSfxTrack(track))
								return; 
			}
		}
		try { 
			if(isStoryShown && track == 18){
				isStoryShown = false;
			}
			if(!isSfxTrack(track)) {
				System.out.println("YYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYYY");
				Animation.play(0, track, volume, 100, 0);
			}else {
				// sound effects alternate between two channels
				sfxChannel = (sfxChannel + 1) % 2;
				Animation.play(sfxChannel, track, volume, 100, 0);
			}

			if(21 == track){
				System.out.println("EEEEEEEEEEPPPPPPPPSSSSSSSSSSSSSSS");
			}
			if(isSfxTrack(track))
				lastStartTime = System.currentTimeMillis();
			currentTrack = track;
			// Only music tracks are remembered, so getLastLowTrack can return to them after
			// effects.
			if(currentTrack <= 5) {
				lastMusicTrack = currentTrack;
			}
		} catch (Exception ex) { new StringBuffer().append("exception when player start, index = ").append(track);}
	}
	private static void stopTrack() {
		// Setting currentTrack to -1 makes the next playTrack call see no current track.
		Animation.stopChannel(0); currentTrack = -1;
	}
	public static void stopAll() {
		stopTrack();
	}
	private static void resetPlayer() {
		stopTrack();
	}
	private static void resetSound() {
		stopTrack();
	}
	public static void playSfx(int index) {
		playTrack(index, 1);
	}
	
	private static void playTrackWithVolume(int index, int volume) {
		 playTrack(index, volume);
	}
	private static int getLastLowTrack() {
		// Both -1 (never set) and 0 fall back to track 2.
		if (lastMusicTrack == -1 || lastMusicTrack == 0) {
			lastMusicTrack = 2;
		}
		return lastMusicTrack;
	}
	private static boolean isSfxTrack(int index) {
		if (index > 5) {
			return true;
		}
		return false;// bgm
	}
	private static void stopMusicLater() {
		resetPlayer();
	}
	private static void startIntro() {
		if (isRecording || isTutorialShown) {
			try { 
				isHelpShown = true;
				Animation.play(0, 18, 1, 1, 0);
			} catch (Exception e) { }
		}
	}
	
	private static void handleMenuChoice(int Str1){
		switch(Str1){ 
			case 0:
		    case 1:
		    case 3:
		    	// Choice 0 with attributes[16] equal to 2 sends track -1, which playTrack rejects
		    	// after any intro has been stopped, so no click is heard.
		    	if(Str1 == 0 && player.attributes[16] == 2){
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
			lastInput = 110;
			message = getLabel(hintIndex);
		}
	}

	private static void paintMessage(Graphics graphics2) {
		// The clip is set even when there is no message, so later drawing inherits it.
		setClip(0, 35, 400, 240);
		if (message == null) {
			return;
		}
		if (lastInput >= 0) {
			lastInput -= 3;
		}
		if (lastInput <= 0) {
			clearMessage();
		}
		sprites[4].setPalette(0);
		sprites[4].drawString(graphics2, message, 16, 173, 20);
	}
	private static void clearMessage(){message = null;}

	private static void drawFrame(int frameColor) {
		if (!canDrawOverlay()) {
			return;
		}
		// A color of 0 is treated as "use the default", so callers cannot ask for color 0 itself.
		if (frameColor == 0) {
			frameColor = 0x44ff0000;
		}
		setColor(frameColor);
		fillRect(bufferGraphics, 0, 0, 400, 240); 
	}
	
	
	private static void clearPlayTimes() {
		for (int i = 0; i < levelStats.length; i++)
			levelStats[i] = 0;
	}

	private static String formatTime(int time) {
		if (levelStats == null)
			return null;
		int val;
		String unit = "";
		// The input is in seconds; hours are computed but not shown. Example: 125 gives hour 0,
		// minute 2, second 5, so the result is "2:05".
		int hour = time / 60;            
		hour = hour / 60;                 
		int minute = (time-hour*60) / 60;
		int second = time%60;                 
		unit = unit + second;
		if(second < 10)
			unit = "0" + unit;                 
		val = minute;    
		unit = val+ ":" + unit; 
		return unit;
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
	private static void initVolumes() {
		Sprite.initSlots(5);
		for (int i = 0; i < 5; i++)
			Sprite.setSlotValue(i, slotValues[i]);
	}
	
	private static void refreshVolumes() {
		// For each of the 5 slots, widget modules are applied before the slot is reset and its
		// value set again.
		for (int i = 0; i < 5; i++) {
			applyWidgetSlots(i);
			Sprite.resetSlot(i);
			Sprite.setSlotValue(i, slotValues[i]);
		}
	}
	private static void applyWidgetSlots(int slot) {
		for(int i = 0; i < levelStats2.length; i++) {
			// Every row whose slot column matches reapplies the same entries, so repeated matches
			// are harmless.
			if(slot == levelStats2[i][2]) {
				for(int s = 0; s < Sprite.slotEntries[slot].length; s++) {
					Sprite _sp = Sprite.slotSprites[slot][s];
					short S = Sprite.slotEntries[slot][s];
					// upper bits select the module, lower 10 bits its value
					if(_sp != null && S != -1)
						_sp.setModule(S >> 10, S & 0x03ff);
				}
			}
		}
	}
	private static boolean hasRoute (int levelIndex, String slotName) {
		if(slotName == "")
			return false; 
		for(int i = 0; i < levelStats2.length; i++) {
			// A match needs both the level and the resource name index; a name missing from
			// resourceNames gives -1 and matches only rows that store -1.
			if(levelStats2[i][0] == levelIndex) {
				if(levelStats2[i][1] == indexOfName(slotName)){
					return true;
				}
			}
		}
		return false;
	}
	private static int findRouteSlot(int levelIndex, String id) {
		for(int i = 0; i < levelStats2.length; i++) {
			if(levelStats2[i][0] == levelIndex) {
				if(levelStats2[i][1] == indexOfName(id)){
					return levelStats2[i][2];
				}
			}
		}
		return -1;
	}
	public final void pointerPressed(int x, int y) {
		achievements.onTouchDown(x, y);
	}
	public final void pointerReleased(int x, int y) {
		achievements.onTouchUp(x, y);
	}
	public final void pointerDragged(int x, int y) {
		achievements.onTouchDrag(x, y);
	}
	
	private static void updateButtons() {
		// Closing is requested when the player is in state 11, when an animation has finished its
		// dialog outside screen state 8, or when the popup's wait is over.
		if( ((Actor)player).state == 11 ||
		animating && (dialog == null || dialog != null && dialog.isWaitOver()) && 
			getScreenState() != 8 || null != popup && popup.isWaitOver()) {		
			GameController.radialActive = false;
			closeRequested = true;
		}
		if(currentState == 17 && !animating && (dialog == null) && levelTimer <= 0 || levelTimer <= 0 && ((Actor)player).state == 38 && !animating && (dialog == null || dialog != null && !dialog.isWaitOver())) {
			GameController.radialActive = true;
		}	
		if(keyCode > -1) {
			if(message != null )
				return;
			if(buttons != null){
				buttons.setLayer(layerFlags);
				// Cases 0 to 2 share a position; case 4 also clears adsLoaded and bonusUnlocked.
				switch(keyCode){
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
		if(GameController.radialActive && adsLoaded && !animating && dialog == null) {
			adsLoaded = false;
		}

		if(GameController.radialActive || (getScreenState() == 7 && popup == null && dialog == null)) {
			inputLocked = true;
		}
		if( GameController.radialActive || adsLoaded) {
			if(adsLoaded) {
				if(message != null)
					return;
				int frames = sprites[14].getFrameCount(17);
				int time = 10;
				// animIndex moves forward once every 10 values of fadeLevel2 and wraps at the
				// frame count of animation 17.
				if(fadeLevel2 % time == 0)
					animIndex++;
				if(animIndex >= frames)
					animIndex = 0;
				sprites[14].drawAnimFrame(bufferGraphics, 17, animIndex, 77, 170, 0);
			}
			
			if(message != null)
				return;
			if(buttons != null){
				buttons.setLayer(layerFlags);
			}		
			// With no pending animation, the digit frame for the current key is drawn instead.
			if(pendingIndex2 == -1) {
				sprites[14].drawFrame(bufferGraphics, GameController.keyToDigit(), 77, 170, 0);
			}else {
				if(achievements.computeSector() != -9999 ) {
					if(buttons.isFinished() || buttons.currentAnim != pendingIndex2)
						buttons.setAnimation(pendingIndex2, 1);
					
					buttons.setPosition(77, 170);
					buttons.render();
				}else {
					sprites[14].drawFrame(bufferGraphics, 1, 77, 170, 0);
				}
			}
			
		}
		 

	}
	
	private static void updateHud() {
		// Runs only after updateButtons or updateFrame3 has set inputLocked.
		if(!inputLocked) {
			return;
		}
		// Attack button: it appears when a live team-1 target is within 40 units and the radial
		// mode is active.
		if( player.currentTarget != null && distanceBetweenUnits(player.currentTarget, player) <= 40 && GameController.radialActive && ((Actor)player).state != 72 && player.currentTarget.team == 1 && player.currentTarget.attributes[9] > 0) {
			if(achievements.isButtonPressed(5)) {
				sprites[14].drawFrame(bufferGraphics, 17, 358, 198, 0);
			}else {
				sprites[14].drawFrame(bufferGraphics, 16, 358, 198, 0);
			}
		}else if(!animating && (dialog == null || dialog != null && !dialog.isWaitOver()) && player.isReady() && getScreenState() == 7 && player.actionId == -1 && player != null && !player.busy) {
			if( getScreenState() == 8 || GameController.radialActive) {
			}else {
				if(achievements.isButtonPressed(5)) {
					sprites[14].drawFrame(bufferGraphics, 19, 310, 210, 0);
				}else {
					sprites[14].drawFrame(bufferGraphics, 18, 310, 210, 0);
				}
			}
			if(!isSoundOn) {
				if(achievements.isButtonPressed(5)) {
					sprites[14].drawFrame(bufferGraphics, 11, 358, 198, 0);
				}else {
					sprites[14].drawFrame(bufferGraphics, 10, 358, 198, 0);
				}
			}
		}else {
			if(((Actor)player).state != 72) {
				if(isSoundOn || isSecretFound || fromMenu || isPortalActive) {
					Hud.autoMode = true;
					if(((Actor)player).state != 72) {
						if(achievements.isButtonPressed(5)) {
							// frameCounter picks a pair from buttonIconPairs; example: 2 uses
							// entries 4 (normal) and 5 (pressed).
							sprites[14].drawFrame(bufferGraphics, buttonIconPairs[(frameCounter<<1) + 1], 358, 198, 0);
						}else {
							sprites[14].drawFrame(bufferGraphics, buttonIconPairs[(frameCounter<<1)], 358, 198, 0);
						}
					}
				}else {
					Hud.autoMode = false;
					if(levelTimer <= 0 && (GameController.radialActive || getScreenState() == 7) && (player.weaponId != -1 && player.attributes[9] > 0 || ((Actor)player).state == 38 || player.isReady())) {
						if(achievements.isButtonPressed(5)) {
							sprites[14].drawFrame(bufferGraphics, 11, 358, 198, 0);
						}else {
							sprites[14].drawFrame(bufferGraphics, 10, 358, 198, 0);
						}
					}
				}
				 
			}
		}
		if(flashing) {
			achievements.setButtonArea(11, 306, 115, 50, 50, 0);
			// Bit 512 of the clock switches the icon every 512 ms, which makes it blink.
			if((System.currentTimeMillis() & 512) != 0) {
				sprites[14].drawFrame(bufferGraphics, 15, 331, 140, 0);
			}else {
				sprites[14].drawFrame(bufferGraphics, 14, 331, 140, 0);
			}
		}else if(player.attributes[11] > 0 && player.currentTarget != null && player.isInRange(player.currentTarget) && (
				((Actor)player).state == 1 || 
				((Actor)player).state == 4)) {
			achievements.setButtonArea(11, 306, 115, 50, 50, 0);
			if(achievements.isButtonPressed(11)) {
				sprites[14].drawFrame(bufferGraphics, 13, 331, 140, 0);
			}else {
				sprites[14].drawFrame(bufferGraphics, 12, 331, 140, 0);
			}
		}else if(player.attributes[11] <= 0 || player.currentTarget == null || !player.isInRange(player.currentTarget) || !flashing) {
			// Button area 11 is removed whenever it is not being drawn, so touches there do
			// nothing.
			achievements.clearButtonArea(11);
		}
	}
	
	private void updateFrame3() {
		if(currentState == 20)
			return;
		 
		// A finished dialog resets the radial and input flags before updateButtons and updateHud
		// read them in the same frame.
		if(null != popup && popup.isWaitOver() && (dialog != null && dialog.isWaitOver())
				|| dialog != null && dialog.isWaitOver()) { 
			GameController.radialActive = false;
			inputLocked = false;
			closeRequested = true;
		}
		
		updateButtons();
		 
		updateHud();
		
		if(achievements.noSelection){
			if(achievements.isButtonPressed(12)) {
				if(GameController.isAvailable()) {
					sprites[14].drawFrame(bufferGraphics, 21, 0, 40, 0);
				}else {
					if(achievements.isPressed() || achievements.isReleased()) {
						sprites[14].drawFrame(bufferGraphics, 21, 0, 40, 0);
					}else {
						sprites[14].drawFrame(bufferGraphics, 20, 0, 40, 0);
					}
				}
				
			}else {
				sprites[14].drawFrame(bufferGraphics, 20, 0, 40, 0);
			}
		}
	}
	private static boolean pointInRect(final int[] p_buff, int pX, int pY) {
		// Edges count as inside; p_buff is read as {x, y, width, height}.
		if(pX >= p_buff[0] && pX <= p_buff[0] + p_buff[2] && pY >= p_buff[1] && pY <= p_buff[1] + p_buff[3])
			return true;
		return false;
	}
	public final void onTouchAt(int x, int y) {
        try {
        	if (Hud.unitCount > 0) 
			{
        		final int TOUCH_SIZE = 8;
	        	for(int i = 0; i < Hud.unitCount; i++){
	        		int tmpBuff[] = new int[4];
	        		tmpBuff[0] = toCameraX(player.units[i].bounds[0]);
	        		tmpBuff[1] = toCameraY(player.units[i].bounds[1]);
	        		// Subtraction binds before the shift, so the bounds difference is shifted
	        		// right by 8. Example: a difference of 5120 gives a 20-pixel box.
	        		tmpBuff[2] = player.units[i].bounds[2] - player.units[i].bounds[0] >> TOUCH_SIZE;
	        		tmpBuff[3] = player.units[i].bounds[3] - player.units[i].bounds[1] >> TOUCH_SIZE;
					if (pointInRect(tmpBuff, x, y)) {
						new StringBuffer().append("========= target touch index :").append(i);
						// The first unit hit wins; a touch that hits no unit keeps the current
						// target.
						player.currentTarget =  player.units[i];
						return;
					}
		        }
			}
        } catch (Exception ex) { };
    }
	
	private static boolean isSpecialId(int index) {
		for(int i = 0; i < jumpTable.length; i++) {
			if(index == jumpTable[i]) {
				return true;
			}
		}
		return false;
	}
	
	public static void saveClipRect() {
		// The clip x is kept in bonusCount, and restoreClipRect reads it back from there; call
		// saveClipRect first.
		bonusCount = getClipX();
		clipY = getClipY();
		clipW = getClipWidth();
		clipH = getClipHeight();
	}
	public static void restoreClipRect() {
		MathUtil.setGraphicsClip(bufferGraphics, bonusCount, clipY, clipW, clipH);
	}
}
