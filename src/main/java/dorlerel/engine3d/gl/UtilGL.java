/*
 * Static helpers that turn on GL blending with one of three source/destination factor pairs, and
 * turn it off again.
 */
package dorlerel.engine3d.gl;

import static org.lwjgl.opengl.GL11.*;

public final class UtilGL {

	public enum BlendMode {
		ALPHA_BLEND,
		ADDITIVE,
		PREMULTIPLIED_ALPHA
	}

	private UtilGL() {
	}

	public static void enableBlend(BlendMode mode) {
		glEnable(GL_BLEND);
		switch (mode) {
			case ALPHA_BLEND:
				glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
				break;
			case ADDITIVE:
				// Adds the alpha-scaled source to the destination, so overlapping draws only
				// brighten.
				glBlendFunc(GL_SRC_ALPHA, GL_ONE);
				break;
			case PREMULTIPLIED_ALPHA:
				glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
				break;
		}
	}

	public static void disableBlend() {
		glDisable(GL_BLEND);
	}
}
