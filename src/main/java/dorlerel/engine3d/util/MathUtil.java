/*
 * Scalar helpers: clamping, a weighted blend, and one fourth-order Runge-Kutta step of a damped
 * spring that VectorUtil applies per axis.
 */
package dorlerel.engine3d.util;

public final class MathUtil {
	private MathUtil() {
	}

	public static float clamp(final float value, final float min, final float max) {
		return Math.max(min, Math.min(max, value));
	}

	public static float interpolate(final float a, final float b, final float alpha) {
		// alpha weights a, not b: alpha 1 returns a, alpha 0 returns b, and a 10, b 0, alpha 0.25
		// gives 2.5.
		return (a * alpha) + (b * (1 - alpha));
	}

	private static float getAcceleration(final float x, final float v, final float xTarget,
			final float m, final float c) {
		// Spring stiffness is m squared and damping 2m plus c, so c 0 gives critical damping,
		// settling on xTarget without overshoot.
		return -(m * m * (x - xTarget)) - (((2 * m) + c) * v);
	}

	/**
	 * xv holds position then velocity and is overwritten with both after one step of length dt.
	 */
	public static void interpolate(final float[] xv, final float xTarget, final float m,
			final float c, final float dt) {
		final float dt_2 = dt / 2;

		final float x0 = xv[0];
		final float v0 = xv[1];
		final float a0 = getAcceleration(x0, v0, xTarget, m, c);

		final float x1 = x0 + (dt_2 * v0);
		final float v1 = v0 + (dt_2 * a0);
		final float a1 = getAcceleration(x1, v1, xTarget, m, c);

		final float x2 = x0 + (dt_2 * v1);
		final float v2 = v0 + (dt_2 * a1);
		final float a2 = getAcceleration(x2, v2, xTarget, m, c);

		final float x3 = x0 + (dt * v2);
		final float v3 = v0 + (dt * a2);
		final float a3 = getAcceleration(x3, v3, xTarget, m, c);

		// Classic Runge-Kutta weighting: the two midpoint estimates count twice, the start and end
		// once, over dt divided by 6.
		xv[0] = x0 + ((dt / 6) * (v0 + (2 * v1) + (2 * v2) + v3));
		xv[1] = v0 + ((dt / 6) * (a0 + (2 * a1) + (2 * a2) + a3));
	}
}
