/*
 * Builds the upper section of a pinball table and adds each piece as a child of the parent world
 * object. The pieces are a solid top block with lanes and grooves cut into it, a spinner ramp with
 * glass walls, a lock lane with roof, pillar, rail and triggers, ramp sensor triggers, and a
 * glass-walled top area with a flipflop gate and two rails. Outlines are drawn in 2D with
 * java.awt.geom Areas and paths, then extruded into meshes; a 2D y coordinate becomes the 3D z
 * coordinate, as the spline points and vertex manipulator show. create must run once before the
 * getters return anything but null. Inside create, createOuterRamp carves the shared topArea
 * before that area is meshed, and createTopArea runs last.
 */
package dorlerel.pinball.world.table.objects;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.materials.TopViewMaterial;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.UVMapper;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.DiffuseEnvironmentMaterial;
import dorlerel.pinball.rendering.materials.GlassMaterial;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.rendering.materials.TopAreaBottomMaterial;
import dorlerel.pinball.util.Spline3D;
import dorlerel.pinball.util.SplinePoint3D;
import dorlerel.pinball.util.path.BasicPath;
import dorlerel.pinball.util.path.PathPoint;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.DecorativeWorldObject;
import dorlerel.pinball.world.MeshObject;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.borders.BorderMesh;
import dorlerel.pinball.world.objects.borders.ShapeMesh;
import dorlerel.pinball.world.objects.rails.RailMesh;
import dorlerel.pinball.world.objects.rails.RailObject;
import dorlerel.pinball.world.objects.trigger.Trigger;
import dorlerel.pinball.world.objects.trigger.TriggerButton;
import dorlerel.pinball.world.objects.trigger.TriggerSequence;
import dorlerel.pinball.world.objects.trigger.TriggerShape;
import dorlerel.pinball.world.table.TableMetrics;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfacePainter;
import dorlerel.pinball.world.table.surface.TableSurface;

import org.lwjgl.util.vector.Vector3f;

public class Top
{
	/**
	 * Start angle in degrees for every ramp arc. It equals START_ANGLE in radians (192 * PI / 180
	 * = 3.35103), so COS and SIN give the arcs' start direction.
	 */
	private static final int ARC_START_ANGLE = 180+12;
	private static final float OUTER_RADIUS = 0.263500f;
	private static final float OUTER_EXTENSION_LENGTH = 0.20f;
	private static final float RAMP_WIDTH = 0.065000005f;
	private static final float RAMP1_RADIUS = 0.22725001f;
	private static final float RAMP1_EXTENSION_LENGTH = 0.17f;
	private static final float OUTER_RAMP_RADIUS = 0.261f;
	/**
	 * 192 degrees in radians. COS and SIN place a point at that angle on a circle centred at (0,
	 * -0.985), which is the centre of all the arcs here: x = R*COS, y = -0.985 - R*SIN, since
	 * Arc2D flips the sine. Moving by (-SIN, -COS) steps back along the arc's tangent to form a
	 * straight lead-in.
	 */
	private static final float START_ANGLE = 3.3510323f;
	private static final float COS = (float)Math.cos(START_ANGLE);
	private static final float SIN = (float)Math.sin(START_ANGLE);
	private static final float HEIGHT = 0.04f;

	/**
	 * Arc sweep in degrees, so arcs starting at ARC_START_ANGLE run clockwise in Arc2D terms and
	 * end at 96 degrees.
	 */
	private static final int ARC_EXTEND = -96;

	/**
	 * Width 0.00125 with round ends and joins. Stroking a centre line with it gives the thin wall
	 * outlines used for glass borders and gate leaves.
	 */
	private static final BasicStroke GLASS_BORDER_STROKE =
		new BasicStroke(0.0025f*0.5f,BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND);

	/**
	 * Receives every object built by create through addChild.
	 */
	private final WorldObject parent;

	private final PhysicsEngine physicsEngine;
	private final ResourceManager resourceManager;
	private final SurfacePainter surfacePainter;
	private final PinballEventController eventController;

	/**
	 * Assigned by create and null until create has run.
	 */
	private Togglable flipflopGate;
	private Togglable lockPillar;
	private LockRail lockRail;

	public Top(WorldObject parent, PhysicsEngine physicsEngine,
			   ResourceManager resourceManager,
			   SurfacePainter surfacePainter,
			   PinballEventController eventController)
	{
		this.parent = parent;
		this.physicsEngine = physicsEngine;
		this.resourceManager = resourceManager;
		this.surfacePainter = surfacePainter;
		this.eventController = eventController;
	}

