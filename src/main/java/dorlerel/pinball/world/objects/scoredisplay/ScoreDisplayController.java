/*
 * Chooses what the score display shows by keeping one effect slot per Priority. Each update draws
 * the BACKGROUND effect, then only the highest non-empty slot, and commits the picture. It then
 * advances every slot and empties those whose calculate reports finished. Game code fills slots
 * through setEffect, the text helpers and the named Effect values, and feeds in the score that the
 * score counter reads on each update.
 */
package dorlerel.pinball.world.objects.scoredisplay;

import dorlerel.pinball.Theme;
import dorlerel.pinball.world.objects.scoredisplay.effects.IdleText;
import dorlerel.pinball.world.objects.scoredisplay.effects.KillAllAudioAndLightsEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.ScoreCounter;
import dorlerel.pinball.world.objects.scoredisplay.effects.ScrollingText;
import dorlerel.pinball.world.objects.scoredisplay.effects.StaticText;
import dorlerel.pinball.world.objects.scoredisplay.effects.TiltEffect;
import dorlerel.pinball.world.objects.scoredisplay.effects.WarningEffect;

public class ScoreDisplayController {
   private final ScoreDisplaySystem scoreDisplaySystem;
   private final ScoreDisplayEffect idle;
   private final ScoreCounter scoreCounter = new ScoreCounter();
   private final ScoreDisplayEffect killAllAudioAndLights = new KillAllAudioAndLightsEffect();
   private final ScoreDisplayEffect tilt = new TiltEffect();
   private final ScoreDisplayEffect warning = new WarningEffect();
   private long score = 0L;
   private ScoreDisplayEffect[] currentEffects;

   public ScoreDisplayController(ScoreDisplay scoreDisplay, Theme theme) {
      // The array is sized to the enum so that a priority's ordinal is its slot. An IdleText is
      // placed at BASE so something shows from the first update.
      this.currentEffects = new ScoreDisplayEffect[Priority.values().length];
      this.scoreDisplaySystem = new ScoreDisplaySystem(scoreDisplay);
      this.idle = new IdleText(theme);
      this.setEffect(Priority.BASE, this.idle);
   }

   public void update(float frameTime) {
      // Effects advance by a fixed 16 ms per call, whatever frameTime is.
      int elapsedMillis = 16;
      this.scoreCounter.setScore(this.score);
      this.scoreDisplaySystem.clear();
      ScoreDisplayEffect background = this.currentEffects[Priority.BACKGROUND.ordinal()];
      if (background != null) {
         background.draw(this.scoreDisplaySystem);
      }

      // Scanning from the highest ordinal and stopping at the first effect keeps lower slots
      // hidden without losing their state. When the top effect finishes, the next one down shows
      // again.
      for(int priority = this.currentEffects.length - 1; priority >= 0; --priority) {
         ScoreDisplayEffect effect = this.currentEffects[priority];
         if (effect != null) {
            effect.draw(this.scoreDisplaySystem);
            break;
         }
      }

      this.scoreDisplaySystem.commit();

      // This runs after commit, so an effect that finishes here has still had its last picture
      // shown. Every slot advances, whether it was drawn or not.
      for(int priority = 0; priority < this.currentEffects.length; ++priority) {
         ScoreDisplayEffect effect = this.currentEffects[priority];
         if (effect != null && effect.calculate(elapsedMillis)) {
            this.setEffect(Priority.values()[priority], null);
         }
      }

   }

   public void setEffect(Priority priority, ScoreDisplayEffect effect) {
      this.currentEffects[priority.ordinal()] = effect;
   }

   public void setEffect(Effect effect) {
      switch(effect) {
      // The single idle instance is kept for the whole game, so it is reset before reuse.
      // Everything above BASE is then cleared, while BACKGROUND stays.
      case IDLE:
         this.idle.reset();
         this.setEffect(Priority.BASE, this.idle);
         this.clearEffects(Priority.BASE);
         break;
      case SCORE_COUNTER:
         // Unlike the other cases, the counter is not reset, so it keeps its state between uses.
         this.setEffect(Priority.BASE, this.scoreCounter);
         break;
      case KILL_ALL_AUDIO_AND_LIGHTS:
         this.killAllAudioAndLights.reset();
         this.setEffect(Priority.IMPORTANT, this.killAllAudioAndLights);
         break;
      case TILT:
         this.tilt.reset();
         this.setEffect(Priority.BASE, this.tilt);
         break;
      case WARNING:
         this.warning.reset();
         this.setEffect(Priority.MACHINE, this.warning);
      }

   }

   private void clearEffects(Priority above) {
      Priority[] priorities = Priority.values();
      int count = priorities.length;

      for(int i = 0; i < count; ++i) {
         Priority priority = priorities[i];
         // The comparison is strictly above, so the given priority's own slot and all lower ones
         // are kept.
         if (priority.ordinal() > above.ordinal()) {
            this.setEffect(priority, null);
         }
      }

   }

   public void setScore(long score) {
      this.score = score;
   }

   public void scrollingText(Priority priority, String text, boolean repeat) {
      this.setEffect(priority, new ScrollingText(text, repeat));
   }

   public void staticText(Priority priority, String text, int durationMillis) {
      this.setEffect(priority, new StaticText(text, durationMillis));
   }

   public void setCurrentRound(int round) {
      this.scoreCounter.setCurrentRound(round);
   }

   public void reset() {
   }

   public void clearDynamic() {
      // BACKGROUND, BASE, BASE_SPECIAL_MODE, SPECIAL_MODE_FLASH and MACHINE are left untouched.
      Priority[] priorities = new Priority[]{Priority.SCROLLING_TEXT, Priority.FLASH, Priority.IMPORTANT, Priority.SPECIAL_MODE};
      int count = priorities.length;

      for(int i = 0; i < count; ++i) {
         Priority priority = priorities[i];
         this.setEffect(priority, null);
      }

   }

   public static enum Effect {
      IDLE,
      SCORE_COUNTER,
      KILL_ALL_AUDIO_AND_LIGHTS,
      TILT,
      WARNING
   }
}
