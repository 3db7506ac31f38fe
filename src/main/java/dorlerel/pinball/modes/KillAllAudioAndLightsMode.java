/*
 * Runs a timed mode where a fixed set of table lights marks targets. Hitting a lit target switches
 * off its light group and raises the mode's bonus along a doubling scale. The constructor picks
 * the lights, saves and closes the top flip-flop, sets the Amiga ball award and disables the
 * buttons. handleEvent maps each event to its light group, targetHit pays for it, and
 * updateTableLights blinks only the lights still in the set. finished() puts the flip-flop back as
 * it was.
 */
package dorlerel.pinball.modes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.PinballTableState;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.effects.KillAllAudioAndLightsModeEffect;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.surface.SurfaceLight;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfaceLights;

public class KillAllAudioAndLightsMode extends ScoreHuntLogicMode {
    /**
     * With N targets hit, the total bonus is 4194304 >> (10 - N), so the tenth hit brings the full
     * 4194304.
     */
    private final static int MAX_TARGETS = 10;

    /**
     * Lights still worth points. Lights are removed on a hit and never added back, and each branch
     * checks a light it then removes, so every group pays at most once.
     */
    private final Set<SurfaceLight> enabledLights = new HashSet<SurfaceLight>();
    /**
     * The flip-flop state from before the mode, restored in finished().
     */
    private final boolean topFlipflopOpen;

    private int targetsHit;

