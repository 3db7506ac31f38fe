/*
 * Base for creators whose resources depend on files. Each file name is resolved through
 * ResourceUtil.getResourceFile and wrapped in a FileDependency, so the manager reloads the
 * resource when any of those files is created or modified.
 */
package dorlerel.engine3d.gl.resource;

/**
 * a ResourceCreator with a file dependency
 */
public abstract class FileResourceCreator<T extends ResourceGL> extends AbstractResourceCreator<T>
{
    private final FileDependency[] dependencies;

    protected FileResourceCreator(String key, String... fileNames)
    {
        super(key);
        dependencies = new FileDependency[fileNames.length];
        for (int i = 0; i < fileNames.length; i++)
        {
            // With no file names the array is empty, and the resource gets no listener at all.
            dependencies[i] = new FileDependency(ResourceUtil.getResourceFile(fileNames[i]));
        }
    }

    @Override
    public FileDependency[] getDependencies()
    {
        return dependencies;
    }
}
