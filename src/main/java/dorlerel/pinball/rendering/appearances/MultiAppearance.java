package dorlerel.pinball.rendering.appearances;

import dorlerel.pinball.rendering.RenderContext;

/**
 * Combines several appearances so that more than one object can be linked together as a single one, while keeping their
 * separate materials and rendering processes.
 */
public class MultiAppearance implements Appearance {
    private final Appearance[] appearances;

    /**
     * Creates a new MultiAppearance that renders all separate appearances it consists of for each render.
     * @param appearances The appearances to combine into a single composite appearance.
     */
    public MultiAppearance(Appearance... appearances) {
        // The varargs array is kept as it is given. With no appearances, nothing is rendered and
        // isTranslucent returns false.
        this.appearances = appearances;
    }

    @Override
    public void render(RenderContext context) {
        for (Appearance appearance : appearances) {
            appearance.render(context);
        }
    }

    @Override
    public boolean isTranslucent() {
        // The first part's value is returned. The other parts are compared with it only when
        // assertions are enabled.
        boolean result = false;
        boolean first = true;
        for (Appearance appearance : appearances) {
            boolean translucent = appearance.isTranslucent();
            if (first) {
                result = translucent;
                first = false;
            } else {
                assert result == translucent;
            }
        }
        return result;
    }
}
