/*
 * A target camera whose eye point and look-at point glide toward destination vectors. update moves
 * both through VectorUtil.interpolate, each with its own speed vector, at the rate w. activate
 * builds the view matrix from the current eye and target, with Y as up. Destinations are held by
 * reference, so later changes to those vectors are followed without another setDestination call.
 */
package dorlerel.pinball.world.camera;

import dorlerel.engine3d.gl.camera.TargetCamera;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

public class DynamicCamera extends TargetCamera {

	private static final Vector3f UP = new Vector3f(0, 1, 0);

	private final Vector3f position;
	private final Vector3f positionSpeed = new Vector3f();
	private final Vector3f target;
	private final Vector3f targetSpeed = new Vector3f();
	private ReadableVector3f destinationPosition;
	private ReadableVector3f destinationTarget;
	private float w;

	/**
	 * Keeps the vectors given to the superclass so that later steps can move them in place.
	 */
	private DynamicCamera(Vector3f position, Vector3f target) {
		super(position, target);
		this.position = position;
		this.target = target;
	}

	public DynamicCamera(ReadableVector3f initialPosition,
			ReadableVector3f initialTarget) {
		this(new Vector3f(), new Vector3f());
		destinationPosition = initialPosition;
		destinationTarget = initialTarget;
		w = 10f;
		// Snaps onto the initial destination instead of gliding there from the origin.
		sync();
	}

	protected void sync() {
		position.set(destinationPosition);
		target.set(destinationTarget);
	}

	/**
	 * Leaves both destinations and w unset, so setDestination must be called before update.
	 */
	public DynamicCamera() {
		this(new Vector3f(), new Vector3f());
	}

	public void setDestination(Vector3f destinationPosition,
			Vector3f destinationTarget, float w) {
		this.destinationPosition = destinationPosition;
		this.destinationTarget = destinationTarget;
		this.w = w;
	}

	/**
	 * Keeps the current rate w.
	 */
	public void setDestination(ReadableVector3f destinationPosition,
			ReadableVector3f destinationTarget) {
		this.destinationPosition = destinationPosition;
		this.destinationTarget = destinationTarget;
	}

	public void setW(float w) {
		this.w = w;
	}

	@Override
	public void update(float delta) {
		super.update(delta);
		VectorUtil.interpolate(position, positionSpeed, destinationPosition, w,
				delta);
		VectorUtil.interpolate(target, targetSpeed, destinationTarget, w, delta);
	}

	@Override
	public void activate(final RenderContext context) {
		super.activate(context);
		lookAt(cameraMatrix, position, target, UP);
	}

}
