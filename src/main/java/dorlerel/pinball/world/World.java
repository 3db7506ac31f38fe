/*
 * Root of the scene graph, owning a physics world created from the given engine and the camera
 * that gets updated. Each update advances the object tree first, then the physics simulation, then
 * the camera. Rendering walks the tree once for opaque objects and again for translucent ones.
 * initializePhysics registers only what the tree holds when it runs, so objects must be added
 * before it is called.
 */
package dorlerel.pinball.world;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsWorld;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Vector3f;

public class World extends WorldObject {

	private final PhysicsWorld physicsWorld;
	private Camera camera;

	public World(PhysicsEngine physicsEngine) {
		physicsWorld = physicsEngine.createWorld();
	}

	@Override
	public void update(float time) {
		super.update(time);
		physicsWorld.calculate(time);
		// Requires setCamera to have been called before the first update.
		camera.update(time);
	}

	@Override
	public void render(RenderContext context) {
		// first pass: opaque objects
		super.render(new RenderContext(context, context.getCamera(), context
				.getFlags() | RenderContext.RENDER_OPAQUE_OBJECTS));
		// With RENDER_ENVIRONMENT_MAPS set, only the opaque pass is drawn.
		if (!context.isFlag(RenderContext.RENDER_ENVIRONMENT_MAPS)) {
			// second pass: translucent objects
			super.render(new RenderContext(context, context.getCamera(), context
					.getFlags() | RenderContext.RENDER_TRANSLUCENT_OBJECTS));
		}
	}

	/**
	 * Uses the camera carried by the context, not the one set on this world, and does nothing when
	 * the context has none.
	 */
	public void applyCamera(RenderContext context) {
		final Camera camera = context.getCamera();
		if (camera != null) {
			camera.activate(context);
		}
	}

	public void setGravity(Vector3f gravity) {
		physicsWorld.setGravity(gravity);
	}

	public Vector3f getUpVector() {
		return new Vector3f(0, 1, 0);
	}

	protected void addObject(WorldObject object) {
		addChild(object);
	}

	public PhysicsWorld getPhysicsWorld() {
		return physicsWorld;
	}

	public void initializePhysics() {
		addToPhysicsWorld(physicsWorld);
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		// Written after the whole object tree, which is the same order deserialize reads it back
		// in.
		physicsWorld.serialize(out);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);
		physicsWorld.deserialize(in);
	}

}
