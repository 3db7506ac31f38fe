/*
 * Wraps a class so ResourceListener can notify this dependency's listeners when the hot swap agent
 * reports that class changed.
 */
package dorlerel.engine3d.gl.resource;

/**
 * depends on a class
 */
public class ClassDependency implements Dependency
{
    private final Class clazz;

    public ClassDependency(Class clazz)
    {
        this.clazz = clazz;
    }

    public Class getClazz()
    {
        return clazz;
    }
}
