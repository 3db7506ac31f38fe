/*
 * Models a pinball bumper. The constructor builds the layered render meshes, low-detail and
 * top-view variants, a kinematic cylinder for physics, and a sound source. ballHit starts a hit
 * when tilt is off and the cooldown has passed: it plays the sound, reports a BUMPER event and
 * pushes the ball outward. update counts hitTimer down every frame and turns it into a 0→1→0
 * triangle that scales the physics body and its debug mesh. The same triangle, stored as hitPhase,
 * is read by the inner HitMaterial and HitMeshAppearance for glow and rim movement.
 */
package dorlerel.pinball.world.table.objects;

import static java.lang.Math.abs;
import static java.lang.Math.max;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.materials.TopViewMaterial;
import dorlerel.engine3d.gl.resource.PaintedTextureCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsGeometry;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.rendering.texturing.PaintedImageGenerator;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.util.shapes.StarShape;
import dorlerel.pinball.world.DynamicWorldObject;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Bumper
 */
public class Bumper extends DynamicWorldObject implements Collidable {

	/**
	 * Seconds one grow-and-shrink animation lasts after a counted hit.
	 */
	private static final float HIT_DURATION = 0.05f;
	/**
	 * Extra seconds past the end of the animation before another hit counts, so counted hits are
	 * at least 0.15 s apart.
	 */
	private static final float COOL_OFF = 0.1f;
	/**
	 * Added scale at the peak of the animation, so the body reaches 1.5 times its width in x and
	 * z.
	 */
	private static final float MAX_GROW = 0.5f;

	/**
	 * Bumper sound
	 */
	private final SoundSource sound;

	/**
	 * Physics appearance
	 */
	private final PhysicsAppearance physicsAppearance;

	/**
	 * Pinball event controller
	 */
	private final PinballEventController eventController;

	/**
	 * Timer to determine when the bumper grows
	 */
	private float hitTimer;

	/**
	 * Phase used for growing the bumper
	 */
	private float hitPhase;

