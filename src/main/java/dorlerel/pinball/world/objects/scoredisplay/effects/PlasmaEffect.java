/*
 * Fills the display with moving plasma by writing one packed RGB value per pixel straight into the
 * display's int buffer. drawEffect sums four ripple fields, each centered on a point that drifts
 * with time. getColor maps that sum to a color scaled by the fade from DemoEffect.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class PlasmaEffect extends DemoEffect {

    public PlasmaEffect(final String[] messages, final int length) {
        super("Plasma", messages, length);
    }

    @Override
    public void drawEffect(final ScoreDisplaySystem display) {
        final int[] pixels = display.getWritableInts();
        final float lightWidth = 32f;
        final float lightHeight = 32f;
        // i advances across a whole row before y moves on, so the buffer is filled in row order,
        // WIDTH ints per row.
        int i = 0;
        final float time = timer * 0.00005f;
        for (int y = 0; y < ScoreDisplaySystem.HEIGHT; ++y) {
            for (int x = 0; x < ScoreDisplaySystem.WIDTH; ++x) {
                // Each pair shifts the pixel by up to 32 units with its own frequency and phase,
                // so the four ripple centers wander independently.
                final float c1x = x + (float) Math.sin((time * 11f) + 113f) * lightWidth;
                final float c1y = y + (float) Math.cos((time * 13f) + 127f) * lightHeight;
                final float c2x = x + (float) Math.cos((time * 12f) + 131f) * lightWidth;
                final float c2y = y + (float) Math.sin((time * 14f) + 137f) * lightHeight;
                final float c3x = x + (float) Math.sin((time * 10f) + 139f) * lightWidth;
                final float c3y = y + (float) Math.sin((time * 11f) + 149f) * lightHeight;
                final float c4x = x + (float) Math.sin((time * 13f) + 151f) * lightWidth;
                final float c4y = y + (float) Math.sin((time * 15f) + 157f) * lightHeight;
                final float c = evaluate(c1x, c1y) + evaluate(c2x, c2y) + evaluate(c3x, c3y)
                        + evaluate(c4x, c4y);

                pixels[i] = getColor(c * 0.2f);
                ++i;
            }
        }
    }

    private float evaluate(final float x, final float y) {
        // Gives 1 plus the sine of a fifth of the distance from (32, 8), so each call lies in 0 to
        // 2 and the sum of four lies in 0 to 8.
        final float v = 1f + (float) Math.sin((float) Math.sqrt(((x - 32f) * (x - 32f)) + ((y - 8f) * (y - 8f)))
                * 0.2f);
        return v;
    }

    private int getColor(final float c) {
        final float fade = getFade();
        // Wraps the scaled sum to a position in 0 to 4: a sum of 6.5 gives 1.3, then 0.3, then
        // 1.2.
        final float x = c % 1f * 4f;
        final float r = triangle(x, 0) * 255f * fade;
        final float g = triangle(x, 1) * 255f * fade;
        final float b = triangle(x, 2) * 255f * fade;
        // The casts bind before the shifts, so the channels pack as red, green, blue in 0xRRGGBB
        // order.
        final int color = (int) r << 16 | (int) g << 8 | (int) b;
        return color;
    }

}
