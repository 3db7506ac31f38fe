/*
 * Groups child effects into numbered layers and advances and draws them as one effect. Callers
 * fill layers through addEffect. Each calculate call advances every child and drops those that
 * report true. Completion comes either when a fixed length has run out or, with an automatic
 * length, once no child is left unfinished. draw walks the layers from index 0 upward, so higher
 * layers paint over lower ones.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class LayeredEffect implements ScoreDisplayEffect {

    /** Means that the length should be based on the components. */
    public static final int LENGTH_AUTOMATIC = 0;

    /**
     * Indexed by layer number; layers that were never filled stay null, so every walk skips null
     * entries.
     */
    private final List<List<ScoreDisplayEffect>> layers = new ArrayList<>();
    private final int length;
    private int timer = 0;


    public LayeredEffect(final int length) {
        this.length = length;
    }

    public LayeredEffect() {
        this(LENGTH_AUTOMATIC);
    }

    public void addEffect(final int layer, final ScoreDisplayEffect effect) {
        // Pads with null up to the requested index, so adding to layer 3 of an empty list leaves
        // layers 0 to 2 null.
        while (layer >= layers.size()) {
            layers.add(null);
        }

        List<ScoreDisplayEffect> group = layers.get(layer);
        if (group == null) {
            group = new ArrayList<ScoreDisplayEffect>();
            layers.set(layer, group);
        }

        group.add(effect);
    }

    @Override
    public void reset() {
        timer = 0;
        for (final List<ScoreDisplayEffect> group : layers) {
            if (group != null) {
                for (final ScoreDisplayEffect effect : group) {
                    effect.reset();
                }
            }
        }
    }

    @Override
    public boolean calculate(final int millis) {
        boolean finished = true;

        for (final List<ScoreDisplayEffect> group : layers) {
            if (group != null) {
                final Iterator<ScoreDisplayEffect> iter = group.iterator();
                while (iter.hasNext()) {
                    final ScoreDisplayEffect effect = iter.next();
                    final boolean effectFinished = effect.calculate(millis);
                    if (effectFinished) {
                        // Finished children are removed for good, so a later reset reaches only
                        // the ones still held.
                        iter.remove();
                    }
                    finished &= effectFinished;
                }
            }
        }

        // A positive length overrides the children: with length 2000 and 16 ms steps, this returns
        // true on the 125th call whatever they report.
        if (length > 0) {
            timer += millis;
            return timer >= length;
        }

        // With no children left, nothing clears the flag, so this returns true.
        return finished;
    }

    @Override
    public void draw(final ScoreDisplaySystem display) {
        for (final List<ScoreDisplayEffect> group : layers) {
            if (group != null) {
                for (final ScoreDisplayEffect effect : group) {
                    effect.draw(display);
                }
            }
        }
    }

}
