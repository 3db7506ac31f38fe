/*
 * Runs the game's physics on a JBullet DiscreteDynamicsWorld. Added objects are only listed at
 * first. Each calculate call starts with reset, which pulls every body out and puts in a new
 * solver and broadphase. reset then adds the bodies back with collision groups, clears gravity
 * where asked and zeroes the world's local time, and only then steps the simulation. An internal
 * tick callback forwards each fixed substep to dispatchTick. getContacts is then read from the
 * collision manifolds the step left behind. serialize and deserialize cover the world's own fields
 * and every added constraint.
 */
package dorlerel.pinball.physics.bullet;

import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Vector3f;

import dorlerel.engine3d.util.VectorUtil;
import dorlerel.pinball.physics.Constraint;
import dorlerel.pinball.physics.Contact;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.physics.PhysicsWorld;
import dorlerel.pinball.world.WorldObject;

public class BulletPhysicsWorld extends PhysicsWorld {
    private DiscreteDynamicsWorld dynamicsWorld;
    private List<BulletPhysicsObject> physicsObjects = new ArrayList<>();
    private final List<TypedConstraint> constraints = new ArrayList<>();

    private Vector3f gravity;

    public BulletPhysicsWorld() {
        // collision configuration contains default setup for memory, collision setup
        DefaultCollisionConfiguration collisionConfiguration = new DefaultCollisionConfiguration();
        // use the default collision dispatcher
        CollisionDispatcher dispatcher = new CollisionDispatcher(collisionConfiguration);

        dynamicsWorld = new DiscreteDynamicsWorld(dispatcher, new DbvtBroadphase(), new SequentialImpulseConstraintSolver(), collisionConfiguration);
        dynamicsWorld.setInternalTickCallback(new InternalTickCallback() {
            @Override
            public void internalTick(DynamicsWorld dynamicsWorld, float timeStep) {
                // Runs once for each fixed internal substep, with that substep's length.
                dispatchTick(BulletPhysicsWorld.this, timeStep);
            }
        }, null);
    }

