/*
 * Base for resource creators that keep a fixed key and report an empty dependency array, so the
 * manager attaches no change listener to what they create.
 */
package dorlerel.engine3d.gl.resource;

/**
 * a ResourceCreator implementation without dependencies
 */
public abstract class AbstractResourceCreator<T extends ResourceGL> implements ResourceCreator<T>
{
    private final String key;

    protected AbstractResourceCreator(String key)
    {
        this.key = key;
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public Dependency[] getDependencies()
    {
        return new Dependency[] {};
    }
}
