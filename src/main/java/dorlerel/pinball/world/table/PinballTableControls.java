package dorlerel.pinball.world.table;

import java.util.List;

import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.table.objects.AmigaBall;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.objects.Flipper;
import dorlerel.pinball.world.table.objects.Kickback;
import dorlerel.pinball.world.table.objects.Plunger;
import dorlerel.pinball.world.table.objects.Top;

import org.lwjgl.util.vector.Vector3f;

/**
 * Access to the table's interactive objects. Lock pillar and flipflop gate are exposed only as
 * Togglable.
 */
public interface PinballTableControls {
	/**
	 * Returns all flippers as active objects.
	 *
	 * @return flippers
	 */
	List<Flipper> getFlippers();

    Plunger getPlunger();
    
    /**
     * @return table top
     */
    Top getTop();

    /**
     * @return classic Amiga ball
     */
    AmigaBall getAmigaBall();

    /**
     * @return a list of all balls in the simulation
     */
    List<Ball> getBalls();
    
    /**
     * @return lock pillar object
     */
    Togglable getLockPillar();

    /**
     * @return the top flipflop gate object
     */
    Togglable getTopFlipflopGate();

	/**
	 * @return table offset
	 */
	Vector3f getTableOffset();

	/**
	 * Buttons and kickbacks are returned as arrays, the other groups as lists.
	 */
	Button[] getButtons();

	Kickback[] getKickbacks();
}
