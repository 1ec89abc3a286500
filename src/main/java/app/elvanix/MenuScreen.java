/*
 * Drives the game's front-end screens as a state machine keyed by a byte code. setState builds
 * each screen's items, text panel or network exchange. update advances timers from the delta it is
 * given, and render draws whichever state is current. moveSelectionUp, moveSelectionDown,
 * activateItem and goBack turn key presses into selection changes or new states, and actionPending
 * with nextState asks the owner to leave the menus. Score-table states run blocking exchanges on
 * DeviceInfo worker threads behind DialogBox waits and parse the binary reply into Entry rows. The
 * web-link state packs an id and key bytes, enciphers them in 8-byte blocks with xteaKey and opens
 * the hex result as a URL parameter.
 */
package app.elvanix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import z.playw.hyperblocks.GameMIDlet;
import app.view.BitmapFont;
import app.view.DialogBox;
import app.view.DeviceInfo;
import app.view.ImageSet;
import app.view.SoundManager;

public final class MenuScreen {
    // --- static fields ---
    // XTEA key (placeholder values)
    public static int[] xteaKey = {
            0x00000000,
            0x00000000,
            0x00000000,
            0x00000000
    };

    /**
     * Headings drawn by drawMenuList with selectedIndex as the index, so their order must match
     * the five language items added in states 8 and 9 and the file-name arrays that activateItem
     * indexes with the same value.
     */
    private static final String[] languageLabels = {
            "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
    };

    /**
     * Centres the publisher logo on the 132x176 screen, whose half-sizes are 66 and 88. For
     * example, a 60-pixel-wide logo gives 66 - 30 = 36. The value is computed once when the class
     * initialises, so GameMIDlet.publisherLogo must be loaded before then.
     */
    private static final int logoX = 66 - (GameMIDlet.publisherLogo.getWidth() >> 1);
    private static final int logoY = 88 - (GameMIDlet.publisherLogo.getHeight() >> 1);

    // --- layout / panel ---
    private int itemY;
    /**
     * Y positions of the arrow frames and the highlight. Each is itemY plus an offset that centres
     * a tickSprite frame in the 15-pixel bar, so they must be recomputed whenever itemY moves, as
     * updateSlide does during the intro.
     */
    private int selectorTopY;
    private int selectorBottomY;
    private int highlightY;
    /**
     * Each offset is (15 - frame height) >> 1: frame 3 gives the top offset, frame 0 the bottom
     * one and frame 1 the middle one. For example, a 9-pixel frame gives (15 - 9) >> 1 = 3.
     */
    private int topOffset;
    private int bottomOffset;
    private int middleOffset;

    // --- state ---
    public byte state;
    /**
     * Phase of the main-menu intro in state 2. Phase 14 waits, 15 slides the bar up and 16 is
     * settled. Only in phase 16 does activateItem act on the selected item.
     */
    private byte subState;
    /**
     * Stays false until the first setState finishes, and render draws nothing before then.
     */
    private boolean ready;
    /**
     * Set together with nextState when a screen finishes and asks to leave the menus. resetMenu
     * clears it on every setState.
     */
    public boolean actionPending;
    public byte nextState;
    /**
     * Menu clock: the running sum of every delta passed to update, not wall time. stateStartTime
     * and lastSyncTime are measured against it, except in state 16, which uses
     * System.currentTimeMillis.
     */
    private long now;
    private long stateStartTime;
    /**
     * Value of now when the music was last seen stopped. updateSyncStatus restarts the music 3000
     * ms after this.
     */
    private long lastSyncTime;

    // --- menu items ---
    private int itemCount;
    /**
     * Index into itemLabels. The wrap helpers keep it in 0..itemCount-1, and the drawing code uses
     * it directly on itemLabels and languageLabels.
     */
    private int selectedIndex;
    /**
     * Kept parallel to itemValues because addLabel puts the same string in both. The sound toggles
     * later rewrite only itemLabels.
     */
    private Vector itemLabels;
    private Vector itemValues;
    /**
     * Panel rectangle set by setPanelText and centred in the 132x176 screen. The margins are the
     * text inset from the panel's edges.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int marginX, marginY;
    private String text;
    /**
     * Row breaks from BitmapFont.wrap for text. When setPanelText gets null, this keeps the rows
     * of the previous text.
     */
    private short[][] textLines;
    /**
     * Number of text rows that fit between the panel's top and bottom margins.
     */
    private int visibleRows;
    /**
     * First wrapped row shown. moveSelectionDown keeps scrollOffset + visibleRows at most
     * textLines.length + 1.
     */
    private int scrollOffset;
    private int maxScroll;

    // --- animation ---
    private int imageX, imageY;
    /**
     * Milliseconds each stage image stays on screen in state 16.
     */
    private int frameDuration;
    /**
     * Index into GameMIDlet.stageImages for the slideshow; update clamps it to the last image.
     */
    private byte frameIndex;
    /**
     * Positions of the main-menu items, each taken from itemCount in state 2 right after its label
     * is added. They shift when the optional score and web-link items are left out.
     */
    private int saveItemIndex;
    private int optionsItemIndex;
    private int soundItemIndex;
    private int musicItemIndex;
    private int playItemIndex;
    private int exitItemIndex;
    private int helpItemIndex;
    private int languageItemIndex;
    private int toggleItemIndex;
    /**
     * Set whenever menu music is started. updateSyncStatus uses it to record when playback is
     * first seen stopped.
     */
    public boolean syncPending;
    /**
     * Makes the next panel draw repaint the checkerboard background once. The states that show a
     * panel set it.
     */
    private boolean needsRedraw;

    // --- entries/pagination ---
    public Entry[] entries;
    /**
     * 1 when readResponse moved the last row to the player's own rank beyond the list, otherwise
     * 0.
     */
    public int extraEntryCount;
    /**
     * Table selector sent first by writeAck: 1 for the table of state 18 and 2 for that of state
     * 19.
     */
    public int pendingAction;
    /**
     * Name typed in fetchAndShow, or text the server suggested; sendTextRequest sends it as raw
     * bytes.
     */
    public String pendingText;
    private int pageStep;
    private int visibleEntries;
    private int entryCount;
    /**
     * Pixel height of one score row, set by initRowLayout.
     */
    private int rowHeight;
    /**
     * Vertical shift of the score list. It is 0 at the top and grows negative in 10-pixel steps as
     * the list scrolls down.
     */
    private int scrollPixels;
    /**
     * Width of the rank column: five title-font zeros plus 7 pixels.
     */
    private int rankWidth;
    private int topPad;
    private int textX;
    private int nameOffsetY;
    private int columnX;
    private int timeOffsetY;
    private int pointsOffsetY;
    private int rowPad;
    /**
     * Title drawn in the score table's 25-pixel header band.
     */
    private String headerText;

    // -------------------------------------------------------------------------
    // Entry type
    // -------------------------------------------------------------------------
    public static class Entry {
        public int rank;
        public String tag;
        public String text;
        public long timeValue;
        public int points;
    }

    // -------------------------------------------------------------------------
    // Constructor / setState / update / render
    // -------------------------------------------------------------------------

    public MenuScreen(GameMIDlet midlet) {
        // Kept for openPlatformUrl, which needs the MIDlet to call platformRequest.
        this.midlet = midlet;
    }

    /**
     * Starts timing the current state on the delta-driven clock; advanceIfIdle measures from this
     * point.
     */
    private final void resetStateTimer() {
        this.stateStartTime = this.now;
    }

    /**
     * Same effect as resetStateTimer. The splash state uses it, and advanceFromSplash checks that
     * state's timeout.
     */
    private final void markStateStart() {
        this.stateStartTime = this.now;
    }

