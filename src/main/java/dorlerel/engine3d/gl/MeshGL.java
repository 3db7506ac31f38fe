/*
 * Turns a mesh into GL buffers in two phases. load runs the loader and builds CPU-side data:
 * interleaved float vertices keyed by position, normal, texture coordinates, tangent, bitangent
 * and color, plus a triangle index list, 16-bit when the vertex count allows. loadGl uploads both
 * into a vertex buffer and an index buffer and releases the client copies, so load must come
 * first. render lazily builds one vertex array per shader, since attribute locations can differ
 * between shaders, then draws indexed triangles; unloadGl deletes the buffers and every cached
 * vertex array.
 */
package dorlerel.engine3d.gl;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL30.*;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import dorlerel.engine3d.debug.Debug;
import dorlerel.engine3d.gl.resource.ResourceGL;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Triangle;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MeshGL implements ResourceGL {

	// variables

	private final MeshLoader loader;

	private final String meshName;
	private Mesh mesh;
	private ShortBuffer indices;
	private IntBuffer indices32b;
	private boolean use32bIndices;
	private FloatBuffer vertices;
	private int vertexCount;
	private int indexCount;

	// rendering state

	private int IBOId = -1; // index buffer object, global for all
	private int VBOId = -1; // vertex buffer object, global for all

	private Map<Shader, Integer> VAOIds; // vertex array object, per shader

	/**
	 * Floats per interleaved vertex, from 6 to 18; -1 until load runs.
	 */
	private int vertexSize = -1;
	private boolean hasTextureCoordinates;
	private boolean hasTangent;
	private boolean hasBitangent;
	private boolean hasColor;

	// api

	public MeshGL(final String meshName, final Mesh mesh) {
		// Wraps an already built mesh in a loader that returns it unchanged and declares no
		// dependencies.
		this(meshName, new MeshLoader() {
			@Override
			public Mesh load() {
				return mesh;
			}
		});
	}

	public MeshGL(String meshName, MeshLoader loader) {
		VAOIds = new HashMap<Shader, Integer>();

		this.meshName = meshName;
		this.loader = loader;
	}

	@Override
	public String getName() {
		return meshName;
	}

	@Override
	public void load() {
		mesh = loader.load();

		hasTextureCoordinates = mesh.hasTextureCoordinates();
		hasTangent = mesh.hasTangent();
		hasBitangent = mesh.hasBitangent();
		hasColor = mesh.hasColor();

		// indices

		indexCount = mesh.getTriangles().length * 3;
		indices32b = BufferUtils.createIntBuffer(indexCount);

		int vertexCount = 0;

		// Insertion order equals index order: a key gets the next index when first added, and the
		// vertex buffer is later written by iterating this map, so vertex i lands at slot i.
		Map<VertexInfo, Integer> infoIndices = new LinkedHashMap<VertexInfo, Integer>();

		for (Triangle triangle : mesh.getTriangles()) {
			Vector3f triangleNormal = triangle.getNormal();

			for (Vertex vertex : triangle.getVertices()) {
				// Flat triangles give all three corners the face normal; smooth ones use each
				// vertex's own normal.
				Vector3f normal = triangleNormal;
				if (triangle.isSmooth()) {
					normal = vertex.getNormal();
					// A smooth normal facing away from the face, with a negative dot product, is
					// negated when the mesh enables the fix, e.g. (0,0,-1) on a face with normal
					// (0,0,1) becomes (0,0,1).
					if (triangleNormal != null && Vector3f.dot(normal, triangleNormal) < 0 && mesh.isNormalsFixEnabled()) {
						normal = new Vector3f(-normal.x, -normal.y, -normal.z);
					}
				}
				assert (normal != null);

				Vector3f tangent = vertex.getTangent();
				Vector3f bitangent = vertex.getBitangent();
				ColorRGBA color = vertex.getColor();

				VertexInfo vertexInfo = new VertexInfo(vertex.getPosition(), vertex.getTextureCoordinates(), normal, tangent, bitangent, color);
				if (!infoIndices.containsKey(vertexInfo)) {
					infoIndices.put(vertexInfo, vertexCount++);
				}
				int index = infoIndices.get(vertexInfo);
				indices32b.put(index);
			}
		}
		indices32b.flip();
		// Short indices are used below 65536 vertices; the cast keeps the low 16 bits and
		// GL_UNSIGNED_SHORT reads them back unsigned, so index 40000, stored as -25536, still
		// draws vertex 40000.
		use32bIndices = vertexCount >= 1 << 16;

		if (!use32bIndices) {
			indices = BufferUtils.createShortBuffer(indexCount);
			for (int i = 0; i < indexCount; i++) {
				indices.put((short) indices32b.get());
			}
			indices.flip();
		}

		// vertices

		int vertexSize = 3 + 3;

		// Position and normal take six floats and each optional attribute adds its width, so a
		// mesh with UVs and color has 12.
		if (hasTextureCoordinates) {
			vertexSize += 2;
		}

		if (hasTangent) {
			vertexSize += 3;
		}

		if (hasBitangent) {
			vertexSize += 3;
		}

		if (hasColor) {
			vertexSize += 4;
		}

		this.vertexSize = vertexSize;
		vertices = BufferUtils.createFloatBuffer(vertexCount * vertexSize);
		// The write order here must match the attribute order in render, which assigns byte
		// offsets in the same sequence.
		for (VertexInfo vertexInfo : infoIndices.keySet()) {
			Vector3f position = vertexInfo.getPosition();
			vertices.put(position.x);
			vertices.put(position.y);
			vertices.put(position.z);

			Vector3f normal = vertexInfo.getNormal();
			vertices.put(normal.x);
			vertices.put(normal.y);
			vertices.put(normal.z);

			if (hasTextureCoordinates) {
				Vector2f uvCoords = vertexInfo.getTextureCoordinates();
				vertices.put(uvCoords.x);
				vertices.put(uvCoords.y);
			}
			if (hasTangent) {
				Vector3f tangent = vertexInfo.getTangent();
				vertices.put(tangent.x);
				vertices.put(tangent.y);
				vertices.put(tangent.z);
			}
			if (hasBitangent) {
				Vector3f bitangent = vertexInfo.getBitangent();
				vertices.put(bitangent.x);
				vertices.put(bitangent.y);
				vertices.put(bitangent.z);
			}
			if (hasColor) {
				ColorRGBA color = vertexInfo.getColor();
				vertices.put(color.getRed());
				vertices.put(color.getGreen());
				vertices.put(color.getBlue());
				vertices.put(color.getAlpha());
			}
		}
		vertices.flip();

		// Stored only now, after the map has assigned every index; the local of the same name
		// shadows the field during the loop.
		this.vertexCount = vertexCount;
	}

	/**
	 * Drops CPU-side data only; GL buffers stay until unloadGl.
	 */
	@Override
	public void unload() {
		indices = null;
		indices32b = null;
		vertices = null;
		mesh = null;
	}

	@Override
	public void loadGl() {
		// vertices
		VBOId = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, VBOId);
		// Requires load to have run; the client copy is released right after upload.
		glBufferData(GL_ARRAY_BUFFER, vertices, GL_STATIC_DRAW);
		glBindBuffer(GL_ARRAY_BUFFER, 0);
		vertices = null;

		// indices
		IBOId = glGenBuffers();
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, IBOId);
		// The index type uploaded here must match the type passed to glDrawElements in render.
		if (use32bIndices) {
			glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices32b, GL_STATIC_DRAW);
		} else {
			glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices, GL_STATIC_DRAW);
		}
		glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
		indices = null;

		Debug.getProfiler().meshLoaded(getName(), vertexCount);
	}

	@Override
	public void unloadGl() {
		// -1 marks a buffer never created or already deleted, so repeated calls do no GL work for
		// it.
		if (IBOId != -1) {
			glDeleteBuffers(IBOId);
			IBOId = -1;
		}
		if (VBOId != -1) {
			glDeleteBuffers(VBOId);
			VBOId = -1;
		}
		for (Integer VAOId : VAOIds.values()) {
			glDeleteVertexArrays(VAOId);
		}
		// Clearing the map makes render build fresh vertex arrays if the buffers are uploaded
		// again.
		VAOIds.clear();
	}

	public void render(RenderContext context) {
		Shader currentShader = context.getCurrentShader();
		assert (currentShader != null);

		// The first draw with a shader records the buffer bindings and attribute layout in a new
		// vertex array; later draws only bind it.
		if (!VAOIds.containsKey(currentShader)) {
			int VAOId = glGenVertexArrays();
			glBindVertexArray(VAOId);
			VAOIds.put(currentShader, VAOId);

			int position = 0;
			glBindBuffer(GL_ARRAY_BUFFER, VBOId);

			position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.POSITION, vertexSize, position);
			position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.NORMAL, vertexSize, position);
			if (hasTextureCoordinates) {
				position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.UV, vertexSize, position);
			}
			if (hasTangent) {
				position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.TANGENT, vertexSize, position);
			}
			if (hasBitangent) {
				position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.BITANGENT, vertexSize, position);
			}
			if (hasColor) {
				position += AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.COLOR, vertexSize, position);
			} else if (AttributeManager.hasAttribute(currentShader, AttributeManager.Attribute.COLOR)) {
				// Shaders that read color from a mesh without colors get constant white;
				// glVertexAttrib3f fills alpha with 1.
				AttributeManager.setAttribute(currentShader, AttributeManager.Attribute.COLOR, new Vector3f(1, 1, 1));
			}

			// Binding the index buffer while the vertex array is bound stores it in that array, so
			// later binds restore it.
			glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, IBOId);
		} else {
			glBindVertexArray(VAOIds.get(currentShader));
		}

		if (use32bIndices) {
			glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_INT, 0);
		} else {
			glDrawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0);
		}
		// Unbinding keeps later GL calls from changing this mesh's vertex array state.
		glBindVertexArray(0);

		Debug.getProfiler().meshRendered(getName(), vertexCount);
	}

	// inner classes

	private static class VertexInfo {
		private final Vector3f position;
		private final Vector3f normal;
		private final Vector2f textureCoordinates;
		private final Vector3f tangent;
		private final Vector3f bitangent;
		private final ColorRGBA color;

		private VertexInfo(Vector3f position, Vector2f textureCoordinates, Vector3f normal, Vector3f tangent, Vector3f bitangent, ColorRGBA color) {
			this.position = position;
			this.textureCoordinates = textureCoordinates;
			this.normal = normal;
			this.tangent = tangent;
			this.bitangent = bitangent;
			this.color = color;
		}

		public Vector3f getPosition() {
			return position;
		}

		public Vector3f getNormal() {
			return normal;
		}

		public Vector2f getTextureCoordinates() {
			return textureCoordinates;
		}

		public Vector3f getTangent() {
			return tangent;
		}

		public Vector3f getBitangent() {
			return bitangent;
		}

		public ColorRGBA getColor() {
			return color;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			final VertexInfo that = (VertexInfo) obj;
			return
				VectorUtil.equals(bitangent, that.bitangent) &&
				VectorUtil.equals(normal, that.normal) &&
				VectorUtil.equals(position, that.position) &&
				VectorUtil.equals(tangent, that.tangent) &&
				VectorUtil.equals(textureCoordinates, that.textureCoordinates) &&
				((color == that.color) || (color != null && color.equals(that.color)));
		}
	}

	/**
	 * Produces the mesh when load runs; the dependency classes are stored and handed back
	 * unchanged.
	 */
	public abstract static class MeshLoader {

		private final Class[] dependencies;

		protected MeshLoader(Class... dependencies) {
			this.dependencies = dependencies;
		}

		public abstract Mesh load();

		public Class[] getDependencies() {
			return dependencies;
		}
	}
}
