package dorlerel.pinball;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.highscores.HighscoreClient;
import dorlerel.pinball.highscores.HighscoreManager;
import dorlerel.pinball.highscores.server.HighscoreServer;
import dorlerel.pinball.rendering.PinballRenderer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.DisplayMode;

/**
 * Runs the game in a window (needs a display) and plays it with real key presses, as a player
 * would, watching the game's state.
 */
public class GameTest {

	private static final long STEP_TIMEOUT = 180;

	@TempDir
	File frames;

	private Application application;
	private Robot robot;

	private Object field(Object object, String name) throws ReflectiveOperationException {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private PinballMode mode() throws ReflectiveOperationException {
		return (PinballMode) field(application, "pinballMode");
	}

	private Object state() throws ReflectiveOperationException {
		return field(mode(), "state");
	}

	/**
	 * The game polls the keyboard once a step, so each key is held for a few frames.
	 */
	private void press(int... keys) {
		for (int key : keys) {
			robot.keyPress(key);
			robot.delay(1500);
			robot.keyRelease(key);
			robot.delay(500);
		}
	}

	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, condition, STEP_TIMEOUT);
	}

	private void waitFor(String what, Callable<Boolean> condition, long seconds) throws Exception {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (!condition.call()) {
			assertTrue(System.nanoTime() < end, "timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	/**
	 * Presses the key until the condition holds. A key pressed and released inside one long frame
	 * (a reload, a screenshot) is never seen; two frames drawn after the release with the
	 * condition still false show that it was missed.
	 */
	private void pressUntil(String what, int key, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3 && !condition.call(); i++) {
			press(key);
			int drawn = frames.list().length;
			waitFor(what, () -> condition.call() || frames.list().length > drawn + 1);
		}
		assertTrue(condition.call(), "no " + what);
	}

	/**
	 * Picks the first entry of the texture browser's list with a texture of that type, and waits
	 * until frames have been drawn with it over the game.
	 */
	private void choose(ResourceChooser chooser, Texture.Type type) throws Exception {
		JList<?> list = (JList<?>) field(chooser, "list");
		for (int i = 0; !(chooser.getSelectedResource() instanceof Texture && ((Texture) chooser.getSelectedResource()).getType() == type); i++) {
			int index = i;
			assertTrue(index < list.getModel().getSize(), "no " + type + " in the texture browser");
			SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(index));
		}
		int drawn = frames.list().length;
		waitFor(type + " drawn", () -> frames.list().length > drawn + 1);
	}

	/**
	 * Starts the program's loop with the given application while the script runs beside it; the
	 * script or the loop failing ends both.
	 */
	private void run(Application application, long seconds, Callable<Void> script) throws Exception {
		this.application = application;
		Field mainApplication = Main.class.getDeclaredField("application");
		mainApplication.setAccessible(true);
		mainApplication.set(null, application);
		AtomicBoolean loopEnded = new AtomicBoolean();
		ExecutorService scriptThread = Executors.newSingleThreadExecutor();
		Future<?> scriptDone = scriptThread.submit(() -> {
			try {
				script.call();
				waitFor("the program to quit", loopEnded::get, seconds);
			} catch (Throwable failure) {
				application.quit();
				throw failure;
			}
			return null;
		});
		try {
			application.initialize(false, new DisplayMode(640, 480));
			application.mainLoop();
			loopEnded.set(true);
			application.uninitialize();
			scriptDone.get(10, TimeUnit.SECONDS);
		} finally {
			scriptThread.shutdownNow();
		}
	}

	@Test
	public void playPauseTiltAbandonAndQuitFromTheHighscores() throws Exception {
		HttpServer server = HighscoreServer.start(0, "");
		HighscoreManager highscoreManager = new HighscoreManager(new HighscoreClient("http://localhost:" + server.getAddress().getPort() + "/"));
		File splash = new File("resources/Splashscreen.png");
		splash.delete();
		File screenshot = new File("Screenshots/Screenshot_0.png");
		screenshot.delete();
		try {
			run(new Application(frames, new DemosceneTheme(), true, null, null, -1, highscoreManager, false, null), STEP_TIMEOUT, () -> {
				play(highscoreManager, screenshot);
				return null;
			});
		} finally {
			server.stop(0);
			screenshot.delete();
		}
		assertTrue(frames.list().length > 10);
		// The loading-screen image of the next start is the first frame.
		assertTrue(splash.delete());
	}

	private void play(HighscoreManager highscoreManager, File screenshot) throws Exception {
		robot = new Robot();
		waitFor("the first frame", () -> frames.list().length > 0);
		// The pointer over the window gives it the keyboard.
		robot.mouseMove(Toolkit.getDefaultToolkit().getScreenSize().width / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2);
		waitFor("the table to switch on", () -> (float) field(mode(), "accumulatedTime") > 3);

		press(KeyEvent.VK_ESCAPE);
		waitFor("the highscores", () -> state() == PinballMachineState.MENU && highscoreManager.getTables() != null);
		press(KeyEvent.VK_ENTER);
		waitFor("the attract state", () -> state() == PinballMachineState.IDLE);

		press(KeyEvent.VK_ENTER);
		waitFor("a game", () -> state() == PinballMachineState.GAME);
		// A seventh greetings in one game lights the six bullets there are, and the game goes on.
		((PinballTableState) field(field(mode(), "pinballLogic"), "tableState")).greetings = 7;
		press(KeyEvent.VK_DOWN, KeyEvent.VK_C, KeyEvent.VK_2);
		assertEquals(2, field(mode(), "currentCamera"));
		assertEquals(PinballRenderer.RenderMode.PHYSICS, field(field(mode(), "renderer"), "renderMode"));
		press(KeyEvent.VK_1, KeyEvent.VK_F11);
		waitFor("the screenshot", screenshot::isFile);

		pressUntil("pause menu", KeyEvent.VK_ESCAPE, () -> state() == PinballMachineState.MENU && ((GUI) field(mode(), "gui")).getState() == GUI.State.PAUSE);
		press(KeyEvent.VK_ENTER);
		waitFor("the game again", () -> state() == PinballMachineState.GAME);

		// Nudges in quick succession tilt the table.
		for (int i = 0; i < 20 && state() != PinballMachineState.TILT; i++) {
			robot.keyPress(KeyEvent.VK_SPACE);
			robot.delay(400);
			robot.keyRelease(KeyEvent.VK_SPACE);
			robot.delay(300);
		}
		assertEquals(PinballMachineState.TILT, state());
		PinballLogic logic = (PinballLogic) field(mode(), "pinballLogic");
		waitFor("the ball to drain", logic::isTiltFinished);
		// Return was last seen held before the tilt, so the first press may only count as its
		// release.
		for (int i = 0; i < 3 && state() != PinballMachineState.GAME; i++) {
			press(KeyEvent.VK_ENTER);
			robot.delay(3000);
		}
		waitFor("the next ball", () -> state() == PinballMachineState.GAME);

		press(KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
		waitFor("the highscores after abandoning", () -> ((GUI) field(mode(), "gui")).getState() == GUI.State.HIGHSCORES);
		assertTrue(!highscoreManager.canSubmit());
		press(KeyEvent.VK_ENTER);
		waitFor("the attract state after the highscores", () -> state() == PinballMachineState.IDLE);

		// F5 builds a new world; the texture browser and the highscores must still draw after it.
		Object oldWorld = field(mode(), "world");
		press(KeyEvent.VK_F5);
		waitFor("the new world", () -> field(mode(), "world") != oldWorld);
		pressUntil("texture browser", KeyEvent.VK_R, () -> ((JFrame) field(field(application, "resourceChooser"), "frame")).isShowing());
		ResourceChooser chooser = (ResourceChooser) field(application, "resourceChooser");
		JFrame browser = (JFrame) field(chooser, "frame");
		choose(chooser, Texture.Type.TYPE_2D);
		choose(chooser, Texture.Type.TYPE_CUBEMAP);
		// Closing the browser gives the keyboard back to the game under the pointer.
		SwingUtilities.invokeAndWait(() -> browser.dispatchEvent(new WindowEvent(browser, WindowEvent.WINDOW_CLOSING)));
		pressUntil("highscores after reloading", KeyEvent.VK_ESCAPE, () -> state() == PinballMachineState.MENU);
		// Esc on the highscores quits the program.
		press(KeyEvent.VK_ESCAPE);
	}

	@Test
	public void introductionPlaysToItsEndAndQuits() throws Exception {
		HighscoreManager highscoreManager = new HighscoreManager(new HighscoreClient("http://localhost:9/"));
		run(new Application(null, new DemosceneTheme(), false, null, null, -1, highscoreManager, true, null), 1500, () -> null);
	}

}
