/*
 * Contract for values that vary by detail level, listing the levels supplied.
 */
package dorlerel.engine3d;

import java.util.Collection;

import dorlerel.pinball.rendering.DetailLevel;

public interface LOD<T> {

	T get(DetailLevel level);

	Collection<DetailLevel> getLevels();

}
