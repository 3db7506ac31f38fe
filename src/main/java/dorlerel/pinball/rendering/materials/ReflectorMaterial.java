/*
 * Renders an object as a mirror whose reflection is a cube map captured at the object's own
 * position. renderReflection draws the world once per cube face through six fixed cameras that
 * share a position vector following the object. activate then samples the resulting cube map in
 * the given shader, together with a color. renderReflection must run before activate for the map
 * to show the current scene.
 */
package dorlerel.pinball.rendering.materials;

import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.camera.DirectionCamera;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.RenderedTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.world.PositionedReadableVector;
import dorlerel.pinball.world.PositionedWorldObject;
import dorlerel.pinball.world.TransformReadableVector;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

public class ReflectorMaterial extends Material {
    /**
     * Cube face order; entry i pairs with cameras[i], so the two arrays must stay in the same
     * order.
     */
    private final static Texture.Axis[] AXISES = {
        Texture.Axis.POSITIVE_X, Texture.Axis.NEGATIVE_X,
        Texture.Axis.POSITIVE_Y, Texture.Axis.NEGATIVE_Y,
        Texture.Axis.POSITIVE_Z, Texture.Axis.NEGATIVE_Z};
    private final Renderable world;
    private final RenderedTexture environmentTexture;
    private final ColorRGBA color;
    private final Camera[] cameras = new Camera[6];
    /**
     * Objects left out of the reflection pass; it holds the reflecting object itself, so that
     * object never draws into its own cube map.
     */
    private final List<WorldObject> exclusionList = new ArrayList<>();

    public ReflectorMaterial(int reflectionTextureSize, Renderable world, PositionedWorldObject pwo,
        ResourceManager resourceManager, Shader shader, ColorRGBA color) {
        super(shader);
        // The cube map is an RGB16F framebuffer cube texture sized by reflectionTextureSize and
        // registered with the resource manager under "Reflector cube map".
        environmentTexture = resourceManager.addResource("Reflector cube map",
            new FBOTexture("Reflector cube map", Texture.Type.TYPE_CUBEMAP, Texture.Format.RGB16F,
                reflectionTextureSize));
        this.world = world;
        this.color = color;
        // The object's position is copied and then passed through TableMetrics.tableTransform. The
        // cameras follow the object in table space without altering the object's own vector.
        TransformReadableVector cameraPositionVector = new TransformReadableVector(new PositionedReadableVector(pwo)) {
            @Override
            public Vector3f transform(ReadableVector3f input) {
                Vector3f vector = new Vector3f(input);
                TableMetrics.tableTransform(vector);
                return vector;
            }
        };
        // Each camera looks along one axis. The up vector is -Y for the X and Z faces and plus or
        // minus Z for the Y faces, because up may not be parallel to the view direction.
        cameras[0] = new DirectionCamera2(cameraPositionVector, new Vector3f(1f, 0f, 0f), new Vector3f(0f, -1f, 0f));
        cameras[1] = new DirectionCamera2(cameraPositionVector, new Vector3f(-1f, 0f, 0f), new Vector3f(0f, -1f, 0f));
        cameras[2] = new DirectionCamera2(cameraPositionVector, new Vector3f(0f, 1f, 0f), new Vector3f(0f, 0f, 1f));
        cameras[3] = new DirectionCamera2(cameraPositionVector, new Vector3f(0f, -1f, 0f), new Vector3f(0f, 0f, -1f));
        cameras[4] = new DirectionCamera2(cameraPositionVector, new Vector3f(0f, 0f, 1f), new Vector3f(0f, -1f, 0f));
        cameras[5] = new DirectionCamera2(cameraPositionVector, new Vector3f(0f, 0f, -1f), new Vector3f(0f, -1f, 0f));
        exclusionList.add(pwo);
    }

    /**
     * Draws only when RENDER_ENVIRONMENT_MAPS is set. Otherwise the cube map keeps its last contents.
     */
    public void renderReflection(RenderContext context) {
        GL11.glColorMask(true, true, true, true);
        if (context.isFlag(RenderContext.RENDER_ENVIRONMENT_MAPS)) {
            // Clear alpha is 1 minus the material's alpha; e.g. a color alpha of 0.3 leaves 0.7
            // wherever nothing is drawn.
            GL11.glClearColor(0f, 0f, 0f, 1 - color.getAlpha());
            for (int i = 0; i < 6; i++) {
                environmentTexture.startRendering(context, AXISES[i]);
                // The color mask is set again before each face's clear, because glClear writes
                // only the channels the mask allows.
                GL11.glColorMask(true, true, true, true);
                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT);
                cameras[i].activate(context);
                // Each face renders through a sub-context with that face's camera and RENDERPASS_ENVIRONMENT_MAPS.
                RenderContext subContext = new RenderContext(context, cameras[i], RenderContext.RENDERPASS_ENVIRONMENT_MAPS);
                for (WorldObject exclude : exclusionList) {
                    subContext.addExcludedObject(exclude);
                }
                world.render(subContext);

                environmentTexture.stopRendering(context);
            }
        }
    }

    @Override
    public void activate(RenderContext context) {
        GL11.glColorMask(true, true, true, true);

        // The shader is bound and its uniforms set only when RENDER_OBJECTS is set.
        if (context.isFlag(RenderContext.RENDER_OBJECTS)) {
            shader.bind();
            context.applyCommonUniforms(shader);
            shader.applyUniform("uColor", color);
            environmentTexture.bind(shader, "uEnvironmentTexture");
        }
    }

    @Override
    public void deactivate(RenderContext context) {
        environmentTexture.unbind();
        shader.unbind();
    }

    private class DirectionCamera2 extends DirectionCamera {
        /**
         * Creates a new {@link dorlerel.engine3d.gl.camera.DirectionCamera} with a fixed 90 degree projection.
         *
         * @param position   the {@link org.lwjgl.util.vector.ReadableVector3f} representing the position of
         *                   this camera
         * @param direction  the normalized direction of view
         * @param upVector   the up vector
         */
        public DirectionCamera2(ReadableVector3f position, Vector3f direction, Vector3f upVector) {
            super(position, direction, upVector);
            // A 90 degree field of view with aspect 1 lets the six faces meet edge to edge. Near
            // 0.001 and far 2 keep only geometry within distance 2 in the reflection.
            buildPerspective(projectionMatrix, 90f, 1.0f, 0.001f, 2f);
        }

        /**
         * The base hook is replaced with nothing, so these cameras rely on the projection matrix
         * built in their constructor.
         */
        @Override
        protected void setProjection(RenderContext context) {
        }
    }
}
