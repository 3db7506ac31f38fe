/*
 * Stands in for the game's online highscore server, which is not part of this project and cannot
 * be reached from here. It runs on this machine and keeps what it is sent in memory only.
 */
package dorlerel.pinball.highscores.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dorlerel.pinball.GUI;

/**
 * The HTTP + XML protocol of dorlerel.pinball.highscores.HighscoreClient:
 * <ul>
 * <li>GET /messages: &lt;messages&gt; with one &lt;message&gt; unless the startup message is empty.
 * <li>GET /tables?id=: the tables "All time" and "Today", each with its top 10 entries and the
 * entry with the given id wherever it ranks.
 * <li>POST /submit?name=&amp;score= with the recording as body: &lt;submit id=".."/&gt;, or 400
 * for a name that GUI.validateHighscoreName would change, or an empty one.
 * <li>GET /replay?id=: the recording submitted with that entry, or 404.
 * </ul>
 * Start: java dorlerel.pinball.highscores.server.HighscoreServer [port [startup message]], by
 * default on port 8642 with no message. It listens on localhost only.
 */
public class HighscoreServer {
    private static final int TOP = 10;

    private record Entry(long id, String name, long score, LocalDate date, byte[] replay) {
    }

    private final String message;

    /**
     * In order of submission, so an entry's id is its index + 1.
     */
    private final List<Entry> entries = new ArrayList<Entry>();

    private HighscoreServer(String message) {
        this.message = message;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port, args.length > 1 ? args[1] : "");
        System.out.println("Highscore server on http://localhost:" + port + "/");
    }

    /**
     * Starts serving on localhost; port 0 picks a free port.
     */
    public static HttpServer start(int port, String message) throws IOException {
        HighscoreServer highscores = new HighscoreServer(message);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Without an executor all requests are handled one after another on one thread.
        server.createContext("/", highscores::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    query.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        switch (exchange.getRequestURI().getPath()) {
            case "/messages":
                sendXml(exchange, "<messages>" + (message.isEmpty() ? "" : "<message>"
                        + message.replace("&", "&amp;").replace("<", "&lt;") + "</message>")
                        + "</messages>");
                break;
            case "/tables": {
                long id = Long.parseLong(query.getOrDefault("id", "-1"));
                List<Entry> ranked = new ArrayList<Entry>(entries);
                // A stable sort: of equal scores the earlier one ranks higher.
                ranked.sort(Comparator.comparingLong(Entry::score).reversed());
                LocalDate today = LocalDate.now();
                sendXml(exchange, "<highscores>" + table("All time", ranked, id)
                        + table("Today", ranked.stream().filter(e -> e.date().equals(today)).toList(), id)
                        + "</highscores>");
                break;
            }
            case "/submit": {
                String name = query.getOrDefault("name", "");
                if (name.isEmpty() || !GUI.validateHighscoreName(name).equals(name)) {
                    send(exchange, 400, new byte[0]);
                    break;
                }
                Entry entry = new Entry(entries.size() + 1, name, Long.parseLong(query.get("score")),
                        LocalDate.now(), exchange.getRequestBody().readAllBytes());
                entries.add(entry);
                sendXml(exchange, "<submit id=\"" + entry.id() + "\"/>");
                break;
            }
            case "/replay": {
                long id = Long.parseLong(query.getOrDefault("id", "0"));
                if (id >= 1 && id <= entries.size())
                    send(exchange, 200, entries.get((int) id - 1).replay());
                else
                    send(exchange, 404, new byte[0]);
                break;
            }
            default:
                send(exchange, 404, new byte[0]);
        }
    }

    private static String table(String name, List<Entry> ranked, long id) {
        StringBuilder xml = new StringBuilder("<table name=\"" + name + "\">");
        for (int i = 0; i < ranked.size(); i++) {
            Entry entry = ranked.get(i);
            // Valid names need no escaping.
            if (i < TOP || entry.id() == id)
                xml.append("<entry id=\"" + entry.id() + "\" position=\"" + (i + 1) + "\" name=\""
                        + entry.name() + "\" score=\"" + entry.score() + "\"/>");
        }
        return xml.append("</table>").toString();
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
