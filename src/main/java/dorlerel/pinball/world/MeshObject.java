/*
 * A static world object built from meshes: it creates a mesh appearance per detail level and, when
 * a physics mesh exists, a static physics object whose geometry is convex or concave as requested.
 * Three constructors cover per-level meshes, separate draw and physics meshes, and one mesh for
 * both.
 */
package dorlerel.pinball.world;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsGeometry;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;

public class MeshObject extends StaticWorldObject {
    public MeshObject(String name, PhysicsEngine physicsEngine,
                      LOD<Mesh> meshes, LOD<Material> materials,
                      boolean convex, ResourceManager resourceManager) {
        for (DetailLevel detailLevel : meshes.getLevels()) {
            Mesh mesh = meshes.get(detailLevel);
            // A level without a mesh gets a null appearance; others are labelled by name and
            // level, e.g. "ramp" at PHYSICS becomes "ramp (physics)".
            setAppearance(detailLevel, (mesh == null) ? null :
                new MeshAppearance(materials.get(detailLevel),
                                   mesh,
                                   name + " ("
                                   + detailLevel.name().toLowerCase()
                                   + ")",
                                   resourceManager));
        }
        
        Mesh physicMesh = meshes.get(DetailLevel.PHYSICS);
        // Without a PHYSICS-level mesh no physics object is created.
        if (physicMesh != null) {
            PhysicsGeometry geometry;
            if (convex) {
                geometry = physicsEngine.createConvexGeometry(physicMesh);
            } else {
                geometry = physicsEngine.createConcaveGeometry(physicMesh);
            }
            setPhysicsObject(physicsEngine.createStaticObject(geometry, this));
        }
    }

    public MeshObject(String name, PhysicsEngine physicsEngine, Mesh mesh,
            Mesh physicsMesh, boolean convex, Material material,
            ResourceManager resourceManager) {
        // The drawn mesh is optional, but physicsMesh is used unconditionally for the PHYSICS
        // appearance and the geometry.
        if (mesh != null)
            setAppearance(new MeshAppearance(material, mesh, name,
                                             resourceManager));
        // The physics appearance uses the constructor that takes no material.
        setAppearance(
            DetailLevel.PHYSICS,
            new MeshAppearance(physicsMesh, name + " (physics)", resourceManager));
        PhysicsGeometry geometry;
        if (convex) {
            geometry = physicsEngine.createConvexGeometry(physicsMesh);
        } else {
            geometry = physicsEngine.createConcaveGeometry(physicsMesh);
        }
        setPhysicsObject(physicsEngine.createStaticObject(geometry, this));
    }

    public MeshObject(String name, PhysicsEngine physicsEngine, Mesh mesh,
            boolean convex, Material material, ResourceManager resourceManager) {
        // One mesh serves for both drawing and collision.
        this(name, physicsEngine, mesh, mesh, convex, material,
             resourceManager);
    }
}
