package dorlerel.pinball;

/**
 * The states of the pinball machine.
 */
public enum PinballMachineState {

	IDLE,
	GAME,
	ROUND_FINISHED,
	GAME_OVER,
	TILT,
	MENU;

}
