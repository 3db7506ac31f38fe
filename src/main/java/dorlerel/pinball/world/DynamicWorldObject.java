/*
 * A positioned world object whose position and transform come from a physics object, which must be
 * set before positions, transforms, physics registration or serialization are used; it saves that
 * object's state after the inherited data.
 */
package dorlerel.pinball.world;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.util.MatrixUtil;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.physics.PhysicsWorld;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;

public class DynamicWorldObject extends PositionedWorldObject {
    private PhysicsObject physicsObject;

    public PhysicsObject getPhysicsObject() {
        return physicsObject;
    }

    public void setPhysicsObject(PhysicsObject physicsObject) {
        this.physicsObject = physicsObject;
    }
    
    public ReadableVector3f getPosition() {
        return physicsObject.getPosition();
    }
    
    public void setPosition(float x, float y, float z) {
        physicsObject.setPosition(x, y, z);
    }

    public void calculateWorldTransform(Matrix4f parentWorldMatrix) {
        float[] ma = new float[16];
        physicsObject.getTransformation(ma);
        // Parent times the physics transform gives this object's world matrix, which is then
        // passed on as the parent matrix for the inherited step.
        Matrix4f.mul(parentWorldMatrix, MatrixUtil.fromFloatArray(ma),
                     worldMatrix);
        super.calculateWorldTransform(worldMatrix);
    }
    
    public void addToPhysicsWorld(PhysicsWorld world) {
        world.addObject(physicsObject);
        super.addToPhysicsWorld(world);
    }

    public void serialize(DataOutput dataOutput) throws IOException {
        super.serialize(dataOutput);
        physicsObject.serialize(dataOutput);
    }
    
    /**
     * Reads in the same order serialize writes: inherited data first, then the physics state.
     */
    public void deserialize(DataInput dataInput) throws IOException {
        super.deserialize(dataInput);
        physicsObject.deserialize(dataInput);
    }
}
