package dorlerel.engine3d.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.resource.PaintedTextureCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.texturing.PaintedImageGenerator;

import org.lwjgl.opengl.Display;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Draws single lines of monospaced text over the screen. The printable ASCII characters are
 * painted once into a texture, one cell each, and each character is drawn as a quad showing its
 * cell. Positions and sizes are fractions of the screen, with y growing downwards.
 */
public class TextRenderer {

	/**
	 * The cells hold the characters ' ' to '~'; any other character is drawn as '?'.
	 */
	private static final char FIRST_CHAR = ' ';
	private static final int CHAR_COUNT = 95;
	private static final int COLUMNS = 16;
	private static final int ROWS = 6;
	/**
	 * Empty texels around each cell, so that filtering and mipmaps do not pick up the neighbours.
	 */
	private static final int PADDING = 4;
	private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 48);

	private final Shader shader;
	private final MeshGL quad;
	private final Texture texture;
	/**
	 * Cell size in texels: the advance of every character by ascent + descent. A drawn line box
	 * is one cell high.
	 */
	private final int cellWidth;
	private final int cellHeight;
	/**
	 * Texture sub-rectangle (u0, v0, width, height) of each character's cell, v growing upwards.
	 */
	private final Vector4f[] cellBounds = new Vector4f[CHAR_COUNT];

	/**
	 * Only registers the shader, the quad and the character texture; the manager loads them in
	 * its next update().
	 */
	public TextRenderer(ResourceManager resourceManager) {
		FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
				.createGraphics().getFontMetrics(FONT);
		cellWidth = metrics.charWidth('M');
		cellHeight = metrics.getAscent() + metrics.getDescent();
		final int ascent = metrics.getAscent();
		final int cellStepX = cellWidth + 2 * PADDING;
		final int cellStepY = cellHeight + 2 * PADDING;
		int textureWidth = COLUMNS * cellStepX;
		int textureHeight = ROWS * cellStepY;

		for (int i = 0; i < CHAR_COUNT; i++) {
			int left = (i % COLUMNS) * cellStepX + PADDING;
			int bottom = textureHeight - (i / COLUMNS) * cellStepY - PADDING - cellHeight;
			cellBounds[i] = new Vector4f((float) left / textureWidth, (float) bottom / textureHeight,
					(float) cellWidth / textureWidth, (float) cellHeight / textureHeight);
		}

		texture = resourceManager.getTexture(new PaintedTextureCreator("Text renderer characters",
				textureWidth, textureHeight, true, new PaintedImageGenerator.ImagePainter() {

			@Override
			public void paint(Graphics2D graphics2D, int width, int height) {
				BufferedImage characters = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				Graphics2D characterGraphics = characters.createGraphics();
				characterGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				characterGraphics.setFont(FONT);
				characterGraphics.setColor(Color.WHITE);
				// Each cell's first and last columns are also stretched over the padding beside it,
				// so that characters reaching the cell's sides (like '_') join up without seams.
				for (int i = 0; i < CHAR_COUNT; i++) {
					int left = (i % COLUMNS) * cellStepX + PADDING;
					int right = left + cellWidth;
					int top = (i / COLUMNS) * cellStepY + PADDING;
					int bottom = top + cellHeight;
					characterGraphics.drawString(String.valueOf((char) (FIRST_CHAR + i)), left, top + ascent);
					graphics2D.drawImage(characters, left - PADDING, top, left, bottom, left, top, left + 1, bottom, null);
					graphics2D.drawImage(characters, right, top, right + PADDING, bottom, right - 1, top, right, bottom, null);
				}
				graphics2D.drawImage(characters, 0, 0, null);
			}
		}));
		shader = resourceManager.getShader("shaders/text_quad");
		// Quad spanning -1..+1 with texture coordinates 0..1, counter-clockwise seen from the
		// screen; uBounds places it and uTextureBounds picks the cell.
		quad = resourceManager.getMesh("Text renderer quad", new MeshGL.MeshLoader() {

			@Override
			public Mesh load() {
				return new Mesh(false,
						new Polygon(
								new Vertex(new Vector3f(-1, -1, 0), new Vector2f(0, 0)),
								new Vertex(new Vector3f(1, -1, 0), new Vector2f(1, 0)),
								new Vertex(new Vector3f(1, 1, 0), new Vector2f(1, 1)),
								new Vertex(new Vector3f(-1, 1, 0), new Vector2f(0, 1))));
			}
		});
	}

	/**
	 * @return the width of the drawn text as a fraction of the screen width, for the current
	 *         display size
	 */
	public float getTextWidth(String text, float height) {
		return text.length() * getCharWidth(height);
	}

	public void drawString(String text, float x, float y, float height) {
		drawString(text, x, y, height, ColorRGBA.WHITE_OPAQUE);
	}

	/**
	 * Draws text in a line box of the given height whose top-left corner is at (x, y), blended
	 * with the current blend state.
	 */
	public void drawString(String text, float x, float y, float height, ColorRGBA color) {
		float charWidth = getCharWidth(height);
		// The shader's bounds count y upwards from the bottom of the screen.
		float bottom = 1 - y - height;
		RenderContext context = new RenderContext();

		shader.bind();
		texture.bind(shader, "uTexture", 0);
		shader.applyUniform("uColor", color);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ') {
				continue;
			}
			int cell = c - FIRST_CHAR;
			if (cell < 0 || cell >= CHAR_COUNT) {
				cell = '?' - FIRST_CHAR;
			}
			shader.applyUniform("uBounds", new Vector4f(x + i * charWidth, bottom, charWidth, height));
			shader.applyUniform("uTextureBounds", cellBounds[cell]);
			quad.render(context);
		}
		texture.unbind();
		shader.unbind();
	}

	/**
	 * The cell's aspect ratio, turned into a fraction of the screen width.
	 */
	private float getCharWidth(float height) {
		return height * cellWidth / cellHeight * Display.getHeight() / Display.getWidth();
	}
}
