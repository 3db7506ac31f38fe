/*
 * Feeds the "shaders/sharp_reflective" shader, or one supplied by the caller, with several inputs.
 * They are a diffuse color, a specular color carrying shininess, a reflection color, an optional
 * texture, a shared top-view render target and the background cube map. Every constructor chains
 * down to the first one, filling in black reflection, the sharp_reflective shader and
 * Texture.WHITE where arguments are omitted. activate binds everything to fixed texture units, and
 * deactivate releases them in reverse order.
 */
package dorlerel.pinball.rendering.materials;

import java.io.IOException;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.AbstractResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.opengl.GL11;

/**
 * Material with sharp reflections
 *
 */
public class SharpReflectiveMaterial extends Material {
    public static final String RESOURCE_KEY_SHARP_REFLECTION_TEXTURE = "Sharp reflection texture";
    /**
     * Creator for the shared top-view target: a 256 by 512 RGBA16F color plus depth texture. Its
     * border color and BORDER wrap mode make lookups outside the texture return transparent black.
     */
    public static final ResourceCreator<FBOTexture> TEXTURE = new AbstractResourceCreator<FBOTexture>(
        RESOURCE_KEY_SHARP_REFLECTION_TEXTURE) {

        @Override
        public FBOTexture create() throws IOException {
            FBOTexture texture = new FBOTexture(getKey(), FBOTexture.Buffers.COLOR_DEPTH, Texture.Type.TYPE_2D,
                Texture.Format.RGBA16F, 256, 512);
            texture.setBorder(ColorRGBA.BLACK_TRANSPARENT);
            texture.setWrapMode(Texture.Clamp.BORDER);
            return texture;
        }
    };
    private final ColorRGBA diffuse;
    private final ColorRGBA specular;
    private final ColorRGB reflection;
    private final FBOTexture topViewTexture;
    private final Texture skymap;
    private final Texture texture;

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, ColorRGB reflection,
        Texture texture, Shader shader, ResourceManager resourceManager) {
        super(shader);
        this.diffuse = diffuse;
        // Shininess is stored as the alpha of specular so one uniform carries both; e.g. shininess
        // 120 becomes the fourth component.
        this.specular = new ColorRGBA(specular, shininess);
        this.reflection = reflection;
        this.texture = texture;
        topViewTexture = resourceManager.getTexture(TEXTURE);
        skymap = resourceManager.getCubemapTexture("textures/Background.png");
    }

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, Texture texture, Shader shader,
        ResourceManager resourceManager) {
        this(diffuse, specular, shininess, ColorRGB.BLACK, texture, shader, resourceManager);
    }

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, ColorRGB reflection,
        Texture texture, ResourceManager resourceManager) {
        this(diffuse, specular, shininess, reflection, texture,
            resourceManager.getShader("shaders/sharp_reflective"), resourceManager);
    }

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, Texture texture,
        ResourceManager resourceManager) {
        this(diffuse, specular, shininess, texture,
            resourceManager.getShader("shaders/sharp_reflective"), resourceManager);
    }

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, ColorRGB reflection,
        ResourceManager resourceManager) {
        this(diffuse, specular, shininess, reflection, Texture.WHITE,
            resourceManager);
    }

    public SharpReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess,
        ResourceManager resourceManager) {
        this(diffuse, specular, shininess, Texture.WHITE, resourceManager);
    }

    /**
     * Defaults are diffuse ColorRGBA(0.5f, 0.5f), gray specular, shininess 120 and gray
     * reflection. The resource-only constructor below differs only in white reflection and the
     * sharp_reflective shader.
     */
    public SharpReflectiveMaterial(Shader shader, ResourceManager resourceManager) {
        this(new ColorRGBA(0.5f, 0.5f), ColorRGB.GRAY, 120f, ColorRGB.GRAY, Texture.WHITE,
            shader, resourceManager);
    }

    public SharpReflectiveMaterial(ResourceManager resourceManager) {
        this(new ColorRGBA(0.5f, 0.5f), ColorRGB.GRAY, 120f, ColorRGB.WHITE, Texture.WHITE,
            resourceManager);
    }

    @Override
    public void activate(RenderContext context) {
        shader.bind();
        context.applyCommonUniforms(shader);
        shader.applyUniform("uDiffuse", diffuse);

        // Optional uniforms are applied only when the shader declares them, so a supplied shader
        // may leave out specular or reflection terms.
        if (shader.hasUniform("uSpecular")) {
            shader.applyUniform("uSpecular", specular);
        }
        if (shader.hasUniform("uReflection")) {
            shader.applyUniform("uReflection", reflection);
        }
        topViewTexture.bind(shader, "uTopViewTexture");
        // The skymap uses unit 2 and the optional texture unit 3; the top-view target is bound
        // without a unit argument.
        skymap.bind(shader, "uSkymapTexture", 2);

        // texture is null only when a caller passes null explicitly. In that case nothing is bound
        // to uTexture here, and deactivate skips it as well.
        if (texture != null) {
            texture.bind(shader, "uTexture", 3);
        }
    }

    @Override
    public void deactivate(RenderContext context) {
        // Clip plane 0 is disabled here only under CLIPPING_ENABLED. This material never enables it.
        if (context.isFlag(RenderContext.CLIPPING_ENABLED)) {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }

        if (texture != null) {
            texture.unbind(3);
        }
        skymap.unbind(2);
        topViewTexture.getDepthTexture().unbind(1);
        topViewTexture.unbind();
        shader.unbind();
    }
}
