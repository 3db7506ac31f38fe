/*
 * Draws a fire demo effect with two byte heat buffers the size of the display. calculateEffect
 * seeds random hot values into the bottom row of the back buffer. drawEffect averages each cell
 * with the cells below it, cools it and writes it into the front buffer. It colours the result
 * through getColor with the DemoEffect fade, then swaps the buffers so the next frame builds on
 * this one.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.engine3d.util.RandomUtil;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class FlameEffect extends DemoEffect {
	private byte[] backBuffer = new byte[ScoreDisplaySystem.WIDTH * ScoreDisplaySystem.HEIGHT];
	private byte[] frontBuffer = new byte[ScoreDisplaySystem.WIDTH * ScoreDisplaySystem.HEIGHT];
	private int flameX = 0;

	public FlameEffect(String[] goesTo, int nextEffectNumber) {
		super("Flame", goesTo, nextEffectNumber);
	}

	@Override
	protected void calculateEffect() {
		for (int a = 0; a < 15; a++) {
			byte b = (byte)RandomUtil.random(150, 255);
			backBuffer[((ScoreDisplaySystem.HEIGHT-1)*ScoreDisplaySystem.WIDTH)+flameX] = b;
			// Stepping 7 columns with wrap spreads the 15 seeds along the row; flameX carries over
			// between calls so seeds move each frame.
			flameX = (flameX + 7) % ScoreDisplaySystem.WIDTH;
		}
	}

	@Override
	public void drawEffect(ScoreDisplaySystem scoreDisplaySystem) {
		int[] buffer = scoreDisplaySystem.getWritableInts();

		final int xSize = ScoreDisplaySystem.WIDTH;
		final int ySize = ScoreDisplaySystem.HEIGHT;
		int position = 0;

		for (int y = 0; y < ySize; y++) {
			for (int x = 0; x < xSize; x++) {
				// Row below, clamped so the bottom row samples itself.
				int x1 = Math.min(ySize - 1, y + 1);
				// Left and right neighbours wrap around the display edges.
				int x2 = (x + ScoreDisplaySystem.WIDTH - 1) % xSize;
				int x3 = (x + 1) % xSize;

				int c = (backBuffer[(x1*xSize)+x] & 0xff);
				c += (backBuffer[(x1*xSize)+x2] & 0xff);
				c += (backBuffer[(y*xSize)+x] & 0xff);
				c += (backBuffer[(x1*xSize)+x3] & 0xff);
				// Subtracting 30 before dividing by 4 cools the heat at each step: four 200s give
				// (800 − 30) / 4 = 192.
				c = Math.max(0, c - 30);
				frontBuffer[(y*xSize)+x] = (byte)(c / 4);
			}
		}

		for (int y = 0; y < ySize; y++) {
			for (int x = 0; x < xSize; x++) {
				buffer[position] = getColor((frontBuffer[position] & 0xff) / 256.0f);
				position++;
			}
		}

		byte[] tmp = frontBuffer;
		frontBuffer = backBuffer;
		backBuffer = tmp;
	}

	/**
	 * Packs red, green and blue bytes built from rampUp with offsets 1, 2 and 3 on four times the
	 * heat, plus a triangle term in blue, all scaled by the fade.
	 */
	private int getColor(float v) {
		float alpha = getFade();
		return ((int)(rampUp(v * 4.0f, 1.0f) * 255.0f * alpha)) << 16 |
				((int)(rampUp(v * 4.0f, 2.0f) * 255.0f * alpha)) << 8 |
				((int)((rampUp(v * 4.0f, 3.0f) + triangle(v * 4.0f, 0.0f) * 0.3f) * 255.0f * alpha));
	}
}
