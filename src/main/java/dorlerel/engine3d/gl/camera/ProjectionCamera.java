package dorlerel.engine3d.gl.camera;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Matrix4f;

/**
 * Projection based camera view. The projection (field of view, clipping planes)
 * is defined by the camera while general camera attributes (position,
 * direction, ...) are defined by deriving classes.
 * 
 */
public abstract class ProjectionCamera extends CameraBase {
	/**
	 * Field of view in vertical direction
	 */
	protected float fovY;

	/**
	 * Position of the near-plane
	 */
	protected float zNear;

	/**
	 * Position of the far-plane
	 */
	protected float zFar;

	/**
	 * Create projection camera
	 * 
	 * @param fovY
	 *            Field of view in vertical direction
	 * @param zNear
	 *            Position of the near-plane
	 * @param zFar
	 *            Position of the far-plane
	 */
	protected ProjectionCamera(float fovY, float zNear, float zFar) {
		this.fovY = fovY;
		this.zNear = zNear;
		this.zFar = zFar;
	}

	/**
	 * @see #ProjectionCamera(float, float, float)
	 */
	protected ProjectionCamera() {
		this(60f, 0.001f, 4f);
	}

	/**
	 * Activate projection
	 * 
	 * @param context
	 *            Holds general information about rendering
	 */
	protected void setProjection(RenderContext context) {
		// Recomputed on every activate, so a resized context gets a matching aspect. A height of
		// zero gives an infinite aspect.
		float aspect = (float) context.getWidth() / context.getHeight();

		buildPerspective(projectionMatrix, fovY, aspect, zNear, zFar);
	}

	/**
	 * Build perspective project matrix
	 * 
	 * @param result
	 *            Result
	 * @param fovY
	 *            Vertical field of view in degrees
	 * @param aspect
	 *            Aspect ratio
	 * @param zNear
	 *            Position of the near-plane
	 * @param zFar
	 *            Position of the far-plane
	 */
	public static void buildPerspective(Matrix4f result, float fovY, float aspect,
			float zNear, float zFar) {
		// fovY is in degrees, and fovY * PI / 360 is half the angle in radians. With the defaults
		// 60, 0.001 and 4, top is about 0.000577 and h = 1/tan(30°) ≈ 1.732. For aspect 16/9, w ≈
		// 0.974.
		float top = zNear * (float) Math.tan(fovY * Math.PI / 360);
		float bottom = -top;
		float C = -(zFar + zNear) / (zFar - zNear);
		float D = -2 * (zFar * zNear) / (zFar - zNear);

		float w = 2 * zNear / (top - bottom) / aspect;
		float h = 2 * zNear / (top - bottom);

		result.setIdentity();
		result.m00 = w;
		result.m11 = h;
		result.m22 = C;
		// Copies -z of the view position into clip w for the perspective divide.
		result.m23 = -1;
		result.m32 = D;
		result.m33 = 0;
	}

	@Override
	public void activate(RenderContext context) {
		setProjection(context);
	}
}
