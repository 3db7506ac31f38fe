/*
 * Models a rail that swings on a hinge fixed to the world, with only the rail's body attached. The
 * hinge's travel equals the span between the two given angles, and a motor drives the rail within
 * that range. It never collides with static-group bodies and is never affected by gravity.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.HingeConstraint;
import com.bulletphysics.linearmath.Transform;

import javax.vecmath.Quat4f;

import dorlerel.pinball.physics.PhysicsGeometry;
import dorlerel.pinball.physics.PhysicsRotatingRailObject;

public class BulletPhysicsRotatingRailObject extends BulletPhysicsObject implements PhysicsRotatingRailObject {
    private final BulletConstraint constraint;
    private final HingeConstraint hingeConstraint;

    public BulletPhysicsRotatingRailObject(PhysicsGeometry physicsGeometry, RigidBody rigidBody, float x, float y, float z, float angle1, float angle2) {
        super(physicsGeometry, rigidBody, false, false);

        // The position is set before the hinge is built, because a single-body hinge takes its
        // world anchor from the body's transform at construction.
        setPosition(x, y, z);

        Transform localA = new Transform();
        localA.setIdentity();
        // Orients the hinge frame relative to the body; Bullet's hinge turns about this frame's Z
        // axis.
        localA.setRotation(new Quat4f(1, 0, 0, 1));

        hingeConstraint = new HingeConstraint(rigidBody, localA);
        // Only the span matters. For example, angles 0.5 and 1.5 give limits of 0 to 1.0.
        hingeConstraint.setLimit(0, angle2 - angle1);
        constraint = new BulletConstraint(hingeConstraint);
    }

    @Override
    public BulletConstraint getConstraint() {
        return constraint;
    }

    @Override
    public void setMotor(float torque) {
        // The value is the motor's target angular velocity; the maximum impulse is half its
        // magnitude. For example, -4 drives at -4 with a maximum impulse of 2.
        hingeConstraint.enableAngularMotor(true, torque, Math.abs(torque) * 0.5f);
    }

    @Override
    public float getAngle() {
        return hingeConstraint.getHingeAngle();
    }
}
