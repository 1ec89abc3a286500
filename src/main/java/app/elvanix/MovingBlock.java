/*
 * Simulates a block sprite that moves inside a fixed playfield. A time-driven state machine moves
 * it sideways in 10-bit fixed point, bounces it off the side walls, steps it a few pixels up or
 * down toward chosen targets, and pauses it on timers taken from per-type tables. initialize must
 * run first to set the size and build the segment rectangles. After that, update advances the
 * state, hitTest and catches test collisions, takeHit spends lives, and draw renders the current
 * state's animation.
 */
package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.AnimatedSprite;
import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

public final class MovingBlock extends Sprite {

	/**
	 * State codes 20 to 24 select the behaviour in updateState and the animation in drawEntity;
	 * stateStartTime is the time of the last setState call and serves as the animation clock.
	 */
	private byte state;
	private long stateStartTime;
	
	public byte lives;
	/**
	 * Positions with 10 fractional bits (x << 10); x and y are recomputed from them by shifting
	 * right 10 after each move.
	 */
	private int xFixed;
	private int yFixed;
	private int targetY;
	
	/**
	 * Added to the fixed-point position on every update, so 500 moves about half a pixel: from x
	 * 40 (40960), three updates give 42460, and 42460 >> 10 is 41.
	 */
	private int xSpeed;
	private int ySpeed;

	public long deathTime;
	/**
	 * Set by setMovable(false); update turns movement back on 1000 ms later, but only while the
	 * state is 23.
	 */
	private long resumeTime;
	/**
	 * Reset when a vertical step reaches its target, and by setMoveTime; state 21 starts a new
	 * vertical step once idleLimits[type] ms have passed since this time.
	 */
	private long lastHitTime;
	public long lastMoveTime;
	private long pauseStartTime;
	
	private boolean movable;
	public boolean vulnerable;
	public boolean scored;
	public boolean stopped;
	
	public byte hitHeight;
	private byte hitOffsetX;
	private byte hitOffsetY;
	private byte hitWidth;
	
	/**
	 * Once lives fall below 1 the block enters state 24 and this returns false; type 0 starts with
	 * 6 lives, so the sixth call returns false.
	 */
	private boolean decrementLives() {
		lives--;
		
		if (lives < 1) {
			setState((byte) 24, Clock.now());
			return false;
		} else {
			return true;
		}
	}
	
	public final void setMovable(boolean state, long t) {
		if (!state) { // remember when movement was halted
			resumeTime = t;
		}
		movable = state;
	}
	
	/**
	 * Per-type tables indexed by type 0 to 4: stateDelays is the pause length in state 23,
	 * moveLimits how long state 21 may run before pausing, and idleLimits how long it may go
	 * without a vertical step.
	 */
	public static final int[] stateDelays = {10000, 1000, 10000, 3000, 1000};
	public static final int[] moveLimits = {5000, 3000, 3000, 8000, 8000};
	public static final int[] idleLimits = {8000, 5000, 5000, 5000, 5000};
	
	public static final byte[] startLives = {6, 6, 8, 8, 9};
	
	public static final int[] xSpeeds = {500, 100, 100, 100, 100};
	public static final int[] ySpeeds = {500, 100, 100, 100, 100};
	public static final int[] sizes = {5, 3, 1, 1, 5};
	
	/**
	 * Each width equals the sum of that type's segment widths (type 0: 12+7+6+7+12 = 44), so the
	 * segments span the whole block.
	 */
	public static final int[] widths = {44,
										36,
										39,
										38,
										48}; 
	public static final int[] heights =  {16,
											23,
											18,
											24,
											23
											};
	
	public static final byte[] segmentWidths = {12, 7, 6, 7, 12};
	public static final byte[] segmentHeights = {16, 9, 12, 9, 16};
	public static final byte[] segmentOffsets = {-8, -8, -8, -8, -8};

