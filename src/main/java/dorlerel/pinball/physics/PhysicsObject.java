/*
 * Backend-neutral handle on one simulated body that lets game code place it, tune its material,
 * push it and save or restore its state.
 */
package dorlerel.pinball.physics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.lwjgl.util.vector.ReadableVector3f;

public interface PhysicsObject {
    /**
     * Position comes back as an LWJGL vector, while velocity, impulse and orientation use
     * javax.vecmath types, so callers convert between the two libraries.
     */
    ReadableVector3f getPosition();
    void getTransformation(float[] matrix);

    void setPosition(float x, float y, float z);
    void setOrientation(float[] matrix);
    void setScale(float scaleX, float scaleY, float scaleZ);

    void setRestitution(float restitution);
    void setDamping(float linearDamping, float angularDamping);
    void setFriction(float friction);
    Quat4f getOrientation();

    Vector3f getVelocity();
    void setVelocity(Vector3f velocity);
    void stop();
    void applyImpulse(Vector3f impulse);

    void setCollisionResponse(boolean collisionResponse);

    /**
     * serialize and deserialize form a pair: a stream written by one is read back by the other in
     * the same field order.
     */
    void serialize(DataOutput output) throws IOException;
    void deserialize(DataInput input) throws IOException;

    String dump();
}
