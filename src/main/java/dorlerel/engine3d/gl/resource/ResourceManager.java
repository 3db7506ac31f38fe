/*
 * Keeps engine resources in a map keyed by string. Each get method builds a ResourceCreator: if
 * the key already exists, the stored resource is returned; otherwise the resource is created, a
 * reload listener is attached to each of its dependencies, and it is queued on a
 * DelayedResourceLoader. update must be called regularly, because every load, unload and reload
 * happens inside it; it also polls the display size and closes the generated cache streams. Sounds
 * and sound sets are built from fixed enums by initializeSounds, and sound sources are tracked so
 * uninitialize can unload them.
 */
package dorlerel.engine3d.gl.resource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.texturing.CubeImageTexture;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.sounds.Sound;
import dorlerel.pinball.sounds.SoundSet;
import dorlerel.pinball.sounds.SoundSource;

import org.lwjgl.util.vector.ReadableVector3f;

/**
 * A class responsible for loading all sorts of resources and managing updates or temporarily freeing some
 */
public class ResourceManager
{
    /**
     * Controls only whether update closes the cache streams; getCacheReader and getCacheWriter do
     * not check it.
     */
    public static final boolean CACHING_ENABLED = true;

    public enum SoundKey
    {
        /**
         * Each constant names a file relative to the sounds folder; initializeSounds adds the
         * "sounds/" prefix.
         */
        BUMPER1("Bumper1.wav"),
        BUMPER2("Bumper2.wav"),

        FLIPPER1("Flipper1.wav"),
        FLIPPER2("Flipper2.wav"),
        FLIPPER3("Flipper3.wav"),
        FLIPPER4("Flipper4.wav"),

        LAUNCHER1("Launcher1.wav"),
        LAUNCHER2("Launcher2.wav"),

        SLINGSHOT1("Slingshot1.wav"),
        SLINGSHOT2("Slingshot2.wav"),

        SPINNER("Spinner.wav"),

        DUCK("Duck.wav"),

        JUMPER("Jumper.wav"),
        JUMPER_LONG("Jumper_long.wav"),

        KICKBACK("Kickback.wav"),

        AMIGA_BALL_OPEN("Amiga_ball_open.wav"),
        AMIGA_BALL_CLOSE("Amiga_ball_close.wav"),

        // bonus
        VOICE_JACKPOT("voice/Jackpot.wav"),
        VOICE_SUPER_JACKPOT("voice/Super_jackpot.wav"),
        VOICE_UBER_JACKPOT("voice/Uber_jackpot.wav"),
        VOICE_EXTRABALL("voice/Extraball.wav"),
        VOICE_EXTRABALL_SUBSTITUTE("voice/Extraball_substitute.wav"),

        VOICE_MULTIBALL("voice/Multiball.wav"),
        VOICE_SKILL_SHOT("voice/Skill_shot.wav"),

        // vote
        VOICE_VOTE_X2("voice/Organizer_status_granted.wav"),
        VOICE_VOTE_X4("voice/Oldskool_status_granted.wav"),

        // earned
        VOICE_BALL_1_LOCKED("voice/Ball_1_locked.wav"),
        VOICE_BALL_2_LOCKED("voice/Ball_2_locked.wav"),
        VOICE_BALL_3_LOCKED("voice/Ball_3_locked.wav"),

        // other
        VOICE_KILL_ALL_AUDIO_AND_LIGHTS("voice/Kill_all_audio_and_lights.wav"),
        VOICE_GREETINGS("voice/Greetings.wav");

        private final String resourceName;

        SoundKey(String resourceName)
        {
            this.resourceName = resourceName;
        }
    }

    public enum SoundSetKey
    {
        /**
         * Sets refer to SoundKey constants, and their Sound objects are looked up in the sounds
         * map, so that map must be filled first.
         */
        FLIPPERS(SoundKey.FLIPPER1, SoundKey.FLIPPER2, SoundKey.FLIPPER3, SoundKey.FLIPPER4),
        BUMPERS(SoundKey.BUMPER1, SoundKey.BUMPER2),
        LAUNCHERS(SoundKey.LAUNCHER1, SoundKey.LAUNCHER2),
        SLINGSHOTS(SoundKey.SLINGSHOT1, SoundKey.SLINGSHOT2);

        private final SoundKey[] soundKeys;

        SoundSetKey(SoundKey... soundKeys)
        {
            this.soundKeys = soundKeys;
        }
    }

