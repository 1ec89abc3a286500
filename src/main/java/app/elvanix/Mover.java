/*
 * Moves a ball by extrapolating from a saved start point and start time rather than adding a step
 * per frame. move computes the position as velocity times elapsed time, so every change of
 * velocity or position must be followed by saveStart for the next move to continue from there.
 * updateVelocity turns heading and speed into velocityX and velocityY. The bounce, steer and align
 * methods place the ball just outside what it hit, fix the sign of a velocity component, derive a
 * new heading with turn and save a new start. setType picks the size, and draw picks the animation
 * from the type.
 */
package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.MathUtil;
import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

public final class Mover extends Sprite {

    /**
     * Set by setState. While true, type 52 plays a one-shot animation in draw, which clears the
     * flag when drawItem returns -1.
     */
    public boolean exploded;
    /**
     * Half of the ball's width and height, used as the gap when placing it against an edge: 1 for
     * most types and 6 for type 53.
     */
    private int extent;
    public int heading;
    /**
     * After type 52's animation ends, draw switches it to type 51 only if stateTime is later than
     * this.
     */
    public long exitTime;
    public int speed;
    private int startX;
    private int startY;
    /**
     * Position before the latest move, so a bounce can undo the step on the axis it does not set
     * itself.
     */
    private int savedX;
    private int savedY;
    public int velocityX;
    private int velocityY;
    /**
     * Clock.now() when the current straight path began; move measures elapsed time from here.
     */
    private long startTime;
    public int savedSpeed;
    /**
     * Counts move calls down from 500; at 0 the speed rises by Clock.SPEED_STEP and the count
     * restarts.
     */
    private int ticks;

    private final void resetTimer() {
        this.ticks = 500;
    }

    public final void spawn(byte type, int speed, int heading, int x, int y) {
        this.allocateCells(1);
        this.x = x;
        this.y = y;
        this.kind = 1;
        this.exploded = false;
        this.active = true;
        this.setType(type);
        // heading is set before setSpeed, because setSpeed recomputes velocity from the current
        // heading.
        this.heading = heading;
        this.setSpeed(speed);
        this.resetTimer();
        this.saveStart();
    }

    /**
     * Sets exploded and restarts stateTime, the time draw measures the animation from.
     */
    public final void setState(boolean active, long stateTime) {
        this.exploded = active;
        this.stateTime = stateTime;
    }

    public int getDirectionX() {
        return this.velocityX;
    }

    public int getDirectionY() {
        return this.velocityY;
    }

    public final void setSpeed(int speed) {
        // Negative speeds are ignored, and anything above 180 is capped, so 200 becomes 180.
        // Velocity is recomputed but the start point is not, so a moving ball needs saveStart
        // afterwards, as move does.
        if (speed < 0) {
            return;
        }
        this.speed = speed > 180 ? 180 : speed;
        this.updateVelocity(this.heading);
    }

    private final void updateVelocity(int angle) {
        // The cos or sin value is multiplied by speed and shifted right by 10, that is divided by
        // 1024, so the trig values are taken as scaled by 1024. For example, speed 100 and a value
        // of 512 give 50.
        switch (this.speed) {
            case 0:
                this.velocityX = 0;
                this.velocityY = 0;
                break;
            default:
                this.velocityX = (this.speed * GameMIDlet.cos(angle)) >> 10;
                this.velocityY = (this.speed * GameMIDlet.sin(angle)) >> 10;
        }
    }

    public final void turn() {
        // The heading is read back from the current velocity, so callers flip a component first
        // and this follows the new direction. GameMIDlet.random(0, 5) adds a few degrees, so
        // identical bounces do not give identical headings.
        this.heading = MathUtil.atan2(this.velocityY, this.velocityX) + GameMIDlet.random(0, 5);
        // atan2 plus the random part can be negative; adding 360 brings it into the ranges
        // clampAngle tests.
        if (this.heading < 0) {
            this.heading += 360;
        }
        this.heading = clampAngle(this.heading);
        this.updateVelocity(this.heading);
    }

