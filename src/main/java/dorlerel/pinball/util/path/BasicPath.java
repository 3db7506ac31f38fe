/*
 * Builds a path from a list of positions, optionally in reverse order, computing tangents and
 * normals once at construction, and can turn the points back into a java.awt Shape of straight
 * segments.
 */
package dorlerel.pinball.util.path;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public class BasicPath extends AbstractPath {
    private final PathPoint[] pathPoints;
    private final boolean loop;

    public BasicPath(List<Vector2f> points, boolean loop, boolean reverse) {
        this.loop = loop;
        if (reverse) {
            // Reverses a copy, so the caller's list keeps its order.
            points = new ArrayList<>(points);
            Collections.reverse(points);
        }
        this.pathPoints = new PathPoint[points.size()];
        int i = 0;
        for (Vector2f point : points) {
            // Positions are shared with the caller's vectors, not copied.
            this.pathPoints[i++] = new PathPoint(point);
        }
        createTangents();
        createNormals();
    }

    public PathPoint[] getPoints() {
        return pathPoints;
    }

    public boolean isLoop() {
        return loop;
    }

    public Shape toShape() {
        GeneralPath path = new GeneralPath();
        boolean first = true;
        for (PathPoint pp : pathPoints) {
            Vector2f v = pp.position;
            if (first)
                path.moveTo(v.x, v.y);
            else
                path.lineTo(v.x, v.y);
            first = false;
        }
        // Closing needs at least one point; an empty path yields an empty shape.
        if (loop && !first)
            path.closePath();
        return path;
    }
}
