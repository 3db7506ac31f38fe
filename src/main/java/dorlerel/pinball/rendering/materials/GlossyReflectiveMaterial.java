/*
 * Builds a brushed-metal material for the "shaders/glossy_reflective" shader from three textures
 * plus colors and a brush center point. The textures are a shared 256 by 512 top-view render
 * target, a procedurally generated 256 by 256 grey stripe texture, and a diffuse environment map
 * of the background. The constructor obtains all textures through the resource manager. activate
 * binds the shader, colors and textures; deactivate unbinds them in reverse order.
 */
package dorlerel.pinball.rendering.materials;

import java.io.IOException;
import java.nio.ByteBuffer;

import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.AbstractResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.engine3d.util.RandomUtil;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.effects.DiffuseEnvironmentMapCreator;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Vector3f;

/**
 * Reflective material with a generated brushed surface texture.
 *
 */
public class GlossyReflectiveMaterial extends Material {
    public static final String RESOURCE_KEY_GLOSSY_REFLECTION_TEXTURE = "Glossy reflection texture";
    /**
     * Public creator for the top-view target: a 256 by 512 RGB16F color plus depth framebuffer
     * texture, so other code can hand the same key to the resource manager.
     */
    public static final ResourceCreator<FBOTexture> TEXTURE = new AbstractResourceCreator<FBOTexture>(
        RESOURCE_KEY_GLOSSY_REFLECTION_TEXTURE) {

        @Override
        public FBOTexture create() throws IOException {
            return new FBOTexture(getKey(), FBOTexture.Buffers.COLOR_DEPTH, Texture.Type.TYPE_2D,
                Texture.Format.RGB16F, 256, 512);
        }
    };
    private final FBOTexture topViewTexture;
    private final Texture surfaceTexture;
    private final Vector3f brushCenter;
    private final Texture skymap;
    protected final ColorRGBA diffuse;
    protected final ColorRGBA specular;

    public GlossyReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess, Vector3f brushCenter,
        ResourceManager resourceManager) {
        super(resourceManager.getShader("shaders/glossy_reflective"));
        this.diffuse = diffuse;
        // Shininess travels as the alpha component of the specular color, so uSpecular carries
        // both; e.g. shininess 100 becomes the fourth component.
        this.specular = new ColorRGBA(specular, shininess);
        this.brushCenter = brushCenter;
        topViewTexture = resourceManager.getTexture(TEXTURE);
        surfaceTexture = resourceManager.getTexture(
            new AbstractResourceCreator<Texture>("Metal brush") {
                @Override
                public Texture create() throws IOException {
                    ImageTexture texture = new ImageTexture(getKey(),
                        new ImageTexture.ImageGenerator() {
                            final int SIZE = 256;

                            @Override
                            public int getWidth() {
                                return SIZE;
                            }

                            @Override
                            public int getHeight() {
                                return SIZE;
                            }

                            @Override
                            public Texture.Format getFormat() {
                                return Texture.Format.RGB8;
                            }

                            @Override
                            public ByteBuffer getPixels() {
                                // 256 * 256 * 3 = 196608 bytes: one grey RGB texel per byte
                                // triple, written row after row.
                                ByteBuffer out = BufferUtils.createByteBuffer(SIZE * SIZE * 3);
                                for (int i = 0; i < SIZE; i++) {
                                    // Each row draws its own band, frequency and phase, so
                                    // neighbouring rows differ and the texture shows horizontal
                                    // streaks.
                                    float min = RandomUtil.random();
                                    float max = RandomUtil.random();
                                    // max becomes the span above min, so brightness runs from min
                                    // to the second random draw; e.g. draws 0.2 and 0.6 give min
                                    // 0.2 and span 0.4.
                                    max = max - min;
                                    int frequency = RandomUtil.random(1, 4);
                                    // Because frequency is a whole number, the sine argument
                                    // advances by exactly frequency full periods across the 256
                                    // columns, so each row ends where it began and REPEAT wrapping
                                    // tiles it without a seam.
                                    int phase = RandomUtil.random(SIZE);
                                    for (int j = 0; j < SIZE; j++) {
                                        // (1 + sin) * 0.5 maps the wave to 0..1; it is then scaled
                                        // by the span, shifted by min and multiplied by 256. With
                                        // min 0.2 and span 0.4, texels run from 51 to 153. The
                                        // byte cast keeps the low 8 bits, so values above 127 are
                                        // stored as their unsigned bit pattern.
                                        byte value = (byte)(((min + (1f + (float)Math.sin((phase + j * frequency) * 2f *
                                            (float)Math.PI / SIZE)) * 0.5f * max) * 256));
                                        out.put(value);
                                        out.put(value);
                                        out.put(value);
                                    }
                                }
                                // flip sets the limit to the bytes written and rewinds to zero, so
                                // the texture reads from the start.
                                out.flip();
                                return out;
                            }
                        });
                    texture.setWrapMode(Texture.Clamp.REPEAT);
                    return texture;
                }
            });
        // Unlike DiffuseEnvironmentMaterial, this map's creator receives the extra argument 100f.
        skymap = resourceManager.getTexture(new DiffuseEnvironmentMapCreator("textures/Background_16.png", 100f));
    }

    public GlossyReflectiveMaterial(ColorRGBA diffuse, ColorRGB specular, float shininess,
        ResourceManager resourceManager) {
        // Without a brush center, TableMetrics.TABLE_BRUSH_CENTER is used. The shorter
        // constructors below default to diffuse ColorRGBA(0.35f, 0.1f), white specular and
        // shininess 100.
        this(diffuse, specular, shininess, TableMetrics.TABLE_BRUSH_CENTER, resourceManager);
    }

    public GlossyReflectiveMaterial(Vector3f brushCenter, ResourceManager resourceManager) {
        this(new ColorRGBA(0.35f, 0.1f), ColorRGB.WHITE, 100f, brushCenter, resourceManager);
    }

    public GlossyReflectiveMaterial(ResourceManager resourceManager) {
        this(TableMetrics.TABLE_BRUSH_CENTER, resourceManager);
    }

    @Override
    public void activate(RenderContext context) {
        shader.bind();
        context.applyCommonUniforms(shader);
        shader.applyUniform("uDiffuse", diffuse);

        // uSpecular is set only when the shader declares it, so a shader without a specular term
        // still works.
        if (shader.hasUniform("uSpecular")) {
            shader.applyUniform("uSpecular", specular);
        }
        topViewTexture.bind(shader, "uTopViewTexture");
        surfaceTexture.bind(shader, "uSurfaceTexture", 2);
        skymap.bind(shader, "uSkymapTexture", 3);
        shader.applyUniform("uBrushCenter", brushCenter);
    }

    @Override
    public void deactivate(RenderContext context) {
        skymap.unbind(3);
        surfaceTexture.unbind(2);
        topViewTexture.getDepthTexture().unbind(1);
        topViewTexture.unbind();
        shader.unbind();
    }
}