	public void create(Spline3D topAreaShooterSpline)
	{
		// Its y equals HEIGHT and its z equals the y of the shared arc centre; it is passed to
		// both glossy materials.
		Vector3f reflectionNormal = new Vector3f(0.0f,0.04f,-0.98499995f);
		GlossyReflectiveMaterial material =
			new GlossyReflectiveMaterial(reflectionNormal,resourceManager);
		TopViewMaterial topMaterial =
			new TopViewMaterial(new ColorRGBA(0.7f,0.7f,0.7f,1.0f),
								resourceManager);
		Material sideMaterial =
			new DiffuseEnvironmentMaterial(resourceManager);

		// Outline of the solid top block. Arcs and curves add to it, and carvings, including the
		// ramp channel subtracted in createOuterRamp, remove from it, until it is meshed further
		// down.
		Area topArea = new Area();

		// Example: x = 0.2635 * -0.978 = -0.258 and y = -0.985 + 0.055 = -0.930. The lead-in start
		// then lies 0.2 back along the tangent, at about (-0.216, -0.734).
		float x = OUTER_RADIUS*COS;
		float y = -0.98499995f-SIN*OUTER_RADIUS;
		Path2D lane = new Path2D.Float();
		lane.moveTo(x-OUTER_EXTENSION_LENGTH*SIN,
					y-OUTER_EXTENSION_LENGTH*COS);
		// This arc is centred at (0, -0.985) with radius OUTER_RADIUS and sweeps from 192 to 90
		// degrees, ending at the circle's top (0, -1.2485). Passing true joins it to the lead-in
		// line.
		lane.append(new Arc2D.Float(-OUTER_RADIUS,-1.2485f,
									OUTER_RADIUS*2.0f,OUTER_RADIUS*2.0f,180+12,
									-102,Arc2D.OPEN),true);
		// A slightly wider ellipse (half-width 0.2801) with the same centre and vertical radius
		// continues from 90 to 0 degrees, ending at (0.2801, -0.985).
		lane.append(new Arc2D.Float(-0.2801f,-1.2485f,
									0.5602f,OUTER_RADIUS*2.0f,90,-90,
									Arc2D.OPEN),true);
		// These lines and curves trace the inner edge back toward the lead-in start; closePath
		// then shuts the outline.
		lane.lineTo(0.2800999879837036,-0.9049999713897705);
		lane.lineTo(0.2750999927520752,-0.9049999713897705);
		lane.curveTo(0.2750999927520752,-1.1109999418258667,
					 0.1574999988079071,-1.0794999599456787,
					 0.01889999955892563,-1.0794999599456787);
		lane.quadTo(0.03150000050663948,-1.1109999418258667,0.0,
					-1.1109999418258667);
		lane.quadTo(-0.11024999618530273,-1.095249891281128,
					-0.06300000101327896,-0.9219999313354492);
		lane.lineTo(-0.1574999988079071,-0.6699999570846558);
		lane.closePath();
		topArea.add(new Area(lane));

		float circleX = -0.26145f;
		float circleY = -0.78000003f;
		ColorRGB decorationColor = new ColorRGB(new Color(0xFFFF61));
		// Paints a lit "Lock" circle and a ramp arrow onto the table surface. The SurfaceLightKey
		// values link them to lamps.
		surfacePainter.createTextCircle(circleX,circleY,"Lock",
										decorationColor,0.21991149f
										,TableSurface.CircleSize.MEDIUM,
										TableSurface.FontSize.VERY_SMALL,
										decorationColor.multiply(0.1f).toAwtColor(),
										SurfaceLightKey.LOCK);
		surfacePainter.createArrow(-0.24254999f,
								   -0.702f,
								   0.28274336f,
								   SurfaceLightKey.TOP_RAMP_ARROW);

		// createOuterRamp subtracts from topArea, so it must run before topArea is meshed.
		// createRampBorders builds separate glass walls and does not touch topArea.
		createOuterRamp(topArea);
		createRampBorders(topMaterial,sideMaterial);


		//// Carve out the top around the ramp

		Area carving = new Area(new Ellipse2D.Float(-0.315f,-0.806f,0.63f,
													0.26f));
		// This ellipse spans x from -0.315 to 0.315 and y from -0.806 to -0.546, clearing a wide
		// bay below the arc centre.
		topArea.subtract(carving);

		// Round hole around the lock pillar point (-0.07745, -0.884). The next ellipse, shifted
		// 0.3 radius left and 0.055 toward larger y and twice as tall, stretches the hole into a
		// slot.
		float pillarRadius = 0.037125003f;
		carving = new Area(new Ellipse2D.Float(-0.07745001f-pillarRadius,
											   -0.884f-pillarRadius,
											   pillarRadius*2.0f,
											   pillarRadius*2.0f));
		topArea.subtract(carving);

		carving = new Area(new Ellipse2D.Float(-0.07745001f-pillarRadius*1.3f,
											   -0.884f-pillarRadius+0.055f,
											   pillarRadius*2.0f,pillarRadius
											   *4.0f));
		topArea.subtract(carving);


		//// Lock rail-switch-hole

		float railSwitchX = -0.1197f;
		// The rail switch point is shared by the hole cut into the roof, the LockRail and the
		// LOCK_TRIGGER button.
		float railSwitchY = -0.91569996f;

		// The main lock lane runs from the outer arc's top (0, -1.2485) through the joint
		// (-0.0315, -1.1425) to (-0.10395, -0.89995). The cubic's first control point sits 3 times
		// farther from the joint on the opposite side of the quad's control point. Both controls
		// lie on one line through the joint, so the lane has no kink there.
		Path2D locksPath = new Path2D.Float();
		float X1 = 0.0f;
		float Y1 = -1.2485f;
		float X2 = -0.0315f;
		float Y2 = -1.1424999f;
		float controlDX = 0.063f;
		float controlDY = -0.02205f;
		float X3 = -0.10395f;
		float Y3 = -0.89994997f;
		float endDX = 0.0315f;
		float endDY = 0.00945f;

		locksPath.moveTo(X1,Y1);
		locksPath.quadTo(X2+controlDX,Y2+controlDY,X2,Y2);
		locksPath.curveTo(X2-controlDX*3.0f,Y2-controlDY*3.0f,
						  X3-endDX,Y3-endDY,
						  X3,Y3);

		// Two more lanes merging into the same lock path
		locksPath.moveTo(X1+0.0315f,Y1);
		// Each extra entry starts 0.0315 farther along x and converges on the same joint, so all
		// three lanes share the rest of the path.
		locksPath.quadTo(X2+controlDX,Y2+controlDY,X2,Y2);
		locksPath.moveTo(X1+0.063f,Y1);
		locksPath.quadTo(X2+controlDX,Y2+controlDY,X2,Y2);

		// Stroking the lanes 0.0432 wide gives a band. It is clipped to the solid block and gets a
		// hole of radius 0.0189 around the rail switch, and the result forms the roof shape.
		BasicStroke sideAreaStroke = new BasicStroke(0.0432f);
		Area locks = new Area(sideAreaStroke.createStrokedShape(locksPath));
		locks.intersect(topArea);
		locks.subtract(new Area(new Ellipse2D.Float(railSwitchX-0.0189f,
													railSwitchY-0.0189f,
													0.0378f,
													0.0378f)));

		// Normal detail gets 0.002 and low detail gets 0.01. Only these two levels are read back
		// below, since the roof has no physics level.
		LODS<Float> detailLevels = new LODS<Float>(Float.valueOf(0.002f)).
			low(0.01f);
		LOD<Mesh> lockMeshes =
			ShapeMesh.createSimpleShapeMesh(0.036f,
											0.002f,
											locks,detailLevels,false,null);
		Mesh lockMesh = lockMeshes.get(DetailLevel.NORMAL);
		Mesh lowLockMesh = lockMeshes.get(DetailLevel.LOW);

		// Translucent glossy roof with specular exponent 100. It is purely decorative, so it goes
		// on a DecorativeWorldObject with separate normal and low appearances.
		GlossyReflectiveMaterial lockRoofMaterial =
			new GlossyReflectiveMaterial(new ColorRGBA(0,0.2f),ColorRGB.WHITE,
										 100.0f,reflectionNormal,
										 resourceManager);
		DecorativeWorldObject lockRoofObject = new DecorativeWorldObject();
		lockRoofObject.setAppearance(new MeshAppearance(lockRoofMaterial,
														lockMesh,
														"Skill shot path roof"
														,resourceManager));
		lockRoofObject.setAppearance(DetailLevel.LOW,
									 new MeshAppearance(lockRoofMaterial,
														lowLockMesh,
														"Skill shot path roof (low)"
														,resourceManager));
		parent.addChild(lockRoofObject);


		//// The top area solid part

		sideAreaStroke = new BasicStroke(0.0405f);
		// The groove is 0.0405 wide, narrower than the 0.0432 roof band, so the roof overhangs
		// each groove edge by (0.0432 - 0.0405) / 2 = 0.00135.
		carving = new Area(sideAreaStroke.createStrokedShape(locksPath));
		topArea.subtract(carving);

		// Same detail scheme as the roof, plus a 0.005 physics level, because the block is solid
		// and collidable.
		detailLevels = new LODS<Float>(Float.valueOf(0.001f)).
			low(0.01f).physics(0.005f);
		LOD<Mesh> topMeshes = ShapeMesh.createSimpleShapeMesh(0.0f,HEIGHT,
			topArea,detailLevels,false,null);

		// The default view uses the glossy material, the top view uses the flat grey material, and
		// the physics level uses the diffuse side material.
		LODS<Material> topMaterials = new LODS<Material>(material).
			top(topMaterial).physics(sideMaterial);
		MeshObject topObject = new MeshObject("Top solid block",physicsEngine,
											  topMeshes,topMaterials,false,
											  resourceManager);
		parent.addChild(topObject);

		//// Lock pillar

		TogglePillar pillar = new TogglePillar(physicsEngine,resourceManager,
											   0.05355f,
											   -1.2784f,
											   0.005f);
		// The pillar is kept as a Togglable so callers can raise or lower the lock through
		// getLockPillar.
		parent.addChild(pillar);
		lockPillar = pillar;

		//// Lock rail & test triggers

		float x0 = 0.0f;
		// The lock rail is given in (x, height, z) relative to its own origin. It starts at height
		// 0.044 heading straight up, rises by 0.0324 while turning toward +z, and ends at (0.081,
		// 0.0764, 0.0945) heading mostly along +x.
		float z0 = 0.0f;
		float y0 = 0.044f;
		float x1 = x0+0.081f;
		float z1 = z0+0.094500005f;
		float rise = 0.0324f;
		float y1 = y0+rise;

		SplinePoint3D[] track = new SplinePoint3D[]
			{new SplinePoint3D(new Vector3f(x0,y0,z0),new Vector3f(0.0f,0.06f,
																   0.0f)),
				new SplinePoint3D(new Vector3f(x0-0.0f,y1,
											   z0+rise),new Vector3f(0.0f,0.0f,
																	 0.1f)),
				new SplinePoint3D(new Vector3f(x1,y1,
											   z1),new Vector3f(0.15f,
																0.0f,
																-0.02f))
			};
		Spline3D line = new Spline3D(false,track);
		// Every spline in this class calls calculateDerivatives and then finish before the spline
		// is handed to a rail.
		line.calculateDerivatives();
		line.finish();

		// One support at position 0.03, a full pipe along the whole length, and a closed dead end.
		RailMesh.Configurator railConfigurator = new RailMesh.Configurator()
		{
			public float[] getSupports()
			{
				return new float[]{0.03f};
			}

			public boolean isFullPipe(float position)
			{
				return true;
			}

			public RailMesh.Configurator.EndStyle getEndStyle()
			{
				return RailMesh.Configurator.EndStyle.DEAD_END;
			}
		};
		LockRail lockRail = new LockRail(physicsEngine,resourceManager,line,
										 material,railSwitchX,
										 railSwitchY,
										 railConfigurator);
		parent.addChild(lockRail);
		this.lockRail = lockRail;

		// Two 0.0135-radius buttons on the lock route. The first, at (0, -1.15825), reports
		// LOCK_PRE_TRIGGER; the second, at the rail switch, reports LOCK_TRIGGER. Neither passes
		// the ball along.
		Trigger trigger1 = new TriggerButton(physicsEngine,resourceManager,
											 0.0f,-1.15825f,
											 0.0135f);
		trigger1.addListener(new Trigger.Listener()
		{
			public void triggered(Ball ball)
			{
				eventController.pinballEvent(
					PinballEventController.EventType.LOCK_PRE_TRIGGER);
			}
		});
		parent.addChild(trigger1);

		Trigger trigger2 = new TriggerButton(physicsEngine,resourceManager,
											 railSwitchX,
											 railSwitchY,
											 0.0135f);
		trigger2.addListener(new Trigger.Listener()
		{
			public void triggered(Ball ball)
			{
				eventController.pinballEvent(
					PinballEventController.EventType.LOCK_TRIGGER);
			}
		});
		parent.addChild(trigger2);


		//// Ramp ball settle& test triggers

		float startX = -0.081f;
		// Three 0.02025-radius sensor circles sit at (-0.081, -1.2649), (0, -1.273) and (0.081,
		// -1.2649), mirrored about x = 0 along the ramp's top.
		float startY = -1.2649f;
		float midX = 0.0f;
		float midY = -1.273f;
		float endX = -startX;
		float endY = startY;

		float triggerRadius = 0.02025f;
		Shape shape1 = new Ellipse2D.Float(startX-triggerRadius,
										   startY-triggerRadius,
										   triggerRadius*2.0f,
										   triggerRadius*2.0f);
		Trigger st1 = new TriggerShape(physicsEngine,resourceManager,shape1,0.0f
			 ,true);
		Shape shape2 = new Ellipse2D.Float(midX-triggerRadius,
										   midY-triggerRadius,
										   triggerRadius*2.0f,
										   triggerRadius*2.0f);
		Trigger st2 = new TriggerShape(physicsEngine,resourceManager,shape2,0.0f
			 ,true);
		Shape shape3 = new Ellipse2D.Float(endX-triggerRadius,
										   endY-triggerRadius,
										   triggerRadius*2.0f,
										   triggerRadius*2.0f);
		Trigger st3 = new TriggerShape(physicsEngine,resourceManager,shape3,0.0f
			 ,true);

		// Only the sequence has a listener, and it reports TOP_RAMP with the ball. The three
		// shapes themselves are added to the parent, but the sequence is not.
		TriggerSequence sequence = new TriggerSequence(false,st1,st2,st3);
		sequence.addListener(new Trigger.Listener()
		{
			public void triggered(Ball ball)
			{
				eventController.pinballEvent(
					PinballEventController.EventType.TOP_RAMP,ball);
			}
		});
		parent.addChild(st1);
		parent.addChild(st2);
		parent.addChild(st3);

		// Runs last, with its own glossy material built from the table's border material centre.
		createTopArea(new GlossyReflectiveMaterial(
						  TableMetrics.BORDER_MATERIAL_CENTER,resourceManager),
					  topMaterial,sideMaterial,topAreaShooterSpline);
	}

