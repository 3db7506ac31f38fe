/*
 * Runs an effect behind a timed intro: the name in white during the first 1500 ms, the description
 * lines during the next 2500 ms, then the effect alone. drawEffect is called first on each draw,
 * so the text lies on top. getFade gives subclasses a brightness that ramps in and out across
 * these phases using the fades set by setFades. calculate advances the inherited timer and then
 * calls the per-step hook.
 */
package dorlerel.pinball.world.objects.scoredisplay.effects;

import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplayFont;
import dorlerel.pinball.world.objects.scoredisplay.ScoreDisplaySystem;

public abstract class DemoEffect extends FixedLengthEffect {
    
    private static final int TITLE_LENGTH = 1500;
    private static final int DESCRIPTION_START = 1500; 
    private static final int DESCRIPTION_LENGTH = 2500;
    public static final int DEFAULT_LENGTH = 5000;

    private final String name;
    private final String[] description;
    
    private float titleFade = 0.9f;
    private float descriptionFade = 0.9f;
    private float remainingFade = 0.9f;
    
    public DemoEffect(String name, String[] description, int runTimeLength) {
        // The total length is the 4000 ms intro plus the requested run time.
        super(DESCRIPTION_START + DESCRIPTION_LENGTH + runTimeLength);
        this.name = name;
        this.description = description;
    }
    
    public DemoEffect(String name, String[] description) {
        // The default total of 5000 ms leaves 1000 ms after the intro.
        super(DEFAULT_LENGTH);
        this.name = name;
        this.description = description;
    }
    
    /**
     * Sets the brightness of the effect during the title, the description and the rest of the run.
     */
    public void setFades(float titleFade,
            float descriptionFade,
            float remainingFade) {
        this.titleFade = titleFade;
        this.descriptionFade = descriptionFade;
        this.remainingFade = remainingFade;
    }
    
    @Override
    public boolean calculate(int timePast) {
        // The hook runs even on the step that reports the effect as done.
        boolean done = super.calculate(timePast);
        calculateEffect();
        return done;
    }

    /**
     * Hook for subclasses to update their state once per step.
     */
    protected void calculateEffect() {
        
    }

    @Override
    public void draw(ScoreDisplaySystem sds) {
        drawEffect(sds);
        
        // The triangle peaks at timer 750. Requiring at least 0.1 of the peak shows the title from
        // 75 ms to 1425 ms.
        if (triangle(timer * 2f / TITLE_LENGTH, 0f) * 10f >= 1f) {
            ScoreDisplayFont font = ScoreDisplaySystem.MEDIUM_FONT;
            int x = (ScoreDisplaySystem.WIDTH - font.getTextLength(name)) / 2;
            sds.drawString(font, name, x, (ScoreDisplaySystem.HEIGHT - font.getHeight()) / 2, ScoreDisplaySystem.TextColor.WHITE);
        }
        
        // The same test on the description window shows it from 1625 ms to 3875 ms.
        if (triangle((timer - DESCRIPTION_START) * 2f / DESCRIPTION_LENGTH, 0f) * 10f >= 1f) {
            sds.drawCenteredString(description, ScoreDisplaySystem.TextColor.WHITE);
        }
    }
    
    protected boolean introFinished() {
        return timer > DESCRIPTION_START + DESCRIPTION_LENGTH;
    }
    
    protected abstract void drawEffect(ScoreDisplaySystem sds);
    
    
    /**
     * Rises from 0 to 1 over one unit after start, falls back to 0 over the next unit, and is 0
     * elsewhere.
     */
    protected float triangle(float t, float start) {
        if (t < start) {
            return 0;
        } else if (t <= start + 1f) {
            return t - start;
        } else if (t <= start + 2f) {
            return 2f - (t - start);
        } else {
            return 0;
        }
    }
    
    /**
     * 0 before start, rises linearly over one unit, then holds at 1.
     */
    protected float rampUp(float t, float start) {
        if (t < start) {
            return 0;
        } else if (t <= start + 1f) {
            return t - start;
        } else {
            return 1f;
        }
    }
    
    /**
     * Mirror of rampUp: 1 before start, falls over one unit, then holds at 0.
     */
    protected float rampDown(float t, float start) {
        if (t < start) {
            return 1f;
        } else if (t <= start + 1f) {
            return 1f - (t - start);
        } else {
            return 0f;
        }
    }
    
    /**
     * Brightness fades in over the first 200 ms and crossfades over 200 ms at each phase change.
     * It fades out over the last 200 ms and is 0 past the end. For example, timer 1400 gives delta
     * 0.5, the average of the title and description fades. With length 5000, timer 4900 gives half
     * of remainingFade.
     */
    protected float getFade() {
        float time = 200;
        
        float brightness; 
        if (timer < time) {
            brightness = titleFade * timer / time;
        } else if (timer < TITLE_LENGTH - time) {
            brightness = titleFade;
        } else if (timer < TITLE_LENGTH) {
            float delta = (timer - (TITLE_LENGTH - time)) / time;
            brightness = titleFade * (1 - delta) + descriptionFade * delta;
        } else if (timer < DESCRIPTION_START + DESCRIPTION_LENGTH) {
            brightness = descriptionFade;
        } else if (timer < DESCRIPTION_START + DESCRIPTION_LENGTH + time) {
            float delta = (timer - (DESCRIPTION_START + DESCRIPTION_LENGTH)) / time;
            brightness = descriptionFade * (1 - delta) + remainingFade * delta;
        } else if (timer < length - time) {
            brightness = remainingFade;
        } else if (timer < length) {
            brightness = remainingFade * -(timer - length) / time;
        } else {
            brightness = 0;
        }
        return brightness;
    }
}
