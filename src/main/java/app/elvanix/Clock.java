/*
 * Runs one game session as a byte state machine: update advances the static clock and steps the
 * current phase, while paint draws it and moves several states on when an animation ends. A level
 * goes from the title card (15) through the brick reveal (0), board entry (1) and play (2) to the
 * end states 3 to 6; a lost life passes through 8, 9 and 10 back to 1, or to 11, and 16 is the
 * pause menu. Pooled balls, bullets and items collide with a 12 by 13 cell grid. Outcomes reach
 * the caller through pendingAction and the dirty flags.
 */
package app.elvanix;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import app.view.AssetLoader;
import app.view.Screen2;
import app.view.SoundManager;
import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

public final class Clock {
    /**
     * Static initializers run once, when the class is first initialized, so these speeds reflect
     * GameMIDlet.difficulty at that moment and ignore later changes; difficulty 1 gives 43 and
     * difficulty 2 gives 57.
     */
    public static final int BASE_BALL_SPEED = 43 + (GameMIDlet.difficulty - 1) * 14;
    /**
     * SPEED_STEP is 7 at difficulty 1 and 10 at difficulty 2, so SPEED_BOOST, four steps, is 28 or
     * 40 and is what power-up 6 adds to a ball's speed.
     */
    public static final int SPEED_STEP = 7 + (GameMIDlet.difficulty - 1) * 3;
    public static final int SPEED_BOOST = Clock.SPEED_STEP * 4;
    /**
     * Static, so the clock keeps counting across Clock instances; it grows only through
     * advanceTime, and every timestamp field below is compared against it.
     */
    private static long gameTime;
    /**
     * One flag per power-up type 0 to 12, indexed by the type itself; created by initPowerUps and
     * cleared on every level load, lost life, bonus hide or conflicting pickup.
     */
    private boolean[] powerUps;
    private boolean needsLevelLoad;
    public boolean bonusStage;
    private boolean ballOnPaddle;
    public byte state;
    /**
     * State that the menu returns to; saveState never stores 16, so a second pause cannot
     * overwrite the play state with the menu state.
     */
    private byte savedState;
    /**
     * Set on every setState call, even when the state does not change, so calling setState with
     * the current state restarts that state's timer.
     */
    private long stateTime;
    /**
     * 2000 ms while lives remain and 3000 ms on the last one; updateLifeLost waits this long after
     * lifeLostTime before moving to state 9.
     */
    private long lifeLostDelay;
    public String message;
    public String statusText;
    /**
     * Shared by showMessage and showStatus, so the 1 s message expiry and the 3 s wait of state 13
     * both count from whichever of the two ran last.
     */
    private long messageTime;
    private long lifeLostTime;
    private long levelEndTime;
    private long levelClearTime;
    /**
     * Menu box layout in screen pixels, computed once by initMenu and read only by drawMenu.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    private int menuTitleHeight;
    private int menuItemsY;
    private int menuItemHeight;
    private int menuItemSpacing;
    /**
     * Parallel tables for brick drops: itemWeights[i] is the weight of power-up type itemTypes[i].
     */
    private int[] itemWeights;
    private int[] itemTypes;
    /**
     * Width in pixels of the countdown bar for the timed power-ups 3 and 12: 132 just after
     * pickup, shrinking to 0, and 0 whenever neither runs.
     */
    public int powerUpBarWidth;
    private long reverseStartTime;
    private long boardBoostStartTime;
    private long lastShotTime;
    /**
     * -1 with actionPending false means nothing is pending; this class posts 0 from the third menu
     * item, 1 after game over, 2 after the last level and 3 when the next level should begin.
     */
    public byte pendingAction;
    public boolean actionPending;
    public boolean hudDirty;
    public boolean livesDirty;
    public boolean scoreDirty;
    public boolean frameDirty;
    private boolean menuDirty;
    public boolean bossActive;
    private boolean menuBackgroundDirty;
    public boolean messageExpired;
    public boolean powerUpsReset;
    /**
     * Set when a boss of type 2 catches a ball; the next board contact halves that ball's speed
     * once, undoing the doubling done by launchBalls in mode 2.
     */
    private boolean halveNextBounce = false;
    private Hero board;
    public MovingBlock player;
    /**
     * Count of active balls, raised in spawnBall and lowered wherever a ball is deactivated; when
     * it falls to 0 through the bottom edge a life is lost.
     */
    private byte ballCount;
    /**
     * Fixed pools built by createPools: 9 balls, 10 bullets and 4 falling items; a spawn finding
     * its pool exhausted is skipped.
     */
    private Mover[] balls;
    private ObjectList ballList;
    private Bullet[] bullets;
    private ObjectList bulletList;
    private Wheel[] effects;
    private ObjectList effectList;
    /**
     * Index of the cell whose rectangle is currently growing during the reveal or shrinking during
     * the hide; 156 means the pass has reached the end of the grid.
     */
    private int revealIndex;
    private int revealWidth;
    private int revealHeight;
    /**
     * startBonusTransition makes the first updateHide call set itself up; returningFromBonus makes
     * the following reveal resume play directly instead of going through board entry.
     */
    private boolean startBonusTransition;
    public boolean returningFromBonus;
    private long revealTime;
    /**
     * 156 cells in row-major order, 12 columns by 13 rows, so a cell's index is row * 12 + column.
     */
    private Marker[] cells;
    /**
     * Cells still to break before the level counts as cleared; types 7 and 8 and empty cells are
     * never counted.
     */
    private int bricksLeft;
    /**
     * Read by updateBall for type 52 balls and reset once all balls have been updated, so a
     * request acts for a single update pass.
     */
    public boolean detonate;
    private boolean firstStart;
    private byte menuSelection;
    private byte menuItemCount;
    private long musicCheckTime;
    public boolean musicJustStarted;

    public Clock() {
        needsLevelLoad = true;
        // The session opens on the title card; firstStart lets the first update restart its 2 s
        // timer.
        state = 15;
        hudDirty = true;
        scoreDirty = true;
        livesDirty = true;
        frameDirty = true;
        bonusStage = false;
        firstStart = true;
        // Tables and menu layout are fixed for the object's lifetime, so they are built once here
        // rather than per level.
        resetAction();
        initItemTables();
        initMenu();
    }

    /**
     * Drops the pools, grid, board and player so they can be collected; loadLevel rebuilds each
     * because it creates them only when null, though the player returns only on a boss level.
     */
    public final void release() {
        balls = null;
        board = null;
        player = null;
        ballList = null;
        bullets = null;
        bulletList = null;
        effects = null;
        effectList = null;
        cells = null;
        System.gc();
    }

    private void resetAction() {
        actionPending = false;
        pendingAction = -1;
    }

    /**
     * Called before entering the pause menu; skipping state 16 keeps the last real state even if
     * pausing is requested while already paused.
     */
    public final void saveState() {
        if (state != 16) {
            savedState = state;
        }
    }

    private void initMenu() {
        menuSelection = 0;
        menuWidth = 120;
        menuHeight = 82;
        menuTitleHeight = 14;
        menuItemSpacing = 3;
        // Subtraction binds before the shift, so this is (132 - 120) >> 1 = 6, centring the box on
        // the 132 by 176 screen; menuY below is (176 - 82) >> 1 = 47.
        menuX = 132 - menuWidth >> 1;
        menuY = 176 - menuHeight >> 1;
        menuItemCount = 3;
        menuItemHeight = GameMIDlet.standardFont.height;
        // Total height of the item column; with a font height of 10 it is 3 * 10 + 2 * 3 = 36
        // pixels.
        int itemsHeight = menuItemHeight * menuItemCount + (menuItemCount - 1) * menuItemSpacing;
        // Centres the items between a title strip and a footer strip of the same height: with that
        // font, 47 + 14 + ((82 - 28 - 36) >> 1) = 70.
        menuItemsY = menuY + menuTitleHeight + (menuHeight - (menuTitleHeight << 1) - itemsHeight >> 1);
        menuBackgroundDirty = true;
    }

    public final void invalidateMenu() {
        menuDirty = true;
        menuBackgroundDirty = true;
    }

    /**
     * The timestamp is always stored, so states that measure gameTime - stateTime start their wait
     * from this call.
     */
    public final void setState(byte state, long stateTime) {
        this.stateTime = stateTime;
        if (this.state != state) {
            this.state = state;
        }
    }

    /**
     * Builds the boss sprite at (66, 54) only when none exists, so a later call keeps the existing
     * player and the type it was given.
     */
    private void createPlayer(byte type) {
        if (player == null) {
            player = new MovingBlock();
            player.initialize(66, 54, type);
        }
    }

    /**
     * Unlike menu item 0, this also marks the menu dirty so it is drawn afresh on the next pause.
     */
    public final void resume() {
        setState(savedState, now());
        hudDirty = true;
        frameDirty = true;
        scoreDirty = true;
        livesDirty = true;
        menuDirty = true;
    }

    /**
     * Item 0 returns to the saved state, item 1 toggles music, item 2 posts action 0 for the
     * caller; the menu is redrawn in every case to show the new selection or music label.
     */
    public final void selectMenuItem() {
        switch (menuSelection) {
            case 0:
                setState(savedState, now());
                hudDirty = true;
                frameDirty = true;
                scoreDirty = true;
                livesDirty = true;
                break;
            case 1:
                // Turning music on sets musicJustStarted, so updateMusic will not restart the
                // track until it has first seen it stopped and then waited 3000 ms.
                SoundManager.getInstance().enabled = !SoundManager.getInstance().enabled;
                if (SoundManager.getInstance().enabled) {
                    SoundManager.getInstance().play(GameMIDlet.gameMelodyId);
                    musicJustStarted = true;
                    break;
                }
                SoundManager.getInstance().stop(GameMIDlet.gameMelodyId);
                break;
            case 2:
                actionPending = true;
                pendingAction = 0;
                break;
            default:
                break;
        }
        menuDirty = true;
    }

    // Restarts the music three seconds after it has stopped while music is enabled.
    private final void updateMusic() {
        // musicJustStarted splits the wait over calls: the first call that finds the music stopped
        // records gameTime, and a later call plays again only once more than 3000 ms have passed,
        // arming the flag again.
        if (SoundManager.getInstance().enabled && !SoundManager.getInstance().isPlaying()) {
            if (musicJustStarted) {
                musicCheckTime = gameTime;
                musicJustStarted = false;
            } else {
                if (gameTime - musicCheckTime <= 3000L) {
                    return;
                }
                SoundManager.getInstance().play(GameMIDlet.gameMelodyId);
                musicJustStarted = true;
            }
        }
    }

