/*
 * Runs one pinball session: it builds the physics world, the game logic, the cameras, the renderer
 * and the menu GUI, then moves them through machine states once per frame. Each frame, calculate
 * reads keys for the current state and steps the introduction, the highscore manager, any replay
 * being played and the recording of the current game. It then advances the logic and the world,
 * and draw turns the result into an image. The mode and the logic hold the machine state together
 * through setState. Key input and the simulation wait until the table has been on for two seconds.
 */
package dorlerel.pinball;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.camera.TargetCamera;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.FBOTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.highscores.HighscoreManager;
import dorlerel.pinball.highscores.ReplayData;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.physics.bullet.BulletPhysicsEngine;
import dorlerel.pinball.recording.GameKeyboard;
import dorlerel.pinball.recording.LoadRecord;
import dorlerel.pinball.recording.RealKeyboard;
import dorlerel.pinball.recording.RecordBlockType;
import dorlerel.pinball.recording.Recordable;
import dorlerel.pinball.recording.SaveRecord;
import dorlerel.pinball.rendering.PinballRenderer;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.sounds.GenericSounds;
import dorlerel.pinball.util.KeyboardUtil;
import dorlerel.pinball.world.PinballEventControllerProxy;
import dorlerel.pinball.world.PinballWorld;
import dorlerel.pinball.world.camera.FreeCamera;
import dorlerel.pinball.world.camera.RandomCamera;
import dorlerel.pinball.world.camera.TopviewCamera;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.table.TableMetrics;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.ARBSeamlessCubeMap;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.ReadableVector3f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Game mode wrapper for the Pinball game. Contains the world and logic, and
 * controls startup and change of game states.
 */
public class PinballMode {
	/**
	 * Global light stays at its 0.2 floor until this many seconds have passed, then ramps to full
	 * over LIGHTS_TRANSITION_TIME. For example, at 0.6 s it is (0.6 - 0.5) / 0.2 = 0.5, and it is
	 * full from 0.7 s on.
	 */
	private static final float LIGHTS_OFF_TIME = 0.5f;
	private static final float LIGHTS_TRANSITION_TIME = 0.2f;
	/**
	 * Seconds before key presses, replays, recording and simulation steps are processed at all.
	 */
	private static final float TABLE_ON_TIME = 2.f;
	
	/** Enables or disables the cheat keys for testing the individual game features*/
	private static final boolean CHEAT_KEYS_ENABLED = false;

	private final ResourceManager resourceManager;

	/**
	 * Passed on to every PinballRenderer built here, including the ones rebuilt by reload.
	 */
	private final boolean captureEnabled;

	private final Theme theme;

	private final HighscoreManager highscoreManager;

	/**
	 * When true, initialize creates the Introduction. While it exists, Return in IDLE does not
	 * start a game and startGame skips highscoreManager.startGame.
	 */
	private final boolean intro;

	private final List<TargetCamera> availableCameras =
			new ArrayList<TargetCamera>();

	private final RealKeyboard realKeyboard = new RealKeyboard();

	/**
	 * Lets PinballLogic move the view without seeing the camera; both calls forward to
	 * pinballCamera, which initialize creates after the logic, so they must not come before that.
	 */
	private final PinballCameraController cameraController;

	private File recordFile;

	private File replayFile;

	/** The physics engine used by the world */
	private PhysicsEngine physicsEngine;

	/** The world that hosts all the simulation objects */
	private PinballWorld world;

	/** The current position of the rotating camera */
	private Vector3f rotatingCameraPosition = new Vector3f();

	/** The renderer that draws the scene */
	private PinballRenderer renderer;

	/** Displays the introduction scene */
	private Introduction introduction;

	/**
	 * The pinball view camera that is automatically activated when a
	 * new ball is launched
	 */
	private PinballCamera pinballCamera;

	/** The user-movable camera */
	private FreeCamera freeCamera;

	/**
	 * A topview camera based on target camera
	 */
	private TargetCamera topviewCamera;

	/** The index of the followed camera */

	private int currentCamera = 1;

	/** All the ball objects in the world */
	private List<Ball> balls;

	/** The pinball logic */
	private PinballLogic pinballLogic;

