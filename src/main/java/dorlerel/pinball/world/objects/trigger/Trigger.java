package dorlerel.pinball.world.objects.trigger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.materials.GlassMaterial;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.table.objects.Collidable;

import org.lwjgl.util.vector.Vector3f;

/**
 * An invisible object that does not generate physics hit reports into
 * the ball. It simply reports the fact that the ball has passed over it.
 *
 * Implementations should invoke setActive() when a ball has passed over
 * this trigger. If not a continuous trigger, this event will only be
 * raised once. If continuous, it will be raised every update cycle.
 */
public class Trigger extends StaticWorldObject implements Collidable {
    // Trigger listeners
    private final List<Trigger.Listener> listeners = new ArrayList<Trigger.Listener>();

	/**
	 * Trigger material.
	 */
	protected final TriggerMaterial material;
    
    // Simulation state
    private boolean continuous;
    /**
     * Edge memory for notifications. Only non-continuous triggers update it, so for a continuous
     * trigger it keeps its value and every active cycle notifies while it is false.
     */
    private boolean previousActive;
    private boolean active;
    /**
     * Valid only from setActive until the end of the next update(), which clears it to null.
     */
    private Ball sourceBall;
    
    /**
     * Default constructor.
     */
    public Trigger(ResourceManager resourceManager) {
    	// A null resourceManager leaves material null, so the trigger has no glass overlay.
    	super();

    	// Initialize trigger
    	if (resourceManager == null) {
    		// Don't render
    		material = null;
    	} else {
    		// Initialize rendering
    	    material = new TriggerMaterial(resourceManager);
    	}
    }

    /**
     * Add listener to this trigger.
     *
     * @param listener
     */
    public void addListener(Trigger.Listener listener) {
        // No duplicate check; a listener added twice is called twice per notification.
        listeners.add(listener);
    }
    
    /**
     * Called to update active state of this trigger.
     *
     * @param active
     */
    public void setActive(boolean active, Ball sourceBall) {
        // Only records the state; listeners run on the next update(). If several calls come in one
        // cycle, the last call's ball is the one reported.
        this.active = active;
        this.sourceBall = sourceBall;
    }
    
    @Override
    public void update(float interval) {
        // Call super
        super.update(interval);
        
        // Should notify the listeners?
        if (!previousActive && active) {
            // Yes, the trigger has been activated
            notifyListeners(sourceBall);
        }
        
        // Update previous state
        if (!continuous) {
            // Only for non-continuous triggers
            previousActive = active;
        }

        // Fall back to inactive again
        active = false;
        // Both are cleared every cycle, so the ball must hit again each cycle to keep the trigger
        // active. A non-continuous trigger fires again only after at least one cycle without a
        // hit.
        sourceBall = null;
    }

    protected void notifyListeners(Ball ball) {
        // Notify trigger listeners
        for (final Trigger.Listener listener : listeners) {
            listener.triggered(ball);
        }
    }
    
    @Override
	public void serialize(DataOutput out) throws IOException {
		super.serialize(out);
		// Write order must match deserialize(). continuous and sourceBall are not stored.
		out.writeBoolean(previousActive);
		out.writeBoolean(active);
	}

    @Override
	public void deserialize(DataInput in) throws IOException {
		super.deserialize(in);
		previousActive = in.readBoolean();
		active = in.readBoolean();
	}

	public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }
    
    @Override
    public void ballHit(Ball ball, Vector3f normal) {
        // A hit only marks the trigger active; it produces no physics response.
        this.setActive(true, ball);
    }
    
    // Trigger state listener
    public interface Listener {
        void triggered(final Ball ball);
    }

    /**
     * Trigger material, creates a glass surface to indicate the area for the
     * balladvancement status (ball may be in the trigger)
     */
    private class TriggerMaterial extends GlassMaterial {
    	/**
    	 * Color pane is normally.
    	 */
    	final ColorRGBA normalColor = new ColorRGBA(1.0f, 1.0f, 1.0f, 0.2f);

    	/**
    	 * Color pane when a ball is inside.
    	 */
    	final ColorRGBA activeColor = new ColorRGBA(1.0f, 1.0f, 1.0f, 0.5f);

        /**
         * Default constructor.
         */
        public TriggerMaterial(ResourceManager resourceManager) {
        	super(resourceManager);
        }

        /**
         * Apply materials and such.
         */
        @Override
        public void activate(RenderContext context) {
        	// Call super
        	super.activate(context);

        	// Select color depending on ball state
        	this.shader.applyUniform("uColor", (Trigger.this.active) ? activeColor : normalColor);
        }
    }

}
