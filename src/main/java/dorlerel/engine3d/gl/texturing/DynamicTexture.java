/*
 * Keeps a 2D texture whose GPU storage is reserved by loadGl and refilled on demand through
 * uploadData, using a CPU staging buffer that loadGl creates alongside it.
 */
package dorlerel.engine3d.gl.texturing;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * A texture whose contents can be replaced at runtime by copying data from a client-side buffer.
 */
public class DynamicTexture extends Texture {

    private final Format format;
    private final int width;
    private final int height;
    /**
     * Staging buffer, null until loadGl allocates it.
     */
    private ByteBuffer data;
    private int PBOId = -1;

    private static final boolean PBO_ENABLED = false;

    public DynamicTexture(String name, Type type, Filter filter, Format format, int width, int height) {
        super(name, type, filter);
        this.format = format;
        this.width = width;
        this.height = height;
    }

    @Override
    public void load() {

    }

    @Override
    public void unload() {

    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public BufferedImage captureImage() {
        throw new RuntimeException("Image capture of dynamic textures not supported");
    }

    @Override
    public void loadGl() {
        super.loadGl();
        // Passing null reserves width×height storage without contents.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, format.getGlInternalFormat(), width, height, 0,
            format.getGlFormat(), GL11.GL_UNSIGNED_BYTE, (ByteBuffer)null);
        // Sized for one full image, so 256×256 at a byte count of 4 gives 262144 bytes.
        data = BufferUtils.createByteBuffer(width * height * format.getByteCount());
        postloadGl();
    }

    /**
     * Needs loadGl first so that data exists. The uploader fills data from position 0, and flip
     * then limits the upload to what it wrote, so it must write all width×height pixels. Only
     * TYPE_2D textures are uploaded; other types are just bound and unbound. The local format
     * shadows the field and holds the GL format enum.
     */
    public void uploadData(Uploader uploader) {
        bind();
        int internalFormat = format.getGlInternalFormat();
        int format = this.format.getGlFormat();
        data.clear();
        switch (type) {
            case TYPE_2D:
                uploader.upload(data, width, height);
                data.flip();
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL11.GL_UNSIGNED_BYTE, data);
                break;
        }
        unbind();

    }

    public interface Uploader {

        public void upload(ByteBuffer data, int width, int height);

    }

}