	/** The displayable game user interface */
	private GUI gui;

	/**
	 * Accumulates the game time from startup. Used to calculate the light
	 * fade-in time
	 */
	private float accumulatedTime;

	/** The current state of the machine */
	private PinballMachineState state = PinballMachineState.IDLE;

	/**
	 * Machine state captured by showGUI just before it switches to MENU; resuming from the pause
	 * menu returns to it.
	 */
	private PinballMachineState lastState;

	/**
	 * Recording of the game in progress, or null. While set, each processed frame appends a
	 * keyboard block and a NONE marker, and a score submission finishes it and clears it.
	 */
	private SaveRecord saveRecord;

	/**
	 * True when a replay index other than -1 was given; it makes IDLE poll the highscore manager
	 * for replay data until a replay has been loaded.
	 */
	private final boolean useReplayRecord;

	/**
	 * Replay being played back, or null; calculate reads its blocks up to one NONE marker per
	 * frame and clears it at the end of the data or on a read error.
	 */
	private LoadRecord loadRecord;

	private GenericSounds genericSounds;

	/**
	 * Keyboard the logic reads, either realKeyboard or the replay's keyboard; it is also the
	 * keyboard whose state each frame is recorded.
	 */
	private GameKeyboard activeKeyboard;

	/**
	 * Set from outside through setMusicController; tilt, music-style events and leaving TILT all
	 * use it.
	 */
	private MusicController musicController;

	public PinballMode(ResourceManager resourceManager, boolean captureEnabled,
			Theme theme, File recordFile, File replayFile, int replayIndex,
			HighscoreManager highscoreManager, boolean intro) {
		this.captureEnabled = captureEnabled;
		this.resourceManager = resourceManager;
		this.theme = theme;
		this.recordFile = recordFile;
		this.replayFile = replayFile;
		this.highscoreManager = highscoreManager;
		this.intro = intro;
		cameraController = new PinballCameraController() {
			@Override
			public void setView(Destination destination) {
				pinballCamera.set(destination);
			}

			@Override
			public void resetView() {
				pinballCamera.set(Destination.NORMAL);
			}
		};
		// An index of -1 means no replay; otherwise the highscore manager is asked to prepare that
		// replay, and calculate picks it up once the machine is IDLE.
		this.useReplayRecord = replayIndex != -1;
		
		if (useReplayRecord) {
			highscoreManager.updateReplayData(replayIndex);
		}
	}

	/**
	 * Initializes the world and related classes
	 */
	public void initialize() {
		// Setup OpenGL
		GL11.glFrontFace(GL11.GL_CCW);
		// With LEQUAL a fragment also passes when its depth equals the stored one, not only when
		// it is nearer.
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		// Seamless filtering blends across the edges between cube map faces instead of sampling
		// each face alone.
		GL11.glEnable(ARBSeamlessCubeMap.GL_TEXTURE_CUBE_MAP_SEAMLESS);
		// Shaders and textures are set up before any world, renderer or GUI object is built.
		Shader.initialize(resourceManager);
		Texture.initialize(resourceManager);

		// Create the physics engine and the world
		PinballEventControllerProxy controllerProxy =
				new PinballEventControllerProxy();
		physicsEngine = new BulletPhysicsEngine();
		world = new PinballWorld(physicsEngine, resourceManager, controllerProxy, theme);
		world.initializePhysics();
		// An identity matrix serves as the root transform for the world's objects.
		world.calculateWorldTransform(new Matrix4f());
		balls = world.getBalls();

		// Initialize the generic sounds
		genericSounds = new GenericSounds(resourceManager, theme);

		// Initialize the logic
		createPinballLogic();
		controllerProxy.setTarget(pinballLogic);

		// Add the target cameras
		topviewCamera = new TopviewCamera();
		Vector3f camLoc = new Vector3f(0.f, .1f, -0.26f);
		// Converted into table coordinates, and then used as the target of the second camera and
		// of the rotating camera.
		TableMetrics.tableTransform(camLoc);
		availableCameras.add(new TargetCamera(
				new Vector3f(0.f, 1.1f, -.26f),
				new Vector3f(0.f, 0.04f, -0.5652174f)));
		availableCameras.add(new TargetCamera(
				new Vector3f(0.f, 0.4f, .2f),
				camLoc));
		availableCameras.add(new TargetCamera(
				new Vector3f(0.1575f, .32f, -0.78000003f),
				new Vector3f(0.18900001f, 0.08f, -1.04f)));
		availableCameras.add(new TargetCamera(
				new Vector3f(0.2835f, .15f, 0.01f),
				new Vector3f(0.29755f, 0.0135f, -0.060000002f)));
		// Uses rotatingCameraPosition, which calculate moves along its path every frame.
		availableCameras.add(new TargetCamera(rotatingCameraPosition, camLoc));
		availableCameras.add(new RandomCamera());

		// Create the views
		pinballCamera = new PinballCamera();
		world.setCamera(pinballCamera);
		freeCamera = new FreeCamera();
		renderer = new PinballRenderer(world, resourceManager, captureEnabled);
		// Built after the renderer because it renders through the renderer's HDR render.
		if (intro) {
			introduction =
					new Introduction(resourceManager, renderer.getHDRRender());
		}

		gui = new GUI(resourceManager, highscoreManager);

		System.gc();
	}

