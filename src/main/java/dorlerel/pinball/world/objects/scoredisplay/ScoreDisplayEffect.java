/*
 * calculate returns true when done, and the controller then drops the effect.
 */
package dorlerel.pinball.world.objects.scoredisplay;

public interface ScoreDisplayEffect {
   void reset();

   boolean calculate(int elapsedMillis);

   void draw(ScoreDisplaySystem system);
}
