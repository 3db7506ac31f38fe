/*
 * Builds a six-face cube map texture from images, raw buffers, a generator or image resources, and
 * defers the actual reading until load is called. Each constructor wraps its source in a
 * TextureLoader; load either restores a TextureInfo from the resource manager's cache reader or
 * runs the loader and writes the serialized result to the cache writer. loadGl then uploads one
 * face per Axis value and builds mipmaps, so load must run before loadGl, and unload discards the
 * CPU-side copy.
 */
package dorlerel.engine3d.gl.texturing;

import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.Channels;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.util.ImageCubemap;
import dorlerel.engine3d.util.ImageUtil;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

public class CubeImageTexture extends Texture {

    /**
     * Source of the face data, run by load only when no cache reader is available or when caching
     * fails.
     */
    private final TextureLoader loader;
    /**
     * Null until load runs and again after unload; the size getters and loadGl read it.
     */
    private TextureInfo textureInfo;

    public CubeImageTexture(String name, TextureLoader loader) {
        super(name, Type.TYPE_CUBEMAP, Filter.TRILINEAR);
        this.loader = loader;
    }

    /**
     * The buffers are kept as given and uploaded by Axis ordinal, so pixels needs one buffer per
     * face in Axis order.
     */
    public CubeImageTexture(String name, final int size, final Format format, final ByteBuffer[] pixels) {
        this(name, new TextureLoader() {
            @Override
            public TextureInfo load() {
                return new TextureInfo(size, format, pixels);
            }
        });
    }

    /**
     * Each int array is copied through an int view into a byte buffer four times its length, so a
     * 16×16 face of 256 ints becomes 1024 bytes. The outer buffer keeps position 0 and its full
     * limit because only the view is written and flipped.
     */
    public CubeImageTexture(String name, final int size, final Format format, final int[][] data) {
        this(name, new TextureLoader() {
            @Override
            public TextureInfo load() {
                ByteBuffer[] pixels = new ByteBuffer[6];
                for (int i = 0; i < 6; i++) {
                    ByteBuffer buffer = BufferUtils.createByteBuffer(data[i].length * 4);
                    IntBuffer buf = buffer.asIntBuffer();
                    buf.put(data[i]);
                    buf.flip();
                    pixels[i] = buffer;
                }
                return new TextureInfo(size, format, pixels);
            }
        });
    }

    public CubeImageTexture(String name, final BufferedImage[] image) {
        this(name, new TextureLoader() {
            @Override
            public TextureInfo load() {
                return new TextureInfo(image);
            }
        });
    }

    /**
     * The generator is queried at load time, not when the texture is constructed.
     */
    public CubeImageTexture(String name, final ImageGenerator generator) {
        this(name, new TextureLoader() {
            @Override
            public TextureInfo load() {
                return new TextureInfo(generator.getSize(), generator.getFormat(), generator.getPixels());
            }
        });
    }

