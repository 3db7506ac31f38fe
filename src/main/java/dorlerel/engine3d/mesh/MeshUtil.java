/*
 * Static builders that assemble Vertex, Polygon and Triangle objects into Mesh instances (flat
 * quads, boxes, bevelled boxes, latitude/longitude spheres, extruded rubber bands), plus helpers
 * that transform triangle arrays: concatenation, mirroring, inside-out inversion, polygon
 * triangulation and bounding-box measurement. Builders first create the vertices, then group them
 * into polygons with an explicit face normal, and either pass the polygons straight to Mesh or
 * triangulate them with splitToTriangles and join the pieces with merge. The bevelled box reuses
 * the same Vertex objects across its faces, edge strips and corner triangles. mirror and inverse
 * both reverse each triangle's vertex order (V3, V2, V1) while reflecting or negating positions
 * and normals.
 */
package dorlerel.engine3d.mesh;

import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorlerel.pinball.util.path.BasicPath;
import dorlerel.pinball.util.path.MultiPath;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MeshUtil {

	/**
	 * Private so the class is never instantiated; every member is static.
	 */
	private MeshUtil() {
	}

	/**
	 * Builds one quad in the plane at height z; the polygon takes vertices in order 0, 1, 3, 2,
	 * which walks the perimeter (x1,y1) to (x2,y1) to (x2,y2) to (x1,y2) instead of zigzagging
	 * across it.
	 */
	public static Mesh createQuad(float x1, float y1, float x2, float y2,
			float z, boolean inverseTextureV) {
		// With inverseTextureV false, v is 0 along y1 and 1 along y2; true swaps them, so v is 1
		// at y1 and 0 at y2.
		float vInverse = inverseTextureV ? 1f : 0f;
		float vMirror = inverseTextureV ? 0f : 1f;
		Vertex[] vertices = new Vertex[] {
				new Vertex(new Vector3f(x1, y1, z), new Vector2f(0, vInverse)),
				new Vertex(new Vector3f(x2, y1, z), new Vector2f(1, vInverse)),
				new Vertex(new Vector3f(x1, y2, z), new Vector2f(0, vMirror)),
				new Vertex(new Vector3f(x2, y2, z), new Vector2f(1, vMirror)) };
		// The face normal is fixed at +z whatever the order of the corners.
		Polygon[] polygons = new Polygon[] { new Polygon(new Vector3f(0, 0, 1),
				vertices[0], vertices[1], vertices[3], vertices[2]) };
		return new Mesh(false, polygons);
	}

	public static Mesh createQuad(float x1, float y1, float x2, float y2, float z) {
		return createQuad(x1, y1, x2, y2, z, false);
	}

	public static Mesh createQuad() {
		return createQuad(0, 0, 1, 1, 0);
	}

	public static Mesh createCube(float size) {
		// The box spans -size to +size on each axis, so size 1 gives an edge length of 2.
		return createCube(-size, -size, -size, size, size, size);
	}

	public static Mesh createCube(float x1, float y1, float z1, float x2,
			float y2, float z2) {
		// Corner index bits select the upper bound per axis: bit 0 picks x2, bit 1 y2, bit 2 z2,
		// so index 5 is (x2, y1, z2). Texture coordinates follow only x and y, so the side faces
		// get a constant u or v along one direction.
		Vertex[] vertices = new Vertex[] {
				new Vertex(new Vector3f(x1, y1, z1), new Vector2f(0, 0)),
				new Vertex(new Vector3f(x2, y1, z1), new Vector2f(1, 0)),
				new Vertex(new Vector3f(x1, y2, z1), new Vector2f(0, 1)),
				new Vertex(new Vector3f(x2, y2, z1), new Vector2f(1, 1)),
				new Vertex(new Vector3f(x1, y1, z2), new Vector2f(0, 0)),
				new Vertex(new Vector3f(x2, y1, z2), new Vector2f(1, 0)),
				new Vertex(new Vector3f(x1, y2, z2), new Vector2f(0, 1)),
				new Vertex(new Vector3f(x2, y2, z2), new Vector2f(1, 1)) };
		// Each corner vertex is shared by three faces and carries no normal of its own; the
		// per-face normal is held only by each Polygon.
		Polygon[] polygons = new Polygon[] {
				new Polygon(new Vector3f(0, 0, -1), vertices[1], vertices[0],
						vertices[2], vertices[3]),
				new Polygon(new Vector3f(-1, 0, 0), vertices[0], vertices[4],
						vertices[6], vertices[2]),
				new Polygon(new Vector3f(0, 0, 1), vertices[4], vertices[5],
						vertices[7], vertices[6]),
				new Polygon(new Vector3f(1, 0, 0), vertices[5], vertices[1],
						vertices[3], vertices[7]),
				new Polygon(new Vector3f(0, 1, 0), vertices[6], vertices[7],
						vertices[3], vertices[2]),
				new Polygon(new Vector3f(0, -1, 0), vertices[0], vertices[1],
						vertices[5], vertices[4]) };
		return new Mesh(false, polygons);
	}

	public static Mesh createRoundedCube(float corner) {
		return createRoundedCube(1, 1, 1, corner);
	}

	public static Mesh createRoundedCube(float width, float height,
			float depth, float corner) {
		// Texture coordinates are inset by corner as a fraction of the texture, while positions
		// are inset by corner in world units; with width 1 and corner 0.1 the front face spans x
		// 0.1 to 0.9 and u 0.1 to 0.9.
		float uMax = 1f - corner;
		float vMax = 1f - corner;
		float xLeft = corner;
		float yTop = corner;
		float zBack = corner;
		float xRight = width - corner;
		float yBottom = height - corner;
		float zFront = depth - corner;

		// Front lies on the z = 0 plane facing -z, and back lies on z = depth facing +z.
		Vector3f nFront = new Vector3f(0f, 0f, -1f);
		Vector3f nBack = new Vector3f(0f, 0f, 1f);
		Vector3f nBottom = new Vector3f(0f, -1f, 0f);
		Vector3f nTop = new Vector3f(0f, 1f, 0f);
		Vector3f nLeft = new Vector3f(-1f, 0f, 0f);
		Vector3f nRight = new Vector3f(1f, 0f, 0f);

		// Each main face is an inset rectangle on the box's outer plane; its vertex normals equal
		// the face normal, and the edge strips and corner triangles below reuse these same Vertex
		// objects.
		Polygon faceFront = new Polygon(nFront, new Vertex(new Vector3f(xRight,
				yTop, 0), new Vector2f(uMax, corner), nFront), new Vertex(
				new Vector3f(xLeft, yTop, 0), new Vector2f(corner, corner),
				nFront), new Vertex(new Vector3f(xLeft, yBottom, 0),
				new Vector2f(corner, vMax), nFront), new Vertex(new Vector3f(
				xRight, yBottom, 0), new Vector2f(uMax, vMax), nFront));
		Polygon faceBack = new Polygon(nBack, new Vertex(new Vector3f(xLeft,
				yTop, depth), new Vector2f(corner, corner), nBack), new Vertex(
				new Vector3f(xRight, yTop, depth), new Vector2f(uMax, corner),
				nBack), new Vertex(new Vector3f(xRight, yBottom, depth),
				new Vector2f(uMax, vMax), nBack), new Vertex(new Vector3f(
				xLeft, yBottom, depth), new Vector2f(corner, vMax), nBack));
		// The left face lies on x = 0, so all of its u values are 0; the right face on x = width
		// uses u = 1.
		Polygon faceLeft = new Polygon(nLeft, new Vertex(new Vector3f(0, yTop, zBack),
				new Vector2f(0, corner), nLeft), new Vertex(new Vector3f(0, yTop,
				zFront), new Vector2f(0, corner), nLeft), new Vertex(
				new Vector3f(0, yBottom, zFront), new Vector2f(0, vMax), nLeft),
				new Vertex(new Vector3f(0, yBottom, zBack), new Vector2f(0,
						vMax), nLeft));
		Polygon faceRight = new Polygon(nRight, new Vertex(new Vector3f(width, yTop,
				zFront), new Vector2f(1, corner), nRight), new Vertex(
				new Vector3f(width, yTop, zBack), new Vector2f(1, corner), nRight),
				new Vertex(new Vector3f(width, yBottom, zBack), new Vector2f(
						1, vMax), nRight), new Vertex(new Vector3f(width,
						yBottom, zFront), new Vector2f(1, vMax), nRight));
		Polygon faceBottom = new Polygon(nBottom, new Vertex(new Vector3f(xRight, 0,
				zFront), new Vector2f(uMax, 0), nBottom), new Vertex(new Vector3f(
				xLeft, 0, zFront), new Vector2f(corner, 0), nBottom),
				new Vertex(new Vector3f(xLeft, 0, zBack), new Vector2f(corner, 0),
						nBottom), new Vertex(new Vector3f(xRight, 0, zBack),
						new Vector2f(uMax, 0), nBottom));
		Polygon faceTop = new Polygon(nTop, new Vertex(new Vector3f(xLeft, height,
				zFront), new Vector2f(corner, 1), nTop), new Vertex(
				new Vector3f(xRight, height, zFront), new Vector2f(uMax,
						1), nTop), new Vertex(new Vector3f(xRight, height,
				zBack), new Vector2f(uMax, 1), nTop), new Vertex(
				new Vector3f(xLeft, height, zBack), new Vector2f(corner,
						1), nTop));

		// One triangle closes each of the eight box corners, where three faces meet.
		int nCornerTriangles = 8;
		Triangle[] trianglesFaces = splitToTriangles(faceFront, faceBack,
				faceLeft, faceRight, faceBottom, faceTop);
		// one polygon for each of the 12 cube edges
		Polygon[] cornerPolygons = new Polygon[12];
		Triangle[] trianglesCorners = new Triangle[nCornerTriangles];

		int nCorner = 0;
		// Each edge strip joins the two vertices along one face's edge to the matching two
		// vertices of the neighbouring face, ordered so the quad runs around the bevel between
		// them.
		cornerPolygons[nCorner++] = new Polygon(faceBack.getVertex(3),
				faceBack.getVertex(2), faceTop.getVertex(1), faceTop.getVertex(0));
		cornerPolygons[nCorner++] = new Polygon(faceBack.getVertex(1),
				faceBack.getVertex(0), faceBottom.getVertex(1), faceBottom.getVertex(0));
		cornerPolygons[nCorner++] = new Polygon(faceBack.getVertex(0),
				faceBack.getVertex(3), faceLeft.getVertex(2), faceLeft.getVertex(1));
		cornerPolygons[nCorner++] = new Polygon(faceBack.getVertex(2),
				faceBack.getVertex(1), faceRight.getVertex(0),
				faceRight.getVertex(3));

		cornerPolygons[nCorner++] = new Polygon(faceFront.getVertex(3),
				faceFront.getVertex(2), faceTop.getVertex(3), faceTop.getVertex(2));
		cornerPolygons[nCorner++] = new Polygon(faceFront.getVertex(1),
				faceFront.getVertex(0), faceBottom.getVertex(3), faceBottom.getVertex(2));
		cornerPolygons[nCorner++] = new Polygon(faceFront.getVertex(2),
				faceFront.getVertex(1), faceLeft.getVertex(0), faceLeft.getVertex(3));
		cornerPolygons[nCorner++] = new Polygon(faceFront.getVertex(0),
				faceFront.getVertex(3), faceRight.getVertex(2),
				faceRight.getVertex(1));

		cornerPolygons[nCorner++] = new Polygon(faceLeft.getVertex(3),
				faceLeft.getVertex(2), faceTop.getVertex(0), faceTop.getVertex(3));
		cornerPolygons[nCorner++] = new Polygon(faceTop.getVertex(2),
				faceTop.getVertex(1), faceRight.getVertex(3), faceRight.getVertex(2));
		cornerPolygons[nCorner++] = new Polygon(faceRight.getVertex(1),
				faceRight.getVertex(0), faceBottom.getVertex(0),
				faceBottom.getVertex(3));
		cornerPolygons[nCorner++] = new Polygon(faceBottom.getVertex(2),
				faceBottom.getVertex(1), faceLeft.getVertex(1), faceLeft.getVertex(0));

		int nCornerTriangle = 0;
		// Each corner triangle links the three face vertices nearest one box corner: this one uses
		// back (xLeft, yTop, depth), left (0, yTop, zFront) and bottom (xLeft, 0, zFront), all
		// next to the corner at (0, 0, depth).
		trianglesCorners[nCornerTriangle++] = new Triangle(faceBack.getVertex(0),
				faceLeft.getVertex(1), faceBottom.getVertex(1));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceBack.getVertex(1),
				faceBottom.getVertex(0), faceRight.getVertex(0));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceBack.getVertex(2),
				faceRight.getVertex(3), faceTop.getVertex(1));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceBack.getVertex(3),
				faceTop.getVertex(0), faceLeft.getVertex(2));

		trianglesCorners[nCornerTriangle++] = new Triangle(faceFront.getVertex(0),
				faceRight.getVertex(1), faceBottom.getVertex(3));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceFront.getVertex(1),
				faceBottom.getVertex(2), faceLeft.getVertex(0));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceFront.getVertex(2),
				faceLeft.getVertex(3), faceTop.getVertex(3));
		trianglesCorners[nCornerTriangle++] = new Triangle(faceFront.getVertex(3),
				faceTop.getVertex(2), faceRight.getVertex(2));

		Triangle[] trianglesCornerPolygons = splitToTriangles(cornerPolygons);
		// Face triangles come first, then edge strips, then corner triangles.
		Triangle[] triangles = MeshUtil.merge(trianglesFaces,
				trianglesCornerPolygons, trianglesCorners);
		return new Mesh(true, triangles);
	}

	/**
	 * @param latitudeBands
	 *            number of stripes going from top to bottom <br />
	 *            e.g. 2 for north and south pole
	 * @param longitudeBands
	 *            number of stripes going around <br />
	 *            e.g. 3 for a triangle
	 */
	public static List<Polygon> createSpherePolygons(Vector3f center, float radius,
			int latitudeBands, int longitudeBands,
			boolean generateTextureCoordinates, boolean generateTangents) {
		// The vertex grid has latitudeBands rows by longitudeBands columns, stored row-major. Row
		// 0 sits at latAngle 0 (y = +radius) and the last row at pi (y = -radius), so each pole
		// row holds longitudeBands vertices at the same point. latitudeBands of 1 makes the
		// divisor in latAngle zero, and the angle becomes NaN.
		Vertex[] vertices = new Vertex[latitudeBands * longitudeBands];

		int nVertex = 0;
		for (int latNumber = 0; latNumber < latitudeBands; latNumber++) {
			for (int longNumber = 0; longNumber < longitudeBands; longNumber++) {
				// Columns step by 2*pi/longitudeBands and stop before 2*pi, so no column repeats
				// column 0; the modulo below closes the seam.
				double longAngle = longNumber * 2 * Math.PI / longitudeBands;
				double latAngle = latNumber * Math.PI / (latitudeBands - 1);

				// calculate sphere coordinates
				float sinLong = (float) Math.sin(longAngle);
				float cosLong = (float) Math.cos(longAngle);
				float sinLat = (float) Math.sin(latAngle);
				float cosLat = (float) Math.cos(latAngle);

				// Longitude 0 points along +z. With 3 latitude bands, row 1 gets latAngle pi/2,
				// the equator, where y is 0.
				float x = sinLong * sinLat * radius;
				float y = cosLat * radius;
				float z = cosLong * sinLat * radius;
				// v divides by latitudeBands, so with 3 bands the rows get v of 0, 1/3 and 2/3; u
				// runs from 0 to (longitudeBands-1)/longitudeBands.
				float u = (float) longNumber / longitudeBands;
				float v = (float) latNumber / latitudeBands;
				float nX = sinLong * sinLat;
				float nY = cosLat;
				float nZ = cosLong * sinLat;
				// The tangent is the unit direction of increasing longitude. The binormal is the
				// negated derivative of the normal with respect to latAngle, so it points toward
				// the +y pole.
				float tX = cosLong;
				float tY = 0;
				float tZ = -sinLong;
				float bX = -sinLong * cosLat;
				float bY = sinLat;
				float bZ = -cosLong * cosLat;

				Vector3f position = new Vector3f(center.x + x, center.y + y,
						center.z + z);
				Vector3f normal = new Vector3f(nX, nY, nZ);
				// When a flag is off, the matching values reach the Vertex constructor as null.
				Vector2f textureCoordinate = null;
				Vector3f tangent = null;
				Vector3f binormal = null;

				if (generateTextureCoordinates)
					textureCoordinate = new Vector2f(u, v);

				if (generateTangents) {
					tangent = new Vector3f(tX, tY, tZ);
					binormal = new Vector3f(bX, bY, bZ);
				}

				vertices[nVertex] = new Vertex(position, textureCoordinate,
						normal, tangent, binormal);
				nVertex++;
			}
		}
		List<Polygon> result = new ArrayList<Polygon>();
		// There are latitudeBands - 1 rings of quads between adjacent rows. In the pole rings two
		// corners share one position, so those quads collapse to triangles in space.
		for (int latNumber = 0; latNumber < latitudeBands - 1; latNumber++) {
			for (int longNumber = 0; longNumber < longitudeBands; longNumber++) {
				Vertex vertex1 = vertices[latNumber * longitudeBands + longNumber];
				// The modulo wraps the last column back to column 0. For example, with 4 columns,
				// column 3 pairs with column 0.
				Vertex vertex2 = vertices[latNumber * longitudeBands
						+ (longNumber + 1) % longitudeBands];
				Vertex vertex3 = vertices[(latNumber + 1) * longitudeBands
						+ longNumber];
				Vertex vertex4 = vertices[(latNumber + 1) * longitudeBands
						+ (longNumber + 1) % longitudeBands];

				// The face normal is the unit direction at the quad's angular middle: longitude
				// (2k+1)*pi/longitudeBands lies halfway between columns k and k+1, and latitude
				// uses row + 0.5. Multiplying by radius/radius leaves each value unchanged for any
				// nonzero radius.
				float midsX = (float) (Math.sin((longNumber * 2 + 1) * Math.PI
						/ longitudeBands) * Math.sin((latNumber + 0.5f) * Math.PI
						/ (latitudeBands - 1)));
				float midsY = (float) Math.cos((latNumber + 0.5f) * Math.PI
						/ (latitudeBands - 1));
				float midsZ = (float) (Math.cos((longNumber * 2 + 1) * Math.PI
						/ longitudeBands) * Math.sin((latNumber + 0.5f)
						* Math.PI / (latitudeBands - 1)));
				Vector3f normal = new Vector3f(midsX * radius/radius, midsY
						* radius/radius, midsZ *radius/ radius);

				// The order 1, 3, 4, 2 walks the quad's perimeter: down a column, across, and back
				// up.
				result.add(new Polygon(normal, vertex1, vertex3, vertex4, vertex2));
			}
		}
		return result;
	}

	public static Mesh createSphere(float radius, int latitudeBands,
			int longitudeBands) {
		// The sphere is centred at the origin, with texture coordinates and tangents generated.
		List<Polygon> polygons = createSpherePolygons(new Vector3f(0, 0, 0),
				radius, latitudeBands, longitudeBands, true, true);
		return new Mesh(true, polygons.toArray(new Polygon[polygons.size()]));
	}

	/**
	 * @return merged array
	 */
	public static Triangle[] merge(Triangle[]... arrays) {
		// The total length is summed first, then each array is copied in argument order; empty
		// arrays add nothing, and no arguments yields an empty array.
		int size = 0;
		for (Triangle[] array : arrays)
			size += array.length;
		Triangle[] result = new Triangle[size];
		int pos = 0;
		for (Triangle[] array : arrays) {
			System.arraycopy(array, 0, result, pos, array.length);
			pos += array.length;
		}
		return result;
	}

	/**
	 * @return mirrored triangles together with original ones
	 */
	public static Triangle[] mirrorHorizontal(Triangle... triangles) {
		return mirror(triangles, true);
	}

	/**
	 * @return mirrored triangles together with original ones
	 */
	public static Triangle[] mirrorVertical(Triangle... triangles) {
		return mirror(triangles, false);
	}

	private static Triangle[] mirror(Triangle[] triangles, boolean horizontal) {
		// Vertices are keyed in the map so that a vertex shared by several triangles is mirrored
		// only once. The mirrored triangles then share mirrored vertices just as the originals
		// shared theirs.
		Map<Vertex, Vertex> mirroredVertices = new HashMap<Vertex, Vertex>();
		Triangle[] mirroredTriangles = new Triangle[triangles.length];
		int nTriangle = 0;
		for (Triangle triangle : triangles) {
			for (Vertex vertex : triangle.getVertices()) {
				if (mirroredVertices.containsKey(vertex))
					continue;
				Vector3f oPos = vertex.getPosition();
				Vector3f oNormal = vertex.getNormal();
				Vector3f position;
				Vector3f normal;
				if (horizontal) {
					position = new Vector3f(-oPos.x, oPos.y, oPos.z);
					normal = new Vector3f(-oNormal.x, oNormal.y, oNormal.z);
				} else {
					position = new Vector3f(oPos.x, -oPos.y, oPos.z);
					normal = new Vector3f(oNormal.x, -oNormal.y, oNormal.z);
				}
				// The mirrored vertex keeps the original texture coordinates; tangent and binormal
				// are not passed on.
				Vertex mirroredVertex = new Vertex(position,
						vertex.getTextureCoordinates(), normal);
				mirroredVertices.put(vertex, mirroredVertex);
			}
			// A reflection flips winding, so the vertices are taken in reverse order (V3, V2, V1)
			// to restore the facing of each triangle.
			Triangle mirroredTriangle = new Triangle(mirroredVertices.get(triangle
					.getV3()), mirroredVertices.get(triangle.getV2()),
					mirroredVertices.get(triangle.getV1()));
			mirroredTriangles[nTriangle++] = mirroredTriangle;

		}
		// The originals come first, then their mirrors, so the result holds twice as many
		// triangles as the input.
		return merge(triangles, mirroredTriangles);
	}

	/**
	 * A null normal passes through as null. Equal normals share one negated vector through the
	 * map; for example, (0, 0, 1) becomes (0, 0, -1).
	 */
	private static Vector3f mapNormal(Vector3f normal,
			Map<Vector3f, Vector3f> mappedNormal) {
		if (normal == null)
			return null;
		Vector3f inverse;
		if (mappedNormal.containsKey(normal))
			inverse = mappedNormal.get(normal);
		else {
			inverse = new Vector3f(-normal.x, -normal.y, -normal.z);
			mappedNormal.put(normal, inverse);
		}
		return inverse;
	}

	private static Vertex mapNormal(Vertex vertex,
			Map<Vector3f, Vector3f> mappedNormals) {
		// A vertex with no normal is returned as the same object. Otherwise a new Vertex keeps
		// position and texture coordinates and carries the negated normal, without tangent or
		// binormal.
		if (vertex.getNormal() == null)
			return vertex;
		return new Vertex(vertex.getPosition(), vertex.getTextureCoordinates(),
				mapNormal(vertex.getNormal(), mappedNormals));
	}

	/**
	 * Turns the mesh inside out: each triangle's vertex order is reversed, and both its vertex
	 * normals and its face normal are negated. The triangle count and order stay the same.
	 */
	public static Mesh inverse(Mesh mesh) {
		HashMap<Vector3f, Vector3f> mappedNormals = new HashMap<Vector3f, Vector3f>();
		Triangle[] triangles = mesh.getTriangles();
		Triangle[] result = new Triangle[triangles.length];
		for (int i = 0; i < triangles.length; i++) {
			Triangle triangle = triangles[i];
			Vertex inverseV3 = mapNormal(triangle.getV3(), mappedNormals);
			Vertex inverseV2 = mapNormal(triangle.getV2(), mappedNormals);
			Vertex inverseV1 = mapNormal(triangle.getV1(), mappedNormals);

			Vector3f baseNormal = mapNormal(triangle.getNormal(), mappedNormals);
			Triangle inverseTriangle = new Triangle(inverseV3, inverseV2,
					inverseV1, baseNormal);
			result[i] = inverseTriangle;
		}
		return new Mesh(false, result);
	}

	/**
	 * The polygons' triangles are flattened in input order.
	 */
	public static Triangle[] splitToTriangles(Polygon... polygons) {
		List<Triangle> result = new ArrayList<Triangle>();
		for (Polygon polygon : polygons)
			result.addAll(Arrays.asList(polygon.toTriangles()));
		return result.toArray(new Triangle[result.size()]);
	}

	public static Mesh createRubberBand(List<Vector2f> controlPoints, float height, float width) {
		// The control points are wrapped in a BasicPath and passed on to the MultiPath overload.
		BasicPath multiPath = new BasicPath(controlPoints, true, true);
		return createRubberBand(multiPath, height, width);
	}

	public static Mesh createRubberBand(MultiPath multiPath, float height, float width) {
		// The cross-section is an ellipse whose bounding box starts at (0, height), 0.003 wide and
		// width tall; it is extruded along the path by ShapeMesh.
		ShapePath shape = new ShapePath(new Ellipse2D.Float(0, height, 0.003f, width),
				0.0005f, true);
		return ShapeMesh.createExturedMesh(shape, multiPath);
	}

	/**
	 * Returns {minX, minY, minZ, sizeX, sizeY, sizeZ}; vertices at (1,2,3) and (4,6,3) give {1, 2,
	 * 3, 3, 4, 0}. For a mesh with no vertices, each size works out to -Float.MAX_VALUE -
	 * Float.MAX_VALUE, which overflows to negative infinity.
	 */
	public static float[] getBounds(Mesh mesh) {
		float x1 = Float.MAX_VALUE;
		float y1 = Float.MAX_VALUE;
		float z1 = Float.MAX_VALUE;
		// The maxima start at -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest
		// positive float and would clamp all-negative coordinates.
		float x2 = -Float.MAX_VALUE;
		float y2 = -Float.MAX_VALUE;
		float z2 = -Float.MAX_VALUE;
		for (Vertex vertex : mesh.getAllVertices()) {
			Vector3f position = vertex.getPosition();
			x1 = Math.min(x1, position.getX());
			y1 = Math.min(y1, position.getY());
			z1 = Math.min(z1, position.getZ());
			x2 = Math.max(x2, position.getX());
			y2 = Math.max(y2, position.getY());
			z2 = Math.max(z2, position.getZ());
		}
		return new float[] { x1, y1, z1, x2 - x1, y2 - y1, z2 - z1 };
	}

}
