/*
 * Contract for a table mode. update advances it by deltaTime, handleEvent claims table events,
 * updateTableLights drives the lights, and finished and cleanup end it.
 */
package dorlerel.pinball.modes;

import dorlerel.pinball.world.PinballEventController;

public interface LogicMode {

    public static final int ENABLED_ITEMS_NONE = 0x0000;
    public static final int ENABLED_ITEMS_SMALL_TARGETS = 0x0001;
    public static final int ENABLED_ITEMS_MEDIUM_TARGETS = 0x0002;
    public static final int ENABLED_ITEMS_RAMPS = 0x0004;
    /**
     * The ENABLED_ITEMS values are bit flags combined with |, so this one is 0x0007.
     */
    public static final int ENABLED_ITEMS_ALL = ENABLED_ITEMS_SMALL_TARGETS | ENABLED_ITEMS_MEDIUM_TARGETS
            | ENABLED_ITEMS_RAMPS;

    public void update(float deltaTime);

    public void finished();

    public boolean handleEvent(PinballEventController.EventType event, Object... args);

    public boolean updateTableLights();

    public void cleanup();
}
