/*
 * Builds a pinball flipper's render and collision meshes from an outline of two circles joined by
 * tangent lines, and drives the flipper through a physics hinge object. The constructor builds the
 * collision mesh at once and hands the render meshes to loaders. It then registers the physics
 * object and its constraint, sets the starting orientation, and creates a sound at the physics
 * position. Each frame, update forwards the flag set by setPressed to the physics object and plays
 * the sound only on the frame the flag turns on. The two pressed flags are written and read in the
 * same order, after the superclass state.
 */
package dorlerel.pinball.world.table.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix3f;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsFlipperObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.RubberBandMaterial;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.world.DynamicWorldObject;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Represents a pinball flipper.
 */
public class Flipper extends DynamicWorldObject {
	/**
	 * Per-size outline scale, bevel depth and resting rotation; the two small variants share their
	 * geometry and differ only in rest angle.
	 */
	public enum Size {
		BIG(7.5E-02F, 5.0E-03F, -0.47123894F),
		SMALL_RIGHT(5.0E-02F, 2.0E-03F, -0.9424779F),
		SMALL_LEFT(5.0E-02F, 2.0E-03F, -0.7853982F);

		/**
		 * Length scale of the outline; createMesh and createRubberMesh derive both circle radii
		 * and their separation from it.
		 */
		private final float size;
		private final float bevel;
		/**
		 * Lower rotation limit in radians, as passed to rotY in setAngle; the pressed limit is
		 * this plus ANGLE_RANGE.
		 */
		private final float restAngle;

		private Size(float size, float bevel, float restAngle) {
			this.size = size;
			this.bevel = bevel;
			this.restAngle = restAngle;
		}
	}

	public enum Side {
		LEFT,
		RIGHT
	}

	/**
	 * Selects the solid builder in createMesh: BEVELED gives chamfered edges, SIMPLE gives
	 * straight walls from BOTTOM, and PHYSICS_MODEL gives straight walls down to height 0.
	 */
	public enum Style {
		BEVELED,
		SIMPLE,
		PHYSICS_MODEL
	}

	/**
	 * Height of the top face of every flipper solid; the bevelled and simple solids start at
	 * BOTTOM.
	 */
	private static final float HEIGHT = 0.0324F;
	private static final float BOTTOM = 0.0064800004F;
	/**
	 * Swing added to the rest angle to get the pressed limit, which is passed to the physics
	 * object and enforced by setAngle.
	 */
	public static final float ANGLE_RANGE = 0.9424779F;

	/** The sound played when you fire the flipper. */
	private final SoundSource sound;

	/** Which side this flipper is on. */
	private final Side side;

	/** The default angle of this flipper when it is not pressed. */
	private final float restAngle;

	/** The rotator used by the physics engine. */
	private final PhysicsFlipperObject physicsFlipperObject;

	/** Represents whether the flipper is pressed. */
	private boolean pressed;

	/** Represents whether the flipper was pressed last frame. */
	private boolean lastPressed;

