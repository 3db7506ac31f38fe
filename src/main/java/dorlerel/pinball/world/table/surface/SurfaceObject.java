/*
 * Builds a static piece of table surface from a polygon. A single mesh built from the polygon
 * serves three purposes: the physics-view appearance, the top-shot appearance, and the convex
 * collision geometry. The default appearance is a SurfaceAppearance that draws the polygon with
 * the given material renderer and a translucent colour. The resulting physics object is registered
 * with the engine as static and has zero friction.
 */
package dorlerel.pinball.world.table.surface;

import dorlerel.engine3d.gl.materials.TopViewMaterial;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.SurfaceAppearance;
import dorlerel.pinball.world.StaticWorldObject;

public class SurfaceObject extends StaticWorldObject {
    public SurfaceObject(PhysicsEngine physicsEngine, Renderable materialRenderer, final Polygon polygon, ResourceManager resourceManager, TableSurface surface) {
        // The mesh is built inside a Mesh.MeshCache callback passed to Mesh.get. polygon is
        // declared final so the anonymous class can capture it.
        Mesh mesh = Mesh.get(new Mesh.MeshCache() {
            @Override
            public Mesh getMesh() {
                return new Mesh(false, polygon);
            }
        });

        setAppearance(new SurfaceAppearance(polygon, materialRenderer, this, new ColorRGBA(0.35f, 0.9f), resourceManager, surface));
        setAppearance(DetailLevel.PHYSICS, new MeshAppearance(new TopViewMaterial(new ColorRGBA(0.1f), resourceManager), mesh, "Surface (physics)", resourceManager));
        setAppearance(DetailLevel.TOPSHOT, new MeshAppearance(new TopViewMaterial(ColorRGBA.BLACK_OPAQUE, resourceManager), mesh, "Surface (topshot)", resourceManager));

        PhysicsObject physicsObject = physicsEngine.createStaticObject(physicsEngine.createConvexGeometry(mesh), this);
        // Zero friction means this surface itself adds no friction to whatever touches it.
        physicsObject.setFriction(0.0f);
        setPhysicsObject(physicsObject);
    }
}
