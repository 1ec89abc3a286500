package app.view;

import javax.microedition.lcdui.Graphics;

/** basic sprite class */
public class Sprite {

	// +++++ hot ++++++

	public byte animState;

	public byte direction;

	/** birth time, used for generating continuous frame sequences */
	public long startTime;

	public int centerX;

	public int centerY;

	// +++++ cold ++++++

	public int width, height;

	/** number of cells */
	public int cellCount;

	/** four values per cell: x offset, y offset, width, height */
	public int[] cellBounds;

	public boolean visible;

	// +++++ links
	public Sprite parent;

	public Sprite next;

	/** @return number of animation frames; none for the base sprite */
	public int frameCount() {
		return 0;
	}

	/** @return length of the animation; none for the base sprite */
	public int animLength() {
		return 0;
	}

	/** Value of one component (0-3) of the given cell. */
	public final int getCellValue(int pos, byte component) {
		return cellBounds[(pos << 2) + component];
	}

	public final int getLeft() {
		return centerX - (width >> 1);
	}

	public final int getRight() {
		return centerX + (width >> 1);
	}

	public final int getTop() {
		return centerY - (height >> 1);
	}

	public final int getBottom() {
		return centerY + (height >> 1);
	}

	/**
	 * Allocates four bound values per cell; ignored unless positive.
	 * 
	 * @param numCells
	 *            - number of cells
	 */
	public final void allocateCells(int numCells) {
		if (numCells > 0) {
			cellCount = numCells;
			cellBounds = new int[(cellCount << 2)];
		}

	}

	/** Splits the sprite horizontally into cells of equal width. */
	public final void layoutCells() {
		int hh = (-height >> 1), dx = (-width >> 1);
		for (int c = 0; c < cellBounds.length; c++) {
			switch (c % 4) {
			case 0:
				cellBounds[c] = (dx);
				dx += (width / cellCount);
				break;
			case 1:
				cellBounds[c] = (hh);
				break;
			case 2:
				cellBounds[c] = (width / cellCount);
				break;
			case 3:
				cellBounds[c] = (height);
				break;
			}
		}

	}

	/**
	 * Paints the sprite; the base sprite paints nothing.
	 * 
	 * @param time
	 *            - current absolute time
	 * @param offsetx
	 *            - position relative to given viewport
	 * @param offsety
	 */
	public void paint(Graphics g, long time, int offsetx, int offsety) {
	}

}
