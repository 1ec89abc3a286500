package app.elvanix;

import javax.microedition.lcdui.Graphics;

import game.playw.hyperblocks.GameMIDlet;

public final class Wheel extends Actor {

    // y position in 1/1024 pixel units
    private int positionFixed;

    public final void init(byte type, int x, int y) {
        this.category = 3;
        this.type = type;
        this.stateTime = Clock.currentTime();
        this.x = x;
        this.y = y;
        // Fixed-point copy of y in 1024ths, so y = 20 gives 20480. advance() steps this value, so
        // it has to be reset whenever y is set here.
        this.positionFixed = this.y << 10;
        this.width = 13;
        this.height = 7;
        this.setAnimation(1);
        this.buildOffsets();
        this.visible = true;
    }

    /**
     * Fills offsets in repeating groups of four: -halfWidth, -halfHeight, width, height. With the
     * 13x7 size, the halves truncate, giving -6, -3, 13, 7.
     */
    private final void buildOffsets() {
        int halfHeight = this.height >> 1;
        int halfWidth = this.width >> 1;
        for (int i = 0; i < this.offsets.length; i++) {
            switch (i % 4) {
                case 0:
                    this.offsets[i] = -halfWidth;
                    break;
                case 1:
                    this.offsets[i] = -halfHeight;
                    break;
                case 2:
                    this.offsets[i] = this.width;
                    break;
                case 3:
                    this.offsets[i] = this.height;
                    break;
            }
        }
    }

    public final void paint(Graphics g, long time, int camX, int camY) {
        long d = time - this.stateTime;
        // The clip is set before the visibility check, so it changes even when nothing is drawn.
        g.setClip(6, 24, 120, 114);
        if (!this.visible) {
            return;
        }
        // Each type maps to a fixed effect index. Types outside 0..12 draw nothing.
        switch (this.type) {
            case 0:
                GameMIDlet.wheelEffects.play(g, 7, d, this.x - camX, this.y - camY, true);
                return;
            case 1:
                GameMIDlet.wheelEffects.play(g, 0, d, this.x - camX, this.y - camY, true);
                return;
            case 2:
                GameMIDlet.wheelEffects.play(g, 12, d, this.x - camX, this.y - camY, true);
                return;
            case 3:
                GameMIDlet.wheelEffects.play(g, 2, d, this.x - camX, this.y - camY, true);
                return;
            case 4:
                GameMIDlet.wheelEffects.play(g, 8, d, this.x - camX, this.y - camY, true);
                return;
            case 5:
                GameMIDlet.wheelEffects.play(g, 10, d, this.x - camX, this.y - camY, true);
                return;
            case 6:
                GameMIDlet.wheelEffects.play(g, 5, d, this.x - camX, this.y - camY, true);
                return;
            case 7:
                GameMIDlet.wheelEffects.play(g, 3, d, this.x - camX, this.y - camY, true);
                return;
            case 8:
                GameMIDlet.wheelEffects.play(g, 1, d, this.x - camX, this.y - camY, true);
                return;
            case 9:
                GameMIDlet.wheelEffects.play(g, 4, d, this.x - camX, this.y - camY, true);
                return;
            case 10:
                GameMIDlet.wheelEffects.play(g, 11, d, this.x - camX, this.y - camY, true);
                return;
            case 11:
                GameMIDlet.wheelEffects.play(g, 9, d, this.x - camX, this.y - camY, true);
                return;
            case 12:
                GameMIDlet.wheelEffects.play(g, 6, d, this.x - camX, this.y - camY, true);
                return;
            default:
                return;
        }
    }

    public final void advance() {
        // Adds 1000/1024 of a pixel per call, so y gains slightly under one pixel per step.
        // Starting from 0, one call gives 1000 >> 10 = 0 and two calls give 1. The remainder stays
        // in positionFixed instead of being lost.
        this.positionFixed += 1000;
        this.y = this.positionFixed >> 10;
    }
}
