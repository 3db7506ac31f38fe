/*
 * Shows the multiball text animation on layer 0 and, while it plays, scatters star animations on
 * layer 1 above it, one per 100 ms of elapsed time. Completion is left to LayeredEffect, which
 * ends once the text and every star have finished.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.engine3d.util.RandomUtil;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class MultiballEffect extends LayeredEffect {

    private static final int STAR_INTERVAL = 100;


    private final ScoreDisplayAnimation textAnimation = new ScoreDisplayAnimation(
            ScoreDisplayAnimation.MULTIBALL, false);
    /**
     * Separate from LayeredEffect's private timer; it holds the time until the next star, and a
     * star is added whenever it reaches zero or below.
     */
    private int timer = 0;


    public MultiballEffect() {
        addEffect(0, textAnimation);
    }

    @Override
    public void reset() {
        super.reset();
        timer = 0;
    }

    @Override
    public boolean calculate(final int millis) {
        if (!textAnimation.isFinished()) {
            // Add stars around the word multiball.
            while (timer <= 0) {
                final ScoreDisplayAnimation myStar = new ScoreDisplayAnimation(
                        ScoreDisplayAnimation.STAR);

                final int minX = 1;
                final int minY = 1;
                // At maxX the star's right edge sits one pixel short of the display edge, and minY
                // and maxY do the same vertically.
                final int maxX = ScoreDisplaySystem.WIDTH - myStar.getWidth() - 1;
                final int maxY = ScoreDisplaySystem.HEIGHT - myStar.getHeight() - 1;

                final int posX = RandomUtil.random(minX, maxX);
                final int posY = RandomUtil.random(minY, maxY);
                myStar.setPosition(posX, posY);

                addEffect(1, myStar);

                timer += STAR_INTERVAL;
            }

            timer -= millis;
        }

        return super.calculate(millis);
    }

}
