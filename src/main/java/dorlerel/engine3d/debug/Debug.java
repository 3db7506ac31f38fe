/*
 * Holds one process-wide profiler and trail visualizer behind static accessors; initialize must
 * run before either is used, with a current GL context, because the visualizer creates its shader
 * and buffers there.
 */
package dorlerel.engine3d.debug;

import dorlerel.engine3d.gl.resource.ResourceManager;

public class Debug {

	// constants

	private static final Profiler profiler = new Profiler();
	private static final TrailVisualizer trailVisualizer = new TrailVisualizer();

	// control methods

	public static Profiler getProfiler() {
		return profiler;
	}

	public static TrailVisualizer getTrailVisualizer() {
		return trailVisualizer;
	}

	public static void initialize(ResourceManager resourceManager) {
		profiler.initialize();
		trailVisualizer.initialize(resourceManager);
	}

	public static void finish() {
		profiler.finish();
	}

}
