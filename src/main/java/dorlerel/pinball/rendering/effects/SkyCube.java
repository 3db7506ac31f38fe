/*
 * Draws a cube-map sky with a shared quad mesh and the skybox shader, passing the camera's
 * world-to-camera matrix. While drawing, it turns off face culling and depth writes. Afterwards it
 * restores depth writes only if they were on, and always re-enables culling.
 */
package dorlerel.pinball.rendering.effects;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.rendering.RenderPass;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class SkyCube extends RenderPass {

	public static final String SKYBOX_NAME = "textures/Background.png";
	public static final String SKYBOX_NAME_SMALL = "textures/Background_16.png";
	
	private final Texture cubeMap;
	private final Shader shader;
	private final MeshGL mesh;
	
	public SkyCube(ResourceManager resourceManager) {
		cubeMap = resourceManager.getCubemapTexture(SKYBOX_NAME);
		shader =  resourceManager.getShader("shaders/skybox");
		
		mesh = resourceManager.getMesh("Skybox quad", new MeshGL.MeshLoader() {
			
			@Override
			public Mesh load() {
				
				// The quad spans -1 to 1 in x and y at z = 1; the mesh is cached under its name,
				// so every instance shares it.
				Vertex v0 = new Vertex(new Vector3f(-1, -1, 1), new Vector2f(0, 0));
				Vertex v1 = new Vertex(new Vector3f(1, -1, 1), new Vector2f(1, 0));
				Vertex v2 = new Vertex(new Vector3f(1, 1, 1), new Vector2f(1, 1));
				Vertex v3 = new Vertex(new Vector3f(-1, 1, 1), new Vector2f(0, 1));
				return new Mesh(false, new Polygon(v0, v1, v2, v3));
			}
		});
	}
	
	@Override
	protected void doRender(RenderContext parentRenderContext) {
		// Culling is off so the quad's winding cannot hide it.
		GL11.glDisable(GL11.GL_CULL_FACE);
		
		boolean depthWriteEnabled = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		// Depth writes are off so the sky leaves the depth buffer untouched for later geometry;
		// the previous state is saved first.
		GL11.glDepthMask(false);
		
		shader.bind();
		
		parentRenderContext.applyCommonUniforms(shader);
		shader.applyUniform("uWorldToCameraMatrix", parentRenderContext.getCamera().getWorldToCameraMatrix());
		
		cubeMap.bind(shader, "uTexture");
		mesh.render(parentRenderContext);
		cubeMap.unbind();
		
		shader.unbind();
		
		if (depthWriteEnabled) {
			GL11.glDepthMask(true);
		}
		
		GL11.glEnable(GL11.GL_CULL_FACE);
	}
}
