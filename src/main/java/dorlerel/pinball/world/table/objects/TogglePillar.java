package dorlerel.pinball.world.table.objects;

import java.awt.geom.Ellipse2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A pillar that can be raised or lowered and which has collision detection only while raised.
 */
public class TogglePillar extends StaticWorldObject implements Togglable {

	/** The height of the pillar (in world coordinates). */
	private static final float HEIGHT = 0.04f;

	/** The animation time from fully raised to lowered (or vice versa). */
	private static final float ANIMATION_TIME = 0.025f;

	/** The physics object used by the pillar. */
	private final PhysicsObject physicsObject;

	/** Signals whether the pillar should be up or down (at the end of the current animation). */
	private boolean enabled;

	/** Keeps track of the pillar animation state. */
	private float timer;

	/** Signals whether the pillar is enabled for ball collisions. */
	private boolean pillarEnabled;

	/**
	 * Constructs a new toggle pillar with the specified PhysicsEngine, ResourceManager, origin and
	 * cylinder radius. The circular shape of the cylinder is given by a circle of the
	 * desired radius, with its center at the specified coordinates.
	 */
	public TogglePillar(PhysicsEngine physicsEngine, ResourceManager resourceManager, float x, float y, float radius) {
		
		Ellipse2D.Float shape = new Ellipse2D.Float(x - radius, y - radius, 2 * radius, 2 * radius);

		GlossyReflectiveMaterial material = new GlossyReflectiveMaterial(
			new Vector3f(x, HEIGHT, y), resourceManager);

		LOD<Mesh>  meshes = ShapeMesh.createSimpleShapeMesh(
			0, HEIGHT, shape, new LODS<Float>(0.0002f).low(0.01f).physics(0.005f), true, null);

		setAppearance(new MeshAppearance(material, meshes.get(DetailLevel.NORMAL), "Pillar", resourceManager) {

			@Override
			public void render(RenderContext context) {
				// A timer of 0 means fully raised and ANIMATION_TIME means lowered. The offset
				// runs from 0 to -0.98 * HEIGHT (-0.0392), so 2% stays above the floor, and half
				// the timer gives -0.0196.
				float offset = -(timer / ANIMATION_TIME) * HEIGHT * 0.98f;

				Matrix4f modelToWorld = context.getModelToWorldMatrix();
				// The copy is translated so the saved matrix stays unchanged for the restore
				// below.
				Matrix4f matrix = new Matrix4f(modelToWorld);
				matrix.translate(new Vector3f(0, offset, 0));

				context.setModelToWorldMatrix(matrix);
				
				super.render(context);
				
				// Restoring the matrix keeps the offset from leaking into later renders.
				context.setModelToWorldMatrix(modelToWorld);
			}

		});
		setAppearance(DetailLevel.TOPVIEW, null);
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(meshes.get(DetailLevel.PHYSICS), "Pillar (physics)", resourceManager) {

			@Override
			public void render(RenderContext context) {
				// The physics view shows the pillar only while collisions are on.
				if (pillarEnabled) {
					super.render(context);
				}
			}

		});
		
		// The collision cylinder always has full height and never moves. Only its collision
		// response follows the animation.
		physicsObject = physicsEngine.createStaticObject(
			physicsEngine.createCylinderGeometry(radius, HEIGHT), this);
		physicsObject.setRestitution(0);
		physicsObject.setPosition(x, 0, y);
		setPhysicsObject(physicsObject);

		// The pillar starts fully lowered, so the first update leaves collisions off.
		timer = ANIMATION_TIME;
		enabled = false;
	}

	/** @see WorldObject#update(float) */
	@Override
	public void update(float frameTime) {
		super.update(frameTime);
		
		// The timer moves toward 0 while enabled and toward ANIMATION_TIME otherwise, and it is
		// clamped at both ends.
		if (enabled && (timer > 0f)) {
			timer = Math.max(0f, timer - frameTime);
		} else if (!enabled && (timer < ANIMATION_TIME)) {
			timer = Math.min(ANIMATION_TIME, timer + frameTime);
		}

		// Collisions turn on as soon as the pillar starts rising and stay on until it is fully
		// lowered.
		pillarEnabled = (timer < ANIMATION_TIME);
		physicsObject.setCollisionResponse(pillarEnabled);
	}

	/** Sets whether the pillar should be raised. */
	public void setEnabled(boolean s) {
		// This sets only the target state. The movement happens in update.
		this.enabled = s;
	}

	/** @see Togglable#set(boolean) */
	public void set(boolean s) {
		setEnabled(s);
	}

	/** @see WorldObject#serialize(DataOutput) */
	@Override
	public void serialize(DataOutput output) throws IOException {
		super.serialize(output);

		// The write order must match deserialize.
		output.writeBoolean(enabled);
		output.writeFloat(timer);
		output.writeBoolean(pillarEnabled);
	}

	/** @see WorldObject#deserialize(DataInput) */
	@Override
	public void deserialize(DataInput input) throws IOException {
		super.deserialize(input);

		enabled = input.readBoolean();
		timer = input.readFloat();
		pillarEnabled = input.readBoolean();
	}

}
