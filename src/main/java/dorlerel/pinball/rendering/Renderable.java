package dorlerel.pinball.rendering;

/**
 * An element that renders a part of the scene.
 */
public interface Renderable {
    /**
     * Renders this element.
     * @param context The context in which the object is being rendered.
     */
    void render(RenderContext context);
}
