package dorlerel.engine3d.gl;

import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.opengl.Display;

/**
 * Something that can be rendered into: the screen or a rendered texture.
 */
public interface RenderTarget {

	/**
	 * The display. It is the bottom of every render context's target stack, so starting and
	 * stopping it switch nothing; its size is read from the display on every call.
	 */
	RenderTarget SCREEN_TARGET = new RenderTarget() {
		@Override
		public int getWidth() {
			return Display.getWidth();
		}

		@Override
		public int getHeight() {
			return Display.getHeight();
		}

		@Override
		public void startRendering(RenderContext context, Texture.Axis axis) {
		}

		@Override
		public void stopRendering(RenderContext context) {
		}
	};

	int getWidth();

	int getHeight();

	/**
	 * Directs the following drawing into this target.
	 *
	 * @param axis The cube map face to render into; null for a 2D target.
	 */
	void startRendering(RenderContext context, Texture.Axis axis);

	void stopRendering(RenderContext context);

}
