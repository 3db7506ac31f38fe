/*
 * Stores one mesh vertex's attributes and writes or reads them in a fixed binary layout. The
 * position comes first with no flag, and each optional attribute follows a boolean that says
 * whether it is present. The reading constructor takes the fields in exactly the order serialize
 * writes them, so the two must change together. Only the normal and the texture coordinates can be
 * replaced after construction; UVMapper, for one, sets new texture coordinates on every vertex of
 * a mesh.
 */
package dorlerel.engine3d.mesh;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.engine3d.util.VectorUtil;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * A vertex of a mesh. Every attribute but the position may be null, meaning the vertex does not
 * have it. The attribute objects are stored, not copied, so meshes can change them in place.
 */
public class Vertex {

	private final Vector3f position;
	private Vector3f normal;
	private Vector2f textureCoordinates;
	private final Vector3f tangent;
	private final Vector3f bitangent;
	private final ColorRGBA color;

	public Vertex(final Vector3f position) {
		this(position, null, null, null, null);
	}

	public Vertex(final Vector3f position, final Vector2f textureCoordinates) {
		this(position, textureCoordinates, null, null, null);
	}

	public Vertex(final Vector3f position, final Vector3f normal) {
		this(position, null, normal, null, null);
	}

	/**
	 * A vertex that has a color gets no other attribute besides its position, since this is the
	 * only public constructor that passes a color on.
	 */
	public Vertex(final Vector3f position, final ColorRGBA color) {
		this(position, null, null, null, null, color);
	}

	public Vertex(final Vector3f position, final Vector2f textureCoordinates, final Vector3f normal) {
		this(position, textureCoordinates, normal, null, null);
	}

	public Vertex(final Vector3f position, final Vector2f textureCoordinates, final Vector3f normal, final Vector3f tangent, final Vector3f bitangent) {
		this(position, textureCoordinates, normal, tangent, bitangent, null);
	}

	/**
	 * The private constructor sets the color, which no public overload beyond the color one can
	 * do.
	 */
	private Vertex(final Vector3f position, final Vector2f textureCoordinates, final Vector3f normal, final Vector3f tangent, final Vector3f bitangent, final ColorRGBA color) {
		this.position = position;
		this.textureCoordinates = textureCoordinates;
		this.normal = normal;
		this.tangent = tangent;
		this.bitangent = bitangent;
		this.color = color;
	}

	/**
	 * Reads a vertex in the layout serialize writes.
	 */
	public Vertex(final DataInput in) throws IOException {
		position = VectorUtil.deserialize(in, new Vector3f());
		// Each flag is read at the point serialize wrote it, so reordering one side shifts every
		// later field and misreads the rest of the stream.
		normal = in.readBoolean() ? VectorUtil.deserialize(in, new Vector3f()) : null;
		// The two floats are read as x then y, matching the order serialize writes them.
		textureCoordinates = in.readBoolean() ? new Vector2f(in.readFloat(), in.readFloat()) : null;
		tangent = in.readBoolean() ? VectorUtil.deserialize(in, new Vector3f()) : null;
		bitangent = in.readBoolean() ? VectorUtil.deserialize(in, new Vector3f()) : null;
		// The components are read in the order red, green, blue, alpha.
		color = in.readBoolean() ? new ColorRGBA(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()) : null;
	}

	/**
	 * Writes the position, then each optional attribute behind a flag that says whether it is there.
	 */
	public void serialize(final DataOutput out) throws IOException {
		serialize(out, position);
		out.writeBoolean(normal != null);
		// For a null normal the helper writes nothing, so the false flag alone marks it as absent.
		serialize(out, normal);
		out.writeBoolean(textureCoordinates != null);
		if (textureCoordinates != null) {
			out.writeFloat(textureCoordinates.x);
			out.writeFloat(textureCoordinates.y);
		}
		out.writeBoolean(tangent != null);
		serialize(out, tangent);
		out.writeBoolean(bitangent != null);
		serialize(out, bitangent);
		out.writeBoolean(color != null);
		if (color != null) {
			out.writeFloat(color.getRed());
			out.writeFloat(color.getGreen());
			out.writeFloat(color.getBlue());
			out.writeFloat(color.getAlpha());
		}
	}

	/**
	 * Writes x, y and z as three floats; a null vector adds no bytes.
	 */
	private static void serialize(final DataOutput out, final Vector3f vector) throws IOException {
		if (vector != null) {
			out.writeFloat(vector.x);
			out.writeFloat(vector.y);
			out.writeFloat(vector.z);
		}
	}

	public Vector3f getPosition() {
		return position;
	}

	public Vector3f getNormal() {
		return normal;
	}

	public void setNormal(final Vector3f normal) {
		this.normal = normal;
	}

	public Vector2f getTextureCoordinates() {
		return textureCoordinates;
	}

	public void setTextureCoordinates(final Vector2f textureCoordinates) {
		this.textureCoordinates = textureCoordinates;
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

}