    /**
     * Lives, speeds and segment count come from the type, and only types 0 and 2 get a hit box for
     * catches. The block starts in state 20, which updateState leaves alone, so it stays still
     * until setState is called from outside.
     */
    public final void initialize(int startX, int startY, byte blockType) {
    	kind = 4;
    	type = blockType;
    	state = 20;
    	
    	x = startX;
    	y = startY;
    	xFixed = x << 10;
    	yFixed = y << 10;
    	
    	width = widths[blockType];
    	height = heights[blockType];
    	xSpeed = xSpeeds[type];
    	ySpeed = ySpeeds[type];
    	lives = startLives[type];
    	
    	allocateCells(sizes[type]);
    	
    	switch (type) {
    		case 0:
    			buildShape(segmentWidths, segmentHeights, segmentOffsets);
    			configureHitBox();
    			break;
    		case 1:
    			buildShape(shapeXs, shapeYs, shapeOffsets);
    			break;
    		case 2:
    			buildShape(spikeX, spikeY, spikeOffset);
    			configureHitBox();
    			break;
    		case 3:
    			buildShape(ropeX, ropeY, ropeOffset);
    			break;
    		case 4:
    			buildShape(frameXs, frameYs, frameOffsets);
    			break;
    	}
    	
    	active = true;
		vulnerable = true;
		movable = true;
		deathTime = 0;
	}

	public static final byte[] shapeXs =	{8, 20, 8};
	public static final byte[] shapeYs =	{16, 6+16, 16};
	public static final byte[] shapeOffsets =	{-8, -8-7, -8};
	private final void configureHitBox() {
		switch(type) {
			case 0:
				hitWidth = 20;
				hitHeight = 8;
				hitOffsetX = -10;
				hitOffsetY = 3;
				break;
			case 2:
				hitWidth = 23;
				hitHeight = 7;
				hitOffsetX = -11;
				hitOffsetY = 6;
				break;
		}
	}


	public final int getHitY() {
		return y + hitOffsetY;
	}
	
	public static final byte[] spikeX = {40-1};
	public static final byte[] spikeY = {18};
	public static final byte[] spikeOffset = {-12};
	
	public static final byte[] ropeX = {40-2};
	public static final byte[] ropeY = {24};
	public static final byte[] ropeOffset = {-8-8};
	
	public static final byte[] frameXs =	{6, 6, 24, 6, 6};
	public static final byte[] frameYs =	{-8+15, -8+24, -8+29, -8+24, -8+15};
	public static final byte[] frameOffsets = {-5, -14, -12, -14, -5};
	
    // fills the segment table with x, y offset, width and height for each segment
    private final void buildShape(byte[] p_circumX, byte[] p_circumYa, byte[] p_circumYb) {
    	// The arrays arrive as widths, heights and y offsets, and segments needs four entries for
    	// each array element. x starts at minus half the block width and advances by each segment
    	// width, so for type 0 (width 44) the left edges are -22, -10, -3, 3 and 10.
    	int i = 0, x = -width >> 1, r = 0, seg = 0;
    	
    	for (i = 0; i < segments.length; i++) {
    		r = i % 4;
    		
    		switch (r) {
    			case 0:
    				segments[i] = x;
    				x += p_circumX[seg];
    				break;
    			case 1:
    				segments[i] = p_circumYb[seg];
    				break;
    			case 2:
    				segments[i] = p_circumX[seg];
    				break;
    			case 3:
    				segments[i] = p_circumYa[seg];
    				seg++;
    				break;
    		}
    	}
    }
    
	public final void setState(byte state, long t) {
		this.state = state;
		stateStartTime = t;
	}
	
	/**
	 * Restarts all three timers at t, so moveLimits, idleLimits and the pause delay are all
	 * counted from t.
	 */
	public final void setMoveTime(long t) {
		lastMoveTime = t;	
		pauseStartTime = t;
		lastHitTime = t;
	}

