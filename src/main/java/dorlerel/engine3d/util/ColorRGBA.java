package dorlerel.engine3d.util;

import java.awt.Color;

/**
 * An immutable RGBA color. Components are not clamped: negative values and values above 1 are
 * used, and some materials carry the shininess in the alpha component.
 */
public final class ColorRGBA {

	public static final ColorRGBA WHITE_OPAQUE = new ColorRGBA(1, 1);
	public static final ColorRGBA BLACK_OPAQUE = new ColorRGBA(0, 1);
	public static final ColorRGBA BLACK_TRANSPARENT = new ColorRGBA(0, 0);

	private final float red;
	private final float green;
	private final float blue;
	private final float alpha;

	public ColorRGBA(final float gray) {
		this(gray, 1);
	}

	public ColorRGBA(final float gray, final float alpha) {
		this(gray, gray, gray, alpha);
	}

	public ColorRGBA(final float red, final float green, final float blue) {
		this(red, green, blue, 1);
	}

	public ColorRGBA(final ColorRGB rgb, final float alpha) {
		this(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), alpha);
	}

	public ColorRGBA(final float red, final float green, final float blue, final float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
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

	public float getAlpha() {
		return alpha;
	}

	/**
	 * Returns a new color with red, green and blue scaled by factor; alpha is kept.
	 */
	public ColorRGBA multiply(final float factor) {
		return new ColorRGBA(red * factor, green * factor, blue * factor, alpha);
	}

	/**
	 * The components are clamped to 0..1 for AWT.
	 */
	public Color toAwtColor() {
		return new Color(MathUtil.clamp(red, 0, 1), MathUtil.clamp(green, 0, 1), MathUtil.clamp(blue, 0, 1), MathUtil.clamp(alpha, 0, 1));
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final ColorRGBA that = (ColorRGBA) obj;
		return red == that.red && green == that.green && blue == that.blue && alpha == that.alpha;
	}

	@Override
	public int hashCode() {
		// Adding 0 turns -0 into +0, as equals treats them alike.
		return java.util.Arrays.hashCode(new float[] {red + 0.0f, green + 0.0f, blue + 0.0f, alpha + 0.0f});
	}

}
