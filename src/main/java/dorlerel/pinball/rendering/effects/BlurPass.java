/*
 * Builds one direction of a blur as a full-screen pass that draws the given texture through a
 * shader generated for one radius, direction, distribution and texture size. createShader asks the
 * resource manager for that shader under a key holding all four values. The loader expands each
 * marker line of the blur template into 2r weighted, offset sampling lines. A two-dimensional blur
 * chains a horizontal and a vertical pass through a second texture, as the composers in this
 * package do.
 */
package dorlerel.pinball.rendering.effects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.rendering.FullScreenQuad;
import dorlerel.engine3d.gl.resource.FileResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.resource.ResourceUtil;
import dorlerel.engine3d.gl.texturing.Texture;

import org.lwjgl.util.vector.Vector2f;

public class BlurPass extends FullScreenQuad {
	
	public enum Direction {
		HORIZONTAL, VERTICAL
	}

	public enum Distribution {
		BOX, GAUSSIAN
	}

	/**
	 * Offsets are baked from the texture's current width and height, so the shader only fits
	 * textures of that size.
	 */
	public BlurPass(RenderTarget rt, ResourceManager rm, Texture mainTexture, Direction direction, Distribution distribution, int r)
			throws IOException {
		super(
				"Blur pass " + direction.name().toLowerCase(),
				rt,
				mainTexture,
				createShader(
						rm,
						new Vector2f(mainTexture.getWidth(), mainTexture
								.getHeight()), direction, distribution, r),
				RenderStyle.CLEAR_AND_RENDER, rm);
	}

	public BlurPass(ResourceManager rm, Texture mainTexture, Direction direction, Distribution distribution, int r)
			throws IOException {
		this(null, rm, mainTexture, direction, distribution, r);
	}

	private static Shader createShader(ResourceManager resourceManager,
			final Vector2f size, final Direction direction,
			final Distribution distribution, final int r) throws IOException {
		// Every input that changes the generated source is part of the key, so passes with equal
		// settings share one shader, and any difference, even in texture size, yields a separate
		// one.
		String key = "Blur radius:" + r + " direction:" + direction.name() + " distribution:" + distribution.name() + " size:" + size.toString();
		return resourceManager.getShader(new FileResourceCreator<Shader>(key,
				"shaders/blur.vert", "shaders/blur.template") {
			
			@Override
			public Shader create() throws IOException {
				return new Shader("Blur shader", new Shader.ShaderLoader() {
					
					@Override
					public Shader.ShaderInfo load() {
						try {
							InputStream is = ResourceUtil.getResource("shaders/blur.template");
							BufferedReader reader = new BufferedReader(new InputStreamReader(is));
							StringBuilder newFragment = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								// A line starting with '#' and a digit is a sample template: its
								// first two characters are dropped and it is written once per tap
								// with $weight, $xOffset and $yOffset filled in; with r = 0 no
								// taps exist and the line disappears.
								if (line.startsWith("#") && Character.isDigit(line.charAt(1))) {
									Vector2f texel = new Vector2f(1f / size.x, 1f / size.y);
		
									float totalFactor = 0f;
									// Taps are stored symmetrically: index r + i holds the
									// positive offset and r - 1 - i its mirror.
									float[] weights = new float[r * 2];
									float[] offsets = new float[r * 2];    
		
									for (int i = 0; i < r; i++) {
										float curveValueFrom = 0f;
										float curveValueTo = 0f;
		
										// Each tap covers texels 2i and 2i+1 and sits between them
										// at 2i + factor, so linear filtering blends the two in
										// the ratio of their curve values.
										float resultFrom = i * 2;
										float resultTo = i * 2 + 1;
		
										switch (distribution) {
										case BOX:
											curveValueFrom = getBoxValue(resultFrom, r * 2);
											curveValueTo = getBoxValue(resultTo, r * 2);
											break;
										case GAUSSIAN:
											curveValueFrom = getGaussianValue(resultFrom, r * r);
											curveValueTo = getGaussianValue(resultTo, r * r);
											break;
										}
		
										float factor;
										float weight;
		
										// Texel 0 is shared by both mirrored first taps, so it
										// counts half. With BOX and r = 2, i = 0 gives factor 2/3
										// and weight 0.1875, and i = 1 gives factor 0.5 and weight
										// 0.25, so the offsets are ±0.667 and ±2.5.
										if (i == 0) {
											// Correction for first element
											factor = curveValueTo / (curveValueFrom * 0.5f + curveValueTo);
											weight = 3f * curveValueFrom / 4f;
										} else {
											factor = curveValueTo / (curveValueFrom + curveValueTo);
											weight = curveValueFrom;
										}
		
										// Add 2 samples at once
										float result = resultFrom + factor;
										offsets[r + i] = result;
										weights[r + i] = weight;
		
										// Add mirrored sample
										offsets[r - 1 - i] = -result;
										weights[r - 1 - i] = weight;
		
										// Add to total weight
										totalFactor += 2 * (weight * (1f - factor) + weight * factor);
									}
		
									// Write elements to shader source
									for (int i = 0; i < offsets.length; i++) {
										float offset = offsets[i];
		
										float w = weights[i];
										// Dividing by the sum of all raw weights makes the written
										// weights add up to 1; in the BOX example the sum is
										// 0.875, giving 0.214 for the inner taps and 0.286 for the
										// outer ones.
										float weight = w / totalFactor;
		
										// Texel offsets become texture coordinates: 2.5 texels on
										// a 512-wide texture is about 0.0049. The unused axis is
										// zeroed here for x and through k for y.
										float xOffset = offset * texel.x * (direction == Direction.HORIZONTAL ? 1 : 0);
										float yOffset = offset * texel.y;
		
										int k = (direction == Direction.VERTICAL ? 1 : 0);
										String element = line.substring(2)
												.replace("$weight", Double.toString(weight))
												.replace("$xOffset", Double.toString(xOffset))
												.replace("$yOffset", Double.toString(yOffset*k));
										newFragment.append(element).append('\n');
									}
								} else {
									newFragment.append(line).append('\n');
								}
							}
							reader.close();

							String vs = Shader.getShaderCode("shaders/blur.vert");
							String fs = newFragment.toString();
							Shader.ShaderInfo shaderInfo = new Shader.ShaderInfo("shaders/blur", vs, fs, null, "shaders/blur.vert", "shaders/blur.template", null);
							return shaderInfo;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// A read failure prints the stack trace and yields null instead of shader
						// info.
						return null;
					}
				});
			}
		});
	}
	
	private static float getBoxValue(float x, int r) {
		// Ignores x, so every sample gets the same value; the caller passes 2r, the number of
		// texels covered.
		return 1f / r;
	}

	/**
	 * Normal density with the second argument as the variance; the caller passes r * r, so at x =
	 * r the value is exp(-0.5), about 0.61 of the peak.
	 */
	private static float getGaussianValue(float x, int sigma) { /* Normal distribution */ 
		return (float) (1.0/Math.sqrt(2*sigma*Math.PI)*Math.exp(-x*x/(2*sigma)));
	}
}
