package dorlerel.engine3d.gl.resource;

/**
 * A helper class used to initiate loading of resources
 */
public interface ResourceLoader
{
    <T extends ResourceGL> T enqueue(T resource);

    /**
     * Processes queued resources; callers loop until isFinished() returns true.
     */
    void update();

    boolean isFinished();

    float getStatus();
}
