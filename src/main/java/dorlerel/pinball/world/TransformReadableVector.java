/*
 * Presents a vector that is worked out from a source vector on every read. Each accessor calls
 * transform on the source again, so the result follows later changes to the source and nothing is
 * cached. Subclasses supply only transform.
 */
package dorlerel.pinball.world;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector;
import org.lwjgl.util.vector.Vector3f;

public abstract class TransformReadableVector implements ReadableVector3f {

	private final ReadableVector3f source;

	public TransformReadableVector(ReadableVector3f source) {
		this.source = source;
	}

	public float getX() {
		return transform(source).getX();
	}

	public float getY() {
		return transform(source).getY();
	}

	public float getZ() {
		return transform(source).getZ();
	}

	public float length() {
		return transform(source).length();
	}

	public float lengthSquared() {
		return transform(source).lengthSquared();
	}

	public Vector store(FloatBuffer buf) {
		return transform(source).store(buf);
	}

	/**
	 * Runs once per accessor call, so reading getX, getY and getZ in turn transforms the source
	 * three times.
	 */
	abstract public Vector3f transform(ReadableVector3f source);

}