    public final void setType(byte type) {
        this.type = type;
        // Restarting stateTime makes the new type's animation begin from its start.
        this.stateTime = Clock.now();
        this.applyType();
        this.saveStart();
    }

    private final void applyType() {
        // Types other than 50 to 54 keep the previous extent. Width and height are twice extent:
        // 2x2 for most types and 12x12 for type 53.
        switch (this.type) {
            case 50:
                this.extent = 1;
                break;
            case 51:
                this.extent = 1;
                break;
            case 52:
                this.extent = 1;
                break;
            case 53:
                this.extent = 6;
                break;
            case 54:
                this.extent = 1;
                break;
        }
        this.width = this.extent << 1;
        this.height = this.width;
        this.refreshShape();
    }

    public final void saveStart() {
        this.startTime = Clock.now();
        this.startX = this.x;
        this.startY = this.y;
    }

    public final void move() {
        if (this.speed <= 0) {
            return;
        }
        // Position is start plus velocity times elapsed / 1000, in long arithmetic so the product
        // cannot overflow int on long paths. Velocity is therefore in pixels per 1000 clock units.
        // Example: startX 40, velocityX 60 and 500 elapsed give x 70.
        long timeDiff = Clock.now() - this.startTime;
        // The previous x and y are kept for the bounce methods to restore.
        this.savedX = this.x;
        this.x = (int) ((long) this.startX + ((long) this.velocityX * timeDiff / 1000L));
        this.savedY = this.y;
        this.y = (int) ((long) this.startY + ((long) this.velocityY * timeDiff / 1000L));
        this.ticks--;
        // After 500 moves the speed is raised and a new start is saved. Without saveStart the new
        // velocity would apply to the whole elapsed time and the ball would jump.
        if (this.ticks == 0) {
            this.resetTimer();
            this.setSpeed(this.speed + Clock.SPEED_STEP);
            this.saveStart();
        }
    }

    /**
     * For a hit on a top or bottom edge: x returns to before the last step, the caller sets y, and
     * vertical velocity flips before turn reads the new heading.
     */
    public final void bounceVertical(int y) {
        this.x = this.savedX;
        this.y = y;
        this.velocityY = -this.velocityY;
        this.turn();
        this.saveStart();
    }

    /**
     * The same as bounceVertical for a side edge: y is restored, the caller sets x, and horizontal
     * velocity flips.
     */
    public final void bounceHorizontal(int x) {
        this.x = x;
        this.y = this.savedY;
        this.velocityX = -this.velocityX;
        this.turn();
        this.saveStart();
    }

    /**
     * Used by steer for edge 2: both axes return to the previous position and only vertical
     * velocity flips.
     */
    public final void reverse() {
        this.x = this.savedX;
        this.y = this.savedY;
        this.velocityY = -this.velocityY;
        this.turn();
        this.saveStart();
    }

    // Keeps the heading away from nearly horizontal directions
    private static int clampAngle(int angle) {
        // Angles within 15 degrees of 0 or 180 are pushed out: 10 becomes 15, 170 becomes 165, 190
        // becomes 195 and 350 becomes 345. Others pass through unchanged, including values of 360
        // and above.
        if ((angle < 0 || angle >= 15) && ((angle < 165 || angle >= 180) && ((angle < 180 || angle >= 195) && (angle < 345 || angle >= 360)))) {
            return angle;
        }
        if (angle >= 0 && angle < 15) {
            return 15;
        }
        if (angle >= 165 && angle < 180) {
            return 165;
        }
        if (angle >= 180 && angle < 195) {
            return 195;
        }
        if (angle < 345 || angle >= 360) {
            return angle;
        }
        return 345;
    }

