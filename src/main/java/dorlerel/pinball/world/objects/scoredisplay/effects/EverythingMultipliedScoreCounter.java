/*
 * Shows the base counter's score with a leading plus sign, plus a small count of remaining seconds
 * that the caller supplies through setTimeLeft.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class EverythingMultipliedScoreCounter extends ScoreCounterBase implements ScoreDisplayEffect {
	private float timeLeft;

	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		drawScore(scoreDisplaySystem);

		// Rounds up, so 0.2 seconds left still shows 1.
		int seconds = (int)Math.ceil(timeLeft);
		scoreDisplaySystem.drawString(ScoreDisplaySystem.SMALL_FONT, "" + seconds);
	}

	@Override
	public String getScoreText() {
		return "+" + super.getScoreText();
	}

	public void setTimeLeft(float timeLeft) {
		this.timeLeft = timeLeft;
	}
}
