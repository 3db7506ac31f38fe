package dorlerel.pinball.util;

/**
 * A dimensionality descriptor class for two-dimensional splines.
 */
public final class D2 implements Dimension {
   
   public int getOrder() {
      // Spline and segment arrays for this descriptor hold x and y.
      return 2;
   }

}
