/*
 * Fills in the launcher dialog on the Swing thread and hides it as its launch button does. It then
 * checks the window settings and highscore name stored in preferences, and the display mode the
 * dialog reports, including the fallback for a width that isn't a number. The stored highscore
 * name is read first and restored at the end, so the test leaves that preference as it found it.
 */
package dorlerel.pinball;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import dorlerel.pinball.highscores.HighscoreClient;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.DisplayMode;

/**
 * The launcher dialog under a (virtual) display, filled in the way a user types.
 */
public class StartupSettingsTest {

	/**
	 * Depth-first search of the component tree: each component is listed before its descendants,
	 * so an index such as get(0) follows nesting order.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	@Test
	public void launchSavesTheChoicesAndFallsBackOnABadSize() throws Exception {
		Preferences prefs = Persistence.getPreferences();
		String savedName = prefs.get("highscore_name", null);
		// A one-element array lets the lambda that runs on the Swing thread hand the dialog back
		// to the test.
		StartupSettings[] dialog = new StartupSettings[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// No server listens on port 9 here: the dialog must not wait for one.
				dialog[0] = new StartupSettings(new DemosceneTheme(), new HighscoreClient("http://localhost:9/"));
			} catch (Exception e) {
				// The checked exception can't leave the Runnable, so it is rethrown unchecked, and
				// invokeAndWait passes it on to the test wrapped.
				throw new RuntimeException(e);
			}
			List<JTextField> fields = find(dialog[0].getContentPane(), JTextField.class);
			fields.get(0).setText("800");
			fields.get(1).setText("600");
			find(dialog[0].getContentPane(), JRadioButton.class).get(0).setSelected(true);
			// The typed name contains a character the dialog drops; the stored name is expected
			// without it.
			find(dialog[0].getContentPane(), JComboBox.class).get(1).setSelectedItem("Ann!e Smith");
			// "Launch game" hides the dialog.
			dialog[0].setVisible(false);
		});
		try {
			Preferences settings = prefs.node("settings");
			assertFalse(settings.getBoolean("fullscreen", true));
			assertEquals("800", settings.get("windowed_width", null));
			assertEquals("600", settings.get("windowed_height", null));
			assertEquals("Anne Smith", prefs.get("highscore_name", null));
			DisplayMode mode = dialog[0].getDisplayMode();
			assertEquals(800, mode.getWidth());
			assertEquals(600, mode.getHeight());

			// A width that isn't a number makes getDisplayMode fall back to 1280 by 720.
			SwingUtilities.invokeAndWait(() -> find(dialog[0].getContentPane(), JTextField.class).get(0).setText("wide"));
			mode = dialog[0].getDisplayMode();
			assertEquals(1280, mode.getWidth());
			assertEquals(720, mode.getHeight());
		} finally {
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
			if (savedName == null) {
				prefs.remove("highscore_name");
			} else {
				prefs.put("highscore_name", savedName);
			}
		}
	}

}
