package dorlerel.pinball.util;

/**
 * A base class for point in a multi-dimensionality linear space.
 * 
 * @param <T>
 *    The dimensionality of this control point.
 */
public class SplinePoint<T extends Dimension> {
   
   private float[] location;
   
   private float[] tangent;
   
   /**
    * Constructs a new control point with the given location vector and a
    * tangent of the same dimension (order).
    * 
    * @param location
    *    the point's location
    * @param tangent
    *    the point's tangent
    */
   public SplinePoint(float[] location, float[] tangent) {
      // Both arrays are kept by reference; the getters return them directly, and
      // calculateDerivatives writes into the tangent array.
      this.location = location;
      this.tangent = tangent;
   }
   
   /**
    * Constructs a new control point with the given location vector and a zero
    * tangent.
    * 
    * @param location
    *    the point's location
    */
   public SplinePoint(float[] location) {
      // An all-zero tangent is what calculateDerivatives treats as unset and fills in.
      this(location, new float[location.length]);
   }

   /**
    * @return the point's location, arranged as [x, y, z] for three-dimensional
    *         splines and as [x, y] for two-dimensional splines
    */
   public float[] getLocation() {
      return location;
   }

   /**
    * @return the point's tangent, arranged as [x, y, z] for three-dimensional
    *         splines and as [x, y] for two-dimensional splines
    */
   public float[] getTangent() {
      return tangent;
   }
}