    /**
     * Sizes and centres the text panel and wraps the text into it. Width is at least 120 and
     * height is fixed at 115, so a 120-wide panel sits at x = (132 - 120) >> 1 = 6 and y = (176 -
     * 115) >> 1 = 30. With padY 26 and a font 8 high with spacing 2, (115 - 52) / 10 = 6 rows fit.
     * A null text skips wrapping and only resets the scroll.
     */
    private final void setPanelText(String text, int width, int padX, int padY) {
        panelWidth = width < 120 ? 120 : width;
        panelHeight = 115;
        panelX = (132 - panelWidth) >> 1;
        panelY = (176 - panelHeight) >> 1;
        marginY = padY;
        marginX = padX;
        this.text = text;
        scrollOffset = 0;
        if (text != null) {
            // The wrap width excludes both horizontal margins, hence marginX << 1; a 120-wide
            // panel with margin 4 wraps at 112 pixels.
            textLines = GameMIDlet.standardFont.wrap(this.text.toCharArray(), panelWidth - (marginX << 1));
            visibleRows = (panelHeight - (marginY << 1)) / (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
        }
    }

    /**
     * After 3000 ms on the menu clock in the logo state, moves on to the splash state 21.
     */
    private final void advanceIfIdle() {
        long elapsed = this.now - this.stateStartTime;
        if (elapsed > 3000L) {
            setState((byte) 21);
        }
    }

    /**
     * After 3000 ms on the splash screen, goes to the sound prompt (state 0) when loadLanguage
     * returns true, otherwise to the first-run language list (state 8).
     */
    private final void advanceFromSplash() {
        long elapsed = this.now - this.stateStartTime;
        if (elapsed > 3000L) {
            byte targetState = GameMIDlet.loadLanguage() ? (byte) 0 : (byte) 8;
            setState(targetState);
        }
    }

    /**
     * Runs the main-menu intro. Phase 14 holds for 2000 ms, phase 15 moves the bar from y 176 to
     * 161 over 2000 ms, and phase 16 sets GameMIDlet.initialized so later visits skip the intro
     * through setupMenuStart.
     */
    private final void updateSlide() {
        long elapsed = this.now - this.stateStartTime;
        switch (subState) {
            // Each timed phase restarts stateStartTime on leaving, so the next phase measures its
            // 2000 ms from its own start.
            case 14:
                if (elapsed > 2000L) {
                    stateStartTime = now;
                    subState = 15;
                }
                break;
            case 15:
                if (elapsed > 2000L) {
                    stateStartTime = now;
                    subState = 16;
                } else {
                    // The arrows keep their offsets from the bar, so the whole selector slides as
                    // one piece.
                    int progress = GameMIDlet.interpolate(176, 161, elapsed, 2000L);
                    itemY = progress;
                    selectorTopY = progress + topOffset;
                    selectorBottomY = progress + bottomOffset;
                }
                break;
            case 16:
                GameMIDlet.initialized = true;
                break;
        }
    }

    /**
     * Shows the menu already settled: bar at y 161 with the arrows placed for it. The top offset
     * here is one pixel more than setupMenuStart and layoutMenu use.
     */
    private final void enterSlideState() {
        subState = 16;
        itemY = 161;
        bottomOffset = (15 - GameMIDlet.tickSprite.getHeight(0)) >> 1;
        topOffset = ((15 - GameMIDlet.tickSprite.getHeight(3)) >> 1) + 1;
        selectorTopY = itemY + topOffset;
        selectorBottomY = itemY + bottomOffset;
    }

    /**
     * On the first show this starts the intro at phase 14, with bar and arrows at 161 until the
     * slide moves them. Once GameMIDlet.initialized is set, it calls enterSlideState to show the
     * menu at once.
     */
    private final void setupMenuStart() {
        if (!GameMIDlet.initialized) {
            subState = 14;
            itemY = 161;
            selectorBottomY = itemY;
            selectorTopY = itemY;
            bottomOffset = (15 - GameMIDlet.tickSprite.getHeight(0)) >> 1;
            topOffset = (15 - GameMIDlet.tickSprite.getHeight(3)) >> 1;
        } else {
            enterSlideState();
        }
    }

    /**
     * Puts the bar at y 161 and recomputes the three tick-frame positions from their heights. It
     * also restarts the state timer. drawMenuFrame calls it on every frame, so states drawn that
     * way always show this layout.
     */
    private final void layoutMenu() {
        itemY = 161;
        bottomOffset = (15 - GameMIDlet.tickSprite.getHeight(0)) >> 1;
        topOffset = (15 - GameMIDlet.tickSprite.getHeight(3)) >> 1;
        middleOffset = (15 - GameMIDlet.tickSprite.getHeight(1)) >> 1;
        selectorBottomY = itemY + bottomOffset;
        highlightY = itemY + middleOffset;
        selectorTopY = itemY + topOffset;
        stateStartTime = now;
    }

    /**
     * Clears the items and the selection before each new state and also drops any pending exit
     * request. Fresh Vectors are created, so no label from the previous screen survives.
     */
    private final void resetMenu() {
        actionPending = false;
        itemLabels = new Vector();
        itemValues = new Vector();
        selectedIndex = 0;
        itemCount = 0;
    }

    /**
     * Switches screens: clears pending keys and the old items, stores the new code, then builds
     * that state's items, text panel or network exchange. Cases 10, 17, 18 and 19 may call
     * setState again, so state can differ from newState afterwards. ready is set when the
     * outermost call ends.
     */
    public final void setState(byte newState) {
        GameMIDlet.gameCanvas.clearKeys();
        resetMenu();
        state = newState;
        switch (state) {
            case 1: // logo screen
                resetStateTimer();
                break;

            case 2: // main menu
                itemCount = 0;
                setupMenuStart();
                // Labels are added in display order and each index is taken from itemCount right
                // after its label, so the index fields stay in step with itemLabels.
                addLabel(GameMIDlet.texts[19]);
                saveItemIndex = itemCount++;

                // The sound item's label shows the current setting, and the menu music is started
                // or stopped to match it.
                if (SoundManager.getInstance().enabled) {
                    addLabel(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30]);
                    SoundManager.getInstance().play(GameMIDlet.menuMusic);
                    syncPending = true;
                } else {
                    SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                    addLabel(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31]);
                }
                toggleItemIndex = itemCount++;

                // Optional items depend on DeviceInfo flags. When a flag is off the item is
                // skipped and its index field keeps its earlier value.
                if (DeviceInfo.hasScoreServer) {
                    addLabel(GameMIDlet.texts[23]);
                    soundItemIndex = itemCount++;
                }
                if (DeviceInfo.hasWebLink) {
                    addLabel(GameMIDlet.texts[24]);
                    musicItemIndex = itemCount++;
                }
                addLabel(GameMIDlet.texts[25]);
                playItemIndex = itemCount++;
                addLabel(GameMIDlet.texts[28]);
                exitItemIndex = itemCount++;
                addLabel(GameMIDlet.texts[1]);
                helpItemIndex = itemCount++;
                break;

            case 3: // about screen
                // About text in the standard panel: 120 wide with margins 4 and 26.
                setPanelText("NBA BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n" + GameMIDlet.texts[33], 120, 4, 26);
                needsRedraw = true;
                break;

            case 4: // help menu
                addLabel(GameMIDlet.texts[26]);
                addLabel(GameMIDlet.texts[27]);
                itemCount = 2;
                break;

            case 6: // score table menu
                addLabel(GameMIDlet.texts[41]);
                addLabel(GameMIDlet.texts[42]);
                itemCount = 2;
                break;

            case 8: // language select
                addLabel("ENGLISH");
                addLabel("FRANÇAIS");
                addLabel("DEUTSCH");
                addLabel("ITALIANO");
                addLabel("ESPAÑOL");
                // drawMenuList draws the footer frame at selectorBottomY, so this places it
                // centred in the 15-pixel footer strip at y 161.
                selectorBottomY = ((15 - GameMIDlet.tickSprite.getHeight(0)) >> 1) + 161;
                itemCount = 5;
                break;

            case 9: // language select from the options
                addLabel("ENGLISH");
                addLabel("FRANÇAIS");
                addLabel("DEUTSCH");
                addLabel("ITALIANO");
                addLabel("ESPAÑOL");
                itemCount = 5;
                break;

            case 10: // open the web link
                // openPlatformUrl already returns to state 2 on its own errors; this catch sends
                // anything else it throws back to the main menu too.
                try {
                    openPlatformUrl();
                    break;
                } catch (Exception exception) {
                    exception.printStackTrace();
                    setState((byte) 2);
                    break;
                }

            case 11: // options
                if (SoundManager.getInstance().enabled) {
                    addLabel(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30]);
                } else {
                    addLabel(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31]);
                }
                addLabel(GameMIDlet.texts[37]);
                itemCount = 2;
                break;

            case 13: // help text
                setPanelText(GameMIDlet.texts[32], 120, 4, 26);
                needsRedraw = true;
                break;

            case 14: // animated help pages
                addLabel(GameMIDlet.texts[10]);
                addLabel(GameMIDlet.texts[9]);
                addLabel(GameMIDlet.texts[14]);
                addLabel(GameMIDlet.texts[4]);
                addLabel(GameMIDlet.texts[3]);
                addLabel(GameMIDlet.texts[12]);
                addLabel(GameMIDlet.texts[13]);
                addLabel(GameMIDlet.texts[2]);
                addLabel(GameMIDlet.texts[5]);
                addLabel(GameMIDlet.texts[8]);
                addLabel(GameMIDlet.texts[6]);
                addLabel(GameMIDlet.texts[7]);
                addLabel(GameMIDlet.texts[11]);
                // A null text keeps the panel geometry without wrapping; drawPanel shows the
                // selected item's picture and label instead of text.
                setPanelText((String) null, 120, 4, 26);
                needsRedraw = true;
                itemCount = 13;
                break;

            case 15: // continue or start a new game
                addLabel(GameMIDlet.texts[0]);
                addLabel(GameMIDlet.texts[20]);
                itemCount = 2;
                break;

            case 16:
                frameIndex = 0;
                imageX = (132 - GameMIDlet.stageImages[0].getWidth()) >> 1;
                imageY = (176 - GameMIDlet.stageImages[0].getHeight()) >> 1;
                // Uses wall time because update measures this state with System.currentTimeMillis,
                // not the menu clock.
                stateStartTime = System.currentTimeMillis();
                // Spreads the frames evenly over 20 seconds. For example, 4 frames give 5000 ms
                // each; frameIndex is held at the last frame, which 20000 itself or an uneven split
                // would pass.
                frameDuration = 20000 / GameMIDlet.stageImages.length;
                String creditsText = "NBA BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n" + GameMIDlet.texts[33];
                int frameWidth = GameMIDlet.stageImages[0].getWidth();
                GameMIDlet.stageImages[0].getHeight();
                // The text panel takes the first image's width, and setPanelText raises anything
                // under 120 to 120.
                setPanelText(creditsText, frameWidth, 10, 10);
                break;

            case 17: // score submission
                // Passed on as the modes array. Its length of 2 makes fetchWithRetry and the error
                // dialogs take their default branch, mode 3.
                byte[] onOffFilter = new byte[2];
                onOffFilter[0] = 0;
                onOffFilter[1] = 2;
                fetchWithRetry(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, 0xFF0F325A, onOffFilter, GameMIDlet.tickSprite);
                // The fetch helpers return to state 2 through a nested setState on cancel or
                // failure. Checking state afterwards is how this case learns of that and stops.
                if (state != 2) {
                    fetchPlainRequest(GameMIDlet.playerName,
                            GameMIDlet.standardFont, 0xFF0F325A, onOffFilter, GameMIDlet.tickSprite);
                }
                if (state != 2) {
                    layoutMenu();
                    setState((byte) 18);
                } else {
                    setState((byte) 2);
                }
                break;

            case 18:
                byte[] onFilter = new byte[2];
                onFilter[0] = 0;
                onFilter[1] = 2;
                // Header for the first table; state 19 uses texts[42] instead.
                headerText = GameMIDlet.texts[41];
                selectorBottomY = ((15 - GameMIDlet.tickSprite.getHeight(0)) >> 1) + 161;
                fetchWithRetry(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, 0xFF0F325A, onFilter, GameMIDlet.tickSprite);
                if (state != 2) {
                    GameMIDlet.loadMenuFonts();
                    // Tells the server which table to send, because writeAck writes this byte
                    // first.
                    pendingAction = 1;
                    fetchBinaryRequest(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                            GameMIDlet.standardFont, 0xFF0F325A, onFilter, GameMIDlet.tickSprite);
                    // initRowLayout reads entries.length, so it runs only when rows came back; an
                    // empty reply returns to the main menu.
                    if (entries != null) {
                        maxScroll = pageStep * (entries.length + extraEntryCount - visibleEntries);
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        initRowLayout();
                    } else {
                        setState((byte) 2);
                    }
                }
                break;

            case 19:
                byte[] offFilter = new byte[2];
                offFilter[0] = 0;
                offFilter[1] = 2;
                headerText = GameMIDlet.texts[42];
                selectorBottomY = ((15 - GameMIDlet.tickSprite.getHeight(0)) >> 1) + 161;
                fetchWithRetry(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                        GameMIDlet.standardFont, 0xFF0F325A, offFilter, GameMIDlet.tickSprite);
                GameMIDlet.loadMenuFonts();
                if (state != 2) {
                    pendingAction = 2;
                    fetchBinaryRequest(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                            GameMIDlet.standardFont, 0xFF0F325A, offFilter, GameMIDlet.tickSprite);
                    if (entries != null) {
                        maxScroll = pageStep * (entries.length + extraEntryCount - visibleEntries);
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        initRowLayout();
                    } else {
                        setState((byte) 2);
                    }
                }
                break;

            case 20: // confirm starting a new game
                // Confirmation text; any select here drops the save and starts over, and back
                // returns to the settled menu.
                setPanelText(GameMIDlet.texts[21], 120, 4, 26);
                needsRedraw = true;
                break;

            case 21: // splash screen
                markStateStart();
                break;
        }
        ready = true;
    }

    /**
     * Adds an item whose value equals its label and returns its index. The callers here take their
     * indexes from itemCount instead.
     */
    private final int addLabel(String label) {
        return addLabelValue(label, label);
    }

    /**
     * Appends to both Vectors together so an index is valid in each, and returns the position of
     * the new pair.
     */
    private final int addLabelValue(String label, String value) {
        itemLabels.addElement(label);
        itemValues.addElement(value);
        return itemLabels.size() - 1;
    }

    // Scrolling helpers
    public final void moveSelectionUp() {
        switch (state) {
            default:
                break;

            // Only the language list wraps here. Ranges of other list states are handled by
            // wrapSelectionUp and wrapSelectionDown.
            case 8:
                selectedIndex--;
                if (selectedIndex < 0) {
                    // Moving up from item 0 wraps to the last item. With no items the index stays
                    // at 0.
                    selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
                }
                break;

            case 14:
                break;

            case 18:
            case 19:
                // scrollPixels is capped at 0, so the first row never sits below the header at y
                // 25.
                scrollPixels += 10;
                if (scrollPixels > 0) {
                    scrollPixels = 0;
                }
                break;

            // Text scrolls one wrapped row at a time and stops at row 0.
            case 3:
            case 13:
                scrollOffset--;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
        }
    }

    /**
     * Down key per state: state 8 wraps the selection, 18 and 19 scroll the score list, and 3 and
     * 13 scroll text. Other states ignore it here.
     */
    public final void moveSelectionDown() {
        switch (state) {
            default:
                break;

            case 3:
            case 13:
                scrollOffset++;
                // Allows one row past the end of the text. For example, 10 lines with 6 visible
                // rows stop at offset 5. A text shorter than the panel stays at offset 0.
                if (scrollOffset + visibleRows > textLines.length + 1) {
                    scrollOffset = (textLines.length + 1) - visibleRows;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                break;

            case 8:
                if (itemCount > 0) {
                    selectedIndex = (selectedIndex + 1) % itemCount;
                }
                break;

            case 14:
                break;

            case 18:
            case 19:
                scrollPixels -= 10;
                // Stops once the last row reaches the top of the window. For example, 8 entries of
                // 30-pixel rows allow scrolling down to -210.
                if (scrollPixels < -(entryCount - 1) * rowHeight) {
                    scrollPixels = -((entryCount - 1) * rowHeight);
                }
                break;
        }
    }

    /**
     * State-independent form of the wrap-around used by state 8; with no items the index becomes
     * 0.
     */
    public final void wrapSelectionUp() {
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = itemCount > 0 ? itemCount - 1 : 0;
        }
    }

    /**
     * Steps forward and wraps past the last item: itemCount 5 at index 4 gives (4 + 1) % 5 = 0.
     * With no items it does nothing, which avoids a modulo by zero.
     */
    public final void wrapSelectionDown() {
        if (itemCount > 0) {
            selectedIndex = (selectedIndex + 1) % itemCount;
        }
    }

    // Select handler
    public final void activateItem() {
        switch (state) {
            default:
                break;

            // Accepting sound at the prompt turns it on, starts the menu music and marks it for
            // the restart timer before the menu is built.
            case 0: // switch the sound on and open the menu
                SoundManager.getInstance().enabled = true;
                SoundManager.getInstance().play(GameMIDlet.menuMusic);
                syncPending = true;
                setState((byte) 2);
                break;

            case 2: // main menu select
                // During the intro, a select only skips to the settled menu; the item under the
                // bar is not acted on.
                if (subState != 16) {
                    enterSlideState();
                    subState = 16;
                    break;
                }
                if (selectedIndex == saveItemIndex) {
                    if (subState == 16) {
                        // Loads saved progress to decide. With a save the player chooses continue
                        // or new (state 15). Without one, a fresh run is set up with 3 lives,
                        // progress 0, score 0 and difficulty 1, and nextState 0 is requested.
                        GameMIDlet.loadProgress();
                        if (GameMIDlet.hasSave) {
                            setState((byte) 15);
                            layoutMenu();
                            break;
                        } else {
                            GameMIDlet.lives = 3;
                            GameMIDlet.progress = 0;
                            GameMIDlet.score = 0L;
                            GameMIDlet.difficulty = 1;
                            actionPending = true;
                            nextState = 0;
                            break;
                        }
                    }
                } else {
                    if (selectedIndex == optionsItemIndex) {
                        state = 11;
                        setState((byte) 11);
                        layoutMenu();
                        break;
                    }
                    if (selectedIndex == soundItemIndex) {
                        setState((byte) 6);
                        layoutMenu();
                        break;
                    }
                    if (selectedIndex == musicItemIndex) {
                        byte[] onlyOn = new byte[2];
                        onlyOn[0] = 0;
                        onlyOn[1] = 2;
                        // Keys 4 and 5 are released before the blocking dialog takes input.
                        GameMIDlet.getGameCanvas().releaseKey((byte) 4);
                        GameMIDlet.getGameCanvas().releaseKey((byte) 5);
                        // Dialog result 1 opens the web link through state 10; any other result
                        // rebuilds the main menu.
                        switch (DialogBox.runDialog(GameMIDlet.texts[43],
                                GameMIDlet.standardFont, 0xFF0F325A, 1, (byte) 3,
                                GameMIDlet.tickSprite, onlyOn, null, GameMIDlet.getGameCanvas())) {
                            case 1:
                                setState((byte) 10);
                                break;

                            default:
                                setState((byte) 2);
                                break;
                        }
                        break;
                    } else {
                        if (selectedIndex == playItemIndex) {
                            state = 4;
                            setState((byte) 4);
                            layoutMenu();
                            break;
                        }
                        if (selectedIndex == exitItemIndex) {
                            setState((byte) 3);
                            break;
                        } else if (selectedIndex == toggleItemIndex) {
                            // Flips the sound flag, rewrites only this item's label and starts or
                            // stops the music without rebuilding the menu, so the selection stays
                            // put.
                            SoundManager.getInstance().enabled = !SoundManager.getInstance().enabled;
                            if (SoundManager.getInstance().enabled) {
                                itemLabels.setElementAt(
                                        GameMIDlet.texts[29] + " " + GameMIDlet.texts[30], toggleItemIndex);
                                SoundManager.getInstance().play(GameMIDlet.menuMusic);
                                syncPending = true;
                                break;
                            } else {
                                SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                                itemLabels.setElementAt(
                                        GameMIDlet.texts[29] + " " + GameMIDlet.texts[31], toggleItemIndex);
                                break;
                            }
                        } else if (selectedIndex == languageItemIndex) {
                            setState((byte) 9);
                            layoutMenu();
                            break;
                        } else {
                            // Remaining item: a confirmation dialog where result 1 requests
                            // nextState 1 and returns at once, and any other result rebuilds the
                            // menu.
                            byte[] onlyOn2 = new byte[2];
                            onlyOn2[0] = 0;
                            onlyOn2[1] = 2;
                            switch (DialogBox.runDialog(GameMIDlet.texts[45],
                                    GameMIDlet.standardFont, 0xFF0F325A, 1, (byte) 3,
                                    GameMIDlet.tickSprite, onlyOn2, null, GameMIDlet.getGameCanvas())) {
                                case 1:
                                    actionPending = true;
                                    nextState = 1;
                                    return;
                                default:
                                    setState((byte) 2);
                                    break;
                            }
                        }
                    }
                }
                return;

            case 4: // help menu
                switch (selectedIndex) {
                    case 0:
                        setState((byte) 13);
                        break;
                    case 1:
                        setState((byte) 14);
                        break;
                    default:
                        break;
                }
                break;

            case 6: // score table menu
                switch (selectedIndex) {
                    case 0:
                        setState((byte) 18);
                        break;
                    case 1:
                        setState((byte) 19);
                        break;
                    default:
                        break;
                }
                break;

            case 8: // language selection
                // Both text files are chosen with the same index, so langFileNames and
                // highscoreFileNames must list languages in item order. The choice is saved before
                // moving on to the sound prompt.
                GameMIDlet.languageIndex = (byte) selectedIndex;
                GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selectedIndex]);
                GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selectedIndex]);
                GameMIDlet.saveLanguageIndex();
                setState((byte) 0);
                break;

            case 9: // language selection from the options
                GameMIDlet.languageIndex = (byte) selectedIndex;
                GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selectedIndex]);
                GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selectedIndex]);
                GameMIDlet.saveLanguageIndex();
                setState((byte) 11);
                // Reset after setState so the options menu opens on its first item.
                selectedIndex = 0;
                break;

            case 11: // options
                switch (selectedIndex) {
                    case 0:
                        // Same toggle as on the main menu, but the sound item is always index 0
                        // here.
                        SoundManager.getInstance().enabled = !SoundManager.getInstance().enabled;
                        if (SoundManager.getInstance().enabled) {
                            itemLabels.setElementAt(
                                    GameMIDlet.texts[29] + " " + GameMIDlet.texts[30], 0);
                            SoundManager.getInstance().play(GameMIDlet.menuMusic);
                            syncPending = true;
                        } else {
                            SoundManager.getInstance().stop(GameMIDlet.menuMusic);
                            itemLabels.setElementAt(
                                    GameMIDlet.texts[29] + " " + GameMIDlet.texts[31], 0);
                        }
                        break;
                    case 1:
                        setState((byte) 9);
                        layoutMenu();
                        break;
                }
                break;

            case 12:
                actionPending = true;
                nextState = 1;
                break;

            case 15: // continue or start a new game
                switch (selectedIndex) {
                    case 0:
                        actionPending = true;
                        nextState = 0;
                        break;
                    case 1:
                        setState((byte) 20);
                        break;
                    default:
                        break;
                }
                break;

            case 16:
                // Skipping the slideshow does the same as its timeout in update: progress 0,
                // difficulty up by one, progress saved and nextState 0.
                actionPending = true;
                nextState = 0;
                GameMIDlet.setProgress(0);
                GameMIDlet.difficulty++;
                GameMIDlet.saveProgress();
                break;

            case 20: // drop the saved game and start a new one
                // Removes the stored save record and resets progress in memory before asking to
                // start a game.
                GameMIDlet.clearRecord("savedhyperblocks");
                GameMIDlet.resetProgress();
                actionPending = true;
                nextState = 0;
                break;
        }
    }

    /**
     * Back key per state. Most cases rebuild the parent screen and then point the selection at the
     * item that led here. setState clears selectedIndex, so that assignment must come after it.
     */
    public final void goBack() {
        switch (state) {
            case 0:
                // Declining sound at the prompt still opens the main menu, with the music off.
                SoundManager.getInstance().enabled = false;
                setState((byte) 2);
                selectedIndex = saveItemIndex;
                break;
            case 3:
                setState((byte) 2);
                selectedIndex = exitItemIndex;
                break;
            case 4:
                state = 2;
                setState((byte) 2);
                // enterSlideState after setState skips the intro, which setState(2) would start
                // again while GameMIDlet.initialized is still false.
                enterSlideState();
                subState = 16;
                selectedIndex = playItemIndex;
                break;
            case 5:
                setState((byte) 11);
                break;
            case 6:
                setState((byte) 2);
                break;
            case 9:
                setState((byte) 11);
                break;
            case 11:
                state = 2;
                setState((byte) 2);
                enterSlideState();
                subState = 16;
                selectedIndex = optionsItemIndex;
                break;
            case 12:
                state = 2;
                setState((byte) 2);
                enterSlideState();
                subState = 16;
                selectedIndex = helpItemIndex;
                break;
            case 13:
                setState((byte) 4);
                selectedIndex = 0;
                break;
            case 14:
                setState((byte) 4);
                selectedIndex = 1;
                break;
            case 15:
                state = 2;
                setState((byte) 2);
                enterSlideState();
                subState = 16;
                selectedIndex = saveItemIndex;
                break;
            case 18:
            case 19:
                setState((byte) 2);
                break;
            // Returns to the main menu in its settled form, without replaying the intro.
            case 20:
                setState((byte) 2);
                enterSlideState();
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Drawing helpers
    // -------------------------------------------------------------------------

    private final void drawFooter(Graphics g) {
        // The full-screen clip comes first because earlier drawing may have left a smaller one;
        // frame 0 goes at x 3 on selectorBottomY.
        g.setClip(0, 0, 132, 176);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 0, 3, selectorBottomY, 132, 176, 20);
    }

    /**
     * Frames 6 and 5 sit side by side and meet at the screen centre x 66. Each is centred
     * vertically in the 15-pixel bar at itemY.
     */
    private final void drawBottomBar(Graphics g) {
        int x = 66 - GameMIDlet.tickSprite.getWidth(5);
        int y = itemY + ((15 - GameMIDlet.tickSprite.getHeight(5)) >> 1);
        GameCanvas.resetClip(g);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 6, x, y, 132, 176, 20);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 5, 66, y, 132, 176, 20);
    }

    private final void drawHelpIcon(Graphics g) {
        // Right-aligns frame 1 three pixels from the right edge, on highlightY.
        int x = 129 - GameMIDlet.tickSprite.getWidth(1);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 1, x, highlightY, 132, 176, 20);
    }

    /**
     * Full-screen language list: black background, a heading band at y 14 showing the selected
     * language's heading, the items centred vertically, and a footer strip at y 161.
     */
    private final void drawMenuList(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        int fontH = GameMIDlet.standardFont.height;
        g.setColor(0xFFFFFFFF);
        g.fillRect(0, 14, 132, fontH + 4);

        g.setColor(0xFF0F325A);
        g.fillRect(0, 15, 132, fontH + 2);
        GameMIDlet.standardFont.drawText(g, languageLabels[selectedIndex], 0, 14, 132, fontH + 2, 3);

        // Items are fontH tall with 6-pixel gaps. For example, 5 items with an 8-pixel font give
        // 40 + 24 = 64, so the first starts at (176 - 64) >> 1 = 56. The shift binds after the
        // subtraction.
        int totalH = itemCount * fontH + (itemCount - 1) * 6;
        int y = 176 - totalH >> 1;

        for (int i = 0; i < itemCount; i++) {
            g.setClip(0, 0, 132, 176);
            String s = (itemLabels.elementAt(i)).toString();
            char[] chars = s.toCharArray();
            // The selected item gets a two-layer band: a dark rectangle 2 pixels beyond the text
            // on each side, then a white one 1 pixel inside it.
            if (i == selectedIndex) {
                g.setColor(0xFF0F325A);
                g.fillRect(0, y - 2, 132, fontH + 4);

                g.setColor(0xFFFFFFFF);
                g.fillRect(0, y - 1, 132, fontH + 2);
            }
            GameMIDlet.standardFont.drawText(g, (itemLabels.elementAt(i)).toString(), 0, y - 2, 132, fontH + 2, 3);
            y += fontH + 6;
        }

        g.setColor(0xFFFFFFFF);
        // Footer strip: a one-pixel white edge around a black fill, then the arrow frame on top.
        g.fillRect(0, 161, 132, 15);
        g.setColor(0xFF000000);
        g.fillRect(0, 162, 132, 13);
        drawFooter(g);
    }

    /**
     * Places arrow frames 3 and 4 three pixels outside the centred width of the selected label.
     * For example, a 60-pixel label starts at x 36, so the right arrow goes at 36 + 60 + 3 = 99.
     */
    private final void drawSelectedLabel(Graphics g) {
        g.setClip(0, 0, 132, 176);
        String s = (itemLabels.elementAt(selectedIndex)).toString();
        char[] chars = s.toCharArray();
        int fullW = GameMIDlet.standardFont.stringWidth(chars);
        int xCenter = 132 - fullW >> 1;
        GameMIDlet.tickSprite.drawFrame(g, (byte) 3, xCenter - 3 - GameMIDlet.tickSprite.getWidth(3), selectorTopY, 132, 176, 20);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 4, xCenter + fullW + 3, selectorTopY, 132, 176, 20);
    }

    /**
     * Fills the 15-pixel bar at itemY and centres the selected label inside it. Only this one item
     * is shown; the arrows mark that more can be chosen.
     */
    private final void drawHighlight(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0x00002D83);
        g.fillRect(0, itemY, 132, 15);
        g.setColor(0x00002D83);
        g.fillRect(0, itemY + 1, 132, 13);
        GameMIDlet.standardFont.drawText(g, itemLabels.elementAt(selectedIndex).toString(), 0, itemY, 132, 15, 3);
    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // 0x14 is TOP | LEFT in the MIDP Graphics anchor constants, so the image covers the screen
        // from its corner.
        g.drawImage(GameMIDlet.splashImage, 0, 0, 0x14);
    }

    private static void drawTitleScreen(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 132, 176);
        g.setClip(0, 0, 132, 176);
        // Sound prompt: the question is centred on the screen, texts[30] sits at bottom left and
        // texts[31] is right-aligned 3 pixels from the edge. These are the same texts that label
        // sound as on and off in the menus.
        GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[18], 0, 0, 132, 176, 3);
        g.setClip(0, 0, 132, 176);
        GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[30], 3, 161, 20);
        int rightX = 132 - (GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[31].toCharArray()) + 3);
        g.setClip(0, 0, 132, 176);
        GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[31], rightX, 161, 20);
    }

    private final void drawMenuFrame(Graphics g) {
        // layoutMenu runs on every frame here, so these states always show the bar settled at 161,
        // and their timer restarts with each frame.
        layoutMenu();
        drawHighlight(g);
        drawSelectedLabel(g);
        drawFooter(g);
        drawHelpIcon(g);
    }

    /**
     * Black screen with the logo at the position fixed in logoX and logoY.
     */
    private static void drawLogoScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameMIDlet.publisherLogo, logoX, logoY, 0x14);
        g.setColor(0xFF000000);
    }

    /**
     * License image and partner logo at positions GameMIDlet supplies, on black.
     */
    private static void drawSplashScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameMIDlet.licenseImage, GameMIDlet.licenseX, GameMIDlet.licenseY, 0x14);
        g.drawImage(GameMIDlet.partnerLogo, GameMIDlet.partnerLogoX, GameMIDlet.partnerLogoY, 0x14);
    }

    private final void drawSlide(Graphics g) {
        try {
            GameCanvas.resetClip(g);
            // Phase 14 shows only the background, while phases 15 and 16 add the bar, arrows and
            // footer. Exceptions from drawing are caught and ignored, leaving that frame partly
            // drawn.
            switch (subState) {
                case 14:
                    drawBackground(g);
                    break;
                case 15:
                    drawBackground(g);
                    drawHighlight(g);
                    drawSelectedLabel(g);
                    drawFooter(g);
                    break;
                case 16:
                    drawBackground(g);
                    drawHighlight(g);
                    drawSelectedLabel(g);
                    drawFooter(g);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picture help pages. The selected item's picture is drawn at the panel centre, its label 5
     * pixels below the picture, and left and right arrows near the panel bottom.
     */
    private final void drawPanel(Graphics g) {
        GameCanvas.resetClip(g);
        // Centre of the panel less one pixel: with x 6 and width 120 this gives 6 + 59 = 65.
        int panelInnerX = panelX + ((panelWidth - 2) >> 1);
        int panelInnerY = panelY + ((panelHeight - 3) >> 1);

        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 132, 176);
            needsRedraw = false;
        }

        // marginY - 6 is the inset of the lighter inner band; with the usual margin of 26 it is 20
        // pixels.
        drawFrame(g, panelX, panelY, panelWidth, panelHeight, marginY - 6);
        GameMIDlet.itemSprite.drawItem(g, selectedIndex, System.currentTimeMillis(), panelInnerX, panelInnerY, (byte) 0, true);
        GameCanvas.resetClip(g);

        GameMIDlet.standardFont
                .drawTextAt(g,
                        (itemLabels.elementAt(selectedIndex)).toString(),
                        panelX + (panelWidth >> 1),
                        panelInnerY + GameMIDlet.itemSprite.itemHeight(selectedIndex) + 5,
                        3);

        int leftX = panelX + 45 - (GameMIDlet.tickSprite.getWidth(3) >> 1);
        // Mirrors leftX about the screen, so both arrows sit 45 pixels in from the panel edges.
        // 176 - panelY - 12 is 12 pixels above the bottom of a vertically centred panel.
        int rightX = 132 - panelX - 45 - (GameMIDlet.tickSprite.getWidth(4) >> 1);
        int y = 176 - panelY - 12 - (GameMIDlet.tickSprite.getHeight(3) >> 1);

        GameMIDlet.tickSprite.drawFrame(g, (byte) 3, leftX, y, GameMIDlet.tickSprite.getWidth(3), GameMIDlet.tickSprite.getHeight(3), 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 4, rightX, y, GameMIDlet.tickSprite.getWidth(4), GameMIDlet.tickSprite.getHeight(4), 0x14);
    }

    /**
     * Scrolling text panel for the about and help-text screens. It draws the wrapped text, up and
     * down arrows centred at the top and bottom, and frame 1 at the lower right.
     */
    private final void drawOptions(Graphics g) {
        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 132, 176);
            needsRedraw = false;
        }

        drawFrame(g, panelX, panelY, panelWidth, panelHeight, marginY - 6);
        drawText(g, panelX + marginX, panelY + marginY, panelWidth - (marginX << 1), 0);

        int rightX = panelX + panelWidth - GameMIDlet.tickSprite.getWidth(1) - 4;
        int y = 176 - panelY - 12 - (GameMIDlet.tickSprite.getHeight(1) >> 1);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 1, rightX, y, 132, 176, 0x14);

        int centerX = panelX + (panelWidth >> 1) - (GameMIDlet.tickSprite.getWidth(5) >> 1);
        int topY = panelY + 12 - (GameMIDlet.tickSprite.getHeight(6) >> 1);
        int bottomY = 176 - panelY - 12 - (GameMIDlet.tickSprite.getHeight(5) >> 1);

        GameCanvas.resetClip(g);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 6, centerX, topY, 132, 176, 0x14);
        GameMIDlet.tickSprite.drawFrame(g, (byte) 5, centerX, bottomY, 132, 176, 0x14);
    }

    /**
     * Confirmation panel: the text, frame 0 at the bottom left and frame 1 at the bottom right,
     * each 4 pixels inside the panel.
     */
    private final void drawPlayPanel(Graphics g) {
        if (needsRedraw) {
            GameCanvas.drawCheckerboard(g, 0, 0, 132, 176);
            needsRedraw = false;
        }

        drawFrame(g, panelX, panelY, panelWidth, panelHeight, marginY - 6);
        drawText(g, panelX + marginX, panelY + marginY, panelWidth - (marginX << 1), 0);

        GameMIDlet.tickSprite
                .drawFrame(g,
                        (byte) 0,
                        panelX + 4,
                        panelY + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(0)),
                        132,
                        176, 0x14);

        GameMIDlet.tickSprite
                .drawFrame(g,
                        (byte) 1,
                        panelX + panelWidth - (4 + GameMIDlet.tickSprite.getWidth(1)),
                        panelY + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(1)),
                        132,
                        176, 0x14);
    }

    private final void drawText(Graphics g, int x, int y, int width, int padding) {
        // Draws visibleRows + padding rows starting at scrollOffset. 0x11 is TOP | HCENTER, so
        // each row is centred in the given width.
        GameMIDlet.standardFont.drawWrapped(g, text.toCharArray(), textLines, x, y, width, 0x11, scrollOffset, visibleRows + padding);
        GameCanvas.resetClip(g);
    }

    /**
     * Slideshow frame: black screen, the current stage image, the scrolling text raised 10 pixels,
     * and a caption 120 pixels below the image top.
     */
    private final void drawCountdown(Graphics g) {
        GameCanvas.resetClip(g);
        GameCanvas.fillRectColor(g, 0, 0, 132, 176, 0xFF000000);
        g.drawImage(GameMIDlet.stageImages[frameIndex], imageX, imageY, 0x14);

        drawText(g, panelX + marginX, panelY + marginY - 10, panelWidth - (marginX << 1), 0);

        // Time in 100 ms ticks modulo 4, so the caption shows for 100 ms out of every 400.
        int phase = (int) (System.currentTimeMillis() / 100L) % 4;
        switch (phase) {
            case 0: // blinking caption below the image
                GameMIDlet.standardFont.drawText(g, GameMIDlet.texts[36], 0, imageY + 120, 132, 176 - (imageY + 120), 3);
                break;
        }
    }

    /**
     * Draws the current state. States without a case here, such as 10 and 12, draw nothing.
     */
    public final void render(Graphics g) {
        if (!ready) {
            return;
        }

        switch (state) {
            case 0: // sound prompt
                drawTitleScreen(g);
                break;

            case 1: // logo screen
                drawLogoScreen(g);
                break;

            case 2: // main menu
            case 17:
                drawSlide(g);
                break;

            case 20: // confirm starting a new game
                drawPlayPanel(g);
                break;

            case 4: // help menu
                drawBackground(g);
                drawMenuFrame(g);
                break;

            case 15:
            case 11: // options
            case 9:
            case 6:
                drawMenuFrame(g);
                break;

            case 8: // language select
                drawMenuList(g);
                break;

            case 5:
                break;

            case 16:
                drawCountdown(g);
                break;

            case 3: // about
            case 13: // help text
                drawOptions(g);
                break;

            case 18:
            case 19: // score tables
                drawScoreList(g);
                break;

            case 14: // animated help pages
                drawPanel(g);
                break;

            case 21: // splash screen
                drawSplashScreen(g);
                break;
        }
    }

    // Restarts the music a while after it stopped playing
    private final void updateSyncStatus() {
        // Acts only while sound is on and nothing is playing. The first idle check after a start
        // records the time and clears syncPending. The music restarts once 3000 ms of menu clock
        // pass, which sets syncPending again for the next cycle.
        if (SoundManager.getInstance().enabled && !SoundManager.getInstance().isPlaying()) {
            if (syncPending) {
                lastSyncTime = now;
                syncPending = false;
            } else if (now - lastSyncTime > 3000L) {
                SoundManager.getInstance().play(GameMIDlet.menuMusic);
                syncPending = true;
            }
        }
    }

    /**
     * The clock advances in every state, so timers keep counting through states that ignore it.
     */
    public final void update(long delta) {
        now += delta;

        switch (state) {
            default:
                updateSyncStatus();
                break;
            // The sound prompt and the language list never restart the music.
            case 0:
            case 8:
                break;

            case 1: // logo screen
                advanceIfIdle();
                break;

            case 16:
                // Wall-clock age of the slideshow. Past 20000 ms it does the same as a select
                // press.
                long elapsed = System.currentTimeMillis() - stateStartTime;
                if (elapsed > 20000L) {
                    actionPending = true;
                    nextState = 0;
                    GameMIDlet.setProgress(0);
                    GameMIDlet.difficulty++;
                    GameMIDlet.saveProgress();
                } else {
                    // The text scrolls from row 0 to its last full page over the 20 s.
                    scrollOffset = GameMIDlet.interpolate(0, (textLines.length + 1) - visibleRows, elapsed, 20000L);
                    // For example, 4 images (5000 ms each) at 12500 ms give 12500 / 5000 = 2. min
                    // keeps the index within stageImages.
                    frameIndex = (byte) Math.min(elapsed / frameDuration, GameMIDlet.stageImages.length - 1);
                }
                break;

            case 17:
            case 3:
            case 15:
                updateSyncStatus();
                break;

            case 2: // main menu
                updateSyncStatus();
                updateSlide();
                break;

            case 4:
            case 11:
                updateSyncStatus();
                break;

            case 21: // splash screen
                advanceFromSplash();
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Panel frame
    // -------------------------------------------------------------------------

    private static void drawFrame(
            Graphics g,
            int x,
            int y,
            int w,
            int h,
            int tickSpacing) {
        // Nested rectangles, each one pixel inside the last: black, white, black, then the dark
        // fill, giving a 3-pixel border. tickSpacing insets the lighter band from top and bottom.
        // With h 115 and spacing 20 the band starts at y + 23 and is 115 - 6 - 40 = 69 tall.
        g.setColor(0xFF000000);
        g.fillRect(x, y, w, h);

        g.setColor(0xFFFFFFFF);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);

        g.setColor(0xFF000000);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);

        g.setColor(0xFF0F325A);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);

        g.setColor(0xFF1B5EAC);
        g.fillRect(
                x + 3,
                y + 3 + tickSpacing,
                w - 6,
                h - 6 - (tickSpacing << 1));

        g.setColor(0xFFFFFFFF);
        g.drawLine(x + 3, y + 3 + tickSpacing, x + 3 + (w - 6), y + 3 + tickSpacing);
        // This line falls on the first row just below the lighter band, matching the top line
        // drawn on the band's first row.
        g.drawLine(
                x + 3,
                y + 3 + tickSpacing + (h - 6) - (tickSpacing << 1),
                x + 3 + (w - 6),
                y + 3 + tickSpacing + (h - 6) - (tickSpacing << 1));
    }

    // -------------------------------------------------------------------------
    // Web link and scoreboard network requests
    // -------------------------------------------------------------------------

    private void openPlatformUrl() throws Exception {
        try {
            // distributionId starts with a 3-digit decimal id followed by hex key bytes. Both are
            // packed with fixed trailing values, enciphered, hex-encoded and sent to the platform
            // as the dat parameter. Any failure returns to the main menu; success requests
            // nextState 1.
            int id = Integer.parseInt(GameMIDlet.distributionId.substring(0, 3));
            byte[] keyBytes = hexToBytes(GameMIDlet.distributionId.substring(3));

            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(payload);
            // writeShort stores the low 16 bits big-endian, and any three decimal digits fit.
            out.writeShort(id);
            out.write(keyBytes);
            // write keeps only the low 8 bits, so -114 is written as the byte 0x8E.
            out.write(-114);
            out.write(1);
            out.writeInt(1001);

            // encryptBlocks pads to a multiple of 8. For example, with 8 key bytes the payload is
            // 2 + 8 + 1 + 1 + 4 = 16 bytes, exactly two blocks.
            byte[] encrypted = encryptBlocks(payload.toByteArray());
            // Upper-case hex with no separators, two characters per byte.
            String encoded = toHex(encrypted, false);

            ((MIDlet) midlet).platformRequest(DeviceInfo.getUrl(1) + "?dat=" + encoded);
        } catch (Exception exception) {
            setState((byte) 2);
            return;
        }
        actionPending = true;
        nextState = 1;
    }

    /**
     * Two hex digits per byte: "0AFF" gives 0x0A, then (byte) 0xFF = -1. An odd trailing digit is
     * dropped by the integer division. A non-hex pair throws NumberFormatException, which
     * openPlatformUrl catches.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    private static byte[] encryptBlocks(byte[] data) {
        // Rounds the block count up: 16 bytes give 2 blocks and 17 give 3. New arrays are
        // zero-filled, so a short last block is padded with zero bytes.
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            blocks++;
        }

        byte[] padded = new byte[blocks * 8];
        byte[] out = new byte[padded.length];

        System.arraycopy(data, 0, padded, 0, data.length);

        for (int i = 0; i < blocks; i++) {
            // Each block is enciphered on its own, with no chaining, so equal 8-byte inputs give
            // equal outputs.
            byte[] block = xteaBlock(padded, i * 8, false);
            System.arraycopy(block, 0, out, i * 8, 8);
        }
        return out;
    }

    /**
     * Enciphers or deciphers one 8-byte block at offset and returns a new 8-byte array, leaving
     * data unchanged.
     */
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        // Reads two 32-bit words little-endian. The top byte needs no mask because shifting it
        // left by 24 pushes its sign extension out of the int.
        int v0 = (data[offset++] & 0xFF)
                | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | (data[offset++] << 24);

        int v1 = (data[offset++] & 0xFF)
                | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | (data[offset] << 24);

        int sum;
        int rounds = 32;

        // Encryption runs 32 rounds that alternately mix v1 into v0 and v0 into v1, each keyed by
        // a key word picked from the running sum. Decryption starts from the sum the encrypt loop
        // ends with (32 × -0x61C88647 mod 2^32 = 0xC6EF3720) and applies the inverse steps in
        // reverse order.
        if (!decrypt) {
            sum = 0;
            while (rounds-- > 0) {
                v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + xteaKey[sum & 3]);
                sum -= 0x61C88647;
                v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + xteaKey[(sum >> 11) & 3]);
            }
        } else {
            sum = 0xC6EF3720;
            while (rounds-- > 0) {
                v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + xteaKey[(sum >> 11) & 3]);
                sum += 0x61C88647;
                v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + xteaKey[sum & 3]);
            }
        }

        byte[] result = new byte[8];
        // Writes the words back little-endian, the same order they were read in.
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >>> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >>> 24);
        return result;
    }

    private static String toHex(byte[] data, boolean separateBytes) {
        // Each byte becomes two digits, with a leading zero for values under 16, so 0x0A gives
        // "0A". With separateBytes a space follows every byte, including the last.
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            int value = data[i] & 0xFF;
            if (value < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(value));
            if (separateBytes) {
                sb.append(' ');
            }
        }
        return sb.toString().toUpperCase();
    }

    private final void initRowLayout() {
        // A row is sized to the taller of two title lines or one title line plus two info lines,
        // plus padding. With a title font 10 high, info 8 and spacing 6: rowPad is 2, nameH 32 and
        // rowH 38, so rowHeight is 38 and 126 / 38 = 3 rows fit.
        rowPad = (GameMIDlet.titleFont.spacing - 4);
        int nameH = (GameMIDlet.titleFont.height << 1) + rowPad + 10;
        int rowH = GameMIDlet.titleFont.height + GameMIDlet.infoFont.height + rowPad + 10 + GameMIDlet.infoFont.height;
        // Room for five digits of rank; the extra 7 pixels make space for the vertical rule at
        // rankWidth + 1.
        rankWidth = GameMIDlet.titleFont.stringWidth("00000".toCharArray()) + 4 + 3;
        rowHeight = nameH > rowH ? nameH : rowH;
        visibleEntries = 126 / rowHeight;
        entryCount = entries.length;
        topPad = 5;
        nameOffsetY = 5;
        textX = rankWidth + 6;
        pointsOffsetY = nameOffsetY + GameMIDlet.titleFont.height + rowPad;
        // The shift binds after the addition, giving (infoH + rowPad) * 2 below the name offset.
        timeOffsetY = nameOffsetY + (GameMIDlet.infoFont.height + rowPad << 1);
        scrollPixels = 0;
    }

    /**
     * Three-line rule, black, white and black from y downward. It is 3 pixels tall, which is why
     * rows put their lower rule at rowHeight - 3.
     */
    private static void drawHorizontalRule(Graphics g, int y) {
        g.setColor(0xFF000000);
        g.drawLine(0, y, 132, y);
        g.drawLine(0, y + 2, 132, y + 2);
        g.setColor(0xFFFFFFFF);
        g.drawLine(0, y + 1, 132, y + 1);
    }

    /**
     * The black lines at x and x + 2 run from y + 1 to y + h - 2; the white middle line runs on to
     * y + h, so it meets the rule below.
     */
    private static void drawVerticalRule(
            Graphics g,
            int x,
            int y,
            int h) {
        g.setColor(0xFF000000);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + 2, y + 1, x + 2, y + h - 2);
        g.setColor(0xFFFFFFFF);
        g.drawLine(x + 1, y + 1, x + 1, y + h);
    }

    /**
     * Draws the 25-pixel header, then the rows clipped to the window from y 25 to 151 and shifted
     * by scrollPixels, then the footer bar. A rank more than one past the previous row is preceded
     * by a ". . ." row, which also takes rowHeight.
     */
    private final void drawScoreList(Graphics g) {
        GameCanvas.resetClip(g);
        g.setColor(0xFF385B6F);
        g.fillRect(0, 0, 132, 176);

        int lastRank = 0;
        int y = 25 + scrollPixels;

        g.setColor(0x002851);
        g.fillRect(0, 0, 132, 25);
        GameMIDlet.titleFont.drawText(g, headerText, 0, 0, 132, 25, 3);

        // entries is null only after a reply with no rows. The message is centred on the whole
        // screen, and the footer is still drawn.
        if (entries == null) {
            GameMIDlet.titleFont.drawText(g, GameMIDlet.texts[44], 0, 0, 132, 176, 3);
            GameCanvas.resetClip(g);
            g.setColor(0x002851);
            g.fillRect(0, 151, 132, 176);
            drawBottomBar(g);
            drawHelpIcon(g);
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            g.setClip(0, 25, 132, 126);
            int rank = entries[i].rank;
            // For example, ranks 1 to 4 followed by rank 57 insert a gap row before the last one.
            if (rank > lastRank + 1) {
                GameMIDlet.titleFont.drawText(g, ". . .", 0, y, 132, rowHeight, 3);
                y += rowHeight;
            }

            String tag = entries[i].tag;
            String name = entries[i].text;
            long timeValue = entries[i].timeValue;
            int points = entries[i].points;

            StringBuffer rankBuf = new StringBuffer("");
            rankBuf.append(tag);
            rankBuf.append("\n");
            rankBuf.append(rank);
            rankBuf.append(".");

            // The player's own row gets a light background; names must match as whole strings.
            if (GameMIDlet.playerName.toString().equals(name)) {
                g.setColor(0xFF64CFF5);
                g.fillRect(0, y, 132, rowHeight);
            }

            // A row that starts a block, either the first or one after a gap, draws its own top
            // rule. A continuing row reuses the previous bottom rule, so its vertical rule starts
            // 2 pixels higher.
            if (i == 0) {
                drawHorizontalRule(g, y);
                drawHorizontalRule(g, y + rowHeight - 3);
                drawVerticalRule(g, rankWidth + 1, y + 1, rowHeight - 3);
            } else if (rank > lastRank + 1) {
                drawHorizontalRule(g, y);
                drawHorizontalRule(g, y + rowHeight - 3);
                drawVerticalRule(g, rankWidth + 1, y + 1, rowHeight - 3);
            } else {
                drawHorizontalRule(g, y + rowHeight - 3);
                drawVerticalRule(g, rankWidth + 1, y - 2, rowHeight);
            }

            columnX = 128;
            g.setClip(0, 25, 132, 126);

            // Each text is skipped once its top falls below the window; rows scrolled above the
            // header are left to the clip.
            if (y <= 25 + 126) {
                GameMIDlet.titleFont.drawText(g, rankBuf.toString(), 0, y, rankWidth, rowHeight, 3);
            }
            if (y + nameOffsetY <= 25 + 126) {
                GameMIDlet.titleFont.drawTextAt(g, name, textX, y + nameOffsetY, 20);
            }
            if (y + pointsOffsetY <= 25 + 126) {
                // Anchor 24 is TOP | RIGHT, so points and time are right-aligned at x 128.
                GameMIDlet.infoFont
                        .drawTextAt(g, GameMIDlet.texts[35] + " " + Integer.toString(points), columnX, y + pointsOffsetY, 24);
            }
            if (y + timeOffsetY <= 25 + 126) {
                GameMIDlet.infoFont.drawTextAt(g, Long.toString(timeValue), columnX, y + timeOffsetY, 24);
            }

            lastRank = rank;
            y += rowHeight;
        }

        GameCanvas.resetClip(g);
        g.setColor(0x002851);
        // Covers everything below the row window before the footer frames are drawn over it.
        g.fillRect(0, 151, 132, 176);
        drawBottomBar(g);
        drawHelpIcon(g);
    }

    private void returnToMenu() {
        // Used by the network helpers to abandon an exchange and rebuild the main menu.
        setState((byte) 2);
    }

    private static void saveGame() {
        // Stores GameMIDlet.playerName, which the network code edits in place through temp.
        GameMIDlet.savePlayerName();
    }

    private void fetchAndShow(
            StringBuffer temp,
            String[] parts,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) {
        // Asks the player for a name. An empty answer returns to the main menu; anything else goes
        // to sendTextRequest, which repeats until the server accepts it or a dialog ends the
        // exchange.
        pendingText = DialogBox.inputText(GameMIDlet.highscoreStrings[5],
                font,
                foreColor,
                (byte) 3,
                sheet,
                modes,
                null,
                GameMIDlet.getGameCanvas(),
                3,
                8);

        if (!pendingText.equals("")) {
            sendTextRequest(temp, parts, font, foreColor, modes, sheet);
        } else {
            setState((byte) 2);
        }
    }

    private static void writeRequest(DataOutputStream out) throws IOException {
        // The longs are written big-endian, 8 bytes each, so the body is 3 + 8 + 8 + 1 = 20 bytes.
        // The progress value sent is one more than the stored one.
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(3);
        out.writeLong(GameMIDlet.score);
        out.writeLong(GameMIDlet.progress + 1);
        out.writeByte(10);
    }

    private void readResponse(
            DataInputStream in,
            DeviceInfo connection) throws IOException {
        // Reply layout: a count byte, the player's rank as an int, then for each row a name
        // string, 3 tag bytes, a time long and a points long. A count of 0 leaves entries null and
        // extraEntryCount 0.
        extraEntryCount = 0;
        byte count = in.readByte();
        if (count == 0) {
            entries = null;
            return;
        }

        // The rank is stored minus one. When it still exceeds count, the last row takes that rank
        // and extraEntryCount is set. For example, count 5 and a server value of 58 put rank 57 on
        // row 5.
        int serverRank = in.readInt() - 1;
        entries = new Entry[count];

        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Entry();
            entries[i].rank = i + 1;
            // The name is read through connection.inputStream while the other fields use in; for
            // every caller here in wraps that same task stream.
            entries[i].text = DeviceInfo.readString(connection.inputStream);

            byte[] tagBytes = new byte[3];
            in.readFully(tagBytes);
            // The three tag bytes are decoded with the platform's default character encoding.
            entries[i].tag = new String(tagBytes);
            entries[i].timeValue = in.readLong();
            entries[i].points = (int) in.readLong();
        }

        if (serverRank > count) {
            entries[count - 1].rank = serverRank;
            extraEntryCount++;
        }
    }

    private void writeAck(DataOutputStream out) throws IOException {
        // Two-byte table request: pendingAction (1 or 2), then a closing 10.
        out.writeByte(pendingAction);
        out.writeByte(10);
    }

    private void fetchWithRetry(
            StringBuffer temp,
            String[] parts,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) {
        // Runs only when no player name is stored. With a name it returns at once, and the caller
        // carries on with its own request.
        if (!GameMIDlet.playerName.toString().equals("")) {
            return;
        }

        String title;
        BitmapFont usedFont;
        int usedColor;
        byte mode;

        // With the two-entry modes used here, the default branch picks mode 3 and a dialog
        // argument of 1. Result 2 returns to the menu.
        switch (modes.length) {
            case 1:
                if (modes[0] == 0) {
                    title = GameMIDlet.highscoreStrings[2];
                    usedFont = GameMIDlet.standardFont;
                    usedColor = 0xFF0F325A;
                    mode = 1;
                } else {
                    title = GameMIDlet.highscoreStrings[2];
                    usedFont = GameMIDlet.standardFont;
                    usedColor = 0xFF0F325A;
                    mode = 2;
                }
                break;

            default:
                title = GameMIDlet.highscoreStrings[2];
                usedFont = GameMIDlet.standardFont;
                usedColor = 0xFF0F325A;
                mode = 3;
                break;
        }

        int choice = DialogBox.runDialog(
                title,
                usedFont,
                usedColor,
                (mode == 3) ? 1 : 0,
                mode,
                sheet,
                modes,
                null,
                GameMIDlet.getGameCanvas());

        if (choice == 2) {
            returnToMenu();
            return;
        }

        try {
            boolean done = false;
            while (!done) {
                // Each attempt creates a new DeviceInfo task with 3 and runs it on its own thread,
                // while showAndWait keeps a waiting dialog up. Status 0 means success. Any other
                // status goes to handleResponse, whose true result ends the loop.
                DeviceInfo task = new DeviceInfo(3, new ByteArrayOutputStream());
                Thread thr = new Thread(task);
                thr.start();
                DialogBox.showAndWait(
                        GameMIDlet.highscoreStrings[8],
                        font,
                        foreColor,
                        thr,
                        GameMIDlet.getGameCanvas());

                if (task.status == 0) {
                    done = true;
                    // temp is the player-name buffer in every call here, so success empties it
                    // before the new name is asked for.
                    temp.delete(0, temp.length());
                    if (task.inputStream != null) {
                        task.inputStream.close();
                    }
                    if (task.connection != null) {
                        ((Connection) task.connection).close();
                    }
                    // Stream and connection are closed on this path before the name prompt opens,
                    // so no connection from this attempt stays open during the next exchange.
                    System.gc();
                    // After success comes the name prompt, and fetchAndShow sends the answer
                    // through sendTextRequest.
                    fetchAndShow(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                            GameMIDlet.standardFont,
                            0xFF0F325A,
                            modes,
                            GameMIDlet.tickSprite);
                } else {
                    done = handleResponse(temp, task, parts, font, foreColor, modes, sheet);
                    if (task.inputStream != null) {
                        task.inputStream.close();
                    }
                    if (task.connection != null) {
                        ((Connection) task.connection).close();
                    }
                    System.gc();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from closing a stream, shows a -6 error dialog and
            // returns to the main menu; callers detect this through state.
            DialogBox.runDialog(
                    "-6: " + GameMIDlet.highscoreStrings[7],
                    font,
                    foreColor,
                    0,
                    (byte) 1,
                    sheet,
                    modes,
                    null,
                    GameMIDlet.getGameCanvas());
            setState((byte) 2);
        }
    }

    private void sendTextRequest(
            StringBuffer temp,
            String[] parts,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) {
        // Sends pendingText as raw default-charset bytes in a task created with 2. On success the
        // text replaces the name in temp and is saved. Otherwise handleResponse decides whether to
        // try again.
        try {
            boolean done = false;
            while (!done) {
                DeviceInfo task = new DeviceInfo(2, new ByteArrayOutputStream());
                Thread thr = new Thread(task);
                // The body is written before the thread starts, so the task reads the complete
                // text.
                task.outputStream.write(pendingText.getBytes());
                thr.start();

                DialogBox.showAndWait(
                        GameMIDlet.highscoreStrings[6],
                        font,
                        foreColor,
                        thr,
                        GameMIDlet.getGameCanvas());

                if (task.status == 0) {
                    temp.delete(0, temp.length());
                    temp.insert(0, pendingText);
                    saveGame();
                    done = true;
                } else {
                    done = handleResponse(temp, task, parts, font, foreColor, modes, sheet);
                }

                if (task.inputStream != null) {
                    task.inputStream.close();
                }
                if (task.connection != null) {
                    ((Connection) task.connection).close();
                }
                System.gc();
            }
        } catch (Exception e) {
            DialogBox.runDialog(
                    "-6: " + GameMIDlet.highscoreStrings[7],
                    font,
                    foreColor,
                    0,
                    (byte) 1,
                    sheet,
                    modes,
                    null,
                    GameMIDlet.getGameCanvas());
            setState((byte) 2);
        }
    }

    private void fetchPlainRequest(
            StringBuffer temp,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) {
        // Submits the score in a task created with 0 and parses the reply into entries. Failures
        // go through handleResponse with the highscore strings. The finally block closes stream
        // and connection even when parsing throws.
        try {
            boolean done = false;
            while (!done) {
                DeviceInfo task = new DeviceInfo(0, new ByteArrayOutputStream());
                Thread thr = new Thread(task);
                DataOutputStream out = new DataOutputStream(task.outputStream);
                writeRequest(out);
                thr.start();

                DialogBox.showAndWait(
                        GameMIDlet.highscoreStrings[6],
                        font,
                        foreColor,
                        thr,
                        GameMIDlet.getGameCanvas());

                out.close();
                try {
                    if (task.status == 0) {
                        DataInputStream in = new DataInputStream(task.inputStream);
                        readResponse(in, task);
                        done = true;
                    } else {
                        done = handleResponse(temp, task, GameMIDlet.highscoreStrings, font, foreColor, modes, sheet);
                    }
                } finally {
                    if (task.inputStream != null) {
                        task.inputStream.close();
                    }
                    if (task.connection != null) {
                        ((Connection) task.connection).close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            DialogBox.runDialog(
                    "-6: " + GameMIDlet.highscoreStrings[7],
                    font,
                    foreColor,
                    0,
                    (byte) 1,
                    sheet,
                    modes,
                    null,
                    GameMIDlet.getGameCanvas());
            setState((byte) 2);
        }
    }

    private void fetchBinaryRequest(
            StringBuffer temp,
            String[] parts,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) {
        // Requests one table in a task created with 1, using writeAck as the body. When the status
        // is 0 the reply is parsed into entries and the loop ends; other statuses go to
        // handleResponse.
        try {
            boolean done = false;
            while (!done) {
                DeviceInfo task = new DeviceInfo(1, new ByteArrayOutputStream());
                Thread thr = new Thread(task);
                DataOutputStream out = new DataOutputStream(task.outputStream);
                writeAck(out);
                thr.start();

                DialogBox.showAndWait(
                        GameMIDlet.highscoreStrings[6],
                        font,
                        foreColor,
                        thr,
                        GameMIDlet.getGameCanvas());

                out.close();
                try {
                    if (task.status == 0) {
                        DataInputStream in = new DataInputStream(task.inputStream);
                        if (task.status == 0) {
                            readResponse(in, task);
                        } else {
                            handleResponse(temp, task, parts, font, foreColor, modes, sheet);
                        }
                        done = true;
                    } else {
                        done = handleResponse(temp, task, parts, font, foreColor, modes, sheet);
                    }
                } finally {
                    if (task.inputStream != null) {
                        task.inputStream.close();
                    }
                    if (task.connection != null) {
                        ((Connection) task.connection).close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            // The error dialog mode follows the modes array as in fetchWithRetry: 1 or 2 for a
            // single entry, 3 otherwise. The player then returns to the main menu.
            switch (modes.length) {
                case 1:
                    if (modes[0] == 0) {
                        DialogBox.runDialog(
                                "-6: " + GameMIDlet.highscoreStrings[7],
                                font,
                                foreColor,
                                0,
                                (byte) 1,
                                sheet,
                                modes,
                                null,
                                GameMIDlet.getGameCanvas());
                    } else {
                        DialogBox.runDialog(
                                "-6: " + GameMIDlet.highscoreStrings[7],
                                font,
                                foreColor,
                                0,
                                (byte) 2,
                                sheet,
                                modes,
                                null,
                                GameMIDlet.getGameCanvas());
                    }
                    break;

                default:
                    DialogBox.runDialog(
                            "-6: " + GameMIDlet.highscoreStrings[7],
                            font,
                            foreColor,
                            0,
                            (byte) 3,
                            sheet,
                            modes,
                            null,
                            GameMIDlet.getGameCanvas());
                    break;
            }
            setState((byte) 2);
        }
    }

    /**
     * Handles a non-zero status after a network attempt. It returns true when the exchange is
     * over, because the menu was rebuilt or another exchange ran, and false to make the caller
     * retry. The dialogs shown, and the text read from the task's stream, depend on the status
     * code.
     */
    private boolean handleResponse(
            StringBuffer temp,
            DeviceInfo task,
            String[] parts,
            BitmapFont font,
            int foreColor,
            byte[] modes,
            ImageSet sheet) throws Exception {
        String msg;
        int choice;

        switch (task.status) {
            // Status 1 shows a message and abandons the exchange.
            case 1:
                DialogBox.runDialog(
                        GameMIDlet.highscoreStrings[9],
                        font,
                        foreColor,
                        0,
                        (byte) 1,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                returnToMenu();
                return true;

            // Status 2 shows a message, then asks for another name and sends it.
            case 2:
                DialogBox.runDialog(
                        GameMIDlet.highscoreStrings[10],
                        font,
                        foreColor,
                        0,
                        (byte) 3,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                fetchAndShow(temp, parts, font, foreColor, modes, sheet);
                return true;

            case 3:
                // Suggested text from the server, upper-cased. Result 2 asks for a new name
                // instead. Any other result keeps msg as pendingText and returns false, so the
                // caller sends it.
                msg = DeviceInfo.readString(task.inputStream).toUpperCase();
                String title = GameMIDlet.highscoreStrings[11] + " " + msg;
                switch (modes.length) {
                    case 1:
                        if (modes[0] == 0) {
                            choice = DialogBox.runDialog(
                                    title,
                                    font,
                                    foreColor,
                                    0,
                                    (byte) 1,
                                    sheet,
                                    modes,
                                    null,
                                    GameMIDlet.getGameCanvas());
                        } else {
                            choice = DialogBox.runDialog(
                                    title,
                                    font,
                                    foreColor,
                                    0,
                                    (byte) 2,
                                    sheet,
                                    modes,
                                    null,
                                    GameMIDlet.getGameCanvas());
                        }
                        break;

                    default:
                        choice = DialogBox.runDialog(
                                title,
                                font,
                                foreColor,
                                1,
                                (byte) 3,
                                sheet,
                                modes,
                                null,
                                GameMIDlet.getGameCanvas());
                        break;
                }
                if (choice == 2) {
                    fetchAndShow(temp, parts, font, foreColor, modes, sheet);
                    return true;
                }
                pendingText = msg;
                break;

            case 4:
                msg = DeviceInfo.readString(task.inputStream).toUpperCase();
                DialogBox.runDialog(
                        GameMIDlet.highscoreStrings[13] + " " + msg,
                        font,
                        foreColor,
                        0,
                        (byte) 1,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                // The name the server sent replaces the buffer contents and is saved, which ends
                // the exchange.
                temp.delete(0, temp.length());
                temp.insert(0, msg);
                saveGame();
                return true;

            case 5:
                DialogBox.runDialog(
                        GameMIDlet.highscoreStrings[12],
                        font,
                        foreColor,
                        0,
                        (byte) 1,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                // Status 5 clears the pending text and returns to the menu.
                pendingText = "";
                returnToMenu();
                return true;

            case 6:
                // One byte of error code; read gives -1 at end of stream, which stays -1 after the
                // cast.
                byte code = (byte) task.inputStream.read();
                int sel = DialogBox.runDialog(
                        code + ": " + GameMIDlet.highscoreStrings[7] + ". " + parts[14],
                        font,
                        foreColor,
                        1,
                        (byte) 3,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                // Result 2 abandons; any other result returns false and the caller retries.
                if (sel == 2) {
                    pendingText = "";
                    setState((byte) 2);
                    return true;
                }
                break;

            case 7:
                choice = DialogBox.runDialog(
                        GameMIDlet.highscoreStrings[1],
                        font,
                        foreColor,
                        1,
                        (byte) 3,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                // Either way the stored name is cleared and saved. Result 1 then asks for a new
                // name; otherwise the menu is rebuilt.
                if (choice == 1) {
                    temp.delete(0, temp.length());
                    saveGame();
                    fetchAndShow(temp, GameMIDlet.highscoreStrings, font, foreColor, modes, sheet);
                } else {
                    pendingText = "";
                    temp.delete(0, temp.length());
                    saveGame();
                    returnToMenu();
                }
                return true;

            default:
                // Any other status offers a retry, and result 2 abandons the exchange.
                choice = DialogBox.runDialog(
                        parts[7] + ". " + GameMIDlet.highscoreStrings[14],
                        font,
                        foreColor,
                        1,
                        (byte) 3,
                        sheet,
                        modes,
                        null,
                        GameMIDlet.getGameCanvas());
                if (choice == 2) {
                    pendingText = "";
                    setState((byte) 2);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Owning MIDlet, set once by the constructor and used only for platformRequest.
     */
    private GameMIDlet midlet;
}
