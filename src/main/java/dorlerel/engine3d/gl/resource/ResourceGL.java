package dorlerel.engine3d.gl.resource;

/**
 * An OpenGl resource
 */
public interface ResourceGL
{
    /**
     * Callers use load() then loadGl(); teardown uses unloadGl() then unload().
     */
    int UNINITIALIZED = -1;

    /**
     * @return the name of the resource
     */
    String getName();

    /**
     * load the resource
     */
    void load();

    /**
     * unload the resource
     */
    void unload();

    /**
     * load the resources corresponding OpenGl element
     */
    void loadGl();

    /**
     * unload the resources corresponding OpenGl element
     */
    void unloadGl();
}
