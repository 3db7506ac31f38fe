/*
 * Draws an antialiased wireframe cube that rotates around two axes over time and is projected in
 * perspective onto the display. The cube's centre sways horizontally. Its 12 edges are found from
 * its 8 corners on every frame, and the line colour follows the demo fade.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class CubeEffect extends DemoEffect {

    public CubeEffect(String[] description) {
        super("Cube", description);
    }
    
    @Override
    public void drawEffect(ScoreDisplaySystem sds) {
        Graphics2D g = sds.getGraphics();
        // This hint stays set on the shared Graphics2D for later frames.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        int[][] cube = { { -1, -1, -1 }, { -1, -1, 1 }, { -1, 1, -1 }, { -1, 1, 1 }, { 1, -1, -1 }, { 1, -1, 1 }, { 1, 1, -1 }, { 1, 1, 1 } };
        List<int[]> lines = new ArrayList<int[]>();
        // Two corners share an edge when exactly two of their coordinates match, which gives the
        // 12 cube edges.
        for (int i = 0; i < cube.length - 1; i++) {
            for (int j = i + 1; j < cube.length; j++) {
                int a = 0;
                if (cube[i][0] == cube[j][0]) a++;
                if (cube[i][1] == cube[j][1]) a++;
                if (cube[i][2] == cube[j][2]) a++;
                if (a == 2) {
                    lines.add(new int[] { i, j });
                }
            }
        }
        
        Point2D.Float[] projected = new Point2D.Float[cube.length];
        
        for (int i = 0; i < cube.length; i++) {
            int[] xyz = cube[i];
            int x = xyz[0];
            int y = xyz[1];
            int z = xyz[2];
            // The angles depend only on the timer, so every corner uses the same rotation; the
            // angles could be computed once, outside the loop.
            float a1 = timer * 0.004f;
            float a2 = timer * 0.0029f;
            float sin1 = (float) Math.sin(a1);
            float cos1 = (float) Math.cos(a1);
            float sin2 = (float) Math.sin(a2);
            float cos2 = (float) Math.cos(a2);
            // First rotates in the x-z plane, then rotates the result in the x-y plane, with z2 as
            // the depth after the first turn.
            float rx1 = (x * sin1 - z * cos1);
            float ry1 = y;
            
            float rx2 = rx1 * sin2 - ry1 * cos2;
            float ry2 = rx1 * cos2 + ry1 * sin2;
            float z2 = (x * cos1 + z * sin1);
            projected[i] = project(rx2, ry2, z2);
        }
        
        float f = getFade();
        g.setColor(new Color(0.8f * f, 0.5f * f, 0.8f * f));
        
        for (int[] line : lines) {
            g.draw(new Line2D.Float(projected[line[0]], projected[line[1]]));
        }
    }
    
    /**
     * Divides by depth plus 3. z lies within about ±1.41 after rotation, so the divisor stays
     * positive. The scale 64/6 ≈ 10.67 and the centre x of 32 ± 24 keep the cube on screen.
     */
    private Point2D.Float project(float x, float y, float z) {
        float sc = ScoreDisplaySystem.WIDTH / 6.0f;
        float ox = 32f + (float) Math.sin(timer * 0.001f) * 48f / 2f;
        float oy = 8f;
        float ez = 3f;
        
        return new Point2D.Float(ox + x * sc / (z + ez), oy + y * sc / (z + ez));
    }
}
