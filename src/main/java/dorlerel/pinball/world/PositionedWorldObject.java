/*
 * A world object that subclasses must give a position.
 */
package dorlerel.pinball.world;

public abstract class PositionedWorldObject extends WorldObject
                                            implements Positioned {
}
