/*
 * Models one breakable block. init sets its size and hit count, and hit decides from the action
 * and direction whether it breaks. A break switches the type to -2 and remember keeps the old type
 * in previousState. startBreak stamps when the break animation begins; draw and drawAnimation then
 * play the explosion chosen by the type and clear waiting once drawItem returns -1. From then on
 * draw repaints the background over the block's box and adds an outline, so a broken block leaves
 * a marked empty slot.
 */
package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

public final class Marker extends Sprite {

    /**
     * Hits left before breaking. Type 14 starts at 3 and counts down, every other type starts at
     * 1, and a break sets it to 0.
     */
    public byte state;
    /**
     * True from startBreak until the explosion's drawItem call returns -1; drawAnimation draws
     * nothing while it is false.
     */
    public boolean waiting;
    private long waitStart;
    /**
     * Holds the block's type captured by remember, not a state; type itself becomes -2, and
     * drawAnimation still needs the old type to pick the explosion.
     */
    private byte previousState;

    public final void startBreak(long time) {
        // A second call while already waiting is ignored, so the animation clock is not restarted
        // mid-play.
        if (this.waiting) {
            return;
        }
        this.waiting = true;
        this.waitStart = time;
    }

    public final void init(int x, int y, byte type) {
        this.kind = 0;
        this.type = type;
        // The offsets are half of the 10x6 size set below.
        this.x = x + 5;
        this.y = y + 3;
        this.width = 10;
        this.height = 6;
        // Type 14 takes three hits; every other type breaks on its first qualifying hit.
        switch (this.type) {
            case 14:
                this.state = 3;
                break;
            default:
                this.state = 1;
        }
        this.allocateCells(1);
        this.refreshShape();
        // Clearing waiting here keeps a reused instance from carrying a half-played animation.
        this.active = true;
        this.waiting = false;
    }

    // For a corner hit, picks the side by comparing the overlap on both axes
    public static byte chooseFacing(byte current, int type, int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        // Types 5 to 8 compare the overlap on y (a bottom minus a top) with the overlap on x. They
        // return 0 or 1 when the y overlap is smaller and 3 or 2 otherwise. Example for type 5:
        // bottom1 10, top2 8, right1 15, left2 10 gives 2 < 5, so 0. Ties take the x result, and
        // any other type returns current unchanged.
        switch (type) {
            case 5:
                if (bottom1 - top2 < right1 - left2) {
                    return 0;
                }
                return 3;
            case 6:
                if (bottom2 - top1 < right1 - left2) {
                    return 1;
                }
                return 3;
            case 7:
                if (bottom1 - top2 < right2 - left1) {
                    return 0;
                }
                return 2;
            case 8:
                if (bottom2 - top1 < right2 - left1) {
                    return 1;
                }
                return 2;
        }
        return current;
    }

    public final void hit(byte action, int dir) {
        // Actions 53 and 54 break the block whatever its type or the direction.
        switch (action) {
            case 53:
            case 54:
                this.state = 0;
                this.remember();
                return;
        }
        // Types 0 to 3 each break only from three listed directions; any other direction leaves
        // the block intact.
        switch (this.type) {
            case 0:
                switch (dir) {
                    case 3:
                    case 5:
                    case 7:
                        this.state = 0;
                        this.remember();
                        break;
                }
                return;
            case 1:
                switch (dir) {
                    case 4:
                    case 6:
                    case 8:
                        this.state = 0;
                        this.remember();
                        break;
                }
                return;
            case 2:
                switch (dir) {
                    case 2:
                    case 7:
                    case 8:
                        this.state = 0;
                        this.remember();
                        break;
                }
                return;
            case 3:
                switch (dir) {
                    case 1:
                    case 5:
                    case 6:
                        this.state = 0;
                        this.remember();
                        break;
                }
                return;
            // Each call removes one hit. At 0, remember changes type to -2, so later hits fall to
            // the default case and do nothing.
            case 14:
                --this.state;
                if (this.state == 0) {
                    this.remember();
                }
                return;
            // These types break on any hit. A type not listed, such as 4 or 7, ignores the hit
            // unless the action was 53 or 54.
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
                this.state = 0;
                this.remember();
                return;
            default:
                return;
        }
    }

    /**
     * Marks the block as broken by switching type to -2, which draw treats as an empty marked
     * slot. The old type is copied to previousState first, since it would otherwise be lost.
     */
    public final void remember() {
        this.previousState = this.type;
        this.type = -2;
    }