	/**
	 * The x and y arguments become world x and z, with height 0; bumperWidth is size / 1.5, so
	 * size 0.06 gives a width of 0.04.
	 */
	public Bumper(final PhysicsEngine physicsEngine, final ResourceManager resourceManager,
		final PinballEventController eventController, final float x, final float y, final float size) {
		this.eventController = eventController;
		final float bumperHeight = 0.032f;
		final float bumperWidth = size / 1.5f;

		final Texture texture = resourceManager.getTexture(new PaintedTextureCreator("Bumper top texture", 256, 256,
			false, new StarPainter()));

		final Material bumperMaterial = new HitMaterial(new SharpReflectiveMaterial(new ColorRGBA(0.55f, 0.8f),
			ColorRGB.WHITE, 50f, ColorRGB.WHITE, texture, resourceManager), new ColorRGB(0.3f, 0.15f, 0.6f));

		final Material hitMaterial = new HitMaterial(new SharpReflectiveMaterial(new ColorRGBA(0.8f, 0.9f),
			ColorRGB.BLACK, 50f, ColorRGB.GRAY, resourceManager), new ColorRGB(0.7f, 0.5f, 1.2f));

		final Material rubberMaterial = new SharpReflectiveMaterial(new ColorRGBA(0.07f, 0f, 0.14f, 0.5f),
			ColorRGB.GRAY, 50f, ColorRGB.BLACK, resourceManager);

		final Material pillarMaterial = new SharpReflectiveMaterial(resourceManager);

		// A half-ellipse profile 1.5 widths wide and 0.014 high, starting at height 0.024,
		// revolved in 20 steps; the low-detail copy uses coarser flattening and 10 steps.
		final Arc2D.Float topShape = new Arc2D.Float(-bumperWidth * 1.5f, 0.024f, bumperWidth * 1.5f,
			0.0139999995f, 90, 180, Arc2D.OPEN);
		final Mesh topMesh = ShapeMesh.createRevolvedMesh(new ShapePath(topShape, 0.001f, true), 20, true, false,
			new AddTextureCoordinates());
		final Mesh topLowMesh = ShapeMesh.createRevolvedMesh(new ShapePath(topShape, 0.005f, true), 10, true, false);

		// The glowing center uses 0.7 of the width, so it sits inside the physics cylinder built
		// from the full width.
		final float hitRadius = bumperWidth * 0.7f;
		final Area hitShape = new Area(new Ellipse2D.Float(-hitRadius, -hitRadius, hitRadius * 2f, hitRadius * 2f));
		final Mesh hitMesh = ShapeMesh.createShapeMesh(0, 0.032f, hitShape, 0.002f,
			ShapeMesh.Style.SIMPLE, 0.004f, false);
		final Mesh lowHitMesh = ShapeMesh.createShapeMesh(0, 0.032f, hitShape, 0.01f,
			ShapeMesh.Style.SIMPLE, 0.004f, false);

		final Arc2D.Float bottomShape = new Arc2D.Float(-bumperWidth * 1.3f, 0f, bumperWidth * 1.3f,
			0.004f, 180, 90, Arc2D.OPEN);
		final Mesh bottomMesh = ShapeMesh.createRevolvedMesh(new ShapePath(bottomShape, 0.001f, true), 20, true, false,
			new AddTextureCoordinates());

		final Mesh[] pillarMeshes = new Mesh[3];
		for (int i = 0; i < pillarMeshes.length; i++) {
			final float pillarRadius = bumperWidth * 0.2f;

			// Pillars sit at 0°, 120° and 240°, at a distance of width minus their radius, so each
			// touches the outer radius; for i = 1, x ≈ 0.69w and z = -0.4w.
			final float pillarX = (float)Math.sin(i * Math.PI * 2 / pillarMeshes.length) * (bumperWidth - pillarRadius);
			final float pillarZ = (float)Math.cos(i * Math.PI * 2 / pillarMeshes.length) * (bumperWidth - pillarRadius);

			final Area pillarShape = new Area(new Ellipse2D.Float(pillarX - pillarRadius, pillarZ - pillarRadius,
				pillarRadius * 2f, pillarRadius * 2f));
			pillarMeshes[i] = ShapeMesh.createShapeMesh(0, 0.032f, pillarShape, 0.002f,
				ShapeMesh.Style.SIMPLE, 0.004f, false);
		}

		final Arc2D.Float hitRimShape = new Arc2D.Float(-bumperWidth * 1.4f, 0.022f, bumperWidth * 1.4f,
			0.008f, 90, 90, Arc2D.OPEN);
		final Mesh hitRimMesh = ShapeMesh.createRevolvedMesh(new ShapePath(hitRimShape, 0.001f, true), 20, true, false,
			new AddTextureCoordinates());

		// The full-detail appearance has seven parts; only the rim part moves with hitPhase, while
		// the top and center glow through HitMaterial.
		setAppearance(new MultiAppearance(
			new MeshAppearance(bumperMaterial, topMesh, "Bumper top", resourceManager),
			new MeshAppearance(hitMaterial, hitMesh, "Bumper center", resourceManager),
			new MeshAppearance(rubberMaterial, bottomMesh, "Bumper bottom", resourceManager),
			new MeshAppearance(pillarMaterial, pillarMeshes[0], "Bumper pillar 0", resourceManager),
			new MeshAppearance(pillarMaterial, pillarMeshes[1], "Bumper pillar 1", resourceManager),
			new MeshAppearance(pillarMaterial, pillarMeshes[2], "Bumper pillar 2", resourceManager),
			new HitMeshAppearance(rubberMaterial, hitRimMesh, resourceManager)));

		// The low-detail appearance keeps only the top and the center, so pillars, base and rim
		// are not drawn.
		setAppearance(DetailLevel.LOW, new MultiAppearance(
			new MeshAppearance(bumperMaterial, topLowMesh, "Bumper top (low)", resourceManager),
			new MeshAppearance(hitMaterial, lowHitMesh, "Bumper center (low)", resourceManager)));

		final Material bumperTopViewMaterial = new TopViewMaterial(new ColorRGBA(0.7f), resourceManager);
		final Mesh hitPhysicsMesh = ShapeMesh.createShapeMesh(0, 0.032f, new Area(new Ellipse2D.Float(-bumperWidth,
			-bumperWidth, bumperWidth * 2f, bumperWidth * 2f)), 0.002f, ShapeMesh.Style.SIMPLE, 0.004f,
			false);
		// Kept in a field so update can rescale this mesh in step with the physics object; the
		// same mesh also serves as the top view.
		physicsAppearance = new PhysicsAppearance(hitPhysicsMesh, "Bumper (physics)", resourceManager);
		setAppearance(DetailLevel.TOPVIEW,
			new MeshAppearance(bumperTopViewMaterial, hitPhysicsMesh, "Bumper (topview)", resourceManager));
		setAppearance(DetailLevel.PHYSICS, physicsAppearance);

		final PhysicsGeometry hitGeometry = physicsEngine.createCylinderGeometry(bumperWidth, bumperHeight);
		// The body is kinematic, so its size changes come from update calling setScale and not
		// from the simulation.
		final PhysicsObject object = physicsEngine.createKinematicObject(hitGeometry, this);
		object.setRestitution(0.1f);
		setPhysicsObject(object);
		// The sound source below is created from the object's position after this call.
		setPosition(x, 0, y);

		// Initiate sounds
		sound = resourceManager.getSoundSource(object.getPosition(),
			resourceManager.getSoundSet(ResourceManager.SoundSetKey.BUMPERS));
	}

