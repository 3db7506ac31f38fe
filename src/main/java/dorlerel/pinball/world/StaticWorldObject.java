/*
 * Positions a world object at its own offset and lets it carry an optional physics body.
 * calculateWorldTransform translates the incoming matrix by getPosition before the base class
 * stores it and passes it to the children. addToPhysicsWorld registers the body ahead of the
 * children and constraints, and the body's state is written and read after the children's.
 */
package dorlerel.pinball.world;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.physics.PhysicsWorld;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

public class StaticWorldObject extends PositionedWorldObject {

	private final ReadableVector3f position;
	private PhysicsObject physicsObject;

	{
		position = new Vector3f();
	}

	@Override
	public ReadableVector3f getPosition() {
		return position;
	}

	public void setPhysicsObject(PhysicsObject physicsObject) {
		this.physicsObject = physicsObject;
	}

	@Override
	public void calculateWorldTransform(Matrix4f modelToWorld) {
		worldMatrix.load(modelToWorld);
		// Goes through getPosition, so a subclass that overrides it moves this object and every
		// child under it. The copy is needed because translate takes a Vector3f, not the read-only
		// vector.
		worldMatrix.translate(new Vector3f(getPosition()));
		super.calculateWorldTransform(worldMatrix);
	}

	@Override
	public void addToPhysicsWorld(PhysicsWorld physicsWorld) {
		if (physicsObject != null) {
			physicsWorld.addObject(physicsObject);
		}
		super.addToPhysicsWorld(physicsWorld);
	}

	public PhysicsObject getPhysicsObject() {
		return physicsObject;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		// Requires a physics object to have been set; addToPhysicsWorld allows it to be null, but
		// this call does not.
		physicsObject.serialize(out);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);
		physicsObject.deserialize(in);
	}

}
