/*
 * Moves a ball-like sprite along straight segments, computed from an anchor point, a velocity and
 * elapsed time, and reflects it off walls, boxes and other sprites. launch and setState set the
 * mode held in direction, which fixes the radius, the size and the animation that paint draws.
 * setSpeed turns speed and heading into vx and vy through the trig helpers. move derives the
 * position from startX, startY and lastTick, so every change to position or velocity must be
 * followed by saveStart, as each collision method does at its end. The collision methods push the
 * ball just outside the struck face, point its velocity away from that face and then recompute the
 * heading.
 */
package app.view;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class SteeredSprite extends Sprite {

    /**
     * Horizontal velocity, applied per 1000 Clock units of elapsed time in move. The place helpers
     * flip its sign directly, so it can disagree with heading until updateHeading recomputes it.
     */
    public int vx;
    private int vy;
    /**
     * Direction in degrees that updateVelocity turns into vx and vy. It is set by launch, turn and
     * updateHeading.
     */
    public int heading;
    /**
     * Magnitude for vx and vy; setSpeed keeps it within 0 to 180.
     */
    public int speed;
    public int frame;
    /**
     * Clock time of the last saveStart; move measures elapsed time from it.
     */
    private long lastTick;
    /**
     * In mode 52, true while the one-shot animation 4 plays instead of the looping animation 2.
     */
    public boolean waiting;
    /**
     * Position before the latest move step. The reflect methods restore it to back the ball out of
     * what it hit.
     */
    private int prevX;
    private int prevY;
    /**
     * Anchor of the current straight segment. move adds velocity times elapsed time to it.
     */
    private int startX;
    private int startY;
    /**
     * When the mode-52 one-shot animation ends, paint compares startTime with this value; a later
     * startTime switches the ball to mode 51.
     */
    public long deadline;
    /**
     * Half the ball's size, set per mode by applyStateTiming. The place helpers keep a one-pixel
     * gap beyond it.
     */
    private int radius;
    /**
     * Counts move calls down from 500. Each time it reaches zero, the speed is changed by
     * Clock.speedDelta.
     */
    private int retargetTimer;

    private final void resetRetargetTimer() {
        this.retargetTimer = 500;
    }

    public final void launch(byte state, int vel, int angle, int px, int py) {
        // setState runs before heading and speed so that mode and size are ready. heading is
        // assigned before setSpeed because setSpeed derives vx and vy from the current heading.
        // The final saveStart anchors motion at px, py with the new velocity.
        allocateCells(1);
        this.centerX = px;
        this.centerY = py;
        this.animState = 1;
        this.waiting = false;
        this.visible = true;
        this.setState(state);
        this.heading = angle;
        this.setSpeed(vel);
        this.resetRetargetTimer();
        this.saveStart();
    }

    public final void setTimed(boolean aFlag, long aStartTime) {
        // Arms or clears the mode-52 one-shot animation and sets the time it is measured from;
        // paint later compares that time with deadline.
        this.waiting = aFlag;
        this.startTime = aStartTime;
    }

    public final int frameCount() {
        // Returns the current horizontal velocity vx.
        return this.vx;
    }

    public final int animLength() {
        // Returns the current vertical velocity vy.
        return this.vy;
    }

    public final void setSpeed(int spd) {
        // Negative values are ignored, leaving speed and velocity unchanged. Values above 180 are
        // capped, e.g. 200 becomes 180. It does not re-anchor, so a caller that changes speed
        // mid-flight follows it with saveStart, as move does.
        if (spd >= 0) {
            this.speed = spd > 180 ? 180 : spd;
            this.updateVelocity(this.heading);
        }
    }

    private final void updateVelocity(int d) {
        // Multiplication binds before the shift, so each component is the trig value times speed,
        // divided by 1024 with rounding toward negative infinity. E.g. a trig value of 512 and
        // speed 100 give 51200 >> 10 = 50. A speed of zero sets both components to 0 without
        // calling the trig helpers.
        switch (this.speed) {
            case 0:
                this.vx = 0;
                this.vy = 0;
                break;
            default:
                this.vx = GameMIDlet.cos(d) * this.speed >> 10;
                this.vy = GameMIDlet.sin(d) * this.speed >> 10;
                break;
        }
    }

    public final void updateHeading() {
        // Rebuilds the heading from MathUtil.angleOf of the current vy and vx, so sign flips made
        // by the reflect and place methods take effect. It adds a small random offset from
        // randomInt(0, 5), lifts negatives by 360 and snaps shallow angles before recomputing the
        // velocity. E.g. an angle of 8 plus an offset of 3 gives 11, which snaps to 15.
        int d = MathUtil.angleOf(this.vy, this.vx) + GameMIDlet.randomInt(
                0, 5);
        if (d < 0) {
            d += 360;
        }
        d = snapHeading(d);
        this.updateVelocity(this.heading = d);
    }

    /**
     * Limits a reflected heading to the range 195..345.
     */
    private static int clampHeading(int heading) {
        // Headings 0 to 90 and 346 to 360 map to 345, while 91 to 194 map to 195, so the switch
        // between the two limits falls at 90. E.g. 30 becomes 345 and 120 becomes 195.
        if (heading > 345 && heading <= 360) {
            return 345;
        }
        if ((heading >= 0 && heading <= 90)) {
            return 345;
        }
        if (heading > 90 && heading < 195) {
            return 195;
        }
        return heading;
    }

    private static int snapHeading(int heading) {
        // Moves headings within 15 degrees of horizontal to 15, 165, 195 or 345, e.g. 8 becomes 15
        // and 190 becomes 195. Values outside 0 to 359 pass unchanged.
        if (heading >= 0 && heading < 15) {
            return 15;
        }
        if (heading >= 165 && heading < 180) {
            return 165;
        }
        if (heading >= 180 && heading < 195) {
            return 195;
        }
        if (heading >= 345 && heading < 360) {
            return 345;
        }
        return heading;
    }

    public final void turn(int aMode, int aBricksGY) {
        // Modes 0, 1, 3 and 4 mirror the heading about AngleTable.angles[aMode], and mode 2 hands
        // off to reflectVertical. Any other mode keeps da at 0 and so mirrors about 0. Unlike the
        // collision methods, it clamps instead of snapping, adds no random offset, and places the
        // ball one pixel plus its radius above aBricksGY.
        int da = 0;
        switch (aMode) {
            case 0:
            case 1:
            case 3:
            case 4:
                da = AngleTable.angles[aMode];
                break;

            case 2:
                this.reflectVertical();
                return;
        }

        // Mirror the heading about the boundary angle
        int newH = ((da << 1) - this.heading) % 360;
        // Java's % keeps the sign of the dividend, so a negative result is lifted by 360. E.g. da
        // 90 and heading 300 give (180 - 300) % 360 = -120, then 240, which the clamp leaves as it
        // is.
        if (newH < 0) {
            newH += 360;
        }
        this.heading = SteeredSprite.clampHeading(newH);
        this.updateVelocity(this.heading);
        this.centerY = aBricksGY - this.radius - 1;
        this.saveStart();
    }

    private final void placeBelow(Sprite aSprite) {
        // The place helpers put the ball's edge one pixel beyond the given face and make the
        // matching velocity component point away from it. E.g. placeAboveAt(100) with radius 4
        // sets centerY to 95 and makes vy negative. They do not re-anchor, so their callers follow
        // with updateHeading and saveStart.
        this.centerY = aSprite.getBottom() + this.radius + 1;
        this.vy = Math.abs(this.vy);
    }

    public final void placeBelowAt(int aY, int aHeight) {
        this.centerY = aY + aHeight + this.radius + 1;
        this.vy = Math.abs(this.vy);
    }

    private final void placeAbove(Sprite aSprite) {
        this.centerY = aSprite.getTop() - this.radius - 1;
        this.vy = -Math.abs(this.vy);
    }

    private final void placeAboveAt(int aY) {
        this.centerY = aY - this.radius - 1;
        this.vy = -Math.abs(this.vy);
    }

    private final void placeRight(Sprite aSprite) {
        this.centerX = aSprite.getRight() + this.radius + 1;
        this.vx = Math.abs(this.vx);
    }

    private final void placeRightAt(int aX, int aWidth) {
        this.centerX = aX + aWidth + this.radius + 1;
        this.vx = Math.abs(this.vx);
    }

    private final void placeLeft(Sprite aSprite) {
        this.centerX = aSprite.getLeft() - this.radius - 1;
        this.vx = -Math.abs(this.vx);
    }

    private final void placeLeftAt(int aX) {
        this.centerX = aX - this.radius - 1;
        this.vx = -Math.abs(this.vx);
    }

    private final void attachToBox(int aX, int aY, int aWidth, int aHeight, int aSide) {
        // Sides 5-8 are corners: the face is chosen by the direction of travel, else by the overlaps
        switch (aSide) {
            case 1: {
                this.placeAboveAt(aY);
                break;
            }
            case 2: {
                this.placeBelowAt(aY, aHeight);
                break;
            }
            case 3: {
                this.placeLeftAt(aX);
                break;
            }
            case 4: {
                this.placeRightAt(aX, aWidth);
                break;
            }
            case 5: {
            	// Top-left corner: left-and-down motion picks the top face and right-and-up motion
            	// picks the left face. Otherwise the larger overlap wins, with ties going to the
            	// top. E.g. a right edge of 105 against aX 100 gives 5 and a bottom of 52 against
            	// aY 50 gives 2, so the ball is placed above.
            	int hOverlap = Math.abs(this.getRight() - aX);
            	int vOverlap = Math.abs(this.getBottom() - aY);
            	if (this.vx < 0 && this.vy > 0) {
            		this.placeAboveAt(aY);
            	} else if (this.vx > 0 && this.vy < 0) {
            		this.placeLeftAt(aX);
            	} else if (hOverlap >= vOverlap) {
            		this.placeAboveAt(aY);
            	} else {
            		this.placeLeftAt(aX);
            	}
                break;
            }
            case 6: {
            	// Top-right corner: down-right motion picks the top face, up-left picks the right
            	// face, and otherwise the overlaps decide as in the top-left case.
            	int hOverlap = Math.abs(aX + aWidth - this.getLeft());
            	int vOverlap = Math.abs(this.getBottom() - aY);
            	if (this.vx > 0 && this.vy > 0) {
            		this.placeAboveAt(aY);
            	} else if (this.vx < 0 && this.vy < 0) {
            		this.placeRightAt(aX, aWidth);
            	} else if (hOverlap >= vOverlap) {
            		this.placeAboveAt(aY);
            	} else {
            		this.placeRightAt(aX, aWidth);
            	}
                break;
            }
            case 7: {
            	// Bottom-left corner: up-left motion picks the bottom face, down-right picks the
            	// left face, and otherwise the overlaps decide.
            	int hOverlap = Math.abs(this.getRight() - aX);
            	int vOverlap = Math.abs(aY + aHeight - this.getTop());
            	if (this.vx < 0 && this.vy < 0) {
            		this.placeBelowAt(aY, aHeight);
            	} else if (this.vx > 0 && this.vy > 0) {
            		this.placeLeftAt(aX);
            	} else if (hOverlap >= vOverlap) {
            		this.placeBelowAt(aY, aHeight);
            	} else {
            		this.placeLeftAt(aX);
            	}
                break;
            }
            case 8: {
            	// Bottom-right corner: up-right motion picks the bottom face, down-left picks the
            	// right face, and otherwise the overlaps decide.
            	int hOverlap = Math.abs(aX + aWidth - this.getLeft());
            	int vOverlap = Math.abs(aY + aHeight - this.getTop());
            	if (this.vx > 0 && this.vy < 0) {
            		this.placeBelowAt(aY, aHeight);
            	} else if (this.vx < 0 && this.vy > 0) {
            		this.placeRightAt(aX, aWidth);
            	} else if (hOverlap >= vOverlap) {
            		this.placeBelowAt(aY, aHeight);
            	} else {
            		this.placeRightAt(aX, aWidth);
            	}
                break;
            }
        }
        this.updateHeading();
        this.saveStart();
    }

    public final void attachInRange(int aX, int aY, int aWidth, int aHeight, int aSide, int aCell) {
        // With more than one cell, aCell says which cell was struck. An interior cell moves the
        // ball only vertically: above when vy is positive, below otherwise. The first cell also
        // allows the left face and the last cell the right face. Sides not handled for that cell,
        // and an aCell outside the range, move nothing, but the heading and anchor are still
        // refreshed. With a single cell, the face and corner rules of attachToBox apply.
        if (this.cellCount > 1) {
            if (aCell > 0 && aCell < this.cellCount - 1) {
                if (this.vy > 0) {
                    this.placeAboveAt(aY);
                } else {
                    this.placeBelowAt(aY, aHeight);
                }
            } else if (aCell == 0) {
                switch (aSide) {
                    case 1: {
                        this.placeAboveAt(aY);
                        break;
                    }
                    case 2: {
                        this.placeBelowAt(aY, aHeight);
                        break;
                    }
                    case 3: {
                        this.placeLeftAt(aX);
                        break;
                    }
                }
            } else if (aCell == this.cellCount - 1) {
                switch (aSide) {
                    case 1: {
                        this.placeAboveAt(aY);
                        break;
                    }
                    case 2: {
                        this.placeBelowAt(aY, aHeight);
                        break;
                    }
                    case 4: {
                        this.placeRightAt(aX, aWidth);
                        break;
                    }
                }
            }
            this.updateHeading();
            this.saveStart();
        } else {
            this.attachToBox(aX, aY, aWidth, aHeight, aSide);
        }
    }

    public final void attachToEntity(Sprite aEntity, int aSide) {
        // Uses the same face and corner rules as attachToBox, but the edges come from aEntity's
        // getTop, getBottom, getLeft and getRight instead of a given box.
        switch (aSide) {
            case 1: {
                this.placeAbove(aEntity);
                break;
            }
            case 2: {
                this.placeBelow(aEntity);
                break;
            }
            case 3: {
                this.placeLeft(aEntity);
                break;
            }
            case 4: {
                this.placeRight(aEntity);
                break;
            }
            case 5: {
            	int hOverlap = Math.abs(this.getRight() - aEntity.getLeft());
            	int vOverlap = Math.abs(this.getBottom() - aEntity.getTop());
            	if (this.vx < 0 && this.vy > 0) {
            		this.placeAbove(aEntity);
            	} else if (this.vx > 0 && this.vy < 0) {
            		this.placeLeft(aEntity);
            	} else if (hOverlap >= vOverlap) {
            		this.placeAbove(aEntity);
            	} else {
            		this.placeLeft(aEntity);
            	}
                break;
            }
            case 6: {
            	int hOverlap = Math.abs(aEntity.getRight() - this.getLeft());
            	int vOverlap = Math.abs(this.getBottom() - aEntity.getTop());
            	if (this.vx > 0 && this.vy > 0) {
            		this.placeAbove(aEntity);
            	} else if (this.vx < 0 && this.vy < 0) {
            		this.placeRight(aEntity);
            	} else if (hOverlap >= vOverlap) {
            		this.placeAbove(aEntity);
            	} else {
            		this.placeRight(aEntity);
            	}
                break;
            }
            case 7: {
            	int hOverlap = Math.abs(this.getRight() - aEntity.getLeft());
            	int vOverlap = Math.abs(aEntity.getBottom() - this.getTop());
            	if (this.vx < 0 && this.vy < 0) {
            		this.placeBelow(aEntity);
            	} else if (this.vx > 0 && this.vy > 0) {
            		this.placeLeft(aEntity);
            	} else if (hOverlap >= vOverlap) {
            		this.placeBelow(aEntity);
            	} else {
            		this.placeLeft(aEntity);
            	}
                break;
            }
            case 8: {
            	int hOverlap = Math.abs(aEntity.getRight() - this.getLeft());
            	int vOverlap = Math.abs(aEntity.getBottom() - this.getTop());
            	if (this.vx > 0 && this.vy < 0) {
            		this.placeBelow(aEntity);
            	} else if (this.vx < 0 && this.vy > 0) {
            		this.placeRight(aEntity);
            	} else if (hOverlap >= vOverlap) {
            		this.placeBelow(aEntity);
            	} else {
            		this.placeRight(aEntity);
            	}
                break;
            }
        }
        this.updateHeading();
        this.saveStart();
    }

    public final void paint(Graphics g, long aGameTime, int aOffsetX,
            int aOffsetY) {
        // Modes 50, 51 and 53 show fixed frames 0, 4 and 6, and mode 54 loops animation 1. Mode 52
        // plays the one-shot animation 4 while waiting, or loops animation 2 otherwise. Other
        // modes draw nothing. The elapsed time n runs from startTime, which setState and setTimed
        // reset.
        long n = aGameTime - this.startTime;
        if (this.visible) {
            g.setClip(Screen2.clipX, Screen2.clipY,
            		Screen2.clipWidth, 228);
            switch (this.direction) {
                case 51:
                    GameMIDlet.ballSprite.setFrame(g, 4, this.centerX
                            - aOffsetX, this.centerY - aOffsetY, (byte) 0x0);
                    break;
                case 50:
                    GameMIDlet.ballSprite.setFrame(g, 0, this.centerX
                            - aOffsetX, this.centerY - aOffsetY, (byte) 0x0);
                    break;
                case 52:
                    if (this.waiting) {
                        if (GameMIDlet.ballSprite.playFrame(g, 4, n,
                                this.centerX - aOffsetX, this.centerY
                                - aOffsetY, (byte) 0x0, false) == -1) {
                            // When the one-shot ends, waiting is cleared. If its start time is
                            // past deadline, the mode falls back to 51, which resets startTime and
                            // the size through setState.
                            this.waiting = false;
                            if (this.startTime > this.deadline) {
                                this.setState((byte) 51);
                                return;
                            }
                        }
                    } else {
                        GameMIDlet.ballSprite.playFrame(g, 2, n, this.centerX
                                - aOffsetX, this.centerY - aOffsetY, true);
                    }
                    break;
                case 53:
                    GameMIDlet.ballSprite.setFrame(g, 6, this.centerX
                            - aOffsetX, this.centerY - aOffsetY, (byte) 0x0);
                    break;
                case 54:
                    GameMIDlet.ballSprite.playFrame(g, 1, n, this.centerX
                            - aOffsetX, this.centerY - aOffsetY, true);
                    break;
                default:
                    break;
            }
        }
    }

    // Events
    public final void setState(byte aMode) {
        // Changing mode restarts the animation clock, resizes the ball for the new mode and
        // re-anchors motion at the current position.
        this.direction = aMode;
        this.startTime = Clock.now();
        this.applyStateTiming();
        this.saveStart();
    }

    private final void applyStateTiming() {
        // Mode 53 gets radius 10, and modes 50, 51, 52 and 54 get radius 4; any other mode keeps
        // the previous radius. Width and height are then recomputed as twice the radius, e.g. 20
        // by 20 for mode 53, before the cells are laid out.
        switch (this.direction) {
            case 53:
                this.radius = 10;
                break;
            case 54:
            case 51:
            case 52:
            case 50:
                this.radius = 4;
                break;
            default:
                break;
        }
        this.width = this.radius << 1;
        this.height = this.width;
        this.layoutCells();
    }

    public final void saveStart() {
        // Starts a new straight segment. move measures from this time and position, so this must
        // follow any change to position, vx or vy.
        this.lastTick = Clock.now();
        this.startX = this.centerX;
        this.startY = this.centerY;
    }

    // Updaters
    public final void move() {
        // Does nothing at zero speed, which also pauses the retarget countdown. The position is
        // the anchor plus velocity times elapsed time over 1000, computed in long so that long
        // elapsed times cannot overflow int; e.g. vx 120 after 250 units adds 30. The previous
        // position is kept for the reflect methods.
        if (this.speed > 0) {
            long dt = Clock.now() - this.lastTick;
            this.prevX = this.centerX;
            this.centerX = (int)(this.startX + (long)this.vx * dt / 1000L);
            this.prevY = this.centerY;
            this.centerY = (int)(this.startY + (long)this.vy * dt / 1000L);
            // Every 500 calls the speed changes by Clock.speedDelta. setSpeed caps the result at
            // 180 and ignores it if negative. The segment is then re-anchored because vx and vy
            // may have changed.
            if (--this.retargetTimer == 0) {
                this.resetRetargetTimer();
                this.setSpeed(this.speed + Clock.speedDelta);
                this.saveStart();
            }
        }
    }

    public final void bounceY(int aTop) {
        // Undoes the last horizontal step, sets y to aTop and reverses vertical motion. vy is
        // flipped before updateHeading because the heading is rebuilt from vx and vy, and
        // saveStart runs last so the next move starts from here.
        this.centerX = this.prevX;
        this.centerY = aTop;
        this.vy = -this.vy;
        this.updateHeading();
        this.saveStart();
    }

    public final void reflectVertical() {
        // Restores the position before the last move step on both axes and reverses vertical
        // motion, in the same order as bounceY.
        this.centerX = this.prevX;
        this.centerY = this.prevY;
        this.vy = -this.vy;
        this.updateHeading();
        this.saveStart();
    }

    public final void reflectHorizontal(int aLeft) {
        // Side-wall counterpart of bounceY: x is set to aLeft, y is restored and vx is reversed
        // before the heading and anchor are refreshed.
        this.centerX = aLeft;
        this.centerY = this.prevY;
        this.vx = -this.vx;
        this.updateHeading();
        this.saveStart();
    }
}
