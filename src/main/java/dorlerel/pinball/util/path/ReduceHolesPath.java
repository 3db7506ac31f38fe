/*
 * Concatenates the points of open sub-paths into one open path, dropping a point whose position
 * equals the one kept before it, so touching ends merge into one point.
 */
package dorlerel.pinball.util.path;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.util.VectorUtil;

public class ReduceHolesPath extends AbstractPath {
	private final PathPoint[] pathPoints;
	
	public ReduceHolesPath(MultiPath path) {
		List<PathPoint> points = new ArrayList<>();
		PathPoint last = null;
		for (Path sp : path) {
			assert !sp.isLoop();
			for (PathPoint pp : sp.getPoints()) {
				if (last == null || !VectorUtil.equals(pp.position, last.position)) {
					points.add(pp);
					last = pp;
				}
			}
		}
		
		this.pathPoints = points.toArray(new PathPoint[points.size()]);
		// Points that keep a tangent or normal from their source path are skipped by both steps.
		createTangents();
		createNormals();
	}

	public PathPoint[] getPoints() {
		return pathPoints;
	}

	public boolean isLoop() {
		return false;
	}
}
