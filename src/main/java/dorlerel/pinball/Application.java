/*
 * Runs the game. The constructor builds the pinball mode and an optional frame capture. initialize
 * opens the OpenGL display, shows a loading image, starts OpenAL and the background music, and
 * gives the mode a music controller. mainLoop runs fixed 1/60 s update steps and one draw per pass
 * until quit or a window close request, and uninitialize then releases resources, audio and
 * display. initialize must come before mainLoop because calculate and the music controller use the
 * music player created in initializeSound.
 */
package dorlerel.pinball;

import java.awt.SplashScreen;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import dorlerel.engine3d.debug.Debug;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.rendering.FullScreenQuad;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.ImageTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.capture.Capture;
import dorlerel.pinball.capture.ImageSequenceCapture;
import dorlerel.pinball.highscores.HighscoreManager;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.sounds.MusicPlayer;
import dorlerel.pinball.sounds.SoundListener;
import dorlerel.pinball.util.KeyboardUtil;

import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.Timer;
import org.lwjgl.util.vector.Vector3f;

public class Application {

	public static final String VERSION = "1.0.0";

	/**
	 * Sets the fixed simulation step used by mainLoop: 1/60 s, about 16.7 ms per calculate call.
	 */
	public static final int GAME_FPS = 60;
	public static final int GAME_FPS_MINIMUM = 10;

	private final Theme theme;
	/**
	 * Non-null only when a frame capture directory was given; each drawn frame is then added to
	 * it.
	 */
	private final Capture capture;
	
	private final ResourceManager resourceManager = new ResourceManager();
	private final PinballMode pinballMode;
	/**
	 * Not final because an F5 reload disposes it and replaces it with a new chooser.
	 */
	private ResourceChooser resourceChooser = new ResourceChooser(resourceManager);
	private final boolean updateSplash;
	private final boolean intro;
	/**
	 * Cleared by quit or a window close request; mainLoop stops after finishing its current pass.
	 */
	private boolean gameRunning;
	
	private Timer timer;
	private MusicPlayer backgroundMusicPlayer;

	public Application (File frameCaptureDirectory, Theme theme, boolean updateSplash, File record, File playback, int replayId, HighscoreManager highscoreManager, boolean intro, String topic) {
		this.updateSplash = updateSplash;
		this.intro = intro;
		boolean camMode = frameCaptureDirectory != null;
		this.theme = theme;
		pinballMode = new PinballMode(resourceManager, camMode, theme, record, playback, replayId, highscoreManager, intro);
		
		if (camMode) {
			capture = new ImageSequenceCapture(frameCaptureDirectory);
		}
		else {
			capture = null;
		}
		
	    // If the system look and feel cannot be set, the error is only printed and construction
	    // goes on.
	    try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
	}
	
	public void quit() {
		gameRunning = false;
		// The capture is finished here at once, not when mainLoop returns.
		if (capture != null) {
			capture.finish();
		}
	}

	public void mainLoop() {
        timer = new Timer();
        gameRunning = true;
        final float GAME_TIMEUNIT = 1f / GAME_FPS;
        // upper bound for the time that may be caught up in one frame
        final float MAX_ACCUMULATED_TIME = 0.1f;
        // Starting one step full means the first pass runs calculate at least once before the
        // first draw.
        float accumulator = GAME_TIMEUNIT;
        pinballMode.initialize();
        // Resetting after pinballMode.initialize keeps loading time out of the first frame's
        // elapsed time.
        resetTimer();
        
        if (capture != null) {
        	capture.initialize(pinballMode.getCaptureTarget());
        }

        float lastTime = timer.getTime();  
        int timeCount = 0;

        Debug.initialize(resourceManager);

        while (gameRunning) {
            Timer.tick();

            float currentTime = timer.getTime();  
            accumulator += (currentTime - lastTime);  
            lastTime = currentTime;  

            // The cap stops a long stall from causing a burst of catch-up steps: a 0.5 s pause is
            // cut to 0.1 s, so at most about six steps run and the game slows down instead of
            // falling further behind.
            if (accumulator >= MAX_ACCUMULATED_TIME) {
                accumulator = MAX_ACCUMULATED_TIME;
            }  

            // Any remainder smaller than one step is kept in the accumulator and carried to the
            // next pass.
            while (accumulator >= GAME_TIMEUNIT) {

                calculate(GAME_TIMEUNIT);  
                accumulator -= GAME_TIMEUNIT;

            }  
            
            // timeCount is 0 only on the first pass, so the loading shot is taken at most once,
            // before the first draw.
            if (timeCount == 0 && updateSplash) {
            	pinballMode.takeLoadingshot();
            }

            draw();
            timeCount++;
            
            if (Display.isCloseRequested()) {
            	gameRunning = false;
            }

        }
        
        Debug.finish();
        pinballMode.uninitialize();

    }