    /**
     * Read as a resource through ResourceUtil, but written to a file under the resources folder.
     */
    private static final String CACHE_FILE_NAME = "generated.bin";
    /**
     * Static, so shared by every manager instance; update closes and clears both streams.
     */
    private static DataOutputStream cacheDos;
    private static DataInputStream cacheDis;
    /**
     * Set when the load pass that used the cache ends; later loads (F5, F6, hot swap) build their
     * resources in another order, so they neither read nor write the cache.
     */
    private static boolean cachePassEnded;

    /**
     * Its constructor starts a watch thread and registers with the hot swap agent as soon as a
     * manager is built.
     */
    private final ResourceListener resourceListener = new ResourceListener();
    private final ResourceLoader resourceLoader = new DelayedResourceLoader();

    // queues
    private final Set<ResourceGL> deleteQueue = new HashSet<>();
    /**
     * Sets, so a resource queued several times before one update is unloaded and reloaded once.
     */
    private final Set<ResourceGL> reloadQueue = new HashSet<>();

    // resources:
    private final Map<String, ResourceGL> resources = new HashMap<>();
    private final Map<SoundKey, Sound> sounds = new HashMap<>();
    private final Map<SoundSetKey, SoundSet> soundSets = new HashMap<>();
    private final List<SoundSource> soundSources = new ArrayList<>();

    /**
     * Static counter that gives each mesh requested by name a fresh key: the first two get
     * "Mesh_0" and "Mesh_1".
     */
    private static int meshUniqueId;

    public void initializeSounds()
    {
        for (SoundKey soundKey : SoundKey.values())
        {
            // Sounds must be built before the loop below, because sets read them through getSound.
            sounds.put(soundKey, new Sound("sounds/" + soundKey.resourceName));
        }

        for (SoundSetKey setKey : SoundSetKey.values())
        {
            SoundKey[] soundKeys = setKey.soundKeys;
            // This local array shadows the sounds field, while getSound still reads the field.
            Sound[] sounds = new Sound[soundKeys.length];

            for (int j = 0; j < sounds.length; j++)
            {
                sounds[j] = getSound(soundKeys[j]);
            }

            soundSets.put(setKey, new SoundSet(sounds));
        }
    }

    public Sound getSound(SoundKey key)
    {
        return sounds.get(key);
    }

    public SoundSet getSoundSet(SoundSetKey key)
    {
        return soundSets.get(key);
    }

    @SuppressWarnings("unchecked")
    private <T extends ResourceGL> T getResource(final ResourceCreator<T> creator)
    {
        String key = creator.getKey();
        // An existing key wins, so a second creator with the same key gets the first resource and
        // its create is never called.
        if (resources.containsKey(key))
        {
            return getResource(key);
        }

        try
        {
            // create only constructs the object; loading waits until update drains the loader.
            final T resource = creator.create();
            Dependency[] dependencies = creator.getDependencies();
            // Creators without dependencies get no listener, so nothing reloads their resources
            // when files or classes change.
            if (dependencies.length > 0)
            {
                ResourceListener.Listener listener = new ResourceListener.Listener()
                {
                    @Override
                    public void resourceChanged()
                    {
                        // A resource dropped by deleteAllResources is no longer a map value, so
                        // later changes to its dependencies are ignored; containsValue scans the
                        // whole map.
                        if (resources.containsValue(resource))
                            reloadResource(resource);
                    }
                };

                for (Dependency dependency : dependencies)
                {
                    resourceListener.addListener(dependency, listener);
                }
            }

            addUniqueResource(key, resource);

            return resource;
        }
        catch (IOException e)
        {
            // A failed create stores nothing and returns null, so the next request with the same
            // key tries again.
            e.printStackTrace();
            return null;
        }
    }

    public Shader getShader(final ResourceCreator<Shader> creator)
    {
        return getResource(creator);
    }

    public Shader getShader(final String shaderName)
    {
        // All three stage files are watched, so an edit to the fragment, vertex or geometry file
        // reloads the shader; the key is the bare shader name.
        return getShader(new FileResourceCreator<Shader>(shaderName, shaderName + ".frag", shaderName + ".vert", shaderName + ".geom")
        {
            @Override
            public Shader create() throws IOException
            {
                return new Shader(shaderName);
            }
        });
    }

    public <T extends Texture> T getTexture(final ResourceCreator<T> creator)
    {
        return getResource(creator);
    }

    public ImageTexture getTexture(final String imageName)
    {
        return getTexture(new FileResourceCreator<ImageTexture>(imageName, imageName)
        {
            @Override
            public ImageTexture create() throws IOException
            {
                return new ImageTexture(imageName);
            }
        });
    }

