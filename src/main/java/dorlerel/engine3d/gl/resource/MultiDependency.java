/*
 * Groups several dependencies. ResourceListener.addListener walks this array recursively and
 * registers the same listener on each member.
 */
package dorlerel.engine3d.gl.resource;

/**
 * a dependency consisting of multiple dependencies
 */
public class MultiDependency implements Dependency
{
    private final Dependency[] dependencies;

    public MultiDependency(Dependency... dependencies)
    {
        this.dependencies = dependencies;
    }

    public Dependency[] getDependencies()
    {
        return dependencies;
    }
}
