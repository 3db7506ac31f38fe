/*
 * Plays the extra-ball display with two parts handed to LayeredEffect. Layer 0 holds a 2000 ms
 * explosion that draws a growing yellow star with a red outline. Layer 1 holds the extra-ball
 * animation.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.awt.Color;
import java.awt.Graphics2D;

import dorlerel.pinball.util.shapes.StarShape;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class ExtraballEffect extends LayeredEffect {
	private class ExplosionEffect extends FixedLengthEffect {
		public ExplosionEffect(int length) {
			super(length);
		}

		@Override
		public void draw(ScoreDisplaySystem scoreDisplaySystem) {
			Graphics2D g = scoreDisplaySystem.getGraphics();

			int prongs = 32;
			int longProngs = prongs/4;
			// A power of 1.0 leaves the ratio unchanged, so scale grows linearly to 5 when timer
			// reaches 2000.
			float scale = (float) Math.pow(timer / 1000f, 1.0f) * 2.5f;
			// Width is four times height because longProngs is a quarter of prongs; at 2000 ms the
			// star is 160 by 40.
			float width = prongs * scale;
			float height = longProngs * scale;

			StarShape starShape = new StarShape(prongs, longProngs,
			                                    width / 2.0f, height / 2.0f,
			                                    width, height,
			                                    9,
			                                    timer * 0.001f);

			// The fill goes first and the outline second, so the red edge is painted over the
			// yellow.
			g.setColor(Color.YELLOW);
			g.fill(starShape);

			g.setColor(Color.RED);
			g.draw(starShape);
		}
	}

	public ExtraballEffect() {
		addEffect(0, new ExplosionEffect(2000));
		addEffect(1, new ScoreDisplayAnimation(ScoreDisplayAnimation.EXTRABALL, false));
	}
}
