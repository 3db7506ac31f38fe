/*
 * Wraps one OpenGL shader program. A ShaderLoader supplies vertex, fragment and optional geometry
 * source, load() stores it as ShaderInfo, and loadGl() compiles the stages, links them, binds the
 * engine's vertex attributes to fixed indices and records every active uniform. Callers then
 * bind() the program and set uniforms by name through the UniformManager, which skips GL calls
 * when a cached value is unchanged. Static state tracks the currently bound Shader and a global
 * debug mode that redirects binding to a shared debug shader. load() must run before loadGl(), and
 * bind() only after loadGl() has created a program.
 */
package dorlerel.engine3d.gl;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dorlerel.engine3d.gl.resource.ResourceGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.resource.ResourceNotFoundException;
import dorlerel.engine3d.gl.resource.ResourceUtil;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector4f;

public class Shader implements ResourceGL {

	/**
	 * Compile-time switch; while it is true, setDebugMode acts on the shared debug shader on every
	 * call.
	 */
	private final static boolean DEBUG = true;

	/**
	 * Set by bind() and cleared by unbind(), and shared by all instances. It reflects whichever
	 * shader was bound last, or the debug shader while debug mode is on.
	 */
	private static Shader currentShader;
	private static Shader debugShader;
	/**
	 * While true, bind() only points currentShader at debugShader and unbind() leaves the program
	 * in use, so the debug program stays active across draws.
	 */
	private static boolean debugEnabled;
	private static boolean debugNormals;
	private static boolean debugTangents;
	private static boolean debugBitangents;

	public static void initialize(final ResourceManager resourceManager) {
	}

	/**
	 * Sets debug mode enabled or disabled.
	 * 
	 * @param enabled Should debug mode be enabled?
	 * @param debugNormals Should normals be debugged?
	 * @param debugTangents Should tangents be debugged?
	 * @param debugBitangents Should bitangents be debugged?
	 */
	public static void setDebugMode(final boolean enabled,
			final boolean debugNormals, final boolean debugTangents,
			final boolean debugBitangents) {
		if (DEBUG) {
			// Enabling binds the debug shader before the flag is set, so bind() still takes its
			// normal path and calls glUseProgram. Disabling clears the flag first, so unbind()
			// really resets the program to 0.
			if (enabled) {
				debugShader.bind();
				debugEnabled = true;
			} else {
				debugEnabled = false;
				debugShader.unbind();
			}
			// The vector flags are stored on both branches, even when debug mode is being turned
			// off.
			Shader.debugNormals = debugNormals;
			Shader.debugTangents = debugTangents;
			Shader.debugBitangents = debugBitangents;
		}
	}

	/**
	 * Sets debug mode enabled or disabled. Debug all available vectors if
	 * enabled.
	 * 
	 * @param enabled Should debug mode be enabled?
	 */
	public static void setDebugMode(final boolean enabled) {
		setDebugMode(enabled, true, true, true);
	}

	private final String shaderName;

	private final ShaderLoader loader;

	/**
	 * Run in insertion order at the start of loadGl, before any stage is compiled.
	 */
	private final List<LoadCallback> preloadCallbacks = new ArrayList<Shader.LoadCallback>();

	/**
	 * Run in insertion order at the end of loadGl while this program is bound, so they can set
	 * uniforms.
	 */
	private final List<LoadCallback> postloadCallbacks = new ArrayList<Shader.LoadCallback>();

	// Loaded
	private ShaderInfo shaderInfo;

	/**
	 * GL object ids where -1 means not created. unloadGl relies on this to skip deletes, which
	 * makes repeated calls harmless.
	 */
	private int vertexShaderId = -1;

	private int fragmentShaderId = -1;

	/**
	 * Stays -1 when the loaded source has no geometry stage; createShaderProgram then attaches
	 * only two shaders.
	 */
	private int geometryShaderId = -1;

	private int shaderProgram = -1;

	/**
	 * Filled by createShaderProgram with the location the linker reports for each engine
	 * attribute. It is empty until loadGl runs.
	 */
	private Map<AttributeManager.Attribute, Integer> attributeIndices = new EnumMap<AttributeManager.Attribute, Integer>(
			AttributeManager.Attribute.class);

	/**
	 * Holds the uniform table and value caches for this program; gatherUniforms rebuilds them on
	 * every loadGl.
	 */
	private final UniformManager uniformManager = new UniformManager();

	/**
	 * Creates a new shader with the given resource name.
	 * 
	 * @param shaderName Name of this shader.
	 * @param loader Loader providing the shader sources.
	 */
	public Shader(final String shaderName, final ShaderLoader loader) {
		this.shaderName = shaderName;
		this.loader = loader;
	}

