/*
 * Groups table lights by key and drives them from a state stored per group. register files each
 * light both under its key and in one flat list. setState records what a group should show.
 * updateBlinks, given the elapsed time, advances three shared blink clocks and switches every
 * light in each group that has a state. Groups with no state are left alone by updateBlinks, so
 * direct setEnabled calls on them stay in effect. reset turns every light off and clears all
 * states.
 */
package dorlerel.pinball.world.table.surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurfaceLights {
    
    private static final float BLINK_TIME_SLOW = 0.2f;
    private static final float BLINK_TIME_MEDIUM = 0.1f;
    private static final float BLINK_TIME_FAST = 0.05f;

    private final Map<SurfaceLightKey, List<SurfaceLight>> allLights = new HashMap<SurfaceLightKey, List<SurfaceLight>>();
    private final List<SurfaceLight> allLightsList = new ArrayList<SurfaceLight>();
    private final Map<SurfaceLightKey, LightState> groupStates = new HashMap<SurfaceLightKey, LightState>();

    private float blinkTimerSlow;
    private float blinkTimerMedium;
    private float blinkTimerFast;

    public void register(SurfaceLightKey key, SurfaceLight light) {
        List<SurfaceLight> lights = allLights.get(key);
        if (lights == null) {
            lights = new ArrayList<SurfaceLight>();
            allLights.put(key, lights);
        }
        lights.add(light);
        allLightsList.add(light);
    }

	public List<SurfaceLight> getAll(SurfaceLightKey id) {
		// Returns null for a key that was never registered.
		return allLights.get(id);
	}

    /**
     * Expects exactly one light under the key. With assertions off, a larger group yields its
     * first light. An unregistered key throws NullPointerException.
     */
    public SurfaceLight get(SurfaceLightKey id) {
        List<SurfaceLight> lightsList = allLights.get(id);
        assert lightsList.size() == 1;
        return lightsList.get(0);
    }

    public List<SurfaceLight> getAll() {
        return allLightsList;
    }

	public void setEnabled(SurfaceLightKey id, boolean enabled) {
		get(id).setEnabled(enabled);
	}

	public void setState(SurfaceLightKey id, LightState state) {
	    groupStates.put(id, state);
	}

	public void reset() {
        for (SurfaceLight light : getAll()) {
            light.setEnabled(false);
        }
        groupStates.clear();
	}
	
    public void updateBlinks(float time) {
        // Each clock wraps at twice its half-period. For example, the slow clock runs from 0 to
        // 0.4 s, and a light is lit during its first 0.2 s.
        blinkTimerSlow = (blinkTimerSlow + time) % (BLINK_TIME_SLOW * 2.0f);
        blinkTimerMedium = (blinkTimerMedium + time) % (BLINK_TIME_MEDIUM * 2.0f);
        blinkTimerFast = (blinkTimerFast + time) % (BLINK_TIME_FAST * 2.0f);
        for (Map.Entry<SurfaceLightKey, List<SurfaceLight>> entry : allLights.entrySet()) {
            SurfaceLightKey key = entry.getKey();
            LightState state = groupStates.get(key);
            if (state != null) {
                // For unsynchronized groups, the offset spreads the lights evenly over one blink
                // period. With four slow lights, each starts 0.1 s after the one before, which
                // gives a chasing pattern. The offset restarts at zero for each group.
                float offset = 0.0f;
                List<SurfaceLight> lights = entry.getValue();
                for (SurfaceLight light : lights) {
                    switch (state) {
                    case OFF:
                        light.setEnabled(false);
                        break;
                    case ON:
                        light.setEnabled(true);
                        break;
                    case BLINK_SLOW:
                        light.setEnabled((blinkTimerSlow + offset) % (BLINK_TIME_SLOW * 2.0f) < BLINK_TIME_SLOW);
                        if (!key.isBlinkSynchronized()) {
                            offset += (BLINK_TIME_SLOW * 2.0f) / lights.size();
                        }
                        break;
                    case BLINK_MEDIUM:
                        light.setEnabled((blinkTimerMedium + offset) % (BLINK_TIME_MEDIUM * 2.0f) < BLINK_TIME_MEDIUM);
                        if (!key.isBlinkSynchronized()) {
                            offset += (BLINK_TIME_MEDIUM * 2.0f) / lights.size();
                        }
                        break;
                    case BLINK_FAST:
                        light.setEnabled((blinkTimerFast + offset) % (BLINK_TIME_FAST * 2.0f) < BLINK_TIME_FAST);
                        if (!key.isBlinkSynchronized()) {
                            offset += (BLINK_TIME_FAST * 2.0f) / lights.size();
                        }
                        break;
                    }
                }
            }
        }
    }

	public enum LightState {
	    /**
	     * DEFAULT has no case in updateBlinks, so a group set to it is treated the same as one
	     * with no state.
	     */
	    DEFAULT, OFF, ON, BLINK_SLOW, BLINK_MEDIUM, BLINK_FAST
	}
}
