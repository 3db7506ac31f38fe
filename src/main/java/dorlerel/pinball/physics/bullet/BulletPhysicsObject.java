/*
 * Wraps a JBullet RigidBody behind the game's PhysicsObject interface and converts positions
 * between game units and physics units: values are multiplied by BulletPhysicsConstants.SCALE on
 * the way in and divided by it on the way out. Reads go through the body's motion state into one
 * shared scratch Transform, and writes go from that same Transform, so each getter and setter
 * changes state that the next call sees. Two static reflection helpers write and read an object's
 * primitive and vecmath fields. These objects use them for their bodies, and BulletPhysicsWorld
 * uses them for its world and constraints. The two flags are only stored here; the world reads
 * them when it adds bodies.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Quat4f;

import dorlerel.engine3d.util.MatrixUtil;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.physics.PhysicsGeometry;
import dorlerel.pinball.physics.PhysicsObject;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

public class BulletPhysicsObject implements PhysicsObject {
    private final PhysicsGeometry physicsGeometry;

    protected final RigidBody rigidBody;

    /**
     * A scratch transform shared by reads and writes. setPosition overwrites only its origin and
     * setOrientation only its basis, so each setter carries over the other part from whatever last
     * filled it: a getter call or the other setter.
     */
    private final Transform transform;

    /**
     * Read by BulletPhysicsWorld.reset to choose the body's collision group and mask;
     * affectedByGravity decides whether the world gravity is cleared on the body.
     */
    private final boolean collideWithStatic;
    private final boolean affectedByGravity;

    public BulletPhysicsObject(PhysicsGeometry physicsGeometry, RigidBody rigidBody, boolean collideWithStatic, boolean affectedByGravity) {
        this.physicsGeometry = physicsGeometry;
        this.rigidBody = rigidBody;
        this.collideWithStatic = collideWithStatic;
        this.affectedByGravity = affectedByGravity;

        transform = new Transform();
        transform.setIdentity();
    }

    @Override
    public ReadableVector3f getPosition() {
        rigidBody.getMotionState().getWorldTransform(transform);

        // The origin is stored in physics units, so each component is divided back to game units.
        // For example, with a scale of 2, a physics origin of (4, 0, 2) reads as (2, 0, 1).
        return new Vector3f(transform.origin.x / BulletPhysicsConstants.SCALE, transform.origin.y / BulletPhysicsConstants.SCALE, transform.origin.z / BulletPhysicsConstants.SCALE);
    }

    @Override
    public void getTransformation(float[] transformation) {
        rigidBody.getMotionState().getWorldTransform(transform);

        // getOpenGLMatrix fills a column-major 4x4 matrix, so the array needs at least 16
        // elements. Indices 12 to 14 hold the translation, and only those are rescaled; the
        // rotation part is unitless.
        transform.getOpenGLMatrix(transformation);

        transformation[12] = transformation[12] / BulletPhysicsConstants.SCALE;
        transformation[13] = transformation[13] / BulletPhysicsConstants.SCALE;
        transformation[14] = transformation[14] / BulletPhysicsConstants.SCALE;
    }

    @Override
    public void setPosition(float x, float y, float z) {
        transform.origin.set(x * BulletPhysicsConstants.SCALE, y * BulletPhysicsConstants.SCALE, z * BulletPhysicsConstants.SCALE);

        // Both the body and its motion state are set. getPosition and getTransformation read the
        // motion state, so without the second call they would keep returning the old position
        // until the world writes it back.
        rigidBody.setWorldTransform(transform);
        rigidBody.getMotionState().setWorldTransform(transform);
    }

    @Override
    public void setOrientation(float[] rotationMatrix) {
        transform.basis.set(rotationMatrix);
        MotionState motionState = rigidBody.getMotionState();

        // For kinematic bodies Bullet takes the transform from the motion state when the world
        // steps, so only that state is updated. Other bodies get the transform directly, and their
        // motion state is left as is in this branch.
        if (motionState instanceof KinematicMotionState) {
            motionState.setWorldTransform(transform);
        } else {
            rigidBody.setWorldTransform(transform);
        }
    }

    @Override
    public Quat4f getOrientation() {
        // Read from the body itself rather than from the motion state, unlike getPosition.
        return rigidBody.getOrientation(new Quat4f());
    }

    @Override
    public javax.vecmath.Vector3f getVelocity() {
        return rigidBody.getLinearVelocity(new javax.vecmath.Vector3f());
    }

    @Override
    public void setVelocity(javax.vecmath.Vector3f velocity) {
        // The velocity is passed through in physics units with no SCALE conversion, unlike
        // positions; getVelocity, stop and applyImpulse do the same.
        rigidBody.setLinearVelocity(velocity);
    }

    @Override
    public void stop() {
        rigidBody.setLinearVelocity(new javax.vecmath.Vector3f());
        rigidBody.setAngularVelocity(new javax.vecmath.Vector3f());
    }

    @Override
    public void setScale(float x, float y, float z) {
        // The factors are ratios, so they are not multiplied by SCALE. They are applied to the
        // collision shape that the body holds.
        rigidBody.getCollisionShape().setLocalScaling(new javax.vecmath.Vector3f(x, y, z));
    }

    @Override
    public void setRestitution(float restitution) {
        rigidBody.setRestitution(restitution);
    }

    @Override
    public void setDamping(float linear, float angular) {
        rigidBody.setDamping(linear, angular);
    }

    @Override
    public void applyImpulse(javax.vecmath.Vector3f impulse) {
        rigidBody.applyCentralImpulse(impulse);
    }

    @Override
    public void setCollisionResponse(boolean enabled) {
        int collisionFlags = rigidBody.getCollisionFlags();

        if (enabled) {
            // Clearing NO_CONTACT_RESPONSE makes the body collide physically again. While it is
            // set, Bullet still builds contact manifolds for the body, so getContacts can report
            // it, but the body is not pushed apart from others.
            collisionFlags &= ~CollisionFlags.NO_CONTACT_RESPONSE;
        } else {
            collisionFlags |= CollisionFlags.NO_CONTACT_RESPONSE;
        }

        rigidBody.setCollisionFlags(collisionFlags);
    }

    @Override
    public void serialize(DataOutput out) throws IOException {
        BulletPhysicsObject.serializeObject(out, rigidBody);
    }

    @Override
    public void deserialize(DataInput in) throws IOException {
        BulletPhysicsObject.deserializeObject(in, rigidBody);
    }

    @Override
    public String dump() {
        javax.vecmath.Vector3f velocity = new javax.vecmath.Vector3f();
        rigidBody.getLinearVelocity(velocity);

        // Uses the basis and origin last left in the scratch transform, which may be older than
        // the body's current state; the velocity is read fresh.
        return transform.basis + " - " + transform.origin + " - " + velocity;
    }

    /**
     * Writes each non-static field in the order getFields returns, starting with the runtime class
     * and then its superclasses. float, int and boolean fields are written directly, and Vector3f,
     * Matrix3f and Transform fields go through the util serializers. Fields of any other type are
     * skipped, so object references and other primitives are not saved. deserializeObject must run
     * on an object of the same class to read the stream back in step. On IllegalAccessException
     * the trace is printed and the output stops part-way.
     */
    public static void serializeObject(DataOutput out, Object object) throws IOException {
        try {
            for (Field field : getFields(object)) {
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }

                // Needed to reach private fields of library classes such as RigidBody.
                field.setAccessible(true);
                Class type = field.getType();

                if (type == float.class) {
                    out.writeFloat(field.getFloat(object));
                } else if (type == int.class) {
                    out.writeInt(field.getInt(object));
                } else if (type == boolean.class) {
                    out.writeBoolean(field.getBoolean(object));
                } else if (type == javax.vecmath.Vector3f.class) {
                    VectorUtil.serialize(out, ((javax.vecmath.Vector3f) field.get(object)));
                } else if (type == Matrix3f.class) {
                    MatrixUtil.serialize(out, ((Matrix3f) field.get(object)));
                } else if (type == Transform.class) {
                    MatrixUtil.serialize(out, ((Transform) field.get(object)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors serializeObject field by field. Primitives are set from the stream, and vecmath
     * fields are filled in place in the instance the field already holds, so they must be
     * non-null.
     */
    public static void deserializeObject(DataInput in, Object object) throws IOException {
        try {
            for (Field field : getFields(object)) {
                if ((field.getModifiers() & Modifier.STATIC) != 0) {
                    continue;
                }

                field.setAccessible(true);
                Class type = field.getType();

                if (type == float.class) {
                    field.setFloat(object, in.readFloat());
                } else if (type == int.class) {
                    field.setInt(object, in.readInt());
                } else if (type == boolean.class) {
                    field.setBoolean(object, in.readBoolean());
                } else if (type == javax.vecmath.Vector3f.class) {
                    VectorUtil.deserialize(in, ((javax.vecmath.Vector3f) field.get(object)));
                } else if (type == Matrix3f.class) {
                    MatrixUtil.deserialize(in, ((Matrix3f) field.get(object)));
                } else if (type == Transform.class) {
                    MatrixUtil.deserialize(in, ((Transform) field.get(object)));
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects fields from the runtime class up to, but not including, Object.
     * Class.getDeclaredFields does not promise any order, so a matching read depends on the same
     * runtime returning the same order at both ends.
     */
    private static Field[] getFields(Object object) {
        List<Field> fields = new ArrayList<>();

        for (Class c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }

        return fields.toArray(new Field[fields.size()]);
    }

    @Override
    public void setFriction(float friction) {
        rigidBody.setFriction(friction);
    }

    public PhysicsGeometry getPhysicsGeometry() {
        return physicsGeometry;
    }

    public RigidBody getRigidBody() {
        return rigidBody;
    }

    public boolean isCollideWithStatic() {
        return collideWithStatic;
    }

    public boolean isAffectedByGravity() {
        return affectedByGravity;
    }
}
