package dorlerel.pinball.world.table;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * All metrics for the pinball table that are shared between the objects that
 * load materials for the table, controllable objects, physics, and other
 * classes.
 */
public class TableMetrics {
    // Definitions of pinball table
    public static final float TABLE_ANGLE_DEGREES = 5.0f;
    /**
     * Built from the literal 5, not from TABLE_ANGLE_DEGREES, so both must change together. It is
     * about 0.0873 radians.
     */
    public static final float TABLE_ANGLE = (float) Math.toRadians(5.0f);

	// X is sideways (parallel to table)
	public static final float WIDTH = 0.63f;
	/**
	 * 0.315, so the field spans x from -0.315 to 0.315.
	 */
	public static final float HALF_WIDTH = WIDTH / 2.0f;

	// Y is up (parallel to normal)

	// Z is along table
	public static final float DEPTH = -1.3f;

	// Center of table for placement of area
	public static final Vector3f TABLE_BRUSH_CENTER = new Vector3f(0.0f, 0.04f, -0.65f);

	// Overal field size in 2d
	public static final float X_MIN = -HALF_WIDTH;
	/**
	 * The field lies in x [-0.315, 0.315] and z [-1.3, 0]. z = 0 is the near edge and far is
	 * negative.
	 */
	public static final float X_MAX = HALF_WIDTH;
	public static final float Z_MIN = DEPTH;
	public static final float Z_MAX = 0.0f;

	// Playfied border parts
	public static final float BORDER_HEIGHT = 0.04f;
	public static final float BORDER_THICKNESS = 0.005f;
	/**
	 * Same value, 0.0025, under two names.
	 */
	public static final float BORDER_THICKNESS2 = BORDER_THICKNESS / 2;
	public static final float BORDER_THICKNESS_HALF = BORDER_THICKNESS / 2;

	// Ball size
	public static final float BALL_DIAMETER = 0.027f;
	/**
	 * 0.0135.
	 */
	public static final float BALL_RADIUS = BALL_DIAMETER / 2.0f;
	public static final float TOP_CIRCLE_CENTER_Z = -0.98499995f;
	public static final float START_RAMP_WIDTH = 0.034900002f;
	public static final float START_RAMP_X = 0.2801f;
	public static final float RIGHT_EDGE = 0.2776f;
    public static final float PLAYAREA_CENTER_X = -0.018700004f;

	// Flipper metrics
	public static final float FLIPPER_SIZE_BIG = 0.075f;
	public static final float FLIPPER_SIZE_SMALL = 0.05f;
	public static final float FLIPPER_POSITION_X = 0.09375f;
	public static final float FLIPPER_POSITION_LEFT_X = -0.11245f;
	public static final float FLIPPER_POSITION_RIGHT_X = 0.07505f;
	/**
	 * Fraction of DEPTH: 0.05 * -1.3 = -0.065.
	 */
	public static final float FLIPPER_POSITION_Z = getRelativeZ(0.05f);
	public static final float FLIPPER_RIGHT_EXTRA_POSITION_X = 0.2525f;
	/**
	 * 0.59 * -1.3 = -0.767.
	 */
	public static final float FLIPPER_RIGHT_EXTRA_POSITION_Z = getRelativeZ(0.59f);
	public static final float FLIPPER_EXTRA_POSITION_X = -0.3050f;
	public static final float FLIPPER_EXTRA_POSITION_Z = -0.41990f;

	// Playfield metrics, flipper/bottom area
	public static final float BOTTOM_RAMP_SLOPE = 0.6f;
	public static final float BOTTOM_RAMP_HOLE_WIDTH = 0.037400004f;
	public static final float BOTTOM_RAMP_X1 = 0.10075f;
	/**
	 * -0.065 - 0.015 = -0.08.
	 */
	public static final float BOTTOM_RAMP_Z1 = FLIPPER_POSITION_Z - 0.0150f;
	public static final float BOTTOM_RAMP_LEFT_X1 = -0.11945f;
	public static final float BOTTOM_RAMP_LEFT_X2 = -0.27760f;
	public static final float BOTTOM_RAMP_RIGHT_X1 = 0.082049996f;
	public static final float BOTTOM_RAMP_RIGHT_X2 = 0.24019998f;
	/**
	 * -0.08 - 0.09489 = -0.17489.
	 */
	public static final float BOTTOM_RAMP_Z2 = BOTTOM_RAMP_Z1 + -0.09489f;
	/**
	 * 0.22 * -1.3 = -0.286.
	 */
	public static final float BOTTOM_RAMP_Z3 = getRelativeZ(0.220f);
	public static final float BOTTOM_DEATH_RAMP_X1 = 0.0800f;
	public static final float DRAIN_Z1 = 0.0000f;
	public static final float DRAIN_LEFT_X1 = -0.09870f;
	public static final float DRAIN_LEFT_X2 = -0.31500f;
	public static final float DRAIN_RIGHT_X1 = 0.061299995f;
	public static final float DRAIN_RIGHT_X2 = 0.27760f;
	public static final float DRAIN_Z2 = -0.12978001f;

