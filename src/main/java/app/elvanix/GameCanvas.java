/*
 * Runs the game's fixed-step loop on a full-screen MIDP Canvas and draws each screen of the game.
 * run() adds up elapsed wall time, capped at 80 ms per pass, and calls update in 20 ms steps,
 * repainting only after a pass that stepped. Key events only set or clear slots in keyStates, and
 * processKeys reads those slots during update to drive the GameMIDlet's mainMenu or round, chosen
 * by screenState. paint picks a drawing routine by screenState. During play it redraws each HUD
 * area only while the round's matching dirty flag is set, then clears that flag. Screen changes go
 * through the midlet's gameState and nextScreen and end the loop by clearing active.
 */
package app.elvanix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.view.DeviceInfo;
import app.view.SoundManager;
import z.playw.hyperblocks.GameMIDlet;

/**
 * Main game canvas - handles input, rendering and the update/draw loop
 */
public final class GameCanvas extends Canvas {
   
    /**
     * Selects both the paint and the update branch: -1 draws black, 0 draws the progress bar, 1 is
     * the main menu and 2 is the round.
     */
    public byte screenState;
    /**
     * Condition of the run loop, so clearing it in update or releaseAction ends run; key handlers
     * ignore events while it is false.
     */
    public boolean active;
    /**
     * Set per run pass so the repaint happens only when at least one 20 ms update ran.
     */
    public static boolean stepped;
    /**
     * Held-key slots: 0 left, 1 right, 2 up, 3 down, 4 fire, 5 and 6 from key codes 1 and 4, 7 to
     * 10 from key codes 49, 51, 55 and 57.
     */
    public boolean[] keyStates = new boolean[11];

    /**
     * Logical screen size used for full-screen clips and fills, independent of the device's real
     * canvas size.
     */
    private static final int SCREEN_SIZE_X = 132;
    private static final int SCREEN_SIZE_Y = 176;

    private static final int[] STAR_COLORS = {-15781286, -14983508, -9386249};
    /**
     * Key slots that must be seen in this order; by the keyPressed mapping they come from key
     * codes 49, 57, 55, 57.
     */
    public static final byte[] CHEAT_SEQUENCE = {7, 10, 9, 10};
    private long lastTickTime;
    /**
     * Milliseconds not yet consumed by 20 ms update steps; the remainder carries to the next pass.
     */
    private long tickAccumulator;
    /**
     * X of the life icon in the header, computed once on the first HUD redraw after reset and
     * reused by drawTopBar.
     */
    private int titleX;
    private boolean titleInitialized;
    /**
     * Position reached in CHEAT_SEQUENCE; a wrong key does not reset it.
     */
    private byte cheatIndex = 0;
    /**
     * Time of unlock; drawSplash shows the unlock text for 2000 ms after it.
     */
    private long cheatUnlockTime;
    /**
     * While non-null, paint draws only this menu and nothing of the current screen.
     */
    public ScrollMenu overlay;
    private GameMIDlet midlet;

    public GameCanvas(GameMIDlet m) {
        midlet = m;
        enterFullScreen();
        reset();
    }

    /**
     * Clearing titleInitialized makes the next HUD redraw recompute titleX from the life icon's
     * width.
     */
    public final void reset() {
        titleInitialized = false;
        clearKeys();
        System.currentTimeMillis();
    }

    private final void enterFullScreen() {
        setFullScreenMode(true);
    }

    public final void pauseGame() {
        // State 16 is the round state that confirm, cancel, menuAction and drawGame treat as the
        // in-game menu, so a second pause neither saves again nor resets the state time.
        if (midlet.round.state == 16)
            return;
        midlet.round.saveState();
        midlet.round.setState((byte) 16, Clock.now());
        midlet.round.invalidateMenu();
    }

    public final void hideNotify() {
        // Pauses only when the canvas is hidden during an active round on the game screen; other
        // screens are left as they are.
        if (midlet.round != null && midlet.gameState == 1 && screenState == 2)
            pauseGame();
    }

    public final void showNotify() {}

