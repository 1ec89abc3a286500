/*
 * Declares a sprite type that adds nothing to Sprite.
 */
package app.view;

public final class Banner extends Sprite {

}
