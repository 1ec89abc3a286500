/*
 * A stand-in for the game's score server (the real one cannot be had): a small HTTP server on
 * this machine that answers the requests of app.view.DeviceInfo. It keeps the names and scores it
 * receives in memory, refuses a name already taken and builds the two score tables from what it
 * holds. Start it with JDK 11+ (single-file launch): java stubs/ScoreServer.java [port]
 * (default port 8087, the one the JAD's zedscores and zedlink URLs name).
 *
 * Request: POST, header X-Request (0 submit a score, 1 fetch a table, 2 register a name, 3 ask to
 * register), header X-Player (the player's name), body as the menu writes it.
 * Reply: a status byte (0 success, 7 name refused), then for 0 and 1 a table: a count byte, an
 * int (the player's rank + 1: the menu shows it less one) and per row a UTF name, 3 code bytes
 * (blank: no request carries a code), the long score and the long level. A GET (the web link)
 * gets a plain page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreServer {
    static final int ROWS = 10;
    static final Set<String> names = new HashSet<>();
    /** every game submitted: name, score, level */
    static final List<Object[]> games = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server stand-in on http://localhost:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        int code = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            out.write(("Stand-in score server: web link " + exchange.getRequestURI() + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            String type = exchange.getRequestHeaders().getFirst("X-Request");
            String player = exchange.getRequestHeaders().getFirst("X-Player");
            player = player == null ? "" : player;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            switch (type == null ? "" : type) {
                case "3": // may a name be registered?
                    out.writeByte(0);
                    break;
                case "2": { // register the name in the body
                    String name = new String(body, StandardCharsets.UTF_8);
                    if (name.isEmpty() || names.contains(name)) {
                        out.writeByte(7);
                    } else {
                        names.add(name);
                        out.writeByte(0);
                    }
                    break;
                }
                case "0": // a game's score: 3 bytes, long score, long level
                    if (player.isEmpty()) {
                        out.writeByte(7);
                        break;
                    }
                    in.skipBytes(3);
                    names.add(player);
                    games.add(new Object[] { player, in.readLong(), in.readLong() });
                    out.writeByte(0);
                    writeTable(out, 1, player);
                    break;
                case "1": // a table: its id
                    out.writeByte(0);
                    writeTable(out, in.readByte(), player);
                    break;
                default:
                    code = 400;
            }
            System.out.println("request " + type + " from '" + player + "': " + (code == 200 ? "status " + reply.toByteArray()[0] : "HTTP " + code));
        }
        exchange.sendResponseHeaders(code, reply.size() == 0 ? -1 : reply.size());
        try (OutputStream os = exchange.getResponseBody()) {
            reply.writeTo(os);
        }
    }

    /** table 1 ranks each player's best score, table 2 each player's furthest level */
    static void writeTable(DataOutputStream out, int table, String player) throws IOException {
        Comparator<Object[]> byScore = Comparator.comparing(g -> (Long) g[1]);
        Comparator<Object[]> byLevel = Comparator.comparing(g -> (Long) g[2]);
        List<Object[]> sorted = new ArrayList<>(games);
        sorted.sort((table == 2 ? byLevel.thenComparing(byScore) : byScore.thenComparing(byLevel)).reversed());
        Map<String, Object[]> best = new LinkedHashMap<>();
        for (Object[] game : sorted) {
            best.putIfAbsent((String) game[0], game);
        }
        List<Object[]> rows = new ArrayList<>(best.values());
        int rank = new ArrayList<>(best.keySet()).indexOf(player) + 1;
        List<Object[]> shown = new ArrayList<>(rows.subList(0, Math.min(ROWS, rows.size())));
        if (rank > ROWS) {
            shown.set(ROWS - 1, rows.get(rank - 1));
        }
        out.writeByte(shown.size());
        if (shown.isEmpty()) {
            return;
        }
        out.writeInt(rank + 1);
        for (Object[] row : shown) {
            out.writeUTF((String) row[0]);
            out.write(new byte[] { ' ', ' ', ' ' });
            out.writeLong((Long) row[1]);
            out.writeLong((Long) row[2]);
        }
    }
}
