package dorlerel.engine3d.gl.rendering;

import java.util.ArrayList;
import java.util.Collection;

import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;

/**
 * RenderPass-implementation composite of other {@link Renderable}-instances
 * 
 */
public class Composer extends RenderPass {
	private final Collection<Renderable> renderables = new ArrayList<Renderable>();

	/**
	 * Construct composer
	 * 
	 * @param renderTarget
	 *            Render-target used for rendering
	 * @param renderables
	 *            List of {@link Renderable}s to pass
	 */
	public Composer(RenderTarget renderTarget, Renderable... renderables) {
		// Goes through the final addRenderable, so no subclass code runs during construction.
		super(renderTarget);

		for (Renderable renderable : renderables) {
			addRenderable(renderable);
		}
	}

	/**
	 * Constructor without render-target
	 * 
	 * @param renderables
	 *            List of {@link Renderable}s to pass
	 */
	public Composer(Renderable... renderables) {
		this(null, renderables);
	}

	/**
	 * Add renderable
	 * 
	 * @param renderable
	 *            {@link Renderable} to add
	 */
	public final void addRenderable(Renderable renderable) {
		renderables.add(renderable);
	}

	/**
	 * Add renderable
	 * 
	 * @param renderTarget
	 *            Render-target that should be used for the renderable
	 * @param renderable
	 *            {@link Renderable} to add
	 */
	public void addRenderable(RenderTarget renderTarget, Renderable renderable) {
		// The nested Composer makes the given target active only around this one renderable. A
		// null target keeps the current one.
		renderables.add(new Composer(renderTarget, renderable));
	}

	@Override
	protected final void doRender(RenderContext context) {
		// Renderables run in insertion order, and one added twice renders twice.
		for (Renderable renderable : renderables) {
			renderable.render(context);
		}
	}
}
