/*
 * Draws an animated Julia set demo effect. Each pixel maps into the complex plane and iterates
 * until it escapes or hits the iteration limit, and the count sets its brightness. Zoom and the
 * Julia constant drift with timer, and each colour channel cycles with timer at its own phase.
 * Every channel is scaled by the DemoEffect fade.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class FractalEffect extends DemoEffect {
	public FractalEffect(String[] goesTo) {
		super("Fractal", goesTo);
	}

	@Override
	public void drawEffect(ScoreDisplaySystem scoreDisplaySystem) {
		int[] buffer = scoreDisplaySystem.getWritableInts();

		int xSize = ScoreDisplaySystem.WIDTH;
		int ySize = ScoreDisplaySystem.HEIGHT;
		int position = 0;

		// Zoom swings between 1.5 and 4.5.
		float zoom = 3.0f + (float) Math.cos(timer * 0.0017f) * 1.5f;
		int iter = 100;
		float centerX = 0.0f;
		float centerY = 0.0f;

		// The constant moves within 0.1 of (−0.6, −0.5) as time passes.
		float juliaX = -0.6f - (float) Math.sin(timer * 0.0017f) * 0.1f;
		float juliaY = -0.5f - (float) Math.cos(timer * 0.0017f) * 0.1f;

		for (int y = 0; y < ySize; y++) {
			for (int x = 0; x < xSize; x++) {
				// At zoom 3, x spans about −0.5 to 0.5 and y about −0.33 to 0.33; the 1.5 factor
				// widens the horizontal range.
				float nx = 1.5f * (x - xSize / 2.0f) / (0.5f * zoom * xSize) + centerX;
				float ny = (y - ySize / 2.0f) / (0.5f * zoom * ySize) + centerY;
				float cx = nx;
				float cy = ny;
				float zx;
				float zy;

				int i;
				for (i = 0; i < iter; i++) {
					zx = cx;
					zy = cy;
					cx = zx * zx - zy * zy + juliaX;
					cy = 2.0f * zx * zy + juliaY;
					// Escape radius 2; points that never escape end with i equal to iter.
					if ((cx * cx + cy * cy) > 4.0f) {
						break;
					}
				}

				float v = rampUp((float) i / (float) iter * 2.0f, 0.0f);

				// Channels are phase-shifted by a third of a full cycle each.
				float red = v * ((float) Math.cos(timer * 0.001f + 4.1887902047863905) * 0.5f + 0.5f);
				float green = v * ((float) Math.cos(timer * 0.001f + 0.0) * 0.5f + 0.5f);
				float blue = v * ((float) Math.cos(timer * 0.001f + 2.0943951023931953) * 0.5f + 0.5f);

				buffer[position] = getColor(red, green, blue);
				position++;
			}
		}
	}

	/**
	 * Packs the faded channels into 0xRRGGBB.
	 */
	private int getColor(float red, float green, float blue) {
		float alpha = getFade();
		return ((int)(red * 255.0f * alpha)) << 16 |
				((int)(green * 255.0f * alpha)) << 8 |
				((int)(blue * 255.0f * alpha));
	}
}
