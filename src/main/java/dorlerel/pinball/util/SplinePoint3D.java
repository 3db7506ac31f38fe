package dorlerel.pinball.util;

import org.lwjgl.util.vector.Vector3f;

/**
 * A three-dimensionally defined point in a linear space of the same
 * dimensionality.
 */
public class SplinePoint3D extends SplinePoint<D3> {
   
   public SplinePoint3D(Vector3f location, Vector3f tangent) {
      // Components are copied, so later changes to the given vectors do not affect this point.
      super(new float[] {location.x, location.y, location.z}, new float[] {tangent.x, tangent.y, tangent.z});
   }
   
   public SplinePoint3D(Vector3f location) {
      // Zero tangent, left for calculateDerivatives to fill.
      super(new float[] {location.x, location.y, location.z}, new float[3]);
   }
}