	@Override
	public void update(final float lastFrameSec) {
		super.update(lastFrameSec);

		// Grow phase triggers
		hitTimer -= lastFrameSec;
		// phase runs from 1 right after a hit down to 0 over 0.05 s and stays at 0 while hitTimer
		// is negative.
		final float phase = max(hitTimer, 0f) / HIT_DURATION;

		// Scale the bumpers to make them grow
		final float scale = 1f + (1f - abs(1f - phase * 2f)) * MAX_GROW;
		getPhysicsObject().setScale(scale, 1f, scale);
		physicsAppearance.setScale(scale);

		// Phase for the emission and the hit rim movement
		hitPhase = 1f - abs(1f - phase * 2f);
	}

	@Override
	public void ballHit(final Ball ball, final Vector3f normal) {
		// Under tilt a contact does nothing: no sound, event or impulse, and the cooldown is left
		// untouched.
		if (eventController.isTilt()) {
			return;
		}

		// hitTimer starts at 0, so a new bumper ignores hits until updates have driven it down to
		// -COOL_OFF.
		if (hitTimer <= -COOL_OFF) {
			hitTimer = HIT_DURATION;
			sound.play();

			eventController.pinballEvent(PinballEventController.EventType.BUMPER);

			// Add force to ball
			final ReadableVector3f ballPosition = ball.getPosition();
			final ReadableVector3f bumperPosition = getPosition();

			final float vx = ballPosition.getX() - bumperPosition.getX();
			// The push is horizontal only, pointing from the bumper center toward the ball.
			final float vy = 0;
			final float vz = ballPosition.getZ() - bumperPosition.getZ();

			final javax.vecmath.Vector3f vector = new javax.vecmath.Vector3f(vx, vy, vz);
			// Rescales the vector to a fixed length of 15, whatever the distance; for instance, an
			// offset of (0.03, 0, 0.04) with length 0.05 becomes (9, 0, 12).
			vector.scale(15f / vector.length());

			ball.getPhysicsObject().applyImpulse(vector);
		}
	}

	@Override
	public void serialize(final DataOutput out) throws IOException {
		super.serialize(out);
		// Written after the superclass data, in the same order that deserialize reads it back.
		out.writeFloat(hitTimer);
		out.writeFloat(hitPhase);
	}

	@Override
	public void deserialize(final DataInput in) throws IOException {
		super.deserialize(in);
		hitTimer = in.readFloat();
		hitPhase = in.readFloat();
	}

	/**
	 * Physics object appearance
	 */
	private class PhysicsAppearance extends MeshAppearance {

		/**
		 * Scale of physics object
		 */
		private float scale;

		public PhysicsAppearance(final Mesh mesh, final String name, final ResourceManager resourceManager) {
			super(mesh, name, resourceManager);
			scale = 1.0f;
		}

		@Override
		public void render(final RenderContext context1) {
			// The scaled matrix is a copy, and the original is put back after drawing, so parts
			// rendered later keep the unscaled transform.
			final Matrix4f oldModelToWorld = context1.getModelToWorldMatrix();
			final Matrix4f newModelToWorld = new Matrix4f(oldModelToWorld);
			// Only x and z are scaled, matching the setScale call on the physics object, so the
			// height stays the same.
			newModelToWorld.scale(new Vector3f(scale, 1f, scale));
			context1.setModelToWorldMatrix(newModelToWorld);
			super.render(context1);
			context1.setModelToWorldMatrix(oldModelToWorld);
		}

		/**
		 * Set the scale
		 * @param scale1 Scale factor
		 */
		public void setScale(final float scale1) {
			scale = scale1;
		}
	}

	/**
	 * Material for hit parts
	 */
	private class HitMaterial extends Material {

		/**
		 * Material
		 */
		private final Material material;

