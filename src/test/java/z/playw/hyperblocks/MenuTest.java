package z.playw.hyperblocks;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import app.view.MainMenu;
import app.view.Screen2;
import app.view.SoundManager;

/**
 * The start, the main menu, the loading screen and the dialogs, walked with keys through the real
 * GameMIDlet. The tests run in name order: the first one is the phone's first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends EmulatorHarness {

	@BeforeClass
	public static void up() {
		start();
	}

	static MainMenu menu() {
		return midlet.mainMenu;
	}

	static Screen2 canvas() {
		return GameMIDlet.gameCanvas;
	}

	/**
	 * presses each key for 250 ms: the menus read a key only in a 20 ms step of the game's loop
	 * and a key released before the next step is gone, as on the phone
	 */
	static void key(int... keys) {
		for (int k : keys) {
			hold(k);
			sleep(250);
			release(k);
			sleep(100);
		}
	}

	static void waitMenu(String what, int state) {
		waitFor(what, 15000, () -> menu() != null && menu().screenState == state);
	}

	/** from the sound question to the main menu, its intro skipped */
	static void soundOnToMenu() {
		waitMenu("the sound question", 0);
		key(FIRE);
		waitMenu("the main menu", 2);
		if (!GameMIDlet.initialized)
			key(FIRE); // skips the intro
		waitFor("the menu's intro to end", 5000, () -> GameMIDlet.initialized);
	}

	/** from the main menu: Exit, and yes */
	static void exitGame() {
		key(LEFT); // from Start, left wraps to Exit
		key(FIRE);
		waitFor("the exit question", 3000, () -> canvas().dialog != null);
		hold(SOFT_LEFT); // yes: the MIDlet ends before the key would be released
		waitFor("the game to end", 3000, () -> MIDletBridge.getMIDletContext(midlet) == null);
		sleep(1000); // the emulator ends the MIDlet's threads after its context
	}

	/** moves right from Start to the menu item at the given place (Start 0, Sound 1, ...) */
	static void selectItem(int place) {
		for (int i = 0; i < place; i++)
			key(RIGHT);
	}

	/** Help and About follow Start, Sound and the online items that the JAD's URLs add */
	static int helpPlace() {
		return 2 + (app.view.DeviceInfo.hasScoreServer ? 1 : 0) + (app.view.DeviceInfo.hasWebLink ? 1 : 0);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void a_firstStartShowsLogoSplashLanguageListSoundQuestionAndMenu() throws Exception {
		waitMenu("the publisher logo", 1);
		waitMenu("the licence splash", 21);
		waitMenu("the language list (first run)", 8);
		key(DOWN);
		key(FIRE);
		waitMenu("the sound question", 0);
		assertEquals(1, GameMIDlet.languageIndex);
		assertArrayEquals(new byte[] { 1 }, record("hyperblockslang"));
		assertEquals(GameMIDlet.readLines("lang_FR.dat")[18], GameMIDlet.texts[18]);
		key(FIRE);
		assertTrue(SoundManager.getInstance().enabled);
		waitMenu("the main menu", 2);
		assertFalse("the intro runs first", GameMIDlet.initialized);
		waitFor("the menu's intro to end", 8000, () -> GameMIDlet.initialized);
	}

	@Test
	public void b_exitAsksThenTheNextStartUsesTheSavedLanguage() {
		waitFor("the main menu", 5000, () -> menu().screenState == 2 && GameMIDlet.initialized);
		key(LEFT); // from Start, left wraps to Exit
		key(FIRE);
		waitFor("the exit question", 3000, () -> canvas().dialog != null);
		key(SOFT_RIGHT); // no
		waitFor("the menu again", 3000, () -> canvas().dialog == null && menu().screenState == 2);
		exitGame();

		GameMIDlet.texts = null;
		restart();
		waitMenu("the licence splash", 21);
		waitFor("the sound question, no language list", 8000,
				() -> menu().screenState == 0 || menu().screenState == 8);
		assertEquals(0, menu().screenState);
		assertEquals(GameMIDlet.readLines("lang_FR.dat")[18], GameMIDlet.texts[18]);
		assertEquals("a last line without a line break", "two", GameMIDlet.readLines("lastline.dat")[1]);
		soundOnToMenu();
	}

	@Test
	public void c_menuSoundHelpAbout() {
		selectItem(1);
		key(FIRE);
		assertFalse("sound off", SoundManager.getInstance().enabled);
		key(FIRE);
		assertTrue("sound on", SoundManager.getInstance().enabled);

		selectItem(helpPlace() - 1);
		key(FIRE);
		waitMenu("help's two pages", 4);
		key(FIRE);
		waitMenu("the instructions", 13);
		key(SOFT_RIGHT);
		waitMenu("help's two pages", 4);
		key(RIGHT);
		key(FIRE);
		waitMenu("the item gallery", 14);
		sleep(300);
		int before = panelSum();
		key(RIGHT);
		sleep(300);
		assertNotEquals("the next item shows", before, panelSum());
		key(SOFT_RIGHT);
		waitMenu("help's two pages", 4);
		key(SOFT_RIGHT);
		waitMenu("the main menu", 2);

		key(RIGHT);
		key(FIRE);
		waitMenu("about", 3);
		assertNotNull("version from the JAD", GameMIDlet.appVersion);
		key(SOFT_RIGHT);
		waitMenu("the main menu", 2);
		key(RIGHT, RIGHT); // About, Exit, Start
	}

	/** a checksum of the item's name in the gallery */
	static int panelSum() {
		int sum = 0;
		for (int y = 162; y < 178; y++)
			for (int x = 40; x < 200; x += 2)
				sum = sum * 31 + pixel(x, y);
		return sum;
	}

	@Test
	public void d_startWithSaveAsksContinueOrNewGameAndConfirmsTheNewGame() throws Exception {
		GameMIDlet.progress = 5;
		GameMIDlet.lives = 2;
		GameMIDlet.saveProgress();
		key(FIRE); // Start
		waitMenu("continue or new game", 15);
		key(SOFT_RIGHT);
		waitMenu("the main menu", 2);
		key(FIRE);
		waitMenu("continue or new game", 15);
		key(RIGHT);
		key(FIRE);
		waitMenu("the new-game confirmation", 20);
		key(FIRE);
		waitFor("the game", 5000, () -> midlet.gameState == 1);
		byte[] save = record("savedhyperblocks");
		assertTrue("the save is cleared", save == null || (save[1] | save[2] | save[3] | save[4]) == 0);
		assertEquals(0, GameMIDlet.progress);
		assertEquals(3, GameMIDlet.lives);
	}

	@Test
	public void e_loadingScreenLeadsToTheGameAndBackToTheMenu() {
		waitFor("the loading screen", 5000, () -> canvas() != null && canvas().screenState == 0);
		waitFor("the bar's first tile", 5000, () -> pixel(Screen2.barX + 5, Screen2.barY + 7) != 0);
		waitFor("the round", 10000, () -> canvas().screenState == 2);
		sleep(500);
		key(SOFT_RIGHT); // pause
		waitFor("the pause menu", 3000, () -> midlet.round.state == 16);
		key(DOWN, DOWN, FIRE); // quit
		waitFor("back through the loading screen", 5000, () -> midlet.gameState == 0);
		waitMenu("the main menu", 2);
	}

	/** a stand-in score server whose first reply waits until the test lets it go */
	static HttpServer server;
	static final CountDownLatch release = new CountDownLatch(1);
	static final Map<String, String> bodies = new HashMap<String, String>();

	static String startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/scores", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("X-Request");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int c; (c = in.read()) != -1;)
				body.write(c);
			bodies.put(type, body.toString("UTF-8"));
			try {
				if ("3".equals(type))
					release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// status 0; a table request gets no table, so the menu's read fails
			exchange.sendResponseHeaders(200, 1);
			OutputStream out = exchange.getResponseBody();
			out.write(0);
			out.close();
		});
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/scores";
	}

	@Test
	public void f_dialogsRegisterWaitNameEntryAndOk() throws Exception {
		Map<String, String> props = new HashMap<String, String>();
		props.put("zedscores", startServer());
		props.put("zedalias", null);
		exitGame();
		start(props);
		waitMenu("the language list", 8);
		key(FIRE);
		soundOnToMenu();
		key(RIGHT, RIGHT, FIRE); // online scores
		waitMenu("the two tables", 6);
		key(FIRE);
		waitFor("register? (yes/no)", 3000, () -> canvas().dialog != null);
		key(SOFT_LEFT); // yes
		waitFor("the request", 3000, () -> bodies.containsKey("3"));
		sleep(300);
		assertNotNull("the wait dialog while the server answers", canvas().dialog);
		assertFalse(GameMIDlet.textInputEnabled);
		release.countDown();
		waitFor("the name entry", 3000, () -> GameMIDlet.textInputEnabled);
		assertEquals(8, canvas().dialog.maxLength);
		short[][] pages = (short[][]) field(canvas().dialog, "pages");
		assertArrayEquals("a line of its own for the input", new short[] { 0, 0, 0 }, pages[pages.length - 1]);
		press('2', '2'); // one key within 500 ms: the next character
		sleep(600);
		press('2');
		assertEquals("BA", GameMIDlet.inputText.toString());
		key(SOFT_LEFT);
		sleep(300);
		assertTrue("three characters at least", GameMIDlet.textInputEnabled);
		press('3', '5', '5', '5', '5');
		sleep(600);
		press('9');
		key(CLEAR);
		assertEquals("BAD5", GameMIDlet.inputText.toString());
		press('2', CLEAR, '2'); // the same key after a delete, within 500 ms: a new character
		assertEquals("BAD5A", GameMIDlet.inputText.toString());
		press(CLEAR);
		press('2', '3', '2', '3', '2');
		assertEquals("eight characters at most", "BAD5ADAD", GameMIDlet.inputText.toString());
		key(SOFT_LEFT);
		waitFor("the name sent", 5000, () -> bodies.containsKey("2"));
		assertEquals("BAD5ADAD", bodies.get("2"));
		waitFor("the error (OK) dialog", 5000, () -> bodies.containsKey("1") && canvas().dialog != null);
		assertEquals("BAD5ADAD", GameMIDlet.playerName.toString());
		key(FIRE);
		waitFor("the menu", 5000, () -> canvas().dialog == null && menu().screenState == 2);
		server.stop(0);
	}
}
