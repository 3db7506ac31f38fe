package dorlerel.pinball;

import java.util.prefs.Preferences;

/**
 * Where the game keeps what it remembers between runs: the startup settings and the highscore names.
 */
public class Persistence {

	public static Preferences getPreferences() {
		return Preferences.userNodeForPackage(Persistence.class);
	}

}
