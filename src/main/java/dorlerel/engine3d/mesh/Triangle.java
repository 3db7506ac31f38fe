package dorlerel.engine3d.mesh;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import dorlerel.engine3d.util.VectorUtil;

import org.lwjgl.util.vector.Vector3f;

/**
 * A triangle of three shared vertices. Front faces wind counter-clockwise; the face normal is
 * normalize((v2 - v1) x (v3 - v1)) unless one is given.
 */
public class Triangle {

	private final Vertex[] vertices;
	private final Vector3f normal;
	private boolean smooth;

	public Triangle(final Vertex v1, final Vertex v2, final Vertex v3) {
		this(v1, v2, v3, null);
	}

	/**
	 * @param normal The face normal, copied; null computes it from the winding.
	 */
	public Triangle(final Vertex v1, final Vertex v2, final Vertex v3, final Vector3f normal) {
		this.vertices = new Vertex[] {v1, v2, v3};
		this.normal = normal != null ? new Vector3f(normal) : computeNormal(v1.getPosition(), v2.getPosition(), v3.getPosition());
	}

	/**
	 * Reads a triangle in the layout serialize writes, looking its vertices up by index.
	 */
	public Triangle(final DataInput in, final Vertex[] vertices) throws IOException {
		this.vertices = new Vertex[] {vertices[in.readInt()], vertices[in.readInt()], vertices[in.readInt()]};
		this.normal = VectorUtil.deserialize(in, new Vector3f());
		this.smooth = in.readBoolean();
	}

	public void serialize(final DataOutput out, final Map<Vertex, Integer> vertexIndices) throws IOException {
		for (Vertex vertex : vertices) {
			out.writeInt(vertexIndices.get(vertex));
		}
		out.writeFloat(normal.x);
		out.writeFloat(normal.y);
		out.writeFloat(normal.z);
		out.writeBoolean(smooth);
	}

	/**
	 * The unit normal of the counter-clockwise triangle a, b, c; (0, 0, 0) when it has no area.
	 */
	static Vector3f computeNormal(final Vector3f a, final Vector3f b, final Vector3f c) {
		Vector3f normal = Vector3f.cross(Vector3f.sub(b, a, null), Vector3f.sub(c, a, null), null);
		if (normal.lengthSquared() > 0) {
			normal.normalise();
		}
		return normal;
	}

	public Vertex[] getVertices() {
		return vertices;
	}

	public Vertex getV1() {
		return vertices[0];
	}

	public Vertex getV2() {
		return vertices[1];
	}

	public Vertex getV3() {
		return vertices[2];
	}

	public Vector3f getNormal() {
		return normal;
	}

	public boolean isSmooth() {
		return smooth;
	}

	public void setSmooth(final boolean smooth) {
		this.smooth = smooth;
	}

}
