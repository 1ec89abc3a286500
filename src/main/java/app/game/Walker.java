/*
 * Drives one player-controlled walker: it moves horizontally in 10-bit fixed point, draws a sprite
 * chosen by the pair of state and animation, and tests overlap against other actors. moveLeft and
 * moveRight nudge the position and switch a resting walker into a walking state. render draws the
 * current frame, and when a spin sequence finishes it swaps the animation and returns to HITTING.
 * checkCollision is gated by a collision flag that disableCollision clears and reenableCollision
 * restores after a delay, and against a door it reports in pointx[0] which lane was hit.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class Walker extends Actor {
    public static final byte PERSON = 30;
    public static final byte SPRITE = 31;
    public static final byte MAN = 32;
    
    public static final byte HITTING = 0;
    public static final byte WALKING_LEFT = 1;
    public static final byte WALKING_RIGHT = 2;
    public static final byte SPINNING_UP = 3;
    public static final byte SPINNING_DOWN = 4;
    public static final byte SPINNING_LOST = 5;
    
    /**
     * Five offsets, one per lane index, in the same 0 to 4 range that checkCollision scans.
     */
    public static final int[] laneOffsets = new int[] {150, 170, 0, 10, 30};
    
    /**
     * Horizontal position scaled by 1024, so sub-pixel speeds build up between frames; x is always
     * derived from it by shifting right 10.
     */
    private int fixedX;
    public boolean active;
    private byte state;
    public byte phase;
    
    public int previousX;
    
    /**
     * Step added to fixedX per move call: 3000 / 1024 is about 2.93 pixels.
     */
    public int speed;
    
    private boolean collisionEnabled;
    private long disabledSince;

    /**
     * screenTime is the start point that render subtracts from nowNs to get the elapsed time of
     * the animation.
     */
    public final void setState(byte state, long screenTime) {
        this.screenTime = screenTime;
        this.state = state;
    }
    
    /**
     * The closing collisionEnabled = true overrides the disableCollision call just before it, so a
     * fresh walker collides at once and that call only records disabledSince.
     */
    public final void spawn(int x, int y) {
        kind = 2;
        
        this.x = x;
        this.y = y;
        
        speed = 3000;
        // Seeds the fixed-point position from the pixel x, e.g. x = 60 gives 61440.
        fixedX = this.x << 10;
        visible = true;
        disableCollision(5);
        reset();
        collisionEnabled = true;
    }
    
    public Walker() {}
    
    /**
     * Width and height are set before updateBounds so the bounds use the new animation's size.
     */
    public final void setAnimation(byte id) {
        this.animation = id;
        applySizeForAnimation();
        updateBounds();
    }

    /**
     * Puts the walker back at rest with the SPRITE look and the state clock restarted.
     */
    private void reset() {
        setAnimation(SPRITE);
        setState(HITTING, Geometry.now());
        active = false;
    }

    /**
     * Ids outside 30 to 33 keep the previous width and height.
     */
    private final void applySizeForAnimation() {
        switch(animation) {
            case PERSON:
                width = 20;
                height = 8;
                break;
            case MAN:
                width = 32;
                height = 8;
                break;
            case SPRITE:
            case 33:
                width = 26;
                height = 8;
                break;
        }
    }

    public final int drawPrimaryFrame(Graphics g, long nowNs, int offsetX, int offsetY) {
        final int drawX = this.x - offsetX;
        final int drawY = this.y - offsetY;
        // Limits drawing to the play area, x 5 to 125 and y 19 to 133, the same horizontal bounds
        // that moveLeft and moveRight clamp to.
        g.setClip(5, 19, 120, 114);
        return GameMIDlet.paddle.drawSequence(g, 14, nowNs, drawX, drawY, (byte) 0, false);
    }

    public final int drawSecondaryFrame(Graphics g, long nowNs, int offsetX, int offsetY) {
        final int drawX = this.x - offsetX;
        final int drawY = this.y - offsetY;
        g.setClip(5, 19, 120, 114);
        return GameMIDlet.paddle.drawSequence(g, 15, nowNs, drawX, drawY, (byte) 0, false);
    }

    public final void render(Graphics g, long nowNs, int offsetX, int offsetY) {
        // Elapsed time since the last state change drives frame selection in the looping
        // animations and the one-shot sequences.
        final long t = nowNs - screenTime;
        if (visible) {
            g.setClip(5, 19, 120, 114);
            final int drawX = this.x - offsetX;
            final int drawY = this.y - offsetY;
            
            switch(state) {
                case HITTING:
                    switch (animation) {
                        case 30:
                            GameMIDlet.paddle.drawFrame(g, 18, drawX, drawY, (byte) 0);
                            break;
                        case 31:
                            GameMIDlet.paddle.drawAnimation(g, 0, t, drawX, drawY, true);
                            break;
                        case 32:
                            GameMIDlet.paddle.drawFrame(g, 27, drawX, drawY, (byte) 0);
                            break;
                        case 33:
                            GameMIDlet.paddle.drawFrame(g, 9, drawX, drawY, (byte) 0);
                            break;
                    }
                    break;
                case WALKING_LEFT:
                    switch (animation) {
                        case 30:
                            GameMIDlet.paddle.drawAnimation(g, 8, t, drawX, drawY, true);
                            break;
                        case 31:
                            GameMIDlet.paddle.drawAnimation(g, 2, t, drawX, drawY, true);
                            break;
                        case 32:
                            GameMIDlet.paddle.drawAnimation(g, 11, t, drawX, drawY, true);
                            break;
                        case 33:
                            GameMIDlet.paddle.drawAnimation(g, 5, t, drawX, drawY, true);
                            break;
                    }
                    break;
                case WALKING_RIGHT:
                    switch (animation) {
                        case 30:
                            GameMIDlet.paddle.drawAnimation(g, 7, t, drawX, drawY, true);
                            break;
                        case 31:
                            GameMIDlet.paddle.drawAnimation(g, 1, t, drawX, drawY, true);
                            break;
                        case 32:
                            GameMIDlet.paddle.drawAnimation(g, 10, t, drawX, drawY, true);
                            break;
                        case 33:
                            GameMIDlet.paddle.drawAnimation(g, 4, t, drawX, drawY, true);
                            break;
                        
                    }
                    break;
                // A spin sequence plays once; when drawSequence returns -1 the walker takes its
                // new look (MAN here, 32 wide) and rests again, with the clock reset to nowNs.
                case SPINNING_UP:
                    if (-1 == GameMIDlet.paddle.drawSequence(g, 9, t, drawX, drawY, (byte) 0, false)) {
                        setAnimation(MAN);
                        phase = 0;
                        setState(HITTING, nowNs);
                    }
                    break;
                case SPINNING_DOWN:
                    if (-1 == GameMIDlet.paddle.drawSequence(g, 6, t, drawX, drawY, (byte) 0, false)) {
                        setAnimation(PERSON);
                        phase = 0;
                        setState(HITTING, nowNs);
                    }
                    break;
                case SPINNING_LOST:
                    if (-1 == GameMIDlet.paddle.drawSequence(g, 3, t, drawX, drawY, (byte) 0, false)) {
                        setAnimation((byte) 33);
                        phase = 0;
                        setState(HITTING, nowNs);
                    }
                    break;
            }
        }
    }

    public final void moveLeft() {
        // Only a resting walker changes to a walking state, so a spin in progress is not cut off
        // by movement.
        if (state == HITTING) {
            setState(WALKING_LEFT, Geometry.now());
        }
        // Example: fixedX 61440 minus 3000 is 58440, which shifts to x = 57.
        fixedX -= speed;
        // Holds the pre-move pixel x for callers comparing old and new positions.
        previousX = x;
        x = (fixedX >> 10);
        if (GameMIDlet.reachesLeft(this, 5)) {
            // Clamps the walker so its left half-width stays inside the 5-pixel edge, e.g. width
            // 26 gives x = 5 + 13 + 1 = 19, then resyncs fixedX so the next step starts from the
            // clamped spot.
            x = 5 + (width >> 1) + 1;
            fixedX = x << 10;
        }
    }
    
    public final void moveRight() {
        if (state == HITTING) {
            setState(WALKING_RIGHT, Geometry.now());
        }
        fixedX += speed;
        previousX = x;
        x = (fixedX >> 10);
        if (GameMIDlet.reachesRight(this, 5, 120)) {
            // Mirror clamp at the right edge 125, e.g. width 26 gives x = 125 - 14 = 111.
            x = 125 - ((width >> 1) + 1);
            fixedX = x << 10;
        }
    }
    
    /**
     * pointx is an out-parameter; element 0 receives the lane index tested last, which after a hit
     * is the lane that overlapped.
     */
    public final boolean checkCollision(Actor other, final int[] pointx) {
        if (!collisionEnabled) {
            return false;
        }
        // a moving door is ignored unless it is descending and not yet below this walker
        if (other.kind == 1 && ((Mover)other).moving != 0
                && (other.getVerticalSpeed() <= 0 || other.centerY() > centerY() + other.height)) {
            return false;
        }
        boolean spin = false;
        if (Geometry.overlaps(centerX(), centerY(), this.width, this.height, 
                   other.centerX(), other.centerY(), other.width, other.height)) {
            switch (other.kind) {
                case 1: {
                    Mover door = (Mover)other;
                    
                    int index;
                    int dir;
                    // A door with negative direction is scanned from lane 4 downward, any other
                    // from lane 0 upward, so the first lane reached from that side wins.
                    if (door.direction < 0) {
                        index = 4;
                        dir = -1;
                    } else {
                        index = 0;
                        dir = 1;
                    }
                    
                    for (int count = 0; !spin && count < laneCount; count++) {
                        pointx[0] = index;
                        // laneRects holds four ints per lane: x offset, y offset, width and height
                        // relative to this walker's position.
                        final int laneIndex = (index << 2);
                        spin = Geometry.overlaps(x + laneRects[laneIndex + 0],  y + laneRects[laneIndex + 1],
                                                 laneRects[laneIndex + 2],      laneRects[laneIndex + 3],
                                                                                  
                                                 other.centerX(),   other.centerY(),
                                                 other.width,       other.height);
                        // The loop stops at the first overlapping lane or after laneCount lanes;
                        // with no hit, pointx[0] holds the last index tested.
                        index += dir;
                    }
                    break;
                }
                default:
                    pointx[0] = 0; //single lane objs
                    spin = true;
                    break;
            }
        }
        
        return spin;
    }

    /**
     * Only records the time and clears the flag; reenableCollision must be called later to turn
     * collisions back on.
     */
    public final void disableCollision(long nowMs) {
        disabledSince = nowMs;
        collisionEnabled = false;
    }

    public final void reenableCollision() {
        // Collisions return only once more than 100 units of Geometry.now() have passed since
        // disableCollision.
        if (!collisionEnabled && Geometry.now() - disabledSince > 100) {
            collisionEnabled = true;
        }
    }
}
