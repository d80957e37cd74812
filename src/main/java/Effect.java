/**
 * Dialogue box driven by begin, then update and render once per frame. With a speaker Actor it
 * draws a balloon above that actor and pages on a timer. Without one it draws a panel with button
 * animations shared through static fields, advanced by timer, action key or a 2-second auto
 * advance. Boxes chain through nextDialogue: render and update recurse to the rear box first. The
 * box that Game.dialog holds as nextDialogue is the head and hands lines back to Game.dialog.
 * Lines run from beginIndex to endIndex in Game.messages, two wrapped lines per page.
 */
final class Effect
{
	// Preset
	private Actor m_Speaker 		= null;
	private Sprite m_Sprite 		= null;
	/**
	 * Rear box, drawn and updated before this one; update creates it the first time a tagged
	 * line's second character is not '0'.
	 */
	private Effect nextDialogue 	= null;
	
	// State
	private int m_Timer 			= 0;
	/**
	 * Frames per page; zero or less means the panel waits for the action key, while begin raises
	 * zero to 30 for balloons.
	 */
	private int m_TimerMax 			= 0;
	/**
	 * First wrapped line on the current page; advances by 2 and is compared with m_LineBreaks[0].
	 */
	private int m_FirstLine 		= 0;
	private boolean m_Active 		= false;
	/**
	 * Render overwrites this every frame (160 for balloons, 35 or 48 for panels), and the balloon
	 * update waits until it reaches sizeBox.
	 */
	private int m_PosY 				= 0;
	private int m_endIndex;
	/**
	 * Moves ahead of m_Index during hand-offs and names the line being handed out.
	 */
	private int m_beginIndex;
	private int m_Index;
	/**
	 * True reads lines through Game.getText; false reads Game.messages and handles '#' tags.
	 */
	private boolean mTalking 		= false;
	private short[] m_LineBreaks 		= null;

	// Is init?
	boolean initialized 			= false;

	/**
	 * Hidden boxes skip drawing, and update stalls them unless isPause is set.
	 */
	boolean isVisible 		= true;
	public boolean isDone 			= true;
	/**
	 * Set by jumpTo so the next update restarts the box at pendingIndex.
	 */
	boolean isPause 		= false;
	private int pendingIndex;
	public static boolean 	mControl = false;
	

	/**
	 * These three are shared by every instance; each speaker-less begin replaces them.
	 */
	static Animation 	btnNext = null;
	static Animation 	btnContinue = null;
	static Animation 	speakerIcon = null;
	/**
	 * Balloon width, line height plus 20, capped at 160.
	 */
	static int sizeBox = 160;
	/**
	 * Vertical offset added to every panel position.
	 */
	static int dstBox = 0;
	
	void begin (
		Actor speaker, 
		Sprite 	font, 
		boolean 	typing,
		int 	beginIndex, 
		int 	endIndex, 
		int 	timerMax ) 
	{
				System.out.println( "TTTTTTTTTTTTTTTTTTTTTTTTTTTT__" + timerMax);
		// Must come first: it wipes speaker and sprite and raises Game.paused before the new
		// values are set.
		reset();
		nextDialogue = null;
		this.m_Speaker 	= speaker;
		this.m_Sprite 	= font;
		this.mTalking 	= typing;
		this.m_beginIndex 	= beginIndex;
		m_Index 	= beginIndex;
		this.m_endIndex = endIndex;

		// Negative timers clamp to 0, the key-wait value.
		if ( timerMax <= 0 )
			this.m_TimerMax = 0;
		else
			this.m_TimerMax = timerMax;

		m_Timer 		 = 0;
		m_FirstLine 	 = 0;
		m_Active 		 = true;
		m_PosY			 = -70;
		isVisible 		= true;
		isDone 			= true;
		if ( this.m_Speaker != null ) {
			String dialogueText = getDialogueText( );
			this.m_Sprite.setText( dialogueText );
			// Wrap width is sizeBox minus 20, so a capped box of 160 wraps at 140.
			sizeBox =  Sprite.getLineHeight( ) + 20;
			if( sizeBox > 160)
			{
				sizeBox = 160;
			}
			m_LineBreaks = this.m_Sprite.wrapText(dialogueText, sizeBox-10-10, 0);

			if ( this.m_TimerMax == 0 )
				this.m_TimerMax = 30;

			m_PosY = 0;
		} 
		else {
			// Panel branch: rebuilds the shared button animations for this box.
			isPause = false;
			btnNext = null;
			btnNext = new Animation(Game.sprites[9], 0, 0);
			btnNext.play(18, -1);
			btnContinue = null;
			btnContinue = new Animation(Game.sprites[7], 0, 0);
			btnContinue.play(5, -1);
			speakerIcon = null;
			speakerIcon = new Animation(Game.sprites[7], 0, 0);
			speakerIcon.play(0, -1);
			m_LineBreaks = this.m_Sprite.wrapText( getDialogueText( ), 248, 0);
			isVisible = true;
			// Key-wait panels start Game.mSound; update stops it when a non-head box finishes.
			if ( this.m_TimerMax == 0 ){
				
				if( Game.mSound !=  null)
					Game.mSound.start();
				}
			// setCameraMode ignores modes of 11 and up, so here and on each advance (17) the camera
			// keeps its mode.
			Game.setCameraMode(  33 );
		}

		// Gates render and update; reset clears it, which ends the box.
		initialized = true;
	}

