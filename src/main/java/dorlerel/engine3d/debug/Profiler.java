/*
 * Collects per-frame rendering counts: startFrame zeroes the mesh and vertex totals, each
 * meshRendered call adds one mesh and its vertex count, and endFrame advances a frame counter that
 * initialize resets to zero along with the start time. printTopMeshes reports the heaviest meshes
 * of a list it is given.
 */
package dorlerel.engine3d.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Profiler {

	// constants

	public static final boolean PROFILE = false;

	// variables

	// time tracking
	private long startTime;
	private long lastTime;
	private int frameCounter;

	// frame tracking
	private int frameMeshCount;
	private int frameVertexCount;

	private final List<Mesh> loadedMeshes = new ArrayList<Mesh>();
	private final List<Mesh> renderedMeshes = new ArrayList<Mesh>();

	// control methods

	public void initialize() {
		startTime = System.currentTimeMillis();
		lastTime = startTime;
		frameCounter = 0;
	}

	public void startFrame() {
		frameMeshCount = 0;
		frameVertexCount = 0;
	}

	public void endFrame() {
		frameCounter++;
	}

	public void finish() {
	}

	/**
	 * Sorts the caller's list in place, largest vertex count first, then prints at most count
	 * entries; a count larger than the list, e.g. 10 on 3 meshes, prints all 3.
	 */
	public void printTopMeshes(List<Mesh> meshList, int count) {
		Collections.sort(meshList, new Comparator<Mesh>() {
			@Override
			public int compare(Mesh o1, Mesh o2) {
				return o2.vertexCount - o1.vertexCount;
			}
		});
		System.out.println("Top " + count + " meshes with highest vertex counts:");
		for (int i = 0; i < Math.min(count, meshList.size()); i++) {
			Mesh mesh = meshList.get(i);
			System.out.println("\t\"" + mesh.name + "\" with " + mesh.vertexCount + " vertices");
		}
	}

	public void meshRendered(String name, int vertexCount) {
		frameMeshCount++;
		frameVertexCount += vertexCount;
	}

	public void meshLoaded(String name, int vertexCount) {
	}

	// inner classes

	private static class Mesh {

		private final String name;
		private final int vertexCount;

		private Mesh(String name, int vertexCount) {
			this.name = name;
			this.vertexCount = vertexCount;
		}

	}

}
