/*
 * Holds one path position; the normal starts null, and the tangent too unless given, both filled
 * in later by AbstractPath.
 */
package dorlerel.pinball.util.path;

import org.lwjgl.util.vector.Vector2f;

public class PathPoint {
	public final Vector2f position;
	public Vector2f tangent;
	public Vector2f normal;
	
	public PathPoint(Vector2f position, Vector2f tangent) {
		this.position = position;
		this.tangent = tangent;
	}
	public PathPoint(Vector2f position) {
		this(position, null);
	}
}
