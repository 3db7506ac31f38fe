package dorlerel.engine3d.mesh;

import dorlerel.engine3d.LOD;
import dorlerel.pinball.rendering.DetailLevel;

import org.lwjgl.util.vector.Vector2f;

/**
 * Creates texture coordinates for meshes.
 */
public final class UVMapper {
	private UVMapper() {
	}

	/**
	 * Replaces the texture coordinates of every vertex of each level with a planar projection of
	 * x and z onto the bounds of that level's mesh. Like the table image, v runs against z.
	 */
	public static void createXZMapping(final LOD<Mesh> meshes) {
		for (DetailLevel level : meshes.getLevels()) {
			Mesh mesh = meshes.get(level);
			if (mesh == null) {
				continue;
			}
			float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
			float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
			for (Vertex vertex : mesh.getAllVertices()) {
				minX = Math.min(minX, vertex.getPosition().x);
				maxX = Math.max(maxX, vertex.getPosition().x);
				minZ = Math.min(minZ, vertex.getPosition().z);
				maxZ = Math.max(maxZ, vertex.getPosition().z);
			}
			for (Vertex vertex : mesh.getAllVertices()) {
				float u = (vertex.getPosition().x - minX) / (maxX - minX);
				float v = 1 - (vertex.getPosition().z - minZ) / (maxZ - minZ);
				vertex.setTextureCoordinates(new Vector2f(u, v));
			}
		}
	}

}
