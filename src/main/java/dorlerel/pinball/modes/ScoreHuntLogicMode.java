/*
 * Base for timed modes that collect a bonus. The constructor saves the Amiga ball's closed state
 * and the lock flag, opens or closes the ball as asked, disables the lock and installs the mode's
 * display effect. update() passes the remaining time to that effect. finished() puts back the
 * saved ball state and lock flag and flashes getFinishText(), which subclasses may override.
 * Subclasses raise addedScore and call scoreDisplayEffect.setScore themselves.
 */
package dorlerel.pinball.modes;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.world.objects.scoredisplay.Priority;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayController;
import dorlerel.pinball.world.objects.scoredisplay.effects.BlinkingText;
import dorlerel.pinball.world.objects.scoredisplay.effects.TimedModeEffect;
import dorlerel.pinball.world.table.objects.AmigaBall;
import dorlerel.pinball.world.table.surface.SurfaceLights;

public abstract class ScoreHuntLogicMode extends TimedLogicMode {

    protected final SurfaceLights surfaceLights;
    protected final PinballLogic pinballLogic;
    protected final TimedModeEffect scoreDisplayEffect;
    /**
     * Saved at construction and put back in finished().
     */
    private final boolean amigaBallClosed;
    private final boolean lockEnabled;
    protected int addedScore = 0;

    public ScoreHuntLogicMode(float length, SurfaceLights surfaceLights, PinballLogic pinballLogic,
            TimedModeEffect scoreDisplayEffect, boolean enableAmigaBall) {
        super(length);
        this.surfaceLights = surfaceLights;
        this.pinballLogic = pinballLogic;
        this.scoreDisplayEffect = scoreDisplayEffect;

        AmigaBall amigaBall = pinballLogic.getTableControls().getAmigaBall();
        amigaBallClosed = amigaBall.isClosed();
        // Passing true for enableAmigaBall opens the ball, since closed is set to its negation.
        amigaBall.setClosed(!enableAmigaBall);
        lockEnabled = pinballLogic.isLockEnabled();
        // The lock stays off for the whole mode and is restored only in finished().
        pinballLogic.setLockEnabled(false);

        pinballLogic.getScoreDisplayController().setEffect(Priority.SPECIAL_MODE, scoreDisplayEffect);
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);
        // The effect sees the raw timer, including any padding a subclass added to the length.
        scoreDisplayEffect.setTimeLeft(timeLeft);
    }

    @Override
    public void finished() {
        pinballLogic.getTableControls().getAmigaBall().setClosed(amigaBallClosed);
        ScoreDisplayController scoreDisplayController = pinballLogic.getScoreDisplayController();
        scoreDisplayController.setEffect(Priority.SPECIAL_MODE, null);
        String score = getFinishText();
        scoreDisplayController.setEffect(Priority.FLASH, new BlinkingText(score, 2500));

        pinballLogic.checkCompoCategory();

        pinballLogic.setLockEnabled(lockEnabled);
    }

    protected String getFinishText() {
        // When addedScore is 0 the text is "No bonus"; otherwise it is "+" followed by the
        // formatted score.
        return (addedScore == 0) ? "No bonus" : "+" + ScoreDisplay.formatScore(addedScore);
    }

    @Override
    public void cleanup() {
        // Removes only the mode's effect. The Amiga ball and the lock are put back by finished().
        pinballLogic.getScoreDisplayController().setEffect(Priority.SPECIAL_MODE, null);
    }
}
