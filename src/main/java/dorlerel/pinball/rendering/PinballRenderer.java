/*
 * Builds the render pipelines for the pinball world once, at construction, and each render call
 * runs one of them. Each pipeline is a Composer that first sets the viewport, then renders the
 * glossy and sharp reflection maps and the environment maps, and then draws the world. The game
 * view draws through HDR, optionally into a capture texture that is blitted to the screen.
 * Screenshots use a supersampled HDR pass, and topshots draw the world directly. All three share
 * one RenderWorldPass, which reads the mutable renderMode on every render to change flags, detail
 * level or polygon mode.
 */
package dorlerel.pinball.rendering;

import java.awt.image.BufferedImage;

import dorlerel.engine3d.debug.Debug;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.camera.Camera;
import dorlerel.engine3d.gl.rendering.ClearPass;
import dorlerel.engine3d.gl.rendering.Composer;
import dorlerel.engine3d.gl.rendering.FullScreenQuad;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.RenderedTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.effects.HDRRender;
import dorlerel.pinball.rendering.effects.RenderGlossyReflectionMap;
import dorlerel.pinball.rendering.effects.RenderSharpReflectionMap;
import dorlerel.pinball.world.PinballWorld;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class PinballRenderer implements Renderable {
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    private static final boolean ALLOW_SCREENSHOTS = true;
    private static final int SCREENSHOT_WIDTH = 1280;
    private static final int SCREENSHOT_HEIGHT = 720;
    /**
     * Internal size for the supersampled screenshot pass: twice the 1280x720 output each way, so
     * four times the pixels.
     */
    private static final int SCREENSHOT_INTERNAL_WIDTH = 2560;
    private static final int SCREENSHOT_INTERNAL_HEIGHT = 1440;

    private static final boolean ALLOW_TOPSHOTS = true;
    private static final int TOPSHOT_WIDTH = 1024;
    private static final int TOPSHOT_HEIGHT = 2113;

    private final Renderable gamePass;
    private final RenderedTexture screenshotTarget;
    private final Renderable screenshotPass;
    private final RenderedTexture topshotTarget;
    private final Renderable topshotPass;
    private final HDRRender hdrPass;
    /**
     * Offscreen texture the game view is drawn into when capture is allowed, otherwise null.
     * getCaptureTarget returns it.
     */
    private FBOTexture captureTarget;
    private RenderMode renderMode = RenderMode.NORMAL;

    /**
     * With a null target the viewport follows the display size. Otherwise it is set to the
     * target's size, so an offscreen pipeline fills its texture.
     */
    private Composer createBaseComposer(final PinballWorld world, ResourceManager resourceManager, final RenderedTexture target) {
        Composer result = new Composer();
        result.addRenderable(new Renderable() {
            @Override
            public void render(RenderContext context) {
                if (target != null)
                    context.setViewport(0, 0, target.getWidth(), target.getHeight());
                else
                    context.setViewport(0, 0, Display.getWidth(), Display.getHeight());
            }
        });
        result.addRenderable(new RenderGlossyReflectionMap(world, resourceManager));
        result.addRenderable(new RenderSharpReflectionMap(world, resourceManager));
        result.addRenderable(new RenderEnvironmentMapsPass(world));
        return result;
    }

    public PinballRenderer(final PinballWorld world, ResourceManager resourceManager, boolean allowCapture) {
        Composer composer = createBaseComposer(world, resourceManager, null);
        // One world pass instance is shared by the game, screenshot and topshot pipelines, so
        // renderMode affects all three.
        final Renderable worldPass = new RenderWorldPass(world);

        hdrPass = new HDRRender(worldPass, WIDTH, HEIGHT, -1, -1, resourceManager);

        if (allowCapture) {
            Shader postShader = resourceManager.getShader("shaders/textured_fullscreen");
            captureTarget = resourceManager.getRenderedTexture("Capture offscreen",
                    FBOTexture.Buffers.COLOR, Texture.Format.RGB8);
            // HDR output goes into captureTarget, and then a full-screen quad copies it to the
            // screen, so the frame also stays available as a texture.
            composer.addRenderable(captureTarget, hdrPass);
            composer.addRenderable(new FullScreenQuad("Blit capture to screen", captureTarget, postShader, FullScreenQuad.RenderStyle.SOLID_RENDER, resourceManager));
        } else {
            captureTarget = null;
            composer.addRenderable(hdrPass);
        }
        gamePass = composer;

        if (ALLOW_SCREENSHOTS) {
            screenshotTarget = resourceManager.getRenderedTexture("Screenshot offscreen",
                    FBOTexture.Buffers.COLOR, Texture.Format.RGB8,
                    SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT);
            // The composer variable is reused for each pipeline. gamePass already holds the first
            // one.
            composer = createBaseComposer(world, resourceManager, screenshotTarget);
            HDRRender superSampledPass = new HDRRender(worldPass, SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT,
                    SCREENSHOT_INTERNAL_WIDTH, SCREENSHOT_INTERNAL_HEIGHT, resourceManager);
            composer.addRenderable(screenshotTarget, superSampledPass);
            screenshotPass = composer;
        }
        else {
            screenshotTarget = null;
            screenshotPass = null;
        }

        if (ALLOW_TOPSHOTS) {
            topshotTarget = resourceManager.getRenderedTexture("Topshot offscreen",
                    FBOTexture.Buffers.COLOR, Texture.Format.RGB8,
                    TOPSHOT_WIDTH, TOPSHOT_HEIGHT);
            composer = createBaseComposer(world, resourceManager, topshotTarget);
            // Topshots draw the world pass without HDR.
            composer.addRenderable(topshotTarget, worldPass);
            topshotPass = composer;
        }
        else {
            topshotTarget = null;
            topshotPass = null;
        }
    }

    /**
     * Renders the supersampled pipeline offscreen and reads the target back as an image. This
     * needs ALLOW_SCREENSHOTS to be true, since the fields are null otherwise.
     */
    public BufferedImage takeScreenshot(RenderContext context) {
        screenshotPass.render(context);
        return screenshotTarget.captureImage();
    }

    public BufferedImage takeTopshot(RenderContext context) {
        // Keeps the caller's camera and adds the RENDERING_TOPSHOT flag. The world pass ORs these
        // flags in with RENDERPASS_MAIN.
        topshotPass.render(new RenderContext(context, context.getCamera(), RenderContext.RENDERING_TOPSHOT));
        return topshotTarget.captureImage();
    }

    public FBOTexture getCaptureTarget() {
        return captureTarget;
    }

    @Override
    public void render(RenderContext context) {
        gamePass.render(context);
    }

    private class RenderWorldPass extends Composer {
        private long startTime;

        private RenderWorldPass(final PinballWorld world) {
            startTime = System.currentTimeMillis();
            addRenderable(new ClearPass(null, false, true, true));
            addRenderable(new Renderable() {
                @Override
                public void render(RenderContext context) {
                    // The world's own camera is used, not the one in the incoming context.
                    Camera camera = world.getCamera();
                    // render flag bits
                    int flags = RenderContext.RENDERPASS_MAIN;
                    DetailLevel detailLevel = DetailLevel.NORMAL;
                    // When context is null, only RENDERPASS_MAIN is set.
                    if (context != null)
                        flags |= context.getFlags();

                    switch (renderMode) {
                        case NORMAL:
                            break;
                        case ENVIRONMENT_MAPS:
                            // ENVIRONMENT_MAPS and REFLECTIONS replace the flags rather than
                            // adding to them, dropping RENDERPASS_MAIN and any caller flags. Both
                            // add RENDER_ROTATE_TABLE.
                            flags = RenderContext.RENDERPASS_ENVIRONMENT_MAPS | RenderContext.RENDER_ROTATE_TABLE;
                            break;
                        case PHYSICS:
                            // Only PHYSICS changes the default detail level; every other mode
                            // keeps NORMAL.
                            detailLevel = DetailLevel.PHYSICS;
                            break;
                        case REFLECTIONS:
                            flags = RenderContext.RENDER_SCENE | RenderContext.RENDERING_MIRROR_REFLECTIONS
                                    | RenderContext.RENDER_ROTATE_TABLE;
                            break;
                        case WIREFRAME:
                            // Line mode stays on only through world.render. It is reset to fill
                            // below, so the trail visualizer and later passes draw solid.
                            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
                            break;
                    }
                    RenderContext worldContext = new RenderContext(context, camera, flags);
                    worldContext.setDefaultDetailLevel(detailLevel);
                    world.render(worldContext);
                    GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);
                    Debug.getTrailVisualizer().render(worldContext);
                }
            });
        }
    }

    /**
     * Takes effect from the next render of any pipeline, since the world pass reads the field each
     * time.
     */
    public void setRenderMode(RenderMode renderMode) {
        this.renderMode = renderMode;
    }

    private class RenderEnvironmentMapsPass extends Composer {
        private RenderEnvironmentMapsPass(final PinballWorld world) {
            addRenderable(new ClearPass(null, false, true, true));
            addRenderable(new Renderable() {
                @Override
                public void render(RenderContext context) {
                    renderEnvironmentMaps(context, world);
                }
            });
        }
    }

    public void renderEnvironmentMaps(RenderContext context, PinballWorld world) {
        // Passes a null camera and the prepare-environment-maps flag alone.
        world.render(new RenderContext(context, null, RenderContext.RENDERPASS_PREPARE_ENVIRONMENT_MAPS));
    }

    /**
     * Returns the game-view HDR pass, not the screenshot one.
     */
    public HDRRender getHDRRender() {
        return hdrPass;
    }

    public enum RenderMode {
        NORMAL, PHYSICS, REFLECTIONS, ENVIRONMENT_MAPS, WIREFRAME
    }
}