	/**
	 * Builds the logic from the current world's table controls, score display and lights, so the
	 * world must already exist. The listener turns logic events into machine states, menus and
	 * music changes. It ends by handing the real keyboard to the new logic.
	 */
	private void createPinballLogic() {
		pinballLogic = new PinballLogic(
				world.getTableControls(),
				world.getScoreDisplayController(),
				world.getSurfaceLights(),
				theme,
				genericSounds,
				cameraController,
				highscoreManager);
		pinballLogic.setMachineState(PinballMachineState.IDLE);
		pinballLogic.setListener(new PinballLogic.Listener() {
			@Override
			public void gameOver() {
				setState(PinballMachineState.GAME_OVER);
			}

			@Override
			public void gameOverFinished() {
				setState(PinballMachineState.IDLE);
				// True gives the name-entry screen a one-second delay, as the game has just ended
				// by itself.
				inputScore(true);
			}

			@Override
			public void tilt() {
				setState(PinballMachineState.TILT);
				// Tilt stops the music; it restarts only when TILT is left through calculate.
				musicController.stopBackgroundMusic();
			}

			@Override
			public void switchMusicStyle(boolean mode) {
				musicController.switchMusicStyle(mode);			
			}
		});
		pinballLogic.setCheatKeysEnabled(CHEAT_KEYS_ENABLED);
		setKeyboard(realKeyboard);
	}

	/**
	 * Reinitializes the world and related classes.
	 */
	public void reload() {
		// Every resource is deleted, so the world, renderer and GUI that own meshes or textures
		// are all built again below, while the camera objects are kept.
		resourceManager.deleteAllResources();
		physicsEngine = new BulletPhysicsEngine();
		// Remembers whether the free camera was active so the new world can get the same kind of
		// view.
		boolean freeCamera = world.getCamera() == this.freeCamera;
		PinballEventControllerProxy controllerProxy =
				new PinballEventControllerProxy();
		world = new PinballWorld(physicsEngine, resourceManager, controllerProxy, theme);
		world.initializePhysics();
		balls = world.getBalls();
		if (freeCamera)
			world.setCamera(this.freeCamera);
		else
			world.setCamera(pinballCamera);
		createPinballLogic();
		controllerProxy.setTarget(pinballLogic);

		
		renderer = new PinballRenderer(world, resourceManager, captureEnabled);
		// The old GUI's meshes were deleted with all the others.
		gui = new GUI(resourceManager, highscoreManager);
		// Leaves the fresh logic in IDLE; a game in progress is dropped.
		setState(PinballMachineState.IDLE);
	}