	/**
	 * Leaves the static buttons and nextDialogue untouched.
	 */
	final void reset() {
		m_Speaker	 = null;
		m_Sprite 	 = null;
		m_LineBreaks = null;
		initialized = false;
		GameController.mIsActorCanDrawRadial = true;
		// begin calls this first, so starting a dialogue raises Game.paused. clearButtons lowers
		// it.
		Game.paused = true;
		Game.hintButton = -1;
	}

	/**
	 * Render draws btnNext and speakerIcon without null checks, so call this only after every
	 * speaker-less box is reset.
	 */
	static void clearButtons()
	{
		btnNext = null;
		btnContinue = null;
		speakerIcon = null;
		GameController.mIsActorCanDrawRadial = false;
		Game.paused = false;
	}

	private String getDialogueText( ) {
		if ( mTalking )
			return  Game.getText( m_Index );
		else
		{
			// A leading '#' marks a tagged line. The digit at index 2 picks the speakerIcon
			// animation and the text starts at index 3, so tagged lines need at least three
			// characters.
			if ( Game.messages[m_Index].startsWith( "#" ) )
			{
				// Side effect: every call replays speakerIcon, and render calls this every frame.
				if( speakerIcon != null)
				{
					switch ( Game.messages[m_Index].charAt(2) )
					{
						case '5':
						speakerIcon.play(3, -1);
						break;
						case '6':
						speakerIcon.play(8, -1);
						break;
						case '2':
						speakerIcon.play(6, -1);
						break;
						case '7':
						speakerIcon.play(6, -1);
						break;							
						case '3':
							speakerIcon.play(2, -1);
						break;
						case '4':
							speakerIcon.play(7, -1);
						break;
						case '0':
						{
							 if(Game.player.stats[16] ==2)
								 speakerIcon.play(10, -1);
							 else
								 speakerIcon.play(0, -1);
						}
						break;	
						case '1':
							speakerIcon.play(1, -1);
						break;	
						case '8':
							speakerIcon.play(2, -1);					
						break;
						default:
						speakerIcon.play(4,-1);
						break;
					}
				}
				// substring(3) drops the tag before the key is resolved to a label.
				return  Game.getLabel( Game.resolveKey( Game.messages[m_Index].substring( 3 )));
			}
			else 
 				return  Game.getLabel( Game.resolveKey( Game.messages[m_Index] ));
		}
	}

	/**
	 * Only panels can return true, since begin gives balloons a 30-frame timer.
	 */
	final boolean waitsForKey() {
		return m_TimerMax <= 0;
	}

	/** True while the box is running: from begin until its last line is done or it is stopped. */
	final boolean isActive() {
		return m_Active;
	}

	private boolean isHead() {
		return this ==  Game.dialog.nextDialogue;
	}

	/**
	 * Deactivates with isPause set, so the next update restarts this box at messageIndex with cleared
	 * typing state.
	 */
	private void jumpTo( int messageIndex ) {
		m_Active = false;
		isPause= true;
		pendingIndex = messageIndex;
	}

	/**
	 * Unlike jumpTo, clears isPause so the box is not restarted; the next update or render then
	 * resets it.
	 */
	private void stop() {
		m_Active = false;
		isPause 		 = false;
	}
	/**
	 * Millisecond time of the current page's first update; 0 means not started.
	 */
	long startTime = 0L;

