package dorlerel.pinball;

import java.io.File;

import dorlerel.pinball.highscores.HighscoreClient;
import dorlerel.pinball.highscores.HighscoreManager;

/**
 * Starts the game: the launcher dialog, then the game window.
 *
 * Options:
 *   -capture DIR     save every frame as a numbered image in DIR (cam mode)
 *   -updatesplash    save the first frame as the loading-screen image
 *   -intro           play the scripted introduction, then exit
 *   -replay ID       replay the recording of highscore entry ID, then play
 *   -server URL      the highscore server (default: the pinball.highscore.server property, else
 *                    this machine)
 */
public class Main {

	private static Application application;

	public static void main(String[] args) throws Exception {
		File frameCaptureDirectory = null;
		boolean updateSplash = false;
		boolean intro = false;
		int replayId = -1;
		String server = System.getProperty(HighscoreClient.SERVER_PROPERTY, HighscoreClient.DEFAULT_SERVER);
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-capture":
				frameCaptureDirectory = new File(args[++i]);
				break;
			case "-updatesplash":
				updateSplash = true;
				break;
			case "-intro":
				intro = true;
				break;
			case "-replay":
				replayId = Integer.parseInt(args[++i]);
				break;
			case "-server":
				server = args[++i];
				break;
			default:
				System.err.println("Unknown option: " + args[i]);
				System.exit(1);
			}
		}

		Theme theme = new DemosceneTheme();
		HighscoreClient highscoreClient = new HighscoreClient(server);
		HighscoreManager highscoreManager = new HighscoreManager(highscoreClient);
		application = new Application(frameCaptureDirectory, theme, updateSplash, null, null, replayId, highscoreManager, intro, null);

		// The dialog is modal: this returns when "Launch game" is pressed.
		StartupSettings settings = new StartupSettings(theme, highscoreClient);
		settings.setVisible(true);

		application.initialize(settings.isFullscreen(), settings.getDisplayMode());
		application.mainLoop();
		application.uninitialize();
		System.exit(0);
	}

	/**
	 * Ends the game loop after the current frame.
	 */
	public static void quit() {
		application.quit();
	}

}
