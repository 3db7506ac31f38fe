/*
 * Resource creator for cube-map textures. It loads the images named by imageName, converts them to
 * float, hands them to the subclass's process step, and converts back to int before building the
 * texture. imageName is either a single image file or a base name for six face files suffixed
 * _negative_x.png through _positive_z.png. getDependencies and create both branch on the same
 * ImageUtil.isImageFileName test, so the two must stay in step. The key joins the name with a
 * subclass postfix, so different processing of the same images yields separate resources.
 */
package dorlerel.pinball.rendering;

import java.io.IOException;

import dorlerel.engine3d.gl.resource.ClassDependency;
import dorlerel.engine3d.gl.resource.Dependency;
import dorlerel.engine3d.gl.resource.FileDependency;
import dorlerel.engine3d.gl.resource.ResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceUtil;
import dorlerel.engine3d.gl.texturing.CubeImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ImageCubemap;
import dorlerel.engine3d.util.ImageUtil;

public abstract class CubeMapCreator implements ResourceCreator<Texture> {
    /**
     * Either an image file name or a base name for the face files. It also names the texture and
     * forms the first part of the key.
     */
    private final String imageName;

    public CubeMapCreator(String imageName) {
        super();
        this.imageName = imageName;
    }

    @Override
    public String getKey() {
        // For example, name sky with postfix glossy gives the key sky_glossy.
        return imageName + "_" + getKeyPostfix();
    }

    @Override
    public Dependency[] getDependencies() {
        // Besides the image file, the dependencies list ImageCubemap, this class and the concrete
        // subclass through getClass(), so each subclass reports its own class.
        if (ImageUtil.isImageFileName(imageName)) {
            return new Dependency[] {
                new FileDependency(ResourceUtil.getResourceFile(imageName)),
                new ClassDependency(ImageCubemap.class),
                new ClassDependency(CubeMapCreator.class),
                new ClassDependency(getClass()),
            };
        }
        else {
            // Six face files, listed negative then positive for x, y and z.
            return new Dependency[] {
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_negative_x.png")),
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_positive_x.png")),
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_negative_y.png")),
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_positive_y.png")),
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_negative_z.png")),
                new FileDependency(ResourceUtil.getResourceFile(imageName + "_positive_z.png")),
                new ClassDependency(ImageCubemap.class),
                new ClassDependency(CubeMapCreator.class),
                new ClassDependency(getClass()),
            };
        }
    }

    @Override
    public Texture create() throws IOException {
        if (ImageUtil.isImageFileName(imageName)) {
            // The image work runs inside the loader's load(), not here in create().
            return new CubeImageTexture(imageName, new CubeImageTexture.TextureLoader() {
                @Override
                public CubeImageTexture.TextureInfo load() {
                    try {
                        ImageCubemap cubemap = new ImageCubemap(imageName);
                        // process sees float data between the two conversions. On IOException, the
                        // stack trace is printed and load returns null.
                        cubemap.convertToFloat();
                        process(cubemap);
                        cubemap.convertToInt();
                        return new CubeImageTexture.TextureInfo(cubemap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
        else {
            return new CubeImageTexture(imageName, new CubeImageTexture.TextureLoader() {
                @Override
                public CubeImageTexture.TextureInfo load() {
                    try {
                        // The .png argument matches the face file names listed in getDependencies.
                        ImageCubemap cubemap = new ImageCubemap(imageName, ".png");
                        cubemap.convertToFloat();
                        process(cubemap);
                        cubemap.convertToInt();
                        return new CubeImageTexture.TextureInfo(cubemap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Appended after an underscore to imageName in getKey.
     */
    protected abstract String getKeyPostfix();

    /**
     * Subclass hook that edits the cube map's float data before it is converted back to int.
     */
    protected abstract void process(ImageCubemap cubemap);
}
