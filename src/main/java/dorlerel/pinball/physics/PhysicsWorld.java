/*
 * Base for a simulation world: subclasses step it, hold objects and constraints, report contacts
 * filtered by class pair, and save or restore state. Listeners added through addListener run in
 * the order they were added whenever a subclass calls dispatchTick with the step's delta.
 * CollisionHandler pairs two classes with a callback. Its check tests the classes only in the
 * given order, so a handler for (A, B) does not match (B, A).
 */
package dorlerel.pinball.physics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

public abstract class PhysicsWorld {
    /**
     * dispatchTick walks this list with an iterator, so adding a listener from inside a tick
     * callback throws ConcurrentModificationException.
     */
    protected final List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    protected void dispatchTick(PhysicsWorld world, float delta) {
        for (Listener listener : listeners)
            listener.tick(world, delta);
    }

    public abstract void setGravity(Vector3f gravity);
    public abstract void addObject(PhysicsObject object);
    public abstract void removeObject(PhysicsObject object);
    public abstract void calculate(float delta);
    public abstract Collection<Contact> getContacts(ContactFilter filter);

    public abstract void addConstraint(Constraint constraint);

    public abstract void serialize(DataOutput output) throws IOException;
    public abstract void deserialize(DataInput input) throws IOException;

    public static interface Listener {
        void tick(PhysicsWorld world, float delta);
    }

    public static interface ContactFilter {
        boolean accept(Class<?> class1, Class<?> class2);
    }

    public static abstract class CollisionHandler<T1, T2> {
        private final Class<T1> class1;
        private final Class<T2> class2;

        protected CollisionHandler(Class<T1> class1, Class<T2> class2) {
            this.class1 = class1;
            this.class2 = class2;
        }

        public boolean check(Class<?> class1, Class<?> class2) {
            // isAssignableFrom also accepts subclasses, so a handler declared for Object matches
            // every pair.
            return this.class1.isAssignableFrom(class1) && this.class2.isAssignableFrom(class2);
        }

        public abstract void collided(T1 object1, T2 object2, Vector3f normal);
    }
}
