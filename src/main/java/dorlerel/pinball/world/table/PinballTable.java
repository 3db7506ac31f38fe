/*
 * Builds a complete pinball table as a tree of child world objects and exposes its interactive
 * parts through PinballTableControls. The constructor creates a shared TableSurface, then calls
 * the create helpers in a fixed order. Each helper builds geometry from Java2D paths, strokes and
 * splines, wraps it in meshes, triggers or game objects, and adds them as children. Many helpers
 * also paint text, arrows and lights onto the surface, and all of that painting happens before the
 * surface is finished. The created flippers, balls, buttons, kickbacks, plunger, top section and
 * Amiga ball are kept in fields so game logic can reach them through the getters.
 */
package dorlerel.pinball.world.table;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.gl.materials.TopViewMaterial;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.Theme;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.physics.PhysicsWorld;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.DiffuseEnvironmentMaterial;
import dorlerel.pinball.rendering.materials.GlassMaterial;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.util.Spline2D;
import dorlerel.pinball.util.Spline3D;
import dorlerel.pinball.util.SplinePoint2D;
import dorlerel.pinball.util.SplinePoint3D;
import dorlerel.pinball.world.DecorativeWorldObject;
import dorlerel.pinball.world.MeshObject;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.borders.ShapeMesh;
import dorlerel.pinball.world.objects.borders.ShapeObject;
import dorlerel.pinball.world.objects.rails.RailMesh;
import dorlerel.pinball.world.objects.rails.RailObject;
import dorlerel.pinball.world.objects.scoredisplay.effects.Greetings;
import dorlerel.pinball.world.objects.trigger.Trigger;
import dorlerel.pinball.world.objects.trigger.TriggerMesh;
import dorlerel.pinball.world.objects.trigger.TriggerSequence;
import dorlerel.pinball.world.objects.trigger.TriggerShape;
import dorlerel.pinball.world.table.objects.AmigaBall;
import dorlerel.pinball.world.table.objects.Bumper;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.objects.Duck;
import dorlerel.pinball.world.table.objects.ElasticObject;
import dorlerel.pinball.world.table.objects.Flipper;
import dorlerel.pinball.world.table.objects.Kickback;
import dorlerel.pinball.world.table.objects.Plunger;
import dorlerel.pinball.world.table.objects.RampObject;
import dorlerel.pinball.world.table.objects.Slingshot;
import dorlerel.pinball.world.table.objects.Top;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfaceLights;
import dorlerel.pinball.world.table.surface.SurfaceObject;
import dorlerel.pinball.world.table.surface.SurfacePainter;
import dorlerel.pinball.world.table.surface.TableSurface;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Root world object of the table. Its constructor builds every part. At render time it tilts its
 * children by the table angle, and it keeps the physics world it is added to.
 */
public class PinballTable extends WorldObject implements PinballTableControls {
	/**
	 * Filled by createFlippers in order: big left, big right, then the small left flipper.
	 * getFlippers returns this same list, not a copy.
	 */
	private final List<Flipper> flippers = new ArrayList<Flipper>();
	private final TableSurface tableSurface;
	private final Theme theme;
	/**
	 * Holds TableMetrics.MAX_BALLS balls, where a ball's index in the list equals the index passed
	 * to its constructor.
	 */
	private final List<Ball> balls = new ArrayList<Ball>();
	/**
	 * Sized for exactly nine buttons, one per character of the string in createButtons; that
	 * method writes every slot, so the size must change if the string changes.
	 */
	private final Button[] buttons = new Button[9];
	/**
	 * Slot 0 holds the left kickback and slot 1 the right one, both set in createBottomRamps.
	 */
	private final Kickback[] kickbacks = new Kickback[2];
	/**
	 * Not final because it is assigned in createPlunger rather than directly in the constructor.
	 */
	private Plunger plunger;
	private final Top top;
	/**
	 * Not final for the same reason as plunger: it is assigned inside createAmigaBall.
	 */
	private AmigaBall amigaBall;
	/**
	 * Set only by addToPhysicsWorld; it stays null until the table is added to a physics world.
	 */
	private PhysicsWorld physicsWorld;

	/**
	 * getTableOffset returns this instance itself, so any changes a caller makes to it are seen by
	 * every other holder of the reference.
	 */
	private Vector3f tableOffset = new Vector3f();

	/**
	 * Order matters here. The surface painter must exist before any helper that draws on it.
	 * createMiddleJumper must run before top.create, which consumes its spline.
	 * tableSurface.finish() is called only after every helper that paints text, arrows or lights.
	 * Balls and the duck come last and do not use the surface.
	 */
	public PinballTable(PhysicsEngine engine, ResourceManager resourceManager, final PinballEventController eventController,
			Renderable mainRenderer, Theme theme)
	{
		this.theme = theme;

		// Table surface must be created first, because many objects need it
		tableSurface = new TableSurface(1024, theme);

		// Adds the playfield quad that displays the TableSurface texture; the remaining helpers
		// only add parts on top of it.
		createSurface(engine, resourceManager, tableSurface, mainRenderer);

		createBorders(engine, resourceManager);

		createStartRamp(engine, resourceManager, eventController);
		createPlunger(engine, resourceManager);

		createBottomRamps(engine, resourceManager, tableSurface, eventController);

		createSlingshots(engine, resourceManager, eventController);

		createAmigaBall(engine, resourceManager, eventController);

		createBumpers(engine, resourceManager, eventController);
		createButtons(engine, resourceManager, tableSurface, eventController);

		createMiddleRamp(engine, resourceManager, tableSurface, eventController);
		// The jumper's rail spline is returned so the top section can be built against the same
		// track.
		Spline3D middleRampJumperSpline = createMiddleJumper(engine, resourceManager, tableSurface, eventController);
		createTripleGateway(engine, resourceManager, tableSurface, eventController);

		top = new Top(this, engine, resourceManager, tableSurface, eventController);
		// Top is given this table as its parent along with the shared surface and event
		// controller, so it adds its own parts and surface drawings before finish() below.
		top.create(middleRampJumperSpline);

		createFlippers(engine, resourceManager);

		// Every surface painting call in this class is above this line; balls and the duck below
		// take no surface argument.
		tableSurface.finish();

		createBalls(engine, resourceManager, mainRenderer);

		addChild(new Duck(engine, eventController, resourceManager));
	}

	/**
	 * Creates MAX_BALLS balls, adding each one both to the balls list and as a child, so each ball
	 * is rendered and simulated even when not in play.
	 */
	private void createBalls(PhysicsEngine engine, ResourceManager resourceManager, Renderable mainRenderer) {
		for (int i = 0; i < TableMetrics.MAX_BALLS; i++) {
			final Ball ball = new Ball(engine, mainRenderer, i, resourceManager);
			// Every ball starts at the same fixed physics position, (0, 0, 10).
			ball.getPhysicsObject().setPosition(0, 0, 10);
			balls.add(ball);
			addChild(ball);
		}
	}

	/**
	 * Delegates to the surface, so the lights include those created by every helper (kickbacks,
	 * arrows, buttons, greetings, gateway circles).
	 */
	public SurfaceLights getSurfaceLights() {
		return tableSurface.getAllLights();
	}

	/**
	 * The playfield is a single flat quad at y = 0, spanning x from -0.315 to 0.315 and z from
	 * -1.3 to 0.
	 */
	private void createSurface(PhysicsEngine engine, ResourceManager resourceManager, TableSurface tableSurface, Renderable mainRenderer) {
		// Texture v runs from 0 at the bottom edge (z = 0) to 1 at the top edge (z = -1.3), with u
		// running left to right. The full surface texture therefore covers the whole quad.
		Vertex leftTop = new Vertex(new Vector3f(-0.315f, 0, -1.300f), new Vector2f(0, 1));
		Vertex rightTop = new Vertex(new Vector3f(0.315f, 0, -1.300f), new Vector2f(1, 1));
		Vertex leftBottom = new Vertex(new Vector3f(-0.315f, 0, 0), new Vector2f(0, 0));
		Vertex rightBottom = new Vertex(new Vector3f(0.315f, 0, 0), new Vector2f(1, 0));

		// Vertices are listed bottom-left, bottom-right, top-right, top-left, which keeps the same
		// winding as the texture corners above.
		Polygon polygon = new Polygon(leftBottom, rightBottom, rightTop, leftTop);

		addChild(new SurfaceObject(engine, mainRenderer, polygon, resourceManager, tableSurface));
	}

