package dorlerel.engine3d.gl.rendering;

import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;

import org.lwjgl.opengl.GL11;

/**
 * This class implements a render-pass, that simply clears the screen.
 * 
 */
public class ClearPass implements Renderable {
	private final ColorRGBA clearColor;
	private final int clearBits;

	/**
	 * A new instance will be created for use with a pass
	 * 
	 * @param clearColor
	 * 			The color to be used (only if color-flag is set)
	 * @param clearBits
	 *            Bitmask of flags, which should be cleared. Ignored flags will not be cleared
	 */
	public ClearPass(ColorRGBA clearColor, int clearBits) {
		this.clearColor = clearColor;
		this.clearBits = clearBits;
	}

	/**
	 * A new instance will be created for use with a pass
	 * 
	 * @param clearColor
	 * 			The color to be used (only if color-flag is set)
	 * @param color
	 *            TRUE to clear color-buffer
	 * @param depth
	 *            TRUE to clear depth-buffer
	 * @param stencil
	 *            TRUE to clear stencil-buffer
	 */
	public ClearPass(ColorRGBA clearColor, boolean color, boolean depth, boolean stencil) {
		// For example, color and depth true give GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT. All
		// false gives 0, so render clears nothing.
		this(clearColor,
				(color ? GL11.GL_COLOR_BUFFER_BIT : 0) | (depth ? GL11.GL_DEPTH_BUFFER_BIT : 0) |
				(stencil ? GL11.GL_STENCIL_BUFFER_BIT : 0));
	}

	@Override
	public void render(RenderContext context) {
		// clearColor is read only when the color bit is set, so it may be null otherwise. The
		// clear color is OpenGL state and stays set after this pass.
		if ((clearBits & GL11.GL_COLOR_BUFFER_BIT) == GL11.GL_COLOR_BUFFER_BIT) {
			GL11.glClearColor(clearColor.getRed(), clearColor.getGreen(), clearColor.getBlue(), clearColor.getAlpha());
		}

		GL11.glClear(clearBits);
	}
}
