package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;

/**
 * Animation for a uber jackpot.
 */
public class UberJackpotEffect extends GenericJackpotEffect {

    /**
     * Only the animation differs; the rest comes from GenericJackpotEffect.
     */
    public UberJackpotEffect() {
        super(new ScoreDisplayAnimation(ScoreDisplayAnimation.UBER_JACKPOT, false));
    }
}
