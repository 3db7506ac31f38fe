/*
 * Wraps one OpenAL source that plays one of the given sound buffers at a position read from a
 * referenced vector. With exactly one sound, its buffer is bound once in the constructor.
 * Otherwise play binds a randomly chosen buffer each time. play sets the current position, zero
 * velocity and the requested gain, then starts the source. unload stops, detaches and deletes the
 * source but leaves the buffers to Sound.unload.
 */
package dorlerel.pinball.sounds;

import java.nio.FloatBuffer;

import dorlerel.engine3d.util.RandomUtil;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;
import org.lwjgl.util.vector.ReadableVector3f;

public class SoundSource
{
	private final int source;
	private final ReadableVector3f position;
	private final FloatBuffer positionBuffer, velocityBuffer;
	private final int[] bufferIds;
	
	public SoundSource(ReadableVector3f position, Sound... sounds)
	{
		this.position = position;
		this.positionBuffer = BufferUtils.createFloatBuffer(3);
		this.velocityBuffer = BufferUtils.createFloatBuffer(3);
		
		this.source = AL10.alGenSources();
		// A failed source creation is only reported, and construction goes on.
		if (AL10.alGetError() != AL10.AL_NO_ERROR)
			System.err.println("Failed to create sound source");
		
		this.bufferIds = new int[sounds.length];
		for (int i = 0; i < bufferIds.length; i++)
			bufferIds[i] = sounds[i].getId();
		if (sounds.length == 1)
			bindBuffer();
		
		AL10.alSourcef(source, AL10.AL_PITCH, 1.0f);
		AL10.alSourcef(source, AL10.AL_GAIN, 1.0f);
	}
	
	public SoundSource(ReadableVector3f position, SoundSet soundSet)
	{
		this(position, soundSet.getSounds());
	}
	
	public void unload()
	{
		AL10.alSourceStop(source);
		// Detaching the buffer before deleting the source releases the source's hold on it.
		AL10.alSourcei(source, AL10.AL_BUFFER, AL10.AL_NONE);
		AL10.alDeleteSources(source);
	}
	
	private void bindBuffer()
	{
		int bufferId = bufferIds[RandomUtil.random(bufferIds.length)];
		try
		{
			// OpenAL rejects a buffer change on a source that is still playing; the exception
			// LWJGL raises for that is swallowed, so play goes on with the buffer already bound.
			AL10.alSourcei(source, AL10.AL_BUFFER, bufferId);
		}
		catch (OpenALException e)
		{
			// A failed binding is ignored
		}
	}
	
	public void play()
	{
		play(1.0f);
	}
	
	public void play(float volume)
	{
		position.store(positionBuffer);
		positionBuffer.flip();
		velocityBuffer.put(new float[] {0, 0, 0});
		velocityBuffer.flip();
		if (bufferIds.length != 1)
			bindBuffer();
		
		AL10.alSource(source, AL10.AL_POSITION, positionBuffer);
		AL10.alSource(source, AL10.AL_VELOCITY, velocityBuffer);
		// Gain is set on every call, so each volume applies to that play only; the no-argument
		// form uses 1.0.
		AL10.alSourcef(source, AL10.AL_GAIN, volume);
		AL10.alSourcePlay(source);
	}
}
