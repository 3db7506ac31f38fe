/*
 * A group of paths, traversed by iterating over its member paths.
 */
package dorlerel.pinball.util.path;

public interface MultiPath extends Iterable<Path> {}
