/*
 * Runs the rules of a pinball game. Each frame, update advances a queue of delayed events,
 * rebuilds the surface lights, reads keys, moves the nudge and the balls, updates the timers and
 * the current mode, and then pushes the score to the display. Table objects and modes report hits
 * through pinballEvent, which acts at once, or through pinballEventAsync and pinballEventDelayed,
 * which queue an entry that updateEvents fires later. Most game state lives in a PinballTableState
 * that startGame replaces; machineState decides what input, lights and events are allowed. A round
 * runs startGame or endOfRoundFinished, then startRound, addBall, ballDropped, roundFinished and
 * back to endOfRoundFinished, while introductionEvent scripts demonstration shots through the same
 * queue.
 */
package dorlerel.pinball;

import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3f;

import dorlerel.pinball.highscores.TopScoreProvider;
import dorlerel.pinball.modes.DuckHuntMode;
import dorlerel.pinball.modes.EverythingMultipliedMode;
import dorlerel.pinball.modes.KillAllAudioAndLightsMode;
import dorlerel.pinball.modes.LogicMode;
import dorlerel.pinball.modes.RampsMode;
import dorlerel.pinball.modes.SmallTargetsMode;
import dorlerel.pinball.modes.TimedLogicMode;
import dorlerel.pinball.physics.PhysicsObject;
import dorlerel.pinball.recording.GameKeyboard;
import dorlerel.pinball.recording.Recordable;
import dorlerel.pinball.sounds.GenericSounds;
import dorlerel.pinball.util.FilteredList;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.objects.Ball;
import dorlerel.pinball.world.objects.scoredisplay.Priority;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplay;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayController;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.BlinkingText;
import dorlerel.pinball.world.objects.scoredisplay.effects.CubeEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.EffectSequence;
import dorlerel.pinball.world.objects.scoredisplay.effects.EndOfRound;
import dorlerel.pinball.world.objects.scoredisplay.effects.ExtraballEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.ExtraballSubstituteEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.FractalEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.GameOverEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.Greetings;
import dorlerel.pinball.world.objects.scoredisplay.effects.JackpotEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.MultiballEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.ScrollingText;
import dorlerel.pinball.world.objects.scoredisplay.effects.SkillShotEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.StaticText;
import dorlerel.pinball.world.objects.scoredisplay.effects.SuperJackpotEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.UberJackpotEffect;
import dorlerel.pinball.world.table.DemoEffect;
import dorlerel.pinball.world.table.PinballTableControls;
import dorlerel.pinball.world.table.objects.AmigaBall;
import dorlerel.pinball.world.table.objects.Button;
import dorlerel.pinball.world.table.objects.Flipper;
import dorlerel.pinball.world.table.objects.Kickback;
import dorlerel.pinball.world.table.surface.SurfaceLight;
import dorlerel.pinball.world.table.surface.SurfaceLightKey;
import dorlerel.pinball.world.table.surface.SurfaceLights;

import org.lwjgl.input.Keyboard;

/**
 * Implements PinballEventController so table objects and modes report hits through pinballEvent,
 * and Recordable so a recording can save and restore its state through serialize and deserialize.
 */
public class PinballLogic implements PinballEventController, Recordable
{
  private static final boolean CHEATS_ENABLED = false;

  /**
   * Time while Amiga ball golden targets are blinking.
   */
  private static final float AMIGA_BALL_RELEASE_TIME = 0.5f;

  /**
   * Seconds after BALL_LAUNCHED for which the skill-shot award bit stays set; SKILL_SHOT_TIMEOUT
   * clears it once this delay has passed.
   */
  private static final float SKILL_SHOT_TIME = 3.2f;
  /**
   * Seconds after BALL_LAUNCHED before LOSER_RETRY_TIMEOUT clears loserRetryEnabled; a round lost
   * before then with a round score under Score.SKILL_SHOT is restarted instead of ended.
   */
  private static final float LOSER_RETRY_TIME = 7.0f;

  /**
   * Length of a nudge in update calls, not seconds: applyNudge sets nudgeFrame to this value and
   * updateNudge counts it down by one per frame.
   */
  private static final int NUDGE_FRAMES = 4;

  /**
   * Point values. MILLION is 1 << 20, so it equals 1,048,576, and JACKPOT, SUPER_JACKPOT and
   * UBER_JACKPOT are 4, 8 and 16 of those.
   */
  public interface Score
  {
    static final int MILLION = 1 << 20;
    static final int SKILL_SHOT = 1 << 16;
    static final int AMIGA_BALL_NORMAL = 1 << 12;
    static final int AMIGA_BALL_BIG_SCORE = MILLION;
    static final int BUMPER = 1 << 9;
    static final int BUTTON_HIT = 1 << 10;
    static final int ALL_BUTTONS_HIT = 1 << 16;
    static final int SLINGSHOT = 1 << 6;
    static final int SPINNER_ROUND = 1 << 7;
    static final int BALL_LOCKED = 1 << 17;
    static final int MULTIBALL = 1 << 18;
    static final int EXTRABALL = 1 << 16;
    static final int EXTRABALL_SUBSTITUTE = 5 * MILLION;
    static final int GREETINGS = 1 << 16;
    static final int MIDDLE_RAMP = 1 << 15;
    static final int MIDDLE_JUMPER = 1 << 15;
    static final int FULL_VOTE_POWER = 1 << 15;
    static final int TOP_AREA_RAMP = 1 << 14;
    static final int TOP_AREA_JUMPER = 1 << 15;
    static final int DUCKS_END_OF_ROUND = 1 << 14;
    static final int KICKBACKS_END_OF_ROUND = 1 << 15;
    static final int DEMO_EFFECT_ACHIEVED = 1 << 18;
    static final int KILL_ALL_AUDIO_AND_LIGHTS_MAX = 1 << 22;
    static final int SMALL_TARGETS_MODE_TARGETS = 1 << 15;
    static final int RAMPS_MODE_RAMPS = 1 << 18;
    static final int BIG_REWARD = MILLION;
    static final int OUTDOOR_COMPO = 1 << 14;
    static final int JACKPOT = 4 * MILLION;
    static final int SUPER_JACKPOT = 8 * MILLION;
    static final int UBER_JACKPOT = 16 * MILLION;

    /**
     * These two are factors, not point amounts.
     */
    static final int DUCKS_MODE_MULTIPLIER = 3;
    static final int EVERYTHING_MULTIPLIED_MODE_MULTIPLIER = 4;
  }

  /**
   * Buckets for the scoreClassifications statistics; addScore adds each award's unmultiplied
   * amount to the bucket its caller names.
   */
  public enum ScoreClassification
  {
    GENERIC,
    MULTIBALL,
    GREETINGS,
    DEMO_EFFECTS,
    GOTOS,
    BONUS,
    OTHER,
  }

  /**
   * Callbacks to the owner of this logic. The calls made here are not null-checked, so setListener
   * must be called before a game can reach game over, tilt or a mode change.
   */
  public interface Listener
  {
    void gameOver();

    void gameOverFinished();

    void tilt();

    /**
     * Called when the main music style changes (game/mode)
     *
     * @param mode  True if in mode, false otherwise
     */
    void switchMusicStyle(boolean mode);
  }

  /**
   * One pending event in eventQueue. updateEvents counts delay down, and the event fires with its
   * stored arguments once delay reaches zero or below.
   */
  private static class EventQueueEntry
  {
    private float delay;
    private final EventType event;
    private final Object[] arguments;

    private EventQueueEntry(float delay, EventType event, Object... arguments)
    {
      this.delay = delay;
      this.event = event;
      this.arguments = arguments;
    }
  }

  private Listener listener;

  /**
   * Controls to control and get the state of the physics of the table.
   */
  private final PinballTableControls tableControls;

  /**
   * Controller to control the three score display boards of the pinball table.
   */
  private final ScoreDisplayController scoreDisplayController;

  /**
   * Lights and light sounds of the surface.
   */
  private final SurfaceLights surfaceLights;

  private final Theme theme;

  private final GenericSounds genericSounds;

  /**
   * Moved to the lock and introduction views and returned by RESET_CAMERA.
   */
  private final PinballCameraController cameraController;

  /**
   * Built in the constructor over the shared ball list, advanced at the start of every update and
   * reset by startGame.
   */
  private final EventGenerator eventGenerator;

  /**
   * Read at the end of the third round to decide whether the player has beaten the stored top
   * score.
   */
  private final TopScoreProvider topScoreProvider;

  /**
   * Queue of async and delayed events in the order they were added; startGame, startRound,
   * roundFinished, tilt and setMachineState(IDLE) clear it and drop anything still pending.
   */
  private final List<EventQueueEntry> eventQueue = new LinkedList<EventQueueEntry>();

  /**
   * Every ball on the table in a fixed order; serialize and deserialize walk the balls in this
   * order.
   */
  private final List<Ball> allBalls = new ArrayList<Ball>();
  /**
   * The three lists are BallStateList filters over allBalls that accept balls by their current
   * state, so calling setState is how a ball moves from one list to another; loops that change
   * states iterate over a copy.
   */
  private final List<Ball> inactiveBalls = new BallStateList(allBalls, Ball.State.INACTIVE);
  private final List<Ball> activeBalls = new BallStateList(allBalls, Ball.State.ACTIVE);
  private final List<Ball> lockedBalls = new BallStateList(allBalls, Ball.State.LOCKED);

  /**
   * Scores in different gameplay categories.
   */
  private final Map<ScoreClassification, Long> scoreClassifications = new EnumMap<ScoreClassification, Long>(ScoreClassification.class);

  /**
   * Stored light events that need to run until a given time or event.
   */
  private final Map<SurfaceLightKey, SurfaceLights.LightState> lightEvents = new EnumMap<SurfaceLightKey, SurfaceLights.LightState>(SurfaceLightKey.class);

  /**
   * Time in seconds, used when there are no balls to control lights
   */
  private float time;

  /**
   * State of the pinball machine.
   */
  private PinballMachineState machineState;

  /**
   * startGame replaces it with a fresh instance, so callers of getTableState should fetch it again
   * after a new game starts.
   */
  private PinballTableState tableState = new PinballTableState();

  /**
   * Frames left in the current nudge; zero means no nudge is running, and applyNudge ignores
   * presses until it is back at zero.
   */
  private int nudgeFrame;

  /**
   * Keyboard to get user input.
   */
  private GameKeyboard keyboard;

  /**
   * Flag to enable cheat keys for debugging.
   */
  private boolean cheatKeysEnabled;

  /**
   * Enables infinite ball supply.
   */
  private boolean infinite;

  /**
   * Effect shown at the end of a round.
   */
  private EndOfRound endOfRoundEffect;

  /**
   * Index of Greetings effect to start next from.
   */
  private int greetingsIndex = 0;

  private boolean lockEnabled;
  /**
   * Set by the HIDE_BALL introduction step and cleared by SHOOT_BALL. While it is set, updateBalls
   * parks the first active ball at z = -10, which is below the drain threshold and so does not
   * count as a drain.
   */
  private boolean ballHidden;

  /**
   * Length of special mode is multiplied with this.
   */
  private float modeLengthMultiplier = 1.0f;

  /**
   * True if locking a ball skips texts, voices and multiball.
   */
  private boolean simpleLock;

  /**
   * True if demo effects are achieved without starting their modes.
   */
  private boolean simpleEffect;

  boolean firstFrame = true;

