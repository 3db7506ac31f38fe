/*
 * Plays several Music tracks in step as channels, with only one audible at a time. Channel 0
 * starts at MUSIC_VOLUME and the others start silent; fadeToChannel fades the chosen channel up
 * and the rest down. update has to be called regularly.
 */
package dorlerel.pinball.sounds;

public class MusicPlayer
{
	private static final float MUSIC_VOLUME = 0.2f;
	
	private final Music[] channels;
	private boolean loop = true;
	private boolean playing;
	
	public MusicPlayer(String... resources)
	{
		channels = new Music[resources.length];
		for (int i = 0; i < resources.length; i++)
		{
			Music music = new Music(resources[i]);
			music.setVolume(i == 0 ? MUSIC_VOLUME : 0.0f, false);
			channels[i] = music;
		}
	}
	
	public void play()
	{
		for (Music channel: channels)
			channel.play();
		playing = true;
	}
	
	public void stop()
	{
		for (Music channel: channels)
			channel.stop();
		playing = false;
	}
	
	public void fadeToChannel(int channelIndex)
	{
		for (int i = 0; i < channels.length; i++)
			channels[i].setVolume(i == channelIndex ? MUSIC_VOLUME : 0.0f, true);
	}
	
	public void setLooping(boolean loop)
	{
		this.loop = loop;
	}
	
	public void update()
	{
		if (playing)
		{
			boolean active = true;
			for (Music channel: channels)
			{
				channel.update();
				active &= channel.isActive();
			}
			
			// Restarts only once every channel has ended, and then restarts all of them together
			// so they stay aligned.
			if (loop && !active)
			{
				for (Music channel: channels)
				{
					channel.reset();
					channel.play();
				}
			}
		}
	}
}
