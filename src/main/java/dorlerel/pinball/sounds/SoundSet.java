/*
 * Groups sounds so that a SoundSource can choose one of them for each play.
 */
package dorlerel.pinball.sounds;

public class SoundSet
{
	private final Sound[] sounds;
	
	public SoundSet(Sound... sounds)
	{
		this.sounds = sounds;
	}
	
	public Sound[] getSounds()
	{
		return sounds;
	}
}
