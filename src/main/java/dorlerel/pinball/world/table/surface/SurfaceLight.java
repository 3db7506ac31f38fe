/*
 * Contract for one table light that can be switched and reports its position.
 */
package dorlerel.pinball.world.table.surface;

import java.awt.geom.Point2D;

public interface SurfaceLight {
	public void setEnabled(boolean enabled);
    public Point2D getPosition();
}
