/*
 * Reuses the diffuse environment material, tinted with a ColorRGBA built from the single value
 * 1.5f.
 */
package dorlerel.pinball.rendering.materials;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.util.ColorRGBA;

/**
 * Material for rubber
 *
 */
public class RubberBandMaterial extends DiffuseEnvironmentMaterial {
    public RubberBandMaterial(ResourceManager resourceManager) {
        super(new ColorRGBA(1.5f), resourceManager);
    }
}
