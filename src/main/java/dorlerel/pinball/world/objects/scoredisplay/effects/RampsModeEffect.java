/*
 * Plays a flame demo effect that announces the ramp mode. Once the flame's intro has finished, it
 * overlays the mode score and seconds left from TimedModeEffect.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Display the effect for the ramps release mode.
 */
public class RampsModeEffect extends TimedModeEffect {

    private final DemoEffect flameEffect;

    public RampsModeEffect(final int length) {
        // Initialize the intro message.
        final int RAMP_COST = 0x40000;
        final String[] messages = { "All ramps", "worth " + ScoreDisplay.formatScore(RAMP_COST) };
        flameEffect = new FlameEffect(messages, length);
        flameEffect.setFades(0.9f, 0.3f, 0.3f);
    }

    @Override
    public boolean calculate(final int millis) {
        flameEffect.calculate(millis);
        super.calculate(millis);
        // Never reports itself finished, so the owner has to remove it when the mode ends.
        return false;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        // The flame goes first so that the text drawn by TimedModeEffect lands on top.
        flameEffect.draw(display);
        if (flameEffect.introFinished()) {
            super.draw(display);
        }
    }
}
