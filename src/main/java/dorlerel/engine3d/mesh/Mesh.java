package dorlerel.engine3d.mesh;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.pinball.rendering.DetailLevel;

import org.lwjgl.util.vector.Matrix3f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A mesh, a list of triangles along with some meta data.
 */
public class Mesh implements LOD<Mesh>, Serializable {

	/**
	 * Returns a cached version of a mesh, creating and caching it if necessary.
	 *
	 * @param cache The mesh cache with the original mesh.
	 * @return The mesh.
	 */
	public static Mesh get(MeshCache cache) {
		// When the cache reader is null, the mesh is built and written out; otherwise it is read
		// back. Any I/O failure falls back to building the mesh, so the caller always gets a mesh.
		try {
			DataInput din = ResourceManager.getCacheReader();
			if (din == null) {
				DataOutputStream dos = ResourceManager.getCacheWriter();
				Mesh mesh = cache.getMesh();
				// The writer must receive exactly the layout that Mesh(DataInput) reads, or later
				// cached reads will be misaligned.
				mesh.serialize(dos);
				dos.flush();
				return mesh;
			} else {
				return new Mesh(din);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return cache.getMesh();
		}
	}

	private final Triangle[] triangles;
	private final boolean hasTextureCoordinates;
	private final boolean hasTangent;
	private final boolean hasBitangent;
	private final boolean hasColor;
	private boolean normalsFixEnabled = true;

	/**
	 * Creates a new mesh.
	 *
	 * @param smooth    True to smooth the mesh.
	 * @param triangles The triangles of the mesh.
	 */
	public Mesh(boolean smooth, Triangle... triangles) {
		this.triangles = triangles;

		// Smoothing runs before the flags below, so the normals it fills in are in place first.
		if (smooth) {
			smooth();
		}

		// Each flag is true only if every vertex has the attribute. A mesh with no triangles gets
		// true for all four.
		boolean hasUvs = true;
		for (Triangle triangle : this.triangles) {
			for (Vertex v : triangle.getVertices()) {
				hasUvs &= v.getTextureCoordinates() != null;
			}
		}
		this.hasTextureCoordinates = hasUvs;

		boolean hasTangent = true;
		for (Triangle triangle : this.triangles) {
			for (Vertex v : triangle.getVertices()) {
				hasTangent &= v.getTangent() != null;
			}
		}
		this.hasTangent = hasTangent;

		boolean hasBitangent = true;
		for (Triangle triangle : this.triangles) {
			for (Vertex v : triangle.getVertices()) {
				hasBitangent &= v.getBitangent() != null;
			}
		}
		this.hasBitangent = hasBitangent;

		boolean hasColor = true;
		for (Triangle triangle : this.triangles) {
			for (Vertex v : triangle.getVertices()) {
				hasColor &= v.getColor() != null;
			}
		}
		this.hasColor = hasColor;
	}

	/**
	 * Creates a new mesh.
	 *
	 * @param smooth    True to smooth the mesh.
	 * @param polygons The polygons of the model.
	 */
	public Mesh(boolean smooth, Polygon... polygons) {
		this(smooth, MeshUtil.splitToTriangles(polygons));
	}

	/**
	 * Creates a new mesh.
	 *
	 * @param smooth   True to smooth the mesh.
	 * @param polygons The polygons of the model.
	 */
	public Mesh(boolean smooth, Collection<Polygon> polygons) {
		this(smooth, polygons.toArray(new Polygon[polygons.size()]));
	}

	/**
	 * Creates a new mesh out of a number of other meshes.
	 *
	 * @param meshes The meshes.
	 */
	public Mesh(Mesh... meshes) {
		// The combined mesh shares the Triangle and Vertex objects of its sources, so later
		// changes to one show in the other. Passing false leaves their normals untouched.
		this(false, getAllTriangles(meshes));
	}

	/**
	 * Creates a new mesh out of a number of other meshes.
	 *
	 * @param meshes The meshes.
	 */
	public Mesh(Collection<Mesh> meshes) {
		this(meshes.toArray(new Mesh[meshes.size()]));
	}

	/**
	 * Gets all the triangles for a number of meshes.
	 *
	 * @param meshes The meshes.
	 * @return The triangles.
	 */
	private static Triangle[] getAllTriangles(Mesh... meshes) {
		List<Triangle> triangles = new ArrayList<>();
		for (Mesh mesh : meshes) {
			triangles.addAll(Arrays.asList(mesh.triangles));
		}
		return triangles.toArray(new Triangle[triangles.size()]);
	}

	/**
	 * Smoothes the model by adding up the face normals of each vertex without a normal and normalising the sum.
	 */
	public void smooth() {
		// Only vertices without a normal are collected and zeroed, so normals that were already
		// set are kept.
		Set<Vertex> vertices = new HashSet<>();
		for (Triangle triangle : triangles) {
			for (Vertex v : triangle.getVertices()) {
				if (v.getNormal() == null) {
					vertices.add(v);
					v.setNormal(new Vector3f(0, 0, 0));
				}
			}
		}
		// A vertex shared by several triangles gets each face normal added once per triangle. This
		// yields the averaged direction.
		for (Triangle triangle : triangles) {
			for (Vertex v : triangle.getVertices()) {
				if (vertices.contains(v)) {
					Vector3f.add(v.getNormal(), triangle.getNormal(), v.getNormal());
				}
			}
		}
		// Normalising runs as a separate pass, after all sums are complete. A shared vertex is
		// normalised again on each visit, which leaves a unit vector at unit length.
		for (Triangle triangle : triangles) {
			triangle.setSmooth(true);
			for (Vertex v : triangle.getVertices()) {
				if (vertices.contains(v)) {
					v.getNormal().normalise();
				}
			}
		}
	}

	public Triangle[] getTriangles() {
		return triangles;
	}

	public boolean hasTextureCoordinates() {
		return hasTextureCoordinates;
	}

	public boolean hasTangent() {
		return hasTangent;
	}

	public boolean hasBitangent() {
		return hasBitangent;
	}

	public boolean hasColor() {
		return hasColor;
	}

	public boolean isNormalsFixEnabled() {
		return normalsFixEnabled;
	}

	public void setNormalsFixEnabled(boolean normalsFixEnabled) {
		this.normalsFixEnabled = normalsFixEnabled;
	}

	@Override
	public Mesh get(DetailLevel level) {
		return this;
	}

	@Override
	public Collection<DetailLevel> getLevels() {
		return Collections.singleton(DetailLevel.DEFAULT);
	}

	public Collection<Vertex> getAllVertices() {
		Set<Vertex> vertices = new HashSet<>();
		for (Triangle triangle : triangles) {
			vertices.add(triangle.getV1());
			vertices.add(triangle.getV2());
			vertices.add(triangle.getV3());
		}
		return vertices;
	}

	public void translate(Vector3f translation) {
		// The vertex set visits shared vertices once, so each moves exactly once rather than once
		// per triangle.
		for (Vertex vertex : getAllVertices()) {
			vertex.getPosition().translate(translation.x, translation.y, translation.z);
		}
	}

	public void transform(Matrix3f transform) {
		for (Vertex v : getAllVertices()) {
			Vector3f p = v.getPosition();
			Vector3f n = v.getNormal();
			Matrix3f.transform(transform, p, p);
			if (n != null) {
				Matrix3f.transform(transform, n, n);
			}
		}
		for (Triangle triangle : triangles) {
			Vector3f n = triangle.getNormal();
			Matrix3f.transform(transform, n, n);
		}
	}

	/**
	 * Scales the mesh so that its largest extent is twice the given size, centered on x and z
	 * and with the lowest y at zero.
	 */
	public void normalizeBounds(float size) {
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (Vertex vertex : getAllVertices()) {
			minX = Math.min(minX, vertex.getPosition().x);
			maxX = Math.max(maxX, vertex.getPosition().x);
			minY = Math.min(minY, vertex.getPosition().y);
			maxY = Math.max(maxY, vertex.getPosition().y);
			minZ = Math.min(minZ, vertex.getPosition().z);
			maxZ = Math.max(maxZ, vertex.getPosition().z);
		}
		float centerX = (minX + maxX) / 2;
		float centerY = (minY + maxY) / 2;
		float centerZ = (minZ + maxZ) / 2;
		// For x in 0..4, y in 1..3, z in -1..1 and size 1, the scale is 4. x maps to -1..1, y to
		// 0..1 and z to -0.5..0.5.
		float scale = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
		for (Vertex vertex : getAllVertices()) {
			vertex.getPosition().x = (vertex.getPosition().x - centerX) / scale * size * 2;
			vertex.getPosition().y = (vertex.getPosition().y - minY) / scale * size * 2;
			vertex.getPosition().z = (vertex.getPosition().z - centerZ) / scale * size * 2;
		}
	}

	/**
	 * Vertices are written once each, and triangles refer to them by their index in this order.
	 * This keeps shared vertices shared after reading.
	 */
	private void serialize(DataOutput out) throws IOException {
		Collection<Vertex> vertices = getAllVertices();

		Map<Vertex, Integer> vertexMap = new HashMap<>();
		int vertexCount = 0;
		out.writeInt(vertices.size());
		for (Vertex vertex : vertices) {
			vertex.serialize(out);
			vertexMap.put(vertex, vertexCount++);
		}

		out.writeInt(triangles.length);
		for (Triangle triangle : triangles) {
			triangle.serialize(out, vertexMap);
		}

		out.writeBoolean(hasTextureCoordinates);
		out.writeBoolean(hasTangent);
		out.writeBoolean(hasBitangent);
		out.writeBoolean(hasColor);
		out.writeBoolean(normalsFixEnabled);
	}

	public Mesh(DataInput in) throws IOException {
		// Vertices must be read before triangles, because each triangle looks up its vertices in
		// this array.
		Vertex[] vertices = new Vertex[in.readInt()];
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = new Vertex(in);
		}

		triangles = new Triangle[in.readInt()];
		for (int i = 0; i < triangles.length; i++) {
			triangles[i] = new Triangle(in, vertices);
		}

		// The flags are read from the stream, not recomputed, so their order must match serialize.
		hasTextureCoordinates = in.readBoolean();
		hasTangent = in.readBoolean();
		hasBitangent = in.readBoolean();
		hasColor = in.readBoolean();
		normalsFixEnabled = in.readBoolean();
	}

	/**
	 * Interface for caching of expensive to construct meshes.
	 */
	public interface MeshCache {

		/**
		 * Gets the mesh to cache if not already cached.
		 *
		 * @return The new mesh.
		 */
		Mesh getMesh();
	}
}
