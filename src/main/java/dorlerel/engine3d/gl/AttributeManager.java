/*
 * Maps a fixed set of vertex attributes to shader inputs, each Attribute carrying a location
 * index, a shader variable name and a float component count. setAttribute wires one attribute of
 * an interleaved float buffer into the bound vertex array and skips attributes the shader lacks,
 * while the Vector3f overload sets a constant value instead.
 */
package dorlerel.engine3d.gl;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL20.*;

import org.lwjgl.util.vector.Vector3f;

public class AttributeManager {

	public static final boolean USE_FIXED_LOCATIONS = true;

	public enum Attribute {
		POSITION(0, "aPosition", 3),
		NORMAL(1, "aNormal", 3),
		UV(2, "aUV", 2),
		COLOR(3, "aColor", 4),
		TANGENT(4, "aTangent", 3),
		BITANGENT(5, "aBitangent", 3);

		private final int index;
		private final String name;
		private final int size;

		private Attribute(int index, String name, int size) {
			this.index = index;
			this.name = name;
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public int getIndex() {
			return index;
		}
	}

	public static void initialize() {
		if (USE_FIXED_LOCATIONS) {
			for (Attribute attribute : Attribute.values()) {
				glEnableVertexAttribArray(attribute.index);
			}
		}
	}

	/**
	 * vertexSize is the interleaved vertex width in floats, so the stride is vertexSize * 4 bytes;
	 * the attribute's byte width is returned even when the shader lacks it, keeping later offsets
	 * right. With position, normal and UV, vertexSize 8 gives stride 32 and offsets 0, 12 and 24.
	 */
	public static int setAttribute(Shader shader, Attribute attribute, int vertexSize, int offset) {
		int attributeIndex = shader.getAttributeIndex(attribute);
		if (attributeIndex != -1) {
			glEnableVertexAttribArray(attributeIndex);
			glVertexAttribPointer(attributeIndex, attribute.size, GL_FLOAT, false, vertexSize * 4, offset);
		}
		return attribute.size * 4;
	}

	private static void disableAttribute(Shader shader, Attribute attribute) {
		int attributeIndex = shader.getAttributeIndex(attribute);
		if (attributeIndex != -1) {
			glDisableVertexAttribArray(attribute.index);
		}
	}

	public static void disableAttributes(Shader shader) {
		for (Attribute attribute : Attribute.values()) {
			disableAttribute(shader, attribute);
		}
	}

	public static boolean hasAttribute(Shader shader, Attribute attribute) {
		return shader.getAttributeIndex(attribute) != -1;
	}

	public static void setAttribute(Shader shader, Attribute attribute, Vector3f value) {
		int attributeIndex = shader.getAttributeIndex(attribute);
		if (attributeIndex != -1) {
			glVertexAttrib3f(attributeIndex, value.x, value.y, value.z);
		}
	}

}
