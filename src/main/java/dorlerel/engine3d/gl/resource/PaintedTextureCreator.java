/*
 * Creates a texture whose pixels come from a painter callback rather than from a file. The size,
 * alpha flag and painter are stored at construction. create builds an ImageTexture over a
 * PaintedImageGenerator, named by the creator's key.
 */
package dorlerel.engine3d.gl.resource;

import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.texturing.PaintedImageGenerator;

/**
 * Creates a {@link Texture} from a {@link dorlerel.pinball.rendering.texturing.PaintedImageGenerator.ImagePainter}
 */
public class PaintedTextureCreator extends AbstractResourceCreator<Texture>
{
    private final int width;
    private final int height;
    private final boolean hasAlpha;
    private final PaintedImageGenerator.ImagePainter painter;

    public PaintedTextureCreator(String name, int width, int height, boolean hasAlpha, PaintedImageGenerator.ImagePainter painter)
    {
        super(name);
        this.width = width;
        this.height = height;
        this.hasAlpha = hasAlpha;
        this.painter = painter;
    }

    @Override
    public Texture create()
    {
        // The creator reports no dependencies, so the manager never reloads this texture by
        // itself; each call builds a new texture object.
        return new ImageTexture(getKey(), new PaintedImageGenerator(width, height, hasAlpha, painter));
    }
}
