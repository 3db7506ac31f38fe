package dorlerel.pinball.world.camera;

import dorlerel.engine3d.gl.camera.TargetCamera;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.util.vector.Vector3f;

public class TopviewCamera extends TargetCamera {

	public TopviewCamera(Vector3f position, Vector3f target) {
		// Up vector (0,0,-1) makes negative z point up on screen. fovY is read after super, so it
		// must be set by then.
		super(position, target, new Vector3f(0, 0, -1));
		// height chosen so that a 1.3 units long area fits the vertical field of view
		position.set(0, 1.3f / (2 * (float)Math.tan(Math.PI * fovY / 360)) + .08f, -.65f);
		// Same x and z as the position, so the view looks straight down onto z = -0.65, the middle
		// of the 1.3-unit span.
		target.set(0, 0, -.65f);
	}

	public TopviewCamera() {
		this(new Vector3f(), new Vector3f());
	}

	@Override
	public void activate(final RenderContext context) {
		super.activate(context);
	}

}
