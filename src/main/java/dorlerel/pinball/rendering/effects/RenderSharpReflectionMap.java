/*
 * Renders the world from its top-view camera into the texture used by the sharp reflective
 * material, after clearing it to opaque black. Unlike the glossy version, no blur follows.
 */
package dorlerel.pinball.rendering.effects;

import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.rendering.ClearPass;
import dorlerel.engine3d.gl.rendering.Composer;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.world.PinballWorld;

public class RenderSharpReflectionMap extends Composer {
	
	private final PinballWorld world;
	
	public RenderSharpReflectionMap(PinballWorld world, ResourceManager resourceManager) {
		super(resourceManager.getTexture(SharpReflectiveMaterial.TEXTURE));
		this.world = world;
		
		addRenderable(new ClearPass(new ColorRGBA(ColorRGB.BLACK, 1f), true, true, true));
		addRenderable(new RenderWorldPass());
	}
	
	private class RenderWorldPass implements Renderable {

		@Override
		public void render(RenderContext renderContext) {
			// The camera is activated first; the derived context marks this render as the top-view
			// preparation pass.
			Camera cam = world.getTopViewCamera();
			cam.activate(renderContext);
			
			RenderContext rc = new RenderContext(renderContext, cam, RenderContext.RENDERPASS_PREPARE_TOP_VIEW);
			world.render(rc);
		}
	}
}
