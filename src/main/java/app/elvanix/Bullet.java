package app.elvanix;

import javax.microedition.lcdui.Graphics;

import app.view.Sprite;

import z.playw.hyperblocks.GameMIDlet;

/**
 * A shot of the gun paddle (type 0, moving up) or of the boss (type 1, moving down), sized and
 * drawn from GameMIDlet.bulletImage.
 */
public final class Bullet extends Sprite {

    // y position in 1/1024 pixel units
    private int positionFixed;

    public final void init(byte type, int x, int y) {
        this.kind = 5;
        this.type = type;
        this.stateTime = Clock.now();
        this.x = x;
        this.y = y;
        this.positionFixed = this.y << 10;
        this.width = GameMIDlet.bulletImage.getWidth();
        this.height = GameMIDlet.bulletImage.getHeight();
        this.active = true;
    }

    public final void draw(Graphics g, long time, int camX, int camY) {
        g.setClip(6, 24, 120, 114);
        if (!this.active) {
            return;
        }
        g.drawImage(GameMIDlet.bulletImage, this.x - camX, this.y - camY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Two pixels per call: up for type 0, down for type 1.
     */
    public final void move() {
        if (this.type == 0) {
            this.positionFixed -= 2 << 10;
        } else {
            this.positionFixed += 2 << 10;
        }
        this.y = this.positionFixed >> 10;
    }
}
