package dorlerel.pinball.util;

/**
 * An interface for classes representing degrees of freedom (i.e. number of
 * dimensions) in a linear space.
 */
public interface Dimension {
   
   /**
    * Returns the dimensionality of this instance.
    * 
    * @return
    *    An integer representing the number of dimensions represented by
    *    implementations of this interface.
    */
   public int getOrder();

}
