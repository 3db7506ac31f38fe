package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Display the regular score.
 */
public class ScoreCounter extends ScoreCounterBase implements ScoreDisplayEffect {

    /** The round that is being played right now. */
    private int currentRound;

    /**
     * currentRound stays 0 until setCurrentRound is called.
     */
    public ScoreCounter() {
    }

    /** Sets the round to be displayed. */
    public void setCurrentRound(final int currentRound) {
        this.currentRound = currentRound;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        drawScore(display);
        // The round uses the small font at the default position, while the score is right-aligned
        // at the bottom.
        display.drawString(ScoreDisplaySystem.SMALL_FONT, "Ball " + currentRound);
    }
}
