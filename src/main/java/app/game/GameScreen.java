/*
 * Drives one full-screen canvas that turns device key events into an array of held-key flags, runs
 * a fixed-step update loop over those flags and paints whatever the current mode selects: a
 * progress-bar screen, the main menu or the game round with its header, score, lives and frame
 * borders. keyPressed and keyReleased only set and clear flags. gameLoop calls update for every 20
 * ms of accumulated time; update reads the flags through handleInput and dispatches to the menu or
 * round held by the midlet, and the screen is repainted afterwards. The round's dirty flags tell
 * drawGame which header parts to redraw, and each flag is cleared once its part is drawn. The loop
 * ends when running turns false, and the mode then decides what paint shows.
 */
package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;
import app.elvanix.Clock;
import app.elvanix.MovingBlock;
import app.view.DeviceInfo;
import app.view.SoundManager;

/**
 * The mode values are shared by paint, update and the input handlers: -1 paints black, 0 the
 * progress screen, 1 the main menu and 2 the round.
 */
public final class GameScreen extends Canvas
{
	// Cheat key sequence (keys 1, 9, 7, 9) //
	public static final byte[] cheatSequence = {7, 10, 9, 10};
	/**
	 * Position in cheatSequence of the key checkCheat waits for next; a wrong key does not reset
	 * it, and it returns to 0 once the whole sequence is entered.
	 */
	private byte cheatIndex = 0;
	/**
	 * Set when the sequence completes; drawIntro shows the announcement while less than 2000 ms
	 * have passed since this time.
	 */
	private long cheatTime;
	
	/**
	 * Holds the shared menu, round, gameState and nextScreen fields; update writes these before it
	 * stops the loop.
	 */
	private GameMIDlet midlet;
	/**
	 * When non-null, paint draws only this and skips the mode switch entirely.
	 */
	public NameInput overlay;
	public byte mode;
	
	////// FLAGS //////
	
	// Header icon position //
	private int titleX;
	
	// Indicates if the header icon position has been computed //
	private boolean titleInitialized;
	
	// Indicates main loop state //
	public boolean running;
	
	// Indicates if the screen needs to be repainted //
	public static boolean needsRepaint = false;
	
	// Input control //
	public boolean[] keyStates = new boolean[11];
	
	// Time counters //
	private long accumulator, lastFrameTime;
	
	public GameScreen(GameMIDlet midlet)
	{
		this.midlet = midlet;
		enableFullScreen();
		// Clears every key flag, so nothing held before construction acts in the first update.
		reset();
	}
	
	public final void reset()
	{
		titleInitialized = false;
		clearKeys();
		System.currentTimeMillis();
	}
	
	public final void openMenu()
	{
		// Already on the menu //
		if(midlet.round.state == 16) return;
		
		// Order matters: saveState runs while the round is still in its current state, then the
		// state becomes 16 with the current clock time, and the menu is marked for redraw.
		midlet.round.saveState();
		midlet.round.setState((byte) 16, Clock.now());
		midlet.round.invalidateMenu();
	}
	
	private final void enableFullScreen()
	{
		setFullScreenMode(true);
	}

	/**
	 * When the canvas is hidden, only a round that is playing (gameState 1, mode 2) is sent to the
	 * menu; with no round nothing happens.
	 */
	public final void hideNotify()
	{
		// Entering background: pause the running game //
	    if (midlet.round == null)
	        ;
	    else if (midlet.gameState == 1  
	             && mode == ((byte) 2)) {
	        openMenu();
	    }
	}

	public final void showNotify()
	{
	}

	///// INPUT ////

	public final void keyPressed(int keyCode)
	{
		// Events that arrive while the loop is stopped are dropped, so no flag is left set for the
		// next run of gameLoop.
		if(!running) return;
		// Codes 4 and 1 of either sign set flags 6 and 5 and return at once, so they never also
		// count as numeric or direction keys.
		if(Math.abs(keyCode) == 4)
		{
			pressKey((byte) 6);
			return;
		}
		if(Math.abs(keyCode) == 1)
		{
			pressKey((byte) 5);
			return;
		}
		getGameAction(keyCode);
		GameMIDlet.handleKey(keyCode);

		// Cheat keys //
		if(keyCode == Canvas.KEY_NUM1)
		{
			// Keys 1, 3, 7 and 9 set flags 7 to 10 and return before the game-action lookup, so
			// they never also set a direction flag.
			pressKey((byte) 7);
			return;
		}
		if(keyCode == Canvas.KEY_NUM3)
		{
			pressKey((byte) 8);
			return;
		}
		if(keyCode == Canvas.KEY_NUM7)
		{
			pressKey((byte) 9);
			return;
		}
		if(keyCode == Canvas.KEY_NUM9)
		{
			pressKey((byte) 10);
			return;
		}
			
		// Through getGameAction, direction keys and numeric keys 2, 4, 5, 6 and 8 set the same
		// flags. Left, fire and right are separate ifs, so one code can set more than one of them,
		// while up and down exclude each other.
		int viewKey = getGameAction(keyCode);

		// Left //
		if (keyCode == Canvas.KEY_NUM4 || viewKey == Canvas.LEFT) {
			pressKey((byte) 0);
		}

		// Fire //
		if (keyCode == Canvas.KEY_NUM5 || viewKey == Canvas.FIRE) {
			pressKey((byte) 4);
		}

		// Right //
		if(keyCode == Canvas.KEY_NUM6 || viewKey == Canvas.RIGHT) {
			pressKey((byte) 1);
		}

		// Up //
        if(keyCode == Canvas.KEY_NUM2 || viewKey == Canvas.UP) {
			pressKey((byte) 2);
		}
	     else if (keyCode == Canvas.KEY_NUM8 || viewKey == Canvas.DOWN) {
			pressKey((byte) 3);
		}
	}
	