    public final void steer(int edge, int targetY) {
        // Edges 0, 1, 3 and 4 mirror the heading about the angle Hero.anchorOffsets[edge], giving
        // 2 * offset - heading. Java's % keeps the sign, so negative results are wrapped below.
        switch (edge) {
            case 0:
                this.heading = (Hero.anchorOffsets[edge] * 2 - this.heading) % 360;
                break;
            case 1:
                this.heading = (Hero.anchorOffsets[edge] * 2 - this.heading) % 360;
                break;
            case 2:
                // Edge 2 undoes the last step and returns without the clamp or the y placement.
                this.reverse();
                return;
            case 3:
                this.heading = (Hero.anchorOffsets[edge] * 2 - this.heading) % 360;
                break;
            case 4:
                this.heading = (Hero.anchorOffsets[edge] * 2 - this.heading) % 360;
                break;
            default:
                // Any other edge mirrors about the horizontal axis. For example, heading 30 gives
                // -30, then 330 after wrapping, which clampAngleUp keeps.
                this.heading = -this.heading % 360;
                break;
        }
        if (this.heading < 0) {
            this.heading += 360;
        }
        this.heading = clampAngleUp(this.heading);
        this.updateVelocity(this.heading);

        // The ball is placed extent + 1 pixels above targetY, and a new start is saved from there.
        this.y = targetY - this.extent - 1;
        this.saveStart();
    }

    // Forces the heading into the upward range
    private static int clampAngleUp(int angle) {
        // For 0 to 360 the result lies in 195..345: 0 to 90 and anything above 345 go to 345, 91
        // to 194 go to 195, and 195 to 345 pass. Negative input passes unchanged.
        if (angle > 345 && angle <= 360) {
            return 345;
        }
        if (angle < 0 || angle > 90) {
            if (angle > 90 && angle < 195) {
                return 195;
            }
            return angle;
        }
        return 345;
    }

    /**
     * Each align helper puts the ball extent + 1 pixels beyond one edge and forces the velocity
     * sign away from that edge. Using abs instead of a flip gives the same result even if the
     * velocity already pointed away.
     */
    private final void alignAfter(Sprite other) {
        this.y = other.getBottom() + this.extent + 1;
        this.velocityY = Math.abs(this.velocityY);
    }

    /**
     * Places the ball below bottom + gap; callers pass a rectangle's top and height, so that sum
     * is the rectangle's bottom edge.
     */
    public final void alignAt(int bottom, int gap) {
        this.y = bottom + gap + this.extent + 1;
        this.velocityY = Math.abs(this.velocityY);
    }

    private final void alignBefore(Sprite other) {
        this.y = other.getTop() - this.extent - 1;
        this.velocityY = -Math.abs(this.velocityY);
    }

    private final void alignBeforeAt(int top) {
        this.y = top - this.extent - 1;
        this.velocityY = -Math.abs(this.velocityY);
    }

    private final void alignRight(Sprite other) {
        this.x = other.getRight() + this.extent + 1;
        this.velocityX = Math.abs(this.velocityX);
    }

    private final void alignRightAt(int x, int width) {
        this.x = x + width + this.extent + 1;
        this.velocityX = Math.abs(this.velocityX);
    }

    private final void alignLeft(Sprite other) {
        this.x = other.getLeft() - this.extent - 1;
        this.velocityX = -Math.abs(this.velocityX);
    }

    private final void alignLeftAt(int left) {
        this.x = left - this.extent - 1;
        this.velocityX = -Math.abs(this.velocityX);
    }

