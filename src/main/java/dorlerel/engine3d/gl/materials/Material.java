package dorlerel.engine3d.gl.materials;

import java.util.Collection;
import java.util.Collections;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.gl.Shader;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;

/**
 * Material class
 * 
 */
public abstract class Material implements LOD<Material> {
	/**
	 * Shader used by material
	 */
	protected final Shader shader;

	/**
	 * Initialize material
	 * 
	 * @param shader
	 *            Reference to a shader used to render the material
	 */
	public Material(Shader shader) {
		this.shader = shader;
	}

	/**
	 * Activate material
	 * 
	 * @param context
	 *            Holds general information about rendering
	 */
	public abstract void activate(RenderContext context);

	/**
	 * Deactivate material
	 * 
	 * @param context
	 *            Holds general information about rendering
	 */
	public abstract void deactivate(RenderContext context);

	/**
	 * @return TRUE if material is translucent, which means it should be rendered
	 *         after all non-translucent materials. In consequence scene can't
	 *         be completely rendered in one pass if there are translucent
	 *         materials in use
	 */
	public boolean isTranslucent() {
		// Opaque by default. Subclasses that blend override this so they can be drawn after opaque
		// ones.
		return false;
	}

	/**
	 * @return Shader used by material
	 */
	public Shader getShader() {
		return shader;
	}

	@Override
	public Material get(DetailLevel detail) {
		// A material has only one level. Every detail level returns this instance, and getLevels
		// reports DEFAULT alone.
		return this;
	}

	@Override
	public Collection<DetailLevel> getLevels() {
		return Collections.singleton(DetailLevel.DEFAULT);
	}
}
