/*
 * Drives the game's front-end screens as a state machine keyed by a numeric screen code held in
 * screenState. setState rebuilds the item list and layout for a code, tick advances timers, the
 * bottom-bar slide and menu music, and paint dispatches drawing on the same code. The key handlers
 * change the selection or call setState, and leaving the menus is signalled by setting finished
 * and nextState for the caller to read. Score-server screens run each request on a DeviceInfo
 * thread behind a waiting dialog and repeat it until success or handleResponse ends the loop.
 * openScoreUrl builds a binary record, enciphers it in 8-byte blocks and opens it as a hex query
 * string.
 */
package app.view;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

/**
 * One instance keeps the state of every screen in shared fields, and several screens reuse the
 * same layout fields. Each setState case must therefore set everything that its paint routine
 * reads, because values left over from the previous screen are not cleared.
 */
public final class MainMenu {
    /**
     * These static finals are computed when the class initialises. Screen2's sizes and
     * GameMIDlet.publisherLogo must already be set when MainMenu is first used, or logoX and logoY
     * fail with a NullPointerException. Sizes scale per mille: with a scaleX of 1500, barHeight is
     * 20 * 1500 / 1000 = 30, and barY is then 30 pixels above the bottom edge.
     */
    private static final int barHeight = 20 * Screen2.scaleX / 1000;
    private static final int barY = Screen2.screenHeight - barHeight;
    private static final int padding = 5 * Screen2.scaleX / 1000;
    private static final int margin = 5 * Screen2.scaleX / 1000;
    /**
     * The right edge that paintFooterButton aligns to, inset by margin from the screen edge.
     */
    private static final int rightX = Screen2.screenWidth - margin;
    /**
     * paintList indexes this array with selected, so its order must match the five language items
     * added in states 8 and 9. An item count above five would index past its end.
     */
    private static final String[] languageLabels = {
            "LANGUAGE",
            "LANGUE",
            "SPRACHE",
            "LINGUA",
            "IDIOMA"
    };
    private static final int titleY = 17 * Screen2.scaleY / 1000;
    /**
     * Centres the logo: half the screen minus half the image. With a 240-pixel screen and a
     * 100-pixel logo, logoX = 120 - 50 = 70.
     */
    private static final int logoX = (Screen2.screenWidth >> 1) - (GameMIDlet.publisherLogo.getWidth() >> 1);
    private static final int logoY = (Screen2.screenHeight >> 1) - (GameMIDlet.publisherLogo.getHeight() >> 1);
    /**
     * setupTextPanel raises this to 115 whenever the scaled value is smaller, so panels never get
     * shorter than 115 pixels.
     */
    private static final int minPanelHeight = 115 * Screen2.scaleY / 1000;
    /**
     * baseY is the top of the bottom bar. Each *Offset field vertically centres one sprite frame
     * inside the bar, and the matching *Y field is baseY plus that offset. The *Y fields are
     * recomputed whenever baseY moves, so sprites follow the slide animation.
     */
    private int baseY;
    private int labelY;
    private int buttonY;
    private int footerY;
    private int labelOffset;
    private int buttonOffset;
    private int footerOffset;
    /**
     * Every entry point (setState, tick, paint, onFire, onBack, moveUp, moveDown) switches on this
     * code.
     */
    public byte screenState;
    /**
     * Animation phase of screen 2: 14 waits, 15 slides the bar up from the screen edge, and 16 is
     * settled and accepts menu selections.
     */
    private byte subState;
    /**
     * paint draws nothing until setState has run at least once.
     */
    private boolean initialized;
    /**
     * Set by onFire, by tick and by openScoreUrl when the menu should hand over. nextState tells
     * the caller where to go, with 0 and 1 being the values used here.
     */
    public boolean finished;
    public byte nextState;
    /**
     * In most states this is measured against totalTime. Screen 16 stores
     * System.currentTimeMillis() here instead and tick compares it with wall-clock time, so its
     * meaning depends on screenState.
     */
    private long stateStartTime;
    /**
     * Positions in items for the main menu entries, recorded in setState(2) as each entry is
     * added. onFire compares selected against them, so they shift when optional entries are left
     * out.
     */
    private int startItem;
    private int languageItem;
    private int levelsItem;
    private int optionsItem;
    private int playItem;
    private int helpItem;
    private int exitItem;
    private int settingsItem;
    private int soundItem;
    /**
     * Index into items. The selection helpers wrap it at both ends, and resetItems puts it back to
     * 0 on every setState.
     */
    private int selected;
    private int itemCount;
    /**
     * Makes the checkerboard backdrop draw only on the first frame after a text screen is entered.
     * Later frames repaint just the panel on top of it.
     */
    private boolean needsRepaint;
    /**
     * visibleLines is how many wrapped lines fit in the panel; scrollOffset is the first wrapped
     * line drawn. Both are set by setupTextPanel and read by paintTextBlock.
     */
    private int visibleLines;
    private int scrollOffset;
    /**
     * Panel rectangle computed by setupTextPanel. borderWidth is the horizontal text inset, and
     * textOffset is the vertical inset that paintPanel also uses, less 6, for its inner band.
     */
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    private int borderWidth;
    private int textOffset;
    /**
     * Top-left corner that centres the stage images on screen 16.
     */
    private int splashX;
    private int splashY;
    /**
     * Milliseconds each stage image stays up during the 20-second sequence, e.g. 4000 with five
     * images.
     */
    private int frameDuration;
    private int maxScroll;
    /**
     * Scoreboard geometry filled by layoutScoreboard. rowSize is the height of one entry, rowCount
     * the number of entries, and scrollY a zero-or-negative vertical shift applied by moveUp and
     * moveDown.
     */
    private int rowHeight;
    private int visibleRows;
    private int rowCount;
    private int rowSize;
    private int scrollY;
    private int rankWidth;
    private int leftPad;
    private int nameX;
    private int innerPad;
    private int scoreX;
    private int timeY;
    private int scoreY;
    private int lineGap;
    /**
     * Height of both the title strip and the bottom strip on the scoreboard; rows are clipped to
     * the band between them.
     */
    private static final int topBarHeight = 30 * Screen2.scaleY / 1000;
    private String message;
    /**
     * The four 32-bit key words cipherBlock reads, chosen by sum & 3 and sum >> 11 & 3. Being
     * public and static, one copy is shared by every instance.
     */
    public static int[] cipherKey = {
            0, 0, 0, 0
    };
    /**
     * Rows filled by readScores. The field is null when the server reports zero rows, and setState
     * then falls back to the main menu.
     */
    public ScoreEntry[] entries;
    /**
     * Set to 1 by readScores when the player's own rank was placed on the last row; otherwise it
     * is 0.
     */
    public int extraRows;
    /**
     * First byte writeSubmit sends: 1 for the list screen 18 and 2 for screen 19.
     */
    public int submitType;
    /**
     * Holds the name typed in uploadScore or the server-suggested name from handleResponse.
     * sendTextRequest sends its bytes, and it is emptied when the user cancels.
     */
    public String serverReply;
    /**
     * Parallel vectors: items holds display text and itemValues holds the matching value. Only
     * items is read when painting or selecting.
     */
    private Vector items;
    private Vector itemValues;
    /**
     * Line ranges produced by the font's wrap. Its length is the wrapped line count used for
     * scroll limits.
     */
    private short[][] wrappedLines;
    private GameMIDlet midlet;
    /**
     * Sum of every delta passed to tick. Timers that use it only advance while tick is being
     * called.
     */
    private long totalTime;
    /**
     * musicStarted marks that play was just requested. updateMusic uses it together with
     * musicTimer to restart the menu track after a silence.
     */
    public boolean musicStarted;
    private long musicTimer;
    private String title;
    /**
     * Index of the stage image shown on screen 16, clamped by tick to the last image.
     */
    private byte frameIndex;

