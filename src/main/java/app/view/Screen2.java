/*
 * Runs the game's full-screen canvas: runLoop drives fixed 20 ms update steps and repaints only
 * after a step ran. keyPressed and keyReleased set and clear slots in keyHeld, and processKeys
 * reads those slots each step. It sends them to the level screen (screenState 1) or to the play
 * screen held in midlet.round (screenState 2), and handlers release a slot once acted on.
 * Painting picks the loading bar, level screen or play screen by screenState, and the play
 * screen's HUD parts are redrawn only when the round's redraw flags are set. Ending a session
 * writes the next gameState and nextScreen into the midlet and sets running to false, which exits
 * runLoop.
 */
package app.view;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.elvanix.Clock;
import app.elvanix.MovingBlock;
import z.playw.hyperblocks.GameMIDlet;

public final class Screen2 extends Canvas {

	public static final int screenWidth = Screen.screenWidth;

	public static final int screenHeight = Screen.screenHeight;

	/**
	 * Fixed-point ratio in thousandths of the screen height to a 208-pixel reference; a 320-pixel
	 * screen gives 320*1000/208 = 1538, so topBarHeight below is 26*1538/1000 = 39.
	 */
	public static final int scaleY = screenHeight * 1000 / 208;

	/**
	 * Same thousandths ratio for width against 176 pixels; a 240-pixel screen gives 1363, making
	 * marginX and hudPadding 5*1363/1000 = 6.
	 */
	public static final int scaleX = screenWidth * 1000 / 176;

	public static final int topBarHeight = 26 * scaleY / 1000;

	/**
	 * topLineY and topBarBottom bracket a 6-pixel band around topBarHeight; drawTopBand and
	 * drawProgressBar paint the 3 rows starting at topLineY.
	 */
	public static final int topLineY = topBarHeight - 3;

	public static final int topBarBottom = topBarHeight + 3;

	/**
	 * Centres a 240-pixel board horizontally; on a 240-pixel-wide screen boardX is 0 and
	 * boardWidth equals the full width.
	 */
	public static final int boardX = (screenWidth - 240) >> 1;

	public static final int boardY = topBarBottom;

	public static final int boardWidth = screenWidth - (boardX << 1);

	public static final int panelX = boardX;

	public static final int panelY = boardY;

	public static final int dividerY = topBarBottom;

	/**
	 * The board area is 228 rows tall below the top bar; the bottom bar runs from here to the
	 * screen bottom, and textY and iconCenterY sit halfway down it.
	 */
	public static final int bottomBarY = boardY + 228;

	public static final int rightEdgeX = boardX + boardWidth;

	public static final int gridX = boardX;

	public static final int centerX = screenWidth >> 1;

	public static final int textY = bottomBarY + ((screenHeight - bottomBarY) >> 1);

	public static final int iconRightX = boardX + boardWidth - 5;

	public static final int iconX = iconRightX - 5;

	public static final int iconCenterY = bottomBarY + ((screenHeight - bottomBarY) >> 1);

	public static final int iconY = iconCenterY - 4;

	public static final int marginX = 5 * scaleX / 1000;

	/**
	 * Left edge of a 39-pixel-wide score field kept marginX from the right screen edge; lifeIconX
	 * is placed to its left.
	 */
	public static final int rightHudX = screenWidth - marginX - 39;

	public static final int hudPadding = 5 * scaleX / 1000;

	/**
	 * Slot indices into keyHeld, not key codes: slots 7, 10, 9, 10 come from the '1', '9', '7',
	 * '9' keys in keyPressed, and checkCombo expects them in this order.
	 */
	public static final byte[] comboKeys = { 7, 10, 9, 10 };

	private GameMIDlet midlet;

	/**
	 * Selects the active mode: -1 shows black, 0 the loading bar, 1 the level screen, 2 the play
	 * screen; update, paint and every input handler switch on it.
	 */
	public byte screenState;

	public boolean running;

	/**
	 * Eleven held-key slots: 0 left, 1 right, 2 up, 3 down, 4 fire, 5 and 6 the raw codes 6 and 7,
	 * and 7 to 10 the '1', '3', '7' and '9' keys.
	 */
	public boolean[] keyHeld;

	/**
	 * When set while running, paint draws only this dialog and skips the mode screens.
	 */
	public DialogBox dialog;

	/**
	 * Position within comboKeys; it advances only on a matching slot and returns to 0 once the
	 * sequence completes.
	 */
	private byte comboIndex = 0;

	/**
	 * Time the combo completed; drawMenu shows a notice for 2000 ms after it.
	 */
	private long comboTime;

	/**
	 * Set by runLoop when at least one update step ran in the current pass; that is the signal to
	 * repaint.
	 */
	public static boolean frameDrawn = false;

	private long lastTickTime;

	/**
	 * Unconsumed milliseconds carried between passes of runLoop; each update step removes 20.
	 */
	private long tickAccumulator;

