package z.playw.hyperblocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import app.view.AnimatedSprite;
import app.view.AssetLoader;
import app.view.BitmapFont;
import app.elvanix.Clock;
import app.view.DeviceInfo;
import app.view.ImageSet;
import app.view.MainMenu;
import app.view.Screen2;
import app.view.SoundManager;
import app.view.Sprite;

/**
 * Main entry point.
 * 
 */
public class GameMIDlet extends MIDlet implements Runnable {
	
	/** sine table for 0-90 degrees, scaled by 1024 */	
	public static final int[] sineTable = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
	/** values for lang_**.dat file names. <br> languages are: English, French, Deutsch, Italiano, Espanol.*/
	public static final String[] langFileNames = { "lang_EN.dat", "lang_FR.dat", "lang_DE.dat", "lang_IT.dat", "lang_ES.dat" };
	/** values for highscores_**.dat file names. <br> languages are: English, French, Deutsch, Italiano, Espanol.*/
	public static final String[] highscoreFileNames = { "highscores_EN.dat", "highscores_FR.dat", "highscores_DE.dat", "highscores_IT.dat", "highscores_ES.dat" };
	/** background image names */
	public static final String[] backgroundNames = { "back03.png" };
	/** the palettes used in the game, as sets of three colour values.*/ 
	public static final int[][] levelColors = {
					{ -15450357, -12868828, -4856150 },
	};
	/** stage images names*/
	public static final String[] stageImageNames = { "1.png" };
	/** boss animations for each stage */
	public static final String[] bossFileNames = { "boss01.aej", "boss02.aej", "boss03.aej", "boss04.aej", "boss05.aej" };
	/** boss icons for each stage */
	public static final String[] bossIconNames = { "iconBoss1.png", "iconBoss2.png", "iconBoss3.png", "iconBoss4.png", "iconBoss5.png" };
	/** the filenames of the brick exploding sprites */
	public static final String[] brickExplodeNames = { "explodebrick01.aej", "explodebrick02.aej", "explodebrick03.aej", "explodebrick04.aej","explodebrick05.aej", "explodebrick06.aej", "explodebrick07.aej", "explodebrick08.aej","explodebrick09.aej", "explodebrick10.aej" };
	/** boss animation delays for each stage*/
	public static final int[] bossDelays = { 3200,3200,3200,3200,3200 };
	public static final String[] levelFiles = { "level0.bin","level1.bin","level2.bin","level3.bin","level4.bin","level5.bin","level6.bin", "enemylevel.bin", "level8.bin","level9.bin","level10.bin","level11.bin","level12.bin","level13.bin","level14.bin","enemylevel.bin","level16.bin","level17.bin","level18.bin","level19.bin","level20.bin","level21.bin","level22.bin", "enemylevel.bin", "level24.bin","level25.bin","level26.bin","level27.bin","level28.bin","level29.bin","level30.bin", "enemylevel.bin", "level32.bin","level33.bin","level34.bin","level35.bin","level36.bin","level37.bin","level38.bin", "enemylevel.bin" };	
	/** sublevels */
	public static final String[] bonusLevelFiles = { "sublevel6.bin", "sublevel12.bin", "sublevel24.bin", "sublevel35.bin" };
	/** the chars that corresponds to each digit on a mobile phone keypad.*/
	public static final char[][] keypadChars = { /* 0 */{'0'}, /* 1 */ { '1' }, /* 2 */ {'A', 'B', 'C', '2'},
			/* 3 */ { 'D', 'E', 'F', '3' }, /* 4 */ { 'G', 'H', 'I', '4' }, /* 5 */ { 'J', 'K', 'L', '5' }, /* 6 */ { 'M', 'N', 'O', '6' }, /* 7 */ { 'P', 'Q', 'R', 'S', '7' }, /* 8 */ { 'T', 'U', 'V', '8' },
			/* 9 */ { 'W', 'X', 'Y', 'Z', '9' }, /* * */ new char[0], /* # */ new char[0] };