    /**
     * dir 1 to 4 are the top, bottom, left and right faces of the rectangle, and 5 to 8 its
     * top-left, top-right, bottom-left and bottom-right corners.
     */
    private final void steerTo(int left, int top, int width, int height, int dir) {
        switch (dir) {
            case 1:
                this.alignBeforeAt(top);
                break;
            case 2:
                this.alignAt(top, height);
                break;
            case 3:
                this.alignLeftAt(left);
                break;
            case 4:
                this.alignRightAt(left, width);
                break;
            case 5: {
                // At the top-left corner, moving left and down means the top face and moving right
                // and up means the left face. Otherwise dx (ball right to rectangle left) is
                // compared with dy (ball bottom to rectangle top), and dx >= dy picks the top.
                // Example: dx 3 and dy 1 give the top face.
                int dx = Math.abs(this.getRight() - left);
                int dy = Math.abs(this.getBottom() - top);
                if (this.velocityX < 0 && this.velocityY > 0) {
                    this.alignBeforeAt(top);
                    break;
                }
                if (this.velocityX > 0 && this.velocityY < 0) {
                    this.alignLeftAt(left);
                    break;
                }
                if (dx >= dy) {
                    this.alignBeforeAt(top);
                    break;
                }
                this.alignLeftAt(left);
                break;
            }
            case 6: {
                // Top-right follows the same rules as case 5, with the right face in place of the
                // left.
                int dx = Math.abs(left + width - this.getLeft());
                int dy = Math.abs(this.getBottom() - top);
                if (this.velocityX > 0 && this.velocityY > 0) {
                    this.alignBeforeAt(top);
                    break;
                }
                if (this.velocityX < 0 && this.velocityY < 0) {
                    this.alignRightAt(left, width);
                    break;
                }
                if (dx >= dy) {
                    this.alignBeforeAt(top);
                    break;
                }
                this.alignRightAt(left, width);
                break;
            }
            case 7: {
                int dx = Math.abs(this.getRight() - left);
                int dy = Math.abs(top + height - this.getTop());
                if (this.velocityX < 0 && this.velocityY < 0) {
                    this.alignAt(top, height);
                    break;
                }
                if (this.velocityX > 0 && this.velocityY > 0) {
                    this.alignLeftAt(left);
                    break;
                }
                if (dx >= dy) {
                    this.alignAt(top, height);
                    break;
                }
                this.alignLeftAt(left);
                break;
            }
            case 8: {
                int dx = Math.abs(left + width - this.getLeft());
                int dy = Math.abs(top + height - this.getTop());
                if (this.velocityX > 0 && this.velocityY < 0) {
                    this.alignAt(top, height);
                    break;
                }
                // Moving left and down, or dx < dy, picks the right face; otherwise the bottom.
                if (this.velocityX < 0 && this.velocityY > 0 || dx < dy) {
                    this.alignRightAt(left, width);
                    break;
                }
                this.alignAt(top, height);
            }
        }
        // turn reads the heading from the velocity signs just forced, and saveStart makes move
        // continue from the new position.
        this.turn();
        this.saveStart();
    }

    public final void bounceOffRect(int left, int top, int w, int h, int dir, int idx) {
        // When this sprite has several segments, idx picks the one that hit. Middle segments
        // bounce only vertically, by the sign of velocityY; the first can also use the left face
        // and the last the right face. A dir not handled for that segment leaves the position
        // unchanged, though turn and saveStart still run.
        if (this.segmentCount > 1) {
            if (idx > 0 && idx < this.segmentCount - 1) {
                if (this.velocityY > 0) {
                    this.alignBeforeAt(top);
                } else {
                    this.alignAt(top, h);
                }
            } else if (idx == 0) {
                switch (dir) {
                    case 1:
                        this.alignBeforeAt(top);
                        break;
                    case 2:
                        this.alignAt(top, h);
                        break;
                    case 3:
                        this.alignLeftAt(left);
                        break;
                }
            } else if (idx == this.segmentCount - 1) {
                switch (dir) {
                    case 1:
                        this.alignBeforeAt(top);
                        break;
                    case 2:
                        this.alignAt(top, h);
                        break;
                    case 4:
                        this.alignRightAt(left, w);
                        break;
                }
            }
            this.turn();
            this.saveStart();
        } else {
            // A single-segment sprite uses the full face and corner rules.
            this.steerTo(left, top, w, h, dir);
        }
    }

