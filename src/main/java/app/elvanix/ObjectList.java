package app.elvanix;

import app.view.Sprite;

/**
 * A fixed pool of sprites; the ones handed out are linked from first through Sprite.next.
 */
public final class ObjectList {

    public Sprite first;
    private final Sprite[] pool;
    private final boolean[] inUse;

    public ObjectList(Sprite[] pool) {
        this.pool = pool;
        this.inUse = new boolean[pool.length];
    }

    /**
     * Links a free sprite of the pool in front of the list; null when all are in use.
     */
    public final Sprite obtain() {
        for (int index = 0; index < this.pool.length; index++) {
            if (!this.inUse[index]) {
                this.inUse[index] = true;
                this.pool[index].next = this.first;
                this.first = this.pool[index];
                return this.pool[index];
            }
        }
        return null;
    }

    /**
     * Unlinks the sprite and frees its slot. Its own next is left as it was, so a walk over the
     * list can go on from the sprite just released.
     */
    public final void release(Sprite sprite) {
        for (int index = 0; index < this.pool.length; index++) {
            if (this.pool[index] == sprite && this.inUse[index]) {
                this.inUse[index] = false;
                if (this.first == sprite) {
                    this.first = sprite.next;
                    return;
                }
                for (Sprite before = this.first; before != null; before = before.next) {
                    if (before.next == sprite) {
                        before.next = sprite.next;
                        return;
                    }
                }
                return;
            }
        }
    }
}