	/**
	 * Builds the outer frame, a front base strip, and two extra wall pieces near the top arc. The
	 * frame is a rectangle minus the playfield outline: straight sides with a semicircular top of
	 * radius WIDTH centred at z = -0.985.
	 */
	private void createBorders(PhysicsEngine engine, ResourceManager resourceManager) {
		final float WIDTH = 0.315f;
		final float BORDER_SIZE = 0.015f;
		final float BORDER_HEIGHT = 0.08f;
		final float BORDER_BASE_Z = BORDER_SIZE;
		final float BORDER_BASE_THICKNESS = 0.04f;

		float z = BORDER_BASE_Z;

		Path2D bodyShape = new Path2D.Float();
		Path2D bodyShapeEdge = new Path2D.Float();

		// The body outline starts BORDER_BASE_Z in front of the playfield edge, whereas the edge
		// outline starts exactly at z = 0.
		bodyShape.moveTo(-WIDTH, z);
		bodyShapeEdge.moveTo(-WIDTH, 0);

		// The arc
		Arc2D arcShape = new Arc2D.Float(-WIDTH, -1.3f, WIDTH*2.0f, WIDTH*2.0f, 180.0f, -180.0f, Arc2D.OPEN);

		// The Arc2D frame spans x -0.315..0.315 and z -1.3..-0.67. Starting at 180 degrees with
		// extent -180, it runs from the left point (-0.315, -0.985) over the top point (0, -1.3)
		// to the right point (0.315, -0.985). Passing true joins it to the current point with a
		// straight side wall.
		bodyShape.append(arcShape, true);
		bodyShapeEdge.append(arcShape, true);

		bodyShape.lineTo(WIDTH, z);
		bodyShapeEdge.lineTo(WIDTH, 0);

		// Goes outward by BORDER_SIZE and around an outer rectangle reaching z = -1.3 - 0.03 =
		// -1.33. The filled body is therefore the ring between this rectangle and the inner
		// outline.
		bodyShape.lineTo(+WIDTH+BORDER_SIZE, z);
		bodyShape.lineTo(+WIDTH+BORDER_SIZE, -1.3f-2.0f*BORDER_SIZE);
		bodyShape.lineTo(-WIDTH-BORDER_SIZE, -1.3f-2.0f*BORDER_SIZE);
		bodyShape.lineTo(-WIDTH-BORDER_SIZE, z);
		bodyShape.closePath();

		// The edge path is closed straight after the inner outline, so it encloses the playfield
		// itself rather than the frame ring.
		bodyShapeEdge.closePath();

		final Mesh bodyMesh = ShapeMesh.createShapeMesh(0.0f, BORDER_HEIGHT, bodyShape, 0.001f, ShapeMesh.Style.SIMPLE, 0.0f, false);
		final Mesh bodyEdgeMesh = ShapeMesh.createShapeMesh(0.0f, BORDER_HEIGHT, bodyShapeEdge, 0.001f, ShapeMesh.Style.EDGES, 0.0f, false);
		// A strip BORDER_SIZE deep along the front edge, from x -0.315 to 0.315 and z 0 to 0.015,
		// extruded 0.04 high.
		final Mesh baseMesh = ShapeMesh.createShapeMesh(0, BORDER_BASE_THICKNESS, new Rectangle2D.Float(-WIDTH, 0, WIDTH*2.0f, BORDER_SIZE), 0.001f, ShapeMesh.Style.SIMPLE, 0.0f, true);

		// The body and base are merged into one render mesh, while the edge-style mesh is passed
		// to MeshObject separately.
		final Mesh borderMesh = new Mesh(bodyMesh, baseMesh);

		final GlossyReflectiveMaterial material = new GlossyReflectiveMaterial(TableMetrics.BORDER_MATERIAL_CENTER, resourceManager);
		final MeshObject meshObject = new MeshObject("Table borders", engine, borderMesh, bodyEdgeMesh, false, material, resourceManager);
		addChild(meshObject);

		// Top arc extensions
		{
			Path2D.Float path = new Path2D.Float();
			// A bump on the left wall from z -0.8905 to -0.654. Two quadratic curves bring it
			// inward to x = -0.2835 at z = -0.733 and back to the wall.
			path.moveTo(-WIDTH, -0.89049995f);
			path.quadTo(-0.30555001f, -0.81174994f, -0.28349999f, -0.73299992f);
			path.quadTo(-WIDTH, -0.73299992f, -WIDTH, -0.65424997f);
			path.closePath();

			Mesh baseMesh2 = ShapeMesh.createShapeMesh(0, 0.04f, path, 0.0001f, ShapeMesh.Style.SIMPLE, 0.0f, true);
			GlossyReflectiveMaterial simpleMaterial2 = new GlossyReflectiveMaterial(new Vector3f(0, BORDER_HEIGHT, -0.65f), resourceManager);

			StaticWorldObject staticObject = new MeshObject("Table top arc left extension",
					engine, baseMesh2, false, simpleMaterial2, resourceManager);
			// Zero restitution means the ball loses its bounce on these pieces rather than
			// rebounding.
			staticObject.getPhysicsObject().setRestitution(0.0f);
			addChild(staticObject);
		}

		{
			Path2D.Float path = new Path2D.Float();
			// Joins a curve off the right wall at z -0.922 to a thin wall 0.005 wide (x
			// 0.2776..0.2826). That wall runs from z = -0.843 all the way to the front edge at z =
			// 0, and then back up to the outer wall at z = -0.833.
			path.moveTo(WIDTH, -0.92199993f);
			path.quadTo(WIDTH, -0.88262492f, 0.2776f, -0.84324992f);
			path.lineTo(0.2776f, 0);
			path.lineTo(0.28259999f, 0);
			path.lineTo(0.28259999f, -0.83324993f);
			path.lineTo(WIDTH, -0.83324993f);
			path.closePath();

			Mesh baseMesh2 = ShapeMesh.createShapeMesh(0, 0.04f, path, 0.0001f, ShapeMesh.Style.SIMPLE, 0.0f, false);
			GlossyReflectiveMaterial simpleMaterial2 = new GlossyReflectiveMaterial(new Vector3f(0, BORDER_HEIGHT, -0.65f), resourceManager);

			StaticWorldObject staticObject = new MeshObject("Table top arc right extension",
					engine, baseMesh2, false, simpleMaterial2, resourceManager);
			staticObject.getPhysicsObject().setRestitution(0.0f);
			addChild(staticObject);
		}
	}

