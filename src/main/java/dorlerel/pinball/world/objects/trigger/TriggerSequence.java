package dorlerel.pinball.world.objects.trigger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.table.TableMetrics;

/**
 * A sequential trigger requiring that multiple triggers have been triggered
 * by the same ball in a specific order (forward or reverse).
 *
 * This type of triggers can and are meant to be chained, so that this trigger
 * is invoked when the next trigger in the list is found.
 */
public class TriggerSequence extends Trigger {

    /**
     * Ball sequence positions for forward execution, one per ball.
     */
    private final int[] ballSequences = new int[TableMetrics.MAX_BALLS];

    /**
     * Ball sequence positions for reverse execution, one per ball.
     */
    private final int[] ballReverseSequences = new int[TableMetrics.MAX_BALLS];

    /**
     * Constructor, creates a sequential trigger with the given triggers. This
     * implementation feeds the ball index into the sequence array in order to
     * keep the sync between the various triggers.
     *
     * @param reversible
     * @param triggers
     */
    public TriggerSequence(boolean reversible, Trigger... triggers) {
        // Call super. This trigger will not be visualized.
        super(null);

        // Register listeners in forward order
        for (int i = 0; i < triggers.length; i++) {
            // Split
        	final Trigger trigger = triggers[i];
        	// Only the listener on the final trigger fires the sequence.
        	final boolean lastTrigger = (i == triggers.length - 1);

            // Create listener
            trigger.addListener(new TriggerSequence.SingleListener(
                    i, lastTrigger, false));
        }

        // Check reversibility
        if (reversible) {
            // Assign a reverse order
            for (int i = 0; i < triggers.length; i++) {
                // Split
            	final Trigger trigger = triggers[triggers.length - 1 - i];
            	// Reverse listeners number from the far end, so triggers[length - 1] gets reverse
            	// index 0 and triggers[0] completes the reverse sequence.
            	final boolean lastTrigger = (i == triggers.length - 1);

                // Create listener
                trigger.addListener(new TriggerSequence.SingleListener(
                        i, lastTrigger, true));
            }
        }

        // Initialize states
        reset();
    }

    /**
     * Called to reset the balls and retry the trigger sequences.
     */
    private void reset() {
        // Reset both sequences
        for (int i = 0; i < this.ballSequences.length; i++) {
            // -1 means no progress for that ball. With -1, index 0 matches both "index == 0" and
            // "index - 1", so a sequence can always start.
            this.ballSequences[i] = -1;
            this.ballReverseSequences[i] = -1;
        }
    }

	/**
	 * Super state comes first; deserialize() must read in the same order.
	 */
	@Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);

		// Ball positions
		for (int i = 0; i < ballSequences.length; i++) {
			// Store for each ball
			out.writeInt(ballSequences[i]);
			// Two ints per ball, interleaved forward and reverse; deserialize() reads them back in
			// the same pairs.
			out.writeInt(ballReverseSequences[i]);
		}
	}

    @Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);

		// Ball positions
		for (int i = 0; i < ballSequences.length; i++) {
			// Restore for each ball
			ballSequences[i] = in.readInt();
			ballReverseSequences[i] = in.readInt();
		}
	}

	/**
     * Individual trigger listener, notifies the sequence when the current
     * trigger in the series is visited in the correct order.
     */
    private class SingleListener implements Trigger.Listener {

        // Sequence index
        private final int index;

        // Last trigger?
        private final boolean last;

        // Forward / reverse direction
        private final boolean reverse;

        /**
         * Default constructor.
         *
         * @param index
         * @param last
         */
        public SingleListener(int index, boolean last, boolean reverse) {
            // Super
            super();

            // Create object
            this.index = index;
            // last is set for exactly one listener per direction.
            this.last = last;
            this.reverse = reverse;
        }

        /**
         * A step is accepted when the ball just completed the previous step, repeats the current
         * one, or hits the first trigger, which always restarts. Any other hit drops that ball
         * back to -1. Example with A, B, C: A, B, C stores 0, 1, 2, then notifies and resets to
         * -1. A then C resets to -1 without notifying. A one-trigger sequence fires on every hit.
         */
        @Override
        public void triggered(final Ball ball) {
            // Resolve reverse flag
            final int[] sequences = (reverse)
                    ? TriggerSequence.this.ballReverseSequences
                    : TriggerSequence.this.ballSequences;
            // Used directly as an array index, so it must lie in 0..2 to fit the three-slot
            // arrays.
            final int ballIndex = ball.getIndex();

            // Is this trigger activated after another trigger?
            if (sequences[ballIndex] == index - 1 ||
            	sequences[ballIndex] == index ||
            	index == 0) {
                // Yes, this is a valid trigger hit, record it
                sequences[ballIndex] = index;

                // Is this the last trigger in the series?
                if (last) {
                    // Yes, the secondary trigger
                    TriggerSequence.this.notifyListeners(ball);

                    // Reset ball
                    sequences[ballIndex] = -1;
                }
            } else {
                // This is not the current trigger in the sequence, reset this
                // ball and require the sequence over again
            	sequences[ballIndex] = -1;
            }
        }

    }

}
