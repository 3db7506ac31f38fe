/*
 * Turns a texture into an off-screen render target by building an OpenGL framebuffer around it.
 * loadGl creates the framebuffer, attaches this texture as colour, adds depth storage according to
 * Buffers and checks completeness. startRendering saves the viewport, binds the framebuffer and
 * pushes its id on the RenderContext; stopRendering pops it and restores the viewport, so these
 * calls must come in start/stop pairs after loadGl. captureImage reads the colour data back as an
 * image.
 */
package dorlerel.engine3d.gl.texturing;

import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;

import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;

public class FBOTexture extends RenderedTexture {

    /**
     * Decides which depth or stencil storage loadGl adds next to the colour attachment.
     */
    private final Buffers buffers;
    /**
     * GL object ids; -1 means not created, which lets unloadGl skip them.
     */
    private int FBOId = -1;
    private int FBODepthId = -1;
    private int FBODepthStencilPackedId = -1;
    /**
     * Created only for COLOR_DEPTH, as a texture that shares this one's type and size.
     */
    private Texture depthTexture;
    /**
     * Viewport saved by startRendering and restored and cleared by stopRendering; null outside a
     * rendering pass.
     */
    private int[] oldViewport;

    public FBOTexture(String name, Buffers buffers, Type type, Format format) {
        super(name, type, format);
        this.buffers = buffers;
    }

    public FBOTexture(String name, Buffers buffers, Type type, Format format, int size) {
        super(name, type, format, size);
        this.buffers = buffers;
    }

    public FBOTexture(String name, Buffers buffers, Type type, Format format, int width, int height) {
        super(name, type, format, width, height);
        this.buffers = buffers;
    }

    /**
     * Constructors without a Buffers argument use packed depth and stencil.
     */
    public FBOTexture(String name, Type type, Format format) {
        this(name, Buffers.COLOR_WITH_DEPTH_STENCIL, type, format);
    }

    public FBOTexture(String name, Type type, Format format, int size) {
        this(name, Buffers.COLOR_WITH_DEPTH_STENCIL, type, format, size);
    }

    public FBOTexture(String name, Type type, Format format, int width, int height) {
        this(name, Buffers.COLOR_WITH_DEPTH_STENCIL, type, format, width, height);
    }