  /**
   * The constructor does not set machineState, listener or keyboard; the owner must supply them
   * through setMachineState, setListener and setKeyboard before update runs.
   */
  public PinballLogic(PinballTableControls tableControls, ScoreDisplayController scoreDisplayController, SurfaceLights surfaceLights, Theme theme, GenericSounds genericSounds, PinballCameraController cameraController, TopScoreProvider topScoreProvider)
  {
    this.tableControls = tableControls;
    this.scoreDisplayController = scoreDisplayController;
    this.surfaceLights = surfaceLights;
    this.theme = theme;
    this.genericSounds = genericSounds;
    this.cameraController = cameraController;
    this.topScoreProvider = topScoreProvider;

    // Later state changes are made on these same Ball objects, which the table controls also hold.
    allBalls.addAll(tableControls.getBalls());

    // Set balls to inactive
    for (Ball ball : allBalls)
    {
      ball.setState(Ball.State.INACTIVE);
    }

    // The generator gets this controller and the same ball list that the state filters read.
    eventGenerator = new EventGenerator(this, allBalls);
  }

  /**
   * Runs one frame, and the order matters. Queued events fire before the lights are rebuilt, so a
   * BLINK_LIGHT fired this frame already shows. Keys are read before the nudge and the balls move.
   * A drain can end the round before the timers and the mode update, and the display gets the
   * frame's final score last.
   */
  public void update(float delta)
  {
    time += delta;

    eventGenerator.update();

    updateEvents(delta);
    updateTableLights(delta);
    updateObjectStates();

    if (cheatKeysEnabled)
    {
      handleCheatKeys();
    }

    handleKeys();

    updateNudge(delta);
    // A last ball draining leads through ballDropped to roundFinished, which can switch
    // machineState to ROUND_FINISHED before the check at the end of this method.
    updateBalls(delta);
    updateTimers(delta);
    updateMode(delta);

    scoreDisplayController.setScore(tableState.score);
    scoreDisplayController.update(delta);

    // Only the round-finished state needs per-frame polling here; every other state does nothing
    // in this switch.
    switch (machineState)
    {
      case ROUND_FINISHED:
        if (endOfRoundEffect.isFinished())
        {
          endOfRoundFinished();
        }
        break;
    }
  }

  /**
   * Each kickback is closed unless its flag in tableState.kickbacksEnabled is set; the kickbacks
   * array indexes that flag array, so it must not be longer.
   */
  private void updateObjectStates()
  {
    Kickback[] kickbacks = tableControls.getKickbacks();
    for (int i = 0; i < kickbacks.length; i++)
    {
      kickbacks[i].setClosed(!tableState.kickbacksEnabled[i]);
    }
  }

  /**
   * Only timed modes end here. The time left is rounded up, so 0.3 s left gives 1 and the mode
   * keeps running, while 0 or a small negative value gives 0 and stops it. finished() runs before
   * stopMode, which calls cleanup() and drops the mode.
   */
  private void updateMode(float delta)
  {
    LogicMode currentMode = tableState.currentMode;
    if (currentMode != null)
    {
      currentMode.update(delta);
      if (currentMode instanceof TimedLogicMode)
      {
        TimedLogicMode timedCurrentMode = (TimedLogicMode) currentMode;
        int timeLeft = (int) Math.ceil(timedCurrentMode.getTimeLeft());
        if (timeLeft <= 0)
        {
          currentMode.finished();
          stopMode();
        }
      }
    }
  }

  /**
   * Decides between a replay, the next round and game over, with restart used as a flag (0 means
   * start another round, 1 means game over). A held extra ball replays the same round number and
   * is used up; otherwise rounds 1 and 2 advance and round 3 ends the game. Example: in round 3
   * with an extra ball held, round 3 is played again and the next end of round goes to game over.
   */
  public void endOfRoundFinished()
  {
    int restart;

    if (tableState.isExtraball)
    {
      scoreDisplayController.setEffect(Priority.FLASH, new BlinkingText("Shoot\nagain", 3000));
      restart = 0;

      tableState.isExtraball = false;
    }
    else if (tableState.currentRound >= 3)
    {
      restart = 1;
    }
    else
    {
      tableState.currentRound++;
      restart = 0;
    }

    // Cleared before startRound so applyNudge can show the tilt warning again in the new round.
    endOfRoundEffect = null;

    // Start next round if all rounds are not done
    if (restart == 0)
    {
      setMachineState(PinballMachineState.GAME);
      startRound(false);
    }
    // Otherwise go to game over
    else
    {
      // The final score is shown; GAME_OVER_FINISHED notifies the listener after 5 s, and
      // GAME_OVER_FINISHED2 returns the display to idle after 20 s.
      scoreDisplayController.setEffect(Priority.BASE, new GameOverEffect(tableState.score));

      listener.gameOver();

      pinballEventDelayed(EventType.GAME_OVER_FINISHED, 5.0f);
      pinballEventDelayed(EventType.GAME_OVER_FINISHED2, 20.0f);
    }
  }