	/** true if the given progress value is a boss stage (last step of each block of 8) */
    public static final boolean isBossLevel(int cycleIndex) {
    	switch (cycleIndex % 40) {
    	case 7:
    	case 15:
    	case 23:
    	case 31:
    	case 39:
    		return true;
    	default:
   			return false;
    	}
    }
    
	private static void loadMelodies() {
		menuMusic = SoundManager.getInstance().loadSound("menumelody.mid");
		gameMelodyId = SoundManager.getInstance().loadSound("gamemelody.mid");
	}

	/** picks the boss for the current progress; leaves it unchanged on non-boss stages */
	private static void selectBossIndex() {
			byte index;
			switch (progress % 40) {
			case 7:
				index = 0;
				break;
			case 15:
				index = 1;
				break;
			case 23:
				index = 2;
				break;
			case 31:
				index = 3;
				break;
			case 39:
				index = 4;
				break;
			default:
				return;
			}
			bossIndex = index;
	}
	
	/** sets the number of frames to count before waiting. */
	public final void setFrameLimit(int limit) {
		this.frameLimit = limit;
		waiting = false;
		frameCount = 0;
	}

	/** advance the frame counter and repaint; starts the wait timer when the limit is reached. */
	public final void advanceFrame() {
		frameCount++;
		((Canvas) gameCanvas).repaint();
		((Canvas) gameCanvas).serviceRepaints();
		if (frameCount == frameLimit) {
			startTime = System.currentTimeMillis();
			waiting = true;
		}
	}

	/** initialize app state, stored records and game-wide assets.*/
	private final void init() {
		GameMIDlet.appVersion = getAppProperty("MIDlet-Version");
		distributionId = getAppProperty("zedid");
        DeviceInfo.detect(this);		
        if ( DeviceInfo.hasScoreServer ) {
			 DeviceInfo.scoreServerUrl = DeviceInfo.getUrl( 0 );
        }
        if ( DeviceInfo.hasWebLink  ) {
            DeviceInfo.getUrl( 1 );
        }

		if ( DeviceInfo.hasScoreServer ) {
			loadPlayerName();
 			String alias;
			if ( GameMIDlet.playerName.toString().equals( "" ) && (alias = this.getAppProperty( "zedalias" )) != null) {
				GameMIDlet.playerName.insert(0, alias);
				savePlayerName();
			}
		}

		// try to load language index
		{
			try {
				RecordStore rs = RecordStore.openRecordStore("hyperblockslang", false);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
				languageIndex = dis.readByte();
				rs.closeRecordStore();
			} catch (Exception ex) {
				languageIndex = -1;
				saveLanguageIndex();
			}
		}

        if (languageIndex == -1) {
			languageIndex = detectLanguageIndex();
			saveLanguageIndex();            
		} 

		splashShown = false;
		gameImagesLoaded = false;
		stageImagesLoaded = false;
		backgroundLoaded = false;
		bossLoaded = false;
		initialized = false;
		gameState = 0;
        nextScreen = 1;
		loadGameAssets();
		display = Display.getDisplay(this);
		gameThread = new Thread(this);
		if (round == null) {
			round = new Clock();
		}
	}

    public static Screen2 getGameCanvas() {
        return gameCanvas;
    }

	// // RMS //

    
	/** resets current save */
	public static final void resetProgress() {
		GameMIDlet.lives = 3;
		GameMIDlet.progress = 0;
		GameMIDlet.score = 0;
		GameMIDlet.difficulty = 1;
	}	

