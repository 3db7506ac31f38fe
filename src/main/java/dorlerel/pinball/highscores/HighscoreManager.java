package dorlerel.pinball.highscores;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import dorlerel.pinball.GUI;
import dorlerel.pinball.Persistence;

/**
 * The game's side of the online highscores. Called on the game thread only: the requests run on
 * the client's worker thread and their results are taken over in calculate().
 */
public class HighscoreManager implements TopScoreProvider {
    private static final String NAME_KEY = "highscore_name";
    private static final String ALL_NAMES_KEY = "highscore_all_names";

    private final HighscoreClient client;

    /**
     * Results from the worker thread, applied on the game thread.
     */
    private final Queue<Runnable> arrived = new ConcurrentLinkedQueue<Runnable>();

    private HighscoreTables tables;
    private int currentTableIndex;
    private SubmitScoreResult submitScoreResult;
    private ReplayData replayData;
    private long lastScore;
    private long topScore;
    private boolean gameRunning;

    public HighscoreManager(HighscoreClient client) {
        this.client = client;
    }

    public void calculate(float deltaTime) {
        Runnable result;
        while ((result = arrived.poll()) != null)
            result.run();
    }

    /**
     * Registers a live game, which may then be submitted once.
     */
    public void startGame() {
        gameRunning = true;
        // Fresh tables give the top score to beat before the last ball.
        updateTable();
    }

    public boolean canSubmit() {
        return gameRunning;
    }

    public void abort() {
        gameRunning = false;
    }

    /**
     * Submits the last score with the game's recording and remembers the name for the next time.
     */
    public void submit(String name, byte[] data) {
        gameRunning = false;
        submitScoreResult = null;
        Preferences prefs = Persistence.getPreferences();
        prefs.put(NAME_KEY, name);
        String allNames = prefs.get(ALL_NAMES_KEY, "");
        if (!Arrays.asList(allNames.split("\\n")).contains(name))
            prefs.put(ALL_NAMES_KEY, allNames.isEmpty() ? name : allNames + "\n" + name);
        long score = lastScore;
        request(() -> client.submitScore(name, score, data), result -> submitScoreResult = result);
    }

    /**
     * Fetches the tables again; queued after a submit, they include the new entry.
     */
    public void updateTable() {
        request(client::getTables, newTables -> {
            if (newTables == null)
                return;
            tables = newTables;
            currentTableIndex %= tables.getTableCount();
            for (HighscoreTable table : tables.getTables())
                for (HighscoreEntry entry : table.getEntries())
                    topScore = Math.max(topScore, entry.getScore());
        });
    }

    /**
     * Fetches the recording of the entry with this id; getReplayData() returns it once it arrived.
     */
    public void updateReplayData(int id) {
        request(() -> client.getReplayData(id), data -> replayData = data);
    }

    public ReplayData getReplayData() {
        return replayData;
    }

    /**
     * Returns null until the tables arrived.
     */
    public HighscoreTables getTables() {
        return tables;
    }

    public int getCurrentTableIndex() {
        return currentTableIndex;
    }

    public void setCurrentTableIndex(int currentTableIndex) {
        this.currentTableIndex = currentTableIndex;
    }

    /**
     * Returns the server's answer to the last submit, null until it arrived.
     */
    public SubmitScoreResult getSubmitScoreResult() {
        return submitScoreResult;
    }

    public void setLastScore(long lastScore) {
        this.lastScore = lastScore;
    }

    public long getLastScore() {
        return lastScore;
    }

    @Override
    public long getTopScore() {
        return topScore;
    }

    public String getSuggestedName() {
        return GUI.validateHighscoreName(Persistence.getPreferences().get(NAME_KEY,
                System.getProperty("user.name")));
    }

    private <T> void request(HighscoreClient.Request<T> request, Consumer<T> result) {
        client.request(request, value -> arrived.add(() -> result.accept(value)));
    }
}
