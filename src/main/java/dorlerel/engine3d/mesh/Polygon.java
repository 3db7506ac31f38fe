package dorlerel.engine3d.mesh;

import dorlerel.pinball.util.Plane;

import org.lwjgl.util.vector.Vector3f;

/**
 * A flat polygon of shared vertices, wound counter-clockwise, that is split into triangles as a fan.
 */
public class Polygon {

	private final Vertex[] vertices;
	private final Vector3f normal;
	private boolean smooth;

	public Polygon(final Vertex... vertices) {
		this(null, vertices);
	}

	/**
	 * @param normal The face normal; null computes it from the vertex order.
	 */
	public Polygon(final Vector3f normal, final Vertex... vertices) {
		// The array is copied, because callers reuse and reverse their arrays.
		this.vertices = vertices.clone();
		this.normal = normal != null ? normal : computeNormal();
	}

	/**
	 * The normal of the first triangle of the fan that has an area.
	 */
	private Vector3f computeNormal() {
		Vector3f result = new Vector3f();
		for (int i = 2; i < vertices.length && result.lengthSquared() == 0; i++) {
			result = Triangle.computeNormal(vertices[0].getPosition(), vertices[i - 1].getPosition(), vertices[i].getPosition());
		}
		return result;
	}

	public Vertex getVertex(final int index) {
		return vertices[index];
	}

	public void setSmooth(final boolean smooth) {
		this.smooth = smooth;
	}

	/**
	 * Splits the polygon into the fan (v0, v1, v2), (v0, v2, v3), ... of new triangles, each with the
	 * polygon's normal and smooth flag. Fewer than three vertices give no triangles.
	 */
	public Triangle[] toTriangles() {
		Triangle[] triangles = new Triangle[Math.max(0, vertices.length - 2)];
		for (int i = 0; i < triangles.length; i++) {
			triangles[i] = new Triangle(vertices[0], vertices[i + 1], vertices[i + 2], normal);
			triangles[i].setSmooth(smooth);
		}
		return triangles;
	}

	/**
	 * The plane n.p + d = 0 through the polygon, with its unit normal n.
	 */
	public Plane getPlane() {
		Vector3f n = new Vector3f(normal);
		if (n.lengthSquared() > 0) {
			n.normalise();
		}
		return new Plane(n, -Vector3f.dot(n, vertices[0].getPosition()));
	}

}
