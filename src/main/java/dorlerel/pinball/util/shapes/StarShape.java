/*
 * Builds a closed star outline as a float path: numPoints outer tips alternating with inner
 * corners, with radii scaled per axis so the star can be elliptical.
 */
package dorlerel.pinball.util.shapes;

import java.awt.geom.Path2D;

public class StarShape extends Path2D.Float {
    public StarShape(float x, float y, float innerRadiusX, float innerRadiusY,
            float outerRadiusX, float outerRadiusY, int numPoints, float rotation) {
        for (int i = 0; i < numPoints; ++i) {
            float angle0 = i * 2 * (float) Math.PI / numPoints + rotation;
            // Inner corners sit halfway between tips: with 5 points and no rotation, tips lie at
            // 0°, 72°, 144°… and corners at 36°, 108°….
            float angle1 = (i + 0.5f) * 2.0f * (float) Math.PI / numPoints
                           + rotation;
            float outer0X = x + (float) Math.cos(angle0) * outerRadiusX;
            float outer0Y = y + (float) Math.sin(angle0) * outerRadiusY;
            float inner0X = x + (float) Math.cos(angle1) * innerRadiusX;
            float inner0Y = y + (float) Math.sin(angle1) * innerRadiusY;
            
            if (i == 0) {
                moveTo(outer0X, outer0Y);
            } else {
                lineTo(outer0X, outer0Y);
            }
            lineTo(inner0X, inner0Y);
        }
        closePath();
    }
    
    public StarShape(float x, float y, float innerRadius, float outerRadius,
            int numPoints, float rotation) {
        // The same radius on both axes gives a round star.
        this(x, y, innerRadius, innerRadius, outerRadius, outerRadius,
             numPoints, rotation);
    }
}
