/*
 * Generates ramp geometry along a 2D spline laid on the table plane (spline x becomes world x,
 * spline y becomes world z) and attaches it to a parent as mesh objects. createRamp offsets each
 * sample sideways by widths from a RampManipulator to get two edge lines, then builds beveled
 * border walls with separate physics walls, a floor strip whose height rises along the ramp, and
 * an end wall. createTunnelRamp sweeps a 17-vertex ring whose radius and height blend from the
 * entry values to the exit values, adds flat side walls down to y = 0 and end caps, and uses
 * different parts of the ring for drawing and for collisions. Both methods sample the spline with
 * 20 segments and divide by points.length - 1, so they need at least two samples.
 */
package dorlerel.pinball.world.table.objects;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.materials.GlossyReflectiveMaterial;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.util.Spline2D;
import dorlerel.pinball.util.path.BasicPath;
import dorlerel.pinball.world.MeshObject;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.objects.borders.BorderMesh;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class RampObject
{
    /**
     * Vertices use y as height. The floor becomes one object built from a single mesh, and the
     * borders become a second object with a drawn mesh and a separate physics mesh.
     */
    public static void createRamp
    (
        WorldObject parent, PhysicsEngine physicsEngine, Spline2D splineIn,
        ResourceManager resourceManager, RampManipulator rampManipulator
    )
    {
        int segments = 20;
        List<Vector2f> polygonsIn = new ArrayList<Vector2f>();
        List<Vector2f> polygonsOut = new ArrayList<Vector2f>();
        
        // Each entry pairs a position (point[0]) with a direction (point[1]), which is used as the
        // tangent.
        Vector2f[][] points = splineIn.getPoints(segments);
        for(int i = 0; i < points.length; i++)
        {
            // delta is 0 at the first sample and 1 at the last; the manipulator's widths are
            // looked up by it.
            float delta = (float)i / (float)(points.length - 1);
            Vector2f[] point = points[i];

            // (y, -x) rotates the tangent a quarter turn: tangent (0, 1) gives normal (1, 0).
            Vector2f normal = new Vector2f(point[1].y, -point[1].x);
            normal.normalise();

            Vector2f normalIn = new Vector2f(normal);
            Vector2f normalOut = new Vector2f(normal);
            
            float normalInFactor = rampManipulator.getLeftWidth(delta);
            normalIn.scale(normalInFactor);
            
            // Negated so the right edge lies on the other side. At point (0, 0) with normal (1,
            // 0), left width 0.03 and right width 0.02, the edges are (0.03, 0) and (-0.02, 0).
            float normalOutFactor = -rampManipulator.getRightWidth(delta);
            normalOut.scale(normalOutFactor);

            Vector2f leftBackPoint = Vector2f.add(point[0], normalIn, null);
            Vector2f rightBackPoint = Vector2f.add(point[0], normalOut, null);

            polygonsIn.add(leftBackPoint);
            polygonsOut.add(rightBackPoint);
        }

        float borderHeight = 0.027f;
        float borderHeightUnder = 0.04f;
        float borderWidth = 0.0025f;
        float rampOffsetY = -0.002f;
        
        BasicPath rampBorderPathIn = new BasicPath(polygonsIn, false, false);
        // Drawn walls use the BEVELED style with two different heights; the physics walls below
        // use PHYSICS_MODEL with the larger height for both.
        Mesh rampBorderInMesh = BorderMesh.createBorderMesh
        (
            borderHeight, borderHeight + borderHeightUnder,
            rampBorderPathIn, BorderMesh.Style.BEVELED, borderWidth
        );
        Mesh rampBorderInPhysics = BorderMesh.createBorderMesh
        (
            borderHeight + borderHeightUnder,
            borderHeight + borderHeightUnder, rampBorderPathIn,
            BorderMesh.Style.PHYSICS_MODEL, borderWidth
        );
        
        BasicPath rampBorderPathOut = new BasicPath(polygonsOut, false, false);
        Mesh rampBorderOutMesh = BorderMesh.createBorderMesh
        (
            borderHeight, borderHeight + borderHeightUnder,
            rampBorderPathOut, BorderMesh.Style.BEVELED, borderWidth
        );
        Mesh rampBorderOutPhysics = BorderMesh.createBorderMesh
        (
            borderHeight + borderHeightUnder,
            borderHeight + borderHeightUnder, rampBorderPathOut,
            BorderMesh.Style.PHYSICS_MODEL, borderWidth
        );

        Vertex[] polygonVerts = new Vertex[points.length * 2];
        for(int i = 0; i < points.length; i++)
        {
            Vector2f polygonInVert = polygonsIn.get(i);
            Vector2f polygonOutVert = polygonsOut.get(i);
            
            // Floor height rises linearly and reaches borderHeightUnder two-thirds of the way
            // along, then stays clamped. With 21 samples, i = 0 gives -0.002, i = 10 gives 0.028,
            // and from i = 14 on it is 0.04.
            float depth = (float)(i * 1.5f / (float)(points.length - 1)) * borderHeightUnder;
            depth += rampOffsetY;

            // Left edges go in even slots and right edges in odd slots, so sample i owns slots 2i
            // and 2i + 1.
            polygonVerts[i * 2 + 0] = new Vertex(new Vector3f(polygonInVert.x, Math.min(depth, borderHeightUnder), polygonInVert.y));
            polygonVerts[i * 2 + 1] = new Vertex(new Vector3f(polygonOutVert.x, Math.min(depth, borderHeightUnder), polygonOutVert.y));
        }
        
        Polygon[] polygons = new Polygon[points.length - 1];
        for(int i = 0; i < points.length - 1; i++)
        {
            // The order left i, right i, right i+1, left i+1 walks around each floor cell with the
            // same winding every time.
            Polygon polygon = new Polygon
            (
                polygonVerts[i * 2 + 0], polygonVerts[i * 2 + 1],
                polygonVerts[i * 2 + 3], polygonVerts[i * 2 + 2]
            );
            polygons[i] = polygon;
        }
        Mesh rampMesh = Mesh.get(new Mesh.MeshCache()
        {
            @Override
            public Mesh getMesh()
            {
                return new Mesh(true, polygons);
            }
        });

        // Upright quad across the last cross-section, from y = 0 up to 0.038 (borderHeightUnder
        // plus rampOffsetY), closing the far end; both the drawn and physics border meshes share
        // it.
        Vector2f endLeftBackPoint = polygonsIn.get(points.length - 1);
        Vector2f endRightBackPoint = polygonsOut.get(points.length - 1);
        Mesh endMesh = new Mesh(false, new Polygon
        (
            new Vertex(new Vector3f(endRightBackPoint.x, 0.0f, endRightBackPoint.y), new Vector2f()),
            new Vertex(new Vector3f(endLeftBackPoint.x, 0.0f, endLeftBackPoint.y), new Vector2f()),
            new Vertex(new Vector3f(endLeftBackPoint.x, borderHeightUnder + rampOffsetY, endLeftBackPoint.y), new Vector2f()),
            new Vertex(new Vector3f(endRightBackPoint.x, borderHeightUnder + rampOffsetY, endRightBackPoint.y), new Vector2f())
        ));

        Mesh mesh = new Mesh
        (
            rampBorderInMesh, rampBorderOutMesh, endMesh
        );

        Mesh physicsMesh = new Mesh
        (
            rampBorderInPhysics, rampBorderOutPhysics, endMesh
        );

        GlossyReflectiveMaterial borderMaterial =
            new GlossyReflectiveMaterial(resourceManager);
        
        SharpReflectiveMaterial bottomMaterial = 
            new SharpReflectiveMaterial(resourceManager);
        
        // The floor gets the sharp material; the walls and end piece get the glossy material in a
        // separate object.
        MeshObject rampBottom = new MeshObject
        (
            "Ramp bottom", physicsEngine, rampMesh, false, bottomMaterial, resourceManager
        );
        
        MeshObject rampBorder = new MeshObject
        (
            "Ramp borders", physicsEngine, mesh, physicsMesh, false,
            borderMaterial, resourceManager
        );
        
        parent.addChild(rampBottom);
        parent.addChild(rampBorder);
    }
    
    /**
     * Widths of the ramp at a point, keyed by delta in 0..1 along the spline; left is measured
     * along the rotated normal and right in the opposite direction.
     */
    public interface RampManipulator
    {
        float getLeftWidth(float delta);
        float getRightWidth(float delta);
    }

    /**
     * The cross-section is a circle of radius size centred height above the spline, with both
     * values blended linearly from the In values to the Out values. Ring vertices use right for
     * the sine part and up for the minus-cosine part, so j = 0 is the lowest point, j = 4 is on
     * the +right side, j = 8 is the top and j = 12 is on the -right side.
     */
    @SuppressWarnings("unused")
	public static void createTunnelRamp
    (
        WorldObject parent, PhysicsEngine physicsEngine, Spline2D splineIn,
        float sizeIn, float heightIn, float sizeOut, float heightOut,
        ResourceManager resourceManager
    )
    {
        int segments = 20;
        int segmentDensity = 16;
        // 17 vertices per ring: index 16 repeats the angle of index 0 at 2*pi, giving the seam its
        // own vertex.
        int segmentDensityOne = segmentDensity + 1;
        Vertex[] verticesTop = new Vertex[segments * segmentDensityOne];
        // Two side vertices per sample: the even index is at ring-centre height and the odd index
        // is dropped to y = 0.
        Vertex[] verticesLeft = new Vertex[segments * 2];
        Vertex[] verticesRight = new Vertex[segments * 2];
        float uvScale = 20.0f;
        
        Vector2f[][] points = splineIn.getPoints(segments);
        for(int i = 0; i < points.length; i++)
        {
            float delta = (float)i / (float)(points.length - 1);
            float height = (heightIn * (1.0f - delta)) + (heightOut * delta);
            float size = (sizeIn * (1.0f - delta)) + (sizeOut * delta);
            Vector2f[] pair = points[i];
            Vector3f base = new Vector3f(pair[0].x, 0.0f, pair[0].y);
            Vector3f nextBase = new Vector3f(pair[1].x, 0.0f, pair[1].y);
            nextBase.normalise();
            Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
            // Horizontal perpendicular (-z, 0, x) of the normalised direction; a direction along
            // +x gives +z.
            Vector3f right = new Vector3f(-nextBase.z, 0.0f, nextBase.x);
            Vector3f basePos = new Vector3f(base.x, base.y + height, base.z);
            for(int j = 0; j <= segmentDensity; j++)
            {
                float ang = (float)(2.0f * Math.PI * (float)j / (float)segmentDensity);
                float sin = (float)Math.sin(ang);
                float cos = -(float)Math.cos(ang);
                // The quarter from the bottom to +right (j 0 to 3) is blended toward sin = 1 by 1
                // - delta, so at the entry those vertices sit at the +right edge and the full
                // circle appears only at delta = 1. For example, j = 2 at delta 0.5 gives 0.707 *
                // 0.5 + 0.5, about 0.854.
                if(j < segmentDensity / 4)
                {
                    sin = (sin * 1.0f * delta) + (1.0f * (1.0f - delta));
                }
                // Mirror rule for j 12 to 16, blended toward sin = -1 on the -right side.
                if(j >= segmentDensity * 3 / 4)
                {
                    sin = (sin * delta) + (-1.0f * (1.0f - delta));
                }
                Vector3f rightAdd = new Vector3f(right);
                rightAdd.scale(size * sin);
                Vector3f upAdd = new Vector3f(up);
                upAdd.scale(size * cos);
                Vector3f add = Vector3f.add(rightAdd, upAdd, null);
                Vector3f vertexPosition = Vector3f.add(basePos, add, null);
                // Texture v follows world height scaled by 20; u stays 0.
                verticesTop[i * segmentDensityOne + j] = new Vertex(vertexPosition, new Vector2f(0.0f, (vertexPosition.y) * uvScale));
            }
            
            // The factor 1.05 puts the side walls slightly outside the tube radius, and each side
            // vertex is also given this offset vector as its normal.
            Vector3f rightScaledPosition = new Vector3f(right);
            rightScaledPosition.scale(size * 1.05f);
            
            Vertex vertexLeft0 = new Vertex(Vector3f.add(basePos, rightScaledPosition, null), new Vector2f(0.0f, (basePos.y + rightScaledPosition.y) * uvScale), new Vector3f(rightScaledPosition));
            verticesLeft[i * 2 + 0] = vertexLeft0;
            Vertex vertexLeft1 = new Vertex(Vector3f.add(new Vector3f(basePos.x, 0.0f, basePos.z), rightScaledPosition, null), new Vector2f(0.0f, 0.0f), new Vector3f(rightScaledPosition));
            verticesLeft[i * 2 + 1] = vertexLeft1;
            
            // Flipped to build the -right side: verticesLeft hold the +right offsets and
            // verticesRight hold the -right ones.
            rightScaledPosition.scale(-1.0f);
            
            Vertex vertexRight0 = new Vertex(Vector3f.add(basePos, rightScaledPosition, null), new Vector2f(0.0f, (basePos.y + rightScaledPosition.y) * uvScale), new Vector3f(rightScaledPosition));
            verticesRight[i * 2 + 0] = vertexRight0;
            Vertex vertexRight1 = new Vertex(Vector3f.add(new Vector3f(basePos.x, 0.0f, basePos.z), rightScaledPosition, null), new Vector2f(0.0f, 0.0f), new Vector3f(rightScaledPosition));
            verticesRight[i * 2 + 1] = vertexRight1;
        }

        List<Polygon> polygons = new ArrayList<Polygon>();
        List<Polygon> polygonsPhysics = new ArrayList<Polygon>();

        List<Polygon> sidePolygons = new ArrayList<Polygon>();
        
        // Ring indices 12 and 4, where the ring meets the -right and +right walls.
        int halfSegment = segmentDensity * 3 / 4;
        int halfSegmentLeft = segmentDensity / 4;
        
        for(int i = 0; i < points.length - 1; i++)
        {
            int index = i;
            int indexNext = (i + 1);
            for(int j = 0; j <= segmentDensity; j++)
            {
                // For the first 8 spline intervals (i up to 7), physics skips ring quads j 5 to
                // 10, the upper arc around the top at j = 8, leaving that stretch open from above;
                // all other intervals get the full ring.
                if(i <= 7 && j >= segmentDensity / 4 + 1 && j < 3 * segmentDensity / 4 - 1)
                {
                    continue;
                }
                Vertex vertex1 = verticesTop[index * segmentDensityOne + j];
                // (j + 1) % 17 sends j = 16 back to vertex 0; the ring index also wraps modulo
                // points.length.
                Vertex vertex2 = verticesTop[index * segmentDensityOne + (j + 1) % segmentDensityOne];
                Vertex vertex3 = verticesTop[(indexNext % points.length) * segmentDensityOne + (j + 1) % segmentDensityOne];
                Vertex vertex4 = verticesTop[(indexNext % points.length) * segmentDensityOne + j];
                Polygon polygon = new Polygon(vertex1, vertex2, vertex3, vertex4);
                polygonsPhysics.add(polygon);
            }
            
            for(int j = 0; j <= segmentDensity; j++)
            {
                // The drawn tube keeps only j 0 to 3 and 12 to 16; the upper half (j 4 to 11) is
                // collision-only, apart from the part the first 8 intervals skip.
                if(j >= segmentDensity / 4 && j < 3 * segmentDensity / 4)
                {
                    continue;
                }
                Vertex vertex1 = verticesTop[index * segmentDensityOne + j];
                Vertex vertex2 = verticesTop[index * segmentDensityOne + (j + 1) % segmentDensityOne];
                Vertex vertex3 = verticesTop[(indexNext % points.length) * segmentDensityOne + (j + 1) % segmentDensityOne];
                Vertex vertex4 = verticesTop[(indexNext % points.length) * segmentDensityOne + j];
                Polygon polygon = new Polygon(vertex1, vertex2, vertex3, vertex4);
                polygon.setSmooth(true);
                polygons.add(polygon);
            }

            // Side strip from ring vertex 12 out to the wall top, then a second quad from the wall
            // top down to ground level; the left strip below does the same from ring vertex 4.
            Vertex vertexRight0 = verticesTop[index * segmentDensityOne + halfSegment];
            Vertex vertexRight1 = verticesTop[indexNext * segmentDensityOne + halfSegment];
            Vertex vertexRight2 = verticesRight[indexNext * 2];
            Vertex vertexRight3 = verticesRight[index * 2];
            Polygon polygonRight = new Polygon(vertexRight0, vertexRight1, vertexRight2, vertexRight3);
            Polygon polygonRight2 = new Polygon(vertexRight3, vertexRight2, verticesRight[indexNext * 2 + 1], verticesRight[index * 2 + 1]);
            
            Vertex vertexLeft0 = verticesTop[index * segmentDensityOne + halfSegmentLeft];
            Vertex vertexLeft1 = verticesLeft[index * 2];
            Vertex vertexLeft2 = verticesLeft[indexNext * 2];
            Vertex vertexLeft3 = verticesTop[indexNext * segmentDensityOne + halfSegmentLeft];
            Polygon polygonLeft = new Polygon(vertexLeft0, vertexLeft1, vertexLeft2, vertexLeft3);
            Polygon polygonLeft2 = new Polygon(verticesLeft[index * 2], verticesLeft[index * 2 + 1], verticesLeft[indexNext * 2 + 1], verticesLeft[indexNext * 2]);

            polygonRight2.setSmooth(true);
            polygonLeft2.setSmooth(true);
            
            sidePolygons.add(polygonRight);
            sidePolygons.add(polygonRight2);
            sidePolygons.add(polygonLeft);
            sidePolygons.add(polygonLeft2);
        }
        
        // Start caps fill the gap between the first ring and the wall-top and ground points at
        // sample 0.
        sidePolygons.add(new Polygon
            (
                verticesTop[segmentDensity + 0], verticesTop[halfSegment + 0],
                verticesRight[0], verticesRight[1]
            )
        );

        sidePolygons.add(new Polygon
            (
                verticesTop[0 + 0], verticesLeft[1], verticesLeft[0],
                verticesTop[halfSegmentLeft + 0]
            )
        );
        
        int segmentIndex = points.length - 1;
            
        // End fans: triangles from each ground vertex at the last sample to consecutive ring
        // vertices, j 0 to 4 on one side and 12 to 16 on the other.
        for(int j = 0; j < segmentDensity / 4; j++)
        {
            Vertex vertexRight0 = verticesLeft[segmentIndex * 2 + 1];
            Vertex vertexRight1 = verticesTop[segmentIndex * segmentDensityOne + j];
            Vertex vertexRight2 = verticesTop[segmentIndex * segmentDensityOne + j + 1];
            sidePolygons.add(new Polygon(vertexRight0, vertexRight1, vertexRight2));

            Vertex vertex0 = verticesRight[segmentIndex * 2 + 1];
            Vertex vertex1 = verticesTop[segmentIndex * segmentDensityOne + j + halfSegment];
            Vertex vertex2 = verticesTop[segmentIndex * segmentDensityOne + j + 1 + halfSegment];
            sidePolygons.add(new Polygon(vertex0, vertex1, vertex2));
        }
        
        sidePolygons.add(new Polygon
            (
                verticesLeft[segmentIndex * 2 + 1],
                verticesTop[segmentIndex * segmentDensityOne + halfSegmentLeft],
                verticesLeft[segmentIndex * 2]
            )
        );

        sidePolygons.add(new Polygon
            (
                verticesRight[segmentIndex * 2 + 1], verticesRight[segmentIndex * 2],
                verticesTop[segmentIndex * segmentDensityOne + halfSegment]
            )
        );
        
        // Closing triangle between both ground vertices and the lowest ring vertex (j = 0) at the
        // last sample.
        sidePolygons.add(new Polygon
            (
                verticesLeft[segmentIndex * 2 + 1],
                verticesRight[segmentIndex * 2 + 1],
                verticesTop[segmentIndex * segmentDensityOne + 0]
            )
        );
        
        Mesh mesh = Mesh.get(new Mesh.MeshCache()
        {
            @Override
            public Mesh getMesh()
            {
                return new Mesh(true, polygons);
            }
        });
        
        // Side pieces are both drawn and collided with; they are appended before the physics mesh
        // is built from this list.
        polygonsPhysics.addAll(sidePolygons);

        GlossyReflectiveMaterial rampMaterial = new GlossyReflectiveMaterial(resourceManager);
        
        // The drawn mesh combines the smooth tube surface with the flat side pieces; the physics
        // mesh holds the chosen ring quads plus every side piece.
        Mesh rampMesh = new Mesh(mesh, Mesh.get(new Mesh.MeshCache()
        {
            @Override
            public Mesh getMesh()
            {
                return new Mesh(false, sidePolygons);
            }
        }));
        
        Mesh rampMeshPhysics = Mesh.get(new Mesh.MeshCache()
        {
            @Override
            public Mesh getMesh()
            {
                return new Mesh(false,  polygonsPhysics);
            }
        });

        MeshObject tunnel = new MeshObject
        (
            "Tunnel ramp", physicsEngine, rampMesh, rampMeshPhysics, false,
            rampMaterial, resourceManager
        );

        parent.addChild(tunnel);
    }
}
