package dorlerel.engine3d.gl.camera;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Camera looking to a specific target
 * 
 */
public class TargetCamera extends ProjectionCamera {
	private final ReadableVector3f position;
	private final ReadableVector3f target;
	private final Vector3f up;

	/**
	 * Create camera
	 * 
	 * @param position
	 *            Position of the camera
	 * @param target
	 *            Target towards the camera is looking
	 * @param up
	 *            Up-vector
	 */
	public TargetCamera(ReadableVector3f position, ReadableVector3f target,	Vector3f up) {
		this.position = position;
		this.target = target;
		this.up = up;
	}

	/**
	 * @see #TargetCamera(ReadableVector3f, ReadableVector3f, Vector3f)
	 */
	public TargetCamera(ReadableVector3f position, ReadableVector3f target) {
		// Each camera gets a fresh up-vector, so the default instance is not shared.
		this(position, target, new Vector3f(0, 1, 0));
	}

	/**
	 * @return Current position of the camera
	 */
	public ReadableVector3f getPosition() {
		// Returns the vector passed in, not a copy.
		return position;
	}

	/**
	 * @return Current target position
	 */
	public ReadableVector3f getTarget() {
		return target;
	}

	@Override
	public void activate(RenderContext context) {
		super.activate(context);

		// Runs after super.activate, so both matrices are current. position and target are read on
		// each call, so moving them moves the camera.
		lookAt(cameraMatrix, position, target, up);
	}

	/**
	 * Build lookat matrix
	 * 
	 * @param result
	 *            Result
	 * @param eye
	 *            Position of the camera
	 * @param target
	 *            Target
	 * @param up
	 *            Up-vector
	 */
	public static void lookAt(Matrix4f result, ReadableVector3f eye,
			ReadableVector3f target, ReadableVector3f up) {
		Vector3f eye_ = new Vector3f(eye);
		// Forward is target minus eye. If eye equals target, or forward is parallel to up, a
		// zero-length vector results and cannot be normalised.
		Vector3f f = new Vector3f(target.getX() - eye.getX(),
				target.getY() - eye.getY(), target.getZ() - eye.getZ())
				.normalise(null);
		Vector3f s = Vector3f.cross(f, new Vector3f(up), null).normalise(null);
		Vector3f u = Vector3f.cross(s, f, null).normalise(null);

		// Same layout as DirectionCamera.lookTo: rows hold s, u and -f, and the translation is in
		// column 3.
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
		result.m30 = -Vector3f.dot(s, eye_);
		result.m31 = -Vector3f.dot(u, eye_);
		result.m32 = Vector3f.dot(f, eye_);
	}
}