	/**
	 * Tests against the smaller hit box, not the segments; returns false once takeHit has cleared
	 * vulnerable.
	 */
	public final boolean catches(Sprite p_player) {
		// cannot collide unless movable.
		if (vulnerable && movable) {
			return Clock.intersects(x + hitOffsetX, y + hitOffsetY, hitWidth, hitHeight,
				                     p_player.getLeft(), p_player.getTop(), p_player.width, p_player.height);
		} else {
			return false;
		}
	}

	/**
	 * A miss on the whole bounding box returns false at once. For kind 1 the segments are scanned
	 * from the rightmost when the mover heads left and from the leftmost otherwise, so the first
	 * segment it meets is tested first. res[0] then holds the hit segment, or the last one tested
	 * on a miss. Any other kind counts the bounding overlap as a hit, with res[0] = 0.
	 */
	public final boolean hitTest(Sprite p_block, int[] res) {
		// cannot collide unless movable.
		if (vulnerable && movable) {
			boolean hit = false;
			
			// first bound test on whole entity
			if (!Clock.intersects(getLeft(), getTop(), width, height,
	                              p_block.getLeft(), p_block.getTop(), p_block.width, p_block.height)) {
				return false;
			} else {
				switch (p_block.kind) {
					case 1:
						// determine which side object is travelling in
						// scan segments based on that
						int dir, i = 0;

						if (((Mover)p_block).velocityX < 0) { // travelling left
							i = segmentCount - 1;
							dir = -1;
						} else { // travelling right
							i = 0;
							dir = 1;
						}
						
						int s = i;
						
						for (int j = 0; !hit && j < segmentCount; j++) {
							res[0] = s;
							i = s << 2;
						
							hit = Clock.intersects(segments[i + 0] + x,
									             segments[i + 1] + y,
									             segments[i + 2],
									             segments[i + 3],
									             p_block.getLeft(), p_block.getTop(), p_block.width, p_block.height);
						
							s += dir;
						}
						
						break;
					default:
						res[0] = 0;
						hit = true;
						break;
				}

				return hit;
			}
		} else {
			return false;
		}		
	}


	/**
	 * Clamps the block one pixel inside the wall and reverses xSpeed; at width 44, x becomes 126 -
	 * 22 - 1 = 103 on the right or 6 + 22 + 1 = 29 on the left. xFixed is reset as well, or the
	 * next fixed-point step would undo the clamp.
	 */
	private final boolean bounceOffWall() {
		boolean flipped;
		
		if (xSpeed > 0) {
			// right side
			flipped = GameMIDlet.isRightOf(this, 6, 120);
			
			if (flipped) {
				x = 126 - (width >> 1) - 1;
				xFixed = x << 10;
				
				// change direction
				xSpeed = -Math.abs(xSpeed);
			}
		} else {
			// left side
			flipped = GameMIDlet.isLeftOf(this, 6);
			
			if (flipped) {
				x = 6 + (width >> 1) + 1;
				xFixed = x << 10;
				
				// change direction
				xSpeed = Math.abs(xSpeed);
			}
		}
		
		return flipped;
	}
	
	/**
	 * The target counts as reached when the 4 by 4 boxes around y and targetY intersect; y then
	 * snaps to it, and yFixed is reset so no fraction carries into later moves.
	 */
	private final boolean tryMoveToTarget() {
		boolean reached = false;
		
		if (Clock.intersects(x - 2, y - 2, 4, 4,
	                       x - 2, targetY - 2, 4, 4)){ // reached target
			y = targetY;
			yFixed = y << 10;
			reached = true;
		}

		return reached;
	}
	
