/*
 * Applies MathUtil's blend and spring step to three-component vectors, compares vectors with null
 * handling, converts between LWJGL and vecmath vectors, and writes or reads them as three floats.
 * Every serialized vector is x, y, z in order, and both deserialize overloads read that layout, so
 * either vector type can load what serialize wrote.
 */
package dorlerel.engine3d.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public final class VectorUtil {
	private VectorUtil() {
	}

	/**
	 * Blends in place with alpha as the weight of v itself: alpha 0.9 keeps 90 percent of the
	 * current value and moves 10 percent towards vTarget.
	 */
	public static void interpolate(final Vector3f v, final ReadableVector3f vTarget, final float alpha) {
		v.x = MathUtil.interpolate(v.x, vTarget.getX(), alpha);
		v.y = MathUtil.interpolate(v.y, vTarget.getY(), alpha);
		v.z = MathUtil.interpolate(v.z, vTarget.getZ(), alpha);
	}

	public static Vector3f interpolate(final ReadableVector3f vA, final ReadableVector3f vB, Vector3f dest, final float alpha) {
		// A null dest gets a fresh vector, which is why the result is returned.
		if (dest == null) {
			dest = new Vector3f();
		}

		dest.x = MathUtil.interpolate(vA.getX(), vB.getX(), alpha);
		dest.y = MathUtil.interpolate(vA.getY(), vB.getY(), alpha);
		dest.z = MathUtil.interpolate(vA.getZ(), vB.getZ(), alpha);
		return dest;
	}

	/**
	 * Advances the position {@code v} and velocity {@code a} one step of
	 * {@code dt} towards {@code vTarget}, per component.
	 */
	public static void interpolate(final Vector3f v, final Vector3f a, final ReadableVector3f vTarget, final float m, final float c, final float dt) {
		// All components are copied first, so v and a are only overwritten after every axis has
		// been stepped.
		final float[] x = new float[] {v.x, v.y, v.z};
		final float[] xTarget = new float[] {vTarget.getX(), vTarget.getY(), vTarget.getZ()};
		final float[] velocity = new float[] {a.x, a.y, a.z};

		final float[] xResult = new float[3];
		final float[] vResult = new float[3];

		for (int i = 0; i < 3; ++i) {
			final float[] xv = new float[] {x[i], velocity[i]};
			// Each axis is stepped on its own with the same m, c and dt, using a as the velocity
			// for that axis.
			MathUtil.interpolate(xv, xTarget[i], m, c, dt);
			xResult[i] = xv[0];
			vResult[i] = xv[1];
		}

		v.set(xResult[0], xResult[1], xResult[2]);
		a.set(vResult[0], vResult[1], vResult[2]);
	}

	public static void interpolate(final Vector3f v, final Vector3f a, final ReadableVector3f vTarget, final float m, final float dt) {
		// Passing c 0 leaves only the 2m damping term, the critically damped spring.
		interpolate(v, a, vTarget, m, 0, dt);
	}

	public static boolean equals(final Vector2f a, final Vector2f b) {
		// Two null vectors count as equal; one null and one non-null do not.
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			// Components are compared with exact float equality, so 0.1f + 0.2f does not equal
			// 0.3f, and NaN never equals itself.
			return (a.x == b.x) && (a.y == b.y);
		}
	}

	public static boolean equals(final Vector3f a, final Vector3f b) {
		if (a == null && b == null) {
			return true;
		} else if (a == null || b == null) {
			return false;
		} else {
			return (a.x == b.x) && (a.y == b.y) && (a.z == b.z);
		}
	}

	public static javax.vecmath.Vector3f cast(final Vector3f v) {
		// Each cast builds a new vector, so changes to the result never reach the argument.
		return new javax.vecmath.Vector3f(v.getX(), v.getY(), v.getZ());
	}

	public static Vector3f cast(final javax.vecmath.Vector3f v) {
		return new Vector3f(v.x, v.y, v.z);
	}

	public static void serialize(final DataOutput output, final javax.vecmath.Vector3f vector) throws IOException {
		output.writeFloat(vector.x);
		output.writeFloat(vector.y);
		output.writeFloat(vector.z);
	}

	public static javax.vecmath.Vector3f deserialize(final DataInput input, final javax.vecmath.Vector3f vector) throws IOException {
		// Values are written into the given vector, which is returned for chaining.
		vector.x = input.readFloat();
		vector.y = input.readFloat();
		vector.z = input.readFloat();
		return vector;
	}

	public static Vector3f deserialize(final DataInput input, final Vector3f vector) throws IOException {
		vector.setX(input.readFloat());
		vector.setY(input.readFloat());
		vector.setZ(input.readFloat());
		return vector;
	}
}
