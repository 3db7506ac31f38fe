package dorlerel.pinball;

import java.util.EnumMap;
import java.util.Map;

import dorlerel.pinball.PinballCameraController.Destination;
import dorlerel.pinball.world.camera.DynamicCamera;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.util.vector.Vector3f;

/**
 * The player's camera. It starts on the normal view and eases to the view of a table feature
 * when the game rules or the C key ask for it.
 */
public class PinballCamera extends DynamicCamera {

	private static final Vector3f NORMAL_POSITION = new Vector3f(0, 0.4f, 0.2f);
	private static final Vector3f NORMAL_TARGET = TableMetrics.getTableTransformed(new Vector3f(0, 0.1f, -0.26f));

	/**
	 * Position and target of each view, in world coordinates. The camera keeps references to
	 * them, so they are never changed.
	 */
	private static final Map<Destination, Vector3f[]> VIEWS = new EnumMap<>(Destination.class);

	static {
		VIEWS.put(Destination.NORMAL, new Vector3f[] {NORMAL_POSITION, NORMAL_TARGET});
		// Each other view looks at a table feature (table coordinates) from the player's side.
		VIEWS.put(Destination.BALL_LOCK, view(0, 0.0135f, -1.158f, 0.3f));
		VIEWS.put(Destination.INTRODUCTION_BUTTONS, view(-0.02f, 0, -0.6f, 0.5f));
		VIEWS.put(Destination.INTRODUCTION_DUCKS, view(-0.035f, -0.0135f, -1.04f, 0.25f));
		VIEWS.put(Destination.INTRODUCTION_MIDDLE_JUMPER, view(TableMetrics.MIDDLE_JUMPER_X, 0, TableMetrics.MIDDLE_JUMPER_Z, 0.25f));
		VIEWS.put(Destination.INTRODUCTION_GREETINGS, view(0.139f, 0, -0.52f, 0.25f));
		VIEWS.put(Destination.INTRODUCTION_BEFORE_LOCK, view(-0.077f, 0, -0.884f, 0.25f));
		VIEWS.put(Destination.INTRODUCTION_LOCK_RAMP, view(-0.120f, 0.02f, -0.916f, 0.3f));
		VIEWS.put(Destination.INTRODUCTION_EFFECT_LIGHTS, view(-0.019f, 0, -0.5f, 0.6f));
		VIEWS.put(Destination.INTRODUCTION_JACKPOT, view(-0.06f, 0, -0.615f, 0.25f));
	}

	/**
	 * A view of the table point (x, y, z) from the given distance, above and in front of it.
	 */
	private static Vector3f[] view(float x, float y, float z, float distance) {
		return new Vector3f[] {
				TableMetrics.getTableTransformed(new Vector3f(x, y + distance * 0.8f, z + distance * 0.6f)),
				TableMetrics.getTableTransformed(new Vector3f(x, y, z))};
	}

	public PinballCamera() {
		super(NORMAL_POSITION, NORMAL_TARGET);
	}

	/**
	 * Eases the camera to the given view.
	 */
	public void set(Destination destination) {
		Vector3f[] view = VIEWS.get(destination);
		setDestination(view[0], view[1]);
	}

}
