/*
 * Runs a timed mode where bumpers, slingshots, ducks and buttons each add 32768 points to a bonus
 * shown on the score display. Ramps, gateways and medium targets are swallowed, and the Amiga ball
 * still pays an armed jackpot. Timer, setup and finish text come from ScoreHuntLogicMode.
 */
package dorlerel.pinball.modes;

import java.util.HashSet;
import java.util.Set;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.PinballTableState;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.effects.SmallTargetsModeEffect;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.surface.SurfaceLight;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfaceLights;

public class SmallTargetsMode extends ScoreHuntLogicMode {
    private static final int LENGTH = 30;

    private final Set<SurfaceLight> blinkingLights = new HashSet<SurfaceLight>();

    public SmallTargetsMode(SurfaceLights surfaceLights, PinballLogic pinballLogic) {
        // The timer starts at LENGTH + 4 = 34 and the effect gets 30000; neither is scaled.
        super(LENGTH + 4, surfaceLights, pinballLogic, (new SmallTargetsModeEffect(LENGTH * 1000)), true);
        blinkingLights.addAll(surfaceLights.getAll(SurfaceLightKey.BUTTONS));
        blinkingLights.addAll(surfaceLights.getAll(SurfaceLightKey.TRIPLE_GATEWAY));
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
            // Jackpot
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

            // Handled
            case BUMPER:
            case SLINGSHOT:
            case DUCK:
            case BUTTON:
                // These events break out of the switch and reach the final return false. They
                // score here, yet, unlike the other cases, handleEvent does not claim them.
                targetHit();
                break;

            case MIDDLE_JUMPER:
                // The jumper scores nothing here but still fires the magnet on the ball passed in
                // args[0].
                pinballLogic.activateMagnet(PinballTableState.MagnetID.MIDDLE_JUMPER, (Ball) args[0], 0.25f);
                return true;

            // Disabled
            case TRIPLE_GATEWAY_TRIGGER:
            case TOP_RAMP:
            case TOP_AREA_DEFAULT_LANE:
            case MIDDLE_RAMP:
            case MEDIUM_TARGET:
                return true;

            default:
                return false;
        }
        return false;
    }

    private void targetHit() {
        // 256 * 128 = 32768 per hit, so three bumper hits add up to 98304.
        int score = 256 * 128;
        pinballLogic.pinballEvent(PinballEventController.EventType.SCORE, score,
                PinballLogic.ScoreClassification.DEMO_EFFECTS);
        addedScore += score;
        scoreDisplayEffect.setScore(addedScore);
    }

    @Override
    public boolean updateTableLights() {
        // Returns true without changing any light.
        return true;
    }
}
