/*
 * Shows the warning image at the top-left corner for 300 ms, with the timing left to
 * FixedLengthEffect.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.image.BufferedImage;
import java.io.IOException;

import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class WarningEffect extends FixedLengthEffect {

    private final BufferedImage image;

    public WarningEffect() {
        super(300);

        BufferedImage image = null;
        try {
            image = ImageUtil.loadImageResource("score_display/warning.png");
        } catch (final IOException ioe) {
            // When the load fails, the stack trace is printed and image stays null.
            ioe.printStackTrace();
        }
        this.image = image;
    }

    @Override
    public void draw(final ScoreDisplaySystem system) {
        system.getGraphics().drawImage(image, 0, 0, null);
    }
}
