/*
 * Shows a fixed text, centered, for as long as FixedLengthEffect allows.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Display a static text for a specified amount of time.
 */
public class StaticText extends FixedLengthEffect {

    private final String text;

    public StaticText(final String text, final int length) {
        super(length);

        this.text = text;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        // Splitting on newlines passes each line as its own element, so one string can span
        // several display rows.
        display.drawCenteredString(text.split("\\n"), ScoreDisplaySystem.TextColor.DEFAULT);
    }
}