	/**
	 * Create a shader from vertex and fragment shader code directly.
	 * 
	 * @param vertexShaderCode Vertex shader code.
	 * @param fragmentShaderCode Fragment shader code.
	 * @param shaderName Name of this shader.
	 * @param vertexShaderName Vertex shader name.
	 * @param fragmentShaderName Fragment shader name.
	 */
	public Shader(final String vertexShaderCode, final String fragmentShaderCode,
			final String shaderName, final String vertexShaderName, final String fragmentShaderName) {
		// Wraps fixed source strings in a loader. The geometry code and name are null, so loadGl
		// builds no geometry stage.
		this(shaderName, new ShaderLoader() {
			@Override
			public ShaderInfo load() {
				return new ShaderInfo(shaderName, vertexShaderCode, fragmentShaderCode, null, vertexShaderName, fragmentShaderName, null);
			}
		});
	}

	/**
	 * Creates a new shader from the given resource name. (resourceName.vert,
	 * resourceName.geom, resourceName.frag)
	 * 
	 * @param shaderName Name of this shader.
	 */
	public Shader(final String shaderName) {
		this(shaderName, new ShaderLoader() {
			@Override
			public ShaderInfo load() {
				try {
					// Resources are looked up as name plus suffix; a shader named water reads
					// water.vert and water.frag. An IOException from either read reaches the outer
					// catch.
					final String vertexShaderCode = getShaderCode(shaderName + ".vert");
					final String fragmentShaderCode = getShaderCode(shaderName + ".frag");
					String geometryShaderCode = null;

					// The geometry shader is optional
					try {
						// Only a missing resource is swallowed here, which leaves
						// geometryShaderCode null. Other read errors still reach the outer catch.
						geometryShaderCode = getShaderCode(shaderName + ".geom");
					} catch (ResourceNotFoundException e) {
					}

					// The four-argument ShaderInfo derives from shaderName the stage names used in
					// log messages.
					return new ShaderInfo(shaderName, vertexShaderCode, fragmentShaderCode, geometryShaderCode);
				} catch (IOException e) {
					// On a read failure the trace is printed and load() stores null. loadGl must
					// not run until a later load succeeds.
					e.printStackTrace();
					return null;
				}
			}
		});
	}

	@Override
	public String getName() {
		return this.shaderName;
	}

	@Override
	public void load() {
		// Only fetches source into shaderInfo. loadGl reads it later, so this call must come
		// first.
		this.shaderInfo = this.loader.load();
	}

	@Override
	public void unload() {
		// Drops the source only; the GL objects stay until unloadGl.
		this.shaderInfo = null;
	}

	@Override
	public void loadGl() {
		// Precondition: load() has set a non-null shaderInfo, since every step below reads it.
		if (!this.preloadCallbacks.isEmpty()) {
			for (final LoadCallback callback : this.preloadCallbacks) {
				callback.load(this);
			}
		}

		// Create the shaders
		this.vertexShaderId = Shader.createShader(this.shaderInfo.vertexShaderCode,
				GL20.GL_VERTEX_SHADER, this.shaderInfo.vertexShaderName);
		// createShader returns an id even when compilation failed. Failures are only logged, and
		// linking goes ahead regardless.
		this.fragmentShaderId = Shader.createShader(this.shaderInfo.fragmentShaderCode,
				GL20.GL_FRAGMENT_SHADER, this.shaderInfo.fragmentShaderName);

		// Create the geometry shader if it exists
		this.geometryShaderId = this.shaderInfo.geometryShaderCode == null ? -1 : Shader
				.createShader(this.shaderInfo.geometryShaderCode,
						GL32.GL_GEOMETRY_SHADER, this.shaderInfo.geometryShaderName);

		// Create the shader program
		this.shaderProgram = this.createShaderProgram(this.vertexShaderId,
				this.fragmentShaderId, this.geometryShaderId, this.shaderInfo.shaderName);

		// Must follow linking, because uniform queries need a linked program. It also resets the
		// value caches to match the zeroed uniforms of the newly linked program.
		this.uniformManager.gatherUniforms();

		if (!this.postloadCallbacks.isEmpty()) {
			// Postload callbacks run with the program in use, since glUniform calls target the
			// current program. unbind afterwards resets it to 0 unless debug mode is on.
			this.bind();
			for (final LoadCallback callback : this.postloadCallbacks) {
				callback.load(this);
			}
			this.unbind();
		}
	}

