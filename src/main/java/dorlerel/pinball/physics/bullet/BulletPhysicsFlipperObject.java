/*
 * Flipper body held by a hinge whose motor setPressed drives in one direction or the other. The
 * constructor places the body, builds a hinge whose frame is the identity rotated by a fixed
 * quaternion, and limits the swing, mirroring the limits when the flipper is reversed.
 * getConstraint exposes the hinge so it can be added to a world.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.HingeConstraint;
import com.bulletphysics.linearmath.Transform;

import javax.vecmath.Quat4f;

import dorlerel.pinball.physics.PhysicsFlipperObject;
import dorlerel.pinball.physics.PhysicsGeometry;

public class BulletPhysicsFlipperObject extends BulletPhysicsObject implements PhysicsFlipperObject {
    private final BulletConstraint constraint;
    private final HingeConstraint hingeConstraint;
    private final boolean reversed;

    public BulletPhysicsFlipperObject(PhysicsGeometry geometry, RigidBody rigidBody,
                                      float x, float y, float z, float minAngle, float maxAngle, boolean reversed) {
        super(geometry, rigidBody, false, false);
        this.reversed = reversed;

        // The body is positioned before the hinge is built, since the hinge frame is relative to
        // the body.
        setPosition(x, y, z);

        Transform rbA = new Transform();
        rbA.setIdentity();
        rbA.setRotation(new Quat4f(1, 0, 0, 1));
        hingeConstraint = new HingeConstraint(rigidBody, rbA);
        // A reversed flipper mirrors its range: min 0 and max 45 become -45 to 0.
        if (reversed)
            hingeConstraint.setLimit(-maxAngle, -minAngle);
        else
            hingeConstraint.setLimit(minAngle, maxAngle);
        constraint = new BulletConstraint(hingeConstraint);
    }

    @Override
    public BulletConstraint getConstraint() {
        return constraint;
    }

    @Override
    public void setPressed(boolean pressed) {
        float speed = 180;
        // The speed is negated when pressed equals reversed, so a normal flipper drives at +180
        // when pressed and -180 when released, and a reversed one does the opposite. The motor
        // impulse is capped at 3.
        if (pressed == reversed)
            speed = -speed;
        hingeConstraint.enableAngularMotor(true, speed, 3);
    }
}
