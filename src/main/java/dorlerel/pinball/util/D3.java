package dorlerel.pinball.util;

/**
 * A dimensionality descriptor class for three-dimensional splines.
 */
public final class D3 implements Dimension {
   
   public int getOrder() {
      // Spline and segment arrays for this descriptor hold x, y and z.
      return 3;
   }

}
