/*
 * Draws a debug trail as a chain of upright ribbons: each addPoint stores a segment from the
 * previous point to the new one, expands it into a two-triangle quad HEIGHT tall, passes its
 * corners through the table transform and uploads just those six vertices into a preallocated
 * dynamic GL buffer. render then draws every segment uploaded so far with additive blending and
 * face culling off. initialize must run first on the GL thread, and startTrail sets where the next
 * segment begins.
 */
package dorlerel.engine3d.debug;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL30.*;

import java.nio.FloatBuffer;

import dorlerel.engine3d.gl.AttributeManager;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;

public class TrailVisualizer {

	// constants

	public static final boolean ENABLED = false;

	/**
	 * Capacity in segments; positions holds two points of VERTEX_SIZE floats per segment, while
	 * the GL buffer holds six vertices per segment.
	 */
	private static final int MAX_QUADS = 500 * 200;
	private static final int VERTEX_SIZE = 3;
	private final float[] positions = new float[MAX_QUADS * 2 * VERTEX_SIZE];

	private static final float HEIGHT = 0.025f;

	// gl stuff

	private int VBOId;
	private int VAOId;

	// state

	private int currentPosition = 0;
	private float oldX;
	private float oldY;
	/**
	 * Before any startTrail call, the first segment starts at x and y zero and at this height.
	 */
	private float oldZ = TableMetrics.getRelativeZ(0.5f);

	private FloatBuffer updateBuffer;
	private Shader shader;

	// methods

	public void initialize(ResourceManager resourceManager) {
		shader = new Shader("shaders/debug_trail");
		shader.load();
		shader.loadGl();

		// Sized for every segment at six vertices of three floats; its contents only reserve
		// storage, which glBufferSubData fills later.
		FloatBuffer verticesBuffer = BufferUtils.createFloatBuffer(MAX_QUADS * 6 * VERTEX_SIZE);
		VAOId = glGenVertexArrays();
		glBindVertexArray(VAOId);
		VBOId = glGenBuffers();
		glBindBuffer(GL_ARRAY_BUFFER, VBOId);
		glBufferData(GL_ARRAY_BUFFER, verticesBuffer, GL_DYNAMIC_DRAW);
		int offset = 0;
		// Only the position attribute is used, so the returned offset is not needed further; the
		// stride is three floats, 12 bytes.
		offset += AttributeManager.setAttribute(shader, AttributeManager.Attribute.POSITION, VERTEX_SIZE, offset);
		glBindVertexArray(0);
	}

	public void startTrail(float startX, float startY, float startZ) {
		oldX = startX;
		oldY = startY;
		oldZ = startZ;
	}

	public void addPoint(float x, float y, float z) {
		// currentPosition counts points, starts at zero and grows by two, so it stays even and a
		// passing check leaves room for both writes; once full, further points are dropped.
		if (currentPosition >= MAX_QUADS * 2) {
			return;
		}
		int start = currentPosition;

		positions[currentPosition * VERTEX_SIZE + 0] = oldX;
		positions[currentPosition * VERTEX_SIZE + 1] = oldY;
		positions[currentPosition * VERTEX_SIZE + 2] = oldZ;
		currentPosition++;
		positions[currentPosition * VERTEX_SIZE + 0] = x;
		positions[currentPosition * VERTEX_SIZE + 1] = y;
		positions[currentPosition * VERTEX_SIZE + 2] = z;
		currentPosition++;

		// The new point becomes the start of the next segment, so consecutive calls form one
		// connected trail.
		oldX = x;
		oldY = y;
		oldZ = z;

		updateData(start, currentPosition);
	}

	public void endTrail() {
	}

	private void updateData(int start, int finish) {
		// Each point expands to nine floats, as a pair of points yields six vertices of three
		// floats; one segment, finish - start = 2, gives 18.
		int count = (finish - start) * 3 * 3;
		// The staging buffer is reused and only reallocated when an update needs more room than it
		// has.
		if (updateBuffer == null || updateBuffer.capacity() < count) {
			updateBuffer = BufferUtils.createFloatBuffer(count);
		}
		updateBuffer.rewind();
		for (int i = 0; i < finish - start; i += 2) {
			float startX = positions[(start + i + 0) * VERTEX_SIZE + 0];
			float startY = positions[(start + i + 0) * VERTEX_SIZE + 1];
			float startZ = positions[(start + i + 0) * VERTEX_SIZE + 2];
			float finishX = positions[(start + i + 1) * VERTEX_SIZE + 0];
			float finishY = positions[(start + i + 1) * VERTEX_SIZE + 1];
			float finishZ = positions[(start + i + 1) * VERTEX_SIZE + 2];

			// The quad rises HEIGHT along y above the segment; the table transform is applied
			// afterwards.
			Vector3f bottomLeft = new Vector3f(startX, startY, startZ);
			Vector3f topLeft = new Vector3f(startX, startY + HEIGHT, startZ);
			Vector3f topRight = new Vector3f(finishX, finishY + HEIGHT, finishZ);
			Vector3f bottomRight = new Vector3f(finishX, finishY, finishZ);

			TableMetrics.tableTransform(bottomLeft);
			TableMetrics.tableTransform(topLeft);
			TableMetrics.tableTransform(topRight);
			TableMetrics.tableTransform(bottomRight);

			// Two triangles, bottomLeft-topLeft-bottomRight and bottomRight-topLeft-topRight,
			// share the diagonal from topLeft to bottomRight.
			updateBuffer.put(bottomLeft.x);
			updateBuffer.put(bottomLeft.y);
			updateBuffer.put(bottomLeft.z);
			updateBuffer.put(topLeft.x);
			updateBuffer.put(topLeft.y);
			updateBuffer.put(topLeft.z);
			updateBuffer.put(bottomRight.x);
			updateBuffer.put(bottomRight.y);
			updateBuffer.put(bottomRight.z);
			updateBuffer.put(bottomRight.x);
			updateBuffer.put(bottomRight.y);
			updateBuffer.put(bottomRight.z);
			updateBuffer.put(topLeft.x);
			updateBuffer.put(topLeft.y);
			updateBuffer.put(topLeft.z);
			updateBuffer.put(topRight.x);
			updateBuffer.put(topRight.y);
			updateBuffer.put(topRight.z);
		}
		updateBuffer.flip();
		glBindVertexArray(VAOId);
		glBindBuffer(GL_ARRAY_BUFFER, VBOId);
		// Byte offset of the segment: nine floats per point times four bytes, e.g. start 4, the
		// third segment, writes at 144, right after two segments of 72 bytes each.
		glBufferSubData(GL_ARRAY_BUFFER, start * 3 * 3 * 4, updateBuffer);
		glBindVertexArray(0);
	}

	public void render(RenderContext context) {
		// Culling is off so the ribbon shows from either side; it is re-enabled afterwards
		// whatever its earlier state.
		glDisable(GL_CULL_FACE);
		UtilGL.enableBlend(UtilGL.BlendMode.ADDITIVE);

		shader.bind();

		// Vertices were already moved by the table transform, so the model matrix is left as
		// identity.
		context.setModelToWorldMatrix(new Matrix4f());
		context.applyCommonUniforms(shader);

		// render vertex arrays
		glBindVertexArray(VAOId);
		// Three vertices per stored point: the two points of a segment make the six vertices of
		// its quad.
		glDrawArrays(GL_TRIANGLES, 0, currentPosition * 3);

		glBindVertexArray(0);
		shader.unbind();
		UtilGL.disableBlend();
		glEnable(GL_CULL_FACE);
	}

}