	@Override
	public void unloadGl() {
		// The program is deleted before its shaders. Each id goes back to -1, so with assertions
		// enabled bind() trips until loadGl runs again.
		if (this.shaderProgram != -1) {
			GL20.glDeleteProgram(this.shaderProgram);
			this.shaderProgram = -1;
		}

		if (this.vertexShaderId != -1) {
			GL20.glDeleteShader(this.vertexShaderId);
			this.vertexShaderId = -1;
		}

		if (this.fragmentShaderId != -1) {
			GL20.glDeleteShader(this.fragmentShaderId);
			this.fragmentShaderId = -1;
		}

		if (this.geometryShaderId != -1) {
			GL20.glDeleteShader(this.geometryShaderId);
			this.geometryShaderId = -1;
		}
	}

	/**
	 * Creates an OpenGL shader from the provided source.
	 * 
	 * @param shaderCode OpenGL shader source.
	 * @param shaderType OpenGL shader type.
	 * @param shaderName Shader name used in log messages.
	 * @return OpenGL shader id.
	 */
	private static int createShader(final String shaderCode, final int shaderType, final String shaderName) {
		final int shaderId = GL20.glCreateShader(shaderType);

		// Compile the shader
		GL20.glShaderSource(shaderId, shaderCode);
		GL20.glCompileShader(shaderId);

		final IntBuffer intBuffer = BufferUtils.createIntBuffer(1);
		// Status is read into a one-element buffer; any value other than GL_TRUE counts as
		// failure.
		GL20.glGetShader(shaderId, GL20.GL_COMPILE_STATUS, intBuffer);

		// Failure is only logged to stderr. The id is still returned, so the caller links a
		// program with a broken stage.
		if (intBuffer.get(0) != GL11.GL_TRUE) {
			// Log an error if the shader compilation failed
			final String infoLog = GL20.glGetShaderInfoLog(shaderId,
					GL20.glGetShaderi(shaderId, GL20.GL_INFO_LOG_LENGTH));

			System.err.println("Shader \"" + shaderName + "\" compilation failed: " + infoLog);
		} else {
			// If compilation succeeded but there was a log message output this as FYI
			final String infoLog = GL20.glGetShaderInfoLog(shaderId,
					GL20.glGetShaderi(shaderId, GL20.GL_INFO_LOG_LENGTH))
					.replace("Geometry shader was successfully compiled to run on hardware.\n", "")
					.replace("Vertex shader was successfully compiled to run on hardware.\n", "")
					.replace("Fragment shader was successfully compiled to run on hardware.\n", "");

			// Known driver success lines are stripped first, so only real warnings are printed; an
			// empty remainder prints nothing.
			if (infoLog.length() > 0) {
				System.out.println("Shader \"" + shaderName + "\" info log:\n" + infoLog);
			}
		}

		return shaderId;
	}

	/**
	 * Creates an OpenGL shader program using the given shader ids.
	 * 
	 * @param vertexShaderId Vertex shader OpenGL id.
	 * @param fragmentShaderId Fragment shader OpenGL id.
	 * @param geometryShaderId Geometry shader OpenGL id, or -1 if there is none.
	 * @param programName Name of this shader program.
	 * @return Shader program OpenGL id.
	 */
	private int createShaderProgram(final int vertexShaderId,
			final int fragmentShaderId, final int geometryShaderId, final String programName) {
		// Create the shader program
		final int programId = GL20.glCreateProgram();
		GL20.glAttachShader(programId, vertexShaderId);
		GL20.glAttachShader(programId, fragmentShaderId);
		if (geometryShaderId != -1) {
			GL20.glAttachShader(programId, geometryShaderId);
		}

		// Bind all the attributes before linking
		for (final AttributeManager.Attribute attribute : AttributeManager.Attribute
				.values()) {
			// glBindAttribLocation only takes effect at link time, so every engine attribute gets
			// its fixed index here, before glLinkProgram.
			GL20.glBindAttribLocation(programId, attribute.getIndex(),
					attribute.getName());
		}

		// Link the shaders together
		GL20.glLinkProgram(programId);

		// A link failure is only logged; the program id is returned either way.
		if (GL20.glGetProgrami(programId, GL20.GL_LINK_STATUS) != GL11.GL_TRUE) {
			// Log an error if the shader link failed
			final String infoLog = GL20.glGetProgramInfoLog(programId,
					GL20.glGetProgrami(programId, GL20.GL_INFO_LOG_LENGTH));

			System.err.println("Shader program \"" + programName + "\" linking failed: " + infoLog);
		}

		// Get indexes for the attributes
		for (final AttributeManager.Attribute attribute : AttributeManager.Attribute
				.values()) {
			// Records the linked location. An attribute the program does not use reports -1.
			attributeIndices.put(attribute, GL20.glGetAttribLocation(programId, attribute.getName()));
		}

		return programId;
	}

	public static String getShaderCode(final String resource) throws IOException {
		return ResourceUtil.getResourceText(resource);
	}

