/*
 * Adapts an AWT painter into an ImageTexture pixel source. getPixels paints with antialiasing into
 * a new BufferedImage of the configured size and then repacks its pixels into a direct ByteBuffer
 * as RGB8 or RGBA8. hasAlpha picks both the image type and the reported format, so the two always
 * agree. Rows are written bottom-first to match OpenGL's origin. Each call paints again from
 * scratch.
 */
package dorlerel.pinball.rendering.texturing;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;

import org.lwjgl.BufferUtils;

public class PaintedImageGenerator implements ImageTexture.ImageGenerator
{
	private final int width;
	private final int height;
	private final boolean hasAlpha;
	private final ImagePainter painter;
	
	public PaintedImageGenerator(int width, int height, boolean hasAlpha, ImagePainter painter)
	{
		this.width = width;
		this.height = height;
		this.hasAlpha = hasAlpha;
		this.painter = painter;
	}
	
	@Override
	public int getWidth()
	{
		return width;
	}
	
	@Override
	public int getHeight()
	{
		return height;
	}
	
	@Override
	public Texture.Format getFormat()
	{
		return hasAlpha ? Texture.Format.RGBA8 : Texture.Format.RGB8;
	}
	
	@Override
	public ByteBuffer getPixels()
	{
		// Create buffered image
		BufferedImage bufferedImage = new BufferedImage(width, height, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D gc = bufferedImage.createGraphics();
		gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		painter.paint(gc, width, height);
		
		// Fetch pixels from image (flipping, so the origin
		// is bottom left, like in OpenGL)
		int[] bufferedImagePixels = new int[width * height];
		// getRGB returns packed ARGB ints in row-major order with a stride of width.
		bufferedImage.getRGB(0, 0, width, height, bufferedImagePixels, 0, width);
		
		// Convert pixels from AWT format to RGB(A)8 format
		ByteBuffer buf = BufferUtils.createByteBuffer(width * height * (hasAlpha ? 4 : 3));
		for (int y = 0; y < height; y++)
		{
			// i starts at the mirrored source row; with height 4, y = 0 reads from index 3 ×
			// width.
			for (int x = 0, i = (height - 1 - y) * width; x < width; x++, i++)
			{
				// The shifts pull out the red, green and blue bytes, and the byte cast keeps the
				// low eight bits; alpha (bits 24–31) comes last to give RGBA order.
				buf.put((byte) (bufferedImagePixels[i] >> 16));
				buf.put((byte) (bufferedImagePixels[i] >> 8));
				buf.put((byte) (bufferedImagePixels[i]));
				if (hasAlpha)
					buf.put((byte) (bufferedImagePixels[i] >> 24));
			}
		}
		buf.flip();
		return buf;
	}
	
	/**
	 * The painter receives the target size so it can scale what it draws.
	 */
	public static interface ImagePainter
	{
		public void paint(Graphics2D gc, int width, int height);
	}
}
