/*
 * Shows a modal bordered text box over a GameCanvas and blocks the calling thread until it is
 * dismissed. Each static show method builds an instance, installs it as canvas.overlay and runs a
 * loop that polls key states, repaints synchronously and sleeps. When the loop ends, the overlay
 * is removed and the result or the typed text is returned. The constructor wraps and sizes the
 * text, switching to a scrolling layout above 132 pixels. Typed text is shared through
 * GameMIDlet.inputText.
 */
package app.elvanix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.view.BitmapFont;
import app.view.ImageSet;
import z.playw.hyperblocks.GameMIDlet;

public final class ScrollMenu {
	
	private String text;
	private BitmapFont font;
	
	/**
	 * Line data from font.wrap, passed back to drawWrapped; in key-input mode an empty entry {0,
	 * 0, 0} is appended to reserve a row for the input field.
	 */
	private short[][] lines;
	/**
	 * Scale of scrollPos: scrollPos / linesPerPage is the first line shown, and the remainder
	 * gives a pixel offset within that line.
	 */
	public int linesPerPage = 10;
	
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	
	public boolean scrollable = false;
	public int visibleHeight = 0;
	
	private boolean needsBackground = true;
	public int scrollPos = 0;
	/**
	 * In scrolling layouts, the constructor sets this to the number of wrapped lines that fit in
	 * the view.
	 */
	public int selectedIndex = 0;
	
	public GameCanvas canvas;
	
	private static final int MODE_OK_ONLY = 0;
	private static final int MODE_OK_CANCEL = 1;
	private static final int MODE_NOTIFY = 2;
	private static final int MODE_KEY_INPUT = 3;
	
	private static final int ACTION_OK = 1;
	private static final int ACTION_CANCEL = 2;
	
	private int mode;
	
	private int borderColor;
	
	public int maxLength;
	public int minLength;
	
	private byte actionType;
	private ImageSet iconRenderer;
	private String[] itemTexts;
	private byte[] itemIcons;
	
	/**
	 * Horizontal position of each item, set by layoutItems; scrollY is the shared top of that row.
	 */
	private int[] itemY;
	private int scrollY;
	
	private ScrollMenu(String p_text, BitmapFont p_font, int p_mode,
			           GameCanvas p_canvas, ImageSet p_iconRenderer, byte[] p_itemIcons) {
		canvas = p_canvas;
		text = p_text;
		font = p_font;
		
		boxX = 10;
		boxWidth = 112;
		
		lines = font.wrap(text.toCharArray(), boxWidth - 10);
		
		mode = p_mode;
		if (mode == MODE_KEY_INPUT) {
			short[][] t = new short[lines.length + 1][];
			
			for (int i = 0; i < lines.length; i++) {
				t[i] = new short[lines[i].length];
				System.arraycopy(lines[i], 0, t[i], 0, lines[i].length);
			}
			
			t[lines.length] = new short[] {0, 0, 0};
			
			lines = t;
		}
		
		int textHeight;
		
		// With icons, the height is all lines plus a 10-pixel gap plus the first icon's height;
		// otherwise one extra row is counted for the items. For 5 lines, font height 10 and
		// spacing 2 this gives 72, a box of 82, and boxY = (176 - 82) >> 1 = 47.
		if (p_iconRenderer != null) {
			textHeight = lines.length * (font.height + font.spacing) + 10 + p_iconRenderer.getHeight(p_itemIcons[0]);
		} else {
			textHeight = ((lines.length + 1) * (font.height + font.spacing));
		}
		
		boxHeight = textHeight + 10;
		
		// The box is capped and the text rewrapped 9 pixels narrower for the scroll bar. With no
		// icons, font height 10 and spacing 2, avail is 122, (122 - 2) / 12 = 10 lines fit, and
		// visibleHeight is 112.
		if (boxHeight > 132) {
			boxHeight = 132;
			lines = font.wrap(text.toCharArray(), (boxWidth - 10 - 9));
			
			int avail, pad;
			
			if (p_iconRenderer != null) {
				avail = boxHeight - p_iconRenderer.getHeight(p_itemIcons[0]);
				pad = 10;
			} else {
				avail = boxHeight - font.height;
				pad = font.spacing;
			}
			
			selectedIndex = (avail - pad) / (font.height + font.spacing);
			scrollable = true;
			visibleHeight = avail - 10;
		}
		
		boxY = ((176 - boxHeight) >> 1);
		
		if (mode == MODE_NOTIFY) {
			boxY = ((176 - boxHeight) >> 1) + font.height;
			return;
		}
		
		mode = p_mode;
	}
	
	private final void setItems(byte type, ImageSet iconRenderer, byte[] p_itemIcons, String[] p_itemTexts) {
		actionType = type;
		this.iconRenderer = iconRenderer;
		itemTexts = p_itemTexts;
		itemIcons = p_itemIcons;
		
		switch (actionType) {
			case 0:
				return;
			default:
				layoutItems();
				break;
		}
	}
	
