/*
 * Plays a plasma demo effect that announces the small target mode. Once the plasma's intro has
 * finished, it overlays the mode score and seconds left from TimedModeEffect.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Display the effect for the small target release mode.
 */
public class SmallTargetsModeEffect extends TimedModeEffect {

    private final DemoEffect plasmaEffect;

    public SmallTargetsModeEffect(final int length) {
        // Initialize the intro message.
        final int TARGET_COST = 0x8000;
        final String[] messages = { "All targets", "worth " + ScoreDisplay.formatScore(TARGET_COST) };
        plasmaEffect = new PlasmaEffect(messages, length);
        plasmaEffect.setFades(0.9f, 0.3f, 0.2f);
    }

    @Override
    public boolean calculate(final int millis) {
        plasmaEffect.calculate(millis);
        super.calculate(millis);
        // Always false, so the effect runs until its owner removes it.
        return false;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        // The plasma fills the display first, so the text drawn afterwards sits on top.
        plasmaEffect.draw(display);
        if (plasmaEffect.introFinished()) {
            super.draw(display);
        }
    }

}
