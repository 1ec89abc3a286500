package app.view;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn with a system font in the font's own colours, outlined so that it reads on dark and
 * on white panels. A .nfont file holds four bytes (face, style, size, gap between lines) and two
 * ints (text colour and outline colour, 0xRRGGBB).
 */
public final class BitmapFont {

	/** The height of one line in pixels. */
	public int height;

	/** The gap between two lines in pixels. */
	public int spacing;

	private Font font;

	private int color;

	private int outline;

	public static BitmapFont load(byte[] data) {
		BitmapFont f = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			f.font = Font.getFont(in.readByte(), in.readByte(), in.readByte());
			f.spacing = in.readByte();
			f.color = in.readInt();
			f.outline = in.readInt();
		} catch (Exception e) {
			f.font = Font.getDefaultFont();
			f.color = 0xFFFFFF;
		}
		f.height = f.font.getHeight() + 2;
		return f;
	}

	/** Splits text into lines no wider than width, breaking at spaces and at '\n'. Each line is {start, length, width}. */
	public short[][] wrap(char[] text, int width) {
		Vector lines = new Vector();
		int i = 0;
		while (i < text.length) {
			int start = i;
			int end = text.length;
			int next = text.length;
			int lastSpace = -1;
			int w = 2;
			for (int j = start; j < text.length; j++) {
				char c = text[j];
				if (c == '\n') {
					end = j;
					next = j + 1;
					break;
				}
				int cw = font.charWidth(c);
				if (w + cw > width && j > start) {
					if (lastSpace > start) {
						end = lastSpace;
						next = lastSpace + 1;
					} else {
						end = j;
						next = j;
					}
					break;
				}
				if (c == ' ') {
					lastSpace = j;
				}
				w += cw;
			}
			lines.addElement(new short[] { (short) start, (short) (end - start), (short) stringWidth(text, start, end - start) });
			i = next;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	public int stringWidth(char[] text) {
		return stringWidth(text, 0, text.length);
	}

	private int stringWidth(char[] text, int offset, int length) {
		return font.charsWidth(text, offset, length) + 2;
	}

	/** Draws one line with its box placed at (x, y) by the lcdui anchor. */
	public void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		drawChars(g, chars, 0, chars.length, x, y, stringWidth(chars), anchor);
	}

	/** Draws text wrapped into the box (x, y, w, h), placed in it by the lcdui anchor. */
	public void drawText(Graphics g, String text, int x, int y, int w, int h, int anchor) {
		char[] chars = text.toCharArray();
		drawWrapped(g, chars, x, y, w, h, anchor, wrap(chars, w));
	}

	/** Draws all the lines inside the box (x, y, w, h), placed in it by the lcdui anchor. */
	public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, short[][] lines) {
		int total = lines.length * (height + spacing) - spacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - total) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - total;
		}
		drawWrapped(g, text, lines, x, y, w, (anchor & ~(Graphics.VCENTER | Graphics.BOTTOM)) | Graphics.TOP, 0, lines.length);
	}

	/** Draws count lines from first on, the first at y, each placed across (x, w) by the anchor. */
	public void drawWrapped(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor, int first, int count) {
		int left = x;
		int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
		if (h == Graphics.HCENTER) {
			left = x + (w >> 1);
		} else if (h == Graphics.RIGHT) {
			left = x + w;
		}
		for (int i = Math.max(first, 0); i < first + count && i < lines.length; i++) {
			short[] line = lines[i];
			drawChars(g, text, line[0], line[1], left, y, line[2], (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
			y += height + spacing;
		}
	}

	private void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int width, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= font.getBaselinePosition() + 1;
		}
		if (length <= 0) {
			return;
		}
		int saved = g.getColor();
		g.setFont(font);
		g.setColor(outline);
		g.drawChars(text, offset, length, x, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawChars(text, offset, length, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
		g.drawChars(text, offset, length, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawChars(text, offset, length, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawChars(text, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(saved);
	}
}
