/*
 * Runs a modal text box on a Screen2 canvas and blocks the calling thread until it is answered.
 * The constructor wraps the text and sizes and centers the box; setContent and layoutContent place
 * the button icons or labels along its bottom edge. loop alternates handleInput and a forced
 * repaint until an input clears looping. The static entry points install the dialog in
 * canvas.dialog for the duration and null it afterwards. Text-input mode shares the
 * GameMIDlet.inputText buffer and flags with the key handling outside this class.
 */
package app.view;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class DialogBox {

    private static final int screenWidth = Screen.screenWidth;
    private static final int screenHeight = Screen.screenHeight;

    /** scrolling support */
    public boolean scrollable = false;
    public int scrollRange = 0;
    private boolean firstFrame = true;
    public int scrollPos = 0;
    public int hiddenLines = 0;
    /**
     * Sub-line scroll resolution: scrollPos / scrollStep is the first visible line and the
     * remainder is a fraction of a line.
     */
    public int scrollStep = 10;

    /** menu support */
    private String[] labels;
    private byte anchor;
    private ImageSet iconSet;
    /**
     * Holds the x coordinate of each bottom element; iconY is their shared y.
     */
    private int[] lineY;
    private byte[] lineIcons;
    private int iconY;

    /** text formatting fields */
    private String text;
    private BitmapFont font;
    private int textWidth;

    /** position fields */
    private int top;
    private int left;
    private int boxHeight;

    /** exit conditions */
    private boolean looping;
    public int blinkCounter;
    public Screen2 canvas;

    // +++++ text input semantics +++++
    public int maxLength;
    public int minLength;

    // ************* aspect ******************/
    private int color;
    private short[][] pages;

    public int result = 0;
    private int mode;// 0: accept, 1: yes/no, 2: just wait, 3: text input
    private DialogBox(String text, BitmapFont font, int mode, Screen2 c,
            ImageSet set, byte[] displayIcons) {
        canvas = c;
        this.text = text;
        this.font = font;
        left = 10;
        textWidth = screenWidth - 20;
        // Wrapping width leaves 5 pixels of padding on each side inside the frame.
        pages = this.font.wrap(this.text.toCharArray(), textWidth - 10);

        if (mode == 3) {
            // Text-input mode appends an empty row so the box height reserves a line for the input
            // field.
            short[][] tmp = new short[pages.length + 1][];
            for (int i = 0; i < pages.length; i++) {
                tmp[i] = new short[pages[i].length];
                System.arraycopy(pages[i], 0, tmp[i], 0, pages[i].length);
            }
            tmp[pages.length] = new short[] { 0, 0, 0 };
            pages = tmp;
        }
        if (set != null) {
            // icon take precedence
            boxHeight = pages.length * (this.font.height + this.font.spacing)
                    + 10 + set.getHeight(displayIcons[0]) + 10;
        } else
            boxHeight = (pages.length + 1) * (this.font.height + this.font.spacing) + 10;

        // Boxes taller than three quarters of the screen become scrollable, e.g. a 320-pixel
        // screen caps the box at 240.
        if (boxHeight > ((screenHeight * 3) / 4)) {
            boxHeight = ((screenHeight * 3) / 4);
            // rewrap to fit scroll lane
            pages = this.font.wrap(this.text.toCharArray(), textWidth - 10 - 9);
            if (set != null)// override menu icons
                hiddenLines = ((boxHeight - set.getHeight(displayIcons[0]) - 10)
                        / (this.font.height + this.font.spacing));
            else
                hiddenLines = ((boxHeight - this.font.height - this.font.spacing)
                        / (this.font.height + this.font.spacing));
            scrollable = true;// make text visible at expense of scrolling
            // scrollRange is the pixel height of the text lane and also sizes the scroll track.
            if (set != null)
                scrollRange = (boxHeight - set.getHeight(displayIcons[0]) - 10);
            else
                scrollRange = (boxHeight - this.font.height - this.font.spacing);
        }
        // Vertically centers the box: screen 320, box 240 gives top 40.
        top = ((screenHeight - boxHeight) >> 1);

        if (this.mode == 2) {
            top = ((screenHeight - boxHeight) >> 1) + this.font.height;
        } else
            this.mode = mode;
    }

    /**
     * Must follow the constructor, since layout reads top, boxHeight and textWidth.
     */
    private final void setContent(byte anchor, ImageSet set, byte[] lineIcons,
            String[] labels) {
        this.anchor = anchor;
        this.iconSet = set;
        this.labels = labels;
        this.lineIcons = lineIcons;

        switch (this.anchor) {
        case 0:
            // nothing to lay out
            lineY = new int[0];
            return;
        default:
            layoutContent();
            return;
        }
    }

    /** @req: anchor */
    private final void layoutContent() {
        int line = 0;
        switch (anchor) {
        case 1:
            // one element, left aligned
            lineY = new int[1];
            lineY[line] = (left + 5);
            if (iconSet != null) {
                // Bottom elements sit 5 pixels above the box's lower edge.
                iconY = (top + boxHeight) - iconSet.getHeight(lineIcons[line]) - 5;
            } else {
                iconY = (top + boxHeight) - font.height - 5;
            }
            break;
        case 2:
            // one element, right aligned
            lineY = new int[1];
            if (iconSet != null) {
                // Right-aligns the element with 5 pixels to the frame's right edge.
                lineY[line] = (left + textWidth - iconSet
                        .getWidth(lineIcons[line]) - 5);
                iconY = (top + boxHeight) - iconSet.getHeight(lineIcons[line]) - 5;
            } else {
                lineY[line] = (left + textWidth - font
                        .stringWidth(labels[line].toCharArray()) - 5);
                iconY = (top + boxHeight) - font.height - 5;
            }
            break;
        case 3:
            // 2 elements
            lineY = new int[2];
            lineY[line] = (left + 5);// place left element

            if (iconSet != null) {
                lineY[line + 1] = (left + textWidth
                        - iconSet.getWidth(lineIcons[line + 1]) - 5);
                // Both elements share a y taken from the left icon's height.
                iconY = (top + boxHeight) - iconSet.getHeight(lineIcons[line]) - 5;
            } else {
                lineY[line + 1] = (left + textWidth
                        - font.stringWidth(labels[line + 1].toCharArray()) - 5);
                iconY = (top + boxHeight) - font.height - 5;
            }
            break;
        case 4:
            // center
            lineY = new int[1];
            if (iconSet != null) {
                // Centers the element within the text width, offset by left.
                lineY[line] = (left + ((textWidth - iconSet
                        .getWidth(lineIcons[line])) >> 1));
                iconY = (top + boxHeight) - iconSet.getHeight(lineIcons[line]) - 5;
            } else {
                lineY[line] = (left + ((textWidth - font
                        .stringWidth(labels[line].toCharArray())) >> 1));
                iconY = (top + boxHeight) - font.height - 5;
            }
            break;
        // Anchors outside 1 to 4 leave the positions as they were.
        default:
            return;
        }
    }

    private final void paintIcons(Graphics g) {
        // Resets the clip that paintText may have narrowed to the text lane.
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int c = 0; c < lineY.length; c++)// for each icon
        {
            // fit menu options
            if (iconSet != null)
                iconSet.drawFrame(g, lineIcons[c], lineY[c], iconY, screenWidth,
                        screenHeight, Graphics.TOP | Graphics.LEFT);
            else if (labels != null)
                font.drawTextAt(g, labels[c], lineY[c], iconY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        if (firstFrame) {
            firstFrame = false;
        }
        paintText(g);
        // Icons or labels are drawn in every mode except 2, the no-input mode.
        if (mode != 2)// only wait_mode
            paintIcons(g);

    }

    private void paintText(Graphics g) {
        drawFrame(g, left, top, textWidth, boxHeight, color);
        int dx = ((scrollPos % scrollStep)
                * (font.height + font.spacing) / scrollStep);
        if (scrollable) {
            // Clip excludes the 9-pixel scroll lane on the right and the bottom row.
            g.setClip(left, top + 1, textWidth - 9, scrollRange);
            // Draws one line beyond those that fit so the line entering during a partial scroll is
            // visible.
            font.drawWrapped(g, text.toCharArray(), pages, left + 5,
                    top + 5 - dx, (textWidth - 10 - 9),
                    Graphics.TOP | Graphics.HCENTER, (scrollPos / scrollStep), hiddenLines + 1);
            // scroll indicators
            g.setClip(0, 0, screenWidth, screenHeight);
            // fill value track
            g.setColor(adjustBrightness(color, 50));
            // Track is drawn with the box color brightened by 50 per channel.
            g.fillRect(((left + textWidth) - 9), (top + 10), 5,
                    (scrollRange - 15));
            g.setClip(0, 0, screenWidth, screenHeight);

            // paint arrow heads
            // top
            g.setClip(0, 0, screenWidth, screenHeight);
            // Black once the first line is at the top, grey while more lines lie above.
            g.setColor((scrollPos / scrollStep == 0 ? 0x000000 : 0xcacaca));
            // Since left is 10 and textWidth is screenWidth - 20, this x equals left + textWidth,
            // the track's column; the four rows of width 7, 5, 3, 1 form an upward triangle.
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) - 1, top + 8, 7, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9), top + 7, 5, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) + 1, top + 6, 3, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) + 2, top + 5, 1, 1);

            // bottom
            g.setColor(((scrollPos / scrollStep) + hiddenLines >= pages.length ? 0x000000
                    : 0xcacaca));
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) - 1,
                    ((top + scrollRange + 10 - 15) + 1), 7, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9),
                    ((top + scrollRange + 10 - 15) + 2), 5, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) + 1,
                    ((top + scrollRange + 10 - 15) + 3), 3, 1);
            g.fillRect((((screenWidth + textWidth) >> 1) - 9) + 2,
                    ((top + scrollRange + 10 - 15) + 4), 1, 1);
        } else {
            // Unscrolled text starts at x 10, the same as left.
            font.drawWrapped(g, text.toCharArray(), (screenWidth - textWidth) >> 1,
                    top + 5, textWidth - 4, (boxHeight - 10), Graphics.TOP | Graphics.HCENTER,
                    pages);
        }

        if (mode == 3) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(adjustBrightness(color, -40));
            int tempHeight = font.height + font.spacing + 2;
            // A 75-pixel-wide input frame centered horizontally near the bottom of the box.
            drawFrame(g, (screenWidth - 75) >> 1,
                    ((screenHeight + boxHeight) >> 1) - (font.height << 1) + 3,
                    75, tempHeight, color);
            // Advances once per painted frame, so the blink rate follows the repaint rate.
            blinkCounter++;
            // blinking cursor
            String text2insert = GameMIDlet.inputText.toString();
            // The cursor shows for remainders 6 to 9, four frames in every ten.
            if (blinkCounter % 10 > 5) {
                text2insert = text2insert + "_";
            }
            font.drawTextAt(g, text2insert,
                    ((screenWidth - 75) >> 1) + 3,
                    ((screenHeight + boxHeight) >> 1) - font.height,
                    Graphics.LEFT | Graphics.VCENTER);
        }

    }

    /**
     * Calling thread will be suspended.
     * 
     * @param prompt
     *            - display text
     * @param mode
     *            - 0: accept, 1: yes/no
     * @param anchor
     *            - 0: none, 1: left, 2: right, 3: left and right, 4: center
     * @param labels
     *            - used when no icon set is given
     * @return the dialog result
     */
    public static int runDialog(String prompt, BitmapFont font, int lineColor,
            int mode, byte anchor, ImageSet set, byte[] displayIcons,
            String[] labels, Screen2 c) {
        // The dialog must be in canvas.dialog before loop runs its repaints.
        c.dialog = new DialogBox(prompt, font, mode, c, set, displayIcons);
        c.dialog.setContent(anchor, set, displayIcons, labels);
        c.dialog.color = lineColor;
        // Clears held keys so a press from before the dialog is not taken as an answer.
        c.clearKeys();

        c.dialog.loop();
        // Result is 0 for accept, 1 for yes and 2 for no.
        int res = c.dialog.result;
        c.dialog = null;// clear canvas field immediately after loop exit
        // clean up after popup
        System.gc();
        return res;
    }

    /**
     * Shows the text until the given thread has finished. No input is
     * handled.
     * 
     * @param prompt
     * @param signal
     * @param c
     * @throws Exception
     */
    public static void showAndWait(String prompt, BitmapFont font,
            int lineColor, Thread signal, Screen2 c) throws Exception {

        // Mode 2 skips input handling; no loop runs, so only this one paint is forced.
        c.dialog = new DialogBox(prompt, font, 2, c, null, null);
        c.dialog.color = lineColor;
        c.dialog.setContent((byte) 0, null, null, null);
        c.repaint();
        c.serviceRepaints();// trigger paint

        // If join is interrupted the exception propagates and c.dialog stays set.
        signal.join();// will block
        c.dialog = null;// clear canvas field immediately after loop exit
        // clean up after popup
        System.gc();
    }

    /**
     * Calling thread will be suspended.
     * 
     * @param prompt
     *            - display text
     * @param anchor
     *            - 0: none, 1: left, 2: right, 3: left and right, 4: center
     * @param labels
     *            - used when no icon set is given
     * @param min
     *            - minimum accepted input length
     * @param max
     *            - maximum accepted input length
     * @return the entered text
     */
    public static String inputText(String prompt, BitmapFont font,
            int lineColor, byte anchor, ImageSet set, byte[] displayIcons,
            String[] labels, Screen2 c, int min, int max) {
        c.dialog = new DialogBox(prompt, font, 3, c, set, displayIcons);
        c.dialog.setContent(anchor, set, displayIcons, labels);
        c.dialog.color = lineColor;
        c.dialog.maxLength = max;
        c.dialog.minLength = min;
        // Enables the shared input buffer and limits its length for the key handling that fills
        // it.
        GameMIDlet.textInputEnabled = true;
        GameMIDlet.maxInputLength = max;
        // Clears any text left from an earlier input.
        if (GameMIDlet.inputText.length() > 0)
            GameMIDlet.inputText.delete(0, GameMIDlet.inputText.length());
        // main loop
        c.dialog.loop();
        // post processing
        GameMIDlet.textInputEnabled = false;
        c.dialog = null;// clear canvas field immediately after loop exit
        System.gc();
        // Cancelling with an empty buffer ends the dialog and returns an empty string.
        return GameMIDlet.inputText.toString();
    }

    /**
     * Polls the canvas key flags once per frame; accept, cancel and scroll are checked in that
     * order, so more than one can act in the same frame.
     */
    private void handleInput() {
        if (mode != 2) {
            // +++accept/yes
            if ((canvas.keyHeld[4] && mode != 3) || canvas.keyHeld[5]) {
                if (mode == 1) {// yesno
                    result = 1;// yes
                    looping = false;
                } else if (mode == 0) {
                    result = 0;// accept
                    looping = false;
                } else if (mode == 3
                        && GameMIDlet.inputText.length() >= minLength
                        && GameMIDlet.inputText.length() <= maxLength) {
                    looping = false;
                }
            }

            // +++dismiss/cancel
            if (canvas.keyHeld[6]) {
                if (mode == 1) {// yesno
                    result = 2;// no
                    looping = false;
                }

                // In text mode the cancel key deletes one character; only with an empty buffer
                // does it close the dialog.
                if (mode == 3) {// text input
                    if (GameMIDlet.inputText.length() > 0)
                        GameMIDlet.inputText.deleteCharAt(GameMIDlet.inputText.length() - 1);// backspace
                    else// catch exit condition
                        looping = false;
                }
            }

            // scrolling subsystem
            if (canvas.keyHeld[2] && scrollable) {
                // Steps one line of the standard font, clamped at the top.
                scrollPos -= (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
                if (scrollPos < 0)
                    scrollPos = 0;
            }

            if (canvas.keyHeld[3] && scrollable) {
                scrollPos += (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
                if (scrollPos >= ((pages.length - hiddenLines + 1) * scrollStep))
                    scrollPos = ((pages.length - hiddenLines + 1) * scrollStep);
            }
        }// noninteractive mode also

        // Keys are cleared in every mode, so a held flag counts once per set.
        canvas.clearKeys();
    }

    /**
     * Runs on the calling thread, which is why the entry points block until an input clears
     * looping.
     */
    private void loop() {
        looping = true;
        while (looping) {
            handleInput();
            // render frame
            canvas.repaint();
            canvas.serviceRepaints();// trigger paint
            try {
                // The 10 ms sleep gives other threads time between frames; an interrupt only
                // shortens it.
                Thread.sleep(10L);// yield
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Adds weight to each 8-bit channel and clamps to 0..255, with full alpha: 0x336699 plus 50
     * gives 0xff6598cb.
     */
    private static int adjustBrightness(int rgb, int weight) {
        int red = ((rgb & 0x000000ff)) + weight;
        int green = ((rgb & 0x0000ff00) >> 8) + weight;
        int blue = ((rgb & 0x00ff0000) >> 16) + weight;

        if (red > 255)
            red = 255;
        if (red < 0)
            red = 0;
        if (green > 255)
            green = 255;
        if (green < 0)
            green = 0;
        if (blue > 255)
            blue = 255;
        if (blue < 0)
            blue = 0;

        // argb (8-8-8-8)
        return 0xff << 24 | (blue & 0xff) << 16 | (green & 0xff) << 8
                | (red & 0xff);
    }

    /**
     * Draws four nested rectangles, each inset by 1 pixel: black, white, black, then the fill
     * color; widths and heights under 7 leave no inner area.
     */
    private static void drawFrame(Graphics g, int x, int y, int width,
            int height, int bgcolor) {
        g.setColor(0xff000000);
        g.fillRect(x, y, width, height);// outer-rim
        g.setColor(0xffffffff);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);// white_edges
        g.setColor(0xff000000);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);// black_transition
        g.setColor(bgcolor);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);// inner_area
    }
}
