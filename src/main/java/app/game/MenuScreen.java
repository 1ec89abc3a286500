/*
 * Runs the game's front-end menus as a state machine keyed by the byte field state. setState
 * builds the item list and layout for each state. tick advances the timed states: the logo, the
 * splash, the main-menu intro slide and the end-of-stage loading screen. render picks a drawing
 * routine by state, and moveUp, moveDown, activate and goBack turn key presses into scrolling,
 * selection and state changes. High-score requests run synchronously inside setState, each on a
 * DeviceInfo thread behind a blocking wait dialog, with status codes routed through
 * handleResponse. The owner watches finished and exitCode to learn when the menu has ended.
 */
package app.game;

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
import app.view.DeviceInfo;
import app.view.DialogBox;
import app.view.ImageSet;
import app.view.SoundManager;

/**
 * Holds all menu state in instance fields shared by the setup, input, tick and drawing methods, so
 * each of those methods reads what setState last prepared.
 */
public final class MenuScreen {

  /**
   * Indexed by selected in drawLangList, so the order must match the five language names added in
   * states 8 and 9 and the file-name tables used in activate.
   */
  private static final String[] languageTitles =
                                      {
      "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
                                      };

  /**
   * Centres the publisher logo on the 130 by 130 screen, since 65 is half of 130. The value is
   * computed once when the class initializes, so publisherLogo must already be loaded before
   * MenuScreen is first used.
   */
  private static final int logoX = 65 - (GameMIDlet.publisherLogo.getWidth() >> 1);
  private static final int logoY = 65 - (GameMIDlet.publisherLogo.getHeight() >> 1);

  /**
   * Y of the bottom soft-key bar, whose rest position is 116 (130 minus the 14-pixel bar height);
   * the Y fields below are barY plus an offset that centres each sprite frame inside that 14-pixel
   * bar.
   */
  private int       barY;
  private int       arrowY;
  private int       leftIconY;
  private int       rightIconY;
  private int       arrowOffset;
  private int       leftIconOffset;
  private int       rightIconOffset;
  /**
   * Current screen code. setState is the normal way to change it because it also rebuilds the
   * items; a few callers assign it directly just before calling setState.
   */
  public byte       state;
  /**
   * Main-menu intro phase: 14 holds still, 15 slides the bar into place, 16 is settled.
   * animateSlide advances it and drawByState uses it to decide what to draw.
   */
  private byte      introPhase;
  /**
   * Stays false until the first setState finishes, so render draws nothing before any state has
   * been set up.
   */
  private boolean   ready;
  public boolean    finished;
  /**
   * Meaningful only once finished is true: 0 is set on the paths that start or continue play, and
   * 1 on the confirmed exit and the web-link path.
   */
  public byte       exitCode;
  /**
   * Value of clock when the current state or intro phase began; the idle and slide timers subtract
   * it from clock. State 16 stores wall-clock milliseconds here instead.
   */
  private long      stateStart;
  /**
   * Item positions in the main menu, compared against selected in activate; each is assigned only
   * when state 2 adds the matching item.
   */
  private int       playIndex;
  private int       optionsIndex;
  private int       scoresIndex;
  private int       registerIndex;
  private int       helpIndex;
  private int       aboutIndex;
  private int       exitIndex;
  private int       languageIndex;
  private int       soundIndex;
  /**
   * One-shot flag: the panel screens draw the checkerboard backdrop only on the first render after
   * setup, then clear the flag.
   */
  private boolean   clearBackground;
  private int       selected;
  private int       itemCount;
  /**
   * items and itemNotes are parallel vectors filled by addItem; items holds the text that gets
   * drawn and can be replaced in place, as the sound toggle does.
   */
  private Vector    items;
  private Vector    itemNotes;
  /**
   * Number of wrapped text lines that fit inside the panel, computed by showTextPanel and used as
   * the scroll window size.
   */
  private int       visibleLines;
  private int       scrollLine;
  private String    panelText;
  private int       panelWidth;
  private int       panelHeight;
  private int       panelX;
  private int       panelY;
  /**
   * Per-line ranges produced by BitmapFont.wrap for panelText; its length is the wrapped line
   * count used in the scroll limits.
   */
  private short[][] panelLines;
  private int       panelPadX;
  private int       panelPadY;
  private byte      loadingFrame;
  private int       loadingX;
  private int       loadingY;
  /**
   * Milliseconds each stage image stays on the loading screen: 20000 divided by the image count,
   * for example 5000 ms with four images.
   */
  private int       frameDuration;
  private int       listExtent;
  /**
   * Menu time in milliseconds, advanced only by the dt passed to tick, so it stands still whenever
   * tick is not called.
   */
  private long      clock;
  private GameMIDlet    midlet;
  /**
   * Clock value at which the music was first seen stopped; pollOnline restarts the music once 3000
   * ms have passed after it.
   */
  private long      musicCheckTime;
  public boolean    musicStarted;
  private int       rowSpacing;
  private int       visibleRows;
  private int       rowCount;
  private int       rowHeight;
  private int       scrollOffset;
  /**
   * Score-table layout values in pixels, set by computeLayout and read by drawEntries and
   * moveDown.
   */
  private int       rankWidth;
  private int       columnMargin;
  private int       nameX;
  private int       nameY;
  private int       scoreX;
  private int       scoreY;
  private int       levelY;
  private int       lineSpacing;
  private String    tableTitle;
  /**
   * Four 32-bit key words read by teaBlock; the word for each half-round is chosen by two bits of
   * the running sum.
   */
  public static int[]   cipherKeys = new int[] { 0x00000000, 0x00000000, 0x00000000,
                                                   0x00000000       };
  /**
   * Score-table rows parsed by readEntries; null when the server reports zero rows, which
   * drawEntries shows as a message and states 18 and 19 treat as a return to the main menu.
   */
  public Entry[]           entries;
  /**
   * Set to 1 when readEntries relabels the last row with the player's own rank from outside the
   * list.
   */
  public int               offListCount;
  /**
   * Sent as the first byte of the status request by writeSubmit; states 18 and 19 set it to 1 and
   * 2 to pick the table.
   */
  public int               tableType;
  /**
   * Name typed in requestScore and sent by runSubmitLoop; handleResponse clears it when a request
   * is abandoned, or sets it to a name the server suggests.
   */
  public String            enteredName;

  public MenuScreen(GameMIDlet midlet)
  {
    this.midlet = midlet;
  }

  private final void resetTimer()
  {
    stateStart = clock;
  }

  private final void syncTimer()
  {
    stateStart = clock;
  }

  /**
   * Sets up a centred text panel. The width is raised to at least 120 and the height is fixed at
   * 115. Shift binds more loosely than minus, so 130 - panelWidth >> 1 means (130 - panelWidth) >>
   * 1: with w = 118 the width becomes 120, panelX = 5 and panelY = (130 - 115) >> 1 = 7. With null
   * text, the wrapped lines and visibleLines keep their previous values.
   */
  private final void showTextPanel(String text, int w, int padX, int padY)
  {
    panelWidth = (w < 120) ? 120 : w;
    panelHeight = 115;
    panelX = 130 - panelWidth >> 1;
    panelY = 130 - panelHeight >> 1;
    panelPadY = padY;
    panelPadX = padX;
    panelText = text;
    scrollLine = 0;
    if (text != null)
    {
      // Wraps to the panel width minus the padding on both sides; visibleLines then divides the
      // padded height by the line pitch, so with padY 26 the usable height is 63.
      panelLines = GameMIDlet.standardFont.wrap(panelText.toCharArray(),
          panelWidth - (panelPadX << 1));
      visibleLines = (panelHeight - (panelPadY << 1))
          / (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
    }
  }

  /**
   * Leaves the logo state 1 for the splash state 21 once more than 3000 ms of menu clock have
   * passed since it began.
   */
  private final void advanceAfterIdle()
  {
    long idle = clock - stateStart;
    if (idle > 3000L)
      setState((byte) 21);
  }

  /**
   * After 3000 ms on the splash, moves to the sound prompt (state 0) when loadLanguage returns
   * true, otherwise to the first-run language list (state 8).
   */
  private final void advanceIdleMenu()
  {
    long idle = clock - stateStart;
    if (idle > 3000L)
      setState((byte) (GameMIDlet.loadLanguage() ? 0 : 8));
  }

  /**
   * Steps the main-menu intro on elapsed clock time. Phase 14 waits 2000 ms. Phase 15 interpolates
   * barY from 130 to 116 over 2000 ms and drags the arrow and cursor with it. Phase 16 sets
   * GameMIDlet.initialized, so later visits to state 2 skip the intro in layoutSplash. stateStart
   * is reset at each phase change, so t restarts from zero for every phase.
   */
  private final void animateSlide()
  {
    long t = clock - stateStart;
    switch (introPhase)
    {
    case 14:
      if (t > 2000L)
      {
        stateStart = clock;
        introPhase = (byte) 15;
        break;
      }
      break;

    case 15:
      if (t > 2000L)
      {
        stateStart = clock;
        introPhase = (byte) 16;
        break;
      }
      barY = GameMIDlet.interpolate(130, 116, t, 2000L);
      arrowY = barY + arrowOffset;
      leftIconY = barY + leftIconOffset;
      break;

    case 16:
      GameMIDlet.initialized = true;
      break;

    default:
      return;
    }
  }

  /**
   * Puts the main-menu bar straight into its settled phase 16 at y 116, with the icons centred in
   * the bar; this is how a key press or a return from a submenu skips the slide.
   */
  private final void layoutLogo()
  {
    introPhase = (byte) 16;
    barY = 116;
    leftIconOffset = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1);
    arrowOffset = (14 - GameMIDlet.tickSprite.getHeight(3) >> 1) + 1;
    arrowY = barY + arrowOffset;
    leftIconY = barY + leftIconOffset;
  }

