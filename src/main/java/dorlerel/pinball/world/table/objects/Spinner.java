/*
 * Builds a box-shaped disc that swings on a hinge, with a cylindrical axle drawn through it, and
 * lets the physics engine drive its rotation. Each update turns the disc's orientation quaternion
 * into a signed angle. A spin is counted whenever that angle changes sign, provided it has been
 * within a quarter turn of zero since the previous sign change. oldAngle and lastUp carry this
 * state from frame to frame and are saved after the superclass state.
 */
package dorlerel.pinball.world.table.objects;

import com.bulletphysics.linearmath.MatrixUtil;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Matrix3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.DynamicWorldObject;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

/**
 * A spinner disc rotating around a hinge axis.
 */
public class Spinner extends DynamicWorldObject {

	/** The sound played when the spinner spins. */
	private final SoundSource sound;

	/** The PinballEventController used for signalling score changes. */
	private final PinballEventController eventController;

	/** The angle at the previous frame. */
	private float oldAngle = (float) Math.PI;

	/** Signals whether the spinner was up at some point since the last swap. */
	private boolean lastUp;

	/**
	 * Constructs a new spinner disc with the given PhysicsEngine and
	 * its origin at the given coordinates.
	 */
	public Spinner(PhysicsEngine physicsEngine, ResourceManager resourceManager, PinballEventController eventController, float x, float y, float width, float rotation, float length) {
		this.eventController = eventController;

		SharpReflectiveMaterial material = new SharpReflectiveMaterial(
			new ColorRGBA(0.5f, 0.1f), ColorRGB.WHITE, 120, ColorRGB.WHITE, resourceManager);

		float scale = 0.001f;
		float height = 0.0324f;
		float cylinderRadius = 0.05f * width;

		// The box spans ±width, ±height and ±0.7·cylinderRadius, so the axle of radius
		// cylinderRadius sticks out through its faces.
		Mesh discMesh = MeshUtil.createCube(-width, -height, -cylinderRadius * 0.7f,
			width, height, cylinderRadius * 0.7f);

		Line2D.Float line = new Line2D.Float(
			-length, 0, length, 0);

		// The circle's centre is raised by scale so that the axle lines up with the hinge pivot at
		// (0, scale, 0).
		Ellipse2D.Float circle = new Ellipse2D.Float(
			-cylinderRadius, -cylinderRadius + scale,
			2f * cylinderRadius, 2f * cylinderRadius);

		// Sweeps the circle along the line from -length to length to form the axle.
		Mesh cylinderMesh = ShapeMesh.createExturedMesh(
			new ShapePath(circle, 0.0001f, true), new ShapePath(line, 0.05f, false));

		setAppearance(new MultiAppearance(
			new MeshAppearance(material, discMesh, "Spinner", resourceManager),
			new MeshAppearance(material, cylinderMesh, "Spinner axis", resourceManager)));

		setAppearance(DetailLevel.TOPVIEW,
			new MeshAppearance(material, discMesh, "Spinner (topview)", resourceManager));

		setAppearance(DetailLevel.PHYSICS,
			new MeshAppearance(discMesh, "Spinner (physics)", resourceManager));

		PhysicsObject physicsObject = physicsEngine.createConstrainedObstacle(0.1f,
			physicsEngine.createConvexGeometry(discMesh), this, true);
		physicsObject.setDamping(0, 0.7f);

		setPhysicsObject(physicsObject);

		// height is the box's half-extent, so raising the centre to 1.1·height leaves the bottom
		// 0.1·height (about 0.0032) above the surface.
		setPosition(x, height * 1.1f, y);

		javax.vecmath.Matrix3f orientation = new javax.vecmath.Matrix3f();
		// Only the Y angle is set, so the spinner is rotated about the vertical axis; the matrix
		// is then copied row by row.
		MatrixUtil.setEulerZYX(orientation, 0, rotation, 0);

		physicsObject.setOrientation(new float[] {
			orientation.m00, orientation.m01, orientation.m02,
			orientation.m10, orientation.m11, orientation.m12,
			orientation.m20, orientation.m21, orientation.m22
		});

		// The hinge turns about the body's local X axis through the point (0, scale, 0).
		addConstraint(physicsEngine.createHingeConstraint(physicsObject,
			new Vector3f(0, scale, 0), new Vector3f(1, 0, 0)));

		sound = resourceManager.getSoundSource(physicsObject.getPosition(),
			resourceManager.getSound(ResourceManager.SoundKey.SPINNER));
	}

	/**
	 * Updates the spinner disc orientation and plays the rotation sound if
	 * the spinner angle changes sign after having been upright.
	 */
	@Override
	public void update(float frameTime) {
		super.update(frameTime);

		Quat4f orientation = getPhysicsObject().getOrientation();

		float w = orientation.w;
		// q and -q describe the same rotation, so flipping w and x picks the form with x ≤ 0 and
		// keeps the angle's sign consistent.
		if (orientation.x > 0) {
			w = -w;
			orientation.x = -orientation.x;
		}
		// Maps acos's range of [0, π] onto [-π, π]: w = 1 gives -π, and w = 0 gives 0.
		float angle = 2f * (float) Math.acos(w) - (float) Math.PI;

		// signum(0) is 0, so an angle of exactly zero also counts as a sign change.
		boolean swap = Math.signum(angle) != Math.signum(oldAngle);
		boolean up = Math.abs(angle) < (Math.PI / 2.0);

		if (swap) {
			// A sign change scores only if the disc was within π/2 of angle zero since the last
			// change; lastUp then restarts for the next half turn.
			if (lastUp) {
				sound.play();

				eventController.pinballEvent(PinballEventController.EventType.SPINNER);
			}
			lastUp = false;
		}

		// Applied after the reset, so the current frame already counts toward the next sign
		// change.
		lastUp |= up;
		oldAngle = angle;
	}

	/** @see WorldObject#serialize(DataOutput) */
	@Override
	public void serialize(DataOutput output) throws IOException {
		super.serialize(output);

		// Written after the superclass data, in the order that deserialize reads it back.
		output.writeFloat(oldAngle);
		output.writeBoolean(lastUp);
	}

	/** @see WorldObject#deserialize(DataInput) */
	@Override
	public void deserialize(DataInput input) throws IOException {
		super.deserialize(input);

		oldAngle = input.readFloat();
		lastUp = input.readBoolean();
	}

}
