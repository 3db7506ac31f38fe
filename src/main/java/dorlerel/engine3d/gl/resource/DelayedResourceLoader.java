/*
 * Loads resources through a first-in, first-out queue. enqueue only records a resource and returns
 * it unchanged. update later drains the whole queue, calling load and then loadGl on each
 * resource, so all loading happens on whichever thread calls update.
 */
package dorlerel.engine3d.gl.resource;

import java.util.LinkedList;
import java.util.Queue;

/**
 * a resource loader that delays all loading procedures
 */
public class DelayedResourceLoader implements ResourceLoader
{
    private final Queue<ResourceGL> loadQueue = new LinkedList<>();
    private int loadedCount;

    @Override
    public <T extends ResourceGL> T enqueue(T resource)
    {
        loadQueue.offer(resource);
        return resource;
    }

    @Override
    public void update()
    {
        ResourceGL resourceGL;
        while ((resourceGL = loadQueue.poll()) != null)
        {
            resourceGL.load();
            resourceGL.loadGl();
            loadedCount++;
        }
    }

    @Override
    public boolean isFinished()
    {
        return loadQueue.isEmpty();
    }

    @Override
    public float getStatus()
    {
        // loadedCount never resets, so the ratio covers every resource since creation. If nothing
        // was ever queued, the status is 1; for example, 3 loaded and 1 waiting gives 0.75.
        int total = loadedCount + loadQueue.size();
        return total == 0 ? 1f : (float) loadedCount / total;
    }
}