	public final void keyReleased(int keyCode)
	{
		if(!running) return;
		if (keyCode == 1) {
			releaseKey((byte) 5);
			return;
		}
		if (keyCode == 4) {
			releaseKey((byte) 6);
			return;
		}

		// Release move when lift hands //
		int viewKey = getGameAction(keyCode);

		// Fire
		if(keyCode == Canvas.KEY_NUM5 || viewKey == Canvas.FIRE)
		{
			releaseKey((byte) 4);
		}

		//Left
		if(keyCode == Canvas.KEY_NUM4 || viewKey == Canvas.LEFT)
		{
			// Releasing left or right during a round restarts the board animation before the flag
			// is cleared.
			switch(mode){
				case 2:
					midlet.round.restartBoardAnimation();
					break;
			}
			releaseKey((byte) 0);
		}

		//Right
		if(keyCode == Canvas.KEY_NUM6 || viewKey == Canvas.RIGHT)
		{
			switch(mode){
				case 2:
					midlet.round.restartBoardAnimation();
					break;
			}
			releaseKey((byte) 1);
		}

		//Up
		if(keyCode == Canvas.KEY_NUM2 || viewKey == Canvas.UP)
		{
			releaseKey((byte) 2);
		}
		//Down
		else if(keyCode == Canvas.KEY_NUM8 || viewKey == Canvas.DOWN)
		{
			releaseKey((byte) 3);
		}
		// Cheat keys //
		else if(keyCode == Canvas.KEY_NUM1)
		{
			releaseKey((byte) 7);
		}
		else if(keyCode == Canvas.KEY_NUM3)
		{
			releaseKey((byte) 8);
		}
		else if(keyCode == Canvas.KEY_NUM7)
		{
			releaseKey((byte) 9);
		}
		else if(keyCode == Canvas.KEY_NUM9)
		{
			releaseKey((byte) 10);
		}
	}
    
	/**
	 * Restore all keys states to false.
	 */
	public final void clearKeys()
	{
		for(int i = 0; i < keyStates.length; i++)
		{
			keyStates[i] = false;
		}
	}

	private void pressKey(byte key)
	{
		// Indices outside 0..10 are ignored instead of throwing ArrayIndexOutOfBoundsException.
		if(key >= 0 && key < keyStates.length)
		{
			keyStates[key] = true;
		}
	}

	public final void releaseKey(byte key)
	{
		if(key >= 0 && key < keyStates.length)
		{
			keyStates[key] = false;
		}
	}

    private void moveUp()
    {
        switch (mode)
        {
            case 1: {
                midlet.mainMenu.moveUp();
                // In the main menu the flag is cleared after one step, so a held key moves the
                // selection once and not on every 20 ms update.
                releaseKey((byte) 2);
                break;
            }
            case 2:
                // During a round, up acts only in the state-16 menu; in any other state the flag
                // stays set and nothing happens.
                switch (midlet.round.state)
                {
                    case 16:
                        midlet.round.menuUp();
                        releaseKey((byte) 2);
                        break;
                }
                return;
        }
    }

    private void moveDown()
    {
        switch (mode)
        {
            case 1: {
                midlet.mainMenu.moveDown();
                releaseKey((byte) 3);
                break;
            }
            case 2:
                switch (midlet.round.state)
                {
                    case 16:
                            midlet.round.menuDown();
                            releaseKey((byte) 3);
                            break;
                }
                return;
        }
    }

    private void moveLeft()
    {
        switch (mode)
        {
            case 1: {
                midlet.mainMenu.selectPrevious();
                releaseKey((byte) 0);
                break;
            }
            case 2:
                // The flag is not cleared here, so holding left calls round.moveLeft on every
                // update step while the round is active.
                if(midlet.round.isActiveState()){
                    midlet.round.moveLeft();
                    return;
                }
                break;
        }
    }


