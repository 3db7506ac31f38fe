package dorlerel.pinball.util;

import org.lwjgl.util.vector.Vector2f;

/**
 * A two-dimensional Hermite spline.
 */
public class Spline2D extends Spline<D2> {
   
   /**
    * Constructs a new two-dimensional spline consisting of the given points.
    * 
    * @param points the spline's control points
    */
   @SafeVarargs
   public Spline2D(boolean loop, SplinePoint<D2> ... points) {
      super(new D2(), loop, points);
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
   public Vector2f[][] getPoints(int count) {
      // Checked only when assertions are enabled; count - 1 is the divisor below.
      assert (count >= 2);
      int s_cnt = getSegmentCount();
      Vector2f[][] points = new Vector2f[count][2];
      for (int i = 0; i < count; i++) {
         // Spreads samples evenly from 0 to the segment count inclusive: count 5 over 2 segments
         // gives t = 0, 0.5, 1, 1.5, 2.
         float t = (((float) i * s_cnt) / (count - 1));
         float[] loc = getPoint(t);
         float[] tan = getTangent(t);
         points[i][0] = new Vector2f(loc[0], loc[1]);
         points[i][1] = new Vector2f(tan[0], tan[1]);
      }
      
      return points;
   }
}
