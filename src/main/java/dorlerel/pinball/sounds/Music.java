package dorlerel.pinball.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

import dorlerel.engine3d.gl.resource.ResourceUtil;

import org.lwjgl.openal.AL10;

import trb.sound.OggInputStream;

/**
 * Streams an Ogg resource through two OpenAL buffers that are refilled as they finish, with
 * optional volume fading.
 */
public class Music
{
	/**
	 * Volume change per update. A fade from 0 to 0.2 takes about 67 updates.
	 */
	private static final float FADE_SPEED = 0.003f;
	
	// Decoding buffer, reused for every chunk of the stream
	private final ByteBuffer dataBuffer = ByteBuffer.allocateDirect(1024 * 32);
	// Resource name (instead of resource so that input stream can be recreated)
	private final String resourceName;
	// Input stream the song is decoded from
	private OggInputStream oggInputStream;
	// OpenAL source
	private final int source;
	// OpenAL buffers, constant buffer count, so it won't allocate and deallocate buffers every update
	private final int[] buffers = new int[2];
	// Volume
	private float volume, targetVolume;
	// Format
	private int format;
	// Is real music stream actually playing
	private boolean active;
	
	public Music(String resourceName)
	{
		this.resourceName = resourceName;
		
		// Create the buffers
		for (int i = 0; i < buffers.length; i++)
			buffers[i] = AL10.alGenBuffers();
		
		// Create source
		source = AL10.alGenSources();
		AL10.alSource3f(source, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
		AL10.alSource3f(source, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
		AL10.alSource3f(source, AL10.AL_DIRECTION, 0.0f, 0.0f, 0.0f);
		// No rolloff and a source-relative origin keep music at full level wherever the listener
		// is.
		AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.00f);
		AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
		
		// Default volume
		volume = 1.0f;
		targetVolume = 1.0f;
		
		// Start
		start();
	}
	
	public void start()
	{
		// Open the stream
		oggInputStream = new OggInputStream(ResourceUtil.getResource(resourceName));
		// A channel count of 1 maps to mono. Any other count is treated as 16-bit stereo.
		format = oggInputStream.getFormat() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
	}
	
	public void play()
	{
		// Reopens the stream after stop, which clears it.
		if (oggInputStream == null)
			start();
		
		// Fill and enqueue all the buffers
		active = true;
		// Buffers are queued only if every one got data. Otherwise nothing plays and active stays
		// false.
		for (int buffer: buffers)
			if (!stream(buffer))
				active = false;
		if (active)
		{
			for (int buffer: buffers)
				AL10.alSourceQueueBuffers(source, buffer);
			
			// Start the play
			AL10.alSourcef(source, AL10.AL_GAIN, volume);
			AL10.alSourcePlay(source);
		}
	}
	
	public void stop()
	{
		// Close the stream
		if (oggInputStream != null)
		{
			try
			{
				oggInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			oggInputStream = null;
		}
		
		// Stop playing
		if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING)
			AL10.alSourceStop(source);
		
		// Allow buffers to be free'd
		// Note, that buffers belong to queue
		AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
	}
	
	/**
	 * Rewinds the song by reopening it. The caller must call play again to queue and start it.
	 */
	public void reset()
	{
		stop();
		start();
	}
	
	public void update()
	{
		if (active)
		{
			// Update volume
			if (volume < targetVolume)
				volume = Math.min(targetVolume, volume + FADE_SPEED);
			else if (volume > targetVolume)
				volume = Math.max(targetVolume, volume - FADE_SPEED);
			
			// See how many buffers have been processed (0 or 1 usually)
			int processedBufferCount = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
			for (int i = 0; i < processedBufferCount; i++)
			{
				// Fetch the buffer, refill it and enqueue it again
				int buffer = AL10.alSourceUnqueueBuffers(source);
				// Once a refill fails, active stays false and later updates do nothing.
				boolean refilled = stream(buffer);
				active &= refilled;
				if (refilled)
					AL10.alSourceQueueBuffers(source, buffer);
			}
			
			// Play if the music has stopped
			if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING)
				AL10.alSourcePlay(source);
			
			// Update volume
			AL10.alSourcef(source, AL10.AL_GAIN, volume);
		}
	}
	
	// Returns true, if got some data, false if end of song
	protected boolean stream(int bufferId)
	{
		try
		{
			// Read some data
			int bytesRead = oggInputStream.read(dataBuffer, 0, dataBuffer.capacity());
			if (bytesRead < 0)
				return false;
			
			// Enqueue it
			dataBuffer.rewind();
			dataBuffer.limit(bytesRead);
			AL10.alBufferData(bufferId, format, dataBuffer, oggInputStream.getRate());
			dataBuffer.clear();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * With fade, update moves the volume gradually; without, the change is immediate.
	 */
	public void setVolume(float volume, boolean fade)
	{
		this.targetVolume = volume;
		if (!fade)
			this.volume = volume;
	}
	
	public boolean isActive()
	{
		return active;
	}
}