    private void moveRight()
    {
        switch (mode)
        {
            case 1: {
                midlet.mainMenu.selectNext();
                releaseKey((byte) 1);
                break;
            }
            case 2:
                // As with left, a held right key keeps calling round.moveRight on each step.
                if(midlet.round.isActiveState()){
                    midlet.round.moveRight();
                    return;
                }
            break;
        }
    }
    
    private void fire()
	{
		switch(mode)
		{
			// In mode 0, fire ends the loop.
			case 0:
				releaseKey((byte) 4);
				releaseKey((byte) 5);
				running = false;
			break;

			case 1:
				midlet.mainMenu.onFire();
				releaseKey((byte) 4);
				releaseKey((byte) 5);
			return;

			case 2:
				switch(midlet.round.state)
				{
					// From state 0, a round returning from a bonus goes to state 2 with
					// freezeBalls(1) and clears the flag; otherwise it goes to state 1.
					case 0:
                        if(midlet.round.returningFromBonus){
                            midlet.round.setState((byte) 2, Clock.now());
                            midlet.round.freezeBalls((byte) 1);
                            midlet.round.returningFromBonus = false;
                        }else{
                            midlet.round.setState((byte) 1, Clock.now());
                        }
                        break;
					case 16:
						// Confirm the upgrade menu //
						midlet.round.selectMenuItem();
	               break;
					default: 
						if(midlet.round.isActiveState()){
                            // Holding power-up 10 turns fire into setting detonate instead of
                            // launching balls.
                            if(midlet.round.hasPowerUp((byte) 10)){
                                midlet.round.detonate = true;
                            }else{
                                midlet.round.launchBalls((byte) 1);
                            }
                        }
						break;
				}
				// Clearing flags 4, 5 and 6 makes one press of fire act only once during a round.
				releaseKey((byte) 4);
				releaseKey((byte) 5);
				releaseKey((byte) 6);
				return;
		}
	}

    private void cancel()
    {
        switch (mode)
        {
            case 1:
                midlet.mainMenu.onBack();
                break;

            case 2:
                switch (midlet.round.state)
                {
                    // Cancel from the state-16 menu resumes the round; from any other round state
                    // it opens the menu.
                    case 16:
                        midlet.round.resume();
                        break;
                    default:
                        openMenu();
                        break;
                }
                break;

            // Other modes return here and leave flag 6 set.
            default:
                return;
        }
        releaseKey((byte) 6);
    }

	/** Toggles the bottom wall. */
	private void toggleBottomWall()
	{
		switch(mode)
		{
			case 2:
				// The action applies only during a round once cheatsEnabled is set, and the flag
				// is cleared only then.
				if(GameMIDlet.cheatsEnabled)
				{
                    GameMIDlet.bottomWallEnabled = !GameMIDlet.bottomWallEnabled;
					releaseKey((byte) 7);
				}
			break;
		}
	}

	/** Go to next level in menu. */
	private void skipStage()
	{
		switch(mode)
		{
			case 2:
				if(GameMIDlet.cheatsEnabled)
				{
					// Read by update when the round reports pending action 3.
					GameMIDlet.skipLevel = true;
					releaseKey((byte) 8);
				}
			break;
		}
	}

	/** Skips ahead to the next boss level. */
	private void fastForward()
	{
		switch(mode)
		{
			case 2:
				if(GameMIDlet.cheatsEnabled)
				{
					// Also read on pending action 3, where levels advance until a boss level is
					// reached.
					GameMIDlet.skipToBoss = true;
					releaseKey((byte) 9);
				}
			break;
		}
	}

	private void handleInput()
	{
		// Key combination: exit hopper mode //
		if(keyStates[0] && keyStates[1])
		{
			// Left and right held together restart the board animation in an active round and skip
			// all other input for that step.
			if(midlet.round.isActiveState())
			{
				midlet.round.restartBoardAnimation();
			}
			return;
		}
		// Possible direction //
		if(keyStates[1])
		{
			moveRight();
		}
		else if(keyStates[0])
		{
			moveLeft();
		}
		if(keyStates[2])
		{
			moveUp();
		}
		else if(keyStates[3])
		{
			moveDown();
		}
		if(keyStates[6])
		{
			cancel();
		}
		// Either flag 4 or flag 5 triggers fire.
		if( keyStates[4]
		|| keyStates[5])
		{
			fire();
		}
		if(keyStates[6])
		{
			cancel();
		}
		
        // Cheat keys //
        if(keyStates[7]) { toggleBottomWall(); }
        if(keyStates[8])
        {
            skipStage();
        }
        if(keyStates[9])
        {
            fastForward();
        }
	}

