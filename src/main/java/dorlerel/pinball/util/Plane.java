package dorlerel.pinball.util;

import org.lwjgl.util.vector.Vector3f;

/**
 * A simple plane class that describes a plane in a three-dimensional space.
 */
public class Plane {

   /**
    * The plane's surface normal.
    */
   public Vector3f normal;

   /**
    * The plane's distance from the origin along the surface normal.
    */
   public float distance;

   /**
    * Constructs a new plane from a given surface normal and origin distance.
    * 
    * @param normal
    *    the plane's surface normal
    * @param distance
    *    the plane's distance from the origin along the surface normal
    */
   public Plane(Vector3f normal, float distance) {
      this.distance = distance;
      // The vector is stored, not copied; changing it afterwards changes this plane.
      this.normal = normal;
   }
}