    // Slingshots
    public static final float BOTTOM_SLINGSHOT_RELATIVE_SIZE = 0.500f;
    public static final float SLINGSHOT_STROKE_WIDTH = 0.01f;
    public static final float BOTTOM_SLINGSHOT_LEFT_X2 = -0.23519999f;
	public static final float BOTTOM_SLINGSHOT_LEFT_X1 = -0.177325f;
	public static final float BOTTOM_SLINGSHOT_RIGHT_X2 = 0.19779998f;
	public static final float BOTTOM_SLINGSHOT_RIGHT_X1 = 0.13992499f;
	/**
	 * -0.08 - 0.06 - 0.034725 = -0.174725.
	 */
	public static final float BOTTOM_SLINGSHOT_Z1 = BOTTOM_RAMP_Z1 - 0.06f + -0.034724995f;
	/**
	 * A further 0.034725 farther in z, about -0.20945.
	 */
	public static final float BOTTOM_SLINGSHOT_Z2 = BOTTOM_SLINGSHOT_Z1 + -0.034724995f;
	public static final float BOTTOM_SLINGSHOT_Z3 = BOTTOM_RAMP_Z3;

	public static final float TOP_SLINGSHOT_X1 = -0.261f;
	public static final float TOP_SLINGSHOT_X2 = -0.2799f;
	public static final float TOP_SLINGSHOT_Z1 = -0.598f;
	public static final float TOP_SLINGSHOT_Z2 = -0.61749995f;
	public static final float TOP_SLINGSHOT_Z3 = -0.67599994f;

	// Center ramp structure
	public static final float BOTTOM_RAMP_CENTER_LEFT_X = -0.2589f;
	public static final float BOTTOM_RAMP_CENTER_RIGHT_X = 0.22149998f;
	/**
	 * -0.286 - 0.0187 = -0.3047.
	 */
	public static final float BOTTOM_RAMP_CENTER_RIGHT_Z = BOTTOM_RAMP_Z3 - 0.018700002f;

	// Plunger and start gate
	public static final float PLUNGER_X = 0.29755f;
	/**
	 * Tensing moves the plunger toward z = 0, the near edge, from -0.10 to -0.02.
	 */
	public static final float PLUNGER_REST_Z = -0.10f;
	public static final float PLUNGER_TENSE_Z = -0.02f;
	public static final float LEFT_EXTENSION_WIDTH = 0.0315f;
	public static final float LEFT_EXTENSION_Z = -0.89049995f;
	public static final float LEFT_EXTENSION_DEPTH = 0.1575f;
	public static final float RIGHT_EXTENSION_WIDTH = 0.037400004f;
	public static final float RIGHT_EXTENSION_Z = -0.92199993f;
	public static final float RIGHT_EXTENSION_DEPTH = 0.07875f;
	public static final float RIGHT_EXTENSION_ADD = 0.01f;
	/**
	 * In radians: pi / 8, which is 22.5 degrees.
	 */
	public static final float RIGHT_EXTENSION_ANGLE = 0.3926991f;
	public static final float START_RAMP_Y = -0.8332499f;

	// Top of ball entry
	public static final float RAMP2_START_X = -0.06749998f;
	public static final float RAMP2_START_Z = -0.7464999f;

	// Safety bounce
	public static final float SAFETY_EXTENSION_WIDTH = 0.037400004f;
	/**
	 * -0.286 - 0.1496, which is about -0.4356. The extension ends at BOTTOM_RAMP_Z3.
	 */
	public static final float SAFETY_EXTENSION_START_Z = BOTTOM_RAMP_Z3 - 0.14960001f;
	public static final float SAFETY_EXTENSION_END_Z  = BOTTOM_RAMP_Z3;

    // Top of ball entry ramp
    public static final float TOP_RAMP_WIDTH = 0.054f;

	// Top extension rubber
	public static final float GATE_THICKNESS = 0.00047250002f;

    // Amiga bumper, note that circle is in real metrics
    public static final float AMIGA_BALL_RADIUS = 0.03375f;
    public static final float AMIGA_BALL_POSITION_X = -0.07745001f;
    public static final float AMIGA_BALL_POSITION_Z = -0.884f;
    public static final float RUBBERBAND_WIDTH = 0.003f;