    public final void menuUp() {
        // The selection wraps: with three items, moving up from 0 gives 2.
        menuSelection--;
        if (menuSelection < 0) {
            menuSelection = (byte) (menuItemCount - 1);
        }
        menuDirty = true;
    }

    public final void menuDown() {
        // Wraps the other way: (2 + 1) % 3 = 0 returns to the first item.
        menuSelection = (byte) ((menuSelection + 1) % menuItemCount);
        menuDirty = true;
    }

    /**
     * Every state except 16 advances the clock, so pausing freezes gameTime and every timer
     * measured against it; state 6 is the only running state that skips the music check.
     */
    public final void update(long delta) {
        switch (state) {
            case 0:
                advanceTime(delta);
                updateMusic();
                // The level is loaded on the first update in state 0 after needsLevelLoad is set,
                // then the reveal starts at the first cell that is not -1 and the flag is cleared
                // so the load happens once.
                if (needsLevelLoad) {
                    loadLevel(GameMIDlet.getLevel());
                    revealIndex = 0;
                    while (revealIndex < 156 && cells[revealIndex].type == -1) {
                        revealIndex++;
                    }
                    revealWidth = 0;
                    revealHeight = 0;
                    revealTime = gameTime;
                    needsLevelLoad = false;
                }
                updateReveal();
                return;
            case 1:
                advanceTime(delta);
                updateMusic();
                return;
            case 2:
                advanceTime(delta);
                updateMusic();
                updatePlay();
                return;
            case 3:
                {
                    advanceTime(delta);
                    updateMusic();
                    updatePlay();
                    // levelEndTime follows gameTime on every update here, so the 1 s wait of state
                    // 4 counts from the moment this state hands over after its own 1 s.
                    long elapsed = gameTime - levelClearTime;
                    levelEndTime = gameTime;
                    if (elapsed > 1000L) {
                        setState((byte) 4, gameTime);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    advanceTime(delta);
                    updateMusic();
                    long elapsed;
                    // After 1 s the status text is cleared and the level transition of state 5
                    // starts; paint drives it from there.
                    if ((elapsed = gameTime - levelEndTime) > 1000L) {
                        statusText = null;
                        setState((byte) 5, gameTime);
                        return;
                    }
                    break;
                }
            case 5:
                advanceTime(delta);
                updateMusic();
                return;
            case 6:
                advanceTime(delta);
                updateLevelDone();
                return;
            case 8:
                advanceTime(delta);
                updateMusic();
                updateLifeLost();
                return;
            case 9:
                advanceTime(delta);
                updateMusic();
                return;
            case 10:
                advanceTime(delta);
                updateMusic();
                // After 1 s the board entry of state 1 is replayed, which respawns a resting ball
                // if none remains.
                if (gameTime - stateTime > 1000L) {
                    setState((byte) 1, gameTime);
                    return;
                }
                break;
            case 11:
                advanceTime(delta);
                updateMusic();
                return;
            case 12:
                advanceTime(delta);
                updateMusic();
                return;
            case 13:
                advanceTime(delta);
                updateMusic();
                updateClearAll();
                return;
            case 14:
                advanceTime(delta);
                updateMusic();
                updateHide();
                updateObjects();
                break;
            case 15:
                advanceTime(delta);
                updateMusic();
                // stateTime may still hold the construction-time value while the static clock has
                // already moved on, so the first update restarts the timer before the 2 s title
                // card is measured.
                if (firstStart) {
                    setState((byte) 15, gameTime);
                    firstStart = false;
                }
                if (gameTime - stateTime > 2000L) {
                    setState((byte) 0, gameTime);
                    return;
                }
                break;
            // The pause menu neither advances time nor checks music; all timers resume from the
            // same gameTime.
            case 16:
                return;
            default:
                break;
        }
    }

    private final void initItemTables() {
        // The weights add up to 100; for example type 11 has weight 2, while types 1 and 8 have 12
        // each.
        itemWeights = new int[]{5, 12, 5, 5, 8, 10, 10, 5, 12, 10, 8, 2, 8};
        itemTypes = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    }

    private final void loadLevel(int level) {
        hudDirty = true;
        scoreDirty = true;
        livesDirty = true;
        frameDirty = true;
        // Board and pools persist across levels; only the cells' contents and power-ups are reset
        // per level.
        if (board == null) {
            board = new Hero();
            board.setPosition(67, 128);
        }
        createPools();
        if (cells == null) {
            cells = new Marker[156];
            for (int index = 0; index < cells.length; index++) {
                cells[index] = new Marker();
            }
        }
        // Boss levels empty every cell first, so a level file that ends early leaves empty cells
        // rather than the previous level's bricks.
        if (GameMIDlet.isBossLevel(level)) {
            createPlayer(GameMIDlet.bossIndex);
            clearCells();
            loadLevelData(GameMIDlet.levelFiles, level);
            ballOnPaddle = true;
            bossActive = true;
        } else {
            bossActive = false;
            // The bonus stage loads the bonus file for levels 6, 12, 24 and 35, indexes 0 to 3,
            // and clears ballOnPaddle because the frozen balls carry over and are restored by
            // freezeBalls at the end of the reveal.
            if (bonusStage) {
                ballOnPaddle = false;
                switch (level) {
                    case 6:
                        loadLevelData(GameMIDlet.bonusLevelFiles, 0);
                        break;
                    case 12:
                        loadLevelData(GameMIDlet.bonusLevelFiles, 1);
                        break;
                    case 24:
                        loadLevelData(GameMIDlet.bonusLevelFiles, 2);
                        break;
                    case 35:
                        loadLevelData(GameMIDlet.bonusLevelFiles, 3);
                        break;
                    default:
                        break;
                }
            } else {
                loadLevelData(GameMIDlet.levelFiles, level);
                ballOnPaddle = true;
            }
        }
        // Runs last, so every load starts with all power-up flags off and the bar at 0.
        initPowerUps();
    }

    private final void createPools() {
        // Each pool is made once; later calls only reuse the existing sprites, whose active flags
        // decide what is live.
        if (balls == null) {
            balls = new Mover[9];
            for (int index = 0; index < 9; index++) {
                balls[index] = new Mover();
            }
            ballList = new ObjectList(balls);
        }
        if (bullets == null) {
            bullets = new Bullet[10];
            for (int index = 0; index < 10; index++) {
                bullets[index] = new Bullet();
            }
            bulletList = new ObjectList(bullets);
        }
        if (effects == null) {
            effects = new Wheel[4];
            for (int index = 0; index < 4; index++) {
                effects[index] = new Wheel();
            }
            effectList = new ObjectList(effects);
        }
    }

    private void showMessage(String message) {
        // message expires after 1 s through updateMessage while play runs; statusText below is
        // cleared by the state code instead.
        this.message = message;
        messageTime = gameTime;
    }

    private void showStatus(String statusText) {
        this.statusText = statusText;
        messageTime = gameTime;
    }

    // Cells are laid out 12 per row from (6, 24), each 10 wide and 6 high.
    private final void clearCells() {
        int x = 6;
        int y = 24;
        // Row starts come every 12 cells: index 12 begins row 1 at y 30, and index 155 sits at
        // column 11 of row 12, x 116 and y 96.
        for (int index = 0; index < 156; index++) {
            if (index % 12 == 0) {
                if (index != 0) {
                    y += 6;
                }
                x = 6;
            }
            cells[index].init(x, y, (byte) -1);
            x += 10;
        }
    }

    public final boolean isActiveState() {
        switch (state) {
            case 2:
            case 16:
                return true;
            default:
                return false;
        }
    }

    private void loadLevelData(String[] files, int index) {
        try {
            // bricksLeft is zeroed before reading so it counts only the cells this file supplies.
            GameMIDlet.prepareLoad();
            bricksLeft = 0;
            // The resource holds one signed byte per cell, 156 in row-major order; each cell is
            // initialised and drawn into the shared buffer as soon as its byte is read.
            ByteArrayInputStream stream = new ByteArrayInputStream(AssetLoader.instance().readBytes(files[index]));
            DataInputStream input = new DataInputStream(stream);
            byte[] types = new byte[156];
            int x = 6;
            int y = 24;
            for (int cell = 0; cell < 156; cell++) {
                if (cell % 12 == 0) {
                    if (cell != 0) {
                        y += 6;
                    }
                    x = 6;
                }
                types[cell] = input.readByte();
                cells[cell].init(x, y, types[cell]);
                // Drawn into the buffer with the field offset 6, 24, while paint draws cells with
                // offsets 0, 0.
                cells[cell].draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                // Type 7 bricks cannot be destroyed, -1 is an empty cell.
                if (types[cell] != 7 && types[cell] != -1) {
                    // For example a file with 100 non-empty cells, 10 of them type 7, leaves
                    // bricksLeft at 90.
                    bricksLeft++;
                }
                x += 10;
            }
            return;
        } catch (Exception e) {
            // An unreadable level keeps the cells loaded so far.
            return;
        }
    }

    private void initPowerUps() {
        if (powerUps == null) {
            powerUps = new boolean[13];
        }
        clearPowerUps();
    }

    private void destroyAllBricks() {
        Graphics graphics = GameMIDlet.bufferGraphics;
        // Scores 5 per counted brick, so 20 bricks left adds 100; the loop then breaks every
        // non-empty cell, type 7 included, and leaves bricksLeft as it is.
        GameMIDlet.score += (long) (5 * bricksLeft);
        for (int index = 0; index < cells.length; index++) {
            switch (cells[index].type) {
                case -2:
                case -1:
                    break;
                default:
                    cells[index].remember();
                    cells[index].startBreak(gameTime);
                    cells[index].draw(graphics, gameTime, 6, 24);
                    break;
            }
        }
    }

    private void placeBlockAt(int x, int y) {
        // Maps a point to its grid cell: (50, 40) gives row (40 - 24) / 6 = 2 and column (50 - 6)
        // / 10 = 4, cell 28. Java division truncates toward zero, so x from -3 to 5 also gives
        // column 0.
        int row = (y - 24) / 6;
        int column;
        if ((column = (x - 6) / 10) >= 0 && row >= 0 && row < 13) {
            if (column >= 12) {
                return;
            }
            int left = cells[row * 12 + column].getLeft();
            int top = cells[row * 12 + column].getTop();
            // A block of type 13 is placed only into an empty cell of type -1 or -2; occupied
            // cells are left alone.
            if (cells[row * 12 + column].type == -1 || cells[row * 12 + column].type == -2) {
                cells[row * 12 + column].init(left, top, (byte) 13);
            }
        }
    }

    public static String formatScore() {
        // Pads to eight digits: for 1234 the divisors 10^7 down to 10^4 each give 0 and append a
        // zero, 1000 gives 1 and stops, producing 00001234; a score of eight or more digits gets
        // no padding.
        StringBuffer buffer = new StringBuffer();
        long divisor = 10000000L;
        switch ((int) GameMIDlet.score) {
            case 0:
                {
                    buffer.append("00000000");
                    break;
                }
            default:
                {
                    for (; GameMIDlet.score / divisor == 0L; divisor /= 10L) {
                        buffer.append("0");
                    }
                    buffer.append(GameMIDlet.score);
                    break;
                }
        }
        return buffer.toString();
    }

    public static String formatLives() {
        // Pads to two digits: 5 lives gives 5 / 10 = 0, one zero, then 5 / 1 stops, producing 05;
        // 12 lives appends nothing and gives 12.
        StringBuffer buffer = new StringBuffer();
        byte divisor = 10;
        switch (GameMIDlet.lives) {
            case 0:
                {
                    buffer.append("00");
                    break;
                }
            default:
                {
                    for (; GameMIDlet.lives / divisor == 0; divisor /= 10) {
                        buffer.append("0");
                    }
                    buffer.append(GameMIDlet.lives);
                    break;
                }
        }
        return buffer.toString();
    }

    private void loseLife() {
        // The decrement is saved at once through saveProgress, before the life-lost animation has
        // played.
        GameMIDlet.lives--;
        GameMIDlet.saveProgress();
        if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
            bossActive = false;
        }
        hudDirty = true;
        livesDirty = true;
        scoreDirty = true;
    }

