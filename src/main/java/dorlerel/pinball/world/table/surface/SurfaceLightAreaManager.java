/*
 * Keeps one on/off flag per numbered light in an array sized by initialize, which must run before
 * getLightCount or setLightEnabled has any effect.
 */
package dorlerel.pinball.world.table.surface;

public class SurfaceLightAreaManager {
    private boolean[] lightsEnabled;
    
    public void initialize(int lightCount) {
        lightsEnabled = new boolean[lightCount];
    }
    
    public boolean[] getLights() {
        return lightsEnabled;
    }
    
    public int getLightCount() {
        return lightsEnabled.length;
    }
    
    /**
     * Calls made before initialize are ignored; an id outside 0 to count-1 throws.
     */
    public void setLightEnabled(int id, boolean enabled) {
    	if (lightsEnabled != null)
    		lightsEnabled[id] = enabled;
    }
}
