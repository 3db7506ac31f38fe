/*
 * Base for effects that last a set number of milliseconds. calculate adds up elapsed time and
 * reports completion once it reaches length, and subclasses draw from timer.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;

public abstract class FixedLengthEffect implements ScoreDisplayEffect {
	protected final int length;

	protected int timer = 0;

	public FixedLengthEffect(int length) {
		this.length = length;
	}

	@Override
	public void reset() {
		timer = 0;
	}

	@Override
	public boolean calculate(int elapsedMillis) {
		timer += elapsedMillis;
		// Finishing is inclusive, so a 2000 ms effect is done once exactly 2000 ms have passed.
		return timer >= length;
	}
}
