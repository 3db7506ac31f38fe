/*
 * Builds border geometry from a set of 2D paths in the table plane, putting path coordinates on X
 * and Z and extruding upward along Y. The main entry turns each path into position and
 * negated-normal pairs, passes them to one of four per-style builders, and gathers all the
 * polygons into one list. Mesh.get receives a MeshCache whose getMesh makes the Mesh from that
 * list. Heights go from startHeight at a path's first point to endHeight at its last; the
 * single-height overload passes one value twice for a level border.
 */
package dorlerel.pinball.world.objects.borders;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.RandomUtil;
import dorlerel.pinball.util.path.MultiPath;
import dorlerel.pinball.util.path.Path;
import dorlerel.pinball.util.path.PathPoint;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class BorderMesh {

  public static enum Style {
    BEVELED, THIN, PHYSICS_MODEL, TOP_ONLY;
  }

  private BorderMesh() {
  }

  public static Mesh createBorderMesh(final float startHeight, final float endHeight, final MultiPath points, final Style style, final float width) {
    // Polygons from every path collect here. The anonymous MeshCache captures this list and turns
    // it into an array only when getMesh runs.
    final List polys = new ArrayList();

    for (Path path : points) {
      final PathPoint[] pathPoints = path.getPoints();
      final Vector2f[][] vectors = new Vector2f[pathPoints.length][2];
      for (int index = 0; index < vectors.length; ++index) {
        vectors[index][0] = pathPoints[index].position;
        // The normal is negated, so in every builder the "outer" side lies opposite the path
        // normal and the "inner" side lies along it.
        vectors[index][1] = new Vector2f(-pathPoints[index].normal.x, -pathPoints[index].normal.y);
      }

      switch (style) {
      case BEVELED:
        polys.addAll(createBeveledBorderMesh(startHeight, endHeight, vectors, width));
        break;
      case THIN:
        polys.addAll(createThinBorderMesh(startHeight, endHeight, vectors));
        break;
      case PHYSICS_MODEL:
        polys.addAll(createPhysicsModelBorderMesh(startHeight, endHeight, vectors, width));
        break;
      case TOP_ONLY:
        polys.addAll(createTopBorderMesh(startHeight, endHeight, vectors, width));
        break;
      default:
        throw new IllegalArgumentException("Invalid border style");
      }
    }

    return Mesh.get(new Mesh.MeshCache() {
      @Override
      public Mesh getMesh() {
        return new Mesh(false, (Polygon[]) polys.toArray(new Polygon[polys.size()]));
      }
    });
  }

  public static Mesh createBorderMesh(final float height, final MultiPath points, final Style style, final float width) {
    return createBorderMesh(height, height, points, style, width);
  }

  /**
   * For each point it makes six vertices, stored at i*6+0..5: base, bevel start and top on the
   * outer side, then the same three on the inner side. The walls stand halfWidth from the path and
   * the top edges are pulled in by bevel, giving a rectangle with chamfered upper corners. For
   * example, width 0.02 puts the walls at ±0.01, the top edges at ±0.007, and the chamfer 0.003
   * high.
   */
  private static List<Polygon> createBeveledBorderMesh(final float startHeight, final float endHeight, final Vector2f[][] vectors, final float width) {
    final float halfWidth = width / 2f;
    final List polys = new ArrayList<Polygon>();
    final float bevel = halfWidth * .3f;
    final Vertex[] vertices = new Vertex[vectors.length * 6];
    for (int i = 0; i < vectors.length; i++) {
      Vector2f p = vectors[i][0];
      Vector2f pn = vectors[i][1];
      Vector2f pn2 = new Vector2f(pn);
      Vector2f pn3 = new Vector2f(pn);
      Vector2f pobeveled = new Vector2f(p.x, p.y); //Outer short
      Vector2f pibeveled = new Vector2f(p.x, p.y); //Inner short
      Vector2f po = new Vector2f(p.x, p.y); //Outer top
      Vector2f pi = new Vector2f(p.x, p.y); //Inner top
      pn2.scale(halfWidth);
      pn3.scale(halfWidth - bevel);
      Vector2f.add(p, pn2, pobeveled);
      Vector2f.sub(p, pn2, pibeveled);
      Vector2f.add(p, pn3, po);
      Vector2f.sub(p, pn3, pi);

      // Height is interpolated by point index, not by distance, so unevenly spaced points give an
      // uneven slope, unlike the TOP_ONLY builder.
      final float v = (float) i / (vectors.length - 1);
      final float h = (1f - v) * startHeight + v * endHeight;
      final float bevelHeight = h - bevel;
      final float voffset = (float) i / (vectors.length - 1);
      final float tc0 = voffset;
      // This is the vertical texture coordinate where the bevel starts; h 0.05 and bevel 0.003
      // give 0.047/0.05 = 0.94.
      final float tc1 = bevelHeight / h;
      final float tco0 = voffset * 10f;
      final float tci0 = voffset * 10f;
      final float tc2 = 0f;
      // Wall normals get independent random jitter of up to ±0.025 on X and Z, so each call shades
      // a little differently. Top vertices keep a straight-up normal.
      final float nrn = .025f;

      final Vertex outer0 = new Vertex(new Vector3f(pobeveled.x, 0f, pobeveled.y), new Vector2f(tc0, tc2), new Vector3f(pn.x + RandomUtil.random(-nrn, nrn), 0f, pn.y + RandomUtil.random(-nrn, nrn)));
      final Vertex outer1 = new Vertex(new Vector3f(pobeveled.x, bevelHeight, pobeveled.y), new Vector2f(tc0, tc1), new Vector3f(pn.x+ RandomUtil.random(-nrn, nrn), 0f, pn.y+ RandomUtil.random(-nrn, nrn)));
      final Vertex outer2 = new Vertex(new Vector3f(po.x, h, po.y), new Vector2f(tc2, tco0), new Vector3f(0f, 1f, 0f));
      final Vertex inner0 = new Vertex(new Vector3f(pibeveled.x, 0f, pibeveled.y), new Vector2f(tc0, tc2), new Vector3f(-pn.x+ RandomUtil.random(-nrn, nrn), 0f, -pn.y+ RandomUtil.random(-nrn, nrn)));
      final Vertex inner1 = new Vertex(new Vector3f(pibeveled.x, bevelHeight, pibeveled.y), new Vector2f(tc0, tc1), new Vector3f(-pn.x+ RandomUtil.random(-nrn, nrn), 0f, -pn.y+ RandomUtil.random(-nrn, nrn)));
      final Vertex inner2 = new Vertex(new Vector3f(pi.x, h, pi.y), new Vector2f(tc2, tci0), new Vector3f(0f, 1f, 0f));
      final int s = i * 6;
      vertices[s + 0] = outer0;
      vertices[s + 1] = outer1;
      vertices[s + 2] = outer2;
      vertices[s + 3] = inner0;
      vertices[s + 4] = inner1;
      vertices[s + 5] = inner2;
    }

    // Start cap
    polys.add(new Polygon(vertices[1],
            vertices[0],
            vertices[3],
            vertices[4]));

    // The chamfer face is added only when bevel is positive, that is, for a positive width.
    if (bevel > 0f) {
      polys.add(new Polygon(vertices[2],
              vertices[1],
              vertices[4],
              vertices[5]));
    }

    // End cap
    int s = (vectors.length - 1) * 6;
    // The end cap lists the same vertex roles as the start cap in reverse order, so its face
    // points the other way, out past the last point.
    polys.add(new Polygon(vertices[s + 4],
            vertices[s + 3],
            vertices[s + 0],
            vertices[s + 1]));
    if (bevel > 0f) {
      polys.add(new Polygon(vertices[s + 5],
              vertices[s + 4],
              vertices[s + 1],
              vertices[s + 2]));
    }

    // Side visuals 
    for (int i = 0; i < vectors.length - 1; ++i) {
      // s1 and s2 are the six-vertex blocks of the two points that bound this segment. Each face
      // below joins the same roles in both blocks.
      int s1 = i * 6;
      int s2 = (i + 1) * 6;

      Vertex vo0 = vertices[s1 + 0];
      Vertex vo1 = vertices[s1 + 1];
      Vertex vo2 = vertices[s2 + 1];
      Vertex vo3 = vertices[s2 + 0];
      // Outside
      Polygon p = new Polygon(vo0, vo1, vo2, vo3);
      // Walls and chamfers are smooth so the jittered normals blend. The top strip at the end of
      // the loop stays flat.
      p.setSmooth(true);
      polys.add(p);

      if (bevel > 0f) {
        Vertex vob0 = vertices[s1 + 1];
        Vertex vob1 = vertices[s1 + 2];
        Vertex vob2 = vertices[s2 + 2];
        Vertex vob3 = vertices[s2 + 1];

        Polygon pb = new Polygon(vob0, vob1, vob2, vob3);
        pb.setSmooth(true);
        polys.add(pb);
      }

      Vertex vi0 = vertices[s1 + 3];
      Vertex vi1 = vertices[s2 + 3];
      Vertex vi2 = vertices[s2 + 4];
      Vertex vi3 = vertices[s1 + 4];
      // Inside
      p = new Polygon(vi0, vi1, vi2, vi3);
      p.setSmooth(true);
      polys.add(p);

      if (bevel > 0f) {
        Vertex vib0 = vertices[s1 + 4];
        Vertex vib1 = vertices[s2 + 4];
        Vertex vib2 = vertices[s2 + 5];
        Vertex vib3 = vertices[s1 + 5];

        p = new Polygon(vib0, vib1, vib2, vib3);
        p.setSmooth(true);
        polys.add(p);
      }

      Vertex highv0 = vertices[s1 + 2];
      Vertex highv1 = vertices[s1 + 5];
      Vertex highv2 = vertices[s2 + 5];
      Vertex highv3 = vertices[s2 + 2];
      polys.add(new Polygon(highv0, highv1, highv2, highv3));
    }
    return polys;
  }

  /**
   * This is the collision version: four vertices per point (outer base, outer top, inner base,
   * inner top), no normals or texture coordinates, and no chamfer. Both walls sit the full width
   * from the path, so the solid is 2*width thick, twice the beveled border for the same width.
   */
  private static List<Polygon> createPhysicsModelBorderMesh(final float startHeight, final float endHeight, final Vector2f[][] vectors, final float width) {
    final List polys = new ArrayList<Polygon>();
    final Vertex[] vertices = new Vertex[vectors.length * 4];
    for (int i = 0; i < vectors.length; i++) {
      final float v = (float) i / (vectors.length - 1);
      final float h = (1f - v) * startHeight + v * endHeight;
      Vector2f p = vectors[i][0];
      Vector2f pn = vectors[i][1];
      Vector2f pn3 = new Vector2f(pn);
      Vector2f po = new Vector2f(p.x, p.y); //Outer
      Vector2f pi = new Vector2f(p.x, p.y); //Inner
      pn3.scale(width);
      Vector2f.add(p, pn3, po);
      Vector2f.sub(p, pn3, pi);

      final Vertex outer0 = new Vertex(new Vector3f(po.x, 0f, po.y));
      final Vertex outer1 = new Vertex(new Vector3f(po.x, h, po.y));
      final Vertex inner0 = new Vertex(new Vector3f(pi.x, 0f, pi.y));
      final Vertex inner1 = new Vertex(new Vector3f(pi.x, h, pi.y));
      final int s = i * 4;
      vertices[s + 0] = outer0;
      vertices[s + 1] = outer1;
      vertices[s + 2] = inner0;
      vertices[s + 3] = inner1;
    }
    polys.add(new Polygon(vertices[1],
            vertices[0],
            vertices[2],
            vertices[3]));
    int s = (vectors.length - 1) * 4;
    polys.add(new Polygon(vertices[s + 3],
            vertices[s + 2],
            vertices[s + 0],
            vertices[s + 1]));
    // Each segment gets an outer wall, an inner wall and a flat top. No bottom face is made.
    for (int i = 0; i < vectors.length - 1; ++i) {
      int s1 = i * 4;
      int s2 = (i + 1) * 4;

      Vertex vo0 = vertices[s1 + 0];
      Vertex vo1 = vertices[s1 + 1];
      Vertex vo2 = vertices[s2 + 1];
      Vertex vo3 = vertices[s2 + 0];
      polys.add(new Polygon(vo0, vo1, vo2, vo3));

      Vertex vi0 = vertices[s1 + 2];
      Vertex vi1 = vertices[s2 + 2];
      Vertex vi2 = vertices[s2 + 3];
      Vertex vi3 = vertices[s1 + 3];
      polys.add(new Polygon(vi0, vi1, vi2, vi3));

      Vertex highv0 = vertices[s1 + 1];
      Vertex highv1 = vertices[s1 + 3];
      Vertex highv2 = vertices[s2 + 3];
      Vertex highv3 = vertices[s2 + 1];
      polys.add(new Polygon(highv0, highv1, highv2, highv3));
    }
    return polys;
  }

  /**
   * Makes only the top surface: two vertices per point, at ±width from the path and at the
   * interpolated height, joined by one quad per segment.
   */
  private static List<Polygon> createTopBorderMesh(final float startHeight, final float endHeight, final Vector2f[][] vectors, final float width) {
    final List polys = new ArrayList<Polygon>();

    // The total path length is summed first so height can follow the distance travelled. Segments
    // of length 1 and 3 put the middle point at v = 0.25, not 0.5.
    float totalLength = 0;
    for (int i = 1; i < vectors.length; i++) {
      Vector2f p = vectors[i - 1][0];
      Vector2f pn = vectors[i][0];
      totalLength += Vector2f.sub(pn, p, null).length();
    }
    float len = 0;

    final Vertex[] vertices = new Vertex[vectors.length * 2];
    for (int i = 0; i < vectors.length; i++) {
      Vector2f p = vectors[i][0];
      Vector2f pn = vectors[i][1];
      Vector2f pn3 = new Vector2f(pn);
      Vector2f po = new Vector2f(p.x, p.y); //Outer
      Vector2f pi = new Vector2f(p.x, p.y); //Inner
      pn3.scale(width);
      Vector2f.add(p, pn3, po);
      Vector2f.sub(p, pn3, pi);

      if (i > 0) {
        len += Vector2f.sub(p, vectors[i - 1][0], null).length();
      }

      final float v = len / totalLength;
      final float h = (1f - v) * startHeight + v * endHeight;

      final Vertex outer0 = new Vertex(new Vector3f(po.x, h, po.y));
      final Vertex inner0 = new Vertex(new Vector3f(pi.x, h, pi.y));
      final int s = i * 2;
      vertices[s + 0] = outer0;
      vertices[s + 1] = inner0;
    }
    for (int i = 0; i < vectors.length - 1; ++i) {
      int s1 = i * 2;
      int s2 = (i + 1) * 2;

      Vertex vo0 = vertices[s1 + 0];
      Vertex vi0 = vertices[s1 + 1];
      // Despite the names, s2+1 is the next point's inner vertex and s2+0 its outer one, so the
      // quad goes outer, inner, next inner, next outer.
      Vertex vo1 = vertices[s2 + 1];
      Vertex vi1 = vertices[s2 + 0];
      polys.add(new Polygon(vo0, vi0, vo1, vi1));
    }

    return polys;
  }

  /**
   * Makes a zero-thickness wall standing on the path, from the floor to the interpolated height,
   * with the negated path normal on every vertex.
   */
  private static List<Polygon> createThinBorderMesh(final float startHeight, final float endHeight, final Vector2f[][] vectors) {
    final List polys = new ArrayList<Polygon>();
    final Vertex[] vertices = new Vertex[vectors.length * 2];
    for (int i = 0; i < vectors.length; i++) {
      final float v = (float) i / (vectors.length - 1);
      final float h = (1f - v) * startHeight + v * endHeight;
      Vector2f p = vectors[i][0];
      Vector2f pn = vectors[i][1];

      final Vertex outer0 = new Vertex(new Vector3f(p.x, 0f, p.y), new Vector3f(pn.x, 0f, pn.y));
      final Vertex inner0 = new Vertex(new Vector3f(p.x, h, p.y), new Vector3f(pn.x, 0f, pn.y));
      vertices[i * 2] = outer0;
      vertices[i * 2 + 1] = inner0;
    }
    for (int i = 0; i < vectors.length - 1; ++i) {
      Vertex vo0 = vertices[i * 2];
      Vertex vi0 = vertices[i * 2 + 1];
      // Index i*2+3 is the next point's top and i*2+2 its floor, so p goes floor, top, next top,
      // next floor.
      Vertex vo1 = vertices[i * 2 + 3];
      Vertex vi1 = vertices[i * 2 + 2];
      Polygon p = new Polygon(vo0, vi0, vo1, vi1);
      // p2 lists the same four vertices in reverse, which adds a back face so the wall shows from
      // both sides.
      Polygon p2 = new Polygon(vi1, vo1, vi0, vo0);
      p.setSmooth(true);
      p2.setSmooth(true);
      polys.add(p);
      polys.add(p2);
    }
    return polys;
  }

}