	/**
	 * The display must exist before the loading screen is drawn with GL, and sound must start
	 * before the music controller, whose methods use backgroundMusicPlayer.
	 */
	public void initialize(boolean fullscreen, DisplayMode displayMode) throws LWJGLException {
		initializeDisplay(fullscreen, displayMode);
		SplashScreen splash = SplashScreen.getSplashScreen();
		if(splash != null) {
		  splash.close();
		}
		
		displayLoadingScreen();

		initializeSound();
		
		pinballMode.setMusicController(new MusicController() {

			@Override
			public void stopBackgroundMusic() {
				backgroundMusicPlayer.stop();
			}

			@Override
			public void startBackgroundMusic() {
				backgroundMusicPlayer.play();
			}

			@Override
			public void switchMusicStyle(boolean eightBit) {
				// Channel 1 is the second file given to the player (the 8-bit track); channel 0 is
				// the normal track.
				backgroundMusicPlayer.fadeToChannel(eightBit ? 1 : 0);
			}
			
		});
	}
	


	/**
	 * Loads the splash texture and shader into memory and GL, renders them once as a full-screen
	 * quad, and swaps buffers so the image stays visible during the remaining loading.
	 */
	private void displayLoadingScreen() {
		Texture loadingscreenTexture = new ImageTexture("Splashscreen.png");
		loadingscreenTexture.setFilter(Texture.Filter.EXACT);
		loadingscreenTexture.load();
		loadingscreenTexture.loadGl();

		Shader loadingscreenShader = new Shader("shaders/textured_fullscreen");
		loadingscreenShader.load();
		loadingscreenShader.loadGl();

		FullScreenQuad loadingscreenQuad = new FullScreenQuad("Loading screen", loadingscreenTexture, loadingscreenShader, FullScreenQuad.RenderStyle.SOLID_RENDER, resourceManager);
		resourceManager.update();
		loadingscreenQuad.render(new RenderContext());
		Display.update();
	}

