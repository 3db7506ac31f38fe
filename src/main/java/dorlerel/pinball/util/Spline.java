package dorlerel.pinball.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A multi-dimensional Hermite spline.
 * 
 * @param <T>
 *    The spline's dimensional descriptor.
 */
public class Spline<T extends Dimension> {
   
   private Dimension dimension;
   
   private boolean loop;
   
   private List<SplinePoint<T>> points;
   
   private List<SplineSegment<T>> segments;
   
   /**
    * Constructs a new spline consisting of the given points and with the given
    * number of dimensions (i.e. Vector order).
    * 
    * @param dimension
    *                 the number of dimensions (vector order) used by this spline
    * @param points
    *                 the spline's control points
    */
   @SafeVarargs
   public Spline(T dimension, boolean loop, SplinePoint<T> ... points) {
      this.dimension = dimension;
      this.loop = loop;
      
      // Calculate spline segments
      this.points = new ArrayList<SplinePoint<T>>();
      // The list is a copy of the array, but the SplinePoint objects are shared with the segments
      // and the caller, so tangent changes reach both.
      Collections.addAll(this.points, points);
      segments = new ArrayList<SplineSegment<T>>();
      // n points give n - 1 segments, plus one closing segment back to the first point when
      // looping: 4 points give 3 or 4.
      for (int i = 0; i < points.length - 1; i++) {
         segments.add(new SplineSegment<T>(dimension, points[i], points[i + 1]));
      }
      if (loop)
         segments.add(new SplineSegment<T>(dimension, points[points.length - 1], points[0]));
   }
   
   /**
    * Calculates the first derivative of each control point as the finite
    * difference from its predecessor to its successor * scale.
    * 
    * @param scale
    *              the finite difference's scale factor that will be used on all
    *              derivatives.
    */
   public void calculateDerivatives(float scale) {
      // Tangent arrays are written in place, so finish() must run afterwards for the segments to
      // use them.
      for (int i = 0; i < points.size(); i++) {
         SplinePoint<T> p = points.get(i);
         
         // Predecessor
         SplinePoint<T> pr;
         // Without looping, an end point stands in for its missing neighbour, giving a one-sided
         // difference: first tangent = (p1 - p0) * scale.
         if (i == 0) {
            if (loop)
               pr = points.get(points.size() - 1);
            else
               pr = p;
         }
         else
            pr = points.get(i - 1);
         SplinePoint<T> ps;
         if (i == points.size() - 1) {
            if (loop)
               ps = points.get(0);
            else
               ps = p;
         }
         else
            ps = points.get(i + 1);
         
         float[] tangent = p.getTangent();
         
         // Becomes 1 if any component is non-zero; stays 0 only when the whole tangent is zero.
         int nonZero = 0;
         for (int j = 0; j < dimension.getOrder(); j++)
            nonZero |= (tangent[j] != 0.0f ? 1 : 0);
         
         // Do not override existing tangents
         if (nonZero == 0) {
            // Central difference, e.g. neighbours at 1 and 5 with scale 0.5 give a tangent of 2.
            float[] ps_location = ps.getLocation();
            float[] pr_location = pr.getLocation();
            for (int j = 0; j < dimension.getOrder(); j++)
               tangent[j] = (ps_location[j] - pr_location[j]) * scale;
         }
      }
   }
   
   /**
    * Calculates the first derivative of each control point as the finite
    * difference from its predecessor to its successor.
    */
   public void calculateDerivatives() {
      // Half the central difference, the Catmull-Rom choice of tangent.
      calculateDerivatives(0.5f);
   }
   
   /**
    * Precomputes the spline's coefficients. This needs to be done in order to
    * use the spline.
    */
   public void finish() {
      // Segments copy location and tangent values into coefficients here, so later changes need
      // another call. Before the first call every point evaluates to zero.
      for (SplineSegment<T> segment : segments)
         segment.finish();
   }
   
   /**
    * Returns a point on this spline at the given location expressed on the
    * spline's parameter range from 0 to getSegmentCount().
    * 
    * @param t
    *          the parameter of the calculated point on the supported range
    * @return a vector describing the location of the point on the spline,
    *         arranged as {x, y, z} for three-dimensional splines and as {x, y}
    *         for two-dimensional splines
    */
   public float[] getPoint(float t) {
      float[] v = new float[dimension.getOrder()];
      getPoint(t, v);
      return v;
   }
   
   /**
    * Writes a point on this spline at the given location expressed on the
    * spline's parameter range from 0 to segmentCount to the given vector
    * parameter.
    * 
    * @param t the parameter of the calculated point on the supported range
    * @param v the vector that the calculated point will be written.
    */
   public void getPoint(float t, float[] v) {
      // The integer part selects the segment and the fraction the position in it: t = 2.25 reads
      // segment 2 at 0.25. t equal to the segment count maps to the end of the last segment.
      int s = (int) t;
      if (s == this.segments.size())
         this.segments.get(this.segments.size() - 1).getPoint(1, v);
      else
         this.segments.get(s).getPoint(t - s, v);
   }

   /**
    * Returns the tangent of the spline at the point t expressed on the spline's
    * parameter range from 0 to getSegmentCount().
    * 
    * @param t
    *          the parameter of the calculated point on the supported range
    * @return a vector describing the spline's tangent at the point t, arranged
    *         as {x, y, z} for three-dimensional splines and as {x, y} for
    *         two-dimensional splines
    */
   public float[] getTangent(float t) {
      float[] v = new float[dimension.getOrder()];
      getTangent(t, v);
      return v;
   }
   
