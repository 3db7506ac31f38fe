/*
 * Shakes the tilt image sideways with a swing that dies down over time. It never reports finished,
 * so it stays until it is removed.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.image.BufferedImage;
import java.io.IOException;

import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * When the player tilts the game, this is animated on the display.
 */
public class TiltEffect implements ScoreDisplayEffect {

    private final BufferedImage image;
    protected int timer = 0;

    public TiltEffect() {
        BufferedImage image = null;
        try {
            image = ImageUtil.loadImageResource("score_display/tilt.png");
        } catch (final IOException ioe) {
            // When the load fails, the stack trace is printed and image stays null.
            ioe.printStackTrace();
        }
        this.image = image;
    }

    @Override
    public void reset() {
        timer = 0;
    }

    @Override
    public boolean calculate(final int millis) {
        timer += millis;
        return false;
    }

    @Override
    public void draw(final ScoreDisplaySystem system) {
        // Adding 1 keeps the base above zero at timer 0. At 100 ms the amplitude is about 11.3 and
        // x is about -3.
        final float x = (float) Math.sin(timer * 0.16f)
                * (128 * (float) Math.pow((timer + 1) * 0.05f, -1.5));
        system.getGraphics().drawImage(image, (int) x, 0, null);
    }
}
