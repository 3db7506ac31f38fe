package dorlerel.pinball.rendering;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.pinball.util.Plane;
import dorlerel.pinball.world.WorldObject;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Stores data that needs to be passed on to all objects that get rendered.
 */
public class RenderContext {
    /**
     * Listing of the various flags that can be specified to alter the rendering process.
     */

    public static final int RENDERING_TOP_VIEW = 0b10000000000;
    /**
     * Each flag occupies its own bit, so flags combine with | and a render pass is just a union of
     * bits.
     */
    public static final int RENDERING_TOPSHOT = 0b100000000000;

    /**
     * The RENDER_* bits say what a pass should draw, while the RENDERING_* bits say what kind of
     * pass is running.
     */
    public static final int RENDER_BACKGROUND = 0b001;
    public static final int RENDER_OBJECTS = 0b010;
    public static final int RENDER_MIRRORS = 0b100;
    public static final int RENDER_ENVIRONMENT_MAPS = 0b1000;
    public static final int RENDER_ROTATE_TABLE = 0b10000;
    public static final int RENDER_OPAQUE_OBJECTS = 0b100000;
    public static final int RENDER_TRANSLUCENT_OBJECTS = 0b1000000;
    public static final int RENDERING_ENVIRONMENT_MAPS = 0b100000000;
    public static final int RENDERING_MIRROR_REFLECTIONS = 0b1000000000;
    public static final int CLIPPING_ENABLED = 0b10000000000000;

    /**
     * isFlag(RENDER_SCENE) is true only when both the background and object bits are set.
     */
    public static final int RENDER_SCENE = RENDER_BACKGROUND | RENDER_OBJECTS;

    public static final int RENDERPASS_PREPARE_TOP_VIEW = RENDERING_TOP_VIEW | RENDER_OBJECTS;
    public static final int RENDERPASS_PREPARE_ENVIRONMENT_MAPS = RENDER_ENVIRONMENT_MAPS;
    /**
     * This is the only pass that carries RENDER_MIRRORS, so reflection passes never trigger
     * further mirror renders.
     */
    public static final int RENDERPASS_MAIN = RENDER_SCENE | RENDER_MIRRORS | RENDER_ROTATE_TABLE;

    public static final int RENDERPASS_ENVIRONMENT_MAPS = RENDER_SCENE | RENDERING_ENVIRONMENT_MAPS;
    /**
     * CLIPPING_ENABLED makes applyCommonUniforms read the clip plane, so a context with this pass
     * must have a non-null clip plane.
     */
    public static final int RENDERPASS_REFLECTIONS = RENDER_SCENE | RENDERING_MIRROR_REFLECTIONS | CLIPPING_ENABLED;

    /**
     * The direction from which light comes and shines onto the entire scene.
     */
    public static final Vector3f LIGHT_DIRECTION = new Vector3f(-1, 2, 1).normalise(null);

    private final Camera camera;
    private final int flags;
    private int enabledBalls;

    /**
     * The exclusion list is never copied from a parent context, so every derived context starts
     * with it empty.
     */
    private final Set<WorldObject> exclusionList = new HashSet<>();
    private Matrix4f modelToWorldMatrix;
    /**
     * The first entry of each stack is the parent's current entry, and pushes on a child never
     * reach the parent's stacks.
     */
    private final Deque<RenderTarget> renderTargetStack = new ArrayDeque<>();
    private final Deque<Integer> FBOStack = new ArrayDeque<>();
    private Plane clipPlane;
    private ReadableVector3f[] ballPositions;
    private DetailLevel defaultDetailLevel;
    private float globalLight;
    private int[] viewport;

    /**
     * The camera and flags always come from the arguments. Per-frame state is shared by reference
     * with the parent, so changing the contents of the matrix, ball array or viewport array also
     * changes them for the parent.
     */
    public RenderContext(RenderContext existingContext, Camera camera, int flags) {
        this.camera = camera;

        // Without a parent, the context starts at the screen target and framebuffer 0.
        // enabledBalls and globalLight are 0, and the clip plane, ball positions, matrix and
        // viewport are null.
        if (existingContext == null) {
            renderTargetStack.push(RenderTarget.SCREEN_TARGET);
            FBOStack.push(0);
            defaultDetailLevel = DetailLevel.DEFAULT;
        } else {
            renderTargetStack.push(existingContext.renderTargetStack.getFirst());
            FBOStack.push(existingContext.FBOStack.getFirst());
            enabledBalls = existingContext.enabledBalls;
            clipPlane = existingContext.clipPlane;
            ballPositions = existingContext.ballPositions;
            defaultDetailLevel = existingContext.defaultDetailLevel;
            globalLight = existingContext.globalLight;
            modelToWorldMatrix = existingContext.modelToWorldMatrix;
            viewport = existingContext.viewport;
        }

        this.flags = flags;
    }

