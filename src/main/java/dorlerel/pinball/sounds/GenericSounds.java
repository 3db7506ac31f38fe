/*
 * Creates one sound source for each Effect constant up front, placing it at that effect's position
 * with its sound loaded through the resource manager. play looks up the effect's source and
 * triggers it.
 */
package dorlerel.pinball.sounds;

import java.util.EnumMap;
import java.util.Map;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.resource.ResourceManager.SoundKey;
import dorlerel.pinball.Theme;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

public class GenericSounds
{
	/**
	 * Shared origin point for every effect that is not given a position of its own.
	 */
	private static final ReadableVector3f GENERIC_POSITION = new Vector3f(0, 0, 0);
	
	/**
	 * Filled for every Effect constant in the constructor, so get in play finds an entry for any
	 * non-null effect.
	 */
	private final Map<Effect, SoundSource> effects = new EnumMap<Effect, SoundSource>(Effect.class);
	
	public GenericSounds(ResourceManager resourceManager, Theme theme)
	{
		for (Effect effect: Effect.values())
			effects.put(effect, resourceManager.getSoundSource(effect.position, resourceManager.getSound(effect.soundKey)));
	}
	
	public void play(Effect effect)
	{
		// Each effect owns a single source, so playing an effect again while it is still sounding
		// restarts that source rather than overlapping it.
		effects.get(effect).play();
	}
	
	public static enum Effect
	{
		/**
		 * The first four effects sit at fixed points with y = 0; the open and close sounds share
		 * one point. The rest fall back to the origin.
		 */
		MIDDLE_JUMPER(SoundKey.JUMPER_LONG, new Vector3f(0.074250005F, 0, -0.83F)),
		TOP_AREA_JUMPER(SoundKey.JUMPER, new Vector3f(-0.0063F, 0, -0.9596F)),
		AMIGA_BALL_OPEN(SoundKey.AMIGA_BALL_OPEN, new Vector3f(-0.07745001F, 0, -0.884F)),
		AMIGA_BALL_CLOSE(SoundKey.AMIGA_BALL_CLOSE, new Vector3f(-0.07745001F, 0, -0.884F)),
		KICKBACK(SoundKey.KICKBACK),
		SPINNER(SoundKey.SPINNER),
		VOICE_MULTIBALL(SoundKey.VOICE_MULTIBALL),
		VOICE_EXTRABALL(SoundKey.VOICE_EXTRABALL),
		VOICE_EXTRABALL_SUBSTITUTE(SoundKey.VOICE_EXTRABALL_SUBSTITUTE),
		VOICE_SKILL_SHOT(SoundKey.VOICE_SKILL_SHOT),
		VOICE_VOTE_X2(SoundKey.VOICE_VOTE_X2),
		VOICE_VOTE_X4(SoundKey.VOICE_VOTE_X4),
		VOICE_VOTE_BALL_1_LOCKED(SoundKey.VOICE_BALL_1_LOCKED),
		VOICE_VOTE_BALL_2_LOCKED(SoundKey.VOICE_BALL_2_LOCKED),
		VOICE_VOTE_BALL_3_LOCKED(SoundKey.VOICE_BALL_3_LOCKED),
		VOICE_KILL_ALL_AUDIO_AND_LIGHTS(SoundKey.VOICE_KILL_ALL_AUDIO_AND_LIGHTS),
		VOICE_GREETINGS(SoundKey.VOICE_GREETINGS),
		VOICE_JACKPOT(SoundKey.VOICE_JACKPOT),
		VOICE_SUPER_JACKPOT(SoundKey.VOICE_SUPER_JACKPOT),
		VOICE_UBER_JACKPOT(SoundKey.VOICE_UBER_JACKPOT),
		;
		
		private final SoundKey soundKey;
		private final ReadableVector3f position;
		
		/**
		 * Delegates to the two-argument constructor using the shared origin.
		 */
		private Effect(SoundKey soundKey)
		{
			this(soundKey, GENERIC_POSITION);
		}
		private Effect(SoundKey soundKey, ReadableVector3f position)
		{
			this.soundKey = soundKey;
			this.position = position;
		}
	}
}
