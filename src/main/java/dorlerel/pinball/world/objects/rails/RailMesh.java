/*
 * Generates rail meshes by sweeping small rings of vertices along a 3D spline. createRailMesh runs
 * eight wires at 45-degree steps around the spline; at each sampled point it places a ring with
 * getRailPosition, drops the wire where it comes too close to any other given rail (bisecting to
 * find where that changes), and stitches consecutive rings into quads through createRailSegment.
 * Wire ends are closed with flat caps, a curled dead end or a loop, and the high-detail style adds
 * support hoops. createRailPhysicsMesh sweeps one wide tube along the centerline for collision.
 * Both hand their polygon list to Mesh.get through a cache callback.
 */
package dorlerel.pinball.world.objects.rails;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.util.Spline3D;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class RailMesh {
	/**
	 * Distance from the spline to each wire, before scaling by the configurator's per-point radius
	 * factor.
	 */
	public static final float RADIUS = 0.0162f;

	/**
	 * Radius of each wire's own cross-section; ring offsets are scaled to this length.
	 */
	public static final float THICKNESS = 0.00135f;

	private static final int SUPPORT_DETAIL = 20;

	/**
	 * Offset magnitude stored in neon vertices, with the sign chosen per vertex.
	 */
	private static final float NEON_SIZE = 0.001f;

	/**
	 * Default rail settings: no supports, radius factor 1, never a full pipe and circular ends.
	 * Positions passed in are spline parameters from 0 to the segment count.
	 */
	public static class Configurator {
		public enum EndStyle {
			NONE, CIRCLE, DEAD_END
		}

		public float[] getSupports() {
			return new float[0];
		}

		public float getRadius(float x) {
			return 1;
		}

		public boolean isFullPipe(float x) {
			return false;
		}

		public EndStyle getEndStyle() {
			return EndStyle.CIRCLE;
		}
	}

	private RailMesh() {
	}

	public enum Style {
		HIGH_DETAIL, LOW_DETAIL, NEON_LIGHT, PHYSICS_MODEL,
		PHYSICS_MODEL_TUNNEL
	};

	public static Mesh createRailMesh(Spline3D spline, final int detail, final Style style,
			Configurator configurator, Spline3D... otherRails) {
		int sides;

		switch (style) {
		case HIGH_DETAIL:
			sides = 10;
			break;
		case LOW_DETAIL:
			sides = 3;
			break;
		case PHYSICS_MODEL:
			sides = 4;
			break;
		case NEON_LIGHT:
			sides = 2;
			break;
		default:
			// Any other style, including PHYSICS_MODEL_TUNNEL, is rejected here.
			throw new IllegalArgumentException("Invalid rail style");
		}

		// Neon lights connect only a single pair of vertices between rings
		final int segments = style == Style.NEON_LIGHT ? 1 : sides;

		// Distance along the rail in units of 0.002, used as the neon texture coordinate; it keeps
		// accumulating across all wires and supports.
		float currTravelled = 0;
		Vector3f lastPos = new Vector3f();
		final List<Polygon> polygons = new ArrayList<Polygon>();

		// Each entry is a {position, tangent} pair, the form getRailPosition reads.
		Vector3f[][] centers = spline.getPoints(detail);

		Vertex[] lastRing = new Vertex[sides];

		// Rotations run from -3π/4 to π; sides -2 to 2 are always candidates, the other three only
		// where the configurator reports a full pipe.
		for (int side = -3; side <= 4; side++) {
			float rotation = (float) (side * Math.PI / 4);
			// previous records whether the wire was present at the last sample, and previousDir is
			// 1 when it was absent so the next ring is not joined to it.
			boolean previous = false;
			float lastPoint = 0;
			int previousDir = 0;
			for (int i = 0; i < centers.length; i++) {
				Vertex[] ring = new Vertex[sides];

				Vector3f pos = new Vector3f();
				Vector3f normal = new Vector3f();
				Vector3f tangent = new Vector3f();

				// Samples map linearly onto the spline parameter: with 4 segments and 41 points, i
				// = 10 gives 10 * 4 / 40 = 1.0.
				float point = (float) i * spline.getSegmentCount()
						/ (centers.length - 1);
				float radius = RADIUS * configurator.getRadius(point);
				boolean fullPipe = configurator.isFullPipe(point);

				getRailPosition(centers[i], radius, rotation, pos, normal, tangent);

				Vector3f offset1 = new Vector3f(normal);
				offset1.scale(THICKNESS);
				Vector3f offset2 = new Vector3f(tangent);
				offset2.scale(THICKNESS);

				boolean railPosition = isSafeForOverlaps(pos, otherRails);
				if (!fullPipe) {
					if (side < -2 || side > 2) {
						railPosition = false;
					}
				}

				boolean bridge = false;
				boolean reverse = false;
				boolean beginCap = i == 0;
				boolean endCap = i == centers.length - 1;
				int dir = 0;

				// The wire vanishes here, so the current run is closed with an end cap at the
				// crossing point.
				if (!railPosition) {
					dir = 1;
					if (previous) {
						bridge = true;
						endCap = true;
					}
				}

				// The wire reappears here, so a new run starts with a begin cap; reverse flips the
				// bisection test so it still converges on the crossing.
				if (!previous && railPosition) {
					dir = 0;
					bridge = true;
					reverse = true;
					beginCap = true;
				}

				if (bridge) {
					// Bisect between the previous and the current point to find where the overlap state changes
					float min = 0.0001f;
					float start = lastPoint;
					float end = point;

					// Each pass halves the interval, so a gap of 0.1 needs 10 passes to drop under
					// 0.0001; pos is left at the last tested midpoint, placing the ring near the
					// boundary, while offset1 and offset2 keep the frame from the sample.
					while (end - start > min) {
						float mid = (start + end) / 2;
						float[] point2 = spline.getPoint(mid);
						float[] tangent2 = spline.getTangent(mid);
						Vector3f[] rail = new Vector3f[] {
								new Vector3f(point2[0], point2[1], point2[2]),
								new Vector3f(tangent2[0], tangent2[1], tangent2[2]) };
						getRailPosition(rail, radius, rotation, pos, normal, tangent);
						if (isSafeForOverlaps(pos, otherRails) != reverse) {
							start = mid;
						} else {
							end = mid;
						}
					}
				}

				boolean endDeadEnd = false;
				boolean endCircle = false;

				// Rings are emitted where the wire is present, plus at the first absent sample,
				// which closes the run at the bisected position.
				if (railPosition || previous) {
					Vector3f diff = Vector3f.sub(pos, lastPos, null);
					// A step of 0.01 adds 5 to the travelled value.
					currTravelled += diff.length() / 0.002f;
					lastPos = pos;

					// At the last sample a dead end replaces the flat cap with a curled ending,
					// and a circle ending replaces it with a loop on every side except 0.
					if (i == centers.length - 1) {
						Configurator.EndStyle endStyle = configurator.getEndStyle();
						if (endStyle == Configurator.EndStyle.DEAD_END) {
							endDeadEnd = true;
							endCap = false;
						} else if (endStyle == Configurator.EndStyle.CIRCLE && side != 0) {
							endCircle = true;
							endCap = false;
						}
					}

					// The ring is joined to the previous one only when the previous sample was
					// present.
					createRailSegment(style, sides, segments, currTravelled, polygons, lastRing,
							previousDir == 0 && i > 0, ring, pos, offset1, offset2, beginCap, endCap);
				}

				// Set previous verts for the next round
				lastRing = ring;
				previousDir = dir;
				previous = railPosition;
				lastPoint = point;

				// Resolution of the dead-end and circle endings: 20 for high detail, otherwise the
				// ring side count.
				int segs = style == Style.HIGH_DETAIL ? sides * 2 : sides;

				// The dead end bends the wire over 2 * segs / 3 rings with cycle rising toward
				// π/3, moving the center along the tangent by radius * sin(cycle) * 0.33 and
				// shrinking the radius by cos(cycle); with segs 20, j runs 1 to 13 and the last
				// radius factor is cos(13π/40), about 0.52.
				if (endDeadEnd) {
					float yieldFactor = 0.33f;

					float yieldRadius = 0;
					Vector3f basePoint = null;
					Vector3f baseTangent = null;

					for (int j = 1; j <= 2 * segs / 3; j++) {
						ring = new Vertex[sides];

						float cycle = j * (float) Math.PI / segs / 2;
						yieldRadius = cycle;

						Vector3f baseVector = new Vector3f(centers[i][1]);

						baseTangent = centers[i][1];

						baseVector.normalise();
						baseVector.scale(radius * (float) Math.sin(cycle) * yieldFactor);
						Vector3f baseVector2 = Vector3f.add(centers[i][0], baseVector, null);

						basePoint = baseVector2;

						getRailPosition(new Vector3f[] { baseVector2, centers[i][1] },
								radius * (float) Math.cos(cycle), rotation, pos, normal, tangent);

						// The ring frame is tilted toward the shifted center, blended with the
						// tangent, so the wire's cross-section follows the bend.
						Vector3f yielding = Vector3f.sub(baseVector2, pos, null);
						yielding.normalise();
						yielding.scale((float) Math.sin(cycle));

						baseVector.normalise();
						baseVector.scale((float) Math.cos(cycle) * yieldFactor);
						yielding = Vector3f.add(baseVector, yielding, null);
						yielding.normalise();

						// Adjust normal and tangent for yielding
						Vector3f.cross(yielding, tangent, normal);
						Vector3f.cross(normal, yielding, tangent);
						normal.normalise();
						tangent.normalise();

						normal.scale(THICKNESS);
						tangent.scale(THICKNESS);

						createRailSegment(style, sides, segments, currTravelled, polygons,
								lastRing, true, ring, pos, normal, tangent, false, false);

						lastRing = ring;
					}

					// basePoint and baseTangent keep the values from the last bend ring as the
					// center of the closing arc.
					Vector3f[] baseEndingPoint = new Vector3f[] { basePoint, baseTangent };

					float endingRadius = radius * (float) Math.cos(yieldRadius);

					// Full pipes sweep twice as many rings through a full turn; otherwise the arc
					// spans 1.05π centered on rotation 0.
					if (fullPipe)
						segs *= 2;

					for (int j = 0; j < segs; j++) {
						ring = new Vertex[sides];

						float rot2;
						if (fullPipe)
							rot2 = j / (float) (segs - 1) * (float) Math.PI * 2;
						else
							rot2 = ((j / (float) (segs - 1)) - 0.5f) * (float) Math.PI * 1.05f;

						pos = new Vector3f();
						Vector3f ignore = new Vector3f();
						Vector3f ignore2 = new Vector3f();
						getRailPosition(baseEndingPoint, endingRadius, rot2, pos, ignore, ignore2);

						Vector3f diff = Vector3f.sub(pos, lastPos, null);
						currTravelled += diff.length() / 0.002f;
						lastPos = pos;

						// Negative scaling makes the ring normal point from the ring back toward
						// the arc center.
						normal = new Vector3f();
						Vector3f.sub(pos, basePoint, normal);
						normal.normalise();
						normal.scale(-THICKNESS);

						offset2 = new Vector3f(baseTangent);
						offset2.normalise();
						offset2.scale(THICKNESS);

						// Open arcs are capped at both ends; a full circle closes on itself and
						// gets no caps.
						createRailSegment(style, sides, segments, currTravelled, polygons,
								lastRing, j > 0, ring, pos, normal, offset2, j == 0 && !fullPipe, j == segs
										- 1 && !fullPipe);

						lastRing = ring;
					}
				}

				if (endCircle) {
					// The loop center sits one radius ahead along the tangent at the wire's
					// height, in the plane of the tangent and its cross product with UP.
					Vector3f left = new Vector3f(centers[i][1]);
					left.normalise();
					Vector3f up = Vector3f.cross(left, UP, null);
					Vector3f circleCenter = new Vector3f(left);
					circleCenter.scale(radius);
					circleCenter = Vector3f.add(centers[i][0], circleCenter, null);
					circleCenter.y = pos.y;

					int circle = segs * 2;

					float start = -rotation;

					// An extra ring moves the wire ahead by radius * (1 - cos|rotation|), about
					// 0.29 radius at rotation π/4, capped on every side except -3.
					Vector3f yielding = new Vector3f(left);
					yielding.scale(radius * (1 - (float) Math.cos(Math.abs(rotation))));
					yielding = Vector3f.add(pos, yielding, null);
					createRailSegment(style, sides, segments, currTravelled, polygons,
							lastRing, true, new Vertex[sides], yielding, offset1, offset2, false,
							side > -3);

					// Only negative sides draw the loop, which starts at -rotation and spans 2π
					// minus twice that; side -2 (rotation -π/2) starts at π/2 and spans π.
					if (side < 0) {
						for (int j = 0; j <= circle; j++) {
							ring = new Vertex[sides];

							float angle = start + (float) j / circle
									* (6.2831855f - start * 2);

							Vector3f p1 = new Vector3f(left);
							p1.scale(-(float) Math.cos(angle));
							Vector3f p2 = new Vector3f(up);
							p2.scale((float) Math.sin(angle));
							Vector3f pointDir = Vector3f.add(p1, p2, null);
							Vector3f diff = new Vector3f(pointDir);
							diff.scale(radius);
							pos = Vector3f.add(circleCenter, diff, null);
							normal = new Vector3f(pointDir);
							normal.scale(THICKNESS);
							offset2 = new Vector3f(UP);
							offset2.scale(THICKNESS);

							createRailSegment(style, sides, segments, currTravelled, polygons,
									lastRing, j > 0, ring, pos, normal, offset2, j == 0, j == circle);

							lastRing = ring;
						}
					}
				}
			}
		}

		// Each support is a hoop swept around the spline at its parameter, 0.00243 wider than the
		// rail radius, with twice the side count of rings, doubled again on full-pipe sections.
		if (style == Style.HIGH_DETAIL) {
			// Create supports
			float[] supports = configurator.getSupports();
			for (float support : supports) {
				float[] point = spline.getPoint(support);
				float[] tangent = spline.getTangent(support);
				Vector3f start = new Vector3f(point[0], point[1], point[2]);
				Vector3f direction = new Vector3f(tangent[0], tangent[1], tangent[2]);
				Vector3f[] supportVec = new Vector3f[] { start, direction };

				float supportRadius = RADIUS * configurator.getRadius(support) + 0.00243f;

				int supportSegs = sides * 2;

				boolean fullPipe = configurator.isFullPipe(support);

				if (fullPipe)
					supportSegs *= 2;

				for (int i = 0; i < supportSegs; i++) {
					Vertex[] ring = new Vertex[sides];

					float rot2;
					if (fullPipe)
						rot2 = i / (float) (supportSegs - 1) * (float) Math.PI * 2;
					else
						rot2 = ((i / (float) (supportSegs - 1)) - 0.5f) * (float) Math.PI * 1.05f;

					Vector3f pos = new Vector3f();
					Vector3f ignore = new Vector3f();
					Vector3f ignore2 = new Vector3f();
					getRailPosition(supportVec, supportRadius, rot2, pos, ignore, ignore2);

					// Travel carries on from the last rail ring, so the first support includes the
					// jump from the rail's end.
					Vector3f diff = Vector3f.sub(pos, lastPos, null);
					currTravelled += diff.length() / 0.002f;
					lastPos = pos;

					Vector3f normal = new Vector3f();
					Vector3f.sub(pos, start, normal);
					normal.normalise();
					normal.scale(-THICKNESS);

					Vector3f offset2 = new Vector3f(direction);
					offset2.normalise();
					offset2.scale(THICKNESS);

					createRailSegment(style, sides, segments, currTravelled, polygons,
							lastRing, i > 0, ring, pos, normal, offset2, i == 0 && !fullPipe, i == supportSegs
									- 1
									&& !fullPipe);

					lastRing = ring;
				}
			}
		}
		// Mesh creation is deferred to the callback given to Mesh.get, which reads the final
		// polygon list.
		return Mesh.get(new Mesh.MeshCache() {
			public Mesh getMesh() {
				return new Mesh(style != Style.NEON_LIGHT, polygons.toArray(new Polygon[polygons
						.size()]));
			}
		});
	}

	/**
	 * Fills ring in place with renderedVertices vertices spaced evenly in angle around pos, in the
	 * plane of normal and oldNormal whose lengths set the ring size, and optionally joins it to
	 * lastRing with one quad per segment. Neon vertices all sit at pos and carry a side vector and
	 * offset instead, and high-detail caps are triangle fans to a point one THICKNESS beyond pos
	 * along the side vector.
	 */
	private static void createRailSegment(Style style, int renderedVertices, int segments,
			float currTravelled, List<Polygon> polygons, Vertex[] lastRing,
			boolean connectWithPrevious, Vertex[] ring, Vector3f pos, Vector3f normal,
			Vector3f oldNormal, boolean beginCap, boolean endCap) {
		Vector3f sideVector = Vector3f.cross(oldNormal, normal, null);

		Vertex[] ends = null;
		boolean doEnds = false;
		if (style == Style.NEON_LIGHT && (beginCap || endCap)) {
			doEnds = true;
			ends = new Vertex[4];
		}

		for (int j = 0; j < renderedVertices; j++) {
			Vector3f point = new Vector3f(pos);

			// Vertex j sits at angle 2πj/n: with n = 4, j = 1 gives π/2, i.e. pos + normal; the
			// vertex normal is that same radial offset.
			float angle = (float) (j * Math.PI * 2 / renderedVertices);

			Vector3f p1 = new Vector3f(normal);
			p1.scale((float) Math.sin(angle));

			Vector3f p2 = new Vector3f(oldNormal);
			p2.scale((float) Math.cos(angle));

			Vector3f.add(point, p1, point);
			Vector3f.add(point, p2, point);

			Vector3f normal2 = new Vector3f(p1);
			Vector3f.add(normal2, p2, normal2);

			Vertex vert = new Vertex(point, normal2);

			// Neon vertices collapse to pos, with texture v of 0.5 for j = 0 and 1 otherwise, and
			// +NEON_SIZE for j = 0 or -NEON_SIZE otherwise in the last vector.
			if (style == Style.NEON_LIGHT) {
				Vector2f texcoord = new Vector2f(currTravelled, j == 0 ? 0.5f : 1.0f);
				vert = new Vertex(pos, texcoord, null, sideVector, new Vector3f(j == 0 ? NEON_SIZE
						: -NEON_SIZE, 0, 0));

				if (doEnds) {
					Vector3f endVec = Vector3f.cross(normal, oldNormal, null);
					float neonSize = j == 0 ? -NEON_SIZE : NEON_SIZE;
					// Begin caps use the opposite end direction from end caps.
					if (beginCap)
						endVec.negate();
					ends[j] = new Vertex(pos, new Vector2f(0.5f, j == 0 ? 0.0f
							: 0.5f), null, endVec, new Vector3f(neonSize, 0f, 0f));
					ends[j + 2] = new Vertex(pos, new Vector2f(1.0f, j == 0 ? 0.0f : 0.5f),
							null, endVec, new Vector3f(neonSize, NEON_SIZE, 0f));
				}
			}

			ring[j] = vert;
		}

		// The wrap index (j + 1) % n closes the tube when segments equals renderedVertices; neon
		// uses one segment, joining only vertices 0 and 1.
		if (connectWithPrevious) {
			for (int j = 0; j < segments; j++) {
				int i1 = j;
				int i2 = (j + 1) % renderedVertices;
				Vertex p1 = lastRing[i1];
				Vertex p2 = lastRing[i2];
				Vertex p3 = ring[i2];
				Vertex p4 = ring[i1];

				// Skip quads with missing vertices
				if (!(p1 == null || p2 == null || p3 == null || p4 == null))
					polygons.add(new Polygon(p1, p2, p3, p4));
			}
		}

		if (style == Style.HIGH_DETAIL) {
			if (endCap || beginCap) {
				Vector3f startPoint = new Vector3f(pos);
				Vector3f sideDir = new Vector3f(sideVector);
				sideDir.normalise();
				sideDir.scale(THICKNESS * (endCap ? 1 : -1));
				Vector3f.add(startPoint, sideDir, startPoint);

				Vertex startVert = new Vertex(startPoint);

				for (int j = 0; j < segments; j++) {
					int i1 = j;
					int i2 = (j + 1) % renderedVertices;
					// Vertex order is reversed for begin caps relative to end caps.
					Vertex p1 = ring[endCap ? i1 : i2];
					Vertex p2 = ring[endCap ? i2 : i1];
					polygons.add(new Polygon(p1, p2, startVert));
				}
			}
		} else if (style == Style.NEON_LIGHT && (endCap || beginCap)) {
			if (doEnds) {
				polygons.add(new Polygon(ends[0], ends[1], ends[3], ends[2]));
			}
		}
	}

	/**
	 * Reference directions for the ring frame; UP2 takes over as the tangent nears vertical, where
	 * a cross product with UP alone would vanish.
	 */
	private static final Vector3f UP = new Vector3f(0, 1, 0);
	private static final Vector3f UP2 = new Vector3f(0, 1, -1);

	// Computes the point at the given radius and rotation around the spline point,
	// along with the normal and tangent of the rail frame there
	private static void getRailPosition(Vector3f centers[], float radius, float rotation,
			Vector3f pos, Vector3f currNormal, Vector3f currTangent) {
		Vector3f center = centers[0];
		Vector3f tangent = new Vector3f(centers[1]);
		tangent.normalise();

		// The cross products write into currNormal and currTangent, so the caller receives the
		// frame. The normal blends tangent × UP and tangent × UP2 by how vertical the tangent is:
		// dot 0 uses only the first, dot ±1 only the second.
		Vector3f normal = Vector3f.cross(tangent, UP, currNormal);
		Vector3f binormal = Vector3f.cross(tangent, UP2, currTangent);

		float oppose = Math.abs(Vector3f.dot(tangent, UP));
		normal.scale(1 - oppose);
		binormal.scale(oppose);

		Vector3f.add(normal, binormal, normal);
		normal.normalise();
		// Recomputing the binormal from normal and tangent gives an orthonormal frame.
		Vector3f.cross(normal, tangent, binormal);
		binormal.normalise();

		Vector3f radVec = new Vector3f(normal);
		// Rotation 0 puts the point at -radius along the binormal, and π/2 at +radius along the
		// normal.
		radVec.scale(radius * (float) Math.sin(rotation));
		Vector3f rotVec = new Vector3f(binormal);
		rotVec.scale(radius * -(float) Math.cos(rotation));

		pos.set(center);
		Vector3f.add(pos, radVec, pos);
		Vector3f.add(pos, rotVec, pos);
	}

	// Creates a mesh for a physics object
	public static Mesh createRailPhysicsMesh(Spline3D spline) {
		final int sides = 8;

		final List<Polygon> polygons = new ArrayList<Polygon>();

		// Fixed detail of 15 and eight sides, independent of the visual mesh's settings.
		int detail = 15;

		Vector3f[][] centers = spline.getPoints(detail);

		Vertex[] lastRing = new Vertex[sides];

		for (int i = 0; i < centers.length; i++) {
			Vertex[] ring = new Vertex[sides];

			Vector3f pos = new Vector3f();
			Vector3f normal = new Vector3f();
			Vector3f tangent = new Vector3f();

			float radius = RADIUS;
			Vector3f center = centers[i][0];

			// Radius 0 leaves pos at the center; only the frame is used, scaled to RADIUS so each
			// ring spans the whole rail tube.
			getRailPosition(centers[i], 0, 0, pos, normal, tangent);

			Vector3f offset1 = new Vector3f(normal);
			offset1.scale(radius);
			Vector3f offset2 = new Vector3f(tangent);
			offset2.scale(radius);

			// Every ring is joined to the last, but the first meets an all-null lastRing, so the
			// null check adds no quads there; no caps are drawn.
			createRailSegment(Style.PHYSICS_MODEL_TUNNEL, sides, sides, 0, polygons, lastRing, true,
					ring, center, offset1, offset2, false, false);

			// Set previous verts for the next round
			lastRing = ring;
		}

		// Only the far end is closed, with one polygon over the last ring's eight vertices.
		polygons.add(new Polygon(lastRing));

		return Mesh.get(new Mesh.MeshCache() {
			public Mesh getMesh() {
				return new Mesh(true, polygons.toArray(new Polygon[polygons.size()]));
			}
		});
	}

	/**
	 * Returns false when pos is within RADIUS of the nearest point on any other rail; with no
	 * other rails it returns true.
	 */
	private static boolean isSafeForOverlaps(Vector3f pos, Spline3D[] otherRails) {
		for (Spline3D rail : otherRails) {
			// 0.0162 squared is 0.00026244, so a point 0.015 away (squared 0.000225) fails the
			// test.
			float nearest = rail.getNearestPoint(new float[] { pos.getX(), pos.getY(), pos.getZ() });
			float[] otherPoint = rail.getPoint(nearest);
			Vector3f diff = Vector3f.sub(new Vector3f(otherPoint[0], otherPoint[1], otherPoint[2]),
					pos, null);

			// Squared rail radius
			if (diff.lengthSquared() < 0.00026244f) {
				return false;
			}
		}
		return true;
	}
}
