package dorlerel.engine3d.gl.rendering;

import java.nio.FloatBuffer;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Renders the full screen as quad
 * 
 */
public class FullScreenQuad extends RenderPass {
	/**
	 * Render style
	 */
	public enum RenderStyle {
		/**
		 * Render without affecting existing pixels (no alpha-blending, depth-test,
		 * ...)
		 */
		SOLID_RENDER,

		/**
		 * Clear color-buffer and render without affecting existing pixels
		 */
		CLEAR_AND_RENDER,

		/**
		 * Render applying texture alpha
		 */
		ALPHA_BLEND,

		/**
		 * Render applying additive blending
		 */
		ADDITIVE
	}

	private static final FloatBuffer vertexData = BufferUtils.createFloatBuffer(32);

	static {
		vertexData.put(new float[] { -1, -1, 0, 0, 1, -1, 1, 0, 1, 1, 1, 1, -1, 1, 0, 1 });
	}

	/**
	 * Textures used for rendering
	 */
	private final Texture[] textures;

	/**
	 * Uniform names used for textures
	 */
	private final String[] textureUniforms;

	/**
	 * Shader to use
	 */
	private final Shader shader;

	/**
	 * Render style to use
	 */
	private final RenderStyle renderStyle;

	/**
	 * Mesh used for rendering
	 */
	private final MeshGL mesh;

	/**
	 * Constructor
	 * 
	 * @param meshName
	 *            Name of the mesh, which is expected to be rectangle centered at
	 *            (0,0,0) with planar distance -1 to +1 in x/y direction and
	 *            uv-coordinates ranging from (0,0) to (1,1)
	 * @param target
	 *            Rendered target to use
	 * @param textures
	 *            Textures to render (index should match with textureUniforms)
	 * @param textureUniforms
	 *            Uniform names of textures to render
	 * @param shader
	 *            Shader-program used for rendering
	 * @param renderStyle
	 *            Render style to use. This defines OpenGL-states
	 * @param resourceManager
	 *            Manager to load required resources
	 */
	public FullScreenQuad(String meshName, RenderTarget target, Texture[] textures,
			String[] textureUniforms, Shader shader, RenderStyle renderStyle,
			ResourceManager resourceManager) {
		super(target);
		// The arrays are kept by reference, so setTexture writes into the caller's textures array.
		// textureUniforms must be at least as long as textures.
		this.textures = textures;
		this.textureUniforms = textureUniforms;
		this.shader = shader;
		this.renderStyle = renderStyle;
		// The loader builds a quad spanning -1 to +1 in x and y with uv 0 to 1, the layout the
		// meshName doc expects.
		this.mesh = resourceManager.getMesh(meshName, new MeshGL.MeshLoader() {
			@Override
			public Mesh load() {
				return new Mesh(false, new Polygon(
						new Vertex(new Vector3f(-1, -1, 0), new Vector2f(0, 0)),
						new Vertex(new Vector3f(+1, -1, 0), new Vector2f(1, 0)),
						new Vertex(new Vector3f(+1, +1, 0), new Vector2f(1, 1)),
						new Vertex(new Vector3f(-1, +1, 0), new Vector2f(0, 1))
						));
				}
		});
	}

	/**
	 * Constructor without render-target
	 * 
	 * @param meshName
	 *            Name of the mesh, which is expected to be rectangle centered at
	 *            (0,0,0) with planar distance -1 to +1 in x/y direction and
	 *            uv-coordinates ranging from (0,0) to (1,1)
	 * @param textures
	 *            Textures to render (index should match with textureUniforms)
	 * @param textureUniforms
	 *            Uniform names of textures to render
	 * @param shader
	 *            Shader-program used for rendering
	 * @param renderStyle
	 *            Render style to use. This defines OpenGL-states
	 * @param resourceManager
	 *            Manager to load required resources
	 */
	public FullScreenQuad(String meshName, Texture[] textures, String[] textureUniforms,
			Shader shader, RenderStyle renderStyle, ResourceManager resourceManager) {
		this(meshName, null, textures, textureUniforms, shader, renderStyle, resourceManager);
	}

