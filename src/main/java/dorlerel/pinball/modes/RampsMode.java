/*
 * Runs a timed mode that scores only the ramps and the jumper. Each of the four route events adds
 * 262144 points to a bonus shown on the score display, while buttons, ducks, medium targets and
 * gateways are swallowed. Timer, setup and finish text come from ScoreHuntLogicMode, and the Amiga
 * ball still pays an armed jackpot.
 */
package dorlerel.pinball.modes;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.PinballTableState;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.effects.RampsModeEffect;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfaceLights;

public class RampsMode extends ScoreHuntLogicMode {
    private static final int LENGTH = 30;

    /**
     * The arrow lights of the four routes that score in this mode.
     */
    private static final SurfaceLightKey[] BLINKING_LIGHTS = { SurfaceLightKey.MIDDLE_RAMP_ARROW,
            SurfaceLightKey.MIDDLE_JUMPER_ARROW, SurfaceLightKey.TOP_RAMP_ARROW, SurfaceLightKey.TOP_AREA_RAMP_ARROW };

    public RampsMode(SurfaceLights surfaceLights, PinballLogic pinballLogic, float timeMultiplier) {
        // Only the timer is scaled by timeMultiplier. With a multiplier of 1.5 the timer starts at
        // 49, while the effect still gets 30000.
        super((LENGTH * timeMultiplier) + 4, surfaceLights, pinballLogic, (new RampsModeEffect(LENGTH * 1000)), true);
        for (Button button : pinballLogic.getTableControls().getButtons()) {
            // Every button is switched off when the mode starts.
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
            case TOP_RAMP:
                targetHit();
                return true;

            case MIDDLE_JUMPER:
                // The jumper scores first and then fires the magnet on the ball passed in args[0].
                targetHit();
                pinballLogic.activateMagnet(PinballTableState.MagnetID.MIDDLE_JUMPER, (Ball) args[0], 0.25f);
                return true;

            case TOP_AREA_DEFAULT_LANE:
                targetHit();
                return true;

            case MIDDLE_RAMP:
                targetHit();
                return true;

            case DUCK:
            case BUTTON:
            case MEDIUM_TARGET:
            case TRIPLE_GATEWAY_TRIGGER:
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
        // 256 * 1024 = 262144 per hit, so two hits show 524288 on the display and in the finish
        // text.
        int score = 256 * 1024;
        pinballLogic.pinballEvent(PinballEventController.EventType.SCORE, score,
                PinballLogic.ScoreClassification.DEMO_EFFECTS);
        addedScore += score;
        scoreDisplayEffect.setScore(addedScore);
    }

    @Override
    public boolean updateTableLights() {
        for (SurfaceLightKey key : BLINKING_LIGHTS) {
            // BLINK_SLOW is reapplied to all four arrows on each call, and the other lights are
            // left as they are.
            surfaceLights.setState(key, SurfaceLights.LightState.BLINK_SLOW);
        }
        return true;
    }
}
