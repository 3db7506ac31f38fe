/*
 * Provides the shared behaviour of one path over the point array a subclass supplies: indexed
 * access, tangents from neighbouring points, normals from tangents, and iteration that yields the
 * path itself. Call createTangents before createNormals, since normals are built from tangents.
 */
package dorlerel.pinball.util.path;

import java.util.Iterator;

import org.lwjgl.util.vector.Vector2f;

public abstract class AbstractPath implements Path {
	public PathPoint getPoint(int i) {
		return getPoints()[i];
	}
	
	public int getLength() {
		return getPoints().length;
	}
	
	protected static void reverse(PathPoint[] array) {
		for (int i = 0, j = array.length - 1; i < j; ++i, --j) {
			PathPoint t = array[i];
			array[i] = array[j];
			array[j] = t;
		}
	}
	
	public void createTangents() {
		PathPoint[] points = getPoints();
		for (int i = 0; i < points.length; ++i) {
			boolean loop = isLoop();
			PathPoint pp0 = points[i];
			if (pp0.tangent != null)
				continue;
			
			Vector2f v0, v1;
			// Open paths use the point itself at an end, giving a one-sided difference; loops
			// wrap, e.g. for i = 0 of 4 points the previous index is (0 - 1 + 4) % 4 = 3.
			if (!loop && i == 0)
				v0 = pp0.position;
			else
				v0 = points[(i - 1 + points.length) % points.length].position;
			if (!loop && i == points.length - 1)
				v1 = pp0.position;
			else
				v1 = points[(i + 1) % points.length].position;
			
			pp0.tangent = Vector2f.sub(v1, v0, null);
			pp0.tangent.normalise();
		}
	}
	
	public void createNormals() {
		for (PathPoint pp : getPoints()) {
			if (pp.normal != null)
				continue;
			// Rotates the tangent 90° counterclockwise, e.g. (1, 0) becomes (0, 1).
			pp.normal = new Vector2f(-pp.tangent.y, pp.tangent.x);
		}
	}
	
	public Iterator<Path> iterator() {
		return new Iterator<Path>() {
			private boolean finished = false;
			
			public boolean hasNext() {
				return !finished;
			}
			
			public Path next() {
				finished = true;
				return AbstractPath.this;
			}
			
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