    /**
     * The midlet reference is kept for platformRequest in openScoreUrl.
     */
    public MainMenu(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the auto-advance clock for screen 1, so autoAdvanceSplash counts from the moment of
     * entry.
     */
    private final void clearStateTimer() {
        stateStartTime = totalTime;
    }

    /**
     * Starts the auto-advance clock for screen 21, read by autoAdvanceIntro.
     */
    private final void resetStateTimer() {
        stateStartTime = totalTime;
    }

    /**
     * Width is raised to at least 120 and height to at least 115, then the panel is centred. Text
     * is wrapped to the width minus both borders. visibleLines is the inner height divided by the
     * line pitch: with height 115, textOff 26, font height 12 and spacing 2, that is (115 - 52) /
     * 14 = 4 lines.
     */
    private final void setupTextPanel(String text, int width, int border, int textOff) {
        panelWidth = width < 120 ? 120 : width;
        panelHeight = minPanelHeight < 115 ? 115 : minPanelHeight;
        panelX = (Screen2.screenWidth - panelWidth) >> 1;
        panelY = (Screen2.screenHeight - panelHeight) >> 1;
        textOffset = textOff;
        borderWidth = border;
        message = text;
        scrollOffset = 0;
        // A null text, as passed by screen 14, leaves wrappedLines and visibleLines from the
        // previous panel. Only screens that pass text may call paintTextBlock.
        if (message != null) {
            wrappedLines = GameMIDlet.standardFont.wrap(message.toCharArray(), panelWidth - (borderWidth << 1));
            visibleLines = (panelHeight - (textOffset << 1)) /
                    (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
        }
    }

    /**
     * On screen 1, once more than 3000 ms of ticks have passed since entry, moves on to screen 21.
     */
    private final void autoAdvanceSplash() {
        long idle = totalTime - stateStartTime;
        if (idle > 3000L) {
            setState((byte) 21);
        }
    }

    /**
     * On screen 21, after 3000 ms of ticks, goes to the sound prompt (0) if a stored language
     * loaded, and otherwise to the language picker (8).
     */
    private final void autoAdvanceIntro() {
        long idle = totalTime - stateStartTime;
        if (idle > 3000L) {
            setState(GameMIDlet.loadLanguage() ? (byte) 0 : (byte) 8);
        }
    }

    /**
     * Runs the main-menu entry animation from tick. Each of phases 14 and 15 lasts just over 2000
     * ms, and stateStartTime is reset at each phase change so idle starts again from zero.
     */
    private final void updateTransition() {
        long idle = totalTime - stateStartTime;
        switch (subState) {
            default:
                return;
            case 14:
                if (idle > 2000L) {
                    // Restarting the clock here gives phase 15 its full 2000 ms for the slide.
                    stateStartTime = totalTime;
                    subState = 15;
                    return;
                }
                return;
            case 15:
                if (idle > 2000L) {
                    stateStartTime = totalTime;
                    subState = 16;
                    return;
                }
                // slide the bottom bar up from the screen edge
                baseY = GameMIDlet.interpolate(Screen2.screenHeight, barY, idle, 2000L);
                // Label and button positions are re-derived from the moving baseY so they travel
                // with the bar.
                labelY = baseY + labelOffset;
                buttonY = baseY + buttonOffset;
                return;
            case 16:
                // Sets the shared flag that makes later entries to screen 2 skip the animation
                // through enterMenuState.
                GameMIDlet.initialized = true;
                return;
        }
    }

    /**
     * Jumps straight to the settled phase with the bar at barY. The shift binds looser than the
     * minus, so each offset is (barHeight - frameHeight) / 2: a 20-pixel bar and a 12-pixel frame
     * give 4, and the label gets one extra pixel here.
     */
    private final void enterLoadedState() {
        subState = 16;
        baseY = barY;
        buttonOffset = barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1;
        labelOffset = (barHeight - GameMIDlet.tickSprite.getHeight(3) >> 1) + 1;
        labelY = baseY + labelOffset;
        buttonY = baseY + buttonOffset;
    }

    /**
     * On the first visit the bar starts in phase 14 with all Y values at barY. The offsets are
     * stored but not added until updateTransition's slide recomputes labelY and buttonY.
     */
    private final void enterMenuState() {
        if (GameMIDlet.initialized) {
            enterLoadedState();
            return;
        }
        subState = 14;
        buttonY = labelY = baseY = barY;
        buttonOffset = barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1;
        labelOffset = barHeight - GameMIDlet.tickSprite.getHeight(3) >> 1;
    }

    /**
     * Puts the bar in its final position with all three offsets applied and restarts the state
     * clock. paintMainScreen calls this on every frame, so on those screens stateStartTime tracks
     * the last paint.
     */
    private final void layoutMenu() {
        baseY = barY;
        buttonOffset = barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1;
        labelOffset = barHeight - GameMIDlet.tickSprite.getHeight(3) >> 1;
        footerOffset = barHeight - GameMIDlet.tickSprite.getHeight(1) >> 1;
        buttonY = baseY + buttonOffset;
        footerY = baseY + footerOffset;
        labelY = baseY + labelOffset;
        stateStartTime = totalTime;
    }

    /**
     * Fresh vectors mean no entries from the previous screen survive a state change.
     */
    private final void resetItems() {
        finished = false;
        items = new Vector();
        itemValues = new Vector();
        selected = 0;
        itemCount = 0;
    }

    /**
     * Clears pending keys first so a key held from the previous screen is not taken as input on
     * the new one. Several cases call setState again, so screenState may differ from state by the
     * time this returns.
     */
    public final void setState(byte state) {
        GameMIDlet.gameCanvas.clearKeys();
        resetItems();
        screenState = state;
        switch (screenState) {
            case 1:
                clearStateTimer();
                break;
            case 16:
                // Screen 16 times itself on wall-clock time; tick compares against
                // System.currentTimeMillis().
                frameIndex = 0;
                splashX = (Screen2.screenWidth - GameMIDlet.stageImages[0].getWidth()) >> 1;
                splashY = (Screen2.screenHeight - GameMIDlet.stageImages[0].getHeight()) >> 1;
                stateStartTime = System.currentTimeMillis();
                // Spreads the images over 20 seconds, e.g. 20000 / 5 = 4000 ms per image. With no
                // stage images this division throws ArithmeticException.
                frameDuration = 20000 / GameMIDlet.stageImages.length;
                String text = "NBA BLOCKS " + '\n' + " V. " +
                        GameMIDlet.appVersion + '\n' + '\n' +
                        GameMIDlet.texts[33];
                int w = GameMIDlet.stageImages[0].getWidth();
                GameMIDlet.stageImages[0].getHeight();
                // The text panel takes the stage image's width, raised to 120 if narrower, and its
                // border and text insets are both 10.
                setupTextPanel(text, w, 10, 10);
                break;
            // Chains three steps: make sure a player name exists, submit the score, then show list
            // 18. The screenState != 2 tests detect that a failure path inside a step has already
            // called setState(2), so the chain stops there.
            case 17: {
                byte[] buttons = {0, 2};
                downloadScores(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, -15781286, buttons, GameMIDlet.tickSprite);
                // submitScores is skipped when the name step already fell back to the menu.
                if (screenState != 2) {
                    submitScores(GameMIDlet.playerName, GameMIDlet.standardFont,
                            -15781286, buttons, GameMIDlet.tickSprite);
                }
                if (screenState != 2) {
                    layoutMenu();
                    setState((byte) 18);
                    break;
                }
                setState((byte) 2);
                break;
            }
            // Ensures a player name exists, then fetches the list with submitType 1. If no rows
            // come back (entries null), it drops back to the main menu instead of drawing an empty
            // board.
            case 18: {
                byte[] buttons = {0, 2};
                title = GameMIDlet.texts[41];
                // Places the bar buttons on the bottom bar directly, because the scoreboard
                // painter does not call layoutMenu.
                buttonY = (barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1) + barY;
                downloadScores(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, -15781286, buttons, GameMIDlet.tickSprite);
                if (screenState != 2) {
                    GameMIDlet.loadMenuFonts();
                    submitType = 1;
                    fetchScores(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                            GameMIDlet.standardFont, -15781286, buttons, GameMIDlet.tickSprite);
                    if (entries != null) {
                        // Scroll range in pixels for rows beyond what fits, raised to zero when
                        // every row fits on screen.
                        maxScroll = rowHeight * (entries.length + extraRows - visibleRows);
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        layoutScoreboard();
                    } else {
                        setState((byte) 2);
                    }
                }
                break;
            }
            // Same flow as screen 18 for the second list, sending submitType 2.
            case 19: {
                byte[] buttons2 = {0, 2};
                title = GameMIDlet.texts[42];
                buttonY = (barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1) + barY;
                downloadScores(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, -15781286, buttons2, GameMIDlet.tickSprite);
                GameMIDlet.loadMenuFonts();
                if (screenState != 2) {
                    submitType = 2;
                    fetchScores(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                            GameMIDlet.standardFont, -15781286, buttons2, GameMIDlet.tickSprite);
                    if (entries != null) {
                        maxScroll = rowHeight * (entries.length + extraRows - visibleRows);
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        layoutScoreboard();
                    } else {
                        setState((byte) 2);
                    }
                }
                break;
            }
            // Continue-or-restart choice reached from the start entry when a save exists; onFire
            // maps item 0 to continue and item 1 to screen 20.
            case 15:
                addItem(GameMIDlet.texts[0]);
                addItem(GameMIDlet.texts[20]);
                itemCount = 2;
                break;
            // Scrollable text screen using a 160-per-mille width, which setupTextPanel raises to
            // 120 pixels on narrow scales.
            case 3:
                setupTextPanel("NBA BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n" +
                        GameMIDlet.texts[33], 160 * Screen2.scaleX / 1000, 4, 26);
                needsRepaint = true;
                break;
            // Two-entry submenu; onFire sends item 0 to screen 13 and item 1 to screen 14.
            case 4:
                addItem(GameMIDlet.texts[26]);
                addItem(GameMIDlet.texts[27]);
                itemCount = 2;
                break;
            case 13:
                setupTextPanel(GameMIDlet.texts[32],
                        160 * Screen2.scaleX / 1000, 4, 26);
                needsRepaint = true;
                break;
            case 20:
                setupTextPanel(GameMIDlet.texts[21],
                        160 * Screen2.scaleX / 1000, 4, 26);
                needsRepaint = true;
                break;
            // Restarts the clock that autoAdvanceIntro measures.
            case 21:
                resetStateTimer();
                break;
            // Chooses between the two score lists, 18 and 19.
            case 6:
                addItem(GameMIDlet.texts[41]);
                addItem(GameMIDlet.texts[42]);
                itemCount = 2;
                break;
            default:
                break;
            // Thirteen entries browsed one at a time in a panel. The panel has no text, and
            // paintHighlightedPanel draws the selected index as an item sprite with its name
            // beneath it.
            case 14:
                addItem(GameMIDlet.texts[10]);
                addItem(GameMIDlet.texts[9]);
                addItem(GameMIDlet.texts[14]);
                addItem(GameMIDlet.texts[4]);
                addItem(GameMIDlet.texts[3]);
                addItem(GameMIDlet.texts[12]);
                addItem(GameMIDlet.texts[13]);
                addItem(GameMIDlet.texts[2]);
                addItem(GameMIDlet.texts[5]);
                addItem(GameMIDlet.texts[8]);
                addItem(GameMIDlet.texts[6]);
                addItem(GameMIDlet.texts[7]);
                addItem(GameMIDlet.texts[11]);
                setupTextPanel(null,
                        160 * Screen2.scaleX / 1000, 4, 26);
                needsRepaint = true;
                // itemCount must equal the number of addItem calls above, because selection wraps
                // on itemCount rather than items.size().
                itemCount = 13;
                break;
            case 2:
                // Each entry's index is captured with itemCount++ as it is added, so the order of
                // addItem calls defines the index fields. With both optional entries present:
                // start 0, sound 1, levels 2, options 3, play 4, help 5, exit 6. Without either
                // one, play is 2, help 3 and exit 4.
                itemCount = 0;
                enterMenuState();
                addItem(GameMIDlet.texts[19]);
                startItem = itemCount++;

                String musicVal;
                // The sound entry's label and the menu music both follow SoundManager.enabled at
                // the moment the menu is built.
                if (SoundManager.getInstance().enabled) {
                    musicVal = GameMIDlet.texts[29] + " " +
                            GameMIDlet.texts[30];
                    addItem(musicVal);
                    SoundManager.getInstance().play(GameMIDlet.menuMusic);
                    musicStarted = true;
                } else {
                    SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                    musicVal = GameMIDlet.texts[29] + " " +
                            GameMIDlet.texts[31];
                    addItem(musicVal);
                }
                soundItem = itemCount++;

                // Optional entries appear only when DeviceInfo reports the matching feature, and
                // each one shifts the indices of the entries after it.
                if (DeviceInfo.hasScoreServer) {
                    addItem(GameMIDlet.texts[23]);
                    levelsItem = itemCount++;
                }
                if (DeviceInfo.hasWebLink) {
                    addItem(GameMIDlet.texts[24]);
                    optionsItem = itemCount++;
                }
                addItem(GameMIDlet.texts[25]);
                playItem = itemCount++;
                addItem(GameMIDlet.texts[28]);
                helpItem = itemCount++;
                addItem(GameMIDlet.texts[1]);
                exitItem = itemCount++;
                break;
            // First-run language picker. The item order must match GameMIDlet.langFileNames,
            // highscoreFileNames and languageLabels, because onFire and paintList index all of
            // them with selected.
            case 8:
                addItem("ENGLISH");
                addItem("FRAN\u00c7AIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPA\u00d1OL");
                // Set by hand because paintList draws the bar sprite at buttonY without calling
                // layoutMenu.
                buttonY = (barHeight - GameMIDlet.tickSprite.getHeight(0) >> 1) + barY;
                itemCount = 5;
                break;
            // Same languages, reached from the options screen; paintMainScreen lays out the bar
            // itself.
            case 9:
                addItem("ENGLISH");
                addItem("FRAN\u00c7AIS");
                addItem("DEUTSCH");
                addItem("ITALIANO");
                addItem("ESPA\u00d1OL");
                itemCount = 5;
                break;
            // Options list: item 0 toggles sound and item 1 opens the language screen 9.
            case 11:
                String musicText;
                if (SoundManager.getInstance().enabled) {
                    musicText = GameMIDlet.texts[29] + " " +
                            GameMIDlet.texts[30];
                } else {
                    musicText = GameMIDlet.texts[29] + " " +
                            GameMIDlet.texts[31];
                }
                addItem(musicText);
                addItem(GameMIDlet.texts[37]);
                itemCount = 2;
                break;
            // openScoreUrl handles its own failures. This catch covers anything escaping it and
            // returns to the main menu.
            case 10:
                try {
                    openScoreUrl();
                } catch (Exception e) {
                    e.printStackTrace();
                    setState((byte) 2);
                }
                break;
        }
        // From now on paint draws the current screen.
        initialized = true;
    }

    /**
     * Stores the same string as both display text and value.
     */
    private final int addItem(String text) {
        return addItemWithValue(text, text);
    }

    /**
     * Returns the new entry's index, which is items.size() - 1.
     */
    private final int addItemWithValue(String display, String value) {
        items.addElement(display);
        itemValues.addElement(value);
        return items.size() - 1;
    }

    /**
     * Text screens scroll up one wrapped line, stopping at 0. Scoreboards move scrollY 10 pixels
     * toward 0, its upper limit. The language list moves the selection up with wrap-around:
     * selected 0 with five items becomes 4.
     */
    public final void moveUp() {
        switch (screenState) {
            case 3:
            case 13:
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    break;
                }
                break;
            case 14:
                break;
            case 18:
            case 19:
                scrollY += 10;
                if (scrollY > 0) {
                    scrollY = 0;
                    break;
                }
                break;
            case 8:
                selected--;
                if (selected < 0) {
                    selected = itemCount > 0 ? itemCount - 1 :
                            0;
                    break;
                }
                break;
        }
    }

    /**
     * Text screens stop at the offset where the last page fills the panel, plus one spare line.
     * With 10 wrapped lines and 4 visible, the largest offset is 10 + 1 - 4 = 7. Text shorter than
     * the panel pins it at 0.
     */
    public final void moveDown() {
        switch (screenState) {
            case 3:
            case 13:
                scrollOffset++;
                if (scrollOffset + visibleLines > wrappedLines.length + 1) {
                    scrollOffset = wrappedLines.length + 1 -
                            visibleLines;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        break;
                    }
                }
                break;
            case 14:
                break;
            case 18:
            case 19:
                // The lower limit keeps the last row visible at the top of the list area: 10 rows
                // of 40 pixels give a minimum of -360.
                scrollY -= 10;
                if (scrollY < -((rowCount - 1) * rowSize)) {
                    scrollY = -((rowCount - 1) * rowSize);
                    break;
                }
                break;
            case 8:
                // The modulo wraps the last item back to 0; with no items the selection stays
                // where it is.
                if (itemCount > 0) {
                    selected = (selected + 1) % itemCount;
                    break;
                }
                break;
        }
    }