    private void brickDestroyed() {
        // Reaching 0 ends a normal level: the bonus is added and saved, then levels below 40 show
        // the clear text and enter state 3, while level 40 and beyond post action 2; on boss
        // levels reaching 0 does nothing.
        bricksLeft--;
        if (bricksLeft == 0) {
            if (!GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                addScoreBonus();
                hudDirty = true;
                livesDirty = true;
                scoreDirty = true;
                GameMIDlet.saveProgress();
                if (GameMIDlet.getLevel() < 40) {
                    message = null;
                    levelClearTime = gameTime;
                    statusText = GameMIDlet.texts[16];
                    setState((byte) 3, gameTime);
                    return;
                }
                actionPending = true;
                pendingAction = 2;
                return;
            }
        } else {
            scoreDirty = true;
        }
    }

    private final void startReverseControls() {
        reverseStartTime = gameTime;
    }

    private final void startBoardBoost() {
        boardBoostStartTime = gameTime;
    }

    private boolean addLives(int count) {
        // Lives are capped at 99; the result is false only when the total ends at 0 or below.
        livesDirty = true;
        GameMIDlet.lives += count;
        if (GameMIDlet.lives > 99) {
            GameMIDlet.lives = 99;
        } else if (GameMIDlet.lives <= 0) {
            return false;
        }
        return true;
    }

    public static final long now() {
        return gameTime;
    }

    private static void advanceTime(long delta) {
        gameTime += delta;
    }

