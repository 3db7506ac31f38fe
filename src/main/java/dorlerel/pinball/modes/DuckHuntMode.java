/*
 * Runs a timed mode where only duck hits count. Each DUCK event adds 3 to a duck tally shown on
 * the score display and raises a DUCK_SPECIAL event, while ramp, button, gateway and medium-target
 * events are swallowed. Timer, display setup and restore come from ScoreHuntLogicMode. The Amiga
 * ball stays open so an armed jackpot can still be won, and the finish text reports ducks instead
 * of points.
 */
package dorlerel.pinball.modes;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.PinballTableState;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.effects.DuckHuntModeEffect;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.surface.SurfaceLights;

public class DuckHuntMode extends ScoreHuntLogicMode {
    private static final int LENGTH = 30;

    /**
     * Tally of ducks, growing in steps of 3. It is shown on the display and used for the finish
     * text in place of addedScore.
     */
    private int ducksHit;

    public DuckHuntMode(SurfaceLights surfaceLights, PinballLogic pinballLogic) {
        // The timer starts at LENGTH + 4 = 34, while the effect gets the same length scaled by
        // 1000 (30000), so the timer runs 4 units past the effect's span.
        super(LENGTH + 4, surfaceLights, pinballLogic, (new DuckHuntModeEffect(LENGTH * 1000)), true);
        // Every button is switched off when the mode starts.
        for (Button button : pinballLogic.getTableControls().getButtons()) {
            button.set(false);
        }
    }

    @Override
    public void finished() {
        super.finished();
    }

    @Override
    public boolean handleEvent(PinballEventController.EventType event, Object... args) {
        switch (event) {
            case DUCK:
                targetHit();
                return true;

            case BUTTON:
            case TOP_RAMP:
            case MIDDLE_RAMP:
            case TOP_AREA_DEFAULT_LANE:
            case MEDIUM_TARGET:
            case TRIPLE_GATEWAY_TRIGGER:
                return true;

            case MIDDLE_JUMPER:
                // The jumper scores nothing here but still fires the magnet on the ball passed in
                // args[0].
                pinballLogic.activateMagnet(PinballTableState.MagnetID.MIDDLE_JUMPER, (Ball) args[0], 0.25f);
                return true;

            case AMIGA_BALL:
                // An armed jackpot is paid and the Amiga ball reopens after 2.0. Otherwise it
                // reopens after 0.5.
                if (pinballLogic.isAmigaBallJackpot()) {
                    pinballLogic.jackpot();
                    pinballLogic.pinballEventDelayed(PinballEventController.EventType.OPEN_AMIGA_BALL, 2.0f);
                } else {
                    pinballLogic.pinballEventDelayed(PinballEventController.EventType.OPEN_AMIGA_BALL, 0.5f);
                }
                return true;

            default:
                return false;
        }
    }

    private void targetHit() {
        // Three ducks per hit: after two hits ducksHit is 6 and the finish text reads "+6 ducks".
        ducksHit += 3;
        scoreDisplayEffect.setScore(ducksHit);
        pinballLogic.pinballEvent(PinballEventController.EventType.DUCK_SPECIAL);
    }

    @Override
    public boolean updateTableLights() {
        return true;
    }

    @Override
    protected String getFinishText() {
        // A mode with no duck hits ends with "No bonus".
        return (ducksHit == 0) ? "No bonus" : "+" + ducksHit + " ducks";
    }
}
