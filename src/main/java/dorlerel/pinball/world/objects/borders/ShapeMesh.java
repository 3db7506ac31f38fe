/*
 * Builds 3D polygon meshes from 2D paths and AWT shapes in four ways: it revolves a profile around
 * the vertical y axis, sweeps a profile along a path, raises a shape outline into walls with a
 * flat or beveled top, and fills flat tops alone. Path coordinates map onto the x-z plane, and y
 * is height. Each builder fills an array of vertices, can pass every vertex through a
 * VertexManipulator, joins neighbouring vertices into quads, and then adds caps. Tops are filled
 * by an ear-clipping loop that ranks candidate triangles with ScoredTriangle, and the MultiPath
 * overloads combine one mesh per path.
 */
package dorlerel.pinball.world.objects.borders;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.util.path.MultiPath;
import dorlerel.pinball.util.path.Path;
import dorlerel.pinball.util.path.PathPoint;
import dorlerel.pinball.util.path.ShapePath;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class ShapeMesh {
    /**
     * Selects the output of createShapeMesh: BEVELED gives walls and a sloped rim up to a smaller
     * flat top, SIMPLE gives walls and a flat top, EDGES gives walls only, and TOP_ONLY gives the
     * flat top only.
     */
    public enum Style {
        BEVELED, SIMPLE, EDGES, TOP_ONLY
    };

    /**
     * Hook that lets callers reshape or replace generated vertices; whatever a method returns
     * takes the place of the vertex it was given.
     */
    public interface VertexManipulator {
        /**
         * Called once for each vertex as it is created. x and y give the vertex's fractional place
         * in the grid; for example, in a revolved mesh with 8 segments, segment 4 gets x = 0.5.
         */
        Vertex getVertex(Vertex vertex, float x, float y);
        /**
         * Called only by the revolved and swept builders, after getVertex has run on every vertex,
         * with the x-z bounding box of all of them.
         */
        Vertex alterVertex(Vertex vertex, Rectangle2D.Float bounds);
    }

    /**
     * Every builder is static, and the private constructor blocks instantiation.
     */
    private ShapeMesh() {
    }

    /**
     * Builds one revolved mesh per path in the MultiPath and combines them, in iteration order,
     * into a single Mesh.
     */
    public static Mesh createRevolvedMesh(MultiPath path, final int segmentCount, final boolean closeStart, final boolean closeEnd, VertexManipulator vertexManipulator) {
        List<Mesh> meshes = new ArrayList<Mesh>();
        for (Path p : path) {
            meshes.add(createRevolvedPolygons(p, segmentCount, closeStart, closeEnd, vertexManipulator));
        }
        Mesh[] output = new Mesh[meshes.size()];
        meshes.toArray(output);
        return new Mesh(output);
    }

    public static Mesh createRevolvedMesh(MultiPath path, final int segmentCount, final boolean closeStart, final boolean closeEnd) {
        return createRevolvedMesh(path, segmentCount, closeStart, closeEnd, null);
    }

    /**
     * Stores vertices as rings[j][i], where j is the path point and i is the angular segment, so
     * each row is the full circle traced by one profile point.
     */
    public static Mesh createRevolvedPolygons(final Path path, final int segmentCount, final boolean closeStart, final boolean closeEnd, final VertexManipulator vertexManipulator) {
        Mesh.MeshCache meshCache = new Mesh.MeshCache() {
            public Mesh getMesh() {
                int resolution = path.getLength();
                List<Polygon> polygons = new ArrayList<Polygon>();
                Vertex[][] rings = new Vertex[resolution][segmentCount];
                for (int i = 0; i < segmentCount; ++i) {
                    // Segment i sits at i/segmentCount of a full turn; with segmentCount 4, i = 1
                    // gives π/2.
                    float radians = (float) Math.PI * 2f * i / segmentCount;
                    for (int j = 0; j < resolution; ++j) {
                        Vector2f point = path.getPoint(j).position;
                        // Profile x becomes the radius and profile y the height. With segmentCount
                        // 4, point (2, 5) lands at (0, 5, 2) for i = 0 and at (2, 5, 0) for i = 1.
                        Vertex vertex = new Vertex(new Vector3f(point.getX() * (float) Math.sin(radians), point.getY(), point.getX() * (float) Math.cos(radians)));
                        if (vertexManipulator != null) {
                            // Both fractions run from 0 up to, but not including, 1, because they
                            // divide by the count and not by the count minus one.
                            vertex = vertexManipulator.getVertex(vertex, (float) i / segmentCount, (float) j / resolution);
                        }
                        rings[j][i] = vertex;
                    }
                }
                if (vertexManipulator != null) {
                    // The bounds are taken only after every getVertex call, so alterVertex sees
                    // the footprint of the already changed vertices.
                    Rectangle2D.Float vertexBounds = getVertexBounds(flattenVertices(rings));
                    for (int i = 0; i < rings.length; ++i) {
                        for (int j = 0; j < rings[i].length; ++j) {
                            Vertex vertex = rings[i][j];
                            Vertex newVertex = vertexManipulator.alterVertex(vertex, vertexBounds);
                            rings[i][j] = newVertex;
                        }
                    }
                }
                for (int i = 0; i < segmentCount; ++i) {
                    // An open path has no row after its last one, so it gets resolution - 1 bands;
                    // a looped path gets one more band that wraps back to row 0. The segment index
                    // always wraps, so the surface always closes around the axis.
                    int bottomRows = path.isLoop() ? resolution : resolution - 1;
                    for (int j = 0; j < bottomRows; ++j) {
                        Vertex v1 = rings[(j + 0) % resolution][(i + 0) % segmentCount]; // BL
                        Vertex v2 = rings[(j + 1) % resolution][(i + 0) % segmentCount]; // BR
                        Vertex v3 = rings[(j + 1) % resolution][(i + 1) % segmentCount]; // TR
                        Vertex v4 = rings[(j + 0) % resolution][(i + 1) % segmentCount]; // TL
                        // Skips the quad when its first corner matches its neighbour along either
                        // direction. For example, a profile point with x = 0 revolves to the same
                        // position in every segment.
                        if (VectorUtil.equals(v1.getPosition(), v2.getPosition()) || VectorUtil.equals(v1.getPosition(), v4.getPosition())) {
                            continue;
                        }
                        Polygon polygon = new Polygon(v1, v2, v3, v4);
                        polygon.setSmooth(true);
                        polygons.add(polygon);
                    }
                }
                if (closeStart) {
                    // The start cap is the ring of the first path point. The end cap lists its
                    // ring in reverse, so the two caps are wound in opposite directions.
                    Polygon polygon = new Polygon(rings[0]);
                    polygons.add(polygon);
                }
                if (closeEnd) {
                    Vertex[] reverse = rings[rings.length - 1];
                    Polygon polygon = new Polygon(reversedVertices(reverse));
                    polygons.add(polygon);
                }
                Polygon[] output = new Polygon[polygons.size()];
                polygons.toArray(output);
                return new Mesh(true, output);
            }
        };
        return Mesh.get(meshCache);
    }

    /**
     * Grows a rectangle over the vertices' x and z (z is stored as the rectangle's y), starting
     * from a zero-size rectangle at the first vertex. It returns null for an empty array.
     */
    private static Rectangle2D.Float getVertexBounds(Vertex[] vertices2d) {
        Rectangle2D.Float bounds = null;
        for (Vertex vertex : vertices2d) {
            Vector3f position = vertex.getPosition();
            if (bounds == null) {
                bounds = new Rectangle2D.Float(position.x, position.z, 0, 0);
            } else {
                bounds.add(position.x, position.z);
            }
        }
        return bounds;
    }

    /**
     * Joins the rows end to end in row order.
     */
    private static Vertex[] flattenVertices(Vertex[][] vertices2d) {
        List<Vertex> vertices = new ArrayList<Vertex>();
        for (Vertex[] vertexBlock : vertices2d) {
            Collections.addAll(vertices, vertexBlock);
        }
        Vertex[] output = new Vertex[vertices.size()];
        vertices.toArray(output);
        return output;
    }

    /**
     * Sweeps every profile along every path, so 2 paths and 3 profiles give 6 meshes.
     */
    public static Mesh createExturedMesh(MultiPath profilePath, MultiPath path, VertexManipulator vertexManipulator) {
        List<Mesh> meshes = new ArrayList<Mesh>();
        for (Path pathMain : path) {
            for (Path profile : profilePath) {
                meshes.add(createExturedMesh(profile, pathMain, vertexManipulator));

            }
        }
        Mesh[] output = new Mesh[meshes.size()];
        meshes.toArray(output);
        return new Mesh(output);
    }

    public static Mesh createExturedMesh(MultiPath profilePath, MultiPath path) {
        return createExturedMesh(profilePath, path, null);
    }

    /**
     * Stores vertices as rings[i][j], where i is the point along the swept path and j is the point
     * along the profile.
     */
    public static Mesh createExturedMesh(final Path profilePath, final Path path, final VertexManipulator vertexManipulator) {
        Mesh.MeshCache meshCache = new Mesh.MeshCache() {
            public Mesh getMesh() {
                int resolution = path.getLength();
                List<Polygon> polygons = new ArrayList<Polygon>();
                final int profileResolution = profilePath.getLength();
                Vertex[][] rings = new Vertex[resolution][profileResolution];
                for (int i = 0; i < resolution; ++i) {
                    PathPoint pathPoint = path.getPoint(i);
                    Vector2f point = pathPoint.position;
                    Vector2f normal = pathPoint.normal;

                    for (int j = 0; j < profileResolution; ++j) {
                        Vector2f profilePoint = profilePath.getPoint(j).position;
                        float x = profilePoint.getX();
                        float y = profilePoint.getY();
                        // Profile x pushes the vertex along the path normal and profile y becomes
                        // its height. For path point (10, 5) with normal (0, 1) and profile point
                        // (2, 3), the vertex is (10, 3, 7).
                        Vector3f vertex3d = new Vector3f(point.x + (x * normal.x), y, point.y + (x * normal.y));
                        Vertex vertex = new Vertex(vertex3d);
                        if (vertexManipulator != null) {
                            // These fractions divide by the count minus one, so the last point in
                            // each direction gets exactly 1.
                            vertex = vertexManipulator.getVertex(vertex, (float) i / (resolution - 1), (float) j / (profileResolution - 1));
                        }
                        rings[i][j] = vertex;
                    }
                }
                if (vertexManipulator != null) {
                    Rectangle2D.Float vertexBounds = getVertexBounds(flattenVertices(rings));
                    for (int i = 0; i < rings.length; ++i) {
                        for (int j = 0; j < rings[i].length; ++j) {
                            Vertex vertex = rings[i][j];
                            Vertex newVertex = vertexManipulator.alterVertex(vertex, vertexBounds);
                            rings[i][j] = newVertex;
                        }
                    }
                }
                // Each loop flag decides whether the bands in its direction wrap around to index
                // 0.
                int bottomRows = path.isLoop() ? resolution : resolution - 1;
                for (int i = 0; i < bottomRows; ++i) {
                    int bottomColumns = profilePath.isLoop() ? profileResolution : profileResolution - 1;
                    for (int j = 0; j < bottomColumns; ++j) {
                        Vertex v1 = rings[(i + 0) % resolution][(j + 0) % profileResolution]; // BL
                        Vertex v2 = rings[(i + 0) % resolution][(j + 1) % profileResolution]; // TL
                        Vertex v3 = rings[(i + 1) % resolution][(j + 1) % profileResolution]; // TR
                        Vertex v4 = rings[(i + 1) % resolution][(j + 0) % profileResolution]; // BR

                        // Uses the same skip rule as the revolved mesh: the quad is dropped when
                        // its first corner coincides with a neighbour.
                        if (VectorUtil.equals(v1.getPosition(), v2.getPosition()) || VectorUtil.equals(v1.getPosition(), v4.getPosition())) {
                            continue;
                        }
                        Polygon polygon = new Polygon(v1, v2, v3, v4);
                        polygon.setSmooth(true);
                        polygons.add(polygon);
                    }
                }
                // Only an open sweep gets end caps. The first ring is reversed so the caps face
                // opposite ways, and reduceVertices removes repeated positions from each cap
                // outline.
                if (!path.isLoop()) {
                    Polygon polygon = new Polygon(reduceVertices(reversedVertices(rings[0])));
                    polygons.add(polygon);
                    polygon = new Polygon(reduceVertices(rings[resolution - 1]));
                    polygons.add(polygon);
                }
                Polygon[] output = new Polygon[polygons.size()];
                polygons.toArray(output);
                return new Mesh(true, output);
            }
        };
        return Mesh.get(meshCache);
    }

    /**
     * Keeps a vertex only if its position differs from the last vertex kept, so positions A, A, B,
     * B, A become A, B, A; the first and last entries are never compared. It reads index 0, so it
     * needs a non-empty array.
     */
    private static Vertex[] reduceVertices(Vertex[] vertices3d) {
        List<Vertex> outputVertices = new ArrayList<Vertex>();
        Vertex lastVertex = vertices3d[0];
        outputVertices.add(lastVertex);
        for (int i = 1; i < vertices3d.length; ++i) {
            Vertex vertex = vertices3d[i];
            if (!VectorUtil.equals(lastVertex.getPosition(), vertex.getPosition())) {
                outputVertices.add(vertex);
                lastVertex = vertex;
            }
        }
        Vertex[] output = new Vertex[outputVertices.size()];
        outputVertices.toArray(output);
        return output;
    }

    /**
     * Reverses the order through a list view of the array and copies the result into a new array.
     */
    private static Vertex[] reversedVertices(Vertex[] vertices3d) {
        List<Vertex> vertices = Arrays.asList(vertices3d);
        Collections.reverse(vertices);
        Vertex[] array = new Vertex[vertices.size()];
        vertices.toArray(array);
        return array;
    }

    public static Mesh createShapeMesh(float z, float height, Shape shape, float step, Style style, float bevelSize, boolean removeHoles) {
        List<Mesh> meshes = new ArrayList<Mesh>();
        switch (style) {
            case BEVELED:
                // A round-capped stroke 2 × bevelSize wide reaches bevelSize to each side of the
                // outline. Subtracting it from the shape leaves the outline shrunk inward by
                // bevelSize, with rounded corners.
                Area shapeArea = new Area(shape);
                Area extrudeArea = new Area(new BasicStroke(bevelSize * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(shape));
                shapeArea.subtract(extrudeArea);
                MultiPath base = new ShapePath(shape, step, removeHoles);
                MultiPath extruded = new ShapePath(shapeArea, step, removeHoles);
                Iterator<Path> baseIterator = base.iterator();
                Iterator<Path> extrudedIterator = extruded.iterator();
                // Pairs each full-size path with the shrunk path at the same position and stops
                // when either iterator runs out. An outline with no shrunk partner therefore
                // produces no mesh.
                while (baseIterator.hasNext() && extrudedIterator.hasNext()) {
                    Path basePath = baseIterator.next();
                    Path extrudedPath = extrudedIterator.next();
                    meshes.add(createBeveledMesh(z, height, basePath, extrudedPath, bevelSize));
                }
                break;
            case EDGES:
                MultiPath sides = new ShapePath(shape, step, removeHoles);
                for (Path path : sides) {
                    meshes.add(createSimpleMesh(z, height, path, false, null));
                }
                break;
            case SIMPLE:
                MultiPath shapeWithTop = new ShapePath(shape, step, removeHoles);
                for (Path path : shapeWithTop) {
                    meshes.add(createSimpleMesh(z, height, path, true, null));
                }
                break;
            case TOP_ONLY:
                MultiPath shapeWithoutSides = new ShapePath(shape, step, removeHoles);
                for (Path path : shapeWithoutSides) {
                    meshes.add(createTopMesh(height, path));
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid border style");
        }
        return new Mesh(meshes);
    }

    /**
     * Always builds the SIMPLE style, with walls and a top, and passes the manipulator on to every
     * wall and top vertex.
     */
    public static Mesh createShapeMesh(float z, float height, Shape shape, float step, boolean removeHoles, VertexManipulator vertexManipulator) {
        List<Mesh> meshes = new ArrayList<Mesh>();
        MultiPath shapeWithTop = new ShapePath(shape, step, removeHoles);
        for (Path path : shapeWithTop) {
            meshes.add(createSimpleMesh(z, height, path, true, vertexManipulator));
        }
        return new Mesh(meshes);
    }

    /**
     * Fills a flat top at y = height. createVertices receives extrudeHeight 1, so every normal
     * points straight up.
     */
    private static Mesh createTopMesh(final float height, final Path shapePoints) {
        Mesh.MeshCache cacheMesh = new Mesh.MeshCache() {
            public Mesh getMesh() {
                List<Polygon> polygons = new ArrayList<Polygon>();
                Vertex[] vertices = createVertices(shapePoints, height, 1, 1, null);
                createTopPolygons(vertices, polygons);
                return new Mesh(false, polygons);
            }
        };
        return Mesh.get(cacheMesh);
    }

    /**
     * Builds one wall-and-top mesh for each detail level in step, tracing the shape with that
     * level's step size, and stores each mesh under its level.
     */
    public static LOD<Mesh> createSimpleShapeMesh(float z, float height, Shape shape, LOD<Float> step, boolean extrude, VertexManipulator vertexManipulator) {
        LODS<Mesh> output = new LODS<Mesh>();
        for (DetailLevel detailLevel : step.getLevels()) {
            List<Mesh> meshes = new ArrayList<Mesh>();
            MultiPath shapeWithTop = new ShapePath(shape, step.get(detailLevel), extrude);
            for (Path path : shapeWithTop) {
                meshes.add(createSimpleMesh(z, height, path, true, vertexManipulator));
            }
            output.put(detailLevel, new Mesh(meshes));
        }
        return output;
    }

    /**
     * Builds one flat-top mesh per detail level, with the hole flag of ShapePath set to false.
     */
    public static LOD<Mesh> createTopShapeMesh(float height, Shape shape, LOD<Float> step, VertexManipulator vertexManipulator) {
        LODS<Mesh> output = new LODS<Mesh>();
        for (DetailLevel detailLevel : step.getLevels()) {
            List<Mesh> meshes = new ArrayList<Mesh>();
            MultiPath shapeWithoutSides = new ShapePath(shape, step.get(detailLevel), false);
            for (Path path : shapeWithoutSides) {
                meshes.add(createTopMesh(height, path));
            }
            output.put(detailLevel, new Mesh(meshes));
        }
        return output;
    }

    /**
     * Builds outer walls from y up to y + height - bevelSize, a flat inner top at y + height, and
     * a strip of triangles joining the top edge of the walls to the inner top.
     */
    private static Mesh createBeveledMesh(final float y, final float height, final Path edgePath, final Path innerPath, final float bevelSize) {
        return Mesh.get(new Mesh.MeshCache() {
            public Mesh getMesh() {
                List<Polygon> polygons = new ArrayList<Polygon>();
                // Creates three rings of vertices: the wall bottom and the wall top with
                // horizontal normals and vOff values of 0 and 1, and the inner top with upward
                // normals.
                final Vertex[] edgeBottomVertices = createVertices(edgePath, y, 0, 0, null);
                Vertex[] edgeTopVertices = createVertices(edgePath, y + height - bevelSize, 1, 0, null);
                Vertex[] innerVertices = createVertices(innerPath, y + height, 0, 1, null);

                final int resolution = edgePath.getLength();
                for (int i = 0; i < resolution; ++i) {
                    // Walks the path backwards over consecutive pairs, including the pair that
                    // wraps around. With resolution 4, the pairs are (0,3), (3,2), (2,1) and
                    // (1,0).
                    int lowerRight = (resolution - i) % resolution;
                    int upperLeft = (resolution - 1) - i;
                    Vertex v1 = edgeBottomVertices[lowerRight];
                    Vertex v2 = edgeTopVertices[lowerRight];
                    Vertex v3 = edgeTopVertices[upperLeft];
                    Vertex v4 = edgeBottomVertices[upperLeft];
                    Polygon polygon = new Polygon(v1, v2, v3, v4);
                    // Adds each wall quad in both windings, so it is present facing either side.
                    Polygon polygonReverse = new Polygon(v4, v3, v2, v1);
                    polygon.setSmooth(true);
                    polygonReverse.setSmooth(true);
                    polygons.add(polygon);
                    polygons.add(polygonReverse);
                }
                // Adds the inner top as one polygon over the whole inner ring, without
                // triangulating it.
                polygons.add(new Polygon(innerVertices));

                // Starts the strip at the inner vertex nearest edge vertex 0, so the first
                // triangle joins points that lie close together.
                int topStart = findNearest(edgeTopVertices[0], innerVertices);
                polygons.addAll(createBevelPolygons(edgeTopVertices, innerVertices, 0, topStart));
                Polygon[] output = new Polygon[polygons.size()];
                polygons.toArray(output);
                return new Mesh(false, output);
            }
        });
    }

    /**
     * Joins two rings with a strip of triangles by walking both rings together. Each step moves
     * forward on one ring only, so the strip has exactly edge.length + inner.length triangles; for
     * example, 3 edge vertices and 2 inner vertices give 5.
     */
    private static Collection<Polygon> createBevelPolygons(Vertex[] edgeVertices, Vertex[] innerVertices, int edgeStart, int innerStart) {
        List<Polygon> polygons = new ArrayList<Polygon>();
        int count1 = 0, count2 = 0;
        while (count1 < edgeVertices.length || count2 < innerVertices.length) {
            Vertex edge1 = edgeVertices[(edgeStart + count1) % edgeVertices.length];
            Vertex inner1 = innerVertices[(innerStart + count2) % innerVertices.length];
            Vertex edge2 = edgeVertices[(edgeStart + count1 + 1) % edgeVertices.length];
            Vertex inner2 = innerVertices[(innerStart + count2 + 1) % innerVertices.length];
            Polygon ply;
            float option1Dist = Vector3f.sub(inner2.getPosition(), edge1.getPosition(), null).lengthSquared();
            float option2Dist = Vector3f.sub(edge2.getPosition(), inner1.getPosition(), null).lengthSquared();
            // Moves forward on the inner ring once every edge vertex has been used. Otherwise it
            // takes the shorter new diagonal while inner vertices remain, and once they have all
            // been used it moves forward on the edge ring.
            if (count1 == edgeVertices.length || (count2 < innerVertices.length && option1Dist < option2Dist)) {
                ply = new Polygon(edge1, inner2, inner1);
                count2++;
            } else {
                ply = new Polygon(inner1, edge1, edge2);
                count1++;
            }
            ply.setSmooth(true);
            polygons.add(ply);
        }
        return polygons;
    }

    /**
     * Compares squared distances and uses a strict less-than, so the first of several equally near
     * vertices wins. It returns 0 for an empty array.
     */
    private static int findNearest(Vertex vertex, Vertex[] innerVertices) {
        int best = 0;
        Vector3f anchor = vertex.getPosition();
        float lowestDistance = Float.MAX_VALUE;
        for (int i = 0; i < innerVertices.length; ++i) {
            Vector3f vec = Vector3f.sub(innerVertices[i].getPosition(), anchor, null);
            float distance = vec.lengthSquared();
            if (distance < lowestDistance) {
                best = i;
                lowestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Builds walls from y up to y + height along the path, plus an ear-clipped top at y + height
     * when topPolygon is true.
     */
    public static Mesh createSimpleMesh(final float y, final float height, final Path points, final boolean topPolygon, final VertexManipulator vertexManipulator) {
        return Mesh.get(new Mesh.MeshCache() {
            public Mesh getMesh() {
                List<Polygon> polygons = new ArrayList<Polygon>();
                Vertex[] edgeBottomVertices = createVertices(points, y, 0, 0, vertexManipulator);
                Vertex[] edgeTopVertices = createVertices(points, y + height, 1, 0, vertexManipulator);
                int resolution = points.getLength();
                for (int i = 0; i < resolution; ++i) {
                    // Uses the same backward pairing as the beveled walls: with resolution 4, i =
                    // 0 joins points 0 and 3.
                    int lowerRight = (resolution - i) % resolution;
                    int upperLeft = (resolution - 1) - i;
                    Vertex v1 = edgeBottomVertices[lowerRight];
                    Vertex v2 = edgeTopVertices[lowerRight];
                    Vertex v3 = edgeTopVertices[upperLeft];
                    Vertex v4 = edgeBottomVertices[upperLeft];
                    Polygon polygon = new Polygon(v1, v2, v3, v4);
                    polygon.setSmooth(true);
                    polygons.add(polygon);
                    // An open path that gets a top also gets each wall quad in the reverse
                    // winding, so its walls are present on both sides.
                    if (!points.isLoop() && topPolygon) {
                        Polygon polygon2 = new Polygon(v4, v3, v2, v1);
                        polygon2.setSmooth(true);
                        polygons.add(polygon2);
                    }
                }
                if (topPolygon) {
                    createTopPolygons(edgeTopVertices, polygons);
                }
                return new Mesh(false, polygons);
            }
        });
    }

    /**
     * Creates one vertex per path point at height y. vOff is stored as the second component of the
     * Vector2f given to Vertex, and extrudeHeight sets how far the normal tilts upward.
     */
    private static Vertex[] createVertices(final Path path, final float y, float vOff, final float extrudeHeight, VertexManipulator vertexManipulator) {
        // The horizontal part of the normal shrinks as the normal tilts upward
        final float inset = 1 - (float) Math.sqrt(extrudeHeight);

        final int resolution = path.getLength();
        Vertex[] edge = new Vertex[resolution];
        for (int i = 0; i < resolution; ++i) {
            // Neighbour indices wrap on every path, so the first and last points use each other as
            // neighbours even when the path is open.
            Vector2f point = path.getPoint((i + 0) % resolution).position;
            Vector2f priorPoint = path.getPoint((i + resolution - 1) % resolution).position;
            Vector2f nextPoint = path.getPoint((i + 1) % resolution).position;
            // The tangent is the normalised direction from the previous point to the next one,
            // which smooths the direction across a corner.
            Vector2f extrudeVec = Vector2f.sub(nextPoint, priorPoint, null);

            extrudeVec.normalise();

            // Turns the tangent by a quarter turn in the plane: (x, y) becomes (y, -x).
            Vector2f distNorm = new Vector2f(extrudeVec.getY(), -extrudeVec.getX());
            Vector2f normal2d = new Vector2f(distNorm.getX() * inset, distNorm.getY() * inset);
            Vector2f normal2d2 = new Vector2f(0, vOff);

            // With extrudeHeight 0, the inset is 1 and the normal is the flat (dy, 0, -dx). With
            // extrudeHeight 1, the inset is 0 and the normal is (0, 1, 0). With 0.25, the inset is
            // 0.5 and the normal is (0.5dy, 0.25, -0.5dx).
            Vector3f distDest2d = new Vector3f(normal2d.getX(), extrudeHeight, normal2d.getY());
            Vector3f tangent = new Vector3f(extrudeVec.getX(), 0, extrudeVec.getY());
            // The binormal is the cross product of the normal and the tangent, taken in that
            // order.
            Vector3f binormal = Vector3f.cross(distDest2d, tangent, null);

            Vertex vertex = new Vertex(new Vector3f(point.getX(), y, point.getY()), normal2d2, distDest2d, tangent, binormal);
            if (vertexManipulator != null) {
                // The second fraction is always 0 here, and the first runs from 0 up to, but not
                // including, 1 along the path.
                vertex = vertexManipulator.getVertex(vertex, (float) i / resolution, 0);
            }
            edge[i] = vertex;
        }
        return edge;
    }

    /**
     * Ear-clips the outline. Each pass emits the best-scoring valid triangle and removes its
     * middle vertex, which makes that vertex's two neighbours adjacent. It stops when no valid
     * triangle remains; with fewer than three vertices the wrapped triples have zero cross
     * products, so no candidate passes.
     */
    private static void createTopPolygons(Vertex[] edge, List<Polygon> polygons) {
        List<Vertex> todoVertices = new ArrayList<Vertex>();
        todoVertices.addAll(Arrays.asList(edge));
        ScoredTriangle t;
        do {
            // The candidates are rebuilt on every pass because removing a vertex changes which
            // triples are consecutive.
            TreeSet<ScoredTriangle> triangles = new TreeSet<ScoredTriangle>(getAllTriangles(todoVertices));
            t = findValidTriangle(triangles, todoVertices);
            if (t != null) {
                polygons.add(t.createPolygon());
                boolean removed = todoVertices.remove(t.v2);
                // The assert only runs when the JVM has assertions enabled.
                assert (removed);
            }
        } while (t != null);
    }

    /**
     * The TreeSet iterates from the highest score down, so this returns the best-shaped triangle
     * that has no remaining vertex inside it.
     */
    private static ScoredTriangle findValidTriangle(Iterable<ScoredTriangle> triangles, List<Vertex> todoVertices) {
        for (ScoredTriangle t : triangles) {
            if (t.isValid(todoVertices)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Takes every consecutive triple, wrapping at the end, and keeps it only when the cross
     * product of its two edges from v1 has a positive y. Corners that turn the other way in the
     * x-z plane are left for later passes.
     */
    private static Collection<ScoredTriangle> getAllTriangles(List<Vertex> todoVertices) {
        List<ScoredTriangle> output = new ArrayList<ScoredTriangle>();
        for (int i = 0; i < todoVertices.size(); ++i) {
            int _i1 = i;
            int _i2 = (i + 1) % todoVertices.size();
            int _i3 = (i + 2) % todoVertices.size();
            Vertex v1 = todoVertices.get(_i1);
            Vertex v2 = todoVertices.get(_i2);
            Vertex v3 = todoVertices.get(_i3);
            Vector3f p1 = v1.getPosition();
            Vector3f p2 = v2.getPosition();
            Vector3f p3 = v3.getPosition();
            Vector3f test = Vector3f.cross(Vector3f.sub(p2, p1, null), Vector3f.sub(p3, p1, null), null);
            if (test.y > 0) {
                output.add(new ScoredTriangle(v1, v2, v3));
            }
        }
        return output;
    }

    /**
     * A candidate ear formed by three consecutive outline vertices, ranked by how close it is to
     * equilateral.
     */
    private static class ScoredTriangle implements Comparable<ScoredTriangle> {
        private final Vertex v1;
        private final Vertex v2;
        private final Vertex v3;
        private final float score;
        /**
         * The triangle projected onto the x-z plane, used to test whether other vertices fall
         * inside it.
         */
        private final Path2D.Float shape;

        private ScoredTriangle(Vertex v1, Vertex v2, Vertex v3) {
            this.v1 = v1;
            this.v2 = v2;
            this.v3 = v3;
            Vector3f p1 = v1.getPosition();
            Vector3f p2 = v2.getPosition();
            Vector3f p3 = v3.getPosition();

            float s1x = p2.x - p1.x, s1y = p2.z - p1.z;
            float s2x = p3.x - p2.x, s2y = p3.z - p2.z;
            float s3x = p1.x - p3.x, s3y = p1.z - p3.z;
            float dis1 = (float) Math.sqrt((s1x * s1x) + (s1y * s1y));
            float dis2 = (float) Math.sqrt((s2x * s2x) + (s2y * s2y));
            float dis3 = (float) Math.sqrt((s3x * s3x) + (s3y * s3y));
            float halfCirc = (dis1 + dis2 + dis3) / 2;
            // Computes the area from the three side lengths using Heron's formula.
            float aream = (float) Math.sqrt(halfCirc * (halfCirc - dis1) * (halfCirc - dis2) * (halfCirc - dis3));
            // Dividing the area by the squared semi-perimeter makes the score independent of size.
            // An equilateral triangle scores about 0.192, a 3-4-5 triangle scores 6 / 36 ≈ 0.167,
            // and a degenerate triangle scores 0.
            score = aream / (halfCirc * halfCirc);
            shape = new Path2D.Float();
            shape.moveTo(p1.x, p1.z);
            shape.lineTo(p2.x, p2.z);
            shape.lineTo(p3.x, p3.z);
            shape.closePath();
        }

        public int compareTo(ScoredTriangle triangle) {
            // The difference is taken in reverse order, so a higher score sorts first.
            float diff = triangle.score - score;
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            }
            return 0;
        }

        public Polygon createPolygon() {
            return new Polygon(v1, v2, v3);
        }

        /**
         * Rejects the ear when any other remaining vertex falls inside its projected triangle. The
         * check uses identity, so only these three exact vertex objects are excluded from it.
         */
        public boolean isValid(List<Vertex> todoVertices) {
            for (Vertex vertex : todoVertices) {
                if (vertex == v1 || vertex == v2 || vertex == v3) {
                    continue;
                }
                Vector3f position = vertex.getPosition();
                if (shape.contains(new Point2D.Float(position.x, position.z))) {
                    return false;
                }
            }
            return true;
        }
    }
}
