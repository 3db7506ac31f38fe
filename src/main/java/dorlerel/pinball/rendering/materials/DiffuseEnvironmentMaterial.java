/*
 * Renders a surface with the "shaders/environment" shader. It is lit from a diffuse environment
 * map derived from the background image "textures/Background_16.png" and tinted with a fixed
 * color. activate binds the shader and applies the shared context uniforms, the map and the color;
 * deactivate only unbinds the shader.
 */
package dorlerel.pinball.rendering.materials;

import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.effects.DiffuseEnvironmentMapCreator;

/**
 * Material for diffuse environment mapping
 *
 */
public class DiffuseEnvironmentMaterial extends Material {
    private final Texture environment;
    private final ColorRGBA color;

    public DiffuseEnvironmentMaterial(ColorRGBA color, ResourceManager resourceManager) {
        super(resourceManager.getShader("shaders/environment"));
        this.color = color;
        // The map is built by a DiffuseEnvironmentMapCreator handed to the resource manager, which
        // turns the background image into the diffuse map.
        environment = resourceManager.getTexture(new DiffuseEnvironmentMapCreator("textures/Background_16.png"));
    }

    public DiffuseEnvironmentMaterial(ResourceManager resourceManager) {
        this(ColorRGBA.WHITE_OPAQUE, resourceManager);
    }

    @Override
    public void activate(RenderContext context) {
        shader.bind();
        context.applyCommonUniforms(shader);
        environment.bind(shader, "uEnvironmentTexture");
        shader.applyUniform("uColor", color);
    }

    @Override
    public void deactivate(RenderContext context) {
        shader.unbind();
    }
}
