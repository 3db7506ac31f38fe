/*
 * Shows a starfield demo titled "Duck hunt" that runs for the given time. Once the starfield's
 * intro is over, it draws the timed mode overlay on top, and it never reports itself as finished.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public class DuckHuntModeEffect extends TimedModeEffect {
    
    private final DemoEffect starfieldEffect;

    public DuckHuntModeEffect(int time) {
        String[] description = { "Duck hunt" };
        starfieldEffect = new StarfieldEffect(description, time);
        starfieldEffect.setFades(0.9f, 0.9f, 0.9f);
    }

    @Override
    public boolean calculate(int timePast) {
        // The starfield is advanced first and its done flag is ignored, so finishing it does not
        // end this effect.
        starfieldEffect.calculate(timePast);
        
        super.calculate(timePast);
        
        return false; //There is no end.
    }

    @Override
    public void draw(ScoreDisplaySystem sds) {
        starfieldEffect.draw(sds);
        
        if (starfieldEffect.introFinished()) {
            super.draw(sds);
        }
    }
    
    @Override
    protected String formatScore() {
        // The score text is padded with two spaces on each side.
        return "  +" + score + " ducks  ";
    }
}
