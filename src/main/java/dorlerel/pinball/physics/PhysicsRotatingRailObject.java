/*
 * A hinged rail body with a settable motor and a readable hinge angle.
 */
package dorlerel.pinball.physics;

public interface PhysicsRotatingRailObject extends PhysicsObject {
    Constraint getConstraint();
    void setMotor(float angle);

    float getAngle();
}
