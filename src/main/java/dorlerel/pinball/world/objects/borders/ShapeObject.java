/*
 * Builds a static table object whose visible and collision geometry is made from one 2D shape.
 * Three meshes are generated from the shape at different detail values and wrapped in appearances
 * for the default, low, top-view and physics levels, and the physics mesh is also registered with
 * the physics engine as concave static geometry. The shorter constructors fill in a glossy
 * reflective material and a fixed set of detail values, and the shortest passes the vector
 * returned by getCenter as the color.
 */
package dorlerel.pinball.world.objects.borders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.world.StaticWorldObject;

import org.lwjgl.util.vector.Vector3f;

public class ShapeObject extends StaticWorldObject {
	public ShapeObject(String name, PhysicsEngine physicsEngine, float margin, float height, Shape shape, LOD<Material> material,
			LOD<Float> detail, boolean hasTexture, ResourceManager resourceManager) {
		// The default mesh is beveled only when hasTexture is set; the low and physics meshes are
		// always simple, and both pass 0 where the default mesh passes 0.004.
		Mesh defaultMesh = ShapeMesh.createShapeMesh(margin, height, shape, detail.get(DetailLevel.DEFAULT),
				hasTexture ? ShapeMesh.Style.BEVELED : ShapeMesh.Style.SIMPLE, 0.004f, false);
		Mesh lowMesh = ShapeMesh.createShapeMesh(margin, height, shape, detail.get(DetailLevel.LOW), ShapeMesh.Style.SIMPLE, 0f, false);
		Mesh physicsMesh = ShapeMesh.createShapeMesh(margin, height, shape, detail.get(DetailLevel.PHYSICS), ShapeMesh.Style.SIMPLE, 0f, false);

		setAppearance(new MeshAppearance(material.get(DetailLevel.DEFAULT), defaultMesh, name + " (default)", resourceManager));
		setAppearance(DetailLevel.LOW, new MeshAppearance(material.get(DetailLevel.LOW), lowMesh, name + " (low)", resourceManager));
		// Top view reuses the default mesh but takes the material chosen for its own level.
		setAppearance(DetailLevel.TOPVIEW, new MeshAppearance(material.get(DetailLevel.TOPVIEW), defaultMesh, name + " (topview)", resourceManager));
		// The physics appearance is built without a material.
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, name + " (physics)", resourceManager));

		// The mesh shown at the physics level is the same one handed to the physics engine, so
		// collision geometry matches that appearance.
		PhysicsObject physicsObject = physicsEngine.createStaticObject(physicsEngine.createConcaveGeometry(physicsMesh), this);
		physicsObject.setRestitution(0.4f);
		setPhysicsObject(physicsObject);
	}

	public ShapeObject(String name, PhysicsEngine physicsEngine, float margin, float height, Shape shape, Vector3f color,
			boolean hasTexture, ResourceManager resourceManager) {
		// Detail values are 0.0005 by default, 0.01 for low and 0.005 for physics.
		this(name, physicsEngine, margin, height, shape, new GlossyReflectiveMaterial(color, resourceManager), new LODS<>(0.0005f)
				.low(0.01f).physics(0.005f), hasTexture, resourceManager);
	}

	public ShapeObject(String name, PhysicsEngine physicsEngine, float margin, float height, Shape shape, boolean hasTexture,
			ResourceManager resourceManager) {
		this(name, physicsEngine, margin, height, shape, getCenter(shape), hasTexture, resourceManager);
	}

	/**
	 * Maps the 2D bounding-box center to x and z with a fixed y of 0.04; bounds from (0,0) to
	 * (0.2,0.4) give (0.1, 0.04, 0.2).
	 */
	public static Vector3f getCenter(Shape shape) {
		Rectangle2D boundingBox = shape.getBounds2D();
		return new Vector3f((float) boundingBox.getCenterX(), 0.04f, (float) boundingBox.getCenterY());
	}
}
