/*
 * Builds JBullet shapes, rigid bodies and hinge constraints, multiplying lengths by
 * BulletPhysicsConstants.SCALE before they reach Bullet. The geometry factories wrap a
 * CollisionShape in a BulletPhysicsGeometry. The object factories cast back to that class, so a
 * geometry from another backend throws ClassCastException. They then build a RigidBody whose user
 * pointer is the WorldObject and wrap it again. A mesh becomes either a convex hull of its
 * distinct vertex positions or an indexed triangle mesh held in direct buffers. Mass zero gives
 * static or kinematic bodies; dynamic bodies need a nonzero mass.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.ConvexHullShape;
import com.bulletphysics.collision.shapes.CylinderShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.collision.shapes.StridingMeshInterface;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.HingeConstraint;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;
import com.bulletphysics.util.ObjectArrayList;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Triangle;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.physics.Constraint;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsGeometry;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.util.Plane;
import dorlerel.pinball.world.WorldObject;

import org.lwjgl.BufferUtils;

public class BulletPhysicsEngine implements PhysicsEngine {
    @Override
    public BulletPhysicsWorld createWorld() {
        return new BulletPhysicsWorld();
    }

    @Override
    public BulletPhysicsGeometry createSphereGeometry(float radius) {
        // Radius 0.5 becomes a Bullet sphere of radius 10.
        SphereShape sphereShape = new SphereShape(radius * BulletPhysicsConstants.SCALE);
        return new BulletPhysicsGeometry(sphereShape);
    }

    @Override
    public BulletPhysicsGeometry createPlaneGeometry(Plane plane) {
        // The normal is a direction and is passed unscaled; only the distance is scaled, and its
        // sign is flipped. Distance 2 gives a plane constant of -40.
        StaticPlaneShape staticPlaneShape = new StaticPlaneShape(
                new Vector3f(plane.normal.x, plane.normal.y, plane.normal.z),
                -plane.distance * BulletPhysicsConstants.SCALE);
        return new BulletPhysicsGeometry(staticPlaneShape);
    }

    @Override
    public BulletPhysicsGeometry createCylinderGeometry(float radius, float height) {
        // CylinderShape takes half extents and uses Y as its axis, so the radius fills X and Z and
        // the height fills Y. Radius 1 and height 2 give (20, 40, 20), so the height argument acts
        // as half the cylinder's length.
        Vector3f size = new Vector3f(radius * BulletPhysicsConstants.SCALE,
                                     height * BulletPhysicsConstants.SCALE,
                                     radius * BulletPhysicsConstants.SCALE);
        CylinderShape cylinderShape = new CylinderShape(size);
        return new BulletPhysicsGeometry(cylinderShape);
    }

    @Override
    public BulletPhysicsGeometry createConcaveGeometry(Mesh mesh) {
        // The false argument builds the BVH without quantized AABB compression.
        BvhTriangleMeshShape triangleMeshShape = new BvhTriangleMeshShape(createStridingMesh(mesh), false);
        return new BulletPhysicsGeometry(triangleMeshShape);
    }

    @Override
    public BulletPhysicsGeometry createConvexGeometry(Mesh mesh) {
        // The set merges positions shared between triangles, because javax.vecmath vectors compare
        // by value; scaling happens before insertion, so points that are equal after scaling
        // merge.
        Set<Vector3f> vertices = new HashSet<Vector3f>();
        for (Triangle triangle : mesh.getTriangles())
            for (Vertex vertex : triangle.getVertices())
                vertices.add(scale(vertex.getPosition()));

        // The hull starts empty and gains points one by one, so a mesh with no triangles yields a
        // hull with no points.
        ConvexHullShape convexHullShape = new ConvexHullShape(new ObjectArrayList<Vector3f>());
        for (Vector3f vertex : vertices)
            convexHullShape.addPoint(vertex);

        return new BulletPhysicsGeometry(convexHullShape);
    }

    private RigidBody createDynamicRigidBody(float mass, CollisionShape collisionShape, WorldObject worldObject) {
        // Mass zero would make Bullet treat the body as static; this check runs only when
        // assertions are enabled.
        assert mass != 0;

        DefaultMotionState motionState = new DefaultMotionState();
        Vector3f localInertia = new Vector3f(0, 0, 0);
        // Inertia is derived from the shape and the mass and written into localInertia in place.
        collisionShape.calculateLocalInertia(mass, localInertia);
        RigidBody rigidBody = new RigidBody(mass, motionState, collisionShape, localInertia);
        // The WorldObject rides on the body so that Bullet contacts can be mapped back to game
        // objects.
        rigidBody.setUserPointer(worldObject);
        // Keeps the body simulated when it comes to rest, so it never goes to sleep and needs no
        // waking later.
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);

        return rigidBody;
    }

    @Override
    public PhysicsObject createBall(float mass, float radius, WorldObject worldObject, float restitution) {
        SphereShape sphereShape = new SphereShape(radius * BulletPhysicsConstants.SCALE);
        RigidBody rigidBody = createDynamicRigidBody(mass, sphereShape, worldObject);
        rigidBody.setRestitution(restitution);
        // Continuous collision detection applies once the ball moves more than 0.001 Bullet units
        // in a step, sweeping a sphere of radius 0.5 / 20 = 0.025.
        rigidBody.setCcdMotionThreshold(0.001f);
        rigidBody.setCcdSweptSphereRadius(0.5f / BulletPhysicsConstants.SCALE);
        return new BulletPhysicsObject(new BulletPhysicsGeometry(sphereShape), rigidBody, true, true);
    }

    @Override
    public BulletPhysicsFlipperObject createFlipperObject(Mesh mesh, WorldObject worldObject,
                                            float x, float y, float z,
                                            float minAngle, float maxAngle, boolean reversed) {
        // A nonzero mass makes the body dynamic, so the hinge motor that
        // BulletPhysicsFlipperObject enables can rotate it.
        float mass = 10;
        // The convex hull of the mesh serves both as the collision shape and for the inertia
        // calculation.
        BulletPhysicsGeometry flipperGeometry = createConvexGeometry(mesh);
        CollisionShape flipperCollisionShape = flipperGeometry.getCollisionShape();
        KinematicMotionState motionState = new KinematicMotionState();
        Vector3f localInertia = new Vector3f(0, 0, 0);
        flipperCollisionShape.calculateLocalInertia(mass, localInertia);
        RigidBody rigidBody = new RigidBody(mass, motionState, flipperCollisionShape, localInertia);
        rigidBody.setUserPointer(worldObject);
        rigidBody.setRestitution(0.2f);
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        return new BulletPhysicsFlipperObject(flipperGeometry, rigidBody, x, y, z, minAngle, maxAngle, reversed);
    }

    @Override
    public BulletPhysicsRotatingRailObject createRotatingRailObject(Mesh mesh, WorldObject worldObject,
                                                                    float x, float y, float z, float minAngle,
                                                                    float maxAngle) {
        float mass = 1000;
        // Collision uses the exact triangle mesh, while inertia comes from a separate convex hull
        // of the same mesh that is built only for that calculation.
        BulletPhysicsGeometry railGeometry = createConcaveGeometry(mesh);
        CollisionShape railCollisionShape = railGeometry.getCollisionShape();
        KinematicMotionState motionState = new KinematicMotionState();
        Vector3f localInertia = new Vector3f(0, 0, 0);
        createConvexGeometry(mesh).getCollisionShape().calculateLocalInertia(mass, localInertia);
        RigidBody rigidBody = new RigidBody(mass, motionState, railCollisionShape, localInertia);
        rigidBody.setUserPointer(worldObject);
        rigidBody.setRestitution(0.2f);
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        return new BulletPhysicsRotatingRailObject(railGeometry, rigidBody, x, y, z, minAngle, maxAngle);
    }

    @Override
    public BulletPhysicsObject createConstrainedObstacle(float mass, PhysicsGeometry geometry,
                                                       WorldObject worldObject, boolean collisionResponse) {
        // The body's mass and collisionResponse come from the caller; only the shape is unwrapped
        // from the geometry.
        RigidBody rigidBody = createDynamicRigidBody(mass,
                ((BulletPhysicsGeometry) geometry).getCollisionShape(), worldObject);
        return new BulletPhysicsObject(geometry, rigidBody, false, collisionResponse);
    }

    @Override
    public BulletPhysicsObject createStaticObject(PhysicsGeometry geometry, WorldObject worldObject) {
        DefaultMotionState motionState = new DefaultMotionState();
        CollisionShape collisionShape = ((BulletPhysicsGeometry) geometry).getCollisionShape();
        // Mass zero makes a static body, so no inertia is computed, and its activation state stays
        // at Bullet's default.
        RigidBody rigidBody = new RigidBody(0, motionState, collisionShape);
        rigidBody.setUserPointer(worldObject);
        rigidBody.setRestitution(0.2f);
        return new BulletPhysicsObject(geometry, rigidBody, false, false);
    }

    @Override
    public BulletPhysicsObject createKinematicObject(PhysicsGeometry geometry, WorldObject worldObject) {
        KinematicMotionState motionState = new KinematicMotionState();
        CollisionShape collisionShape = ((BulletPhysicsGeometry) geometry).getCollisionShape();
        RigidBody rigidBody = new RigidBody(0, motionState, collisionShape);
        rigidBody.setUserPointer(worldObject);
        // The KINEMATIC_OBJECT flag means the body is moved by setting its transform rather than
        // by forces, while other bodies still collide with it.
        rigidBody.setCollisionFlags(rigidBody.getCollisionFlags() | CollisionFlags.KINEMATIC_OBJECT);
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        return new BulletPhysicsObject(geometry, rigidBody, false, false);
    }

    @Override
    public PhysicsObject createHitTestObject(PhysicsGeometry geometry, WorldObject worldObject) {
        KinematicMotionState motionState = new KinematicMotionState();
        CollisionShape collisionShape = ((BulletPhysicsGeometry) geometry).getCollisionShape();
        RigidBody rigidBody = new RigidBody(0, motionState, collisionShape);
        rigidBody.setUserPointer(worldObject);
        // NO_CONTACT_RESPONSE makes Bullet detect overlaps without pushing other bodies apart, so
        // the object behaves as a trigger.
        rigidBody.setCollisionFlags(rigidBody.getCollisionFlags() |
                CollisionFlags.KINEMATIC_OBJECT |
                CollisionFlags.NO_CONTACT_RESPONSE);
        rigidBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        return new BulletPhysicsObject(geometry, rigidBody, false, false);
    }

    @Override
    public Constraint createHingeConstraint(PhysicsObject object, Vector3f pivot, Vector3f axis) {
        BulletPhysicsObject bulletPhysicsObject = (BulletPhysicsObject) object;
        // The pivot lies in the body's local frame and is scaled; the axis is a direction and is
        // passed as given. A hinge on a single body anchors it to a fixed point in space.
        HingeConstraint hingeConstraint = new HingeConstraint(bulletPhysicsObject.getRigidBody(), scale(pivot), axis);
        return new BulletConstraint(hingeConstraint);
    }

    @Override
    public Constraint createHingeConstraint(PhysicsObject object, Vector3f pivot, Quat4f rotation,
                                            float minAngle, float maxAngle, float motorSpeed, float maxImpulse) {
        BulletPhysicsObject bulletPhysicsObject = (BulletPhysicsObject) object;
        Transform rbA = new Transform();
        // The hinge frame is the identity transform turned by rotation, and Bullet hinges turn
        // about the Z axis of that frame.
        rbA.setIdentity();
        rbA.setRotation(rotation);

        HingeConstraint hingeConstraint = new HingeConstraint(bulletPhysicsObject.getRigidBody(), rbA);
        // The extra arguments are softness 1, bias factor 10 and relaxation factor 1.
        hingeConstraint.setLimit(minAngle, maxAngle, 1, 10, 1);
        // The motor drives toward motorSpeed, and each step's push is capped by maxImpulse.
        hingeConstraint.enableAngularMotor(true, motorSpeed, maxImpulse);
        return new BulletConstraint(hingeConstraint);
    }

    private static StridingMeshInterface createStridingMesh(Mesh mesh) {
        // Vertices that Vertex.equals treats as the same collapse into one entry and later share
        // one index.
        Set<Vertex> uniqueVertices = new HashSet<Vertex>();
        for (Triangle triangle : mesh.getTriangles())
            Collections.addAll(uniqueVertices, triangle.getVertices());

        // Each triangle needs three 4-byte int indices and each unique vertex three 4-byte floats.
        // For example, 2 triangles over 4 vertices need 24 index bytes and 48 vertex bytes.
        // BufferUtils returns direct buffers in native byte order.
        ByteBuffer indices = BufferUtils.createByteBuffer(mesh.getTriangles().length * 3 * 4);
        ByteBuffer vertices = BufferUtils.createByteBuffer(uniqueVertices.size() * 3 * 4);

        int vid = 0;
        Map<Vertex, Integer> remap = new HashMap<Vertex, Integer>();
        // Indices follow the set's iteration order, and remap records each vertex's slot, which
        // matches its position in the vertex buffer.
        for (Vertex vertex : uniqueVertices) {
            remap.put(vertex, vid++);
            vertices.putFloat(vertex.getPosition().getX() * BulletPhysicsConstants.SCALE);
            vertices.putFloat(vertex.getPosition().getY() * BulletPhysicsConstants.SCALE);
            vertices.putFloat(vertex.getPosition().getZ() * BulletPhysicsConstants.SCALE);
        }

        // Every triangle vertex is in remap, because the set was filled from these same triangles;
        // only the first three vertices of each triangle are written.
        for (Triangle triangle : mesh.getTriangles()) {
            Vertex[] vertex = triangle.getVertices();
            Vertex v0 = vertex[0];
            Vertex v1 = vertex[1];
            Vertex v2 = vertex[2];

            indices.putInt(remap.get(v0));
            indices.putInt(remap.get(v1));
            indices.putInt(remap.get(v2));
        }

        // Both strides are 12 bytes: three ints per triangle and three floats per vertex.
        return new TriangleIndexVertexArray(mesh.getTriangles().length, indices, 3 * 4,
                                            uniqueVertices.size(), vertices, 3 * 4);
    }

    /**
     * Mesh positions are LWJGL vectors, and this overload turns them into new javax.vecmath
     * vectors multiplied by SCALE.
     */
    private static Vector3f scale(org.lwjgl.util.vector.Vector3f sourceVector) {
        return new Vector3f(sourceVector.x * BulletPhysicsConstants.SCALE,
                sourceVector.y * BulletPhysicsConstants.SCALE,
                sourceVector.z * BulletPhysicsConstants.SCALE);
    }

    /**
     * Same scaling for javax.vecmath input; a new vector is returned and the argument is left
     * unchanged.
     */
    private static Vector3f scale(Vector3f sourceVector) {
        return new Vector3f(sourceVector.x * BulletPhysicsConstants.SCALE,
                sourceVector.y * BulletPhysicsConstants.SCALE,
                sourceVector.z * BulletPhysicsConstants.SCALE);
    }
}