    /**
     * Used for horizontal navigation on any screen. It wraps from 0 to the last item, or stays at
     * 0 when the list is empty.
     */
    public final void selectPrevious() {
        selected--;
        if (selected < 0) {
            selected = itemCount > 0 ? itemCount - 1 : 0;
        }
    }

    /**
     * Wraps forward with modulo, e.g. selected 4 of 5 becomes 0; it does nothing on an empty list.
     */
    public final void selectNext() {
        if (itemCount > 0) {
            selected = (selected + 1) % itemCount;
        }
    }

    /**
     * Acts on the current selection for the current screen. Many branches call setState, which
     * resets selected to 0 and rebuilds items.
     */
    public final void onFire() {
        switch (screenState) {
            case 0:
                // On the sound prompt, fire turns sound on and starts the menu music before
                // opening the main menu.
                SoundManager.getInstance().enabled = true;
                SoundManager.getInstance().play(GameMIDlet.menuMusic);
                musicStarted = true;
                setState((byte) 2);
                return;
            case 12:
                finished = true;
                nextState = (byte) 1;
                return;
            case 2:
                // Selections are accepted only once the bar has settled. Fire during phases 14 or
                // 15 takes the else branch, which skips the animation.
                if (subState == 16) {
                    if (selected == startItem) {
                        if (subState == 16) {
                            // Loads saved progress first, because hasSave decides between the
                            // continue/restart screen and a new game.
                            GameMIDlet.loadProgress();
                            if (GameMIDlet.hasSave) {
                                setState((byte) 15);
                                layoutMenu();
                                return;
                            }
                            // New-game defaults are written before the caller is told to start
                            // with nextState 0.
                            GameMIDlet.lives = 3;
                            GameMIDlet.progress = 0;
                            GameMIDlet.score = 0L;
                            GameMIDlet.difficulty = 1;
                            finished = true;
                            nextState = (byte) 0;
                            return;
                        }
                        return;
                    } else if (selected == languageItem) {
                        // screenState is set before setState as well; setState overwrites it with
                        // the same value.
                        screenState = 11;
                        setState((byte) 11);
                        layoutMenu();
                        return;
                    } else if (selected == levelsItem) {
                        setState((byte) 6);
                        layoutMenu();
                        return;
                    } else if (selected == optionsItem) {
                        byte[] buttons = {0, 2};
                        // Releases canvas keys 4 and 5 before the modal dialog runs, so their
                        // earlier state does not reach the dialog.
                        GameMIDlet.getGameCanvas().releaseKey((byte) 4);
                        GameMIDlet.getGameCanvas().releaseKey((byte) 5);
                        switch (DialogBox.runDialog(GameMIDlet.texts[43],
                                GameMIDlet.standardFont, -15781286, 1, (byte) 3,
                                GameMIDlet.tickSprite, buttons, null, GameMIDlet.getGameCanvas())) {
                            // Dialog result 1 leads to screen 10, which opens the web page; any
                            // other result rebuilds the main menu.
                            default:
                                setState((byte) 2);
                                return;
                            case 1:
                                setState((byte) 10);
                                return;
                        }
                    } else if (selected == playItem) {
                        screenState = 4;
                        setState((byte) 4);
                        layoutMenu();
                        return;
                    } else if (selected == helpItem) {
                        setState((byte) 3);
                        return;
                    } else if (selected == soundItem) {
                        SoundManager.getInstance().enabled =
                                !SoundManager.getInstance().enabled;
                        if (SoundManager.getInstance().enabled) {
                            items.setElementAt(GameMIDlet.texts[29] + " " +
                                    GameMIDlet.texts[30], soundItem);
                            SoundManager.getInstance().play(GameMIDlet.menuMusic);
                            musicStarted = true;
                            return;
                        }
                        SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                        items.setElementAt(GameMIDlet.texts[29] + " " +
                                GameMIDlet.texts[31], soundItem);
                        return;
                    } else if (selected == settingsItem) {
                        setState((byte) 9);
                        layoutMenu();
                        return;
                    } else {
                        byte[] buttons = {0, 2};
                        switch (DialogBox.runDialog(GameMIDlet.texts[45],
                                GameMIDlet.standardFont, -15781286, 1, (byte) 3,
                                GameMIDlet.tickSprite, buttons, null, GameMIDlet.getGameCanvas())) {
                            default:
                                setState((byte) 2);
                                return;
                            case 1:
                                finished = true;
                                nextState = (byte) 1;
                                return;
                        }
                    }
                } else {
                    // A fire press during the slide finishes it at once instead of selecting.
                    enterLoadedState();
                    subState = 16;
                    return;
                }
            case 4:
                switch (selected) {
                    default:
                        return;
                    case 0:
                        setState((byte) 13);
                        return;
                    case 1:
                        setState((byte) 14);
                        return;
                }
            case 6:
                switch (selected) {
                    default:
                        return;
                    case 0:
                        setState((byte) 18);
                        return;
                    case 1:
                        setState((byte) 19);
                        return;
                }
            // Fire skips the rest of the 20-second stage sequence with the same effect as its
            // timeout in tick: progress reset to 0, difficulty raised by one and progress saved.
            case 16:
                finished = true;
                nextState = (byte) 0;
                GameMIDlet.setProgress(0);
                GameMIDlet.difficulty++;
                GameMIDlet.saveProgress();
                return;
            case 20:
                // Starting over from the restart confirmation deletes the stored save record and
                // resets progress before starting a game.
                GameMIDlet.clearRecord("savedhyperblocks");
                GameMIDlet.resetProgress();
                finished = true;
                nextState = (byte) 0;
                return;
            case 8:
                // The selected index chooses the language. Text tables are reloaded and the choice
                // is saved before the sound prompt is shown in the new language.
                GameMIDlet.languageIndex = (byte) selected;
                GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selected]);
                GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selected]);
                GameMIDlet.saveLanguageIndex();
                setState((byte) 0);
                return;
            case 9:
                GameMIDlet.languageIndex = (byte) selected;
                GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selected]);
                GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selected]);
                GameMIDlet.saveLanguageIndex();
                // After a language change from options, the options screen is rebuilt in the new
                // language.
                setState((byte) 11);
                selected = 0;
                return;
            case 11:
                switch (selected) {
                    case 0:
                        SoundManager.getInstance().enabled =
                                !SoundManager.getInstance().enabled;
                        if (SoundManager.getInstance().enabled) {
                            // Same toggle as the main menu's sound entry, but the label sits at
                            // index 0 here.
                            items.setElementAt(GameMIDlet.texts[29] + " " +
                                    GameMIDlet.texts[30], 0);
                            SoundManager.getInstance().play(GameMIDlet.menuMusic);
                            musicStarted = true;
                            return;
                        }
                        SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                        items.setElementAt(GameMIDlet.texts[29] + " " +
                                GameMIDlet.texts[31], 0);
                        return;
                    case 1:
                        setState((byte) 9);
                        layoutMenu();
                        return;
                    default:
                        return;
                }
            case 15:
                switch (selected) {
                    case 0:
                        // Continue starts the game from the loaded progress; item 1 asks for
                        // confirmation before restarting.
                        finished = true;
                        nextState = (byte) 0;
                        return;
                    case 1:
                        setState((byte) 20);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Back usually returns to the main menu with the selection put back on the entry that led
     * here. enterLoadedState after setState(2) makes the bar appear settled even on a first visit,
     * so the entry animation is not replayed.
     */
    public final void onBack() {
        switch (screenState) {
            case 4:
                screenState = 2;
                // setState resets selected, so the selection is restored after the call.
                setState((byte) 2);
                enterLoadedState();
                subState = 16;
                selected = playItem;
                return;
            case 5:
                setState((byte) 11);
                return;
            case 9:
                setState((byte) 11);
                return;
            case 12:
                screenState = 2;
                setState((byte) 2);
                enterLoadedState();
                subState = 16;
                selected = exitItem;
                return;
            case 14:
                // Returns to the help submenu with the cursor on the entry that opened this
                // screen.
                setState((byte) 4);
                selected = 1;
                return;
            case 13:
                setState((byte) 4);
                selected = 0;
                return;
            case 18:
            // Both score lists return to the menu with the default selection.
            case 19:
                setState((byte) 2);
                return;
            case 15:
                screenState = 2;
                setState((byte) 2);
                enterLoadedState();
                subState = 16;
                selected = startItem;
                return;
            case 16:
            // The stage sequence and the submission chain ignore back.
            case 17:
            default:
                return;
            case 20:
                setState((byte) 2);
                enterLoadedState();
                return;
            case 0:
                // Declining on the sound prompt turns sound off; the main menu then builds its
                // sound label and stops the music from that flag.
                SoundManager.getInstance().enabled = false;
                setState((byte) 2);
                selected = startItem;
                return;
            case 11:
                screenState = 2;
                setState((byte) 2);
                enterLoadedState();
                subState = 16;
                selected = languageItem;
                return;
            case 3:
                setState((byte) 2);
                selected = helpItem;
                return;
            case 6:
                setState((byte) 2);
                return;
        }
    }

    /**
     * Draws sprite frame 0 at the left margin, at the bar's button height.
     */
    private final void paintBackground(Graphics g) {
        int x = margin;
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        GameMIDlet.tickSprite.drawFrame(g,
                (byte) 0, x, buttonY, Screen2.screenWidth,
                Screen2.screenHeight, 0x14);
    }

    /**
     * Draws frames 6 and 5 side by side so they meet at the screen centre, vertically centred on
     * frame 5's height. The local buttonY hides the field of the same name.
     */
    private final void paintBottomButtons(Graphics g) {
        int leftX = (Screen2.screenWidth >> 1) - GameMIDlet.tickSprite.getWidth(5);
        int rightX = Screen2.screenWidth >> 1;
        int buttonY = baseY + (barHeight - GameMIDlet.tickSprite.getHeight(5) >> 1);
        Screen2.resetGraphics(g);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 6, leftX,
                buttonY, Screen2.screenWidth, Screen2.screenHeight, 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 5, rightX,
                buttonY, Screen2.screenWidth, Screen2.screenHeight, 0x14);
    }

    /**
     * Right-aligns frame 1 against rightX at the footer height computed by layoutMenu.
     */
    private final void paintFooterButton(Graphics g) {
        int x = rightX - GameMIDlet.tickSprite.getWidth(1);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 1, x, footerY,
                Screen2.screenWidth, Screen2.screenHeight, 0x14);
    }

    /**
     * Full-screen vertical list for the first-run language picker. The heading shows
     * languageLabels at the selected index, so it changes with the highlighted language.
     */
    private final void paintList(Graphics g) {
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        int lineHeight = GameMIDlet.standardFont.height;
        int gap = 6;
        g.setColor(16777215);
        g.fillRect(0, titleY, Screen2.screenWidth, lineHeight + 4);
        g.setColor(-15781286);
        g.fillRect(0, titleY + 1, Screen2.screenWidth, lineHeight + 2);
        GameMIDlet.standardFont.drawText(g, languageLabels[selected], 0, titleY,
                Screen2.screenWidth, lineHeight, 0x3);
        // Centres the block vertically. Five 12-pixel lines with 6-pixel gaps take 60 + 24 = 84
        // pixels, and on a 320-pixel screen y starts at (320 - 84) >> 1 = 118, because the shift
        // binds looser than the minus.
        int totalHeight = itemCount * lineHeight + (itemCount - 1) * gap;
        int y = Screen2.screenHeight - totalHeight >> 1;
        for (int i = 0; i < itemCount; i++) {
            g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            char[] itemChars = items.elementAt(i).toString().toCharArray();
            // The selected row gets a two-layer highlight band 4 pixels taller than the text.
            if (i == selected) {
                g.setColor(-15781286);
                g.fillRect(0, y - 2, Screen2.screenWidth, lineHeight + 4);
                g.setColor(16777215);
                g.fillRect(0, y - 1, Screen2.screenWidth, lineHeight + 2);
            }
            GameMIDlet.standardFont.drawText(g,
                    items.elementAt(i).toString(), 0, y - 2,
                    Screen2.screenWidth, lineHeight, 3);
            y += lineHeight + gap;
        }
        // Bottom bar outline: a full bar fill with a 1-pixel border left around an inner fill.
        g.setColor(16777215);
        g.fillRect(0, barY, Screen2.screenWidth, barHeight);
        g.setColor(0);
        g.fillRect(0, barY + 1, Screen2.screenWidth, barHeight - 2);
        paintBackground(g);
    }

    /**
     * Places frames 3 and 4 on either side of the centred selected label, each padding pixels away
     * from the text.
     */
    private final void paintSelectionArrows(Graphics g) {
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        String item = items.elementAt(selected).toString();
        int textWidth = GameMIDlet.standardFont.stringWidth(item.toCharArray());
        int startX = (Screen2.screenWidth - textWidth) >> 1;
        int leftArrow = startX - padding - GameMIDlet.tickSprite.getWidth(3);
        int rightArrow = startX + textWidth + padding;
        GameMIDlet.tickSprite.drawFrame(g, (byte) 3, leftArrow,
                labelY, Screen2.screenWidth, Screen2.screenHeight, 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 4, rightArrow,
                labelY, Screen2.screenWidth, Screen2.screenHeight, 0x14);
    }

    /**
     * Fills the bar at baseY and draws the selected label centred in it. Because baseY is
     * interpolated during phase 15, the label slides with the bar.
     */
    private final void paintSelectedItem(Graphics g) {
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        g.setColor(11651);
        g.fillRect(0, baseY, Screen2.screenWidth, barHeight);
        g.setColor(11651);
        g.fillRect(0, baseY + 1, Screen2.screenWidth, barHeight - 2);
        GameMIDlet.standardFont.drawText(g, items.elementAt(selected).toString(), 0, baseY - 2,
                Screen2.screenWidth, barHeight, 3);
    }

    private static void paintSplashImage(Graphics g) {
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT in MIDP, so the image is drawn from the
        // screen's top-left corner.
        g.drawImage(GameMIDlet.splashImage, 0, 0, 20);
    }

    /**
     * Sound prompt: the question is centred on a black screen, and texts 30 and 31 sit at the
     * bottom-left and bottom-right, 3 pixels from each edge. The same two strings serve as the
     * on/off labels of the sound entry.
     */
    private static void paintIntroText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[18], 0, 0,
                Screen2.screenWidth, Screen2.screenHeight, 3);
        String leftText = GameMIDlet.texts[30];
        int padding = 3;
        int textY = barY;
        int anchor = 20;
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        GameMIDlet.standardFont.drawTextAt(g, leftText, padding, textY, anchor);
        String rightText = GameMIDlet.texts[31];
        int rightWidth = GameMIDlet.standardFont.stringWidth(rightText.toCharArray());
        // Right-aligns by hand: for a 240-pixel screen and a 50-pixel string, x = 240 - 53 = 187.
        int rightX = Screen2.screenWidth - (rightWidth + 3);
        g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        GameMIDlet.standardFont.drawTextAt(g, rightText, rightX, barY, 20);
    }

    /**
     * Runs layoutMenu on every frame, so these screens show the settled bar whatever state the
     * animation fields were left in.
     */
    private final void paintMainScreen(Graphics g) {
        layoutMenu();
        paintSelectedItem(g);
        paintSelectionArrows(g);
        paintBackground(g);
        paintFooterButton(g);
    }

    /**
     * Clears to black and draws the publisher logo at the centred position precomputed in logoX
     * and logoY.
     */
    private static void paintLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        g.drawImage(GameMIDlet.publisherLogo, logoX, logoY, 20);
        g.setColor(0);
    }

    /**
     * Draws two images at positions GameMIDlet supplies, over a black background.
     */
    private static void paintLoadingLogos(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        g.drawImage(GameMIDlet.licenseImage, GameMIDlet.licenseX,
                GameMIDlet.licenseY, 20);
        g.drawImage(GameMIDlet.partnerLogo, GameMIDlet.partnerLogoX,
                GameMIDlet.partnerLogoY, 20);
    }

    /**
     * Main-menu drawing chosen by animation phase: phase 14 shows only the splash, while 15 and 16
     * add the bar, label and arrows. An exception while drawing is caught here and not passed on
     * to the caller.
     */
    private final void paintByState(Graphics g) {
        try {
            Screen2.resetGraphics(g);
            switch (subState) {
                case 16:
                    paintSplashImage(g);
                    paintSelectedItem(g);
                    paintSelectionArrows(g);
                    paintBackground(g);
                    return;
                case 14:
                    paintSplashImage(g);
                    return;
                default:
                    return;
                case 15:
                    paintSplashImage(g);
                    paintSelectedItem(g);
                    paintSelectionArrows(g);
                    paintBackground(g);
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the selected entry as an item sprite centred in the panel, with its name 5 pixels
     * below the sprite. The two arrows sit 45 pixels in from each panel side. Because the panel is
     * centred, screenHeight - panelY equals the panel's bottom edge (give or take a pixel when the
     * leftover height is odd), so arrowY2 is 12 pixels above that edge.
     */
    private final void paintHighlightedPanel(Graphics g) {
        Screen2.resetGraphics(g);
        int innerX = panelX + (panelWidth - 2 >> 1);
        int innerY = panelY + (panelHeight - 3 >> 1);
        if (needsRepaint) {
            Screen2.drawCheckerboard(g, 0, 0, Screen2.screenWidth, Screen2.screenHeight);
            needsRepaint = false;
        }
        paintPanel(g, panelX, panelY, panelWidth, panelHeight, textOffset - 6);
        // The current wall-clock time is passed so the item sprite can animate from frame to
        // frame.
        GameMIDlet.itemSprite.drawItem(g, selected, System.currentTimeMillis(),
                innerX, innerY, (byte) 0, true);
        Screen2.resetGraphics(g);
        GameMIDlet.standardFont.drawTextAt(g,
                items.elementAt(selected).toString(), panelX + (panelWidth >> 1),
                innerY + GameMIDlet.itemSprite.itemHeight(selected) + 5, 3);
        int arrowY = 0;
        int leftArrowX = panelX + 45 - (GameMIDlet.tickSprite.getWidth(3) >> 1);
        int rightArrowX = Screen2.screenWidth - panelX - 45 -
                (GameMIDlet.tickSprite.getWidth(4) >> 1);
        int arrowY2 = Screen2.screenHeight - panelY - 12 -
                (GameMIDlet.tickSprite.getHeight(3) >> 1);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 3, leftArrowX, arrowY2,
                GameMIDlet.tickSprite.getWidth(3),
                GameMIDlet.tickSprite.getHeight(3), 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 4, rightArrowX, arrowY2,
                GameMIDlet.tickSprite.getWidth(4),
                GameMIDlet.tickSprite.getHeight(4), 0x14);
    }

    /**
     * Text panel for screens 3 and 13: frame 6 is centred 12 pixels below the panel's top edge,
     * frame 5 12 pixels above its bottom, and frame 1 at the bottom-right corner inset by 4.
     */
    private final void paintOptionsPanel(Graphics g) {
        if (needsRepaint) {
            Screen2.drawCheckerboard(g, 0, 0, Screen2.screenWidth, Screen2.screenHeight);
            needsRepaint = false;
        }
        paintPanel(g, panelX, panelY, panelWidth, panelHeight, textOffset - 6);
        paintTextBlock(g, panelX + borderWidth, panelY + textOffset,
                panelWidth - (borderWidth << 1), 0);
        int paddingX = 4;
        int bottomRightX = panelX + panelWidth - GameMIDlet.tickSprite.getWidth(1) - paddingX;
        int bottomRightY = Screen2.screenHeight - panelY - 12 -
                (GameMIDlet.tickSprite.getHeight(1) >> 1);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 1, bottomRightX,
                bottomRightY, Screen2.screenWidth, Screen2.screenHeight, 0x14);
        int btnX = panelX + (panelWidth >> 1) - (GameMIDlet.tickSprite.getWidth(5) >> 1);
        int topBtnY = panelY + 12 - (GameMIDlet.tickSprite.getHeight(6) >> 1);
        int bottomBtnY = Screen2.screenHeight - panelY - 12 -
                (GameMIDlet.tickSprite.getHeight(5) >> 1);
        Screen2.resetGraphics(g);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 6, btnX, topBtnY,
                Screen2.screenWidth, Screen2.screenHeight, 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 5, btnX, bottomBtnY,
                Screen2.screenWidth, Screen2.screenHeight, 0x14);
    }

    /**
     * Text panel for screen 20 with frame 0 in the bottom-left corner and frame 1 in the
     * bottom-right, both inset 4 pixels from the sides and the bottom.
     */
    private final void paintNavigationPanel(Graphics g) {
        if (needsRepaint) {
            Screen2.drawCheckerboard(g, 0, 0, Screen2.screenWidth, Screen2.screenHeight);
            needsRepaint = false;
        }
        paintPanel(g, panelX, panelY, panelWidth, panelHeight, textOffset - 6);
        paintTextBlock(g, panelX + borderWidth, panelY + textOffset,
                panelWidth - (borderWidth << 1), 0);
        int leftIcon = panelX + 4;
        int rightIcon = panelX + panelWidth - (4 + GameMIDlet.tickSprite.getWidth(1));
        int topIcon = panelY + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(0));
        int bottomIcon = panelY + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(1));
        GameMIDlet.tickSprite.drawFrame(g, (byte) 0, leftIcon, topIcon,
                Screen2.screenWidth, Screen2.screenHeight, 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 1, rightIcon, bottomIcon,
                Screen2.screenWidth, Screen2.screenHeight, 0x14);
    }

    /**
     * Draws visibleLines + extraLines wrapped lines starting at scrollOffset. message must be
     * non-null, so only screens that gave setupTextPanel text may use it.
     */
    private final void paintTextBlock(Graphics g, int x, int y, int width, int extraLines) {
        GameMIDlet.standardFont.drawWrapped(g, message.toCharArray(), wrappedLines, x, y,
                width, 17, scrollOffset, visibleLines + extraLines);
        Screen2.resetGraphics(g);
    }

    /**
     * Stage sequence: the current image and the auto-scrolling text block, drawn 10 pixels higher
     * than the panel inset.
     */
    private final void paintLoading(Graphics g) {
        Screen2.resetGraphics(g);
        Screen2.fillRectColor(g, 0, 0, Screen2.screenWidth, Screen2.screenHeight, -16777216);
        g.drawImage(GameMIDlet.stageImages[frameIndex], splashX, splashY, 20);
        paintTextBlock(g, panelX + borderWidth, panelY + textOffset - 10,
                panelWidth - (borderWidth << 1), 0);
        // (ms / 100) % 4 cycles every 400 ms, so texts[36] is visible for 100 ms of each 400,
        // which makes it blink.
        switch ((int) (System.currentTimeMillis() / 100L) % 4) {
            case 0:
                GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[36],
                        0, splashY + 120,
                        Screen2.screenWidth, Screen2.screenHeight - (splashY + 120), 3);
                return;
            default:
                return;
        }
    }

    /**
     * Nothing is drawn until the first setState. Codes without a case, such as 10 and 12, draw
     * nothing.
     */
    public final void paint(Graphics g) {
        if (initialized) {
            switch (screenState) {
                case 0:
                    paintIntroText(g);
                    return;
                case 1:
                    paintLogo(g);
                    return;
                case 2:
                    paintByState(g);
                    return;
                case 3:
                case 13:
                    paintOptionsPanel(g);
                    return;
                case 4:
                    paintSplashImage(g);
                    paintMainScreen(g);
                    return;
                case 5:
                    return;
                case 6:
                    paintMainScreen(g);
                    return;
                case 8:
                    paintList(g);
                    return;
                case 9:
                    paintMainScreen(g);
                    return;
                case 11:
                    paintMainScreen(g);
                    return;
                case 14:
                    paintHighlightedPanel(g);
                    return;
                case 15:
                    paintMainScreen(g);
                    return;
                case 16:
                    paintLoading(g);
                    return;
                case 17:
                    paintByState(g);
                    return;
                case 18:
                case 19:
                    paintScoreboard(g);
                    return;
                case 20:
                    paintNavigationPanel(g);
                    return;
                case 21:
                    paintLoadingLogos(g);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * When sound is on but nothing is playing, the first silent tick records the time and clears
     * musicStarted. The track restarts once more than 3000 ms of ticks have passed after that: a
     * track ending at totalTime 10000 restarts on the first tick after 13000.
     */
    private final void updateMusic() {
        if (SoundManager.getInstance().enabled && !SoundManager.getInstance().isPlaying()) {
            if (musicStarted) {
                musicTimer = totalTime;
                musicStarted = false;
            } else if (totalTime - musicTimer > 3000L) {
                SoundManager.getInstance().play(GameMIDlet.menuMusic);
                musicStarted = true;
            }
        }
    }

    /**
     * delta accumulates into totalTime before the per-screen update, so timers measure game time,
     * not wall time. Screen 16 is the exception and uses the system clock.
     */
    public final void tick(long delta) {
        totalTime += delta;
        switch (screenState) {
            case 0:
                return;
            case 1:
                autoAdvanceSplash();
                return;
            case 2:
                updateMusic();
                updateTransition();
                return;
            case 3:
            case 4:
            case 11:
                updateMusic();
                return;
            case 8:
                return;
            case 16:
                long elapsed = System.currentTimeMillis() - stateStartTime;
                // After 20 seconds the sequence ends exactly as a fire press does: progress 0,
                // difficulty raised by one, progress saved.
                if (elapsed > 20000L) {
                    finished = true;
                    nextState = (byte) 0;
                    GameMIDlet.setProgress(0);
                    GameMIDlet.difficulty++;
                    GameMIDlet.saveProgress();
                    return;
                }
                scrollOffset = GameMIDlet.interpolate(0, wrappedLines.length + 1 - visibleLines,
                        elapsed, 20000L);
                // Steps through the images by elapsed time, stopping at the last one. With five
                // images at 4000 ms each, 9000 ms elapsed gives index 2.
                frameIndex = (byte) Math.min(elapsed / frameDuration, GameMIDlet.stageImages.length - 1);
                return;
            case 21:
                autoAdvanceIntro();
                return;
            default:
                updateMusic();
                return;
        }
    }

    /**
     * Nested frame of 1-pixel rings, each inset one more pixel, with a second-colour inner band
     * inset vertically by padding and edged by white lines at its top and bottom. Callers pass
     * textOffset - 6, e.g. 26 - 6 = 20.
     */
    private static void paintPanel(Graphics g, int x, int y, int w, int h, int padding) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(-15781286);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(-14983508);
        g.fillRect(x + 3, y + 3 + padding, w - 6, h - 6 - (padding << 1));
        g.setColor(16777215);
        g.drawLine(x + 3, y + 3 + padding, x + 3 + (w - 6), y + 3 + padding);
        g.drawLine(x + 3, y + 3 + padding + h - 6 - (padding << 1),
                x + 3 + (w - 6), y + 3 + padding + h - 6 - (padding << 1));
    }

    /**
     * Builds a record of a 2-byte number from the first three digits of distributionId, the bytes
     * hex-encoded in its remaining characters, a flag byte, the byte 1 and a 4-byte int. Its
     * length is n + 8, so a 4-byte payload makes 12 bytes, which encryptData pads to 16. The
     * enciphered record goes as upper-case hex in the dat parameter of DeviceInfo.getUrl(1). Any
     * failure returns to the menu; success ends the menus with nextState 1.
     */
    private void openScoreUrl() throws Exception {
        try {
            // distributionId must be at least three characters with decimal digits first, or
            // parseInt or substring throws and the catch sends the user back to the menu.
            int prefix = Integer.parseInt(GameMIDlet.distributionId.substring(0, 3));
            String hex = GameMIDlet.distributionId.substring(3);
            int magic = 1001;
            byte[] payload = hexToBytes(hex);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(prefix);
            dos.write(payload);
            int flags = 0x8E;
            dos.write(flags);
            dos.write(1);
            dos.writeInt(magic);
            byte[] raw = baos.toByteArray();
            byte[] encrypted = encryptData(raw);
            String encryptedHex = bytesToHex(encrypted, false);
            String url = DeviceInfo.getUrl(1) + "?dat=" + encryptedHex;
            // platformRequest hands the URL to the device before the menus are told to finish.
            midlet.platformRequest(url);
        } catch (Exception e) {
            setState((byte) 2);
            return;
        }
        finished = true;
        nextState = (byte) 1;
    }

    /**
     * Reads two hex digits per byte, either case. An odd length ignores the last character, and a
     * non-hex pair throws NumberFormatException. For example "0aFF" gives {10, -1}.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int offset = i * 2;
            result[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        return result;
    }

    /**
     * Pads with zero bytes up to a multiple of 8 and enciphers each block on its own. 12 input
     * bytes become 2 blocks, 16 bytes, the last 4 enciphered from zeros. An empty input yields an
     * empty array.
     */
    private static byte[] encryptData(byte[] data) {
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            blocks++;
        }
        byte[] padded = new byte[blocks * 8];
        byte[] encrypted = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for (int i = 0; i < blocks; i++) {
            byte[] block = cipherBlock(padded, i * 8, false);
            System.arraycopy(block, 0, encrypted, i * 8, 8);
        }
        return encrypted;
    }

    // TEA-family cipher over one 8-byte little-endian block, 32 rounds
    private static byte[] cipherBlock(byte[] input, int offset, boolean decrypt) {
        // Packs each half little-endian. The top byte needs no mask because shifting it left by 24
        // pushes its sign-extension bits out of the int.
        int y = (input[offset++] & 0xFF) | ((input[offset++] & 0xFF) << 8) |
                ((input[offset++] & 0xFF) << 16) | (input[offset++] << 24);
        int z = (input[offset++] & 0xFF) | ((input[offset++] & 0xFF) << 8) |
                ((input[offset++] & 0xFF) << 16) | (input[offset] << 24);
        int rounds = 32;
        int sum;
        // Encryption adds the mixed term into y, steps sum, then adds into z, picking a key word
        // with sum & 3 before the step and sum >> 11 & 3 after it.
        if (!decrypt) {
            sum = 0;
            while (rounds-- > 0) {
                y += ((z << 4 ^ z >> 5) + z) ^ (sum + cipherKey[sum & 3]);
                // Subtracting this negative constant adds the same step each round; int arithmetic
                // wraps modulo 2^32.
                sum -= 1640531527;
                z += ((y << 4 ^ y >> 5) + y) ^ (sum + cipherKey[sum >> 11 & 3]);
            }
        } else {
            // Decryption starts from the value sum reaches after the 32 encrypt rounds (32 steps,
            // modulo 2^32). It undoes the rounds in reverse order, z before y, subtracting what
            // encryption added.
            sum = 0xC6EF3720;
            while (rounds-- > 0) {
                z -= ((y << 4 ^ y >> 5) + y) ^ (sum + cipherKey[sum >> 11 & 3]);
                sum += 1640531527;
                y -= ((z << 4 ^ z >> 5) + z) ^ (sum + cipherKey[sum & 3]);
            }
        }
        // Unpacks little-endian, the inverse of the packing above, so the output block has the
        // same byte order as the input.
        byte[] output = new byte[8];
        output[0] = (byte) y;
        output[1] = (byte) (y >>> 8);
        output[2] = (byte) (y >>> 16);
        output[3] = (byte) (y >>> 24);
        output[4] = (byte) z;
        output[5] = (byte) (z >>> 8);
        output[6] = (byte) (z >>> 16);
        output[7] = (byte) (z >>> 24);
        return output;
    }

    /**
     * Writes two digits per byte, with a leading zero below 16, and upper-cases the result; spaced
     * adds a space after every byte, including the last. {10, -1} gives "0AFF".
     */
    private static String bytesToHex(byte[] data, boolean spaced) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int val = data[i] & 0xFF;
            if (val < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(val));
            if (spaced) {
                sb.append(' ');
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * A row is as tall as the taller of its two text stacks. visibleRows is the list band height
     * divided by the row height: a 320-pixel screen with 30-pixel strips and 50-pixel rows fits
     * (320 - 60) / 50 = 5. Requires entries to be non-null.
     */
    private final void layoutScoreboard() {
        lineGap = GameMIDlet.titleFont.spacing - 4;
        int line2 = (GameMIDlet.titleFont.height << 1) + lineGap + 10;
        int line3 = GameMIDlet.titleFont.height + GameMIDlet.infoFont.height + lineGap + 10 +
                GameMIDlet.infoFont.height;
        // The rank column is wide enough for five digits plus 7 pixels of margin.
        rankWidth = GameMIDlet.titleFont.stringWidth("00000".toCharArray()) +
                4 + 3;
        rowSize = line3 > line2 ? line3 : line2;
        visibleRows = (Screen2.screenHeight - (topBarHeight << 1)) / rowSize;
        rowCount = entries.length;
        leftPad = 5;
        innerPad = 5;
        nameX = rankWidth + 6;
        scoreY = innerPad + GameMIDlet.titleFont.height + lineGap;
        // The shift binds looser than the plus, so this is 2 * (info height + lineGap) below the
        // row's inner top.
        timeY = innerPad + (GameMIDlet.infoFont.height + lineGap << 1);
        scrollY = 0;
    }

    /**
     * A 3-pixel rule: black, white, black from top to bottom.
     */
    private static void paintHorizontalRule(Graphics g, int y) {
        g.setColor(0);
        g.drawLine(0, y, Screen2.screenWidth, y);
        g.drawLine(0, y + 2, Screen2.screenWidth, y + 2);
        g.setColor(16777215);
        g.drawLine(0, y + 1, Screen2.screenWidth, y + 1);
    }

    /**
     * Vertical version with the white centre line running 1 pixel longer than the black edges.
     */
    private static void paintVerticalRule(Graphics g, int x, int y, int h) {
        g.setColor(0);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + 2, y + 1, x + 2, y + h - 2);
        g.setColor(16777215);
        g.drawLine(x + 1, y + 1, x + 1, y + h);
    }

    /**
     * Rows start just under the title strip, shifted by scrollY, and are clipped to the band
     * between the strips. A gap row of dots is drawn where ranks jump, and the player's own row is
     * highlighted by name. Each text part is drawn only while its top lies above the bottom strip.
     */
    private final void paintScoreboard(Graphics g) {
        Screen2.resetGraphics(g);
        g.setColor(-13083793);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        int lastRank = 0;
        int y = topBarHeight + scrollY;
        g.setColor(10321);
        g.fillRect(0, 0, Screen2.screenWidth, topBarHeight);
        GameMIDlet.titleFont.drawText(g, title, 0, 0, Screen2.screenWidth, topBarHeight, 3);
        // With no entries a centred message replaces the list.
        if (entries == null) {
            GameMIDlet.titleFont.drawText(g, GameMIDlet.texts[44],
                    0, 0, Screen2.screenWidth, Screen2.screenHeight, 3);
        } else {
            for (int i = 0; i < entries.length; i++) {
                g.setClip(0, topBarHeight, Screen2.screenWidth,
                        Screen2.screenHeight - (topBarHeight << 1));
                int rank = entries[i].rank;
                // A rank jump appears when readScores moved the player's own row down. Ranks 1 to
                // 9 followed by 57 put a dots row before 57 and shift the rows after it by one row
                // height.
                if (rank > lastRank + 1) {
                    GameMIDlet.titleFont.drawText(g, ". . .", 0, y,
                            Screen2.screenWidth, rowSize, 3);
                    y += rowSize;
                }
                String abbr = entries[i].code;
                String name = entries[i].name;
                long time = entries[i].time;
                int score = entries[i].score;
                StringBuffer rankLabel = new StringBuffer("").append(abbr)
                        .append('\n').append(rank).append('.');
                if (GameMIDlet.playerName.toString().equals(name)) {
                    g.setColor(-10170379);
                    g.fillRect(0, y, Screen2.screenWidth, rowSize);
                }
                // The first row and the row after a gap get their own top rule; other rows share
                // the bottom rule of the row above, and their divider starts 2 pixels higher to
                // join it.
                if (i == 0) {
                    paintHorizontalRule(g, y);
                    paintHorizontalRule(g, y + rowSize - 3);
                    paintVerticalRule(g, rankWidth + 1, y + 1, rowSize - 3);
                } else if (rank > lastRank + 1) {
                    paintHorizontalRule(g, y);
                    paintHorizontalRule(g, y + rowSize - 3);
                    paintVerticalRule(g, rankWidth + 1, y + 1, rowSize - 3);
                } else {
                    paintHorizontalRule(g, y + rowSize - 3);
                    paintVerticalRule(g, rankWidth + 1, y - 2, rowSize);
                }
                scoreX = Screen2.screenWidth - 4;
                g.setClip(0, topBarHeight, Screen2.screenWidth,
                        Screen2.screenHeight - (topBarHeight << 1));
                // Skipping parts below the bottom strip avoids drawing text that the clip would
                // hide anyway.
                if (y <= Screen2.screenHeight - topBarHeight) {
                    GameMIDlet.titleFont.drawText(g, rankLabel.toString(), 0, y,
                            rankWidth, rowSize, 3);
                }
                if (y + innerPad <= Screen2.screenHeight - topBarHeight) {
                    GameMIDlet.titleFont.drawTextAt(g, name, nameX,
                            y + innerPad, 0x14);
                }
                if (y + scoreY <= Screen2.screenHeight - topBarHeight) {
                    String scoreText = GameMIDlet.texts[35] + " " +
                            Integer.toString(score);
                    GameMIDlet.infoFont.drawTextAt(g, scoreText, scoreX,
                            y + scoreY, 0x18);
                }
                if (y + timeY <= Screen2.screenHeight - topBarHeight) {
                    GameMIDlet.infoFont.drawTextAt(g, Long.toString(time),
                            scoreX, y + timeY, 0x18);
                }
                lastRank = rank;
                y += rowSize;
            }
        }
        Screen2.resetGraphics(g);
        g.setColor(10321);
        // The bottom strip is painted after the clip is reset so it spans the full width under the
        // buttons.
        g.fillRect(0, Screen2.screenHeight - topBarHeight,
                Screen2.screenWidth, Screen2.screenHeight);
        paintBottomButtons(g);
        paintFooterButton(g);
    }

    private void returnToMenu() {
        setState((byte) 2);
    }

    private static void savePlayerName() {
        GameMIDlet.savePlayerName();
    }

    /**
     * Asks for a name through DialogBox.inputText. An empty reply returns to the menu; otherwise
     * sendTextRequest sends it, and its retry loop can come back here through handleResponse.
     */
    private void uploadScore(StringBuffer playerName, String[] labels, BitmapFont font, int bg,
                             byte[] requiredKeys, ImageSet images) {
        serverReply = DialogBox.inputText(GameMIDlet.highscoreStrings[5],
                font, bg, (byte) 3, images,
                requiredKeys, null, GameMIDlet.getGameCanvas(), 3, 8);
        if (serverReply.equals("")) {
            setState((byte) 2);
        } else {
            sendTextRequest(playerName, labels,
                    font, bg, requiredKeys, images);
        }
    }

    /**
     * Fixed 20-byte request: three single bytes, the score and progress + 1 as 8-byte longs, then
     * a final byte.
     */
    private static void writeScoreRequest(DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(3);
        out.writeLong(GameMIDlet.score);
        out.writeLong(GameMIDlet.progress + 1);
        out.writeByte(10);
    }

    /**
     * The count is a signed byte, so a value above 127 reads as negative and the array allocation
     * throws, which the caller's catch turns into an error dialog. Names are read through
     * deviceInfo.inputStream, the same stream in wraps; DataInputStream keeps no buffer, so the
     * two reads interleave in order. Each score arrives as a long and is cut to an int.
     */
    private void readScores(DataInputStream in,
                            DeviceInfo deviceInfo) throws IOException {
        extraRows = 0;
        int count = in.readByte();
        if (count == 0) {
            entries = null;
            return;
        }
        // The server sends the player's 1-based position; 1 is subtracted before comparing it with
        // count.
        int myRank = in.readInt() - 1;
        entries = new ScoreEntry[count];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new ScoreEntry();
            entries[i].rank = i + 1;
            entries[i].name = DeviceInfo.readString(deviceInfo.inputStream);
            byte[] codeBytes = new byte[3];
            in.readFully(codeBytes);
            entries[i].code = new String(codeBytes);
            entries[i].time = in.readLong();
            entries[i].score = (int) in.readLong();
        }
        // When the player is outside the list, the last row's rank is replaced by theirs. With
        // count 10 and a received 58, entries[9].rank becomes 57 and extraRows becomes 1.
        if (myRank > count) {
            entries[count - 1].rank = myRank;
            extraRows++;
        }
    }

    /**
     * Two-byte request: the list type, then a final byte.
     */
    private void writeSubmit(DataOutputStream out) throws IOException {
        out.writeByte(submitType);
        out.writeByte(10);
    }

    /**
     * Acts only while the player has no name. The first dialog's style depends on the buttons, and
     * result 2 cancels to the menu. The loop then makes one request per pass on a DeviceInfo
     * thread while a waiting dialog runs, closing its streams after each pass. Status 0 clears the
     * stored name and moves on to the name prompt; other statuses go to handleResponse, whose
     * result decides whether to try again.
     */
    private void downloadScores(StringBuffer playerName, String[] labels,
                                BitmapFont font, int bg, byte[] buttons,
                                ImageSet images) {
        if (GameMIDlet.playerName.toString().equals("")) {
            int result;
            switch (buttons.length) {
                case 1:
                    if (buttons[0] == 0) {
                        result = DialogBox.runDialog(GameMIDlet.highscoreStrings[2],
                                GameMIDlet.standardFont, -15781286, 0, (byte) 1,
                                images, buttons, null, GameMIDlet.getGameCanvas());
                    } else {
                        result = DialogBox.runDialog(GameMIDlet.highscoreStrings[2],
                                GameMIDlet.standardFont, -15781286, 0, (byte) 2,
                                images, buttons, null, GameMIDlet.getGameCanvas());
                    }
                    break;
                default:
                    result = DialogBox.runDialog(GameMIDlet.highscoreStrings[2],
                            GameMIDlet.standardFont, -15781286, 1, (byte) 3,
                            images, buttons, null, GameMIDlet.getGameCanvas());
                    break;
            }
            if (result == 2) {
                returnToMenu();
                return;
            }
            try {
                boolean connected = false;
                while (!connected) {
                    DeviceInfo deviceInfo = new DeviceInfo(3,
                            new ByteArrayOutputStream());
                    Thread downloadThread = new Thread(deviceInfo);
                    downloadThread.start();
                    DialogBox.showAndWait(GameMIDlet.highscoreStrings[8], font, bg, downloadThread,
                            GameMIDlet.getGameCanvas());
                    if (deviceInfo.status == 0) {
                        connected = true;
                        playerName.delete(0, playerName.length());
                        if (deviceInfo.inputStream != null) {
                            deviceInfo.inputStream.close();
                        }
                        if (deviceInfo.connection != null) {
                            ((Connection) deviceInfo.connection).close();
                        }
                        System.gc();
                        uploadScore(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                                GameMIDlet.standardFont, -15781286, buttons, GameMIDlet.tickSprite);
                    } else {
                        connected = handleResponse(playerName, deviceInfo, labels,
                                font, bg, buttons, images);
                        if (deviceInfo.inputStream != null) {
                            deviceInfo.inputStream.close();
                        }
                        if (deviceInfo.connection != null) {
                            ((Connection) deviceInfo.connection).close();
                        }
                        System.gc();
                    }
                }
            } catch (Exception e) {
                // Any I/O or parsing failure ends the whole step with a generic error dialog and a
                // return to the menu.
                String msg = "-6: " + GameMIDlet.highscoreStrings[7];
                DialogBox.runDialog(msg, font, bg, 0, (byte) 1,
                        images, buttons, null, GameMIDlet.getGameCanvas());
                setState((byte) 2);
                return;
            }
        }
    }

    /**
     * Sends the name held in serverReply, written into the request buffer before the thread
     * starts. On status 0 the name becomes the player name and is saved. Streams are closed after
     * every pass whatever the status.
     */
    private void sendTextRequest(StringBuffer providedName, String[] labels,
                                 BitmapFont font, int bg, byte[] buttons,
                                 ImageSet images) {
        try {
            boolean connected = false;
            while (!connected) {
                DeviceInfo deviceInfo = new DeviceInfo(2,
                        new ByteArrayOutputStream());
                Thread uploadThread = new Thread(deviceInfo);
                deviceInfo.outputStream.write(serverReply.getBytes());
                uploadThread.start();
                DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, bg, uploadThread,
                        GameMIDlet.getGameCanvas());
                if (deviceInfo.status == 0) {
                    providedName.delete(0, providedName.length());
                    providedName.insert(0, serverReply);
                    savePlayerName();
                    connected = true;
                } else {
                    connected = handleResponse(providedName, deviceInfo, labels,
                            font, bg, buttons, images);
                }
                if (deviceInfo.inputStream != null) {
                    deviceInfo.inputStream.close();
                }
                if (deviceInfo.connection != null) {
                    ((Connection) deviceInfo.connection).close();
                }
                System.gc();
            }
        } catch (Exception e) {
            String msg = "-6: " + GameMIDlet.highscoreStrings[7];
            DialogBox.runDialog(msg, font, bg, 0, (byte) 1,
                    images, buttons, null, GameMIDlet.getGameCanvas());
            setState((byte) 2);
        }
    }

    /**
     * Sends the score record and reads the returned list on status 0. The finally block closes the
     * streams even when readScores throws, and the outer catch then shows the error dialog and
     * returns to the menu.
     */
    private void submitScores(StringBuffer providedName,
                              BitmapFont font, int bg, byte[] buttons,
                              ImageSet images) {
        try {
            boolean connected = false;
            while (!connected) {
                DeviceInfo deviceInfo = new DeviceInfo(0,
                        new ByteArrayOutputStream());
                Thread uploadThread = new Thread(deviceInfo);
                DataOutputStream out = new DataOutputStream(deviceInfo.outputStream);
                writeScoreRequest(out);
                uploadThread.start();
                DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, bg, uploadThread,
                        GameMIDlet.getGameCanvas());
                // Closed only after the waiting dialog returns, once the worker thread has had the
                // request bytes.
                out.close();
                try {
                    if (deviceInfo.status == 0) {
                        DataInputStream in = new DataInputStream(deviceInfo.inputStream);
                        readScores(in, deviceInfo);
                        connected = true;
                    } else {
                        connected = handleResponse(providedName, deviceInfo,
                                GameMIDlet.highscoreStrings, font, bg, buttons, images);
                    }
                } finally {
                    if (deviceInfo.inputStream != null) {
                        deviceInfo.inputStream.close();
                    }
                    if (deviceInfo.connection != null) {
                        ((Connection) deviceInfo.connection).close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            String msg = "-6: " + GameMIDlet.highscoreStrings[7];
            DialogBox.runDialog(msg, font, bg, 0, (byte) 1,
                    images, buttons, null, GameMIDlet.getGameCanvas());
            setState((byte) 2);
        }
    }

    /**
     * Fetches one of the two lists using the submitType byte and reads the rows on status 0; other
     * statuses go through handleResponse, as in submitScores.
     */
    private void fetchScores(StringBuffer providedName, String[] labels,
                             BitmapFont font, int bg, byte[] buttons,
                             ImageSet images) {
        try {
            boolean connected = false;
            while (!connected) {
                DeviceInfo deviceInfo = new DeviceInfo(1,
                        new ByteArrayOutputStream());
                Thread uploadThread = new Thread(deviceInfo);
                DataOutputStream out = new DataOutputStream(deviceInfo.outputStream);
                writeSubmit(out);
                uploadThread.start();
                DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, bg, uploadThread,
                        GameMIDlet.getGameCanvas());
                out.close();
                try {
                    if (deviceInfo.status == 0) {
                        DataInputStream in = new DataInputStream(deviceInfo.inputStream);
                        if (deviceInfo.status == 0) {
                            readScores(in, deviceInfo);
                        } else {
                            handleResponse(providedName, deviceInfo, labels,
                                    font, bg, buttons, images);
                        }
                        connected = true;
                    } else {
                        connected = handleResponse(providedName, deviceInfo, labels,
                                font, bg, buttons, images);
                    }
                } finally {
                    if (deviceInfo.inputStream != null) {
                        deviceInfo.inputStream.close();
                    }
                    if (deviceInfo.connection != null) {
                        ((Connection) deviceInfo.connection).close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            // The error dialog's style follows the button layout, as in downloadScores, before the
            // fall back to the menu.
            switch (buttons.length) {
                case 1:
                    if (buttons[0] == 0) {
                        String msg = "-6: " + GameMIDlet.highscoreStrings[7];
                        DialogBox.runDialog(msg, font, bg, 0, (byte) 1,
                                images, buttons, null, GameMIDlet.getGameCanvas());
                        break;
                    }
                    String msg2 = "-6: " + GameMIDlet.highscoreStrings[7];
                    DialogBox.runDialog(msg2, font, bg, 0, (byte) 2,
                            images, buttons, null, GameMIDlet.getGameCanvas());
                    break;
                default:
                    String msg3 = "-6: " + GameMIDlet.highscoreStrings[7];
                    DialogBox.runDialog(msg3, font, bg, 0, (byte) 3,
                            images, buttons, null, GameMIDlet.getGameCanvas());
                    break;
            }
            setState((byte) 2);
        }
    }

    /**
     * Maps a failed request's status to a dialog. Returning true ends the caller's retry loop and
     * false makes it try again. Status 1 and 5 go back to the menu, 2 re-prompts for a name, 3
     * offers a server name, 4 adopts a server-assigned name, 6 shows a server error code, 7 asks
     * whether to enter a new name, and other codes offer a retry.
     */
    private boolean handleResponse(StringBuffer providedName,
                                   DeviceInfo deviceInfo, String[] labels,
                                   BitmapFont font, int bg, byte[] buttons,
                                   ImageSet images) throws Exception {
        int response = deviceInfo.status;
        int result;
        String newName;
        switch (response) {
            default:
                String msg = labels[7] + ". " + GameMIDlet.highscoreStrings[14];
                result = DialogBox.runDialog(msg, font, bg, 1, (byte) 3, images,
                        buttons, null, GameMIDlet.getGameCanvas());
                // In the retry prompts, result 2 cancels: the pending name is dropped and the menu
                // is rebuilt.
                if (result == 2) {
                    serverReply = "";
                    setState((byte) 2);
                    return true;
                }
                break;
            case 1:
                DialogBox.runDialog(GameMIDlet.highscoreStrings[9], font, bg, 0,
                        (byte) 1, images, buttons, null, GameMIDlet.getGameCanvas());
                returnToMenu();
                return true;
            case 2:
                DialogBox.runDialog(GameMIDlet.highscoreStrings[10], font, bg, 0, (byte) 3,
                        images, buttons, null, GameMIDlet.getGameCanvas());
                uploadScore(providedName, labels, font, bg, buttons, images);
                return true;
            case 3:
                // Reads a suggested name, shown in upper case. Accepting keeps it in serverReply
                // and returns false, so sendTextRequest's next pass sends that name; result 2
                // re-prompts instead.
                String raw = DeviceInfo.readString(deviceInfo.inputStream);
                String name = raw.toUpperCase();
                String prompt;
                switch (buttons.length) {
                    case 1:
                        if (buttons[0] == 0) {
                            prompt = GameMIDlet.highscoreStrings[11] + " " + name;
                            result = DialogBox.runDialog(prompt, font, bg, 0,
                                    (byte) 1, images, buttons, null,
                                    GameMIDlet.getGameCanvas());
                        } else {
                            prompt = GameMIDlet.highscoreStrings[11] + " " + name;
                            result = DialogBox.runDialog(prompt, font, bg, 0,
                                    (byte) 2,
                                    images, buttons, null, GameMIDlet.getGameCanvas());
                        }
                        break;
                    default:
                        prompt = GameMIDlet.highscoreStrings[11] + " " + name;
                        result = DialogBox.runDialog(prompt, font, bg, 1, (byte) 3,
                                images, buttons, null, GameMIDlet.getGameCanvas());
                        break;
                }
                if (result == 2) {
                    uploadScore(providedName, labels, font, bg, buttons, images);
                    return true;
                }
                serverReply = name;
                break;
            case 4:
                // The server assigns the name; it is upper-cased, stored in the shared player name
                // and saved without asking.
                newName = DeviceInfo.readString(deviceInfo.inputStream);
                String upperName = newName.toUpperCase();
                DialogBox.runDialog(GameMIDlet.highscoreStrings[13] + " " + upperName, font, bg, 0,
                        (byte) 1, images, buttons, null,
                        GameMIDlet.getGameCanvas());
                providedName.delete(0, providedName.length());
                providedName.insert(0, upperName);
                savePlayerName();
                return true;
            case 5:
                DialogBox.runDialog(GameMIDlet.highscoreStrings[12], font, bg, 0, (byte) 1, images,
                        buttons, null, GameMIDlet.getGameCanvas());
                serverReply = "";
                returnToMenu();
                return true;
            case 6:
                // One extra byte carries the error code. The byte cast prints values above 127 as
                // negative, so a read of 250 shows as -6.
                int code = deviceInfo.inputStream.read();
                String message = (byte) code + ": " + GameMIDlet.highscoreStrings[7] + ". " + labels[14];
                result = DialogBox.runDialog(message, font, bg, 1, (byte) 3,
                        images, buttons, null, GameMIDlet.getGameCanvas());
                if (result == 2) {
                    serverReply = "";
                    setState((byte) 2);
                    return true;
                }
                break;
            case 7:
                result = DialogBox.runDialog(GameMIDlet.highscoreStrings[1], font, bg, 1, (byte) 3,
                        images, buttons, null, GameMIDlet.getGameCanvas());
                // Either answer clears and saves an empty player name; only result 1 goes on to
                // prompt for a new one.
                if (result == 1) {
                    providedName.delete(0, providedName.length());
                    savePlayerName();
                    uploadScore(providedName, GameMIDlet.highscoreStrings, font, bg, buttons, images);
                } else {
                    serverReply = "";
                    providedName.delete(0, providedName.length());
                    savePlayerName();
                    returnToMenu();
                }
                return true;
        }
        return false;
    }

    /**
     * One scoreboard row as read by readScores. rank normally equals the row's position but may
     * hold the player's own rank on the last row.
     */
    static final class ScoreEntry {
        public int rank;
        public String code;
        public String name;
        public long time;
        public int score;
    }
}