	/**
	 * Bind this shader program in OpenGL.
	 */
	public void bind() {
		// Checked only with assertions enabled; a program that was never created, or was unloaded,
		// trips it.
		assert (this.shaderProgram != -1);

		// In debug mode the program switch is skipped and the debug shader stays in use.
		// currentShader points at it, so callers that look up the current shader send their
		// uniforms there.
		if (Shader.debugEnabled) {
			Shader.currentShader = Shader.debugShader;
		} else {
			GL20.glUseProgram(this.shaderProgram);
			Shader.currentShader = this;
		}
	}

	/**
	 * Unbind whatever this shader was bound last.
	 */
	public void unbind() {
		// In debug mode the debug program is left in use. currentShader is cleared in both cases.
		if (!Shader.debugEnabled) {
			GL20.glUseProgram(0);
		}

		Shader.currentShader = null;
	}

	public void validate() {
		// Validation checks the program against the GL state at call time, so the result depends
		// on the current bindings; failures are only logged.
		GL20.glValidateProgram(this.shaderProgram);
		if (GL20.glGetProgrami(this.shaderProgram, GL20.GL_VALIDATE_STATUS) != GL11.GL_TRUE) {
			final int infoLogLength = GL20.glGetProgrami(this.shaderProgram,
					GL20.GL_INFO_LOG_LENGTH);
			final String infoLog = GL20.glGetProgramInfoLog(this.shaderProgram,
					infoLogLength);
			System.err.println("Shader program validation failed: " + infoLog);
		}
	}

	/**
	 * Get the currently active shader program.
	 * 
	 * @return Currently active shader program.
	 */
	public static Shader getCurrentShader() {
		return currentShader;
	}

	/**
	 * Gets the shader attribute index that corresponds with the given attribute.
	 * 
	 * @param attribute The shader attribute.
	 * @return Attribute's index.
	 */
	public int getAttributeIndex(final AttributeManager.Attribute attribute) {
		// Only meaningful after loadGl has filled the map. The value is the linked location, or -1
		// for an attribute the program does not use.
		return this.attributeIndices.get(attribute);
	}

	/**
	 * These forwarders use this shader's uniform table, but glUniform calls target whatever
	 * program is in use, so this shader should be bound first.
	 */
	public void applyUniform(final String name, final int value) {
		uniformManager.applyUniform(name, value);
	}

	public void applyUniform(final String name, final boolean value) {
		uniformManager.applyUniform(name, value);
	}

	public void applyUniform(final String name, final boolean[] value) {
		uniformManager.applyUniform(name, value);
	}

	public void applyUniform(final String name, final ReadableVector3f[] value) {
		uniformManager.applyUniform(name, value);
	}

	public void applyUniformIntArray(final String name, final IntBuffer buffer) {
		uniformManager.applyUniformIntArray(name, buffer);
	}

	public void applyUniformVec3Array(final String name, final FloatBuffer buffer) {
		uniformManager.applyUniformVec3Array(name, buffer);
	}

	public void applyUniform(final String name, final float value) {
		uniformManager.applyUniform(name, value);
	}

	public void applyUniform(final String name, final ColorRGB color) {
		uniformManager.applyUniform(name, color);
	}

	public void applyUniform(final String name, final ColorRGBA color) {
		uniformManager.applyUniform(name, color);
	}

	public void applyUniform(final String name, final Vector2f vector) {
		uniformManager.applyUniform(name, vector);
	}

	public void applyUniform(final String name, final ReadableVector3f vector) {
		uniformManager.applyUniform(name, vector);
	}

	public void applyUniform(final String name, final Vector4f vector) {
		uniformManager.applyUniform(name, vector);
	}

	public void applyUniformUvec4(final String name, final int[] vector) {
		uniformManager.applyUniformUvec4(name, vector);
	}

	public void applyUniformMat3(final String name, final FloatBuffer buffer) {
		uniformManager.applyUniformMat3(name, buffer);
	}

	public void applyUniformMat4(final String name, final FloatBuffer buffer) {
		uniformManager.applyUniformMat4(name, buffer);
	}

	public void applyUniform(final String name, final Matrix4f matrix) {
		uniformManager.applyUniform(name, matrix);
	}

	/**
	 * Adds a callback to be run on pre-load (after shader files are loaded, before they are compiled)
	 */
	public void addPreloadStep(final LoadCallback callback) {
		this.preloadCallbacks.add(callback);
	}

	/**
	 * Adds a callback to be run on post-load
	 */
	public void addPostloadStep(final LoadCallback callback) {
		this.postloadCallbacks.add(callback);
	}

