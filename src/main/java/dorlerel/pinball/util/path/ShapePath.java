package dorlerel.pinball.util.path;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * Splits a shape into flattened polyline paths, one per subpath. Closed subpaths become loops and
 * the rest become open paths.
 */
public class ShapePath implements MultiPath {
    private static final float FLOAT_TOLERANCE = 1e-5f;

    private final List<Path> paths;

    public ShapePath(Shape shape, float flatness, boolean reverse) {
        // The identity transform keeps the coordinates. With a flatness, the iterator yields only
        // MOVETO, LINETO and CLOSE segments, each writing a single point, so two floats are
        // enough.
        PathIterator pi = shape
                .getPathIterator(new AffineTransform(), flatness);
        List<Path> result = new ArrayList<>();
        List<Vector2f> currentPoints = null;
        float[] coords = new float[2];
        while (!pi.isDone()) {
            int segment = pi.currentSegment(coords);
            if (segment == PathIterator.SEG_MOVETO) {
                // A new MOVETO ends an unclosed subpath, which becomes an open path. A lone MOVETO
                // point matches itself and is removed, which leaves an empty path.
                if (currentPoints != null) {
                    // Remove last point if it is on top of the first point
                    Vector2f v0 = currentPoints.get(0);
                    Vector2f v1 = currentPoints.get(currentPoints.size() - 1);
                    // Two points count as equal when both coordinates differ by less than 1e-5.
                    if (Math.abs(v0.x - v1.x) < FLOAT_TOLERANCE
                        && Math.abs(v0.y - v1.y) < FLOAT_TOLERANCE)
                        currentPoints.remove(currentPoints.size() - 1);
                    result.add(new BasicPath(currentPoints, false, reverse));
                }
                currentPoints = new ArrayList<>();
                float x = coords[0];
                float y = coords[1];
                currentPoints.add(new Vector2f(x, y));
            } else if (segment == PathIterator.SEG_LINETO) {
                assert currentPoints != null;
                float x = coords[0];
                float y = coords[1];
                // Near-duplicate consecutive points are skipped. Such a pair would give a
                // zero-length tangent difference.
                Vector2f v0 = currentPoints.get(currentPoints.size() - 1);
                Vector2f v1 = new Vector2f(x, y);
                // Discard point if it is on top of previous point
                if (Math.abs(v0.x - v1.x) >= FLOAT_TOLERANCE
                    || Math.abs(v0.y - v1.y) >= FLOAT_TOLERANCE)
                    currentPoints.add(v1);
                // A point that goes straight back to the one before the previous point leaves a
                // spike (the JDK's stroker draws joins so), whose tip would get a zero tangent:
                // both are dropped.
                int n = currentPoints.size();
                if (n >= 3 && Math.abs(currentPoints.get(n - 3).x - v1.x) < FLOAT_TOLERANCE
                    && Math.abs(currentPoints.get(n - 3).y - v1.y) < FLOAT_TOLERANCE) {
                    currentPoints.remove(n - 1);
                    currentPoints.remove(n - 2);
                }
            } else if (segment == PathIterator.SEG_CLOSE) {
                assert currentPoints != null;
                // Remove last point if it is on top of the first point
                Vector2f v0 = currentPoints.get(0);
                Vector2f v1 = currentPoints.get(currentPoints.size() - 1);
                // A loop already connects its last point back to the first, so an explicit copy of
                // the start point would be a duplicate.
                if (Math.abs(v0.x - v1.x) < FLOAT_TOLERANCE
                    && Math.abs(v0.y - v1.y) < FLOAT_TOLERANCE)
                    currentPoints.remove(currentPoints.size() - 1);
                result.add(new BasicPath(currentPoints, true, reverse));
                // Null marks that no subpath is open until the next MOVETO.
                currentPoints = null;
            } else {
                assert (false);
            }
            pi.next();
        }
        // A trailing subpath with no CLOSE is still kept as an open path.
        if (currentPoints != null) {
            // Remove last point if it is on top of the first point
            Vector2f v0 = currentPoints.get(0);
            Vector2f v1 = currentPoints.get(currentPoints.size() - 1);
            if (Math.abs(v0.x - v1.x) < FLOAT_TOLERANCE
                && Math.abs(v0.y - v1.y) < FLOAT_TOLERANCE)
                currentPoints.remove(currentPoints.size() - 1);
            result.add(new BasicPath(currentPoints, false, reverse));
        }
        this.paths = result;
    }

    public Iterator<Path> iterator() {
        return paths.iterator();
    }
}