	/**
	 * Items share one row at the bottom of the box: scrollY is the bottom edge minus the item
	 * height minus 5, so boxY 47, boxHeight 82 and font height 10 give 114. Left items sit 5
	 * pixels in from boxX, right items end 5 pixels before the right edge, and type 4 is centred.
	 */
	private final void layoutItems() {
		int h;
		
		switch (actionType) {
			case 1: // single item on the left
				itemY = new int[1];
				
				itemY[0] = boxX + 5;
				h = boxY + boxHeight;
				
				if (iconRenderer != null) {
					h -= iconRenderer.getHeight(itemIcons[0]);
				} else {
					h -= font.height;
				}
				
				break;
			case 2: // single item on the right
				itemY = new int[1];
				h = boxY + boxHeight;
				
				if (iconRenderer != null) {
					itemY[0] = boxX + boxWidth - iconRenderer.getWidth(itemIcons[0]) - 5;
					h -= iconRenderer.getHeight(itemIcons[0]);
				} else {
					itemY[0] = boxX + boxWidth - font.stringWidth(itemTexts[0].toCharArray()) - 5;
					h -= font.height;
				}
				
				break;
			case 3: // items on the left and on the right
				itemY = new int[2];
				
				itemY[0] = boxX + 5;
				h = boxY + boxHeight;
				
				if (iconRenderer != null) {
					itemY[1] = boxX + boxWidth - iconRenderer.getWidth(itemIcons[1]) - 5;
					h -= iconRenderer.getHeight(itemIcons[0]);
				} else {
					itemY[1] = boxX + boxWidth - font.stringWidth(itemTexts[1].toCharArray()) - 5;
					h -= font.height;
				}

				break;
			case 4: // single centered item
				itemY = new int[1];
				h = boxY + boxHeight;
				
				if (iconRenderer != null) {
					itemY[0] = boxX + ((boxWidth - iconRenderer.getWidth(itemIcons[0])) >> 1);
					h -= iconRenderer.getHeight(itemIcons[0]);
				} else {
					itemY[0] = boxX + ((boxWidth - font.stringWidth(itemTexts[0].toCharArray())) >> 1);
					h -= font.height;
				}
				break;
			default:
				return;
		}
		
		scrollY = h - 5;
	}
	
	/**
	 * Sets every other pixel, starting one pixel later on odd rows, to give a 132 by 176
	 * checkerboard; x counts rows and y columns.
	 */
	private static void fillCheckers(Graphics g, int color) {
		int x, y;
		g.setColor(color);

		for (x = 0; x < 176; x++) {
			y = ((x % 2) == 0) ? 0 : 1;
			
			for (; y < 132; y += 2) {
				g.fillRect(y, x, 1, 1);
			}
		}
	}
	
