package dorlerel.pinball.util.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;

import org.junit.jupiter.api.Test;

public class ShapePathTest {

	@Test
	public void strokedPolylineHasAUnitTangentAtEveryPoint() {
		// The start ramp border: a thin round-joined stroke along a straight line with a point in
		// its middle, whose join the JDK's stroker draws as a spike.
		GeneralPath path = new GeneralPath();
		path.moveTo(0.2801f, -0.150f);
		path.lineTo(0.2801f, -0.628275f);
		path.lineTo(0.2801f, -0.8332499f);
		BasicStroke stroke = new BasicStroke(0.00125f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

		int points = 0;
		for (Path outline : new ShapePath(stroke.createStrokedShape(path), 0.002f, false)) {
			for (PathPoint point : outline.getPoints()) {
				assertEquals(1, point.tangent.length(), 1e-5f);
				assertEquals(1, point.normal.length(), 1e-5f);
				points++;
			}
		}
		assertTrue(points >= 4);
	}

}
