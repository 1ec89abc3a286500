/*
 * Loads short sounds into a fixed table of MMAPI players and plays or stops them by index.
 * loadSound maps a file extension to a content type, checks it against the device's supported
 * list, realizes a player from bytes read by ResourceLoader, and returns its slot. play steps a
 * player through realize, prefetch and start, but only while enabled is true. currentIndex
 * remembers the slot last played so that isPlaying can report on it.
 */
package app.view;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
    private static final int MAX_PLAYERS = 24;
    
    /**
     * Index of the last slot filled; it starts at -1 so the first loaded sound goes into slot 0.
     */
    private byte playerCount;
    private int currentIndex;
    
    public boolean enabled;
    
    /**
     * Flags for midi, wav, mp3 and amr in that order, filled once by initSupportedFormats.
     */
    private boolean[] supportedFormats = {
        false,false,false,false,
    };
    
    private Player[] players;
    private String[] contentTypes;
    
    private static SoundManager instance;
    
    /**
     * The instance is created on first call; the constructor is also public.
     */
    public static final SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public final boolean isPlaying() {
        if (currentIndex < 0 || currentIndex >= MAX_PLAYERS) {
            return false;
        }
        return (players[currentIndex] != null && players[currentIndex].getState() == Player.STARTED);
    }
    
    /**
     * Returns the slot index of the new player, or -1 when the name is null, the type is unknown
     * or unsupported, or creation fails.
     */
    public final byte loadSound(String filename) {
        byte index = -1;
        Player p = null;
        if (filename !=null) {
            final String ct = contentTypeForFile(filename);
            if (ct != null && isContentTypeSupported(ct)) {
                if ((p = createPlayer(filename, ct)) !=null) {
                    // Pre-increment, so slots fill 0, 1, 2 and so on, up to MAX_PLAYERS - 1.
                    if (playerCount + 1 < MAX_PLAYERS) {
                        players[++playerCount] = p;
                        players[playerCount].setLoopCount(1);
                        players[playerCount].addPlayerListener(this);
                        index = playerCount;
                    } else {
                        p.close();
                    }
                }
            }
        }
        return index;
    }
    
    /**
     * Exact, case-sensitive match against the list that Manager returned in the constructor.
     */
    private final boolean isContentTypeSupported(String ct) {
        final int len = contentTypes.length;
        boolean found = false;
        for (int i = 0; !found && i < len; i++) {
            found = ct.equals(contentTypes[i]);
        }
        return found;
    }
    
    public SoundManager() {
        playerCount = -1;
        currentIndex = -1;
        players = new Player[MAX_PLAYERS];
        // Passing null asks Manager for content types across all protocols; this list must exist
        // before initSupportedFormats runs.
        contentTypes = Manager.getSupportedContentTypes(null);
        initSupportedFormats();
    }

    private final void initSupportedFormats() {
        for (int i = 0; i < supportedFormats.length; i++) {
            String ct;
            switch (i) {
                case 0:
                    ct = "audio/midi";
                    break;
                case 1:
                    ct = "audio/wav";
                    break;
                case 2:
                    ct = "audio/mp3";
                    break;
                default:
                    ct = "audio/amr";
                    break;
            }
            supportedFormats[i] = isContentTypeSupported(ct);
        }
    }

    private static String contentTypeForFile(String filename) {
        // The extension keeps its dot and is lowercased, so "Hit.MID" yields ".mid"; any other
        // extension returns null, which makes loadSound give -1.
        if (filename.lastIndexOf('.') < 0) {
            return null;
        }
        String ext = filename.substring(filename.lastIndexOf('.'));
        ext = ext.toLowerCase();
        String contentType = null;
        if (ext.equals(".mid")) {
            return "audio/midi";
        }
        else if (ext.equals(".wav")) {
            return "audio/wav";
        }
        else if (ext.equals(".amr")) {
            return "audio/amr";
        }
        else if (ext.equals(".mp3")) {
            return "audio/mp3";
        }
        else if (ext.equals(".mp4")) {
            return "audio/mp4";
        }
        return contentType;
    }

    public final void play(int index) {
        if (enabled) {
            // An out-of-range index is ignored and leaves currentIndex unchanged.
            if (index >= 0 && index < MAX_PLAYERS) {
                currentIndex = index;
                playPlayer(players[index]);
            }
        }
    }

    private final void playPlayer(Player p) {
        if (p == null) {
            return;
        }
        try {
            // Each recursive call advances the player one state, for example UNREALIZED to
            // PREFETCHED and then to start, and ends at PREFETCHED or at STARTED, which does
            // nothing.
            switch (p.getState()) {
                case Player.UNREALIZED:
                    p.realize();
                    p.prefetch();
                    playPlayer(p);
                    break;
                case Player.REALIZED:
                    p.prefetch();
                    playPlayer(p);
                    break;
                case Player.PREFETCHED:
                    p.start();
                    break;
                case Player.STARTED:
                default:
                    return;
            }
        } catch (Exception e) {
            // Clears the current slot so isPlaying returns false after a failed start.
            currentIndex = -1;
        }
    }
    
    public final void stop(int index) {
        if (index >= 0 && index < MAX_PLAYERS) {
            stopPlayer(players[index]);
        }
    }
    
    private static void stopPlayer(Player p) {
        if (p != null) {
            // Repeats stop and deallocate while the player still reports STARTED, swallowing any
            // exception.
            while (p.getState() == Player.STARTED) {
                try {
                    p.stop();
                    p.deallocate();
                } catch (Exception e) {}
            }
        }
    }
    
    private static Player createPlayer(String filename, String type) {
        Player p = null;
        try {
            ByteArrayInputStream bais = null;
            byte[] data = AssetLoader.instance().readBytes(filename);
            bais = new ByteArrayInputStream(data);
            // The player is realized here, so play normally only has to prefetch and start it.
            p = Manager.createPlayer(bais, type);
            p.realize();
        } catch (Exception e) {
            // A player that fails to realize is closed and null is returned, so loadSound stores
            // nothing.
            if (p != null) {
                p.close();
                p = null;
            }
        }
        return p;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // stop and release the player once playback ends
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception e) {}
        }
    }
}
