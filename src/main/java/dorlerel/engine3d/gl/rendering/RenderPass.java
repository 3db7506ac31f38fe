package dorlerel.engine3d.gl.rendering;

import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;

/**
 * Implements a single rendering-pass, optionally rendering into its own
 * render-target.
 * 
 */
public abstract class RenderPass implements Renderable {
	/**
	 * Render-target used for rendering
	 */
	private final RenderTarget target;

	/**
	 * Constructor
	 * 
	 * @param target
	 *            Target-rendered used for rendering or NULL if current
	 *            render-target should be used
	 */
	protected RenderPass(RenderTarget target) {
		this.target = target;
	}

	/**
	 * @see #RenderPass(RenderTarget)
	 */
	protected RenderPass() {
		this(null);
	}

	/**
	 * Render objects to color-buffer. OpenGL-state should be restored, if other
	 * passes depend on previously set states
	 * 
	 * @param context
	 *            Holds general information about rendering
	 */
	protected abstract void doRender(RenderContext context);

	@Override
	public final void render(RenderContext context) {
		// Null means no target switch, so doRender draws into whatever target is current.
		if (target != null) {
			target.startRendering(context, null);
			context.pushRenderTarget(target);
		}

		doRender(context);

		if (target != null) {
			// Undone in reverse order of setup so the previous target becomes current again. If
			// doRender throws, the target stays pushed.
			context.popRenderTarget();
			target.stopRendering(context);
		}
	}
}
