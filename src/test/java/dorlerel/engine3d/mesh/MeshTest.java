/*
 * Checks mesh loading through the binary cache and the geometry of polygons and triangles. Each
 * test starts and ends with the cache file deleted and the static cache state of ResourceManager
 * reset, so the first Mesh.get of a test acts as the first load pass of a new run. The cache test
 * writes a sphere in one pass, reads it back in a simulated next run and compares the two. The
 * other tests build polygons from hand-placed vertices and check their fan triangles, normals and
 * planes against worked cross products.
 */
package dorlerel.engine3d.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.pinball.util.Plane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.util.vector.Vector3f;

public class MeshTest {

	/**
	 * The file the first load pass writes its meshes to; its length is compared later to show that
	 * a later pass leaves it untouched.
	 */
	private static final File CACHE = new File("resources/generated.bin");

	/**
	 * Runs both before and after each test, so no test sees a cache left by another test or by an
	 * earlier run.
	 */
	@BeforeEach
	@AfterEach
	public void deleteCache() throws ReflectiveOperationException {
		CACHE.delete();
		newRun();
	}

	/**
	 * Only the first load pass of a run uses the cache; this starts the cache state as a new run.
	 */
	private static void newRun() throws ReflectiveOperationException {
		// The field is static (it is set with a null target); putting it back to false makes the
		// next Mesh.get behave as the first pass of a run.
		Field cachePassEnded = ResourceManager.class.getDeclaredField("cachePassEnded");
		cachePassEnded.setAccessible(true);
		cachePassEnded.set(null, false);
	}

	private static Vertex vertex(float x, float y, float z) {
		return new Vertex(new Vector3f(x, y, z));
	}

	private static void assertVector(Vector3f expected, Vector3f actual) {
		assertEquals(expected.x, actual.x, 1e-6f);
		assertEquals(expected.y, actual.y, 1e-6f);
		assertEquals(expected.z, actual.z, 1e-6f);
	}