	final void render( ) {

		if( !initialized )
			return;

		// Draw rear dialogues
		if ( nextDialogue != null )
			nextDialogue.render( );
		// Camera modes 0 and 1 map certain line indices to Game.hintButton; other cases keep the
		// value, which reset sets to -1.
		switch ( Game.cameraMode )
		{

			case 0:
			{
				switch (m_Index)
				{
					case 62:
					Game.hintButton = 1;
					break;
					case 61:
					Game.hintButton = 0;
					break;

					case 66:
					Game.hintButton = 2;
					break;
					case 59:
					Game.hintButton = 4;
					break;
					case 36:
					Game.hintButton = 5;
					break;
					default:
					break;
				}
			}
			break;
			case 1:
			{
				switch (m_Index)
				{
					case 49:
					case 51:
						Game.hintButton = 2;
					break;
					case 50:
						Game.hintButton = 3;
					break;
					default:
					break;
				}
			}
			break;

		}

		// In player state 38 a black strip fills the top 35 pixels, with the clip saved and
		// restored around it.
		if( Game.player.state == 38 )
		{
			MathUtil.setColor(0);
			Game.saveClipRect();
			MathUtil.setClip(0, 0, 400, 35);
			MathUtil.fillRect(0, 0, 400, 35);	
			Game.restoreClipRect();
			
		}
		// Draw balloon
		if ( m_Speaker != null ) {
			// Centres the box on the speaker and clamps it to the 400-pixel width; with sizeBox
			// 160 and screenX 30, boxX is -50, then 0.
			int centerOffset = - ( sizeBox / 2 );

			// Draw background
			int boxX =  m_Speaker.screenX + centerOffset;

			if ( boxX < 0 )
				boxX = 0;
			else if ( boxX + sizeBox > 400 )
				boxX = 400 - sizeBox;

			int boxY = MathUtil.max( -77 + m_Speaker.screenY, ( m_Speaker.rangeBox[1] - m_Speaker.rangeBox[3] >> 8 ) + m_Speaker.screenY - 32 );
			
			boxY += 35;
			
			// 160 is never below sizeBox, so after the first render update's wait gate opens.
			m_PosY = 160;

			// A finished balloon resets itself on its next render and stops drawing.
			if ( !m_Active ) {
				reset();
				return;
			}

			int extraHeight = 0;

			// Rewrapped every frame with the same "\\1" prefix that drawText receives.
			m_LineBreaks = m_Sprite.wrapText( "\\1" + getDialogueText( ), sizeBox-10-10, 0);
			
			// m_FirstLine steps by 2. While two or more remain past it, the box grows by 12.
			if( m_LineBreaks[ 0 ] - m_FirstLine >= 2  ){
				extraHeight += 12;
			}
			// Main background		
			{
				MathUtil.setColor(-1);
				MathUtil.drawFrame( boxX - 0, boxY, sizeBox+0, 32+extraHeight, 33, 11);
				MathUtil.setColor(0);
				MathUtil.fillFrame( boxX - 0, boxY, sizeBox+0, 32+extraHeight, 33, 11);
			}
			m_Sprite.setFont( 0);
			// Camera mode 6 draws the text 4 pixels lower.
			if (Game.cameraMode ==  6)
				m_Sprite.drawText( MathUtil.graphics , "\\1" + getDialogueText( ), m_LineBreaks, boxX + sizeBox / 2, boxY + 16 + 8, m_FirstLine, 2, 3);
			else
				m_Sprite.drawText( MathUtil.graphics , "\\1" + getDialogueText( ), m_LineBreaks, boxX + sizeBox / 2, boxY + 16 + 4, m_FirstLine, 2, 3);
		}
		else {
			m_PosY = 16;
			// The panel sits lower while the top strip is drawn.
			if(Game.player.state == 38 )
				m_PosY = 48;
			else
				m_PosY = 35;
							
			m_LineBreaks = m_Sprite.wrapText("\\0" + replaceSpacesBeforePunct( getDialogueText( )), 223, 0);
			btnNext.setPosition( 200, m_PosY+27+dstBox);
			speakerIcon.setPosition(69, m_PosY-7+dstBox);
			if( mControl )
			{
				if(m_Index != 9 || Game.cameraMode != 1)
					speakerIcon.play(1, -1);
			}
			if( isVisible )
				btnNext.draw();
			if( !isVisible)
				speakerIcon.setFrame(0);
			if(  isVisible)
				speakerIcon.draw();
			
			m_Sprite.setFont( 0);
			MathUtil.graphics.setColor( 255 );
			// The character at index 2 picks the label Game.getText(digit + 287); '3' gives 290,
			// so untagged lines need three characters too.
			int labelDigit =  Game.messages[m_Index].charAt(2) - '0';
			if( mControl )
			{
				if(m_Index != 9 || Game.cameraMode != 1)
				{
					labelDigit = 1;
					speakerIcon.play(1, -1);
				}
			}
			String labelText = Game.getText( labelDigit + 287 );
			m_Sprite.setText( labelText );
			m_Sprite.setFont( 0);
			if( isVisible )
			{
				MathUtil.fillRect( MathUtil.graphics, 123, m_PosY+dstBox + 11 - Sprite.getFontHeight() + 4 + 4, Sprite.getLineHeight() + 4, Sprite.getFontHeight()  - 4- - 2);
				m_Sprite.drawText( MathUtil.graphics, labelText, 125, m_PosY + 11+dstBox + 7 - 1, 36 );
				if( m_PosY < 16 )
					return;
				m_Sprite.setFont( 0);
				m_Sprite.drawText( MathUtil.graphics , "\\0" + getDialogueText( ), m_LineBreaks, 116, 48 - 8 + m_PosY+dstBox + 8, m_FirstLine, 2, 6);
				
			}	
			System.out.println("__________________m_waitTime:" + m_TimerMax + "_______________m_Active:" + isVisible);
			// The continue button shows only on a visible box that waits for the key.
			if( m_TimerMax > 0 ||  !isVisible)
				return;
				btnContinue.setPosition( 306, 9+dstBox +0+ m_PosY );
				btnContinue.draw();
		}
	}
	
