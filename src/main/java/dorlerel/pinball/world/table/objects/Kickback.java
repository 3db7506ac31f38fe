/*
 * Implements a gate plus a button trigger that kicks the ball. The trigger is continuous, so it
 * can report repeatedly; a cool-off timer allows a new kick only after update's time steps add up
 * to COOL_OFF. Each accepted hit stops the ball, applies the stored impulse and reports a KICKBACK
 * event with the id. Opening or closing the gate switches its collision response; an open gate is
 * drawn lowered into the table and its physics view is skipped.
 */
package dorlerel.pinball.world.table.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Vector3f;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.trigger.Trigger;
import dorlerel.pinball.world.objects.trigger.TriggerButton;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;

public class Kickback extends StaticWorldObject implements Togglable {
	private static final float HEIGHT = 3.6E-02F;
	private static final float COOL_OFF = 0.5F;

	private final PhysicsObject physicsObject;
	private final Trigger trigger;
	private final PinballEventController eventController;
	private final Vector3f impulse;

	private boolean closed;
	/**
	 * Remaining cool-off, where 0 means a kick is allowed; update clamps it at exactly 0.0, so the
	 * equality test in triggerHit works.
	 */
	private float hitTimer;

	public Kickback(PhysicsEngine physicsEngine, ResourceManager resourceManager, PinballEventController eventController,
			Vector2f position, Mesh mesh, final int id, Vector3f impulse) {
		this.eventController = eventController;
		this.impulse = impulse;

		// Initialize materials
		SharpReflectiveMaterial material = new SharpReflectiveMaterial(resourceManager);

		// Initialize appearances
		setAppearance(new MeshAppearance(material, mesh, "Gate", resourceManager) {
			@Override
			public void render(RenderContext context) {
				if (closed) {
					super.render(context);
				} else {
					// Draw the open gate lowered into the table
					float offset = -0.035F;
					Matrix4f matrix = context.getModelToWorldMatrix();
					Matrix4f newMatrix = new Matrix4f(matrix);
					newMatrix.translate(new org.lwjgl.util.vector.Vector3f(0.0F, offset, 0.0F));
					context.setModelToWorldMatrix(newMatrix);
					super.render(context);
					// The saved matrix is restored so the downward shift does not carry over to
					// later renders.
					context.setModelToWorldMatrix(matrix);
				}
			}
		});
		setAppearance(DetailLevel.TOPVIEW, null);
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(mesh, "Gate (physics)", resourceManager) {
			@Override
			public void render(RenderContext context) {
				if (closed) {
					super.render(context);
				}
			}
		});

		// Initialize physics.
		physicsObject = physicsEngine.createStaticObject(physicsEngine.createConvexGeometry(mesh), this);
		setPhysicsObject(physicsObject);

		// Initialize trigger.
		trigger = new TriggerButton(physicsEngine, resourceManager, position.getX(), position.getY());
		trigger.addListener(new Trigger.Listener() {
			@Override
			public void triggered(Ball ball) {
				// The id captured from the constructor is passed along so listeners can tell
				// kickbacks apart.
				triggerHit(ball, id);
			}
		});
		trigger.setContinuous(true);
		addChild(trigger);

		// Needs physicsObject to be assigned, so it comes last; the gate starts closed.
		setClosed(true);
	}

	private void triggerHit(Ball ball, int id) {
		// Kicks whether or not the gate is closed; closed affects only collision and drawing.
		if (hitTimer == 0.0F) {
			hitTimer = COOL_OFF;
			eventController.pinballEvent(PinballEventController.EventType.KICKBACK, id);

			PhysicsObject ballPhysics = ball.getPhysicsObject();
			// The ball is stopped before the impulse is applied, so its incoming motion does not
			// add to the kick.
			ballPhysics.stop();
			ballPhysics.applyImpulse(impulse);
		}
	}

	@Override
	public void update(float timeStep) {
		super.update(timeStep);

		// With a step of 0.016, it takes 32 updates before the next kick is accepted.
		hitTimer = Math.max(hitTimer - timeStep, 0.0F);
	}

	public void addListener(Trigger.Listener listener) {
		trigger.addListener(listener);
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
		physicsObject.setCollisionResponse(closed);
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void set(boolean alternate) {
		// The toggle value maps directly to closed.
		setClosed(alternate);
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		// The field order must match deserialize.
		super.serialize(out);

		out.writeBoolean(closed);
		out.writeFloat(hitTimer);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);

		closed = in.readBoolean();
		hitTimer = in.readFloat();
	}
}
