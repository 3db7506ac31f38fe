/*
 * A flying camera driven by keyboard and mouse. Each update first pins the target 0.1 units ahead
 * of the position. Unless left Alt is held, it then moves along right, up and forward axes taken
 * from the view direction, with speeds that build up while keys are held and die away otherwise.
 * Finally, mouse drags turn the view by moving the target. Pressing J prints the current position
 * and target.
 */
package dorlerel.pinball.world.camera;

import dorlerel.engine3d.gl.camera.TargetCamera;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.util.KeyboardUtil;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Vector3f;

public class FreeCamera extends TargetCamera {

	private final static Vector3f UP = new Vector3f(0, 1, 0);

	private final Vector3f position;
	private final Vector3f target;
	private final Vector3f speed = new Vector3f();

	private boolean mouseDown;
	private boolean mouseLook;

	private FreeCamera(Vector3f position, Vector3f target) {
		super(position, target, UP);
		this.position = position;
		this.target = target;
	}

	public FreeCamera() {
		this(new Vector3f(), new Vector3f());
	}

	public void initialize(TargetCamera camera) {
		position.set(camera.getPosition());
		target.set(camera.getTarget());
	}

	@Override
	public void update(float delta) {
		super.update(delta);

		// keep the target at a fixed distance in front of the position
		final float d = .1f;
		// Scaling the view vector to length d keeps movement and mouse turning the same however
		// far away the target was; if position and target coincide, the scale is 0/0 and gives
		// NaN.
		final Vector3f ft = Vector3f.sub(target, position, null);
		ft.scale(d / ft.length());
		Vector3f.add(position, ft, target);

		if (!Keyboard.isKeyDown(Keyboard.KEY_LMENU)) {
			final Vector3f ft1 = Vector3f.sub(target, position, null);
			final Vector3f rt = Vector3f.cross(ft1, UP, null);
			// Right is forward × world up and up is right × forward, so the movement axes tilt
			// with the view.
			final Vector3f ut = Vector3f.cross(rt, ft1, null);

			// A and Q give negative speed along right and up, D and E positive. S pushes backwards
			// starting at 0.002, and W pushes forwards starting at 0.001.
			speed.x = getNewSpeed(speed.x, Keyboard.KEY_A,
					Keyboard.KEY_D, .0001f, .0001f);
			speed.y = getNewSpeed(speed.y, Keyboard.KEY_Q,
					Keyboard.KEY_E, .0001f, .0001f);
			speed.z = getNewSpeed(speed.z, Keyboard.KEY_S,
					Keyboard.KEY_W, .002f, .001f);

			final Vector3f right = new Vector3f(rt);
			final Vector3f up = new Vector3f(ut);
			final Vector3f forward = new Vector3f(ft1);
			right.normalise();
			up.normalise();
			forward.normalise();
			right.scale(speed.x);
			up.scale(speed.y);
			forward.scale(speed.z);
			Vector3f.add(position, right, position);
			Vector3f.add(position, up, position);
			Vector3f.add(position, forward, position);

			// Forward movement always carries the target along. Without left Shift, right and up
			// carry it too, so the camera slides sideways; with Shift only the position moves, so
			// the view swings round the target.
			Vector3f.add(target, forward, target);
			if (!Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
				Vector3f.add(target, right, target);
				Vector3f.add(target, up, target);
			}

			// Here the position, not the target, is put back at distance d, so with Shift held the
			// camera circles the target at radius 0.1.
			final Vector3f vt1 = Vector3f.sub(target, position, null);
			vt1.scale(d / vt1.length());
			Vector3f.sub(target, vt1, position);
		}

		final int dx = Mouse.getDX();
		final int dy = Mouse.getDY();
		// Mouse look starts only when the button goes down inside the window and ends on release,
		// so a drag that starts outside the window does not turn the view.
		if (Mouse.isButtonDown(0)) {
			if (!mouseDown && Mouse.isInsideWindow()) {
				mouseLook = true;
			}
			mouseDown = true;
		} else {
			mouseDown = false;
			mouseLook = false;
		}
		if (mouseLook && (dx != 0 || dy != 0)) {
			final Vector3f ft2 = Vector3f.sub(target, position, null);
			final Vector3f rt2 = Vector3f.cross(ft2, UP, null);
			final Vector3f ut2 = Vector3f.cross(rt2, ft2, null);
			final float f = 0.0005f;
			final Vector3f right = new Vector3f(rt2);
			final Vector3f up = new Vector3f(ut2);
			final Vector3f forward = new Vector3f(ft2);
			right.normalise();
			up.normalise();
			forward.normalise();
			// Each pixel moves the target 0.0005 units against a 0.1 unit view vector; the target
			// is then put back at distance d from the position, which stays where it is.
			right.scale(dx * f);
			up.scale(dy * f);
			Vector3f.add(target, right, target);
			Vector3f.add(target, up, target);
			final Vector3f vt2 = Vector3f.sub(target, position, null);
			vt2.scale(d / vt2.length());
			Vector3f.add(position, vt2, target);
		}

		// Prints the values as two Vector3f constructor expressions.
		if (KeyboardUtil.checkPress(Keyboard.KEY_J)) {
			System.out.println("Free camera: new Vector3f(" + position.x + "f, "
					+ position.y + "f, " + position.z + "f), " + "new Vector3f("
					+ target.x + "f, " + target.y + "f, " + target.z + "f)");
		}
	}

	/**
	 * Speeds change per call, not per second, since delta is not used. Example with the W key:
	 * from rest, max(0, .001) gives .001, then .00105, growing 5% per call until capped at .02
	 * after about 62 calls. Once released, the speed shrinks by 10% per call. The second key is
	 * the mirror case, running from minus its floor down to -.02.
	 */
	private float getNewSpeed(float speed, int keyCodeIncreaseSpeed,
			int keyCodeDecreaseSpeed, float initialSpeedIncrease,
			float initialSpeedDecrease) {
		float result;
		if (Keyboard.isKeyDown(keyCodeDecreaseSpeed)) {
			result = Math.min(
					Math.max(speed * 1.05f, initialSpeedDecrease), .02f);
		} else if (Keyboard.isKeyDown(keyCodeIncreaseSpeed)) {
			result = Math.max(
					Math.min(speed * 1.05f, -initialSpeedIncrease), -.02f);
		} else {
			result = speed * .9f;
		}
		return result;
	}

	@Override
	public void activate(final RenderContext context) {
		super.activate(context);
		lookAt(cameraMatrix, position, target, UP);
	}

}
