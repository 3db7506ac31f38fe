/*
 * Implemented by objects that a single boolean switches between two states.
 */
package dorlerel.pinball.world;

public interface Togglable {

	void set(boolean state);

}
