/*
 * Loads image resources through ImageIO and reshapes them for the engine: a horizontal strip
 * becomes equal-width frames, six files or one vertical strip become six cube-map faces, and a
 * packed ARGB image becomes an RGBA byte buffer. Most loaders go through loadImageResource, so
 * every read shares its resource lookup and failure behaviour.
 */
package dorlerel.engine3d.util;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import dorlerel.engine3d.gl.resource.ResourceUtil;

public final class ImageUtil {
	private ImageUtil() {
	}

	/**
	 * ImageIO.read returns null when no installed reader recognises the data, so callers that go
	 * straight on to getWidth then fail with a NullPointerException rather than an IOException.
	 */
	public static BufferedImage loadImageResource(final String fileName) throws IOException {
		return ImageIO.read(ResourceUtil.getResource(fileName));
	}

	public static BufferedImage[] loadImageSequence(final String fileName, final int num)
			throws IOException {
		final BufferedImage baseImage = loadImageResource(fileName);

		final int fullWidth = baseImage.getWidth();
		// The assert is checked only when assertions are enabled; otherwise integer division drops
		// any leftover right-hand columns.
		assert (fullWidth % num) == 0;

		// For example, a 256-pixel-wide strip with num 4 gives frames 64 pixels wide at x 0, 64,
		// 128 and 192; num 0 throws ArithmeticException here.
		final int width = fullWidth / num;
		final int height = baseImage.getHeight();

		final BufferedImage[] result = new BufferedImage[num];
		for (int i = 0; i < num; i++) {
			final int x = i * width;
			// getSubimage shares the base image's pixel data, so drawing into one frame changes
			// the strip.
			result[i] = baseImage.getSubimage(x, 0, width, height);
		}

		return result;
	}

	public static BufferedImage[] loadImageResourceCubemap(final String baseFileName,
			final String extension) throws IOException {
		// Faces come back in the order negative x, positive x, negative y, positive y, negative z,
		// positive z, for example "sky" and ".png" load "sky_negative_x.png" first.
		final BufferedImage[] result = new BufferedImage[]{
				loadImageResource(baseFileName + "_negative_x" + extension),
				loadImageResource(baseFileName + "_positive_x" + extension),
				loadImageResource(baseFileName + "_negative_y" + extension),
				loadImageResource(baseFileName + "_positive_y" + extension),
				loadImageResource(baseFileName + "_negative_z" + extension),
				loadImageResource(baseFileName + "_positive_z" + extension)
		};

		return result;
	}

	/**
	 * Copies the pixels of an image into a direct buffer, storing the color
	 * information of each pixel in the order RGBA.
	 *
	 * @param img the image to convert
	 * @return the flipped buffer holding the pixel data
	 */
	public static ByteBuffer getBuffer(final BufferedImage img) {
		final int width = img.getWidth();
		final int height = img.getHeight();
		final ByteBuffer result = ByteBuffer.allocateDirect(width * height * 4);
		// getRGB returns packed ARGB ints row by row from the top-left, so a pixel 0x80FF0000
		// becomes the bytes FF, 00, 00, 80.
		final int[] values = img.getRGB(0, 0, width, height, null, 0, width);
		for (final int v : values) {
			result.put((byte) (v >> 16));
			result.put((byte) (v >> 8));
			result.put((byte) (v >> 0));
			result.put((byte) (v >> 24));
		}
		// flip sets the limit to the bytes written and the position to zero so readers start at
		// the first pixel.
		result.flip();

		return result;
	}

	public static BufferedImage[] loadImageResourceCubemap(final String fileName)
			throws IOException {
		final BufferedImage img = ImageUtil.loadImageResource(fileName);

		if (img.getWidth() == (img.getHeight() * 6)) {
			return null;
		}

		// A vertical strip of six square faces, each as tall as the image is wide, for example 128
		// by 768, is cut top to bottom at y 0, 128, 256 and so on.
		if (img.getHeight() == (img.getWidth() * 6)) {
			final BufferedImage[] faces = new BufferedImage[6];
			final int size = img.getWidth();
			for (int j = 0; j < 6; j++) {
				faces[j] = img.getSubimage(0, j * size, size, size);
			}

			// swap each pair of faces into negative/positive order
			final BufferedImage[] result = new BufferedImage[]{
					faces[1],
					faces[0],
					faces[3],
					faces[2],
					faces[5],
					faces[4],
			};

			return result;
		}

		// Images of any other proportions give null.
		return null;
	}

	private static BufferedImage rotate180(final BufferedImage image) {
		final int w = image.getWidth();
		final int h = image.getHeight();
		final AffineTransform transform = new AffineTransform();
		transform.rotate(Math.PI, w / 2, h / 2);
		return new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
	}

	private static BufferedImage mirror(final BufferedImage image) {
		final int w = image.getWidth();
		final AffineTransform transform = new AffineTransform();
		transform.scale(-1.0, 1.0);
		transform.translate(-w, 0);
		return new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
	}

	private static BufferedImage flip(final BufferedImage image) {
		final int h = image.getHeight();
		final AffineTransform transform = new AffineTransform();
		transform.scale(1.0, -1.0);
		transform.translate(0, -h);
		return new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
	}

	/**
	 * The suffix check ignores case, so "photo.JPEG" matches while ".gif" or a name without an
	 * extension does not.
	 */
	public static boolean isImageFileName(final String fileName) {
		return fileName.toLowerCase().endsWith(".png") ||
				fileName.toLowerCase().endsWith(".jpg") ||
				fileName.toLowerCase().endsWith(".jpeg");
	}
}
