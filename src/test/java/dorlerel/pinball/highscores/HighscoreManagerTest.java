/*
 * Exercises HighscoreManager and HighscoreClient against a HighscoreServer on a port the system
 * picks, calling them in the order PinballMode would: start a game, set the score, submit it with
 * a recording, then let the game thread take over the results. Requests run on the client's worker
 * thread, so each test calls settle() before reading any result. The two preference keys that
 * submit() writes are saved before each test and restored after it.
 */
package dorlerel.pinball.highscores;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dorlerel.pinball.Persistence;
import dorlerel.pinball.highscores.server.HighscoreServer;
import dorlerel.pinball.recording.GameKeyboard;
import dorlerel.pinball.recording.LoadRecord;
import dorlerel.pinball.recording.RealKeyboard;
import dorlerel.pinball.recording.RecordBlockType;
import dorlerel.pinball.recording.SaveRecord;

/**
 * Drives HighscoreManager the way PinballMode does, against the stand-in server on a free port.
 */
public class HighscoreManagerTest {
    private static final String[] KEYS = { "highscore_name", "highscore_all_names" };

    private final String[] savedPreferences = new String[KEYS.length];
    private HttpServer server;
    private HighscoreClient client;
    private HighscoreManager manager;

    @BeforeEach
    public void setUp() throws IOException {
        for (int i = 0; i < KEYS.length; i++)
            savedPreferences[i] = Persistence.getPreferences().get(KEYS[i], null);
        // Port 0 lets the system pick a free port; the second argument comes back as the startup
        // message in launcherGetsTheStartupMessage.
        server = HighscoreServer.start(0, "Welcome back");
        client = new HighscoreClient("http://localhost:" + server.getAddress().getPort() + "/");
        manager = new HighscoreManager(client);
    }

    @AfterEach
    public void tearDown() {
        server.stop(0);
        Preferences prefs = Persistence.getPreferences();
        // A key that was absent before the test is removed rather than set, so no null is written
        // back.
        for (int i = 0; i < KEYS.length; i++) {
            if (savedPreferences[i] == null)
                prefs.remove(KEYS[i]);
            else
                prefs.put(KEYS[i], savedPreferences[i]);
        }
    }

    @Test
    public void submittedScoreIsRankedAndHighlighted() throws InterruptedException {
        // With scores of 3000, 1000 and 2000, the 2000 entry ranks second in every table.
        play("Anna", 3000);
        play("Bert", 1000);
        play("Carla", 2000);
        // Queued after the three submits, so the fetched tables include all of them.
        manager.updateTable();
        settle();

        // The result taken over last belongs to the last submission, and its id finds that row in
        // each table.
        long id = manager.getSubmitScoreResult().getId();
        assertEquals(2, manager.getTables().getTableCount());
        for (HighscoreTable table : manager.getTables().getTables()) {
            HighscoreEntry highlighted = null;
            for (HighscoreEntry entry : table.getEntries())
                if (entry.getId() == id)
                    highlighted = entry;
            assertEquals(2, highlighted.getPosition(), table.getName());
            assertEquals("Carla", highlighted.getName());
            assertEquals(2000, highlighted.getScore());
        }
        // submit() stored the last name used, and that name passes validation unchanged.
        assertEquals("Carla", manager.getSuggestedName());
    }

    @Test
    public void recordingComesBackAndPlaysToItsEnd() throws Exception {
        // Three frames with the left flipper down, up, down.
        byte[] recording = record(3);
        manager.startGame();
        manager.setLastScore(500);
        manager.submit("Dora", recording);
        settle();
        // updateReplayData takes an int, so the long id is cast.
        manager.updateReplayData((int) manager.getSubmitScoreResult().getId());
        settle();
        byte[] replay = manager.getReplayData().getReplayData();
        assertArrayEquals(recording, replay);

        // PinballMode's replay loop, one frame per pass, until the record gives the keyboard back.
        RealKeyboard realKeyboard = new RealKeyboard();
        LoadRecord loadRecord = new LoadRecord(replay);
        GameKeyboard activeKeyboard = loadRecord.getKeyboard();
        List<Boolean> leftFlipper = new ArrayList<Boolean>();
        // pollSnapshot returning null marks the end of the recording and hands over to the real
        // keyboard; a NONE block ends one frame; a KEYBOARD block loads that frame's keys into the
        // record's keyboard before it is read.
        while (loadRecord != null) {
            while (true) {
                RecordBlockType type = loadRecord.pollSnapshot();
                if (type == null) {
                    activeKeyboard = realKeyboard;
                    loadRecord = null;
                    break;
                }
                if (type == RecordBlockType.KEYBOARD) {
                    loadRecord.loadKeys();
                    leftFlipper.add(activeKeyboard.isKeyDown(GameKeyboard.Key.LEFT_FLIPPER));
                }
                if (type == RecordBlockType.NONE)
                    break;
            }
        }
        // One entry per recorded frame, matching the down, up, down pattern of record(3).
        assertEquals(List.of(true, false, true), leftFlipper);
        assertSame(realKeyboard, activeKeyboard);
    }