	private void initializeDisplay(boolean fullscreen, DisplayMode displayMode) throws LWJGLException {
		// With DemosceneTheme and VERSION 1.0.0, the title becomes "Demoscene Pinball v1.0.0".
		Display.setTitle(theme.getText(Theme.Text.FULL_NAME) + " v" + VERSION);
		try {
			// A missing or unreadable icon is only printed and does not stop display setup.
			Display.setIcon(new ByteBuffer[] {
					ImageUtil.getBuffer(ImageUtil.loadImageResource("icon_32.png")),
					ImageUtil.getBuffer(ImageUtil.loadImageResource("icon_16.png"))
					});
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (fullscreen) {
			Display.setDisplayModeAndFullscreen(displayMode);
			// The mouse is grabbed only in fullscreen mode.
			Mouse.setGrabbed(true);
		}
		else {
			Display.setDisplayMode(displayMode);
		}
		Display.setResizable(true);
		Display.setSwapInterval(-1);
		
		try {
			// Requests a 3.3 core, forward-compatible context with 0 alpha, 8 depth and 8 stencil
			// bits; draw also clears the stencil buffer.
			Display.create(new PixelFormat(0, 8, 8), new ContextAttribs(3, 3).withProfileCore(true).withForwardCompatible(true).withDebug(false));
			
			// Only an exact "2.1" version string makes the display be recreated with a 3.2 core
			// context.
			if (GL11.glGetString(GL11.GL_VERSION).equals("2.1")) {
				Display.destroy();
				Display.create(new PixelFormat(0, 8, 8), new ContextAttribs(3, 2).withProfileCore(true).withForwardCompatible(true).withDebug(false));
			}
		}
		catch (LWJGLException e) {
			e.printStackTrace();
			
			// If no context exists, a default one is created only to read the GL version string
			// for the error message; it is then destroyed.
			try {
				if (!Display.isCreated()) {
					try {
						Display.create();
					}
					catch (LWJGLException e1) {
						Sys.alert("Failed to initialize OpenGL", "This game requires OpenGL 3.3 or greater.\nUnable to detect any OpenGL version.\nMake sure you have the latest graphics drivers installed.");
					}
				}
				String GLversion = GL11.glGetString(GL11.GL_VERSION);
				Display.destroy();
				Sys.alert("Failed to initialize OpenGL", "This game requires OpenGL 3.3 or greater.\nDetected OpenGL version string: " + GLversion + ".\n" + "Make sure you have the latest graphics drivers installed.");
			}
			catch (RuntimeException e1) {
				e1.printStackTrace();
			}
			// The original exception is rethrown after the alert so the caller does not continue
			// without a display.
			throw e;
		}
	}

	private void initializeSound() throws LWJGLException {
		AL.create();
		// alGetError returns and resets the OpenAL error flag, so errors left over from creation
		// are discarded.
		AL10.alGetError();
		
		resourceManager.initializeSounds();
		
		SoundListener listener = new SoundListener(new Vector3f(), new Vector3f(0, 0, 1));
		listener.apply();
		
		backgroundMusicPlayer = new MusicPlayer("music/Background.ogg", "music/Background_8bit.ogg");
		// In intro mode the music plays once instead of looping.
		if (intro) {
			backgroundMusicPlayer.setLooping(false);
		}
		backgroundMusicPlayer.play();
	}

	public void resetTimer() {
		timer.reset();
	}

	public void calculate(float timeUnit) {
		// startFrame and endFrame bracket every key check in one step, so every checkPress call in
		// this step is made between them.
		KeyboardUtil.startFrame();

		if (KeyboardUtil.checkPress(Keyboard.KEY_F5)) {
			pinballMode.reload();
			// The texture browser's quads were deleted with all the other meshes.
			resourceChooser.dispose();
			resourceChooser = new ResourceChooser(resourceManager);
		}

		if (KeyboardUtil.checkPress(Keyboard.KEY_F6)) {
			resourceManager.reloadAllResources();
		}

		if (KeyboardUtil.checkPress(Keyboard.KEY_R)) {
			resourceChooser.show();
		}
		
		// Comma fades to the normal track and period to the 8-bit track.
		if (KeyboardUtil.checkPress(Keyboard.KEY_COMMA)) {
			backgroundMusicPlayer.fadeToChannel(0);
		}
		
		if (KeyboardUtil.checkPress(Keyboard.KEY_PERIOD)) {
			backgroundMusicPlayer.fadeToChannel(1);
		}

		// Resources are updated after the reload keys and before the mode's logic runs.
		resourceManager.update();

		pinballMode.calculate(timeUnit);
		backgroundMusicPlayer.update();
		
		KeyboardUtil.endFrame();
	}

	public void draw() {
		GL11.glClearColor(0f, 0f, 0f, 1f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT);
		
		// The profiler measures only the mode's drawing; the resource preview and the capture fall
		// outside it.
		Debug.getProfiler().startFrame();
		Shader.startFrame();
		pinballMode.draw();
		Debug.getProfiler().endFrame();

		resourceChooser.showSelectedResource();
		
		// The frame is captured after all rendering and before Display.update swaps buffers.
		if (capture != null) {
			capture.addFrame();
		}

		Display.update();
	}
	
	public void uninitialize() {
		// Resources are released first, while the OpenAL and GL contexts still exist; audio and
		// display are destroyed afterwards.
		resourceManager.uninitialize();
		
		AL.destroy();
		
		Display.destroy();
	}

}
