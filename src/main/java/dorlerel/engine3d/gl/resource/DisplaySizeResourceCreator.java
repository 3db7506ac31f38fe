package dorlerel.engine3d.gl.resource;

/**
 * marks this ResourceCreator as depending on the display size
 */
public abstract class DisplaySizeResourceCreator<T extends ResourceGL> extends AbstractResourceCreator<T>
{
    protected DisplaySizeResourceCreator(String key)
    {
        super(key);
    }

    @Override
    public Dependency[] getDependencies()
    {
        // A single display-size dependency, so the resource is queued for reload whenever the
        // display is resized.
        return new DisplaySizeDependency[] { new DisplaySizeDependency() };
    }
}
