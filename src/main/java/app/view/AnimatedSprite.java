package app.view;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations and still frames cut from one image. A .aej file holds the image name (UTF), an
 * unsigned byte frame count with x, y, width and height of each frame as shorts, then an unsigned
 * byte animation count, each animation an unsigned byte length and that many frame numbers (unsigned
 * bytes). One pass of any animation lasts durationMs; frames are drawn centred on (x, y).
 */
public final class AnimatedSprite {

	private Image image;

	private short[] frameX, frameY, frameW, frameH;

	private byte[][] animations;

	private final int duration;

	public AnimatedSprite(byte[] data, int[] resetFrame, boolean unused, int durationMs) {
		duration = Math.max(1, durationMs);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			image = AssetLoader.instance().loadImage(in.readUTF());
			int count = in.readUnsignedByte();
			frameX = new short[count];
			frameY = new short[count];
			frameW = new short[count];
			frameH = new short[count];
			for (int i = 0; i < count; i++) {
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				frameW[i] = in.readShort();
				frameH[i] = in.readShort();
			}
			animations = new byte[in.readUnsignedByte()][];
			for (int i = 0; i < animations.length; i++) {
				animations[i] = new byte[in.readUnsignedByte()];
				in.readFully(animations[i]);
			}
		} catch (Exception e) {
			frameX = frameY = frameW = frameH = new short[0];
			animations = new byte[0][];
		}
	}

	/**
	 * Draws the frame of the animation that is due after elapsed ms and returns its number, or
	 * -1 (drawing nothing) once a non-looping animation has played through.
	 */
	public int drawItem(Graphics g, int anim, long elapsed, int x, int y, byte transform, boolean loop) {
		if (anim < 0 || anim >= animations.length || animations[anim].length == 0) {
			return -1;
		}
		byte[] frames = animations[anim];
		if (elapsed < 0) {
			elapsed = 0;
		}
		if (loop) {
			elapsed %= duration;
		} else if (elapsed >= duration) {
			return -1;
		}
		int frame = frames[(int) (elapsed * frames.length / duration)] & 0xFF;
		play(g, frame, x, y, transform);
		return frame;
	}

	public int draw(Graphics g, int anim, long elapsed, int x, int y, boolean loop) {
		return drawItem(g, anim, elapsed, x, y, (byte) 0, loop);
	}

	/** Draws one frame, centred on (x, y), turned by a lcdui.game.Sprite transform. */
	public void play(Graphics g, int frame, int x, int y, byte transform) {
		if (image == null || frame < 0 || frame >= frameW.length || frameW[frame] <= 0 || frameH[frame] <= 0) {
			return;
		}
		g.drawRegion(image, frameX[frame], frameY[frame], frameW[frame], frameH[frame], transform, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	/** The height of the animation's first frame. */
	public int itemHeight(int anim) {
		if (anim < 0 || anim >= animations.length || animations[anim].length == 0) {
			return 0;
		}
		return frameH[animations[anim][0] & 0xFF];
	}
}