	/**
	 * Carves the inner ramp channel out of the caller's topArea, which it mutates. It then adds
	 * the ramp's border mesh, a spinner over the lead-in, and an arrow painted before the lead-in.
	 */
	private void createOuterRamp(Area topArea)
	{
		// The arc start sits at radius 0.22725. The lead-in start lies 0.17 back along the
		// tangent, using the same COS/SIN construction as the outer lane.
		float startX = RAMP1_RADIUS*COS;
		float startY = -0.98499995f-RAMP1_RADIUS*SIN;

		float startX2 = startX-RAMP1_EXTENSION_LENGTH*SIN;
		float startY2 = startY-RAMP1_EXTENSION_LENGTH*COS;

		Path2D centerLine = new Path2D.Float();
		centerLine.moveTo(startX2,startY2);
		// Same centre (0, -0.985). The arc sweeps 192 to 96 degrees and is joined to the lead-in.
		centerLine.append(new Arc2D.Float(-RAMP1_RADIUS,-1.21225f,
										  RAMP1_RADIUS*2.0f,RAMP1_RADIUS*2.0f,
										  ARC_START_ANGLE,ARC_EXTEND,Arc2D
										  .OPEN),true);

		// Butt caps end the 0.065-wide channel square at both path ends. Its edges sit at radii
		// 0.22725 ± 0.0325, that is 0.19475 and 0.25975.
		Area carveArea = new Area(new BasicStroke(RAMP_WIDTH,
												  BasicStroke.CAP_BUTT,
												  BasicStroke.JOIN_ROUND)
								  .createStrokedShape(centerLine));
		topArea.subtract(carveArea);

		Material material =
			new SharpReflectiveMaterial(new ColorRGBA(0.4f,0.1f,0.2f,0.8f),
										ColorRGB.WHITE,120.0f,ColorRGB.GRAY,
										resourceManager);
		// The centre line is flattened at 0.002 and only its first BasicPath is used. The end
		// point's tangent is forced to (1, -0.1) and its normal cleared before createNormals
		// regenerates the normals.
		ShapePath centerPath = new ShapePath(centerLine,0.002f,false);
		BasicPath path = (BasicPath)centerPath.iterator().next();
		PathPoint point = path.getPoint(path.getLength()-1);
		point.tangent.set(1.0f,-0.1f);
		point.normal = null;
		path.createNormals();

		Mesh rampMesh = BorderMesh.createBorderMesh(-0.003f,HEIGHT,centerPath,
													BorderMesh.Style.TOP_ONLY,
													0.035750005f);
		rampMesh.smooth();
		MeshObject rampObject =
			new MeshObject("Top outer ramp",physicsEngine,rampMesh,false,
						   material,resourceManager);
		parent.addChild(rampObject);

		// The spinner on top of the ramp

		float spinnerDX = 0.07f;
		float spinnerDY = 0.07f;
		// From the lead-in start, the spinner moves 0.07 back toward the arc along (SIN, COS) and
		// 0.07 along the perpendicular (COS, -SIN).
		float spinnerX = startX2+spinnerDY*SIN+spinnerDX*COS;
		float spinnerY = startY2+spinnerDY*COS-spinnerDX*SIN;
		float spinnerRadius = 0.029700002f;
		Spinner spinner = new Spinner(physicsEngine,resourceManager,
									  eventController,spinnerX,spinnerY,
									  spinnerRadius,
									  0.28274336f,
									  spinnerRadius*1.25f);
		parent.addChild(spinner);

		// The arrow on top of its start stripe

		float arrowX = startX2-SIN*0.027f*2.0f;
		// Steps 0.054 from the lead-in start in the direction away from the arc, placing the arrow
		// before the ramp entrance.
		float arrowY = startY2-COS*0.027f*2.0f;
		surfacePainter.createArrow(arrowX,arrowY,6.492625f,
								   SurfaceLightKey.TOP_AREA_RAMP_ARROW);
	}