    public final void launchBalls(byte mode) {
        // Starts every ball resting on the board; mode scales the remembered speed, so mode 1
        // restores it and mode 2 doubles it, while a ball with no saved speed gets
        // BASE_BALL_SPEED.
        Sprite sprite = ballList.first;
        // angle is shared by the whole loop: it starts at 315 and keeps whatever a previous ball
        // set, so a later ball without a saved speed leaves at that angle.
        int angle = 315;
        for (; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 1:
                        if (((Mover) sprite).speed == 0) {
                            int speed;
                            if (((Mover) sprite).savedSpeed != 0) {
                                speed = ((Mover) sprite).savedSpeed * mode;
                                if (mode == 2) {
                                    angle = GameMIDlet.random(20, 160);
                                    player.setMovable(false, gameTime);
                                } else if (mode == 1) {
                                    int[] hit = new int[1];
                                    board.hitTest((Mover) sprite, hit);
                                    // Turns the board part's angle into a launch direction and
                                    // folds it into 0 to 359: an entry of 60 gives 120 - 90 = 30,
                                    // and an entry of 30 gives -30, stored as 330.
                                    if ((angle = ((Hero.anchorOffsets[hit[0]] << 1) - 90) % 360) < 0) {
                                        angle += 360;
                                    }
                                    board.startCooldown(gameTime);
                                }
                            } else {
                                speed = BASE_BALL_SPEED;
                            }
                            ((Mover) sprite).heading = angle;
                            ((Mover) sprite).setSpeed(speed);
                            ((Mover) sprite).saveStart();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // On a boss level the first launch also resets the boss and puts it in state 21, the same
        // state it takes after each attack.
        if (ballOnPaddle) {
            if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                player.setMoveTime(gameTime);
                player.setState((byte) 21, gameTime);
            }
            ballOnPaddle = false;
        }
    }

    // Keeps the balls resting on the board at the same offset while it moves.
    private final void moveHeldBalls() {
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 1:
                        {
                            // Keeps each resting ball's offset from the board: with previousX 60
                            // and ball x 55 the offset is 5, so a board now at 64 puts the ball at
                            // 59, one pixel above the board top.
                            int offset = board.prevX - sprite.x;
                            if (((Mover) sprite).speed == 0) {
                                sprite.x = board.x - offset;
                                sprite.y = board.getTop() - 1;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void moveLeft() {
        if (board != null) {
            // Power-up 3 swaps the controls.
            if (powerUps[3]) {
                board.moveRight();
            } else {
                board.moveLeft();
            }
            // Resting balls follow the board only while it is sticky or a ball still waits to be
            // launched.
            if (!board.sticky && !ballOnPaddle) {
                return;
            }
            moveHeldBalls();
        }
    }

    public final void moveRight() {
        if (board != null) {
            if (powerUps[3]) {
                board.moveLeft();
            } else {
                board.moveRight();
            }
            if (!board.sticky && !ballOnPaddle) {
                return;
            }
            moveHeldBalls();
        }
    }

    /**
     * Replays the board's current mode animation from the present time.
     */
    public final void restartBoardAnimation() {
        if (board != null) {
            board.setState(board.mode, now());
        }
    }

    private void clearPowerUps() {
        // Also zeroes the bar width; board looks tied to power-ups are reset separately by
        // resetBoard or applyPowerUp.
        for (int index = 0; index < 13; index++) {
            powerUps[index] = false;
            powerUpBarWidth = 0;
        }
    }

    private void recycleInactive() {
        // Runs at the end of updatePlay, so sprites deactivated this frame are handed back to
        // their pools before the next spawns.
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (!sprite.active) {
                recycleBall((Mover) sprite);
            }
        }
        for (Sprite sprite = effectList.first; sprite != null; sprite = sprite.next) {
            if (!sprite.active) {
                recycleEffect((Wheel) sprite);
            }
        }
        for (Sprite sprite = bulletList.first; sprite != null; sprite = sprite.next) {
            if (!sprite.active) {
                recycleBullet((Bullet) sprite);
            }
        }
    }

    // Power-ups 3 and 12 last 15 seconds; the bar shrinks as they run out.
    private final void updateTimedPowerUps() {
        // When both run the later check writes the bar last, but canApplyPowerUp refuses 3 with 12
        // active and 12 with 3 active, so only one is normally on.
        if (powerUps[3]) {
            if (gameTime - reverseStartTime > 15000L) {
                powerUps[3] = false;
                powerUpBarWidth = 0;
            } else {
                powerUpBarWidth = GameMIDlet.interpolate(132, 0, gameTime - reverseStartTime, 15000L);
            }
        }
        if (powerUps[12]) {
            if (gameTime - boardBoostStartTime > 15000L) {
                powerUps[12] = false;
                // Restores the normal board period of 3000 ms, the same value resetBoard uses.
                board.moveStep = 3000;
                powerUpBarWidth = 0;
            } else {
                powerUpBarWidth = GameMIDlet.interpolate(132, 0, gameTime - boardBoostStartTime, 15000L);
            }
        }
    }

    private final boolean checkForcedLevelEnd() {
        // Both requests end the level at once: balls, bullets and items are dropped and state 4
        // starts its 1 s wait; the abort also puts the boss, when present, into state 24. Neither
        // flag is cleared here.
        if (GameMIDlet.skipLevel) {
            showStatus(GameMIDlet.texts[16]);
            deactivateBalls();
            deactivateBullets();
            deactivateEffects();
            setState((byte) 4, gameTime);
            levelEndTime = gameTime;
            statusText = GameMIDlet.texts[16];
            return true;
        }
        if (GameMIDlet.skipToBoss) {
            showStatus(GameMIDlet.texts[16]);
            deactivateBalls();
            deactivateBullets();
            deactivateEffects();
            setState((byte) 4, gameTime);
            if (player != null) {
                player.setState((byte) 24, gameTime);
            }
            levelEndTime = gameTime;
            statusText = GameMIDlet.texts[16];
            return true;
        }
        return false;
    }

    private void updatePlay() {
        // Order matters: timed power-ups expire before the board moves, the gun fires before
        // objects move, and flags are checked after objects so a pickup this frame is already
        // seen.
        if (!checkForcedLevelEnd()) {
            updateTimedPowerUps();
            board.updateCooldown();
            if (board.type == 33) {
                fireGun();
            }
            updateObjects();
            refreshBoardPowerUps();
            if (message != null) {
                updateMessage();
            }
            recycleInactive();
        }
    }

    private final void updateMessage() {
        // Clears the power-up message 1 s after it was shown and raises messageExpired for the
        // caller.
        if (gameTime - messageTime > 1000L) {
            message = null;
            messageExpired = true;
        }
    }

    private final void handlePlayerAttack() {
        // The boss's type picks its attack: 0 does nothing, 1 fires two bullets, 2 throws a held
        // ball once attackReady is set, 3 drops a random item and 4 places a block in the cell
        // under it; types 1, 3 and 4 then record the attack time and enter state 21.
        switch (player.type) {
            case 0:
                return;
            case 1:
                playerFire();
                break;
            case 2:
                if (player.scored) {
                    launchBalls((byte) 2);
                    player.lastMoveTime = gameTime;
                    player.setState((byte) 21, gameTime);
                    player.scored = false;
                    return;
                }
                return;
            case 3:
                spawnEffect(player.x, player.getBottom(), (byte) 1);
                break;
            case 4:
                placeBlockAt(player.x, player.getBottom());
                break;
            default:
                return;
        }
        player.lastMoveTime = gameTime;
        player.setState((byte) 21, gameTime);
    }

    private final void refreshBoardPowerUps() {
        // Reapplies power-up 1 or 2 whenever the board is not of the type that goes with it, each
        // time passing through the conflict check in applyPowerUp.
        if (powerUps[1] && board.type != 32) {
            applyPowerUp((byte) 1);
        }
        if (powerUps[2] && board.type != 30) {
            applyPowerUp((byte) 2);
        }
    }

    private final void updateObjects() {
        if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
            player.update();
            if (player.isReady()) {
                handlePlayerAttack();
            }
            // Two seconds after the last hit, a ball not overlapping the boss ends its blinking
            // and makes it vulnerable again; the check runs per ball, so any ball clear of it is
            // enough.
            if (gameTime - player.deathTime > 2000L) {
                for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
                    if (sprite.active) {
                        switch (sprite.kind) {
                            case 1:
                                if (!intersects(player.x, player.y, player.width, player.height, sprite.x, sprite.y,
                                        sprite.width, sprite.height)) {
                                    player.stopped = false;
                                    player.vulnerable = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 1:
                        updateBall(sprite);
                        break;
                    default:
                        break;
                }
            }
        }
        // Cleared only after every ball has been updated, so all type 52 balls see the same
        // request in one pass.
        if (detonate) {
            detonate = false;
        }
        for (Sprite sprite = bulletList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 5:
                        updateBullet(sprite);
                        break;
                    default:
                        break;
                }
            }
        }
        for (Sprite sprite = effectList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 3:
                        updateEffect(sprite);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final void updateBullet(Sprite sprite) {
        // Type 0 bullets leave through the top edge, type 1 bullets through the bottom of the
        // field that starts at y 24 and is 114 high; a type 1 bullet touching the board costs a
        // life just as a lost last ball does.
        Bullet bullet = (Bullet) sprite;
        bullet.move();
        switch (sprite.type) {
            case 0:
                if (GameMIDlet.isAbove(sprite, 24)) {
                    sprite.active = false;
                    return;
                }
                break;
            case 1:
                if (GameMIDlet.isBelow(sprite, 24, 114)) {
                    sprite.active = false;
                    return;
                }
                if (intersects(sprite.getLeft(), sprite.getTop(), sprite.width, sprite.height, board.getLeft(),
                        board.getTop(), board.width, board.height)) {
                    loseLife();
                    player.setState((byte) 20, gameTime);
                    clearPowerUps();
                    resetBoard();
                    setState((byte) 8, gameTime);
                    if (GameMIDlet.lives > 0) {
                        lifeLostDelay = 2000L;
                    } else {
                        lifeLostDelay = 3000L;
                    }
                    lifeLostTime = gameTime;
                    ballOnPaddle = true;
                    statusText = null;
                    return;
                }
                break;
            default:
                break;
        }
        // Both bullet types then test the grid; collideWithCells deactivates a bullet after its
        // first cell hit.
        collideWithCells(sprite);
    }

    // Some power-ups cannot be combined; a conflicting one resets the others.
    private final boolean canApplyPowerUp(byte type) {
        // A false result has side effects: the bar is cleared and, except for types 9 and 12,
        // resting balls are launched with mode 1 before applyPowerUp resets every flag, the board
        // and the extra balls. Types 0, 6 and 11 never conflict.
        switch (type) {
            case 0:
            case 6:
            case 11:
                return true;
            case 1:
            case 2:
                if (!powerUps[3] && !powerUps[4] && !powerUps[10] && !powerUps[8] && !powerUps[5] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 3:
                if (!powerUps[4] && !powerUps[10] && !powerUps[8] && !powerUps[5] && !powerUps[12] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 4:
                if (!powerUps[3] && !powerUps[10] && !powerUps[8] && !powerUps[5] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 5:
                if (!powerUps[3] && !powerUps[4] && !powerUps[10] && !powerUps[8] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 7:
                if (!powerUps[3] && !powerUps[4] && !powerUps[10] && !powerUps[8] && !powerUps[5] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 8:
                if (!powerUps[9] && !powerUps[5] && !powerUps[10] && !powerUps[4] && !powerUps[3] && !powerUps[1]
                        && !powerUps[2]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 9:
                if (!powerUps[3] && !powerUps[4] && !powerUps[10] && !powerUps[8] && !powerUps[5]) {
                    return true;
                }
                powerUpBarWidth = 0;
                return false;
            case 10:
                if (!powerUps[3] && !powerUps[4] && !powerUps[8] && !powerUps[5] && !powerUps[9]) {
                    return true;
                }
                powerUpBarWidth = 0;
                launchBalls((byte) 1);
                return false;
            case 12:
                if (powerUps[3]) {
                    powerUpBarWidth = 0;
                    return false;
                }
                return true;
            default:
                return true;
        }
    }

    private final void fireGun() {
        // Fires a pair every time more than 1000 ms have passed since the last pair, from 10
        // pixels either side of the board centre.
        if (gameTime - lastShotTime > 1000L) {
            spawnBullet(board.x - 10, board.getTop(), (byte) 0);
            spawnBullet(board.x + 10, board.getTop(), (byte) 0);
            lastShotTime = gameTime;
        }
    }

    private final void playerFire() {
        // Boss bullets leave 18 pixels either side of its centre, 10 pixels below its y.
        spawnBullet(player.x - 18, player.y + 10, (byte) 1);
        spawnBullet(player.x + 18, player.y + 10, (byte) 1);
    }

    private final void applyPowerUp(byte type) {
        // After a reset the picked power-up is still applied and flagged, so a conflicting pickup
        // replaces the ones in effect instead of being refused.
        if (!canApplyPowerUp(type)) {
            clearPowerUps();
            board.setType((byte) 31);
            board.sticky = false;
            board.moveStep = 3000;
            deactivateBullets();
            resetBalls();
            powerUpsReset = true;
        }
        switch (type) {
            case 0:
                // The extra life is given only while flag 0 is off, and the flag is set at the
                // end, so later life pickups add nothing until the flags are cleared.
                if (!powerUps[0]) {
                    addLives(1);
                    showMessage(GameMIDlet.texts[2]);
                }
                break;
            case 1:
                if (!powerUps[1]) {
                    powerUps[2] = false;
                    board.mode = 3;
                    board.setState((byte) 3, now());
                    showMessage(GameMIDlet.texts[10]);
                }
                break;
            case 2:
                if (!powerUps[2]) {
                    powerUps[1] = false;
                    board.mode = 4;
                    board.setState((byte) 4, now());
                    showMessage(GameMIDlet.texts[11]);
                }
                break;
            case 3:
                // Types 3 and 12 restart their 15 s timer on every pickup, refilling the bar.
                startReverseControls();
                showMessage(GameMIDlet.texts[14]);
                break;
            case 4:
                if (!powerUps[4]) {
                    applyToBalls((byte) 4);
                    showMessage(GameMIDlet.texts[5]);
                }
                break;
            case 5:
                if (!powerUps[5]) {
                    applyToBalls((byte) 5);
                    showMessage(GameMIDlet.texts[6]);
                }
                break;
            case 6:
                if (!powerUps[6]) {
                    applyToBalls((byte) 6);
                    showMessage(GameMIDlet.texts[12]);
                }
                break;
            case 7:
                // The split runs on every pickup, unlike most types; only the message is limited
                // to the first.
                applyToBalls((byte) 7);
                if (!powerUps[7]) {
                    showMessage(GameMIDlet.texts[4]);
                }
                break;
            case 8:
                if (!powerUps[8]) {
                    if (board.type != 33) {
                        board.mode = 5;
                        board.setState((byte) 5, now());
                        board.setType((byte) 33);
                    }
                    showMessage(GameMIDlet.texts[9]);
                }
                break;
            case 9:
                if (!powerUps[9]) {
                    board.sticky = true;
                    showMessage(GameMIDlet.texts[3]);
                }
                break;
            case 10:
                if (!powerUps[10]) {
                    applyToBalls((byte) 10);
                    showMessage(GameMIDlet.texts[7] + ": " + GameMIDlet.texts[36]);
                    break;
                }
                applyToBalls((byte) 10);
                break;
            case 11:
                if (!powerUps[11]) {
                    // Clearing the whole grid moves to state 13, whose update waits 3 s from the
                    // status shown here before going to state 4.
                    destroyAllBricks();
                    addScoreBonus();
                    hudDirty = true;
                    livesDirty = true;
                    scoreDirty = true;
                    powerUpsReset = true;
                    GameMIDlet.saveProgress();
                    showMessage(GameMIDlet.texts[8]);
                    showStatus(GameMIDlet.texts[16]);
                    setState((byte) 13, gameTime);
                }
                break;
            case 12:
                board.moveStep = 1500;
                startBoardBoost();
                showMessage(GameMIDlet.texts[13]);
                break;
            default:
                break;
        }
        // Set last so the !powerUps[type] checks above see the value from before this pickup.
        powerUps[type] = true;
    }

    // Turns all balls back to normal and keeps only the first one.
    private final void resetBalls() {
        // The first active ball keeps its place as type 50; every later one is deactivated and
        // subtracted from ballCount.
        int count = 0;
        Mover ball;
        for (Sprite sprite = (Mover) ballList.first; (ball = (Mover) sprite) != null; sprite = ball.next) {
            if (ball.active) {
                switch (ball.kind) {
                    case 1:
                        ball.setType((byte) 50);
                        if (++count > 1) {
                            ball.active = false;
                            ballCount--;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final void resetBoard() {
        // Board type 31, not sticky and period 3000 are the values every reset returns to; all
        // balls, items and bullets are dropped.
        board.setType((byte) 31);
        board.sticky = false;
        board.moveStep = 3000;
        deactivateBalls();
        deactivateEffects();
        deactivateBullets();
    }

    // Mode 0 stops every ball and remembers its speed, mode 1 restores it.
    public final void freezeBalls(byte mode) {
        // No kind check is needed because the ball pool holds only Enemy objects; mode 0 followed
        // by mode 1 returns each ball to its earlier speed.
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                Mover ball = (Mover) sprite;
                switch (mode) {
                    case 0:
                        ball.savedSpeed = ball.speed;
                        ball.setSpeed(0);
                        ball.saveStart();
                        break;
                    case 1:
                        ball.setSpeed(ball.savedSpeed);
                        ball.saveStart();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final void applyToBalls(byte powerUp) {
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                switch (sprite.kind) {
                    case 1:
                        {
                            Mover ball = (Mover) sprite;
                            switch (powerUp) {
                                case 4:
                                    ball.setType((byte) 54);
                                    break;
                                case 5:
                                    ball.setType((byte) 53);
                                    break;
                                case 6:
                                    // While the board is sticky only balls resting on it gain the
                                    // boost, added to the speed they will be launched with; moving
                                    // balls are left as they are. Otherwise the boost is added
                                    // directly: at difficulty 1 a speed of 43 becomes 71.
                                    if (powerUps[9]) {
                                        if (ball.speed == 0) {
                                            ball.savedSpeed += SPEED_BOOST;
                                        }
                                    } else {
                                        ball.setSpeed(ball.speed + SPEED_BOOST);
                                    }
                                    ball.saveStart();
                                    break;
                                case 7:
                                    {
                                        // Only the first active ball splits into two more.
                                        int x = sprite.x;
                                        // Each new ball turns from the parent by random(40, 225)
                                        // degrees, folded below 360: a parent at 90 with a draw of
                                        // 300 gives 30. Both new balls copy the parent's speed and
                                        // type.
                                        int y = sprite.y;
                                        int firstAngle = (ball.heading + GameMIDlet.random(40, 225)) % 360;
                                        spawnBall(x, y, ball.speed, firstAngle, ball.type);
                                        int secondAngle = (ball.heading + GameMIDlet.random(40, 225)) % 360;
                                        spawnBall(x, y, ball.speed, secondAngle, ball.type);
                                        return;
                                    }
                                case 10:
                                    ball.exitTime = gameTime;
                                    ball.setType((byte) 52);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private void spawnBall(int x, int y, int speed, int angle, byte type) {
        Mover ball;
        // Nothing spawns and ballCount stays the same when the pool has no free ball.
        if ((ball = obtainBall()) != null) {
            ball.spawn(type, speed, angle, x, y);
            ballCount++;
        }
    }

    // Source 0 drops a weighted random item from a brick, any other source picks one of four items.
    private final void spawnEffect(int x, int y, byte source) {
        Wheel effect;
        if ((effect = obtainEffect()) != null) {
            byte type;
            switch (source) {
                case 0:
                    // Brick drops use the weighted tables from initItemTables.
                    type = (byte) GameMIDlet.weightedPick(itemWeights, itemTypes);
                    break;
                default:
                    // The boss's drop is 6, 3 or 12 for results 0, 1 and 2, and 2 for anything
                    // else.
                    switch (GameMIDlet.random(0, 3)) {
                        case 0:
                            type = 6;
                            break;
                        case 1:
                            type = 3;
                            break;
                        case 2:
                            type = 12;
                            break;
                        default:
                            type = 2;
                            break;
                    }
                    break;
            }
            effect.init(type, x, y);
        }
    }

    private final void spawnBullet(int x, int y, byte type) {
        Bullet bullet;
        if ((bullet = obtainBullet()) != null) {
            bullet.init(type, x, y);
        }
    }

    private final void updateEffect(Sprite sprite) {
        Wheel effect = (Wheel) sprite;
        // A falling item is lost when it passes the bottom of the field and applied the moment it
        // touches the board.
        effect.advance();
        if (GameMIDlet.isBelow(sprite, 24, 114)) {
            sprite.active = false;
            return;
        }
        int[] hit = new int[1];
        if (board.hitTest(sprite, hit)) {
            applyPowerUp(sprite.type);
            sprite.active = false;
            return;
        }
    }

    private static int selectByDirection(int first, int second, int direction) {
        // Picks the trailing coordinate only for a negative direction; zero counts as positive.
        if (direction < 0) {
            return second;
        }
        return first;
    }

    private static int toggleIndex(int current, int first, int second) {
        // Alternates between two candidates; when both are equal, such as a sprite inside one
        // column, the same cell is tested twice.
        if (current == first) {
            return second;
        }
        return first;
    }

    private final boolean shouldDropItem() {
        // Gives a drop when random(1, 100) is at most 10, never on boss levels; brickDestroyed
        // runs first, so the brick that brings bricksLeft to 0 drops nothing.
        if (GameMIDlet.random(1, 100) <= 10 && !GameMIDlet.isBossLevel(GameMIDlet.getLevel()) && bricksLeft > 0) {
            return true;
        }
        return false;
    }

    // Checks the up to four grid cells under the sprite, starting on its leading side.
    private void collideWithCells(Sprite sprite) {
        // Converts the sprite's edges to grid rows and columns: a top at 40 and a bottom at 44 are
        // both row 2, so both row steps test row 2.
        int topRow = (sprite.getTop() - 24) / 6;
        int leftColumn = (sprite.getLeft() - 6) / 10;
        int bottomRow = (sprite.getBottom() - 24) / 6;
        int rightColumn = (sprite.getRight() - 6) / 10;
        int row = selectByDirection(topRow, bottomRow, sprite.getDirectionY());
        for (int rowStep = 0; rowStep < 2; rowStep++) {
            int column = selectByDirection(leftColumn, rightColumn, sprite.getDirectionX());
            for (int columnStep = 0; columnStep < 2; columnStep++) {
                // Points above, left of or below the grid fall outside these bounds and are
                // skipped.
                if (column >= 0 && row >= 0 && row < 13 && column < 12) {
                    Marker cell;
                    byte cellType;
                    switch (cellType = (cell = cells[row * 12 + column]).type) {
                        case -2:
                        case -1:
                            break;
                        default:
                            {
                                byte direction = computeDirection(sprite.getTop(), sprite.getBottom(), sprite.getLeft(),
                                        sprite.getRight(), cell.getTop(), cell.getBottom(), cell.getLeft(),
                                        cell.getRight());
                                switch (sprite.kind) {
                                    case 1:
                                        switch (sprite.type) {
                                            // Type 54 balls damage cells without bouncing off
                                            // them.
                                            case 54:
                                                break;
                                            default:
                                                ((Mover) sprite).bounce(cell, direction);
                                                break;
                                        }
                                        switch (cell.type) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                                // Shaped cells 0 to 3 take damage only when
                                                // computeDirection and resolveShape agree on the
                                                // shape, unless the ball is type 53, which damages
                                                // them from any side.
                                                if (sprite.type == 53 || Marker.chooseFacing(cell.type, direction,
                                                        sprite.getTop(), sprite.getBottom(), sprite.getLeft(),
                                                        sprite.getRight(), cell.getTop(), cell.getBottom(),
                                                        cell.getLeft(), cell.getRight()) == cell.type) {
                                                    cell.hit(sprite.type, direction);
                                                }
                                                break;
                                            default:
                                                cell.hit(sprite.type, direction);
                                                break;
                                        }
                                        // A cell broken here scores 5 and lowers bricksLeft unless
                                        // it is type 7 or 8; cells with shape 14 are redrawn after
                                        // a hit that does not break them.
                                        if (cell.state == 0) {
                                            cell.startBreak(gameTime);
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                            GameMIDlet.score += 5L;
                                            if (cellType != 7 && cellType != 8) {
                                                brickDestroyed();
                                            }
                                            if (shouldDropItem()) {
                                                spawnEffect(cell.x, cell.y, (byte) 0);
                                            }
                                        } else if (cell.type == 14) {
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                        }
                                        // Type 8 opens the bonus stage.
                                        if (cellType == 8) {
                                            // Hitting a type 8 cell starts the bonus transition:
                                            // state 14 hides the bricks and then reloads, with
                                            // returningFromBonus set by updateHide.
                                            bonusStage = true;
                                            startBonusTransition = true;
                                            cell.startBreak(gameTime);
                                            bonusStage = true;
                                            setState((byte) 14, gameTime);
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                        }
                                        // A ball reacts to one cell per update and returns here,
                                        // so a double test of the same cell cannot damage it
                                        // twice.
                                        return;
                                    case 5:
                                        // Bullets damage any cell shape and are spent on the first
                                        // hit.
                                        cell.hit(sprite.type, direction);
                                        if (cell.state == 0) {
                                            cell.startBreak(gameTime);
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                            if (cellType != 7 && cellType != 8) {
                                                brickDestroyed();
                                            }
                                            GameMIDlet.score += 5L;
                                            if (shouldDropItem()) {
                                                spawnEffect(cell.x, cell.y, (byte) 0);
                                            }
                                        } else if (cell.type == 14) {
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                        }
                                        if (cellType == 8) {
                                            bonusStage = true;
                                            startBonusTransition = true;
                                            cell.startBreak(gameTime);
                                            bonusStage = true;
                                            setState((byte) 14, gameTime);
                                            cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                                        }
                                        sprite.active = false;
                                        return;
                                    default:
                                        break;
                                }
                                break;
                            }
                    }
                }
                column = toggleIndex(column, leftColumn, rightColumn);
            }
            row = toggleIndex(row, topRow, bottomRow);
        }
    }

    // Destroys every brick within 20 pixels of the exploding ball.
    private final void explode(Mover ball) {
        // The 40 by 40 box centred on the ball is tested with intersects, whose edges are
        // inclusive; no score is added here.
        for (int index = 0; index < cells.length; index++) {
            Marker cell;
            switch ((cell = cells[index]).type) {
                case -2:
                case -1:
                case 8:
                    break;
                // Type 7 cells break in the blast but are not counted, and type 8 cells are never
                // touched by it.
                case 7:
                    if (intersects(cell.getLeft(), cell.getTop(), cell.width, cell.height, ball.x - 20, ball.y - 20,
                            40, 40)) {
                        cell.remember();
                        cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                        cell.startBreak(gameTime);
                    }
                    break;
                default:
                    if (intersects(cell.getLeft(), cell.getTop(), cell.width, cell.height, ball.x - 20, ball.y - 20,
                            40, 40)) {
                        cell.remember();
                        cell.draw(GameMIDlet.bufferGraphics, gameTime, 6, 24);
                        cell.startBreak(gameTime);
                        brickDestroyed();
                    }
                    break;
            }
        }
    }

    private final void deactivateEffects() {
        for (Wheel effect = (Wheel) effectList.first; effect != null; effect = (Wheel) effect.next) {
            if (effect.active) {
                effect.active = false;
            }
        }
    }

    private final void deactivateBalls() {
        // Leaves ballCount at 0 when it matched the active balls.
        for (Mover ball = (Mover) ballList.first; ball != null; ball = (Mover) ball.next) {
            if (ball.active) {
                ball.active = false;
                ballCount--;
            }
        }
    }

    private final void deactivateBullets() {
        for (Bullet bullet = (Bullet) bulletList.first; bullet != null; bullet = (Bullet) bullet.next) {
            if (bullet.active) {
                bullet.active = false;
            }
        }
    }

    private final void updateBall(Sprite sprite) {
        Mover ball;
        (ball = (Mover) sprite).move();
        // exploded makes each type 52 ball blow up only once, even when later requests arrive.
        if (detonate && ball.type == 52 && !ball.exploded) {
            ball.setState(true, gameTime);
            explode(ball);
        }
        // Side walls are handled last, after the board, boss and grid tests: a ball outside the
        // side bounds skips all of them and only bounces off the wall.
        if (!GameMIDlet.isLeftOf(ball, 6) && !GameMIDlet.isRightOf(ball, 6, 120)) {
            if (GameMIDlet.isAbove(ball, 24)) {
                // Pushes the ball back below the top edge: half its width plus one pixel under y
                // 24.
                ball.bounceVertical(24 + (ball.width >> 1) + 1);
                return;
            }
            if (GameMIDlet.isBelow(ball, 24, 114)) {
                // With the bottom wall enabled the ball bounces; otherwise it is lost, and losing
                // the last one costs a life, drops every power-up, item and bullet, and starts
                // state 8.
                if (GameMIDlet.bottomWallEnabled) {
                    ball.reverse();
                    return;
                }
                ball.active = false;
                ballCount--;
                if (ballCount == 0) {
                    loseLife();
                    setState((byte) 8, gameTime);
                    if (GameMIDlet.lives > 0) {
                        lifeLostDelay = 2000L;
                    } else {
                        lifeLostDelay = 3000L;
                    }
                    clearPowerUps();
                    deactivateEffects();
                    resetBoard();
                    ballOnPaddle = true;
                    lifeLostTime = gameTime;
                    message = null;
                    statusText = GameMIDlet.texts[17];
                }
                return;
            }
            int[] hit = new int[1];
            if (ball.speed != 0 && board.hitTest(ball, hit)) {
                // Halves only once after a boss throw: a ball at 43 thrown at 86 returns to 43 on
                // this contact.
                if (halveNextBounce) {
                    ball.setSpeed(ball.speed >> 1);
                    ball.saveStart();
                    halveNextBounce = false;
                }
                // A sticky board catches the ball.
                if (board.sticky && ball.speed != 0) {
                    // The caught ball keeps its speed in savedSpeed for launchBalls; type 53 balls
                    // rest 6 pixels above the board top instead of 1.
                    switch (ball.type) {
                        case 53:
                            // This return skips the board bounce, so a held ball then moves only
                            // with the board through moveHeldBalls.
                            ball.y = board.getTop() - 6;
                            break;
                        default:
                            ball.y = board.getTop() - 1;
                            break;
                    }
                    ball.savedSpeed = ball.speed;
                    ball.setSpeed(0);
                    return;
                }
                switch (ball.type) {
                    // A type 51 ball turns into type 52 on touching the board, and both types
                    // restart their timer there.
                    case 51:
                        ball.setType((byte) 52);
                        break;
                    default:
                        break;
                }
                switch (ball.type) {
                    case 51:
                    case 52:
                        ball.exitTime = gameTime;
                        break;
                    default:
                        break;
                }
                board.startCooldown(gameTime);
                int partY = board.getPartCoordinate(hit[0], (byte) 1) + board.y;
                ball.steer(hit[0], partY);
                return;
            }
            if (GameMIDlet.isBossLevel(GameMIDlet.getLevel()) && ball.speed != 0) {
                if (player.isReady()) {
                    switch (player.type) {
                        case 0:
                        case 2:
                            // A ready boss of type 0 or 2 tries a catch before the bounce test:
                            // type 0 throws the ball straight back at its throw angle and speed,
                            // type 2 holds it and sets halveNextBounce.
                            if (player.catches(ball)) {
                                if (player.type == 0) {
                                    ball.alignAt(player.getHitY(), player.hitHeight);
                                    ball.turn();
                                } else {
                                    // The held ball stays still until handlePlayerAttack throws it
                                    // with launchBalls mode 2, which doubles this saved speed.
                                    ball.savedSpeed = ball.speed;
                                    ball.setSpeed(0);
                                    halveNextBounce = true;
                                }
                                ball.saveStart();
                                return;
                            }
                            // The ball bounces off the hit part's rectangle, built from the part's
                            // offset and size added to the boss position.
                            if (player.hitTest(ball, hit)) {
                                int left = player.getPartCoordinate(hit[0], (byte) 0) + player.x;
                                int top = player.getPartCoordinate(hit[0], (byte) 1) + player.y;
                                int right = left + player.getPartCoordinate(hit[0], (byte) 2);
                                int bottom = top + player.getPartCoordinate(hit[0], (byte) 3);
                                ball.bounceOffRect(left, top, right - left, bottom - top, computeDirection(ball.getTop(),
                                        ball.getBottom(), ball.getLeft(), ball.getRight(), top, bottom, left, right),
                                        hit[0]);
                                if (player.vulnerable) {
                                    GameMIDlet.score += 5L;
                                    scoreDirty = true;
                                    bossActive = true;
                                    // Each hit on a vulnerable boss scores 5; when takeHit returns
                                    // false the boss is beaten and the level ends through state 4
                                    // with the clear bonus.
                                    if (!player.takeHit(gameTime)) {
                                        bossActive = false;
                                        addScoreBonus();
                                        levelEndTime = gameTime;
                                        statusText = GameMIDlet.texts[16];
                                        setState((byte) 4, gameTime);
                                    }
                                }
                                return;
                            }
                            break;
                        default:
                            if (player.hitTest(ball, hit)) {
                                int left = player.getPartCoordinate(hit[0], (byte) 0) + player.x;
                                int top = player.getPartCoordinate(hit[0], (byte) 1) + player.y;
                                int right = left + player.getPartCoordinate(hit[0], (byte) 2);
                                int bottom = top + player.getPartCoordinate(hit[0], (byte) 3);
                                ball.bounceOffRect(left, top, right - left, bottom - top, computeDirection(ball.getTop(),
                                        ball.getBottom(), ball.getLeft(), ball.getRight(), top, bottom, left, right),
                                        hit[0]);
                                if (player.vulnerable) {
                                    GameMIDlet.score += 5L;
                                    scoreDirty = true;
                                    bossActive = true;
                                    if (!player.takeHit(gameTime)) {
                                        bossActive = false;
                                        addScoreBonus();
                                        levelEndTime = gameTime;
                                        statusText = GameMIDlet.texts[16];
                                        setState((byte) 4, gameTime);
                                    }
                                }
                                return;
                            }
                            break;
                    }
                } else if (player.hitTest(ball, hit)) {
                    int left = player.getPartCoordinate(hit[0], (byte) 0) + player.x;
                    int top = player.getPartCoordinate(hit[0], (byte) 1) + player.y;
                    int right = left + player.getPartCoordinate(hit[0], (byte) 2);
                    int bottom = top + player.getPartCoordinate(hit[0], (byte) 3);
                    ball.bounceOffRect(left, top, right - left, bottom - top, computeDirection(ball.getTop(),
                            ball.getBottom(), ball.getLeft(), ball.getRight(), top, bottom, left, right), hit[0]);
                    if (player.vulnerable) {
                        GameMIDlet.score += 5L;
                        scoreDirty = true;
                        bossActive = true;
                        if (!player.takeHit(gameTime)) {
                            bossActive = false;
                            addScoreBonus();
                            levelEndTime = gameTime;
                            statusText = GameMIDlet.texts[16];
                            setState((byte) 4, gameTime);
                        }
                    }
                    return;
                }
            }
            collideWithCells(ball);
            return;
        }
        // Places the ball back inside the wall it crossed: with width 4 that is x 9 on the left or
        // x 123 on the right, 126 being the field's right edge.
        ball.bounceHorizontal(GameMIDlet.isLeftOf(ball, 6) ? 6 + (ball.width >> 1) + 1 : 126 - (ball.width >> 1) - 1);
    }

    // Bonus for clearing a level, growing with every block of eight levels.
    private static void addScoreBonus() {
        // Bands of eight levels: level 10 adds 200, level 20 adds 300, and levels from 40 add 600.
        if (GameMIDlet.getLevel() <= 7) {
            GameMIDlet.score += 100L;
        } else if (GameMIDlet.getLevel() > 7 && GameMIDlet.getLevel() <= 15) {
            GameMIDlet.score += 200L;
        } else if (GameMIDlet.getLevel() > 15 && GameMIDlet.getLevel() <= 23) {
            GameMIDlet.score += 300L;
        } else if (GameMIDlet.getLevel() > 23 && GameMIDlet.getLevel() <= 31) {
            GameMIDlet.score += 400L;
        } else if (GameMIDlet.getLevel() > 31 && GameMIDlet.getLevel() <= 39) {
            GameMIDlet.score += 500L;
        } else {
            GameMIDlet.score += 600L;
        }
    }

    private Bullet obtainBullet() {
        // May return null when every bullet in the pool is active; spawnBullet checks for that.
        return (Bullet) bulletList.obtain();
    }

    private void recycleBullet(Bullet bullet) {
        bulletList.release(bullet);
    }

    private Mover obtainBall() {
        return (Mover) ballList.obtain();
    }

    public final boolean hasPowerUp(byte type) {
        // Types outside 0 to 12 report false instead of throwing.
        if (type >= 0 && type < powerUps.length) {
            return powerUps[type];
        }
        return false;
    }

    private void recycleBall(Mover ball) {
        ballList.release(ball);
    }

    private Wheel obtainEffect() {
        return (Wheel) effectList.obtain();
    }

    private void recycleEffect(Wheel effect) {
        effectList.release(effect);
    }

    private static void drawBackground(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image's top-left corner sits at the
        // field origin (6, 24).
        graphics.drawImage(GameMIDlet.levelBackground, 6, 24, 20);
    }

    private void drawReveal(Graphics graphics) {
        // First outlines every brick still to come at a fixed 7 by 3 size, so the layout is
        // visible before its bricks appear.
        graphics.setColor(1852730990);
        for (int index = 0; index < cells.length; index++) {
            if (cells[index].active && cells[index].type != -1 && cells[index].type != -2) {
                graphics.drawRect(cells[index].x - (cells[index].width >> 1), cells[index].y - (cells[index].height >> 1),
                        7, 3);
            }
        }
        for (int index = 0; index < cells.length; index++) {
            // Cells before revealIndex are drawn whole, the current one as a rectangle growing
            // toward the full 10 by 6 cell.
            if (index < revealIndex) {
                cells[index].draw(graphics, gameTime, 0, 0);
            } else if (index == revealIndex) {
                graphics.setColor(1852730990);
                graphics.setClip(6, 24, 120, 114);
                graphics.drawRect(cells[index].x - (revealWidth >> 1), cells[index].y - (revealHeight >> 1), revealWidth,
                        revealHeight);
            }
        }
    }

    private void drawHide(Graphics graphics) {
        // Cells before revealIndex are not drawn at all, the current one shrinks from 10 by 6, and
        // those after it are still drawn whole.
        for (int index = 0; index < cells.length; index++) {
            if (index >= revealIndex) {
                if (index == revealIndex) {
                    if (cells[index].type != -1 && cells[index].type != -2) {
                        graphics.setColor(1852730990);
                        graphics.drawRect(cells[index].x - (revealWidth >> 1), cells[index].y - (revealHeight >> 1),
                                revealWidth, revealHeight);
                    }
                } else {
                    cells[index].draw(graphics, gameTime, 0, 0);
                }
            }
        }
    }

    public final void paint(Graphics graphics) {
        // Several cases also change state or post actions here, so the game only advances past
        // states 1, 5, 9 and 11 while paint is called.
        long elapsed;
        switch (state) {
            case 0:
                if (!needsLevelLoad) {
                    if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                        player.draw(graphics, gameTime, 0, 0);
                    }
                    drawReveal(graphics);
                }
                if (returningFromBonus) {
                    elapsed = gameTime - stateTime;
                    break;
                }
                return;
            case 1:
                {
                    long stateElapsed = gameTime - stateTime;
                    drawBackground(graphics);
                    if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                        player.draw(graphics, gameTime, 0, 0);
                        bossActive = true;
                    }
                    // When the entry animation reports -1 play begins; a resting type 50 ball at
                    // angle 90 with speed 0 is spawned on the board top only if no ball is active,
                    // so balls kept from the bonus stage are reused.
                    if (board.drawFrameA(graphics, stateElapsed, 0, 0) == -1) {
                        setState((byte) 2, gameTime);
                        boolean noActiveBall = true;
                        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
                            if (sprite.active) {
                                noActiveBall = false;
                            }
                        }
                        if (noActiveBall) {
                            // Created with speed 0, so it waits on the board until launchBalls
                            // gives it BASE_BALL_SPEED.
                            spawnBall(board.x, board.getTop() - 1, 0, 90, (byte) 50);
                        }
                        board.setState((byte) 0, gameTime);
                        return;
                    }
                    return;
                }
            case 2:
                drawPlay(graphics);
                return;
            case 3:
                // Balls are dropped on every paint in state 3, so none remain in play while the
                // clear text shows.
                deactivateBalls();
                drawPlay(graphics);
                return;
            case 4:
                if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                    player.draw(graphics, gameTime, 0, 0);
                }
                board.draw(graphics, gameTime, 0, 0);
                return;
            case 5:
                {
                    long stateElapsed = gameTime - stateTime;
                    graphics.setClip(6, 24, 120, 114);
                    if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                        player.draw(graphics, gameTime, 0, 0);
                    }
                    // When the transition reports -1, levels below 40 schedule the next load and
                    // the caller continues from state 6.
                    switch (GameMIDlet.paddleSprite.drawItem(graphics, 16, stateElapsed, board.x, board.y, (byte) 0, false)) {
                        case -1:
                            if (GameMIDlet.getLevel() < 40) {
                                needsLevelLoad = true;
                                // These levels unlock the bonus stage once.
                                switch (GameMIDlet.getLevel()) {
                                    case 6:
                                    case 12:
                                    case 24:
                                    case 35:
                                        // bonusUnlocked is global, so each of these levels arms
                                        // the bonus stage only the first time it is cleared.
                                        if (!GameMIDlet.bonusUnlocked) {
                                            GameMIDlet.bonusUnlocked = true;
                                            bonusStage = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                setState((byte) 6, gameTime);
                                return;
                            }
                            setState((byte) 6, gameTime);
                            return;
                        default:
                            return;
                    }
                }
            case 8:
                drawBackground(graphics);
                board.draw(graphics, gameTime, 0, 0);
                if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                    player.draw(graphics, gameTime, 0, 0);
                    return;
                }
                return;
            case 9:
                {
                    long stateElapsed = gameTime - stateTime;
                    drawBackground(graphics);
                    if (board.drawFrameB(graphics, stateElapsed, 0, 0) == -1) {
                        // Once the board has vanished the session continues with state 10 while
                        // lives remain and the game-over state 11 otherwise; the board returns to
                        // its start position either way.
                        if (GameMIDlet.lives > 0) {
                            setState((byte) 10, gameTime);
                        } else {
                            setState((byte) 11, gameTime);
                        }
                        board.setPosition(67, 128);
                    }
                    if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                        player.draw(graphics, gameTime, 0, 0);
                        return;
                    }
                    return;
                }
            case 10:
                drawBackground(graphics);
                if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                    player.draw(graphics, gameTime, 0, 0);
                    return;
                }
                return;
            case 11:
                {
                    // The game-over text is refreshed on every paint; after 3 s action 1 is
                    // posted, again on each later paint.
                    showStatus(GameMIDlet.texts[15]);
                    long stateElapsed;
                    if ((stateElapsed = gameTime - stateTime) > 3000L) {
                        actionPending = true;
                        pendingAction = 1;
                        return;
                    }
                    return;
                }
            case 13:
                for (int index = 0; index < cells.length; index++) {
                    graphics.setClip(6, 24, 120, 114);
                    if (cells[index].waiting) {
                        cells[index].drawAnimation(graphics, gameTime, 0, 0);
                    }
                }
                board.draw(graphics, gameTime, 0, 0);
                if (player != null) {
                    player.draw(graphics, gameTime, 0, 0);
                    return;
                }
                return;
            case 14:
                // The hide and a reveal after the bonus stage draw the board with the state's
                // elapsed time rather than gameTime.
                elapsed = gameTime - stateTime;
                drawHide(graphics);
                break;
            case 15:
                {
                    if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                        GameMIDlet.standardFont.drawText(graphics,
                                GameMIDlet.texts[38] + " " + (GameMIDlet.bossIndex + 1), 0, 0, 132, 176, 3);
                        return;
                    }
                    // Shows the level number across all difficulties: difficulty 2 at level index
                    // 0 shows 41; boss levels show GameMIDlet.bossIndex + 1 instead.
                    GameMIDlet.standardFont.drawText(graphics,
                            GameMIDlet.texts[35] + " " + ((GameMIDlet.difficulty - 1) * 40 + GameMIDlet.getLevel() + 1),
                            0, 0, 132, 176, 3);
                    return;
                }
            case 16:
                // The menu is drawn only after something marked it dirty, so repeated paints while
                // paused leave the screen unchanged.
                if (menuDirty) {
                    drawMenu(graphics);
                    menuDirty = false;
                    return;
                }
                return;
            default:
                return;
        }
        board.draw(graphics, elapsed, 0, 0);
        drawObjects(graphics);
    }

    private void drawMenu(Graphics graphics) {
        // The full-screen backdrop is drawn only after initMenu or invalidateMenu, not on every
        // selection change.
        if (menuBackgroundDirty) {
            Screen2.drawCheckerboard(graphics, 0, 0, 132, 176);
            menuBackgroundDirty = false;
        }
        graphics.setColor(-16777216);
        graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
        graphics.setColor(-1);
        graphics.fillRect(menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2);
        graphics.setColor(-16777216);
        graphics.fillRect(menuX + 2, menuY + 2, menuWidth - 4, menuHeight - 4);
        // Theme colours come from the level's theme row: entry 0 fills the box and entry 2
        // highlights the selected item.
        graphics.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][0]);
        graphics.fillRect(menuX + 3, menuY + 3, menuWidth - 6, menuHeight - 6);
        graphics.setColor(GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][0]);
        // The separator lines mark the bottom of the title strip and the top of an equal-height
        // footer strip holding the soft key icons.
        graphics.fillRect(menuX + 3, menuY + 3 + menuTitleHeight, menuWidth - 6, menuHeight - 6 - (menuTitleHeight << 1));
        graphics.setColor(-1);
        graphics.drawLine(menuX + 3, menuY + 3 + menuTitleHeight, menuX + 3 + (menuWidth - 6), menuY + 3 + menuTitleHeight);
        graphics.drawLine(menuX + 3, menuY + 3 + menuTitleHeight + menuHeight - 6 - (menuTitleHeight << 1),
                menuX + 3 + (menuWidth - 6), menuY + 3 + menuTitleHeight + menuHeight - 6 - (menuTitleHeight << 1));
        GameMIDlet.standardFont.drawText(graphics, GameMIDlet.texts[40], menuX + 3, menuY + 1, menuWidth - 6,
                menuTitleHeight + 3, 3);
        int itemY = menuItemsY;
        // menuItemCount is set to 3 in initMenu, so the three-item layout with the music label is
        // the one drawn.
        switch (menuItemCount) {
            case 2:
                for (int item = 0; item < menuItemCount; item++) {
                    switch (item) {
                        case 0:
                            {
                                int textWidth = GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[0].toCharArray());
                                int textX = menuX + (menuWidth - textWidth >> 1);
                                if (item == menuSelection) {
                                    graphics.setColor(
                                            GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][2]);
                                    graphics.fillRect(menuX + 3, itemY - 1, menuWidth - 6, menuItemHeight + 2);
                                }
                                GameMIDlet.standardFont.drawTextAt(graphics, GameMIDlet.texts[0], textX, itemY, 20);
                                break;
                            }
                        case 1:
                            {
                                int textWidth = GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[1].toCharArray());
                                int textX = menuX + (menuWidth - textWidth >> 1);
                                if (item == menuSelection) {
                                    graphics.setColor(
                                            GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][2]);
                                    graphics.fillRect(menuX + 3, itemY - 1, menuWidth - 6, menuItemHeight + 2);
                                }
                                GameMIDlet.standardFont.drawTextAt(graphics, GameMIDlet.texts[1], textX, itemY, 20);
                                break;
                            }
                        default:
                            continue;
                    }
                    itemY += menuItemHeight + menuItemSpacing;
                }
                break;
            case 3:
                for (int item = 0; item < menuItemCount; item++) {
                    switch (item) {
                        case 0:
                            {
                                int textWidth = GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[0].toCharArray());
                                int textX = menuX + (menuWidth - textWidth >> 1);
                                if (item == menuSelection) {
                                    graphics.setColor(
                                            GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][2]);
                                    graphics.fillRect(menuX + 3, itemY - 1, menuWidth - 6, menuItemHeight + 2);
                                }
                                GameMIDlet.standardFont.drawTextAt(graphics, GameMIDlet.texts[0], textX, itemY, 20);
                                break;
                            }
                        case 1:
                            {
                                StringBuffer buffer;
                                int textIndex;
                                // The label reads texts[29] followed by texts[30] or texts[31]
                                // according to the current music setting.
                                if (SoundManager.getInstance().enabled) {
                                    buffer = new StringBuffer().append(GameMIDlet.texts[29]).append(" ");
                                    textIndex = 30;
                                } else {
                                    buffer = new StringBuffer().append(GameMIDlet.texts[29]).append(" ");
                                    textIndex = 31;
                                }
                                String label = buffer.append(GameMIDlet.texts[textIndex]).toString();
                                int textWidth = GameMIDlet.standardFont.stringWidth(label.toCharArray());
                                int textX = menuX + (menuWidth - textWidth >> 1);
                                if (item == menuSelection) {
                                    graphics.setColor(
                                            GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][2]);
                                    graphics.fillRect(menuX + 3, itemY - 1, menuWidth - 6, menuItemHeight + 2);
                                }
                                GameMIDlet.standardFont.drawTextAt(graphics, label, textX, itemY, 20);
                                break;
                            }
                        case 2:
                            {
                                int textWidth = GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[1].toCharArray());
                                int textX = menuX + (menuWidth - textWidth >> 1);
                                if (item == menuSelection) {
                                    graphics.setColor(
                                            GameMIDlet.levelColors[GameMIDlet.getLevel() / GameMIDlet.levelsPerTheme][2]);
                                    graphics.fillRect(menuX + 3, itemY - 1, menuWidth - 6, menuItemHeight + 2);
                                }
                                GameMIDlet.standardFont.drawTextAt(graphics, GameMIDlet.texts[1], textX, itemY, 20);
                                break;
                            }
                        default:
                            continue;
                    }
                    itemY += menuItemHeight + menuItemSpacing;
                }
                break;
            default:
                break;
        }
        // Both icons sit 4 pixels above the box's bottom edge, the second aligned to its right
        // side.
        int keyY = menuY + menuHeight - 4 - GameMIDlet.tickSprite.getHeight(0);
        GameMIDlet.tickSprite.drawFrame(graphics, (byte) 0, menuX + 6, keyY, 132, 176, 20);
        GameMIDlet.tickSprite.drawFrame(graphics, (byte) 1,
                menuX + menuWidth - 3 - GameMIDlet.tickSprite.getWidth(1), keyY, 132, 176, 20);
    }

    private void drawPlay(Graphics graphics) {
        // Skipped until the level has loaded, though the scroll indicator is always drawn.
        if (!needsLevelLoad) {
            drawBackground(graphics);
            board.draw(graphics, gameTime, 0, 0);
            drawObjects(graphics);
            if (GameMIDlet.isBossLevel(GameMIDlet.getLevel())) {
                bossActive = true;
                // The boss blinks for two seconds after being hit.
                if (player.stopped && gameTime - player.deathTime < 2000L) {
                    // While blinking, the boss is drawn only when gameTime / 50 % 4 is 0, visible
                    // for one 50 ms slot out of every four.
                    switch ((int) (gameTime / 50L) % 4) {
                        case 0:
                            player.draw(graphics, gameTime, 0, 0);
                            break;
                        default:
                            break;
                    }
                } else {
                    player.draw(graphics, gameTime, 0, 0);
                }
            }
            // Breaking cells are drawn last, over the board, balls and boss.
            for (int index = 0; index < cells.length; index++) {
                if (cells[index].waiting) {
                    cells[index].drawAnimation(graphics, gameTime, 0, 0);
                }
            }
        }
        drawScrollIndicator(graphics);
    }

    public static void drawScrollIndicator(Graphics graphics) {
        // Resets the clip to the whole screen so the indicator can be drawn outside the play
        // field; three shrinking lines form a small downward triangle near the bottom right.
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 132, 176);
        graphics.drawLine(118, 171, 123, 171);
        graphics.drawLine(119, 172, 122, 172);
        graphics.drawLine(120, 173, 121, 173);
    }

    private void drawObjects(Graphics graphics) {
        // Balls are drawn only when active; items and bullets are drawn for every pool entry in
        // the list.
        for (Sprite sprite = ballList.first; sprite != null; sprite = sprite.next) {
            if (sprite.active) {
                sprite.draw(graphics, gameTime, 0, 0);
            }
        }
        for (Sprite sprite = effectList.first; sprite != null; sprite = sprite.next) {
            if (sprite != null) {
                sprite.draw(graphics, gameTime, 0, 0);
            }
        }
        for (Sprite sprite = bulletList.first; sprite != null; sprite = sprite.next) {
            if (sprite != null) {
                sprite.draw(graphics, gameTime, 0, 0);
            }
        }
    }

    public static final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        // Edges are inclusive, so rectangles that only touch count: (0, 0, 10, 10) and (10, 0, 5,
        // 5) intersect because 10 <= 0 + 10.
        if (y2 + height2 >= y1 && y2 <= y1 + height1 && x2 + width2 >= x1 && x2 <= x1 + width1) {
            return true;
        }
        return false;
    }