    /**
     * The same face and corner rules as steerTo, with the edges taken from another sprite instead
     * of a rectangle.
     */
    public final void bounce(Sprite other, int dir) {
        switch (dir) {
            case 1:
                this.alignBefore(other);
                break;
            case 2:
                this.alignAfter(other);
                break;
            case 3:
                this.alignLeft(other);
                break;
            case 4:
                this.alignRight(other);
                break;
            case 5: {
                int dx = Math.abs(this.getRight() - other.getLeft());
                int dy = Math.abs(this.getBottom() - other.getTop());
                if (this.velocityX < 0 && this.velocityY > 0) {
                    this.alignBefore(other);
                    break;
                }
                if (this.velocityX > 0 && this.velocityY < 0) {
                    this.alignLeft(other);
                    break;
                }
                if (dx >= dy) {
                    this.alignBefore(other);
                    break;
                }
                this.alignLeft(other);
                break;
            }
            case 6: {
                int dx = Math.abs(other.getRight() - this.getLeft());
                int dy = Math.abs(this.getBottom() - other.getTop());
                if (this.velocityX > 0 && this.velocityY > 0) {
                    this.alignBefore(other);
                    break;
                }
                if (this.velocityX < 0 && this.velocityY < 0) {
                    this.alignRight(other);
                    break;
                }
                if (dx >= dy) {
                    this.alignBefore(other);
                    break;
                }
                this.alignRight(other);
                break;
            }
            case 7: {
                int dx = Math.abs(this.getRight() - other.getLeft());
                int dy = Math.abs(other.getBottom() - this.getTop());
                if (this.velocityX < 0 && this.velocityY < 0) {
                    this.alignAfter(other);
                    break;
                }
                if (this.velocityX > 0 && this.velocityY > 0) {
                    this.alignLeft(other);
                    break;
                }
                if (dx >= dy) {
                    this.alignAfter(other);
                    break;
                }
                this.alignLeft(other);
                break;
            }
            case 8: {
                int dx = Math.abs(other.getRight() - this.getLeft());
                int dy = Math.abs(other.getBottom() - this.getTop());
                if (this.velocityX > 0 && this.velocityY < 0) {
                    this.alignAfter(other);
                    break;
                }
                if (this.velocityX < 0 && this.velocityY > 0 || dx < dy) {
                    this.alignRight(other);
                    break;
                }
                this.alignAfter(other);
            }
        }
        this.turn();
        this.saveStart();
    }

    public final void draw(Graphics g, long time, int camX, int camY) {
        // The elapsed time is computed before the active check; only types 52 and 54 use it.
        long d = time - this.stateTime;
        if (!this.active) {
            return;
        }
        // The same fixed clip that Marker and Wheel set before drawing.
        g.setClip(6, 24, 120, 114);
        switch (this.type) {
            case 50:
                GameMIDlet.ballSprite.play(g, 0, this.x - camX, this.y - camY, (byte) 0);
                break;
            case 51:
                GameMIDlet.ballSprite.play(g, 4, this.x - camX, this.y - camY, (byte) 0);
                break;
            case 52:
                // While exploded, type 52 plays its one-shot animation and ends it when drawItem
                // returns -1. Otherwise it shows its normal animation.
                if (this.exploded) {
                    int result = GameMIDlet.ballSprite.drawItem(g, 4, d, this.x - camX, this.y - camY, (byte) 0, false);
                    if (result == -1) {
                        this.exploded = false;
                        if (this.stateTime > this.exitTime) {
                            this.setType((byte) 51);
                        }
                    }
                } else {
                    GameMIDlet.ballSprite.draw(g, 2, d, this.x - camX, this.y - camY, true);
                }
                break;
            case 53:
                GameMIDlet.ballSprite.play(g, 6, this.x - camX, this.y - camY, (byte) 0);
                break;
            case 54:
                GameMIDlet.ballSprite.draw(g, 1, d, this.x - camX, this.y - camY, true);
        }
    }
}