	/**
	 * Left x of the life icon in the top bar, computed from the icon width the first time the bar
	 * is drawn after reset.
	 */
	private int lifeIconX;

	private boolean layoutDone;

	public Screen2(GameMIDlet midlet) {
		this.keyHeld = new boolean[] { false, false, false, false, false, false,
				false, false, false, false, false };
		this.midlet = midlet;
		this.enableFullScreen();
		this.reset();
	}

	/**
	 * Clearing layoutDone makes drawGame recompute lifeIconX on its next top-bar redraw; held keys
	 * are dropped so nothing carries over.
	 */
	public final void reset() {
		this.layoutDone = false;
		this.clearKeys();
		System.currentTimeMillis();
	}

	private final void enableFullScreen() {
		setFullScreenMode(true);
	}

	/**
	 * Moves the play screen into state 16 unless it is already there, so a second call, such
	 * as from hideNotify and then the slot 6 key, does nothing.
	 */
	public final void pauseGame() {
		if (this.midlet.round.state != 16) {
			this.midlet.round.saveState();
			this.midlet.round.setState((byte) 16, Clock.now());
			this.midlet.round.invalidateMenu();
		}
	}

	/**
	 * Called by the platform when the canvas leaves the screen; only during play (gameState 1 with
	 * screenState 2) does it force the play screen into state 16.
	 */
	public final void hideNotify() {
		if (this.midlet.round != null) {
			if (this.midlet.gameState == 1) {
				if (this.screenState == 2)
					this.pauseGame();
			}
		}
	}

	public final void showNotify() {
	}

	/**
	 * Nothing is recorded unless runLoop is active. Codes 7 and 6 are matched by absolute value,
	 * so negative codes map to the same slots, before getGameAction is consulted.
	 */
	public final void keyPressed(int kc) {
		if (!this.running)
			return;
		if (Math.abs(kc) == 7) {
			this.pressKey((byte) 6);
			return;
		}
		if (Math.abs(kc) == 6) {
			this.pressKey((byte) 5);
			return;
		}
		int action = this.getGameAction(kc);
		GameMIDlet.handleKey(kc);
		// Digits 1, 3, 7 and 9 return before the direction checks, so they never also set a
		// direction slot.
		if (kc == '1') {
			this.pressKey((byte) 7);
			return;
		}
		if (kc == '3') {
			this.pressKey((byte) 8);
			return;
		}
		if (kc == '7') {
			this.pressKey((byte) 9);
			return;
		}
		if (kc == '9') {
			this.pressKey((byte) 10);
			return;
		}
		action = this.getGameAction(kc);
		// Canvas game actions LEFT (2), FIRE (8) and RIGHT (5) are checked independently, so one
		// code can set several slots; UP (1) and DOWN (6) are exclusive, with UP winning.
		if (kc == '4' || action == 2)
			this.pressKey((byte) 0);
		if (kc == '5' || action == 8)
			this.pressKey((byte) 4);
		if (kc == '6' || action == 5)
			this.pressKey((byte) 1);
		if (kc == '2' || action == 1) {
			this.pressKey((byte) 2);
		} else {
			if (!(kc == '8' || action == 6)) {
				return;
			}
			this.pressKey((byte) 3);
		}
	}

	/**
	 * Mirrors keyPressed, except that codes 6 and 7 are compared directly rather than by absolute
	 * value. Releasing left or right during play also tells the play screen to stop scrolling.
	 */
	public final void keyReleased(int kc) {
		if (!this.running)
			return;
		if (kc == 6) {
			this.releaseKey((byte) 5);
			return;
		}
		if (kc == 7) {
			this.releaseKey((byte) 6);
			return;
		}
		int action = this.getGameAction(kc);
		if (kc == '5' || action == 8)
			this.releaseKey((byte) 4);
		if (kc == '4' || action == 2) {
			switch (this.screenState) {
			case 2:
				this.midlet.round.restartBoardAnimation();
				break;
			default:
				break;
			}
			this.releaseKey((byte) 0);
		}
		if (kc == '6' || action == 5) {
			switch (this.screenState) {
			case 2:
				this.midlet.round.restartBoardAnimation();
				break;
			default:
				break;
			}
			this.releaseKey((byte) 1);
		}
		// Digit slots 7 to 10 are cleared only when the code is neither an up nor a down key.
		if (kc == '2' || action == 1)
			this.releaseKey((byte) 2);
		else if (!(kc == '8' || action == 6)) {
			if (kc == '1')
				this.releaseKey((byte) 7);
			else if (kc == '3')
				this.releaseKey((byte) 8);
			else if (kc == '7')
				this.releaseKey((byte) 9);
			else if (kc == '9')
				this.releaseKey((byte) 10);
		} else
			this.releaseKey((byte) 3);
	}

	public final void clearKeys() {
		for (int index = 0; index < this.keyHeld.length; index++)
			this.keyHeld[index] = false;
	}