	@Test
	public void cachedSphereReadsBackInTheNextRunAndLaterPassesBuildTheirOwn() throws ReflectiveOperationException {
		// Going through a MeshCache lambda lets the first pass either run the builder or read the
		// cache.
		Mesh.MeshCache sphere = () -> MeshUtil.createSphere(0.5f, 8, 12);
		ResourceManager resourceManager = new ResourceManager();
		Mesh written = Mesh.get(sphere);
		// The cache length is taken after update(), the point at which the test expects the
		// written pass to be on disk.
		resourceManager.update();
		long cacheLength = CACHE.length();
		newRun();
		// A builder that throws proves the second run takes the mesh from the file instead of
		// building it.
		Mesh read = Mesh.get(() -> {
			throw new AssertionError("the mesh should come from the cache");
		});
		resourceManager.update();

		Triangle[] expected = written.getTriangles();
		Triangle[] actual = read.getTriangles();
		// Triangles are compared one by one to within 1e-6; only the x texture coordinate is
		// checked.
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].isSmooth(), actual[i].isSmooth());
			assertVector(expected[i].getNormal(), actual[i].getNormal());
			for (int v = 0; v < 3; v++) {
				Vertex e = expected[i].getVertices()[v];
				Vertex a = actual[i].getVertices()[v];
				assertVector(e.getPosition(), a.getPosition());
				assertVector(e.getNormal(), a.getNormal());
				assertVector(e.getTangent(), a.getTangent());
				assertEquals(e.getTextureCoordinates().x, a.getTextureCoordinates().x, 1e-6f);
			}
		}
		assertTrue(read.hasTextureCoordinates() && read.hasTangent() && !read.hasColor());
		// Vertices shared between triangles stay shared.
		assertEquals(written.getAllVertices().size(), read.getAllVertices().size());

		// A later pass (F5, F6, hot swap) loads other meshes in another order: it builds its own
		// and leaves the cache as the start wrote it.
		Mesh own = MeshUtil.createSphere(0.5f, 4, 6);
		// Getting back the same instance shows that this pass ran its own builder rather than
		// reading the cache.
		assertSame(own, Mesh.get(() -> own));
		resourceManager.update();
		// An unchanged length shows the later pass wrote nothing over the cache.
		assertEquals(cacheLength, CACHE.length());
	}

	@Test
	public void polygonSplitsIntoFanWithItsNormalAndSmoothFlag() {
		// Five vertices make a fan of 5 - 2 = 3 triangles, all sharing vertex 0: (0,1,2), (0,2,3),
		// (0,3,4).
		Vertex[] square = {vertex(0, 0, 0), vertex(1, 0, 0), vertex(1, 0, -1), vertex(0, 0, -1), vertex(-0.5f, 0, -0.5f)};
		Polygon polygon = new Polygon(square);
		polygon.setSmooth(true);
		// The caller's array slot is overwritten after construction; a triangle through (9,9,9)
		// would fail the upward-normal check below, so the polygon's triangles must not see this
		// change.
		square[0] = vertex(9, 9, 9);

		Triangle[] triangles = polygon.toTriangles();
		assertEquals(3, triangles.length);
		for (int i = 0; i < 3; i++) {
			assertSame(polygon.getVertex(0), triangles[i].getV1());
			assertSame(polygon.getVertex(i + 1), triangles[i].getV2());
			assertSame(polygon.getVertex(i + 2), triangles[i].getV3());
			assertTrue(triangles[i].isSmooth());
			// Counter-clockwise seen from above faces up.
			assertVector(new Vector3f(0, 1, 0), triangles[i].getNormal());
		}
		// Each call builds new triangles rather than returning the same ones again.
		assertNotSame(triangles[0], polygon.toTriangles()[0]);
		// Fewer than three vertices give no triangles and no error.
		assertEquals(0, new Polygon(vertex(0, 0, 0), vertex(1, 0, 0)).toTriangles().length);
	}

	@Test
	public void explicitNormalIsCopiedToEachTriangle() {
		Vector3f normal = new Vector3f(0, 0, 1);
		Triangle triangle = new Polygon(normal, vertex(0, 0, 0), vertex(1, 0, 0), vertex(0, 1, 0)).toTriangles()[0];
		assertVector(normal, triangle.getNormal());
		// The values are equal but the object differs: the triangle holds a copy of the normal,
		// not the caller's vector.
		assertNotSame(normal, triangle.getNormal());
	}

	@Test
	public void zeroAreaTriangleHasZeroNormal() {
		// Two equal vertices make the edge cross product zero, and the expected normal is the zero
		// vector, not a unit vector.
		Triangle triangle = new Triangle(vertex(0, 0, 0), vertex(1, 0, 0), vertex(1, 0, 0));
		assertVector(new Vector3f(), triangle.getNormal());
		// A sphere pole: the first fan triangle has no area, so the polygon takes the next one's.
		Polygon pole = new Polygon(vertex(0, 1, 0), vertex(0, 1, 0), vertex(1, 0, 0), vertex(0, 0, 1));
		// The second fan triangle from (0,1,0) has edges (1,-1,0) and (0,-1,1), whose cross
		// product is (-1,-1,-1); normalized, each component is -sqrt(1/3).
		float third = (float) Math.sqrt(1 / 3.0);
		assertVector(new Vector3f(-third, -third, -third), pole.toTriangles()[0].getNormal());
		// The polygon's plane takes the same fallback normal.
		assertVector(new Vector3f(-third, -third, -third), pole.getPlane().normal);
	}

	@Test
	public void planeHoldsThePolygonPoints() {
		// The edges (0,0,1) and (1,0,1) cross to (0,1,0), and d = -n.p = -2 for p = (0,2,0).
		Polygon floor = new Polygon(vertex(0, 2, 0), vertex(0, 2, 1), vertex(1, 2, 1));
		Plane plane = floor.getPlane();
		// Counter-clockwise seen from above: the normal points up, and n.p + d = 0 on the plane.
		assertVector(new Vector3f(0, 1, 0), plane.normal);
		assertEquals(-2, plane.distance, 1e-6f);
		// Any point with y = 2 lies on the plane: 1*2 + (-2) = 0.
		assertEquals(0, Vector3f.dot(plane.normal, new Vector3f(5, 2, -3)) + plane.distance, 1e-6f);
	}

}
