package dorlerel.pinball.highscores;

/**
 * The server's answer to a submitted score: the id of the new entry.
 */
public class SubmitScoreResult {
    private final long id;

    public SubmitScoreResult(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