	/**
	 * Out-of-range slots are ignored rather than throwing, here and in releaseKey.
	 */
	private void pressKey(byte key) {
		if (key >= 0 && key < this.keyHeld.length)
			this.keyHeld[key] = true;
	}

	public final void releaseKey(byte key) {
		if (key >= 0 && key < this.keyHeld.length)
			this.keyHeld[key] = false;
	}

	/**
	 * Up acts on the level screen, or on the play screen only while its state is 16; releasing
	 * slot 2 makes the action run once per press, since play-screen keys are otherwise never
	 * cleared between steps.
	 */
	private void moveUp() {
		switch (this.screenState) {
		case 1:
			this.midlet.mainMenu.moveUp();
			this.releaseKey((byte) 2);
			break;
		case 2: {
			switch (this.midlet.round.state) {
			case 16: {
				this.midlet.round.menuUp();
				this.releaseKey((byte) 2);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	private void moveDown() {
		switch (this.screenState) {
		case 1:
			this.midlet.mainMenu.moveDown();
			this.releaseKey((byte) 3);
			break;
		case 2:
			switch (this.midlet.round.state) {
			case 16:
				this.midlet.round.menuDown();
				this.releaseKey((byte) 3);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On the play screen the slot is not released, so the cursor keeps moving every 20 ms step
	 * until keyReleased clears it; on the level screen it moves once per press.
	 */
	private void moveLeft() {
		switch (this.screenState) {
		case 1:
			this.midlet.mainMenu.selectPrevious();
			this.releaseKey((byte) 0);
			break;
		case 2:
			if (this.midlet.round.isActiveState()) {
				this.midlet.round.moveLeft();
				break;
			}
			break;
		default:
			break;
		}
	}

	private void moveRight() {
		switch (this.screenState) {
		case 1:
			this.midlet.mainMenu.selectNext();
			this.releaseKey((byte) 1);
			break;
		case 2:
			if (this.midlet.round.isActiveState()) {
				this.midlet.round.moveRight();
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fire, or the slot 5 key, on the loading screen (state 0) ends runLoop. On the play screen at
	 * state 0, a return from the bonus stage starts state 2 with the balls frozen and clears the
	 * flag, otherwise state 1 starts. At state 16 the press selects the menu item; otherwise an
	 * active screen sets detonate when power-up 10 is on, or else launches the balls.
	 */
	private void handleFire() {
		switch (this.screenState) {
		case 0:
			this.releaseKey((byte) 4);
			this.releaseKey((byte) 5);
			this.running = false;
			break;
		case 1:
			this.midlet.mainMenu.onFire();
			this.releaseKey((byte) 4);
			this.releaseKey((byte) 5);
			return;
		case 2: {
			switch (this.midlet.round.state) {
			case 0: {
				if (this.midlet.round.returningFromBonus) {
					this.midlet.round
							.setState((byte) 2, Clock.now());
					this.midlet.round
							.freezeBalls((byte) 1);
					this.midlet.round.returningFromBonus = false;
				} else
					this.midlet.round.setState(
							(byte) 1, Clock.now());
				break;
			}
			case 16: {
				this.midlet.round.selectMenuItem();
				break;
			}
			default:
				if (this.midlet.round.isActiveState()) {
					if (this.midlet.round.hasPowerUp((byte) 10)) {
						this.midlet.round.detonate = true;
					} else {
						this.midlet.round.launchBalls((byte) 1);
					}
				}
				break;
			}
			// Slots 4, 5 and 6 are all released so one press does not repeat on the next step.
			this.releaseKey((byte) 4);
			this.releaseKey((byte) 5);
			this.releaseKey((byte) 6);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * canvas is assigned only in the two handled states; any other state returns before the
	 * release. Outside state 16 the play screen is sent to state 16 through pauseGame.
	 */
	private void handleSoftKey() {
		Screen2 canvas;
		switch (this.screenState) {
		case 1:
			this.midlet.mainMenu.onBack();
			canvas = this;
			break;
		case 2:
			switch (this.midlet.round.state) {
			case 16:
				this.midlet.round.resume();
				break;
			default:
				this.pauseGame();
				break;
			}
			canvas = this;
			break;
		default:
			return;
		}
		canvas.releaseKey((byte) 6);
	}

	/**
	 * The three digit handlers work only on the play screen after checkCombo has set
	 * GameMIDlet.cheatsEnabled. Here '1' flips bottomWallEnabled, while requestSkipLevel sets
	 * skipLevel and requestSkipToBoss sets skipToBoss; update's pendingAction 3 branch reads both.
	 */
	private void toggleBottomWall() {
		switch (this.screenState) {
		case 2:
			if (GameMIDlet.cheatsEnabled) {
				GameMIDlet.bottomWallEnabled = !GameMIDlet.bottomWallEnabled;
				this.releaseKey((byte) 7);
			}
			break;
		default:
			break;
		}
	}

	private void requestSkipLevel() {
		switch (this.screenState) {
		case 2:
			if (GameMIDlet.cheatsEnabled) {
				GameMIDlet.skipLevel = true;
				this.releaseKey((byte) 8);
			}
			break;
		default:
			break;
		}
	}

	private void requestSkipToBoss() {
		switch (this.screenState) {
		case 2:
			if (GameMIDlet.cheatsEnabled) {
				GameMIDlet.skipToBoss = true;
				this.releaseKey((byte) 9);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Holding left and right together cancels all other input for that step. handleSoftKey is
	 * checked twice, but in states 1 and 2 its first call releases slot 6, so the second check is
	 * false. Slot 10 has no action here and is read only by checkCombo.
	 */
	private void processKeys() {
		if (this.keyHeld[0] && this.keyHeld[1]) {
			if (this.midlet.round.isActiveState()) {
				this.midlet.round.restartBoardAnimation();
			}
			return;
		}
		if (this.keyHeld[1])
			this.moveRight();
		else if (this.keyHeld[0])
			this.moveLeft();
		if (this.keyHeld[2])
			this.moveUp();
		else if (this.keyHeld[3])
			this.moveDown();
		if (this.keyHeld[6]) {
			this.handleSoftKey();
		}
		if (this.keyHeld[4] || this.keyHeld[5])
			this.handleFire();
		if (this.keyHeld[6])
			this.handleSoftKey();
		if (this.keyHeld[7])
			this.toggleBottomWall();
		if (this.keyHeld[8])
			this.requestSkipLevel();
		if (this.keyHeld[9])
			this.requestSkipToBoss();
	}

	/**
	 * While runLoop is stopped, only the loading bar (state 0) or black is drawn. setColor ignores
	 * the top byte, so 0xff000000 draws black.
	 */
	public final void paint(Graphics g) {
		if (!this.running) {
			switch (this.screenState) {
			case 0:
				this.drawLoadingBar(g);
				break;
			default:
				fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xff000000);
				break;
			}
			return;
		}
		if (this.dialog != null) {
			this.dialog.paint(g);
			return;
		}
		switch (this.screenState) {
		case -1:
			fillRectColor(g, 0, 0, screenWidth, screenHeight, 0xff000000);
			break;
		case 0:
			this.drawLoadingBar(g);
			break;
		case 1:
			this.drawMenu(g);
			break;
		case 2:
			this.drawGame(g);
			break;
		}
	}

	/**
	 * Draws a raised tile: a dark outer rectangle (value 65), a full-brightness fill, a pale top
	 * and left edge (saturation 47) and a darker bottom and right edge (value 82). x and y move in
	 * by one and width and height shrink by two first, so a 21 by 13 box at (1,1) has its inner
	 * edges at x 2 to 21 and y 2 to 13.
	 */
	private static void drawBevelBox(Graphics g, int hue, int x, int y,
			int width, int height) {
		int innerRight = (x += 1) + (width -= 2);
		int innerBottom = (y += 1) + (height -= 2);
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 65));
		g.fillRect(x - 1, y - 1, width + 2, height + 2);
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
		g.fillRect(x, y, width, height);
		g.setColor(GameMIDlet.hsvToRgb(hue, 47, 100));
		g.drawLine(x, y, x, innerBottom);
		g.drawLine(x, y, innerRight, y);
		g.setColor(GameMIDlet.hsvToRgb(hue, 100, 82));
		g.drawLine(innerRight, y, innerRight, innerBottom);
		g.drawLine(x, innerBottom, innerRight, innerBottom);
	}

	public static final int barX = (screenWidth - 242) >> 1;

	public static final int barY = screenHeight - 28;

	/**
	 * Draws the caption, a 242 by 14 outline and filled tiles, with filled taken from
	 * GameMIDlet.interpolate between 0 and 12 over the midlet's frame counters. Tiles are 21 wide but
	 * step 20, so neighbours share a column; 12 tiles span barX+1 to barX+242, with hue rising by
	 * 30 each from 0 to 330.
	 */
	private final void drawLoadingBar(Graphics g) {
		g.setColor(0xff000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[34], 0, 0,
				screenWidth, screenHeight, 3);
		g.setColor(0xffffff);
		g.drawRect(barX, barY, 242, 14);
		int filled = GameMIDlet.interpolate(0, 12, this.midlet.frameCount,
				this.midlet.frameLimit);
		int x = barX + 1;
		int y = barY + 1;
		int hue = 0;
		for (int i = 0; i < filled; i++) {
			g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
			Screen2.drawBevelBox(g, hue, x, y, 21, 13);
			x += 20;
			hue += 30;
		}
	}

	/**
	 * The combo notice appears only for 2000 ms after comboTime and only once cheatsEnabled is set.
	 */
	private final void drawMenu(Graphics g) {
		this.midlet.mainMenu.paint(g);
		if (System.currentTimeMillis() - this.comboTime < 2000L
				&& GameMIDlet.cheatsEnabled) {
			GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[39], 3,
					3, 20);
		}
	}

	/**
	 * Clipped to 229 rows so the background covers the board from boardY down to bottomBarY
	 * inclusive.
	 */
	private static void drawBoardFrame(Graphics g) {
		g.setClip(boardX, boardY, boardWidth, 229);
		g.drawImage(GameMIDlet.backgroundImage, boardX, boardY, 20);
	}

	/**
	 * At state 16 the play screen draws the whole canvas itself. Otherwise the background and the
	 * play screen are drawn first, then each HUD part whose redraw flag is set. Each flag is
	 * cleared after drawing, so that part is not redrawn until the play screen sets the flag
	 * again.
	 */
	private final void drawGame(Graphics g) {
		switch (this.midlet.round.state) {
		case 16:
			this.midlet.round.paint(g);
			break;
		default:
			Screen2.drawBoardFrame(g);
			this.midlet.round.paint(g);
			if (this.midlet.round.hudDirty) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xCC022A);
				g.fillRect(0, 0, screenWidth, boardY);
				g.fillRect(0, topBarHeight, screenWidth, 3);
				g.setColor(0xCC022A);
				g.drawLine(0, topBarHeight + 1, screenWidth, topBarHeight + 1);
				// Computed here rather than in a field initializer because it needs lifeIcon's
				// width.
				if (!this.layoutDone) {
					this.lifeIconX = rightHudX - GameMIDlet.lifeIcon.getWidth()
							- hudPadding;
					this.layoutDone = true;
				}
				g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 20);
				// The subtraction binds before >> 1, giving (topBarHeight - iconHeight) / 2: a
				// 39-pixel bar and a 15-pixel icon put the icon at y 12.
				g.drawImage(
						GameMIDlet.lifeIcon,
						this.lifeIconX,
						topBarHeight - GameMIDlet.lifeIcon.getHeight() >> 1,
						20);
				this.midlet.round.hudDirty = false;
			}
			if (this.midlet.round.powerUpsReset) {
				Screen2.drawTopBand(g);
				this.midlet.round.powerUpsReset = false;
			}
			if (this.midlet.round.livesDirty) {
				g.setClip(0, 0, screenWidth, topBarHeight + 3);
				this.drawScoreBar(g);
				this.midlet.round.livesDirty = false;
			}
			if (this.midlet.round.scoreDirty) {
				g.setClip(0, 0, screenWidth, topBarHeight + 3);
				this.drawStatusText(g);
				this.midlet.round.scoreDirty = false;
			}
			if (this.midlet.round.frameDirty && boardWidth <= screenWidth) {
				this.drawBoardEdges(g);
				drawBottomBar(g);
				this.midlet.round.frameDirty = false;
			}
			if (this.midlet.round.statusText != null) {
				drawBottomBar(g);
				Screen2.drawBoardText(g, this.midlet.round.statusText);
				// This is a reference comparison: the centred line is drawn only when message is
				// the very String object stored at texts[8].
				if (this.midlet.round.message == GameMIDlet.texts[8]) {
					Screen2.drawCenteredText(g,
							this.midlet.round.message);
				}
			} else {
				drawBottomBar(g);
				if (this.midlet.round.message != null) {
					Screen2.drawCenteredText(g,
							this.midlet.round.message);
				}
			}
			if (this.midlet.round.messageExpired) {
				drawBottomBar(g);
				this.midlet.round.messageExpired = false;
			}
			if (this.midlet.round.bossActive) {
				this.drawBossStatus(g);
			}
			if (this.midlet.round.powerUpBarWidth != 0) {
				this.drawProgressBar(g,
						this.midlet.round.powerUpBarWidth);
			}
			Clock.drawScrollIndicator(g);
			break;
		}
	}

	/**
	 * Plots a one-pixel 50% checker pattern point by point, with a dot at (x, y) on even rows and
	 * shifted by one on odd rows, then resets the clip to the full screen.
	 */
	public static final void drawCheckerboard(Graphics g, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
		g.setColor(0x9b9b9b);
		for (int row = 0, py = y; row < height; row++) {
			for (int col = 0, px = x; col < width; col++) {
				switch (row % 2) {
				case 0:
					if (col % 2 == 0) {
						g.fillRect(px, py, 1, 1);
					}
					break;
				default:
					if (col % 2 == 1) {
						g.fillRect(px, py, 1, 1);
					}
					break;
				}
				px++;
			}
			py++;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void drawCenteredText(Graphics g, String text) {
		g.setClip(0, 0, screenWidth, screenHeight);
		GameMIDlet.standardFont.drawTextAt(g, text, centerX, textY, 3);
	}

	/**
	 * Text is wrapped into a box 10 pixels narrower than the board and 218 high, inset 2 pixels
	 * from the board's corner.
	 */
	private static void drawBoardText(Graphics g, String text) {
		g.setClip(0, boardY, boardX + boardWidth, boardY + 228);
		GameMIDlet.standardFont.drawText(g, text, boardX + 2, boardY + 2,
				boardWidth - 10, 218, 3);
	}

	/**
	 * Fills a 72-pixel-wide box in the status colour before drawing Clock.formatScore(), so shorter
	 * text leaves no old characters behind; (topBarHeight - font height) >> 1 centres the box
	 * vertically in the bar.
	 */
	private final void drawStatusText(Graphics g) {
		g.setClip(marginX, (topBarHeight - GameMIDlet.gameFont.height) >> 1,
				72, GameMIDlet.gameFont.height);
		g.setColor(0xFF093A);
		g.fillRect(marginX, (topBarHeight - GameMIDlet.gameFont.height) >> 1,
				72, GameMIDlet.gameFont.height);
		GameMIDlet.gameFont.drawTextAt(g, Clock.formatScore(), marginX,
				(topBarHeight - GameMIDlet.gameFont.height) >> 1, 20);
	}

	/**
	 * Redraws the banner, status text, life icon and score in order, each under its own clip, so
	 * the score is cut off at 39 pixels wide.
	 */
	private final void drawScoreBar(Graphics g) {
		g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 20);
		this.drawStatusText(g);
		g.setClip(this.lifeIconX,
				(topBarHeight - GameMIDlet.lifeIcon.getHeight() >> 1),
				GameMIDlet.lifeIcon.getWidth(),
				GameMIDlet.lifeIcon.getHeight());
		g.drawImage(GameMIDlet.lifeIcon, this.lifeIconX,
				(topBarHeight - GameMIDlet.lifeIcon.getHeight() >> 1), 20);
		g.setClip(rightHudX,
				(topBarHeight - GameMIDlet.numericFont.height) >> 1, 39,
				GameMIDlet.numericFont.height);
		GameMIDlet.numericFont.drawTextAt(g, Clock.formatLives(), rightHudX,
				(topBarHeight - GameMIDlet.numericFont.height) >> 1, 20);
	}

	private static void drawBottomBar(Graphics g) {
		g.setColor(0x0C479D);
		g.setClip(0, bottomBarY, screenWidth, screenHeight - bottomBarY);
		g.fillRect(0, bottomBarY, screenWidth, screenHeight - bottomBarY);
		g.drawImage(GameMIDlet.bannerDownImage, 0, bottomBarY + 4, 20);
	}

	/**
	 * The icon's x moves left by 8 pixels per slot in MovingBlock.startLives[bossIndex],
	 * so it sits just left of the slot row drawn by drawBossLives.
	 */
	private final void drawBossStatus(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(GameMIDlet.bossIcon, iconX
				- MovingBlock.startLives[GameMIDlet.bossIndex] * 8
				- GameMIDlet.bossIcon.getWidth(), iconCenterY
				- (GameMIDlet.bossIcon.getHeight() >> 1), 20);
		this.drawBossLives(g);
	}

	/**
	 * Each slot is an 8-pixel cell ending at iconRightX, cleared to black and marked with five
	 * white 2 by 2 dots. Then player.lives cells are filled red from the left, starting one pixel
	 * in; the cell where i + 1 == maxBosses gets 6 pixels instead of 7 so it stays inside
	 * iconRightX. With 3 slots and iconRightX 235, the cells start at 211, 219 and 227.
	 */
	private final void drawBossLives(Graphics g) {
		byte maxBosses = MovingBlock.startLives[GameMIDlet.bossIndex];
		int baseX = iconRightX + 1 - maxBosses * 8;
		int leftX = iconRightX + 4 - 1 - maxBosses * 8;
		int rightX = iconRightX + 4 + 1 - maxBosses * 8;
		int topY = iconY + 1;
		int centerY = iconY + 4 - 1;
		int botY = iconY + 4 + 1;
		g.setColor(0);
		g.fillRect(iconRightX - maxBosses * 8, iconY, maxBosses * 8, 8);
		for (int i = 0; i < maxBosses; i++) {
			int ox = i * 8;
			g.setColor(0xffffff);
			g.fillRect(baseX + ox, topY, 2, 2);
			g.fillRect(baseX + ox, botY, 2, 2);
			g.fillRect(rightX + ox, topY, 2, 2);
			g.fillRect(leftX + ox, centerY, 2, 2);
			g.fillRect(rightX + ox, botY, 2, 2);
		}
		for (int i = 0; i < this.midlet.round.player.lives; i++) {
			g.setColor(0xff0000);
			if (i + 1 == maxBosses) {
				g.fillRect(iconRightX + 8 * i + 1 - maxBosses * 8, iconY + 1, 6, 6);
				continue;
			}
			g.fillRect(iconRightX + 8 * i + 1 - maxBosses * 8, iconY + 1, 7, 6);
		}
	}

	private final void drawBoardEdges(Graphics g) {
		Screen2.drawSideShadows(g);
		Screen2.drawGridLines(g);
	}

	/**
	 * Draws a black, white, black border three pixels wide on each board side from dividerY to
	 * bottomBarY. Below bottomBarY a black, blue, black band crosses the screen, and its blue line
	 * matches drawBottomBar's fill.
	 */
	private static void drawGridLines(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawLine(boardX - 3, dividerY, boardX - 3, bottomBarY);
		g.drawLine(boardX - 1, dividerY, boardX - 1, bottomBarY);
		g.drawLine(boardX + boardWidth, dividerY, boardX + boardWidth, bottomBarY);
		g.drawLine(boardX + boardWidth + 2, dividerY, boardX + boardWidth + 2,
				bottomBarY);
		g.drawLine(0, bottomBarY + 1, screenWidth, bottomBarY + 1);
		g.drawLine(0, bottomBarY + 3, screenWidth, bottomBarY + 3);
		g.setColor(0xFFFFFF);
		g.drawLine(boardX - 2, dividerY - 1, boardX - 2, bottomBarY + 1);
		g.drawLine(boardX + boardWidth + 1, dividerY - 1, boardX + boardWidth + 1,
				bottomBarY + 1);
		g.setColor(0x0C479D);
		g.drawLine(0, bottomBarY + 2, screenWidth, bottomBarY + 2);
	}

	/**
	 * Fills the margins outside the border black, then overlays the grey checker pattern on them.
	 */
	private static void drawSideShadows(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, boardY, boardX - 3, 229);
		g.fillRect(boardX + boardWidth + 3, boardY, boardX - 3, 229);
		Screen2.drawCheckerboard(g, 0, boardY, boardX - 3, 229);
		Screen2.drawCheckerboard(g, boardX + boardWidth + 3, boardY, boardX - 3, 229);
	}

	/**
	 * The clip limits the full-width fill to the 3-row band at topLineY; the colour is entry 1 of
	 * the palette picked by getLevel() / levelsPerTheme.
	 */
	private static void drawTopBand(Graphics g) {
		g.setClip(0, topLineY, screenWidth, 3);
		g.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][1]);
		g.fillRect(0, 0, screenWidth, boardY);
	}

	/**
	 * Repaints the band first. For widths above 2 it draws a black bar width pixels long with a
	 * green centre line inset one pixel at each end; at 1 or 2 it repaints the whole top bar and
	 * score instead.
	 */
	private final void drawProgressBar(Graphics g, int width) {
		g.setClip(0, topLineY, screenWidth, 3);
		g.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][1]);
		g.fillRect(0, 0, screenWidth, boardY);
		if (width > 2) {
			g.setColor(0xff000000);
			g.fillRect(0, topLineY, width, 3);
			g.setColor(0xff00);
			g.drawLine(1, topLineY + 1, width - 2, topLineY + 1);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xCC022A);
			g.fillRect(0, 0, screenWidth, boardY);
			this.drawScoreBar(g);
		}
	}

	private final void startTimer() {
		this.lastTickTime = System.currentTimeMillis();
		this.tickAccumulator = 0L;
	}

	/**
	 * Returns the time since the previous call, capped at 80 ms so a long stall yields at most
	 * four 20 ms steps in one pass.
	 */
	private final long elapsedMillis() {
		long now = System.currentTimeMillis();
		long delta = now - this.lastTickTime;
		this.lastTickTime = now;
		return delta < 80L ? delta : 80L;
	}

	/**
	 * ms is always 20 when called from runLoop. State 1 clears all keys after each step, so a
	 * level-screen key press acts for one step.
	 */
	private final void update(long ms) {
		switch (this.screenState) {
		case 0:
			this.processKeys();
			break;
		case 1:
			// When the level screen finishes, direction 0 sets gameState 1 and direction 1 sets
			// -1; the loop then stops so the midlet can switch screens.
			if (this.midlet.mainMenu.finished) {
				this.running = false;
				switch (this.midlet.mainMenu.nextState) {
				case 0:
					this.midlet.gameState = (byte) 1;
					break;
				case 1:
					this.midlet.gameState = (byte) -1;
					break;
				}
				return;
			}
			if (this.midlet.mainMenu.screenState == 2) {
				if (this.keyHeld[9] || this.keyHeld[7] || this.keyHeld[10]
						|| this.keyHeld[8])
					this.checkCombo();
			}
			System.currentTimeMillis();
			this.processKeys();
			this.midlet.mainMenu.tick(ms);
			this.clearKeys();
			break;
		case 2:
			// The pending action ends the session: 0 saves and swaps the game melody for the menu
			// one; 1 erases the save record and, if records can be saved, asks through a modal
			// dialog whether to go to screen 17 or 2; 2 goes to screen 16; 3 advances progress.
			// Every branch sets screenState -1 and stops the loop.
			if (this.midlet.round.actionPending) {
				switch (this.midlet.round.pendingAction) {
				case 0:
					GameMIDlet.saveProgress();
					SoundManager.getInstance().stop(GameMIDlet.gameMelodyId);
					SoundManager.getInstance().play(GameMIDlet.menuMusic);
					this.midlet.mainMenu.musicStarted = false;
					this.midlet.gameState = (byte) 0;
					this.midlet.nextScreen = (byte) 2;
					this.screenState = (byte) -1;
					this.running = false;
					break;
				case 1:
					GameMIDlet.clearRecord("savedhyperblocks");
					if (DeviceInfo.hasScoreServer) {
						byte[] dialogOpts = { 0, 2 };
						switch (DialogBox.runDialog(
								GameMIDlet.highscoreStrings[3],
								GameMIDlet.standardFont, 0xFF0F325A, 1, (byte) 3,
								GameMIDlet.tickSprite, dialogOpts, null, this)) {
						case 1:
							this.midlet.gameState = (byte) 0;
							this.midlet.nextScreen = (byte) 17;
							break;
						default:
							this.midlet.gameState = (byte) 0;
							this.midlet.nextScreen = (byte) 2;
							break;
						}
						this.screenState = (byte) -1;
					} else {
						this.midlet.gameState = (byte) 0;
						this.midlet.nextScreen = (byte) 2;
						this.screenState = (byte) -1;
					}
					this.running = false;
					break;
				case 2:
					this.midlet.gameState = (byte) 0;
					this.midlet.nextScreen = (byte) 16;
					this.screenState = (byte) -1;
					this.running = false;
					break;
				case 3:
					// skipToBoss advances until isBossLevel holds, and the flag is left set.
					// Otherwise skipLevel advances once and is cleared, and progress 6, 12, 24 and
					// 35 advance only while bonusUnlocked is set. Progress 39 goes to screen 16
					// without advancing, and any other value advances once.
					if (GameMIDlet.skipToBoss) {
						do {
							GameMIDlet.advanceLevel();
						} while (!GameMIDlet.isBossLevel(GameMIDlet.getLevel()));
					} else if (GameMIDlet.skipLevel) {
						GameMIDlet.advanceLevel();
						GameMIDlet.skipLevel = false;
					} else
						switch (GameMIDlet.getLevel()) {
						case 6:
						case 12:
						case 24:
						case 35:
							if (GameMIDlet.bonusUnlocked) {
								GameMIDlet.advanceLevel();
								GameMIDlet.bonusUnlocked = false;
							}
							break;
						default:
							if (GameMIDlet.getLevel() == 39) {
								this.midlet.gameState = (byte) 0;
								this.midlet.nextScreen = (byte) 16;
								this.screenState = (byte) -1;
								this.running = false;
								break;
							}
							GameMIDlet.advanceLevel();
							break;
						}
					this.screenState = (byte) -1;
					this.running = false;
					break;
				}
			} else {
				this.processKeys();
				this.midlet.round.update(ms);
			}
			break;
		}
	}

	// Steps through comboKeys; the whole sequence sets GameMIDlet.cheatsEnabled.
	private final void checkCombo() {
		// Checked only while cheatsAllowed is set. A wrong key does not reset comboIndex, and each
		// matched slot is released so a held key cannot count twice; pressing '1' then '9' brings
		// comboIndex to 2.
		if (GameMIDlet.cheatsAllowed) {
			if (this.keyHeld[Screen2.comboKeys[this.comboIndex]]) {
				this.releaseKey(Screen2.comboKeys[this.comboIndex]);
				this.comboIndex++;
				if (this.comboIndex == Screen2.comboKeys.length) {
					GameMIDlet.cheatsEnabled = true;
					this.comboTime = System.currentTimeMillis();
					this.comboIndex = 0;
				}
			}
		}
	}

	/**
	 * Stops when update or handleFire sets running to false, and the inner loop rechecks running
	 * so no step runs after an exit. With 45 ms elapsed the pass runs two steps and keeps 5 ms;
	 * exactly 20 ms waits for the next pass because the test is strictly greater.
	 */
	public final void runLoop() {
		this.running = true;
		this.startTimer();
		while (this.running) {
			this.tickAccumulator += this.elapsedMillis();
			Screen2.frameDrawn = false;
			// Fixed 20 ms update steps; repaint only after at least one step.
			while (this.tickAccumulator > 20L && this.running) {
				Screen2.frameDrawn = true;
				this.update(20L);
				this.tickAccumulator -= 20L;
			}
			if (Screen2.frameDrawn) {
				repaint();
				serviceRepaints();
			}
			try {
				// The 5 ms sleep yields to other threads, so key events and painting can be
				// delivered between passes.
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the colour and fills in one call; paint uses it for the black screens.
	 */
	public static final void fillRectColor(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public static final void resetGraphics(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

}
