package dorlerel.pinball.physics;

// Physics engine specific stuff
public interface PhysicsGeometry {
}
