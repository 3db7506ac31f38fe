/*
 * Builds a static kicker: a flat rectangular collision face standing along the segment from (x1,
 * y1) to (x2, y2), plus child objects for the rubber border and its visual band. When a ball
 * strikes fast enough, ballHit plays a sound, reports a score event and pushes the ball out along
 * the normal. hitTimer then blocks further kicks until update has counted it back down to zero.
 * hitTimer is the only state saved on top of the superclass state.
 */
package dorlerel.pinball.world.table.objects;

import java.awt.Shape;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.borders.ShapeObject;

import org.lwjgl.util.vector.Vector3f;

/**
 * The slingshot (kicker) game object.
 */
public class Slingshot extends StaticWorldObject implements Collidable {

	/** The duration of the slingshot hit animation (in seconds). */
	private static final float HIT_DURATION = 0.05f;
	
	/** The sound to play when the slingshot is hit. */
	private final SoundSource sound;

	/** The direction into which the slingshot recoils. */
	private final Vector3f normal;

	/** The PinballEventController used to signal score events. */
	private final PinballEventController eventController;

	/** The recoil animation timer. */
	private float hitTimer;

	/**
	 * Constructs a new slingshot with the given name and slingshot physics engine, PinballEventController
	 * and ResourceManager. The slingshot is constructed according to the given slingshot shape description.
	 */
	public Slingshot(String name, PhysicsEngine physicsEngine, PinballEventController eventController, float height, float width, Shape rubber, Vector3f rubberCWCheck, float x1, float y1, float x2, float y2, ResourceManager resourceManager) {
		this.eventController = eventController;

		// Perpendicular to the segment in the XZ plane; for (0,0) to (1,0) this gives (0, 0, 1)
		// before normalising.
		this.normal = new Vector3f(y1 - y2, 0, x2 - x1);
		this.normal.normalise();
		final Vector3f offset = new Vector3f(this.normal);
		// Shifts the collision face 0.00675 units along the normal, in front of the segment line.
		offset.scale(0.00675f);

		Mesh physicsMesh = Mesh.get(new Mesh.MeshCache() {
			public Mesh getMesh() {
				// The quad spans the segment horizontally and rises vertically from height to
				// height + width.
				Mesh mesh = new Mesh(false,
					new Polygon(normal,
						new Vertex(
							new Vector3f(x1 + offset.x, height, y1 + offset.z)),
						new Vertex(
							new Vector3f(x1 + offset.x, height + width, y1 + offset.z)),
						new Vertex(
							new Vector3f(x2 + offset.x, height + width, y2 + offset.z)),
						new Vertex(
							new Vector3f(x2 + offset.x, height, y2 + offset.z))
					));

				return mesh;
			}
		});

		PhysicsObject physicsObject = physicsEngine.createStaticObject(
			physicsEngine.createConvexGeometry(physicsMesh), this);

		setPhysicsObject(physicsObject);
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, name + " (physics)", resourceManager));

		// The ShapeObject builds its own border from the rubber shape; the RubberBandObject adds
		// only the visible band.
		addChild(new ShapeObject(name, physicsEngine, height, width, rubber, rubberCWCheck, false, resourceManager));
		addChild(new RubberBandObject(name + " rubber", rubber, height, resourceManager));

		sound = resourceManager.getSoundSource(physicsObject.getPosition(),
			resourceManager.getSoundSet(ResourceManager.SoundSetKey.SLINGSHOTS));
	}

	/** @see WorldObject#update(float) */
	@Override
	public void update(float frameTime) {
		super.update(frameTime);
		// Clamping at zero lets ballHit test for exactly 0 to know that the cooldown is over.
		hitTimer = Math.max(hitTimer - frameTime, 0f);
	}

	/** @see Collidable#ballHit(Ball, Vector3f) */
	public void ballHit(Ball ball, Vector3f point) {
		if (eventController.isTilt()) {
			return;
		}

		// A kick within HIT_DURATION (0.05 s) of the previous one is ignored.
		if (hitTimer != 0f) {
			return;
		}

		javax.vecmath.Vector3f velocity = ball.getPhysicsObject().getVelocity();
		
		// Both the speed along the normal (in either direction, because of abs) and the total
		// speed must be large enough; a velocity of (0, 0, -2) against normal (0, 0, 1) passes the
		// first test (2 > 1.3) but fails the second (2 < 3.5).
		if ((Math.abs(velocity.dot(new javax.vecmath.Vector3f(-normal.x, -normal.y, -normal.z))) > 1.3f)
				&& (velocity.length() > 3.5f)) {
			hitTimer = HIT_DURATION;
			sound.play();

			eventController.pinballEvent(PinballEventController.EventType.SLINGSHOT);

			javax.vecmath.Vector3f impulse = VectorUtil.cast(normal);
			// The impulse is a fixed 13 units along the normal, whatever the ball's incoming
			// speed.
			impulse.scale(13f);

			ball.getPhysicsObject().applyImpulse(impulse);
		}
	}

	/** @see WorldObject#serialize(DataOutput) */
	@Override
	public void serialize(DataOutput output) throws IOException {
		super.serialize(output);

		// Must be written after the superclass data so that deserialize reads it back in the same
		// order.
		output.writeFloat(hitTimer);
	}

	/** @see WorldObject#deserialize(DataInput) */
	@Override
	public void deserialize(DataInput input) throws IOException {
		super.deserialize(input);

		hitTimer = input.readFloat();
	}

}