    public CubeImageTexture getCubemapTexture(final String imageName)
    {
        // For a single image name, no file names are passed, so that cube map has no dependencies
        // and no listener. Otherwise, each of the six PNG face files is watched.
        if (ImageUtil.isImageFileName(imageName))
        {
            return getResource(new FileResourceCreator<CubeImageTexture>(imageName)
            {
                @Override
                public CubeImageTexture create() throws IOException
                {
                    return new CubeImageTexture(imageName);
                }
            });
        }
        else
        {
            return getTexture(new FileResourceCreator<CubeImageTexture>(imageName, imageName + "_negative_x.png", imageName + "_positive_x.png", imageName + "_negative_y.png",
                    imageName + "_positive_y.png", imageName + "_negative_z.png", imageName + "_positive_z.png")
            {
                @Override
                public CubeImageTexture create() throws IOException
                {
                    return new CubeImageTexture(imageName, ".png");
                }
            });
        }
    }

    /**
     * Render textures depend on the display size, so each resize detected in update queues a
     * reload.
     */
    public FBOTexture getRenderedTexture(final String name, final Texture.Format format)
    {
        return getTexture(new DisplaySizeResourceCreator<FBOTexture>(name)
        {
            @Override
            public FBOTexture create() throws IOException
            {
                return new FBOTexture(name, Texture.Type.TYPE_2D, format);
            }
        });

    }

    /**
     * Even with a fixed width and height, this texture is queued for reload on every display
     * resize.
     */
    public FBOTexture getRenderedTexture(final String name, final Texture.Format format, final int width, final int height)
    {
        return getTexture(new DisplaySizeResourceCreator<FBOTexture>(name)
        {
            @Override
            public FBOTexture create() throws IOException
            {
                return new FBOTexture(name, Texture.Type.TYPE_2D, format, width, height);
            }
        });

    }

    public FBOTexture getRenderedTexture(final String name, final FBOTexture.Buffers buffers, final Texture.Format format)
    {
        return getTexture(new DisplaySizeResourceCreator<FBOTexture>(name)
        {
            @Override
            public FBOTexture create() throws IOException
            {
                return new FBOTexture(name, buffers, Texture.Type.TYPE_2D, format);
            }
        });

    }

    public FBOTexture getRenderedTexture(final String name, final FBOTexture.Buffers buffers, final Texture.Format format, final int width, final int height)
    {
        return getTexture(new DisplaySizeResourceCreator<FBOTexture>(name)
        {
            @Override
            public FBOTexture create() throws IOException
            {
                return new FBOTexture(name, buffers, Texture.Type.TYPE_2D, format, width, height);
            }
        });

    }

    /**
     * The cube render texture is also reloaded on each resize, even though its size is given
     * explicitly.
     */
    public FBOTexture getCubeRenderedTexture(final String name, final Texture.Format format, final int size)
    {
        return getTexture(new DisplaySizeResourceCreator<FBOTexture>(name)
        {
            @Override
            public FBOTexture create() throws IOException
            {
                return new FBOTexture(name, Texture.Type.TYPE_CUBEMAP, format, size);
            }
        });
    }

    public MeshGL getMesh(final ResourceCreator<MeshGL> creator)
    {
        return getResource(creator);
    }

    public MeshGL getMesh(final String meshName, final MeshGL.MeshLoader meshLoader)
    {
        // The key comes from the counter, not from meshName, so each call creates and loads a new
        // mesh; reloads follow the classes the mesh loader reports.
        return getMesh(new ClassResourceCreator<MeshGL>("Mesh_" + meshUniqueId++, meshLoader.getDependencies())
        {
            @Override
            public MeshGL create() throws IOException
            {
                return new MeshGL(meshName, meshLoader);
            }
        });
    }

    /**
     * getResource has already checked the key, so through that path this only throws if the key
     * was added in the meantime.
     */
    private <T extends ResourceGL> T addUniqueResource(String key, T resource)
    {
        if (resources.containsKey(key))
        {
            throw new IllegalArgumentException("Trying to add resource with duplicate key: " + key);
        }
        else
        {
            return addResourceInternal(key, resource);
        }
    }

    /**
     * Takes the first free suffix counting from 0. For example, "quad" with "quad [0]" taken
     * becomes "quad [1]"; the chosen key is not returned to the caller.
     */
    public <T extends ResourceGL> T addResource(String key, T resource)
    {
        // the key always gets a numbered suffix
        int i = 0;
        while (true)
        {
            String keyN = key + " [" + i++ + "]";
            if (resources.containsKey(keyN))
            {
                continue;
            }

            return addResourceInternal(keyN, resource);
        }
    }

