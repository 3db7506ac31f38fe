/*
 * Builds a translucent, both-sided material from a 512×512 RGBA pattern that is generated in code,
 * and hands it to SharpReflectiveMaterial with fixed colour settings. The texture is requested
 * from the resource manager through a keyed creator, which builds it from PatternGenerator with
 * repeat wrapping. activate runs the superclass setup and then turns on premultiplied-alpha
 * blending and turns off face culling. deactivate undoes those two in reverse order, unbinds the
 * shader and then calls the superclass. The pattern sums sine waves of the distance from three
 * dots and sharpens the sum into bright bands.
 */
package dorlerel.pinball.rendering.materials;

import java.io.IOException;
import java.nio.ByteBuffer;

import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.resource.AbstractResourceCreator;
import dorlerel.engine3d.gl.resource.ClassDependency;
import dorlerel.engine3d.gl.resource.Dependency;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.engine3d.util.MathUtil;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TopAreaBottomMaterial extends SharpReflectiveMaterial
{
	public TopAreaBottomMaterial(ResourceManager resourceManager)
	{
		// getTexture is static, so the texture can be fetched inside the super call before this
		// object exists.
		super(new ColorRGBA(0.35f, 0.8f), ColorRGB.BLACK, 100.0f, ColorRGB.WHITE, getTexture(resourceManager), resourceManager);
	}
	
	private static Texture getTexture(ResourceManager resourceManager)
	{
		return resourceManager.getTexture(new AbstractResourceCreator<Texture>("Top area bottom texture")
		{
			@Override
			public Texture create() throws IOException
			{
				ImageTexture texture = new ImageTexture(getKey(), new PatternGenerator());
				// Repeat wrapping tiles the pattern wherever texture coordinates leave the 0..1
				// range.
				texture.setWrapMode(Texture.Clamp.REPEAT);
				return texture;
			}
			
			@Override
			public Dependency[] getDependencies()
			{
				return new Dependency[] {new ClassDependency(TopAreaBottomMaterial.class)};
			}
		});
	}
	
	@Override
	public void activate(RenderContext renderContext)
	{
		super.activate(renderContext);
		
		UtilGL.enableBlend(UtilGL.BlendMode.PREMULTIPLIED_ALPHA);
		// Culling is off while the material is active, so back faces are drawn as well; deactivate
		// turns it back on.
		GL11.glDisable(GL11.GL_CULL_FACE);
	}
	
	@Override
	public void deactivate(RenderContext renderContext)
	{
		GL11.glEnable(GL11.GL_CULL_FACE);
		UtilGL.disableBlend();
		
		shader.unbind();
		
		super.deactivate(renderContext);
	}
	
	@Override
	public boolean isTranslucent()
	{
		// Reports true to match the blending that activate enables.
		return true;
	}
	
	private static class PatternGenerator implements ImageTexture.ImageGenerator
	{
		private static final int SIZE = 512;
		
		@Override
		public int getWidth()
		{
			return SIZE;
		}
		
		@Override
		public int getHeight()
		{
			return SIZE;
		}
		
		@Override
		public Texture.Format getFormat()
		{
			return Texture.Format.RGBA8;
		}
		
		@Override
		public ByteBuffer getPixels()
		{
			// Holds four bytes per pixel in RGBA order: 512 × 512 × 4 = 1,048,576 bytes.
			ByteBuffer buffer = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
			
			// Each dot holds an x and y given as fractions of SIZE, followed by a phase offset in
			// radians that is added inside the sine.
			float[][] dots = new float[][]
			{
				new float[] {0.4f, 0.5f, (float) Math.PI / 2.0f},
				new float[] {0.7f, 0.6f, 0.0f},
				new float[] {0.2f, 0.3f, 0.3f},
			};
			float scale = 50.0f;
			float power = 10.0f;
			
			for (int y = 0; y < SIZE; y++)
			{
				for (int x = 0; x < SIZE; x++)
				{
					float value = 0.0f;
					for (float[] dot: dots)
					{
						// Scales offsets so that SIZE pixels span 2 units; for example x = 256 and
						// dot x = 0.4 give (512 − 409.6 + 0.5) / 512 ≈ 0.201.
						float dx = ((float) x * 2.0f - dot[0] * SIZE * 2.0f + 0.5f) / SIZE;
						float dy = ((float) y * 2.0f - dot[1] * SIZE * 2.0f + 0.5f) / SIZE;
						value += (float) Math.sin((float) Math.sqrt(dx * dx + dy * dy) + dot[2]);
					}
					// The sum of the three sines lies in −3..3. Multiplying by scale packs many
					// bands into it, and power steepens each band edge before the clamp to −0.5..1
					// maps the result to 0.25..1. For example, sin = 0.02 gives 0.2, then 0.5 +
					// 0.1 = 0.6.
					value = 0.5f + MathUtil.clamp((float) Math.sin(value * scale) * power, -0.5f, 1.0f) * 0.5f;
					
					// Every channel is multiplied by the same value as alpha, which keeps the
					// colour premultiplied to suit the blend mode.
					byte r = (byte) (0xff * value);
					byte g = (byte) (0x3f * value);
					byte b = (byte) (0x7f * value);
					byte a = (byte) (0xff * value);
					
					buffer.put(r);
					buffer.put(g);
					buffer.put(b);
					buffer.put(a);
				}
			}
			
			// Flipping sets the limit to the bytes written and rewinds to zero, so the reader sees
			// the whole image.
			buffer.flip();
			return buffer;
		}
	}
}
