package z.playw.hyperblocks;

import org.junit.Test;

public class OnlineScoresTest extends EmulatorHarness {
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	static void show(String tag) throws Exception {
		System.out.println(tag + " menu=" + (midlet.mainMenu == null ? "-" : "" + midlet.mainMenu.screenState + " sel=" + field(midlet.mainMenu, "selected"))
				+ " gameState=" + midlet.gameState + " next=" + midlet.nextScreen + " dialog=" + (GameMIDlet.gameCanvas == null ? "-" : "" + GameMIDlet.gameCanvas.dialog)
				+ " name=" + GameMIDlet.playerName);
		saveScreen("/tmp/h4/" + tag + ".png");
	}

	@Test
	public void explore() throws Exception {
		java.util.Map<String, String> p = new java.util.HashMap<>();
		p.put("zedalias", null);
		start(p);
		if (GameMIDlet.inputText == null) GameMIDlet.inputText = new StringBuffer();
		waitFor("language menu", 15000, () -> midlet.mainMenu != null && midlet.mainMenu.screenState == 8);
		sleep(500);
		press(FIRE);
		sleep(1000);
		press(FIRE);
		waitFor("main menu", 15000, () -> midlet.mainMenu.screenState == 2);
		sleep(500);
		press(FIRE);
		sleep(1000);
		show("g0");
		press(FIRE);
		for (int i = 0; i < 60; i++) {
			sleep(1000);
			if (i % 5 == 0) hold(LEFT);
			System.out.println("t=" + i + " lives=" + GameMIDlet.lives + " score=" + GameMIDlet.score + " canvas=" + GameMIDlet.gameCanvas.screenState + " intro=" + (midlet.introScreen == null ? "-" : "" + field(midlet.introScreen, "state")) + " dialog=" + GameMIDlet.gameCanvas.dialog + " menu=" + midlet.mainMenu.screenState);
			if (i % 5 == 0) saveScreen("/tmp/h4/g" + i + ".png");
			if (GameMIDlet.gameCanvas.dialog != null) break;
		}
		show("g9");
	}
}
