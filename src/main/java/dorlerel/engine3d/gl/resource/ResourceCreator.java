package dorlerel.engine3d.gl.resource;

import java.io.IOException;

/**
 * creates a managed ressource instance
 */
public interface ResourceCreator<T extends ResourceGL>
{
    /**
     * a unique key describing a specific resource (as in managed by the {@link ResourceManager})
     * 
     * @return the key
     *
     * @see ResourceManager
     */
    String getKey();

    /**
     * creates the resources to be managed
     *
     * @return the resource instance
     * @throws IOException
     */
    T create() throws IOException;

    /**
     * which dependencies this resource consists of. If any of those dependencies change, the resource will be reloaded
     * 
     * @return array of dependencies
     *
     * @see Dependency
     */
    Dependency[] getDependencies();
}
