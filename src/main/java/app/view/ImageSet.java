package app.view;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, either from a .gmapper file (an unsigned byte count, then x, y,
 * width and height of each frame as shorts) or as equal cells laid out row by row.
 */
public final class ImageSet {

	private final Image image;

	private short[] frameX, frameY, frameW, frameH;

	public ImageSet(Image image) {
		this.image = image;
	}

	public void loadMapper(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(AssetLoader.instance().readBytes(name)));
			int count = in.readUnsignedByte();
			allocate(count);
			for (int i = 0; i < count; i++) {
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				frameW[i] = in.readShort();
				frameH[i] = in.readShort();
			}
		} catch (Exception e) {
			allocate(0);
		}
	}

	public void setCellSize(int count, int w, int h) {
		allocate(count);
		int columns = Math.max(1, image.getWidth() / w);
		for (int i = 0; i < count; i++) {
			frameX[i] = (short) (i % columns * w);
			frameY[i] = (short) (i / columns * h);
			frameW[i] = (short) w;
			frameH[i] = (short) h;
		}
	}

	private void allocate(int count) {
		frameX = new short[count];
		frameY = new short[count];
		frameW = new short[count];
		frameH = new short[count];
	}

	public int getWidth(int frame) {
		return frameW[frame];
	}

	public int getHeight(int frame) {
		return frameH[frame];
	}

	/** Draws the frame placed at (x, y) by the lcdui anchor, showing at most w by h pixels of it. */
	public void drawFrame(Graphics g, int frame, int x, int y, int w, int h, int anchor) {
		int fw = frameW[frame];
		int fh = frameH[frame];
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= fw >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= fw;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fh >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= fh;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, Math.min(w, fw), Math.min(h, fh));
		g.drawImage(image, x - frameX[frame], y - frameY[frame], Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
}
