package dorlerel.pinball.world.objects.trigger;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;

public class TriggerMesh extends Trigger {

	/**
	 * Initialize mesh trigger.
	 * 
	 * @param physicsEngine
	 *            physics engine
	 * @param resourceManager
	 *            resource manager
	 * @param physicsMesh
	 *            physics mesh
	 * @param isConvex
	 *            mesh is convex and non-concave
	 */
	public TriggerMesh(PhysicsEngine physicsEngine, ResourceManager resourceManager, Mesh physicsMesh, boolean isConvex) {
		// Call super
		super(resourceManager);

		// Set rendering
		setAppearance(null);
		// Only the physics detail level draws anything. material is null when resourceManager is
		// null.
		setAppearance(
				DetailLevel.PHYSICS,
				new MeshAppearance(
						this.material,
						physicsMesh,
						"Trigger mesh (physics)",
						resourceManager));

		// Set physics
		setPhysicsObject(physicsEngine.createHitTestObject(
				(isConvex)
						? physicsEngine.createConvexGeometry(physicsMesh)
						: physicsEngine.createConcaveGeometry(physicsMesh),
				this));
	}

}