	private final void drawItems(Graphics g) {
		g.setClip(0, 0, 132, 176);
		
		for (int i = 0; i < itemY.length; i++) {
			if (iconRenderer != null) {
				iconRenderer.drawFrame(g, itemIcons[i], itemY[i], scrollY, 132, 176, Graphics.TOP | Graphics.LEFT);
			} else {
				if (itemTexts != null) {
					font.drawTextAt(g, itemTexts[i], itemY[i], scrollY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	public final void paint(Graphics g) {
		// The checkerboard is drawn only on the first paint; later paints draw just the panel and
		// items over it.
		if (needsBackground) {
			fillCheckers(g, -0x646465);
			needsBackground = false;
		}

		drawPanel(g);
		
		if (mode != MODE_NOTIFY) {
			drawItems(g);
		}
	}
	
	private void drawPanel(Graphics g) {
		drawBevel(g, boxX, boxY, boxWidth, boxHeight, borderColor);
		
		int lineDisplacement = scrollPos % linesPerPage;
		lineDisplacement = (lineDisplacement * (font.height + font.spacing)) / linesPerPage;
	
		if (scrollable) {
			g.setClip(boxX, boxY + 1, boxWidth - 9, visibleHeight);
			font.drawWrapped(g, text.toCharArray(), lines,
					   boxX + 5, boxY + 5 - lineDisplacement,
					   boxWidth - 10 - 9,
					   Graphics.TOP | Graphics.HCENTER,
					   scrollPos / linesPerPage, selectedIndex + 1);
			
			g.setClip(0, 0, 132, 176);
			
			g.setColor(adjustBrightness(borderColor, 50));
			g.fillRect(boxX + boxWidth - 9, boxY + 10, 5, visibleHeight - 5 - 10);
			
			g.setClip(0, 0, 132, 176);
			
			g.setClip(0, 0, 132, 176);
			// Up arrow: rows 7, 5, 3 and 1 pixels wide stacked upward at x 113 for the 112-pixel
			// box; black at the first line, grey otherwise.
			g.setColor((scrollPos / linesPerPage) == 0 ? 0x000000 : 0xCACACA);
			g.fillRect(((132 + boxWidth) >> 1) - 9 - 1,
					   boxY + 8,
					   7, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9,
					   boxY + 7,
					   5, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9 + 1,
					   boxY + 6,
					   3, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9 + 2,
					   boxY + 5,
					   1, 1);
			
			// Down arrow, stacked downward; black once the first shown line plus the visible line
			// count reaches the end of lines.
			g.setColor((scrollPos / linesPerPage) + selectedIndex >= lines.length ? 0x000000 : 0xCACACA);
			g.fillRect(((132 + boxWidth) >> 1) - 9 - 1,
					   boxY + visibleHeight + 5 + 5 - 15 + 1,
					   7, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9,
					   boxY + visibleHeight + 5 + 5 - 15 + 2,
					   5, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9 + 1,
					   boxY + visibleHeight + 5 + 5 - 15 + 3,
					   3, 1);
			g.fillRect(((132 + boxWidth) >> 1) - 9 + 2,
					   boxY + visibleHeight + 5 + 5 - 15 + 4,
					   1, 1);
		} else {
			font.drawWrapped(g, text.toCharArray(),
					   ((132 - boxWidth) >> 1),
					   boxY + 5,
					   boxWidth - 4,
					   boxHeight - 10,
					   Graphics.TOP | Graphics.HCENTER,
					   lines);
		}
		
		// The cursor underscore appears while blinkCounter % 10 is 6 to 9, that is 4 of every 10
		// paints.
		if (mode == MODE_KEY_INPUT) {
			g.setClip(0, 0, 132, 176);
			g.setColor(adjustBrightness(borderColor, -40));
			
			int mbheight = font.height + font.spacing + 2;
			
			drawBevel(g, 28, ((176 + boxHeight) >> 1)
		          - (font.height << 1) + 3, 75,
		        mbheight, borderColor);
			
			blinkCounter++;
			font.drawTextAt(g, GameMIDlet.inputText.toString() + ((blinkCounter % 10 > 5) ? "_" : ""), 31,
			           ((176 + boxHeight) >> 1) - font.height,
		        Graphics.VCENTER | Graphics.LEFT);
		}
	}
	
	public int blinkCounter;
	/**
	 * Returns 1 for confirm and 2 for cancel in mode 1, and 0 in mode 0. Keys are cleared first,
	 * so stale key states cannot end the loop at once.
	 */
	public static int showMenu(String p_text, BitmapFont p_font, int p_borderColour, int p_style, byte p_type, ImageSet p_iconRenderer, byte[] p_itemIcons, String[] p_itemTexts, GameCanvas p_canvas) {
		ScrollMenu tempOverlay = new ScrollMenu(p_text, p_font, p_style, p_canvas, p_iconRenderer, p_itemIcons);
		tempOverlay.setItems(p_type, p_iconRenderer, p_itemIcons, p_itemTexts);
		tempOverlay.borderColor = p_borderColour;
		p_canvas.overlay = tempOverlay;
		p_canvas.clearKeys();
		
		p_canvas.overlay.runLoop();
		
		int res = tempOverlay.result;
		p_canvas.overlay = null;
		tempOverlay = null;
		System.gc();
		
		return res;
	}
	
	/**
	 * Draws the notice once, with no input loop. If join is interrupted, the exception reaches the
	 * caller and the overlay stays installed.
	 */
	public static void showAndWait(String p_text, BitmapFont p_font, int p_borderColour, Thread t, GameCanvas p_canvas) throws Exception {
		ScrollMenu tempOverlay = new ScrollMenu(p_text, p_font, MODE_NOTIFY, p_canvas, null, null);
		tempOverlay.borderColor = p_borderColour;
		tempOverlay.setItems((byte) 0, null, null, null);
		p_canvas.overlay = tempOverlay;
		
		((Canvas) p_canvas).repaint();
		((Canvas) p_canvas).serviceRepaints();
		
		// keep the notice on screen until the given thread has finished
		t.join();
		
		p_canvas.overlay = null;
		tempOverlay = null;
		System.gc();
	}
	
	public static String showInput(String p_text, BitmapFont p_font, int p_borderColour, byte p_type, ImageSet p_iconRenderer, byte[] p_itemIcons, String[] p_itemTexts, GameCanvas p_canvas, int p_minLength, int p_maxLength) {
		// The typed text lives in GameMIDlet.inputText. It is emptied before the loop so only
		// this entry is returned.
		ScrollMenu tempOverlay = new ScrollMenu(p_text, p_font, MODE_KEY_INPUT, p_canvas, p_iconRenderer, p_itemIcons);
		p_canvas.overlay = tempOverlay;
		tempOverlay.setItems(p_type, p_iconRenderer, p_itemIcons, p_itemTexts);
		tempOverlay.borderColor = p_borderColour;
		tempOverlay.maxLength = p_maxLength;
		tempOverlay.minLength = p_minLength;
		
		GameMIDlet.textInputEnabled = true;
		GameMIDlet.maxInputLength = p_maxLength;
		
		if (GameMIDlet.inputText.length() > 0) {
			GameMIDlet.inputText.delete(0, GameMIDlet.inputText.length());
		}
		
		tempOverlay.runLoop();
		
		GameMIDlet.textInputEnabled = false;
		p_canvas.overlay = null;
		tempOverlay = null;
		System.gc();
		
		// Empty when the user left with key 6 on an empty field.
		return GameMIDlet.inputText.toString();
	}
	
	private boolean running;
	public int result = 0;
	
	/**
	 * Keys 4 and 5 confirm, but during text input only key 5 does, and only when the length is
	 * between minLength and maxLength. Key 6 cancels in mode 1; during text input it deletes the
	 * last character, or ends the loop when the field is empty. Keys are cleared after every poll.
	 */
	private void handleInput() {
		if (mode != MODE_NOTIFY) {
			if (canvas.keyStates[4] || canvas.keyStates[5]) {
				if (mode != MODE_KEY_INPUT || canvas.keyStates[5]) {
					if (mode == MODE_OK_CANCEL) {
						result = ACTION_OK;
						running = false;
					} else if (mode == MODE_OK_ONLY) {
						result = 0;
						running = false;
					} else if (mode == MODE_KEY_INPUT) {
						if (GameMIDlet.inputText.length() >= minLength && GameMIDlet.inputText.length() <= maxLength) {
							running = false;
						}
					}
				}
			}
			
			if (canvas.keyStates[6]) {
				if (mode == MODE_OK_CANCEL) {
					result = ACTION_CANCEL;
					running = false;
				}
				
				if (mode == MODE_KEY_INPUT) {
					if (GameMIDlet.inputText.length() > 0) {
						GameMIDlet.inputText.deleteCharAt(GameMIDlet.inputText.length() - 1);
					} else {
						running = false;
					}
				}
			}
			
			// Scrolls by one line pitch; the upper bound is (lines.length - selectedIndex + 1) *
			// linesPerPage, so 20 lines with 10 visible give 110.
			if (canvas.keyStates[2] && scrollable) {
				scrollPos -= (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
				if (scrollPos < 0) {
					scrollPos = 0;
				}
			}
			
			if (canvas.keyStates[3] && scrollable) {
				scrollPos += (GameMIDlet.standardFont.height + GameMIDlet.standardFont.spacing);
				if (scrollPos >= ((lines.length) - selectedIndex + 1) * linesPerPage) {
					scrollPos = ((lines.length) - selectedIndex + 1) * linesPerPage;
				}
			}
		}

		// clear all key states
		canvas.clearKeys();
	}
	
	
	/**
	 * Runs on the caller's thread until handleInput clears running; an interrupted sleep is
	 * ignored and the loop continues.
	 */
	private void runLoop() {
		running = true;
		
		while(running) {
			handleInput();
			
			((Canvas) canvas).repaint();
			((Canvas) canvas).serviceRepaints();
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * With clamping and full alpha, 0x808080 with 50 gives 0xFFB2B2B2, and a channel of 0x20 with
	 * -40 becomes 0.
	 */
	private static int adjustBrightness(int actualValue, int salt) {
		// shift each colour channel by the given amount
		int redValue = (actualValue & 0x000000ff) + salt;
		int greenValue = ((actualValue & 0x0000ff00) >> 8) + salt;
		int blueValue = ((actualValue & 0x00ff0000) >> 16) + salt;
	
		// clamp each channel to 0..255
		if (redValue > 255) redValue = 255;
		if (redValue < 0) redValue = 0;
		if (greenValue > 255) greenValue = 255;
		if (greenValue < 0) greenValue = 0;
		if (blueValue > 255) blueValue = 255;
		if (blueValue < 0) blueValue = 0;
		
		return (0xff000000 | (redValue & 0xff) | (greenValue & 0xff) << 8 | (blueValue & 0xff) << 16);
	}
	
	/**
	 * Black outer edge, white ring, black ring, then the colour inset 3 pixels on each side.
	 */
	private static void drawBevel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(0xFF000000);
		g.fillRect(x,  y,  w,  h);
		
		g.setColor(0xFFFFFFFF);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
		g.setColor(0xFF000000);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(color);
		g.fillRect(x + 3, y + 3, w - 6, h - 6);
	}

}