    public final void drawAnimation(Graphics g, long time, int camX, int camY) {
        // The clip is set to the fixed play area before the early return, so it changes even when
        // nothing is drawn.
        g.setClip(6, 24, 120, 114);
        if (!this.active || !this.waiting) {
            return;
        }
        // The sprite sheet and item come from the type the block had before removal, and the
        // elapsed time since startBreak drives the frame. Types without a case, such as 4, 7 and
        // 8, end waiting at once without drawing.
        switch (this.previousState) {
            case 0:
                if (GameMIDlet.brickExplodeSprites[8].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 1:
                if (GameMIDlet.brickExplodeSprites[8].drawItem(g, 1, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 2:
                if (GameMIDlet.brickExplodeSprites[7].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 3:
                if (GameMIDlet.brickExplodeSprites[9].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 5:
                if (GameMIDlet.brickExplodeSprites[6].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 6:
                if (GameMIDlet.brickExplodeSprites[3].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 10:
                if (GameMIDlet.brickExplodeSprites[4].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 11:
                if (GameMIDlet.brickExplodeSprites[2].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 12:
                if (GameMIDlet.brickExplodeSprites[0].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 13:
                if (GameMIDlet.brickExplodeSprites[5].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            case 14:
                if (GameMIDlet.brickExplodeSprites[1].drawItem(g, 0, time - this.waitStart, this.x - camX, this.y - camY, (byte) 0, false) != -1) break;
                this.waiting = false;
                break;
            default:
                this.waiting = false;
                break;
        }
    }

    /**
     * Clips to the block's 10x6 box and redraws the background image from the screen origin, so
     * only the part under the block shows and the block is erased. A 7x3 rectangle is then
     * outlined one pixel in.
     */
    private final void paintMarker(Graphics g, int camX, int camY) {
        int x = this.getLeft() - camX;
        int y = this.getTop() - camY;
        g.setClip(x, y, 10, 6);
        // 4 | 0x10 is the Graphics LEFT | TOP anchor, putting the image's top-left corner at 0,0.
        g.drawImage(GameMIDlet.backgroundImage, 0, 0, 4 | 0x10);
        g.setColor(-9539986);
        g.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
    }

    private static void paintIcon(Graphics g, byte icon, int x, int y) {
        GameMIDlet.brickSprite.drawFrame(g, icon, x, y, 132, 176, 20);
    }

    /**
     * Type -2 is a broken block and -1 draws nothing. Other types draw their explosion while
     * waiting and their icon otherwise.
     */
    public final void draw(Graphics g, long time, int camX, int camY) {
        if (!this.active) {
            return;
        }
        switch (this.type) {
            case -2:
                this.paintMarker(g, camX, camY);
                return;
            case -1:
                return;
            case 14:
                if (this.waiting) {
                    int ret = GameMIDlet.brickExplodeSprites[1].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false);
                    if (ret == -1) {
                        this.waiting = false;
                    }
                    return;
                }
                // The icon shows the hits left: state 3 draws frame 14, 2 draws 9 and 1 draws 4.
                switch (this.state) {
                    case 1:
                        Marker.paintIcon(g, (byte) 4, this.getLeft() - camX, this.getTop() - camY);
                        break;
                    case 2:
                        Marker.paintIcon(g, (byte) 9, this.getLeft() - camX, this.getTop() - camY);
                        break;
                    case 3:
                        Marker.paintIcon(g, (byte) 14, this.getLeft() - camX, this.getTop() - camY);
                }
                return;
            default:
                // Only the types below have an animation here; any other waiting type draws
                // nothing and stays waiting.
                if (this.waiting) {
                    switch (this.type) {
                        case 5:
                            if (GameMIDlet.brickExplodeSprites[6].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                            break;
                        case 6:
                            if (GameMIDlet.brickExplodeSprites[3].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                            break;
                        case 10:
                            if (GameMIDlet.brickExplodeSprites[4].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                            break;
                        case 11:
                            if (GameMIDlet.brickExplodeSprites[2].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                            break;
                        case 12:
                            if (GameMIDlet.brickExplodeSprites[0].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                            break;
                        case 13:
                            if (GameMIDlet.brickExplodeSprites[5].drawItem(g, 0, time - this.waitStart, this.getLeft() - camX, this.getTop() - camY, (byte) 0, false) != -1) break;
                            this.waiting = false;
                    }
                    return;
                }
                // Outside an animation the icon frame is the type number itself; for example, type
                // 5 draws frame 5.
                Marker.paintIcon(g, this.type, this.getLeft() - camX, this.getTop() - camY);
        }
    }
}
