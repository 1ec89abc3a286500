/*
 * Positions a single-cell sprite at an anchor point, picks one of thirteen frames of the shared
 * GameMIDlet.itemSprite from its direction, and moves it straight down. start must run first: it
 * records the start time used for frame timing, seeds the fixed-point position that advance steps,
 * and fills the cell's bounds. paint draws relative to a viewport offset, and advance moves
 * centerY by just under one pixel per call.
 */
package app.view;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class Avatar extends Sprite {
	/**
	 * Vertical position in fixed point with 10 fraction bits; centerY is derived from it.
	 */
	private int fixedPosition;

	/**
	 * Initialize sprite cell data.
	 * 
	 * @param cx
	 *            - x coordinate (abs) of anchor point
	 * @param cy
	 *            - y coordinate (abs) of anchor point
	 */
	public final void start(byte direction, int cx, int cy) {
		this.animState = 3;
		this.direction = direction;
		this.startTime = Clock.now();
		this.centerX = cx;
		this.centerY = cy;
		// After this, advance recomputes centerY from this value, so a centerY changed elsewhere
		// is overwritten by the next advance.
		fixedPosition = (centerY << 10);
		// actual paint-bounds
		width = 25;
		height = 13;
		// single cell
		this.allocateCells(1);
		initOffsets();
		visible = true;
	}

	/**
	 * Centers the cell on the anchor: with width 25 and height 13 each group of four becomes -12,
	 * -6, 25, 13 (x offset, y offset, width, height).
	 */
	private final void initOffsets() {
		int hh = (height >> 1), hw = (width >> 1);
		for (int c = 0; c < cellBounds.length; c++) {
			switch (c % 4) {
			case 0:
				cellBounds[c] = -(hw);
				break;
			case 1:
				cellBounds[c] = -(hh);
				break;
			case 2:
				cellBounds[c] = (width);
				break;
			case 3:
				cellBounds[c] = (height);
				break;
			}
		}
	}

	/**
	 * Paints the frame chosen by the direction.
	 * 
	 * @param time
	 *            - current absolute time
	 * @param offsetx
	 *            - position relative to given viewport
	 * @param offsety
	 */
	public final void paint(Graphics g, long time, int offsetx, int offsety) {
		long sinceBirth = time - startTime;
		// The clip is reset on every call, whether or not the sprite is visible.
		g.setClip(Screen2.clipX, Screen2.clipY, Screen2.clipWidth, 228);
		if (visible) {
			// Directions 0 to 12 each map to a fixed frame index of itemSprite; any other
			// direction draws nothing.
			switch (this.direction) {
			case 0:
				GameMIDlet.itemSprite.paintFrame(g, 7, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 1:
				GameMIDlet.itemSprite.paintFrame(g, 0, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 2:
				GameMIDlet.itemSprite.paintFrame(g, 12, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 3:
				GameMIDlet.itemSprite.paintFrame(g, 2, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 4:
				GameMIDlet.itemSprite.paintFrame(g, 8, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 5:
				GameMIDlet.itemSprite.paintFrame(g, 10, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 6:
				GameMIDlet.itemSprite.paintFrame(g, 5, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 7:
				GameMIDlet.itemSprite.paintFrame(g, 3, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 8:
				GameMIDlet.itemSprite.paintFrame(g, 1, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 9:
				GameMIDlet.itemSprite.paintFrame(g, 4, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 10:
				GameMIDlet.itemSprite.paintFrame(g, 11, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 11:
				GameMIDlet.itemSprite.paintFrame(g, 9, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			case 12:
				GameMIDlet.itemSprite.paintFrame(g, 6, sinceBirth,
						(centerX - offsetx), (centerY - offsety), true);
				break;
			default:
				return;
			}
		}
	}

	public final void advance() {
		// Adds 1000/1024 of a pixel per call: from centerY 100 the fixed value goes 102400, 103400
		// (still 100), 104400 (101), so the sprite sometimes stays on a row for two calls.
		fixedPosition += 1000;
		centerY = (fixedPosition >> 10);
	}

}
