/*
 * Renders the world from its top-view camera into the texture the glossy reflective material
 * samples. It then softens the result with a radius-1 Gaussian blur, going horizontally into a
 * same-size offscreen buffer and vertically back into that texture.
 */
package dorlerel.pinball.rendering.effects;

import java.io.IOException;

import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.rendering.ClearPass;
import dorlerel.engine3d.gl.rendering.Composer;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.RenderedTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.world.PinballWorld;

public class RenderGlossyReflectionMap extends Composer {
	
	private final PinballWorld world;
	
	public RenderGlossyReflectionMap(PinballWorld world, ResourceManager resourceManager) {
		this(world, resourceManager, resourceManager.getTexture(GlossyReflectiveMaterial.TEXTURE));
	}
	
	/**
	 * The texture is passed as a parameter because it is needed both for super and for sizing the
	 * buffer, and super must be called first.
	 */
	private RenderGlossyReflectionMap(PinballWorld world, ResourceManager resourceManager, RenderedTexture target) {
		super(target);
		this.world = world;
		
		addRenderable(new ClearPass(new ColorRGBA(ColorRGB.BLACK, 1f), true, true, true));
		addRenderable(new RenderWorldPass());
		
		try {
			FBOTexture offscreenBuffer = resourceManager.getRenderedTexture("Glossy blur offscreen", Texture.Format.RGB16F, target.getWidth(), target.getHeight());
			
			// Radius 1 gives two taps per direction: the Gaussian yields factor 0.548, so the taps
			// sit at ±0.548 texels with weight 0.5 each.
			BlurPass horizontalBlur = new BlurPass(resourceManager, target, BlurPass.Direction.HORIZONTAL, BlurPass.Distribution.GAUSSIAN, 1);
			BlurPass verticalBlur = new BlurPass(resourceManager, offscreenBuffer, BlurPass.Direction.VERTICAL, BlurPass.Distribution.GAUSSIAN, 1);
			
			addRenderable(offscreenBuffer, horizontalBlur);
			// Added without a texture, so it writes to the composer's target, completing the round
			// trip.
			addRenderable(verticalBlur);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private class RenderWorldPass implements Renderable {

		@Override
		public void render(RenderContext renderContext) {
			Camera cam = world.getTopViewCamera();
			cam.activate(renderContext);
			
			RenderContext rc = new RenderContext(renderContext, cam, RenderContext.RENDERPASS_PREPARE_TOP_VIEW);
			world.render(rc);
		}
	}
}
