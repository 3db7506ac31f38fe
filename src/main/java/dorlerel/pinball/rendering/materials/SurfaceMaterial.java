/*
 * Draws the table surface with the "shaders/surface" shader from three textures built out of the
 * TableSurface: colors, emission and light areas. Each activate packs the surface's light-area
 * flags into a four-integer bit mask. It passes that mask with the ball positions and tint, and
 * binds the textures to units 0 to 2. deactivate unbinds them and disables blending.
 */
package dorlerel.pinball.rendering.materials;

import java.io.IOException;

import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.Dependency;
import dorlerel.engine3d.gl.resource.ResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.world.table.surface.SurfaceLightAreaManager;
import dorlerel.pinball.world.table.surface.TableSurface;

public class SurfaceMaterial extends Material {
    private final Texture texture;
    private final Texture emissionTexture;
    private final Texture areasTexture;
    private final ColorRGBA color;
    /**
     * Source of the per-area light flags, read again on every activate.
     */
    private SurfaceLightAreaManager surfaceLightAreaManager;
    /**
     * Scratch mask of 128 bits shared by all instances. It is zeroed at the start of each
     * activate, so no bits carry over between materials or frames.
     */
    private static int[] lightInts = new int[4];

    public SurfaceMaterial(ColorRGBA color, ResourceManager resourceManager, TableSurface surface) {
        super(resourceManager.getShader("shaders/surface"));
        this.color = color;
        surfaceLightAreaManager = surface.getSurfaceLightAreaManager();

        texture = resourceManager.getTexture(new ColorsTextureCreator(surface));
        emissionTexture = resourceManager.getTexture(new EmissionTextureCreator(surface));
        areasTexture = resourceManager.getTexture(new AreasTextureCreator(surface));
        // Only the areas texture gets the EXACT filter; colors and emission keep the filter they
        // were created with.
        areasTexture.setFilter(Texture.Filter.EXACT);
    }

    @Override
    public void activate(RenderContext context) {
        shader.bind();
        context.applyCommonUniforms(shader);
        shader.applyUniform("uDiffuse", color);
        boolean[] lights = surfaceLightAreaManager.getLights();
        for (int i = 0; i < lightInts.length; i++) {
            lightInts[i] = 0;
        }
        // pack the enabled light areas into a bit mask of four 32 bit integers
        for (int i = 0; i < lights.length; i++) {
            if (lights[i]) {
                lightInts[i / 32] |= (1 << (i % 32));
            }
        }
        shader.applyUniformUvec4("uAreasEnabled", lightInts);
        shader.applyUniform("uBallPositions", context.getBallPositions());
        texture.bind(shader, "uTexture", 0);
        emissionTexture.bind(shader, "uEmissionTexture", 1);
        areasTexture.bind(shader, "uAreasTexture", 2);

        // Alpha blending is enabled only under RENDER_MIRRORS, but deactivate always disables blending.
        if (context.isFlag(RenderContext.RENDER_MIRRORS)) {
            UtilGL.enableBlend(UtilGL.BlendMode.ALPHA_BLEND);
        }
    }

    @Override
    public void deactivate(RenderContext context) {
        areasTexture.unbind(2);
        emissionTexture.unbind(1);
        texture.unbind(0);
        shader.unbind();
        UtilGL.disableBlend();
    }

    private static class AreasTextureCreator extends TextureCreator {
        protected AreasTextureCreator(TableSurface tableSurface) {
            super(tableSurface, "areas");
        }

        @Override
        public Texture create() throws IOException {
            return new ImageTexture(getKey(), tableSurface.getAreas());
        }
    }

    private static class EmissionTextureCreator extends TextureCreator {
        protected EmissionTextureCreator(TableSurface tableSurface) {
            super(tableSurface, "emission");
        }

        @Override
        public Texture create() throws IOException {
            return new ImageTexture(getKey(), tableSurface.getEmission());
        }
    }

    private static class ColorsTextureCreator extends TextureCreator {
        protected ColorsTextureCreator(TableSurface tableSurface) {
            super(tableSurface, "colors");
        }

        @Override
        public Texture create() throws IOException {
            return new ImageTexture(getKey(), tableSurface.getColors());
        }
    }

    /**
     * Shared base of the three creators. The key is "Surface " plus the kind, e.g. "Surface
     * colors", and no creator declares dependencies, so only create differs between them.
     */
    private static abstract class TextureCreator implements ResourceCreator<Texture> {
        protected final TableSurface tableSurface;
        private final String key;

        protected TextureCreator(TableSurface tableSurface, String key) {
            this.tableSurface = tableSurface;
            this.key = key;
        }

        @Override
        public String getKey() {
            return "Surface " + key;
        }

        @Override
        public Dependency[] getDependencies() {
            return new Dependency[0];
        }
    }
}
