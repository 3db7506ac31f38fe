/*
 * Fires a BALL_LAUNCHED event on the controller on the update where no active ball remains in the
 * start ramp after at least one was there on the update before. update must be called once per
 * step to track this change. reset clears the remembered state, so after a reset nothing fires
 * until a ball has been seen in the ramp again.
 */
package dorlerel.pinball;

import java.util.Collection;

import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;

import org.lwjgl.util.vector.ReadableVector3f;

public class EventGenerator {
	
	private final PinballEventController eventController;
	private final Collection<Ball> allBalls;
	
	private boolean previousBallInStartRamp;

	public EventGenerator(PinballEventController eventController, Collection<Ball> balls) {
		this.eventController = eventController;
		this.allBalls = balls;
	}
	
	public void update() {
		checkBallLaunched();
	}

	public void reset() {
		previousBallInStartRamp = false;
	}

	private void checkBallLaunched() {
		boolean ballInStartRamp = false;
		for (Ball ball : allBalls) {
			if (ball.isActive()) {
				ReadableVector3f location = ball.getPosition();
				// The ramp is the region x > 0.2801 and z > -0.922: a ball at x 0.3, z -0.5 is
				// inside, and the same ball at x 0.25 is not.
				if (location.getX() > 0.2801f && location.getZ() > -0.92199993f) {
					ballInStartRamp = true;
				}
			}
		}
		
		// This fires only on the transition from inside to outside; a ball that stays outside
		// never triggers it again.
		if (previousBallInStartRamp && !ballInStartRamp) {
			eventController.pinballEvent(PinballEventController.EventType.BALL_LAUNCHED);
		}
		
		previousBallInStartRamp = ballInStartRamp;
	}

}
