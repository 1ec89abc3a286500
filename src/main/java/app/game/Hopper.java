/*
 * Moves a multi-box actor around a walled play area and tests other actors against it. setup
 * copies the per-type tables into position, size, speed and hit-box state. tick then drives
 * updateState's cycle: horizontal drift (21), a vertical step to a chosen row (22) and a timed
 * pause (23). startJump counts hits through tickHops and switches to state 24 once hopsLeft runs
 * out. checkHit and checkHitPath test other actors against either a fixed rectangle or the per-box
 * path, and paint draws the sprite frame for the current state.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class Hopper extends Actor {
	/**
	 * Every table below is indexed by the type passed to setup; the times are compared with
	 * differences of Geometry.now() values.
	 */
	public static final int[] pauseTimes=new int[]{10000,1000,10000,3000,1000};
	public static final int[] waitTimes=new int[]{5000,3000,3000,8000,8000};
	public static final int[] fallTimes=new int[]{8000,5000,5000,5000,5000};
	public static final byte[] jumpHeights=new byte[]{6,6,8,8,9};
	public static final int[] moveGaps=new int[]{500,100,100,100,100};
	public static final int[] moveRates=new int[]{500,100,100,100,100};
	public static final int[] hopCounts=new int[]{5,3,1,1,5};
	public static final int[] startXs=new int[]{44,36,39,38,48};
	public static final int[] startYs=new int[]{16,23,18,24,23};
	public static final byte[] sizeA=new byte[]{12,7,6,7,12};
	public static final byte[] sizeB=new byte[]{16,9,12,9,16};
	public static final byte[] sizeC=new byte[]{-8,-8,-8,-8,-8};
	/**
	 * buildPath reads its three arrays in parallel, one entry per box: a gives the box width, b
	 * its height and c its vertical offset.
	 */
	public static final byte[] pathX=new byte[]{8,20,8};
	public static final byte[] pathY=new byte[]{16,22,16};
	public static final byte[] pathZ=new byte[]{-8,-15,-8};
	public static final byte[] trailX=new byte[]{39};
	public static final byte[] trailY=new byte[]{18};
	public static final byte[] trailZ=new byte[]{-12};
	public static final byte[] landX=new byte[]{38};
	public static final byte[] landY=new byte[]{24};
	public static final byte[] landZ=new byte[]{-16};
	public static final byte[] shapeX=new byte[]{6,6,24,6,6};
	public static final byte[] shapeY=new byte[]{7,16,21,16,7};
	public static final byte[] shapeZ=new byte[]{-5,-14,-12,-14,-5};
	public long startTime;
	public long stateStart;
	public byte hopsLeft;
	public byte landWidth;
	public boolean stunned;
	public boolean active;
	public boolean fellOff;
	/**
	 * Positions carry 10 fractional bits so that speeds below one pixel per tick still add up: a
	 * speedX of 500 adds 500/1024, about half a pixel, each tick.
	 */
	private int fixedX;
	private int fixedY;
	private int speedX;
	private int speedY;
	private long fallStart;
	private long pauseStart;
	private long lastMoveTime;
	private long readyTime;
	private byte state;
	private byte liftPower;
	private byte offsetX;
	private byte offsetY;
	private boolean ready;
	private int targetY;

	/**
	 * Uses up one hop; at zero or below it switches to state 24, which restarts the animation
	 * clock, and returns false.
	 */
	private boolean tickHops() {
		hopsLeft=(byte)(hopsLeft-1);
		if(hopsLeft<1) {
			setState((byte)24,Geometry.now());
			return false;
		} else
			return true;
	}

	/**
	 * Clearing the flag records the time; tick sets it back to true once more than 1000 has passed
	 * while the state is 23.
	 */
	public final void setReady(boolean flag, long time) {
		if(!flag) {
			readyTime=time;
		}
		ready=flag;
	}

	/**
	 * Must run before tick, paint or the hit tests, because it sets the state, the fixed-point
	 * position and the box layout they use.
	 */
	public final void setup(int x, int y, byte type) {
		super.kind=4;
		super.type=type;
		state=20;
		super.x=x;
		this.y=y;
		// positions are kept in fixed point with 10 fractional bits
		fixedX=x<<10;
		fixedY=y<<10;
		width=startXs[type];
		height=startYs[type];
		speedX=moveGaps[type];
		speedY=moveRates[type];
		hopsLeft=jumpHeights[type];
		// Seeds all three timers with the per-type hopCounts value instead of the current time.
		setStart(hopCounts[type]);
		// Only types 0 and 2 get setJumpParams, so for the other types the rectangle used by
		// checkHit keeps its zero defaults.
		switch(type) {
		case 0:
			buildPath(sizeA,sizeB,sizeC);
			setJumpParams();
			break;
		case 1:
			buildPath(pathX,pathY,pathZ);
			break;
		case 2:
			buildPath(trailX,trailY,trailZ);
			setJumpParams();
			break;
		case 3:
			buildPath(landX,landY,landZ);
			break;
		case 4:
			buildPath(shapeX,shapeY,shapeZ);
			break;
		default:
			break;
		}
		visible=true;
		active=true;
		ready=true;
		startTime=0L;
	}

	private final void setJumpParams() {
		switch(super.type) {
		case 0:
			liftPower=20;
			landWidth=8;
			offsetX=-10;
			offsetY=3;
			break;
		case 2:
			liftPower=23;
			landWidth=7;
			offsetX=-11;
			offsetY=6;
			break;
		default:
			break;
		}
	}

	public final int getTopY() {
		return y+offsetY;
	}

	/**
	 * Lays boxes out left to right in groups of four ints (x offset, y offset, width, height),
	 * with x starting at half the width to the left. For type 0, width 44 gives the first box
	 * x=-22, y=-8, 12x16, and the second starts at x=-10.
	 */
	private final void buildPath(byte[] a, byte[] b, byte[] c) {
		int wPos=-width>>1;
		int idx=0;
		for(int i=0;i<super.boxes.length;i++)
			switch(i%4) {
			case 0:
				super.boxes[i]=wPos;
				wPos+=a[idx];
				break;
			case 1:
				super.boxes[i]=c[idx];
				break;
			case 2:
				super.boxes[i]=a[idx];
				break;
			case 3:
				super.boxes[i]=b[idx];
				idx++;
				break;
			default:
				break;
			}
	}

	/**
	 * fallStart doubles as the animation start, so every state change restarts the sprite from its
	 * first frame.
	 */
	public final void setState(byte s, long t) {
		state=s;
		fallStart=t;
	}

	public final void setStart(long t) {
		stateStart=t;
		pauseStart=t;
		lastMoveTime=t;
	}

	/**
	 * Tests the actor against one rectangle at offsetX/offsetY from the position, liftPower wide
	 * and landWidth tall, and reports nothing while inactive or not ready.
	 */
	public final boolean checkHit(Actor a) {
		if(!active||!ready) return false;
		if(Geometry.overlaps(super.x+offsetX,y+offsetY,liftPower,landWidth,a.getX(),a.getY(),a.width,a.height)) {
			return true;
		}
		return false;
	}

	/**
	 * First rejects with the whole bounding box, then for kind 1 walks the boxes and stops at the
	 * first overlap. result[0] ends as the index of the box last tested, which is the hit box on
	 * success. Any other kind counts as a hit on box 0.
	 */
	public final boolean checkHitPath(Actor actor, int result[]) {
		if(!active||!ready) return false;
		boolean hit=false;
		if(!Geometry.overlaps(getX(),getY(),width,height,actor.getX(),actor.getY(),actor.width,actor.height)) {
			return false;
		}
		switch(actor.kind) {
		case 1:
			int iStart;
			int iStep;
			// A mover heading left is tested from the last box back, so the box nearest its
			// approach is found first.
			if(((Mover)actor).dirX<0) {
				iStart=super.count-1;
				iStep=-1;
			} else {
				iStart=0;
				iStep=1;
			}

			int frame=iStart;
			for(int i=0;!hit&&i<super.count;i++) {
				result[0]=frame;
				int base=frame<<2;
				hit=Geometry.overlaps(super.boxes[base+0]+super.x,super.boxes[base+1]+y,super.boxes[base+2],super.boxes[base+3],actor.getX(),actor.getY(),actor.width,actor.height);
				frame+=iStep;
			}

			break;
		default:
			hit=true;
			result[0]=0;
			break;
		}
		return hit;
	}

	/**
	 * Pins the actor just inside the wall it touched, resyncs fixedX so the next step starts
	 * there, and turns speedX away from the wall. A width of 44 puts the right-hand stop at
	 * x=125-22-1=102.
	 */
	private final boolean bounceOffWall() {
		boolean iw;
		if(speedX>0) {
			iw=GameMIDlet.touchesRightWall(this,5,120);
			if(iw) {
				super.x=120+5-(width>>1)-1;
				fixedX=super.x<<10;
				speedX=-Math.abs(speedX);
			}
		} else {
			iw=GameMIDlet.touchesLeftWall(this,5);
			if(iw) {
				super.x=5+(width>>1)+1;
				fixedX=super.x<<10;
				speedX=Math.abs(speedX);
			}
		}
		return iw;
	}

	/**
	 * Counts the target as reached when 4-pixel squares around y and targetY overlap, then snaps
	 * to it exactly so the fixed-point remainder does not drift.
	 */
	private final boolean moveToTarget() {
		if(Geometry.overlaps(super.x-2,y-2,4,4,super.x-2,targetY-2,4,4)) {
			y=targetY;
			fixedY=y<<10;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the body between row 49 and row 127 and sets the sign of speedY to match. With height
	 * 16 and y=56 the top is at 48, so targetY becomes 49+8+1=58 going down. Otherwise it picks 6
	 * pixels up or down at random.
	 */
	private final void chooseTarget() {
		if(y-(height>>1)<=49) {
			targetY=49+(height>>1)+1;
			speedY=Math.abs(speedY);
			return;
		} else
		if(y+(height>>1)>=120+7) {
			targetY=120+7-(height>>1)-1;
			speedY=-Math.abs(speedY);
			return;
		}
		switch(GameMIDlet.randomInt(0,1)) {
		case 0:
			targetY=y-6;
			speedY=-Math.abs(speedY);
			break;
		default:
			targetY=y+6;
			speedY=Math.abs(speedY);
			break;
		}
	}

	/**
	 * Drift in state 21 is broken first by the fallTimes limit, which starts a vertical step, and
	 * only then by the waitTimes limit, which starts a pause. A wall bounce also starts a vertical
	 * step.
	 */
	private final void updateState(long t) {
		switch(state) {
		case 20:
			break;
		case 21:
			if(t-lastMoveTime>fallTimes[super.type]) {
				chooseTarget();
				setState((byte)22,t);
			} else if(t-stateStart>waitTimes[super.type]) {
				pauseStart=t;
				setState((byte)23,t);
			} else {
				fixedX+=speedX;
				super.x=fixedX>>10;
				if(bounceOffWall()) {
					chooseTarget();
					setState((byte)22,t);
				}
			}
			break;
		// Returning to 21 resets lastMoveTime but not stateStart, so the pause timer keeps
		// counting across vertical steps.
		case 22:
			fixedY+=speedY;
			y=fixedY>>10;
			if(moveToTarget()) {
				lastMoveTime=t;
				setState((byte)21,t);
			}
			break;
		// Only type 0 leaves the pause, resetting stateStart; type 2 sets fellOff instead, and the
		// other types stay paused.
		case 23:
			switch(super.type) {
			case 0:
				if(t-pauseStart>pauseTimes[super.type]) {
					stateStart=t;
					setState((byte)21,t);
				}
				break;
			case 2:
				if(t-pauseStart>pauseTimes[super.type]) {
					fellOff=true;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public final boolean isFalling() {
		return state==23;
	}

	/**
	 * Turns off both hit tests through active and returns tickHops' answer of whether hops remain.
	 */
	public final boolean startJump(long time) {
		startTime=time;
		stunned=true;
		active=false;
		return tickHops();
	}

	public final void tick() {
		long now=Geometry.now();
		if(!ready&&state==23) {
			if(Geometry.now()-readyTime>1000L) {
				ready=true;
			}
		}
		updateState(now);
	}

	/**
	 * Picks the sprite frame from the state, with type 4 using a shifted frame numbering; elapsed
	 * is measured from the last state change.
	 */
	private final void drawState(Graphics g, long t, int x, int y) {
		long elapsed=t-fallStart;
		switch(state) {
		case 20:
		case 21:
		case 22:
			GameMIDlet.hopperSprite.drawSprite(g,0,elapsed,x,y,true);
			break;
		case 23:
			if(super.type==4) {
				GameMIDlet.hopperSprite.drawSprite(g,0,elapsed,x,y,true);
			} else {
				GameMIDlet.hopperSprite.drawSprite(g,1,elapsed,x,y,true);
			}
			break;
		case 24:
			if(super.type==4) {
				GameMIDlet.hopperSprite.drawSprite(g,1,elapsed,x,y,false);
			} else {
				GameMIDlet.hopperSprite.drawSprite(g,2,elapsed,x,y,false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Converts world to screen coordinates by subtracting the pan and clips to the 120x114 play
	 * area starting at (5,19).
	 */
	public final void paint(Graphics g, long t, int panX, int panY) {
		if(!visible) return;
		int drawX=super.x-panX;
		int drawY=y-panY;
		g.setClip(5,19,120,114);
		drawState(g,t,drawX,drawY);
	}
}
