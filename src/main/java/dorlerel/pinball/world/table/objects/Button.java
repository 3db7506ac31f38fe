/*
 * A pinball-table button that sticks out from the surface when unset and sits flush when set. It
 * reports a ball hit to the event controller only while unset. The set flag is shared by three
 * parts: the physics pose from setTransformation, the inner appearance that draws the stick, and
 * serialization. Each toggle goes through set, which re-poses the hit-test object at once. The
 * constructor paints a lettered light circle beside the button and starts it unset.
 */
package dorlerel.pinball.world.table.objects;

import com.bulletphysics.linearmath.MatrixUtil;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Matrix3f;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.Appearance;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.world.DynamicWorldObject;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.table.surface.SurfaceLight;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfacePainter;
import dorlerel.pinball.world.table.surface.TableSurface;

import org.lwjgl.util.vector.Vector3f;

public class Button extends DynamicWorldObject implements Togglable, Collidable
{
	public enum Size {SMALL, LARGE};
	
	/**
	 * Half-width of the square cap. The cap spans from -SIZE to SIZE on both local axes, and
	 * THICKNESS is its half-depth.
	 */
	private static final float SIZE = 0.00945f;
	private static final float THICKNESS = 0.0004725f;
	/**
	 * How far the unset button is pushed out along its facing direction. When set it is moved back
	 * to exactly (x, y).
	 */
	private static final float MOVEMENT = 0.0112725f;
	private static final float LIGHT_OFFSET = 0.027f;

	private final SoundSource sound;
	private final PinballEventController eventController;
	private final float x;
	private final float y;
	private final float angle;
	private final Object extraData;
	private final SurfaceLight light;
	
	/**
	 * True when the button is pressed in. When it is true, hits are ignored and the stick is not
	 * drawn.
	 */
	private boolean set;
	
	public Button(PhysicsEngine physicsEngine, ResourceManager resourceManager, SurfacePainter painter,
		PinballEventController eventController, float x, float y, float angle, Object extraData, String letter,
		ColorRGB color, Size size, SurfaceLightKey lightKey)
	{
		this.eventController = eventController;
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.extraData = extraData;
		GlossyReflectiveMaterial material = new GlossyReflectiveMaterial(new ColorRGBA(color.multiply(0.3f), 0.3f),
			ColorRGB.GRAY, 50, resourceManager);
		Mesh mesh = MeshUtil.createCube(-SIZE, -SIZE, -THICKNESS, SIZE, SIZE, THICKNESS);
		// This mesh is only used as the PHYSICS-level appearance. Its upper edge is 0.00756
		// instead of SIZE, and the hit-test geometry below is built from the full mesh.
		Mesh physicsMesh = MeshUtil.createCube(-SIZE, -SIZE, -THICKNESS, SIZE, 0.00756f, THICKNESS);
		Mesh stickMesh = MeshUtil.createCube(-THICKNESS, -THICKNESS, -0.0108f, THICKNESS, THICKNESS, 0);
		setAppearance(new ButtonAppearance(new MeshAppearance(material, mesh, "Button", resourceManager),
			new MeshAppearance(material, stickMesh, "Button stick", resourceManager)));
		setAppearance(DetailLevel.PHYSICS, new MeshAppearance(physicsMesh, "Button (physics)", resourceManager));
		
		TableSurface.CircleSize circleSize = null;
		TableSurface.FontSize fontSize = null;
		// A null size throws NullPointerException here. SMALL maps to the VERY_SMALL circle and
		// font, and LARGE maps to SMALL.
		switch (size)
		{
			case SMALL:
				circleSize = TableSurface.CircleSize.VERY_SMALL;
				fontSize = TableSurface.FontSize.VERY_SMALL;
			break;
			case LARGE:
				circleSize = TableSurface.CircleSize.SMALL;
				fontSize = TableSurface.FontSize.SMALL;
			break;
		}
		
		// Rotates the letter according to the direction from (x, y) toward the point (0, -0.26).
		// atan2 takes the y difference first, then x, and the result is offset by a quarter turn.
		float textAngle = -(float)(Math.PI / 2) + (float)Math.atan2(-0.26f - y, x);
		// The light sits LIGHT_OFFSET along (sin angle, cos angle), the same direction the unset
		// button is pushed out.
		light = painter.createTextCircle(x + LIGHT_OFFSET * (float)Math.sin(angle), y + LIGHT_OFFSET * (float)Math.cos(angle),
			letter, color, textAngle, circleSize, fontSize, Color.BLACK, lightKey);
		
		// The physics object must exist before setTransformation and getPosition are called on it.
		PhysicsObject physicsObject = physicsEngine.createHitTestObject(physicsEngine.createConvexGeometry(mesh), this);
		setPhysicsObject(physicsObject);
		setTransformation();
		sound = resourceManager.getSoundSource(physicsObject.getPosition(), resourceManager.getSound(
			ResourceManager.SoundKey.SPINNER));
		set(false);
	}

	private void setTransformation()
	{
		final Matrix3f m = new Matrix3f();
		// Rotation about the vertical axis only, so m20 is -sin(angle) and m22 is cos(angle).
		MatrixUtil.setEulerZYX(m, 0, angle, 0);

		float[] orientation = new float[]
		{
			m.m00, m.m01, m.m02,
			m.m10, m.m11, m.m12,
			m.m20, m.m21, m.m22
		};
		PhysicsObject physicsObject = getPhysicsObject();
		physicsObject.setOrientation(orientation);
		
		float distance = set ? 0 : MOVEMENT;
		// Unset at angle 0 gives position (x, 0.0135, y + 0.0112725). Set gives (x, 0.0135, y).
		// The height stays fixed in both cases.
		physicsObject.setPosition(x + -distance * m.m20, 0.0135f, y + distance * m.m22);
	}

	@Override
	public void set(boolean set)
	{
		this.set = set;
		setTransformation();
	}
	
	@Override
	public void ballHit(Ball ball, Vector3f normal)
	{
		// While tilted, hits produce neither sound nor event. Hitting the button does not change
		// set itself.
		if (eventController.isTilt())
			return;
		if (!set)
		{
			sound.play();
			eventController.pinballEvent(PinballEventController.EventType.BUTTON, extraData);
		}
	}
	
	@Override
	public void serialize(DataOutput output) throws IOException
	{
		super.serialize(output);
		// Written after the superclass state, so deserialize must read in the same order.
		output.writeBoolean(set);
	}

	@Override
	public void deserialize(DataInput input) throws IOException
	{
		super.deserialize(input);
		set = input.readBoolean();
	}

	/**
	 * Always draws the cap, and draws the stick only while the outer button is unset. It reads the
	 * outer set field at each render.
	 */
	private class ButtonAppearance implements Appearance
	{
		private final Appearance appearance;
		private final Appearance stickAppearance;
		
		public ButtonAppearance(Appearance appearance, Appearance stickAppearance)
		{
			this.appearance = appearance;
			this.stickAppearance = stickAppearance;
		}
		
		@Override
		public void render(RenderContext context)
		{
			appearance.render(context);
			
			if (!set)
				stickAppearance.render(context);
		}
		
		@Override
		public boolean isTranslucent()
		{
			return false;
		}
	};
}
