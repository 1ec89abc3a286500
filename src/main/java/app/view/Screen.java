package app.view;

/** The size of the screen this version draws for. */
public final class Screen {

	public static final int screenWidth = 240;

	public static final int screenHeight = 320;
}
