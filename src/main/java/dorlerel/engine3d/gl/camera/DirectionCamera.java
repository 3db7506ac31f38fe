package dorlerel.engine3d.gl.camera;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Camera which looks into a given direction
 * 
 */
public class DirectionCamera extends ProjectionCamera {
	private static final Vector3f UP = new Vector3f(0, 1, 0);

	private final ReadableVector3f position;
	private final ReadableVector3f direction;
	private final Vector3f up;

	/**
	 * Create camera
	 * 
	 * @param position
	 *            Position of the camera
	 * @param direction
	 *            Direction of the camera
	 * @param up
	 *            Up-vector
	 */
	public DirectionCamera(ReadableVector3f position, Vector3f direction, Vector3f up) {
		this.position = position;
		this.direction = direction;
		this.up = up;
	}

	/**
	 * Create camera using the default up-vector (0, 1, 0)
	 * 
	 * @see #DirectionCamera(ReadableVector3f, Vector3f, Vector3f)
	 */
	public DirectionCamera(ReadableVector3f position, Vector3f direction) {
		this(position, direction, UP);
	}

	@Override
	public void activate(RenderContext context) {
		super.activate(context);
		// The parent builds the projection first. The view matrix is rebuilt from the held vectors
		// on every activate, so changes made to them through other references take effect here.
		lookTo(cameraMatrix, position, direction, up);
	}

	/**
	 * Build direction matrix
	 * 
	 * @param result
	 *            Result
	 * @param position
	 *            Position of the camera
	 * @param direction
	 *            Direction of the camera
	 * @param up
	 *            Up-vector
	 */
	public static void lookTo(Matrix4f result, ReadableVector3f position,
			ReadableVector3f direction, ReadableVector3f up) {
		// direction must not be zero or parallel to up, or f or s has zero length and cannot be
		// normalised.
		Vector3f eye = new Vector3f(position);
		Vector3f f = new Vector3f(direction).normalise(null);
		Vector3f s = Vector3f.cross(f, new Vector3f(up), null).normalise(null);
		Vector3f u = Vector3f.cross(s, f, null).normalise(null);

		// Rows 0 to 2 hold s, u and -f, so the camera looks down its own -z. Column 3 moves eye to
		// the origin.
		result.setIdentity();
		result.m00 = s.x;
		result.m01 = u.x;
		result.m02 = -f.x;
		result.m10 = s.y;
		result.m11 = u.y;
		result.m12 = -f.y;
		result.m20 = s.z;
		result.m21 = u.z;
		result.m22 = -f.z;
		result.m30 = -Vector3f.dot(s, eye);
		result.m31 = -Vector3f.dot(u, eye);
		result.m32 = Vector3f.dot(f, eye);
	}
}