    public KillAllAudioAndLightsMode(SurfaceLights surfaceLights, PinballLogic pinballLogic, float timeMultiplier) {
        // Unlike the other modes, the length is 30 times the multiplier with no extra 4, and the
        // effect gets no length.
        super(30 * timeMultiplier, surfaceLights, pinballLogic, new KillAllAudioAndLightsModeEffect(), true);

        enabledLights.addAll(surfaceLights.getAll(SurfaceLightKey.BUTTONS));
        enabledLights.addAll(surfaceLights.getAll(SurfaceLightKey.TRIPLE_GATEWAY));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.AMIGA_BALL_BIG_SCORE));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.AMIGA_BALL_KILL_ALL_AUDIO_AND_LIGHTS));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.LOCK));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.TOP_RAMP_ARROW));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.MIDDLE_JUMPER));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.MIDDLE_JUMPER_ARROW));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.TOP_AREA_RAMP_ARROW));
        enabledLights.add(surfaceLights.get(SurfaceLightKey.MIDDLE_RAMP_ARROW));

        // Read before the next call closes the flip-flop; reading it afterwards would always save
        // false.
        topFlipflopOpen = pinballLogic.getTableState().topFlipflopOpen;
        pinballLogic.setTopFlipflopOpen(false);

        pinballLogic.setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_SPECIAL_MODE);

        // Disable buttons
        for (Button button : pinballLogic.getTableControls().getButtons()) {
            button.set(false);
        }
    }

    @Override
    public void finished() {
        super.finished();

        pinballLogic.setTopFlipflopOpen(topFlipflopOpen);
    }

    @Override
    public boolean handleEvent(PinballEventController.EventType event, Object... args) {
        switch (event) {
            case BUTTON:
                // args[0] is a button index. Indexes 0 to 2 form one target and 5 to 8 another,
                // each checked through its first light; any other index is looked up directly and
                // must lie within the BUTTONS list. For example, button 7 checks light 5 and, if
                // it is still lit, removes lights 5 to 8 as one hit.
                int button = (Integer) args[0];
                List<SurfaceLight> buttons = surfaceLights.getAll(SurfaceLightKey.BUTTONS);
                if (button >= 0 && button <= 2) {
                    if (enabledLights.contains(buttons.get(0))) {
                        targetHit(buttons.get(0), buttons.get(1), buttons.get(2));
                    }
                } else if (button >= 5 && button <= 8) {
                    if (enabledLights.contains(buttons.get(5))) {
                        targetHit(buttons.get(5), buttons.get(6), buttons.get(7), buttons.get(8));
                    }
                } else if (enabledLights.contains(buttons.get(button))) {
                    targetHit(buttons.get(button));
                }
                return true;

            case TRIPLE_GATEWAY_TRIGGER:
                List<SurfaceLight> gateways = surfaceLights.getAll(SurfaceLightKey.TRIPLE_GATEWAY);
                // The first gateway light stands for the whole set, and all gateway lights go out
                // together.
                if (enabledLights.contains(gateways.get(0))) {
                    targetHit(gateways.toArray(new SurfaceLight[gateways.size()]));
                }
                return true;

            case AMIGA_BALL:
                if (enabledLights.contains(surfaceLights.get(SurfaceLightKey.AMIGA_BALL_BIG_SCORE))) {
                    targetHit(surfaceLights.get(SurfaceLightKey.AMIGA_BALL_BIG_SCORE),
                            surfaceLights.get(SurfaceLightKey.AMIGA_BALL_KILL_ALL_AUDIO_AND_LIGHTS));
                }
                // The Amiga ball reopens after 0.5 whether or not the hit scored; this mode pays
                // no jackpot.
                pinballLogic.pinballEventDelayed(PinballEventController.EventType.OPEN_AMIGA_BALL, 0.5f);
                return true;

            case TOP_RAMP:
                if (enabledLights.contains(surfaceLights.get(SurfaceLightKey.LOCK))) {
                    targetHit(surfaceLights.get(SurfaceLightKey.LOCK), surfaceLights.get(SurfaceLightKey.TOP_RAMP_ARROW));
                }
                return true;

            case MIDDLE_JUMPER:
                // The magnet fires on every jumper pass, even after the jumper's lights are gone.
                pinballLogic.activateMagnet(PinballTableState.MagnetID.MIDDLE_JUMPER, (Ball) args[0], 0.25f);
                if (enabledLights.contains(surfaceLights.get(SurfaceLightKey.MIDDLE_JUMPER))) {
                    targetHit(surfaceLights.get(SurfaceLightKey.MIDDLE_JUMPER),
                            surfaceLights.get(SurfaceLightKey.MIDDLE_JUMPER_ARROW));
                }
                return true;

            case TOP_AREA_DEFAULT_LANE:
                if (enabledLights.contains(surfaceLights.get(SurfaceLightKey.TOP_AREA_RAMP_ARROW))) {
                    targetHit(surfaceLights.get(SurfaceLightKey.TOP_AREA_RAMP_ARROW));
                }
                return true;

            case MIDDLE_RAMP:
                if (enabledLights.contains(surfaceLights.get(SurfaceLightKey.MIDDLE_RAMP_ARROW))) {
                    targetHit(surfaceLights.get(SurfaceLightKey.MIDDLE_RAMP_ARROW));
                }
                return true;

            // Disabled
            case MEDIUM_TARGET:
            case DUCK:
                return true;

            default:
                return false;
        }
    }

    private void targetHit(SurfaceLight... lightsToDisable) {
        for (SurfaceLight lightToDisable : lightsToDisable) {
            enabledLights.remove(lightToDisable);
        }
        // Worked values: the first hit gives 4194304 >> 9 = 8192, the second 4194304 >> 8 = 16384,
        // and the third 32768.
        ++targetsHit;

        int score = (1024 * 4096) >> (MAX_TARGETS - targetsHit);

        // Only the difference from the previous total is sent, so the second hit sends 16384 -
        // 8192 = 8192 and the sum credited always equals addedScore.
        pinballLogic.pinballEvent(PinballEventController.EventType.SCORE, score - addedScore,
                PinballLogic.ScoreClassification.GOTOS);
        addedScore = score;
        scoreDisplayEffect.setScore(addedScore);
    }

    @Override
    public boolean updateTableLights() {
        int index = 0;
        for (SurfaceLight light : surfaceLights.getAll()) {
            // Lights outside the set are switched off. A light in the set is lit while (timeLeft *
            // 10 + index) mod 3 lies above 1, which is about two thirds of each 0.3-unit cycle.
            // The index offsets the phase so that neighbouring lights go out in turn.
            light.setEnabled((enabledLights.contains(light)) & (timeLeft * 10.0f + index) % 3 > 1.0f);
            ++index;
        }
        return true;
    }
}
