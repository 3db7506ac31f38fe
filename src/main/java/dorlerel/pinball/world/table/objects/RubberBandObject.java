package dorlerel.pinball.world.table.objects;

import java.awt.Shape;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.RubberBandMaterial;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.WorldObject;

/**
 * The visual representation of a rubber band. It has no physics appearance.
 */
public class RubberBandObject extends WorldObject {

	/**
	 * Constructs a new rubber band with the given name, shape, at the given height and using
	 * the specified resource manager.
	 */
	public RubberBandObject(String name, Shape shape, float height, ResourceManager resourceManager) {
		RubberBandMaterial material = new RubberBandMaterial(resourceManager);

		// The band is drawn 0.01 above the given height, and both meshes share this base and the
		// 0.02 band height.
		float baseHeight = height + 0.01f;
		float shapeHeight = 0.02f;

		Mesh mesh = MeshUtil.createRubberBand(
			new ShapePath(shape, 0.001f, false), baseHeight, shapeHeight);
		
		// This mesh differs from the normal one only in the ShapePath's second argument (0.01
		// instead of 0.001), and it is used only for the LOW level.
		Mesh lowMesh = MeshUtil.createRubberBand(
			new ShapePath(shape, 0.01f, false), baseHeight, shapeHeight);

		setAppearance(new MeshAppearance(material, mesh, name, resourceManager));
		setAppearance(DetailLevel.LOW, new MeshAppearance(material, lowMesh, name + " (low)", resourceManager));
		// A null PHYSICS appearance draws nothing in the physics view. The band has no collision
		// of its own.
		setAppearance(DetailLevel.PHYSICS, null);
	}

}
