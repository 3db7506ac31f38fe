/*
 * Factory that a physics backend implements to build a world, collision geometries, bodies of
 * several kinds and hinge constraints. Geometries from the create*Geometry methods feed the object
 * factories that take one. The resulting objects and constraints are then handed to a PhysicsWorld
 * through addObject and addConstraint. Sizes are given in game units; the Bullet implementation
 * scales them itself.
 */
package dorlerel.pinball.physics;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.util.Plane;
import dorlerel.pinball.world.WorldObject;

public interface PhysicsEngine {
    PhysicsWorld createWorld();

    PhysicsGeometry createSphereGeometry(float radius);
    PhysicsGeometry createPlaneGeometry(Plane plane);
    PhysicsGeometry createCylinderGeometry(float radius, float height);
    PhysicsGeometry createConvexGeometry(Mesh mesh);
    PhysicsGeometry createConcaveGeometry(Mesh mesh);

    PhysicsObject createBall(float mass, float radius, WorldObject worldObject, float restitution);
    PhysicsFlipperObject createFlipperObject(Mesh mesh, WorldObject worldObject,
                                             float x, float y, float z, float minAngle, float maxAngle, boolean reversed);
    PhysicsRotatingRailObject createRotatingRailObject(Mesh mesh, WorldObject worldObject,
                                                       float x, float y, float z, float minAngle, float maxAngle);
    PhysicsObject createConstrainedObstacle(float mass, PhysicsGeometry geometry,
                                            WorldObject worldObject, boolean collisionResponse);
    PhysicsObject createStaticObject(PhysicsGeometry geometry, WorldObject worldObject);
    PhysicsObject createKinematicObject(PhysicsGeometry geometry, WorldObject worldObject);
    PhysicsObject createHitTestObject(PhysicsGeometry geometry, WorldObject worldObject);

    /**
     * The two overloads differ: the first places the hinge by a pivot and an axis, and the second
     * by a rotation, with angle limits and a motor.
     */
    Constraint createHingeConstraint(PhysicsObject object, Vector3f pivot, Vector3f axis);
    Constraint createHingeConstraint(PhysicsObject object, Vector3f pivot, Quat4f rotation,
                                     float minAngle, float maxAngle, float motorSpeed, float maxImpulse);
}
