/*
 * Provides a Swing debug window that lists every Texture held by the ResourceManager, sorted by
 * name, and draws the selected one over the current OpenGL frame. The constructor builds the frame
 * at the top-right of the screen and loads two shaders and two meshes: a plain quad for 2D
 * textures and a cross-shaped unfolded cube for cubemaps. show fills the list and makes the window
 * visible on the Swing event thread. showSelectedResource reads the list selection and issues GL
 * calls, so it must run on the thread that owns the GL context. Closing the window clears the
 * selection, so nothing is drawn afterwards.
 */
package dorlerel.pinball;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.resource.ResourceGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.pinball.rendering.RenderContext;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class ResourceChooser 
{
	private final JFrame frame;
	private final ResourceManager resourceManager;
	private final JList<ListObject> list;
	private final Shader shader;
	private final Shader shaderCube;
	private final MeshGL mesh;
	private final MeshGL meshCube;
	
	public ResourceChooser(ResourceManager resourceManager) 
	{
		this.resourceManager = resourceManager;
		this.frame = new JFrame("Choose resource");
		list = new JList<>();
		JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		frame.add(scrollPane, BorderLayout.CENTER);
		scrollPane.setPreferredSize(new Dimension(300, 600));
		frame.pack();
		final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation(screenSize.width - frame.getWidth(), 0);	
		// A JFrame only hides on close by default, so clearing the selection here is what stops
		// showSelectedResource from drawing once the window is closed.
		frame.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
            list.clearSelection();
        }
    	});
		shader = resourceManager.getShader("shaders/textured_quad");
		shaderCube = resourceManager.getShader("shaders/cubemapped_quad");
		// A quad spanning -1 to +1 in x and y, with texture coordinates from (0, 0) at the lower
		// left to (1, 1) at the upper right.
		mesh = resourceManager.getMesh("Resource chooser quad", new MeshGL.MeshLoader() {
			
			@Override
			public Mesh load()
			{
				return new Mesh(false, 
					new Polygon(
						new Vertex(new Vector3f(-1.0f, -1.0f, 0.0f), new Vector2f(0.0f, 0.0f)),
						new Vertex(new Vector3f(+1.0f, -1.0f, 0.0f), new Vector2f(1.0f, 0.0f)),
						new Vertex(new Vector3f(+1.0f, +1.0f, 0.0f), new Vector2f(1.0f, 1.0f)),
						new Vertex(new Vector3f(-1.0f, +1.0f, 0.0f), new Vector2f(0.0f, 1.0f))
					)
				);
			}
		});
		// Builds six unit squares laid out as the cross shown below, each corner carrying a
		// cubemap lookup direction instead of a 2D texture coordinate.
		meshCube = resourceManager.getMesh("Resource chooser cubecross", new MeshGL.MeshLoader(ResourceChooser.class) {
			
			@Override
			public Mesh load()
			{
				// Cubemap face numbering:
				// 0 = -X, 1 = +X
				// 2 = -Y, 3 = +Y
				// 4 = -Z, 5 = +Z				
				//
				//          +------+
				//          | +Y   |
				//   +------+------+------+------+ 
				//   |-X    |  +Z  | +X   |-Z    |
				//   +------+------+------+------+
				//          | -Y   |
				//          +------+
				int[][] texCoords = new int[][] {
					{0, 1},	// -X 
					{2, 1},	// +X 
					{1, 2},	// -Y
					{1, 0},	// +Y
					{3, 1},	// -Z
					{1, 1},	// +Z
				};
				
				// Gives the outward axis of each face, in the same face order as texCoords, and
				// picks which branch below builds that face's directions.
				int[][] normals = new int[][] {
					{-1, 0, 0},	// -X
					{+1, 0, 0},	// +X
					{0, -1, 0},	// -Y
					{0, +1, 0},	// +Y
					{0, 0, -1},	// -Z
					{0, 0, +1},	// +Z
				};
				
				Polygon[] polygons = new Polygon[6];
				for (int i = 0; i < 6; i++) {
					int x = texCoords[i][0];
					// Grid rows count downward from 0 in texCoords, so they are flipped here to
					// make y grow upward: +Y in row 0 ends up at y = 2, the top of the mesh, and
					// -Y in row 2 ends up at y = 0.
					int y = 2 - texCoords[i][1];
					int nx = normals[i][0];
					int ny = normals[i][1];
					int nz = normals[i][2];
					// Cubemap lookup directions for the four corners of the face
					int[] dirX;
					int[] dirY;
					int[] dirZ;
					// Corners are listed lower-left, lower-right, upper-right, upper-left,
					// matching the vertex order below. The fixed axis takes the normal's sign, and
					// the other two axes run between -1 and +1. Example for +X (nx = 1): the
					// corners get (1,-1,-1), (1,-1,1), (1,1,1) and (1,1,-1).
					if (nx != 0) {
						dirX = new int[] {nx, nx, nx, nx};
						dirY = new int[] {-1, -1, +1, +1};
						dirZ = new int[] {-nx, nx, nx, -nx};
					} else if (ny != 0) {
						dirX = new int[] {-1, +1, +1, -1};
						dirY = new int[] {ny, ny, ny, ny};
						dirZ = new int[] {-ny, -ny, ny, ny};
					} else {
						dirX = new int[] {-nz, nz, nz, -nz};
						dirY = new int[] {-1, -1, +1, +1};
						dirZ = new int[] {-nz, -nz, -nz, -nz};
					}
					polygons[i] = new Polygon(
						new Vertex(new Vector3f(x + 0.0f, y + 0.0f, 0.01f), null, null, new Vector3f(dirX[0], dirY[0], dirZ[0]), null),
						new Vertex(new Vector3f(x + 1.0f, y + 0.0f, 0.00f), null, null, new Vector3f(dirX[1], dirY[1], dirZ[1]), null),
						new Vertex(new Vector3f(x + 1.0f, y + 1.0f, 0.00f), null, null, new Vector3f(dirX[2], dirY[2], dirZ[2]), null),
						new Vertex(new Vector3f(x + 0.0f, y + 1.0f, 0.00f), null, null, new Vector3f(dirX[3], dirY[3], dirZ[3]), null)
					);
				}
				
				return new Mesh(false, polygons);				
			}
		});
	}
	
	public void show() 
	{
		// populate and setVisible touch Swing components, so they are queued onto the event
		// dispatch thread rather than run on the caller's thread.
		SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	populate();
                frame.setVisible(true);
            }
        });
	}
	
	private void populate() 
	{
		List<ListObject> listData = new ArrayList<>();		
		// Every resource that is not a Texture is skipped, and Collections.sort then orders the
		// entries by name through ListObject.compareTo.
		for (Map.Entry<String, ResourceGL> resource : resourceManager.getAllResources().entrySet()) {
			String resourceName = resource.getKey();
			ResourceGL resourceGl = resource.getValue();
			if (resourceGl instanceof Texture) {
				listData.add(new ListObject(resourceName, resourceGl));
			}
		}		
		Collections.sort(listData);
		list.setListData(listData.toArray(new ListObject[listData.size()]));		
		frame.invalidate();
	}
	
	public void dispose()
	{
		frame.dispose();
	}
	
	public ResourceGL getSelectedResource() 
	{
		ListObject selectedObject = list.getSelectedValue();
		return selectedObject == null ? null : selectedObject.resource;
	}
	
	public void showSelectedResource()
	{
		ResourceGL resource = getSelectedResource();	
		// instanceof is false for null, so with nothing selected this method draws nothing.
		if (resource instanceof Texture) {
			Texture texture = (Texture)resource;
			// Depth testing is left disabled when this method returns.
			GL11.glDisable(GL11.GL_DEPTH_TEST);
			Texture.Type type = texture.getType();
			float w = texture.getWidth(); 
			float h = texture.getHeight();
			int displayWidth = Display.getWidth();
			int displayHeight = Display.getHeight();
			switch (type) {
				case TYPE_2D: {
					// Halves both sides together, keeping the aspect ratio, until each is strictly
					// smaller than the display. Example: a 2048x1024 texture on a 1280x720 display
					// becomes 1024x512, giving bounds 0.8 by about 0.711.
					while (w >= displayWidth || h >= displayHeight) {
						w /= 2.0f;
						h /= 2.0f;
					}
					float textureBoundsWidth = w / displayWidth;
					float textureBoundsHeight = h / displayHeight;
					shader.bind();
					texture.bind(shader, "uTexture");
					// The bounds are fractions of the display size: x is 0, y is 1 minus the
					// height, then width and height.
					shader.applyUniform("uBounds", new Vector4f(0, 1.0f - textureBoundsHeight, textureBoundsWidth, textureBoundsHeight));
					mesh.render(new RenderContext());
					texture.unbind();
					shader.unbind();
					break;
				}
				case TYPE_CUBEMAP: {
					// The limits use integer division of the display size. Example: on a 1280x720
					// display a face keeps halving while it is at least 426 wide or at least 360
					// high, so a 512-pixel face shrinks to 256.
					while (w >= displayWidth / 3 || h >= displayHeight / 2) {
						w /= 2.0f;
						h /= 2.0f;
					}
					float textureBoundsWidth = w / Display.getWidth();
					float textureBoundsHeight = h / Display.getHeight();
					shaderCube.bind();
					texture.bind(shaderCube, "uTexture");
					// The offsets here differ from the 2D case: x is shifted left by half a face
					// width and y is 1 minus twice the face height.
					shaderCube.applyUniform("uBounds", new Vector4f(-textureBoundsWidth / 2, 1.0f - 2 * textureBoundsHeight, textureBoundsWidth, textureBoundsHeight));
					meshCube.render(new RenderContext());					
					texture.unbind();
					shaderCube.unbind();
					break;
				}
			}
		}
	}
	
	/**
	 * Pairs a resource with its name. JList shows the name through toString, and ordering uses
	 * String.compareTo, which is case-sensitive.
	 */
	private static class ListObject implements Comparable<ListObject>
	{
		private final String displayName; 
		private final ResourceGL resource;
		public ListObject(String name, ResourceGL resource)
		{
			this.displayName = name;
			this.resource = resource;
		}
		
		@Override
		public String toString() {
			return displayName;
		}

		@Override
		public int compareTo(ListObject o) {
			return displayName.compareTo(o.displayName);
		}
	}
}