  /**
   * On the first entry to the main menu, starts the intro at phase 14 with the icons at the bar's
   * top edge. After GameMIDlet.initialized has been set, it takes the settled layout instead.
   */
  private final void layoutSplash()
  {
    if (GameMIDlet.initialized)
    {
      layoutLogo();
      return;
    }
    introPhase = (byte) 14;
    barY = 116;
    leftIconY = barY;
    arrowY = barY;
    leftIconOffset = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1);
    arrowOffset = ((14 - GameMIDlet.tickSprite.getHeight(3)) >> 1);
  }

  /**
   * Places the bar at rest and centres the left, right and arrow frames inside its 14 pixels, for
   * example (14 - 10) >> 1 = 2 for a 10-pixel frame; it also restarts stateStart.
   */
  private final void layoutList()
  {
    barY = 116;
    leftIconOffset = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1);
    arrowOffset = (14 - GameMIDlet.tickSprite.getHeight(3) >> 1);
    rightIconOffset = (14 - GameMIDlet.tickSprite.getHeight(1) >> 1);
    leftIconY = barY + leftIconOffset;
    rightIconY = barY + rightIconOffset;
    arrowY = barY + arrowOffset;
    stateStart = clock;
  }

  /**
   * Gives each new state fresh item vectors and puts the selection back on the first item, so a
   * screen never shows items left over from the previous one.
   */
  private final void resetLists()
  {
    finished = false;
    items = new Vector();
    itemNotes = new Vector();
    selected = 0;
    itemCount = 0;
  }

  /**
   * Enters a state. It clears pending keys and item lists, then builds what the state needs.
   * States 17 to 19 perform network requests synchronously here, and their failure paths call
   * setState(2) recursively; the later checks of this.state against 2 detect that such a nested
   * call has already moved to the main menu. ready is set on the way out of every call, nested
   * ones included.
   */
  public final void setState(byte state)
  {
    GameMIDlet.gameCanvas.clearKeys();
    resetLists();
    this.state = state;
    switch (this.state)
    {
    case 1:
      resetTimer();
      break;

    case 2:
      itemCount = 0;
      layoutSplash();
      // Each item's index is recorded before itemCount is incremented, so the indices stay
      // contiguous whether or not the optional items appear: with neither the score nor the web
      // item, play is 0, sound 1, help 2, about 3 and exit 4.
      addItem(GameMIDlet.texts[19]);
      playIndex = itemCount;
      itemCount++;
      // The sound label and the music playback are both brought in line with the current enabled
      // flag each time the main menu is built.
      if (SoundManager.getInstance().enabled)
      {
        addItem(GameMIDlet.texts[29] + " "
            + GameMIDlet.texts[30]);
        SoundManager.getInstance().play(GameMIDlet.menuMusic);
        musicStarted = true;
      }
      else
      {
        SoundManager.getInstance().stop(GameMIDlet.menuMusic);
        addItem(GameMIDlet.texts[29] + " "
            + GameMIDlet.texts[31]);
      }
      soundIndex = itemCount;
      itemCount++;
      if (DeviceInfo.hasScoreServer)
      {
        addItem(GameMIDlet.texts[23]);
        scoresIndex = itemCount;
        itemCount++;
      }
      if (DeviceInfo.hasWebLink)
      {
        addItem(GameMIDlet.texts[24]);
        registerIndex = itemCount;
        itemCount++;
      }
      addItem(GameMIDlet.texts[25]);
      helpIndex = itemCount;
      itemCount++;
      addItem(GameMIDlet.texts[28]);
      aboutIndex = itemCount;
      itemCount++;
      addItem(GameMIDlet.texts[1]);
      exitIndex = itemCount;
      itemCount++;
      break;

    case 3:
      // About screen: version text in a padded panel; clearBackground makes the next render
      // repaint the checkerboard behind it.
      showTextPanel("NBA BLOCKS \n V. " + GameMIDlet.appVersion + "\n\n"
          + GameMIDlet.texts[33], 118, 4, 26);
      clearBackground = true;
      break;

    case 4:
      addItem(GameMIDlet.texts[26]);
      addItem(GameMIDlet.texts[27]);
      itemCount = 2;
      break;

    case 6:
      addItem(GameMIDlet.texts[41]);
      addItem(GameMIDlet.texts[42]);
      itemCount = 2;
      break;

    case 8:
      addItem("ENGLISH");
      addItem("FRAN\u00c7AIS");
      addItem("DEUTSCH");
      addItem("ITALIANO");
      addItem("ESPA\u00d1OL");
      // The first-run language list keeps the cursor icon at its centred position inside the
      // bottom bar, since no layout call runs for this state.
      leftIconY = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1) + 116;
      itemCount = 5;
      break;

    case 9:
      addItem("ENGLISH");
      addItem("FRAN\u00c7AIS");
      addItem("DEUTSCH");
      addItem("ITALIANO");
      addItem("ESPA\u00d1OL");
      itemCount = 5;
      break;

    case 10:
      try
      {
        // openWebRequest handles its own failures by returning to the main menu; this catch covers
        // anything that escapes and does the same.
        openWebRequest();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        setState((byte) 2);
      }
      break;

    case 11:
      if (SoundManager.getInstance().enabled)
        addItem(GameMIDlet.texts[29] + " "
            + GameMIDlet.texts[30]);
      else
        addItem(GameMIDlet.texts[29] + " "
            + GameMIDlet.texts[31]);
      addItem(GameMIDlet.texts[37]);
      itemCount = 2;
      break;

    case 13:
      showTextPanel(GameMIDlet.texts[32], 118, 4, 26);
      clearBackground = true;
      break;

    case 14:
      // Help item names: drawEntryScreen passes selected both to items and to itemSprite.drawItem,
      // so the order of these calls must match the sprite's item order.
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
      showTextPanel(null, 118, 4, 26);
      clearBackground = true;
      itemCount = 13;
      break;

    case 15:
      addItem(GameMIDlet.texts[0]);
      addItem(GameMIDlet.texts[20]);
      itemCount = 2;
      break;

    case 16:
    {
      // The loading screen times itself with System.currentTimeMillis rather than clock, and tick
      // measures against the same base, so frames advance even if dt is irregular.
      loadingFrame = 0;
      loadingX = (130 - GameMIDlet.stageImages[0].getWidth()) >> 1;
      loadingY = (130 - GameMIDlet.stageImages[0].getHeight()) >> 1;
      stateStart = System.currentTimeMillis();
      frameDuration = 20000 / GameMIDlet.stageImages.length;
      String text = "NBA BLOCKS \n V. " + GameMIDlet.appVersion
          + "\n\n" + GameMIDlet.texts[33];
      int width = GameMIDlet.stageImages[0].getWidth();
      GameMIDlet.stageImages[0].getHeight();
      showTextPanel(text, width, 10, 10);
      break;
    }

    case 17:
    {
      // Score fetch: downloadLanguage first registers a player name if none is stored. The fetch
      // runs only if that did not fall back to the main menu, and a successful fetch then enters
      // state 18 to show the table.
      byte[] tabs = { 0, 2 };
      downloadLanguage(GameMIDlet.playerName, GameMIDlet.highscoreStrings, GameMIDlet.standardFont, -15781286, tabs,
          GameMIDlet.tickSprite);
      if (this.state != 2)
        runFetchLoop(GameMIDlet.playerName, GameMIDlet.standardFont, -15781286, tabs,
            GameMIDlet.tickSprite);
      if (this.state != 2)
      {
        layoutList();
        setState((byte) 18);
        break;
      }
      setState((byte) 2);
      break;
    }

    case 18:
    {
      byte[] tabs = { 0, 2 };
      tableTitle = GameMIDlet.texts[41];
      leftIconY = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1) + 116;
      // When a player name is already stored, downloadLanguage does nothing and the status request
      // runs directly.
      downloadLanguage(GameMIDlet.playerName, GameMIDlet.highscoreStrings, GameMIDlet.standardFont, -15781286, tabs,
          GameMIDlet.tickSprite);
      if (this.state != 2)
      {
        GameMIDlet.loadMenuFonts();
        tableType = 1;
        runStatusLoop(GameMIDlet.playerName, GameMIDlet.highscoreStrings, GameMIDlet.standardFont, -15781286, tabs,
            GameMIDlet.tickSprite);
        if (entries != null)
        {
          // Pixel extent of the rows beyond the visible window, clamped at 0 when every row fits;
          // computeLayout then fixes the row sizes and resets the scroll.
          listExtent = rowSpacing
              * (entries.length + offListCount - visibleRows);
          if (listExtent < 0)
            listExtent = 0;
          computeLayout();
        }
        else
          setState((byte) 2);
      }
      break;
    }

    case 19:
    {
      byte[] tabs = { 0, 2 };
      tableTitle = GameMIDlet.texts[42];
      leftIconY = (14 - GameMIDlet.tickSprite.getHeight(0) >> 1) + 116;
      downloadLanguage(GameMIDlet.playerName, GameMIDlet.highscoreStrings, GameMIDlet.standardFont, -15781286, tabs,
          GameMIDlet.tickSprite);
      GameMIDlet.loadMenuFonts();
      if (this.state != 2)
      {
        tableType = 2;
        runStatusLoop(GameMIDlet.playerName, GameMIDlet.highscoreStrings, GameMIDlet.standardFont, -15781286, tabs,
            GameMIDlet.tickSprite);
        if (entries != null)
        {
          listExtent = rowSpacing
              * (entries.length + offListCount - visibleRows);
          if (listExtent < 0)
            listExtent = 0;
          computeLayout();
        }
        else
          setState((byte) 2);
      }
      break;
    }

    case 20:
      showTextPanel(GameMIDlet.texts[21], 118, 4, 26);
      clearBackground = true;
      break;

    case 21:
      syncTimer();
      break;

    default:
      break;
    }
    ready = true;
  }

  /**
   * Adds an item whose drawn text and note are the same string.
   */
  private final int addItem(String note)
  {
    return addItem(note, note);
  }

  /**
   * Appends to both parallel vectors and returns the new item's index.
   */
  private final int addItem(String action, String note)
  {
    items.addElement(action);
    itemNotes.addElement(note);
    return items.size() - 1;
  }

  /**
   * Up key: text panels scroll one line back and stop at the first line; the language list wraps
   * from the top to the last item; the score tables move the rows down 10 pixels, stopping at
   * offset 0, which shows the first row.
   */
  public final void moveUp()
  {
    switch (state)
    {
    case 3:
    case 13:
      scrollLine--;
      if (scrollLine < 0)
      {
        scrollLine = 0;
        break;
      }
      break;

    case 8:
      selected--;
      if (selected < 0)
        selected = itemCount > 0 ? itemCount - 1 : 0;
      break;

    case 14:
      break;

    case 18:
    case 19:
      scrollOffset += 10;
      if (scrollOffset > 0)
      {
        scrollOffset = 0;
        break;
      }
      break;

    default:
      return;

    }
  }

  /**
   * Down key. Text panels stop when the last line plus one blank line is visible: with 12 wrapped
   * lines and 8 visible, scrollLine tops out at 5, and never goes below 0 for short texts. Score
   * tables scroll 10 pixels at a time until the last row reaches the top, at offset -(rowCount -
   * 1) * rowHeight.
   */
  public final void moveDown()
  {
    switch (state)
    {
    case 3:
    case 13:
      scrollLine++;
      if (scrollLine + visibleLines > panelLines.length + 1)
      {
        scrollLine = panelLines.length + 1 - visibleLines;
        if (scrollLine < 0)
        {
          scrollLine = 0;
          break;
        }
      }
      break;

    case 8:
      if (itemCount > 0)
        selected = (selected + 1) % itemCount;
      break;

    case 14:
      break;

    case 18:
    case 19:
      scrollOffset -= 10;
      if (scrollOffset < -((rowCount - 1) * rowHeight))
      {
        scrollOffset = -((rowCount - 1) * rowHeight);
        break;
      }
      break;

    default:
      return;

    }
  }

  /**
   * Moves the selection back with wrap-around: from 0 it goes to itemCount - 1, or stays 0 when
   * the list is empty.
   */
  public final void selectPrevious()
  {
    selected--;
    if (selected < 0)
      selected = itemCount > 0 ? itemCount - 1 : 0;
  }

  /**
   * Moves the selection forward with wrap-around, for example from 2 to 0 with three items; an
   * empty list leaves it unchanged.
   */
  public final void selectNext()
  {
    if (itemCount > 0)
      selected = (selected + 1) % itemCount;
  }

  /**
   * Fire key: acts on the current state and selection. In the main menu the first press during the
   * intro only settles the bar. After that, the selected index is matched against the recorded
   * item indices in a fixed order, and anything unmatched falls through to the exit confirmation.
   */
  public final void activate()
  {
    switch (state)
    {
    case 0:
      SoundManager.getInstance().enabled = true;
      SoundManager.getInstance().play(GameMIDlet.menuMusic);
      musicStarted = true;
      setState((byte) 2);
      break;
    case 2:
      if (introPhase != 16)
      {
        layoutLogo();
        introPhase = (byte) 16;
        break;
      }
      if (selected == playIndex)
      {
        if (introPhase == 16)
        {
          // Starting play loads saved progress first. With a save present, the continue-or-new
          // list (state 15) is shown; otherwise lives, progress, score and difficulty are reset
          // and the menu finishes with exitCode 0.
          GameMIDlet.loadProgress();
          if (GameMIDlet.hasSave)
          {
            setState((byte) 15);
            layoutList();
            break;
          }
          GameMIDlet.lives = 3;
          GameMIDlet.progress = 0;
          GameMIDlet.score = 0L;
          GameMIDlet.difficulty = 1;
          finished = true;
          exitCode = 0;
          break;
        }
        break;
      }
      if (selected == optionsIndex)
      {
        state = (byte) 11;
        setState((byte) 11);
        layoutList();
        break;
      }
      if (selected == scoresIndex)
      {
        setState((byte) 6);
        layoutList();
        break;
      }
      if (selected == registerIndex)
      {
        final byte[] tabs = new byte[2];
        tabs[0] = 0;
        tabs[1] = 2;
        // Keys 4 and 5 are released on the game canvas before the modal dialog runs; a dialog
        // answer of 1 moves to the web request state 10, and any other answer rebuilds the main
        // menu.
        GameMIDlet.getGameCanvas().releaseKey((byte) 4);
        GameMIDlet.getGameCanvas().releaseKey((byte) 5);

        switch (DialogBox.runDialog(
                                   GameMIDlet.texts[43],
                                   GameMIDlet.standardFont,
                                   -15781286,
                                   1,
                                   (byte) 3,
                                   GameMIDlet.tickSprite,
                                   tabs,
                                   null,
                                   GameMIDlet.getGameCanvas()))
        {
        case 1:
          setState((byte) 10);
          break;
        default:
          setState((byte) 2);
        }
        break;
      }
      if (selected == helpIndex)
      {
        state = (byte) 4;
        setState((byte) 4);
        layoutList();
        break;
      }
      if (selected == aboutIndex)
      {
        setState((byte) 3);
        break;
      }
      if (selected == soundIndex)
      {
        // Sound toggle: flips the enabled flag, starts or stops the menu music to match, and
        // rewrites this item's label in place so the selection stays where it was.
        SoundManager.getInstance().enabled = !SoundManager.getInstance().enabled;
        if (SoundManager.getInstance().enabled)
        {
          items.setElementAt(
                           GameMIDlet.texts[29] + " "
                               + GameMIDlet.texts[30], soundIndex);
          SoundManager.getInstance().play(GameMIDlet.menuMusic);
          musicStarted = true;
        }
        else
        {
          SoundManager.getInstance().stop(GameMIDlet.menuMusic);
          items.setElementAt(
                           GameMIDlet.texts[29] + " "
                               + GameMIDlet.texts[31], soundIndex);
        }
        break;
      }
      if (selected == languageIndex)
      {
        setState((byte) 9);
        layoutList();
        break;
      }
      final byte[] tabs = new byte[2];
      tabs[0] = 0;
      tabs[1] = 2;
      // Any main-menu item not matched above is treated as exit; answer 1 ends the menu with
      // exitCode 1, and any other answer rebuilds the main menu.
      switch (DialogBox.runDialog(
                                 GameMIDlet.texts[45],
                                 GameMIDlet.standardFont,
                                 -15781286,
                                 1,
                                 (byte) 3,
                                 GameMIDlet.tickSprite,
                                 tabs,
                                 null,
                                 GameMIDlet.getGameCanvas()))
      {
      case 1:
        finished = true;
        exitCode = 1;
        break;
      default:
        setState((byte) 2);
        break;
      }
      break;
    case 6:
      switch (selected)
      {
      case 0:
        setState((byte) 18);
        break;
      case 1:
        setState((byte) 19);
        break;
      }
      break;
    case 4:
      switch (selected)
      {
      case 0:
        setState((byte) 13);
        break;
      case 1:
        setState((byte) 14);
        break;
      }
      break;
    case 8:
      // Language choice: selected indexes langFileNames and highscoreFileNames directly, so their
      // order must match the list. The text and high-score tables are reloaded, the index is
      // persisted, and the first-run path continues to the sound prompt.
      GameMIDlet.languageIndex = (byte) selected;
      GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selected]);
      GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selected]);
      GameMIDlet.saveLanguageIndex();
      setState((byte) 0);
      break;
    case 9:
      GameMIDlet.languageIndex = (byte) selected;
      GameMIDlet.texts = GameMIDlet.readLines(GameMIDlet.langFileNames[selected]);
      GameMIDlet.highscoreStrings = GameMIDlet.readLines(GameMIDlet.highscoreFileNames[selected]);
      GameMIDlet.saveLanguageIndex();
      // The options path goes back to the options list rather than the sound prompt.
      setState((byte) 11);
      selected = 0;
      break;
    case 11:
      switch (selected)
      {
      case 0:
        SoundManager.getInstance().enabled = !SoundManager.getInstance().enabled;
        if (SoundManager.getInstance().enabled)
        {
          items.setElementAt(
                           GameMIDlet.texts[29] + " "
                               + GameMIDlet.texts[30], 0);
          SoundManager.getInstance().play(GameMIDlet.menuMusic);
          musicStarted = true;
        }
        else
        {
          SoundManager.getInstance().stop(GameMIDlet.menuMusic);
          items.setElementAt(
                           GameMIDlet.texts[29] + " "
                               + GameMIDlet.texts[31], 0);
        }
        break;
      case 1:
        setState((byte) 9);
        layoutList();
        break;
      }
      break;
    case 12:
      finished = true;
      exitCode = 1;
      break;
    case 15:
      switch (selected)
      {
      case 0:
        finished = true;
        exitCode = 0;
        break;
      case 1:
        setState((byte) 20);
        break;
      }
      break;
    case 16:
      // Ends the loading screen early with the same effects as its 20-second timeout in tick:
      // progress reset, difficulty raised by one and progress saved.
      finished = true;
      exitCode = 0;
      GameMIDlet.setProgress(0);
      GameMIDlet.difficulty++;
      GameMIDlet.saveProgress();
      break;
    case 20:
      // New-game confirmation: deletes the stored save record and resets progress before finishing
      // with exitCode 0.
      GameMIDlet.clearRecord("savedhyperblocks");
      GameMIDlet.resetProgress();
      finished = true;
      exitCode = 0;
      break;
    default:
      break;
    }
  }

  /**
   * Back key: returns to the parent screen and usually puts the selection back on the item that
   * led here. Returns to the main menu call layoutLogo and set phase 16 so the intro slide is not
   * replayed. Declining the sound prompt (state 0) disables sound before showing the main menu.
   */
  public final void goBack()
  {
    switch (state)
    {
    case 13:
      setState((byte) 4);
      selected = 0;
      break;
    case 14:
      setState((byte) 4);
      selected = 1;
      break;
    case 3:
      setState((byte) 2);
      selected = aboutIndex;
      break;
    case 4:
      state = (byte) 2;
      setState((byte) 2);
      layoutLogo();
      introPhase = (byte) 16;
      selected = helpIndex;
      break;
    case 20:
      setState((byte) 2);
      layoutLogo();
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
      state = (byte) 2;
      setState((byte) 2);
      layoutLogo();
      introPhase = (byte) 16;
      selected = optionsIndex;
      break;
    case 12:
      state = (byte) 2;
      setState((byte) 2);
      layoutLogo();
      introPhase = (byte) 16;
      selected = exitIndex;
      break;
    case 0:
      SoundManager.getInstance().enabled = false;
      setState((byte) 2);
      selected = playIndex;
      break;
    case 15:
      state = (byte) 2;
      setState((byte) 2);
      layoutLogo();
      introPhase = (byte) 16;
      selected = playIndex;
      break;
    case 18:
    case 19:
      setState((byte) 2);
      break;
    default:
      break;
    }
  }

  private final void drawCursorIcon(Graphics g)
  {
    // Draws frame 0 at x 3 in the bar; anchor 20 is the MIDP value for top-left.
    g.setClip(0, 0, 130, 130);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 0, 3, leftIconY, 130, 130, 20);
  }

  /**
   * Draws frames 6 and 5 side by side so that they meet at the screen centre x 65, each centred
   * vertically in the bar.
   */
  private final void drawCenterIcons(Graphics g)
  {
    int left = 65 - GameMIDlet.tickSprite.getWidth(5);
    int top = barY + (14 - GameMIDlet.tickSprite.getHeight(5) >> 1);
    GameScreen.resetClip(g);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 6, left, top, 130, 130, 20);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 5, 65, top, 130, 130, 20);
  }

  private final void drawRightIcon(Graphics g)
  {
    // Right-aligns frame 1 three pixels from the right edge, since 127 is 130 minus 3.
    int left = 127 - GameMIDlet.tickSprite.getWidth(1);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 1, left, rightIconY, 130, 130, 20);
  }

  /**
   * Language list. The header band shows the prompt in the language currently highlighted, and the
   * items are centred vertically: with 5 items of height 10 and gaps of 6, the block is 74 pixels
   * tall and starts at (130 - 74) >> 1 = 28. The selected row gets a two-color highlight band.
   */
  private final void drawLangList(Graphics g)
  {
    g.setClip(0, 0, 130, 130);
    g.setColor(0);
    g.fillRect(0, 0, 130, 130);
    int hItem = GameMIDlet.standardFont.height;
    g.setColor(16777215);
    g.fillRect(0, 10, 130, hItem + 4);
    g.setColor(-15781286);
    g.fillRect(0, 11, 130, hItem + 2);
    GameMIDlet.standardFont.drawText(g, languageTitles[selected], 0, 10, 130,
        hItem + 2, 3);
    int space = 6;
    int total = itemCount * hItem + (itemCount - 1)
        * space;
    int y = 130 - total >> 1;
    for (int i = 0; i < itemCount; i++)
    {
      g.setClip(0, 0, 130, 130);
      items.elementAt(i).toString().toCharArray();
      if (i == selected)
      {
        g.setColor(-15781286);
        g.fillRect(0, y - 2, 130, hItem + 4);
        g.setColor(16777215);
        g.fillRect(0, y - 1, 130, hItem + 2);
      }
      GameMIDlet.standardFont.drawText(g, items.elementAt(
                                          i).toString(), 0, y - 2, 130,
          hItem + 2, 3);
      y += hItem + space;
    }
    g.setColor(16777215);
    g.fillRect(0, 116, 130, 14);
    g.setColor(0);
    g.fillRect(0, 117, 130, 12);
    drawCursorIcon(g);
  }

  /**
   * Places frames 3 and 4 three pixels outside the selected item's measured text, which is
   * centred: a 40-pixel text gives tx 45 and puts the right arrow at 88.
   */
  private final void drawArrows(Graphics g)
  {
    g.setClip(0, 0, 130, 130);
    String note = items.elementAt(selected).toString();
    int w = GameMIDlet.standardFont.stringWidth(note.toCharArray());
    int tx = 130 - w >> 1;
    int left = tx - 3
        - GameMIDlet.tickSprite.getWidth(3);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 3, left, arrowY, 130, 130, 20);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 4, tx + w + 3, arrowY, 130,
        130, 20);
  }

  /**
   * Fills the 14-pixel bar at barY and draws the selected item's text inside it.
   */
  private final void drawSelectedRow(Graphics g)
  {
    g.setClip(0, 0, 130, 130);
    g.setColor(11651);
    g.fillRect(0, barY, 130, 14);
    g.setColor(11651);
    g.fillRect(0, barY + 1, 130, 12);
    GameMIDlet.standardFont.drawText(g, items.elementAt(
                                        selected).toString(), 0, barY, 130, 14, 3);
  }

  private static void drawBackground(Graphics g)
  {
    g.setClip(0, 0, 130, 130);
    g.drawImage(GameMIDlet.splashImage, 0, 0, 20);
  }

  /**
   * Sound prompt for state 0: the question is centred on black, and the two soft-key labels sit at
   * the bar's y 116, the left one at x 3 and the right one ending 3 pixels from the edge. The
   * label strings are the same two used as the sound item's on and off suffixes.
   */
  private static void drawIntro(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 130, 130);
    g.setClip(0, 0, 130, 130);
    GameMIDlet.standardFont.drawText(g,
        GameMIDlet.texts[18], 0, 0, 130,
        130, 3);
    int top = 0;
    g.setClip(0, 0, 130, 130);
    GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[30], 3,
        116, 20);
    int left = 130
        - (GameMIDlet.standardFont.stringWidth(GameMIDlet.texts[31].toCharArray()) + 3);
    g.setClip(0, 0, 130, 130);
    GameMIDlet.standardFont.drawTextAt(g, GameMIDlet.texts[31],
        left, 116, 20);
  }

  /**
   * Reapplies layoutList on every frame, so the list screens always draw the bar at its rest
   * position 116 with freshly centred icons.
   */
  private final void drawMainMenu(Graphics g)
  {
    layoutList();
    drawSelectedRow(g);
    drawArrows(g);
    drawCursorIcon(g);
    drawRightIcon(g);
  }

  private static void drawLogo(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 130, 130);
    // Anchor 20 is top-left, so logoX and logoY are the logo's top-left corner, already offset for
    // centring.
    g.drawImage(GameMIDlet.publisherLogo, logoX, logoY, 20);
    g.setColor(0);
  }

  private static void drawSplashImages(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 130, 130);
    g.drawImage(GameMIDlet.licenseImage, GameMIDlet.licenseX, GameMIDlet.licenseY, 20);
    g.drawImage(GameMIDlet.partnerLogo, GameMIDlet.partnerLogoX, GameMIDlet.partnerLogoY, 20);
  }

  /**
   * Main-menu drawing by intro phase: phase 14 shows only the splash background, and from phase 15
   * on the bar, arrows and cursor follow barY as it slides. Any exception thrown while drawing is
   * swallowed, so that frame simply stops drawing at that point.
   */
  private final void drawByState(Graphics g)
  {
    try
    {
      GameScreen.resetClip(g);
      switch (introPhase)
      {
      case 14:
        drawBackground(g);
        break;
      case 15:
        drawBackground(g);
        drawSelectedRow(g);
        drawArrows(g);
        drawCursorIcon(g);
        break;
      case 16:
        drawBackground(g);
        drawSelectedRow(g);
        drawArrows(g);
        drawCursorIcon(g);
        break;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Help item screen. The sprite for the selected item is drawn at the panel centre, its name sits
   * 5 pixels below the sprite's height, and arrow frames 3 and 4 are centred 45 pixels in from the
   * panel's left and right edges, near the bottom. The checkerboard is drawn only on the first
   * frame.
   */
  private final void drawEntryScreen(Graphics g)
  {
    GameScreen.resetClip(g);
    int cx = panelX + (panelWidth - 2 >> 1);
    int cy = panelY + (panelHeight - 3 >> 1);
    if (clearBackground)
    {
      GameScreen.drawCheckerboard(g, 0, 0, 130, 130);
      clearBackground = false;
    }
    drawFrame(g, panelX, panelY, panelWidth, panelHeight, panelPadY - 6);
    GameMIDlet.itemSprite.drawItem(g, selected, System.currentTimeMillis(), cx,
        cy, (byte) 0, true);
    GameScreen.resetClip(g);
    GameMIDlet.standardFont.drawTextAt(g, items.elementAt(
                                        selected).toString(), panelX + (panelWidth >> 1), cy
        + GameMIDlet.itemSprite.itemHeight(selected) + 5,
        3);

    int left = panelX + 45
        - (GameMIDlet.tickSprite.getWidth(3) >> 1);
    int right = 130 - panelX - 45
        - (GameMIDlet.tickSprite.getWidth(4) >> 1);
    int top = 130 - panelY - 12
        - (GameMIDlet.tickSprite.getHeight(3) >> 1);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 3, left, top,
        GameMIDlet.tickSprite.getWidth(3),
        GameMIDlet.tickSprite.getHeight(3), 20);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 4, right, top,
        GameMIDlet.tickSprite.getWidth(4),
        GameMIDlet.tickSprite.getHeight(4), 20);
  }

  /**
   * Text panel for the about and help-text states: the wrapped text is drawn from scrollLine, the
   * right soft-key frame sits 4 pixels inside the panel's right edge, and the up and down frames 6
   * and 5 are centred 12 pixels inside the top and bottom edges.
   */
  private final void drawOptionsScreen(Graphics g)
  {
    if (clearBackground)
    {
      GameScreen.drawCheckerboard(g, 0, 0, 130, 130);
      clearBackground = false;
    }
    drawFrame(g, panelX, panelY, panelWidth, panelHeight, panelPadY - 6);
    drawWrappedText(g, panelX + panelPadX,
        panelY + panelPadY, panelWidth - (panelPadX << 1), 0);
    int rightBtnX = panelX + panelWidth
        - GameMIDlet.tickSprite.getWidth(1) - 4;
    int rightBtnY = 130 - panelY - 12
        - (GameMIDlet.tickSprite.getHeight(1) >> 1);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 1, rightBtnX, rightBtnY, 130,
        130, 20);
    int upArrowX = panelX + (panelWidth >> 1)
        - (GameMIDlet.tickSprite.getWidth(5) >> 1);
    int upArrowY = panelY + 12
        - (GameMIDlet.tickSprite.getHeight(6) >> 1);
    int downArrowY = 130 - panelY
        - 12 - (GameMIDlet.tickSprite.getHeight(5) >> 1);
    GameScreen.resetClip(g);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 6, upArrowX, upArrowY, 130,
        130, 20);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 5, upArrowX, downArrowY, 130,
        130, 20);
  }

  /**
   * Confirmation panel for state 20: the text plus both soft-key frames, placed 4 pixels in from
   * the panel's bottom corners.
   */
  private final void drawPreviewScreen(Graphics g)
  {
    if (clearBackground)
    {
      GameScreen.drawCheckerboard(g, 0, 0, 130, 130);
      clearBackground = false;
    }
    drawFrame(g, panelX, panelY, panelWidth, panelHeight, panelPadY - 6);
    drawWrappedText(g, panelX + panelPadX,
        panelY + panelPadY, panelWidth - (panelPadX << 1), 0);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 0, panelX + 4, panelY
        + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(0)), 130, 130, 20);
    GameMIDlet.tickSprite.drawFrame(g, (byte) 1, panelX + panelWidth
        - (4 + GameMIDlet.tickSprite.getWidth(1)),
        panelY + (panelHeight - 4 - GameMIDlet.tickSprite.getHeight(1)), 130, 130, 20);
  }

  /**
   * Draws panelLines from scrollLine onward using the panel text, showing visibleLines plus inset
   * lines, then resets the clip the font call may have narrowed.
   */
  private final void drawWrappedText(Graphics g, int l, int t, int w, int inset)
  {
    GameMIDlet.standardFont.drawWrapped(g, panelText.toCharArray(), panelLines,
        l, t, w, 17, scrollLine,
        visibleLines + inset);
    GameScreen.resetClip(g);
  }

  /**
   * Loading screen on black: the current stage image, the scrolling credit text raised 10 pixels,
   * and a label that blinks, drawn only when (millis / 100) % 4 is 0, so 100 ms out of every 400.
   */
  private final void drawLoading(Graphics g)
  {
    GameScreen.resetClip(g);
    GameScreen.fillRectColor(g, 0, 0, 130, 130, -16777216);
    g.drawImage(GameMIDlet.stageImages[loadingFrame], loadingX, loadingY, 20);
    drawWrappedText(g, panelX + panelPadX,
        (panelY + panelPadY) - 10, panelWidth - (panelPadX << 1), 0);
    String label;
    switch ((int) (System.currentTimeMillis() / 100L) % 4)
    {
    case 0:
      label = GameMIDlet.texts[36];
      GameMIDlet.standardFont.drawText(g, label, 0, loadingY + 120, 130,
          130 - (loadingY + 120), 3);
      break;
    }
  }

  /**
   * Draws nothing until setState has run once; states 5 and 10 have no drawing, and unknown states
   * draw nothing.
   */
  public final void render(Graphics g)
  {
    if (!ready)
      return;
    switch (state)
    {
    case 1:
      drawLogo(g);
      break;
    case 21:
      drawSplashImages(g);
      break;
    case 0:
      drawIntro(g);
      break;
    case 17:
      drawByState(g);
      break;
    case 18:
      drawEntries(g);
      break;
    case 19:
      drawEntries(g);
      break;
    case 20:
      drawPreviewScreen(g);
      break;
    case 2:
      drawByState(g);
      break;
    case 4:
      drawBackground(g);
      drawMainMenu(g);
      break;
    case 8:
      drawLangList(g);
      break;
    case 6:
      drawMainMenu(g);
      break;
    case 9:
      drawMainMenu(g);
      break;
    case 10:
      break;
    case 11:
      drawMainMenu(g);
      break;
    case 5:
      break;
    case 3:
      drawOptionsScreen(g);
      break;
    case 13:
      drawOptionsScreen(g);
      break;
    case 14:
      drawEntryScreen(g);
      break;
    case 15:
      drawMainMenu(g);
      break;
    case 16:
      drawLoading(g);
      break;
    }
  }

  // Restarts the menu music when it has stopped for more than 3 seconds.
  private final void pollOnline()
  {
    // pollOnline does nothing while sound is off or the music is still playing.
    if (!SoundManager.getInstance().enabled || SoundManager.getInstance().isPlaying())
      return;
    if (musicStarted)
    {
      musicCheckTime = clock;
      musicStarted = false;
    }
    else if (clock - musicCheckTime > 3000L)
    {
      SoundManager.getInstance().play(GameMIDlet.menuMusic);
      musicStarted = true;
    }
  }

  public final void tick(long dt)
  {
    // The clock advances in every state. State 0 returns right after, so the music is not polled
    // while the sound question is open.
    clock += dt;
    switch (state)
    {
    case 0:
      return;
    case 1:
      advanceAfterIdle();
      break;
    case 21:
      advanceIdleMenu();
      break;
    case 2:
      pollOnline();
      animateSlide();
      break;
    case 8:
      break;
    case 16:
    {
      long loadElapsed = System.currentTimeMillis() - stateStart;
      if (loadElapsed > 20000L)
      {
        finished = true;
        exitCode = 0;
        GameMIDlet.setProgress(0);
        GameMIDlet.difficulty++;
        GameMIDlet.saveProgress();
        break;
      }
      scrollLine = GameMIDlet.interpolate(0, panelLines.length + 1 - visibleLines, loadElapsed,
          20000L);
      loadingFrame = (byte) Math.min(loadElapsed / frameDuration, GameMIDlet.stageImages.length - 1);
    }
    break;
    default:
      pollOnline();
      break;
    }
  }

  /**
   * Draws a panel as nested rectangles, each inset by one pixel (outer black, white, black, then
   * the fill), then an inner band inset pad pixels from the top and bottom, edged by white lines.
   * Callers pass panelPadY - 6, so padding 26 gives a band starting 20 pixels inside the fill.
   */
  private static void drawFrame(Graphics g, int x, int y, int w, int h, int pad)
  {
    g.setColor(0);
    g.fillRect(x, y, w, h);
    g.setColor(16777215);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(0);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
    g.setColor(-15781286);
    g.fillRect(x + 3, y + 3, w - 6, h - 6);
    g.setColor(-14983508);
    g.fillRect(x + 3, y + 3 + pad, w - 6, h - 6 - (pad << 1));
    g.setColor(16777215);
    g.drawLine(x + 3, y + 3 + pad, x + 3 + (w - 6), y
        + 3 + pad);
    g.drawLine(x + 3, (y + 3 + pad) + h - 6 - (pad << 1),
        x + 3 + (w - 6), (y + 3 + pad)
            + h - 6 - (pad << 1));
  }

  /**
   * Builds the web-link payload. The first three characters of distributionId are parsed as a
   * decimal number written as a short, and the remainder is hex-decoded. Then follow one fixed
   * byte, the byte 1 and the int 1001. The whole is encrypted in 8-byte blocks, hex-encoded and
   * opened as the dat parameter of URL 1 through platformRequest. Success finishes the menu with
   * exitCode 1; any exception returns to the main menu.
   */
  private void openWebRequest() throws Exception
  {
    int codePrefix = 0;
    String codeHex;
    byte[] raw;
    byte[] enc;
    try
    {
      // For an id such as 123ABCD, the prefix is 123, written as the two bytes 0x00 0x7B, and ABCD
      // becomes the two bytes 0xAB 0xCD, for ten payload bytes in all, which encrypt to two
      // blocks.
      codePrefix = Integer.parseInt(GameMIDlet.distributionId.substring(0, 3));
      codeHex = GameMIDlet.distributionId.substring(3);
      raw = parseHex(codeHex);
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dOut = new DataOutputStream(bout);
      dOut.writeShort(codePrefix);
      dOut.write(raw);
      dOut.write(((byte) 0x8E));
      dOut.write(1);
      dOut.writeInt(1001);
      enc = encryptBlocks(bout.toByteArray());
      String parms = toHex(enc, false);
      ((MIDlet) midlet).platformRequest(DeviceInfo.getUrl(1) + "?dat=" + parms);
    }
    catch (Exception e)
    {
      setState((byte) 2);
      return;
    }
    finished = true;
    exitCode = 1;
  }

  /**
   * Decodes two hex characters per byte; an odd trailing character is dropped because the length
   * is halved with truncation, and a non-hex pair throws NumberFormatException. FF parses to 255
   * and is stored as the byte -1.
   */
  private static byte[] parseHex(String hex)
  {
    byte[] raw = new byte[hex.length() / 2];
    for (int i = 0; i < raw.length; i++)
    {
      int idx = i * 2;
      String hexDigit = hex.substring(idx, idx + 2);
      raw[i] = (byte) Integer.parseInt(hexDigit, 16);
    }
    return raw;
  }

  /**
   * Zero-pads the data up to a whole number of 8-byte blocks and encrypts each block
   * independently: 10 bytes become 16, an exact multiple gets no extra block, and empty input
   * gives an empty result.
   */
  private static byte[] encryptBlocks(byte[] d)
  {
    int blockSize = 8;
    int longer = d.length / blockSize;
    int shorter = d.length % blockSize;
    if (shorter > 0)
    {
      longer++;
    }
    byte[] extended = new byte[longer * blockSize];
    byte[] encrypted = new byte[extended.length];
    System.arraycopy(d, 0, extended, 0, d.length);
    for (int block = 0; block < longer; block++)
    {
      int pos = block * blockSize;
      System.arraycopy(teaBlock(extended, pos, false), 0, encrypted, pos, blockSize);
    }
    return encrypted;
  }

  // XTEA on one 8-byte block made of two little-endian words.
  private static byte[] teaBlock(byte[] d, int p, boolean decrypt)
  {
    // The top byte is not masked because shifting the sign-extended byte left by 24 pushes its
    // extension bits out of the int.
    int y = ((d[p++] & 0xff)) | ((d[p++] & 0xff) << 8) | ((d[p++] & 0xff) << 16)
        | (d[p++] << 24);
    int z = ((d[p++] & 0xff)) | ((d[p++] & 0xff) << 8) | ((d[p++] & 0xff) << 16)
        | (d[p] << 24);
    int kMix = 0;
    int rounds = 32;
    final int delta = 0x9e3779b9;
    // Encryption runs 32 rounds with sum starting at 0 and growing by delta. Decryption starts
    // from 0xC6EF3720, which is 32 times delta modulo 2^32, and undoes the same steps in reverse
    // order.
    if (!decrypt)
    {
      int sum = 0;
      while (rounds-- > 0)
      {
        kMix = sum;
        y += (((z << 4) ^ (z >> 5)) + z) ^ (sum + cipherKeys[kMix & 3]);
        sum += (delta);
        // The key word for the second half-round comes from bits 11 and 12 of the updated sum;
        // masking with 3 makes the sign of the shift irrelevant.
        kMix = (sum >> 11);
        z += (((y << 4) ^ (y >> 5)) + y) ^ (sum + cipherKeys[kMix & 3]);
      }
    }
    else
    {
      int sum = 0xC6EF3720;
      while (rounds-- > 0)
      {
        kMix = (sum >> 11);
        z -= (((y << 4) ^ (y >> 5)) + y) ^ (sum + cipherKeys[kMix & 3]);
        sum -= (delta);
        kMix = sum & 3;
        y -= (((z << 4) ^ (z >> 5)) + z) ^ (sum + cipherKeys[kMix]);
      }
    }
    // Writes both words back out little-endian, in the same byte order in which they were read.
    byte[] r = new byte[8];
    r[0] = (byte) y;
    r[1] = (byte) (y >>> 8);
    r[2] = (byte) (y >>> 16);
    r[3] = (byte) (y >>> 24);
    r[4] = (byte) z;
    r[5] = (byte) (z >>> 8);
    r[6] = (byte) (z >>> 16);
    r[7] = (byte) (z >>> 24);
    return r;
  }

  /**
   * Writes two upper-case hex digits per byte, padding values below 16 with a leading zero, so
   * {0x0A, 0xFF} gives 0AFF; with separate, a space follows every byte, the last one included.
   */
  private static String toHex(byte[] d, boolean separate)
  {
    StringBuffer ret = new StringBuffer(d.length * 2);
    for (int i = 0; i < d.length; i++)
    {
      int v = d[i] & 0xff;
      if (v < 16)
      {
        ret.append('0');
      }
      ret.append(Integer.toHexString(v));
      if (separate)
      {
        ret.append(' ');
      }
    }
    return ret.toString().toUpperCase();
  }

  /**
   * Sizes the score rows. The row height is the larger of two title lines and one title line plus
   * two info lines, each version with lineSpacing and 10 pixels added: a title font of height 10
   * with spacing 6 gives lineSpacing 2 and a base height of 32. visibleRows divides the 94-pixel
   * table area between the header and footer by that height.
   */
  private final void computeLayout()
  {
    lineSpacing = (GameMIDlet.titleFont.spacing - 4);
    int base_row_height = (GameMIDlet.titleFont.height << 1) + lineSpacing + 10;
    int temp_secondary_tag_height = GameMIDlet.titleFont.height + GameMIDlet.infoFont.height + lineSpacing + 10
        + GameMIDlet.infoFont.height;
    // The rank column is wide enough for five title-font digits plus 7 pixels; the name column
    // starts 6 pixels after it.
    rankWidth = GameMIDlet.titleFont.stringWidth("00000".toCharArray()) + 4 + 3;
    rowHeight = (temp_secondary_tag_height > base_row_height) ? temp_secondary_tag_height
        : base_row_height;
    visibleRows = 94 / rowHeight;
    rowCount = entries.length;
    columnMargin = 5;
    nameY = 5;
    nameX = rankWidth + 6;
    levelY = nameY + GameMIDlet.titleFont.height + lineSpacing;
    scoreY = nameY + (GameMIDlet.infoFont.height + lineSpacing << 1);
    scrollOffset = 0;
  }

  /**
   * Draws a three-line horizontal rule across the full width: black, white, black.
   */
  private static void drawTopRule(Graphics g, int y)
  {
    g.setColor(0);
    g.drawLine(0, y, 130, y);
    g.drawLine(0, y + 2, 130, y + 2);
    g.setColor(16777215);
    g.drawLine(0, y + 1, 130, y + 1);
  }

  /**
   * Draws the matching three-line vertical rule; the white centre line runs 2 pixels further down
   * than the black sides.
   */
  private static void drawSideRule(Graphics g, int x, int y, int ht)
  {
    g.setColor(0);
    g.drawLine(x, y + 1, x, y + ht - 2);
    g.drawLine(x + 2, y + 1, x + 2, y + ht - 2);
    g.setColor(16777215);
    g.drawLine(x + 1, y + 1, x + 1, y + ht);
  }

  /**
   * Draws the score table: an 18-pixel title band, rows clipped to y 18 to 112 and shifted by
   * scrollOffset, then the footer band with its icons drawn over the rows. A jump in rank inserts
   * a ". . ." row first. The player's own row, found by comparing id with playerName, gets a
   * highlight band.
   */
  private final void drawEntries(Graphics g)
  {
    GameScreen.resetClip(g);
    g.setColor(-13083793);
    g.fillRect(0, 0, 130, 130);
    int prev_rank = 0;
    int y = 18 + scrollOffset;
    g.setColor(10321);
    g.fillRect(0, 0, 130, 18);
    GameMIDlet.titleFont.drawText(g, tableTitle, 0, 0, 130,
        18, 3);
    if (entries == null)
    {
      GameMIDlet.titleFont.drawText(g, GameMIDlet.texts[44], 0, 0, 130, 130,
          3);
    }
    else
    {
      for (int i = 0; i < entries.length; i++)
      {
        g.setClip(0, 18, 130, 94);
        int rank = entries[i].rank;
        if (rank > prev_rank + 1)
        {
          GameMIDlet.titleFont.drawText(g, ". . .", 0, y, 130,
              rowHeight, 3);
          y += rowHeight;
        }
        String username = entries[i].tag;
        String team = entries[i].id;
        long score = entries[i].time;
        int total_score = entries[i].score;
        StringBuffer rank_buffer = new StringBuffer("");
        rank_buffer.append(username);
        rank_buffer.append("\n").append(rank).append(".");
        if (GameMIDlet.playerName.toString().equals(team))
        {
          g.setColor(-10170379);
          g.fillRect(0, y, 130, rowHeight);
        }
        // The first row and the first row after a gap get top and bottom rules; contiguous rows
        // add only a bottom rule, and their side rule starts 2 pixels higher so it joins the one
        // above.
        if (i == 0)
        {
          drawTopRule(g, y);
          drawTopRule(g, y + rowHeight - 3);
          drawSideRule(g, rankWidth + 1, y + 1,
              rowHeight - 3);
        }
        else if (rank > prev_rank + 1)
        {
          drawTopRule(g, y);
          drawTopRule(g, y + rowHeight - 3);
          drawSideRule(g, rankWidth + 1, y + 1,
              rowHeight - 3);
        }
        else
        {
          drawTopRule(g, y + rowHeight - 3);
          drawSideRule(g, rankWidth + 1, y - 2,
              rowHeight);
        }
        scoreX = 126;
        g.setClip(0, 18, 130, 94);
        // Each text line is drawn only if its top lies above the footer at y 112, which skips
        // lines that would fall wholly under it.
        if (y <= 112)
        {
          GameMIDlet.titleFont.drawText(
                               g,
                               rank_buffer.toString(),
                               0,
                               y,
                               rankWidth,
                               rowHeight,
                               3);
        }
        if (y + nameY <= 112)
        {
          GameMIDlet.titleFont.drawTextAt(g, team, nameX, y + nameY, 20);
        }
        if (y + levelY <= 112)
        {
          GameMIDlet.infoFont.drawTextAt(
                               g,
                               GameMIDlet.texts[35] + " "
                                   + Integer.toString(total_score),
                               scoreX,
                               y + levelY, 24);
        }
        if (y + scoreY <= 112)
        {
          GameMIDlet.infoFont.drawTextAt(g, Long.toString(score),
              scoreX, y + scoreY, 24);
        }
        prev_rank = rank;
        y += rowHeight;
      }
    }
    GameScreen.resetClip(g);
    g.setColor(10321);
    g.fillRect(0, 112, 130, 130);
    drawCenterIcons(g);
    drawRightIcon(g);
  }

  private void returnToMenu()
  {
    setState((byte) 2);
  }

  private void saveGame()
  {
    GameMIDlet.savePlayerName();
  }

  private void requestScore(StringBuffer tmpbuf, String[] tmpxt,
                            BitmapFont font, int color, byte[] softkeys, ImageSet icons)
  {
    // Asks for a name. An empty answer returns to the main menu; otherwise the name is submitted.
    // Because handleResponse can call back into this method, repeated failures nest these calls
    // deeper on the stack.
    enteredName = DialogBox.inputText(GameMIDlet.highscoreStrings[5], font, color, (byte) 3, icons,
        softkeys, null, GameMIDlet.getGameCanvas(), 3, 8);
    if (!enteredName.equals(""))
      runSubmitLoop(tmpbuf, tmpxt, font, color, softkeys, icons);
    else
      setState((byte) 2);
  }

  private static void writeHandshake(DataOutputStream dos) throws IOException
  {
    // Fetch request body: the bytes 1, 1 and 3, then the score and progress + 1 as longs, then the
    // byte 10.
    dos.writeByte(1);
    dos.writeByte(1);
    dos.writeByte(3);
    dos.writeLong(GameMIDlet.score);
    dos.writeLong(GameMIDlet.progress + 1);
    dos.writeByte(10);
  }

  private void readEntries(DataInputStream dis, DeviceInfo otm) throws IOException
  {
    // Reads a row count byte, the player's rank int, then per row a string, a 3-byte tag, a long
    // time and a long score narrowed to int. Rows are numbered 1 to count. The rank read is
    // decremented first, so a read of 15 with 10 rows relabels the last row as 14 and sets
    // offListCount. A count of 0 leaves entries null.
    int count = 0;
    int rank = 1;
    offListCount = 0;
    count = dis.readByte();
    if (count == 0)
    {
      entries = null;
      return;
    }
    rank = dis.readInt();
    rank--;
    entries = new Entry[count];
    for (int i = 0; i < entries.length; i++)
    {
      entries[i] = new Entry();
      entries[i].rank = i + 1;
      entries[i].id = DeviceInfo.readString(otm.inputStream);
      byte[] bset = new byte[3];
      dis.readFully(bset);
      entries[i].tag = new String(bset);
      entries[i].time = dis.readLong();
      entries[i].score = (int) dis.readLong();
    }
    if (rank > count)
    {
      entries[count - 1].rank = rank;
      offListCount++;
    }
  }

  private void writeSubmit(DataOutputStream dos) throws IOException
  {
    // Status request body: the table type byte, then the byte 10.
    dos.writeByte(tableType);
    dos.writeByte(10);
  }

  private void downloadLanguage(StringBuffer tmpbuf, String[] tmpxt,
                                BitmapFont font, int color, byte[] softkeys, ImageSet icons)
  {
    // Runs only when no player name is stored. After a registration dialog, whose buttons depend
    // on how many soft keys are passed, it repeats type 3 requests behind a wait dialog. Status 0
    // clears the name buffer, closes the connection and asks for a name; any other status goes to
    // handleResponse, whose result decides whether to retry. An exception shows the -6 error and
    // returns to the main menu.
    if (GameMIDlet.playerName.toString().equals(""))
    {
      String mtitle = GameMIDlet.highscoreStrings[2];
      int mi;
      byte mt;
      switch (softkeys.length)
      {
      case 1:
        mi = 0;
        if (softkeys[0] == 0)
          mt = 1;
        else
          mt = 2;
        break;
      default:
        mi = 1;
        mt = 3;
        break;
      }
      if (DialogBox.runDialog(
                                 mtitle, GameMIDlet.standardFont, -15781286, mi, mt, icons,
                                 softkeys, null, GameMIDlet.getGameCanvas()) == 2)
      {
        returnToMenu();
        return;
      }
      try
      {
        boolean sret = false;
        while (!sret)
        {
          DeviceInfo otm = new DeviceInfo(3,
              new ByteArrayOutputStream());
          Thread ntt = new Thread(otm);
          ntt.start();
          DialogBox.showAndWait(GameMIDlet.highscoreStrings[8], font, color, ntt,
              GameMIDlet.getGameCanvas());
          if (otm.status == 0)
          {
            sret = true;
            tmpbuf.delete(0, tmpbuf.length());
            if (otm.inputStream != null)
              otm.inputStream.close();
            if (otm.connection != null)
              ((Connection) otm.connection).close();
            System.gc();
            requestScore(GameMIDlet.playerName, GameMIDlet.highscoreStrings,
                GameMIDlet.standardFont, -15781286, softkeys, GameMIDlet.tickSprite);
          }
          else
          {
            sret = handleResponse(tmpbuf, otm, tmpxt, font,
                color, softkeys, icons);
            if (otm.inputStream != null)
              otm.inputStream.close();
            if (otm.connection != null)
              ((Connection) otm.connection).close();
            System.gc();
          }
        }
      }
      catch (Exception e)
      {
        String err = GameMIDlet.highscoreStrings[7];
        DialogBox.runDialog(
                                   ("-6: " + err), font, color, 0, (byte) 1, icons,
                                   softkeys, null, GameMIDlet.getGameCanvas());
        setState((byte) 2);
      }
    }
  }

  private void runSubmitLoop(StringBuffer tmpbuf, String[] tmpxt,
                             BitmapFont font, int color, byte[] softkeys, ImageSet icons)
  {
    try
    {
      boolean sret = false;
      while (!sret)
      {
        DeviceInfo otm = new DeviceInfo(2,
            new ByteArrayOutputStream());
        Thread ntt = new Thread(otm);
        // The name bytes are written into the request buffer before the thread starts, so the
        // request always carries the complete name.
        otm.outputStream.write(enteredName.getBytes());
        ntt.start();
        DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, color, ntt,
            GameMIDlet.getGameCanvas());
        if (otm.status == 0)
        {
          // On success the accepted name replaces the player name buffer and is persisted.
          sret = true;
          tmpbuf.delete(0, tmpbuf.length());
          tmpbuf.insert(0, enteredName);
          saveGame();
        }
        else
          sret = handleResponse(tmpbuf, otm, tmpxt, font, color,
              softkeys, icons);
        if (otm.inputStream != null)
          otm.inputStream.close();
        if (otm.connection != null)
          ((Connection) otm.connection).close();
        System.gc();
      }
    }
    catch (Exception e)
    {
      String err = GameMIDlet.highscoreStrings[7];
      DialogBox.runDialog(("-6: " + err),
          font, color, 0, (byte) 1, icons, softkeys, null, GameMIDlet.getGameCanvas());
      setState((byte) 2);
    }
  }

  /**
   * Requests the table selected by tableType, retrying while handleResponse returns false. The
   * streams and connection are closed in finally, so they are released even when parsing throws.
   * On an exception, the error dialog's button type follows the soft-key count as in the
   * registration prompt, and the menu returns to state 2.
   */
  private void runStatusLoop(StringBuffer tmpbuf, String[] tmpxt,
                             BitmapFont font, int color, byte[] softkeys, ImageSet icons)
  {
    try
    {
      boolean sret = false;
      while (!sret)
      {
        DeviceInfo otm = new DeviceInfo(1,
            new ByteArrayOutputStream());
        Thread ntt = new Thread(otm);
        DataOutputStream dos = new DataOutputStream(otm.outputStream);
        writeSubmit(dos);
        ntt.start();
        DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, color, ntt,
            GameMIDlet.getGameCanvas());
        dos.close();
        try
        {
          if (otm.status == 0)
          {
            DataInputStream dis = new DataInputStream(
                otm.inputStream);
            if (otm.status == 0)
              readEntries(dis, otm);
            else
            {
              handleResponse(tmpbuf, otm, tmpxt, font, color,
                  softkeys, icons);
            }
            sret = true;
          }
          else
            sret = handleResponse(tmpbuf, otm, tmpxt, font, color,
                softkeys, icons);
        }
        finally
        {
          if (otm.inputStream != null)
            otm.inputStream.close();
          if (otm.connection != null)
            ((Connection) otm.connection).close();
        }
        System.gc();
      }
    }
    catch (Exception e)
    {
      String err = GameMIDlet.highscoreStrings[7];
      switch (softkeys.length)
      {
      case 1:
        if (softkeys[0] == 0)
        {
          DialogBox.runDialog(
                                     ("-6: " + err), font, color, 0, (byte) 1, icons,
                                     softkeys, null, GameMIDlet.getGameCanvas());
        }
        else
        {
          DialogBox.runDialog(
                                     ("-6: " + err), font, color, 0, (byte) 2, icons,
                                     softkeys, null, GameMIDlet.getGameCanvas());
        }
        break;
      default:
        DialogBox.runDialog(("-6: " + err),
            font, color, 0, (byte) 3, icons, softkeys, null, GameMIDlet.getGameCanvas());
        break;
      }
      setState((byte) 2);
    }
  }

  /**
   * Same request loop as the status fetch, but with the handshake body and request type 0; success
   * parses the rows into entries.
   */
  private void runFetchLoop(StringBuffer tmpbuf, BitmapFont font, int color, byte[] softkeys,
                            ImageSet icons)
  {
    try
    {
      boolean sret = false;
      while (!sret)
      {
        DeviceInfo otm = new DeviceInfo(0,
            new ByteArrayOutputStream());
        Thread ntt = new Thread(otm);
        DataOutputStream dos = new DataOutputStream(otm.outputStream);
        writeHandshake(dos);
        ntt.start();
        DialogBox.showAndWait(GameMIDlet.highscoreStrings[6], font, color, ntt,
            GameMIDlet.getGameCanvas());
        dos.close();
        try
        {
          if (otm.status == 0)
          {
            DataInputStream dis = new DataInputStream(
                otm.inputStream);
            readEntries(dis, otm);
            sret = true;
          }
          else
            sret = handleResponse(tmpbuf, otm, GameMIDlet.highscoreStrings, font, color,
                softkeys, icons);
        }
        finally
        {
          if (otm.inputStream != null)
            otm.inputStream.close();
          if (otm.connection != null)
            ((Connection) otm.connection).close();
        }
        System.gc();
      }
    }
    catch (Exception e)
    {
      String err = GameMIDlet.highscoreStrings[7];
      DialogBox.runDialog(("-6: " + err),
          font, color, 0, (byte) 1, icons, softkeys, null, GameMIDlet.getGameCanvas());
      setState((byte) 2);
    }
  }

  // Handles a failed request status; returns true when the retry loop should stop.
  private boolean handleResponse(StringBuffer tmpbuf, DeviceInfo otm,
                                 String[] tmpxt, BitmapFont font, int color, byte[] softkeys, ImageSet icons)
      throws Exception
  {
    // Each case decides whether the retry loop stops. Status 6 shows a one-byte code read from the
    // reply, and status 4 adopts a name sent by the server. Status 3 offers a suggested name:
    // answer 2 asks again, any other answer keeps the suggestion and returns false so the loop
    // resends. Statuses 7 and 2 reprompt or return to the menu, 1 and 5 return to the menu, and
    // other codes allow a retry unless the answer is 2.
    String s = "";
    int response = otm.status;
    switch (response)
    {
    case 6:
    {
      String errormsg = tmpxt[14];
      String err = GameMIDlet.highscoreStrings[7];
      String f = String.valueOf((byte) otm.inputStream.read());
      if (DialogBox.runDialog(
                                     (f + ": " + err + ". " + errormsg),
                                     font, color, 1, (byte) 3, icons, softkeys, null,
                                     GameMIDlet.getGameCanvas()) == 2)
      {
        enteredName = "";
        setState((byte) 2);
        return true;
      }
    }
      break;
    case 7:
      if (DialogBox.runDialog(GameMIDlet.highscoreStrings[1], font, color, 1, (byte) 3, icons, softkeys, null,
          GameMIDlet.getGameCanvas()) == 1)
      {
        tmpbuf.delete(0, tmpbuf.length());
        saveGame();
        requestScore(tmpbuf, GameMIDlet.highscoreStrings, font, color, softkeys, icons);
      }
      else
      {
        enteredName = "";
        tmpbuf.delete(0, tmpbuf.length());
        saveGame();
        returnToMenu();
      }
      return true;
    case 2:
      DialogBox.runDialog(
                                 GameMIDlet.highscoreStrings[10], font, color, 0, (byte) 3, icons, softkeys, null,
                                 GameMIDlet.getGameCanvas());
      requestScore(tmpbuf, tmpxt, font, color, softkeys, icons);
      return true;
    case 1:
      DialogBox.runDialog(GameMIDlet.highscoreStrings[9],
          font, color, 0, (byte) 1, icons, softkeys, null, GameMIDlet.getGameCanvas());
      returnToMenu();
      return true;
    case 5:
      s = GameMIDlet.highscoreStrings[12];
      DialogBox.runDialog(s, font, color, 0, (byte) 1, icons, softkeys, null, GameMIDlet.getGameCanvas());
      enteredName = "";
      returnToMenu();
      return true;
    case 4:
      s = DeviceInfo.readString(otm.inputStream).toUpperCase();
      DialogBox.runDialog(GameMIDlet.highscoreStrings[13] + " " + s, font, color, 0, (byte) 1, icons,
          softkeys, null, GameMIDlet.getGameCanvas());
      tmpbuf.delete(0, tmpbuf.length());
      tmpbuf.insert(0, s);
      saveGame();
      return true;
    case 3:
    {
      s = DeviceInfo.readString(otm.inputStream);
      String us = s.toUpperCase();
      s = GameMIDlet.highscoreStrings[11] + " " + us;
      int mi;
      byte mt;
      switch (softkeys.length)
      {
      case 1:
        mi = 0;
        if (softkeys[0] == 0)
          mt = 1;
        else
          mt = 2;
        break;
      default:
        mi = 1;
        mt = 3;
        break;
      }
      if (DialogBox.runDialog(s, font, color, mi,
                                     mt, icons, softkeys, null, GameMIDlet.getGameCanvas()) == 2)
      {
        requestScore(tmpbuf, tmpxt, font, color, softkeys, icons);
        return true;
      }
      else
      {
        enteredName = us;
      }
    }
      break;
    default:
    {
      s = tmpxt[7];
      String errormsg = GameMIDlet.highscoreStrings[14];
      if (DialogBox.runDialog(s + ". " + errormsg,
                                     font, color, 1, (byte) 3, icons, softkeys, null,
                                     GameMIDlet.getGameCanvas()) == 2)
      {
        enteredName = "";
        setState((byte) 2);
        return true;
      }
    }
    }
    return false;
  }

  /**
   * One score-table row. tag and rank fill the rank column, id is the name compared with
   * playerName, score appears after a text label, and time is the number drawn in the row's last
   * line.
   */
  static final class Entry
  {
    public int    rank;
    public String tag;
    public String id;

    public long     time;

    public int      score;
  }
}
