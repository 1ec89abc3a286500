package z.playw.hyperblocks;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Base class of the tests: starts the real GameMIDlet inside MicroEmulator's headless 240x320
 * device in this JVM (system class loader, so tests read the program's static fields), with the
 * record stores in memory and the app properties of the built JAD, and drives it with key events
 * through the device's event queue, as the emulator's keypad does.
 */
public abstract class EmulatorHarness {

	/** key codes of MicroEmulator's device: game actions, soft keys and clear */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

	/** how long press() holds a key: several of the game's 20 ms steps */
	public static final int HOLD_MS = 100;

	protected static GameMIDlet midlet;

	/** the last URL the MIDlet asked the device to open (MIDlet.platformRequest) */
	public static volatile String platformRequest;

	/** the record stores of the last start, and whether the next start keeps them */
	private static org.microemu.RecordStoreManager records;
	private static boolean keepRecords;

	/** starts a fresh GameMIDlet on the JAD's properties. */
	public static GameMIDlet start() {
		return start(new LinkedHashMap<String, String>());
	}

	/**
	 * Stops a running MIDlet and starts a fresh GameMIDlet with empty record stores. props add to
	 * or replace the JAD's app properties; a null value removes one.
	 */
	public static GameMIDlet start(Map<String, String> props) {
		stop();
		try {
			Map<String, String> jad = new LinkedHashMap<String, String>();
			for (String line : Files.readAllLines(new File(System.getProperty("hyperblocks.jad",
					"target/hyperblocks.jad")).toPath(), StandardCharsets.UTF_8)) {
				int colon = line.indexOf(':');
				if (colon > 0)
					jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			for (Map.Entry<String, String> e : props.entrySet()) {
				if (e.getValue() == null)
					jad.remove(e.getKey());
				else
					jad.put(e.getKey(), e.getValue());
			}
			File file = File.createTempFile("test", ".jad");
			file.deleteOnExit();
			PrintWriter w = new PrintWriter(file, "UTF-8");
			for (Map.Entry<String, String> e : jad.entrySet())
				w.println(e.getKey() + ": " + e.getValue());
			w.close();

			final Common emulator = new Common(new HeadlessContext());
			List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
					"--appclassloader", "system", "--resizableDevice", "240", "320",
					GameMIDlet.class.getName(), "--propertiesjad", file.getAbsolutePath()));
			emulator.initParams(args, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			if (keepRecords)
				emulator.setRecordStoreManager(records);
			records = emulator.getRecordStoreManager();
			// initMIDlet calls startApp on its own thread, as the emulator does
			Thread starter = new Thread(() -> emulator.initMIDlet(true), "midlet-start");
			starter.setDaemon(true);
			starter.start();
			starter.join(10000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		if (!(current instanceof GameMIDlet))
			throw new AssertionError("GameMIDlet did not start (see the test's output file)");
		return midlet = (GameMIDlet) current;
	}

	/** starts a fresh GameMIDlet on the record stores of the last one: the phone's next start. */
	public static GameMIDlet restart() {
		keepRecords = true;
		try {
			return start();
		} finally {
			keepRecords = false;
		}
	}

	/** destroys the running MIDlet; its static fields and threads stay as they are. */
	@AfterClass
	public static void stop() {
		if (midlet == null)
			return;
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		midlet = null;
		if (context == null)
			return;
		try {
			context.getMIDletAccess().destroyApp(true);
		} catch (Exception e) {
			// destroyApp may refuse; the context goes anyway
		}
		MIDletBridge.destroyMIDletContext(context);
	}

	private static DisplayAccess display() {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		if (display == null)
			throw new AssertionError("the MIDlet has no Display yet");
		return display;
	}

	/** the Displayable on the screen (the game's canvas once it shows), or null */
	public static Displayable current() {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	public static void hold(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	/** presses and releases a key ('0'..'9', '*', '#' or a constant above), holding it HOLD_MS. */
	public static void press(int key) {
		hold(key);
		sleep(HOLD_MS);
		release(key);
		sleep(HOLD_MS);
	}

	/** presses each key in turn */
	public static void press(int... keys) {
		for (int key : keys)
			press(key);
	}

	/** the value of a field of o, private ones too */
	public static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** waits until cond holds, checking every 10 ms; fails with what after ms. */
	public static void waitFor(String what, long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + ms + " ms waiting for " + what);
			sleep(10);
		}
	}

	/** the 0xRRGGBB colour last painted at x, y of the 240x320 screen */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** writes the screen to a PNG file, to look at while writing a test */
	public static void saveScreen(String path) throws java.io.IOException {
		J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
				.getDisplayImage();
		javax.imageio.ImageIO.write((java.awt.image.RenderedImage) image.getImage(), "png",
				new File(path));
	}

	/** what org.microemu.app.Headless gives the emulator: a display image and no window */
	private static final class HeadlessContext implements EmulatorContext {
		private final DisplayComponent component = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this) {
			// the emulator finds images through the current MIDlet, which a restarted GameMIDlet's
			// thread (started in its constructor) may not see yet: read them from the class path
			public javax.microedition.lcdui.Image createImage(String name) throws java.io.IOException {
				InputStream in = GameMIDlet.class.getResourceAsStream(name);
				if (in == null)
					throw new java.io.IOException(name + " could not be found.");
				return createImage(in);
			}
		};
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return component;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			platformRequest = url;
			return false;
		}
	}
}
