package dorlerel.pinball.highscores;

/**
 * One row of a highscore table.
 */
public class HighscoreEntry {
    private final int position;
    private final String name;
    private final long score;
    private final long id;

    public HighscoreEntry(int position, String name, long score, long id) {
        this.position = position;
        this.name = name;
        this.score = score;
        this.id = id;
    }

    /**
     * Returns the 1-based rank within the table.
     */
    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public long getScore() {
        return score;
    }

    /**
     * Returns the server's id of the submission, which also names its recording.
     */
    public long getId() {
        return id;
    }
}
