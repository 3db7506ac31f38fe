/*
 * Plays the given effects one after another, forwarding calculate and draw only to the current one
 * and moving on when it reports done. An empty sequence is finished at once and draws nothing.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class EffectSequence implements ScoreDisplayEffect {
    
    private final ScoreDisplayEffect[] effects;
    /**
     * Index of the active effect; it equals effects.length once all have finished.
     */
    private int currentEffect;
    
    public EffectSequence(ScoreDisplayEffect... effects) {
        this.effects = effects;
    }

    /**
     * Resets every child, not only those already played, and restarts from the first.
     */
    @Override
    public void reset() {
        for (ScoreDisplayEffect e : effects) {
            e.reset();
        }
        currentEffect = 0;
    }

    @Override
    public boolean calculate(int timePast) {
        // The step that finishes one effect is not passed to the next. The next effect first
        // calculates on the following call.
        if (currentEffect >= effects.length) {
            return true;
        } else if (effects[currentEffect].calculate(timePast)) {
            currentEffect++;
        }
        
        return currentEffect >= effects.length;
    }

    @Override
    public void draw(ScoreDisplaySystem sds) {
        if (currentEffect >= effects.length) {
            return;
        }
        
        effects[currentEffect].draw(sds);
    }

}
