/*
 * Anything that can report its current position as a read-only vector.
 */
package dorlerel.pinball.world;

import org.lwjgl.util.vector.ReadableVector3f;

public interface Positioned {
    public ReadableVector3f getPosition();
}
