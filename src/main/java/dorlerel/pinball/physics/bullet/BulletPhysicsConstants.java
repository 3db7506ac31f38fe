/*
 * Factor applied to game lengths before they reach Bullet; for example, radius 0.5 becomes 10.
 */
package dorlerel.pinball.physics.bullet;

public class BulletPhysicsConstants {
    public static final int SCALE = 20;
}
