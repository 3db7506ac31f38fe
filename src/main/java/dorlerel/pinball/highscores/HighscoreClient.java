package dorlerel.pinball.highscores;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Talks HTTP to the highscore server and reads its XML answers. Every request runs in order on one
 * worker thread, so no caller ever waits for the network.
 */
public class HighscoreClient {

    /**
     * Receives the server's startup message. Called on the worker thread, and not at all when the
     * server has no message or cannot be reached.
     */
    public interface StartupMessageHandler {
        public void startupMessageReceived(String message);
    }

    /**
     * A blocking request, run on the worker thread.
     */
    interface Request<T> {
        T send() throws IOException;
    }

    /**
     * The system property that holds the server's address; DEFAULT_SERVER is on this machine.
     */
    public static final String SERVER_PROPERTY = "pinball.highscore.server";

    public static final String DEFAULT_SERVER = "http://localhost:8642/";

    private final String server;

    private final Executor worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Highscore client");
        // A request still waiting does not keep the program alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Id of this client's last accepted submission, sent along when fetching the tables so they
     * include it even below the top entries. Only used on the worker thread.
     */
    private long lastSubmitId = -1;

    /**
     * @param server the server's address, ending with "/"; Main reads it from SERVER_PROPERTY
     */
    public HighscoreClient(String server) {
        this.server = server;
    }

    public void getStartupMessages(StartupMessageHandler handler) {
        request(() -> get("messages"), messages -> {
            for (Element message : XMLUtils.getChildren(messages, "message"))
                handler.startupMessageReceived(message.getTextContent());
        });
    }

    /**
     * Queues the request on the worker thread and gives its result to the callback there. A failed
     * request is reported on standard error and has no callback.
     */
    <T> void request(Request<T> request, Consumer<T> callback) {
        worker.execute(() -> {
            try {
                callback.accept(request.send());
            } catch (IOException e) {
                System.err.println("Highscore server: " + e);
            }
        });
    }

    /**
     * Returns null when the server sent no table.
     */
    HighscoreTables getTables() throws IOException {
        List<HighscoreTable> tables = new ArrayList<HighscoreTable>();
        for (Element table : XMLUtils.getChildren(get("tables?id=" + lastSubmitId), "table")) {
            List<HighscoreEntry> entries = new ArrayList<HighscoreEntry>();
            for (Element entry : XMLUtils.getChildren(table, "entry"))
                entries.add(new HighscoreEntry(Integer.parseInt(entry.getAttribute("position")),
                        entry.getAttribute("name"), Long.parseLong(entry.getAttribute("score")),
                        Long.parseLong(entry.getAttribute("id"))));
            tables.add(new HighscoreTable(table.getAttribute("name"), entries));
        }
        return tables.isEmpty() ? null : new HighscoreTables(tables);
    }

    /**
     * Sends the score with its recording; the server refuses an invalid name.
     */
    SubmitScoreResult submitScore(String name, long score, byte[] replay) throws IOException {
        HttpURLConnection connection = open("submit?name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&score=" + score);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(replay);
        }
        lastSubmitId = Long.parseLong(parse(connection).getAttribute("id"));
        return new SubmitScoreResult(lastSubmitId);
    }

    ReplayData getReplayData(long id) throws IOException {
        try (InputStream in = open("replay?id=" + id).getInputStream()) {
            return new ReplayData(in.readAllBytes());
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) URI.create(server + path).toURL().openConnection();
    }

    private Element get(String path) throws IOException {
        return parse(open(path));
    }

    private static Element parse(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // The answers never declare a DTD, so none is read: no entity can reach files or hosts.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }
}
