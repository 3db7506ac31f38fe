package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayFont;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class ScoreCounterBase {

    protected long score = 0;

    public ScoreCounterBase() {

    }

    /** Returns the score as text, abbreviated for very large values. */
    public static String getScoreText(final long score) {
        String text;
        // Scores below 10^10, including negative ones, are shown in full.
        if (score < 10000000000L) {
            text = score + "";
        } else {
            if (score < 100000000000000L) {
                // Show millions.
                text = score / 1000000 + "." + (score / 100000) % 10 + "M";
            } else {
                // Show trillions.
                text = score / 1000000000000L + "." + (score / 100000000000L) % 10 + "T";
            }
        }
        return text;
    }

    /** Sets the current total score on the system. */
    public void setScore(final long score) {
        this.score = score;
    }

    public void reset() {
        /* No default implementation */
    }

    public boolean calculate(final int millis) {
        // Never finishes on its own.
        return false;
    }

    protected void drawScore(final ScoreDisplaySystem display) {
        // Draw the score in the bottom right corner.
        final String scoreText = getScoreText();
        final ScoreDisplayFont font = ScoreDisplaySystem.MEDIUM_FONT;
        // Right-aligns the text to column 63 and bottom-aligns it to row 15 of the 64x16 display.
        final int offsetX = 63 - font.getTextLength(scoreText);
        final int offsetY = 15 - font.getHeight();
        display.drawString(font, scoreText, offsetX, offsetY);
    }

    /**
     * Returns the score that should be displayed to the user.
     */
    public String getScoreText() {
        return getScoreText(score);
    }

}
