/*
 * Holds a 2D texture whose pixels come from a TextureLoader, which each constructor builds around
 * one source: a byte buffer, an int or byte array, a BufferedImage, an ImageGenerator or an image
 * resource. load() runs the loader and keeps the resulting TextureInfo, and unload() drops it.
 * loadGl() must come after load(): Texture.loadGl creates and binds the GL texture, this class
 * uploads the stored pixels and builds mipmaps, and postloadGl finishes. getWidth, getHeight and
 * captureImage also read the stored TextureInfo, so they need load() first.
 */
package dorlerel.engine3d.gl.texturing;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import dorlerel.engine3d.util.ImageUtil;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class ImageTexture extends Texture {
	
	/**
	 * Produces a fresh TextureInfo on every load(), so a texture can be unloaded and loaded again.
	 */
	private final TextureLoader loader;
	/**
	 * Null until load() runs, null again after unload(), and also null if a resource loader
	 * failed.
	 */
	private TextureInfo textureInfo;

	public ImageTexture(String name, TextureLoader loader, Filter filter) {
		super(name, Type.TYPE_2D, filter);
		
		this.loader = loader;
	}

	public ImageTexture(String name, TextureLoader loader) {
		this(name, loader, Filter.TRILINEAR);
	}
	
	public ImageTexture(String name, final int width, final int height, final Format format, final ByteBuffer pixels) {
		this(name, new TextureLoader() {
			@Override
			public TextureInfo load() {
				return new TextureInfo(width, height, format, pixels);
			}
		});
	}
	
	public ImageTexture(String name, final int width, final int height, final Format format, final int[] pixels) {
		this(name, new TextureLoader() {
			@Override
			public TextureInfo load() {
				// RGB8 takes three bytes per ARGB int, in R, G, B order.
				if (format == Format.RGB8) {
					return new TextureInfo(width, height, format, pixels);
				}
				// Each int becomes four bytes, in the buffer's byte order; RGBA8 ints are ARGB and
				// are stored as R, G, B, A bytes.
				ByteBuffer buffer = BufferUtils.createByteBuffer(pixels.length * 4);
				if (format == Format.RGBA8) {
					// Big-endian order writes each int from its high byte down, so after rotation
					// 0xAARRGGBB becomes 0xRRGGBBAA and lands as bytes RR, GG, BB, AA.
					buffer.order(ByteOrder.BIG_ENDIAN);
				}
				IntBuffer intBuffer = buffer.asIntBuffer();
				for (int pixel : pixels) {
					intBuffer.put(format == Format.RGBA8 ? Integer.rotateLeft(pixel, 8) : pixel);
				}
				// Only the int view moves while writing, so the byte buffer itself still has
				// position 0 and limit pixels.length * 4, which is what glTexImage2D reads.
				intBuffer.flip();
				
				return new TextureInfo(width, height, format, buffer);
			}
		});
	}
	
	public ImageTexture(String name, final int width, final int height, final Format format, final byte[] data) {
		this(name, new TextureLoader() {
			@Override
			public TextureInfo load() {
				ByteBuffer buffer = BufferUtils.createByteBuffer(data.length);
				buffer.put(data);
				// The flip sets the limit to data.length and rewinds, so the upload reads exactly
				// the copied bytes.
				buffer.flip();
				
				return new TextureInfo(width, height, format, buffer);
			}
		});
	}
	
	public ImageTexture(String name, final BufferedImage image) {
		this(name, new TextureLoader() {
			@Override
			public TextureInfo load() {
				return new TextureInfo(image);
			}
		});
	}

	public ImageTexture(String name, final ImageGenerator generator) {
		this(name, new TextureLoader() {
			@Override
			public TextureInfo load() {
				return new TextureInfo(generator.getWidth(), generator.getHeight(), generator.getFormat(), generator.getPixels());
			}
		});
	}

	public ImageTexture(final String resourceName) {
		// The display name is derived from the resource path.
		this("Image texture " + resourceName, new TextureLoader() {
			@Override
			public TextureInfo load() {
				try {
					return new TextureInfo(ImageUtil.loadImageResource(resourceName));
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	@Override
	public void load() {
		textureInfo = loader.load();
	}
	
	@Override
	public void unload() {
		textureInfo = null;
	}
	
	@Override
	public int getWidth() {
		return textureInfo.width;
	}

	@Override
	public int getHeight() {
		return textureInfo.height;
	}
	
	@Override
	public BufferedImage captureImage() {
		int[] pixels;
		int width;
		int height;
		
		// The duplicate shares the bytes but has its own position, so reading here does not move
		// the stored buffer that loadGl uploads.
		ByteBuffer buffer = textureInfo.pixels.duplicate();
		buffer.rewind();
		width = getWidth();
		height = getHeight();
		// The decode assumes four bytes per pixel in R, G, B, A order, the RGBA8 layout built from
		// a BufferedImage.
		pixels = new int[width * height];
		// Buffer rows are stored bottom-up as RGBA; image rows are top-down ARGB
		for (int y = 0; y < height; y++) {
			// Buffer row y goes to image row height - 1 - y; with height 2, buffer row 0 fills
			// pixels[width..2*width-1], the bottom image row.
			int index = ((height - 1) - y) * width;
			for (int x = 0; x < width; x++, index++) {
				pixels[index] = ((buffer.get() & 0xFF) << 16) |
						((buffer.get() & 0xFF) << 8) |
						(buffer.get() & 0xFF) |
						(buffer.get() << 24);
			}
		}
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
	
	@Override
	public void loadGl() {
		// The parent creates the texture id, binds it and sets filter and wrap parameters, so the
		// upload below targets this texture.
		super.loadGl();
		
		// The upload reads from the buffer's position to its limit, which is why every loader
		// flips or rewinds its buffer.
		GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, textureInfo.format.getGlInternalFormat(),
				textureInfo.width, textureInfo.height, 0, textureInfo.format.getGlFormat(), GL11.GL_UNSIGNED_BYTE,
				textureInfo.pixels);
		
		switch (filter) {
		case BILINEAR:
		case TRILINEAR:
			// BILINEAR falls through to TRILINEAR, so both build mipmaps from the uploaded level
			// 0; EXACT skips it.
			GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
		default:
			break;
		}
		
		// Runs post-load callbacks while the texture is still bound, then unbinds.
		postloadGl();
	}
	
	public interface TextureLoader {
		public TextureInfo load();
	}
	
	/**
	 * Fields are read directly by the outer class, and pixels is always left ready for reading at
	 * position 0.
	 */
	public static class TextureInfo {
		private final int width;
		private final int height;
		private final Format format;
		private final ByteBuffer pixels;
		
		public TextureInfo(int width, int height, Format format, ByteBuffer data) {
			this.width = width;
			this.height = height;
			this.format = format;
			this.pixels = data;
		}
		
		/**
		 * Produces RGBA8 data whatever the image type, flipping rows so the image's bottom row
		 * comes first in the buffer.
		 */
		public TextureInfo(BufferedImage image) {
			width = image.getWidth();
			height = image.getHeight();
			
			int[] pixels = new int[width * height];
			image.getRGB(0, 0, width, height, pixels, 0, width);

			ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
			
			for (int y = 0; y < height; y++) {
				int index = ((height - 1) - y) * width;
				for (int x = 0; x < width; x++, index++) {
					buffer.put((byte) (pixels[index] >> 16));
					buffer.put((byte) (pixels[index] >> 8));
					buffer.put((byte) pixels[index]);
					// Alpha is written last: an ARGB int 0x80FF0000 becomes bytes FF, 00, 00, 80.
					buffer.put((byte) (pixels[index] >> 24));
				}
			}
			buffer.flip();
			
			this.pixels = buffer;
			this.format = Format.RGBA8;
		}
		
		/**
		 * Always packs three bytes per int (R, G, B) and drops the top byte, whatever format is
		 * passed.
		 */
		public TextureInfo(int width, int height, Format format, int[] data) {
			this.width = width;
			this.height = height;
			this.format = format;
			
			pixels = BufferUtils.createByteBuffer(data.length * 3);
			
			for (int colour : data) {
				pixels.put((byte) (colour >> 16));
				pixels.put((byte) (colour >> 8));
				pixels.put((byte) colour);
			}
			
			pixels.flip();
		}
		
		public TextureInfo(int width, int height, Format format, byte[] data) {
			this.width = width;
			this.height = height;
			this.format = format;
			
			pixels = BufferUtils.createByteBuffer(data.length);
			pixels.put(data);
			pixels.flip();
		}
	}

	public static interface ImageGenerator {
		public int getWidth();
		public int getHeight();
		public Format getFormat();
		public ByteBuffer getPixels();
	}
}
