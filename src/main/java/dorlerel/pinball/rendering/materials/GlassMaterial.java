/*
 * Draws translucent glass with the "shaders/glass" shader and the background cube map, adding its
 * color onto what is already drawn. activate turns on additive blending, saves the current depth
 * write mask in a field and turns depth writes off. deactivate restores that mask, unbinds, and
 * disables blending, so each activate must be followed by its own deactivate.
 */
package dorlerel.pinball.rendering.materials;

import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.opengl.GL11;

/**
 * Basic material reflecting like glass.
 *
 */
public class GlassMaterial extends Material {
    protected final ColorRGBA color;
    private final Texture skymap;
    private boolean depthMask;

    public GlassMaterial(ColorRGBA color, ResourceManager resourceManager) {
        super(resourceManager.getShader("shaders/glass"));
        this.color = color;
        skymap = resourceManager.getCubemapTexture("textures/Background.png");
    }

    public GlassMaterial(ResourceManager resourceManager) {
        this(new ColorRGBA(1f, 1f, 1f, 0.2f), resourceManager);
    }

    @Override
    public void activate(RenderContext context) {
        UtilGL.enableBlend(UtilGL.BlendMode.ADDITIVE);
        // The mask is saved before it is cleared, so deactivate turns depth writes back on only if
        // they were on. While writes are off, surfaces drawn later behind the glass are not
        // rejected by the glass's depth.
        depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        GL11.glDepthMask(false);
        shader.bind();
        context.applyCommonUniforms(shader);
        shader.applyUniform("uColor", color);
        skymap.bind(shader, "uSkymapTexture");
    }

    @Override
    public void deactivate(RenderContext context) {
        if (depthMask) {
            GL11.glDepthMask(true);
        }
        skymap.unbind();
        shader.unbind();
        UtilGL.disableBlend();
    }

    @Override
    public boolean isTranslucent() {
        return true;
    }
}