	/**
	 * Builds the enclosed top area reached by the shooter. It makes a floor from a single outline,
	 * a glass wall from the same outline stroked thin with a gap at the exit lane, lane and jumper
	 * triggers, a two-position flipflop gate, an exit rail that also receives topShooterSpline,
	 * and a jumper rail.
	 */
	private void createTopArea(Material material,
							   Material topMaterial,
							   Material sideMaterial,
							   Spline3D topShooterSpline)
	{
		// Never closed explicitly. new Area closes it implicitly for the floor, while stroking it
		// leaves the wall open between its two ends.
		GeneralPath centerLine = new GeneralPath();

		float xend = -0.020474998f;
		float xbeg = -0.026775f;
		float yend = -1.1790999f;
		float ybeg = -1.2441f;
		float ybtm = -0.884f;

		// Offset reused for control points and for the jumper loop.
		float RIGHT = 0.027f;

		centerLine.moveTo(xbeg,ybeg);

		float xright = 0.252f;
		centerLine.curveTo(0.22049999f,ybeg-0.01f,xright+RIGHT,ybtm-0.1575f,
						   xright,ybtm);
		// The exit lane spans x from 0.2196 to 0.252, and xlane = 0.2358 is its centre, where the
		// exit rail begins.
		float xinner = xright-0.0324f;
		centerLine.lineTo(xinner,ybtm);
		float xlane = (xright+xinner)/2.0f;

		float xturn = 0.1764f;
		float yturn = -1.079f;
		centerLine.quadTo(xinner,ybtm-0.13229999f,xturn,yturn);

		// Ends at (0, -0.936) coming from control point (0.1494, -0.975).
		float xctrl = xturn-RIGHT;
		float yctrl = -0.97499996f;
		float xmid = 0.0f;
		float ymid = -0.936f;
		centerLine.quadTo(xctrl,yctrl,xmid,ymid);

		// Direction of the path at its middle point
		float tx = xmid-xctrl;
		float ty = ymid-yctrl;
		float tlen = (float)Math.sqrt(tx*tx+ty*ty);
		tx /= tlen;
		ty /= tlen;

		// x5 continues 0.027 along the tangent so the cubic leaves smoothly. (x6, y6) is the
		// tangent turned 90 degrees and scaled 0.0405, about (-0.0102, -0.9752), and x7 adds the
		// tangent again, forming a U-shaped loop.
		float x5 = xmid+tx*RIGHT;
		float y5 = ymid+ty*RIGHT;
		float x6 = xmid-ty*RIGHT*1.5f;
		float y6 = ymid+tx*RIGHT*1.5f;
		float x7 = x6+tx*RIGHT;
		float y7 = y6+ty*RIGHT;
		// The jumper point is the loop's midpoint, about (-0.0051, -0.9556). The jumper trigger
		// and the jump rail start there.
		float jumperX = (xmid+x6)/2.0f;
		float jumperY = (ymid+y6)/2.0f;

		centerLine.curveTo(x5,y5,x7,y7,x6,y6);

		float xgate = 0.1197f;
		float ygate = -1.1374999f;
		centerLine.quadTo(xgate-RIGHT,-1.0139999f,xgate,ygate);
		// Ends at (xend, yend), near but not at the start (xbeg, ybeg), leaving the gap in the
		// stroked wall.
		centerLine.quadTo(xend+0.094500005f,yend,xend,yend);

		LODS<Float> detailLevels = new LODS<Float>(Float.valueOf(0.002f)).
			low(0.01f).physics(0.005f);
		// The floor sits at 0.0401. UVMapper then maps textures from x and z.
		LOD<Mesh> topAreaBottomMeshes =
			ShapeMesh.createTopShapeMesh(0.0401f,
										 new Area(centerLine),
										 detailLevels,
										 null);
		UVMapper.createXZMapping(topAreaBottomMeshes);
		Material bottomMaterial = new TopAreaBottomMaterial(resourceManager);

		MeshObject topAreaBottomObject =
			new MeshObject("Top area bottom",physicsEngine,
						   topAreaBottomMeshes,
						   new LODS<Material>(bottomMaterial).physics(
							   bottomMaterial),false,resourceManager);
		parent.addChild(topAreaBottomObject);


		Shape fatStroke = GLASS_BORDER_STROKE.createStrokedShape(centerLine);
		Area border = new Area(fatStroke);
		// This rectangle covers x 0.2196 to 0.252 and y -0.984 to -0.784, removing the wall across
		// the exit lane around where the exit rail starts at (xlane, ybtm).
		Area topareaLocks = new Area(new Rectangle2D.Float(xinner,ybtm-0.1f,
														   xright-xinner,
														   0.2f));
		border.subtract(topareaLocks);

		GlassMaterial glassMaterial =
			new GlassMaterial(new ColorRGBA(-1.0f,-1.0f,-0.3f,0.2f),
							  resourceManager);
		detailLevels = new LODS<Float>(Float.valueOf(0.002f)).low(0.01f).
			physics(0.005f);
		LOD<Mesh> topAreaBorderMeshes =
			ShapeMesh.createSimpleShapeMesh(0.039f,HEIGHT,border,detailLevels,
											false,null);
		MeshObject topAreaBorderObject =
			new MeshObject("Top area border",physicsEngine,topAreaBorderMeshes,
						   new LODS<Material>(glassMaterial).top(topMaterial).
						   physics(sideMaterial),false,resourceManager);
		parent.addChild(topAreaBorderObject);

		//// Default lane

		float laneX = xturn+0.035099998f;
		// Circle of radius 0.0135 centred at (0.2115, -1.0655), at HEIGHT. It reports
		// TOP_AREA_DEFAULT_LANE without the ball.
		float laneY = yturn+0.0135f;
		float laneRadius = 0.0135f;
		Ellipse2D previousShape = new Ellipse2D.Float(laneX-laneRadius,
													  laneY-laneRadius,
													  laneRadius*2.0f,
													  laneRadius*2.0f);
		Trigger defaultLane = new TriggerShape(physicsEngine,resourceManager,
											   previousShape,HEIGHT,true);
		defaultLane.addListener(new Trigger.Listener()
		{
			public void triggered(Ball ball)
			{
				eventController.pinballEvent(
					PinballEventController.EventType.TOP_AREA_DEFAULT_LANE);
			}
		});
		parent.addChild(defaultLane);

		//// Shooter path to jumper rail

		laneRadius = 0.0027f;
		// A very small circle of radius 0.0027, offset by (-0.00675, +0.00675) from the loop
		// midpoint. It reports TOP_AREA_JUMPER with the ball.
		Ellipse2D jumperShape = new Ellipse2D.Float(jumperX-laneRadius+
													-0.00675f,
													jumperY-laneRadius+
													0.00675f,
													laneRadius*2.0f,
													laneRadius*2.0f);

		Trigger jumpTrigger = new TriggerShape(physicsEngine,resourceManager,
											   jumperShape,
											   HEIGHT,true);
		jumpTrigger.addListener(new Trigger.Listener()
		{
			public void triggered(Ball ball)
			{
				eventController.pinballEvent(
					PinballEventController.EventType.TOP_AREA_JUMPER,ball);
			}
		});
		parent.addChild(jumpTrigger);

		//// Flipflop gate

		GeneralPath flipflopGatePath = new GeneralPath();
		flipflopGatePath.moveTo(xturn,yturn);
		// The control point is the chord midpoint pushed sideways by 8% of the chord turned 90
		// degrees, so the leaf bows slightly.
		flipflopGatePath.quadTo((xturn+xgate)/2.0f-(ygate-yturn)*0.08f,
								(yturn+ygate)/2.0f+(xgate-xturn)*0.08f,
								xgate,ygate);
		Shape gate1 = GLASS_BORDER_STROKE.createStrokedShape(flipflopGatePath);
		// Translate, rotate, translate back pivots the second leaf 0.3 * PI (54 degrees) about
		// (xturn, yturn). The two meshes are the gate's two positions.
		AffineTransform transform = new AffineTransform();
		transform.translate(xturn,yturn);
		transform.rotate((float)Math.PI*0.3f);
		transform.translate(-xturn,-yturn);
		Shape gate2 =
			GLASS_BORDER_STROKE.createStrokedShape(transform.
			createTransformedShape(flipflopGatePath));

		detailLevels = new LODS<Float>(Float.valueOf(0.001f)).low(0.01f).
			physics(0.005f);
		LOD<Mesh> gate1Meshes =
			ShapeMesh.createSimpleShapeMesh(HEIGHT,
											HEIGHT,gate1,
											detailLevels,false,
											null);
		LOD<Mesh> gate2Meshes =
			ShapeMesh.createSimpleShapeMesh(HEIGHT,
											HEIGHT,gate2,detailLevels,false,
											null);
		// Kept as a Togglable so getFlipflopGate can switch between its two leaf positions.
		FlipflopGate gate = new FlipflopGate(physicsEngine,gate1Meshes,
											 gate2Meshes,
											 new LODS<Material>(material).
											 top(topMaterial).physics(
												 sideMaterial),resourceManager);
		parent.addChild(gate);
		this.flipflopGate = gate;

		// The exit rail is in (x, height, z). It starts in the lane at height 0.05485 and z =
		// ybtm, slides to x = 0.2506, and rises to 0.0589 at z = -0.588.
		float zm = 0.0589f;
		float ym = ybtm;
		float xm2 = 0.25059998f;
		float ym2 = -0.588f;

		// The middle z values are blends of start and end: -0.884*0.7 + -0.588*0.3 = -0.7952, and
		// -0.884*0.3 + -0.588*0.7 = -0.6768.
		SplinePoint3D[] track = new SplinePoint3D[]
			{
				new SplinePoint3D(new Vector3f(xlane,zm-0.00405f,ym),
								  new Vector3f(0.0f,0.0f,0.1f)),
				new SplinePoint3D(new Vector3f(xlane,zm-0.0027f,
											   ym*0.7f+ym2*0.3f),
								  new Vector3f(0.0f,0.0f,0.2f)),
				new SplinePoint3D(new Vector3f(xm2,
											   zm,
											   ym*0.3f+ym2*0.7f),
								  new Vector3f(0.0f,0.0f,0.2f)),
				new SplinePoint3D(new Vector3f(xm2,
											   zm,
											   ym2),
								  new Vector3f(0.0f,0.0f,0.2f))};

		Spline3D topAreaRail1Spline =
			new Spline3D(false,track);
		topAreaRail1Spline.calculateDerivatives();
		topAreaRail1Spline.finish();

		RailMesh.Configurator configurator2 = new RailMesh.Configurator()
		{
			public float[] getSupports()
			{
				return new float[]{0.03f,1.0f,1.8f};
			}

			public RailMesh.Configurator.EndStyle getEndStyle()
			{
				return RailMesh.Configurator.EndStyle.NONE;
			}
		};

		// Unlike the jumper rail, this rail also receives the shooter spline passed into create.
		RailObject topAreaRail1 =
			new RailObject("Top area rail 1",physicsEngine,
						   topAreaRail1Spline,
						   resourceManager,configurator2,topShooterSpline);
		parent.addChild(topAreaRail1);


		// Leaves the jumper point at height 0.0805 heading straight up and lands 0.0962 high,
		// offset (-0.05355, 0.14805), heading mostly along +z.
		SplinePoint3D[] track3 = new SplinePoint3D[]{
			new SplinePoint3D(new Vector3f(jumperX,0.0805f,jumperY),
							  new Vector3f(0.0f,0.17f,0.0f)),
			new SplinePoint3D(new Vector3f(jumperX-0.05355f,0.0962f,
										   jumperY+0.14805f),
							  new Vector3f(-0.051000003f,0.0f,0.141f))};
		Spline3D jumpSpline = new Spline3D(false,track3);
		// Uses the overload that takes 0.85, unlike the other splines here.
		jumpSpline.calculateDerivatives(0.85f);
		jumpSpline.finish();

		configurator2 = new RailMesh.Configurator()
		{
			public float[] getSupports()
			{
				return new float[]{0.03f,0.497f,0.98f};
			}

			// The pipe is full for positions below 0.5 and open after that.
			public boolean isFullPipe(float position)
			{
				return position < 0.5f;
			}

			public RailMesh.Configurator.EndStyle getEndStyle()
			{
				return RailMesh.Configurator.EndStyle.NONE;
			}
		};

		RailObject jumpRail =
			new RailObject("Top area jumper rail",physicsEngine,jumpSpline,
						   resourceManager,configurator2);
		parent.addChild(jumpRail);
	}

