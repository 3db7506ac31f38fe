/*
 * Wraps a JBullet TypedConstraint behind the neutral Constraint type; Bullet code reaches the
 * wrapped joint through getConstraint.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;

import dorlerel.pinball.physics.Constraint;

public class BulletConstraint implements Constraint {
    private final TypedConstraint constraint;

    public BulletConstraint(TypedConstraint constraint) {
        this.constraint = constraint;
    }

    public TypedConstraint getConstraint() {
        return constraint;
    }
}
