/*
 * Holds the mutable state of one pinball game as public fields that other game logic reads and
 * writes directly, with a few helpers over them. The triple gateway helpers light and rotate a
 * ring of three lights, and the light helper is blocked while tripleGatewayBlinkTimer is non-zero.
 * The demo effect helpers walk demoEffectsAchieved, but only over the first few entries, and how
 * many depends on compoCategory. amigaBallAward is a bit mask built from the AMIGA_BALL_AWARD_*
 * flags.
 */
package dorlerel.pinball;

import java.io.DataInput;
import java.io.DataOutput;

import javax.vecmath.Vector3f;

import dorlerel.pinball.modes.LogicMode;
import dorlerel.pinball.world.table.DemoEffect;

public class PinballTableState
{
	// Game state data
	public long score;
	public int currentRound = 1;
	
	public boolean isExtraball;
	public boolean lockEnabled;
	public boolean loserRetryEnabled;
	
	public final boolean[] tripleGatewayLights = new boolean[3];
	public float tripleGatewayBlinkTimer;
	
	public int greetings;	
	public int compoCategory;
	public final boolean[] demoEffectsAchieved = new boolean[DemoEffect.values().length];
	public boolean effectAvailable;
	public int currentDemoEffect;
	public int gotos;
	
	public final boolean[] buttons = new boolean[9];
	public final float[] magnetTimer = new float[3];
	public final MagnetID[] magnetIDs = new MagnetID[3];
	
	public boolean topFlipflopOpen;
	public float topFlipflopTimer;
	public int topFlipflopCounter;
	
	public int ducks;
	public long roundScore;
	public float tiltTimer;
	public int bonusMultiplier = 1;
	public long extraBonus;	
	
	public int amigaBallAward;
	/**
	 * Each flag is a distinct power of two, so several can be combined in amigaBallAward, e.g. 1 |
	 * 8 = 9 holds both the lock award and the skill shot award.
	 */
	public static final int AMIGA_BALL_AWARD_ENABLE_LOCK = 1;
	public static final int AMIGA_BALL_AWARD_BIG_SCORE = 2;
	public static final int AMIGA_BALL_AWARD_KILL_ALL_AUDIO_AND_LIGHTS = 4;
	public static final int AMIGA_BALL_AWARD_SKILL_SHOT = 8;
	public static final int AMIGA_BALL_AWARD_SPECIAL_MODE = 16;
	public static final int AMIGA_BALL_AWARD_JACKPOT = 32;
	
	public LogicMode currentMode;
	
	public int skillShots;
	public int scoreMultiplier = 1;
	public boolean topScoreExtraballAwarded;

	public boolean[] kickbacksEnabled = new boolean[2];

	/**
	 * Lights gateway n and returns true only when that light was off and the blink timer is
	 * exactly zero; otherwise it changes nothing and returns false.
	 */
	public boolean tripleGatewayTriggered(int n) {
		if (!tripleGatewayLights[n] && tripleGatewayBlinkTimer == 0) {
			tripleGatewayLights[n] = true;
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Rotates the three lights as a ring: -1 moves each value one index down with index 0 wrapping
	 * to 2, so [on, off, off] becomes [off, off, on], and +1 does the reverse; any other direction
	 * leaves the lights unchanged.
	 */
	public void shiftTripleGatewayLights(int direction) 
	{
		if (direction == -1) {
			boolean firstLight = tripleGatewayLights[0];
			for (int i = 0; i < 2; i++) {
				tripleGatewayLights[i] = tripleGatewayLights[i + 1];
			}
			tripleGatewayLights[2] = firstLight;
		} else if (direction == +1) {
			boolean lastLight = tripleGatewayLights[2];
			for (int i = 2; i > 0; i--) {
				tripleGatewayLights[i] = tripleGatewayLights[i - 1];
			}			
			tripleGatewayLights[0] = lastLight;
		}	
	}	
	
	/**
	 * Steps by dir from the current effect, wrapping at the effect count, and stops at the first
	 * effect not yet achieved. For dir of +1 or -1 it tries every position once, with the current
	 * one last: with count 4, current 3 and dir +1 it checks 0, 1, 2, then 3. When all are
	 * achieved, or the count is 0, currentDemoEffect becomes -1.
	 */
	public void shiftCurrentDemoEffect(int dir) 
	{
		int effectCount = getDemoEffectCount();
		boolean found = false;
		int currentEffect = currentDemoEffect;
		for (int i = 0; i < effectCount && !found; i++) {
			currentEffect += dir;
			if (currentEffect >= effectCount) {
				currentEffect -= effectCount;
			}
			if (currentEffect < 0) {
				currentEffect += effectCount;
			}
			if (!demoEffectsAchieved[currentEffect]) {
				found = true;
				currentDemoEffect = currentEffect;
			}
		}
		if (!found) {
			currentDemoEffect = -1;
		}
	}
	
	/**
	 * Maps compoCategory 0, 1 and 2 to 4, 5 and 6 effects; any other value trips the assertion
	 * when assertions are on and otherwise yields 0.
	 */
	private int getDemoEffectCount() 
	{
		switch (compoCategory) {
			case 0:
				return 4;
			case 1:
				return 5;
			case 2:
				return 6;
			default:
				assert false;
				return 0;
		}		
	}

	/**
	 * Only the first getDemoEffectCount() flags are checked, so flags past that count are ignored.
	 * A count of 0 returns true.
	 */
	public boolean isAllDemoEffectsAchieved() 
	{
		boolean allAchieved = true;		
		int effectCount = getDemoEffectCount();
		for (int i = 0; i < effectCount; i++) {
			allAchieved &= demoEffectsAchieved[i];
		}
		return allAchieved;
	}	
	
	/**
	 * Counts the true entries, so the result ranges from 0 up to the array length.
	 */
	public int getKickbacksCount() 
	{
		int count = 0;
		for (boolean enabled : kickbacksEnabled) {
			count += enabled ? 1 : 0;
		}
		return count;
	}
	
	public void serialize(DataOutput outputStream)
	{
	}	
	
	public void deserialize(DataInput inputStream)
	{
	}

	/**
	 * Each magnet identity carries a fixed table position. getPosition hands back the one Vector3f
	 * stored in the constant, so changing it changes the position for every user of that constant.
	 */
	public enum MagnetID 
	{
		MIDDLE_JUMPER(new Vector3f(0.0742500f, 0.0135000f, -0.8300000f)),
		TOP_AREA_JUMPER(new Vector3f(-0.0063000f, 0.0535000f, -0.9596000f));
		
		private final Vector3f position;
		private MagnetID(Vector3f position) 
		{
			this.position = position;	
		}
		public Vector3f getPosition()
		{
			return position;
		}
	}	
}