	/**
	 * The physics mesh is built here because the physics engine needs it now; the render meshes
	 * are built only inside the loaders' load methods.
	 */
	public Flipper(PhysicsEngine physicsEngine, ResourceManager resourceManager, final Size size, final Side side,
			float x, float z, float axisAngle) {
		this.side = side;

		// Initialize meshes
		final Mesh physicsMesh = createMesh(size.size, size.bevel, 10, Style.PHYSICS_MODEL, side);

		// Initialize materials
		SharpReflectiveMaterial reflectiveMaterial = new SharpReflectiveMaterial(new ColorRGBA(0.3F, 0.0F, 0.6F, 0.7F),
				new ColorRGB(1.0F), 20.0F, ColorRGB.WHITE, resourceManager);
		RubberBandMaterial rubberMaterial = new RubberBandMaterial(resourceManager);

		// Initialize mesh loaders
		MeshGL.MeshLoader highDetail = new MeshGL.MeshLoader(Flipper.class) {
			@Override
			public Mesh load() {
				return createMesh(size.size, size.bevel, 30, Style.BEVELED, side);
			}
		};
		MeshGL.MeshLoader rubber = new MeshGL.MeshLoader(Flipper.class) {
			@Override
			public Mesh load() {
				return createRubberMesh(size.size, 30, side);
			}
		};
		MeshGL.MeshLoader lowDetail = new MeshGL.MeshLoader(Flipper.class) {
			@Override
			public Mesh load() {
				return createMesh(size.size, size.bevel, 10, Style.SIMPLE, side);
			}
		};

		// Initialize appearances
		setAppearance(new MultiAppearance(
				new MeshAppearance(reflectiveMaterial, highDetail, "Flipper", resourceManager),
				new MeshAppearance(rubberMaterial, rubber, "Flipper rubber", resourceManager)));
		setAppearance(DetailLevel.LOW, new MeshAppearance(reflectiveMaterial, lowDetail, "Flipper (low)",
				resourceManager));
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, "Flipper (physics)", resourceManager));

		// Must be assigned before restAngle is read below, since Java rejects reading a final
		// field before it is assigned.
		this.restAngle = size.restAngle;

		// Initialize physics
		physicsFlipperObject = physicsEngine.createFlipperObject(physicsMesh, this, x, z, axisAngle, restAngle,
				restAngle + ANGLE_RANGE, side == Side.LEFT);
		setPhysicsObject(physicsFlipperObject);
		addConstraint(physicsFlipperObject.getConstraint());

		// setAngle reads getPhysicsObject, so it can run only after setPhysicsObject.
		setAngle(restAngle);

		// Initialize sound
		this.sound = resourceManager.getSoundSource(physicsFlipperObject.getPosition(),
				resourceManager.getSoundSet(ResourceManager.SoundSetKey.FLIPPERS));
	}

	/**
	 * For BIG, radius1 = 0.01275 - 0.003 = 0.00975, radius2 = 0.00825 - 0.003 = 0.00525 and
	 * axisSeperation = 0.06, so startAngle = acos(0.0045 / 0.06), about 1.4957, and endAngle is
	 * about 4.7875. The roundness must be at least 2; with 1, the offset is 0/0 and every point
	 * becomes NaN.
	 */
	private static Mesh createMesh(float size, float bevel, int roundness, Style style, Side side) {
		float radius1 = size * 0.17F - 3.0E-03F;
		float radius2 = size * 0.11F - 3.0E-03F;
		float axisSeperation = size * 0.8F;

		List<Vector2f> vertices = new ArrayList<Vector2f>();
		List<Vector2f> normals = new ArrayList<Vector2f>();

		// The acos of the radius difference over the separation is the angle at which the outer
		// tangent line touches both circles, so ending one arc and starting the next there joins
		// them smoothly.
		double startAngle = Math.acos((radius1 - radius2) / axisSeperation);
		double endAngle = Math.PI * 2.0F - startAngle;

		// Add the first half of the top of the mesh
		for (int i = 0; i < roundness; i++) {
			// The offset runs from 0 to 1 inclusive, so each arc includes both of its end angles.
			float offset = (float)i / (float)(roundness - 1);
			double angle = startAngle * (1.0F - offset) + endAngle * offset;
			float x = (float)Math.cos(angle);
			float z = -(float)Math.sin(angle);

			vertices.add(new Vector2f(x * radius1, z * radius1));
			// Each normal is the unit direction from its circle's centre, so it points outward.
			normals.add(new Vector2f(x, z));
		}

		// Add the second half of the top of the mesh
		for (int i = 0; i < roundness; i++) {
			float offset = (float)i / (float)(roundness - 1);
			// Continues from endAngle to startAngle + 2π, the short way round the second circle,
			// heading back towards the first point; the mesh builders close the last gap with a
			// wrapped index.
			double angle = endAngle * (1.0F - offset) + (startAngle + Math.PI * 2.0F) * offset;
			float x = (float)Math.cos(angle);
			float z = -(float)Math.sin(angle);

			vertices.add(new Vector2f(x * radius2 + axisSeperation, z * radius2));
			normals.add(new Vector2f(x, z));
		}

		// Mirror meshes on the right flipper
		if (side == Side.RIGHT) {
			for (int i = 0; i < vertices.size(); i++) {
				Vector2f vertex = vertices.get(i);
				Vector2f normal = normals.get(i);

				vertex.scale(-1.0F);
				normal.scale(-1.0F);
			}
		}

		// Final so the anonymous cache below can capture it; the default branch lets the compiler
		// treat it as always assigned.
		final List<Polygon> polygons;

		switch (style) {
		case BEVELED:
			polygons = createBeveledMesh(vertices, normals, bevel);
			break;
		case SIMPLE:
			polygons = createSimpleMesh(vertices, normals, BOTTOM);
			break;
		case PHYSICS_MODEL:
			polygons = createSimpleMesh(vertices, normals, 0);
			break;
		default:
			throw new IllegalArgumentException("Invalid border style");
		}

		return Mesh.get(new Mesh.MeshCache() {
			@Override
			public Mesh getMesh() {
				return new Mesh(false, polygons.toArray(new Polygon[polygons.size()]));
			}
		});
	}

	/**
	 * Uses the same outline as createMesh without the 0.003 reduction, so the band lies outside
	 * the metal solid; for BIG, the radii are 0.01275 and 0.00825. Only positions are needed, so
	 * no normals are collected.
	 */
	private static Mesh createRubberMesh(float size, int roundness, Side side) {
		float radius1 = size * 0.17F;
		float radius2 = size * 0.11F;
		float axisSeperation = size * 0.8F;

		List<Vector2f> vertices = new ArrayList<Vector2f>();

		double startAngle = Math.acos((radius1 - radius2) / axisSeperation);
		double endAngle = Math.PI * 2.0F - startAngle;

		// Add the first half of the top of the mesh
		for (int i = 0; i < roundness; i++) {
			float offset = (float)i / (float)(roundness - 1);
			double angle = startAngle * (1.0F - offset) + endAngle * offset;
			float x = (float)Math.cos(angle);
			float z = -(float)Math.sin(angle);

			vertices.add(new Vector2f(x * radius1, z * radius1));
		}

		// Add the second half of the top of the mesh
		for (int i = 0; i < roundness; i++) {
			float offset = (float)i / (float)(roundness - 1);
			double angle = endAngle * (1.0F - offset) + (startAngle + Math.PI * 2.0F) * offset;
			float x = (float)Math.cos(angle);
			float z = -(float)Math.sin(angle);

			vertices.add(new Vector2f(x * radius2 + axisSeperation, z * radius2));
		}

		// Mirror meshes on the right flipper
		if (side == Side.RIGHT) {
			for (Vector2f vertex : vertices) {
				vertex.scale(-1.0F);
			}
		}

		return MeshUtil.createRubberBand(vertices, 0.01296F, 0.01296F);
	}

	/**
	 * Builds four vertices per outline point: an inset bottom edge at BOTTOM, a wall from BOTTOM +
	 * bevel to HEIGHT - bevel, and an inset top edge at HEIGHT, each inset moving bevel along the
	 * inward normal. Each edge gets three quads (lower chamfer, wall, upper chamfer), and a single
	 * top cap is added; there is no bottom face. With roundness 30 there are 60 points, 240
	 * vertices and 181 polygons.
	 */
	private static List<Polygon> createBeveledMesh(List<Vector2f> vertices, List<Vector2f> normals, float bevel) {
		int edgeCount = vertices.size();
		Vertex[] meshVertices = new Vertex[edgeCount * 4];

		for (int i = 0; i < edgeCount; i++) {
			Vector2f vertex = vertices.get(i);
			Vector2f normal = normals.get(i);
			Vector2f bevelOffset = new Vector2f(normal);
			bevelOffset.scale(bevel);

			meshVertices[i * 4] = new Vertex(new Vector3f(vertex.x - bevelOffset.x, BOTTOM,
					vertex.y - bevelOffset.y), new Vector3f(0.0F, -1.0F, 0.0F));
			meshVertices[i * 4 + 1] = new Vertex(new Vector3f(vertex.x, BOTTOM + bevel, vertex.y),
					new Vector3f(normal.x, 0.0F, normal.y));
			meshVertices[i * 4 + 2] = new Vertex(new Vector3f(vertex.x, HEIGHT - bevel, vertex.y),
					new Vector3f(normal.x, 0.0F, normal.y));
			meshVertices[i * 4 + 3] = new Vertex(new Vector3f(vertex.x - bevelOffset.x, HEIGHT,
					vertex.y - bevelOffset.y), new Vector3f(0.0F, 1.0F, 0.0F));
		}

		List<Polygon> polygons = new ArrayList<Polygon>();

		for (int i = 0; i < edgeCount; i++) {
			Vertex v1 = meshVertices[i * 4];
			// The modulo wraps the last point to the first, closing the ring.
			Vertex v2 = meshVertices[((i + 1) % edgeCount) * 4];
			Vertex v3 = meshVertices[i * 4 + 1];
			Vertex v4 = meshVertices[((i + 1) % edgeCount) * 4 + 1];
			Vertex v5 = meshVertices[i * 4 + 2];
			Vertex v6 = meshVertices[((i + 1) % edgeCount) * 4 + 2];
			Vertex v7 = meshVertices[i * 4 + 3];
			Vertex v8 = meshVertices[((i + 1) % edgeCount) * 4 + 3];

			Polygon polygon1 = new Polygon(v1, v2, v4, v3);
			polygon1.setSmooth(true);
			polygons.add(polygon1);

			Polygon polygon2 = new Polygon(v3, v4, v6, v5);
			polygon2.setSmooth(true);
			polygons.add(polygon2);

			Polygon polygon3 = new Polygon(v5, v6, v8, v7);
			polygon3.setSmooth(true);
			polygons.add(polygon3);
		}

		// The cap reuses the inset top vertices in outline order.
		Vertex[] faceVertices = new Vertex[edgeCount];

		for (int i = 0; i < edgeCount; i++) {
			faceVertices[i] = meshVertices[i * 4 + 3];
		}

		Polygon top = new Polygon(faceVertices);
		top.setSmooth(true);
		polygons.add(top);


		return polygons;
	}

	/**
	 * Two vertices per point, at bottom and at HEIGHT, share the horizontal outline normal. Each
	 * edge gets one wall quad, plus a top cap and no bottom face; roundness 10 gives 20 points, 40
	 * vertices and 21 polygons.
	 */
	private static List<Polygon> createSimpleMesh(List<Vector2f> vertices, List<Vector2f> normals, float bottom) {
		int edgeCount = vertices.size();
		Vertex[] meshVertices = new Vertex[edgeCount * 2];

		for (int i = 0; i < edgeCount; i++) {
			Vector2f vertex = vertices.get(i);
			Vector2f normal = normals.get(i);

			meshVertices[i * 2] = new Vertex(new Vector3f(vertex.x, bottom, vertex.y), new Vector3f(normal.x,
					0.0F, normal.y));
			meshVertices[i * 2 + 1] = new Vertex(new Vector3f(vertex.x, HEIGHT, vertex.y), new Vector3f(
					normal.x, 0.0F, normal.y));
		}

		List<Polygon> polygons = new ArrayList<Polygon>();

		for (int i = 0; i < edgeCount; i++) {
			Vertex v1 = meshVertices[i * 2];
			Vertex v2 = meshVertices[((i + 1) % edgeCount) * 2];
			Vertex v3 = meshVertices[i * 2 + 1];
			Vertex v4 = meshVertices[((i + 1) % edgeCount) * 2 + 1];

			Polygon middle = new Polygon(v1, v2, v4, v3);
			middle.setSmooth(true);
			polygons.add(middle);
		}

		Vertex[] faceVertices = new Vertex[edgeCount];

		for (int i = 0; i < edgeCount; i++) {
			faceVertices[i] = meshVertices[i * 2 + 1];
		}

		Polygon top = new Polygon(faceVertices);
		top.setSmooth(true);
		polygons.add(top);

		return polygons;
	}

	public Side getSide() {
		return side;
	}

	/**
	 * Clamps the angle to the rest-to-pressed range and negates it for the right side so that
	 * flipper turns the opposite way. The rotation about Y then goes to the physics object as a
	 * row-major 3x3 array. For BIG, the rest angle is -0.4712, so an input of 1.0 clamps to
	 * -0.4712 + 0.9425 = 0.4712, which a right flipper sends as -0.4712.
	 */
	private void setAngle(float angle) {
		float realAngle = Math.max(Math.min(angle, restAngle + ANGLE_RANGE), restAngle);

		Matrix3f newOrientation = new Matrix3f();
		newOrientation.setIdentity();

		if (side == Side.RIGHT) {
			realAngle = -realAngle;
		}

		newOrientation.rotY(realAngle);

		float[] matrix = new float[] {
				newOrientation.m00, newOrientation.m01, newOrientation.m02,
				newOrientation.m10, newOrientation.m11, newOrientation.m12,
				newOrientation.m20, newOrientation.m21, newOrientation.m22,
		};

		getPhysicsObject().setOrientation(matrix);
	}

	/**
	 * Only records the state; it reaches the physics object and the sound on the next update.
	 */
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	@Override
	public void update(float timeStep) {
		super.update(timeStep);

		// Rising-edge check: holding the button plays the sound once, because lastPressed is
		// updated only after this comparison.
		if (pressed && !lastPressed) {
			sound.play();
		}

		physicsFlipperObject.setPressed(pressed);
		lastPressed = pressed;
	}

	@Override
	public void serialize(DataOutput out) throws IOException {
		// The field order must match deserialize.
		super.serialize(out);

		out.writeBoolean(pressed);
		out.writeBoolean(lastPressed);
	}

	@Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);

		pressed = in.readBoolean();
		lastPressed = in.readBoolean();
	}
}
