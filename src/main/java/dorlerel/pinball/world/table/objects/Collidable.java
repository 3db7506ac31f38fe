package dorlerel.pinball.world.table.objects;

import dorlerel.pinball.world.objects.Ball;

import org.lwjgl.util.vector.Vector3f;

/**
 * World object that can receive information about ball collisions.
 */
public interface Collidable
{
	/**
	 * Receives the ball that hit this object and the collision normal.
	 */
	void ballHit(Ball ball, Vector3f normal);
}