   /**
    * Writes the spline's tangent at the point t expressed on the spline's
    * parameter range from 0 to getSegmentCount() to the given vector parameter.
    * 
    * @param t the parameter of the calculated point on the supported range
    * @param v the vector that the calculated point will be written.
    */
   public void getTangent(float t, float[] v) {
      // Same segment selection as getPoint; the result is the derivative with respect to the local
      // parameter.
      int s = (int) t;
      if (s == segments.size())
         segments.get(segments.size() - 1).getTangent(1, v);
      else
         segments.get(s).getTangent(t - s, v);
   }
   
   /**
    * Computes the point on this spline that is closest to the given point.
    * 
    * @param p
    *          the point or vector P [x, y, z] (or [x, y] for two-dimensional
    *          splines)
    * @return the parameter value t on the spline's range that corresponds to
    *         the point closest to P (note that more than one point on the
    *         spline may yield this result, e.g. if the point is centered
    *         between spline control points)
    */
   public float getNearestPoint1(float[] p) {
      // Sample the spline at fixed steps
      float min_d = Float.MAX_VALUE;
      float min_t = 0;
      int order = dimension.getOrder();
      float[] v = new float[order];
      int seg_c = segments.size();
      // About 100 samples per segment, comparing squared distances, since the square root would
      // not change their order.
      for (float t = 0; t <= seg_c; t += 0.01f) {
         getPoint(t, v);
         float d = 0;
         for (int j = 0; j < order; j++) {
            float dd = (p[j] - v[j]);
            d += dd * dd;
         }
         // Strict comparison keeps the earliest sample among equal distances.
         if (d < min_d) {
            min_d = d;
            min_t = t;
         }
      }
      return min_t;
   }

   /**
    * Computes the point on this spline that is closest to the given point.
    * 
    * @param p
    *          the point P (or vector P) [x, y, z] (or [x, y] for two-dimensional
    *          splines)
    * @return the parameter value t on the spline's range that corresponds to
    *         the point closest to P (note that more than one point on the
    *         spline may yield this result, e.g. if the point is centered
    *         between spline control points)
    */
   public float getNearestPoint(float[] p) {
      // Start with the distance to the spline's first point
      int order = dimension.getOrder();
      float[] v = getPoint(0);
      float min_d = 0;
      for (int i = 0; i < order; i++) {
         float dd = (p[i] - v[i]);
         min_d += dd * dd;
      }
      float min_t = 0;

      // Loop over segments that shall be checked
      float[] v1 = new float[order];
      float[] v2 = new float[order];
      float[] v3 = new float[order];
      float[] v4 = new float[order];
      float[] v5 = new float[order];
      for (int s = 0; s < segments.size(); s++) {
         SplineSegment<T> seg = segments.get(s);
         float last_rel_t = 0;

         // Loop over four sub-intervals of the segment
         for (int l = 0; l < 4; l++) {
            float rel_t = (l + 1) / 4.0f;
            
            float t_a = last_rel_t;
            float t_b = rel_t;
            float delta_t;

            // Narrow the interval towards the closer end
            do {
               // Width is taken before narrowing, so the last pass starts at 0.005 or less and the
               // final interval is about half that.
               delta_t = t_b - t_a;
               float h = t_a + t_b;
               // Probes sit 0.001 apart around the midpoint; the closer one decides which half is
               // kept, e.g. [0, 0.25] becomes [0, 0.1255] or [0.1245, 0.25].
               float t1 = ((h - 0.001f) / 2.0f);
               float t2 = ((h + 0.001f) / 2.0f);
               seg.getPoint(t1, v1);
               seg.getPoint(t2, v2);
               float d1 = 0;
               float d2 = 0;
               for (int j = 0; j < order; j++) {
                  float dd = (p[j] - v1[j]);
                  d1 += dd * dd;
                  dd = (p[j] - v2[j]);
                  d2 += dd * dd;
               }
               if (d1 < d2)
                  t_b = t2;
               else
                  t_a = t1;
            } while (delta_t > 0.005f);
            // Both interval ends and the quarter's end are candidates, converted to the spline's
            // range as s plus the local t.
            seg.getPoint(t_a, v3);
            seg.getPoint(t_b, v4);
            seg.getPoint(rel_t, v5);

            float d1 = 0;
            float d2 = 0;
            float d3 = 0;
            for (int j = 0; j < order; j++) {
               float dd = (p[j] - v3[j]);
               d1 += dd * dd;
               dd = (p[j] - v4[j]);
               d2 += dd * dd;
               dd = (p[j] - v5[j]);
               d3 += dd * dd;
            }
            if (d1 < min_d) {
               min_d = d1;
               min_t = s + t_a;
            }
            if (d2 < min_d) {
               min_d = d2;
               min_t = s + t_b;
            }
            if (d3 < min_d) {
               min_d = d3;
               min_t = s + rel_t;
            }
            last_rel_t = rel_t;
         }
      }
      return min_t;
   }
   
   /**
    * @return the number of segments making up this spline
    */
   public int getSegmentCount() {
      return segments.size();
   }
}