    private <T extends ResourceGL> T addResourceInternal(String key, T resource)
    {
        // Queued immediately; the resource is loaded only when the next update drains the loader.
        resources.put(key, resourceLoader.enqueue(resource));
        return resource;
    }

    @SuppressWarnings("unchecked")
    private <T extends ResourceGL> T getResource(String key)
    {
        // Unchecked cast: a key stored with a different type fails with ClassCastException only
        // where the caller uses the result as the expected type.
        return (T) resources.get(key);
    }

    public void update()
    {
        // Deleted resources are unloaded on the GL side first and then on the CPU side, the
        // reverse of the load order.
        for (ResourceGL resource : deleteQueue)
        {
            resource.unloadGl();
            resource.unload();
        }

        deleteQueue.clear();

        for (ResourceGL resource : reloadQueue)
        {
            resource.unloadGl();
            resource.unload();
            // Put back on the loader, which runs load and loadGl again in the loop below.
            resourceLoader.enqueue(resource);
        }

        reloadQueue.clear();

        // DelayedResourceLoader empties its queue in a single update, so this normally runs once
        // and returns when everything queued is loaded.
        while (!resourceLoader.isFinished())
        {
            resourceLoader.update();
        }

        // A resize found here adds to the reload queue, which is handled in the next update rather
        // than this one.
        resourceListener.checkDisplaySizeChange();

        if (CACHING_ENABLED)
        {
            try
            {
                // Closing here limits cache use to one load pass.
                cachePassEnded |= cacheDos != null || cacheDis != null;
                if (cacheDos != null)
                {
                    cacheDos.close();
                    cacheDos = null;
                }

                if (cacheDis != null)
                {
                    cacheDis.close();
                    cacheDis = null;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void reloadResource(ResourceGL resourceGL)
    {
        reloadQueue.add(resourceGL);
    }

    public void reloadAllResources()
    {
        // Only meshes are queued; textures and shaders keep their loaded state.
        for (ResourceGL resource : resources.values())
        {
            if (resource instanceof MeshGL)
                reloadResource(resource);
        }
    }

    public void deleteAllResources()
    {
        // Only meshes are queued for unloading, but every entry is removed, so the next request
        // for any key creates a fresh resource.
        for (ResourceGL resource : resources.values())
        {
            if (resource instanceof MeshGL)
                deleteQueue.add(resource);
        }

        resources.clear();
    }

    public Map<String, ResourceGL> getAllResources()
    {
        // A read-only view backed by the live map, so later additions and the clearing by
        // deleteAllResources show through.
        return Collections.unmodifiableMap(resources);
    }

    public SoundSource getSoundSource(ReadableVector3f position, Sound... sounds)
    {
        SoundSource soundSource = new SoundSource(position, sounds);
        registerSoundSource(soundSource);

        return soundSource;
    }

    private void registerSoundSource(SoundSource soundSource)
    {
        soundSources.add(soundSource);
    }

    public SoundSource getSoundSource(ReadableVector3f position, SoundSet soundSet)
    {
        SoundSource soundSource = new SoundSource(position, soundSet);
        registerSoundSource(soundSource);

        return soundSource;
    }

    public void uninitialize()
    {
        // Sound sources are unloaded before the sounds they play; the sound sets map is left as it
        // is.
        for (SoundSource soundSource : soundSources)
        {
            soundSource.unload();
        }
        for (Sound sound : sounds.values())
        {
            sound.unload();
        }
        soundSources.clear();
        sounds.clear();
    }

    /**
     * The stream is static and shared, so every caller in a pass continues reading from where the
     * previous read stopped.
     */
    public static DataInput getCacheReader()
    {
        // Only opens when no writer is open in this pass. It returns null when the cache file is
        // absent, and after the cache pass has ended.
        if (cacheDis == null && cacheDos == null && !cachePassEnded)
        {
            try
            {
                cacheDis = new DataInputStream(new BufferedInputStream(ResourceUtil.getResource(CACHE_FILE_NAME)));
            }
            catch (ResourceNotFoundException ignored)
            {
            }
        }

        return cacheDis;
    }

    /**
     * The first call in a pass truncates resources/generated.bin. Later calls share the same
     * stream, so writes land in call order, which the next start reads back in the same order.
     */
    public static DataOutputStream getCacheWriter() throws IOException
    {
        if (cachePassEnded)
        {
            // After the cache pass nothing is written, so the file keeps what the start wrote.
            return new DataOutputStream(OutputStream.nullOutputStream());
        }

        if (cacheDos == null)
        {
            File file = new File("resources/" + CACHE_FILE_NAME);
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
            // constructor throws instead.
            file.getParentFile().mkdirs();

            cacheDos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }

        return cacheDos;
    }
}
