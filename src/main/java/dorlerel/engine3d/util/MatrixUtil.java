/*
 * Converts matrices between the LWJGL and vecmath types and writes or reads physics transforms as
 * plain floats. A Transform goes out as its nine basis floats row by row, then three origin floats
 * through VectorUtil, and deserialize must read them back in that same order.
 */
package dorlerel.engine3d.util;

import com.bulletphysics.linearmath.Transform;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Matrix3f;

import org.lwjgl.util.vector.Matrix4f;

public final class MatrixUtil {
	private MatrixUtil() {
	}

	public static Matrix4f getIdentity() {
		final Matrix4f m = new Matrix4f();
		m.setIdentity();
		return m;
	}

	/**
	 * Index 4 times i plus j goes to field m{i}{j}, so array[4] fills m10 and array[15] fills m33;
	 * fewer than 16 elements throws ArrayIndexOutOfBoundsException.
	 */
	public static Matrix4f fromFloatArray(final float[] array) {
		final Matrix4f matrix = new Matrix4f();
		matrix.m00 = array[0];
		matrix.m01 = array[1];
		matrix.m02 = array[2];
		matrix.m03 = array[3];
		matrix.m10 = array[4];
		matrix.m11 = array[5];
		matrix.m12 = array[6];
		matrix.m13 = array[7];
		matrix.m20 = array[8];
		matrix.m21 = array[9];
		matrix.m22 = array[10];
		matrix.m23 = array[11];
		matrix.m30 = array[12];
		matrix.m31 = array[13];
		matrix.m32 = array[14];
		matrix.m33 = array[15];
		return matrix;
	}

	/**
	 * Both cast overloads copy each field to the same-named field, so casting there and back
	 * returns the original values.
	 */
	public static Matrix3f cast(final org.lwjgl.util.vector.Matrix3f m) {
		return new Matrix3f(m.m00, m.m01, m.m02, m.m10, m.m11, m.m12, m.m20, m.m21, m.m22);
	}

	public static org.lwjgl.util.vector.Matrix3f cast(final Matrix3f m) {
		final org.lwjgl.util.vector.Matrix3f result = new org.lwjgl.util.vector.Matrix3f();
		result.m00 = m.m00;
		result.m01 = m.m01;
		result.m02 = m.m02;
		result.m10 = m.m10;
		result.m11 = m.m11;
		result.m12 = m.m12;
		result.m20 = m.m20;
		result.m21 = m.m21;
		result.m22 = m.m22;
		return result;
	}

	/**
	 * One Transform takes twelve floats, 48 bytes, through DataOutput.
	 */
	public static void serialize(final DataOutput output, final Transform transform) throws IOException {
		serialize(output, transform.basis);
		VectorUtil.serialize(output, transform.origin);
	}

	/**
	 * The given Transform is filled in place and returned, so callers can reuse an existing
	 * instance.
	 */
	public static Transform deserialize(final DataInput input, final Transform transform) throws IOException {
		deserialize(input, transform.basis);
		VectorUtil.deserialize(input, transform.origin);
		return transform;
	}

	public static void serialize(final DataOutput output, final Matrix3f matrix) throws IOException {
		for (int y = 0; y < 3; ++y) {
			for (int x = 0; x < 3; ++x) {
				// getElement takes row then column, so the outer loop writes each row in turn.
				output.writeFloat(matrix.getElement(y, x));
			}
		}
	}

	public static Matrix3f deserialize(final DataInput input, final Matrix3f matrix) throws IOException {
		for (int y = 0; y < 3; ++y) {
			for (int x = 0; x < 3; ++x) {
				matrix.setElement(y, x, input.readFloat());
			}
		}
		return matrix;
	}
}