    public final void keyPressed(int key) {
        if (!active) return;

        // Codes 1 and 4 are tested by absolute value, so either sign maps to slots 5 and 6, and
        // they skip all later mapping.
        if (Math.abs(key) == 4) {
            pressKey((byte) 6);
            return;
        } else if (Math.abs(key) == 1) {
            pressKey((byte) 5);
            return;
        }

        getGameAction(key);
        GameMIDlet.handleKey(key);

        // The four number-key codes map to slots 7 to 10 and return before the directional mapping
        // runs.
        if (key == 49) {
            pressKey((byte) 7);
            return;
        }
        if (key == 51) {
            pressKey((byte) 8);
            return;
        }
        if (key == 55) {
            pressKey((byte) 9);
            return;
        }
        if (key == 57) {
            pressKey((byte) 10);
            return;
        }

        int gameAction = getGameAction(key);

        // Left, fire and right are tested independently, while up and down form an if-else, so up
        // wins if one code matched both.
        if (key == KEY_NUM4 || gameAction == LEFT)
            pressKey((byte) 0);
        if (key == KEY_NUM5 || gameAction == FIRE)
            pressKey((byte) 4);
        if (key == KEY_NUM6 || gameAction == RIGHT)
            pressKey((byte) 1);
        if (key == KEY_NUM2 || gameAction == UP)
            pressKey((byte) 2);
        else if (key == KEY_NUM8 || gameAction == DOWN)
            pressKey((byte) 3);
    }

    public final void keyReleased(int key) {
        if (!active) return;

        // Release of code 1 or 4 clears slot 5 or 6 and returns, matching the early exits in
        // keyPressed.
        if (key == 1) {
            releaseKey((byte) 5);
            return;
        } else if (key == 4) {
            releaseKey((byte) 6);
            return;
        }

        int gameAction = getGameAction(key);

        if (key == KEY_NUM5 || gameAction == FIRE) {
            releaseKey((byte) 4);
        }

        // On the game screen a left or right release also calls restartBoardAnimation before
        // clearing the slot.
        if (key == KEY_NUM4 || gameAction == LEFT) {
            switch (screenState) {
                case 2:
                    midlet.round.restartBoardAnimation();
                    break;
            }
            releaseKey((byte) 0);
        }

        if (key == KEY_NUM6 || gameAction == RIGHT) {
            switch (screenState) {
                case 2:
                    midlet.round.restartBoardAnimation();
                    break;
            }
            releaseKey((byte) 1);
        }

        // Up, down and the four number-key slots form one if-else chain, so each release clears at
        // most one of these slots.
        if (key == KEY_NUM2 || gameAction == UP)
            releaseKey((byte) 2);
        else if (key == KEY_NUM8 || gameAction == DOWN)
            releaseKey((byte) 3);
        else if (key == 49)
            releaseKey((byte) 7);
        else if (key == 51)
            releaseKey((byte) 8);
        else if (key == 55)
            releaseKey((byte) 9);
        else if (key == 57)
            releaseKey((byte) 10);
    }

    public final void clearKeys() {
        // Used by reset and after each menu step in update, so a menu key acts on at most one step
        // unless pressed again.
        for (int i = 0; i < keyStates.length; i++)
            keyStates[i] = false;
    }

    private void pressKey(byte key) {
        // The bounds check makes out-of-range slot numbers a no-op.
        if (key >= 0 && key < keyStates.length)
            keyStates[key] = true;
    }

    public final void releaseKey(byte key) {
        if (key >= 0 && key < keyStates.length)
            keyStates[key] = false;
    }

    private void confirm() {
        // Handles the up slot. On the menu the slot is cleared after one move, so holding up moves
        // once. In the round it acts only in state 16 and otherwise leaves the slot set.
        switch (screenState) {
            case 1:
                midlet.mainMenu.moveUp();
                releaseKey((byte) 2);
                break;
            case 2:
                switch (midlet.round.state) {
                    case 16:
                        midlet.round.menuUp();
                        releaseKey((byte) 2);
                        break;
                }
        }
    }