	/**
	 * Returns the available uniforms
	 */
	public Iterable<Uniform> getAvailableUniforms() {
		// Returns a live view of the table, which changes when loadGl gathers the uniforms again.
		return uniformManager.getUniforms();
	}

	/**
	 * Matches the base names stored by gatherUniforms, so an array is found without the [0]
	 * suffix.
	 */
	public boolean hasUniform(final String name) {
		return uniformManager.hasUniform(name);
	}

	private static final boolean PROFILE = false;

	/**
	 * Static counts of the GL uniform calls actually issued, summed over all shaders. Cache hits
	 * are not counted, and this code only ever increments them.
	 */
	private static int intUniforms = 0;
	private static int floatUniforms = 0;
	private static int booleanUniforms = 0;
	private static int vec2Uniforms = 0;
	private static int vec3Uniforms = 0;
	private static int vec4Uniforms = 0;
	private static int mat3Uniforms = 0;
	private static int mat4Uniforms = 0;
	private static int vec3ArrayUniforms = 0;
	private static int intArrayUniforms = 0;

	/**
	 * Counts calls to startFrame.
	 */
	private static int drawCount = 0;

	public static void startFrame() {
		drawCount++;
	}

	public static void printStatistics() {
	}

	/**
	 * Per-shader uniform table plus value caches. As an inner class it reads the enclosing
	 * shader's program id and name.
	 */
	private class UniformManager {

		private static final boolean USE_UNIFORM_CACHE = true;

		private final Map<String, Uniform> uniforms = new HashMap<String, Uniform>();

		/**
		 * Names already warned about, so each missing name is logged once per shader.
		 * gatherUniforms does not clear this set.
		 */
		private final Set<String> warnedUniforms = new HashSet<String>();

		/**
		 * Last values sent, keyed by location; int values and float values are kept in separate
		 * maps.
		 */
		private final Map<Integer, int[]> intCache = new HashMap<Integer, int[]>();

		private final Map<Integer, float[]> floatCache = new HashMap<Integer, float[]>();

		/**
		 * Reused scratch buffer sized for one 4x4 matrix, for the Matrix4f overload.
		 */
		private final FloatBuffer buffer = BufferUtils.createFloatBuffer(16);

		public void gatherUniforms() {
			this.uniforms.clear();
			this.intCache.clear();
			this.floatCache.clear();

			// Pre-allocate buffers
			final int nameSize = GL20.glGetProgrami(Shader.this.shaderProgram,
					GL20.GL_ACTIVE_UNIFORM_MAX_LENGTH);
			// glGetActiveUniform writes the array size at index 0 and the GL type at index 1.
			final IntBuffer typeSizeBuffer = BufferUtils.createIntBuffer(2);
			final int uniformCount = GL20.glGetProgrami(Shader.this.shaderProgram,
					GL20.GL_ACTIVE_UNIFORMS);

			// Get uniform information
			for (int i = 0; i < uniformCount; i++) {
				String glName = GL20.glGetActiveUniform(Shader.this.shaderProgram, i, nameSize,
						typeSizeBuffer);

				// The relative gets read size, then type. rewind restores position 0 so the next
				// iteration's query writes to the same slots.
				final int size = typeSizeBuffer.get();
				final int type = typeSizeBuffer.get();
				typeSizeBuffer.rewind();

				// Arrays are reported as name[0]. Storing the base name lets callers use lights
				// instead of lights[0].
				if (glName.endsWith("[0]")) {
					glName = glName.substring(0, glName.length() - 3);
				}

				// Ignore OpenGL built in uniforms. (gl_)
				if (glName.startsWith("gl_")) {
					continue;
				}

				// Create the uniform object and add to hashmap
				final int location = GL20.glGetUniformLocation(Shader.this.shaderProgram, glName);
				// Type.parse throws IllegalArgumentException for any GL type not listed in Type,
				// which aborts gathering for the whole program.
				final Uniform uniform = new Uniform(glName,
						Uniform.Type.parse(type), size, location);
				this.uniforms.put(glName, uniform);
			}
		}

		public Iterable<Uniform> getUniforms() {
			return this.uniforms.values();
		}

		/**
		 * Returns -1 for a name missing from the table, such as a uniform the compiler removed as
		 * unused. OpenGL ignores glUniform calls with location -1.
		 */
		private int getUniformLocation(final String name) {
			final Uniform uniform = this.uniforms.get(name);
			if (uniform == null) {
				if (!this.warnedUniforms.contains(name)) {
					System.err.println("Warning: Uniform " + name + " not found from shader " + Shader.this.shaderInfo.shaderName);
					this.warnedUniforms.add(name);
				}

				return -1;
			}

			return uniform.getLocation();
		}