	/**
	 * Shares one vertex manipulator between the visible outer wall and the invisible inner wall,
	 * so both get the same height profile.
	 */
	private void createRampBorders(final Material topMaterial,
								   Material sideMaterial)
	{
		ShapeMesh.VertexManipulator vertexManipulator =
			new ShapeMesh.VertexManipulator()
		{
			public Vertex getVertex(Vertex vertex,float distance,
			float alignDistance)
			{
				Vector3f position = vertex.getPosition();
				// zDiff is the distance past the arc centre in z. The height cap is HEIGHT * (2 -
				// 6 * zDiff), limited to 2 * HEIGHT. Example: at z = -0.90, zDiff = 0.085 gives a
				// cap of about 0.0596. From zDiff = 1/6 (z ≥ -0.8183) the cap reaches HEIGHT, so
				// walls built from HEIGHT up flatten to zero height.
				float zDiff = position.z-(-0.98499995f);
				float factor = 1.0f-zDiff*6.0f;
				position.y = Math.min(position.y,HEIGHT+HEIGHT*factor);
				position.y = Math.min(position.y,HEIGHT*2.0f);
				return vertex;
			}

			public Vertex alterVertex(Vertex vertex,
									  Rectangle2D.Float boundingBox)
			{
				// Returns the vertex unchanged.
				return vertex;
			}
		};

		createOuterRampBorder(topMaterial,sideMaterial,vertexManipulator);
		createInnerRampInvisibleBorder(vertexManipulator);
	}

