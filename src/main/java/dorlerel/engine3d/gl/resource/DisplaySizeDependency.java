package dorlerel.engine3d.gl.resource;

/**
 * depends on the display size
 */
public class DisplaySizeDependency implements Dependency
{
}