    @Test
    public void canSubmitOnlyForAStartedGameNotYetSubmittedOrAborted() {
        // canSubmit is false before any startGame, after abort and after submit; a new startGame
        // turns it on again.
        assertFalse(manager.canSubmit());
        manager.startGame();
        assertTrue(manager.canSubmit());
        manager.abort();
        assertFalse(manager.canSubmit());
        manager.startGame();
        manager.submit("Emil", record(1));
        assertFalse(manager.canSubmit());
    }

    @Test
    public void topScoreIsTheBestScoreKnown() throws InterruptedException {
        assertEquals(0, manager.getTopScore());
        // Each play() calls startGame, which fetches tables; a fetch queued after both submits
        // sees 7000 and 4000, and the top score keeps the larger.
        play("Fritz", 7000);
        play("Gina", 4000);
        manager.startGame();
        settle();
        assertEquals(7000, manager.getTopScore());
    }

    @Test
    public void launcherGetsTheStartupMessage() throws InterruptedException {
        List<String> messages = new ArrayList<String>();
        client.getStartupMessages(messages::add);
        settle();
        assertEquals(List.of("Welcome back"), messages);
    }

    @Test
    public void withoutServerNothingArrivesAndNothingThrows() throws Exception {
        int port;
        // Binding port 0 on loopback and then closing the socket gives a port that nothing listens
        // on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        client = new HighscoreClient("http://localhost:" + port + "/");
        manager = new HighscoreManager(client);
        List<String> messages = new ArrayList<String>();
        client.getStartupMessages(messages::add);
        manager.updateReplayData(1);
        play("Hanna", 100);
        manager.updateTable();
        settle();
        // Failed requests leave every result null and the top score at 0, since updateTable
        // ignores a null set of tables.
        assertNull(manager.getTables());
        assertNull(manager.getSubmitScoreResult());
        assertNull(manager.getReplayData());
        assertEquals(0, manager.getTopScore());
        assertTrue(messages.isEmpty());
    }

    @Test
    public void answerThatDeclaresADtdIsRefused() throws Exception {
        // Serves a messages answer that declares a DTD and an entity; the client is pointed at
        // /dtd/ so that its messages request reaches this context.
        server.createContext("/dtd/messages", exchange -> {
            byte[] xml = ("<!DOCTYPE messages [<!ENTITY text \"Hello\">]>"
                    + "<messages><message>&text;</message></messages>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        client = new HighscoreClient("http://localhost:" + server.getAddress().getPort() + "/dtd/");
        List<String> messages = new ArrayList<String>();
        client.getStartupMessages(messages::add);
        settle();
        // No message arrives, so the client did not accept the document and expand the entity.
        assertTrue(messages.isEmpty());
    }

    /**
     * A live game as PinballMode runs it: started, over, and submitted with its recording.
     */
    private void play(String name, long score) {
        manager.startGame();
        manager.setLastScore(score);
        manager.submit(name, record(2));
    }

    /**
     * Waits until the worker thread did all that was queued, then lets the game thread take over
     * the results.
     */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A no-op request whose callback opens the latch; the wait ends once the worker thread has
        // reached it.
        client.request(() -> null, nothing -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // calculate runs the results the callbacks queued, on this thread, as the game thread
        // would.
        manager.calculate(0.01f);
    }

    /**
     * A recording of frames in which the left flipper is down on every other frame.
     */
    private static byte[] record(int frames) {
        SaveRecord saveRecord = new SaveRecord();
        for (int i = 0; i < frames; i++) {
            // Even frames have the flipper down: frame 0 down, frame 1 up, frame 2 down.
            boolean down = i % 2 == 0;
            saveRecord.takeSnapshot(RecordBlockType.KEYBOARD, new GameKeyboard() {
                @Override
                public boolean isKeyDown(Key k) {
                    return down && k == Key.LEFT_FLIPPER;
                }

                @Override
                public void deserialize(DataInput dis) {
                    // Only saving uses this keyboard, so reading it back is not supported.
                    throw new UnsupportedOperationException();
                }
            });
            // A NONE block after each keyboard snapshot marks the end of the frame, which the
            // replay loop uses to stop a pass.
            saveRecord.takeSnapshot(RecordBlockType.NONE);
        }
        return saveRecord.finish();
    }
}
