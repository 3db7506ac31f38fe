package dorlerel.pinball.highscores;

/**
 * The recording stored with a highscore entry, as SaveRecord.finish() produced it.
 */
public class ReplayData {
    private final byte[] replayData;

    public ReplayData(byte[] replayData) {
        this.replayData = replayData;
    }

    public byte[] getReplayData() {
        return replayData;
    }
}