    public RenderContext(int flags) {
        // With a null camera, any shader that declares a camera uniform throws
        // NullPointerException in applyCommonUniforms.
        this(null, null, flags);
    }

    public RenderContext() {
        this(0);
    }

    /**
     * Sets the default detail level.
     * @param defaultDetailLevel The default detail level to use for rendering (see DetailLevel for descriptions).
     */
    public void setDefaultDetailLevel(DetailLevel defaultDetailLevel) {
        this.defaultDetailLevel = defaultDetailLevel;
    }

    /**
     * Retrieves the current detail level from the specified flags or the default detail level.
     * @return Currently the top view and top shot rendering flags have priority over the default detail level and
     * RENDERING_ENVIRONMENT_MAPS switches the detail level to LOW.
     */
    public DetailLevel getDetailLevel() {
        // The checks run in priority order: top view, then topshot, then environment maps, then
        // the default level.
        if (isFlag(RENDERING_TOP_VIEW)) {
            return DetailLevel.TOPVIEW;
        }
        if (isFlag(RENDERING_TOPSHOT)) {
            return DetailLevel.TOPSHOT;
        }
        if (isFlag(RENDERING_ENVIRONMENT_MAPS)) {
            return DetailLevel.LOW;
        }
        return defaultDetailLevel;
    }

    /**
     * Retrieves the camera associated with the current RenderContext.
     * @return The camera with which the objects that will be rendered will be observed.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * Retrieves the bitmask of all flags set for the current RenderContext.
     * @return The current bitmask of all relevant rendering-related flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Checks if the specified flag is set for the current RenderContext.
     * @param flag The flag to test.
     * @return 'true' if this RenderContext has the specified flag set, 'false' if it does not.
     */
    public boolean isFlag(int flag) {
        // Every bit of the mask must be set, so a multi-bit mask needs all of its bits, and
        // isFlag(0) is always true.
        return (this.flags & flag) == flag;
    }

    /**
     * Adds the specified object to the exclusion list. Objects in the exclusion list should not get rendered.
     * This is useful when rendering mirror reflections, where the reflector itself should not be re-rendered.
     * @param object The world-object to add to the exclusion list.
     */
    public void addExcludedObject(WorldObject object) {
        exclusionList.add(object);
    }

    /**
     * Checks if the specified object is in the exclusion list (if so, it should not be rendered).
     * @param object The object to check.
     * @return 'true' if the specified object exists in the exclusion list, 'false' if it does not.
     */
    public boolean isExcludedObject(WorldObject object) {
        return exclusionList.contains(object);
    }

    /**
     * Retrieves the matrix that transforms from model to world coordinates.
     * @return The model to world matrix of the object being rendered.
     */
    public Matrix4f getModelToWorldMatrix() {
        return modelToWorldMatrix;
    }

    /**
     * Sets the matrix to transform from model to world coordinates.
     * @param modelToWorldMatrix The object to world transformation matrix to apply to all objects being rendered using
     * this RenderContext.
     */
    public void setModelToWorldMatrix(Matrix4f modelToWorldMatrix) {
        this.modelToWorldMatrix = modelToWorldMatrix;
    }

    /**
     * Gets the model to table matrix by combining the table matrix and whatever matrix is associated with the
     * current context.
     * @return The combination of the model to world and world to table matrix, to convert model coordinates directly
     * into table coordinates.
     */
    public Matrix4f getModelToTableMatrix() {
        // The model-to-world matrix is applied first and the table matrix after it.
        return Matrix4f.mul(TableMetrics.getTableMatrix(), modelToWorldMatrix, null);
    }

    /**
     * Pushes a new RenderTarget with which to render onto the stack.
     * @param target The RenderTarget to include.
     */
    public void pushRenderTarget(RenderTarget target) {
        renderTargetStack.push(target);
    }

