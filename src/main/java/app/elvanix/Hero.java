/*
 * The player paddle sprite keeps its horizontal position in 10-bit fixed point, clamps it to the
 * playfield between x 6 and 126, and sizes itself by type. It also draws an animation chosen by
 * state and type, and tests collisions against other sprites. setPosition must run first because
 * it sets the position and allocates cells, then resets to type 31 in state 0. The draw method
 * also finishes the transition states 3 to 5 by switching type once their animation ends. A
 * cooldown blocks collisions until updateCooldown sees enough elapsed time.
 */
package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.Sprite;
import z.playw.hyperblocks.GameMIDlet;

public final class Hero extends Sprite {

	public static final int[] anchorOffsets = new int[] { 150, 170, 0, 10, 30 };
	public byte mode;
	public int moveStep;
	public int prevX;
	private boolean collidable;
	// x position in fixed point with 10 fractional bits
	private int xFixed;
	private byte state;
	private long invulnerableSince;
	public boolean sticky;

	/**
	 * draw computes its animation time as t minus stateTime, so every state change restarts the
	 * animation.
	 */
	public final void setState(byte s, long t) {
		this.stateTime = t;
		this.state = s;
	}

	public final void setPosition(int x, int y) {
		this.kind = 2;
		this.x = x;
		this.y = y;
		// In fixed point, 3000 is 3000/1024, or about 2.93 pixels per move call.
		this.moveStep = 3000;
		// For example, x = 60 gives xFixed = 61440.
		this.xFixed = this.x << 10;
		this.active = true;
		this.startCooldown(5);
		this.allocateCells(5);
		this.reset();
		this.collidable = true;
	}

	/**
	 * The width follows the type before refreshShape runs, so the shape is rebuilt from the new
	 * bounds.
	 */
	public final void setType(byte m) {
		this.type = m;
		this.applyModeBounds();
		this.refreshShape();
	}

	private void reset() {
		this.setType((byte) 31);
		this.setState((byte) 0, Clock.now());
		this.sticky = false;
	}

	/**
	 * An unknown type returns early and leaves both width and height unchanged.
	 */
	private final void applyModeBounds() {
		switch (this.type) {
			case 30:
				this.width = 20;
				break;
			case 31:
			case 33:
				this.width = 26;
				break;
			case 32:
				this.width = 32;
				break;
			default:
				return;
		}

		this.height = 8;
	}

	public final int drawFrameA(Graphics g, long t, int camX, int camY) {
		int cx = this.x - camX;
		int cy = this.y - camY;
		g.setClip(6, 24, 120, 114);
		return GameMIDlet.paddleSprite.drawItem(g, 14, t, cx, cy, (byte) 0, false);
	}

	public final int drawFrameB(Graphics g, long t, int camX, int camY) {
		int cx = this.x - camX;
		int cy = this.y - camY;
		g.setClip(6, 24, 120, 114);
		return GameMIDlet.paddleSprite.drawItem(g, 15, t, cx, cy, (byte) 0, false);
	}

	public final void draw(Graphics g, long t, int camX, int camY) {
		// This is the animation time since the last setState call.
		long dt = t - this.stateTime;
		if (!this.active) {
			return;
		}
		g.setClip(6, 24, 120, 114);
		int cx = this.x - camX;
		int cy = this.y - camY;
		Hero e2;
		byte ns;

		// States 1 and 2 are entered from idle by moveLeft and moveRight. States 3 to 5 play a
		// one-shot animation, and when drawItem returns -1 the paddle takes type 32, 30 or 33 and
		// goes back to idle.
		switch (this.state) {
			case 0:
				switch (this.type) {
					case 30:
						GameMIDlet.paddleSprite.play(g, 18, cx, cy, (byte) 0);
						return;
					case 31:
						GameMIDlet.paddleSprite.draw(g, 0, dt, cx, cy, true);
						return;
					case 32:
						GameMIDlet.paddleSprite.play(g, 27, cx, cy, (byte) 0);
						return;
					case 33:
						GameMIDlet.paddleSprite.play(g, 9, cx, cy, (byte) 0);
						return;
				}

				return;

			case 1:
				switch (this.type) {
					case 30:
						GameMIDlet.paddleSprite.draw(g, 8, dt, cx, cy, true);
						return;
					case 31:
						GameMIDlet.paddleSprite.draw(g, 2, dt, cx, cy, true);
						return;
					case 32:
						GameMIDlet.paddleSprite.draw(g, 11, dt, cx, cy, true);
						return;
					case 33:
						GameMIDlet.paddleSprite.draw(g, 5, dt, cx, cy, true);
						return;
				}

				return;

			case 2:
				switch (this.type) {
					case 30:
						GameMIDlet.paddleSprite.draw(g, 7, dt, cx, cy, true);
						return;
					case 31:
						GameMIDlet.paddleSprite.draw(g, 1, dt, cx, cy, true);
						return;
					case 32:
						GameMIDlet.paddleSprite.draw(g, 10, dt, cx, cy, true);
						return;
					case 33:
						GameMIDlet.paddleSprite.draw(g, 4, dt, cx, cy, true);
						return;
				}

				return;

			case 3:
				if (GameMIDlet.paddleSprite.drawItem(g, 9, dt, cx, cy, (byte) 0, false) == -1) {
					e2 = this;
					ns = 32;
				} else {
					return;
				}
				break;

			case 4:
				if (GameMIDlet.paddleSprite.drawItem(g, 6, dt, cx, cy, (byte) 0, false) == -1) {
					e2 = this;

					ns = 30;
				} else {
					return;
				}
				break;

			case 5:
				if (GameMIDlet.paddleSprite.drawItem(g, 3, dt, cx, cy, (byte) 0, false) == -1) {
					e2 = this;
					ns = 33;
				} else {
					return;
				}
				break;

			default:
				return;
		}

		e2.setType(ns);
		this.mode = 0;
		this.setState((byte) 0, t);
	}

