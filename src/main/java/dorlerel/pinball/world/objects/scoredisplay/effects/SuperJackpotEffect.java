/*
 * Hands the super jackpot animation to GenericJackpotEffect; everything else about this effect
 * comes from that class.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayAnimation;

/**
 * Animation for a super jackpot.
 */
public class SuperJackpotEffect extends GenericJackpotEffect {

    public SuperJackpotEffect() {
        super(new ScoreDisplayAnimation(ScoreDisplayAnimation.SUPER_JACKPOT, false));
    }
}
