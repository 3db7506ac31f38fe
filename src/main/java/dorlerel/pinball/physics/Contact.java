/*
 * Holds one collision between two world objects and its contact normal, the item type returned by
 * PhysicsWorld.getContacts.
 */
package dorlerel.pinball.physics;

import dorlerel.pinball.world.WorldObject;

import org.lwjgl.util.vector.Vector3f;

public class Contact {
    private final WorldObject object1;
    private final WorldObject object2;
    /**
     * Kept by reference, not copied, so changing the returned vector changes this contact.
     */
    private final Vector3f normal;

    public Contact(WorldObject object1, WorldObject object2, Vector3f normal) {
        this.object1 = object1;
        this.object2 = object2;
        this.normal = normal;
    }

    public WorldObject getObject1() {
        return object1;
    }

    public WorldObject getObject2() {
        return object2;
    }

    public Vector3f getNormal() {
        return normal;
    }
}