	/**
	 * Replaces a space directly before ? ! % $ : or ; with '_', so "Hi !" becomes "Hi_!"; the last
	 * character is only checked as a follower, and empty text passes through.
	 */
	private static String replaceSpacesBeforePunct( String text )
	{
		final StringBuffer buffer = new StringBuffer( text );

		for ( int i = 0; i < ( buffer.length() - 1 ); i++ )
		{
			final char current = buffer.charAt( i );

			if ( ( current == ' ' ) && ( ( buffer.charAt( i + 1 ) == '?' ) || ( buffer.charAt( i + 1 ) == '!' )
			|| ( buffer.charAt( i + 1 ) == '%' ) || ( buffer.charAt( i + 1 ) == '$' )
			|| ( buffer.charAt( i + 1 ) == ':' ) || ( buffer.charAt( i + 1 ) == ';' ) ) )
			{
				buffer.setCharAt( i, '_' );
			}
		}

		return buffer.toString();
	}

	
	final void update( ) {

		if( !initialized ) {
			return;
		}

		
		// Update rear dialogue
		if ( nextDialogue != null )
			nextDialogue.update( );

		// A hidden, unpaused box shows again once its rear box is hidden; otherwise it waits while
		// active.
		if ( !isVisible && !isPause ) {
			if ( nextDialogue != null && !nextDialogue.isVisible )
				isVisible = true;
			else if ( m_Active )
				return;
		}

		// Typing
		if ( m_Speaker != null ) {
			
			if ( m_Active && m_PosY < sizeBox || !m_Active && m_PosY > 0 )
				return;
			// Clamping makes m_Timer equal m_TimerMax once per page, so 30 gives a 30-frame page.
			if ( ++m_Timer > m_TimerMax )
				m_Timer = m_TimerMax;

			if ( m_Timer == m_TimerMax ) {
				// Pages first, then moves to the next line, then deactivates after endIndex.
				if ( m_FirstLine + 2 < m_LineBreaks[0] ) {
					m_FirstLine += 2;
					m_Timer = 0;
					return;
				}

				if ( m_Index < m_endIndex ) {
					m_Index++;
					m_FirstLine = 0;
					m_Timer 	= 0;

					m_LineBreaks = m_Sprite.wrapText( getDialogueText( ), sizeBox-10-10, 0);
					return;
				}

				
				m_Active = false;
				return;
			}	
		}
		else
		{
			btnContinue.update( MathUtil.frameTime );

			if ( !m_Active ) {
				// Resume at the pending line after a speaker switch
				if ( isPause ) {
					m_PosY 		= 0;
					m_Active 	= true;
					m_Index 	= pendingIndex;
					m_FirstLine = 0;
					m_Timer 	= 0;
					isDone 		= true;
					return;
				}

				// Non-head boxes tear down themselves and their rear box; the head box is left as
				// is here.
				if ( !isHead() ) {
					reset();
					if ( nextDialogue != null )
						nextDialogue.reset();
					nextDialogue = null;
					if ( m_TimerMax == 0 && Game.mSound != null )
						Game.mSound.stop();
				}
				return;
			}

			if ( ++m_Timer > m_TimerMax )
				m_Timer = m_TimerMax;

			if ( startTime <= 0L )
				startTime = System.currentTimeMillis();

			// Advance on timer expiry, on key press, or automatically after 2 seconds
			if ( m_TimerMax > 0 && m_Timer == m_TimerMax
					|| m_TimerMax <= 0 && Game.isPressed( Game.KEY_ACTION )
					|| System.currentTimeMillis() - startTime > 2000L && m_TimerMax <= 0 && Game.autoAdvance ) {
				startTime = 0L;
				Game.setCameraMode( 17 );
				isDone = true;
				Game.dialogueAdvanced = true;

				if ( m_FirstLine + 2 < m_LineBreaks[0] ) {
					m_FirstLine += 2;
					m_Timer = 0;
					return;
				}

				// m_beginIndex catches up to m_Index, then steps once: with m_Index 5 and
				// m_beginIndex 3 it becomes 6.
				if ( m_Index < m_endIndex && m_beginIndex < m_endIndex ) {
					if ( m_beginIndex < m_Index )
						m_beginIndex = m_Index;
					m_beginIndex++;

					if ( isHead() ) {
						// The head box keeps tagged lines whose second character is not '0'. Any
						// other line hides it and hands the index back to Game.dialog.
						if ( Game.messages[m_beginIndex].startsWith( "#" ) && Game.messages[m_beginIndex].charAt(1) != '0' ) {
							m_Index++;
							m_FirstLine = 0;
							m_Timer 	= 0;
							m_LineBreaks = m_Sprite.wrapText( getDialogueText( ), 248, 0);
							return;
						}
						isVisible = false;
						Game.dialog.isVisible = true;
						// A different character at index 2 means a different speaker, so
						// Game.dialog restarts through jumpTo; the same speaker only takes the new
						// index.
						if ( Game.messages[m_beginIndex].charAt(2) != Game.messages[Game.dialog.m_Index].charAt(2) ) {
							Game.dialog.jumpTo( m_beginIndex );
							return;
						}
						Game.dialog.m_Index = m_beginIndex;
						return;
					}

					// Tagged lines whose second character is not '0' go to the rear box, created
					// once with this box's sprite, typing flag, range and timer, and this box
					// hides.
					if ( Game.messages[m_beginIndex].startsWith( "#" ) ) {
						if ( Game.messages[m_beginIndex].charAt(1) != '0' ) {
							if ( nextDialogue == null ) {
								nextDialogue = new Effect();
								nextDialogue.begin( null, m_Sprite, mTalking, m_beginIndex, m_endIndex, m_TimerMax );
							}
							else {
								nextDialogue.isVisible = true;
								if ( Game.messages[m_beginIndex].charAt(2) != Game.messages[m_beginIndex - 1].charAt(2) ) {
									nextDialogue.jumpTo( m_beginIndex );
									return;
								}
								nextDialogue.m_Index = m_beginIndex;
							}
							isVisible = false;
							return;
						}

						// A '0' line brings this box back and hides the rear one.
						if ( nextDialogue != null ) {
							isVisible = true;
							nextDialogue.isVisible = false;
						}
						if ( Game.messages[m_beginIndex].charAt(2) != Game.messages[m_beginIndex - 1].charAt(2) ) {
							isVisible = true;
							jumpTo( m_beginIndex );
							return;
						}
					}

					// Plain advance on the same box.
					m_Index++;
					m_FirstLine = 0;
					m_Timer 	= 0;
					m_LineBreaks = m_Sprite.wrapText( getDialogueText( ), 248, 0);
					return;
				}

				// At the end the head stops itself and Game.dialog; any other box stops itself and
				// its rear box.
				if ( isHead() ) {
					stop();
					Game.dialog.stop();
					return;
				}

				stop();
				if ( nextDialogue != null )
					nextDialogue.stop();
			}
		}
	}
}