    /**
     * Removes the most-recently-added RenderTarget from the stack.
     * @return The newly removed RenderTarget.
     */
    public RenderTarget popRenderTarget() {
        // Popping the entry pushed by the constructor empties the stack, and getWidth and
        // getHeight then throw NoSuchElementException.
        return renderTargetStack.pop();
    }

    public void pushFBO(int id) {
        FBOStack.push(id);
    }

    /**
     * This returns the id that is on top after the pop, which is the framebuffer to bind again,
     * not the one removed. Popping the base entry makes getFirst throw NoSuchElementException.
     */
    public int popFBO() {
        FBOStack.pop();
        return FBOStack.getFirst();
    }

    /**
     * Retrieves the width of the current RenderTarget.
     * @return The width of the RenderTarget currently being rendered to.
     */
    public int getWidth() {
        return renderTargetStack.getFirst().getWidth();
    }

    /**
     * Retrieves the height of the current RenderTarget.
     * @return The height of the RenderTarget currently being rendered to.
     */
    public int getHeight() {
        return renderTargetStack.getFirst().getHeight();
    }

    public int getEnabledBalls() {
        return enabledBalls;
    }

    public void setEnabledBalls(int enabledBalls) {
        this.enabledBalls = enabledBalls;
    }

    public Plane getClipPlane() {
        return clipPlane;
    }

    public void setClipPlane(Plane clipPlane) {
        this.clipPlane = clipPlane;
    }

    public void setBallPositions(ReadableVector3f[] ballPositions) {
        this.ballPositions = ballPositions;
    }

    public ReadableVector3f[] getBallPositions() {
        return ballPositions;
    }

    public void setGlobalLight(float globalLight) {
        this.globalLight = globalLight;
    }

    /**
     * The previous viewport is returned so the caller can restore it. It is null if no context in
     * the chain has set one.
     */
    public int[] setViewport(int x, int y, int width, int height) {
        int[] previousViewport = viewport;
        viewport = new int[]{x, y, width, height};
        GL11.glViewport(x, y, width, height);
        return previousViewport;
    }

    /**
     * Only the uniforms the shader declares are set, and any other names are ignored. The shader
     * must already be bound.
     */
    public void applyCommonUniforms(Shader shader) {
        for (Shader.Uniform uniform : shader.getAvailableUniforms()) {
            String uniformName = uniform.getName();
            switch (uniformName) {
            case "uProjectionMatrix":
                shader.applyUniform(uniformName, getCamera().getProjectionMatrix());
                break;
            case "uWorldToCameraMatrix":
                shader.applyUniform(uniformName, getCamera().getWorldToCameraMatrix());
                break;
            case "uModelToWorldMatrix":
                shader.applyUniform(uniformName, getModelToWorldMatrix());
                break;
            case "uModelToTableMatrix":
                shader.applyUniform(uniformName, getModelToTableMatrix());
                break;
            case "uBallPositions":
                shader.applyUniform(uniformName, getBallPositions());
                break;
            case "uTableLeft":
                shader.applyUniform(uniformName, -0.315f);
                break;
            case "uTableRight":
                shader.applyUniform(uniformName, 0.315f);
                break;
            case "uTableBottom":
                shader.applyUniform(uniformName, 0);
                break;
            case "uTableTop":
                shader.applyUniform(uniformName, -1.3f);
                break;
            case "uClipPlane":
                // The normal and distance are packed as (x, y, z, distance) in one vec4.
                if (isFlag(CLIPPING_ENABLED)) {
                    GL11.glEnable(GL11.GL_CLIP_PLANE0);
                    Plane clipPlane = getClipPlane();
                    Vector3f normal = clipPlane.normal;
                    shader.applyUniform(uniformName, new Vector4f(
                            normal.x, normal.y, normal.z, clipPlane.distance));
                }
                break;
            case "uAmbient":
                shader.applyUniform(uniformName, new ColorRGB(0.3f));
                break;
            case "uGlobalLight":
                shader.applyUniform(uniformName, globalLight);
                break;
            case "uLightDirection":
                shader.applyUniform(uniformName, LIGHT_DIRECTION);
                break;
            }
        }
    }

    /**
     * This returns the globally bound shader, not anything stored in this context.
     */
    public Shader getCurrentShader() {
        return Shader.getCurrentShader();
    }
}