		/**
		 * Emission color
		 */
		private final ColorRGB emission;

		public HitMaterial(final Material material, final ColorRGB emission) {
			super(null);
			this.material = material;
			this.emission = emission;
		}

		@Override
		public void activate(final RenderContext context) {
			material.activate(context);

			// Emission is scaled by hitPhase, so the part is dark at rest and brightest
			// mid-animation; a base of (0.3, 0.15, 0.6) at hitPhase 0.5 becomes (0.15, 0.075,
			// 0.3).
			material.getShader().applyUniform("uEmission", emission.multiply(hitPhase));
		}

		@Override
		public void deactivate(final RenderContext context) {
			// Resets the uniform to black before handing over, so later draws with this shader do
			// not carry the glow.
			material.getShader().applyUniform("uEmission", ColorRGB.BLACK);

			material.deactivate(context);
		}
	}

	/**
	 * Mesh for hit part
	 */
	private class HitMeshAppearance extends MeshAppearance {

		public HitMeshAppearance(final Material material, final Mesh mesh, final ResourceManager resourceManager) {
			super(material, mesh, "Bumper hit", resourceManager);
		}

		@Override
		public void render(final RenderContext context) {
			// Push the rim down while hit
			final Matrix4f oldModelToWorld = context.getModelToWorldMatrix();
			final Matrix4f newModelToWorld = new Matrix4f(oldModelToWorld);
			// The rim is lowered by hitPhase × 0.02, which is 0.02 at the peak of the animation
			// and 0 at rest.
			newModelToWorld.translate(new Vector3f(0f, -hitPhase * 0.04f * 0.5f, 0f));
			context.setModelToWorldMatrix(newModelToWorld);
			super.render(context);
			context.setModelToWorldMatrix(oldModelToWorld);
		}
	}

	/**
	 * Add texture coordinates
	 */
	private class AddTextureCoordinates implements ShapeMesh.VertexManipulator {

		@Override
		public Vertex getVertex(final Vertex vertex, final float coordinate1, final float coordinate2) {
			// Vertices pass through unchanged here; texture coordinates are set in alterVertex.
			return vertex;
		}

		@Override
		public Vertex alterVertex(final Vertex vertex, final Rectangle2D.Float bounds) {
			// Projects the vertex straight down onto the x–z plane and maps it into the bounds
			// rectangle; the flipped ty makes v grow opposite to z.
			final Vector3f p0 = vertex.getPosition();
			float x = p0.x;
			float y = p0.z;

			// Scale texture coordinates of vertices below the top
			if (p0.y < 0.032f) {
				// Below height 0.032 the coordinates are multiplied by 10 before mapping, so these
				// vertices get texture coordinates ten times further from the origin than the top
				// surface.
				x *= 10;
				y *= 10;
			}

			// For a vertex at the horizontal middle of the bounds, tx is 0.5.
			final float tx = (x - bounds.x) / bounds.width;
			final float ty = 1 - (y - bounds.y) / bounds.height;
			final Vector2f tex0 = new Vector2f(tx, ty);
			return new Vertex(p0, tex0);
		}
	}

	/**
	 * Star painter
	 */
	private static class StarPainter implements PaintedImageGenerator.ImagePainter {

		@Override
		public void paint(final Graphics2D graphics, final int width, final int height) {
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, width, height);

			// Fills white, then paints two concentric 16-point stars at the image center whose
			// size values are 20%, 30% and 40% of the width; for a width of 256 these are 51, 76
			// and 102.
			final float x = width / 2, y = height / 2;
			final int points = 16;
			final int i1 = 2 * width / 10, i2 = 3 * width / 10, i3 = 4 * width / 10;

			final Shape[] innerStars = new Shape[] {
				new StarShape(x, y, i1, i2, points, 0f),
				new StarShape(x, y, i2, i3, points, 0f)
			};

			final Color[] starColors = new Color[] {
				new Color(127, 0, 255),
				new Color(0, 0, 255)
			};

			graphics.setStroke(new BasicStroke(2f));

			// Iterates backwards so the larger star is filled first and the smaller one is painted
			// over it, each getting a 2-pixel black outline.
			for (int i = innerStars.length - 1; i >= 0; i--) {
				// Fill star shape
				graphics.setColor(starColors[i]);
				final Shape shape = innerStars[i];
				graphics.fill(shape);

				// Add edges around it
				graphics.setColor(Color.black);
				graphics.draw(shape);
			}
		}
	}
}
