/*
 * Receives game events named by EventType, each with event-specific arguments, dispatched
 * immediately, asynchronously or after a delay, and reports whether the table is in tilt.
 */
package dorlerel.pinball.world;

public interface PinballEventController {
	public enum EventType {
		AMIGA_BALL,
		BUMPER, BUTTON, GATE_OPEN,
		SPINNER,
		SLINGSHOT,
		LOCK_PRE_TRIGGER, LOCK_TRIGGER, LOCKED, LOCKED_CONTINUE,
		OPEN_AMIGA_BALL, CLOSE_AMIGA_BALL,
		BALL_LAUNCHED,
		EXTRABALL,
		START_MULTIBALL,
		SKILL_SHOT_TIMEOUT, LOSER_RETRY_TIMEOUT,
		RESET_CAMERA,
		TRIPLE_GATEWAY_TRIGGER,
		TRIPLE_GATEWAY_COMPLETE,
		BLINK_LIGHT,
		LIGHT_EVENT_FINISHED,
		TOP_RAMP, MIDDLE_RAMP,
		MIDDLE_JUMPER, MIDDLE_JUMPER_SHOOT,
		TOP_AREA_JUMPER, TOP_AREA_JUMPER_SHOOT,
		TOP_AREA_DEFAULT_LANE,
		DUCK, DUCK_SPECIAL,
		GAME_OVER_FINISHED,
		GAME_OVER_FINISHED2,
		FORCE_TILT_FINISHED,
		RESET_BUTTONS,
		MEDIUM_TARGET,
		DEMO_EFFECT_ACHIEVED,
		KILL_ALL_AUDIO_AND_LIGHTS,
		OUTDOOR_COMPO,
		SCORE, CHECK_COMPO_CATEGORY,
		ENABLE_KICKBACKS, KICKBACK, CLOSE_KICKBACK,
		SHOOT_BALL
	}
	
	void pinballEvent(EventType event, Object... arguments);
	void pinballEventAsync(EventType event, Object... arguments);
	void pinballEventDelayed(EventType event, float delay, Object... arguments);
	/**
	 * PinballEventControllerProxy answers false here while it has no target.
	 */
	boolean isTilt();
}
