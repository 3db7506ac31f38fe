/*
 * Sends the listener's position and orientation to OpenAL from vectors held by reference, so every
 * apply call picks up their current values. Velocity is always zero.
 */
package dorlerel.pinball.sounds;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.util.vector.ReadableVector3f;

public class SoundListener
{
	private final ReadableVector3f position, direction;
	private final FloatBuffer positionBuffer, velocityBuffer, orientationBuffer;
	
	public SoundListener(ReadableVector3f position, ReadableVector3f direction)
	{
		this.positionBuffer = BufferUtils.createFloatBuffer(3);
		this.velocityBuffer = BufferUtils.createFloatBuffer(3);
		this.orientationBuffer = BufferUtils.createFloatBuffer(6);
		
		this.position = position;
		this.direction = direction;
	}
	
	public void apply()
	{
		// The buffers are reused on each call; writing and then flipping resets each one to
		// exactly the values just stored.
		position.store(positionBuffer);
		positionBuffer.flip();
		velocityBuffer.put(new float[] {0, 0, 0});
		velocityBuffer.flip();
		direction.store(orientationBuffer);
		// OpenAL orientation takes six floats: the facing vector followed by the up vector, which
		// here is fixed at +Y.
		orientationBuffer.put(new float[] {0, 1, 0});
		orientationBuffer.flip();
		
		AL10.alListener(AL10.AL_POSITION, positionBuffer);
		AL10.alListener(AL10.AL_VELOCITY, velocityBuffer);
		AL10.alListener(AL10.AL_ORIENTATION, orientationBuffer);
	}
}