    // Tells which edges of rectangle b lie within rectangle a.
    private static byte computeDirection(int aTop, int aBottom, int aLeft, int aRight, int bTop, int bBottom, int bLeft,
            int bRight) {
        // Vertically 1 means b's top lies within a's span and 2 its bottom, with 2 winning when
        // both do; a right edge inside a's horizontal span turns 0, 1, 2 into 4, 6, 8.
        int direction = 0;
        if (aTop <= bTop && aBottom >= bTop) {
            direction = 1;
        }
        if (aTop <= bBottom && aBottom >= bBottom) {
            direction = 2;
        }
        if (aLeft <= bRight && bRight <= aRight) {
            switch (direction) {
                case 0:
                    direction = 4;
                    break;
                case 1:
                    direction = 6;
                    break;
                case 2:
                    direction = 8;
                    break;
                default:
                    break;
            }
        }
        // A left edge inside turns 0, 1, 2 into 3, 5, 7, but only when the right edge did not
        // already match; so the result is always between 0 and 8.
        if (aLeft <= bLeft && bLeft <= aRight) {
            int combined;
            switch (direction) {
                case 0:
                    combined = 3;
                    break;
                case 1:
                    combined = 5;
                    break;
                case 2:
                    combined = 7;
                    break;
                default:
                    return (byte) direction;
            }
            direction = combined;
        }
        return (byte) direction;
    }

