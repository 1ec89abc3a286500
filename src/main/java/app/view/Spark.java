/*
 * Models a brick cell that can be hit, removed and shown with a one-shot explosion. spawnAt places
 * and sizes it, with its kind held in direction. handleEvent decides which hits remove it, and
 * deactivate moves the kind into prevState while setting direction to -2. trigger starts a timed
 * animation once. paint and paintFrames choose an explosion from brickExplodeSprites by kind and
 * clear playing when playFrame returns -1. Kind 14 takes several hits, counted down in stage, and
 * shows a different icon for each stage left; nextDirection is a static helper that picks one of
 * four directions near a brick edge.
 */
package app.view;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;

public final class Spark extends Sprite {

    /**
     * Hits left before removal: spawnAt sets 3 for kind 14 and 1 for any other kind. handleEvent
     * sets it to 0 when it removes the brick, and paint uses it to pick the kind-14 icon.
     */
    public byte stage;
    /**
     * True while an explosion animation runs. Only trigger sets it; spawnAt clears it, and so does
     * a -1 result from playFrame.
     */
    public boolean playing;
    /**
     * The direction value that deactivate saves before overwriting direction with -2, so
     * paintFrames can still pick the explosion for the removed kind.
     */
    private byte prevState;
    /**
     * Time passed to trigger. Animations play at the elapsed time aGameTime minus this value.
     */
    private long startTime2;
    
    /**
     * Shared by all instances and created only by the first constructor call; later instances
     * reuse the same array.
     */
    private static int[] counters = null;

    public Spark() {
        if (counters == null) {
			counters = new int[20];
	        for (int i = 0; i < counters.length; ++i) {
	            counters[i] = 0;
	        }
		}
    }

    /**
     * Starts the explosion clock only when nothing is playing. Repeated calls during playback keep
     * the first start time and do not restart the animation.
     */
    public final void trigger(long aStartTime) {
        if (!this.playing) {
            this.playing = true;
            this.startTime2 = aStartTime;
        }
    }

    /**
     * Treats aX, aY as the top-left of a 20 by 12 box and stores its center, e.g. aX 40, aY 30
     * gives center 50, 36. Kind 14 starts at stage 3 and every other kind at 1. Playback is
     * cleared so that a reused instance does not resume an old explosion.
     */
    public final void spawnAt(int aX, int aY, byte aDirection) {
        this.animState = 0;
        this.direction = aDirection;
        this.centerX = aX + 10;
        this.centerY = aY + 6;
        this.width = 20;
        this.height = 12;
        this.stage = aDirection == 14 ? 3 : (byte) 1;
        this.allocateCells(1);
        this.layoutCells();
        this.visible = true;
        this.playing = false;
    }

    /**
     * For boundary types 5 to 8 it compares two gaps and returns 0 or 1 when the first is strictly
     * smaller, else 3 or 2. Any other type returns aCurrentDirection unchanged. E.g. type 5 with
     * aSparkLeft 50, aBrickRight 45, aLeft 30 and aBrickLeft 20 compares 5 with 10 and returns 0;
     * equal gaps return 3.
     */
    public static byte nextDirection(byte aCurrentDirection,
            int aBoundaryType, int aTop, int aLeft, int aSparkTop,
            int aSparkLeft, int aBrickLeft, int aBrickTop, int aBrickRight,
            int aBrickBottom) {
        switch (aBoundaryType) {
            case 5: {
                if (aSparkLeft - aBrickRight < aLeft - aBrickLeft) {
                    return 0;
                }
                return 3;
            }
            case 6: {
                // Type 6 measures the gap below the brick, aBrickBottom minus aSparkTop, against
                // the same horizontal gap as type 5.
                if (aBrickBottom - aSparkTop < aLeft - aBrickLeft) {
                    return 1;
                }
                return 3;
            }
            case 7: {
                // Types 7 and 8 compare against the vertical gap aBrickTop minus aTop and fall
                // back to 2 instead of 3.
                if (aSparkLeft - aBrickRight < aBrickTop - aTop) {
                    return 0;
                }
                return 2;
            }
            case 8: {
                if (aBrickBottom - aSparkTop < aBrickTop - aTop) {
                    return 1;
                }
                return 2;
            }
        }
        return aCurrentDirection;
    }

