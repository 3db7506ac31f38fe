/*
 * Jackpot variant of GenericJackpotEffect; it supplies the jackpot text animation, and the base
 * class adds the stars.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;

public class JackpotEffect extends GenericJackpotEffect {
	public JackpotEffect() {
		super(new ScoreDisplayAnimation(ScoreDisplayAnimation.JACKPOT, false));
	}
}