	// Middle ramp
	public static final float MIDDLE_RAMP_START_X = 0.110249996f;
	public static final float MIDDLE_RAMP_START_Z = -0.68899995f;
	public static final float MIDDLE_RAMP_END_X = 0.047250003f;
	public static final float MIDDLE_RAMP_END_Z = -0.88400000f;
	public static final float MIDDLE_RAMP_WIDTH = 0.0540f;

	// Bumpers
	public static final float BUMPER_RADIUS = 0.0350f;

	// "lock" rail left of flipflop gate
	public static final float LOCK_RAIL_X = -0.11970f;
	public static final float LOCK_RAIL_Z = -0.91569996f;

	public static final float TRIPLE_GATEWAY_X = 0.21420f;
	public static final float TRIPLE_GATEWAY_Z = -0.64350000f;

	// Middle jumper
	public static final float MIDDLE_JUMPER_X = 0.074250005f;
	public static final float MIDDLE_JUMPER_Z = -0.83000000f;

	// Top area jumper
	public static final float TOP_AREA_JUMPER_X = -0.00630000f;
	public static final float TOP_AREA_JUMPER_Z = -0.95960000f;

    // Balls in table
    public static final int MAX_BALLS = 3;
    
    // Table outer borders width in x
    public static final float TABLE_OUTER_BORDER_WIDTH = 0.0150f;

	// Border material center
	public static final Vector3f BORDER_MATERIAL_CENTER = new Vector3f(0.0f, 0.08f, -0.65f);

	// Interactive background elements
	public static final String BUTTONS_TEXT = "DEMOCOMPO";
	
    /**
     * Holds constants only; no instances.
     */
    private TableMetrics() {
        // Not possible
    }

    /**
     * Maps -1..1 to -0.315..0.315; for example 1 gives X_MAX.
     */
    public static float getRelativeX(float x) {
        return HALF_WIDTH * x;
    }

    /**
     * Maps 0..1 to 0..-1.3; for example 0.5 gives -0.65, the z of TABLE_BRUSH_CENTER.
     */
    public static float getRelativeZ(float z) {
        return DEPTH * z;
    }

    public static Vector2f getRelative(float x, float z) {
        return new Vector2f(getRelativeX(x), getRelativeZ(z));
    }

    public static Vector3f getRelative(float x, float y, float z) {
        return new Vector3f(getRelativeX(x), y, getRelativeZ(z));
    }

    /**
     * Rotates the vector in place about the X axis by TABLE_ANGLE; x is unchanged. For example (0,
     * 0, -1) becomes y ≈ 0.0872, z ≈ -0.9962, so the far end of the table rises.
     */
    public static void tableTransform(Vector3f input) {
        // Calculate m_vPos.X' = m_vPos.X and m_vPos.Z' = MySin( m_fTableAngle ) * Input.Y + MyCos( m_fTableAngle ) * Input.Z
        // and m_vPos.Y' = MyCos( m_fTableAngle ) * Input.Y - MySin( m_fTableAngle ) * Input.Z
        final float sa = (float) Math.sin(TableMetrics.TABLE_ANGLE);
        final float ca = (float) Math.cos(TableMetrics.TABLE_ANGLE);
        final float y = ca * input.y - sa * input.z;
        final float z = sa * input.y + ca * input.z;
        input.y = y;
        input.z = z;
    }

    /**
     * Same rotation as tableTransform(), but leaves input unchanged and returns a new vector.
     */
    public static Vector3f getTableTransformed(final Vector3f input) {
        // Calculate m_vPos.X' = m_vPos.X and m_vPos.Z' = MySin( m_fTableAngle ) * Input.Y + MyCos( m_fTableAngle ) * Input.Z
        // and m_vPos.Y' = MyCos( m_fTableAngle ) * Input.Y - MySin( m_fTableAngle ) * Input.Z
        final float sa = (float) Math.sin(TableMetrics.TABLE_ANGLE);
        final float ca = (float) Math.cos(TableMetrics.TABLE_ANGLE);
        final float y = ca * input.y - sa * input.z;
        final float z = sa * input.y + ca * input.z;
        return new Vector3f(input.x, y, z);
    }

    /**
     * Inverse of the table tilt rotation.
     */
    private static Matrix4f tableMatrix = new Matrix4f();
    /**
     * Returns the shared instance; changing it changes it for every caller.
     */
    public static Matrix4f getTableMatrix() {
        return tableMatrix;
    }

    // Static constructor
    static {
        // Matrix4f starts as identity; rotating and then inverting leaves the inverse tilt. This
        // block runs after the field initializer above, so tableMatrix is not null here.
        tableMatrix.rotate(TABLE_ANGLE, new Vector3f(1.0f, 0.0f, 0.0f));
        tableMatrix.invert();
    }
}
