package dorlerel.pinball.world.objects.trigger;

import java.awt.geom.Ellipse2D;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

public class TriggerButton extends Trigger {
	/**
	 * Used by the four-argument constructor. The ellipse is centred on (x, z), so the default
	 * gives a 0.0108 wide bounding box.
	 */
	private static final float RADIUS = 0.0054f;
	
	/**
	 * Initialize button trigger.
	 */
	public TriggerButton(PhysicsEngine physicsEngine, ResourceManager resourceManager, float x, float z) {
		this(physicsEngine, resourceManager, x, z, RADIUS);
	}

	/**
	 * Initialize button trigger.
	 */
	public TriggerButton(PhysicsEngine physicsEngine, ResourceManager resourceManager, float x, float z, float radius) {
		// Call super
		super(resourceManager);
		
		// Create shape
		final Ellipse2D.Float ellipse = new Ellipse2D.Float(
				x - radius,
				z - radius,
				radius * 2,
				radius * 2);
		// The visible disc is 0.001 tall. The hit-test mesh is 0.027 tall, the same as
		// BALL_DIAMETER, so a ball rolling over the flat button still intersects it.
		final Mesh mesh = ShapeMesh.createShapeMesh(0.0f, 0.0010f, ellipse, 0.0005f, ShapeMesh.Style.SIMPLE, 0.0f, true);
		final Mesh physicsMesh = ShapeMesh.createShapeMesh(0.0f, 0.027f, ellipse, 0.0005f, ShapeMesh.Style.SIMPLE, 0.0f, true);
		
		// Create materials
	    final SharpReflectiveMaterial material = new SharpReflectiveMaterial(resourceManager);

		// Set rendering
		setAppearance(new MeshAppearance(material, mesh, "Trigger button", resourceManager));
		// The physics detail level draws physicsMesh rather than the thin visual mesh, so it
		// shows the actual hit volume.
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, "Trigger button (physics)", resourceManager));
	    
	    // Set physics
	    setPhysicsObject(physicsEngine.createHitTestObject(physicsEngine.createConvexGeometry(physicsMesh), this));
	}
}
