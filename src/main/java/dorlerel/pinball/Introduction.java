/*
 * Drives a scripted, time-based introduction for the game. The constructor paints one full-screen
 * text texture per caption and queues timed events from a fixed schedule. Each frame, calculate
 * advances the clock and selects the caption whose time window contains it. render then hands that
 * caption's texture to the HDR renderer as an overlay, or clears the overlay. The caller drains
 * pollEvent in a loop to receive the event types that have come due, in schedule order.
 */
package dorlerel.pinball;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

import dorlerel.engine3d.gl.resource.PaintedTextureCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.pinball.rendering.effects.HDRRender;
import dorlerel.pinball.rendering.texturing.PaintedImageGenerator;

/**
 * The introduction for the game. The introduction is controlled by events.
 *
 */
public class Introduction {

    /**
     * Pixel size of every painted caption texture.
     */
    private static final int WIDTH            = 1280;
    private static final int HEIGHT           = 720;
    private static final Font FONT            = new Font(
            "Copperplate Gothic Bold", Font.BOLD, 96);
    private static final Font FONT_LINK       = new Font(
            "Tw Cen MT Condensed", Font.BOLD, 96);

    /**
     * Different event types that can happen during the introduction.
     */
    public enum EventType {
        
        START_GAME,
        EXIT,
        HIDE_BALL,
        KILL_ALL_AUDIO_AND_LIGHTS,
        BUTTONS,
        EFFECT,
        DUCKS,
        MIDDLE_JUMPER,
        GREETINGS,
        LOCK_AMIGA_BALL,
        LOCK_CAMERA,
        LOCK_RAMP,
        LOCK_RAMP_DIRECT,
        MULTIBALL,
        EFFECT_LIGHTS,
        JACKPOT,
    };

    /**
     * Section start times in seconds: 26, 52, 91, 98, 107, 115, 140 and 158. Each caption and
     * event is scheduled relative to one of these.
     */
    private static final float BASE_1         = 26;
    private static final float BASE_2         = BASE_1 + 26;
    private static final float BASE_3         = BASE_2 + 39;
    private static final float BASE_4         = BASE_3 + 7;
    private static final float BASE_5         = BASE_4 + 9;
    private static final float BASE_6         = BASE_5 + 8;
    private static final float BASE_7         = BASE_6 + 25;
    private static final float BASE_8         = BASE_7 + 18;

    private static class Text {
        private final float startTime;
        private final float length;
        private final String text;
        private final Font font;

        private Text(float startTime, float length, String text, Font font) {
            this.startTime = startTime;
            this.length = length;
            this.text = text;
            this.font = font;
        }

        private Text(float startTime, float length, String text) {
            this(startTime, length, text, FONT);
        }
    }

    /**
     * Each caption is shown in the half-open window [startTime, startTime + length). The first two
     * windows touch exactly, at 26–29 and 29–30 seconds.
     */
    private static final Text[] texts = new Text[] {
        new Text(BASE_1,      3, "Let\u2019s introduce\nthe game"),
        new Text(BASE_1 + 3,  1, "But first \u2026"),
        new Text(BASE_2,      4, "Hit buttons\nand collect\ndemo effects"),
        new Text(BASE_3,      4, "Hit the duck\nfor some votes"),
        new Text(BASE_4,      4.5f, "Get Oldskool status\nfor 4x voting power"),
        new Text(BASE_5,      3.5f, "Don\u2019t forget\ngreetings"),
        new Text(BASE_6,      3.5f, "Lock 3 balls\nfor Multiball"),
        new Text(BASE_7,      5, "All demo effects\nfrom each compo\nenables Jackpot"),
        new Text(BASE_8,      3, "Includes Online\nHighscores"),
        new Text(BASE_8 + 3,  4, "Beat the\ntop score for\nExtra Ball"),
        new Text(BASE_8 + 7,  10, "http://arcade-table.example", FONT_LINK)
    };

    private static class Event {
        private final float time;
        private EventType type;

        private Event(float time, EventType type) {
            this.time = time;
            this.type = type;
        }
    }

    /**
     * Must stay sorted by ascending time, because pollEvent looks only at the head of the queue.
     * The two events at BASE_6 come out on successive polls in the listed order. EXIT fires at 172
     * seconds.
     */
    private static final Event[] events = new Event[] {
        new Event(10.25f, EventType.START_GAME),

        new Event(BASE_1, EventType.HIDE_BALL),
        new Event(BASE_1 + 4.7f, EventType.KILL_ALL_AUDIO_AND_LIGHTS),

        new Event(BASE_2, EventType.HIDE_BALL),
        new Event(BASE_2 + 3, EventType.BUTTONS),
        new Event(BASE_2 + 13, EventType.EFFECT),

        new Event(BASE_3, EventType.HIDE_BALL),
        new Event(BASE_3 + 3.5f, EventType.DUCKS),

        new Event(BASE_4, EventType.HIDE_BALL),
        new Event(BASE_4 + 3.5f, EventType.MIDDLE_JUMPER),

        new Event(BASE_5, EventType.HIDE_BALL),
        new Event(BASE_5 + 3, EventType.GREETINGS),

        new Event(BASE_6, EventType.HIDE_BALL),
        new Event(BASE_6, EventType.LOCK_RAMP_DIRECT),
        new Event(BASE_6 + 1.5f, EventType.LOCK_RAMP_DIRECT),
        new Event(BASE_6 + 3, EventType.MULTIBALL),

        new Event(BASE_7, EventType.HIDE_BALL),
        new Event(BASE_7 + 4.5f, EventType.EFFECT_LIGHTS),
        new Event(BASE_7 + 9.3f, EventType.JACKPOT),
        
        new Event(BASE_8, EventType.HIDE_BALL),

        new Event(BASE_8 + 14, EventType.EXIT)
    };

