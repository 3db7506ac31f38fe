/*
 * Countdown base for modes: timeLeft starts at the given length and drops by deltaTime on each
 * update, with nothing stopping it below zero.
 */
package dorlerel.pinball.modes;

public abstract class TimedLogicMode implements LogicMode {

    protected float timeLeft;

    protected TimedLogicMode(float length) {
        timeLeft = length;
    }

    @Override
    public void update(float deltaTime) {
        timeLeft -= deltaTime;
    }

    public float getTimeLeft() {
        return timeLeft;
    }
}
