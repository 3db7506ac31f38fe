/*
 * Turns changes to files, hot swapped classes and the display size into listener callbacks.
 * addListener sorts each dependency by type into per-file, per-class or display size lists, and
 * registers a file's parent folder with a WatchService. A thread started by the constructor blocks
 * on that service; on each event it rescans the folder and notifies the listeners of files whose
 * modification time increased. Hot swap agent callbacks notify class listeners, and
 * checkDisplaySizeChange must be polled. stop closes the service, which ends the watch thread.
 */
package dorlerel.engine3d.gl.resource;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorlerel.hotswapagent.Agent;
import dorlerel.hotswapagent.HotSwapListener;

import org.lwjgl.opengl.Display;

/**
 * a class that allows to register for <code>Resource</code>s for changes on them
 */
public class ResourceListener
{
    /**
     * notified when a resource it was registered for changes
     */
    public interface Listener
    {
        void resourceChanged();
    }

    /**
     * keeps track of listeners to specific File dependencies
     */
    private static class FileListenerInfo
    {
        /**
         * Every listener registered for this file; each one is called once per detected change.
         */
        private final List<Listener> listeners = new ArrayList<>();
        private final File file;
        /**
         * Taken at registration, so only edits made after a listener was added count as changes.
         */
        long lastModified;

        private FileListenerInfo(File file)
        {
            this.file = file;
            lastModified = file.lastModified();
        }

        /**
         * Reports a change only when the time moved forward. For example, with 1000 stored and
         * 1500 now, it stores 1500 and returns true; a deleted file reads 0 and returns false.
         */
        public boolean update()
        {
            long fileModified = file.lastModified();
            if (lastModified < fileModified)
            {
                lastModified = fileModified;
                return true;
            }

            return false;
        }
    }

    /**
     * keeps track of listeners to specific Class dependencies
     */
    private static class ClassListenerInfo
    {
        private final List<Listener> listeners = new ArrayList<>();
        private final Class clazz;

        private ClassListenerInfo(Class clazz)
        {
            this.clazz = clazz;
        }

        public boolean update()
        {
            return true;
        }
    }

    /**
     * Keyed by the dependency's File, so a folder entry matches only when its pathname equals the
     * registered one.
     */
    private final Map<File, FileListenerInfo> fileListeners = new HashMap<>();
    private final Map<Class, ClassListenerInfo> classListeners = new HashMap<>();
    private final Collection<Listener> displaySizeListeners = new ArrayList<>();

    private final WatchService watchService;

    /**
     * Checked by the watch thread before each wait; it turns false once the watch service is
     * closed.
     */
    boolean running = true;

    public ResourceListener()
    {
        // A local is used because the final field may be assigned only once; if creation fails,
        // the field ends up null.
        WatchService _watchService;
        try
        {
            _watchService = FileSystems.getDefault().newWatchService();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            _watchService = null;
        }

        watchService = _watchService;

        // Runs the watch loop on its own thread, so the constructor returns without waiting for
        // file events.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                processWatchService();
            }
        }).start();

        // Routes hot swap notifications from the agent to classChanged for this instance.
        Agent.addHotSwapListener(new HotSwapListener()
        {
            @Override
            public void classChanged(Class clazz)
            {
                ResourceListener.this.classChanged(clazz);
            }
        });
    }

    /**
     * There is no resize callback here, so this must be polled; ResourceManager.update calls it
     * once per update.
     */
    public void checkDisplaySizeChange()
    {
        if (Display.wasResized())
        {
            displaySizeChanged();
        }
    }

    private void processWatchService()
    {
        while (running)
        {
            try
            {
                // Blocks until a registered folder reports a create or modify event.
                WatchKey key = watchService.take();

                // The watchable is the registered folder, not the changed file, so the whole
                // folder is rescanned.
                Path path = (Path) key.watchable();
                fileChanged(path.toFile());

                // Resetting re-arms the key; without it the folder would deliver no further
                // events.
                key.reset();
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged, and the loop keeps waiting while running is true.
                System.out.println("ResourceListener interrupted");
            }
            catch (ClosedWatchServiceException e)
            {
                System.out.println("ResourceListener closed");
                // Reached after stop closes the service, so the thread leaves the loop and ends.
                running = false;
            }
        }
    }

    /**
     * Synchronized with addListener, so the file map does not change while a folder is scanned.
     */
    private synchronized void fileChanged(File folder)
    {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is gone or cannot be read, and then nothing is
        // notified.
        if (files == null)
        {
            return;
        }

        for (File file : files)
        {
            FileListenerInfo listenerInfo = fileListeners.get(file);
            if (listenerInfo != null)
            {
                // An event caused by a sibling file leaves this entry's time unchanged, so its
                // listeners are not called.
                if (listenerInfo.update())
                {
                    for (Listener listener : listenerInfo.listeners)
                    {
                        // Listeners run on the watch thread; the manager's listener only adds the
                        // resource to its reload queue.
                        listener.resourceChanged();
                    }
                }
            }
        }
    }

    /**
     * Called from the hot swap agent. Every listener of the class fires on each swap, with no
     * timestamp check.
     */
    private void classChanged(Class clazz)
    {
        ClassListenerInfo listenerInfo = classListeners.get(clazz);
        if (listenerInfo != null)
        {
            for (Listener listener : listenerInfo.listeners)
            {
                listener.resourceChanged();
            }
        }
    }

    private void displaySizeChanged()
    {
        for (Listener listener : displaySizeListeners)
        {
            listener.resourceChanged();
        }
    }

    /**
     * Registers a listener for a dependency according to its type; types other than the four
     * handled here are ignored. Adding the same listener twice for one key makes it fire twice per
     * change.
     */
    public synchronized void addListener(Dependency dependency, Listener listener)
    {
        if (dependency instanceof FileDependency)
        {
            FileDependency fileDependency = (FileDependency) dependency;

            File file = fileDependency.getFile();
            // A WatchService watches directories, so the parent folder is registered. If that
            // folder is missing, nothing is registered and no error is raised.
            File folder = file.getParentFile();
            if (!folder.exists())
            {
                return;
            }

            try
            {
                FileListenerInfo listenerInfo = fileListeners.get(file);
                // Only the first listener for a file registers the folder; registering an already
                // watched folder again returns its existing key.
                if (listenerInfo == null)
                {
                    folder.toPath().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                    listenerInfo = new FileListenerInfo(file);
                    fileListeners.put(file, listenerInfo);
                }

                listenerInfo.listeners.add(listener);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (dependency instanceof ClassDependency)
        {
            ClassDependency classDependency = (ClassDependency) dependency;
            Class clazz = classDependency.getClazz();

            ClassListenerInfo listenerInfo = classListeners.get(clazz);
            if (listenerInfo == null)
            {
                listenerInfo = new ClassListenerInfo(clazz);
                classListeners.put(clazz, listenerInfo);
            }

            listenerInfo.listeners.add(listener);
        }
        else if (dependency instanceof DisplaySizeDependency)
        {
            displaySizeListeners.add(listener);
        }
        else if (dependency instanceof MultiDependency)
        {
            Dependency[] dependencies = ((MultiDependency) dependency).getDependencies();
            // Every member gets the same listener, so a change to any member triggers one shared
            // callback; nested groups recurse.
            for (Dependency singleDep : dependencies)
            {
                addListener(singleDep, listener);
            }
        }
    }

    /**
     * Closing makes the blocked take throw ClosedWatchServiceException, which stops the watch
     * thread.
     */
    public void stop()
    {
        try
        {
            watchService.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