	/** save current progress */
	public static final void saveProgress() {
		try {
			// delete
			RecordStore rs = RecordStore.openRecordStore("savedhyperblocks", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}

			// write
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeByte(lives);
			dos.writeInt(progress);
			dos.writeLong(score);
			dos.writeByte(difficulty);
			dos.writeByte(GameMIDlet.languageIndex);

			byte[] data = bas.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
        } catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/** save language index */
	public static final void saveLanguageIndex() {
		try {
            RecordStore rs = RecordStore.openRecordStore("hyperblockslang", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}

			// write
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);
			dos.writeByte(languageIndex);

			byte[] data = bas.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** load language strings and, if supported, the high score strings */
	public static final boolean loadLanguage() {
		try {
			texts = readLines(langFileNames[languageIndex]);
			if ( DeviceInfo.hasScoreServer ) {
				highscoreStrings = readLines(highscoreFileNames[languageIndex]);
			}
		} catch (Exception e) {

			return false;
		}
		return true;
	}

	/** load current progress */
	public static final void loadProgress() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("savedhyperblocks", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
			lives = dis.readByte();
			progress = dis.readInt();
			score = dis.readLong();
			difficulty = dis.readByte();
			if (progress == 0 && score == 0 && lives == 3) {
				hasSave = false;
			} else {
				hasSave = true;
			}
		} catch (Exception e) {
			hasSave = false;
			resetProgress();
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
    
	/** loads the player's name, or saves an empty one if there is none yet */
    public final static boolean loadPlayerName() {
        try {
            DataInputStream dis;
            if ((dis = readRecord("hyperblocksHighScores")) != null) {
                playerName.delete( 0, playerName.length() );
                playerName.insert( 0, dis.readUTF() );
                dis.close();
                return true;
            }

			// record not found: make empty record
			playerName.delete( 0, playerName.length() );
			savePlayerName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

	/** saves the player's name */
	public static final void savePlayerName() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
			dos.writeUTF(playerName.toString());
            writeRecord("hyperblocksHighScores", bas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** read data from named record */
	public final static DataInputStream readRecord(String recordName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
			rs.closeRecordStore();
			return dis;
		} catch (Exception e) {
		}
		return null;
	}

	/** write data to named record */
	public final static void writeRecord(String recordName, ByteArrayOutputStream bas) {
		try {
			// delete
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				rs.deleteRecord(re.nextRecordId());
			}

			// write
			byte[] data = bas.toByteArray();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			bas.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public static void clearRecord(String recordName) {
        try {
            // delete
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// // Asset Loading // 

	/** load game-wide assets: <br> font <br> tick images <br> item sprite <br> melodies */
	public final void loadGameAssets() {
		int[] resetFrame = new int[] { 0 };
		standardFont = BitmapFont.load(AssetLoader.instance().readBytes("standardFont.nfont"));
		tickSprite = new ImageSet( AssetLoader.instance().loadImage( "ticks.png" ) );
		tickSprite.loadMapper( "ticks.gmapper" );
		
		itemSprite = new AnimatedSprite(AssetLoader.instance().readBytes("items.aej"), resetFrame, false, 1000);
        loadMelodies();
	}

	/** loads stage-specific images */
	public final void loadStageImages() {
		if (!stageImagesLoaded) {
			stageImages = new Image[stageImageNames.length];
			for (int i = 0; i < stageImages.length; i++) {
				stageImages[i] = AssetLoader.instance().loadImage(stageImageNames[i]);
			}
			stageImagesLoaded = true;
		}
	}

	/** unload stage-specific imagery */
	public final void unloadStageImages() {
		if (stageImagesLoaded) {
			stageImages = null;
			stageImagesLoaded = false;
		}
	}

	public static void loadMenuFonts() {
		if (titleFont == null)
			titleFont = BitmapFont.load(AssetLoader.instance().readBytes("standardFont.nfont"));
		if (infoFont == null)
			infoFont = BitmapFont.load(AssetLoader.instance().readBytes("standardFont.nfont"));
	}

	/** loads the logo images and computes their on-screen positions */
	public final void loadLogo() {
		setFrameLimit(4);
		advanceFrame();
		publisherLogo = AssetLoader.instance().loadImage("zedlogo.png");
		advanceFrame();
		licenseImage = AssetLoader.instance().loadImage("nba_license_background.png");
		advanceFrame();
		licenseWidth = licenseImage.getWidth();
		licenseHeight = licenseImage.getHeight();
		partnerLogo = AssetLoader.instance().loadImage("logo_nba.png");
		advanceFrame();
		partnerLogoWidth = partnerLogo.getWidth();
		partnerLogoHeight = partnerLogo.getHeight();
		logoMargin = (Screen2.screenWidth - licenseWidth - partnerLogoWidth) >> 2;
		licenseX = Screen2.screenWidth - licenseWidth - logoMargin;
		licenseY = (Screen2.screenHeight >> 1) - (licenseHeight >> 1);
		partnerLogoX = logoMargin;
		partnerLogoY = (Screen2.screenHeight >> 1) - (partnerLogoHeight >> 1);
	}

	/** loads the splash image */
	public final void loadSplash() {
		int[] resetFrame = new int[] { 0 };
		if (!splashShown) {
			setFrameLimit(2);
			advanceFrame();
			splashImage = AssetLoader.instance().loadImage("SPLASH.png");
			advanceFrame();
		}
	}

	/** unload splash and logo images */
	public final void unloadSplash() {
		if (splashShown) {
			publisherLogo = null;
			splashImage = null;
			splashShown = false;
			licenseImage = null;
			partnerLogo = null;
			yieldBriefly();
		}
	}

	/** load background image for current cycle. */
	public final void loadBackground() {
		int newIndex = progress % 40 >> 3;
		{
			unloadBackground();
			if (!backgroundLoaded) {
				backgroundImage = AssetLoader.instance().loadImage(newIndex < backgroundNames.length ? backgroundNames[newIndex] : backgroundNames[0]);				
				backgroundLoaded = true;
			}
		}
	}

	/** unload background image. unloads only at the start of each block of 8 */
	public final void unloadBackground() {
		if (backgroundLoaded && progress % 40 % 8 == 0) {
			backgroundImage = null;
			backgroundLoaded = false;
		}
	}
	
	/** loads boss-specific images and sets, reloading the background too. */
	public final void loadBoss() {
		selectBossIndex();
	
		if (!bossLoaded || skipToBoss) {
			backgroundImage = null;
			backgroundLoaded = false;
			loadBackground();
		
            int[] resetFrame = new int[] { 0 };
			bossSprite = new AnimatedSprite(AssetLoader.instance().readBytes(bossFileNames[bossIndex]), resetFrame, false, bossDelays[bossIndex]);
			bossIcon = AssetLoader.instance().loadImage(bossIconNames[bossIndex]);
			bossLoaded = true;
			skipToBoss = false;
		}
	}
	
	/** loads game-only images, sprites and fonts. */
	public final void loadGameImages() {
		if (!gameImagesLoaded) {
			advanceFrame();
			bulletImage = AssetLoader.instance().loadImage("bullet.png");
			advanceFrame();
			lifeIcon = AssetLoader.instance().loadImage("lifeicon.png");
			advanceFrame();
			int[] resetFrame = new int[] { 0 };
			brickExplodeSprites = new AnimatedSprite[brickExplodeNames.length];
			for(int i=0 ; i<brickExplodeSprites.length ; i++) {
				brickExplodeSprites[i] = new AnimatedSprite( AssetLoader.instance().readBytes(brickExplodeNames[i]), resetFrame, false, 800 );
			}
			brickSprite = new ImageSet( AssetLoader.instance().loadImage( "bricks.png" ) );
			brickSprite.setCellSize(15,20,12);
			advanceFrame();
			paddleSprite = new AnimatedSprite( AssetLoader.instance().readBytes("paddle.aej"), resetFrame, false, 4000 );
			advanceFrame();			
			ballSprite = new AnimatedSprite( AssetLoader.instance().readBytes("balls.aej"), resetFrame, false, 2200 );
			advanceFrame();			
			gameFont = BitmapFont.load(AssetLoader.instance().readBytes("gameFont.nfont"));
			advanceFrame();
			numericFont = BitmapFont.load(AssetLoader.instance().readBytes("numericFont.nfont"));
			advanceFrame();
			bannerTopImage = AssetLoader.instance().loadImage("bannerTop.png");
			advanceFrame();
			bannerDownImage = AssetLoader.instance().loadImage("bannerDown.png");
			advanceFrame();			
			gameImagesLoaded = true;
		}
	}
	
	// // GAME STATES // 
	
	/** show the given canvas */
	private final void showCanvas(Canvas c) {
			display.setCurrent( c );
			c.repaint();
	}

	// // MIDlet HOOKS // 

	/** standard MIDlet method: startApp() */
	public void startApp() throws MIDletStateChangeException {
	}

	/** standard MIDlet method: pauseApp() */
	public void pauseApp() {
		if (gameCanvas != null && gameCanvas.screenState != 1) {
            gameCanvas.pauseGame();
        }
	}

	/** standard MIDlet method: destroyApp() */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	
	/** calls destroyApp() and notifyDestroyed(). */
	public final void quitApp() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException me) {
			me.printStackTrace();
		}
	}

	// // GAME LOOPS //

	/** loads the round's assets and runs a game round */
	private final void runGameLoop() {
		frameCount = 0;
		if (gameCanvas == null) {
			gameCanvas = new Screen2(this);
			showCanvas(gameCanvas);
		} else {
			gameCanvas.reset();
        }
    
        frameCount = 0;
		gameCanvas.screenState = 0;
        loadBackground();
        
		switch (progress % 40) {
		case 7:
		case 15:
		case 23:
		case 31:
		case 39:
			loadBoss();
			break;
		}
		loadGameImages();
		if (round == null) {
			round = new Clock();
		}
		
		// busy-wait until 500 ms have passed since the frame limit was reached
		while (waiting) {
			if (System.currentTimeMillis() - startTime > 500) {
				waiting = false;
			}
		}		
				
		gameCanvas.screenState = 2;
		SoundManager.getInstance().stop(menuMusic);
		SoundManager.getInstance().play(gameMelodyId);
		round.musicJustStarted = true;
		gameCanvas.runLoop();
		round.release();
		round = null;
		yieldBriefly();
	}

	/** shows the splash (or stage images) and runs the main menu */
	private final void runMenuLoop() {
		if (gameCanvas == null) {
			gameCanvas = new Screen2(this);
		} else {
			gameCanvas.reset();
		}
		byte mode;
		if (nextScreen != 1) {
			mode = 0;
		} else {
			mode = -1;
		}
		gameCanvas.screenState = mode;
		showCanvas(gameCanvas);
		SoundManager.getInstance().stop(gameMelodyId);
        SoundManager.getInstance().play(menuMusic);
        switch (nextScreen) {
            case 16:
                loadStageImages();
                break;
            default:
                if (firstRun) {
                    loadLogo();
                    firstRun = false;
                }

                loadSplash();
                splashShown = true;
        }

		if (mainMenu == null) {
			mainMenu = new MainMenu( this);
		}
		// busy-wait until 500 ms have passed since the frame limit was reached
		while (waiting) {
			if (System.currentTimeMillis() - startTime > 500) {
				waiting = false;
			}
		}
		
        GameMIDlet.getGameCanvas().screenState = 1;
        GameMIDlet.getGameCanvas().running = true;
        mainMenu.setState( nextScreen );
        GameMIDlet.getGameCanvas().runLoop();
        gameCanvas = null;
		unloadSplash();
		unloadStageImages();
		yieldBriefly();
	}

	/** main game loop: runs the loops until the state is -1 */
	public void run() {
		while (gameState != -1) {
			switch (gameState) {
			case 0:
				runMenuLoop();
				break;
			case 1:
				runGameLoop();
				break;
			}
		}
		quitApp();
	}

	/** let the VM do its own work: example, cleanup. sleeps for 20msec. */
	public static final void yieldBriefly() {
		System.gc();
		try {
			Thread.sleep(20);
		} catch (Exception ex) {
		}
	}

	// // UTILITIES //
	
	/** reads UTF-8 lines from the given file into a new string array; '^' becomes a line break. */
	public final static String[] readLines(String filename) {
		ByteArrayInputStream is = null;
		try {
			byte[] fileBytes = AssetLoader.instance().readBytes(filename);
			Vector lines = new Vector();
			is = new ByteArrayInputStream(fileBytes);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			int c;
			while ((c = is.read()) != -1) {
				bas.write(c);
				if (c == '\n') {
					lines.addElement(new String(bas.toByteArray(), "UTF-8"));
					bas.reset();
				}
			}
			if (bas.size() > 0) { // a last line without '\n'
				lines.addElement(new String(bas.toByteArray(), "UTF-8"));
			}
			String[] result = new String[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				result[i] = (String) lines.elementAt(i);
				if (result[i].endsWith("\r\n")) {
					result[i] = result[i].substring(0, result[i].length() - 2);
				}
				result[i] = replaceAll(result[i], "^", "\n");
			}
			return result;
		} catch (Exception ex) {
		}
		return null;
	}
	
    /** get progress. */
    public static final int getLevel() {
		return progress;
	}
    /** advances progress by one step (wrapping at 40) and saves it.*/
    public static final void advanceLevel() {
		progress = (progress+1) % 40;
		saveProgress();
	}
    /** sets the progress value. */
    public static final void setProgress(int progress) {
		GameMIDlet.progress = progress;

	}

	/** replace all occurrences of the target string with the replacement string */
	public static final String replaceAll(String s, String target, String replacement) {
		if (s.length() == 0) {
			return s;
		}
		int targetLength = target.length();
		if (targetLength == 0) {
			return s;
		}
		StringBuffer replaced = new StringBuffer();
		int lastReplaceBounds = -1;
		while ((lastReplaceBounds = s.indexOf(target)) != -1) {
			if (lastReplaceBounds != 0) {
				replaced.append(s.substring(0, lastReplaceBounds - targetLength + target.length()) + replacement);
			} else {
				replaced.append(replacement);
			}
			s = s.substring(lastReplaceBounds + targetLength);
		}
		replaced.append(s);
		return replaced.toString();
	}

	/** returns the integer value of the given numeric keycode, or -1 if it's not a numeric key. */
	private static int digitValue(int keyCode) {
		switch (keyCode) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		}
		return -1;
	}

	/** key handler: adds the character map of the respective key to the input text */
	public static void handleKey(int keyCode) {
		if (!textInputEnabled) {
			return;
		}

		if (keyCode == -8) { // delete
			if ((inputText.length() > 0)) {
				inputText.deleteCharAt(inputText.length() - 1);
			}
		}

		int value = digitValue(keyCode);
		if (value != -1) {
			long newTime = System.currentTimeMillis();
			char[] chars = keypadChars[value];
			if (chars.length == 0) {
				return;
			}

			// same key within 500 ms cycles through its characters, while the last one is still its own
			if (newTime - lastKeyTime < 500 && lastKeyCode == keyCode && inputText.length() > 0
					&& inputText.charAt(inputText.length() - 1) == chars[keyCycleIndex]) {
				keyCycleIndex = (keyCycleIndex + 1) % chars.length;
				inputText.deleteCharAt(inputText.length() - 1);
			} else {
				keyCycleIndex = 0;
			}
			if (inputText.length() < maxInputLength) {
				inputText.append(chars[keyCycleIndex]);
			}
			lastKeyTime = newTime;
			GameMIDlet.lastKeyCode = keyCode;
		}
	}
    
	/** returns an integer sin multiplied by 1024.
    * For angles outside 0-359 degrees, the angle is wrapped. */
    public static final int sin(int angle){
		if (angle < 0) {
			angle = 360 + angle % 360;
		} else if (angle >= 360) {
			angle = angle % 360;
		}
		if (angle > 270) {
			return -sineTable[360 - angle];
		} else if (angle > 180) {
			return -sineTable[angle - 180];
		} else if (angle > 90) {
			return sineTable[180 - angle];
		}
		return sineTable[angle];
	}

	/** cosine */
	public static final int cos(int angle){
		return sin(90 - angle);
	}


	public static final boolean isLeftOf(Sprite sprite, int left) {
		return (sprite.x - (sprite.width >> 1) <= left);
	}

	public static final boolean isRightOf(Sprite sprite, int right, int stageWidth) {
		return (sprite.x + (sprite.width >> 1) >= right + stageWidth);
	}

	public static final boolean isAbove(Sprite sprite, int top) {
		return (sprite.y - (sprite.height >> 1) <= top);
	}

	public static final boolean isBelow(Sprite sprite, int bottom, int stageHeight) {
		return (sprite.y + (sprite.height >> 1) >= bottom + stageHeight);
	}

    /** random min-max value, abs values */
    public static final int random(int min, int max){
		int rand = Math.abs(random.nextInt());
		return (rand % (max - min + 1)) + min;
	}
    /** Interpolates from 'from' to 'to' as x goes from 0 to duration */
    public static int interpolate(int from, int to, long x, long duration){
        if (x <= 0)
		{
			return from;
		}
		else if (x >= duration)
		{
			return to;
		}
        // 10-bit fixed-point ratio, shifted back after scaling
        return (int)( from + (((x<<10)/duration) * (to - from) >> 10) );
    }

	/** 
	 * given a set of weights and values computes a random pick of value. If one
	 * of the weights is <= 0 it will be ignored
	 * 
	 * @param weights
	 *            the weights used to choose an item
	 * @param values
	 *            the items to choose from. must be weights.length = values.length
	 * 
	 * @return the chosen value, or -1 on bad input
	 * */
	public static final int weightedPick(int[] weights, int[] values) {
		if (weights == null || values == null || weights.length != values.length) {
			return -1;
		}

		int elementsLenght = weights.length;
		int maxWeight = 0;
		for (int i = 0; i < elementsLenght; i++) {
			maxWeight += weights[i];
		}

		int weithChoisea = random(0, maxWeight);
		int accWeight = 0;
		for (int i = 0; i < elementsLenght; i++) {
			if (weights[i] > 0 /* ignore neg and 0 values */) {
				accWeight += weights[i];
				if (weithChoisea <= accWeight) { 
					return values[i];
				}
			}
		}
		
		return (values[values.length - 1]);
	}

	/**
	 * 
	 * HSV to RGB conversion on a integer scale
	 * 
	 * @param h
	 *            [0-360]
	 * @param s
	 *            [0-100]
	 * @param v
	 *            [0-100]
	 * 
	 * @return 24bit RGB color
	 */
	public static final int hsvToRgb(int h, int s, int v) {
		int r;
		int g;
		int b;
		
		if (s == 0) {
			/* achromatic (grey) */
			r = v * 255 / 100;
			g = v * 255 / 100;
			b = v * 255 / 100;
		} else {
			if (h == 360)
				h = 0;
			int i = h * 100 / 60;
			int f = i - ((h / 60) * 100);
			int p = v * (100 - s) / 100;
			int q = v * (100 - (s * f) / 100) / 100;
			int t = v * (100 - (s * (100 - f)) / 100) / 100;

			switch ((i / 100)) {
			case 0:
				r = v;
				g = t;
				b = p;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			case 1:
				r = q;
				g = v;
				b = p;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			case 2:
				r = p;
				g = v;
				b = t;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			case 3:
				r = p;
				g = q;
				b = v;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			case 4:
				r = t;
				g = p;
				b = v;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			case 5:
				r = v;
				g = p;
				b = q;
				r = r * 255 / 100;
				g = g * 255 / 100;
				b = b * 255 / 100;
				break;

			default:
				r = 0;
				g = 0;
				b = 0;
				break;
			}
		}

		return (r << 16 | g << 8 | b);
	}

	/* set default language depending on the distribution id prefix; unknown prefixes keep the current index. */
    public static byte detectLanguageIndex() {
        if ( GameMIDlet.distributionId == null )
            return -1;

        int prefix = Integer.parseInt( distributionId.substring( 0, 3 ) );
        
        switch( prefix ) {
          case 1:
          case 27:
          case 44:
          case 353:
              languageIndex = 0;
              break;
          case 33:
              languageIndex = 1;
              break;
          case 34:
              languageIndex = 4;
              break;
          case 39:
              languageIndex = 3;
              break;
          case 49:
              languageIndex = 2;
              break;
          default:
              break;
        }

        return languageIndex;
    }
    
	/** initializes the app and starts the loop thread */
	public GameMIDlet() {
		init();
		gameThread.start();
	}
    
	private Display display;
    /** current Thread doing the loops */
	private Thread gameThread;
	public byte gameState;

    /** progress through the 40-step cycle; saved in RMS */
	public static int progress = 0;
	public byte nextScreen;
    public static byte bossIndex;
    
    /** RMS: difficulty */
    public static byte difficulty = 1;
    /** RMS: number of lives */
    public static byte lives = 3;
    public static long score = 0;
    
	/** requested frames before waiting, and frames counted so far */
	public int frameLimit, frameCount;
	/** time at which the frame limit was reached */
	private long startTime;
	private boolean waiting;
	private boolean splashShown, backgroundLoaded, gameImagesLoaded, stageImagesLoaded, bossLoaded;
	private boolean firstRun = true;
	
	/** standard, numeric and game font image set + metrics */
	public static BitmapFont standardFont, gameFont, numericFont;
    
	public static Screen2 gameCanvas;
    public Clock round;
    public MainMenu mainMenu;
    public static boolean cheatsAllowed = true;

	public static String[] texts, highscoreStrings;
	public static Image backgroundImage, stageImages[], splashImage, lifeIcon, bulletImage, publisherLogo, bannerTopImage, bannerDownImage;
 	public static Image bossIcon;
	public static ImageSet tickSprite;
	public static ImageSet brickSprite;
	public static AnimatedSprite ballSprite, paddleSprite, bossSprite, itemSprite, brickExplodeSprites[];
	public static boolean cheatsEnabled = false, bottomWallEnabled = false, skipLevel = false,	skipToBoss = false;
	public static boolean bonusUnlocked = false, hasSave = false;
	
	public static int lastKeyCode, keyCycleIndex, maxInputLength;
    public static long lastKeyTime;
    public static boolean textInputEnabled;
    public static StringBuffer inputText = new StringBuffer();
    /** number of progress steps per palette */
    public static int levelsPerTheme = 40/levelColors.length; 
    public static boolean initialized;
    public static int menuMusic, gameMelodyId;
	public static BitmapFont titleFont, infoFont;
	public static StringBuffer playerName = new StringBuffer("");
	private static Random random = new Random(System.currentTimeMillis());
	public static String distributionId;
    public static byte languageIndex = -1;

	public static String appVersion;
	/** license background image, its size and position */
	public static Image licenseImage;
	public static int licenseX, licenseY, licenseWidth, licenseHeight;
	/** partner logo image, its position and size */
	public static Image partnerLogo;
	public static int partnerLogoX, partnerLogoY, partnerLogoWidth, partnerLogoHeight;
	public static int logoMargin;
		
	/** off-screen copy of the 120x114 play field that the game round draws its bricks into */
	public static Image levelBackground;
	public static javax.microedition.lcdui.Graphics bufferGraphics;

	/** repaints the clean background into the brick buffer, making the buffer on first use */
	public static final void prepareLoad() {
		if (levelBackground == null) {
			levelBackground = Image.createImage(120, 114);
			bufferGraphics = levelBackground.getGraphics();
		}
		bufferGraphics.setClip(0, 0, 120, 114);
		bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
	}
}