    /**
     * Collision sides 53 and 54 remove the brick whatever its kind. For other sides, kinds 0 to 3
     * are removed only by three aDirection values each, kinds 5, 6, 8 and 10 to 13 by any hit, and
     * kind 14 loses one stage per hit. Kinds not listed, including -2 after removal, are left
     * unchanged by these other sides.
     */
    public final void handleEvent(byte aCollisionSide, int aDirection) {
        switch (aCollisionSide) {
            case 53:
            case 54:
            {
                this.stage = 0;
                this.deactivate();
                return;
            }
        }
        switch (this.direction) {
            case 0:
            {
                // Kind 0 is removed by aDirection 3, 5 or 7 and ignores the rest, e.g. 4. Kinds 1
                // to 3 below each follow the same pattern with their own set of three values.
                switch (aDirection) {
                    case 3:
                    case 5:
                    case 7:
                    {
                        this.stage = 0;
                        this.deactivate();
                        return;
                    }
                }
                break;
            }
            case 1:
            {
                switch (aDirection) {
                    case 4:
                    case 6:
                    case 8:
                    {
                        this.stage = 0;
                        this.deactivate();
                        return;
                    }
                }
                break;
            }
            case 2:
            {
                switch (aDirection) {
                    case 2:
                    case 7:
                    case 8:
                    {
                        this.stage = 0;
                        this.deactivate();
                        return;
                    }
                }
                break;
            }
            case 3:
            {
                switch (aDirection) {
                    case 1:
                    case 5:
                    case 6:
                    {
                        this.stage = 0;
                        this.deactivate();
                        return;
                    }
                }
                return;
            }
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                this.stage = 0;
                this.deactivate();
                return;
            }
            case 14: {
                // Kind 14 counts down from its spawn stage of 3, so it takes three hits. As the
                // stage falls from 3 to 1, paint shows icons 14, 9 and then 4.
                this.stage--;
                if (this.stage == 0) {
                    this.deactivate();
                }
                break;
            }
        }
    }

    /**
     * Removal marker: paint draws only an outline for -2, and paintFrames plays the explosion
     * chosen from prevState. A second call while direction is already -2 would store -2 in
     * prevState, which paintFrames matches to no animation.
     */
    public final void deactivate() {
        this.prevState = this.direction;
        this.direction = -2;
    }

    /**
     * Plays the removal explosion at the center position, chosen by prevState. Kinds 0 and 1 share
     * sprite 8 with animations 0 and 1; the other kinds use one sprite each with animation 0. A -1
     * from playFrame, or a prevState with no case (such as 4, 7, 8, 9 or -2), reaches the end and
     * clears playing. Any other result returns with playback still running.
     */
    public final void paintFrames(Graphics g, long aGameTime, int aOffsetX,
            int aOffsetY) {
    	
    	// The clip is set before the visibility check, so it changes even when nothing is drawn.
    	// It uses clipYAlt, whereas paintIcon uses clipY.
    	g.setClip(Screen2.clipX, Screen2.clipYAlt, Screen2.clipWidth, 228);

        if (!this.visible || !this.playing) {
            return;
        }
        switch (this.prevState) {
            case 0: {
                if (GameMIDlet.brickExplodeSprites[8].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 1: {
                if (GameMIDlet.brickExplodeSprites[8].playFrame(g, 1, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 2: {
                if (GameMIDlet.brickExplodeSprites[7].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 3: {
                if (GameMIDlet.brickExplodeSprites[9].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 5: {
                if (GameMIDlet.brickExplodeSprites[6].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 6: {
                if (GameMIDlet.brickExplodeSprites[3].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 10: {
                if (GameMIDlet.brickExplodeSprites[4].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 11: {
                if (GameMIDlet.brickExplodeSprites[2].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 12: {
                if (GameMIDlet.brickExplodeSprites[0].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 13: {
                if (GameMIDlet.brickExplodeSprites[5].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
            case 14: {
                if (GameMIDlet.brickExplodeSprites[1].playFrame(g, 0, aGameTime
                        - this.startTime2, this.centerX - aOffsetX,
                        this.centerY - aOffsetY, (byte) 0, false) == -1) {
                    break;
                }
                return;
            }
        }
        this.playing = false;
    }

    /**
     * Outlines a removed brick inset from its box. For the 20 by 12 spawn size it starts one pixel
     * in, with width and height arguments of 17 and 9.
     */
    private final void paintOutline(Graphics g, int aOffsetX, int aOffsetY) {
        int x = this.getLeft() - aOffsetX;
        int y = this.getTop() - aOffsetY;
        g.setColor(0x6E6E6E6E);
        // The clip is widened to the whole screen, so the outline is not limited to the 228-high
        // play area used by the other painters.
        g.setClip(0, 0, Screen2.screenWidth,
                Screen2.screenHeight);
        g.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
    }

    /**
     * Passes direction unchanged to brickSprite.paintAt to choose what is drawn at screen position
     * x, y. The drawing is clipped to the play area with height 228.
     */
    private static void paintIcon(Graphics g, byte direction, int x, int y) {
    	
    	g.setClip(Screen2.clipX, Screen2.clipY, Screen2.clipWidth, 228);
    	
        GameMIDlet.brickSprite.paintAt(g, direction, x, y,
                Screen2.screenWidth,
                Screen2.screenHeight, 20);
    }

    /**
     * Draws by the current kind. -2 gives the outline and -1 gives nothing. Kind 14 gives its
     * explosion or a stage icon, and other kinds give their explosion or paintIcon with the kind
     * itself. Positions come from getLeft and getTop, whereas paintFrames draws at the center.
     */
    public final void paint(Graphics g, long aGameTime, int aOffsetX,
            int aOffsetY) {
        if (!this.visible) {
            return;
        }
        switch (this.direction) {
            case -2: {
                paintOutline(g, aOffsetX, aOffsetY);
                return;
            }
            case -1: {
                return;
            }
            case 14: {
                if (this.playing) {
                    if (GameMIDlet.brickExplodeSprites[1].playFrame(g, 0,
                            aGameTime - this.startTime2,
                            this.getLeft() - aOffsetX, this.getTop()
                            - aOffsetY, (byte) 0, false) == -1) {
                        this.playing = false;
                        return;
                    }
                } else {
                    // Stage 0 matches no case and draws nothing.
                    switch (this.stage) {
                        case 1: {
                            paintIcon(g, (byte) 4, this.getLeft() - aOffsetX,
                                    this.getTop() - aOffsetY);
                            break;
                        }
                        case 2: {
                            paintIcon(g, (byte) 9, this.getLeft() - aOffsetX,
                                    this.getTop() - aOffsetY);
                            break;
                        }
                        case 3: {
                            paintIcon(g, (byte) 14, this.getLeft() - aOffsetX,
                                    this.getTop() - aOffsetY);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                if (this.playing) {
                    // Only kinds 5, 6 and 10 to 13 have an explosion here. For any other kind, the
                    // default returns with playing still set, so nothing is drawn while it stays
                    // set.
                    switch (this.direction) {
                        case 5: {
                            if (GameMIDlet.brickExplodeSprites[6].playFrame(g, 0,
                                    aGameTime - this.startTime2,
                                    this.getLeft() - aOffsetX, this.getTop()
                                    - aOffsetY, (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        case 6: {
                            if (GameMIDlet.brickExplodeSprites[3]
                                    .playFrame(g, 0, aGameTime - this.startTime2, this.getLeft()
                                    - aOffsetX, this.getTop() - aOffsetY,
                                    (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        case 10:
                            {
                            if (GameMIDlet.brickExplodeSprites[4].playFrame(g, 0,
                                    aGameTime - this.startTime2,
                                    this.getLeft() - aOffsetX, this.getTop()
                                    - aOffsetY, (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        case 11:
                            {
                            if (GameMIDlet.brickExplodeSprites[2].playFrame(g, 0,
                                    aGameTime - this.startTime2,
                                    this.getLeft() - aOffsetX, this.getTop()
                                    - aOffsetY, (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        case 12:
                            {
                            if (GameMIDlet.brickExplodeSprites[0].playFrame(g, 0,
                                    aGameTime - this.startTime2,
                                    this.getLeft() - aOffsetX, this.getTop()
                                    - aOffsetY, (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        case 13:
                            {
                            if (GameMIDlet.brickExplodeSprites[5].playFrame(g, 0,
                                    aGameTime - this.startTime2,
                                    this.getLeft() - aOffsetX, this.getTop()
                                    - aOffsetY, (byte) 0, false) == -1) {
                                break;
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                    // Reached only on a -1 result. Playback ends, so the next paint draws the icon
                    // again.
                    this.playing = false;
                } else {
                    paintIcon(g, this.direction, this.getLeft() - aOffsetX,
                            this.getTop() - aOffsetY);
                }
                break;
            }
        }

    }
}