	/**
	 * Updates the simulation time steps and checks for key presses
	 * 
	 * @param deltaTime the delta time from the last calculate call
	 */
	public void calculate(float deltaTime) {
		// Update highscore manager
		highscoreManager.calculate(deltaTime);

		// Update introduction events
		updateIntroduction(deltaTime);
		
		// Check key presses for state change
		if (accumulatedTime >= TABLE_ON_TIME) {
			// Check event key presses
			switch (state) {
				case TILT:
					// Leaving TILT needs both the logic's tilt to be over and Return or Escape;
					// play then goes on in GAME, and the logic closes the round.
					if (pinballLogic.isTiltFinished() && (KeyboardUtil.checkPress(Keyboard.KEY_RETURN) ||
							KeyboardUtil.checkPress(Keyboard.KEY_ESCAPE))) {
						setState(PinballMachineState.GAME);
						pinballLogic.endOfRoundFinished();
						musicController.startBackgroundMusic();
					}
					break;
				case IDLE:
					if (KeyboardUtil.checkPress(Keyboard.KEY_ESCAPE)) {
						showHighscores();
					}
					if (KeyboardUtil.checkPress(Keyboard.KEY_RETURN)) {
						// While an introduction exists, only its START_GAME event can start a
						// game.
						if (introduction == null) {
							startGame();
						}
					}
					// Replay data may arrive some frames later; until it does this check runs
					// again each IDLE frame, and it stops once loadRecord is set.
					if (useReplayRecord && loadRecord == null) {
						ReplayData replayData = highscoreManager.getReplayData();
						if (replayData != null) {
							loadRecord = loadReplay(replayData.getReplayData());
						}
					}
					break;
				case GAME:
				case ROUND_FINISHED:
					if (KeyboardUtil.checkPress(Keyboard.KEY_ESCAPE)) {
						pause();
					}
					break;
				case MENU: {
					// Update GUI
					GUI.CloseReason closeReason = gui.calculate(deltaTime);
					if (closeReason != null) {
						switch (closeReason) {
							// Quitting from the pause or name-entry screen aborts the highscore
							// entry and shows the table; quitting from the table exits the
							// program.
							case QUIT:
								switch (gui.getState()) {
									case PAUSE:
									case INPUT_SCORE:
										highscoreManager.abort();
										setState(PinballMachineState.IDLE);
										showHighscores();
										break;
									case HIGHSCORES:
										Main.quit();
										break;
									default:
										break;
								}
								break;
							case RESUME:
								switch (gui.getState()) {
									case PAUSE:
										setState(lastState);
										break;
									// Submits the typed name together with the finished recording
									// that startGame began.
									case INPUT_SCORE: {
										String name = gui.getInput();
										byte[] data = saveRecord.finish();
										saveRecord = null;
										highscoreManager.submit(name, data);
										showHighscores();
										break;
									}
									case HIGHSCORES:
										setState(PinballMachineState.IDLE);
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
					}
					break;
				}
					
				//Closing game while showing "Game Over"
				case GAME_OVER:
					if (KeyboardUtil.checkPress(Keyboard.KEY_RETURN) ||
							KeyboardUtil.checkPress(Keyboard.KEY_ESCAPE)) {
						setState(PinballMachineState.IDLE);
						inputScore(false);
					}
					break;
			}
			// Update replay data
			if (loadRecord != null) {
				try {
					// Reads one frame of recorded blocks. START_GAME reruns startGame, keyboard
					// blocks load keys into the replay keyboard, and world or logic blocks are
					// restored and, while recording, recorded again. A NONE block ends the frame,
					// and null means the data is used up, so the real keyboard returns.
					while (true) {
						RecordBlockType type = loadRecord.pollSnapshot();
						if (type == null) {
							setKeyboard(realKeyboard);
							loadRecord = null;
							break;
						} else {
							Recordable recordable = null;
							switch (type) {
								case START_GAME:
									startGame();
									break;
								case KEYBOARD:
									loadRecord.loadKeys();
									break;
								case WORLD_STATE:
									recordable = world;
									break;
								case LOGIC:
									recordable = pinballLogic;
									break;
							}
							if (recordable != null) {
								loadRecord.restoreSnapshot(recordable);
								if (saveRecord != null) {
									saveRecord.takeSnapshot(type, recordable);
								}
							}
							if (type == RecordBlockType.NONE) {
								break;
							}
						}
					}
				} catch (IOException e) {
					// A read error drops the replay.
					e.printStackTrace();
					loadRecord = null;
				}
			}
			// Update real keyboard and possible save record
			realKeyboard.update();
			if (saveRecord != null) {
				saveRecord.takeSnapshot(RecordBlockType.KEYBOARD, activeKeyboard);
				saveRecord.takeSnapshot(RecordBlockType.NONE);
			}
		}

		// The pause menu freezes everything below: camera keys, simulation steps and
		// accumulatedTime, so light fading and the rotating camera stop too.
		if (state == PinballMachineState.MENU && gui.getState() ==
				GUI.State.PAUSE) {
			return;
		}
		// Check the camera on/off trigger
		// Disable camera control while the left Alt key is held
		if (!Keyboard.isKeyDown(Keyboard.KEY_LMENU) && state != PinballMachineState.MENU) {
			// Toggle cameras
			if (KeyboardUtil.checkPress(Keyboard.KEY_C)) {
				PinballCameraController.Destination[] destinations =
						PinballCameraController.Destination.values();
				// Steps to the next Destination and wraps to index 0 after the last one. Pressing
				// C also leaves the free camera.
				currentCamera = (currentCamera + 1) % (destinations.length);
				pinballCamera.set(destinations[currentCamera]);
				if (world.getCamera() == freeCamera)
					world.setCamera(pinballCamera);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_F)) {
				if (world.getCamera() != freeCamera) {
					// The free camera starts from the pinball camera's view; switching back also
					// turns cheat keys off in the logic.
					freeCamera.initialize(pinballCamera);
					world.setCamera(freeCamera);
				} else {
					world.setCamera(pinballCamera);
					pinballLogic.setCheatKeysEnabled(false);
				}
			}

			// Take a screenshot
			if (KeyboardUtil.checkPress(Keyboard.KEY_F11)) {
				takeScreenshot(false);
			}
			// Take a top shot
			if (KeyboardUtil.checkPress(Keyboard.KEY_F12)) {
				// The top view is active only for this shot; afterwards the pinball camera is
				// active whichever camera was in use before.
				world.setCamera(topviewCamera);
				takeScreenshot(true);
				world.setCamera(pinballCamera);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_1)) {
				renderer.setRenderMode(PinballRenderer.RenderMode.NORMAL);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_2)) {
				renderer.setRenderMode(PinballRenderer.RenderMode.PHYSICS);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_3)) {
				renderer.setRenderMode(PinballRenderer.RenderMode.REFLECTIONS);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_4)) {
				renderer.setRenderMode(PinballRenderer.RenderMode.ENVIRONMENT_MAPS);
			}
			if (KeyboardUtil.checkPress(Keyboard.KEY_5)) {
				renderer.setRenderMode(PinballRenderer.RenderMode.WIREFRAME);
			}
		}
		if (accumulatedTime >= TABLE_ON_TIME) {
			// Perform time step
			pinballLogic.update(deltaTime);
			world.update(deltaTime);
			world.calculateWorldTransform(new Matrix4f());
		}

		// Traces an ellipse around the table. x goes from -0.5 to 0.5, y from 0.1 to 0.5, and z
		// from -1.4 to 0.1. At time 0 it sits at (0.5, 0.5, -0.65).
		rotatingCameraPosition.set(
				(float) Math.cos(accumulatedTime * 0.5) * 0.5f,
				0.3f + (float) Math.cos(accumulatedTime * 0.4) * 0.2f,
				(float) Math.sin(accumulatedTime * 0.5) * 0.75f - 0.65f);
		// Advanced last, so every check in this call used the time from before this delta.
		accumulatedTime += deltaTime;
	}

	/**
	 * Runs before the TABLE_ON_TIME gate, so the introduction plays from the first frame.
	 * START_GAME and EXIT are handled here, and every other event goes to the logic.
	 */
	private void updateIntroduction(float deltaTime) {
		if (introduction != null) {
			introduction.calculate(deltaTime);
			Introduction.EventType eventType = introduction.pollEvent();
			if (eventType != null) {
				switch (eventType) {
					case START_GAME:
						startGame();
						break;
					case EXIT:
						Main.quit();
						break;
					default:
						pinballLogic.introductionEvent(eventType);
				}
			}
		}
	}

	private void pause() {
		showGUI(GUI.State.PAUSE);
	}

	private void showHighscores() {
		highscoreManager.updateTable();
		showGUI(GUI.State.HIGHSCORES);
	}

	/**
	 * Hands the logic's score to the highscore manager; a score that qualifies opens name entry,
	 * and any other goes straight to the table.
	 */
	private void inputScore(boolean hasToBeFast) {
		highscoreManager.setLastScore(pinballLogic.getScore());
		if (highscoreManager.canSubmit()) {
			showGUI(GUI.State.INPUT_SCORE);
			if (hasToBeFast) {
				gui.setDelay(1.f);
			}
		} else {
			showHighscores();
		}
	}

	private void showGUI(GUI.State guiState) {
		// The state is taken from the logic, which setState keeps equal to this mode's state.
		lastState = pinballLogic.getMachineState();
		setState(PinballMachineState.MENU);
		gui.setState(guiState);
	}

	private void startGame() {
		// Replayed games and games started through the introduction are not registered with the
		// highscore manager.
		if (loadRecord == null && introduction == null) {
			highscoreManager.startGame();
		}
		pinballLogic.startGame();
		setState(PinballMachineState.GAME);
		// Each start replaces any earlier recording with a new one that opens with full world and
		// logic snapshots.
		saveRecord = startSaveReplay();
	}

	private void setKeyboard(GameKeyboard keyboard) {
		activeKeyboard = keyboard;
		pinballLogic.setKeyboard(activeKeyboard);
	}

	/**
	 * The only place the state changes, so mode and logic never disagree.
	 */
	private void setState(PinballMachineState state) {
		this.state = state;
		pinballLogic.setMachineState(state);
	}

	/**
	 * Starts recording the gameplay.
	 * Saves the initial state of the world to the SaveRecord.
	 * 
	 * @return a newly initialized SaveRecord instance
	 */
	public SaveRecord startSaveReplay() {
		// Writes a world block, then a logic block, as the starting point; later frames add
		// keyboard blocks and NONE markers.
		SaveRecord saveRecord = new SaveRecord();
		saveFullSnapshot(saveRecord);
		return saveRecord;
	}

	private void saveFullSnapshot(SaveRecord saveRecord) {
		saveRecord.takeSnapshot(RecordBlockType.WORLD_STATE, world);
		saveRecord.takeSnapshot(RecordBlockType.LOGIC, pinballLogic);
	}

	private void loadFullSnapshot(LoadRecord record) {
		record.restoreSnapshot(RecordBlockType.WORLD_STATE, world);
		record.restoreSnapshot(RecordBlockType.LOGIC, pinballLogic);
	}

	/**
	 * Loads and starts a replay from recorded replay data.
	 * Initializes a LoadRecord to replace the game keyboard.
	 * 
	 * @param record the recorded replay data
	 * @return a newly initialized LoadRecord instance
	 */
	public LoadRecord loadReplay(byte[] record) {
		// Starts the logic's game and hands it the replay's keyboard; recorded snapshots are
		// applied later, frame by frame, in calculate.
		pinballLogic.startGame();
		setState(PinballMachineState.GAME);
		LoadRecord loadRecord = new LoadRecord(record);
		setKeyboard(loadRecord.getKeyboard());
		return loadRecord;
	}

	/**
	 * Takes a screenshot of the default camera with a "Loading..." text and
	 * saves it to resources/Splashscreen.png if that folder exists.
	 */
	public void takeLoadingshot() {
		BufferedImage screenshot =
				renderer.takeScreenshot(createRenderContext());

		Graphics2D graphics = (Graphics2D) screenshot.getGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		java.awt.Font framefont = graphics.getFont().deriveFont(48f);
		GlyphVector glyphVector =
				framefont.createGlyphVector(graphics.getFontRenderContext(),
						"Loading...");
		Shape loadingText = glyphVector.getOutline();
		Rectangle bounds = loadingText.getBounds();

		// Puts the text's bounding box bottom-right corner at 90% of width and height. On a 1000 x
		// 800 image with bounds max (200, 10), the translation is (900 - 200, 720 - 10) = (700,
		// 710).
		graphics.translate(screenshot.getWidth() * 9 / 10 - bounds.getMaxX(),
				screenshot.getHeight() * 9 / 10 - bounds.getMaxY());
		// Both colours have alpha 63 of 255, so the text stays faint over the scene.
		graphics.setColor(new Color(127, 127, 127, 63));
		graphics.fill(loadingText);
		graphics.setColor(new Color(255, 255, 255, 63));
		graphics.draw(loadingText);

		try {
			File screenshotsBase = new File("resources");
			// Without a resources folder, nothing is written.
			if (screenshotsBase.isDirectory()) {
				ImageIO.write(screenshot, "png", new File(screenshotsBase,
						"Splashscreen.png"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a screenshot of the default camera (if look from top the top camera
	 * is used) and saves it to Screenshots\Screenshot_x.png, using the first
	 * index whose file does not exist yet
	 * 
	 * @param lookFromTop use the top camera
	 */
	private void takeScreenshot(boolean lookFromTop) {
		BufferedImage screenshot;
		if (lookFromTop) {
			screenshot = renderer.takeTopshot(createRenderContext());
		} else {
			screenshot = renderer.takeScreenshot(createRenderContext());
		}
		try {
			File screenshotsFolder = new File("Screenshots");
			if (!screenshotsFolder.exists()) {
				// A failed mkdir is only reported; the isDirectory check then skips the write.
				if (!screenshotsFolder.mkdir()) {
					System.err.println("Unable to create folder " +
							screenshotsFolder.getAbsolutePath());
				}
			}
			if (screenshotsFolder.isDirectory()) {
				int screenshotIndex = 0;
				File screenshotFile;

				// Stops at the first missing name: with Screenshot_0 and Screenshot_1 present,
				// this writes Screenshot_2.
				do {
					screenshotFile =
							new File(screenshotsFolder, "Screenshot_" +
									screenshotIndex + ".png");
					screenshotIndex++;
				} while (screenshotFile.exists());
				ImageIO.write(screenshot, "png", screenshotFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh context per call from the current ball positions and the light ramp of
	 * accumulatedTime.
	 */
	private RenderContext createRenderContext() {
		RenderContext context = new RenderContext();
		// Setup the ball positions
		ReadableVector3f[] ballPositions = new ReadableVector3f[balls.size()];
		for (int i = 0; i < balls.size(); ++i) {
			ballPositions[i] = balls.get(i).getPosition();
		}
		context.setBallPositions(ballPositions);
		
		// Setup the global light
		context.setGlobalLight(Math.min(1.f, Math.max(0.2f, (accumulatedTime -
				LIGHTS_OFF_TIME) / LIGHTS_TRANSITION_TIME)));
		return context;
	}

	/**
	 * Counts draw calls so that draw can pick a different visible ball each frame.
	 */
	private int drawCounter;

	public void draw() {
		RenderContext context = createRenderContext();
		// Setup enabled balls for culling
		List<Ball> enabledBalls = new ArrayList<Ball>();
		// One visible ball per frame is passed on, in turn. With three visible balls, frames 0, 1,
		// 2, 3 pass the balls at indices 0, 1, 2, 0.
		for (Ball b : balls) {
			if (b.isVisible()) {
				enabledBalls.add(b);
			}
		}
		if (!enabledBalls.isEmpty()) {
			context.setEnabledBalls(
					enabledBalls.get(drawCounter % enabledBalls.size()).getId());
		}

		// Draw
		if (introduction != null) {
			introduction.render();
		}
		renderer.render(context);
		// The GUI is drawn only in MENU, and only once the lights are fully up at 0.7 s.
		if (accumulatedTime >= LIGHTS_OFF_TIME + LIGHTS_TRANSITION_TIME &&
				state == PinballMachineState.MENU) {
			gui.draw();
		}
		drawCounter++;
	}

	public void uninitialize() {
	}

	/**
	 * Comes from the current renderer, which reload replaces.
	 */
	public FBOTexture getCaptureTarget() {
		return renderer.getCaptureTarget();
	}

	public void setMusicController(MusicController musicController) {
		this.musicController = musicController;
	}
}
