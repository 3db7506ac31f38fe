package dorlerel.pinball.rendering.appearances;

import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;

/**
 * An appearance is an implementation of a way to render a world object.
 */
public interface Appearance extends Renderable {
    @Override
    void render(RenderContext context);
    /**
     * Whether the appearance is translucent. MultiAppearance requires all of its parts to agree.
     */
    boolean isTranslucent();
}
