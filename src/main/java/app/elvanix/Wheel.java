/*
 * Represents a falling item. init sets its type, a 13x7 box and a fixed-point copy of y. Each
 * advance moves it down a little under one pixel and keeps the fraction. draw picks the item
 * animation by type, timed from when init ran.
 */
package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

public final class Wheel extends Sprite {

    // y position in 1/1024 pixel units
    private int positionFixed;

    public final void init(byte type, int x, int y) {
        this.kind = 3;
        this.type = type;
        this.stateTime = Clock.now();
        this.x = x;
        this.y = y;
        // y is shifted left by 10 so advance can add sub-pixel steps. Setting y directly without
        // updating this field is undone on the next advance.
        this.positionFixed = this.y << 10;
        this.width = 13;
        this.height = 7;
        this.allocateCells(1);
        this.buildOffsets();
        this.active = true;
    }

    /**
     * Fills segments in groups of four per cell: left offset, top offset, width, height. For 13x7
     * that is -6, -3, 13, 7, so x, y lies 6 pixels from the box's left and 3 from its top.
     */
    private final void buildOffsets() {
        int halfHeight = this.height >> 1;
        int halfWidth = this.width >> 1;
        for (int i = 0; i < this.segments.length; i++) {
            switch (i % 4) {
                case 0:
                    this.segments[i] = -halfWidth;
                    break;
                case 1:
                    this.segments[i] = -halfHeight;
                    break;
                case 2:
                    this.segments[i] = this.width;
                    break;
                case 3:
                    this.segments[i] = this.height;
                    break;
            }
        }
    }

    public final void draw(Graphics g, long time, int camX, int camY) {
        long d = time - this.stateTime;
        // The clip is set even for an inactive item, before the early return.
        g.setClip(6, 24, 120, 114);
        if (!this.active) {
            return;
        }
        // Types 0 to 12 each map to one itemSprite animation; any other type draws nothing.
        switch (this.type) {
            case 0:
                GameMIDlet.itemSprite.draw(g, 7, d, this.x - camX, this.y - camY, true);
                return;
            case 1:
                GameMIDlet.itemSprite.draw(g, 0, d, this.x - camX, this.y - camY, true);
                return;
            case 2:
                GameMIDlet.itemSprite.draw(g, 12, d, this.x - camX, this.y - camY, true);
                return;
            case 3:
                GameMIDlet.itemSprite.draw(g, 2, d, this.x - camX, this.y - camY, true);
                return;
            case 4:
                GameMIDlet.itemSprite.draw(g, 8, d, this.x - camX, this.y - camY, true);
                return;
            case 5:
                GameMIDlet.itemSprite.draw(g, 10, d, this.x - camX, this.y - camY, true);
                return;
            case 6:
                GameMIDlet.itemSprite.draw(g, 5, d, this.x - camX, this.y - camY, true);
                return;
            case 7:
                GameMIDlet.itemSprite.draw(g, 3, d, this.x - camX, this.y - camY, true);
                return;
            case 8:
                GameMIDlet.itemSprite.draw(g, 1, d, this.x - camX, this.y - camY, true);
                return;
            case 9:
                GameMIDlet.itemSprite.draw(g, 4, d, this.x - camX, this.y - camY, true);
                return;
            case 10:
                GameMIDlet.itemSprite.draw(g, 11, d, this.x - camX, this.y - camY, true);
                return;
            case 11:
                GameMIDlet.itemSprite.draw(g, 9, d, this.x - camX, this.y - camY, true);
                return;
            case 12:
                GameMIDlet.itemSprite.draw(g, 6, d, this.x - camX, this.y - camY, true);
                return;
            default:
                return;
        }
    }

    public final void advance() {
        // Moves 1000/1024 of a pixel per call. From y 10 the fixed value goes 10240, 11240, 12240,
        // so y reads 10, 10, 11. Over 1024 calls the item falls 1000 pixels.
        this.positionFixed += 1000;
        this.y = this.positionFixed >> 10;
    }
}
