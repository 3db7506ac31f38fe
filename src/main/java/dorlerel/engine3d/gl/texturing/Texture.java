/*
 * Defines the shared base for GL textures managed as resources, holding the texture type, filter,
 * wrap modes, GL id and lists of pre-load and post-load callbacks. loadGl() runs the pre-load
 * callbacks, creates the GL id, binds it to unit 0 and applies filtering and wrapping. Subclasses
 * then upload or allocate storage, and ImageTexture ends with postloadGl(), which runs the
 * post-load callbacks and unbinds. Filter and wrap settings are only sent to GL inside loadGl(),
 * so changing them afterwards takes effect on the next GL load. Nested enums map the engine's
 * type, filter, wrap, cube face and pixel formats to GL constants.
 */
package dorlerel.engine3d.gl.texturing;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.resource.ResourceGL;
import dorlerel.engine3d.gl.resource.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public abstract class Texture implements ResourceGL {
	
	protected final Type type;
	protected Filter filter;
	protected Clamp clampS = Clamp.EDGE;
	protected Clamp clampT = Clamp.EDGE;
	protected Clamp clampR = Clamp.EDGE;
	
	/**
	 * A value of -1 means no GL texture exists; it is set by glGenTextures in loadGl and reset in
	 * unloadGl.
	 */
	protected int id = -1;
	
	/**
	 * Each 1×1 texture goes through the RGB8 int path, so BLACK uploads bytes 0, 0, 0 and WHITE
	 * uploads FF, FF, FF.
	 */
	public static final Texture BLACK = new ImageTexture("BLACK", 1, 1, Format.RGB8, new int[] { 0 });
	public static final Texture WHITE = new ImageTexture("WHITE", 1, 1, Format.RGB8, new int[] { 0xFFFFFF });
	
	private final List<LoadCallback> preloadCallbacks = new ArrayList<LoadCallback>();
	private final List<LoadCallback> postloadCallbacks = new ArrayList<LoadCallback>();
	
	private final String textureName;

	/**
	 * Registers the two shared textures under fixed names so the manager handles their loading.
	 */
	public static void initialize(ResourceManager resourceManager) {
		resourceManager.addResource("Black texture", Texture.BLACK);
		resourceManager.addResource("White texture", Texture.WHITE);
	}
	
	public Texture(String name, Type type, Filter filter) {
		textureName = name;
		this.type = type;
		this.filter = filter;
	}
	
	/**
	 * A change only reaches GL on the next loadGl, since filtering is applied only there.
	 */
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	public void setWrapMode(Clamp clampS, Clamp clampT, Clamp clampR) {
		this.clampS = clampS;
		this.clampT = clampT;
		this.clampR = clampR;
	}
	
	public void setWrapMode(Clamp clamp) {
		this.setWrapMode(clamp, clamp, clamp);
	}
	
	public abstract int getWidth();
	public abstract int getHeight();

	public abstract BufferedImage captureImage();
	
	@Override
	public String getName() {
		return textureName;
	}
	
	@Override
	public void unload() {}
	
	@Override
	public void loadGl() {
		// Pre-load callbacks run before the id is generated, so they see id -1 on a first load and
		// must not bind the texture.
		preloadGl();
		
		id = GL11.glGenTextures();
		// The texture has to be bound before applyFiltering and applyClamp, because
		// glTexParameteri acts on the bound texture.
		bind();
		
		applyFiltering();
		applyClamp();
	}
	
	@Override
	public void unloadGl() {
		GL11.glDeleteTextures(id);
		id = -1;
	}
	
	private void preloadGl() {
		// Callbacks run in the order they were added.
		if (!preloadCallbacks.isEmpty()) {
			for (LoadCallback callback : preloadCallbacks) {
				callback.load(this);
			}
		}
	}
	
	protected void postloadGl() {
		if (!postloadCallbacks.isEmpty()) {
			for (LoadCallback callback : postloadCallbacks) {
				callback.load(this);
			}
		}

		// Post-load callbacks run before this, while the texture is still bound.
		unbind();
	}
	
	public void bind() {
		bind(0);
	}
	
	public void bind(int textureUnit) {
		// The check only runs with assertions enabled; otherwise a texture that was never
		// GL-loaded binds id -1.
		assert (id != -1);
		
		// For a unit other than 0, that unit is made active for the bind and then unit 0 is
		// restored, so bind(2) leaves GL_TEXTURE0 active with this texture on unit 2.
		if (textureUnit != 0)
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + textureUnit);
		
		switch (type) {
		case TYPE_2D:
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
			break;
			
		case TYPE_CUBEMAP:
			GL11.glBindTexture(GL13.GL_TEXTURE_CUBE_MAP, id);
			break;

		default:
			break;
		}
		
		if (textureUnit != 0)
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
	}
	
	public void bind(Shader shader, String uniformLocation) {
		bind(shader, uniformLocation, 0);
	}
	
	public void bind(Shader shader, String uniformLocation, int textureUnit) {
		bind(textureUnit);
		// The sampler uniform receives the unit number, not the texture id, so it must match the
		// unit used for the bind.
		shader.applyUniform(uniformLocation, textureUnit);
	}
	
	public void unbind() {
		unbind(0);
	}
	
	public void unbind(int textureUnit) {
		
	}
	
	private void applyFiltering() {
		int target;
		switch (type) {
		case TYPE_2D:
			target = GL11.GL_TEXTURE_2D;
			break;
			
		case TYPE_CUBEMAP:
			target = GL13.GL_TEXTURE_CUBE_MAP;
			break;

		default:
			// Texture has only two types, but the default branch is needed so target is definitely
			// assigned.
			throw new IllegalArgumentException("Invalid texture type");
		}
		
		switch (filter) {
		case BILINEAR:
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			break;
			
		case TRILINEAR:
			// This min filter samples mipmaps, which ImageTexture generates in its loadGl.
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
			break;
			
		case EXACT:
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			break;

		default:
			break;
		}
	}
	
	private void applyClamp() {
		int target;
		switch (type) {
		case TYPE_2D:
			target = GL11.GL_TEXTURE_2D;
			break;
			
		case TYPE_CUBEMAP:
			target = GL13.GL_TEXTURE_CUBE_MAP;
			break;

		default:
			throw new IllegalArgumentException("Invalid texture type");
		}
		
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_S, clampS.getGLValue());
		GL11.glTexParameteri(target, GL11.GL_TEXTURE_WRAP_T, clampT.getGLValue());
		// The R wrap is also set on 2D textures, where GL stores it but sampling does not use it.
		GL11.glTexParameteri(target, GL12.GL_TEXTURE_WRAP_R, clampR.getGLValue());
	}
	
	public void addPreloadStep(LoadCallback callback) {
		preloadCallbacks.add(callback);
	}
	
	public void addPostloadStep(LoadCallback callback) {
		postloadCallbacks.add(callback);
	}

	public Type getType() {
		return type;
	}
	
	public interface LoadCallback {
		public void load(Texture texture);
	}
	
	public enum Type {
		TYPE_2D,
		TYPE_CUBEMAP
	}
	
	public enum Axis {
		/**
		 * Each constant holds the GL target for one cube-map face, the targets RenderedTexture
		 * allocates.
		 */
		NEGATIVE_X(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_X),
		POSITIVE_X(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X),
		NEGATIVE_Y(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y),
		POSITIVE_Y(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y),
		NEGATIVE_Z(GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z),
		POSITIVE_Z(GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Z);
		
		private final int glAxis;
		
		private Axis(int glAxis) {
			this.glAxis = glAxis;
		}
		
		public int getGlAxis() {
			return glAxis;
		}
	}
	
	/**
	 * Each constant holds the GL wrap mode passed to glTexParameteri in applyClamp.
	 */
	public enum Clamp {
		REPEAT(GL11.GL_REPEAT),
		EDGE(GL12.GL_CLAMP_TO_EDGE),
		BORDER(GL13.GL_CLAMP_TO_BORDER);
		
		private int glValue;
		
		private Clamp(int value) {
			glValue = value;
		}
		
		public int getGLValue() {
			return glValue;
		}
	}
	
	public enum Filter {
		BILINEAR,
		TRILINEAR,
		EXACT
	}
	
	/**
	 * Each constant pairs the GL internal storage format with the client format used to describe
	 * uploaded pixels.
	 */
	public enum Format {
		RGB8(GL11.GL_RGB8, GL11.GL_RGB),
		BGR8(GL11.GL_RGB8, GL12.GL_BGR),
		RGBA8(GL11.GL_RGBA8, GL11.GL_RGBA),
		RGB16F(GL30.GL_RGB16F, GL11.GL_RGB),
		RGBA16F(GL30.GL_RGBA16F, GL11.GL_RGBA),
		DEPTH(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT),
		DEPTH32(GL14.GL_DEPTH_COMPONENT32, GL11.GL_DEPTH_COMPONENT),
		GRAYSCALE(GL11.GL_LUMINANCE, GL11.GL_LUMINANCE),
		ALPHA(GL11.GL_ALPHA, GL11.GL_ALPHA),
		GRAYSCALE8UI1(36223, GL11.GL_INTENSITY),
		GRAYSCALE8UI(GL30.GL_R8UI, GL30.GL_RED_INTEGER);
		
		private final int glInternalFormat;
		private final int glFormat;
		
		private Format(int internalFormat, int format) {
			glInternalFormat = internalFormat;
			glFormat = format;
		}
		
		public int getGlInternalFormat() {
			return glInternalFormat;
		}
		
		public int getGlFormat() {
			return glFormat;
		}
		
		/**
		 * Gives bytes per pixel: RGB16F is three channels of two bytes, so 6. Any format without a
		 * case throws, including BGR8, DEPTH and both GRAYSCALE8UI variants.
		 */
		public int getByteCount() {
			switch (this) {
			case GRAYSCALE:
			case ALPHA:
				return 1;
				
			case RGB8:
				return 3;
				
			case RGBA8:
			case DEPTH32:
				return 4;
				
			case RGB16F:
				return 6;
				
			case RGBA16F:
				return 8;

			default:
				throw new RuntimeException("Not implemented");
			}
		}
	}
}
