package dorlerel.pinball.physics.bullet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorlerel.pinball.physics.PhysicsObject;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

/**
 * The physics world steps its bodies as the game does, one calculate call a frame.
 */
public class BulletPhysicsWorldTest {

	@Test
	public void gravityPullsTheBallButNotABodyThatIgnoresIt() {
		BulletPhysicsEngine engine = new BulletPhysicsEngine();
		BulletPhysicsWorld world = engine.createWorld();
		world.setGravity(new Vector3f(0, -9.81f, 0));
		PhysicsObject ball = engine.createBall(1, 0.01f, null, 0.5f);
		// Like a flipper or the rotating rail: dynamic, but not affected by gravity.
		PhysicsObject floating = engine.createConstrainedObstacle(1, engine.createSphereGeometry(0.01f), null, false);
		floating.setPosition(1, 0, 0);
		world.addObject(ball);
		world.addObject(floating);

		for (int i = 0; i < 60; i++) {
			world.calculate(1f / 60);
		}

		assertTrue(ball.getPosition().getY() < -1);
		assertEquals(0, floating.getPosition().getY(), 1e-6);
	}
}
