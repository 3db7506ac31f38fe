/*
 * Fills every pixel from three horizontal bars that move up and down at different sine speeds.
 * Each bar drives one colour channel, red, green or blue, and the result is scaled by the demo
 * fade.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class CopperBarsEffect extends DemoEffect {
    public CopperBarsEffect(String[] description, int length) {
        super("Copperbars", description, length);
    }

    @Override
    public void drawEffect(ScoreDisplaySystem sds) {
        int[] data = sds.getWritableInts();
                
        // Each sine is mapped to 0..1 and then scaled to a bar centre in 0..14. The three
        // differing frequencies keep the bars from moving in step.
        float y1 = (float) Math.sin(timer * 0.00120f) * 0.5f + 0.5f;
        float y2 = (float) Math.sin(timer * 0.00210f) * 0.5f + 0.5f;
        float y3 = (float) Math.sin(timer * 0.00310f) * 0.5f + 0.5f;
        
        y1 *= ScoreDisplaySystem.HEIGHT - 2;
        y2 *= ScoreDisplaySystem.HEIGHT - 2;
        y3 *= ScoreDisplaySystem.HEIGHT - 2;
        
        int l = 0;
        for (int y = 0; y < ScoreDisplaySystem.HEIGHT; y++) {
            for (int x = 0; x < ScoreDisplaySystem.WIDTH; x++, l++) {
                data[l] = getColor(intensity(y, y1), intensity(y, y2), intensity(y, y3));
            }
        }
    }

    /**
     * Brightness drops by 0.2 per row of distance and reaches 0 at five rows. For example, row 3
     * against a centre of 1 gives 0.6.
     */
    private float intensity(float y, float ry) {
        return Math.max(0f, 1f - Math.abs(y - ry)  * 0.2f);
    }
    
    private int getColor(float r, float g, float b) {
        float f = getFade();
        // Each channel in 0..1 is scaled to 0..255 and by the fade, then packed as 0xRRGGBB.
        return ((int) (r * 255f * f) << 16) | ((int) (g * 255f * f) << 8) | (int) (b * 255f * f);
    }
}