    /**
     * Reads level 0 from the GL_TEXTURE_2D target as floats, four per pixel, and converts each to
     * 0–255, clamping values above 1. For example, (1.0, 0.5, 0.0, 1.0) becomes r 255, g 127, b 0,
     * a 255, packed as ARGB 0xFFFF7F00. The buffer is sized from the GL-reported size while the
     * loop uses the width and height fields, so both must agree.
     */
    @Override
    public BufferedImage captureImage() {
        // First read in the texture and store it in a buffer for later
        bind();
        // Used only for its GL format, which asks for four channels in RGBA order.
        Format texFormat = Format.RGBA8;
        FloatBuffer fb = BufferUtils.createFloatBuffer(GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH) * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT) * 4);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, texFormat.getGlFormat(), GL11.GL_FLOAT, fb);
        unbind();
        int[] intArray = new int[width * height];
        // rows are stored bottom-up in GL, so flip them vertically
        for (int j = 0, adjRow = height - 1; j < height; j++, adjRow--) {
            for (int i = 0, adj = adjRow * width; i < width; i++, adj++) {
                int r = Math.min((int) (fb.get() * 255), 255);
                int g = Math.min((int) (fb.get() * 255), 255);
                int b = Math.min((int) (fb.get() * 255), 255);
                int a = Math.min((int) (fb.get() * 255), 255);
                intArray[adj] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, intArray, 0, width);
        return image;
    }

    @Override
    public void loadGl() {
        super.loadGl();
        FBOId = GL30.glGenFramebuffers();
        if (buffers == Buffers.COLOR_DEPTH) {
            // The depth texture needs no rendering hooks of its own and reports the outer
            // texture's size; it is loaded at once so its id exists before it is attached.
            depthTexture = new RenderedTexture(getName() + " depth texture", type, Format.DEPTH32, width, height) {
                @Override
                public void startRendering(RenderContext context, Axis axis) {
                }

                @Override
                public void stopRendering(RenderContext context) {
                }

                @Override
                public int getWidth() {
                    return FBOTexture.this.getWidth();
                }

                @Override
                public int getHeight() {
                    return FBOTexture.this.getHeight();
                }

                @Override
                public BufferedImage captureImage() {
                    throw new RuntimeException("Image capture of FBO depth buffer not supported");
                }
            };
            depthTexture.loadGl();
        }
        // Attachment calls act on the bound framebuffer, so binding must come first.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, FBOId);
        // Associate texture with FBOID
        switch (type) {
            case TYPE_2D:
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, id, 0);
                if (buffers == Buffers.COLOR_DEPTH) {
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture.id, 0);
                }
                break;
            // All six faces go to the same attachment point in turn, and each call replaces the
            // last, so the negative Z face is left attached; startRendering attaches the face
            // actually being rendered.
            case TYPE_CUBEMAP:
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X, id, 0);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, id, 0);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, id, 0);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, id, 0);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, id, 0);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, id, 0);
                if (buffers == Buffers.COLOR_DEPTH) {
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X, depthTexture.id, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, depthTexture.id, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, depthTexture.id, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, depthTexture.id, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, depthTexture.id, 0);
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, depthTexture.id, 0);
                }
                break;
        }
        // A 24-bit depth renderbuffer of the texture's size; unlike COLOR_DEPTH, this depth cannot
        // be sampled as a texture.
        if (buffers == Buffers.COLOR_WITH_DEPTH) {
            // Bind a new buffer to support depth
            FBODepthId = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, FBODepthId);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, FBODepthId);
        }
        // One packed renderbuffer with 24-bit depth and 8-bit stencil serves both the depth and
        // the stencil attachment.
        if (buffers == Buffers.COLOR_WITH_DEPTH_STENCIL) {
            // Bind a new buffer to support both depth and stencil
            FBODepthStencilPackedId = GL30.glGenRenderbuffers();
            GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, FBODepthStencilPackedId);
            GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH24_STENCIL8, width, height);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, FBODepthStencilPackedId);
            GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT, GL30.GL_RENDERBUFFER, FBODepthStencilPackedId);
        }
        // Every status other than complete throws, naming the status; unknown codes are reported
        // by number.
        int result = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        switch (result) {
            case GL30.GL_FRAMEBUFFER_COMPLETE:
                break;
            case GL30.GL_FRAMEBUFFER_UNDEFINED:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_UNDEFINED exception");
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT exception");
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT exception");
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE exception");
            case GL32.GL_FRAMEBUFFER_INCOMPLETE_LAYER_TARGETS:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_LAYER_TARGETS exception");
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER exception");
            case GL30.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER exception");
            case GL30.GL_FRAMEBUFFER_UNSUPPORTED:
                throw new RuntimeException("FrameBuffer: " + FBOId + ", has caused a GL_FRAMEBUFFER_UNSUPPORTED exception");
            default:
                throw new RuntimeException("Unexpected reply from glCheckFramebufferStatus: " + result);
        }
        // unbind FBO
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        // Called after the framebuffer is unbound, so the default framebuffer is current again.
        postloadGl();
    }

    /**
     * Deletes only the objects that exist and resets their ids, so a second call does nothing for
     * them; the depth texture is released before the texture itself.
     */
    @Override
    public void unloadGl() {
        if (FBOId != -1) {
            GL30.glDeleteFramebuffers(FBOId);
            FBOId = -1;
        }
        if (FBODepthId != -1) {
            GL30.glDeleteRenderbuffers(FBODepthId);
            FBODepthId = -1;
        }
        if (FBODepthStencilPackedId != -1) {
            GL30.glDeleteRenderbuffers(FBODepthStencilPackedId);
            FBODepthStencilPackedId = -1;
        }
        if (depthTexture != null) {
            depthTexture.unloadGl();
        }
        super.unloadGl();
    }

    /**
     * The assert catches a second start before a stop. setViewport returns the previous viewport,
     * which is kept for stopRendering. For a 2D texture the attachments made in loadGl stay; for a
     * cube map, each call attaches the face named by axis to colour, and also to depth for
     * COLOR_DEPTH.
     */
    @Override
    public void startRendering(RenderContext context, Axis axis) {
        assert oldViewport == null;
        oldViewport = context.setViewport(0, 0, width, height);
        bind(context);
        switch (type) {
            case TYPE_CUBEMAP:
                // Associate texture with FBOID
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, axis.getGlAxis(), id, 0);
                if (buffers == Buffers.COLOR_DEPTH) {
                    GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, axis.getGlAxis(), depthTexture.id, 0);
                }
        }
    }

    /**
     * Both this method and unbind(RenderContext) bind the framebuffer and push its id on the
     * context; this one forwards to unbind, which does the work.
     */
    public void bind(RenderContext context) {
        unbind(context);
    }

    public void unbind(RenderContext context) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, FBOId);
        context.pushFBO(FBOId);
    }

    /**
     * Rebinds whatever framebuffer id the context returns after popping, then restores the saved
     * viewport if startRendering stored one.
     */
    @Override
    public void stopRendering(RenderContext context) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, context.popFBO());
        if (oldViewport != null) {
            context.setViewport(oldViewport[0], oldViewport[1], oldViewport[2], oldViewport[3]);
            oldViewport = null;
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Non-null only for COLOR_DEPTH after loadGl; with assertions disabled, other cases return
     * null.
     */
    public Texture getDepthTexture() {
        assert depthTexture != null;
        return depthTexture;
    }

    /**
     * COLOR adds no depth storage; COLOR_WITH_DEPTH_STENCIL adds a packed depth-stencil
     * renderbuffer; COLOR_WITH_DEPTH adds a depth renderbuffer; COLOR_DEPTH adds a depth texture
     * available through getDepthTexture.
     */
    public enum Buffers {

        COLOR,
        COLOR_WITH_DEPTH_STENCIL,
        COLOR_WITH_DEPTH,
        COLOR_DEPTH;

    }

}
