/*
 * Flashes five words in turn, each for its own time from LENGTHS, for a total of 2550 ms.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class KillAllAudioAndLightsEffect extends FixedLengthEffect {
	private static final String[] TEXTS = { "Kill", "all", "audio", "and", "lights" };
	private static final int[] LENGTHS = { 500, 400, 700, 300, 650 };

	public KillAllAudioAndLightsEffect() {
		super(getLength());
	}

	private static int getLength() {
		int length = 0;
		for (int l : LENGTHS) {
			length += l;
		}

		return length;
	}

	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		int index = getIndex();
		if (index != -1) {
			scoreDisplaySystem.drawCenteredString(TEXTS[index], ScoreDisplaySystem.TextColor.KILL_ALL_AUDIO_AND_LIGHTS);
		}
	}

	/**
	 * Walks the durations in order. At timer 1000, subtracting 500 and 400 leaves 100, which is
	 * below 700, so it gives index 2. From 2550 on it returns −1 and nothing is drawn.
	 */
	private int getIndex() {
		int t = timer;
		for (int i = 0; i < LENGTHS.length; i += 1) {
			if (t < LENGTHS[i]) {
				return i;
			}

			t -= LENGTHS[i];
		}

		return -1;
	}
}