    // Shows the bricks one by one at the start of a level.
    private void updateReveal() {
        // At the end of the grid a normal reveal hands over to board entry, while a reveal after
        // the bonus transition restores the frozen balls, goes straight to play and clears
        // bonusStage.
        if (revealIndex == 156) {
            if (!returningFromBonus) {
                setState((byte) 1, gameTime);
                return;
            }
            freezeBalls((byte) 1);
            setState((byte) 2, gameTime);
            returningFromBonus = false;
            if (bonusStage) {
                bonusStage = false;
                return;
            }
        } else {
            long elapsed;
            // Each non-empty cell takes 64 ms, so 60 bricks take about 3.8 s; empty cells of type
            // -1 are skipped without delay.
            if ((elapsed = gameTime - revealTime) > 64L) {
                do {
                    revealIndex++;
                } while (revealIndex < 156 && cells[revealIndex].type == -1);
                revealTime = gameTime;
                revealWidth = 0;
                revealHeight = 0;
            } else {
                revealWidth = GameMIDlet.interpolate(0, 10, elapsed, 64L);
                revealHeight = GameMIDlet.interpolate(0, 6, elapsed, 64L);
            }
        }
    }

    private void updateLevelDone() {
        // Once state 6 has lasted 1 s, action 3 is posted while another level remains below 40,
        // otherwise action 2, and it is posted again on each later update.
        if (gameTime - stateTime >= 1000L) {
            if (GameMIDlet.getLevel() + 1 < 40) {
                actionPending = true;
                pendingAction = 3;
            } else {
                actionPending = true;
                pendingAction = 2;
            }
        }
    }

