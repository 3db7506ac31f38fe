/*
 * Composes an HDR frame with bloom. The scene renders into a 16-bit float offscreen texture, and
 * the bright parts are extracted into a smaller texture. They are blurred horizontally into a
 * second small texture and vertically back. Tone mapping combines the full frame and the blurred
 * brights. setTextOverlay later re-tunes the same two shaders and can swap the main texture for a
 * text texture.
 */
package dorlerel.pinball.rendering.effects;

import java.io.IOException;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.rendering.Composer;
import dorlerel.engine3d.gl.rendering.FullScreenQuad;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.Renderable;

public class HDRRender extends Composer {

	private static final float MAIN_FACTOR = 1f;
	private static final float BLOOM_FACTOR = 1.5f;
	
	private static final int BLOOM_RADIUS = 9;

	private static final float BLOOM_TOLERANCE = 0.5f;
	private static final float OVERBRIGHT_TOLERANCE = 2.0f;
	
	private final Shader toneMappingShader;
	private final Shader extractBrightsShader;
	private final FullScreenQuad fullScreenQuad;
	private final FBOTexture hdrOffscreen;
	
	private Texture textOverlayTexture;
	private float textOverlayFade;
	
	public HDRRender(
			Renderable scene,
			int blurOffscreenWidth,
			int blurOffscreenHeight,
			int offscreenWidth,
			int offscreenHeight,
			ResourceManager resourceManager) {
		
		toneMappingShader = resourceManager.getShader("shaders/tone_mapping");
		extractBrightsShader = resourceManager.getShader("shaders/brights");
		// The post-load steps set the defaults each time a shader loads; setTextOverlay overrides
		// them afterwards.
		extractBrightsShader.addPostloadStep(new Shader.LoadCallback() {
			
			@Override
			public void load(Shader shader) {
				shader.applyUniform("uTolerance", BLOOM_TOLERANCE);
			}
		});
		
		toneMappingShader.addPostloadStep(new Shader.LoadCallback() {
			
			@Override
			public void load(Shader shader) {
				shader.applyUniform("uMainFactor", MAIN_FACTOR);
				shader.applyUniform("uBloomFactor", BLOOM_FACTOR);
				shader.applyUniform("uTolerance", BLOOM_TOLERANCE);
				shader.applyUniform("uBrightTolerance", OVERBRIGHT_TOLERANCE);
			}
		});
		
		// A width of -1 selects the overload without an explicit size.
		if (offscreenWidth != -1) {
			hdrOffscreen = resourceManager.getRenderedTexture(
					"HDR fullsize offscreen " + offscreenWidth + "x" + offscreenHeight, Texture.Format.RGB16F,
					offscreenWidth, offscreenHeight);
		} else {
			hdrOffscreen = resourceManager.getRenderedTexture(
					"HDR fullsize offscreen", Texture.Format.RGB16F);
		}
		
		FBOTexture blurredOffscreen1 = resourceManager.getRenderedTexture(
				"Bloom blur offscreen 1", Texture.Format.RGB16F, blurOffscreenWidth, blurOffscreenHeight);
		
		FBOTexture blurredOffscreen2 = resourceManager.getRenderedTexture(
				"Bloom blur offscreen 2", Texture.Format.RGB16F, blurOffscreenWidth, blurOffscreenHeight);

		addRenderable(hdrOffscreen, scene);

		// Brights go into blurredOffscreen2 so that the ping-pong below ends with the finished
		// blur in that same texture, which is the one tone mapping reads.
		addRenderable(blurredOffscreen2, new FullScreenQuad(
				"HDR extract brights", hdrOffscreen, extractBrightsShader,
				FullScreenQuad.RenderStyle.SOLID_RENDER, resourceManager));

		try {
			final BlurPass horizontalBlurPass = new BlurPass(resourceManager,
					blurredOffscreen2, BlurPass.Direction.HORIZONTAL,
					BlurPass.Distribution.GAUSSIAN, BLOOM_RADIUS);
			final BlurPass verticalBlurPass = new BlurPass(resourceManager,
					blurredOffscreen1, BlurPass.Direction.VERTICAL,
					BlurPass.Distribution.GAUSSIAN, BLOOM_RADIUS);
			// One iteration: horizontal reads 2 and writes 1, vertical reads 1 and writes 2. More
			// iterations would keep the result in texture 2.
			for (int i = 0; i < 1; i++) {
				addRenderable(blurredOffscreen1, horizontalBlurPass);
				addRenderable(blurredOffscreen2, verticalBlurPass);
			}
		} catch (IOException e) {
			// If the blur shaders fail, tone mapping still reads blurredOffscreen2, now holding
			// the unblurred brights.
			e.printStackTrace();
		}

		fullScreenQuad = new FullScreenQuad("HDR tone mapping",
				new Texture[] { hdrOffscreen, blurredOffscreen2 }, new String[] {
						"uMainTexture", "uBloomTexture" },
						toneMappingShader, FullScreenQuad.RenderStyle.SOLID_RENDER, resourceManager);

		addRenderable(fullScreenQuad);
	}
	
	/**
	 * fade interpolates linearly from the normal settings at 0 to the text settings at 1; at fade
	 * 0.5 the main factor is 0.5, the bloom factor 0.85 and the tolerance 0.25.
	 */
	public void setTextOverlay(Texture text, float fade) {
		textOverlayTexture = text;
		textOverlayFade = fade;
		
		float mainFactorL = 0.0f; //Don't use texture color in text overlay light-mode
		float bloomFactorL = 0.2f;
		float toleranceL = 0.0f; //Everything is a potential bloom target
		
		float mainFactor = mainFactorL * fade + MAIN_FACTOR * (1-fade);
		float bloomFactor = bloomFactorL * fade + BLOOM_FACTOR * (1-fade);
		float tolerance = toleranceL * fade + BLOOM_TOLERANCE * (1-fade);
		
		// At full fade the main factor is set back to 1 instead of 0.
		if (fade == 1) {
			mainFactor = MAIN_FACTOR;
		}
		
		// Uniforms apply to the bound program, so each shader is bound around its updates; both
		// receive the same tolerance so extraction and tone mapping agree.
		toneMappingShader.bind();
		toneMappingShader.applyUniform("uMainFactor", mainFactor);
		toneMappingShader.applyUniform("uBloomFactor", bloomFactor);
		toneMappingShader.applyUniform("uTolerance", tolerance);
		toneMappingShader.unbind();
		
		extractBrightsShader.bind();
		extractBrightsShader.applyUniform("uTolerance", tolerance);
		extractBrightsShader.unbind();
		
		fullScreenQuad.setTexture("uMainTexture",
				textOverlayTexture != null ? textOverlayTexture : hdrOffscreen);
	}
}
