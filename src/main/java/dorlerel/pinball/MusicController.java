package dorlerel.pinball;

/**
 * Lets the game rules control the background music.
 */
public interface MusicController {

	void stopBackgroundMusic();

	void startBackgroundMusic();

	/**
	 * Fades to the 8-bit track when true, back to the normal track when false.
	 */
	void switchMusicStyle(boolean eightBit);

}
