/*
 * Drives the game's online-score features through its real main menu while a separate score-server
 * process listens on a localhost port. The static port and server process are shared by all tests,
 * and the app properties point the score and link URLs at that port. The tests run in name order
 * on one MIDlet, each returning to the main menu, so what one registers or submits is still on the
 * server for the next. The request and submit helpers talk to the server directly through
 * DeviceInfo to seed it, while openTable, select and backToMenu move through the menu and read
 * MainMenu's fields reflectively.
 */
package z.playw.hyperblocks;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.view.DeviceInfo;

/**
 * The online jobs through the real menu, against the stand-in score server (stubs/ScoreServer.java)
 * started here on a free localhost port that the app properties point at. One MIDlet for the class;
 * each test starts and ends at the main menu, but the web link ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest extends EmulatorHarness {
	private static int port;
	private static Process server;

	@BeforeClass
	public static void up() throws Exception {
		// Binding port 0 lets the system pick a free port, and closing the socket at once frees it
		// for the server process to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		startServer();
		Map<String, String> props = new HashMap<String, String>();
		props.put("zedscores", "http://localhost:" + port + "/scores");
		props.put("zedlink", "http://localhost:" + port + "/link");
		props.put("zedalias", null);
		start(props);
		// On a first start the language list (state 8) and the sound question (state 0) come
		// before the main menu (state 2), and fire takes the highlighted choice on each.
		waitFor("the language menu", 20000, () -> midlet.mainMenu != null && midlet.mainMenu.screenState == 8);
		press(FIRE);
		waitFor("the sound question", 5000, () -> midlet.mainMenu.screenState == 0);
		press(FIRE);
		waitFor("the main menu", 5000, () -> midlet.mainMenu.screenState == 2);
	}

	@AfterClass
	public static void down() {
		server.destroy();
	}

	@Test
	public void t1_registersANameWhenThereIsNone() throws Exception {
		// With no name held, opening a table first shows the highscoreStrings[2] dialog, and fire
		// there leads to the name prompt.
		GameMIDlet.playerName.setLength(0);
		openTable(0);
		waitForDialog(GameMIDlet.highscoreStrings[2]);
		press(FIRE);
		waitFor("the name prompt", 5000, () -> GameMIDlet.textInputEnabled);
		// One press on each key gives that key's first letter, so 2, 3 and 4 spell ADG, and
		// SOFT_LEFT sends it.
		press('2', '3', '4', SOFT_LEFT);
		waitFor("the name taken", 5000, () -> GameMIDlet.playerName.toString().equals("ADG"));
		backToMenu();
	}

	@Test
	public void t2_refusesANameAlreadyTakenAndAsksAnother() throws Exception {
		// MPT is registered behind the menu's back, so the keys 6, 7, 8 (MPT) meet the
		// highscoreStrings[1] dialog and leave the name empty, while 6, 7, 9 (MPW) is accepted.
		assertEquals(0, request(2, "MPT".getBytes()).status);
		GameMIDlet.playerName.setLength(0);
		openTable(0);
		waitForDialog(GameMIDlet.highscoreStrings[2]);
		press(FIRE);
		waitFor("the name prompt", 5000, () -> GameMIDlet.textInputEnabled);
		press('6', '7', '8', SOFT_LEFT);
		waitForDialog(GameMIDlet.highscoreStrings[1]);
		assertEquals("", GameMIDlet.playerName.toString());
		press(FIRE);
		waitFor("the name prompt again", 5000, () -> GameMIDlet.textInputEnabled);
		press('6', '7', '9', SOFT_LEFT);
		waitFor("the other name taken", 5000, () -> GameMIDlet.playerName.toString().equals("MPW"));
		backToMenu();
	}

	@Test
	public void t3_showsBothTables() throws Exception {
		// AAA has the higher score (500) but the lower level (2), and BBB the reverse, so AAA
		// leads the first table and BBB leads the second.
		submit("AAA", 500, 2);
		submit("BBB", 300, 5);
		GameMIDlet.playerName.setLength(0);
		GameMIDlet.playerName.append("DGM");
		openTable(0);
		// The first table is screen state 18 and the second 19; entries stays null until the
		// server's reply has been read.
		waitFor("the first table", 5000, () -> midlet.mainMenu.screenState == 18 && menuField("entries") != null);
		List<String> byScore = names();
		assertTrue(byScore.toString(), byScore.indexOf("AAA") >= 0 && byScore.indexOf("AAA") < byScore.indexOf("BBB"));
		backToMenu();
		openTable(1);
		waitFor("the second table", 5000, () -> midlet.mainMenu.screenState == 19 && menuField("entries") != null);
		List<String> byLevel = names();
		assertTrue(byLevel.toString(), byLevel.indexOf("BBB") >= 0 && byLevel.indexOf("BBB") < byLevel.indexOf("AAA"));
		backToMenu();
	}

	@Test
	public void t4_submitsTheScoreAfterGameOver() throws Exception {
		GameMIDlet.playerName.setLength(0);
		GameMIDlet.playerName.append("WTP");
		select("startItem");
		press(FIRE);
		// Up to 20 fire presses take the round past its title card and brick reveal into play
		// (state 2).
		for (int i = 0; i < 20 && (midlet.round == null || midlet.round.state != 2); i++)
			press(FIRE);
		waitFor("the round", 5000, () -> midlet.round != null && midlet.round.state == 2);
		GameMIDlet.lives = 1; // one life: game over comes sooner
		// Each pass fires to launch a resting ball, then moves the paddle left on five passes and
		// right on the next five, 300 ms at a time, so the ball is soon lost.
		for (int i = 0; i < 60 && !dialogShows(GameMIDlet.highscoreStrings[3]); i++) {
			press(FIRE);
			hold(i % 10 < 5 ? LEFT : RIGHT);
			sleep(300);
			release(LEFT);
			release(RIGHT);
		}
		waitForDialog(GameMIDlet.highscoreStrings[3]);
		// The score is read before fire is pressed; the submitted row's time field must equal it,
		// and its score field must be 1.
		long score = GameMIDlet.score;
		press(FIRE);
		waitFor("the table after submitting", 15000, () -> midlet.mainMenu != null
				&& midlet.mainMenu.screenState == 18 && menuField("entries") != null);
		int row = names().indexOf("WTP");
		assertTrue(names().toString(), row >= 0);
		assertEquals(score, ((Long) entry(row, "time")).longValue());
		assertEquals(1, entry(row, "score"));
		backToMenu();
	}

	@Test
	public void t5_serverStoppedGivesTheErrorAndTheWayBack() throws Exception {
		// Waiting for the process to exit makes sure the port is closed before the menu's request;
		// the finally block starts a new server for the tests that follow.
		server.destroy();
		server.waitFor();
		try {
			GameMIDlet.playerName.setLength(0);
			GameMIDlet.playerName.append("ADG");
			openTable(0);
			waitForDialog(GameMIDlet.highscoreStrings[7] + ". " + GameMIDlet.highscoreStrings[14]);
			press(SOFT_RIGHT);
			waitFor("the main menu", 5000, () -> midlet.mainMenu.screenState == 2
					&& GameMIDlet.gameCanvas.dialog == null);
		} finally {
			startServer();
		}
	}

	@Test
	public void t6_webLinkOpensTheLink() throws Exception {
		select("optionsItem");
		press(FIRE);
		waitForDialog(GameMIDlet.texts[43]);
		hold(FIRE); // the MIDlet ends before a release would reach it
		waitFor("the link requested", 5000, () -> platformRequest != null);
		// The link URL gets a dat query parameter of hex digits appended.
		assertTrue(platformRequest, platformRequest.matches(
				"http://localhost:" + port + "/link\\?dat=[0-9A-Fa-f]+"));
		waitFor("the MIDlet to end", 5000, () -> midlet.gameState == -1);
	}

	private static void startServer() throws Exception {
		// The stub is launched as a single-file source program by the java launcher of the running
		// JDK, its output and errors going to a temp log.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File log = File.createTempFile("scoreserver", ".log");
		log.deleteOnExit();
		server = new ProcessBuilder(java, "stubs/ScoreServer.java", Integer.toString(port))
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls for up to 30 s until a connection succeeds, so the tests never meet a server that
		// is not yet listening.
		waitFor("the score server", 30000, () -> {
			try (Socket socket = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	/** one request to the server through the program's own DeviceInfo */
	private static DeviceInfo request(int type, byte[] body) throws Exception {
		// run() is called on the test thread and returns once the reply is in, so status can be
		// read right after.
		DeviceInfo info = new DeviceInfo(type, new ByteArrayOutputStream());
		info.outputStream.write(body);
		info.run();
		info.connection.close();
		return info;
	}

	/** a game's score under a name, as the menu writes it after game over */
	private static void submit(String name, long score, long level) throws Exception {
		// The name is put into GameMIDlet.playerName for the request and the previous name
		// restored afterwards, so the calling test keeps its own.
		String player = GameMIDlet.playerName.toString();
		GameMIDlet.playerName.setLength(0);
		GameMIDlet.playerName.append(name);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.write(new byte[] { 1, 1, 3 });
		out.writeLong(score);
		out.writeLong(level);
		out.writeByte(10);
		assertEquals(0, request(0, body.toByteArray()).status);
		GameMIDlet.playerName.setLength(0);
		GameMIDlet.playerName.append(player);
	}

	/** from the main menu: the online scores item, then table 0 or 1 */
	private static void openTable(int table) throws Exception {
		select("levelsItem");
		press(FIRE);
		waitFor("the table menu", 5000, () -> midlet.mainMenu.screenState == 6);
		for (int i = 0; i < table; i++)
			press(RIGHT);
		// selected holds a boxed int, so equals(table) compares Integer with Integer.
		waitFor("table item " + table, 5000, () -> menuField("selected").equals(table));
		press(FIRE);
	}

	/** moves the main menu's selection to the item whose index MainMenu keeps in the given field */
	private static void select(String item) {
		waitFor("the main menu", 5000, () -> midlet.mainMenu.screenState == 2
				&& menuField("subState").equals((byte) 16));
		// At most 10 presses of RIGHT, which is enough for the menu's items since moving right
		// wraps around.
		for (int i = 0; i < 10 && !menuField("selected").equals(menuField(item)); i++)
			press(RIGHT);
		assertEquals(menuField(item), menuField("selected"));
	}

	private static void backToMenu() {
		// Each SOFT_RIGHT backs out one screen, so up to 10 presses reach the main menu from a
		// dialog or a table.
		for (int i = 0; i < 10 && midlet.mainMenu.screenState != 2; i++)
			press(SOFT_RIGHT);
		waitFor("the main menu", 5000, () -> midlet.mainMenu.screenState == 2);
	}

	private static boolean dialogShows(String text) {
		Object dialog = GameMIDlet.gameCanvas == null ? null : GameMIDlet.gameCanvas.dialog;
		// The dialog's text field is read reflectively and compared for equality, so only a dialog
		// showing exactly this text counts.
		return dialog != null && text.equals(field(dialog, "text"));
	}

	private static void waitForDialog(String text) {
		waitFor("the dialog '" + text + "'", 10000, () -> dialogShows(text));
	}

	private static List<String> names() throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ((Object[]) menuField("entries")).length; i++)
			names.add((String) entry(i, "name"));
		return names;
	}

	private static Object entry(int row, String name) {
		return field(((Object[]) menuField("entries"))[row], name);
	}

	private static Object menuField(String name) {
		return field(midlet.mainMenu, name);
	}
}
