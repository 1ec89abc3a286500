package app.view;

import javax.microedition.lcdui.Graphics;

/** basic sprite class */
public class Sprite {

	// +++++ hot ++++++

	public byte kind;

	public byte type;

	/** birth time, used for generating continuous frame sequences */
	public long stateTime;

	public int x;

	public int y;

	// +++++ cold ++++++

	public int width, height;

	/** number of cells */
	public int segmentCount;

	/** four values per cell: x offset, y offset, width, height */
	public int[] segments;

	public boolean active;

	// +++++ links
	public Sprite parent;

	public Sprite next;

	/** @return horizontal direction of motion; none for the base sprite */
	public int getDirectionX() {
		return 0;
	}

	/** @return vertical direction of motion; none for the base sprite */
	public int getDirectionY() {
		return 0;
	}

	/** Value of one component (0-3) of the given cell. */
	public final int getPartCoordinate(int pos, byte component) {
		return segments[(pos << 2) + component];
	}

	public final int getLeft() {
		return x - (width >> 1);
	}

	public final int getRight() {
		return x + (width >> 1);
	}

	public final int getTop() {
		return y - (height >> 1);
	}

	public final int getBottom() {
		return y + (height >> 1);
	}

	/**
	 * Allocates four bound values per cell; ignored unless positive.
	 * 
	 * @param numCells
	 *            - number of cells
	 */
	public final void allocateCells(int numCells) {
		if (numCells > 0) {
			segmentCount = numCells;
			segments = new int[(segmentCount << 2)];
		}

	}

	/** Splits the sprite horizontally into cells of equal width. */
	public final void refreshShape() {
		int hh = (-height >> 1), dx = (-width >> 1);
		for (int c = 0; c < segments.length; c++) {
			switch (c % 4) {
			case 0:
				segments[c] = (dx);
				dx += (width / segmentCount);
				break;
			case 1:
				segments[c] = (hh);
				break;
			case 2:
				segments[c] = (width / segmentCount);
				break;
			case 3:
				segments[c] = (height);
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
	public void draw(Graphics g, long time, int offsetx, int offsety) {
	}

}
