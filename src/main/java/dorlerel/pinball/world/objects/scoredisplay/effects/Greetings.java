/*
 * Shows "Greetings goes to" and then one group name for 2000 ms, with a white flash between the
 * two.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class Greetings extends FixedLengthEffect {
	public static final int LENGTH = 2000;

	private static final String[] GREETINGS = "Greetings\ngoes to".split("\\n");

	private static final String[] NAMES = {
			"Blobtrox",
			"Faemiyah",
			"Hedelmae",
			"Moonhazard",
			"Traction",
			"Unreal\nVoodoo"
	};

	public static final int GROUP_COUNT = NAMES.length;

	private final String[] text;

	public Greetings(int showGroup) {
		super(LENGTH);

		// Names are split on newlines into display lines; showGroup must be below GROUP_COUNT.
		this.text = NAMES[showGroup].split("\\n");
	}

	@Override
	public void draw(ScoreDisplaySystem scoreDisplaySystem) {
		// From 571 to 665 ms the display is filled white; the heading shows before that and the
		// name from 666 on.
		if (timer >= 571 && timer < 666) {
			scoreDisplaySystem.fill(0xFFFFFF);
		}
		else {
			scoreDisplaySystem.drawCenteredString(timer < 666 ? GREETINGS : text,
			                                      ScoreDisplaySystem.TextColor.GREETINGS);
		}
	}
}
