/*
 * Draws 200 anti-aliased dots that fly toward the viewer, using a perspective projection onto the
 * display. Each star's position across the field stays fixed because the random generator is
 * reseeded every frame. Only depth moves with the timer, and brightness follows the fade from
 * DemoEffect.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Random;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

/**
 * An intro effect of stars flying towards the viewer.
 */
public class StarfieldEffect extends DemoEffect {

    private static final int STAR_COUNT = 200;
    private static final float STARFIELD_WIDTH = 256f;
    private static final float STARFIELD_HEIGHT = 64f;
    private static final float STARFIELD_DEPTH = 100f;

    private final Random random = new Random();

    public StarfieldEffect(final String[] message, final int length) {
        super("Starfield", message, length);
    }

    @Override
    public void drawEffect(final ScoreDisplaySystem display) {
        final Graphics2D g = display.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Reseeding with 0 gives each star the same x and y every frame, so stars keep their lanes
        // instead of jumping around.
        random.setSeed(0);
        for (int i = 0; i < STAR_COUNT; ++i) {
            final float x = (random.nextFloat() - 0.5f) * STARFIELD_WIDTH;
            final float y = (random.nextFloat() - 0.5f) * STARFIELD_HEIGHT;
            // Star i starts at depth 2i modulo 100, moves 0.04 units per ms closer and wraps
            // around. At i 10 and 250 ms, z is 10, the size is 1.5 and the fade is 1.
            final float z = (STARFIELD_DEPTH
                    + ((STAR_COUNT * i) / STARFIELD_DEPTH) - (timer * 0.04f % STARFIELD_DEPTH)) % STARFIELD_DEPTH;
            final float size = Math.min(1.5f, (STARFIELD_DEPTH / z) * 0.15f);
            final Point2D.Float position = project(x, y, z);
            final float fade = Math.min(1f, (STARFIELD_DEPTH / z) * 0.3f);
            final float brightness = 0.8f * fade * getFade();
            g.setColor(new Color(brightness, brightness, brightness));
            g.fill(new Ellipse2D.Float(position.x, position.y, size, size));
        }
    }

    private Point2D.Float project(final float x, final float y, final float z) {
        final float scaleFactor = 10.666667f;
        final float centerX = 32f;
        final float centerY = 8f;
        final float dis = 0f;

        // Dividing by depth spreads nearer stars farther from the point (32, 8); an x of 20 at z
        // 10 lands at about 53.3.
        final float sx = centerX + (x * scaleFactor / (z + dis));
        final float sy = centerY + (y * scaleFactor / (z + dis));

        return new Point2D.Float(sx, sy);
    }
}