	/**
	 * Thin glass wall at radius 0.261, just outside the channel's outer edge at 0.25975. It has a
	 * 0.1 lead-in and runs from HEIGHT to 2 * HEIGHT, trimmed by the manipulator.
	 */
	private void createOuterRampBorder(Material topMaterial,
									   Material sideMaterial,
									   ShapeMesh.VertexManipulator vertexManipulator)
	{
		float overlap = 0.1f;
		float startX = OUTER_RAMP_RADIUS*COS;
		float startY = -0.98499995f-OUTER_RAMP_RADIUS*SIN;

		Path2D centerLine = new Path2D.Float();
		centerLine.moveTo(startX-overlap*SIN,startY-overlap*COS);
		centerLine.append(new Arc2D.Float(-OUTER_RAMP_RADIUS,-1.2459999f,
										  OUTER_RAMP_RADIUS*2.0f,
										  OUTER_RAMP_RADIUS*2.0f,
										  ARC_START_ANGLE,ARC_EXTEND,Arc2D
										  .OPEN),true);

		Shape fatCenterLine =
			GLASS_BORDER_STROKE.createStrokedShape(centerLine);

		GlassMaterial glassMaterial =
			new GlassMaterial(new ColorRGBA(-1.0f,-1.0f,-0.3f,0.2f),
							  resourceManager);
		LOD<Mesh> glassMeshes =
			ShapeMesh.createSimpleShapeMesh(HEIGHT,HEIGHT*2.0f,
											fatCenterLine,
											new LODS<Float>(Float.valueOf(0.002f
				 )).low(0.01f).
												physics(0.005f),false,
											vertexManipulator);
		MeshObject glassObject =
			new MeshObject("Top outer ramp border",physicsEngine,glassMeshes,
						   new LODS<Material>(glassMaterial).top(topMaterial).
						   physics(sideMaterial),false,resourceManager);
		parent.addChild(glassObject);
	}

