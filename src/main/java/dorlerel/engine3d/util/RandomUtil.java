/*
 * Supplies random floats and ints from one shared generator with a fixed seed, so every run
 * produces the same sequence of values.
 */
package dorlerel.engine3d.util;

import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random(0L);

	private RandomUtil() {
	}

	public static float random() {
		return (float) random.nextDouble();
	}

	public static float random(final float max) {
		return random() * max;
	}

	public static float random(final float min, final float max) {
		return min + (random() * (max - min));
	}

	public static int random(final int max) {
		// The cast truncates toward zero, so max 5 with a draw of 0.7 returns 3.
		return (int) (random() * max);
	}

	public static int random(final int min, final int max) {
		// For example min 2 and max 6 with a draw of 0.5 yields 2 plus 2, that is 4.
		return min + (int) (random() * (max - min));
	}
}