	private final void pickNewTarget() {
		// pick a new vertical target, turning back at the top and bottom limits
		if (y - (height >> 1) <= 54) {
			targetY = 54 + (height >> 1) + 1;
			ySpeed = Math.abs(ySpeed);
		} else if (y + (height >> 1) >= 132) {
			targetY = 132 - (height >> 1) - 1;
			ySpeed = -Math.abs(ySpeed);
		} else {
			// Away from the limits, the block steps 6 pixels up when random returns 0 and down
			// otherwise; ySpeed's sign is set here so that state 22 moves toward targetY.
			int random = GameMIDlet.random(0, 1);
			
			switch (random) {
				case 0: // up
					targetY = y - (2*3);
					ySpeed = -Math.abs(ySpeed);
					break;
				default: // down
					targetY = y + (2*3);
					ySpeed = Math.abs(ySpeed);
					break;
			}
		}		
	}

	
	/**
	 * In state 21 an overdue vertical step takes priority over an overdue pause. For type 0, 5000
	 * ms after lastMoveTime the block enters 23, waits 10000 ms, then returns to 21 with
	 * lastMoveTime reset.
	 */
	private final void updateState(long p_time) {
		switch (state) {
			case 20:
				// idle: nothing to do
				break;
			case 21:
				if (p_time - lastHitTime > idleLimits[type]) {
					pickNewTarget();
					setState((byte) 22, p_time);
				} else if (p_time - lastMoveTime > moveLimits[type]) {
					pauseStartTime = p_time;
					setState((byte) 23, p_time);
				} else {
					xFixed += xSpeed;
					x = xFixed >> 10;
					
					if (bounceOffWall()) {
						pickNewTarget();
						setState((byte) 22, p_time);
					}
				}
				break;
			case 22:
				yFixed += ySpeed;
				y = (yFixed >> 10);
				
				if (tryMoveToTarget()) {
					lastHitTime = p_time;
					setState((byte) 21, p_time);
				}
				break;
			case 23:
				switch (type) {
					case 0:
						// pause for the type's delay, then move again
						if (p_time - pauseStartTime > stateDelays[type]) {
							lastMoveTime = p_time;
							setState((byte) 21, p_time);
						}
						break;
					// Type 2 only sets scored after its delay and stays in state 23; types other
					// than 0 and 2 have no exit from 23 here.
					case 2:
						if (p_time - pauseStartTime > stateDelays[type]) {
							scored = true;
						}
						break;
				}
		}
	}
	
	public final boolean isReady() {
		if (state == 23) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Records the hit time and clears vulnerable, so catches and hitTest return false from now on;
	 * returns false once the last life is spent.
	 */
	public final boolean takeHit(long time) {
		deathTime = time;
		stopped = true;
		vulnerable = false;
		return decrementLives();
	}


	private final void drawEntity(Graphics graphics, long time, int x, int y) {
		long aniTime;
		AnimatedSprite graphixManager;
		int ani;
		boolean loop;
		
		// Measured from the last state change, so every new state starts its animation from the
		// beginning.
		aniTime = (time - stateStartTime);
		
		switch (state) {
			case 20:
			case 21:
			case 22:
				ani = 0;
				loop = true;
				break;
			// Type 4 has one animation fewer, so its indices sit one lower than the other types'.
			case 23:
				if (type == 4) {
					ani = 0;
				} else {
					ani = 1;
				}
				loop = true;
				break;
			case 24:
				if (type == 4) {
					ani = 1;
				} else {
					ani = 2;
				}
				loop = false;
				break;
			default:
				return;
		}
		
		graphixManager = GameMIDlet.bossSprite;
		graphixManager.draw(graphics, ani, aniTime, x, y, loop);
	}
	
	public final void update() {
		long t = Clock.now();
		if (!movable && state == 23) {
			if (Clock.now() - resumeTime > 1000) {
				movable = true;
			}
		}
		
		updateState(t);
	}
	
	public final void draw(Graphics g, long time, int cl, int ct) {
		if (active) {
			// Subtracts the offsets cl and ct to get screen coordinates; the clip confines drawing
			// to 120 by 114 pixels from (6, 24).
			int x = this.x - cl, y = this.y - ct;
			g.setClip(6, 24, 120, 114);
			drawEntity(g, time, x, y);
		}
	}

}
