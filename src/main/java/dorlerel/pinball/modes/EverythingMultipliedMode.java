/*
 * Runs a timed mode in which every score is multiplied by 4. The constructor records the starting
 * score, sets the multiplier and puts a score counter and a copper-bars banner on the display.
 * Each update moves the banner into the background once time left drops to LENGTH, and feeds the
 * counter the points gained since the start. finished() flashes the counter's text, while
 * cleanup() clears all three display slots and sets the multiplier back to 1; the multiplier stays
 * at 4 until cleanup() runs.
 */
package dorlerel.pinball.modes;

import dorlerel.pinball.PinballLogic;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.scoredisplay.Priority;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayController;
import dorlerel.pinball.world.objects.scoredisplay.effects.BlinkingText;
import dorlerel.pinball.world.objects.scoredisplay.effects.CopperBarsEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.EverythingMultipliedScoreCounter;

public class EverythingMultipliedMode extends TimedLogicMode {
    private static final int LENGTH = 60;

    private final CopperBarsEffect copperBarsEffect;
    private final EverythingMultipliedScoreCounter scoreCounter;
    private final PinballLogic pinballLogic;
    private long startScore;
    private boolean background;

    public EverythingMultipliedMode(PinballLogic pinballLogic) {
        // The timer starts at LENGTH + 4 = 64, giving 4 units in which the banner is shown at
        // SPECIAL_MODE priority.
        super(LENGTH + 4);
        this.pinballLogic = pinballLogic;
        copperBarsEffect = new CopperBarsEffect(new String[] { "Everything", "worth x4" }, LENGTH * 1000);
        copperBarsEffect.setFades(0.7f, 0.6f, 0.2f);

        scoreCounter = new EverythingMultipliedScoreCounter();

        ScoreDisplayController scoreDisplayController = pinballLogic.getScoreDisplayController();
        scoreDisplayController.setEffect(Priority.BASE_SPECIAL_MODE, scoreCounter);
        scoreDisplayController.setEffect(Priority.SPECIAL_MODE, copperBarsEffect);

        // Baseline for the counter. With 1,000,000 at the start and 1,400,000 now, the counter
        // shows 400,000.
        startScore = pinballLogic.getScore();

        pinballLogic.setScoreMultiplier(4);
    }

    @Override
    public void update(float deltaTime) {
        super.update(deltaTime);

        // The background flag makes the swap happen only once. When timeLeft first reaches 60, the
        // banner moves to BACKGROUND and the SPECIAL_MODE slot is emptied.
        if (background == false && getTimeLeft() <= LENGTH) {
            ScoreDisplayController scoreDisplayController = pinballLogic.getScoreDisplayController();
            scoreDisplayController.setEffect(Priority.BACKGROUND, copperBarsEffect);
            scoreDisplayController.setEffect(Priority.SPECIAL_MODE, null);
            background = true;
        }

        scoreCounter.setScore(pinballLogic.getScore() - startScore);
        // The counter gets the raw timer, which includes the 4 extra units at the start.
        scoreCounter.setTimeLeft(timeLeft);
    }

    @Override
    public void cleanup() {
        ScoreDisplayController scoreDisplayController = pinballLogic.getScoreDisplayController();
        scoreDisplayController.setEffect(Priority.BASE_SPECIAL_MODE, null);
        scoreDisplayController.setEffect(Priority.BACKGROUND, null);
        scoreDisplayController.setEffect(Priority.SPECIAL_MODE, null);
        pinballLogic.setScoreMultiplier(1);
    }

    @Override
    public boolean handleEvent(PinballEventController.EventType event, Object... args) {
        // Claims no event; this mode acts only through the multiplier and the display.
        return false;
    }

    @Override
    public boolean updateTableLights() {
        return false;
    }

    @Override
    public void finished() {
        // Flashes the gained score for 2500. The multiplier and the background banner are left for
        // cleanup() to reset.
        ScoreDisplayController scoreDisplayController = pinballLogic.getScoreDisplayController();
        scoreDisplayController.setEffect(Priority.SPECIAL_MODE, null);
        String score = scoreCounter.getScoreText();
        scoreDisplayController.setEffect(Priority.FLASH, new BlinkingText(score, 2500));

        pinballLogic.checkCompoCategory();
    }
}
