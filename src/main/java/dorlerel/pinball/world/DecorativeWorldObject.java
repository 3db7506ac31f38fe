/*
 * A world object type that adds nothing to WorldObject.
 */
package dorlerel.pinball.world;

public class DecorativeWorldObject extends WorldObject {
}
