package dorlerel.pinball.rendering.appearances;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.camera.CameraBase;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.materials.SurfaceMaterial;
import dorlerel.pinball.util.Plane;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.table.TableMetrics;
import dorlerel.pinball.world.table.surface.TableSurface;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;

/**
 * Appearance that renders a polygonal surface with a surface material and mirror reflections of the world on it.
 */
public class SurfaceAppearance implements Appearance {
    private final SurfaceMaterial material;
    private final MeshGL mesh;
    private final Renderable world;
    private final WorldObject selfObject;
    private final Matrix4f mirrorMatrix = new Matrix4f();
    private final Shader stencilShader;
    private final Plane plane;

    /**
     * Creates a new surface appearance for the specified polygon, using the specified world to render when
     * rendering mirror reflections.
     * @param surface The surface to render.
     * @param world The renderable object that contains the world with which the surface is surrounded.
     * @param selfObject The reference to object that owns this appearance. This is excluded from the list of objects
     *                   when rendering mirror reflections.
     * @param color The color to give the surface.
     * @param resourceManager The resource manager used for the mesh and shader resources.
     * @param tableSurface The table surface of which this appearance is a part.
     */
    public SurfaceAppearance(
            Polygon surface, Renderable world, WorldObject selfObject, ColorRGBA color,
            ResourceManager resourceManager, TableSurface tableSurface) {
        material = new SurfaceMaterial(color, resourceManager, tableSurface);
        Mesh mesh = new Mesh(false, surface);

        this.mesh = resourceManager.addResource("Surface mesh", new MeshGL("Surface", mesh));
        this.world = world;
        this.selfObject = selfObject;

        plane = surface.getPlane();

        // The matrix reflects across n·p + d = 0 and needs a unit-length normal. For example, n =
        // (0, 1, 0) and d = -1 map (0, 0, 0) to (0, 2, 0).
        float a = plane.normal.x;
        float b = plane.normal.y;
        float c = plane.normal.z;
        float d = plane.distance;

        // Reflection matrix across the plane of the surface.
        mirrorMatrix.m00 = 1 - 2 * a * a;
        mirrorMatrix.m01 = -2 * a * b;
        mirrorMatrix.m02 = -2 * a * c;
        mirrorMatrix.m03 = 0;

        mirrorMatrix.m10 = -2 * b * a;
        mirrorMatrix.m11 = 1 - 2 * b * b;
        mirrorMatrix.m12 = -2 * b * c;
        mirrorMatrix.m13 = 0;

        mirrorMatrix.m20 = -2 * c * a;
        mirrorMatrix.m21 = -2 * c * b;
        mirrorMatrix.m22 = 1 - 2 * c * c;
        mirrorMatrix.m23 = 0;

        // In Matrix4f, m30 to m32 hold the translation, which is -2·d·n.
        mirrorMatrix.m30 = -2 * a * d;
        mirrorMatrix.m31 = -2 * b * d;
        mirrorMatrix.m32 = -2 * c * d;
        mirrorMatrix.m33 = 1;

        // The result is mirror × table, so points are moved by the table matrix first and then
        // reflected. The plane is therefore taken to be in table coordinates.
        Matrix4f.mul(mirrorMatrix, TableMetrics.getTableMatrix(), mirrorMatrix);

        stencilShader = resourceManager.getShader("shaders/stencil");
    }

    /**
     * If we're rendering mirrors, the surface is first rendered into the stencil buffer with color writes and depth
     * testing disabled. Then everything except for selfObject is rendered with a mirror matrix inside that stencil
     * area, like a mirror reflection on the surface.
     * Finally, the material itself is rendered if we're rendering objects.
     * @param context The context in which the object is being rendered.
     */
    @Override
    public void render(RenderContext context) {
        if (context.isFlag(RenderContext.RENDER_MIRRORS)) {
            // Disable writing on other buffers and prepare them to match our stencilPolygon.
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glColorMask(false, false, false, false);
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            // Every fragment of the polygon writes 1 to the stencil buffer, whatever the test
            // results.
            GL11.glStencilOp(GL11.GL_REPLACE, GL11.GL_REPLACE, GL11.GL_REPLACE);
            GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 1);

            // Render the surface to fill all relevant stencil areas so our other content can stay within
            // this stencil area.
            stencilShader.bind();
            context.applyCommonUniforms(stencilShader);
            drawPolygon(context);
            stencilShader.unbind();

            // Enable other buffers again to render other content inside our stencil area.
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glColorMask(true, true, true, true);
            // From here on, only pixels marked 1 by the polygon are drawn.
            GL11.glStencilFunc(GL11.GL_EQUAL, 1, 1);

            // This way we can't write new stencil values, since that's never relevant.
            GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);

            // The mirror transformation flips the winding order, so invert the front face.
            int frontFaceMode = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            if (frontFaceMode == GL11.GL_CCW) {
                GL11.glFrontFace(GL11.GL_CW);
            } else {
                GL11.glFrontFace(GL11.GL_CCW);
            }

            Camera parentCamera = context.getCamera();
            // The mirror camera builds its matrix at activation time, from the parent camera and
            // whatever model-to-world matrix the context holds at that moment.
            CameraBase mirrorCamera = new CameraBase() {
                @Override
                public void activate(RenderContext context) {
                    projectionMatrix.load(parentCamera.getProjectionMatrix());
                    Matrix4f.mul(parentCamera.getWorldToCameraMatrix(), context.getModelToWorldMatrix(), cameraMatrix);
                    Matrix4f.mul(cameraMatrix, SurfaceAppearance.this.mirrorMatrix, cameraMatrix);
                }
            };
            // The reflection context inherits the render target, framebuffer, balls and lighting
            // from the parent. Its flags lack RENDER_MIRRORS, so mirrors are not rendered again
            // inside a reflection.
            RenderContext objectContext = new RenderContext(context, mirrorCamera, RenderContext.RENDERPASS_REFLECTIONS);
            // Excluding the surface keeps it from being drawn into its own reflection.
            objectContext.addExcludedObject(selfObject);
            // The clip plane is the surface plane, which RENDERPASS_REFLECTIONS turns on through
            // CLIPPING_ENABLED.
            objectContext.setClipPlane(plane);

            world.render(objectContext);

            // Disable the stencil test so it doesn't affect other objects that are being rendered.
            GL11.glDisable(GL11.GL_STENCIL_TEST);
            GL11.glFrontFace(frontFaceMode);
        }

        // If we're rendering objects...
        if (context.isFlag(RenderContext.RENDER_OBJECTS)) {
            // Use the material to render our surface.
            material.activate(context);
            drawPolygon(context);
            material.deactivate(context);
        }
    }

    /**
     * Surfaces always report opaque, whatever the color of their material.
     */
    @Override
    public boolean isTranslucent() {
        return false;
    }

    private void drawPolygon(RenderContext context) {
        mesh.render(context);
    }
}
