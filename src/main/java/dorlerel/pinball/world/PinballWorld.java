/*
 * Assembles the pinball scene: gravity along the tilted table, a sky-cube background, the table
 * with its score display, and an orthographic top-view camera over the table's bounds. Rendering
 * draws the background first when requested, then the world, offsetting the main camera by the
 * table offset. Each physics tick, every registered collision handler receives the contacts whose
 * object classes it accepts; the one registered handler passes ball hits on to Collidable objects.
 */
package dorlerel.pinball.world;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.camera.OrthoCamera;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.pinball.Theme;
import dorlerel.pinball.physics.Contact;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsWorld;
import dorlerel.pinball.recording.Recordable;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.effects.SkyCube;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayController;
import dorlerel.pinball.world.table.PinballTable;
import dorlerel.pinball.world.table.PinballTableControls;
import dorlerel.pinball.world.table.TableMetrics;
import dorlerel.pinball.world.table.objects.Collidable;
import dorlerel.pinball.world.table.surface.SurfaceLights;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

public class PinballWorld extends World implements Renderable, Recordable {
	/**
	 * Up is the y axis tilted by TABLE_ANGLE about x: an angle of 0 gives (0, 1, 0).
	 */
	private final static Vector3f UP_VECTOR = new Vector3f(0, (float) Math.cos(TableMetrics.TABLE_ANGLE), -(float) Math.sin(TableMetrics.TABLE_ANGLE));
	
	private final List<PhysicsWorld.CollisionHandler<?, ?>> collisionHandlers = new ArrayList<>();
	
	private final Renderable background;
	private final PinballTable table;
	private final Camera topViewCamera;
	private final ScoreDisplayController scoreDisplayController;
	
	public PinballWorld(PhysicsEngine physicsEngine, ResourceManager resourceManager, PinballEventController pinballEventController, Theme theme) {
		super(physicsEngine);
		float gravity = -9.81f;
		// Gravity points opposite the tilted up vector, so at angle 0 it is (0, -9.81, 0).
		setGravity(new Vector3f(UP_VECTOR.x * gravity, UP_VECTOR.y * gravity, UP_VECTOR.z * gravity));
		
		background = new SkyCube(resourceManager);
		
		table = new PinballTable(physicsEngine, resourceManager, pinballEventController, this, theme);
		addObject(table);
		
		ScoreDisplay scoreDisplay = new ScoreDisplay(resourceManager);
		// The score display is a child of the table, not a separate world object.
		table.addChild(scoreDisplay);
		scoreDisplayController = new ScoreDisplayController(scoreDisplay, theme);
		
		float[] tableBounds = table.getBounds();
		topViewCamera = new OrthoCamera(
			tableBounds[0], tableBounds[1], tableBounds[2], tableBounds[3], -1, 1) {
			public void activate(RenderContext rc) {
				super.activate(rc);
				
				// Applied after the inherited activation: a quarter turn about x, then a shift of
				// -1 along y.
				cameraMatrix.rotate((float) Math.PI / 2, new Vector3f(1, 0, 0));
				cameraMatrix.translate(new Vector3f(0, -1, 0));
			}
		};
		
		// The listener reads collisionHandlers on each tick, so handlers run in registration
		// order.
		getPhysicsWorld().addListener(new CollisionTickListener());
		addCollisionHandler(new CollidableHandler());
	}
	
	private void addCollisionHandler(PhysicsWorld.CollisionHandler<?, ?> handler) {
		collisionHandlers.add(handler);
	}
	
	public Vector3f getUpVector() {
		// Returns the shared static vector, so changing it would change it for every later caller.
		return UP_VECTOR;
	}
	
	public void render(RenderContext rc) {
		GL11.glEnable(GL11.GL_CULL_FACE);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		applyCamera(rc);
		
		// Offset camera by table offset
		if (rc.getCamera() == getCamera()) {
			Camera camera = getCamera();
			Vector3f offset = table.getTableOffset();
			// Only the world's own camera is offset; the top-view camera or any other active
			// camera renders without it.
			camera.getWorldToCameraMatrix().translate(offset);
		}
		
		// The background is drawn before the world, and only when RENDER_BACKGROUND is set.
		if (rc.isFlag(RenderContext.RENDER_BACKGROUND))
			background.render(rc);
		super.render(rc);
	}

	public Camera getTopViewCamera() {
		return topViewCamera;
	}
	
	public List<Ball> getBalls() {
		return table.getBalls();
	}
	
	/**
	 * The table itself serves as the controls object.
	 */
	public PinballTableControls getTableControls() {
		return table;
	}
	
	public ScoreDisplayController getScoreDisplayController() {
		return scoreDisplayController;
	}
	
	public SurfaceLights getSurfaceLights() {
		return table.getSurfaceLights();
	}
	
	private class CollisionTickListener implements PhysicsWorld.Listener {
		public void tick(PhysicsWorld physicsWorld, float dt) {
			// A filter is built per handler, so each handler sees only contacts between classes it
			// accepts.
			for (final PhysicsWorld.CollisionHandler typeUnsafeHandler : collisionHandlers) {
				for (Contact contact : physicsWorld.getContacts(new PhysicsWorld.ContactFilter() {
					public boolean accept(Class<?> objectClass1, Class<?> objectClass2) {
						return typeUnsafeHandler.check(objectClass1, objectClass2);
					}
				}))
				{
					// Raw handler type lets the contact objects be passed without casts
					typeUnsafeHandler.collided(contact.getObject1(), contact.getObject2(), contact.getNormal());
				}
			}
		}		
	}

	private class CollidableHandler extends PhysicsWorld.CollisionHandler<Ball, Collidable> {
		protected CollidableHandler() {
			super(Ball.class, Collidable.class);
		}

		public void collided(Ball ball, Collidable collidable, Vector3f normal) {
			// The normal is passed on unchanged from the contact.
			collidable.ballHit(ball, normal);
		}		
	}
}
