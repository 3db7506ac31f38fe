/*
 * Decodes a WAV file into a new OpenAL buffer and keeps its id. The decoded data is disposed once
 * OpenAL has copied it, and unload deletes the buffer.
 */
package dorlerel.pinball.sounds;

import org.lwjgl.openal.AL10;
import org.lwjgl.util.WaveData;

public class Sound
{
	private final int id;
	
	public Sound(String fileName)
	{
		WaveData waveFile = WaveData.create(fileName);
		id = AL10.alGenBuffers();
		AL10.alBufferData(id, waveFile.format, waveFile.data, waveFile.samplerate);
		waveFile.dispose();
	}
	
	public int getId()
	{
		return id;
	}
	
	public void unload()
	{
		AL10.alDeleteBuffers(id);
	}
}