	/**
	 * Overall screen rendering method. It doesn't render wall, hopper or energy bar directly. 
	 */
	public final void paint(Graphics g)
	{
		// Main finite state machine //
		if(running)
		{
		    // An overlay replaces the whole frame while it is set.
		    if (overlay != null) {
		        overlay.paint(g);
		        return;
		    }
		    
			switch(mode)
			{
				// Mode -1 clears the 130x130 area to black.
				case -1:
					fillRectColor(g, 0, 0, 130, 130, 0xFF000000);
				return;
		
				case 0:
					drawLevelSelect(g);
				return;
		
				case 1:
					drawIntro(g);
				return;
		
				case 2:
					drawGame(g);
				return;
			}
			return;
		}
		/** Failover safe screen flushing */
		switch(mode)
		{
			// When the loop is stopped, mode 0 still draws the progress screen, and every other
			// mode, including 2, is cleared to black.
			case 0:
				drawLevelSelect(g);
			return;

			default:
				fillRectColor(g, 0, 0, 130, 130, 0xFF000000);
		}
	}

	/**
	 * Draws a box with a one-pixel darker rim, a full-brightness face, a pale top-left edge and a
	 * darker bottom-right edge; for x=5, y=115, w=11, h=7, right is 14 and bottom is 120.
	 */
	private static void drawBevelBox(Graphics g, int hue, int x, int y, int w, int h)
	{
		// Calculate coordinates for inner rectangle //
		final int right = x + w - 2;
		final int bottom = y + h - 2;
		
		// Outer rectangle //
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 65));
		g.fillRect(x, y, w, h);
		
		// Inner rectangle //
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		
		// Inner left and top edges //
		g.setColor(GameMIDlet.hsvToRgb(hue, 47, 100));
		g.drawLine(x + 1, y + 1, x + 1, bottom);
		g.drawLine(x + 1, y + 1, right, y + 1);
		
		// Inner right and bottom edges //
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 82));
		g.drawLine(right, y + 1, right, bottom);
		g.drawLine(x + 1, bottom, right, bottom);
	}

	/** Loading screen with progress bar. */
	private final void drawLevelSelect(Graphics g)
	{
		g.setColor(0xFF000000);
		g.setClip(0, 0, 130, 130);
		g.fillRect(0, 0, 130, 130);
		// The text is drawn over the black 130x130 background before the bar.
		GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[34], 0, 0, 130, 130, 3);

		// Progress bar //
		g.setColor(0xFFFFFFFF);
		// The outline covers x 4..126 and y 114..122, so boxes drawn at y 115 with height 7 fit
		// inside.
		g.drawRect(4, 114, 122, 8);

		// frameCount against frameLimit, over the range 0 to 12, sets how many boxes are drawn.
		int count = GameMIDlet.interpolate(0, 12, midlet.frameCount, midlet.frameLimit);
		int x = 5;
		int hue = 0;
		// Box i starts at x 5 + 10i with width 11, so boxes overlap by one pixel and the twelfth
		// ends at x 125; hue steps by 30 from 0 to 330.
		for(int i = 0; i < count; i++)
		{
			// drawBevelBox sets its own colours, so this colour is replaced at once.
			g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
			GameScreen.drawBevelBox(g, hue, x, 115, 11, 7);
			x += 10;
			hue += 30;
		}
	}

	/** Intro menu. */
	private final void drawIntro(Graphics g)
	{
		// The menu paints first so the announcement text sits on top of it.
		midlet.mainMenu.paint(g);
		// Announce enabled cheats for two seconds //
		if (System.currentTimeMillis()
		- (this.cheatTime)      
		< 2000 
		&& GameMIDlet.cheatsEnabled) {
		    GameMIDlet.standardFont.drawTextAt
		        (g, GameMIDlet.texts[39], 3, 3, 20);
		}
	}
	
	private static void drawGameBackground(Graphics g)
	{
		// Limits drawing to the playfield so the background image does not cover the header or
		// borders.
		g.setClip(5, 19, 120, 115);
		g.drawImage(GameMIDlet.backgroundImage, 5, 19, 20);
	}
	
	private final void drawGame(Graphics g)
	{
		// In state 16 the round paints the whole frame itself, and the background and HUD are
		// skipped.
		switch(midlet.round.state)
		{
			case 16:
				midlet.round.paint(g);
				return;
		}
		// The playfield background is redrawn every frame, while the header parts below are drawn
		// only when flagged.
		GameScreen.drawGameBackground(g);
		// Render game state //
		midlet.round.paint(g);
		
		// Header on demand //
		if(midlet.round.hudDirty)
		{
			// Redraws the full header: the red fill, the banner image and the life icon.
			g.setClip(0, 0, 130, 130);
			g.setColor(0xCC022A);
			g.fillRect(0, 0, 130, 19);
			g.fillRect(0, 16, 130, 3);
			
			// Border color //
			g.setColor(0xCC022A);
			g.drawLine(0, 17, 130, 17);
			
			if(!titleInitialized )
			{
				// Computed once; a life icon 12 pixels wide gives 105 - 12 - 3 = 90, so the icon
				// ends 3 pixels before the lives text at x 105.
				titleX = 105 - GameMIDlet.lifeIcon.getWidth() - 3;	
				titleInitialized = true;
			}
			g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 20);
			// Shift binds looser than minus, so the y is (16 - height) >> 1; an icon 10 high is
			// drawn at y 3, centred in 16 rows.
			g.drawImage(GameMIDlet.lifeIcon, titleX, 16 - GameMIDlet.lifeIcon.getHeight() >> 1, 20);
			// Each dirty flag is cleared after drawing, so its part is redrawn only after the
			// round sets the flag again.
			midlet.round.hudDirty = false;
		}
		
		// Banner on demand //
		if(midlet.round.powerUpsReset)
		{
			drawTopBanner(g);
            midlet.round.powerUpsReset = false;
		}
		
		/* HUD (string) */
		if(midlet.round.livesDirty)
		{
			// The clip keeps the redraw inside the 19-row header.
			g.setClip(0, 0, 130, 19);
			drawRightHud(g);
			midlet.round.livesDirty = false;
		}
		
		/* Score (string) */
		if(midlet.round.scoreDirty)
		{
			g.setClip(0, 0, 130, 19);
			drawLeftHud(g);
			midlet.round.scoreDirty = false;
		}
		
		/* Frame borders */
		if(midlet.round.frameDirty)
		{
			drawFrameBorders(g);
			drawBottomEdge(g);
			midlet.round.frameDirty = false;
		}
		
		// With a status text, the text box is drawn and a message is shown only if it is texts[8].
		if(midlet.round.statusText != null)
		{
			drawBottomEdge(g);
			drawTextBox(g, midlet.round.statusText);
		    
			// This is a reference comparison, so only the very String object from texts[8]
			// matches.
			if(midlet.round.message == GameMIDlet.texts[8])
			{
				drawMessage(g, midlet.round.message);
			}
		}
		else
		{
			drawBottomEdge(g);
			
			if(midlet.round.message != null)
			{
				drawMessage(g, midlet.round.message);
			}
		}
		
		// Once a message expires, the bottom edge is repainted a further time and the flag is
		// cleared.
		if(midlet.round.messageExpired)
		{
			drawBottomEdge(g);
			midlet.round.messageExpired = false;
		}
		
		// Hopper energy onscreen display //
		if(midlet.round.bossActive)
		{
			// While bossActive, the player's energy bar is drawn over the playfield.
			drawOverlayPanel(g);
		}
		
		// Any non-zero width draws the bar strip; drawTitle handles widths of 2 or less
		// separately.
		if(midlet.round.powerUpBarWidth != 0)
		{
			drawTitle(g, midlet.round.powerUpBarWidth);
		}
		Clock.drawScrollIndicator(g);
	}

	public static final void drawCheckerboard(Graphics g, int x, int y, int w, int h)
	{
		// Clips to the panel so single-pixel dots cannot spill outside it.
		g.setClip(x, y, w, h);
		// Grey dot color //
		g.setColor(0xFF9B9B9B);

		// Loop around panel width and height //
		for(int row = 0, rowY = y; row < h; row++, rowY++)
		{
			for(int col = 0, colX = x; col < w; col++, colX++)
			{
				// A dot is set where row and column are both even or both odd; in a 2-wide strip
				// the dot alternates between column 0 and column 1 on each row.
				switch(row % 2)
				{
					// Even rows: fill even columns //
					case 0:
						if(col % 2 == 0)
						{
							g.fillRect(colX, rowY, 1, 1);
						}
					break;

					// Odd rows: fill odd columns //
					default:
						if(col % 2 == 1)
						{
							g.fillRect(colX, rowY, 1, 1);
						}
					break;
				}
			}
		}
		// Restores the full-screen clip for the callers that draw after this.
		g.setClip(0, 0, 130, 130);
	}

	/**
	 * Draw a message string.
	 */
	private static void drawMessage(Graphics g, String str)
	{
		g.setClip(0, 0, 130, 130);
		GameMIDlet.standardFont.drawTextAt(g, str, 65, 65, 3);
	}

	private static void drawTextBox(Graphics g, String str)
	{
		// The text is drawn inside a 110x104 area starting at (7, 21), below the header.
		g.setClip(0, 19, 125, 133);
		GameMIDlet.standardFont.drawText(g, str, 7, 21, 110, 104, 3);
	}

	private final void drawLeftHud(Graphics g)
	{
		// HUD label //
		g.setClip(3, 16 - (GameMIDlet.gameFont.height) >> 1,
		56, (GameMIDlet.gameFont.height));
		// Color //
		g.setColor(0xFF093A);
		// Filling the 56-wide strip first covers the old score before the new one is drawn; its y
		// is (16 - font height) >> 1.
		g.fillRect(3, 16 - (GameMIDlet.gameFont.height) >> 1,
		56, (GameMIDlet.gameFont.height));
		GameMIDlet.gameFont.drawTextAt(g, Clock.formatScore(),
		3, 16 - (GameMIDlet.gameFont.height) >> 1, 20);
	}
	
	private final void drawRightHud(Graphics g)
	{
		// Redraws the banner, then the score, then the life icon, so the lives redraw also
		// restores the rest of the header.
		g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 20);
		drawLeftHud(g);
		g.setClip(titleX, 16 - GameMIDlet.lifeIcon.getHeight() >> 1, GameMIDlet.lifeIcon.getWidth(), GameMIDlet.lifeIcon.getHeight());
		g.drawImage(GameMIDlet.lifeIcon, titleX, 16 - GameMIDlet.lifeIcon.getHeight() >> 1, 20);
		// The lives text is clipped to 22 pixels starting at x 105.
		g.setClip(105, 16 - (GameMIDlet.numericFont.height) >> 1,
		22, (GameMIDlet.numericFont.height));
		GameMIDlet.numericFont.drawTextAt(g,
		Clock.formatLives(), 105, 16 - (GameMIDlet.numericFont.height) >> 1, 20);
	}
	
	private static void drawBottomEdge(Graphics g)
	{
		g.setColor(0x0C479D);
		g.setClip(0, 130, 130, 3);
		g.fillRect(0, 130, 130, 3);
	}
	
	/**
	 * Draw the hopper's energy bar.
	 */
	private final void drawOverlayPanel(Graphics g) {
		g.setClip(0, 0, 130, 130);
        // The bar is placed relative to the player, with zero offsets.
        drawEnergyBar(g, midlet.round.player, 0, 0);
	}
	
	/**
	 * Draws a hopper's energy bar.
	 * 
	 * @param g - {@link Graphics} to render to
	 * @param hopper - {@link Hopper} instance
	 * @param x - render sprite on desired x cursor
	 * @param y - render sprite on desired y cursor
	 */
	private static void drawEnergyBar(Graphics g, MovingBlock hopper, int x, int y)
	{
		// The bar sits 11 pixels above the block's top and 5 to its left; for x=40 and top=100 it
		// is drawn at (35, 89).
		int posY = hopper.getTop() - 6 - 5 - y, posX = hopper.x - 5 - x;
		// energy is the number of lives lost from the starting count for the current difficulty.
		final byte energy =(byte) (MovingBlock.startLives[GameMIDlet.difficulty] - hopper.lives);
		// Shadow //
		 g.setColor(0xFF000000);
		 // An 11x5 black shadow; the coloured bar inside is at most 9 wide and 3 high, leaving a
		 // one-pixel rim.
		 g.fillRect(posX, posY, 11, 5);
		 
		
		g.setColor(GameMIDlet.hsvToRgb(GameMIDlet.interpolate(114, 0, energy,
		MovingBlock.startLives[GameMIDlet.difficulty]), 100, 100));
		g.fillRect(posX + 1, posY + 1, GameMIDlet.interpolate(9, 0, energy,
		MovingBlock.startLives[GameMIDlet.difficulty]), 3);
	}
	
	private final void drawFrameBorders(Graphics g)
	{	
		// Fills and checkerboards come first so the border lines are drawn on top of them.
		drawSideBorders(g);
		drawFrameBordersLines(g);
	}
	
	private static void drawFrameBordersLines(Graphics g)
	{
		g.setClip(0, 0, 130, 130);
		
		// Each side gets two black lines with a white line between them; the bottom gets two black
		// lines around a blue one.
		g.setColor(0xFF000000);
		// Left border //
		g.drawLine(2, 19, 2, 133);
		g.drawLine(4, 19, 4, 133);
		
		// Right border //
		g.drawLine(125, 19, 125, 133);
		g.drawLine(127, 19, 127, 133);
		
		// Bottom border //
		g.drawLine(0, 134, 130, 134);
		g.drawLine(0, 136, 130, 136);
		g.setColor(0xFFFFFFFF);
		g.drawLine(3, 18, 3, 134);
		g.drawLine(126, 18, 126, 134);
		g.setColor(0x0C479D);
		g.drawLine(0, 135, 130, 135);
	}
	
	private static void drawSideBorders(Graphics g)
	{
		g.setClip(0, 0, 130, 130);
		
		// The 2-pixel strips at x 0 and x 128 are filled black before the grey dots go on.
		g.setColor(0x00000000);
		g.fillRect(0, 19, 2, 115);
		g.fillRect(128, 19, 2, 115);
		
		drawCheckerboard(g, 0, 19, 2, 115);
		drawCheckerboard(g, 128, 19, 2, 115);
	}

	/**
	 * Draw the top game banner.
	 */
	private static void drawTopBanner(final Graphics g)
	{
		// The clip keeps the 130x19 fill to rows 13..15, so only that strip takes the theme
		// colour.
		g.setClip(0, 13, 130, 3);
		// The level divided by levelsPerTheme picks the colour row, and column 1 of that row is
		// used.
		g.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][1]);
		g.fillRect(0, 0, 130, 19);
	}

	private final void drawTitle(final Graphics g, final int width)
	{
		g.setClip(0, 13, 130, 3);
		g.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][1]);
		g.fillRect(0, 0, 130, 19);
		
		// For width 40 the black bar covers x 0..39 and the green line runs from x 1 to 38 on row
		// 14.
		if(width > 2)
		{
			g.setColor(0xFF000000);
			g.fillRect(0, 13, width, 3);
			g.setColor(0xFF00FF00);
			g.drawLine(1, 14, width -2, 14);
			return;
		}
		// A width of 2 or less, including a negative one, redraws the whole red header and the HUD
		// instead of a bar.
		g.setClip(0, 0, 130, 130);
		g.setColor(0xCC022A);
		g.fillRect(0, 0, 130, 19);
		drawRightHud(g);
	}

	/**
	 * Draw a filled rectangle.
	 * 
	 * @param g  - {@link javax.microedition.lcdui.Graphics}
	 * @param x  - X position of top-left corner
	 * @param y  - Y position of top-left corner
	 * @param w - Rectangle width
	 * @param h - Rectangle height
	 * @param color - Color in RGB
	 */
	public static final void fillRectColor(Graphics g, final int x, final int y, final int w, final int h, final int color)
	{
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	/**
	 * Restore clipping region to default size of 130x130.
	 * 
	 * @param g - {@link javax.microedition.lcdui.Graphics}
	 */
	public static final void resetClip(final Graphics g)
	{
		g.setClip(0, 0, 130, 130);
	}
	
	private final void resetTimer()
	{
		// Starting from now keeps the first elapsed time from including the time before the loop
		// began.
		lastFrameTime = System.currentTimeMillis();
		accumulator = 0;
	}
	
	/** Upper bound for the elapsed time of one frame. */
	private static final int MAX_FRAME_TIME = 80;
	/** Fixed logic update step. */
	private static final int UPDATE_STEP = 20;
	/**
	 * @return elapsed time in milliseconds
	 */
	private final long consumeElapsed()
	{
		long current = 0;
		long real = (current = System.currentTimeMillis()) - lastFrameTime;
		lastFrameTime = current;
		// A long stall counts as only 80 ms; a 500 ms pause therefore yields at most four 20 ms
		// updates.
		return (real < MAX_FRAME_TIME) ? real : MAX_FRAME_TIME;
	}
	
	private final void update(final long frameTime)
	{
		switch(mode)
		{
			// Mode 0 only reads input, where fire ends the loop.
			case 0:
				handleInput();
			return;

			case 1:
				// Intro finished //
				if(midlet.mainMenu.finished)
				{
					// A finished menu stops the loop; nextState 0 sets gameState 1 and 1 sets -1,
					// while any other value leaves gameState unchanged.
					running = false;
					switch(midlet.mainMenu.nextState)
					{
						case 0:
                            midlet.gameState = 1;
						break;

						case 1:
                            midlet.gameState = -1;
						break;

						default:
						return;
					}
					return;
				}
				// The key sequence is checked only when screenState is 2 and one of flags 7 to 10
				// is held.
				if(midlet.mainMenu.screenState == 2
				&& (keyStates[9]
						|| keyStates[7] 
						|| keyStates[10]
						|| keyStates[8]))
				{
					checkCheat();
				}
                System.currentTimeMillis();
				handleInput();
				midlet.mainMenu.tick(frameTime);
				// Clearing the flags after each menu tick makes every press act on a single step
				// only.
				clearKeys();
			break;

			case 2:
				// Game stop and begin //
				if(midlet.round.actionPending)
				{
					// A pending action ends the round; values 0 to 3 stop the loop after they are
					// handled.
					switch(midlet.round.pendingAction){
						case 0:{
                            // Progress is saved and the music is switched before control returns
                            // to screen 2.
                            GameMIDlet.saveProgress();
                            SoundManager.getInstance().stop(GameMIDlet.gameMelodyId);
                            SoundManager.getInstance().play(GameMIDlet.menuMusic);
                            
                            midlet.mainMenu.musicStarted = false;
                            midlet.gameState = 0;
                            midlet.nextScreen = 2;
                            mode = -1;
                            break;
    				    }
    				    case 1:
                        {
                            // The saved record is cleared first; with a score server, the player's
                            // choice picks screen 17 for 1 and screen 2 otherwise.
                            GameMIDlet.clearRecord("savedhyperblocks");
                            
                            if (DeviceInfo.hasScoreServer)
                            {
                                byte[] buttons = {0, 2};
                                int userInput = NameInput.showMenu(GameMIDlet.highscoreStrings[3], GameMIDlet.standardFont, 0xFF0F325A, 1, (byte) 3, GameMIDlet.tickSprite, buttons, null, this);
                                if (userInput == 1)
                                {
                                    midlet.gameState = 0;
                                    midlet.nextScreen = 17;
                                }
                                else
                                {
                                    midlet.gameState = 0;
                                    midlet.nextScreen = 2;
                                }
                                mode = -1;
                            }
                            else
                            {
                                midlet.gameState = 0;
                                midlet.nextScreen = 2;
                                mode = -1;
                            }
    					}
    					break;
                        // Action 2 goes straight to screen 16.
                        case 2:
    			    		{
    			    			midlet.gameState = 0;
    			    			midlet.nextScreen = 16;
    							mode = -1;
    			    		}
    					break;
	    				case 3:{
                         // The loop advances at least once and stops at the first level that
                         // isBossLevel accepts.
                         if(GameMIDlet.skipToBoss){
                            do{
                                GameMIDlet.advanceLevel();
                            }while(!GameMIDlet.isBossLevel(GameMIDlet.getLevel()));
                         }else if(GameMIDlet.skipLevel){                               
                                GameMIDlet.advanceLevel();
                                GameMIDlet.skipLevel = false;
                         }else{
                             // At levels 6, 12, 24 and 35 the level advances only if
                             // bonusUnlocked, and the flag is then cleared; otherwise the level
                             // stays the same.
                             switch (GameMIDlet.getLevel())
                             {
                                case 6:
                                case 12:
                                case 24:
                                case 35:
                                    if (GameMIDlet.bonusUnlocked)
                                    {
                                        GameMIDlet.advanceLevel();
                                        GameMIDlet.bonusUnlocked = false;
                                    }
                                    break;
                                default:
                                    // Level 39 goes to screen 16 instead of advancing.
                                    if (GameMIDlet.getLevel() == 39)
                                    {
                                        midlet.gameState = 0;
                                        midlet.nextScreen = 16;
                                        mode = -1;
                                        running = false;
                                        break;
                                    }
                                    GameMIDlet.advanceLevel();
                                    break;
                             }
                         }
                    	mode = -1;
					}
					break;

						// Any other action returns and skips input and the round update for this
						// step, and the loop keeps running.
						default:
						return;
				}
				running = false;
				return;
				}
				// Input is handled before the round update, so moves and launches apply within the
				// same step.
				handleInput();
				midlet.round.update(frameTime);
			return;
		}    
	}

    private final void checkCheat()
    {
        if(GameMIDlet.cheatsAllowed
        && keyStates[cheatSequence[cheatIndex]])
        {
            // The key's flag is cleared on acceptance, so holding it counts once; for example,
            // holding key 1 (flag 7) moves the index to 1, which then waits for flag 10.
            releaseKey(cheatSequence[cheatIndex]);

            cheatIndex++;

            // Whole sequence entered //
            if((cheatIndex == cheatSequence.length))
            {
                // Activate cheat flag //
                GameMIDlet.cheatsEnabled = true;
                // Flash announcement on screen //
                cheatTime = System.currentTimeMillis();
                // Resetting the index lets the sequence be entered again.
                cheatIndex = 0;
            }
        }
    }

	/** Main loop. */
	public final void gameLoop()
	{
		final byte OFFSET_UPDATE = UPDATE_STEP;
		running = true;
		resetTimer();
		
		/**
		 * Simulation loop. Uses the time difference and an accumulator so the simulation runs at a constant rate.
		 */
		while(running)
		{
			// For example, with 5 ms carried over and 45 ms elapsed, 50 runs two 20 ms updates and
			// leaves 10; because the test is strictly greater than, exactly 20 waits for the next
			// pass.
			accumulator += consumeElapsed();
			needsRepaint = false;
			// Checking running inside the inner loop stops further updates as soon as an update
			// ends the loop.
			while(accumulator > OFFSET_UPDATE && running)
			{
			       needsRepaint = true;
				update(OFFSET_UPDATE);
				accumulator -= OFFSET_UPDATE;
			}
        // Paint only after an update //
			if(needsRepaint)
			{
				// serviceRepaints makes paint finish before the next pass, so painting does not
				// overlap with updates.
				repaint();
				serviceRepaints();
			}
	        // The short sleep keeps the loop from spinning when no update is due.
	        try { Thread.sleep(5); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}
}