		/**
		 * The cache starts at zero, matching the zero a newly linked program gives each uniform,
		 * so a first call with 0 sends nothing. For example, setting 3 then 3 issues one
		 * glUniform1i, while 3 then 5 issues two.
		 */
		public void applyUniform(final String name, final int value) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				// The cache is keyed by location, not by name. Unknown names map to -1 and skip
				// the cache. A location must always be set through the same overload,
				// because the first call fixes the cache array's length (1, 3, 4 or 16).
				int[] cache = this.intCache.get(location);
				if (cache == null) {
					cache = new int[1];
					this.intCache.put(location, cache);
				}

				dirty = (cache[0] != value);
				if (dirty) {
					cache[0] = value;
				}
			} else {
				// Unknown names bypass the cache and call GL with -1, which has no effect.
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform1i(location, value);
				Shader.intUniforms++;
			}
		}

		/**
		 * Booleans are sent as 1 or 0 through glUniform1i without caching, so every call reaches
		 * GL.
		 */
		public void applyUniform(final String name, final boolean value) {
			GL20.glUniform1i(this.getUniformLocation(name), value ? 1 : 0);
			Shader.booleanUniforms++;
		}

		public void applyUniform(final String name, final boolean[] value) {
			// Packs each flag as 1 or 0. flip sets the limit to value.length, so exactly those
			// ints are uploaded.
			final IntBuffer buffer = BufferUtils.createIntBuffer(value.length);

			for (final boolean b : value) {
				buffer.put(b ? 1 : 0);
			}

			buffer.flip();
			this.applyUniformIntArray(name, buffer);
		}

		public void applyUniform(final String name, final ReadableVector3f[] vectors) {
			// Packs the vectors as consecutive x, y, z at three floats per element; two vectors
			// fill six floats.
			final FloatBuffer buffer = BufferUtils.createFloatBuffer(vectors.length * 3);
			for (final ReadableVector3f vector : vectors) {
				buffer.put(vector.getX());
				buffer.put(vector.getY());
				buffer.put(vector.getZ());
			}
			buffer.flip();

			this.applyUniformVec3Array(name, buffer);
		}

		public void applyUniformIntArray(final String name, final IntBuffer buffer) {
			// Array uploads are not cached, and the element count comes from the buffer's
			// remaining ints.
			GL20.glUniform1(this.getUniformLocation(name), buffer);
			Shader.intArrayUniforms++;
		}

		public void applyUniformVec3Array(final String name, final FloatBuffer buffer) {
			GL20.glUniform3(this.getUniformLocation(name), buffer);
			Shader.vec3ArrayUniforms++;
		}

		/**
		 * Same scheme as the int overload, but with floats. Values are compared with !=, so NaN
		 * always counts as changed.
		 */
		public void applyUniform(final String name, final float value) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[1];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != value);
				if (dirty) {
					cache[0] = value;
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform1f(location, value);
				Shader.floatUniforms++;
			}
		}

		/**
		 * Keeps three floats per location; any changed channel resends all three.
		 */
		public void applyUniform(final String name, final ColorRGB color) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[3];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != color.getRed()) ||
						(cache[1] != color.getGreen()) ||
						(cache[2] != color.getBlue());
				if (dirty) {
					cache[0] = color.getRed();
					cache[1] = color.getGreen();
					cache[2] = color.getBlue();
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform3f(location, color.getRed(), color.getGreen(),
						color.getBlue());
				Shader.vec3Uniforms++;
			}
		}

		public void applyUniform(final String name, final ColorRGBA color) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[4];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != color.getRed()) ||
						(cache[1] != color.getGreen()) ||
						(cache[2] != color.getBlue()) ||
						(cache[3] != color.getAlpha());
				if (dirty) {
					cache[0] = color.getRed();
					cache[1] = color.getGreen();
					cache[2] = color.getBlue();
					cache[3] = color.getAlpha();
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform4f(location, color.getRed(), color.getGreen(),
						color.getBlue(), color.getAlpha());
				Shader.vec4Uniforms++;
			}
		}

		/**
		 * Vec2 values skip the cache and are always sent.
		 */
		public void applyUniform(final String name, final Vector2f vector) {
			GL20.glUniform2f(this.getUniformLocation(name), vector.x, vector.y);
			Shader.vec2Uniforms++;
		}

		public void applyUniform(final String name, final ReadableVector3f vector) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[3];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != vector.getX()) || (cache[1] != vector.getY())
						|| cache[2] != vector.getZ();
				if (dirty) {
					cache[0] = vector.getX();
					cache[1] = vector.getY();
					cache[2] = vector.getZ();
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform3f(location, vector.getX(), vector.getY(), vector.getZ());
				Shader.vec3Uniforms++;
			}
		}

		public void applyUniform(final String name, final Vector4f vector) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[4];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != vector.getX()) || (cache[1] != vector.getY())
						|| (cache[2] != vector.getZ()) || (cache[3] != vector.getW());
				if (dirty) {
					cache[0] = vector.getX();
					cache[1] = vector.getY();
					cache[2] = vector.getZ();
					cache[3] = vector.getW();
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniform4f(location, vector.x, vector.y, vector.z, vector.w);
				Shader.vec4Uniforms++;
			}
		}

		/**
		 * Expects at least four ints. It uses the int cache and GL30's unsigned upload, so the
		 * shader reads the values as unsigned.
		 */
		public void applyUniformUvec4(final String name, final int[] vector) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				int[] cache = this.intCache.get(location);
				if (cache == null) {
					cache = new int[4];
					this.intCache.put(location, cache);
				}

				dirty = (cache[0] != vector[0]) || (cache[1] != vector[1])
						|| (cache[2] != vector[2]) || (cache[3] != vector[3]);
				if (dirty) {
					cache[0] = vector[0];
					cache[1] = vector[1];
					cache[2] = vector[2];
					cache[3] = vector[3];
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL30.glUniform4ui(location, vector[0], vector[1], vector[2], vector[3]);
				Shader.vec4Uniforms++;
			}
		}

		/**
		 * Mat3 uploads are not cached, and the matrix count follows from the buffer's remaining
		 * floats.
		 */
		public void applyUniformMat3(final String name, final FloatBuffer buffer) {
			GL20.glUniformMatrix3(this.getUniformLocation(name), false, buffer);
			Shader.mat3Uniforms++;
		}

		/**
		 * Expects 16 floats starting at index 0 with position 0. The comparison uses absolute
		 * reads, which leave the position untouched.
		 */
		public void applyUniformMat4(final String name, final FloatBuffer buffer) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[16];
					this.floatCache.put(location, cache);
				}

				boolean dirtyCheck = false;
				for (int i = 0; i < cache.length; i++) {
					final float f = buffer.get(i);
					if (cache[i] != f) {
						dirtyCheck = true;
					}
				}

				dirty = dirtyCheck;
				if (dirty) {
					// The relative bulk read advances the position by 16, so rewind is needed
					// before GL reads the buffer. When nothing changed, the buffer is left as it
					// was passed.
					buffer.get(cache);
					buffer.rewind();
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				GL20.glUniformMatrix4(location, false, buffer);
				Shader.mat4Uniforms++;
			}
		}

		public boolean hasUniform(final String name) {
			return this.uniforms.containsKey(name);
		}

		/**
		 * The cache order m00, m01, m02, m03, m10 and onward is the order Matrix4f.store writes.
		 * This overload and the FloatBuffer mat4 overload therefore keep the same layout for a
		 * location.
		 */
		public void applyUniform(final String name, final Matrix4f matrix) {
			final int location = this.getUniformLocation(name);

			final boolean dirty;
			if (USE_UNIFORM_CACHE && location != -1) {
				float[] cache = this.floatCache.get(location);
				if (cache == null) {
					cache = new float[16];
					this.floatCache.put(location, cache);
				}

				dirty = (cache[0] != matrix.m00) || (cache[1] != matrix.m01)
						|| (cache[2] != matrix.m02) || (cache[3] != matrix.m03)
						|| (cache[4] != matrix.m10) || (cache[5] != matrix.m11)
						|| (cache[6] != matrix.m12) || (cache[7] != matrix.m13)
						|| (cache[8] != matrix.m20) || (cache[9] != matrix.m21)
						|| (cache[10] != matrix.m22) || (cache[11] != matrix.m23)
						|| (cache[12] != matrix.m30) || (cache[13] != matrix.m31)
						|| (cache[14] != matrix.m32) || (cache[15] != matrix.m33);
				if (dirty) {
					cache[0] = matrix.m00;
					cache[1] = matrix.m01;
					cache[2] = matrix.m02;
					cache[3] = matrix.m03;
					cache[4] = matrix.m10;
					cache[5] = matrix.m11;
					cache[6] = matrix.m12;
					cache[7] = matrix.m13;
					cache[8] = matrix.m20;
					cache[9] = matrix.m21;
					cache[10] = matrix.m22;
					cache[11] = matrix.m23;
					cache[12] = matrix.m30;
					cache[13] = matrix.m31;
					cache[14] = matrix.m32;
					cache[15] = matrix.m33;
				}
			} else {
				dirty = true;
			}

			if (dirty) {
				// store writes 16 floats from position 0. flip then sets limit 16 and position 0,
				// so GL reads exactly the matrix just stored and the scratch buffer is ready for
				// the next call.
				matrix.store(this.buffer);
				this.buffer.flip();
				GL20.glUniformMatrix4(location, false, this.buffer);
				Shader.vec4Uniforms++;
			}
		}
	}

	/**
	 * Describes one active uniform as the linker reports it; toString renders it as a GLSL-style
	 * declaration.
	 */
	public static class Uniform {

		private final String name;

		private final Type type;

		private final int dimension;

		private final int location;

		public Uniform(final String name, final Type type, final int size, final int location) {
			this.name = name;
			this.type = type;
			this.location = location;
			// A dimension of 0 marks a non-array. A vec3 array of size 4 prints as uniform vec3
			// lights[4], while a single float prints as uniform float alpha.
			this.dimension = (size == 1 ? 0 : size);
		}

		public Uniform(final String name, final Type type, final int location) {
			this(name, type, 0, location);
		}

		public String getName() {
			return this.name;
		}

		public int getLocation() {
			return this.location;
		}

		@Override
		public String toString() {
			final String dim = (this.dimension > 0 ? "[" + this.dimension + "]"
					: "");
			return "uniform " + this.type.glName + " " + this.name + dim;
		}

		/**
		 * Maps GLSL type names to GL type constants; gatherUniforms can only produce these eleven
		 * types.
		 */
		private static enum Type {

			FLOAT("float", GL11.GL_FLOAT),

			VEC2("vec2", GL20.GL_FLOAT_VEC2),

			VEC3("vec3", GL20.GL_FLOAT_VEC3),

			VEC4("vec4", GL20.GL_FLOAT_VEC4),

			UVEC4("uvec4", GL30.GL_UNSIGNED_INT_VEC4),

			INT("int", GL11.GL_INT),

			MAT3("mat3", GL20.GL_FLOAT_MAT3),

			MAT4("mat4", GL20.GL_FLOAT_MAT4),

			BOOLEAN("bool", GL20.GL_BOOL),

			SAMPLER2D("sampler2D", GL20.GL_SAMPLER_2D),

			SAMPLERCUBE("samplerCube", GL20.GL_SAMPLER_CUBE);

			private final String glName;

			private final int glType;

			private Type(final String glName, final int glType) {
				this.glName = glName;
				this.glType = glType;
			}

			/**
			 * Linear search by GLSL name, so vec3 gives VEC3; an unknown name throws.
			 */
			public static Type parse(final String glName) {
				for (final Type type : values()) {
					if (type.glName.equals(glName)) {
						return type;
					}
				}

				throw new IllegalArgumentException("Invalid uniform type: "
						+ glName);
			}

			/**
			 * Linear search by GL constant, used by gatherUniforms; an unmatched constant throws.
			 */
			public static Type parse(final int glType) {
				for (final Type type : values()) {
					if (type.glType == glType) {
						return type;
					}
				}

				throw new IllegalArgumentException("Invalid uniform type: "
						+ glType);
			}
		}
	}

	/**
	 * Load callback for Shader pre-processing
	 */
	public static interface LoadCallback {
		void load(Shader shader);
	}

	/**
	 * Supplies the source when load() runs. It may return null, as the file-based loader does
	 * after a read error.
	 */
	public static interface ShaderLoader {
		public ShaderInfo load();
	}

	/**
	 * Immutable source bundle; a null geometryShaderCode means there is no geometry stage.
	 */
	public static class ShaderInfo {
		private final String shaderName;
		private final String vertexShaderCode;
		private final String fragmentShaderCode;
		private final String geometryShaderCode;
		private final String vertexShaderName;
		private final String fragmentShaderName;
		private final String geometryShaderName;

		public ShaderInfo(final String shaderName, final String vertexShaderCode, final String fragmentShaderCode,
				final String geometryShaderCode, final String vertexShaderName, final String fragmentShaderName,
				final String geometryShaderName) {
			this.shaderName = shaderName;
			this.vertexShaderCode = vertexShaderCode;
			this.fragmentShaderCode = fragmentShaderCode;
			this.geometryShaderCode = geometryShaderCode;
			this.vertexShaderName = vertexShaderName;
			this.fragmentShaderName = fragmentShaderName;
			this.geometryShaderName = geometryShaderName;
		}

		public ShaderInfo(final String shaderName, final String vertexShaderCode, final String fragmentShaderCode,
				final String geometryShaderCode) {
			// Derives the stage names from shaderName, so water gives water.vert, water.frag and
			// water.geom. The geometry name is set even when the geometry code is null.
			this(shaderName, vertexShaderCode, fragmentShaderCode, geometryShaderCode, shaderName + ".vert", shaderName
					+ ".frag", shaderName + ".geom");
		}
	}
}
