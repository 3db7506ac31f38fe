package dorlerel.engine3d.gl.camera;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Matrix4f;

/**
 * Camera rendering using orthographic projection
 * 
 */
public class OrthoCamera extends CameraBase {
	/**
	 * Create orthographic camera
	 * 
	 * @param left
	 *            Left edge of view
	 * @param right
	 *            Right edge of view
	 * @param bottom
	 *            Bottom edge of view
	 * @param top
	 *            Top edge of view
	 * @param near
	 *            Distance to the near clipping plane
	 * @param far
	 *            Distance to the far clipping plane
	 */
	public OrthoCamera(float left, float right, float bottom, float top,
			float near, float far) {
		// The projection depends only on the given edges, so it is built once here and not rebuilt
		// on activate.
		buildOrtho(projectionMatrix, left, right, bottom, top, near, far);
	}

	/**
	 * @see #OrthoCamera(float, float, float, float, float, float)
	 */
	public OrthoCamera(float left, float right, float bottom, float top) {
		this(left, right, bottom, top, 0.001f, 4.0f);
	}

	@Override
	public void activate(RenderContext context) {
		// World coordinates are used unchanged as view coordinates.
		cameraMatrix.setIdentity();
	}

	/**
	 * Build Orthographic project matrix
	 * 
	 * @param result
	 *            Result
	 * @param left
	 *            Left edge of view
	 * @param right
	 *            Right edge of view
	 * @param bottom
	 *            Bottom edge of view
	 * @param top
	 *            Top edge of view
	 * @param near
	 *            Distance to the near clipping plane
	 * @param far
	 *            Distance to the far clipping plane
	 */
	public static void buildOrtho(Matrix4f result, float left, float right,
			float bottom, float top, float near, float far) {
		result.setIdentity();
		// Maps left..right to -1..1. For example, left 0 and right 4 give m00 0.5 and m30 -1.
		// Equal edges, or equal near and far, divide by zero.
		result.m00 = 2f / (right - left);
		result.m30 = -(right + left) / (right - left);
		result.m11 = 2f / (top - bottom);
		result.m31 = -(top + bottom) / (top - bottom);
		result.m22 = -2f / (far - near);
		result.m32 = -(far + near) / (far - near);
	}
}
