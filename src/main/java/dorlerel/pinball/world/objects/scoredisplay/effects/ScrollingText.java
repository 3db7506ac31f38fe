/*
 * Scrolls a line of large-font text in from the right edge, moving one column left per calculate
 * call, and can finish once the text has left the display.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayFont;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class ScrollingText implements ScoreDisplayEffect {

    private static final ScoreDisplayFont FONT = ScoreDisplaySystem.LARGE_FONT;

    private final String text;
    private final boolean autoStop;
    private int drawX;
    private int x;

    public ScrollingText(final String text, final boolean autoStop) {
        this.text = text;
        this.autoStop = autoStop;
        x = 0;
    }

    @Override
    public void reset() {
        x = 0;
        drawX = 0;
    }

    @Override
    public boolean calculate(final int millis) {
        // Scrolls one column per frame.
        final int nrColumn = 1;
        // draw uses the column from before this step, so the first frame shows the text starting
        // at the right edge.
        drawX = x;
        x += nrColumn;

        if (autoStop) {
            // True once the whole text has passed, which takes WIDTH columns to cross the display
            // plus the text's own length.
            return x >= ScoreDisplaySystem.WIDTH + FONT.getTextLength(text);
        }

        return false;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        display.drawString(FONT, text, ScoreDisplaySystem.WIDTH - drawX, (ScoreDisplaySystem.HEIGHT - FONT.getHeight()) / 2);
    }

    public static float getLength(final String text) {
        // Divides that same column count by 60; if WIDTH plus the text length is 120, this gives
        // 2.0.
        return (ScoreDisplaySystem.WIDTH + FONT.getTextLength(text)) / 60f;
    }

}
