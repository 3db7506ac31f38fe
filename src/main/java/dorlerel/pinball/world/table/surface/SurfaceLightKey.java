/*
 * Names the groups of table lights; each group's key can mark whether its lights blink in phase or
 * staggered.
 */
package dorlerel.pinball.world.table.surface;

public enum SurfaceLightKey {
    TITLE,
    BUTTONS,
    TOP_AREA_RAMP_ARROW,
    TOP_RAMP_ARROW,
    INNER_RAMP,
    MIDDLE_RAMP_ARROW,
    MIDDLE_JUMPER,
    MIDDLE_JUMPER_ARROW,
    MULTIBALL,
    EXTRABALL,
    LOCK,
    SKILL_SHOT,
    TRIPLE_GATEWAY,
    GREETINGS_TEXT,
    GREETINGS_BULLETS,
    EFFECTS,
    EFFECTS_MARKER,
    BONUS_MULTIPLIER,
    AMIGA_BALL_BIG_SCORE,
    AMIGA_BALL_KILL_ALL_AUDIO_AND_LIGHTS,
    COMPO_CATEGORY,
    JACKPOT,
    SUPER_JACKPOT,
    UBER_JACKPOT,
    KICKBACK;

    private final boolean blinkSynchronized;

    private SurfaceLightKey(boolean blinkSynchronized) {
        this.blinkSynchronized = blinkSynchronized;
    }

    /**
     * Every constant above uses this constructor, so isBlinkSynchronized is false for all of them
     * and SurfaceLights staggers the lights within each group.
     */
    private SurfaceLightKey() {
        this(false);
    }

    public boolean isBlinkSynchronized() {
        return blinkSynchronized;
    }
}