    private void reset() {
        for (BulletPhysicsObject physicsObject : physicsObjects) {
            dynamicsWorld.removeRigidBody(physicsObject.getRigidBody());
        }

        // The new solver and broadphase mean no overlap pairs or solver state carry over from the
        // previous step.
        dynamicsWorld.setConstraintSolver(new SequentialImpulseConstraintSolver());
        dynamicsWorld.setBroadphase(new DbvtBroadphase());

        for (BulletPhysicsObject physicsObject : physicsObjects) {
            RigidBody rigidBody = physicsObject.getRigidBody();
            rigidBody.activate();

            int group;
            int mask;

            // Group 1 uses mask -1 and collides with every group. Group 2 uses mask -3, which is
            // every bit except 2. Bullet requires each body's group to match the other's mask. So
            // two group-2 bodies never collide (2 & -3 = 0), while group 1 and group 2 do (1 & -3
            // = 1, 2 & -1 = 2). Static and kinematic bodies, and any object with collideWithStatic
            // off, fall into group 2.
            if (physicsObject.isCollideWithStatic()) {
                boolean dynamic = !rigidBody.isStaticObject() && !rigidBody.isKinematicObject();

                group = dynamic ? 1 : 2;
                mask = dynamic ? -1 : -3;
            } else {
                group = 2;
                mask = -3;
            }

            dynamicsWorld.addRigidBody(rigidBody, (short) group, (short) mask);

            // Done after addRigidBody, because adding a body to the world gives it the world's
            // gravity.
            if (!physicsObject.isAffectedByGravity()) {
                rigidBody.setGravity(new Vector3f());
            }
        }

        try {
            // Zeroes the world's private leftover-time accumulator, so the step below starts with
            // no fraction from earlier calls. If the field is not found, the trace is printed and
            // stepping goes on with the old value.
            Field localTimeField = dynamicsWorld.getClass().getDeclaredField("localTime");
            localTimeField.setAccessible(true);
            localTimeField.setFloat(dynamicsWorld, 0);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setGravity(org.lwjgl.util.vector.Vector3f gravity) {
        this.gravity = new Vector3f(gravity.getX() * BulletPhysicsConstants.SCALE, gravity.getY() * BulletPhysicsConstants.SCALE, gravity.getZ() * BulletPhysicsConstants.SCALE);
        dynamicsWorld.setGravity(this.gravity);
    }

    @Override
    public void addObject(PhysicsObject physicsObject) {
        BulletPhysicsObject bulletPhysicsObject = (BulletPhysicsObject) physicsObject;
        RigidBody rigidBody = bulletPhysicsObject.getRigidBody();
        // The body enters the dynamics world only at the next calculate, through reset.
        rigidBody.activate();

        this.physicsObjects.add(bulletPhysicsObject);
    }

    @Override
    public void removeObject(PhysicsObject physicsObject) {
        RigidBody rigidBody = ((BulletPhysicsObject) physicsObject).getRigidBody();

        // The body is removed from the world at once as well as from the list; if it was never
        // added yet, only the list changes.
        dynamicsWorld.removeRigidBody(rigidBody);
        physicsObjects.remove(physicsObject);
    }

    @Override
    public void calculate(float timeStep) {
        reset();

        int subSteps = 3;
        // The fixed substep is one third of timeStep and up to three substeps are taken. For
        // example, 0.03 gives ticks of about 0.01 each.
        dynamicsWorld.stepSimulation(timeStep, subSteps, timeStep / subSteps);
    }

    @Override
    public Collection<Contact> getContacts(ContactFilter contactFilter) {
        Collection<Contact> result = new ArrayList<>();

        Dispatcher dispatcher = dynamicsWorld.getDispatcher();
        int numManifolds = dispatcher.getNumManifolds();
        // Manifolds exist for every pair of overlapping bounding volumes. A pair counts only if
        // one of its points has a negative distance, meaning real penetration, and the first such
        // point supplies the normal.
        for (int i = 0; i < numManifolds; i++) {
            PersistentManifold contactManifold = dispatcher.getManifoldByIndexInternal(i);

            RigidBody body0 = (RigidBody) contactManifold.getBody0();
            RigidBody body1 = (RigidBody) contactManifold.getBody1();

            // Assumes every body's user pointer holds a WorldObject.
            WorldObject gameObject0 = (WorldObject) body0.getUserPointer();
            WorldObject gameObject1 = (WorldObject) body1.getUserPointer();

            boolean contact = false;
            Vector3f normal = null;

            for (int j = 0; j < contactManifold.getNumContacts(); j++) {
                ManifoldPoint pt = contactManifold.getContactPoint(j);

                if (pt.getDistance() < 0.0f) {
                    contact = true;
                    normal = pt.normalWorldOnB;
                    break;
                }
            }

            if (contact) {
                org.lwjgl.util.vector.Vector3f contactNormal = VectorUtil.cast(normal);

                // The filter is tried in both orders, and a pair is added at most once. When only
                // the swapped order matches, the objects are swapped and the normal, which Bullet
                // gives on body B, is negated so that it keeps the same meaning relative to the
                // first object.
                if (contactFilter.accept(gameObject0.getClass(), gameObject1.getClass())) {
                    result.add(new Contact(gameObject0, gameObject1, contactNormal));
                } else if (contactFilter.accept(gameObject1.getClass(), gameObject0.getClass())) {
                    contactNormal.scale(-1);
                    result.add(new Contact(gameObject1, gameObject0, contactNormal));
                }
            }
        }

        return result;
    }

    @Override
    public void addConstraint(Constraint constraint) {
        TypedConstraint typedConstraint = ((BulletConstraint) constraint).getConstraint();

        dynamicsWorld.addConstraint(typedConstraint);
        constraints.add(typedConstraint);
    }

    @Override
    public void serialize(DataOutput out) throws IOException {
        // Writes the world's own fields first, then each constraint in the order it was added.
        // deserialize needs the same constraints, added in the same order. Bodies are written by
        // their own objects.
        BulletPhysicsObject.serializeObject(out, dynamicsWorld);

        for (TypedConstraint typedConstraint : constraints) {
            BulletPhysicsObject.serializeObject(out, typedConstraint);
        }
    }

    @Override
    public void deserialize(DataInput in) throws IOException {
        BulletPhysicsObject.deserializeObject(in, dynamicsWorld);

        for (TypedConstraint typedConstraint : constraints) {
            BulletPhysicsObject.deserializeObject(in, typedConstraint);
        }
    }
}
