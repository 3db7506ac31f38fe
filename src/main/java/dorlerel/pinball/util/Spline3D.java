package dorlerel.pinball.util;

import org.lwjgl.util.vector.Vector3f;

/**
 * A three-dimensional Hermite spline.
 */
public class Spline3D extends Spline<D3> {
   
   /**
    * Constructs a new three-dimensional spline consisting of the given points.
    * 
    * @param points the spline's control points
    */
   @SafeVarargs
   public Spline3D(boolean loop, SplinePoint<D3> ... points) {
      super(new D3(), loop, points);
   }

   /**
    * Gets a series of points on this spline at locations equally spaced over
    * its parameter range.
    * 
    * @param count
    *                the number of points to generate. Must be larger than
    *                or equal to two.
    * @return an array of points on the spline. Each point is in turn described
    *         by its location (index 0) and tangent (index 1).
    */
   public Vector3f[][] getPoints(int count) {
      // Checked only when assertions are enabled; count - 1 is the divisor below.
      assert (count >= 2);
      int s_cnt = getSegmentCount();
      Vector3f[][] points = new Vector3f[count][2];
      for (int i = 0; i < count; i++) {
         // Even spacing including both ends: count 3 over 4 segments gives t = 0, 2, 4.
         float t = (((float) i * s_cnt) / (count - 1));
         float[] loc = getPoint(t);
         float[] tan = getTangent(t);
         points[i][0] = new Vector3f(loc[0], loc[1], loc[2]);
         points[i][1] = new Vector3f(tan[0], tan[1], tan[2]);
      }
      
      return points;
   }
}
