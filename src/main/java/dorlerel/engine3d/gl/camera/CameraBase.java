/*
 * Holds one camera matrix and one projection matrix, created once and overwritten in place by
 * subclasses; the getters hand out these same instances.
 */
package dorlerel.engine3d.gl.camera;

import org.lwjgl.util.vector.Matrix4f;

/**
 * Base class for {@link Camera}-implementation
 * 
 */
public abstract class CameraBase implements Camera {
	/**
	 * Uninitialized camera matrix
	 */
	protected final Matrix4f cameraMatrix = new Matrix4f();

	/**
	 * Uninitialized projection matrix
	 */
	protected final Matrix4f projectionMatrix = new Matrix4f();

	/**
	 * Does nothing by default, so cameras without motion need not override it.
	 */
	@Override
	public void update(float seconds) {
	}

	@Override
	public Matrix4f getWorldToCameraMatrix() {
		// Returns the field itself, not a copy, so holders see later changes made on activation.
		return cameraMatrix;
	}

	@Override
	public Matrix4f getProjectionMatrix() {
		return projectionMatrix;
	}
}
