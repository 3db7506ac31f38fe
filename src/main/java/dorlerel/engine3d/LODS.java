/*
 * Stores one value per detail level in a hash map and resolves lookups by walking up the level's
 * parent chain, so a level without its own entry inherits from the nearest ancestor that has one;
 * the fluent setters return this for chaining.
 */
package dorlerel.engine3d;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import dorlerel.pinball.rendering.DetailLevel;

public class LODS<T> implements LOD<T> {

	private final Map<DetailLevel, T> values = new HashMap<DetailLevel, T>();

	public LODS() {
	}

	public LODS(T defaultValue) {
		put(DetailLevel.DEFAULT, defaultValue);
	}

	@Override
	public T get(DetailLevel level) {
		// Stays null when no level up the chain has an entry; a key mapped to null also ends the
		// search and yields null.
		T result = null;
		while (level != null) {
			if (values.containsKey(level)) {
				result = values.get(level);
				break;
			}
			level = level.getParent();
		}
		return result;
	}

	@Override
	public Collection<DetailLevel> getLevels() {
		return values.keySet();
	}

	public void put(DetailLevel level, T value) {
		values.put(level, value);
	}

	public LODS<T> low(T value) {
		put(DetailLevel.LOW, value);
		return this;
	}

	public LODS<T> physics(T value) {
		put(DetailLevel.PHYSICS, value);
		return this;
	}

	public LODS<T> top(T value) {
		put(DetailLevel.TOPVIEW, value);
		return this;
	}

}
