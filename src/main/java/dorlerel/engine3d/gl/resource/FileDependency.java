package dorlerel.engine3d.gl.resource;

import java.io.File;

/**
 * depends on a file which can be monitored
 */
public class FileDependency implements Dependency
{
    /**
     * ResourceListener keys its map by this File but watches its parent folder.
     */
    private final File file;

    public FileDependency(File file)
    {
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }
}