    private void cancel() {
        // Handles the down slot, mirroring confirm: one move on the menu, and menu navigation in
        // the round only in state 16.
        switch (screenState) {
            case 1:
                midlet.mainMenu.moveDown();
                releaseKey((byte) 3);
                break;
            case 2:
                switch (midlet.round.state) {
                    case 16:
                        midlet.round.menuDown();
                        releaseKey((byte) 3);
                        break;
                }
        }
    }

    private void moveLeft() {
        // On the menu the slot is cleared after one selection step. In the round the slot stays
        // set, so the paddle moves on every 20 ms step until the key is released.
        switch (screenState) {
            case 1:
                midlet.mainMenu.selectPrevious();
                releaseKey((byte) 0);
                break;
            case 2:
                if (midlet.round.isActiveState())
                    midlet.round.moveLeft();
        }
    }

    private void moveRight() {
        // Mirrors moveLeft, using the next selection and moveRight, with slot 1 cleared only on
        // the menu.
        switch (screenState) {
            case 1:
                midlet.mainMenu.selectNext();
                releaseKey((byte) 1);
                break;
            case 2:
                if (midlet.round.isActiveState())
                    midlet.round.moveRight();
        }
    }

    private void releaseAction() {
        // Fire or slot 5. On screen 0 it clears active, which ends the run loop. In round state 0
        // it starts state 2 with the balls frozen when returningFromBonus is set, otherwise state
        // 1. In active states it launches balls, or arms detonate instead when power-up 10 is
        // held. Screens 1 and 2 clear the fire slots afterwards, so each press acts once.
        switch (screenState) {
            case 0:
                releaseKey((byte) 4);
                releaseKey((byte) 5);
                active = false;
                return;
            case 1:
                midlet.mainMenu.onFire();
                releaseKey((byte) 4);
                releaseKey((byte) 5);
                return;
            case 2:
                switch (midlet.round.state) {
                    case 0:
                        if (midlet.round.returningFromBonus) {
                            midlet.round.setState((byte) 2, Clock.now());
                            midlet.round.freezeBalls((byte) 1);
                            midlet.round.returningFromBonus = false;
                        } else
                            midlet.round.setState((byte) 1, Clock.now());
                        break;
                    case 16:
                        midlet.round.selectMenuItem();
                        break;
                    default:
                        if (midlet.round.isActiveState()) {
                            if (midlet.round.hasPowerUp((byte) 10)) {
                                midlet.round.detonate = true;
                                break;
                            }
                            midlet.round.launchBalls((byte) 1);
                        }
                        break;
                }
                releaseKey((byte) 4);
                releaseKey((byte) 5);
                releaseKey((byte) 6);
                return;
        }
    }

    private void menuAction() {
        // Slot 6 toggles between the round's menu and play, or asks the main menu to go back. On
        // any screen other than 1 or 2 it returns early and the slot stays set.
        switch (screenState) {
            case 1:
                midlet.mainMenu.onBack();
                break;
            case 2:
                switch (midlet.round.state) {
                    case 16:
                        midlet.round.resume();
                        break;
                    default:
                        pauseGame();
                        break;
                }
                break;
            default:
                return;
        }
        releaseKey((byte) 6);
    }

    // Cheat code controls (only active when cheatsEnabled is true)
    private void toggleBottomWall() {
        switch (screenState) {
            case 2:
                // Without cheatsEnabled the slot is left set. It clears only on keyRelease or
                // clearKeys.
                if (GameMIDlet.cheatsEnabled) {
                    GameMIDlet.bottomWallEnabled = !GameMIDlet.bottomWallEnabled;
                    releaseKey((byte) 7);
                }
                break;
            default:
                break;
        }
    }

    private void requestSkipLevel() {
        // Sets the flag read when the round's pending action 3 is handled in update; the slot
        // clears only while cheats are enabled.
        switch (screenState) {
            case 2:
                if (GameMIDlet.cheatsEnabled) {
                    GameMIDlet.skipLevel = true;
                    releaseKey((byte) 8);
                }
                break;
            default:
                break;
        }
    }

    private void requestSkipToBoss() {
        // Same pattern as requestSkipLevel, for skipToBoss, which update reads before skipLevel.
        switch (screenState) {
            case 2:
                if (GameMIDlet.cheatsEnabled) {
                    GameMIDlet.skipToBoss = true;
                    releaseKey((byte) 9);
                }
                break;
            default:
                break;
        }
    }

