package app.view;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.hyperblocks.GameMIDlet;

/**
 * Online scores: the score server and web link settings, and one request to the score server,
 * run on its own thread while a wait dialog shows.
 */
public final class DeviceInfo implements Runnable {
    /** app properties holding the URLs: 0 the score server, 1 the web link */
    private static final String[] urlProperties = { "zedscores", "zedlink" };
    private static final String[] urls = new String[2];
    /** true when the score tables can be used (a score server URL is set) */
    public static boolean hasScoreServer;
    /** true when the web link can be used (a web link URL is set) */
    public static boolean hasWebLink;
    /** the score server URL the requests go to */
    public static String scoreServerUrl;

    /** request type: 0 submit a score, 1 fetch a table, 2 register a name, 3 ask to register */
    private final int type;
    /** reply status: 0 success, the server's status byte, or -1 when no reply was had */
    public int status;
    /** the request body, written before the thread starts */
    public ByteArrayOutputStream outputStream;
    /** the reply after the status byte */
    public InputStream inputStream;
    public HttpConnection connection;

    public DeviceInfo(int type, ByteArrayOutputStream body) {
        this.type = type;
        this.outputStream = body;
    }

    /** reads the URLs from the app properties */
    public static void detect(MIDlet midlet) {
        for (int i = 0; i < urls.length; i++) {
            urls[i] = midlet.getAppProperty(urlProperties[i]);
        }
        hasScoreServer = urls[0] != null;
        hasWebLink = urls[1] != null;
    }

    /** the URL of the given index: 0 the score server, 1 the web link */
    public static String getUrl(int index) {
        return urls[index];
    }

    /** reads one string of a reply */
    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /**
     * Posts the body to the score server; the request type and the player's name go in headers.
     * The reply is a status byte and, on success, what the request asked for.
     */
    public void run() {
        status = -1;
        try {
            connection = (HttpConnection) Connector.open(scoreServerUrl);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("X-Request", Integer.toString(type));
            connection.setRequestProperty("X-Player", GameMIDlet.playerName.toString());
            OutputStream out = connection.openOutputStream();
            out.write(outputStream.toByteArray());
            out.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                inputStream = connection.openInputStream();
                status = inputStream.read();
            }
        } catch (IOException e) {
            status = -1;
        }
    }
}
