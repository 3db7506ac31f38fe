/*
 * Marker type for joints passed to PhysicsWorld.addConstraint.
 */
package dorlerel.pinball.physics;

public interface Constraint {
}