    /**
     * A read failure is printed and turned into a RuntimeException, so the loader never returns
     * null.
     */
    public CubeImageTexture(final String resourcePrefix, final String resourcePostfix) {
        this("Cubemap texture " + resourcePrefix + resourcePostfix, new TextureLoader() {
            @Override
            public TextureInfo load() {
                try {
                    return new TextureInfo(ImageUtil.loadImageResourceCubemap(resourcePrefix, resourcePostfix));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                throw new RuntimeException("Cube map resource could not be read: " + resourcePrefix + resourcePostfix);
            }
        });
    }

    public CubeImageTexture(final String resourceName) {
        this("Cubemap texture " + resourceName, new TextureLoader() {
            @Override
            public TextureInfo load() {
                try {
                    return new TextureInfo(ImageUtil.loadImageResourceCubemap(resourceName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                throw new RuntimeException("Cube map resource could not be read: " + resourceName);
            }
        });
    }

    /**
     * Restores from the cache when getCacheReader gives a reader. Otherwise it loads from the
     * source and writes the serialized data through getCacheWriter, flushing so the data reaches
     * the underlying stream.
     */
    @Override
    public void load() {
        try {
            DataInput reader = ResourceManager.getCacheReader();
            if (reader == null) {
                DataOutputStream writer = ResourceManager.getCacheWriter();
                textureInfo = loader.load();
                textureInfo.serialize(writer);
                writer.flush();
            } else {
                textureInfo = new TextureInfo(reader);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException from reading or writing the cache ends here, and the source is
            // loaded again without caching, so a failed write runs the loader twice.
            textureInfo = loader.load();
        }
    }

    @Override
    public void unload() {
        // Only the CPU-side data is dropped here; the GL texture is not touched.
        textureInfo = null;
    }

    @Override
    public int getWidth() {
        // Cube faces are square, so width and height both report size.
        return textureInfo.size;
    }

    @Override
    public int getHeight() {
        return textureInfo.size;
    }

    @Override
    public BufferedImage captureImage() {
        throw new RuntimeException("Image capture of cube maps not supported");
    }

    @Override
    public void loadGl() {
        super.loadGl();
        // getPixels indexes by axis ordinal, so the face buffers must be stored in the order Axis
        // declares its values.
        for (Axis axis : Axis.values()) {
            GL11.glTexImage2D(axis.getGlAxis(), 0, textureInfo.format.getGlInternalFormat(), textureInfo.size, textureInfo.size, 0,
                textureInfo.format.getGlFormat(), GL11.GL_UNSIGNED_BYTE, textureInfo.getPixels(axis));
        }
        // Mipmaps are generated only after all six faces are uploaded, and only for BILINEAR or
        // TRILINEAR filtering; other filters keep level 0 alone.
        switch (filter) {
            case BILINEAR:
            case TRILINEAR:
                GL30.glGenerateMipmap(GL13.GL_TEXTURE_CUBE_MAP);
                break;
            default:
        }
        postloadGl();
    }

    public interface TextureLoader {

        TextureInfo load();

    }

    /**
     * Face size, pixel format and one direct byte buffer per face, in the form loadGl uploads and
     * the cache stores.
     */
    public static class TextureInfo {

        private final int size;
        private final Texture.Format format;
        private final ByteBuffer[] pixels;

        private TextureInfo(int size, Texture.Format format, ByteBuffer[] pixels) {
            this.size = size;
            this.format = format;
            this.pixels = pixels;
        }

        /**
         * Size comes from the first image, and the assert checks only that image's height, so all
         * six images are expected to be square and of that size. getRGB yields packed ARGB ints,
         * which are reordered to RGBA bytes, so 0x80FF4020 becomes FF 40 20 80.
         */
        public TextureInfo(BufferedImage[] image) {
            pixels = new ByteBuffer[6];
            size = image[0].getWidth();
            assert image[0].getHeight() == size;
            for (int i = 0; i < 6; i++) {
                int[] pixels = new int[size * size];
                image[i].getRGB(0, 0, size, size, pixels, 0, size);
                ByteBuffer buffer = BufferUtils.createByteBuffer(size * size * 4);
                // pY is the index where a row starts and pX walks across that row, so faces are
                // copied row by row from the top.
                for (int y = 0, pY = 0; y < size; y++, pY += size) {
                    for (int x = 0, pX = pY; x < size; x++, pX++) {
                        buffer.put((byte) (pixels[pX] >> 16)); // r
                        buffer.put((byte) (pixels[pX] >> 8)); // g
                        buffer.put((byte) pixels[pX]); // b
                        buffer.put((byte) (pixels[pX] >> 24)); // a
                    }
                }
                buffer.flip();
                this.pixels[i] = buffer;
            }
            format = Format.RGBA8;
        }

        /**
         * Applies the same RGBA reordering as the image constructor, treating each int from
         * getData as packed ARGB, with faces indexed 0 to 5.
         */
        public TextureInfo(ImageCubemap cubemap) {
            pixels = new ByteBuffer[6];
            size = cubemap.getSize();
            for (int i = 0; i < 6; i++) {
                int[] pixels = cubemap.getData(i);
                ByteBuffer buffer = BufferUtils.createByteBuffer(size * size * 4);
                for (int y = 0, pY = 0; y < size; y++, pY += size) {
                    for (int x = 0, pX = pY; x < size; x++, pX++) {
                        buffer.put((byte) (pixels[pX] >> 16)); // r
                        buffer.put((byte) (pixels[pX] >> 8)); // g
                        buffer.put((byte) pixels[pX]); // b
                        buffer.put((byte) (pixels[pX] >> 24)); // a
                    }
                }
                buffer.flip();
                this.pixels[i] = buffer;
            }
            format = Format.RGBA8;
        }

        private ByteBuffer getPixels(Axis axis) {
            return pixels[axis.ordinal()];
        }

        /**
         * The layout is size, format ordinal and face count, then each face's capacity followed by
         * its bytes; reordering Format changes what cached ordinals mean. The channel writes from
         * position to limit, so each buffer must sit at position 0 with limit equal to capacity
         * for the length header to match the bytes written.
         */
        public void serialize(DataOutputStream output) throws IOException {
            output.writeInt(size);
            output.writeInt(format.ordinal());
            output.writeInt(pixels.length);
            for (ByteBuffer buffer : pixels) {
                output.writeInt(buffer.capacity());
                Channels.newChannel(output).write(buffer);
                // rewind so the buffer can still be uploaded afterwards
                buffer.flip();
            }
        }

        /**
         * Reads the layout written by serialize, copying each face through a byte array into a new
         * direct buffer and flipping it so it is ready to upload. An unknown format ordinal throws
         * ArrayIndexOutOfBoundsException.
         */
        public TextureInfo(DataInput input) throws IOException {
            size = input.readInt();
            format = Format.values()[input.readInt()];
            pixels = new ByteBuffer[input.readInt()];
            for (int i = 0; i < pixels.length; i++) {
                ByteBuffer buffer = BufferUtils.createByteBuffer(input.readInt());
                pixels[i] = buffer;
                byte[] data = new byte[buffer.capacity()];
                input.readFully(data);
                buffer.put(data);
                buffer.flip();
            }
        }

    }

    /**
     * Supplies size, format and six face buffers on demand; the buffers are used as returned.
     */
    public interface ImageGenerator {

        public int getSize();

        public Format getFormat();

        public ByteBuffer[] getPixels();

    }

}
