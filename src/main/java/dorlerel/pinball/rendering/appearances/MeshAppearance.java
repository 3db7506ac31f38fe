package dorlerel.pinball.rendering.appearances;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.materials.DiffuseEnvironmentMaterial;
import dorlerel.pinball.rendering.materials.ReflectorMaterial;

/**
 * Basic appearance that implements the rendering process to render an arbitrary mesh.
 */
public class MeshAppearance implements Appearance {
    private final Material material;
    private final MeshGL meshGl;

    /**
     * Creates a new appearance for the specified mesh with the specified material.
     * @param material The material to associate with the mesh.
     * @param mesh The mesh data to render.
     * @param name The name to give the mesh.
     * @param resourceManager The resource manager to associate with the mesh.
     */
    public MeshAppearance(Material material, Mesh mesh, String name, ResourceManager resourceManager) {
        this.material = material;
        // A new MeshGL is built and registered on every call, even when the name is the same.
        this.meshGl = resourceManager.addResource("Mesh", new MeshGL(name, mesh));
    }

    /**
     * Creates a new appearance for the mesh provided by the specified mesh loader for the specified mesh name using
     * the specified material for the appearance.
     * @param material The material to associate with the mesh.
     * @param loader The method through which a mesh can be loaded.
     * @param name The name of the mesh in the resource manager.
     * @param resourceManager The resource manager to associate with the mesh.
     */
    public MeshAppearance(Material material, MeshGL.MeshLoader loader, String name, ResourceManager resourceManager) {
        this.material = material;
        // The mesh is fetched from the resource manager by name together with its loader, and no
        // MeshGL is built here.
        this.meshGl = resourceManager.getMesh(name, loader);
    }

    /**
     * Creates a new appearance for the specified mesh with a DiffuseEnvironmentMaterial.
     * @param mesh The mesh data to render.
     * @param name The name to give the mesh.
     * @param resourceManager The resource manager to associate with the mesh.
     */
    public MeshAppearance(Mesh mesh, String name, ResourceManager resourceManager) {
        // Each appearance gets its own DiffuseEnvironmentMaterial instance.
        this(new DiffuseEnvironmentMaterial(resourceManager), mesh, name, resourceManager);
    }

    /**
     * Creates a new appearance for the mesh provided by the specified mesh loader for the specified mesh name using
     * a DiffuseEnvironmentMaterial.
     * @param loader The method through which a mesh can be loaded.
     * @param name The name of the mesh in the resource manager.
     * @param resourceManager The resource manager to associate with the mesh.
     */
    public MeshAppearance(MeshGL.MeshLoader loader, String name, ResourceManager resourceManager) {
        this(new DiffuseEnvironmentMaterial(resourceManager), loader, name, resourceManager);
    }

    /**
     * Renders the mesh for this appearance using the associated material for this appearance.
     * The mesh is only drawn if we're rendering objects; a reflector material is activated and deactivated
     * regardless.
     * @param context The context in which the object is being rendered.
     */
    @Override
    public void render(RenderContext context) {
        // A reflector material is activated and deactivated even in passes without RENDER_OBJECTS,
        // such as environment-map preparation. The mesh itself is drawn only in passes with
        // RENDER_OBJECTS. Activate and deactivate are always called as a pair.
        if (context.isFlag(RenderContext.RENDER_OBJECTS) || material instanceof ReflectorMaterial) {
            material.activate(context);
            if (context.isFlag(RenderContext.RENDER_OBJECTS)) {
                meshGl.render(context);
            }
            material.deactivate(context);
        }
    }

    @Override
    public boolean isTranslucent() {
        return material.isTranslucent();
    }
}