    private void processKeys() {
        // Left and right held together only trigger restartBoardAnimation, and only while
        // isActiveState. The early return skips every other key that step.
        if (keyStates[0] && keyStates[1]) {
            if (midlet.round.isActiveState())
                midlet.round.restartBoardAnimation();
            return;
        }
        // Right is tested first, but both held together never reach here because of the return
        // above.
        if (keyStates[1])
            moveRight();
        else if (keyStates[0])
            moveLeft();

        if (keyStates[2])
            confirm();
        else if (keyStates[3])
            cancel();

        // Slot 6 is checked both before and after the fire handling. The second check can act only
        // if neither menuAction nor releaseAction cleared the slot.
        if (keyStates[6])
            menuAction();
        if (keyStates[4] || keyStates[5])
            releaseAction();
        if (keyStates[6])
            menuAction();

        // Cheat code handlers (only when unlocked)
        if (keyStates[7])
            toggleBottomWall();
        if (keyStates[8])
            requestSkipLevel();
        if (keyStates[9])
            requestSkipToBoss();
    }

    public final void paint(Graphics g) {
        // An inactive canvas still shows the progress screen for state 0 and paints black for
        // every other state.
        if (!active) {
            switch (screenState) {
                case 0:
                    drawMenu(g);
                    break;
                default:
                    fillRectColor(g, 0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y, 0xFF000000);
                    break;
            }
            return;
        }

        if (overlay != null) {
            overlay.paint(g);
            return;
        }

        switch (screenState) {
            case -1:
                fillRectColor(g, 0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y, 0xFF000000);
                break;
            case 0:
                drawMenu(g);
                break;
            case 1:
                drawSplash(g);
                break;
            case 2:
                drawGame(g);
                break;
        }
    }

    /**
     * Draws a bevelled block in one hue: a darker outer fill, a full-brightness inner fill,
     * lighter top and left edges and mid-value bottom and right edges.
     */
    private static void drawButton(Graphics g, int hue, int x, int y, int w, int h) {
        int x1 = x + 1;
        int y1 = y + 1;
        int x2 = x1 + (w - 2);
        int y2 = y1 + (h - 2);
        g.setColor(GameMIDlet.hsvToRgb(hue, 100, 65));
        g.fillRect(x, y, w, h);
        g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(GameMIDlet.hsvToRgb(hue, 47, 100));
        g.drawLine(x1, y1, x1, y2);
        g.drawLine(x1, y1, x2, y1);
        g.setColor(GameMIDlet.hsvToRgb(hue, 100, 82));
        g.drawLine(x2, y1, x2, y2);
        g.drawLine(x1, y2, x2, y2);
    }

    private final void drawMenu(Graphics g) {
        g.setColor(0xFF000000);
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        g.fillRect(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[34], 0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y, 3);
        g.setColor(0xFFFFFFFF);
        g.drawRect(5, 160, 122, 8);
        int hue = 0;
        // The block count is interpolated from 0 to 12 by frameCount over frameLimit. Each block
        // sits 10 px right of the last with the hue stepped by 30, so a full bar spans x 6 to 126
        // inside the outline at x 5 to 127.
        for (int i = 0, x = 6, count = GameMIDlet.interpolate(0, 12, midlet.frameCount, midlet.frameLimit); i < count; i++, hue += 30, x += 10) {
            g.setColor(GameMIDlet.hsvToRgb(hue, 100, 100));
            drawButton(g, hue, x, 161, 11, 7);
        }
    }

