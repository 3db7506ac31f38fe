package dorlerel.pinball.util;

/**
 * A segment within a multi-dimensional Hermite spline. Its coefficients are
 * computed by the <code>finish</code> method, which must be called after the
 * control points' tangents are set and before the segment is evaluated.
 * 
 * @param <T>
 *    The spline's dimensional descriptor.
 */
public class SplineSegment<T extends Dimension> {
   
   private T dimension;
   
   private SplinePoint<T> startPoint;
   
   private SplinePoint<T> endPoint;
   
   private float[][] coefficients;
   
   public SplineSegment(T dimension, SplinePoint<T> startPoint,
         SplinePoint<T> endPoint) {
      this.dimension = dimension;
      this.startPoint = startPoint;
      this.endPoint = endPoint;
      // One row of four cubic coefficients per dimension, all zero until finish() runs.
      coefficients = new float[dimension.getOrder()][4];
   }
   
   public void getPoint(float t, float[] v) {
      // Cubic a t^3 + b t^2 + c t + d per dimension, local t from 0 to 1.
      for (int i = 0; i < dimension.getOrder(); i++)
         v[i] = coefficients[i][0] * t * t * t + coefficients[i][1] * t * t + 
                coefficients[i][2] * t + coefficients[i][3];
   }
   
   public void getTangent(float t, float[] v) {
      for (int i = 0; i < dimension.getOrder(); i++)
         v[i] = 3.0f * coefficients[i][0] * t * t + 2.0f * coefficients[i][1] * t + coefficients[i][2];
   }

   public void finish() {
      for (int i = 0; i < dimension.getOrder(); i++) {
         float start = startPoint.getLocation()[i];
         float end = endPoint.getLocation()[i];
         float startTan = startPoint.getTangent()[i];
         float endTan = endPoint.getTangent()[i];
         // Hermite form: start at t = 0 and end at t = 1, with the given tangents there. Example:
         // start 0, end 1, zero tangents give {-2, 3, 0, 0}, so t = 0.5 yields 0.5.
         coefficients[i] = new float[] {2 * start - 2 * end + startTan + endTan, -3 * start + 3 * end - 2 * startTan - endTan,
               startTan, start};
      }
   }

}
