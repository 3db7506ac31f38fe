/*
 * Base node of the scene graph: each object keeps child objects, physics constraints, a world
 * matrix and one appearance per detail level. Rendering, transform calculation, physics
 * registration, update and (de)serialization all recurse through the children in insertion order.
 * A saved stream can therefore only be read back into a tree with the same shape and order.
 */
package dorlerel.pinball.world;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.LODS;
import dorlerel.pinball.physics.Constraint;
import dorlerel.pinball.physics.PhysicsWorld;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.appearances.Appearance;

import org.lwjgl.util.vector.Matrix4f;

public abstract class WorldObject implements Renderable {

	private final List<WorldObject> children = new ArrayList<WorldObject>();
	private final List<Constraint> constraints = new ArrayList<Constraint>();
	/**
	 * Filled by calculateWorldTransform and handed to the context in render, so transforms must be
	 * calculated before rendering.
	 */
	protected final Matrix4f worldMatrix = new Matrix4f();
	protected LODS<Appearance> appearances = new LODS<Appearance>();

	public void addChild(WorldObject child) {
		children.add(child);
	}

	public void removeChild(WorldObject child) {
		children.remove(child);
	}

	public List<WorldObject> getChildren() {
		return children;
	}

	public void setAppearance(DetailLevel detailLevel, Appearance appearance) {
		appearances.put(detailLevel, appearance);
	}

	public void setAppearance(Appearance appearance) {
		appearances.put(DetailLevel.DEFAULT, appearance);
	}

	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	@Override
	public void render(RenderContext context) {
		// Set before the children render, since each child sets its own matrix on the shared
		// context.
		context.setModelToWorldMatrix(worldMatrix);
		final Appearance appearance = getAppearance(context.getDetailLevel());
		if (appearance != null) {
			final boolean translucent = appearance.isTranslucent();
			// An appearance draws only in the pass that matches it: opaque ones when the opaque
			// flag is set, translucent ones when the translucent flag is set. A context with both
			// flags would draw every appearance at once.
			if (context.isFlag(RenderContext.RENDER_OPAQUE_OBJECTS) && !translucent
					|| context.isFlag(RenderContext.RENDER_TRANSLUCENT_OBJECTS) && translucent) {
				appearance.render(context);
			}
		}
		for (WorldObject child : children) {
			// Skipping an excluded child also skips its whole subtree for this pass.
			if (!context.isExcludedObject(child)) {
				child.render(context);
			}
		}
	}

	public void calculateWorldTransform(Matrix4f modelToWorld) {
		worldMatrix.load(modelToWorld);
		for (WorldObject child : children) {
			// Children get the same incoming matrix, not a changed one; a subclass such as
			// StaticWorldObject changes what is passed down by calling this method with its own
			// translated matrix.
			child.calculateWorldTransform(modelToWorld);
		}
	}

	private Appearance getAppearance(DetailLevel detailLevel) {
		return appearances.get(detailLevel);
	}

	public void addToPhysicsWorld(PhysicsWorld physicsWorld) {
		for (WorldObject child : children) {
			child.addToPhysicsWorld(physicsWorld);
		}
		for (Constraint constraint : constraints) {
			physicsWorld.addConstraint(constraint);
		}
	}

	public void update(float time) {
		for (WorldObject child : children) {
			child.update(time);
		}
	}

	public void serialize(DataOutput out) throws IOException {
		for (WorldObject child : children) {
			child.serialize(out);
		}
	}

	public void deserialize(DataInput in) throws IOException {
		for (WorldObject child : children) {
			child.deserialize(in);
		}
	}

}
