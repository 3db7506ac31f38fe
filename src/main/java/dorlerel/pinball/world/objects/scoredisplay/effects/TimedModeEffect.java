/*
 * Draws a mode's earned score centered and its remaining seconds in small text. The owner pushes
 * both values in through setScore and setTimeLeft. calculate only counts elapsed time for
 * subclasses and never reports finished.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Displays the amount of time left on a mode.
 */
public class TimedModeEffect implements ScoreDisplayEffect {

    protected int score;
    private float timeLeft;
    protected int timer = 0;

    public TimedModeEffect() {
    }

    @Override
    public void reset() {
        // Only the score is cleared; timeLeft and timer keep their values.
        score = 0;
    }

    @Override
    public boolean calculate(final int millis) {
        timer += millis;
        return false;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        // Rounds up, so 2.1 seconds left shows as 3.
        final int secondsLeft = (int) Math.ceil(timeLeft);
        display.drawCenteredString(formatScore(), ScoreDisplaySystem.TextColor.DEFAULT);
        display.drawString(ScoreDisplaySystem.SMALL_FONT, "" + secondsLeft);
    }

    /** Formats the score that is displayed for the mode. */
    protected String formatScore() {
        String text;
        // Zero is shown without the plus sign that marks any other score.
        if (score == 0) {
            text = "0";
        } else {
            text = "+" + ScoreDisplay.formatScore(score);
        }
        return text;
    }

    /** Sets the score earned in the mode. */
    public void setScore(final int score) {
        this.score = score;
    }

    public void setTimeLeft(final float timeLeft) {
        this.timeLeft = timeLeft;
    }

}
