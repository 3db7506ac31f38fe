/*
 * A two-state gate made of two child mesh objects, one for closed and one for open. Both children
 * read the shared isOpen field to decide whether to render. setOpen also switches which child's
 * physics body responds to collisions, so the ball meets only the visible shape. The Togglable set
 * call maps straight onto setOpen.
 */
package dorlerel.pinball.world.table.objects;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import dorlerel.engine3d.LOD;
import dorlerel.engine3d.LODS;
import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.world.MeshObject;
import dorlerel.pinball.world.Togglable;
import dorlerel.pinball.world.WorldObject;

/**
 * A gate piece with a closed and an open state, each with its own meshes and collision.
 */
public class FlipflopGate extends WorldObject implements Togglable
{
	private final MeshObject closedObject;
	private final MeshObject openObject;
	
	private boolean isOpen;
	
	public FlipflopGate(PhysicsEngine physicsEngine, LOD<Mesh> meshes, LOD<Mesh> openMeshes, LODS<Material> materials,
			ResourceManager resourceManager)
	{
		closedObject = new MeshObject("Flipflot gate closed", physicsEngine, meshes, materials, false, resourceManager)
		{
			@Override
			public void render(RenderContext context)
			{
				// The override reads the enclosing gate's isOpen field on every frame, so
				// rendering follows the current state without updating the children.
				if (!isOpen)
					super.render(context);
			}
		};

		openObject = new MeshObject("Flipflot gate open", physicsEngine, openMeshes, materials, false, resourceManager)
		{
			@Override
			public void render(RenderContext context)
			{
				if (isOpen)
					super.render(context);
			}
		};

		addChild(closedObject);
		addChild(openObject);
		
		// Called after both children exist, because it reaches through them to their physics
		// objects. Starting closed enables only the closed body's collisions.
		setOpen(false);
	}
	
	/**
	 * Opens or closes the gate.
	 * 
	 * @param open			True to open the gate.
	 */
	public void setOpen(boolean open)
	{
		isOpen = open;
		openObject.getPhysicsObject().setCollisionResponse(open);
		closedObject.getPhysicsObject().setCollisionResponse(!open);
	}
	
	@Override
	public void set(boolean set)
	{
		setOpen(set);
	}
	
	@Override
	public void serialize(DataOutput output) throws IOException
	{
		super.serialize(output);
		// The open flag is written after the superclass state. deserialize reads it back in the
		// same order.
		output.writeBoolean(isOpen);
	}

	@Override
	public void deserialize(DataInput input) throws IOException
	{
		super.deserialize(input);
		isOpen = input.readBoolean();
	}
}