	private void createInnerRampInvisibleBorder(
		ShapeMesh.VertexManipulator vertexManipulator)
	{
		// Radius 0.196 sits just inside the channel's inner edge at 0.19475. The arc runs from 160
		// degrees sweeping -63, ending at 97, with no lead-in.
		float radius = 0.19600001f;
		Path2D centerLine = new Path2D.Float();
		centerLine.append(new Arc2D.Float(-radius,-0.98499995f-radius,
										  radius*2.0f,
										  radius*2.0f,
										  ARC_START_ANGLE-32,ARC_EXTEND+33,
										  Arc2D.OPEN),true);

		Shape fatCenterLine =
			GLASS_BORDER_STROKE.createStrokedShape(centerLine);
		LOD<Mesh> invisibleBorderLOD =
			ShapeMesh.createSimpleShapeMesh(HEIGHT,HEIGHT*2.0f,
											fatCenterLine,
											new LODS<Float>(Float.valueOf(0.002f
				 )),
											false,
											vertexManipulator);
		// Only the normal-level mesh is built and used. It is passed with nulls to a MeshObject
		// named as the invisible inner border.
		Mesh invisibleBorderMesh = invisibleBorderLOD.get(DetailLevel.NORMAL);

		MeshObject invisibleBorderObject =
			new MeshObject("Top inner ramp invisible border",physicsEngine,
						   null,invisibleBorderMesh,false,null,resourceManager);
		parent.addChild(invisibleBorderObject);
	}

	/**
	 * Returns null until create has run.
	 */
	public Togglable getLockPillar()
	{
		return lockPillar;
	}

	/**
	 * Returns null until create has run.
	 */
	public LockRail getLockRail()
	{
		return lockRail;
	}

	/**
	 * Returns null until create has run.
	 */
	public Togglable getFlipflopGate()
	{
		return flipflopGate;
	}
}