    private final void drawSplash(Graphics g) {
        midlet.mainMenu.paint(g);
        // The unlock notice stays visible for 2000 ms after checkCheat enabled cheats.
        if (System.currentTimeMillis() - cheatUnlockTime < 2000 && GameMIDlet.cheatsEnabled)
            GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[39], 3, 3, 0x14);
    }

    private static void drawBackdrop(Graphics g) {
        // Clips to the 120 by 115 playfield at (6, 24) so the backdrop image covers only the play
        // area.
        g.setClip(6, 24, 120, 115);
        g.drawImage(GameMIDlet.backgroundImage, 6, 24, 0x14);
    }

    private final void drawGame(Graphics g) {
        switch (midlet.round.state) {
            // In state 16 the round paints alone, and no backdrop or HUD is drawn.
            case 16:
                midlet.round.paint(g);
                return;
            default:
                drawBackdrop(g);
                midlet.round.paint(g);
                // Each HUD block below draws only while its round flag is set and then clears it,
                // so unchanged areas keep last frame's pixels.
                if (midlet.round.hudDirty) {
                    g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
                    g.setColor(0xCC022A);
                    g.fillRect(0, 0, SCREEN_SIZE_X, 24);
                    g.fillRect(0, 21, SCREEN_SIZE_X, 3);
                    g.setColor(0xCC022A);
                    g.drawLine(0, 22, 132, 22);
                    if (!titleInitialized) {
                        titleX = 107 - GameMIDlet.lifeIcon.getWidth() - 3;
                        titleInitialized = true;
                    }
                    g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 0x14);
                    // Shift binds looser than minus, so y is (21 - height) >> 1, centring the icon
                    // in the 21 px banner; a 9 px icon gives y 6.
                    g.drawImage(GameMIDlet.lifeIcon, titleX, 21 - GameMIDlet.lifeIcon.getHeight() >> 1, 0x14);
                    midlet.round.hudDirty = false;
                }
                if (midlet.round.powerUpsReset) {
                    drawTopStripe(g);
                    midlet.round.powerUpsReset = false;
                }
                if (midlet.round.livesDirty) {
                    g.setClip(0, 0, SCREEN_SIZE_X, 24);
                    drawTopBar(g);
                    midlet.round.livesDirty = false;
                }
                if (midlet.round.scoreDirty) {
                    g.setClip(0, 0, SCREEN_SIZE_X, 24);
                    drawLeftPanel(g);
                    midlet.round.scoreDirty = false;
                }
                if (midlet.round.frameDirty) {
                    drawFrame(g);
                    drawBottomBar(g);
                    midlet.round.frameDirty = false;
                }
                // With status text the bottom bar is repainted under it every frame. The footer is
                // added only when message is the same String object as texts[8], because ==
                // compares references.
                if (midlet.round.statusText != null) {
                    drawBottomBar(g);
                    drawBody(g, midlet.round.statusText);
                    if (midlet.round.message == GameMIDlet.texts[8]) {
                        drawFooter(g, midlet.round.message);
                    }
                } else {
                    drawBottomBar(g);
                    if (midlet.round.message != null) {
                        drawFooter(g, midlet.round.message);
                    }
                }
                // A message that just expired is wiped by repainting the bottom bar once.
                if (midlet.round.messageExpired) {
                    drawBottomBar(g);
                    midlet.round.messageExpired = false;
                }
                if (midlet.round.bossActive) {
                    drawLives(g);
                }
                if (midlet.round.powerUpBarWidth != 0) {
                    drawMessageBar(g, midlet.round.powerUpBarWidth);
                }
                Clock.drawScrollIndicator(g);
                return;
        }
    }

    /**
     * Lights every other pixel in a one-pixel checker: even rows use even columns and odd rows use
     * odd columns, counted from the top-left. The full clip is restored at the end.
     */
    public static final void drawCheckerboard(Graphics g, int cx, int cy, int w, int h) {
        g.setClip(cx, cy, w, h);
        g.setColor(0x9B9B9B);
        for (int y = 0, py = cy; y < h; y++, py++) {
            for (int x = 0, px = cx; x < w; x++, px++) {
                switch (y % 2) {
                    case 0:
                        if (x % 2 == 0)
                            g.fillRect(px, py, 1, 1);
                        break;
                    default:
                        if (x % 2 == 1)
                            g.fillRect(px, py, 1, 1);
                        break;
                }
            }
        }
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
    }

    private static void drawFooter(Graphics g, String text) {
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        GameMIDlet.standardFont.drawTextAt(g, text, 66, 157, 0x3);
    }

    private static void drawBody(Graphics g, String text) {
        g.setClip(0, 24, 126, 138);
        GameMIDlet.standardFont.drawText(g, text, 8, 26, 110, 104, 0x3);
    }

    private final void drawLeftPanel(Graphics g) {
        // The score strip is 56 px wide at x 3 and is centred vertically in the 21 px banner with
        // the same (21 - height) >> 1 rule; it is filled before the text so old digits are erased.
        g.setClip(3, 21 - GameMIDlet.gameFont.height >> 1, 56, GameMIDlet.gameFont.height);
        g.setColor(0xFF093A);
        g.fillRect(3, 21 - GameMIDlet.gameFont.height >> 1, 56, GameMIDlet.gameFont.height);
        GameMIDlet.gameFont.drawTextAt(g, Clock.formatScore(), 3, 21 - GameMIDlet.gameFont.height >> 1, 20);
    }

    private final void drawTopBar(Graphics g) {
        // Redraws the banner image, the score, the life icon at titleX and the lives count in a 22
        // px box at x 107. Each part is clipped to its own box.
        g.drawImage(GameMIDlet.bannerTopImage, 0, 0, 20);
        drawLeftPanel(g);
        g.setClip(titleX, 21 - GameMIDlet.lifeIcon.getHeight() >> 1, GameMIDlet.lifeIcon.getWidth(), GameMIDlet.lifeIcon.getHeight());
        g.drawImage(GameMIDlet.lifeIcon, titleX, 21 - GameMIDlet.lifeIcon.getHeight() >> 1, 20);
        g.setClip(107, 21 - GameMIDlet.numericFont.height >> 1, 22, GameMIDlet.numericFont.height);
        GameMIDlet.numericFont.drawTextAt(g, Clock.formatLives(), 107, 21 - GameMIDlet.numericFont.height >> 1, 20);
    }

    private static void drawBottomBar(Graphics g) {
        g.setColor(0x0C479D);
        g.setClip(0, 138, 132, 38);
        g.fillRect(0, 138, 132, 38);
        g.drawImage(GameMIDlet.bannerDownImage, 0, 142, 20);
    }

    private final void drawLives(Graphics g) {
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        // Places the boss icon directly left of the counter drawn by drawCounter, whose slots are
        // 8 px each; its centre sits on y 157.
        g.drawImage(GameMIDlet.bossIcon, 116 - MovingBlock.startLives[GameMIDlet.bossIndex] * 8 - GameMIDlet.bossIcon.getWidth(), 157 - (GameMIDlet.bossIcon.getHeight() >> 1), 20);
        drawCounter(g);
    }

    private final void drawCounter(Graphics g) {
        byte len = MovingBlock.startLives[GameMIDlet.bossIndex];
        // For a counter of len slots the black box spans x 121 - 8*len to 120. With len 3 that is
        // x 97 to 120, and x1, x2 and x3 become 98, 100 and 102.
        int x1 = 122 - len * 8;
        int x2 = 124 - len * 8;
        int x3 = 126 - len * 8;

        g.setColor(0x0);
        g.fillRect(121 - len * 8, 153, 8 * len, 8);

        // Each slot gets five white 2 by 2 dots: four corners from x1 and x3 and one centre from
        // x2.
        for (int i = 0; i < len; i++) {
            g.setColor(0xFFFFFF);
            g.fillRect(x1 + (i * 8), 154, 2, 2);
            g.fillRect(x1 + (i * 8), 158, 2, 2);
            g.fillRect(x3 + (i * 8), 154, 2, 2);
            g.fillRect(x2 + (i * 8), 156, 2, 2);
            g.fillRect(x3 + (i * 8), 158, 2, 2);
        }

        // One red square is drawn per remaining player life over the boss slots. The square in the
        // last slot is 6 px wide instead of 7, so it stays inside the black box.
        for (int i = 0; i < midlet.round.player.lives; i++) {
            g.setColor(0xFF0000);
            if (i + 1 == len) {
                g.fillRect(121 + i * 8 + 1 - len * 8, 154, 6, 6);
            } else {
                g.fillRect(121 + i * 8 + 1 - len * 8, 154, 7, 6);
            }
        }
    }

    private final void drawFrame(Graphics g) {
        // Side strips are drawn before the border lines so the lines sit on top of the checker
        // pattern.
        drawSideStrips(g);
        drawBorderLines(g);
    }

    private static void drawBorderLines(Graphics g) {
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        g.setColor(0xFF000000);
        g.drawLine(3, 24, 3, 138);
        g.drawLine(5, 24, 5, 138);
        g.drawLine(126, 24, 126, 138);
        g.drawLine(128, 24, 128, 138);
        g.drawLine(0, 139, 132, 139);
        g.drawLine(0, 141, 132, 141);
        g.setColor(0xFFFFFFFF);
        g.drawLine(4, 23, 4, 139);
        g.drawLine(127, 23, 127, 139);
        g.setColor(0x0C479D);
        g.drawLine(0, 140, 132, 140);
    }

    private static void drawSideStrips(Graphics g) {
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
        g.setColor(0);
        g.fillRect(0, 24, 3, 115);
        g.fillRect(129, 24, 3, 115);
        drawCheckerboard(g, 0, 24, 3, 115);
        drawCheckerboard(g, 129, 24, 3, 115);
    }

    /**
     * The clip limits the full-header fill to the 3 px stripe at y 18 to 20. The colour is picked
     * by getLevel() / levelsPerTheme.
     */
    private static void drawTopStripe(Graphics g) {
        g.setClip(0, 18, 132, 3);
        // Integer division gives the colour row; for example level 7 with levelsPerTheme 5 uses
        // row 1.
        int cycle = GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme;
        g.setColor(GameMIDlet.levelColors[cycle][1]);
        g.fillRect(0, 0, 132, 24);
    }

    private final void drawMessageBar(Graphics g, int w) {
        g.setClip(0, 18, 132, 3);
        int cycle = GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme;
        g.setColor(GameMIDlet.levelColors[cycle][1]);
        g.fillRect(0, 0, 132, 24);
        // With w above 2 it draws a black bar w px wide and a green inner line from x 1 to w - 2.
        // Otherwise it refills the whole header red and redraws the top bar through drawTopBar.
        if (w > 2) {
            g.setColor(0);
            g.fillRect(0, 18, w, 3);
            g.setColor(0xFF00);
            g.drawLine(1, 19, w - 2, 19);
        } else {
            g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
            g.setColor(0xCC022A);
            g.fillRect(0, 0, 132, 24);
            drawTopBar(g);
        }
    }

    private final void resetTimer() {
        // Must run before the loop so the first elapsedMillis measures from loop start rather than
        // from time zero.
        lastTickTime = System.currentTimeMillis();
        tickAccumulator = 0L;
    }

    private final long elapsedMillis() {
        long now = System.currentTimeMillis();
        long delta = now - lastTickTime;
        lastTickTime = now;
        // The 80 ms cap limits catch-up after a stall. Adding 80 to an empty accumulator runs
        // steps at 80, 60 and 40, then keeps 20, because the loop needs more than 20.
        if (delta < 80L)
            return delta;
        return 80L;
    }

    private final void update(long sleepTime) {
        switch (screenState) {
            case 0:
                processKeys();
                break;
            case 1:
                // When the menu finishes, the loop stops and nextState 0 or 1 becomes gameState 1
                // or -1.
                if (midlet.mainMenu.finished) {
                    active = false;
                    switch (midlet.mainMenu.nextState) {
                        case 0:
                            midlet.gameState = 1;
                            break;
                        case 1:
                            midlet.gameState = -1;
                            break;
                    }
                    return;
                } else {
                    // Check the cheat code key sequence on the menu screen
                    if (midlet.mainMenu.screenState == 2 && (keyStates[9] || keyStates[7] || keyStates[10] || keyStates[8])) {
                        checkCheat();
                    }
                    System.currentTimeMillis();
                    processKeys();
                    midlet.mainMenu.tick(sleepTime);
                    clearKeys();
                }
                break;
            case 2:
                // A pending round action ends the loop. Each case either picks the midlet's next
                // screen or advances the level, then clears active so run returns.
                if (midlet.round.actionPending) {
                    switch (midlet.round.pendingAction) {
                        case 0:
                            GameMIDlet.saveProgress();
                            SoundManager.getInstance().stop(GameMIDlet.gameMelodyId);
                            SoundManager.getInstance().play(GameMIDlet.menuMusic);
                            midlet.mainMenu.musicStarted = false;
                            midlet.gameState = 0;
                            midlet.nextScreen = 2;
                            screenState = -1;
                            active = false;
                            break;
                        case 1:
                            // Deletes the saved game. Only when a score server exists does a
                            // two-item menu decide between screen 17 for choice 1 and screen 2 for
                            // any other choice.
                            GameMIDlet.clearRecord("savedhyperblocks");
                            if (DeviceInfo.hasScoreServer) {
                                int choice = ScrollMenu.showMenu(
                                        GameMIDlet.highscoreStrings[3],
                                        GameMIDlet.standardFont, -15781286, 1,
                                        (byte) 3,
                                        GameMIDlet.tickSprite, new byte[] {0, 2}, null, this);
                                if (choice == 1) {
                                    midlet.gameState = 0;
                                    midlet.nextScreen = 17;
                                } else {
                                    midlet.gameState = 0;
                                    midlet.nextScreen = 2;
                                }
                                screenState = -1;
                                active = false;
                            } else {
                                midlet.gameState = 0;
                                midlet.nextScreen = 2;
                                screenState = -1;
                                active = false;
                            }
                            break;
                        case 2:
                            midlet.gameState = 0;
                            midlet.nextScreen = 16;
                            screenState = -1;
                            active = false;
                            break;
                        case 3:
                            // Cheat code: fast forward mode
                            if (GameMIDlet.skipToBoss) {
                                do {
                                    GameMIDlet.advanceLevel();
                                } while (!GameMIDlet.isBossLevel(GameMIDlet.getLevel()));
                            } else if (GameMIDlet.skipLevel) {
                                GameMIDlet.advanceLevel();
                                GameMIDlet.skipLevel = false;
                            } else {
                                switch (GameMIDlet.getLevel()) {
                                    // On levels 6, 12, 24 and 35 the level advances only when a
                                    // bonus was unlocked, and that flag is cleared. Level 39 goes
                                    // to screen 16 instead of advancing.
                                    case 6: case 12: case 24: case 35:
                                        if (GameMIDlet.bonusUnlocked) {
                                            GameMIDlet.advanceLevel();
                                            GameMIDlet.bonusUnlocked = false;
                                        }
                                        break;
                                    default:
                                        if (GameMIDlet.getLevel() == 39) {
                                            midlet.gameState = 0;
                                            midlet.nextScreen = 16;
                                            screenState = -1;
                                            active = false;
                                        } else {
                                            GameMIDlet.advanceLevel();
                                        }
                                        break;
                                }
                            }
                            screenState = -1;
                            active = false;
                            break;
                    }
                    return;
                } else {
                    processKeys();
                    midlet.round.update(sleepTime);
                }
                break;
        }
    }

    private final void checkCheat() {
        if (!GameMIDlet.cheatsAllowed) return;
        // Only the slot at the current index is checked; it is cleared so the same hold cannot
        // count twice. After the fourth match cheats turn on and the index returns to 0.
        if (keyStates[CHEAT_SEQUENCE[cheatIndex]]) {
            releaseKey(CHEAT_SEQUENCE[cheatIndex]);
            cheatIndex++;
            if (cheatIndex == CHEAT_SEQUENCE.length) {
                GameMIDlet.cheatsEnabled = true;
                cheatUnlockTime = System.currentTimeMillis();
                cheatIndex = 0;
            }
        }
    }

    public final void run() {
        active = true;
        resetTimer();
        // Each pass adds capped elapsed time, runs 20 ms updates while more than 20 ms is stored,
        // repaints and waits for the repaint if any ran, then sleeps 5 ms. The inner loop stops as
        // soon as an update clears active.
        while (active) {
            tickAccumulator += elapsedMillis();
            stepped = false;
            while (tickAccumulator > 20L && active) {
                stepped = true;
                update(20L);
                tickAccumulator -= 20L;
            }
            if (stepped) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, SCREEN_SIZE_X, SCREEN_SIZE_Y);
    }
}
