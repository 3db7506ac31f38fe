/*
 * A hinged flipper body whose motor direction setPressed switches.
 */
package dorlerel.pinball.physics;

public interface PhysicsFlipperObject extends PhysicsObject {
    Constraint getConstraint();

    void setPressed(boolean pressed);
}
