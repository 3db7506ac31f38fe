package dorlerel.pinball;

/**
 * Lets the game rules move the pinball camera to a view of a table feature.
 */
public interface PinballCameraController {

	/**
	 * The views the pinball camera can move to. The C key cycles through them in this order.
	 */
	public enum Destination {

		BALL_LOCK,
		NORMAL,
		INTRODUCTION_BUTTONS,
		INTRODUCTION_DUCKS,
		INTRODUCTION_MIDDLE_JUMPER,
		INTRODUCTION_GREETINGS,
		INTRODUCTION_BEFORE_LOCK,
		INTRODUCTION_LOCK_RAMP,
		INTRODUCTION_EFFECT_LIGHTS,
		INTRODUCTION_JACKPOT;

	}

	void setView(Destination destination);

	/**
	 * Returns to the normal player view.
	 */
	void resetView();

}