	/**
	 * Constructor for single texture (bound to uniform "uTexture")
	 * 
	 * @param meshName
	 *            Name of the mesh, which is expected to be rectangle centered at
	 *            (0,0,0) with planar distance -1 to +1 in x/y direction and
	 *            uv-coordinates ranging from (0,0) to (1,1)
	 * @param target
	 *            Rendered target to use
	 * @param texture
	 *            Texture to render
	 * @param shader
	 *            Shader-program used for rendering
	 * @param renderStyle
	 *            Render style to use. This defines OpenGL-states
	 * @param resourceManager
	 *            Manager to load required resources
	 */
	public FullScreenQuad(String meshName, RenderTarget target, Texture texture, Shader shader,
			RenderStyle renderStyle, ResourceManager resourceManager) {
		// The single texture goes to unit 0 under uTexture.
		this(meshName, target, new Texture[] { texture }, new String[] { "uTexture" }, shader,
				renderStyle, resourceManager);
	}

	/**
	 * Constructor for single texture (bound to uniform "uTexture") without
	 * render-target
	 * 
	 * @param meshName
	 *            Name of the mesh, which is expected to be rectangle centered at
	 *            (0,0,0) with planar distance -1 to +1 in x/y direction and
	 *            uv-coordinates ranging from (0,0) to (1,1)
	 * @param texture
	 *            Texture to render
	 * @param shader
	 *            Shader-program used for rendering
	 * @param renderStyle
	 *            Render style to use. This defines OpenGL-states
	 * @param resourceManager
	 *            Manager to load required resources
	 */
	public FullScreenQuad(String meshName, Texture texture, Shader shader, RenderStyle renderStyle,
			ResourceManager resourceManager) {
		this(meshName, null, texture, shader, renderStyle, resourceManager);
	}

	@Override
	protected void doRender(RenderContext context) {
		boolean blendingEnabled = false;

		switch (renderStyle) {
		// Clears color only, then falls through to plain rendering. The depth buffer is left as it
		// is.
		case CLEAR_AND_RENDER:
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			//$FALL-THROUGH$
		case SOLID_RENDER:
			break;

		case ALPHA_BLEND:
			blendingEnabled = true;
			UtilGL.enableBlend(UtilGL.BlendMode.ALPHA_BLEND);
			break;

		case ADDITIVE:
			blendingEnabled = true;
			UtilGL.enableBlend(UtilGL.BlendMode.ADDITIVE);
			break;
		}

		// Depth testing is off so the quad always covers the target. It stays off afterwards, so a
		// later pass that needs it must enable it.
		GL11.glDisable(GL11.GL_DEPTH_TEST);

		shader.bind();

		// Texture i is bound to unit i and to uniform textureUniforms[i].
		for (int i = 0; i < textures.length; ++i) {
			Texture texture = textures[i];
			String textureUniform = textureUniforms[i];

			texture.bind(shader, textureUniform, i);
		}

		mesh.render(context);

		// Units are released at the same indices they were bound to.
		for (int i = 0; i < textures.length; ++i) {
			textures[i].unbind(i);
		}

		shader.unbind();

		// Blending is disabled only if this pass enabled it, so the solid styles leave blend state
		// as they found it.
		if (blendingEnabled) {
			UtilGL.disableBlend();
		}
	}

	/**
	 * Set texture for given uniform-name
	 * 
	 * @param uniform
	 *            Uniform-name to change texture for
	 * @param texture
	 *            New texture to use
	 */
	public void setTexture(String uniform, Texture texture) {
		for (int i = 0; i < textures.length; ++i) {
			// Every entry with that name is replaced. An unknown name changes nothing.
			if (textureUniforms[i].equals(uniform)) {
				textures[i] = texture;
			}
		}
	}
}
