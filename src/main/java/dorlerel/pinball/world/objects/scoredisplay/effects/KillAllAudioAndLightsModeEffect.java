/*
 * Kill-all-audio-and-lights mode effect that adds nothing to TimedModeEffect; its constructor only
 * runs the superclass default.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

public class KillAllAudioAndLightsModeEffect extends TimedModeEffect {
	public KillAllAudioAndLightsModeEffect() {
	}
}
