/*
 * A static table piece made of a metal body with a rubber band traced along the same outline. From
 * one shape it builds full, low-detail and physics meshes. The physics mesh also gives the piece
 * its bounciness through restitution. When no collision shape is given, one is derived by widening
 * the visual shape.
 */
package dorlerel.pinball.world.table.objects;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.rendering.materials.RubberBandMaterial;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

import org.lwjgl.util.vector.Vector3f;

/**
 * A static object with a metal part and an elastic rubber band.
 */
public class ElasticObject extends StaticWorldObject
{
	public ElasticObject(String name, PhysicsEngine physicsEngine, float x, float y, Shape shape,
		Shape collisionShape, float elasticity, Vector3f color, boolean flip, ResourceManager resourceManager)
	{
		final float THICKNESS = 0.001f;

		// The metal is half the band's depth (0.0005 vs 0.001), so the band edge stands proud of
		// the metal.
		Mesh mesh = ShapeMesh.createShapeMesh(x, y, shape, 0.5f * THICKNESS, ShapeMesh.Style.SIMPLE, 0, flip);
		Mesh lowDetailMesh = ShapeMesh.createShapeMesh(x, y, shape, 0.01f, ShapeMesh.Style.SIMPLE, 0, flip);
		
		boolean flipCollisionShape = flip;
		// A fallback collision area of the shape plus a 0.003-wide stroke, which grows the outline
		// by 0.0015 on each side. The flip flag is not applied to this derived area.
		if (collisionShape == null)
		{
			Area area = new Area(shape);
			BasicStroke stroke = new BasicStroke(0.003f);
			area.add(new Area(stroke.createStrokedShape(shape)));
			collisionShape = area;
			flipCollisionShape = false;
		}
        Mesh physicsMesh = ShapeMesh.createShapeMesh(x, y, collisionShape, THICKNESS, ShapeMesh.Style.SIMPLE, 0,
            flipCollisionShape);
		
		RubberBandMaterial band = new RubberBandMaterial(resourceManager);
		// Texture offsets come from position, so pieces at different spots show different band
		// texture. For example, x=0.1 and y=0.4 give textureX 0.2 and textureY 0.2.
		float textureX = x + y / 4;
		float textureY = y / 2;
		Mesh bandMesh = MeshUtil.createRubberBand(new ShapePath(shape, THICKNESS, flip), textureX, textureY);
		Mesh bandLowDetailMesh = MeshUtil.createRubberBand(new ShapePath(shape, 0.01f, flip), textureX,
			textureY);
		
		GlossyReflectiveMaterial metal = new GlossyReflectiveMaterial(color, resourceManager);
		setAppearance(new MultiAppearance(new MeshAppearance(metal, mesh, name, resourceManager),
			new MeshAppearance(band, bandMesh, name + " rubber", resourceManager)));
		setAppearance(DetailLevel.LOW, new MultiAppearance(new MeshAppearance(metal, lowDetailMesh, name + " (low)",
				resourceManager),
			new MeshAppearance(band, bandLowDetailMesh, name + " rubber (low)", resourceManager)));
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, name + " (physics)", resourceManager));
		
		// A concave static body using the collision mesh. Its restitution is the given elasticity,
		// so a higher value gives a bouncier rubber.
		PhysicsObject dslope = physicsEngine.createStaticObject(physicsEngine.createConcaveGeometry(physicsMesh), this);
		dslope.setRestitution(elasticity);
		setPhysicsObject(dslope);
	}
}
