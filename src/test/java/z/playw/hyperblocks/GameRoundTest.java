package z.playw.hyperblocks;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.elvanix.Clock;
import app.elvanix.Hero;
import app.elvanix.Marker;
import app.elvanix.Mover;
import app.elvanix.MovingBlock;
import app.elvanix.ObjectList;
import app.elvanix.Wheel;
import app.view.Sprite;

/**
 * The game round, played from the MIDlet's start (Start on the main menu) with keys. The tests run
 * in name order, each one going on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRoundTest extends EmulatorHarness {

	@BeforeClass
	public static void up() {
		start();
	}

	static Clock round() {
		return midlet.round;
	}

	static Hero board() {
		return (Hero) field(round(), "board");
	}

	/** the first ball in play, or null */
	static Mover ball() {
		for (Sprite s = ((ObjectList) field(round(), "ballList")).first; s != null; s = s.next)
			if (s.active)
				return (Mover) s;
		return null;
	}

	/** the first ball's y, or -1 */
	static int ballY() {
		Mover ball = round() == null ? null : ball();
		return ball == null ? -1 : ball.y;
	}

	static boolean playing() {
		return round() != null && GameMIDlet.gameCanvas != null && GameMIDlet.gameCanvas.screenState == 2
				&& round().state == 2;
	}

	/** lives and progress as saved in the record store */
	static int[] saved() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("savedhyperblocks", true);
		try {
			if (rs.getNumRecords() == 0)
				return null;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null,
					false).nextRecord()));
			return new int[] { in.readByte(), in.readInt() };
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * the save once it holds want at index i of saved(), or as it is after 5 s: the game's thread
	 * saves just after the change a test waits for, and MicroEmulator hands both threads one store,
	 * so a read that meets it closed under it counts as not yet
	 */
	static int[] saved(int i, int want) throws Exception {
		for (long end = System.currentTimeMillis() + 5000;;) {
			sleep(10);
			try {
				int[] s = saved();
				if (s != null && s[i] == want || System.currentTimeMillis() > end)
					return s;
			} catch (RecordStoreNotOpenException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	/** from wherever the menus are to the main menu, its intro skipped */
	static void toMainMenu() {
		waitFor("a menu", 30000, () -> midlet.mainMenu != null && GameMIDlet.gameCanvas != null
				&& GameMIDlet.gameCanvas.running && midlet.gameState == 0);
		while (!(midlet.mainMenu.screenState == 2 && GameMIDlet.initialized)) {
			waitFor("a menu that takes fire", 15000, () -> midlet.mainMenu.screenState == 8
					|| midlet.mainMenu.screenState == 0 || midlet.mainMenu.screenState == 2);
			press(FIRE); // a language, sound on, or the end of the menu's intro
			sleep(300);
		}
	}

	/** Start on the main menu (Continue when a game is saved) */
	static void startRound() {
		press(FIRE);
		if (midlet.mainMenu.screenState == 15)
			press(FIRE);
		waitFor("the round", 15000, () -> midlet.gameState == 1 && round() != null);
	}

	/** waits for the next round's bricks, skips their reveal with fire and waits for play */
	static void toPlay() {
		waitFor("the round's bricks", 40000, () -> round() != null && GameMIDlet.gameCanvas != null
				&& GameMIDlet.gameCanvas.screenState == 2 && (round().state == 0
						&& !((Boolean) field(round(), "needsLevelLoad")).booleanValue() || round().state == 2));
		if (round().state == 0)
			press(FIRE);
		waitFor("play", 15000, GameRoundTest::playing);
	}

	/** an item of the given type starts falling 20 pixels above the paddle */
	static void drop(int type) {
		Hero paddle = board();
		Wheel item = (Wheel) ((ObjectList) field(round(), "effectList")).obtain();
		item.init((byte) type, paddle.x, paddle.getTop() - 20);
	}

	@Test
	public void a_titleCardThenBrickReveal() {
		toMainMenu();
		startRound();
		waitFor("the title card", 5000, () -> round().state == 15);
		assertEquals(0, GameMIDlet.getLevel());
		waitFor("the brick reveal", 5000, () -> round().state == 0);
		waitFor("the bricks drawn into the buffer", 5000, () -> !((Boolean) field(round(), "needsLevelLoad")));
		// level0's bottom row holds bricks in every column: cell 60 is drawn at 0..10, 30..36 of
		// the buffer, over the clean background
		int[] brick = new int[1], back = new int[1];
		GameMIDlet.levelBackground.getRGB(brick, 0, 1, 4, 32, 1, 1);
		GameMIDlet.backgroundImage.getRGB(back, 0, 1, 4, 32, 1, 1);
		assertNotEquals(back[0], brick[0]);
		assertEquals(60, ((Integer) field(round(), "bricksLeft")).intValue());
		int shown = ((Integer) field(round(), "revealIndex")).intValue();
		waitFor("the reveal to go on", 2000, () -> ((Integer) field(round(), "revealIndex")).intValue() > shown);
	}

	@Test
	public void b_paddleEnters() {
		waitFor("the paddle's entry", 10000, () -> round().state == 1);
		waitFor("play", 10000, GameRoundTest::playing);
		assertEquals(67, board().x);
		assertEquals(128, board().y);
		Mover ball = ball();
		assertNotNull("a ball rests on the paddle", ball);
		assertEquals(0, ball.speed);
		assertEquals(board().getTop() - 1, ball.y);
	}

	@Test
	public void c_fireLaunchesTheBall() {
		int y = ball().y;
		press(FIRE);
		assertEquals(Clock.BASE_BALL_SPEED, ball().speed);
		waitFor("the ball to rise", 2000, () -> ballY() >= 0 && ballY() < y - 10);
	}

	@Test
	public void d_bricksBreakAndScore() {
		int left = ((Integer) field(round(), "bricksLeft")).intValue();
		waitFor("a brick to break", 15000, () -> GameMIDlet.score > 0 || !playing());
		assertTrue(GameMIDlet.score >= 5);
		assertTrue(((Integer) field(round(), "bricksLeft")).intValue() < left);
	}

	@Test
	public void e_leftRightMoveThePaddle() {
		int x = board().x;
		hold(RIGHT);
		sleep(300);
		release(RIGHT);
		assertTrue(board().x > x);
		hold(LEFT);
		sleep(1500);
		release(LEFT);
		// held against the left wall: 6 + 26 / 2 + 1
		assertEquals(20, board().x);
	}

	@Test
	public void f_lostBallCostsALife() throws Exception {
		waitFor("play", 20000, GameRoundTest::playing);
		int lives = GameMIDlet.lives;
		if (ball().speed == 0)
			press(FIRE);
		hold(LEFT);
		waitFor("the ball to be lost", 20000, () -> round().state == 8);
		release(LEFT);
		assertEquals(lives - 1, GameMIDlet.lives);
		assertEquals(lives - 1, saved(0, lives - 1)[0]);
		assertEquals(GameMIDlet.texts[17], round().statusText);
		waitFor("the paddle again", 15000, GameRoundTest::playing);
		assertEquals(0, ball().speed);
	}

	@Test
	public void g_itemsFallAndApply() {
		// type: the message it shows; 11 (clear all) ends the level and is the next test's
		int[] order = { 0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 12, 6 };
		int[] text = { 2, 10, 11, 14, 5, 6, 12, 4, 9, 3, 7, 8, 13 };
		int lives = GameMIDlet.lives;
		// conflicting pickups launch the resting ball: the bottom wall (cheat key 1) keeps it in
		// play, so a lost ball does not stop the pickups (nor the next test's, which turns it off)
		GameMIDlet.bottomWallEnabled = true;
		for (int type : order) {
			byte t = (byte) type;
			drop(type);
			waitFor("item " + type + " to apply", 5000, () -> round().hasPowerUp(t));
			String expected = GameMIDlet.texts[text[type]];
			if (type == 10)
				expected += ": " + GameMIDlet.texts[36];
			assertEquals(expected, round().message);
			if (type == 1 || type == 2 || type == 8)
				waitFor("the paddle to change", 8000, () -> board().type == (t == 1 ? 32 : t == 2 ? 30 : 33));
		}
		assertEquals(lives + 1, GameMIDlet.lives);
	}

	@Test
	public void h_clearingALevelAdvancesAndSaves() throws Exception {
		waitFor("play", 15000, GameRoundTest::playing);
		drop(11);
		waitFor("every brick broken", 5000, () -> round().state == 13);
		GameMIDlet.bottomWallEnabled = false;
		assertEquals(0, GameMIDlet.getLevel());
		waitFor("the next level", 30000, () -> GameMIDlet.getLevel() == 1);
		assertEquals(1, saved(1, 1)[1]);
		toPlay();
		assertEquals("level1.bin leaves cell 96 empty", -1, ((Marker[]) field(round(), "cells"))[96].type);
	}

	@Test
	public void i_lastLifeEndsInGameOver() throws Exception {
		while (GameMIDlet.lives > 0) {
			int lives = GameMIDlet.lives;
			waitFor("play", 15000, GameRoundTest::playing);
			press(FIRE);
			hold(LEFT);
			waitFor("the ball to be lost", 30000, () -> GameMIDlet.lives < lives);
			release(LEFT);
		}
		waitFor("game over", 15000, () -> round().state == 11
				&& GameMIDlet.texts[15].equals(round().statusText));
		waitFor("the question to submit the score", 10000, () -> GameMIDlet.gameCanvas.dialog != null);
		press(SOFT_RIGHT); // no
		waitFor("the main menu", 15000, () -> midlet.gameState == 0 && midlet.mainMenu.screenState == 2);
		assertNull("the save is erased", saved());
	}

	@Test
	public void j_cheatOnTheMainMenuThenKeys137() throws Exception {
		toMainMenu();
		assertFalse(GameMIDlet.cheatsEnabled);
		press('1', '9', '7', '9');
		assertTrue(GameMIDlet.cheatsEnabled);
		startRound();
		toPlay();
		assertEquals(0, GameMIDlet.getLevel());
		// 1: the bottom wall, the ball bounces instead of being lost
		press('1');
		assertTrue(GameMIDlet.bottomWallEnabled);
		int lives = GameMIDlet.lives;
		press(FIRE);
		hold(LEFT);
		waitFor("the ball below the paddle", 20000, () -> ballY() > 134);
		waitFor("the ball back up", 2000, () -> ballY() >= 0 && ballY() < 130);
		release(LEFT);
		assertEquals(lives, GameMIDlet.lives);
		press('1');
		assertFalse(GameMIDlet.bottomWallEnabled);
		// 3: the next level
		press('3');
		waitFor("level 2", 30000, () -> GameMIDlet.getLevel() == 1);
		toPlay();
		// 7: on to the next boss level
		press('7');
		waitFor("the boss level", 30000, () -> GameMIDlet.getLevel() == 7);
		toPlay();
		assertNotNull(round().player);
	}

	@Test
	public void k_bossLevelsBringTheirBoss() {
		for (int boss = 0; boss < 5; boss++) {
			int level = boss * 8 + 7;
			if (GameMIDlet.getLevel() != level) {
				press('7');
				waitFor("level " + level, 40000, () -> GameMIDlet.getLevel() == level);
				toPlay();
			}
			MovingBlock player = round().player;
			assertNotNull(player);
			assertEquals(boss, GameMIDlet.bossIndex);
			assertEquals(boss, player.type);
			assertEquals(MovingBlock.startLives[boss], player.lives);
			assertTrue(round().bossActive);
		}
	}

	@Test
	public void l_afterLevel39TheEndCredits() {
		assertEquals(39, GameMIDlet.getLevel());
		press('3');
		waitFor("the end credits", 40000, () -> midlet.gameState == 0 && midlet.mainMenu.screenState == 16);
	}

	@Test
	public void m_bonusBrickOpensTheBonusStage() {
		// the credits go on to a new game, on level 0 of the next difficulty
		press(FIRE);
		toPlay();
		assertEquals(0, GameMIDlet.getLevel());
		for (int level = 1; level <= 6; level++) {
			int next = level;
			press('3');
			waitFor("level " + next, 40000, () -> GameMIDlet.getLevel() == next);
			toPlay();
		}
		// the bonus brick (type 8, cell 29) is hit by a ball thrown at it
		Marker[] cells = (Marker[]) field(round(), "cells");
		assertEquals(8, cells[29].type);
		ball().spawn((byte) 50, Clock.BASE_BALL_SPEED, 270, cells[29].x, cells[29].y);
		waitFor("the bricks to hide", 3000, () -> round().state == 14);
		waitFor("the bonus stage", 30000, () -> round().state == 2 || round().state == 0
				&& !((Boolean) field(round(), "needsLevelLoad")).booleanValue());
		// sublevel6 leaves every third column empty
		assertEquals(-1, cells[14].type);
		assertEquals(10, cells[24].type);
		assertEquals(6, GameMIDlet.getLevel());
	}

	@Test
	public void n_pauseMenuResumesTogglesMusicAndQuits() {
		waitFor("play", 30000, GameRoundTest::playing);
		// the soft key pauses, and again resumes
		press(SOFT_RIGHT);
		waitFor("the pause menu", 3000, () -> round().state == 16);
		press(SOFT_RIGHT);
		waitFor("play again", 3000, () -> round().state == 2);
		// the canvas hidden (another screen over it) pauses; Continue resumes
		Display display = Display.getDisplay(midlet);
		display.setCurrent(new Form("call"));
		waitFor("the pause menu", 3000, () -> round().state == 16);
		display.setCurrent(GameMIDlet.gameCanvas);
		waitFor("the canvas again", 3000, () -> current() == GameMIDlet.gameCanvas);
		press(FIRE);
		waitFor("play again", 3000, () -> round().state == 2);
		// Music toggles the sound
		press(SOFT_RIGHT);
		waitFor("the pause menu", 3000, () -> round().state == 16);
		boolean music = app.view.SoundManager.getInstance().enabled;
		press(DOWN, FIRE);
		assertEquals(!music, app.view.SoundManager.getInstance().enabled);
		// Exit goes back to the main menu
		press(DOWN, FIRE);
		waitFor("the main menu", 15000, () -> midlet.gameState == 0 && midlet.mainMenu.screenState == 2);
	}
}
