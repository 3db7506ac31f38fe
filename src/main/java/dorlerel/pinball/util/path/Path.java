/*
 * An indexed point sequence, open or looped, that is also a MultiPath.
 */
package dorlerel.pinball.util.path;

public interface Path extends MultiPath {
	PathPoint[] getPoints();
	PathPoint getPoint(int index);
	int getLength();
	
	boolean isLoop();
}
