/*
 * Models one pinball as a world object whose state decides whether it is simulated, drawn or
 * parked. The constructor builds four appearances from two sphere meshes of one radius and
 * registers a physics ball with the engine. Each frame, update and render check the state.
 * serialize and deserialize append the state after the superclass data.
 */
package dorlerel.pinball.world.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.materials.TopViewMaterial;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.DetailLevel;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.Renderable;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.materials.ReflectorMaterial;
import dorlerel.pinball.world.DynamicWorldObject;

public class Ball extends DynamicWorldObject {

  public static enum State {
    INACTIVE, ACTIVE, LOCKED
  }

  private static final float MASS = 1f;
  private final ReflectorMaterial material;
  private final int index;
  /**
   * A single-bit mask built from index (index 3 gives 8), which render tests against the context's
   * enabled-ball bits. Java shifts an int by index mod 32, so only indices 0 to 31 give distinct
   * bits.
   */
  private final int id;
  private State state = State.INACTIVE;
  private boolean trail;

  public Ball(PhysicsEngine physicsEngine, Renderable reflectable, int index, ResourceManager resourceManager) {
    this.index = index;
    this.id = 1 << index;

    Shader shader = resourceManager.getShader("shaders/ball");
    Mesh mesh = MeshUtil.createSphere(0.0135f, 30, 30);
    Mesh lowMesh = MeshUtil.createSphere(0.0135f, 10, 10);
    material = new ReflectorMaterial(32, reflectable, this, resourceManager, shader, new ColorRGBA(.5f, .4f));
    TopViewMaterial topViewMaterial = new TopViewMaterial(new ColorRGBA(.2f, 1f), resourceManager);

    setAppearance(new MeshAppearance(material, mesh, "Ball", resourceManager));
    setAppearance(DetailLevel.LOW, new MeshAppearance(material, lowMesh, "Ball (low)", resourceManager));
    setAppearance(DetailLevel.TOPVIEW, new MeshAppearance(topViewMaterial, lowMesh, "Ball (topview)", resourceManager));
    setAppearance(DetailLevel.PHYSICS, new MeshAppearance(mesh, "Ball (physics)", resourceManager));

    setPhysicsObject(physicsEngine.createBall(MASS, 0.0135f, this, 0.5f));
  }

  /**
   * The same radius literal sizes both meshes and the physics ball, so resizing the ball means
   * changing every copy.
   */
  public float getRadius() {
    return 0.0135f;
  }

  public int getIndex() {
    return index;
  }

  public int getId() {
    return id;
  }

  public void setState(State state) {
    this.state = state;
  }

  public boolean isActive() {
    return state == State.ACTIVE;
  }

  public boolean isVisible() {
    return state == State.ACTIVE || state == State.LOCKED;
  }

  @Override
  public void update(float delta) {
    // An inactive ball is put back at (0, 0, 1) and stopped on every frame. A LOCKED ball takes
    // neither branch, so it stays still and unsimulated, yet isVisible still draws it.
    if (state == State.INACTIVE) {
      setPosition(0f, 0f, 1f);
      getPhysicsObject().stop();
    } else if (isActive()) {
      super.update(delta);
    }
  }

  @Override
  public void render(RenderContext renderContext) {
    if (isVisible()) {
      // The reflection pass runs only when this ball's bit is set in the context mask; the ball
      // itself is drawn either way.
      if ((renderContext.getEnabledBalls() & id) == id) {
        material.renderReflection(renderContext);
      }
      super.render(renderContext);
    }
  }

  @Override
  public void serialize(DataOutput stream) throws IOException {
    super.serialize(stream);
    // The ordinal follows the superclass data, so deserialize must read in the same order.
    // Reordering the State constants changes the meaning of saved streams.
    stream.writeInt(state.ordinal());
  }

  @Override
  public void deserialize(DataInput stream) throws IOException {
    super.deserialize(stream);
    state = State.values()[stream.readInt()];
  }

  public State getState() {
    return state;
  }

  public String dump() {
    return id + ": " + state.toString() + " - " + getPhysicsObject().dump();
  }

}
