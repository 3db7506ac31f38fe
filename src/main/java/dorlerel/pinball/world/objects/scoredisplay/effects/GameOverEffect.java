/*
 * Alternates the final score and a "Game over" message every 2000 ms for as long as it runs.
 * calculate only advances a looping timer and never reports completion, and draw picks the screen
 * from that timer.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayFont;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class GameOverEffect implements ScoreDisplayEffect {
	private static final int PHASE_LENGTH = 2000;

	private final long score;

	private int timer;

	public GameOverEffect(long score) {
		this.score = score;
	}

	@Override
	public void reset() {
		// Nothing.
	}

	@Override
	public boolean calculate(int elapsedMillis) {
		timer += elapsedMillis;

		// Wraps after both phases and keeps the leftover, so 4100 becomes 100.
		if (timer > PHASE_LENGTH * 2) {
			timer -= PHASE_LENGTH * 2;
		}

		return false;
	}

	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		if (timer < PHASE_LENGTH) {
			String text = ScoreCounter.getScoreText(score);
			ScoreDisplayFont font = ScoreDisplaySystem.MEDIUM_FONT;
			// The x position of 63 minus the text length right-aligns the score to column 63.
			scoreDisplaySystem.drawString(font, text, 63 - font.getTextLength(text), 15 - font.getHeight());
		}
		else {
			scoreDisplaySystem.drawCenteredString("Game over", ScoreDisplaySystem.TextColor.DEFAULT);
		}
	}
}
