/*
 * Turns a 2D shape into a mesh that serves as the ball-detecting volume of a trigger, drawn only
 * at the physics detail level and hit-tested as convex geometry so ball contact calls ballHit and
 * activates the trigger.
 */
package dorlerel.pinball.world.objects.trigger;

import java.awt.Shape;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

/**
 * Trigger based on a shape.
 */
public class TriggerShape extends Trigger {

	/**
	 * Initialize area trigger.
	 */
	public TriggerShape(PhysicsEngine physicsEngine, ResourceManager resourceManager, Shape shape, float radius, boolean filled) {
		// Call super
		super(resourceManager);

		// Create shape
		final Mesh mesh = ShapeMesh.createShapeMesh(radius, 0.027f, shape, 0.0005f, filled, null);

		// Set rendering
		setAppearance(null);
		// With the default appearance cleared above, the area shows only in physics view, using
		// the inherited trigger material (null if no resource manager was given).
		setAppearance(
				DetailLevel.PHYSICS,
				new MeshAppearance(
						this.material,
						mesh,
						"Trigger area (physics)",
						resourceManager));

		// Set physics
		setPhysicsObject(physicsEngine.createHitTestObject(
				physicsEngine.createConvexGeometry(mesh),
				this));
	}

}
