/*
 * Renders two solid colours into a 40 by 30 framebuffer texture and captures each one as a PNG,
 * then checks the file names, image size and pixel colours. The window is 64 by 48, so images of
 * 40 by 30 show that the capture reads the offscreen target, not the window.
 */
package dorlerel.pinball.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.RenderContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

/**
 * Frame capture from an offscreen target, as the game's cam mode does it (needs a display).
 */
public class ImageSequenceCaptureTest {

	@TempDir
	File directory;

	@Test
	public void framesAreSavedAsNumberedImagesOfTheTargetsSize() throws Exception {
		Display.setDisplayMode(new DisplayMode(64, 48));
		Display.create(new PixelFormat(0, 8, 8), new ContextAttribs(3, 3).withProfileCore(true).withForwardCompatible(true));
		try {
			FBOTexture target = new FBOTexture("Capture offscreen", Texture.Type.TYPE_2D, Texture.Format.RGBA8, 40, 30);
			target.load();
			target.loadGl();
			File frames = new File(directory, "frames");
			Capture capture = new ImageSequenceCapture(frames);
			capture.initialize(target);

			RenderContext context = new RenderContext();
			// Clearing with red 1 and then red 0, blue 1 each time, gives magenta and then blue,
			// read back below as ARGB 0xFFFF00FF and 0xFF0000FF.
			for (float red : new float[] {1, 0}) {
				target.startRendering(context, null);
				GL11.glClearColor(red, 0, 1, 1);
				GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
				target.stopRendering(context);
				capture.addFrame();
			}
			capture.finish();
			// A frame added after finish() must produce no third file, and a second finish() must
			// not fail.
			capture.addFrame();
			capture.finish();

			String[] names = frames.list();
			// The six-digit zero-padded numbers make name order match frame order.
			Arrays.sort(names);
			assertArrayEquals(new String[] {"frame_000000.png", "frame_000001.png"}, names);
			BufferedImage first = ImageIO.read(new File(frames, "frame_000000.png"));
			assertEquals(40, first.getWidth());
			assertEquals(30, first.getHeight());
			assertEquals(0xFFFF00FF, first.getRGB(20, 15));
			assertEquals(0xFF0000FF, ImageIO.read(new File(frames, "frame_000001.png")).getRGB(20, 15));
		} finally {
			Display.destroy();
		}
	}

}
