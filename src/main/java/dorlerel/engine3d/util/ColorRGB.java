package dorlerel.engine3d.util;

import java.awt.Color;

/**
 * An immutable RGB color. Components are not clamped: values above 1 are used for bright lights.
 */
public final class ColorRGB {

	public static final ColorRGB WHITE = new ColorRGB(1);
	public static final ColorRGB BLACK = new ColorRGB(0);
	public static final ColorRGB GRAY = new ColorRGB(0.5f);
	public static final ColorRGB CYAN = new ColorRGB(0, 1, 1);
	public static final ColorRGB GREEN = new ColorRGB(0, 1, 0);
	public static final ColorRGB ORANGE = new ColorRGB(1, 0.5f, 0);

	private final float red;
	private final float green;
	private final float blue;

	public ColorRGB(final float gray) {
		this(gray, gray, gray);
	}

	public ColorRGB(final float red, final float green, final float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public ColorRGB(final Color color) {
		this(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
	}

	public float getRed() {
		return red;
	}

	public float getGreen() {
		return green;
	}

	public float getBlue() {
		return blue;
	}

	/**
	 * Returns a new color with each component scaled by factor.
	 */
	public ColorRGB multiply(final float factor) {
		return new ColorRGB(red * factor, green * factor, blue * factor);
	}

	/**
	 * The components are clamped to 0..1 for AWT.
	 */
	public Color toAwtColor() {
		return new Color(MathUtil.clamp(red, 0, 1), MathUtil.clamp(green, 0, 1), MathUtil.clamp(blue, 0, 1));
	}

}
