/*
 * A motion state that only holds a transform. setWorldTransform copies the given transform in, and
 * getWorldTransform copies it into the caller's object and returns that object.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

public class KinematicMotionState extends MotionState {
    private Transform worldTransform;

    public KinematicMotionState() {
        worldTransform = new Transform();
        worldTransform.setIdentity();
    }

    @Override
    public Transform getWorldTransform(Transform out) {
        out.set(worldTransform);
        return out;
    }

    @Override
    public void setWorldTransform(Transform in) {
        worldTransform.set(in);
    }
}
