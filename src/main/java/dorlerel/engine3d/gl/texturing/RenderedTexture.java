/*
 * Provides the base for textures drawn into as render targets rather than filled from pixel data,
 * so load() and unload() do nothing. loadGl() sizes the texture, allocates uninitialised storage
 * for one 2D image or six cube faces, and applies an optional border colour. Screen-sized textures
 * read the display size each time loadGl() runs, so reloading after a resize picks up the new
 * size. Unlike ImageTexture, this loadGl does not call postloadGl, so post-load callbacks are not
 * run here.
 */
package dorlerel.engine3d.gl.texturing;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import dorlerel.engine3d.gl.RenderTarget;
import dorlerel.engine3d.util.ColorRGBA;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.util.vector.Vector2f;

public abstract class RenderedTexture extends Texture implements RenderTarget {
	
	protected final Format format;
	/**
	 * When true, width and height are taken from the display at GL load rather than from the
	 * constructor.
	 */
	private final boolean screenSize;
	protected int width;
	protected int height;
	/**
	 * Null leaves the GL default border colour; GL uses it only where the wrap mode is
	 * Clamp.BORDER.
	 */
	private ColorRGBA borderColor;

	protected RenderedTexture(String name, Type type, Format format) {
		super(name, type, Filter.BILINEAR);
		this.format = format;
		
		screenSize = true;
		
		// Edge clamping is the default here, so a border colour set later has no visible effect
		// until setWrapMode(Clamp.BORDER) is called.
		this.setWrapMode(Clamp.EDGE);
	}
	
	protected RenderedTexture(String name, Type type, Format format, int width, int height) {
		super(name, type, Filter.BILINEAR);
		this.format = format;
		this.width = width;
		this.height = height;
		
		screenSize = false;
		
		this.setWrapMode(Clamp.EDGE);
	}
	
	protected RenderedTexture(String name, Type type, Format format, int size) {
		this(name, type, format, size, size);
	}
	
	public void setBorder(ColorRGBA border) {
		borderColor = border;
	}

	@Override
	public void load() {}
	
	@Override
	public void unload() {}
	
	@Override
	public void loadGl() {
		if (screenSize) {
			// The display size is read before super.loadGl(), so any pre-load callback already
			// sees the new dimensions.
			width = Display.getWidth();
			height = Display.getHeight();
		}
		
		super.loadGl();
		
		int internalFormat = format.getGlInternalFormat();
		int formatGl = format.getGlFormat();
		switch (type) {
		case TYPE_2D:
			// A null buffer allocates storage of the given size with undefined contents, to be
			// filled by rendering.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			break;
			
		case TYPE_CUBEMAP:
			// A cube map needs all six faces allocated at the same size before it can be used.
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL11.glTexImage2D(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, internalFormat, width,
					height, 0, formatGl, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			break;

		default:
			break;
		}
		
		if (borderColor != null) {
			FloatBuffer buffer = BufferUtils.createFloatBuffer(4);
			buffer.put(new float[] {
					borderColor.getRed(), borderColor.getGreen(),
					borderColor.getBlue(), borderColor.getAlpha()
			});
			// The flip makes the four floats readable from position 0 by glTexParameter.
			buffer.flip();
			
			GL11.glTexParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_BORDER_COLOR, buffer);
		}
	}
	
	public Vector2f getSize() {
		// Returns a new vector on each call, so changing it does not resize the texture.
		return new Vector2f(width, height);
	}
}
