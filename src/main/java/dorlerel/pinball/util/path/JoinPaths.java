/*
 * Flattens several multi-paths into one list of paths, in argument order; a single Path
 * contributes itself once.
 */
package dorlerel.pinball.util.path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinPaths implements MultiPath {
	private final List<Path> paths = new ArrayList<>();
	
	public JoinPaths(MultiPath... paths) {
		for (MultiPath mp : paths) {
			for (Path p : mp) {
				this.paths.add(p);
			}
		}
	}
	
	public Iterator<Path> iterator() {
		return paths.iterator();
	}
}
