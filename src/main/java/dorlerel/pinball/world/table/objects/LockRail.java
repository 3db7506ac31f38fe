/*
 * Drives a rotating rail that holds balls and tips over to release them. All three rail meshes are
 * rotated by RESET_ANGLE about Y and handed to a rotating physics object limited to the range
 * RESET_ANGLE to EMPTY_ANGLE. Each update counts the hold timer down and sets the motor. After
 * empty, the rail swings forward, slowing near the end, then holds at zero motor for 4 units of
 * update time and drives back; reset drives it back at once.
 */
package dorlerel.pinball.world.table.objects;

import com.bulletphysics.linearmath.MatrixUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Matrix3f;

import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsRotatingRailObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.util.Spline3D;
import dorlerel.pinball.world.DynamicWorldObject;
import dorlerel.pinball.world.objects.rails.RailMesh;

public class LockRail extends DynamicWorldObject {
	private static final float RESET_ANGLE = (float)(Math.PI * 0.25F);
	private static final float EMPTY_ANGLE = (float)(Math.PI * 1.125F);

	private final PhysicsRotatingRailObject physicsObject;

	private boolean emptying;
	private float timer;

	public LockRail(PhysicsEngine physicsEngine, ResourceManager resourceManager, Spline3D spline, Material material,
			float x, float y, RailMesh.Configurator configurator) {
		// Initialize materials
		SharpReflectiveMaterial reflectiveMaterial = new SharpReflectiveMaterial(new ColorRGBA(0.7F, 0.1F),
				new ColorRGB(1.25F), 15.0F, ColorRGB.WHITE, resourceManager);

		// Initialize meshes
		Mesh mesh = RailMesh.createRailMesh(spline, 30 * spline.getSegmentCount(), RailMesh.Style.HIGH_DETAIL,
				configurator);
		Mesh lowMesh = RailMesh.createRailMesh(spline, 2 * spline.getSegmentCount(), RailMesh.Style.LOW_DETAIL,
				configurator);
		Mesh physicsMesh = RailMesh.createRailPhysicsMesh(spline);
		Matrix3f matrix3 = new Matrix3f();
		// Rotates about Y by RESET_ANGLE; every mesh gets the same transform so drawing and
		// collision match.
		MatrixUtil.setEulerZYX(matrix3, 0.0F, RESET_ANGLE, 0.0F);
		mesh.transform(dorlerel.engine3d.util.MatrixUtil.cast(matrix3));
		lowMesh.transform(dorlerel.engine3d.util.MatrixUtil.cast(matrix3));
		physicsMesh.transform(dorlerel.engine3d.util.MatrixUtil.cast(matrix3));

		final String name = "Ball lock rail";

		// Initialize appearances
		setAppearance(new MeshAppearance(reflectiveMaterial, mesh, name, resourceManager));
		setAppearance(DetailLevel.LOW, new MeshAppearance(material, lowMesh, name + " (low)", resourceManager));
		setAppearance(DetailLevel.TOPVIEW, null);
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, name + " (physics)",
				resourceManager));

		// Initialize physics
		physicsObject = physicsEngine.createRotatingRailObject(physicsMesh, this, x, 0.0F, y, RESET_ANGLE,
				EMPTY_ANGLE);
		setPhysicsObject(physicsObject);
		addConstraint(physicsObject.getConstraint());

		reset();
	}

	@Override
	public void update(float timeStep) {
		super.update(timeStep);

		if (timer > 0.0F) {
			timer = Math.max(0.0F, timer - timeStep);
		}

		updateOrientation();
	}

	private void updateOrientation() {
		// The fraction of the full swing, whose width is EMPTY_ANGLE - RESET_ANGLE = 0.875π, about
		// 2.749.
		float diff = physicsObject.getAngle() / (EMPTY_ANGLE - RESET_ANGLE);

		float motorSpeed;
		if (emptying) {
			// Forward speed fades with progress: diff 0 gives 1.0, 0.5 gives 0.4, and 0.75 or more
			// gives the floor of 0.1, all before the 1.3 scale.
			motorSpeed = 1.0F - Math.min(0.9F, diff * 1.2F);
		} else {
			if (timer > 0.0F) {
				motorSpeed = 0.0F;
			} else {
				motorSpeed = -1.0F;
			}
		}

		physicsObject.setMotor(motorSpeed * 1.3F);

		// Near the end of the swing, emptying stops and a hold of 4 begins with zero motor; once
		// the timer runs out, the speed of -1 drives the rail back.
		if (emptying && diff >= 0.95F) {
			emptying = false;
			timer = 4.0F;
		}
	}

	public void reset() {
		timer = 0.0F;
		emptying = false;
		// Applies the return motor immediately rather than waiting for the next update.
		updateOrientation();
	}

	public void empty() {
		// Only sets the flag; the motor changes on the next update.
		emptying = true;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);

		// The field order must match deserialize.
		out.writeBoolean(emptying);
		out.writeFloat(timer);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);

		emptying = in.readBoolean();
		timer = in.readFloat();
	}
}