	/**
	 * Builds the sloped start ramp in the strip between x 0.2801 and 0.315, plus its glass-style
	 * side border and an invisible physics ceiling over its upper section.
	 */
	private void createStartRamp(PhysicsEngine engine, ResourceManager resourceManager, final PinballEventController eventController) {
		final float BORDER_SIZE = 0.0324f;

		DiffuseEnvironmentMaterial physicsMaterial = new DiffuseEnvironmentMaterial(resourceManager);

		// Ramp main body
		{
			// The mesh is supplied through a Mesh.MeshCache callback rather than constructed
			// directly.
			Mesh mesh0 = Mesh.get(new Mesh.MeshCache() {
				@Override
				public Mesh getMesh() {
					// Two quads: the first climbs from y 0 at z -0.15 to y 0.038 at z -0.628275,
					// and the second rises only 0.002 more up to z -0.8332499. The slope is steep
					// at first and then nearly flat.
					return new Mesh(false,
							new Polygon(new Vertex(new Vector3f(0.2801f, 0.038f, -0.628275f)),
									new Vertex(new Vector3f(0.2801f, 0.000f, -0.150f)),
									new Vertex(new Vector3f(0.315f, 0.000f, -0.150f)),
									new Vertex(new Vector3f(0.315f, 0.038f, -0.628275f))
							), new Polygon(new Vertex(new Vector3f(0.2801f, 0.040f, -0.8332499f)),
							new Vertex(new Vector3f(0.2801f, 0.038f, -0.628275f)),
							new Vertex(new Vector3f(0.315f, 0.038f, -0.628275f)),
							new Vertex(new Vector3f(0.315f, 0.040f, -0.8332499f))
					));
				}
			});
			mesh0.smooth();
			GlossyReflectiveMaterial material0 = new GlossyReflectiveMaterial(resourceManager);
			SharpReflectiveMaterial topViewMaterial = new SharpReflectiveMaterial(new ColorRGBA(0,0.1f,0,0.8f), ColorRGB.GRAY, 120.0f, ColorRGB.WHITE, resourceManager);

			// The same geometry is used for the normal and top levels; only the material differs
			// per level.
			LODS<Mesh> lods = new LODS<Mesh>(mesh0).top(mesh0);
			// The top level uses a sharp reflective material with a translucent green base, while
			// the default level uses the glossy one.
			LODS materialLods = new LODS(material0).top(topViewMaterial);

			MeshObject meshObject = new MeshObject("Table ball ramp bottom", engine, lods, materialLods, false, resourceManager);
			addChild(meshObject);
		}

		// Ramp border
		{
			GlassMaterial bottomMaterial = new GlassMaterial(new ColorRGBA(-0.8f,-0.3f,-0.8f,0.2f), resourceManager);
			TopViewMaterial topBorderMaterial = new TopViewMaterial(new ColorRGBA(0.7f,0.7f,0.7f,1), resourceManager);

			// Raises each border vertex so the border follows the ramp floor instead of staying at
			// y = 0.
			ShapeMesh.VertexManipulator acceleratorManipulator = new ShapeMesh.VertexManipulator() {
				@Override
				public Vertex alterVertex(Vertex v, Rectangle2D.Float bounds) {
					return v;
				}

				@Override
				public Vertex getVertex(Vertex v, float zRelative, float angleRelative) {
					Vector3f pos = v.getPosition();
					float Z1 = -0.150f;
					float Z2 = -0.628275f;

					// The fraction goes from 0 at z = -0.150 to 1 at z = -0.628275 and is capped
					// at 1 beyond it. For example, z = -0.389 gives (-0.389+0.150)/(-0.478275) ≈
					// 0.5, which adds 0.02. Any z from -0.628275 to -0.833 adds the full 0.04. The
					// fraction is not floored, so z values in front of -0.150 would give a
					// negative lift.
					float distance = Math.min(1.0f, (pos.z-Z1) / (Z2-Z1));
					// 0.04 matches the ramp floor height at its top end, keeping the border's base
					// level with the floor polygons above.
					pos.y += distance * 0.04f;

					return v;
				}
			};

			GeneralPath path = new GeneralPath();
			path.moveTo(0.2801f, -0.150f);
			path.lineTo(0.2801f, -0.628275f);
			path.lineTo(0.2801f, -0.8332499f);
			// A very thin stroke (0.00125) turns the polyline along x = 0.2801 into an outline
			// that can be extruded into a wall BORDER_SIZE tall.
			Stroke borderStroke = new BasicStroke(0.00125f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
			Shape borderShape = borderStroke.createStrokedShape(path);

			// Render borderShape
			LOD lods = ShapeMesh.createSimpleShapeMesh(0, BORDER_SIZE, borderShape, new LODS<Float>(0.002f).low(0.01f).physics(0.005f),
					false, acceleratorManipulator);

			// The render levels use the glass and top-view materials, while the physics level uses
			// the diffuse environment material created at the start of this method.
			MeshObject meshObject = new MeshObject("Table ball ramp border", engine,
					lods, new LODS(bottomMaterial).top(topBorderMaterial).physics(physicsMaterial), false, resourceManager);
			addChild(meshObject);

			// Render the top part

			float height = 0.04f + BORDER_SIZE;

			// A flat quad at y = 0.04 + 0.0324 = 0.0724, covering the ramp's upper section from z
			// -0.8332499 to -0.628275. That puts it at the top of the border above the 0.04 floor.
			Mesh mesh0 = new Mesh(false,
					new Polygon(new Vertex(new Vector3f(0.2801f, height, -0.8332499f)),
							new Vertex(new Vector3f(0.2801f, height, -0.628275f)),
							new Vertex(new Vector3f(0.315f, height, -0.628275f)),
							new Vertex(new Vector3f(0.315f, height, -0.8332499f))
					));

			mesh0.smooth();

			// The render and top levels are null, so this quad exists only in the physics level
			// and is never drawn.
			LODS<Mesh> lods2 = new LODS<Mesh>(null).top(null).physics(mesh0);
			LODS materialLods = new LODS(null).top(null).physics(physicsMaterial);

			MeshObject meshObject2 = new MeshObject("Table ball ramp bottom", engine, lods2, materialLods, false, resourceManager);
			addChild(meshObject2);
		}
	}

	/**
	 * The plunger is kept in a field for getPlunger as well as being added as a child.
	 */
	private void createPlunger(PhysicsEngine engine, ResourceManager resourceManager) {
		plunger = new Plunger(engine, resourceManager);
		addChild(plunger);
	}

	/**
	 * Builds both outlane drains with covers, the two kickbacks with their painted labels, arrows
	 * and lights, the bottom ramp guide walls, and the safety wall bumps. The right side mirrors
	 * the left.
	 */
	private void createBottomRamps(PhysicsEngine engine, ResourceManager resourceManager, TableSurface tableSurface, final PinballEventController eventController) {
		GlossyReflectiveMaterial diffuseMaterial = new GlossyReflectiveMaterial(resourceManager);
		GlossyReflectiveMaterial diffuseEnvMaterial = new GlossyReflectiveMaterial(new ColorRGBA(0,0.2f), ColorRGB.WHITE, 100, resourceManager);

		{
			float LEFT_Z = -0.315f;
			float LEFT_RAMP_START_Z = 0;
			float MIDDLE_LEFT_Z = -0.12978f;
			float MIDDLE_LEFT_X = -0.0987f;
			float LEFT_X = -0.2776f;

			// The value is where the line from (MIDDLE_LEFT_X, 0) to (LEFT_Z, MIDDLE_LEFT_Z)
			// crosses x = LEFT_X. Worked through: -0.12978 - (-0.0374)(-0.12978)/(-0.2163) ≈
			// -0.12978 + 0.02244 = -0.10734.
			float LEFT_Z_MODIFIED = MIDDLE_LEFT_Z -
					(LEFT_Z-LEFT_X)*(MIDDLE_LEFT_Z-LEFT_RAMP_START_Z)/(LEFT_Z-MIDDLE_LEFT_X);
			// With the value above this gives about -0.05334. The drain's rounded corner and the
			// cover's back edge end at this z.
			float LEFT_MIDDLE_Z_MODIFIED = LEFT_Z_MODIFIED + 0.054f;

			Path2D.Float path = new Path2D.Float();
			path.moveTo(MIDDLE_LEFT_X, LEFT_RAMP_START_Z);
			path.lineTo(LEFT_X, LEFT_Z_MODIFIED);
			path.quadTo(LEFT_X, LEFT_MIDDLE_Z_MODIFIED, LEFT_Z, LEFT_MIDDLE_Z_MODIFIED);
			path.lineTo(LEFT_Z, LEFT_RAMP_START_Z);
			path.closePath();

			// The drain floor is the polygon under that slanted line: a straight segment, then a
			// quadratic corner to the wall at x -0.315, and back to the front edge at z = 0.
			Mesh mesh = ShapeMesh.createShapeMesh(0, 0.04f, path, 0.001f, ShapeMesh.Style.SIMPLE, 0, false);
			addChild(new MeshObject("Left bottom ramp drain", engine, mesh, false,
					diffuseMaterial, resourceManager));

			Path2D.Float coverPath = new Path2D.Float();
			coverPath.moveTo(LEFT_X, LEFT_Z_MODIFIED);
			coverPath.lineTo(LEFT_X, LEFT_MIDDLE_Z_MODIFIED);
			coverPath.lineTo(LEFT_Z, LEFT_MIDDLE_Z_MODIFIED);
			coverPath.lineTo(LEFT_Z, MIDDLE_LEFT_Z);
			coverPath.closePath();

			// A 0.002-thick plate placed 0.036 up, covering the corner of the drain between the
			// two computed z values. It is only decorative: it gets an appearance but no physics
			// object.
			Mesh coverMesh = ShapeMesh.createShapeMesh(0.036f, 0.002f, coverPath, 0.001f, ShapeMesh.Style.SIMPLE, 0, true);
			DecorativeWorldObject ramp = new DecorativeWorldObject();
			ramp.setAppearance(new MeshAppearance(diffuseEnvMaterial, coverMesh, "Left bottom ramp drain cover", resourceManager));
			addChild(ramp);

			// Kickback
			float KICKBACK_Z_SIZE = 0.005f;
			{
				// The kickback's back plate is a thin strip KICKBACK_Z_SIZE deep that follows the
				// same slanted line, from (LEFT_X, -0.10734) to (LEFT_Z, -0.12978).
				float z1 = LEFT_Z_MODIFIED;
				float z2 = MIDDLE_LEFT_Z;

				Path2D.Float backPath = new Path2D.Float();
				backPath.moveTo(LEFT_X, z1);
				backPath.lineTo(LEFT_Z, z2);
				backPath.lineTo(LEFT_Z, z2 + KICKBACK_Z_SIZE);
				backPath.lineTo(LEFT_X, z1 + KICKBACK_Z_SIZE);
				backPath.closePath();

				// This mesh is given to the Kickback rather than added directly, so the kickback
				// owns the plate.
				Mesh backMesh = ShapeMesh.createShapeMesh(0.0f, 0.036f, backPath, 0.01f, ShapeMesh.Style.SIMPLE, 0, false);

				// Position 70% of the way toward the wall in x and 0.0135 in front of the corner
				// z. Numerically: 0.7(-0.315) + 0.3(-0.2776) ≈ -0.30378 and -0.05334 - 0.0135 ≈
				// -0.06684.
				Vector2f position = new Vector2f(0.7f*LEFT_Z + 0.3f*LEFT_X, LEFT_MIDDLE_Z_MODIFIED - KICKBACK_Z_SIZE*2.7f);

				// Passed to the Kickback as a javax.vecmath vector, separate from the lwjgl
				// vectors used for geometry. The right kickback uses the same value with x
				// negated.
				javax.vecmath.Vector3f center = new javax.vecmath.Vector3f(-2.0f, 0.0f, -22.0f);
				Kickback kickback = new Kickback(engine, resourceManager, eventController, position, backMesh, 0, center);
				kickbacks[0] = kickback;
				addChild(kickback);
			}

			{
				float x1 = (LEFT_Z + LEFT_X) / 2.0f;
				float z1 = MIDDLE_LEFT_Z - KICKBACK_Z_SIZE*2.7f;

				ColorRGB COLOR = new ColorRGB(new Color(0xCF5FFF));

				// Font size and stroke widths go through tableSurface.scale, so they are given in
				// table units and converted to surface units.
				Font font0 = new Font(Font.SANS_SERIF, Font.BOLD, (int)tableSurface.scale(0.030f));
				Shape projectedShape = tableSurface.createTextShape(font0, "KICKBACK");

				// The text is offset from the light centre and drawn under its own rotation. The
				// right side uses the opposite x offset and rotation sign to mirror it.
				tableSurface.setTransform(x1 + 0.036450002f, z1 + 0.0162f, -0.5183628f);
				Stroke borderStroke = new BasicStroke(tableSurface.scale(0.004f));
				Shape border = borderStroke.createStrokedShape(projectedShape);

				// Painting order: the black stroked outline goes down first and the coloured fill
				// on top, so only the outer half of the stroke stays visible as an outline.
				// fillArea is then called on the fill shape.
				tableSurface.fillShape(ColorRGB.BLACK, true, border);
				tableSurface.fillShape(COLOR, true, projectedShape);
				tableSurface.fillArea(projectedShape);

				float size = tableSurface.scale(0.030f);

				// The arrow + line leading to it
				Path2D lineShape = new Path2D.Float();
				// The path starts at the origin, traces an arrowhead 0.3 size wide, goes back
				// along the centre to (0, size) and returns. Once stroked, it gives an arrowhead
				// at the origin with a shaft running toward +y.
				lineShape.moveTo(0.0f, 0.0f);
				lineShape.lineTo(0.3f * size, 0.3f * size);
				lineShape.lineTo(0.0f, 0.3f * size);
				lineShape.lineTo(0.0f, 1.0f * size);
				lineShape.lineTo(0.0f, 0.3f * size);
				lineShape.lineTo(-0.3f * size, 0.3f * size);
				lineShape.closePath();

				// Round caps and joins, with a width of a quarter of the size, turn the zero-area
				// path into a solid arrow shape.
				Stroke lineBorderStroke = new BasicStroke(0.25f * size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
				Shape lineShape2 = lineBorderStroke.createStrokedShape(lineShape);

				// The arrow is not rotated and sits 0.0405 behind the light position.
				tableSurface.setTransform(x1, z1-0.0405f, 0.0f);

				border = borderStroke.createStrokedShape(lineShape2);
				tableSurface.fillShape(ColorRGB.BLACK, true, border);
				tableSurface.fillShape(COLOR, true, lineShape2);
				tableSurface.fillArea(lineShape2);

				// A KICKBACK-keyed light is placed at the label centre on each side, so both
				// sides' lights share one key.
				tableSurface.createSurfaceLight(x1,
						z1, SurfaceLightKey.KICKBACK);
			}

		}

		{
			float RIGHT_Z = 0.2776f;
			float RIGHT_RAMP_START_Z = 0;
			float MIDDLE_RIGHT_Z = -0.12978f;
			float MIDDLE_RIGHT_X = 0.061299995f;
			float RIGHT_X = 0.24019998f;

			// Same intersection formula as the left side. With these values the drop is again
			// about 0.02244, giving -0.10734, so both drains share the same z layout.
			float RIGHT_Z_MODIFIED = MIDDLE_RIGHT_Z -
					(RIGHT_Z-RIGHT_X)*(MIDDLE_RIGHT_Z-RIGHT_RAMP_START_Z)/(RIGHT_Z-MIDDLE_RIGHT_X);
			float RIGHT_MIDDLE_Z_MODIFIED = RIGHT_Z_MODIFIED + 0.054f;

			Path2D.Float path = new Path2D.Float();
			path.moveTo(MIDDLE_RIGHT_X, RIGHT_RAMP_START_Z);
			path.lineTo(RIGHT_X, RIGHT_Z_MODIFIED);
			path.quadTo(RIGHT_X, RIGHT_MIDDLE_Z_MODIFIED, RIGHT_Z, RIGHT_MIDDLE_Z_MODIFIED);
			path.lineTo(RIGHT_Z, RIGHT_RAMP_START_Z);
			path.closePath();

			Mesh mesh = ShapeMesh.createShapeMesh(0, 0.04f, path, 0.001f, ShapeMesh.Style.SIMPLE, 0, true);
			addChild(new MeshObject("Right bottom ramp drain", engine, mesh, false,
					diffuseMaterial, resourceManager));

			Path2D.Float coverPath = new Path2D.Float();
			coverPath.moveTo(RIGHT_X, RIGHT_Z_MODIFIED);
			coverPath.lineTo(RIGHT_X, RIGHT_MIDDLE_Z_MODIFIED);
			coverPath.lineTo(RIGHT_Z, RIGHT_MIDDLE_Z_MODIFIED);
			coverPath.lineTo(RIGHT_Z, MIDDLE_RIGHT_Z);
			coverPath.closePath();

			Mesh coverMesh = ShapeMesh.createShapeMesh(0.036f, 0.002f, coverPath, 0.001f, ShapeMesh.Style.SIMPLE, 0, false);
			DecorativeWorldObject ramp = new DecorativeWorldObject();
			ramp.setAppearance(new MeshAppearance(diffuseEnvMaterial, coverMesh, "Right bottom ramp drain cover", resourceManager));
			addChild(ramp);

			// Kickback
			float KICKBACK_Z_SIZE = 0.005f;
			{
				float z1 = RIGHT_Z_MODIFIED;
				float z2 = MIDDLE_RIGHT_Z;

				Path2D.Float backPath = new Path2D.Float();
				backPath.moveTo(RIGHT_X, z1);
				backPath.lineTo(RIGHT_Z, z2);
				backPath.lineTo(RIGHT_Z, z2 + KICKBACK_Z_SIZE);
				backPath.lineTo(RIGHT_X, z1 + KICKBACK_Z_SIZE);
				backPath.closePath();

				Mesh backMesh = ShapeMesh.createShapeMesh(0.0f, 0.036f, backPath, 0.01f, ShapeMesh.Style.SIMPLE, 0, true);
				// Computed like the left kickback: x = 0.7(0.2776) + 0.3(0.2402) ≈ 0.26638, at z ≈
				// -0.06684.
				Vector2f position = new Vector2f(0.7f*RIGHT_Z + 0.3f*RIGHT_X, RIGHT_MIDDLE_Z_MODIFIED - KICKBACK_Z_SIZE*2.7f);
				javax.vecmath.Vector3f center = new javax.vecmath.Vector3f(2.0f, 0.0f, -22.0f);
				Kickback kickback = new Kickback(engine, resourceManager, eventController, position, backMesh, 1, center);
				kickbacks[1] = kickback;
				addChild(kickback);
			}

			{
				float x1 = (RIGHT_Z + RIGHT_X) / 2.0f;
				float z1 = MIDDLE_RIGHT_Z - KICKBACK_Z_SIZE*2.7f;

				ColorRGB COLOR = new ColorRGB(new Color(0xCF5FFF));

				Font font0 = new Font(Font.SANS_SERIF, Font.BOLD, (int)tableSurface.scale(0.030f));
				Shape projectedShape = tableSurface.createTextShape(font0, "KICKBACK");

				// Mirrors the left label: the x offset is subtracted instead of added, and the
				// rotation is positive.
				tableSurface.setTransform(x1 - 0.036450002f, z1 + 0.0162f, 0.5183628f);
				Stroke borderStroke = new BasicStroke(tableSurface.scale(0.004f));
				Shape border = borderStroke.createStrokedShape(projectedShape);

				tableSurface.fillShape(ColorRGB.BLACK, true, border);
				tableSurface.fillShape(COLOR, true, projectedShape);
				tableSurface.fillArea(projectedShape);

				float size = tableSurface.scale(0.030f);

				// The arrow + line leading to it
				Path2D lineShape = new Path2D.Float();
				lineShape.moveTo(0.0f, 0.0f);
				lineShape.lineTo(0.3f * size, 0.3f * size);
				lineShape.lineTo(0.0f, 0.3f * size);
				lineShape.lineTo(0.0f, 1.0f * size);
				lineShape.lineTo(0.0f, 0.3f * size);
				lineShape.lineTo(-0.3f * size, 0.3f * size);
				lineShape.closePath();

				Stroke lineBorderStroke = new BasicStroke(0.25f * size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
				Shape lineShape2 = lineBorderStroke.createStrokedShape(lineShape);

				tableSurface.setTransform(x1, z1-0.0405f, 0.0f);

				border = borderStroke.createStrokedShape(lineShape2);
				tableSurface.fillShape(ColorRGB.BLACK, true, border);
				tableSurface.fillShape(COLOR, true, lineShape2);
				tableSurface.fillArea(lineShape2);

				tableSurface.createSurfaceLight(x1,
						z1, SurfaceLightKey.KICKBACK);
			}
		}

		// Left ramp

		{
			// A 0.005-wide stroked wall 0.04 tall following a two-segment polyline: diagonal from
			// the flipper side to x -0.2776, then straight along that x.
			Path2D.Float path = new Path2D.Float();
			path.moveTo(-0.11945f, TableMetrics.BOTTOM_RAMP_Z1);
			path.lineTo(-0.27760f, TableMetrics.BOTTOM_RAMP_Z2);
			path.lineTo(-0.27760f, TableMetrics.BOTTOM_RAMP_Z3);
			Stroke borderStroke = new BasicStroke(0.005f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
			Shape borderShape = borderStroke.createStrokedShape(path);

			ShapeObject shapeObject = new ShapeObject("Left bottom ramp", engine, 0.0f, 0.04f, borderShape, false, resourceManager);
			addChild(shapeObject);
		}

		// Left ramp, depicted again
		{
			Path2D.Float path = new Path2D.Float();
			path.moveTo(-0.11945f, TableMetrics.BOTTOM_RAMP_Z1);
			path.lineTo(-0.27760f, TableMetrics.BOTTOM_RAMP_Z2);
			path.lineTo(-0.27760f, TableMetrics.BOTTOM_RAMP_Z3);
			Stroke borderStroke = new BasicStroke(0.005f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
			Shape borderShape = borderStroke.createStrokedShape(path);

			ShapeObject shapeObject = new ShapeObject("Left bottom ramp", engine, 0.0f, 0.04f, borderShape, false, resourceManager);
			addChild(shapeObject);
		}

		{
			// The bump peaks at AVG_BORDER_Z, the midpoint between the extension's start and end
			// z.
			final float AVG_BORDER_Z = (TableMetrics.SAFETY_EXTENSION_START_Z + TableMetrics.SAFETY_EXTENSION_END_Z) / 2.0f;

			Path2D.Float path = new Path2D.Float();
			final float BORDER_X = -0.315f;
			{
				path.moveTo(BORDER_X, TableMetrics.SAFETY_EXTENSION_START_Z - 0.020f);
				path.quadTo(BORDER_X, TableMetrics.SAFETY_EXTENSION_START_Z - 0.01f, BORDER_X+0.013f,
						TableMetrics.SAFETY_EXTENSION_START_Z * 0.91f + AVG_BORDER_Z * 0.09f);
				path.quadTo(BORDER_X, TableMetrics.SAFETY_EXTENSION_START_Z * 0.92f + AVG_BORDER_Z * 0.08f, BORDER_X,
						TableMetrics.SAFETY_EXTENSION_START_Z * 0.80f + AVG_BORDER_Z * 0.20f);
				// Two cubic curves bulge 0.0374 out from the wall at AVG_BORDER_Z and return to
				// the wall at SAFETY_EXTENSION_END_Z. The quadratic curves before them add a small
				// hook 0.013 wide that begins 0.02 before SAFETY_EXTENSION_START_Z.
				path.curveTo(BORDER_X, TableMetrics.SAFETY_EXTENSION_START_Z * 0.60f + AVG_BORDER_Z * 0.40f, BORDER_X+0.037400004f,
						(TableMetrics.SAFETY_EXTENSION_START_Z + AVG_BORDER_Z)/2.0f, BORDER_X+0.037400004f, AVG_BORDER_Z);
				path.curveTo(BORDER_X+0.037400004f, (TableMetrics.SAFETY_EXTENSION_END_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X, (TableMetrics.SAFETY_EXTENSION_END_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X, TableMetrics.SAFETY_EXTENSION_END_Z);
				path.closePath();
			}

			Mesh mesh = ShapeMesh.createShapeMesh(0.0f, 0.04f, path, 0.0001f, ShapeMesh.Style.SIMPLE, 0.0f, true);
			MeshObject meshObject = new MeshObject("Left bottom ramp extension", engine, mesh, false,
					diffuseMaterial, resourceManager);
			addChild(meshObject);
		}


		// Right ramp

		{
			Path2D.Float path = new Path2D.Float();
			path.moveTo(0.082049996f, TableMetrics.BOTTOM_RAMP_Z1);
			path.lineTo(0.24019998f, TableMetrics.BOTTOM_RAMP_Z2);
			path.lineTo(0.24019998f, TableMetrics.BOTTOM_RAMP_Z3);
			Stroke borderStroke = new BasicStroke(0.005f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
			Shape borderShape = borderStroke.createStrokedShape(path);

			ShapeObject shapeObject = new ShapeObject("Right bottom ramp", engine, 0.0f, 0.04f, borderShape, false, resourceManager);
			addChild(shapeObject);
		}

		{
			final float AVG_BORDER_Z = (TableMetrics.SAFETY_EXTENSION_START_Z + TableMetrics.SAFETY_EXTENSION_END_Z) / 2.0f;

			Path2D.Float path = new Path2D.Float();
			final float BORDER_X = 0.2776f;
			{
				// The right bump has no hook. It starts exactly at SAFETY_EXTENSION_START_Z and
				// bulges 0.0374 inward (toward -x) from x = 0.2776.
				path.moveTo(BORDER_X, TableMetrics.SAFETY_EXTENSION_START_Z);
				path.curveTo(BORDER_X, (TableMetrics.SAFETY_EXTENSION_START_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X - 0.037400004f, (TableMetrics.SAFETY_EXTENSION_START_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X - 0.037400004f, AVG_BORDER_Z);
				path.curveTo(BORDER_X - 0.037400004f, (TableMetrics.SAFETY_EXTENSION_END_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X, (TableMetrics.SAFETY_EXTENSION_END_Z + AVG_BORDER_Z)/2.0f,
						BORDER_X, TableMetrics.SAFETY_EXTENSION_END_Z);
				path.closePath();
			}

			Mesh mesh = ShapeMesh.createShapeMesh(0.0f, 0.04f, path, 0.0001f, ShapeMesh.Style.SIMPLE, 0.0f, false);
			MeshObject meshObject = new MeshObject("Right bottom ramp extension", engine, mesh, false,
					diffuseMaterial, resourceManager);
			addChild(meshObject);
		}
	}

	/**
	 * Adds the three flippers to the flippers list in left, right, small order, then adds a single
	 * elastic pillar.
	 */
	private void createFlippers(PhysicsEngine engine, ResourceManager resourceManager) {
		// The big pair shares z = FLIPPER_POSITION_Z, with pivots at x -0.11245 and 0.07505.
		Flipper flipper = new Flipper(engine, resourceManager, Flipper.Size.BIG, Flipper.Side.LEFT, -0.112450f, 0, TableMetrics.FLIPPER_POSITION_Z);
		flipper.setPosition(-0.112450f, 0.0f, TableMetrics.FLIPPER_POSITION_Z);

		flippers.add(flipper);
		addChild(flipper);

		flipper = new Flipper(engine, resourceManager, Flipper.Size.BIG, Flipper.Side.RIGHT, 0.075050f, 0, TableMetrics.FLIPPER_POSITION_Z);
		flippers.add(flipper);
		addChild(flipper);

		// A smaller flipper near the left wall, further up the table at z -0.4199.
		flipper = new Flipper(engine, resourceManager, Flipper.Size.SMALL_LEFT, Flipper.Side.LEFT,
				-0.3050f, 0, -0.4199f);
		flippers.add(flipper);
		addChild(flipper);

		// The ellipse is 0.01 across, starting at x -0.0237, so its centre is at x -0.0187. That
		// is exactly halfway between the two big flipper pivots: (-0.11245 + 0.07505) / 2 =
		// -0.0187. It sits 0.055 behind their z.
		Ellipse2D.Float shape = new Ellipse2D.Float(-0.023700003f, TableMetrics.FLIPPER_POSITION_Z + 0.05f, 0.01f, 0.01f);
		// The shape's centre, as given by ShapeObject.getCenter, is passed along with the 1.7
		// value used for this pillar.
		addChild(new ElasticObject("Safety pillar", engine, 0, 0.040f, shape, null, 1.7f, ShapeObject.getCenter(shape), true, resourceManager));
	}

	/**
	 * Builds three triangular slingshots 0.04 tall. The variables named Z4 and Z5 (and Z1 in the
	 * right block) are used as x coordinates in the paths.
	 */
	private void createSlingshots(PhysicsEngine engine, ResourceManager resourceManager, final PinballEventController eventController) {
		Stroke stroke = new BasicStroke(0.010f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND );
		final float HEIGHT = 0.040f;

		{
			final float Z1 = TableMetrics.BOTTOM_SLINGSHOT_Z1;
			final float Z2 = TableMetrics.BOTTOM_SLINGSHOT_Z2;
			final float Z3 = TableMetrics.BOTTOM_SLINGSHOT_Z3;
			final float Z4 = -0.177325f;
			final float Z5 = -0.23519999f;

			Path2D.Float path = new Path2D.Float();
			path.moveTo(Z4, Z1);
			path.lineTo(Z5, Z3);
			path.lineTo(Z5, Z2);
			path.closePath();
			// Stroking the triangle with the 0.010 round stroke and adding the filled triangle
			// produces a solid with rounded corners, grown by half the stroke width (0.005) on
			// every side.
			Area area = new Area(stroke.createStrokedShape(path));
			// Area.add merges the interior back in, because the stroked outline alone would leave
			// the triangle hollow.
			area.add(new Area(path));
			Vector3f position = new Vector3f(Z4, HEIGHT, Z2);
			// The last four coordinates are one edge of the triangle, from its first vertex (Z4,
			// Z1) to its second (Z5, Z3). The position is (Z4, HEIGHT, Z2).
			addChild(new Slingshot("Bottom left slingshot", engine, eventController, 0, HEIGHT, area, position, Z4, Z1, Z5, Z3, resourceManager));
		}

		{
			final float Z1 = 0.13992499f;
			final float Z2 = TableMetrics.BOTTOM_SLINGSHOT_Z2;
			final float Z3 = TableMetrics.BOTTOM_SLINGSHOT_Z3;
			final float Z4 = 0.19779998f;
			final float Z5 = Z1;

			Path2D.Float path = new Path2D.Float();
			// A mirrored triangle whose first vertex uses the shared BOTTOM_SLINGSHOT_Z1. Z5 is
			// the same value as Z1.
			path.moveTo(Z1, TableMetrics.BOTTOM_SLINGSHOT_Z1);
			path.lineTo(Z4, Z2);
			path.lineTo(Z4, Z3);
			path.closePath();
			Area area = new Area(stroke.createStrokedShape(path));
			area.add(new Area(path));
			Vector3f position = new Vector3f(Z1, HEIGHT, Z2);
			// Here the edge passed is the closing one, from the third vertex (Z4, Z3) back to the
			// first (Z1, BOTTOM_SLINGSHOT_Z1).
			addChild(new Slingshot("Bottom right slingshot", engine, eventController, 0, HEIGHT, area,
					position, Z4, Z3, Z5, TableMetrics.BOTTOM_SLINGSHOT_Z1, resourceManager));
		}

		{
			final float Z1 = -0.26100f;
			final float Z2 = -0.27990f;
			final float Z3 = -0.59800f;
			final float Z4 = -0.61749995f;
			final float Z5 = -0.67599994f;

			Path2D.Float path = new Path2D.Float();
			// The vertices are (Z1, Z3), (Z2, Z4) and (Z2, Z5). The edge passed below runs from
			// the first vertex to the third.
			path.moveTo(Z1, Z3);
			path.lineTo(Z2, Z4);
			path.lineTo(Z2, Z5);
			path.closePath();
			Area area = new Area(stroke.createStrokedShape(path));
			area.add(new Area(path));
			Vector3f position = new Vector3f(Z1, HEIGHT, Z4);
			addChild(new Slingshot("Top left slingshot", engine, eventController, 0, HEIGHT, area,
					position, Z1, Z3, Z2, Z5, resourceManager));
		}
	}

	/**
	 * The Amiga ball receives the theme stored by the constructor, so theme must be assigned
	 * before this runs; the constructor does assign it first.
	 */
	private void createAmigaBall(PhysicsEngine engine, ResourceManager resourceManager, final PinballEventController eventController) {
		amigaBall = new AmigaBall(engine, resourceManager, eventController, theme);
		addChild(amigaBall);
	}

	/**
	 * @see #createMiddleJumper(PhysicsEngine, ResourceManager, TableSurface, PinballEventController)
	 */
	private void createMiddleRamp(PhysicsEngine engine, ResourceManager resourceManager, TableSurface tableSurface, final PinballEventController eventController) {
		// The start and end points of the enclosed ramp, with 2D velocities as spline tangents.
		// The ball enters near (0.110, -0.689) heading mostly toward -z and leaves at (0.047,
		// -0.884) heading toward -x.
		final float START_X = 0.110249996f;
		final float START_Z = -0.68899995f;
		final float END_X = 0.047250003f;
		final float END_Z = -0.884f;

		final Vector2f startVelocity = new Vector2f(0.05f, -0.200f);
		final Vector2f endVelocity = new Vector2f(-0.400f, 0.05f);

		SplinePoint2D[] points2 = { new SplinePoint2D(new Vector2f(START_X, START_Z), startVelocity),
				new SplinePoint2D(new Vector2f(END_X, END_Z), endVelocity) };
		// The 2D spline must be finished before createTunnelRamp samples it.
		Spline2D spline2D = new Spline2D(false, points2);
		spline2D.finish();

		float OPENING_SIZE_X = 0.0432f;
		float OPENING_SIZE_Y = OPENING_SIZE_X;
		float THICKNESS = 0.0324f;
		float HEIGHT = 0.0589f;
		// The tunnel ramp is handed this table as well as the engine, unlike the other parts,
		// which are added with addChild here.
		RampObject.createTunnelRamp(this, engine, spline2D, OPENING_SIZE_X, OPENING_SIZE_Y,
				THICKNESS, HEIGHT, resourceManager);

		// Inward curve rail

		{
			final float RAIL_X = -0.288f;
			final float RAIL_END_X = -0.2589f;

			// The rail starts at the ramp exit. It reuses the exit velocity with 2D y mapped to 3D
			// z so the rail continues the ramp's direction. It then curves to x -0.288, runs
			// toward the front at a constant height HEIGHT, and ends at x -0.2589.
			SplinePoint3D[] points = { new SplinePoint3D(new Vector3f(END_X, HEIGHT, END_Z), new Vector3f(endVelocity.x,0,endVelocity.y)),
					new SplinePoint3D(new Vector3f((END_X+RAIL_X)/2, HEIGHT, END_Z*0.40f+(END_Z+0.3f)*0.6f)),
					new SplinePoint3D(new Vector3f(RAIL_X, HEIGHT, END_Z+0.3f),
							new Vector3f(0, 0, 0.20f)),
					new SplinePoint3D(new Vector3f(RAIL_X, HEIGHT, TableMetrics.BOTTOM_RAMP_CENTER_RIGHT_Z+0.027f-0.108f),
							new Vector3f(0, 0, 0.20f)),
					new SplinePoint3D(new Vector3f(RAIL_END_X, HEIGHT, TableMetrics.BOTTOM_RAMP_CENTER_RIGHT_Z+0.027f),
							new Vector3f(0, 0, 0.20f))		}  ;
			Spline3D spline3D = new Spline3D(false, points);
			// The second point has no tangent of its own; calculateDerivatives runs before
			// finish(), as it does for the jumper spline.
			spline3D.calculateDerivatives();
			spline3D.finish();

			RailMesh.Configurator railConfigurator = new RailMesh.Configurator() {
				@Override
				public float[] getSupports() {
					// Positions of the rail supports along the spline, in increasing order.
					return new float[] { 0.100f, 0.250f, 0.650f, 1.250f, 1.950f, 2.800f, 3.970f

					};
				}

				@Override
				public float getRadius(float position) {
					// The radius falls linearly from 2 at position 0 to 1 at position 0.4, and
					// then stays at 1. For example, position 0.2 gives 2(1 - 0.25) = 1.5.
					return Math.max(1.0f, 2.0f * (1.0f - position / 0.8f));
				}
			};

			addChild(new RailObject("Middle ramp rail", engine, spline3D, resourceManager,
					railConfigurator));
		}

		// "Gate keeper" at the exit: pushes the ball towards -x while it is slower than that
		{
			// A box around the ramp exit, from 0.054 left to 0.054 right of END_X. Its bottom is
			// 70% of the wall thickness below the ramp top.
			float x1 = END_X - 0.054f;
			float y1 = END_Z - 0.00675f;
			float height1 = HEIGHT - THICKNESS*0.7f;
			float x2 = END_X + 0.054f;
			float y2 = END_Z + 0.02025f;
			float height2 = HEIGHT;

			Mesh mainMesh = MeshUtil.createCube(x1, height1, y1, x2, height2, y2);
			// A second box 0.054 wide extends further toward -x just behind the first. Both boxes
			// are merged into one trigger volume.
			Mesh keeperMesh = MeshUtil.createCube(x1-0.054f, HEIGHT-0.0135f, y2, x1, height2, y2+0.0405f);

			Mesh mesh = new Mesh(mainMesh, keeperMesh);

			Trigger trigger = new TriggerMesh(engine, resourceManager, mesh, true);
			// Continuous mode is enabled on this trigger, unlike the event triggers below.
			trigger.setContinuous(true);

			trigger.addListener(new Trigger.Listener() {
				@Override
				public void triggered(Ball ball) {
					PhysicsObject physicsObject = ball.getPhysicsObject();

					// The check caps the push. A ball at x velocity 0.5 gets a -2 impulse, while a
					// ball already at -2.5 gets none.
					if (physicsObject.getVelocity().x > -2.0f) {
						physicsObject.applyImpulse(new javax.vecmath.Vector3f(-2.0f, 0, 0));
					}
				}
			});

			addChild(trigger);
		}

		// Trigger
		{
			// Two small circular triggers sit just past the exit, the second a further 0.027
			// toward -x and 0.0135 toward +z. Together they follow the ball's path off the ramp.
			float xx = END_X - 0.027f;
			float yy = END_Z + 0.0081f;

			float xx2 = xx - 0.027f;
			float yy2 = yy + 0.0135f;

			float TRIGGER_SIZE = 0.00945f;

			TriggerShape trigger1 = new TriggerShape(engine, resourceManager, new Ellipse2D.Float(xx-TRIGGER_SIZE,yy-TRIGGER_SIZE,
					TRIGGER_SIZE*2.0f,TRIGGER_SIZE*2.0f), HEIGHT-0.0162f, true);

			TriggerShape trigger2 = new TriggerShape(engine, resourceManager, new Ellipse2D.Float(xx2-TRIGGER_SIZE,yy2-TRIGGER_SIZE,
					TRIGGER_SIZE*2.0f,TRIGGER_SIZE*2.0f), HEIGHT-0.0162f, true);

			// The sequence reports MIDDLE_RAMP only through its listener. The sequence itself is
			// not added as a child; only its two member triggers are.
			TriggerSequence sequence = new TriggerSequence(false, trigger1, trigger2);
			sequence.addListener(new Trigger.Listener() {
				@Override
				public void triggered(Ball ball) {
					eventController.pinballEvent(PinballEventController.EventType.MIDDLE_RAMP, ball);
				}
			});

			addChild(trigger1);
			addChild(trigger2);
		}

		float ARROW_Z = START_Z;
		float ARROW_X = START_X;

		// The arrow is moved back along the entry direction by 0.15 times the start velocity. That
		// gives x = 0.110249996 - 0.0075 ≈ 0.10275 and z = -0.689 + 0.03 = -0.659.
		ARROW_X -= startVelocity.x*0.150f;
		ARROW_Z -= startVelocity.y*0.150f;

		// The angle is atan2 of the negated velocity components (-0.05, 0.2), so the arrow's
		// orientation is derived from the ramp's entry direction.
		tableSurface.createArrow(ARROW_X, ARROW_Z, (float) Math.atan2(-startVelocity.x, -startVelocity.y),
				SurfaceLightKey.MIDDLE_RAMP_ARROW);
	}

	/**
	 * @see #createMiddleRamp(PhysicsEngine, ResourceManager, TableSurface, PinballEventController)
	 */
	private Spline3D createMiddleJumper(PhysicsEngine engine, ResourceManager resourceManager, TableSurface tableSurface, final PinballEventController eventController) {
		// Paints the jumper's surface marker and entry trigger, builds the spiral rail that starts
		// at that spot, and returns the rail spline for the top section.
		float startX = 0.074250005f;
		float startZ = -0.830f;

		// A single-character circle label with key MIDDLE_JUMPER is drawn at the entry point. The
		// arrow drawn later has its own key.
		tableSurface.createTextCircle(startX, startZ, "\u2605", ColorRGB.ORANGE, 0.0f,
				TableSurface.CircleSize.SMALL, TableSurface.FontSize.SMALL, Color.WHITE, SurfaceLightKey.MIDDLE_JUMPER);

		{
			float TRIGGER_SIZE = 0.0027f;

			// The trigger is a 0.0054-wide circle at floor height, centred 0.00675 behind the
			// label centre in z.
			TriggerShape jumperTriggerShape = new TriggerShape(engine, resourceManager, new Ellipse2D.Float(startX-TRIGGER_SIZE,startZ-TRIGGER_SIZE+0.00675f,
					TRIGGER_SIZE*2.0f, TRIGGER_SIZE*2.0f), 0.0f, true);

			jumperTriggerShape.addListener(new Trigger.Listener() {
				@Override
				public void triggered(Ball ball) {
					eventController.pinballEvent(PinballEventController.EventType.MIDDLE_JUMPER, ball);
				}
			});

			addChild(jumperTriggerShape);
		}

		// The spline's heights are built from these values. It starts at 0.044 and peaks at 0.0589
		// + 0.054 = 0.1129. Each later turn point drops by 0.18 × 0.054 ≈ 0.0097: 0.1032, 0.0935,
		// 0.0837, 0.0740 and 0.0643. It then levels at 0.0589 on the straight rail.
		float JUMPER_BASE_HEIGHT = 0.0589f;
		float baseX = startX;
		float baseZ = startZ;
		float JUMPER_START_HEIGHT = 0.044f;
		float JUMPER_SIZE_X = 0.054f;
		float JUMPER_SIZE_Y = JUMPER_BASE_HEIGHT + JUMPER_SIZE_X;
		float dz = 0.010f;
		float RAIL_X = 0.25059998f;
		float RAIL_Z = -0.598f + dz;
		float END_X = 0.22149998f;
		float END_Z = TableMetrics.BOTTOM_RAMP_CENTER_RIGHT_Z + 0.027f;

		float trackRadius = 0.0324f;

		// Spiral: four quarter turns descending from the jumper top, then the straight rail
		SplinePoint3D[] points = { new SplinePoint3D(new Vector3f(baseX,JUMPER_START_HEIGHT,baseZ),
				new Vector3f(0, 4 * JUMPER_SIZE_X, 0)),
				new SplinePoint3D(new Vector3f(baseX,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X,baseZ+JUMPER_SIZE_X*2.0f+dz),
						new Vector3f(0, 0, 2 * JUMPER_SIZE_X)),
				new SplinePoint3D(new Vector3f(baseX+JUMPER_SIZE_X,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X*0.82f,baseZ+JUMPER_SIZE_X*3.0f+dz),
						new Vector3f(JUMPER_SIZE_X*1.6f, -0.010f, 0)),
				new SplinePoint3D(new Vector3f(baseX+2.0f*JUMPER_SIZE_X,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X*0.64f,baseZ+JUMPER_SIZE_X*2.0f+dz),
						new Vector3f(0, -0.010f, -JUMPER_SIZE_X*1.6f)),

				new SplinePoint3D(new Vector3f(baseX+JUMPER_SIZE_X,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X*0.46f,baseZ+JUMPER_SIZE_X+dz),
						new Vector3f(-JUMPER_SIZE_X*1.6f, -0.010f, 0)),

				new SplinePoint3D(new Vector3f(baseX,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X*0.28f,baseZ+JUMPER_SIZE_X*2.0f+dz),
						new Vector3f(0, -0.010f, JUMPER_SIZE_X*1.6f)),

				new SplinePoint3D(new Vector3f(baseX+JUMPER_SIZE_X,JUMPER_BASE_HEIGHT+JUMPER_SIZE_X*0.1f,baseZ+JUMPER_SIZE_X*3.0f+dz),
						new Vector3f(JUMPER_SIZE_X*1.6f, -0.010f, 0)),

				new SplinePoint3D(new Vector3f(RAIL_X,JUMPER_BASE_HEIGHT,RAIL_Z),
						new Vector3f(0, 0, 0.2f)),
				new SplinePoint3D(new Vector3f(RAIL_X,JUMPER_BASE_HEIGHT,END_Z-0.108f),
						new Vector3f(0, 0, 0.20f)),
				new SplinePoint3D(new Vector3f(END_X,JUMPER_BASE_HEIGHT,END_Z),
						new Vector3f(0, 0, 0.20f))}  ;
		// The first tangent is (0, 4 × 0.054, 0), straight up, so the track leaves the entry point
		// vertically. The turn points lie on a circle of radius 0.054 around (baseX + 0.054, baseZ
		// + 0.118).
		Spline3D spline3D = new Spline3D(false, points);
		// Unlike the middle ramp rail, this call is given an explicit 0.85 argument.
		spline3D.calculateDerivatives(0.85f);
		spline3D.finish();

		// A second, straight two-point spline along x = RAIL_X, from z -0.578 to -0.678. It is
		// passed to the rail object together with the main spline.
		SplinePoint3D[] points2 = { new SplinePoint3D(new Vector3f(RAIL_X,JUMPER_BASE_HEIGHT,RAIL_Z+dz),
				new Vector3f(0, 0, 0.2f)),
				new SplinePoint3D(new Vector3f(RAIL_X,JUMPER_BASE_HEIGHT,RAIL_Z-0.1f+dz),
						new Vector3f(0, 0, 0.2f))};
		Spline3D spline3D2 = new Spline3D(false, points2);
		spline3D2.finish();

		RailMesh.Configurator railConfigurator2 = new RailMesh.Configurator() {
			@Override
			public float[] getSupports() {
				// Ten support positions. The last one, 8.97, lies after the other spline
				// positions.
				return new float[] { 0.030f, 1.00f, 2.00f, 3.00f, 4.00f, 5.00f, 6.00f, 7.00f, 7.80f, 8.970f};
			}

			@Override
			public boolean isFullPipe(float position) {
				// Positions below 1.03 report a full pipe, which covers the first two supports at
				// 0.03 and 1.00.
				return position < 1.03f;
			}
		};

		addChild(new RailObject("Middle jumper rail", engine, spline3D, resourceManager,
				railConfigurator2, spline3D2));

		// The arrow sits 0.01575 to the left of and 0.04725 in front of the jumper label.
		float ARROW_X = startX - 0.01575f;
		float ARROW_Z = startZ + 0.047250003f;

		tableSurface.createArrow(ARROW_X, ARROW_Z, -0.37699112f,
				SurfaceLightKey.MIDDLE_JUMPER_ARROW);

		// The same spline object given to the rail is returned, and the constructor passes it to
		// top.create.
		return spline3D;
	}

	/**
	 * @see #createMiddleRamp(PhysicsEngine, ResourceManager, TableSurface, PinballEventController)
	 */
	@SuppressWarnings("boxing")
	private void createTripleGateway(PhysicsEngine engine, ResourceManager resourceManager, TableSurface tableSurface, final PinballEventController eventController) {
		// Builds three pillars, a gateway made of two line triggers with three lettered point
		// triggers between them, and the greetings text with its bullets. The lettered points and
		// the pillars sit on diagonal lines around (x, z).
		float x = 0.2142f;
		float z = -0.6435f;

		// Base spacing for the diagonal layouts below; each loop scales it differently.
		final float TO_X = 0.027f;
		final float TO_Z = 0.027f;

		{
			// Creates the three pillars
			for (int i=-1; i<=+3; i+=2) {
				float ELASTIC_SIZE = 0.0108f;
				float ELASTIC_MASS = 1.5f;
				// The loop index takes the values -1, 1 and 3, which puts the pillar centres at x
				// offsets -0.0216, +0.0216 and +0.0648, and z offsets -0.0108, +0.0108 and
				// +0.0324. Subtracting half the size centres each ellipse on its point.
				Ellipse2D.Float shape = new Ellipse2D.Float(x+i*TO_X*0.80f-ELASTIC_SIZE/2.0f, z+i*TO_Z*0.40f-ELASTIC_SIZE/2.0f,
						ELASTIC_SIZE,ELASTIC_SIZE);
				addChild(new ElasticObject("Triple gateway pillar " + i, engine, 0, 0.036f, shape,
						shape, ELASTIC_MASS, ShapeObject.getCenter(shape), true, resourceManager));
			}
		}

		// Triggers
		{
			float HIGH = -0.0432f;
			float LOW = 0.0432f;

			float LINE_WIDTH = 0.00675f;
			float POINT_SIZE = 0.0027f;

			// The line is stroked to a 0.00675-wide band so the trigger has an area rather than
			// zero thickness.
			Line2D.Float line1 = new Line2D.Float(x-0.054f,z-0.027f+HIGH,x+0.054f,z+0.027f+HIGH);
			Stroke stroke = new BasicStroke(LINE_WIDTH);
			Shape transformedLline = stroke.createStrokedShape(line1);
			TriggerShape line1Trigger = new TriggerShape(engine, resourceManager, transformedLline, 0.0f, false);
			addChild(line1Trigger);

			// The lower line starts further left (-0.081) than the upper one (-0.054), so the band
			// is longer on that side.
			Line2D.Float line2 = new Line2D.Float(x-0.081f,z-0.0405f+LOW,x+0.054f,z+0.027f+LOW);
			Stroke stroke2 = new BasicStroke(LINE_WIDTH);
			Shape transformedLline2 = stroke2.createStrokedShape(line2);
			TriggerShape line2Trigger = new TriggerShape(engine, resourceManager, transformedLline2, 0.0f, false);
			addChild(line2Trigger);

			String desiredString = "GRZ";
			// The loop below reads exactly three characters, which this assertion checks when
			// assertions are enabled.
			assert (desiredString.length() == 3);

			for (int i=0; i<3; i++) {
				// For i = 0, 1 and 2, the offsets are -0.0432/-0.0216, 0 and +0.0432/+0.0216. The
				// centre point lands exactly on (0.2142, -0.6435).
				float x1 = x + (i-1)*TO_X*1.6f;
				float y1 = z + (i-1)*TO_Z*0.8f;

				tableSurface.createTextCircle(x1,
						y1, "" + desiredString.charAt(i),
						ColorRGB.GREEN, -0.3926991f, TableSurface.CircleSize.SMALL, TableSurface.FontSize.SMALL,
						Color.BLACK, SurfaceLightKey.TRIPLE_GATEWAY);

				TriggerShape pointTrigger = new TriggerShape(engine, resourceManager,
						new Ellipse2D.Float(x1-POINT_SIZE,y1-POINT_SIZE,POINT_SIZE*2.0f,POINT_SIZE*2.0f), 0.0f, true);
				addChild(pointTrigger);

				// The listener needs a final copy of the loop index to capture it, and reports
				// that index (0, 1 or 2) as the event payload.
				final int finalTip = i;
				// Each point gets its own sequence of lower line, then that point, then upper
				// line, while the two line triggers are shared by all three sequences. As with the
				// middle ramp sequence, only the member triggers are added as children.
				TriggerSequence triggerSequence = new TriggerSequence(true, line2Trigger, pointTrigger, line1Trigger);
				triggerSequence.addListener(new Trigger.Listener() {
					@Override
					public void triggered(Ball ball) {
						eventController.pinballEvent(PinballEventController.EventType.TRIPLE_GATEWAY_TRIGGER, finalTip);
					}
				});
			}
		}

		float x2 = +0.13859999f;
		float y2 = -0.520f;
		{
			// This transform stays in effect for the bullet loop below, which draws relative to
			// (x2, y2).
			tableSurface.setTransform(x2, y2, -0.34906587f);
			String greetingsText = "Greetings";
			// The same outline-first approach as the kickback labels is used here. fillArea is
			// called twice, once with a thinner stroke of the outline and once with the shape.
			int fontSize = (int)tableSurface.scale(0.05f);
			Shape shape = tableSurface.createTextShape(new Font(Font.SANS_SERIF, Font.BOLD, fontSize), greetingsText);
			tableSurface.fillShape(ColorRGB.BLACK, true, new BasicStroke(tableSurface.scale(0.01f)).createStrokedShape(shape));
			tableSurface.fillShape(ColorRGB.WHITE, true, shape);
			tableSurface.fillArea(new BasicStroke(tableSurface.scale(0.005f)).createStrokedShape(shape));
			tableSurface.fillArea(shape);
			tableSurface.createSurfaceLight(x2, y2, SurfaceLightKey.GREETINGS_TEXT);
		}

		// Bullets, drawn relative to the greetings text transform
		for (int i = 0; i<Greetings.GROUP_COUNT; i++) {
			// The bullets are spaced 0.038 apart and centred on the text. For a count of 3, for
			// example, the offsets are -0.038, 0 and 0.038.
			float x1 = (i-(Greetings.GROUP_COUNT-1)/2.0f)*0.038f;
			float y1 = 0.04f;
			float sizex = 0.016f;
			float sizey = 0.009f;
			// scaleShape converts the table-unit ellipse into surface units, just as scale does
			// for font sizes and stroke widths.
			Shape shape = tableSurface.scaleShape(new Ellipse2D.Float(x1-sizex,y1-sizey,sizex*2.0f,sizey*2.0f));
			tableSurface.fillShape(ColorRGB.BLACK, true, new BasicStroke(tableSurface.scale(0.01f)).createStrokedShape(shape));
			tableSurface.fillShape(ColorRGB.GREEN, true, shape);
			tableSurface.fillArea(new BasicStroke(tableSurface.scale(0.003f)).createStrokedShape(shape));
			tableSurface.fillArea(shape);
			// The light is placed by adding the bullet's unrotated offset to (x2, y2).
			tableSurface.createSurfaceLight(x2 + x1, y2 + y1, SurfaceLightKey.GREETINGS_BULLETS);
		}
	}

	/**
	 * Three bumpers of radius 0.035, at (0.2501, -0.79825), (0.1501, -0.92825) and (0.2301,
	 * -0.99825).
	 */
	private void createBumpers(PhysicsEngine engine, ResourceManager resourceManager, PinballEventController eventController) {
		float baseX = 0.2501f;
		float baseZ = -0.7982499f;

		// Bumpers are added only as children; no field keeps them.
		addChild(new Bumper(engine, resourceManager, eventController, baseX, baseZ, 0.070f/2.0f));
		addChild(new Bumper(engine, resourceManager, eventController, baseX-0.100f, baseZ-0.130f, 0.070f/2.0f));
		addChild(new Bumper(engine, resourceManager, eventController, baseX-0.020f, baseZ-0.200f, 0.070f/2.0f));
	}

	/**
	 * Creates one button per character of the label string, three on the left wall, two in the
	 * middle and four on the right wall, giving nine in total. The counter nextString indexes both
	 * the label array and the buttons field.
	 */
	private void createButtons(PhysicsEngine engine, ResourceManager resourceManager, SurfacePainter surfacePainter, PinballEventController eventController) {
		String desiredString = "DEMOCOMPO";
		// The string is split into one-character labels, one per button, in order.
		String[] strings = new String[desiredString.length()];
		for (int i=0; i<desiredString.length(); i++)
			strings[i] = String.valueOf(desiredString.charAt(i));

		// The counter is shared across all four placement blocks, so each button's index equals
		// its position in the creation order. That index is also passed to the Button.
		int nextString = 0;
		ColorRGB color = ColorRGB.ORANGE;
		float BORDER = 0.027f;

		// Left side
		for (int i=0; i<3; i++) {
			// The left buttons lie along x = -0.315, stepping 0.0324 toward -z: at z -0.481,
			// -0.5134 and -0.5458.
			Button button = new Button(engine, resourceManager, surfacePainter, eventController,
					-0.315f, -0.48099998f-i*BORDER*1.2f, 1.5707964f,
					nextString, strings[nextString], color, Button.Size.SMALL, SurfaceLightKey.BUTTONS);
			buttons[nextString] = button;
			addChild(button);
			nextString++;
		}

		// Middle
		{
			Button button = new Button(engine, resourceManager, surfacePainter, eventController,
					-0.14490f, -0.79104996f, 0.19163716f,
					nextString, strings[nextString], color, Button.Size.LARGE, SurfaceLightKey.BUTTONS);
			buttons[nextString] = button;
			addChild(button);
			nextString++;
		}
		{
			Button button = new Button(engine, resourceManager, surfacePainter, eventController,
					0.049455002f, -0.871f, -1.4451326f,
					nextString, strings[nextString], color, Button.Size.LARGE, SurfaceLightKey.BUTTONS);
			buttons[nextString] = button;
			addChild(button);
			nextString++;
		}

		// Right side
		for (int i=0; i<4; i++) {
			// The right buttons lie along x = 0.2776. With i - 2 the offsets run from -0.0648 to
			// +0.0324, giving z -0.5458, -0.5134, -0.481 and -0.4486.
			Button button = new Button(engine, resourceManager, surfacePainter, eventController,
					+0.2776f, -0.48099998f+(i-2)*BORDER*1.2f, -1.5707964f,
					nextString, strings[nextString], color, Button.Size.SMALL, SurfaceLightKey.BUTTONS);
			buttons[nextString] = button;
			addChild(button);
			nextString++;
		}
	}

	/**
	 * The x range matches the surface half-width of 0.315, and the second pair spans 1.3, the
	 * surface length. A new array is returned on each call.
	 */
	public float[] getBounds() {
		return new float[] { -0.315f, 0.315f, 0.0f, 1.3f };
	}

	@Override
	public List<Flipper> getFlippers() {
		// The internal list is returned directly, so changes made by callers affect the table's
		// own list.
		return flippers;
	}

	@Override
	public Plunger getPlunger() {
		return plunger;
	}

	@Override
	public Top getTop() {
		return top;
	}

	@Override
	public AmigaBall getAmigaBall() {
		return amigaBall;
	}

	@Override
	public List<Ball> getBalls() {
		// Also the internal list; it holds every ball from createBalls whether or not that ball is
		// in play.
		return balls;
	}

	@Override
	public Togglable getLockPillar() {
		// Delegates to the top section, which the constructor always creates, so this never hits a
		// null top after construction.
		return top.getLockPillar();
	}

	@Override
	public Togglable getTopFlipflopGate() {
		return top.getFlipflopGate();
	}

	@Override
	public Vector3f getTableOffset() {
		// This is the mutable field itself, not a copy.
		return tableOffset;
	}

	@Override
	public Button[] getButtons() {
		// The array itself is returned, and its slots are ordered like the label string
		// characters.
		return buttons;
	}

	@Override
	public Kickback[] getKickbacks() {
		// Index 0 is the left kickback and index 1 the right one.
		return kickbacks;
	}

	@Override
	public void calculateWorldTransform(Matrix4f modelMatrix) {
		// Copying first leaves the caller's matrix unchanged, because Matrix4f.rotate modifies the
		// matrix it is called on.
		modelMatrix = new Matrix4f(modelMatrix);
		// The table tilt is applied before the base class computes this object's and its
		// children's transforms, so every child inherits it.
		modelMatrix.rotate(TableMetrics.TABLE_ANGLE, new Vector3f(1,0,0));
		super.calculateWorldTransform(modelMatrix);
	}

	@Override
	public void addToPhysicsWorld(PhysicsWorld physicsWorld) {
		// The base class registers the object first, and the world is recorded afterwards.
		super.addToPhysicsWorld(physicsWorld);
		this.physicsWorld = physicsWorld;
	}
}
