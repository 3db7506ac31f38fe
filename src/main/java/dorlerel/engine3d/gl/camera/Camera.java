package dorlerel.engine3d.gl.camera;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Matrix4f;

/**
 * Interface for a camera
 * 
 */
public interface Camera {
	/**
	 * Update the camera
	 * 
	 * @param seconds
	 *            Number of seconds passed since last call
	 */
	void update(float seconds);

	/**
	 * Activate the camera. This method will be called when the camera is active.
	 * 
	 * @param context
	 *            Holds general information about rendering
	 */
	void activate(RenderContext context);

	/**
	 * @return World-to-camera transformation matrix
	 */
	Matrix4f getWorldToCameraMatrix();

	/**
	 * @return Projection matrix
	 */
	Matrix4f getProjectionMatrix();
}
