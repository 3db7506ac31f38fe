/*
 * Base for creators whose resources depend on classes. The constructor wraps each given class in a
 * ClassDependency. The manager then registers one listener per entry, so a hot swap of any listed
 * class queues a reload of the created resource.
 */
package dorlerel.engine3d.gl.resource;

/**
 * a ResourceCreator implementation that depends on classes
 */
public abstract class ClassResourceCreator<T extends ResourceGL> implements ResourceCreator<T>
{
    private final String key;
    private final ClassDependency[] dependencies;

    protected ClassResourceCreator(String key, Class... classes)
    {
        this.key = key;
        // One dependency per class, in the given order; with no classes the array is empty and the
        // manager registers no listener.
        this.dependencies = new ClassDependency[classes.length];
        for (int i = 0; i < classes.length; i++)
        {
            dependencies[i] = new ClassDependency(classes[i]);
        }
    }

    @Override
    public String getKey()
    {
        return key;
    }

    @Override
    public ClassDependency[] getDependencies()
    {
        return dependencies;
    }
}
