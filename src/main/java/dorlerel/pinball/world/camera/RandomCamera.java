/*
 * A camera that moves on its own. Every five seconds of accumulated time it picks a random eye
 * point and look-at point inside fixed ranges. Each update glides the current eye and target
 * toward them through VectorUtil.interpolate at rate 0.5.
 */
package dorlerel.pinball.world.camera;

import dorlerel.engine3d.gl.camera.TargetCamera;
import dorlerel.engine3d.util.RandomUtil;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Vector3f;

public class RandomCamera extends TargetCamera {

	private final static Vector3f UP = new Vector3f(0, 1, 0);

	private final Vector3f position;
	private final Vector3f positionSpeed = new Vector3f();
	private final Vector3f newPosition = new Vector3f();
	private final Vector3f target;
	private final Vector3f targetSpeed = new Vector3f();
	private final Vector3f newTarget = new Vector3f();
	private float timer;

	private RandomCamera(Vector3f position, Vector3f target) {
		super(position, target);
		this.position = position;
		this.target = target;
	}

	public RandomCamera() {
		this(new Vector3f(), new Vector3f());
	}

	@Override
	public void update(float time) {
		super.update(time);
		// The timer starts at zero, so the first update already picks a destination. Adding 5
		// instead of resetting keeps the period steady when a step overshoots: timer 0.1 minus a
		// step of 0.3 gives -0.2, then 4.8.
		timer -= time;
		// pick a new random destination every 5 seconds
		if (timer < 0) {
			timer += 5;
			newPosition.set(RandomUtil.random(-0.37800002f, 0.37800002f), RandomUtil
					.random(0.094500005f, 0.2025f), RandomUtil.random(-1.43f,
					0));
			newTarget.set(RandomUtil.random(-0.40949997f, 0.40949997f), 0.0405f,
					RandomUtil.random(-1.5600001f, 0));
		}
		final float w = .5f;
		VectorUtil.interpolate(position, positionSpeed, newPosition, w, time);
		VectorUtil.interpolate(target, targetSpeed, newTarget, w, time);
	}

	@Override
	public void activate(final RenderContext context) {
		super.activate(context);
		lookAt(cameraMatrix, position, target, UP);
	}

}
