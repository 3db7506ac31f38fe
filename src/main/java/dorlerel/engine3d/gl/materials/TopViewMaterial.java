package dorlerel.engine3d.gl.materials;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;

/**
 * Material only using a diffuse color. Requires shaders/top_view
 * 
 */
public class TopViewMaterial extends Material {
	private final ColorRGBA diffuse;

	/**
	 * Construct top-view material
	 * 
	 * @param diffuse
	 *            Diffuse color
	 * @param resourceManager
	 *            Manager to load required resources
	 */
	public TopViewMaterial(ColorRGBA diffuse, ResourceManager resourceManager) {
		super(resourceManager.getShader("shaders/top_view"));

		this.diffuse = diffuse;
	}

	@Override
	public void activate(RenderContext context) {
		// The shader is bound before uniforms are set, since OpenGL uniform calls go to the bound
		// program.
		shader.bind();
		context.applyCommonUniforms(shader);
		shader.applyUniform("uDiffuse", diffuse);
	}

	@Override
	public void deactivate(RenderContext context) {
		// Only unbinds. Uniform values stay stored in the program.
		shader.unbind();
	}
}
