/*
 * Combines a growing, spinning star burst on layer 0 with the skill shot text animation on layer
 * 1, which LayeredEffect draws over it. The burst lasts 2000 ms by FixedLengthEffect's timer. The
 * whole effect ends when LayeredEffect sees both children finished.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.Color;
import java.awt.Graphics2D;

import dorlerel.pinball.util.shapes.StarShape;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * Animation for a successful skill shot.
 */
public class SkillShotEffect extends LayeredEffect {

    public SkillShotEffect() {
        addEffect(0, new ExplosionEffect(2000));
        addEffect(1, new ScoreDisplayAnimation(ScoreDisplayAnimation.SKILL_SHOT, false));
    }

    private class ExplosionEffect extends FixedLengthEffect {

        public ExplosionEffect(final int length) {
            super(length);
        }

        @Override
        public void draw(final ScoreDisplaySystem display) {
            final Graphics2D graphics = display.getGraphics();
            final int numPoints = 32;
            final int power = 1;
            // Grows linearly with time: at 1000 ms the scale is 2.5, which gives a star 80 by 20
            // with rotation 1.0.
            final float scale = 2.5f * (float) Math.pow(timer / 1000f, power);
            final float width = scale * numPoints;
            final float height = scale * (numPoints / 4f);
            final float rotation = timer * 0.001f;

            final int numSkips = numPoints / 4;
            final float midX = width / 2;
            final float midY = height / 2;

            final StarShape star = new StarShape(numPoints, numSkips, midX, midY, width, height,
                    9, rotation);
            // Fill first and then outline, so the red edge stays visible over the yellow body.
            graphics.setColor(Color.YELLOW);
            graphics.fill(star);
            graphics.setColor(Color.RED);
            graphics.draw(star);
        }
    }

}
