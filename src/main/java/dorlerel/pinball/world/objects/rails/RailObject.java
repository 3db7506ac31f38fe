/*
 * Builds a static rail from a 3D spline by turning the same spline, configurator and subtract
 * splines into meshes at three sample densities. The coarse mesh and the physics mesh are built at
 * once. The fine mesh is built only when its loader runs. The physics mesh serves both as the
 * PHYSICS-level appearance and as the concave collision geometry, so what is drawn at that level
 * is the shape balls collide with.
 */
package dorlerel.pinball.world.objects.rails;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.util.Spline3D;
import dorlerel.pinball.world.StaticWorldObject;

public class RailObject extends StaticWorldObject {
   public RailObject(String name, PhysicsEngine physicsEngine, Spline3D rail, ResourceManager resourceManager, RailMesh.Configurator configurator, Spline3D... subtractRails) {
      SharpReflectiveMaterial material = new SharpReflectiveMaterial(new ColorRGBA(0.7F, 0.1F), new ColorRGB(1.25F), 15.0F, ColorRGB.WHITE, resourceManager);
      Mesh lowDetailMesh = RailMesh.createRailMesh(rail, 2 * rail.getSegmentCount(), RailMesh.Style.LOW_DETAIL, configurator, subtractRails);
      // Sample count scales with the spline. With 4 segments this builds 60 samples, against 8 for
      // the low-detail mesh and 120 for the loader's mesh.
      Mesh physicsMesh = RailMesh.createRailMesh(rail, 15 * rail.getSegmentCount(), RailMesh.Style.PHYSICS_MODEL, configurator, subtractRails);
      MeshGL.MeshLoader meshLoader = new MeshGL.MeshLoader(RailMesh.class) {
         public Mesh load() {
            return RailMesh.createRailMesh(rail, 30 * rail.getSegmentCount(), RailMesh.Style.HIGH_DETAIL, configurator, subtractRails);
         }
      };
      this.setAppearance(new MeshAppearance(material, meshLoader, name, resourceManager));
      this.setAppearance(DetailLevel.LOW, new MeshAppearance(material, lowDetailMesh, name + " (low)", resourceManager));
      this.setAppearance(DetailLevel.TOPVIEW, null);
      this.setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, name + " (physics)", resourceManager));
      this.setPhysicsObject(physicsEngine.createStaticObject(physicsEngine.createConcaveGeometry(physicsMesh), this));
   }
}