	public final void moveLeft() {
		if (this.state == 0) {
			this.setState((byte) 1, Clock.now());
		}
		// For example, 61440 minus 3000 gives 58440, which shifts to x = 57.
		this.xFixed -= this.moveStep;
		this.prevX = this.x;
		this.x = this.xFixed >> 10;
		if (GameMIDlet.isLeftOf(this, 6)) {
			// With width 26 the left clamp gives x = 6 + 13 + 1 = 20. xFixed is then resynced so
			// the next step starts from the clamped value.
			this.x = 6 + (this.width >> 1) + 1;
			this.xFixed = this.x << 10;
		}
	}

	public final void moveRight() {
		if (this.state == 0) {
			this.setState((byte) 2, Clock.now());
		}
		this.xFixed += this.moveStep;
		this.prevX = this.x;
		this.x = this.xFixed >> 10;
		if (GameMIDlet.isRightOf(this, 6, 120)) {
			// With width 26 the right clamp gives x = 126 - 14 = 112.
			this.x = 126 - ((this.width >> 1) + 1);
			this.xFixed = this.x << 10;
		}
	}

	/**
	 * A kind 1 sprite with nonzero speed counts only while it moves down and its top lies no more
	 * than its own height below the paddle top. Other sprites need just bounding-box overlap, with
	 * out[0] set to 0.
	 */
	public final boolean hitTest(Sprite o, int[] out) {
		if (!this.collidable) {
			return false;
		} else {
			if ((o.kind != 1)
				|| ((Mover) o).speed == 0
				|| ((o.getDirectionY() > 0) && (o.getTop() <= this.getTop() + o.height))) {
				boolean hit = false;
				if (!Clock.intersects(this.getLeft(), this.getTop(), this.width,
						this.height, o.getLeft(), o.getTop(), o.width, o.height)) {
					return false;
				} else
					switch (o.kind) {
						default:
							out[0] = 0;
							hit = true;
							break;

						case 1:
							int i = 0;
							int dir = 1;
							if (((Mover) o).velocityX < 0) {
								i = 4;
								dir = -1;
							}
							int s;
							// test each shape rectangle, walking in the other actor's direction
							for (int k = 0; !hit && k < segmentCount; k++) {
								out[0] = i;
								// Each segment holds four ints for x offset, y offset, width and
								// height, so segment i starts at index i*4. out[0] keeps the index
								// of the segment last tested.
								s = i << 2;
								hit = Clock
										.intersects(
												this.x
														+ segments[s + 0],
												this.y
														+ segments[s + 1],
												segments[s + 2], segments[s + 3],
												o.getLeft(),
												o.getTop(), o.width,
												o.height);
								i += dir;
							}

							break;
					}
				return hit;
			} else {
				return false;
			}
		}
	}

	/**
	 * Collisions stay off from now until updateCooldown finds more than 100 units elapsed on
	 * Clock.now().
	 */
	public final void startCooldown(long now) {
		this.invulnerableSince = now;
		this.collidable = false;
	}

	/**
	 * This must be called repeatedly, because nothing else turns collisions back on.
	 */
	public final void updateCooldown() {
		if (!this.collidable) {
			long elapsed = Clock.now() - this.invulnerableSince;
			if (elapsed > 100L) {
				this.collidable = true;
			}
		}
	}

}
