/*
 * Plays a jackpot text animation at layer 0 and scatters star animations at random positions at
 * layer 1 while the text runs. calculate adds stars on a countdown, then hands the frame to
 * LayeredEffect, whose result tells when the whole effect is done.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.engine3d.util.RandomUtil;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public abstract class GenericJackpotEffect extends LayeredEffect {
	private static final int STAR_INTERVAL =  100;

	private final ScoreDisplayAnimation textAnimation;

	private int timer = 0;

	public GenericJackpotEffect(ScoreDisplayAnimation textAnimation) {
		addEffect(0, textAnimation);
		this.textAnimation = textAnimation;
	}

	@Override
	public void reset() {
		super.reset();
		timer = 0;
	}

	@Override
	public boolean calculate(int elapsedMillis) {
		// Stars can only be added until the text is finished.
		if (!textAnimation.isFinished()) {
			// Adds stars until the countdown is positive, so overshoot is made up on the next
			// call: after 250 ms the timer is −150, and two stars are added.
			while (timer <= 0) {
				ScoreDisplayAnimation star = new ScoreDisplayAnimation(ScoreDisplayAnimation.STAR);

				int minX = 1;
				// Keeps each star fully inside the display with a one-pixel margin.
				int maxX = ScoreDisplaySystem.WIDTH - star.getWidth() - 1;
				int minY = 1;
				int maxY = ScoreDisplaySystem.HEIGHT - star.getHeight() - 1;
				star.setPosition(RandomUtil.random(minX, maxX), RandomUtil.random(minY, maxY));

				addEffect(1, star);

				timer += STAR_INTERVAL;
			}

			timer -= elapsedMillis;
		}

		return super.calculate(elapsedMillis);
	}
}
