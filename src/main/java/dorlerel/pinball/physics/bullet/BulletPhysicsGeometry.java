/*
 * Holds a JBullet collision shape behind the neutral PhysicsGeometry type; the Bullet object
 * factories cast back to this class to reach the shape.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.collision.shapes.CollisionShape;

import dorlerel.pinball.physics.PhysicsGeometry;

public class BulletPhysicsGeometry implements PhysicsGeometry {
    private final CollisionShape collisionShape;

    public BulletPhysicsGeometry(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
    }

    public CollisionShape getCollisionShape() {
        return collisionShape;
    }
}
