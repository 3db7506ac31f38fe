package dorlerel.engine3d.gl.resource;

/**
 * interface marker for resource dependencies
 */
public interface Dependency
{
}
