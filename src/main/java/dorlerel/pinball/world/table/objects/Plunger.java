/*
 * Builds a spring-loaded ball launcher from a stick mesh and a coil spring whose shape a shader
 * computes, backed by a kinematic sphere in the physics engine. Each update turns the pressed flag
 * into a tension value and its speed, and setTension turns tension into the object's z position.
 * SpiralMaterial reads the same tension at render time to shorten the spring, and SpiralAppearance
 * shifts the spring's model matrix by the plunger's current z offset. Ending a press plays the
 * launcher sound at a volume scaled by tension, and the four state fields round-trip through
 * serialize and deserialize.
 */
package dorlerel.pinball.world.table.objects;

import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.MathUtil;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.util.path.JoinPaths;
import dorlerel.pinball.util.path.ReduceHolesPath;
import dorlerel.pinball.util.path.ShapePath;
import dorlerel.pinball.world.DynamicWorldObject;
import dorlerel.pinball.world.objects.borders.ShapeMesh;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class Plunger extends DynamicWorldObject
{
    /**
     * Radius of the stick's cross-section; the tip arc, the straight section, the shoulder and the
     * base are all built from multiples of it.
     */
    private final static float STICK_RADIUS = 0.00405f;
    private final static float WIRE_RADIUS = 0.001215f;
    private final static float SPIRAL_RADIUS = 0.0056700003f;
    /**
     * Negative spring length; getSpiralScale scales it before it reaches the shader.
     */
    private final static float SPIRAL_LENGTH = -0.090550005f;
    /**
     * Full turns of the coil; createSpiral spreads them evenly over the slices, so with 160 slices
     * one turn spans 16 slices.
     */
    private final static int SPIRAL_LOOPS = 10;
    private final static float SPIRAL_TANGENT_SPEED = 0.35625663f;
    /**
     * Default slice and wire-segment counts; the LOW detail spiral uses a tenth of the slices and
     * 3 segments.
     */
    private final static int SPIRAL_SLICES = 160;
    private final static int SPIRAL_SEGMENTS = 6;
    private final SoundSource sound;
    /**
     * Launcher tension, driven toward 1 while pressed and toward 0 after release; setTension maps
     * it to z position and getSpiralScale maps it to spring length.
     */
    private float tension;
    /**
     * Rate of change of tension, written back by MathUtil.interpolate; its size also decides when
     * a new press may start.
     */
    private float tensionSpeed;
    private boolean pressed;
    /**
     * Pressed state that update acted on in the previous call, used to detect the release and to
     * keep a press going.
     */
    private boolean lastPressed;

    public Plunger(PhysicsEngine engine, final ResourceManager resourceManager)
    {
        SharpReflectiveMaterial material =
            new SharpReflectiveMaterial(resourceManager);

        Material spiralMaterial = new SpiralMaterial(resourceManager);

        // Length of the straight stick along the profile's y axis; the shoulder and base sit below
        // it.
        float length = 0.11f;
        // Quarter arc of a circle of radius STICK_RADIUS centred at (0, -STICK_RADIUS), starting
        // at its leftmost point (180 degrees) and sweeping 90 degrees, forming the rounded tip.
        Arc2D tipArc = new Arc2D.Float
        (
            -STICK_RADIUS, -STICK_RADIUS * 2.0f, STICK_RADIUS * 2.0f,
            STICK_RADIUS * 2.0f, 180.0f, 90.0f, Arc2D.OPEN
        );
        ShapePath tipPath = new ShapePath(tipArc, 0.0001f, true);
        ShapePath stickPath = new ShapePath
        (
            new Line2D.Float
            (
                -STICK_RADIUS, -STICK_RADIUS, -STICK_RADIUS, -length
            ),
            0.0f, false
        );
        ShapePath shoulderPath = new ShapePath
        (
            new Line2D.Float
            (
                -STICK_RADIUS, -length, -3.0f * STICK_RADIUS,
                -length - 4.0f * STICK_RADIUS
            ),
            0.0f, false
        );
        ShapePath basePath = new ShapePath
        (
            new Line2D.Float
            (
                -3.0f * STICK_RADIUS, -length - 4.0f * STICK_RADIUS, 0.0f,
                -length - 4.0f * STICK_RADIUS
            ),
            0.0f, false
        );
        // Profile joined in this order: tip, stick, a shoulder flaring to 3 radii over a drop of 4
        // radii, then a flat base back to x = 0 so the revolved solid is closed.
        JoinPaths stickJoinPath = new JoinPaths
        (
            tipPath, stickPath, shoulderPath, basePath
        );
        Mesh stickMesh = ShapeMesh.createRevolvedMesh
        (
            new ReduceHolesPath(stickJoinPath), 10, false, false,
            new ShapeMesh.VertexManipulator()
            {
                @Override
                public Vertex getVertex(Vertex vertex, float x, float y)
                {
                    Vector3f position = vertex.getPosition();
                    // Moves the profile's y into z, negated and offset by 0.0135 (the physics
                    // sphere radius), and its z into y.
                    Vector3f out = new Vector3f
                    (
                        position.x, position.z, -position.y - 0.0135f
                    );
                    return new Vertex(out);
                }

                @Override
                public Vertex alterVertex
                (Vertex vertex, Rectangle2D.Float bounds)
                {
                    return vertex;
                }
            }
        );

        // Shown only at PHYSICS detail, with the same 0.0135 radius as the sphere geometry given
        // to the physics engine below.
        Mesh physicsShape = MeshUtil.createSphere
            (0.0135f, 30, 30);

        setAppearance(new MultiAppearance(
            new MeshAppearance
            (
                material, stickMesh, "Plunger stick", resourceManager
            ),
            new SpiralAppearance(
                spiralMaterial, new MeshGL.MeshLoader(Plunger.class)
                {
                    @Override
                    public Mesh load()
                    {
                        return createSpiral
                        (
                            SPIRAL_LENGTH, SPIRAL_SLICES, SPIRAL_SEGMENTS
                        );
                    }
                }, resourceManager
            )
        ));
        setAppearance
        (
            DetailLevel.PHYSICS,
            new MeshAppearance
            (
                physicsShape, "Plunger (physics)", resourceManager
            )
        );
        // LOW detail drops the stick and draws only the spiral, at 16 slices and 3 segments.
        setAppearance(DetailLevel.LOW, new SpiralAppearance
        (
            spiralMaterial, new MeshGL.MeshLoader(Plunger.class)
            {
                @Override
                public Mesh load()
                {
                    return createSpiral(SPIRAL_LENGTH, SPIRAL_SLICES / 10, 3);
                }
            }, resourceManager
        ));


        // A kinematic object is positioned by code, here through setTension, rather than by
        // simulated forces.
        PhysicsObject physicsObject = engine.createKinematicObject
        (
            engine.createSphereGeometry(0.0135f), this
        );
        setPhysicsObject(physicsObject);

        // Places the plunger at its rest position (z = -0.0865); this must happen before the sound
        // source reads the physics position.
        setTension(0.0f, 0.0f);

        sound = resourceManager.getSoundSource
        (
            physicsObject.getPosition(),
            resourceManager.getSoundSet(ResourceManager.SoundSetKey.LAUNCHERS)
        );
    }

    /**
     * Vertex position.x is the fraction along the spring (0 to 1), position.y and z are the sine
     * and cosine around the wire, and the normal slot carries the coil tangent for that slice.
     * Quads join each ring to the next and are also added with reversed winding; one last polygon
     * caps the final ring. With 160 slices and 6 segments this gives 966 vertices and 1921
     * polygons.
     */
    private Mesh createSpiral(float length, int slices, int segments)
    {
        // Vertex data are parameters for the spring shader, not final positions.
        final Vertex[] vertices = new Vertex[(slices + 1) * segments];
        for(int s = 0; s <= slices; s++)
        {
            // sf runs from 0 to 1; with 10 loops, s = 16 of 160 gives sf = 0.1, loopf = 1 and an
            // angle of 2*pi, which is one full turn.
            float sf = (float)s / (float)slices;
            float loopf = sf * (float)SPIRAL_LOOPS;
            float angle = loopf * (float)Math.PI * 2.0f;
            float sinA = (float)Math.sin(angle);
            float cosA = (float)Math.cos(angle);
            Vector3f tangent = new Vector3f(sinA, cosA, 0.0f);
            Vector3f normal = new Vector3f
            (
                tangent.y * SPIRAL_TANGENT_SPEED,
                -tangent.x * SPIRAL_TANGENT_SPEED, length / (float)(slices + 1)
            );
            normal.normalise();
            // Wire segments are evenly spaced around the ring; ring s starts at index s *
            // segments.
            for(int seg = 0; seg < segments; seg++)
            {
                float angleSeg = (float)seg / (float)segments * 2.0f *
                    (float)Math.PI;
                sinA = (float)Math.sin(angleSeg);
                cosA = (float)Math.cos(angleSeg);
                Vector3f position = new Vector3f(sf, sinA, cosA);
                Vector3f segNormal = new Vector3f(tangent);
                vertices[s * segments + seg] = new Vertex(position, segNormal);
            }
        }

        final List<Polygon> polygons = new ArrayList<Polygon>();
        for(int s = 0; s < slices; s++)
        {
            int ind = s * segments;
            int indNext = (s + 1) * segments;
            for(int seg = 0; seg < segments; seg++)
            {
                // The modulo wraps the last segment back to segment 0, which closes each ring;
                // with 6 segments, seg 5 joins seg 0.
                int indsWrap[] =
                {
                    seg, (seg + 1) % segments
                };
                Vertex v1 = vertices[ind + indsWrap[0]];
                Vertex v2 = vertices[ind + indsWrap[1]];
                Vertex v3 = vertices[indNext + indsWrap[1]];
                Vertex v4 = vertices[indNext + indsWrap[0]];

                Polygon polygon = new Polygon(v1, v2, v3, v4);
                // Same quad with its vertex order reversed, so the surface has faces in both
                // orientations.
                Polygon polygonBack = new Polygon(v4, v3, v2, v1);
                polygon.setSmooth(true);
                polygonBack.setSmooth(true);
                polygons.add(polygon);
                polygons.add(polygonBack);
            }
        }

        // Caps the end at s = slices with one polygon over that last ring; the start ring stays
        // open.
        Vertex[] vertices2 = new Vertex[segments];
        for(int i = 0; i < segments; i++)
        {
            vertices2[i] = vertices[slices * segments + i];
        }
        Polygon polygon = new Polygon(vertices2);
        polygons.add(polygon);

        Mesh mesh = Mesh.get(new Mesh.MeshCache()
        {
            @Override
            public Mesh getMesh()
            {
                return new Mesh(false, polygons.toArray
                (
                    new Polygon[polygons.size()]
                ));
            }
        });
        // The normal slots hold coil tangents rather than surface normals, so normal fixing is
        // switched off.
        mesh.setNormalsFixEnabled(false);

        return mesh;
    }

    /**
     * Only records the input; update decides what the press does.
     */
    public void setPressed(boolean pressed)
    {
        this.pressed = pressed;
    }

    @Override
    public void update(float time)
    {
        super.update(time);
        float goTo;
        float triggerAt;
        float startSpeed;
        // A press takes effect only if it was already active or the tension speed has dropped
        // below 0.05, so after a release the plunger must nearly settle before it can be drawn
        // again.
        float isPressed = (pressed && (lastPressed ||
            Math.abs(tensionSpeed) < 0.05f)) ? 1.0f : 0.0f;

        if(isPressed == 1.0f)
        {
            goTo = 1.0f;
            triggerAt = 2.0f;
            startSpeed = 0.0f;
            lastPressed = true;
        }
        else
        {
            goTo = 0.0f;
            triggerAt = 40.0f;
            startSpeed = -50.0f;
            // Runs only in the first update after a press ends. Volume is tension * 2 clamped to
            // 0..1, so tension 0.3 gives 0.6, and anything from 0.5 up plays at full volume.
            if(lastPressed)
            {
                sound.play(Math.max(0.0f, Math.min(1.0f, tension * 2.0f)));
            }
            lastPressed = false;
        }

        // Passed as a two-element array so interpolate can write back both tension and its speed.
        float[] tensionValues = new float[] { tension, tensionSpeed };

        MathUtil.interpolate
        (
            tensionValues, goTo, triggerAt, startSpeed, time
        );

        setTension(tensionValues[0], tensionValues[1]);
    }

    /**
     * z moves linearly from -0.0865 at tension 0 to -0.0065 at tension 1, which is 0.08 of travel;
     * x and y stay fixed.
     */
    private void setTension(float tension, float tensionSpeed)
    {
        this.tension = tension;
        this.tensionSpeed = tensionSpeed;
        this.setPosition
        (
            0.29755f, 0.0135f,
            -0.1f * (1.0f - tension) -
            0.02f * tension + 0.0135f
        );
    }

    /**
     * Spring length factor: 1 at tension 0 and about 0.167 at tension 1, linear in between.
     */
    private float getSpiralScale()
    {
        return 1.0f - tension * 0.8333334f;
    }

    /**
     * Writes after the superclass data, in the same order that deserialize reads; changing one
     * means changing the other.
     */
    @Override
    public void serialize(DataOutput out) throws IOException
    {
        super.serialize(out);
        out.writeFloat(tension);
        out.writeFloat(tensionSpeed);
        out.writeBoolean(pressed);
        out.writeBoolean(lastPressed);
    }

    @Override
    public void deserialize(DataInput in) throws IOException
    {
        super.deserialize(in);
        this.tension = in.readFloat();
        this.tensionSpeed = in.readFloat();
        this.pressed = in.readBoolean();
        this.lastPressed = in.readBoolean();
    }

    /**
     * Comma-separated tension, speed, pressed and lastPressed, for example 0.5,0.0,true,true.
     */
    public String dump()
    {
        return "" + this.tension + "," + this.tensionSpeed + "," +
            this.pressed + "," + this.lastPressed;
    }
    
    /**
     * Reflective material that uses the spring_spiral shader and pushes the spring's current
     * dimensions as uniforms each time it is activated.
     */
    private class SpiralMaterial extends SharpReflectiveMaterial
    {
        public SpiralMaterial(ResourceManager resources)
        {
            super(resources.getShader("shaders/spring_spiral"), resources);
        }
        
        @Override
        public void activate(RenderContext context)
        {
            super.activate(context);
            shader.applyUniform("uSpiralEnabled", true);
            // The spring shrinks with tension. At tension 0, length is -0.09055 and tangentZ is
            // about -0.000562, matching the z term that createSpiral builds from length / (slices
            // + 1).
            float scale = getSpiralScale();
            float length = scale * SPIRAL_LENGTH;
            float tangentZ = length / (SPIRAL_SLICES + 1.0f);
            shader.applyUniform("uSpiralTangentSpeed", SPIRAL_TANGENT_SPEED);
            shader.applyUniform("uSpiralTangentZ", tangentZ);
            shader.applyUniform("uSpiralLength", length);
            shader.applyUniform("uSpiralRadius", SPIRAL_RADIUS);
            shader.applyUniform("uSpiralWireRadius", WIRE_RADIUS);
        }
    }
    
    /**
     * Spiral mesh drawn with its model matrix moved along z according to the plunger's tension.
     */
    private class SpiralAppearance extends MeshAppearance
    {
        public SpiralAppearance
        (
            Material material, MeshGL.MeshLoader meshLoader,
            ResourceManager resourceManager
        )
        {
            super(material, meshLoader, "Plunger spiral", resourceManager);
        }
        
        @Override
        public void render(RenderContext context)
        {
            // Same z expression as in setTension, so the translation is minus the plunger's
            // current z offset: +0.0865 at tension 0 and +0.0065 at tension 1.
            float spiralFixOff = -0.1f * (1.0f - tension) -
                0.02f * tension + 0.0135f;
            
            Matrix4f matrixModelOld = context.getModelToWorldMatrix();
            // Works on a copy so the context's own matrix is left untouched and can be restored
            // after drawing.
            Matrix4f matrixModelNew = new Matrix4f(matrixModelOld);
            matrixModelNew.translate(new Vector3f(0.0f, 0.0f, -spiralFixOff));
            context.setModelToWorldMatrix(matrixModelNew);
            
            super.render(context);
            
            // Restoring the matrix keeps the shift from leaking into whatever renders next.
            context.setModelToWorldMatrix(matrixModelOld);
        }
    }
}
