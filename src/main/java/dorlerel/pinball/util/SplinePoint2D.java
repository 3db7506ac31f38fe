package dorlerel.pinball.util;

import org.lwjgl.util.vector.Vector2f;

/**
 * A two-dimensionally defined point in a linear space of the same
 * dimensionality.
 */
public class SplinePoint2D extends SplinePoint<D2> {

   public SplinePoint2D(Vector2f location, Vector2f tangent) {
      // Components are copied, so later changes to the vectors do not affect this point.
      super(new float[] {location.x, location.y}, new float[] {tangent.x, tangent.y});
   }
   
   public SplinePoint2D(Vector2f location) {
      // Zero tangent, left for calculateDerivatives to fill.
      super(new float[] {location.x, location.y}, new float[2]);
   }
}
