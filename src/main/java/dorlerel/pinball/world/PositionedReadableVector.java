/*
 * A live read-only view of an object's position: each call asks the object again, so the values
 * follow it as it moves.
 */
package dorlerel.pinball.world;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector;

public class PositionedReadableVector implements ReadableVector3f {
    private final Positioned object;

    public PositionedReadableVector(Positioned object) {
        this.object = object;
    }

    public float getX() {
        return object.getPosition().getX();
    }

    public float getY() {
        return object.getPosition().getY();
    }

    public float getZ() {
        return object.getPosition().getZ();
    }

    public float length() {
        return object.getPosition().length();
    }

    public float lengthSquared() {
        return object.getPosition().lengthSquared();
    }

    public Vector store(FloatBuffer buffer) {
        // Writes the current position into the buffer and returns whatever the underlying vector's
        // store returns.
        return object.getPosition().store(buffer);
    }
}
