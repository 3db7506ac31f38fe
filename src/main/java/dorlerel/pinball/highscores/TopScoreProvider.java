package dorlerel.pinball.highscores;

/**
 * Tells the game logic the score to beat for the top score extra ball.
 */
public interface TopScoreProvider {

    /**
     * Returns the best score known, or 0 while it is unknown.
     */
    public long getTopScore();
}