  /**
   * Writes each bucket's share of the total score to standard output and appends the same text
   * with a timestamp to ScoreClassification.txt in the working directory. The share is computed in
   * long arithmetic before the cast: a bucket of 524,288 in a score of 2,097,152 gives 25%.
   */
  private void printScoreClassification()
  {
    // Print score classification
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<ScoreClassification, Long> entry : scoreClassifications.entrySet())
    {
      long value = entry.getValue();
      sb.append(entry.getKey()).append(":\t").append((int) (100L * value / tableState.score)).append("% ").append(value).append("\n");
    }
    String str = sb.toString();
    System.out.println("Score classification:");
    System.out.println(str);
    try
    {
      // The second constructor argument opens the file in append mode, so each call adds one block
      // to the end.
      PrintWriter pw = new PrintWriter(new FileOutputStream("ScoreClassification.txt", true));
      String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
      pw.println(timestamp);
      pw.print(str);
      pw.println("------------------------------------");
      pw.close();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Starts a round or, with retry set, restarts it after a loser retry. The queue and light events
   * are cleared so events from the previous ball cannot fire during the new one. Per-round state
   * is reset but the game score is kept; on a retry roundScore is kept as well, and the new ball
   * gets no skill shot.
   */
  public void startRound(boolean retry)
  {
    // Clear event queue and light effects
    eventQueue.clear();
    lightEvents.clear();
    surfaceLights.reset();

    // Set score display
    scoreDisplayController.setCurrentRound(tableState.currentRound);
    scoreDisplayController.setEffect(ScoreDisplayController.Effect.SCORE_COUNTER);

    // Reset table state
    setLockEnabled(false);
    setTopFlipflopOpen(false);
    tableState.loserRetryEnabled = true;
    tableState.bonusMultiplier = 1;
    tableState.extraBonus = 0;
    tableState.effectAvailable = false;
    tableState.scoreMultiplier = 1;

    for (int i = 0; i < tableState.kickbacksEnabled.length; i++)
    {
      tableState.kickbacksEnabled[i] = false;
    }

    // Runs before the award reset, so any pending jackpot is dropped, and a fully achieved set of
    // demo effects moves to the next compo category when the round starts.
    checkCompoCategory();
    setAmigaBallAward(0);

    if (!retry)
    {
      tableState.roundScore = 0;
    }

    // Add one ball only to start a round
    addBall(retry);
  }

  /**
   * Clears the jackpot award bit. Once every demo effect is achieved, it advances compoCategory
   * through 0, 1, 2 and back to 0, which selects between jackpot, super jackpot and uber jackpot.
   * The achievements are then cleared, and the current effect index is set to -1 and shifted by
   * one to pick an effect afresh.
   */
  public void checkCompoCategory()
  {
    tableState.amigaBallAward &= ~PinballTableState.AMIGA_BALL_AWARD_JACKPOT;

    if (tableState.isAllDemoEffectsAchieved())
    {
      tableState.compoCategory = (tableState.compoCategory + 1) % 3;
      for (int i = 0; i < tableState.demoEffectsAchieved.length; i++)
      {
        tableState.demoEffectsAchieved[i] = false;
      }

      tableState.currentDemoEffect = -1;
      tableState.shiftCurrentDemoEffect(1);
    }
  }

  /**
   * Works per frame, not per second, since delta is not used. With NUDGE_FRAMES = 4, theta runs
   * pi, 2pi/3, pi/3, 0, which gives ball impulses along z of +4, +2, -2, -4 (summing to zero) and
   * table offsets of 0, -0.0087, -0.0087, 0. Nothing moves while tilted.
   */
  private void updateNudge(float delta)
  {
    if (isTilt())
    {
      return;
    }

    if (nudgeFrame > 0)
    {
      double theta = (nudgeFrame - 1) / (double) (NUDGE_FRAMES - 1) * Math.PI;

      // Offset table
      float tableOffset = (float) -Math.sin(theta) * 0.01f;

      // Apply force to balls
      float force = (float) -Math.cos(theta) * 4.0f;
      for (Ball ball : activeBalls)
      {
        ball.getPhysicsObject().applyImpulse(new Vector3f(0, 0, force));
      }

      tableControls.getTableOffset().set(0, 0, tableOffset);

      nudgeFrame--;
    }
    else
    {
      // Once the nudge has run out, the table offset is held at zero every frame.
      tableControls.getTableOffset().set(0, 0, 0);
    }
  }

  /**
   * Counts every pending entry down by delta and fires the ones that are due, in queue order.
   * Entries that the fired handlers add wait for a later update even with zero delay. Entries
   * already collected here still fire even if an earlier one clears the queue.
   */
  private void updateEvents(float delta)
  {
    // Copy executed events to a list and process it afterwards to prevent concurrent modification of the events queue.
    List<EventQueueEntry> executedEvents = new ArrayList<EventQueueEntry>();

    Iterator<EventQueueEntry> it = eventQueue.iterator();
    while (it.hasNext())
    {
      EventQueueEntry entry = it.next();
      entry.delay -= delta;
      if (entry.delay <= 0)
      {
        it.remove();

        executedEvents.add(entry);
      }
    }

    for (EventQueueEntry entry : executedEvents)
    {
      pinballEvent(entry.event, entry.arguments);
    }
  }

  /**
   * Resets everything for a new game and starts round one. machineState is not changed here, so
   * the caller sets it.
   */
  public void startGame()
  {
    // Clear event queue and lights
    eventQueue.clear();
    lightEvents.clear();

    // Reset game state
    tableState = new PinballTableState();
    scoreDisplayController.reset();
    scoreDisplayController.setEffect(ScoreDisplayController.Effect.SCORE_COUNTER);
    scoreClassifications.clear();

    // Set score display
    scoreDisplayController.setCurrentRound(tableState.currentRound);

    // Reset light state
    surfaceLights.reset();

    // Reset all balls to inactive state
    for (Ball ball : allBalls)
    {
      ball.setState(Ball.State.INACTIVE);
      // z = 1.0 puts the ball off the table; only active balls are checked for drains, so inactive
      // balls parked here do not reach ballDropped.
      ball.setPosition(0, 0, 1.0f); // Off the table
      ball.getPhysicsObject().stop();
    }

    // Reset buttons
    Button[] buttons = tableControls.getButtons();
    for (Button button : buttons)
    {
      button.set(false);
    }

    // Reset ball lock
    tableControls.getTop().getLockRail().reset();

    // Reset event generator
    eventGenerator.reset();

    // Start first round
    startRound(false);
  }

  /**
   * Activates the first inactive ball at the fixed start position and sets or clears the
   * skill-shot award bit; at least one inactive ball must exist. The bit is set with OR or cleared
   * with a mask, so the other award bits are untouched.
   */
  public void addBall(boolean noSkillShot)
  {
    Ball ball = inactiveBalls.get(0);
    ball.setState(Ball.State.ACTIVE);
    ball.setPosition(0.29755f, 0.0135f, -0.18100000f);
    ball.getPhysicsObject().stop();

    if (noSkillShot)
    {
      tableState.amigaBallAward &= ~PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT;
    }
    else
    {
      tableState.amigaBallAward |= PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT;
    }
  }

  /**
   * Handles hidden-ball parking, drains and magnets for each active ball. A ball counts as drained
   * once its z exceeds -0.0135. The loop runs over a copy because ballDropped changes the ball's
   * state and so the contents of the active list.
   */
  private void updateBalls(float delta)
  {
    if (ballHidden && !activeBalls.isEmpty())
    {
      activeBalls.get(0).setPosition(0, 0.0135f, -10);
    }

    // If there are no balls left on the table, start new round
    for (Ball ball : new ArrayList<Ball>(activeBalls))
    {
      PhysicsObject physicsObject = ball.getPhysicsObject();

      if (ball.getPosition().getZ() > -0.0135f)
      {
        ballDropped(ball);
      }

      // Update magnet
      int ballIndex = ball.getIndex();
      // Magnets are tracked per ball index. While the timer is positive, the ball is put back at
      // the magnet position and stopped each frame. Example: a 0.8 s magnet holds the ball for
      // about 48 frames at 60 frames per second and then queues its shoot event.
      if (tableState.magnetTimer[ballIndex] > 0)
      {
        tableState.magnetTimer[ballIndex] -= delta;

        PinballTableState.MagnetID magnetID = tableState.magnetIDs[ballIndex];
        Vector3f v = magnetID.getPosition();
        physicsObject.setPosition(v.x, v.y, v.z);
        physicsObject.stop();

        if (tableState.magnetTimer[ballIndex] <= 0)
        {
          tableState.magnetTimer[ballIndex] = 0;
          tableState.magnetIDs[ballIndex] = null;

          // Shoot ball from magnet
          switch (magnetID)
          {
            // The shot is queued rather than run now, so it fires from the event queue on the next
            // update.
            case MIDDLE_JUMPER:
              pinballEventAsync(EventType.MIDDLE_JUMPER_SHOOT, ball);
              break;

            case TOP_AREA_JUMPER:
              pinballEventAsync(EventType.TOP_AREA_JUMPER_SHOOT, ball);
              break;
          }
        }
      }
    }
  }

  /**
   * Under tilt a drain never ends the round here; isTiltFinished reports when the active list is
   * empty. In multiball, the round goes on until the last active ball drains, and locked balls do
   * not count.
   */
  private void ballDropped(Ball ball)
  {
    ball.setState(Ball.State.INACTIVE);

    if (isTilt())
    {
      return;
    }

    if (activeBalls.isEmpty())
    {
      roundFinished();
    }
  }

  /**
   * Both timers count in seconds. When the top flip-flop timer runs out, its counter is reset and
   * the gate closes; the tilt timer decays to zero and never goes below it.
   */
  private void updateTimers(float delta)
  {
    if (tableState.topFlipflopTimer > 0)
    {
      tableState.topFlipflopTimer -= delta;
      if (tableState.topFlipflopTimer <= 0)
      {
        tableState.topFlipflopTimer = 0;
        tableState.topFlipflopCounter = 0;

        setTopFlipflopOpen(false);
      }
    }

    tableState.tiltTimer = Math.max(0, tableState.tiltTimer - delta);
  }

  /**
   * Ends the current ball. The queue and light events are cleared, so pending lock, multiball or
   * blink events are dropped. A round lost early with little score is restarted; otherwise the
   * bonus is computed and the end-of-round effect takes over until endOfRoundFinished.
   */
  private void roundFinished()
  {
    // Clear event queue and lights
    eventQueue.clear();
    lightEvents.clear();

    // Mode must be stopped before scoring bonus
    if (tableState.currentMode != null)
    {
      stopMode();
    }

    scoreDisplayController.clearDynamic();

    // Try again without saving round score
    if (tableState.loserRetryEnabled && tableState.roundScore < Score.SKILL_SHOT)
    {
      // Example: a ball that drains within 7 s of launch with a round score of 40,000, which is
      // below 65,536, is relaunched. roundScore is kept, so its points carry toward the threshold.
      startRound(true);
      scoreDisplayController.staticText(Priority.IMPORTANT, "Try again", 2000);
    }
    else
    {
      // Set round finished state
      setMachineState(PinballMachineState.ROUND_FINISHED);

      // Set effect
      endOfRoundEffect = new EndOfRound(this);
      scoreDisplayController.setEffect(Priority.BASE, endOfRoundEffect);

      // Add bonus
      int bonus = 0;
      // The bonus is (ducks × 16,384 + kickbacks × 32,768 + extraBonus) × bonusMultiplier.
      // Example: 5 ducks, 2 kickbacks, no extra bonus and a 2x multiplier give (81,920 + 65,536) ×
      // 2 = 294,912. It goes through addScore, so scoreMultiplier does not apply and roundScore is
      // unchanged.
      int kickbacks = tableState.getKickbacksCount();
      bonus += tableState.ducks * Score.DUCKS_END_OF_ROUND + kickbacks * Score.KICKBACKS_END_OF_ROUND + tableState.extraBonus;
      bonus *= tableState.bonusMultiplier;

      endOfRoundEffect.setOriginalScore(tableState.score);
      endOfRoundEffect.setDucks(tableState.ducks);
      endOfRoundEffect.setKickbacks(kickbacks);
      endOfRoundEffect.setExtraBonus(tableState.extraBonus);
      endOfRoundEffect.setMultiplier(tableState.bonusMultiplier);
      addScore(bonus, ScoreClassification.BONUS, false);

      // Extra ball on third round when new top score
      if (tableState.currentRound == 3 && !tableState.isExtraball && !tableState.topScoreExtraballAwarded)
      {
        // A stored top score of 0 means there is none, and nothing is awarded. The flag kept in
        // tableState allows this once per game, and the comparison uses the score after the bonus
        // has been added.
        long topScore = topScoreProvider.getTopScore();
        boolean topScoreReached = false;
        if (topScore != 0 && tableState.score > topScore)
        {
          topScoreReached = true;
          tableState.topScoreExtraballAwarded = true;
        }
        endOfRoundEffect.setIsTopScore(topScoreReached);
      }

      // Turn off all lights
      surfaceLights.reset();
    }
  }

  public void setKeyboard(GameKeyboard keyboard)
  {
    this.keyboard = keyboard;
  }

  public GameKeyboard getKeyboard()
  {
    return keyboard;
  }

  /**
   * isKeyDown reads whether a key is held; checkKeyPress is used where one action per press is
   * wanted, such as nudging and shifting the gateway lights.
   */
  private boolean isKeyDown(GameKeyboard.Key key)
  {
    return getKeyboard().isKeyDown(key);
  }

  private boolean checkKeyPress(GameKeyboard.Key key)
  {
    return getKeyboard().checkPress(key);
  }

  /**
   * Input is ignored only in the tilt and menu states; the idle and round-finished states still
   * move the flippers.
   */
  private boolean isKeyboardEnabled()
  {
    return machineState != PinballMachineState.TILT && machineState != PinballMachineState.MENU;
  }

  private boolean checkCheatKeyPress(int keyCode)
  {
    return false;
  }

  /**
   * When input is disabled, the plunger and the flippers are released, because their flags keep
   * their false defaults.
   */
  private void handleKeys()
  {
    //
    // Buttons and flippers
    //

    boolean launch = false;
    boolean flipperLeft = false;
    boolean flipperRight = false;
    boolean nudge = false;

    if (isKeyboardEnabled())
    {
      launch = isKeyDown(GameKeyboard.Key.LAUNCH);
      flipperLeft = isKeyDown(GameKeyboard.Key.LEFT_FLIPPER);
      flipperRight = isKeyDown(GameKeyboard.Key.RIGHT_FLIPPER);
      nudge = checkKeyPress(GameKeyboard.Key.NUDGE);
    }

    // Plunger
    tableControls.getPlunger().setPressed(launch);

    // Flippers
    for (Flipper flipper : tableControls.getFlippers())
    {
      // Each flipper follows the key for its own side.
      flipper.setPressed((flipper.getSide() == Flipper.Side.LEFT && flipperLeft) || (flipper.getSide() == Flipper.Side.RIGHT && flipperRight));
    }

    // Shift triple gateway lights
    if (checkKeyPress(GameKeyboard.Key.LEFT_FLIPPER))
    {
      tableState.shiftTripleGatewayLights(-1);
    }
    if (checkKeyPress(GameKeyboard.Key.RIGHT_FLIPPER))
    {
      tableState.shiftTripleGatewayLights(1);
    }

    //
    // Nudge
    //

    if (nudge)
    {
      applyNudge();
    }
  }

  /**
   * Counts toward a tilt. The first nudge sets tiltTimer to 1 s, which decays by one per second. A
   * nudge while the timer is between 0 and 1 shows a warning and adds 2 s, and a nudge with 1 s or
   * more left tilts. Example: nudges at 0 s and 0.4 s leave 0.6 + 2 = 2.6 s, so a third nudge
   * within 1.6 s tilts. Presses during a running nudge are ignored entirely.
   */
  private void applyNudge()
  {
    if (nudgeFrame == 0)
    {
      nudgeFrame = NUDGE_FRAMES;

      if (tableState.tiltTimer == 0)
      {
        tableState.tiltTimer = 1.0f;
      }
      else if (tableState.tiltTimer < 1.0f)
      {
        if (endOfRoundEffect == null)
        {
          // Start warning effect
          scoreDisplayController.setEffect(ScoreDisplayController.Effect.WARNING);
        }

        tableState.tiltTimer += 2.0f;
      }
      else
      {
        tilt();
      }
    }
  }

  /**
   * Rebuilds the surface lights each frame from machineState and tableState, then advances
   * blinking. In the tilt and menu states nothing is rebuilt and only the blinks advance.
   */
  private void updateTableLights(float delta)
  {
    switch (machineState)
    {
      case IDLE:
        surfaceLights.reset();

        // The idle attract loop lasts 10 s: a chase over the effect lights for the first 4 s, then
        // an expanding circle for 6 s.
        if ((time % 10.0f) < 4.0f)
        {
          // Effect lights chase effect
          List<SurfaceLight> effects = surfaceLights.getAll(SurfaceLightKey.EFFECTS);
          // Each effect light is lit for its own slice of every second; with 6 lights, a time
          // fraction of 0.4 falls in slice 2 (0.333 to 0.5).
          float timePerLight = 1 / (float) effects.size();
          for (int i = 0; i < effects.size(); i++)
          {
            boolean on = (time % 1.0f) > i * timePerLight && (time % 1.0f) < (i + 1) * timePerLight;
            effects.get(i).setEnabled(on);
          }
        }
        else
        {
          // Plasma lights
          Point2D lightSource = new Point2D.Float(0, -0.65f);
          // The radius grows from 0 to 0.65 each second around the point (0, -0.65); halfway
          // through a second it is 0.325.
          float radius = (time % 1.0f) * (float) -lightSource.getY();
          for (SurfaceLight surfaceLight : surfaceLights.getAll())
          {
            if (surfaceLight.getPosition().distance(lightSource) < radius)
            {
              surfaceLight.setEnabled(true);
            }
            else
            {
              surfaceLight.setEnabled(false);
            }
          }
        }
        break;

      case GAME:
      case ROUND_FINISHED:
        // All lights are reset first, so every light below depends only on the current state plus
        // lightEvents. The jackpot light blinks whenever the jackpot award is set; the super and
        // uber lights blink with it only in compo categories 1 and 2.
        surfaceLights.reset();

        boolean amigaBallJackpot = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_JACKPOT) != 0;
        surfaceLights.setState(SurfaceLightKey.JACKPOT, amigaBallJackpot ? SurfaceLights.LightState.BLINK_MEDIUM : SurfaceLights.LightState.OFF);
        surfaceLights.setState(SurfaceLightKey.SUPER_JACKPOT, amigaBallJackpot & tableState.compoCategory == 1 ? SurfaceLights.LightState.BLINK_MEDIUM : SurfaceLights.LightState.OFF);
        surfaceLights.setState(SurfaceLightKey.UBER_JACKPOT, amigaBallJackpot & tableState.compoCategory == 2 ? SurfaceLights.LightState.BLINK_MEDIUM : SurfaceLights.LightState.OFF);

        // Demo effects lights
        for (int i = 0; i < tableState.demoEffectsAchieved.length; i++)
        {
          surfaceLights.getAll(SurfaceLightKey.EFFECTS).get(i).setEnabled(tableState.demoEffectsAchieved[i]);
          surfaceLights.getAll(SurfaceLightKey.EFFECTS_MARKER).get(i).setEnabled(false);
        }
        // The marker shows which demo effect the top jumper would start, and only while one is
        // available.
        if (tableState.effectAvailable && tableState.currentDemoEffect != -1)
        {
          surfaceLights.getAll(SurfaceLightKey.EFFECTS_MARKER).get(tableState.currentDemoEffect).setEnabled(true);
        }

        List<SurfaceLight> compoCategory = surfaceLights.getAll(SurfaceLightKey.COMPO_CATEGORY);
        for (int i = 0; i < 3; i++)
        {
          compoCategory.get(i).setEnabled(i == tableState.compoCategory);
        }
        surfaceLights.setEnabled(SurfaceLightKey.MULTIBALL, isMultiball());

        surfaceLights.setEnabled(SurfaceLightKey.EXTRABALL, tableState.isExtraball);

        // Light i is on when 1 << i equals bonusMultiplier, so multipliers 1, 2 and 4 light lights
        // 0, 1 and 2.
        List<SurfaceLight> bonusMultiplier = surfaceLights.getAll(SurfaceLightKey.BONUS_MULTIPLIER);
        for (int i = 0; i < bonusMultiplier.size(); i++)
        {
          boolean on = (1 << i) == tableState.bonusMultiplier;
          bonusMultiplier.get(i).setEnabled(on);
        }

        List<SurfaceLight> kickbackLights = surfaceLights.getAll(SurfaceLightKey.KICKBACK);
        for (int i = 0; i < kickbackLights.size(); i++)
        {
          kickbackLights.get(i).setEnabled(tableState.kickbacksEnabled[i]);
        }

        // A mode whose updateTableLights returns true takes over the rest of the lights, which
        // stay reset here; the triple gateway blink timer is not decremented meanwhile.
        if (tableState.currentMode != null && tableState.currentMode.updateTableLights())
        {
          // Don't set any table lights
        }
        else
        {
          surfaceLights.setState(SurfaceLightKey.LOCK, tableState.lockEnabled ? SurfaceLights.LightState.BLINK_SLOW : SurfaceLights.LightState.OFF);
          boolean skillShot = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT) != 0;
          surfaceLights.setState(SurfaceLightKey.SKILL_SHOT, skillShot ? SurfaceLights.LightState.ON : SurfaceLights.LightState.OFF);

          // Triple gateway
          List<SurfaceLight> tripleGateway = surfaceLights.getAll(SurfaceLightKey.TRIPLE_GATEWAY);
          // While the blink timer runs after a completion, the gateway lights are left to the
          // BLINK_LIGHT event.
          tableState.tripleGatewayBlinkTimer = Math.max(0, tableState.tripleGatewayBlinkTimer - delta);
          if (tableState.tripleGatewayBlinkTimer == 0)
          {
            for (int i = 0; i < tripleGateway.size(); i++)
            {
              tripleGateway.get(i).setEnabled(tableState.tripleGatewayLights[i]);
            }
          }

          // Greetings bullets
          List<SurfaceLight> greetingsBulletLights = surfaceLights.getAll(SurfaceLightKey.GREETINGS_BULLETS);
          // The first greetings bullets are lit, capped at the number of bullet lights; the text
          // light comes on once all are collected.
          for (int i = 0; i < Math.min(tableState.greetings, greetingsBulletLights.size()); i++)
          {
            greetingsBulletLights.get(i).setEnabled(true);
          }
          if (tableState.greetings >= greetingsBulletLights.size())
          {
            surfaceLights.setEnabled(SurfaceLightKey.GREETINGS_TEXT, true);
          }

          // Buttons
          for (int i = 0; i < tableState.buttons.length; i++)
          {
            surfaceLights.getAll(SurfaceLightKey.BUTTONS).get(i).setEnabled(tableState.buttons[i]);
          }

          // Amiga ball blink
          boolean millionAward = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_BIG_SCORE) != 0;
          boolean killAll = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_KILL_ALL_AUDIO_AND_LIGHTS) != 0;
          surfaceLights.setState(SurfaceLightKey.AMIGA_BALL_BIG_SCORE, millionAward ? SurfaceLights.LightState.BLINK_SLOW : SurfaceLights.LightState.OFF);
          surfaceLights.setState(SurfaceLightKey.AMIGA_BALL_KILL_ALL_AUDIO_AND_LIGHTS, killAll ? SurfaceLights.LightState.BLINK_SLOW : SurfaceLights.LightState.OFF);