    private void updateLifeLost() {
        long elapsed;
        // Waits lifeLostDelay from lifeLostTime, 2 or 3 s, before the board-vanish state 9.
        if ((elapsed = gameTime - lifeLostTime) > lifeLostDelay) {
            setState((byte) 9, gameTime);
            statusText = null;
        }
    }

    private void updateClearAll() {
        // Counts from the status shown by the clear-all power-up, then clears both texts and joins
        // the normal level end in state 4.
        if (gameTime - messageTime > 3000L) {
            message = null;
            statusText = null;
            setState((byte) 4, gameTime);
        }
    }

    // Hides the bricks one by one before switching to the bonus stage.
    private void updateHide() {
        // Runs once at the start of the transition: power-ups, items and the message are cleared
        // and the balls are frozen with their speeds saved for the reveal that follows.
        if (startBonusTransition) {
            clearPowerUps();
            deactivateEffects();
            showMessage(null);
            freezeBalls((byte) 0);
            revealIndex = 0;
            // Unlike the reveal, the hide skips both -1 and -2 cells.
            while (revealIndex < 156 && (cells[revealIndex].type == -1 || cells[revealIndex].type == -2)) {
                revealIndex++;
            }
            revealWidth = 10;
            revealHeight = 6;
            revealTime = gameTime;
            startBonusTransition = false;
        }
        if (revealIndex == 156) {
            // At the end every brick left is destroyed and a reload is requested; with
            // returningFromBonus set, the reveal afterwards resumes play directly.
            for (int index = 0; index < cells.length; index++) {
                if (cells[index].type != -2 && cells[index].type != -1) {
                    cells[index].remember();
                }
            }
            needsLevelLoad = true;
            setState((byte) 0, gameTime);
            returningFromBonus = true;
            return;
        }
        long elapsed;
        if ((elapsed = gameTime - revealTime) > 64L) {
            do {
                revealIndex++;
            } while (revealIndex < 156 && (cells[revealIndex].type == -1 || cells[revealIndex].type == -2));
            revealTime = gameTime;
            revealWidth = 10;
            revealHeight = 6;
        } else {
            revealWidth = GameMIDlet.interpolate(10, 0, elapsed, 64L);
            revealHeight = GameMIDlet.interpolate(6, 0, elapsed, 64L);
        }
    }
}
