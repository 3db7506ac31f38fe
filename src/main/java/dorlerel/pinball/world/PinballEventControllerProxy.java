/*
 * Forwards every call to a target set later through setTarget, so it can be handed out before that
 * target exists.
 */
package dorlerel.pinball.world;

public class PinballEventControllerProxy implements PinballEventController {
	private PinballEventController pinballEventController;
	
	public void setTarget(PinballEventController target) {
		pinballEventController = target;
	}

	/**
	 * Throws NullPointerException if called before setTarget; only isTilt tolerates a missing
	 * target.
	 */
	public void pinballEvent(EventType event, Object... arguments) {
		pinballEventController.pinballEvent(event, arguments);
	}
	
	public void pinballEventAsync(EventType event, Object... arguments) {
		pinballEventController.pinballEventAsync(event, arguments);
	}

	public void pinballEventDelayed(EventType event, float delay, Object... arguments) {
		pinballEventController.pinballEventDelayed(event, delay, arguments);
	}

	public boolean isTilt() {
		return pinballEventController != null && pinballEventController.isTilt();
	}
}
