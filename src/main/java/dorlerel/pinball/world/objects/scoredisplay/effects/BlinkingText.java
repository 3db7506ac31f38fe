/*
 * Draws its text, split into lines at "\n" and centred, during the first 150 ms of every 300 ms of
 * the inherited timer, and draws nothing in between.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Displays a blinking text.
 */
public class BlinkingText extends FixedLengthEffect {
    private static final int BLINK_MS = 150;
    
    private final String text;
    
    public BlinkingText(String text, int length) {
        super(length);
        this.text = text;
    }

    @Override
    public void draw(ScoreDisplaySystem sds) {
        // For example, timer 320 gives 320 % 300 = 20, which is below 150, so the text is visible.
        if (timer % (BLINK_MS * 2) < BLINK_MS) {
            sds.drawCenteredString(text.split("\\n"), ScoreDisplaySystem.TextColor.DEFAULT);
        }
    }
}
