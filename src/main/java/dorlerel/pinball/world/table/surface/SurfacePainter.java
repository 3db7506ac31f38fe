/*
 * Creates the visible lights on the table surface, namely labelled circles and arrows, each tagged
 * with the SurfaceLightKey of its group. It also exposes the area manager that holds indexed light
 * flags.
 */
package dorlerel.pinball.world.table.surface;

import java.awt.Color;

import dorlerel.engine3d.util.ColorRGB;

public interface SurfacePainter {
	public SurfaceLight createTextCircle(float x, float y, String text, ColorRGB backgroundColor, float diameter, TableSurface.CircleSize circleSize, TableSurface.FontSize fontSize, Color textColor, SurfaceLightKey id);

	public SurfaceLight createArrow(float x, float y, ColorRGB lineColor, float angle, SurfaceLightKey id);
	
	public SurfaceLightAreaManager getSurfaceLightAreaManager();

	/**
	 * Unlike the other createArrow overload, this one takes no line colour and returns no light.
	 */
	public void createArrow(float x, float y, float angle, SurfaceLightKey id);
}