          // Top ramp arrow
          SurfaceLights.LightState topRampArrowLight;
          if (tableState.topFlipflopOpen)
          {
            // The arrow blinks slowly when a demo effect can be collected through the open gate,
            // and fast otherwise.
            topRampArrowLight = tableState.effectAvailable ? SurfaceLights.LightState.BLINK_SLOW : SurfaceLights.LightState.BLINK_FAST;
          }
          else
          {
            topRampArrowLight = SurfaceLights.LightState.OFF;
          }
          surfaceLights.setState(SurfaceLightKey.TOP_AREA_RAMP_ARROW, topRampArrowLight);

          // Process active light events
          for (Map.Entry<SurfaceLightKey, SurfaceLights.LightState> entry : lightEvents.entrySet())
          {
            // Applied last so that blink events override the settings above.
            surfaceLights.setState(entry.getKey(), entry.getValue());
          }
        }
        break;
    }

    // Blinks advance in every machine state.
    surfaceLights.updateBlinks(delta);
  }

  /**
   * Each cheat feeds the same paths as real play, through pinballEvent, the award and lock
   * setters, or direct placement of the ball's physics object.
   */
  private void handleCheatKeys()
  {
    // Continue only when left alt is down
    if (!Keyboard.isKeyDown(Keyboard.KEY_LMENU))
    {
      return;
    }

    // Double the score
    if (checkCheatKeyPress(Keyboard.KEY_MULTIPLY))
    {
      tableState.score *= 2;
    }

    // Toggle Amiga ball
    if (checkCheatKeyPress(Keyboard.KEY_A))
    {
      AmigaBall amigaBall = tableControls.getAmigaBall();
      amigaBall.setClosed(!amigaBall.isClosed());
    }

    // Move ball to top of table
    if (checkCheatKeyPress(Keyboard.KEY_L) && !isMultiball() && !activeBalls.isEmpty())
    {
      Ball ball = activeBalls.get(0);
      PhysicsObject physicsObject = ball.getPhysicsObject();
      physicsObject.setPosition(-0.1497f, 0.0135f, -1.0157f);
      physicsObject.stop();
    }

    // Lock enabled toggle
    if (checkCheatKeyPress(Keyboard.KEY_O))
    {
      setLockEnabled(!tableState.lockEnabled);
    }

    // Awards an extra ball
    if (checkCheatKeyPress(Keyboard.KEY_E))
    {
      pinballEvent(PinballEventController.EventType.EXTRABALL);
    }

    if (checkCheatKeyPress(Keyboard.KEY_M))
    {
      firstFrame = false;
      if (activeBalls.isEmpty())
      {
        addBall(false);
      }
      Ball ball = activeBalls.get(0);
      PhysicsObject physicsObject = ball.getPhysicsObject();
      physicsObject.setPosition(0.100f, 0.0135f, -0.250f);
      float velocity = 6.6f;
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(-velocity * 0.85f, 0, -velocity));

      // Magnet
      physicsObject.setPosition(0.01575f, 0.0135f, -0.650f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(0, 0, 30));

      // Upper ramp
      physicsObject.setPosition(-0.110249996f, 0.0135f, -0.650f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(7, 0, 30));

      // Rolling top ramp
      physicsObject.setPosition(0.1575000f, 0.0135f, -0.650f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(-8, 0, 30));

      // Left hole
      physicsObject.setPosition(0.1827f, 0.0135f, -0.3640f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(0, 0, 0));

      // Right hole
      physicsObject.setPosition(0.028549999f, 0.0135f, -0.0650f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(-12, 0, -40));

      // Big round
      pinballEvent(EventType.SHOOT_BALL, new Vector3f(-0.018700004f, 0.0135f, -0.065f), new Vector3f(-12, 0, -38));
    }

    if (checkCheatKeyPress(Keyboard.KEY_N))
    {
      if (activeBalls.isEmpty())
      {
        addBall(false);
      }
      Ball ball = activeBalls.get(0);
      PhysicsObject physicsObject = ball.getPhysicsObject();
      physicsObject.setPosition(0.000f, 0.0135f, -0.100f);
      float velocity = 50.0f;
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(-velocity * 0.25f, 0, -velocity));

      // Big round to right hole
      physicsObject.setPosition(-0.065950006f, 0.0135f, -0.065f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(12, 0, -40));

      // Right hole
      physicsObject.setPosition(-0.2992500f, 0.0135f, -0.48099998f);
      physicsObject.stop();

      // Hole to magnet
      physicsObject.setPosition(0.074250005f, 0.0135f, -0.8300f);

      // Magnet
      physicsObject.setPosition(-0.018700004f, 0.0135f, -0.2600f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(-6, 0, -9));
    }

    // Middle ramp
    if (checkCheatKeyPress(Keyboard.KEY_H))
    {
      if (activeBalls.isEmpty())
      {
        addBall(false);
      }
      Ball ball = activeBalls.get(0);
      PhysicsObject physicsObject = ball.getPhysicsObject();
      physicsObject.setPosition(0.07875f, 0.0135f, -0.3640f);
      physicsObject.stop();
      physicsObject.applyImpulse(new Vector3f(5, 0, -20));
    }

    // Reset achieved demo effects
    if (checkCheatKeyPress(Keyboard.KEY_HOME))
    {
      tableState.effectAvailable = true;
      Arrays.fill(tableState.demoEffectsAchieved, false);
    }

    // Cycle through demo effects
    if (checkCheatKeyPress(Keyboard.KEY_NEXT))
    {
      tableState.effectAvailable = true;
      tableState.shiftCurrentDemoEffect(1);
    }

    // Achieve current demo effect
    if (checkCheatKeyPress(Keyboard.KEY_Z) && tableState.currentDemoEffect != -1)
    {
      pinballEvent(EventType.DEMO_EFFECT_ACHIEVED);
    }

    // Open top flipflop with a demo effect available
    if (checkCheatKeyPress(Keyboard.KEY_Y))
    {
      // Setting the index to -1 and shifting by one picks an effect afresh, and opening the gate
      // lets the ball reach the top jumper that starts it.
      tableState.currentDemoEffect = -1;
      tableState.effectAvailable = true;
      tableState.shiftCurrentDemoEffect(1);
      setTopFlipflopOpen(true);
    }

    // Duck target
    if (checkCheatKeyPress(Keyboard.KEY_D))
    {
      pinballEvent(EventType.DUCK);
    }

    // Infinite balls
    if (checkCheatKeyPress(Keyboard.KEY_I))
    {
      infinite = true;
    }

    // Tilt
    if (checkCheatKeyPress(Keyboard.KEY_T))
    {
      tilt();
    }

    // Tilt warning
    if (checkCheatKeyPress(Keyboard.KEY_W))
    {
      scoreDisplayController.setEffect(ScoreDisplayController.Effect.WARNING);
    }

    // Hit single button
    if (checkCheatKeyPress(Keyboard.KEY_B))
    {
      // Hits only the first unlit button per press, so repeated presses light the letters from
      // left to right.
      for (int i = 0; i < tableState.buttons.length; i++)
      {
        if (!tableState.buttons[i])
        {
          pinballEvent(PinballEventController.EventType.BUTTON, i);
          break;
        }
      }
    }

    // Middle ramp
    if (checkCheatKeyPress(Keyboard.KEY_G))
    {
      pinballEvent(EventType.MIDDLE_RAMP);
    }

    // Kill-all-audio-and-lights mode
    if (checkCheatKeyPress(Keyboard.KEY_K))
    {
      scoreDisplayController.setEffect(ScoreDisplayController.Effect.KILL_ALL_AUDIO_AND_LIGHTS);
      genericSounds.play(GenericSounds.Effect.VOICE_KILL_ALL_AUDIO_AND_LIGHTS);
      pinballEventDelayed(EventType.KILL_ALL_AUDIO_AND_LIGHTS, 2.5f);
    }

    // Enable kickbacks bonus
    if (checkCheatKeyPress(Keyboard.KEY_C))
    {
      pinballEvent(EventType.ENABLE_KICKBACKS);
    }
  }

  /**
   * Shows tilt, drops all pending events and lights, and notifies the listener. machineState is
   * not changed here. The FORCE_TILT_FINISHED event queued for 5 s later drops every active ball
   * only if the state is TILT by then, since only the tilt branch of pinballEvent acts on it.
   */
  private void tilt()
  {
    // Show tilt and clear events and lights
    scoreDisplayController.setEffect(ScoreDisplayController.Effect.TILT);
    // Cleared before FORCE_TILT_FINISHED is queued, so that event is the only one left pending.
    eventQueue.clear();
    lightEvents.clear();
    surfaceLights.reset();

    listener.tilt();

    pinballEventDelayed(EventType.FORCE_TILT_FINISHED, 5.0f);
    tableControls.getAmigaBall().setClosed(false);
  }

  /**
   * Keeps the flag and the lock pillar in step; the text appears only when the lock is enabled.
   */
  public void setLockEnabled(boolean lockEnabled)
  {
    tableState.lockEnabled = lockEnabled;
    tableControls.getLockPillar().set(lockEnabled);

    if (lockEnabled)
    {
      scoreDisplayController.scrollingText(Priority.SCROLLING_TEXT, "Lock enabled", true);
    }
  }

  public boolean isLockEnabled()
  {
    return tableState.lockEnabled;
  }

  /**
   * The flag and the gate are set together so the lights and the physics agree.
   */
  public void setTopFlipflopOpen(boolean open)
  {
    tableState.topFlipflopOpen = open;
    tableControls.getTopFlipflopGate().set(open);
  }

  /**
   * Append table state to an recording.
   */
  @Override
  public void serialize(DataOutput out) throws IOException
  {
    out.writeFloat(time);
    out.writeInt(nudgeFrame);

    tableState.serialize(out);

    for (Ball ball : allBalls)
    {
      ball.serialize(out);
    }
  }

  @Override
  public void deserialize(DataInput in) throws IOException
  {
    time = in.readFloat();
    nudgeFrame = in.readInt();

    tableState.deserialize(in);

    for (Ball ball : allBalls)
    {
      ball.deserialize(in);
    }
  }

  /**
   * Counts only active balls; locked balls waiting in the lock do not make it multiball.
   */
  private boolean isMultiball()
  {
    return activeBalls.size() > 1;
  }

  /**
   * Locks the only active ball; an assert checks this, but only when assertions are enabled. The
   * ball is marked LOCKED first so that lockedBalls.size() includes it, then it is shot upward
   * from the lock position. Because it leaves the active list without going through ballDropped,
   * the round does not end.
   */
  private void lockBall()
  {
    assert activeBalls.size() == 1;
    Ball ball = activeBalls.get(0);

    ball.setState(Ball.State.LOCKED);

    // Shoot ball up to lock pillar
    PhysicsObject physicsObject = ball.getPhysicsObject();
    physicsObject.setPosition(-0.1197f, 0.0135f, -0.91569996f);
    physicsObject.stop();
    physicsObject.applyImpulse(new Vector3f(0, 35, 0));

    // With three balls, for example, the first two locks leave inactive balls and queue
    // LOCKED_CONTINUE for a fresh ball; the third leaves none and queues START_MULTIBALL.
    boolean secondBall = inactiveBalls.isEmpty();

    // Simple lock for intro screen
    if (!simpleLock)
    {
      String text = "Ball " + String.valueOf(lockedBalls.size()) + " locked";
      scoreDisplayController.scrollingText(Priority.SCROLLING_TEXT, text, !secondBall);

      // Ball voices
      switch (lockedBalls.size())
      {
        case 1:
          genericSounds.play(GenericSounds.Effect.VOICE_VOTE_BALL_1_LOCKED);
          break;
        case 2:
          genericSounds.play(GenericSounds.Effect.VOICE_VOTE_BALL_2_LOCKED);
          break;
        case 3:
          genericSounds.play(GenericSounds.Effect.VOICE_VOTE_BALL_3_LOCKED);
          break;
      }

      setLockEnabled(false);

      // Start multiball when there are no inactive balls left
      if (secondBall)
      {
        // Multiball starts after the lock text has fully scrolled, while the next ball arrives
        // after 70% of the scroll.
        pinballEventDelayed(EventType.START_MULTIBALL, ScrollingText.getLength(text));
        tableControls.getTop().getLockRail().empty();
        setLockEnabled(false);
      }
      // Prepare for next ball
      else
      {
        pinballEventDelayed(EventType.LOCKED_CONTINUE, ScrollingText.getLength(text) * 0.7f);
      }
    }
  }

  /**
   * Only one extra ball can be held. Earning another while one is held pays 5 × MILLION =
   * 5,242,880 points instead, without the multiplier; endOfRoundFinished uses up the held one.
   */
  public void extraball(boolean showEffect, boolean playVoice)
  {
    if (tableState.isExtraball)
    {
      // Extraball substitute
      addScore(Score.EXTRABALL_SUBSTITUTE, ScoreClassification.OTHER, false);

      if (showEffect)
      {
        scoreDisplayController.setEffect(Priority.IMPORTANT, new ExtraballSubstituteEffect());
      }

      if (playVoice)
      {
        genericSounds.play(GenericSounds.Effect.VOICE_EXTRABALL_SUBSTITUTE);
      }
    }
    else
    {
      if (showEffect)
      {
        scoreDisplayController.setEffect(Priority.IMPORTANT, new ExtraballEffect());
      }

      if (playVoice)
      {
        genericSounds.play(GenericSounds.Effect.VOICE_EXTRABALL);
      }

      tableState.isExtraball = true;
    }
  }

  /**
   * Central dispatcher; the arguments are positional and their types depend on the event. In tilt,
   * only FORCE_TILT_FINISHED has an effect and every other event is dropped. Otherwise the current
   * mode sees the event first and may consume it. Event types without a case throw
   * IllegalArgumentException, so a new event type needs a case here.
   */
  @Override
  public void pinballEvent(EventType eventType, Object... arguments)
  {
    if (isTilt())
    {
      // Limited set of events when in tilt
      switch (eventType)
      {
        case FORCE_TILT_FINISHED:
          for (Ball ball : new ArrayList<Ball>(activeBalls))
          {
            ballDropped(ball);
          }
          break;
      }
    }
    else
    {
      if (tableState.currentMode != null && tableState.currentMode.handleEvent(eventType, arguments))
      {
        return;
      }

      switch (eventType)
      {
        case BALL_LAUNCHED:
          // The skill-shot window opens only if the award bit is set; the loser-retry window opens
          // on every launch.
          if ((tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT) != 0)
          {
            pinballEventDelayed(EventType.SKILL_SHOT_TIMEOUT, SKILL_SHOT_TIME);
          }
          pinballEventDelayed(EventType.LOSER_RETRY_TIMEOUT, LOSER_RETRY_TIME);
          break;

        case AMIGA_BALL:
        {
          // All award bits are read up front because setAmigaBallAward(0) below clears them.
          // Several can be collected in one hit, for example the lock and a skill shot together.
          boolean lockEnabled = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_ENABLE_LOCK) != 0;
          boolean millionAward = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_BIG_SCORE) != 0;
          boolean killAllAudioAndLights = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_KILL_ALL_AUDIO_AND_LIGHTS) != 0;
          boolean skillShot = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT) != 0;
          boolean jackpot = (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_JACKPOT) != 0;

          // Later awards override the release delay: 0.5 s by default, 1 s after enabling the
          // lock, 2 s after a skill shot and 2.5 s with kill-all. Example: a skill shot alone
          // reopens the ball after 2 s.
          float openAmigaBallTime = AMIGA_BALL_RELEASE_TIME;
          GenericSounds.Effect voiceEffect = null;
          boolean scored = false;

          if (lockEnabled)
          {
            if (!isMultiball() && !tableState.lockEnabled)
            {
              // Ball lock is opened
              setLockEnabled(true);

              openAmigaBallTime = 1.0f;
            }
          }

          // One million!
          if (millionAward)
          {
            addRoundScore(Score.AMIGA_BALL_BIG_SCORE, ScoreClassification.GOTOS);

            scored = true;
            scoreDisplayController.staticText(Priority.IMPORTANT, "1 Million", 1000);
          }

          // Skill shot
          if (skillShot)
          {
            tableState.skillShots++;
            // The nth skill shot of the game is worth n × 65,536, so the second pays 131,072.
            int skillShotScore = Score.SKILL_SHOT * tableState.skillShots;
            addRoundScore(skillShotScore, ScoreClassification.GENERIC);
            scored = true;

            scoreDisplayController.setEffect(Priority.FLASH, createEffectWithScore(new SkillShotEffect(), skillShotScore));

            voiceEffect = GenericSounds.Effect.VOICE_SKILL_SHOT;

            // Cancel losers retry
            pinballEvent(EventType.LOSER_RETRY_TIMEOUT);

            openAmigaBallTime = 2.0f;
          }

          if (killAllAudioAndLights)
          {
            scoreDisplayController.setEffect(ScoreDisplayController.Effect.KILL_ALL_AUDIO_AND_LIGHTS);
            // No additional score
            voiceEffect = GenericSounds.Effect.VOICE_KILL_ALL_AUDIO_AND_LIGHTS;
            openAmigaBallTime = 2.5f;

            // The mode starts after the same 2.5 s that the voice and the display effect get.
            pinballEventDelayed(EventType.KILL_ALL_AUDIO_AND_LIGHTS, openAmigaBallTime);
          }

          // Jackpot
          if (jackpot)
          {
            scoreDisplayController.setEffect(Priority.SCROLLING_TEXT, null);
            jackpot();
          }

          // The 4,096 base award is paid when neither the million nor a skill shot scored, which
          // includes jackpot and kill-all hits.
          if (!scored)
          {
            addRoundScore(Score.AMIGA_BALL_NORMAL, ScoreClassification.GOTOS);
          }

          if (voiceEffect != null)
          {
            genericSounds.play(voiceEffect);
          }

          // Clearing the award closes the Amiga ball. OPEN_AMIGA_BALL reopens it after the chosen
          // delay, and CLOSE_AMIGA_BALL closes it again 0.5 s later if no new award has arrived.
          setAmigaBallAward(0);

          if (!simpleEffect)
          {
            pinballEventDelayed(EventType.OPEN_AMIGA_BALL, openAmigaBallTime);
          }
          break;
        }

        case BLINK_LIGHT:
        {
          SurfaceLightKey key = (SurfaceLightKey) arguments[0];
          // The optional second argument is the blink length in seconds as a Float; the default is
          // 1 s.
          float duration = arguments.length >= 2 ? (Float) arguments[1] : 1.0f;

          lightEvents.put(key, SurfaceLights.LightState.BLINK_FAST);

          // Each blink schedules its own LIGHT_EVENT_FINISHED, which removes the key from
          // lightEvents.
          pinballEventDelayed(EventType.LIGHT_EVENT_FINISHED, duration, key);
          break;
        }

        case BUMPER:
          // Bumpers and spinners first raise MEDIUM_TARGET, which moves the selected demo effect
          // on by one.
          pinballEvent(EventType.MEDIUM_TARGET);
          addRoundScore(Score.BUMPER, ScoreClassification.GENERIC);
          break;

        case BUTTON:
        {
          int buttonIndex = (Integer) arguments[0];

          Button button = tableControls.getButtons()[buttonIndex];
          tableState.buttons[buttonIndex] = true;
          button.set(true);
          addRoundScore(Score.BUTTON_HIT, ScoreClassification.GENERIC);

          // Check if all buttons are hit
          char[] str = "DEMOCOMPO".toCharArray();
          boolean allHit = true;
          int i = 0;
          for (boolean hit : tableState.buttons)
          {
            if (!hit)
            {
              allHit = false;
              str[i] = ' ';
            }
            i++;
          }
          scoreDisplayController.staticText(Priority.FLASH, new String(str), allHit ? 1000 : 500);

          // All hit, close buttons after a while
          if (allHit)
          {
            pinballEvent(EventType.BLINK_LIGHT, SurfaceLightKey.BUTTONS);
            pinballEventDelayed(EventType.RESET_BUTTONS, 1.0f);

            addRoundScore(Score.ALL_BUTTONS_HIT, ScoreClassification.GENERIC);

            // Completing the letters makes a demo effect collectable only when no jackpot is
            // pending.
            if ((tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_JACKPOT) == 0)
            {
              tableState.effectAvailable = true;
            }
          }
          break;
        }

        case RESET_BUTTONS:
        {
          Button[] buttons = tableControls.getButtons();
          for (int i = 0; i < tableState.buttons.length; i++)
          {
            tableState.buttons[i] = false;
            buttons[i].set(false);
          }

          // Ask user to start an demo effect
          scoreDisplayController.scrollingText(Priority.IMPORTANT, "Collect demo effect", true);

          // Keep top flipflop open
          tableState.topFlipflopTimer = 0;
          // With the timer at zero, updateTimers does not close the gate; it stays open until the
          // top jumper captures a ball or a default-lane pass starts a new timer.
          setTopFlipflopOpen(true);
          break;
        }

        case GATE_OPEN:
          tableControls.getAmigaBall().setClosed(false);
          break;

        case SLINGSHOT:
          addRoundScore(Score.SLINGSHOT, ScoreClassification.GENERIC);
          break;

        case SPINNER:
          pinballEvent(EventType.MEDIUM_TARGET);
          addRoundScore(Score.SPINNER_ROUND, ScoreClassification.GENERIC);
          break;

        case KICKBACK:
        {
          // The flag is set now and cleared 0.2 s later by CLOSE_KICKBACK, so after a trigger the
          // kickback ends up closed whatever its earlier state.
          int index = (Integer) arguments[0];
          tableState.kickbacksEnabled[index] = true;
          pinballEventDelayed(EventType.CLOSE_KICKBACK, 0.2f, index);

          genericSounds.play(GenericSounds.Effect.KICKBACK);
          break;
        }

        case CLOSE_KICKBACK:
        {
          int index = (Integer) arguments[0];
          tableState.kickbacksEnabled[index] = false;
          break;
        }

        case LOCK_PRE_TRIGGER:
          // Both lock triggers act only while the lock is enabled.
          if (tableState.lockEnabled)
          {
            if (!simpleLock)
            {
              cameraController.setView(PinballCameraController.Destination.BALL_LOCK);
            }
          }
          break;

        case LOCK_TRIGGER:
          if (tableState.lockEnabled)
          {
            // Lock the ball on the next update
            pinballEventAsync(EventType.LOCKED);
          }
          break;

        case LOCKED:
          // Each locked ball pays 131,072 points.
          addRoundScore(Score.BALL_LOCKED, ScoreClassification.MULTIBALL);
          lockBall();
          break;

        case LOCKED_CONTINUE:
          // Return camera
          pinballEvent(EventType.RESET_CAMERA);
          // The new ball gets a skill-shot chance.
          addBall(false);
          break;

        case START_MULTIBALL:
        {
          // Activate locked balls
          for (Ball ball : new ArrayList<Ball>(lockedBalls))
          {
            // The loop runs over a copy because setState moves each ball out of the locked list.
            ball.setState(Ball.State.ACTIVE);
          }

          scoreDisplayController.setEffect(Priority.SCROLLING_TEXT, null);
          scoreDisplayController.setEffect(Priority.IMPORTANT, new MultiballEffect());
          genericSounds.play(GenericSounds.Effect.VOICE_MULTIBALL);
          setLockEnabled(false);

          pinballEventDelayed(EventType.RESET_CAMERA, 2.0f);

          addRoundScore(Score.MULTIBALL, ScoreClassification.MULTIBALL);
          break;
        }

        case EXTRABALL:
        {
          // 65,536 points are paid in every case, plus the substitute amount if an extra ball is
          // already held.
          addRoundScore(Score.EXTRABALL, ScoreClassification.GENERIC);
          // The optional Boolean argument defaults to showing the effect when absent; the voice
          // always plays.
          boolean showEffect = arguments.length == 0 || (Boolean) arguments[0];
          extraball(showEffect, true);
          break;
        }

        case LIGHT_EVENT_FINISHED:
        {
          SurfaceLightKey key = (SurfaceLightKey) arguments[0];
          lightEvents.remove(key);
          break;
        }

        case OPEN_AMIGA_BALL:
          tableControls.getAmigaBall().setClosed(false);

          pinballEventDelayed(EventType.CLOSE_AMIGA_BALL, AMIGA_BALL_RELEASE_TIME);
          break;

        case CLOSE_AMIGA_BALL:
          // The ball is closed only when no award has been set since the hit, so a new award keeps
          // the Amiga ball open.
          if (tableState.amigaBallAward == 0)
          {
            tableControls.getAmigaBall().setClosed(true);
          }
          break;

        case SKILL_SHOT_TIMEOUT:
          // Clearing the bit turns off the skill-shot light on the next frame and makes a later
          // Amiga ball hit an ordinary one.
          tableState.amigaBallAward &= ~PinballTableState.AMIGA_BALL_AWARD_SKILL_SHOT;
          break;

        case LOSER_RETRY_TIMEOUT:
          // Greetings, gotos, ducks and skill shots also raise this event directly, which ends the
          // retry window early.
          if (tableState.loserRetryEnabled)
          {
            tableState.loserRetryEnabled = false;
          }
          break;

        case RESET_CAMERA:
          cameraController.resetView();
          break;

        case TRIPLE_GATEWAY_TRIGGER:
        {
          int index = (Integer) arguments[0];

          // Completion is checked only when tripleGatewayTriggered returns true, and it needs
          // every light to be on.
          if (tableState.tripleGatewayTriggered(index))
          {
            // All lights on?
            boolean allOn = true;
            for (boolean on : tableState.tripleGatewayLights)
            {
              allOn &= on;
            }

            if (allOn)
            {
              pinballEvent(EventType.TRIPLE_GATEWAY_COMPLETE);
            }
          }
          break;
        }

        case TRIPLE_GATEWAY_COMPLETE:
        {
          pinballEvent(EventType.BLINK_LIGHT, SurfaceLightKey.TRIPLE_GATEWAY);
          // One second, the same as the default BLINK_LIGHT length, so the lights derived from the
          // state return as the blink ends.
          tableState.tripleGatewayBlinkTimer = 1.0f;

          for (int i = 0; i < tableState.tripleGatewayLights.length; i++)
          {
            tableState.tripleGatewayLights[i] = false;
          }

          // Show greetings effect
          tableState.greetings++;

          // The nth completion of the game is worth n × 65,536, so the third pays 196,608.
          int greetings = Score.GREETINGS * tableState.greetings;
          scoreDisplayController.setEffect(Priority.IMPORTANT, createEffectWithScore(new Greetings(greetingsIndex), greetings));
          greetingsIndex = (greetingsIndex + 1) % Greetings.GROUP_COUNT;

          // All greetings are collected, blink greetings light and award extra ball
          List<SurfaceLight> greetingsBulletLights = surfaceLights.getAll(SurfaceLightKey.GREETINGS_BULLETS);
          // The test is for equality, so the extra ball comes on the completion that brings the
          // count exactly to the number of bullet lights.
          if (tableState.greetings == greetingsBulletLights.size())
          {
            pinballEvent(EventType.BLINK_LIGHT, SurfaceLightKey.GREETINGS_TEXT, 0.4f);

            pinballEventDelayed(EventType.EXTRABALL, 2.0f);
          }

          addRoundScore(greetings, ScoreClassification.GREETINGS);

          genericSounds.play(GenericSounds.Effect.VOICE_GREETINGS);

          // Cancel losers retry
          pinballEvent(EventType.LOSER_RETRY_TIMEOUT);
          break;
        }

        case MIDDLE_RAMP:
        {
          // Each pass adds one to gotos and shows ten times the count, for example "GOTO 70" on
          // the seventh.
          tableState.gotos++;
          String text = "GOTO " + String.valueOf(tableState.gotos * 10);
          scoreDisplayController.staticText(Priority.FLASH, text, 1000);

          // Every tenth pass awards the big score, every fifth that is not a tenth awards
          // kill-all, and all other passes award the lock; passes 5, 7 and 10 give kill-all, lock
          // and big score. Awards pile up until the Amiga ball is hit.
          if (tableState.gotos % 10 == 0)
          {
            setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_BIG_SCORE);
          }
          else if (tableState.gotos % 5 == 0)
          {
            setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_KILL_ALL_AUDIO_AND_LIGHTS);
          }
          else
          {
            setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_ENABLE_LOCK);
          }

          addRoundScore(Score.MIDDLE_RAMP, ScoreClassification.GOTOS);

          // Cancel losers retry
          pinballEvent(EventType.LOSER_RETRY_TIMEOUT);
          break;
        }

        case MIDDLE_JUMPER:
        {
          Ball ball = (Ball) arguments[0];

          // Scores only when the ball was not already held by a magnet. The multiplier goes 1, 2,
          // 4; after that each jumper adds 32,768 to extraBonus, which the end-of-round multiplier
          // then scales to 131,072 per jumper at 4x.
          if (activateMagnet(PinballTableState.MagnetID.MIDDLE_JUMPER, ball, 0.8f))
          {
            pinballEvent(EventType.BLINK_LIGHT, SurfaceLightKey.MIDDLE_JUMPER, 0.5f);

            addRoundScore(Score.MIDDLE_JUMPER, ScoreClassification.GENERIC);

            String text;
            if (tableState.bonusMultiplier == 1)
            {
              text = "2x vote\npower";
              tableState.bonusMultiplier = 2;
              genericSounds.play(GenericSounds.Effect.VOICE_VOTE_X2);
            }
            else if (tableState.bonusMultiplier == 2)
            {
              text = "4x vote\npower";
              tableState.bonusMultiplier = 4;
              genericSounds.play(GenericSounds.Effect.VOICE_VOTE_X4);
            }
            else
            {
              text = ScoreDisplay.formatScore(Score.FULL_VOTE_POWER) + "\nextra votes";
              tableState.extraBonus += Score.FULL_VOTE_POWER;
            }
            scoreDisplayController.staticText(Priority.FLASH, text, 2000);
          }
          break;
        }

        case MIDDLE_JUMPER_SHOOT:
        {
          Ball ball = (Ball) arguments[0];

          PhysicsObject physicsObject = ball.getPhysicsObject();
          // The ball is stopped before the upward impulse so each shot starts from rest.
          physicsObject.stop();
          physicsObject.applyImpulse(new Vector3f(0, 33, 0));

          genericSounds.play(GenericSounds.Effect.MIDDLE_JUMPER);
          break;
        }

        case TOP_AREA_JUMPER:
        {
          Ball ball = (Ball) arguments[0];

          float magnetDuration;
          // With an effect collectable, the ball is held for 4 s while the effect starts;
          // otherwise it is held for 2 s with the outdoor compo award. These events fire even if
          // the magnet does not capture the ball.
          if (tableState.effectAvailable)
          {
            // Start the available demo effect
            pinballEvent(EventType.DEMO_EFFECT_ACHIEVED);

            magnetDuration = 4.0f;
          }
          else
          {
            pinballEvent(EventType.OUTDOOR_COMPO);
            magnetDuration = 2.0f;
          }

          if (activateMagnet(PinballTableState.MagnetID.TOP_AREA_JUMPER, ball, magnetDuration))
          {
            addRoundScore(Score.TOP_AREA_JUMPER, ScoreClassification.GENERIC);

            // Capturing the ball closes the top gate.
            setTopFlipflopOpen(false);
          }
          break;
        }

        case TOP_AREA_JUMPER_SHOOT:
        {
          Ball ball = (Ball) arguments[0];
          ball.getPhysicsObject().applyImpulse(new Vector3f(0, 25.0f, 0));

          genericSounds.play(GenericSounds.Effect.TOP_AREA_JUMPER);
          break;
        }

        case TOP_AREA_DEFAULT_LANE:
          // Each pass restarts a 6 s window; updateTimers closes the gate when a window runs out
          // without another pass.
          if (tableState.topFlipflopTimer > 0)
          {
            tableState.topFlipflopCounter--;
          }
          else
          {
            tableState.topFlipflopCounter = 1;
          }
          if (tableState.topFlipflopCounter <= 1)
          {
            setTopFlipflopOpen(true);
          }
          tableState.topFlipflopTimer = 6.0f;

          addRoundScore(Score.TOP_AREA_RAMP, ScoreClassification.GENERIC);
          break;

        case SCORE:
          // Lets other code add points; the arguments are an Integer amount and a
          // ScoreClassification.
          addRoundScore((Integer) arguments[0], (ScoreClassification) arguments[1]);
          break;

        case DUCK:
          scoreDisplayController.staticText(Priority.FLASH, "Quack!", 300);
          // Ducks score nothing at once; each adds 16,384 to the end-of-round bonus before the
          // multiplier.
          tableState.ducks++;

          // Cancel losers retry
          pinballEvent(EventType.LOSER_RETRY_TIMEOUT);
          break;

        case DUCK_SPECIAL:
          scoreDisplayController.staticText(Priority.SPECIAL_MODE_FLASH, "3 Quacks", 500);
          tableState.ducks += 3;
          break;

        case DEMO_EFFECT_ACHIEVED:
        {
          // Needs a selected effect, that is, currentDemoEffect other than -1, because the index
          // is used on the achievement array.
          if (simpleEffect)
          {
            // Simple
            tableState.demoEffectsAchieved[tableState.currentDemoEffect] = true;
            tableState.shiftCurrentDemoEffect(1);

            genericSounds.play(GenericSounds.Effect.SPINNER);
          }
          else
          {
            tableState.demoEffectsAchieved[tableState.currentDemoEffect] = true;

            // The index is mapped to DemoEffect by ordinal.
            DemoEffect effect = DemoEffect.values()[tableState.currentDemoEffect];

            // Update lights for the achieved effect
            updateTableLights(0.0f);

            addRoundScore(Score.DEMO_EFFECT_ACHIEVED, ScoreClassification.DEMO_EFFECTS);

            switch (effect)
            {
              case PLASMA:
              {
                startMode(new SmallTargetsMode(surfaceLights, this));
                break;
              }

              case FLAME:
              {
                startMode(new RampsMode(surfaceLights, this, modeLengthMultiplier));
                break;
              }

              case CUBE:
              {
                // The cube pays MILLION on top of the 262,144 for achieving the effect.
                addRoundScore(Score.BIG_REWARD, ScoreClassification.DEMO_EFFECTS);
                scoreDisplayController.setEffect(Priority.SPECIAL_MODE, new CubeEffect(new String[] {"1 million"}));
                break;
              }

              case STARFIELD:
              {
                startMode(new DuckHuntMode(surfaceLights, this));
                break;
              }

              case FRACTAL:
              {
                scoreDisplayController.setEffect(Priority.SPECIAL_MODE, new FractalEffect(new String[] {"Extra ball"}));
                // The false argument keeps EXTRABALL from showing its own effect over the fractal
                // text.
                pinballEventDelayed(EventType.EXTRABALL, 1.7f, false);
                break;
              }

              case COPPERBARS:
                startMode(new EverythingMultipliedMode(this));
                break;
            }

            // Once every effect is achieved, the jackpot award is set, and CHECK_COMPO_CATEGORY
            // runs 34 s later, which ends the jackpot chance and moves to the next compo category.
            if (tableState.isAllDemoEffectsAchieved())
            {
              // Start jackpot mode
              setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_JACKPOT);
              pinballEventDelayed(EventType.CHECK_COMPO_CATEGORY, 34);
            }

            tableState.shiftCurrentDemoEffect(1);

            // The shift comes after the mode has started, so the marker points at the next effect.
            tableState.effectAvailable = false;
          }
          break;
        }

        case KILL_ALL_AUDIO_AND_LIGHTS:
        {
          startMode(new KillAllAudioAndLightsMode(surfaceLights, this, modeLengthMultiplier));
          break;
        }

        case OUTDOOR_COMPO:
          // The display effect runs for 3 s, and the kickbacks are enabled after 2 s.
          scoreDisplayController.setEffect(Priority.FLASH, new EffectSequence(new StaticText("Outdoor\ncompo", 1000), new StaticText("Kickbacks\nenabled", 2000)));
          addRoundScore(Score.OUTDOOR_COMPO, ScoreClassification.GENERIC);

          pinballEventDelayed(EventType.ENABLE_KICKBACKS, 2.0f);
          break;

        case CHECK_COMPO_CATEGORY:
          checkCompoCategory();
          break;

        case ENABLE_KICKBACKS:
          // Every kickback is enabled, and their lights blink for 0.3 s.
          for (int i = 0; i < tableState.kickbacksEnabled.length; i++)
          {
            tableState.kickbacksEnabled[i] = true;
          }
          pinballEvent(EventType.BLINK_LIGHT, SurfaceLightKey.KICKBACK, 0.3f);
          break;

        case SHOOT_BALL:
        {
          // Adds a ball without a skill shot if none is active, then places the first active ball
          // and applies the impulse; the arguments are the Vector3f position and the impulse. It
          // also ends ball hiding.
          if (activeBalls.isEmpty())
          {
            addBall(true);
          }

          Ball ball = activeBalls.get(0);
          ballHidden = false;

          PhysicsObject physicsObject = ball.getPhysicsObject();
          Vector3f pos = (Vector3f) arguments[0];
          physicsObject.setPosition(pos.x, pos.y, pos.z);
          physicsObject.stop();

          Vector3f force = (Vector3f) arguments[1];
          physicsObject.applyImpulse(force);
          break;
        }

        case GAME_OVER_FINISHED:
          listener.gameOverFinished();
          break;

        case GAME_OVER_FINISHED2:
          scoreDisplayController.setEffect(ScoreDisplayController.Effect.IDLE);
          break;

        case FORCE_TILT_FINISHED:
        // Accepted outside tilt without any action, so they do not reach the default case.
        case TOP_RAMP:
          break;

        case MEDIUM_TARGET:
          // Moves the selected demo effect on by one.
          tableState.shiftCurrentDemoEffect(1);
          break;

        default:
          throw new IllegalArgumentException("Unhandled pinball event");
      }
    }
  }

  /**
   * Plays the given effect, then shows "+" with the formatted score for 1000 ms.
   */
  private static EffectSequence createEffectWithScore(ScoreDisplayEffect effect, int score)
  {
    return new EffectSequence(effect, new StaticText("+" + ScoreDisplay.formatScore(score), 1000));
  }

  public boolean isAmigaBallJackpot()
  {
    return (tableState.amigaBallAward & PinballTableState.AMIGA_BALL_AWARD_JACKPOT) != 0;
  }

  /**
   * The compo category picks the award: 2 gives the uber jackpot (16 × MILLION), 1 the super
   * jackpot (8 ×) and any other value the plain jackpot (4 ×). It is added without the score
   * multiplier but still counts toward roundScore, and the jackpot bit is cleared.
   */
  public void jackpot()
  {
    // Start jackpot
    EffectSequence sequence;
    GenericSounds.Effect voice;
    int score;

    if (tableState.compoCategory == 2)
    {
      voice = GenericSounds.Effect.VOICE_UBER_JACKPOT;
      sequence = new EffectSequence(new UberJackpotEffect(), new StaticText("16 millions", 1000));
      score = Score.UBER_JACKPOT;
    }
    else if (tableState.compoCategory == 1)
    {
      voice = GenericSounds.Effect.VOICE_SUPER_JACKPOT;
      sequence = new EffectSequence(new SuperJackpotEffect(), new StaticText("8 millions", 1000));
      score = Score.SUPER_JACKPOT;
    }
    else
    {
      voice = GenericSounds.Effect.VOICE_JACKPOT;
      sequence = new EffectSequence(new JackpotEffect(), new StaticText("4 millions", 1000));
      score = Score.JACKPOT;
    }

    genericSounds.play(voice);
    scoreDisplayController.setEffect(Priority.SPECIAL_MODE_FLASH, sequence);
    addRoundScore(score, ScoreClassification.DEMO_EFFECTS, false);

    tableState.amigaBallAward &= ~PinballTableState.AMIGA_BALL_AWARD_JACKPOT;
  }

  private void addRoundScore(int amount, ScoreClassification classification)
  {
    addRoundScore(amount, classification, true);
  }

  /**
   * With multiplyScore set, both the round score and the game score get amount × scoreMultiplier.
   * Example: with a multiplier of 4, a 512-point bumper adds 2,048 to each.
   */
  private void addRoundScore(int amount, ScoreClassification classification, boolean multiplyScore)
  {
    tableState.roundScore += amount * (multiplyScore ? tableState.scoreMultiplier : 1);
    addScore(amount, classification, multiplyScore);
  }

  /**
   * The game score gets amount × multiplier, but the classification bucket gets only the raw
   * amount; when a multiplier applies, amount × 3 goes to DEMO_EFFECTS. With a multiplier of 4 and
   * 512 points, GENERIC gets 512 and DEMO_EFFECTS 1,536, which together make the 2,048 scored.
   */
  private void addScore(int amount, ScoreClassification classification, boolean multiplyScore)
  {
    int multiplier = (multiplyScore ? tableState.scoreMultiplier : 1);

    tableState.score += amount * multiplier;

    // A missing bucket starts at zero before the addition.
    if (!scoreClassifications.containsKey(classification))
    {
      scoreClassifications.put(classification, 0L);
    }
    scoreClassifications.put(classification, scoreClassifications.get(classification) + amount);

    if (multiplier != 1)
    {
      scoreClassifications.put(ScoreClassification.DEMO_EFFECTS, scoreClassifications.get(ScoreClassification.DEMO_EFFECTS) + (amount * 3));
    }
  }

  /**
   * If the ball is already held, returns false and changes nothing, so the first magnet's timer
   * runs out undisturbed. Otherwise the magnet and hold time are stored under the ball's index,
   * and updateBalls does the holding.
   */
  public boolean activateMagnet(PinballTableState.MagnetID magnetID, Ball ball, float duration)
  {
    // Hold ball at magnet
    int ballIndex = ball.getIndex();
    if (tableState.magnetTimer[ballIndex] == 0)
    {
      // The ball is frozen at the magnet position while the timer runs.
      tableState.magnetIDs[ballIndex] = magnetID;
      tableState.magnetTimer[ballIndex] = duration;
      ball.getPhysicsObject().stop();
      return true;
    }
    return false;
  }

  /**
   * Sets the mode and switches the music to mode style; from then on the mode sees events first,
   * may take over the lights and is updated each frame.
   */
  public void startMode(LogicMode mode)
  {
    tableState.currentMode = mode;
    listener.switchMusicStyle(true);
  }

  /**
   * Needs a current mode, and its callers check for null. cleanup() runs before the reference is
   * dropped, and the music returns to game style.
   */
  public void stopMode()
  {
    tableState.currentMode.cleanup();
    tableState.currentMode = null;
    listener.switchMusicStyle(false);
  }

  /**
   * Zero clears every award bit and closes the Amiga ball; any other value is ORed into the
   * existing bits and opens it, so awards pile up until the next Amiga ball hit.
   */
  public void setAmigaBallAward(int award)
  {
    if (award == 0)
    {
      tableControls.getAmigaBall().setClosed(true);
      tableState.amigaBallAward = 0;
    }
    else
    {
      tableControls.getAmigaBall().setClosed(false);
      tableState.amigaBallAward |= award;
    }
  }

  @Override
  public void pinballEventAsync(EventType eventType, Object... arguments)
  {
    // Zero delay means the event fires at the next updateEvents, not inside the current call
    // chain.
    eventQueue.add(new EventQueueEntry(0, eventType, arguments));
  }

  @Override
  public void pinballEventDelayed(EventType eventType, float delay, Object... arguments)
  {
    // The delay is in seconds of update time; the event is lost if the queue is cleared first.
    eventQueue.add(new EventQueueEntry(delay, eventType, arguments));
  }

  @Override
  public boolean isTilt()
  {
    return machineState == PinballMachineState.TILT;
  }

  /**
   * Entering IDLE also drops pending events and light events, shows the idle display and
   * deactivates every ball.
   */
  public void setMachineState(PinballMachineState machineState)
  {
    this.machineState = machineState;

    if (machineState == PinballMachineState.IDLE)
    {
      // Clear events and lights
      eventQueue.clear();
      lightEvents.clear();

      // Set score display to IDLE
      scoreDisplayController.setEffect(ScoreDisplayController.Effect.IDLE);

      // Remove balls
      for (Ball ball : new ArrayList<Ball>(allBalls))
      {
        ball.setState(Ball.State.INACTIVE);
      }
    }
  }

  public void setCheatKeysEnabled(boolean cheatKeysEnabled)
  {
    this.cheatKeysEnabled = cheatKeysEnabled;
  }

  public void setListener(Listener listener)
  {
    this.listener = listener;
  }

  /**
   * True once no ball is active; after a tilt this happens when FORCE_TILT_FINISHED has dropped
   * them.
   */
  public boolean isTiltFinished()
  {
    return activeBalls.isEmpty();
  }

  public long getScore()
  {
    return tableState.score;
  }

  public PinballTableControls getTableControls()
  {
    return tableControls;
  }

  public PinballTableState getTableState()
  {
    return tableState;
  }

  public ScoreDisplayController getScoreDisplayController()
  {
    return scoreDisplayController;
  }

  /**
   * Applies to scoring calls that have multiplyScore set; startRound resets it to 1.
   */
  public void setScoreMultiplier(int scoreMultiplier)
  {
    tableState.scoreMultiplier = scoreMultiplier;
  }

  public PinballMachineState getMachineState()
  {
    return machineState;
  }

  /**
   * Runs the scripted steps of the introduction, mostly queued SHOOT_BALL events from the shared
   * launch point plus camera moves. Several steps set flags (ballHidden, simpleLock, simpleEffect,
   * modeLengthMultiplier) that change how the normal events behave.
   */
  public void introductionEvent(Introduction.EventType eventType)
  {
    Vector3f ballPosition = new Vector3f(-0.018700004f, 0.0135f, -0.065f);

    switch (eventType)
    {
      case HIDE_BALL:
        ballHidden = true;
        // Ball 0 keeps its state and all the others become inactive, which leaves at most one ball
        // in play.
        for (int i = 1; i < allBalls.size(); i++)
        {
          allBalls.get(i).setState(Ball.State.INACTIVE);
        }
        break;

      case KILL_ALL_AUDIO_AND_LIGHTS:
        setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_KILL_ALL_AUDIO_AND_LIGHTS);

        pinballEvent(EventType.SHOOT_BALL, new Vector3f(-0.07745001f, 0.0135f, -0.884f), new Vector3f());

        modeLengthMultiplier = 0.5f;
        break;

      case EFFECT:
        pinballEventDelayed(EventType.SHOOT_BALL, 0, ballPosition, new Vector3f(-11, 0, -45));
        pinballEventDelayed(EventType.RESET_CAMERA, 5.0f);

        modeLengthMultiplier = 0.5f;

        // Selects demo effect index 1 before the queued shot fires.
        tableState.currentDemoEffect = 1;
        break;

      case BUTTONS:
      {
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_BUTTONS);
        Button[] buttons = tableControls.getButtons();
        for (int i = 0; i < tableState.buttons.length; i++)
        {
          tableState.buttons[i] = false;
          buttons[i].set(false);
        }

        pinballEventDelayed(EventType.SHOOT_BALL, 1.0f, ballPosition, new Vector3f(-10, 0, -20));
        pinballEventDelayed(EventType.SHOOT_BALL, 2.7f, ballPosition, new Vector3f(11, 0, -20));
        pinballEventDelayed(EventType.SHOOT_BALL, 4.5f, ballPosition, new Vector3f(-3.5f, 0, -27));
        pinballEventDelayed(EventType.SHOOT_BALL, 6.0f, ballPosition, new Vector3f(1.9f, 0, -30));
        break;
      }

      case DUCKS:
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_DUCKS);
        pinballEventDelayed(EventType.SHOOT_BALL, 1.0f, ballPosition, new Vector3f(0.08f, 0, -39));
        break;

      case MIDDLE_JUMPER:
        tableState.bonusMultiplier = 2;
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_MIDDLE_JUMPER);
        pinballEventDelayed(EventType.SHOOT_BALL, 2.0f, ballPosition, new Vector3f(2, 0, -26));
        break;

      case GREETINGS:
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_GREETINGS);
        tableState.tripleGatewayLights[0] = false;
        tableState.tripleGatewayLights[1] = true;
        tableState.tripleGatewayLights[2] = false;
        pinballEventDelayed(EventType.SHOOT_BALL, 1.0f, ballPosition, new Vector3f(5, 0, -23));
        pinballEventDelayed(EventType.SHOOT_BALL, 3.0f, ballPosition, new Vector3f(0, 0, -10));
        break;

      case LOCK_AMIGA_BALL:
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_BEFORE_LOCK);
        setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_ENABLE_LOCK);
        pinballEventDelayed(EventType.SHOOT_BALL, 1.0f, ballPosition, new Vector3f(-2, 0, -30));
        break;

      case LOCK_CAMERA:
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_LOCK_RAMP);
        break;

      case LOCK_RAMP:
        simpleLock = true;
        tableControls.getAmigaBall().setClosed(false);
        setLockEnabled(true);
        pinballEvent(PinballEventController.EventType.SHOOT_BALL, ballPosition, new Vector3f(-12, 0, -38));
        break;

      case LOCK_RAMP_DIRECT:
        cameraController.setView(PinballCameraController.Destination.BALL_LOCK);
        simpleLock = true;
        // Sets the flag and the pillar directly instead of calling setLockEnabled, which would
        // also show the "Lock enabled" text.
        tableState.lockEnabled = true;
        tableControls.getLockPillar().set(true);
        pinballEvent(PinballEventController.EventType.SHOOT_BALL, new Vector3f(0, 0.0135f, -1.15825f), new Vector3f());
        break;

      case MULTIBALL:
        simpleLock = false;
        pinballEvent(PinballEventController.EventType.SHOOT_BALL, new Vector3f(0, 0.0135f, -1.15825f), new Vector3f());
        break;

      case EFFECT_LIGHTS:
      {
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_EFFECT_LIGHTS);

        // Award individual demo effects
        tableState.currentDemoEffect = 0;
        tableState.compoCategory = 0;
        tableState.effectAvailable = true;
        Arrays.fill(tableState.demoEffectsAchieved, false);
        simpleEffect = true;
        // Seventeen events start at 1.5 s and follow every 0.2 s up to 4.7 s; the two
        // CHECK_COMPO_CATEGORY steps at 2.3 s and 3.5 s move the compo category on if every effect
        // has been marked by then.
        float offset = 1.5f;
        float timing = 0.2f;
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 0));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 1));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 2));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 3));

        pinballEventDelayed(EventType.CHECK_COMPO_CATEGORY, offset + (timing * 4));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 5));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 6));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 7));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 8));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 9));

        pinballEventDelayed(EventType.CHECK_COMPO_CATEGORY, offset + (timing * 10));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 11));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 12));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 13));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 14));

        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 15));
        pinballEventDelayed(EventType.DEMO_EFFECT_ACHIEVED, offset + (timing * 16));
        break;
      }

      case JACKPOT:
        cameraController.setView(PinballCameraController.Destination.INTRODUCTION_JACKPOT);
        setAmigaBallAward(PinballTableState.AMIGA_BALL_AWARD_JACKPOT);
        // The jackpot award is set now, and the ball is shot 3 s later.
        pinballEventDelayed(EventType.SHOOT_BALL, 3.0f, ballPosition, new Vector3f(-2, 0, -30));
        break;
    }
  }

  /**
   * A FilteredList over the shared ball list that accepts the balls whose state equals the one
   * given at construction.
   */
  private static class BallStateList extends FilteredList<Ball>
  {
    public BallStateList(List<Ball> list, final Ball.State state)
    {
      super(list, new Filter<Ball>()
      {
        @Override
        public boolean accept(Ball obj)
        {
          return obj.getState() == state;
        }
      });
    }
  }
}
