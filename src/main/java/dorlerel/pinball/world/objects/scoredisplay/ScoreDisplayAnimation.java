/*
 * Plays a timed frame sequence on the score display. AnimationData holds the loaded images, a
 * length in milliseconds for each step and, for each step, the index of the image to show, or -1
 * for nothing. Each ScoreDisplayAnimation keeps its own step and the time spent in it. calculate
 * advances these by elapsed milliseconds and reports when a non-repeating sequence has run out.
 * draw paints the current step's image at the set position into the display's graphics.
 */
package dorlerel.pinball.world.objects.scoredisplay;

import java.awt.image.BufferedImage;
import java.io.IOException;

import dorlerel.engine3d.util.ImageUtil;

public class ScoreDisplayAnimation implements ScoreDisplayEffect {
   public static final AnimationData STAR = new AnimationData("score_display/star_animation.png", 3, 150);
   /**
    * These arrays are shared by reference by the seven blinking constants below, so changing them
    * changes all seven. With the indices they show the image twice for 200 ms each, then for 1000
    * ms, and end on 200 ms of blank: 2200 ms in all.
    */
   public static final int[] BASIC_BLINK_FRAME_LENGTHS = new int[]{200, 200, 200, 200, 200, 1000, 200};
   public static final int[] BASIC_BLINK_FRAME_INDICES = new int[]{-1, 0, -1, 0, -1, 0, -1};
   public static final AnimationData JACKPOT = new AnimationData("score_display/jackpot.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData SUPER_JACKPOT = new AnimationData("score_display/super_jackpot.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData UBER_JACKPOT = new AnimationData("score_display/uber_jackpot.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData MULTIBALL = new AnimationData("score_display/multiball.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData EXTRABALL = new AnimationData("score_display/extraball.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData EXTRABALL_SUBSTITUTE = new AnimationData("score_display/extraball_substitute.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   public static final AnimationData SKILL_SHOT = new AnimationData("score_display/skill_shot.png", 1, BASIC_BLINK_FRAME_LENGTHS, BASIC_BLINK_FRAME_INDICES);
   private final AnimationData data;
   private final boolean repeat;
   private int x = 0;
   private int y = 0;
   private int frameIndex = 0;
   private int frameTime = 0;
   private boolean finished;

   public ScoreDisplayAnimation(AnimationData animationData, boolean repeat) {
      this.data = animationData;
      this.repeat = repeat;
   }

   public ScoreDisplayAnimation(AnimationData animationData) {
      this(animationData, false);
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   /**
    * Size comes from the first image, or is 0 when the images failed to load.
    */
   public int getWidth() {
      return this.data.frames == null ? 0 : this.data.frames[0].getWidth();
   }

   public int getHeight() {
      return this.data.frames == null ? 0 : this.data.frames[0].getHeight();
   }

   /**
    * Needed before replaying a finished animation, because calculate does nothing once finished is
    * set.
    */
   public void reset() {
      this.frameIndex = 0;
      this.frameTime = 0;
      this.finished = false;
   }

   public boolean calculate(int elapsedMillis) {
      if (!this.finished) {
         // Leftover time from earlier calls is carried in frameTime. For example, at step 0 with
         // frameTime 150, elapsed 300 and 200 ms steps, the total of 450 passes step 0 leaving
         // 250, then passes step 1 leaving 50, and stops at step 2 with frameTime 50.
         int time = this.frameTime + elapsedMillis;

         // advance through as many frames as the elapsed time covers
         boolean advanced;
         do {
            advanced = false;
            int frameLength = this.data.frameLengths[this.frameIndex];
            if (time >= frameLength) {
               time -= frameLength;
               ++this.frameIndex;
               // Past the last step, repeating animations wrap to step 0 and keep consuming time,
               // while the others end the loop by setting finished.
               if (this.frameIndex >= this.data.frameLengths.length) {
                  if (this.repeat) {
                     this.frameIndex = 0;
                  } else {
                     this.finished = true;
                  }
               }

               advanced = true;
            }
         } while(advanced && !this.finished);

         this.frameTime = time;
      }

      return this.finished;
   }

   public boolean isFinished() {
      return this.finished;
   }

   public BufferedImage getCurrentFrame() {
      return this.data.getFrame(this.frameIndex);
   }

   public void draw(ScoreDisplaySystem display) {
      display.getGraphics().drawImage(this.getCurrentFrame(), this.getX(), this.getY(), null);
   }

   public static class AnimationData {
      private final BufferedImage[] frames;
      private final int[] frameLengths;
      private final int[] frameIndices;

      /**
       * Steps are indexed into both frameIndices and frameLengths, so the two arrays need one
       * entry per step. frameCount counts images, which may be fewer than steps.
       */
      public AnimationData(String resource, int frameCount, int[] frameLengths, int[] frameIndices) {
         this.frameIndices = frameIndices;
         this.frames = loadFrames(resource, frameCount);
         this.frameLengths = frameLengths;
      }

      /**
       * Treats each length as its own image, shown in order, so step i shows image i.
       */
      public AnimationData(String resource, int[] frameLengths) {
         this(resource, frameLengths.length, frameLengths, basicIndices(frameLengths.length));
      }

      /**
       * For example, STAR's 3 images at 150 ms each become lengths {150,150,150} and indices
       * {0,1,2}.
       */
      public AnimationData(String resource, int frameCount, int frameLength) {
         this(resource, equalFrameLengths(frameCount, frameLength));
      }

      private static int[] equalFrameLengths(int frameCount, int frameLength) {
         int[] lengths = new int[frameCount];

         for(int i = 0; i < frameCount; ++i) {
            lengths[i] = frameLength;
         }

         return lengths;
      }

      private static int[] basicIndices(int frameCount) {
         int[] indices = new int[frameCount];

         for(int i = 0; i < frameCount; ++i) {
            indices[i] = i;
         }

         return indices;
      }

      /**
       * On a read failure the stack trace is printed and null is returned, which leaves the data
       * without images.
       */
      private static BufferedImage[] loadFrames(String resource, int frameCount) {
         BufferedImage[] images;
         try {
            images = ImageUtil.loadImageSequence(resource, frameCount);
         } catch (IOException e) {
            e.printStackTrace();
            images = null;
         }

         return images;
      }

      public BufferedImage getFrame(int frame) {
         int frameIndex = this.frameIndices[frame];
         return frameIndex == -1 ? null : this.frames[frameIndex];
      }
   }
}