    private final HDRRender hdrRender;
    private final Texture[] textures;
    private float currentTime;
    private Text currentText;
    private Texture currentTexture;
    private LinkedList<Event> eventQueue;

    /**
     * Create new introduction.
     * @param resourceManager The resource manager
     * @param hdrRender The rendering engine
     */
    public Introduction(ResourceManager resourceManager, HDRRender hdrRender) {
        // Every caption texture is created up front, so calculate only has to pick among existing
        // textures.
        this.textures = new Texture[texts.length];
        this.currentTime = 0;
        this.eventQueue = new LinkedList<Event>();

        this.hdrRender = hdrRender;

        for (int i = 0; i < texts.length; i++) {
            Text text = texts[i];
            textures[i] = createTexture(resourceManager, text);
        }

        for (Event event : events) {
            // Because currentTime is 0 here, every event with a positive time is queued.
            // START_GAME is queued whatever its time.
            if ((event.time > currentTime)
                    || (event.type == EventType.START_GAME)) {
                eventQueue.add(event);
            }
        }
    }

    private static Texture createTexture(ResourceManager resourceManager,
            final Text text) {
        return resourceManager.getTexture(
                new PaintedTextureCreator("Introduction: " + text, WIDTH,
                        HEIGHT, true, new PaintedImageGenerator.ImagePainter() {

            @Override
            public void paint(Graphics2D graphics2D, int width, int height) {
                // Each line's glyph outline is centered on x = 0, and lines are stacked one ascent
                // apart. The combined shape is then centered on the image and filled white.
                FontMetrics metrics = graphics2D.getFontMetrics(text.font);

                float centerX = width / 2.0f;
                float centerY = height / 2.0f;

                String[] lines = text.text.split("\\n");

                Area resultArea = new Area();

                float h = metrics.getAscent();
                float y = 0;
                for (String line : lines) {
                    GlyphVector glyphVector = text.font.createGlyphVector(
                            metrics.getFontRenderContext(), line);
                    Shape shape = glyphVector.getOutline();

                    double deltaX = -shape.getBounds2D().getCenterX();
                    AffineTransform transform = new AffineTransform();
                    transform.translate(deltaX, y);
                    Shape transformedShape = 
                            transform.createTransformedShape(shape);

                    resultArea.add(new Area(transformedShape));
                    y += h;
                }
                // Centers the union of all lines on the image, for example on (640, 360) at the
                // full 1280x720 size.
                Rectangle2D bounds = resultArea.getBounds2D();
                double deltaX = -bounds.getCenterX() + centerX;
                double deltaY = -bounds.getCenterY() + centerY;

                AffineTransform transform = new AffineTransform();
                transform.translate(deltaX, deltaY);

                Shape transformedShape = 
                        transform.createTransformedShape(resultArea);

                graphics2D.setColor(Color.white);
                graphics2D.fill(transformedShape);
            }
        }));
    }
    
    /**
     * Do logic calculations for the introduction. This will advance the time
     * and select the text that is currently shown.
     * 
     * @param deltaTime Time passed from the last calculation (in seconds)
     */
    public void calculate(float deltaTime) {
        // If caption windows overlapped, the later array entry would win. When no window matches,
        // currentTexture keeps its last value, but render checks currentText first.
        currentTime += deltaTime;
        currentText = null;
        for (int i = 0; i < texts.length; i++) {
            Text text = texts[i];
            if ((currentTime >= text.startTime)
                    && (currentTime < text.startTime + text.length)) {
                currentText = text;
                currentTexture = textures[i];
            }
        }
    }

    /**
     * Poll any events that are currently on the queue. Should be called in
     * a loop until it returns null.
     * 
     * @return Returns the head event or null
     */
    public EventType pollEvent() {
        // Returns at most one due event per call and leaves future events queued, so callers loop
        // until null.
        if (!eventQueue.isEmpty()) {
            Event event = eventQueue.getFirst();
            if (currentTime >= event.time) {
                eventQueue.removeFirst();
                return event.type;
            }
        }
        
        return null;
    }

    /**
     * Render text overlay using the HDR effect renderer.
     */
    public void render() {
        // The current caption is shown at full strength, and with no caption the overlay is
        // cleared with zero strength.
        if (currentText != null) {
            hdrRender.setTextOverlay(currentTexture, 1.0f);
        } else {
            hdrRender.setTextOverlay(null, 0.0f);
        }
    }
}
