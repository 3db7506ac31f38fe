/*
 * Scrolls one line, made of the theme's full name, a credit and a start prompt, from right to
 * left. It moves one pixel per calculate call and loops forever.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.Theme;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayFont;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class IdleText implements ScoreDisplayEffect {
	private static final String BREAK = "      ";
	private static final ScoreDisplayFont FONT = ScoreDisplaySystem.LARGE_FONT;

	private final String text;

	private int drawX;

	private int x = 0;

	public IdleText(Theme theme) {
		text = theme.getText(Theme.Text.FULL_NAME) +
				BREAK +
				"Created by Alex Example" +
				BREAK +
				"Press enter to start";
	}

	@Override
	public void reset() {
		x = 0;
		drawX = 0;
	}

	@Override
	public boolean calculate(int elapsedMillis) {
		// draw uses the position from before the increment, so the first frame starts just off the
		// right edge at x = WIDTH.
		drawX = x;
		// Wraps once the text has moved by its own length plus the display width, which puts it
		// fully off the left edge.
		x = (x + 1) % (FONT.getTextLength(text) + ScoreDisplaySystem.WIDTH);
		return false;
	}

	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		scoreDisplaySystem.drawString(FONT, text, ScoreDisplaySystem.WIDTH - drawX, (ScoreDisplaySystem.HEIGHT - FONT.getHeight()) / 2);
	}
}
