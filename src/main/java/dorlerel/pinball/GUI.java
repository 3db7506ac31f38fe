/*
 * Runs the in-game overlay: a highscore browser, a pause dialog and a name-entry dialog, one at a
 * time, chosen by setState. Each frame the caller runs calculate, which reads the keyboard,
 * updates the blink and input-delay timers, and returns a CloseReason when the overlay should
 * close. draw then renders the current state as translucent outlined panels with text on top. The
 * highscore manager supplies the tables, the selected table, the last score, the suggested name
 * and the last submit result. The shared input string is edited only by calculate and read by
 * getInput.
 */
package dorlerel.pinball;

import java.util.List;
import java.util.Locale;

import dorlerel.engine3d.gl.MeshGL;
import dorlerel.engine3d.gl.Shader;
import dorlerel.engine3d.gl.UtilGL;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Polygon;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.text.TextRenderer;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.highscores.HighscoreEntry;
import dorlerel.pinball.highscores.HighscoreManager;
import dorlerel.pinball.highscores.HighscoreTable;
import dorlerel.pinball.highscores.HighscoreTables;
import dorlerel.pinball.highscores.SubmitScoreResult;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.util.KeyboardUtil;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * The GUI of the demoscene pinball game.
 *
 */
public class GUI {

    /**
     * Only these characters are accepted in a name. Both calculate and validateHighscoreName also
     * reject a leading space and stop at HIGHSCORE_MAX_NAME_LENGTH characters.
     */
    private final static String HIGHSCORE_VALID_NAME_CHARACTERS =
            " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private final static int HIGHSCORE_MAX_NAME_LENGTH = 20;

    /**
     * List used to select the different GUI states.
     *
     */
    public enum State {

        /**
         * Show highscores.
         */
        HIGHSCORES,

        /**
         * Show pause menu.
         */
        PAUSE,

        /**
         * Ask player to input his name into highscores.
         */
        INPUT_SCORE
    };

    /**
     * Reason how the GUI was closed.
     *
     */
    public enum CloseReason {

        /**
         * The player exited the game.
         */
        QUIT,

        /**
         * The game was resumed normally.
         */
        RESUME
    };

    private final HighscoreManager highscoreManager;
    private final TextRenderer textRenderer;
    private final Shader quadShader;
    private final MeshGL quadMesh;
    /**
     * Null until setState is first called. calculate and draw switch on it, and a switch on a null
     * enum throws NullPointerException, so setState must come first.
     */
    private State state;
    /**
     * The name typed so far in INPUT_SCORE. setState seeds it with the suggested name, and
     * getInput reads it back.
     */
    private String input;
    /**
     * Cycles from 0 up to 1 second. The input cursor is drawn only during the first half of each
     * cycle.
     */
    private float blinkTimer;
    /**
     * Seconds left during which Enter in INPUT_SCORE and Escape in any state are ignored. It
     * counts down to exactly zero.
     */
    private float delay;

    public GUI(ResourceManager resourceManager, 
            HighscoreManager highscoreManager) {
        this.highscoreManager = highscoreManager;
        quadShader = resourceManager.getShader("shaders/solid_quad");
        // The quad mesh is fetched by name, and the loader builds a single polygon spanning -1..1
        // only if the resource manager needs to create it. renderQuad places this quad on screen
        // through the uBounds uniform.
        quadMesh = resourceManager.getMesh("Generic solid color quad",
                new MeshGL.MeshLoader() {

                    @Override
                    public Mesh load() {
                        return new Mesh(false,
                                new Polygon(
                                        new Vertex(new Vector3f(-1, -1, 0)),
                                        new Vertex(new Vector3f(1, -1, 0)),
                                        new Vertex(new Vector3f(1, 1, 0)),
                                        new Vertex(new Vector3f(-1, 1, 0))));
                    }
                });
        textRenderer = new TextRenderer(resourceManager);
    }

    /**
     * Calculate GUI logic. This will handle the GUI input events.
     * 
     * @param deltaTime Time passed from the last calculation (in seconds)
     * @return Returns non-null object if the GUI needs to be closed. Null is
     *    returned if the GUI stays open
     */
    public CloseReason calculate(float deltaTime) {
        // Clamping at zero lets the delay == 0 tests below become true once time runs out;
        // subtracting alone would step past zero and never equal it.
        delay = Math.max(0, delay - deltaTime);
        // Wraps the timer into one second, for example 0.9 plus 0.2 gives about 0.1.
        blinkTimer = (blinkTimer + deltaTime) % 1;

        switch (state) {
            case INPUT_SCORE: {
                // Takes one buffered character per frame. Code 8 is backspace, which removes the
                // last character and does nothing when the name is empty.
                char c = KeyboardUtil.getNextChar();
                if (c == 8) {
                    if (input.length() > 0) {
                        input = input.substring(0, input.length() - 1);
                    }
                } else if ((HIGHSCORE_VALID_NAME_CHARACTERS.indexOf(c) != -1)
                        && (input.length() < HIGHSCORE_MAX_NAME_LENGTH) 
                        && ((input.length() > 0) || (c != ' '))) {
                    input += c;
                }

                // Enter submits only after the delay has expired and when the name is not empty;
                // an empty name keeps the dialog open.
                if ((delay == 0) && (KeyboardUtil.checkPress(Keyboard.KEY_RETURN)) 
                        && (input.length() > 0)) {
                    return CloseReason.RESUME;
                }
                break;
            }
            case HIGHSCORES: {
                HighscoreTables tables = highscoreManager.getTables();
                // Tables are null until they have loaded. Until then no table switching happens,
                // and drawHighscores shows a "Connecting..." panel.
                if (tables != null) {
                    int count = tables.getTableCount();

                    boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) 
                            || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);

                    // Right or Tab moves to the next table and wraps from the last index back to
                    // 0.
                    if (KeyboardUtil.checkPress(Keyboard.KEY_RIGHT)
                            || (!shift && KeyboardUtil.checkPress(Keyboard.KEY_TAB))) {
                        highscoreManager.setCurrentTableIndex(
                                (highscoreManager.getCurrentTableIndex() + 1) 
                                % count);
                    }
                    // Left or Shift+Tab moves to the previous table. Adding count before
                    // subtracting keeps the result non-negative: with count 3 and index 0, (0 + 3
                    // - 1) % 3 gives 2.
                    if (KeyboardUtil.checkPress(Keyboard.KEY_LEFT)
                            || (shift && KeyboardUtil.checkPress(Keyboard.KEY_TAB))) {
                        highscoreManager.setCurrentTableIndex(
                                (highscoreManager.getCurrentTableIndex() + count - 1) 
                                % count);
                    }
                }
                if (KeyboardUtil.checkPress(Keyboard.KEY_RETURN)) {
                    return CloseReason.RESUME;
                }
            }
            default: {
                if (KeyboardUtil.checkPress(Keyboard.KEY_RETURN)) {
                    return CloseReason.RESUME;
                }
                break;
            }
        }

        // Escape closes the overlay with QUIT in every state, but only once the delay is zero.
        if ((delay == 0) && (KeyboardUtil.checkPress(Keyboard.KEY_ESCAPE))) {
            return CloseReason.QUIT;
        }

        return null;
    }

    /**
     * Draw the GUI.
     */
    public void draw() {
        // Alpha blending is switched on so the panels and text are translucent, and switched off
        // again after drawing.
        UtilGL.enableBlend(UtilGL.BlendMode.ALPHA_BLEND);

        switch (state) {
            case INPUT_SCORE:
                drawInputScore();
                break;
            case HIGHSCORES:
                drawHighscores();
                break;
            case PAUSE:
                drawPause();
                break;
        }

        UtilGL.disableBlend();
    }

    /**
     * Draw the highscores GUI.
     */
    public void drawHighscores() {
        // All sizes are fractions of the screen. h1 is a row height, h2 is the title height, and
        // dx and dy are the panel padding.
        float h1 = 0.035f;
        float h2 = h1 * 1.5f;
        float dx = 0.02f;
        float dy = 0.03f;
        float y = 0.2f;
        // The panel width is taken from the header row. Its Score column is padded to 15
        // characters to match %,15d in the entry rows, so the columns line up.
        float w = textRenderer.getTextWidth(String.format(
                "%8s %-20s %s", 
                "Position", "Name", "          Score"), h1);
        float x2 = (1 - w) / 2;

        float h;
        HighscoreTables tables = highscoreManager.getTables();
        if (tables != null) {
            int tIndex = highscoreManager.getCurrentTableIndex();

            int count = tables.getTableCount();
            HighscoreTable table = tables.getTables().get(tIndex);
            List<HighscoreEntry> entries = table.getEntries();
            String name = table.getName();            
            float nameWidth = textRenderer.getTextWidth(name, h2);
            float nameX = (1 - nameWidth) / 2;

            // The height covers the title, one row per entry, and the header plus a half-row gap
            // (the 1.5). The loop adds one row for each gap in positions, where a "---" row is
            // drawn. For positions 1, 2, 3, 7 this gives h = 0.0525 + 5.5 * 0.035 + 0.035 = 0.28.
            h = h2 + (entries.size() + 1.5f) * h1;
            int prevPosition = 0;
            for (HighscoreEntry entry : entries) {
                int pos = entry.getPosition();
                if (pos != prevPosition + 1) {
                    h += h1;
                }
                prevPosition = pos;
            }

            renderQuad(x2 - dx, y - dy, w + dx * 2, h + dy * 2,
                    new ColorRGBA(ColorRGB.CYAN, 0.2f), 
                    new ColorRGBA(ColorRGB.CYAN, 0.4f),
                    0.002f, 0.003f);

            // The table index is shown 1-based, for example "2/3", and right-aligned. The name is
            // centered. Both are raised by 0.4 * h2 so they sit across the panel's top border.
            String tableIndex = "" + (tIndex + 1) + "/" + count;
            float tableIndexWidth = textRenderer.getTextWidth(tableIndex, h2);
            textRenderer.drawString(tableIndex,
                    x2 + w - tableIndexWidth, y - h2 * 0.4f, h2);
            textRenderer.drawString(name, nameX, y - h2 * 0.4f, h2);
    
            y += h2;
            textRenderer.drawString(String.format(
                "%8s %-20s %s", 
                "Position", "Name", "          Score"), x2, y, h1);
            y += h1 * 1.5f;

            // Reset so this second pass draws "---" at the same gaps that the height loop counted.
            prevPosition = 0;
            for (HighscoreEntry entry : entries) {
                int pos = entry.getPosition();
                String entryName = entry.getName();
                long score = entry.getScore();

                ColorRGBA color = ColorRGBA.WHITE_OPAQUE;
                if (pos != prevPosition + 1) {
                    textRenderer.drawString("---",
                            x2, y, h1, color);
                    y += h1;
                }
                
                SubmitScoreResult result 
                        = highscoreManager.getSubmitScoreResult();
                // The entry whose id matches the last submitted score is drawn in green.
                if ((result != null) && (entry.getId() == result.getId())) {
                    color = new ColorRGBA(ColorRGB.GREEN, 1.0f);
                }
                // The English locale groups thousands with commas, so 1234567 is drawn as
                // "1,234,567".
                textRenderer.drawString(String.format(
                        Locale.ENGLISH, "%-8s %-20s %,15d",
                        "" + pos + ".", entryName, score), x2, y, h1, color);
                y += h1;
                prevPosition = pos;
            }
        } else {
            String title = "Highscores";
            float titleWidth = textRenderer.getTextWidth(title, h2);
            float titleX = (1 - titleWidth) / 2;
            
            // The placeholder panel is only big enough for the title and one row.
            h = h2 + 1.0f * h1;
            renderQuad(x2 - dx, y - dy, w + dx * 2, h + dy * 2,
                    new ColorRGBA(ColorRGB.CYAN, 0.2f), 
                    new ColorRGBA(ColorRGB.CYAN, 0.4f),
                    0.002f, 0.003f);
            textRenderer.drawString(title,
                    titleX, y - h2 * 0.4f, h2);
            
            y += h2;
            ColorRGBA color = ColorRGBA.WHITE_OPAQUE;
            textRenderer.drawString("Connecting...",
                    x2, y, h1, color);
        }
    }

    /**
     * Draw the pause GUI.
     */
    private void drawPause() {
        // Two lines in an orange panel that matches the keys calculate accepts: Enter resumes and
        // Escape quits.
        drawDialog("Game paused", new String[]{
            "Press Enter to resume", "or ESC to leave the game"},
                ColorRGB.ORANGE);
    }

    /**
     * Draw the highscore name GUI.
     */
    private void drawInputScore() {
        String title = "Submit highscore";
        long score = highscoreManager.getLastScore();
        // The score uses the same comma grouping as the highscore table.
        drawInputDialog(title, new String[]{"You scored "
            + String.format(Locale.ENGLISH, "%,d", score) + " points.",
            "Type name and press Enter to submit",
            "or press ESC to discard the result."},
                ColorRGB.GREEN);
    }

    /**
     * Sizes the panel to the widest content line and centers the block vertically. The title is
     * centered on its own, while the content lines are left-aligned at x.
     */
    private void drawDialog(String title, String[] content, ColorRGB color) {
        float h1 = 0.035f;
        float h2 = h1 * 1.5f;
        float dx = 0.02f;
        float dy = 0.03f;
        float titleWidth = textRenderer.getTextWidth(title, h2);
        float x2 = (1 - titleWidth) / 2;

        float w = 0;
        for (String line : content) {
            w = Math.max(w, textRenderer.getTextWidth(line, h1));
        }
        float x = (1 - w) / 2;
        float h = h2 + content.length * h1;
        float y = (1 - h) / 2;
        renderQuad(x - dx, y - dy, w + dx * 2, h + dy * 2,
                new ColorRGBA(color, 0.2f), new ColorRGBA(color, 0.4f),
                0.002f, 0.003f);
        textRenderer.drawString(title, x2, y - h2 * 0.4f, h2);
        y += h2;

        for (String line : content) {
            textRenderer.drawString(line, x, y, h1, ColorRGBA.WHITE_OPAQUE);
            y += h1;
        }
    }

    private void drawInputDialog(String title, String[] content, 
            ColorRGB color) {
        float h1 = 0.035f;
        float h2 = h1 * 1.5f;
        float dx = 0.02f;
        float dy = 0.03f;
        float titleWidth = textRenderer.getTextWidth(title, h2);
        float x2 = (1 - titleWidth) / 2;

        float w = 0;
        for (String line : content) {
            w = Math.max(w, textRenderer.getTextWidth(line, h1));
        }
        float x = (1 - w) / 2;
        // Adds 1.5 rows to the height: a half-row gap and the input line.
        float h = h2 + (content.length + 1.5f) * h1;
        float y = (1 - h) / 2;
        renderQuad(x - dx, y - dy, w + dx * 2, h + dy * 2,
                new ColorRGBA(color, 0.2f), new ColorRGBA(color, 0.4f),
                0.002f, 0.003f);

        textRenderer.drawString(title, x2, y - h2 * 0.4f, h2);
        y += h2;
        for (String line : content) {
            textRenderer.drawString(line, x, y, h1, ColorRGBA.WHITE_OPAQUE);
            y += h1;
        }

        y += h1 * 0.5f;
        String prompt = input;
        // The underscore cursor is appended only during the first half second of each blinkTimer
        // cycle.
        if (blinkTimer < 0.5f) {
            prompt += "_";
        }
        // Twenty underscores mark the 20-character field. They are drawn in grey 0.1 row lower,
        // under the typed text.
        textRenderer.drawString("____________________", x, y + h1 * 0.1f,
                h1, new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f));
        textRenderer.drawString(prompt, x, y, h1,
                new ColorRGBA(0.8f, 0.8f, 1.0f, 1.0f));
    }

    public void renderQuad(float x, float y, float w, float h, ColorRGBA color) {
        quadShader.bind();
        // Converts the top-down y used by the GUI into the offset of the quad's lower edge from
        // the bottom, for example y 0.2 and h 0.3 give 0.5.
        quadShader.applyUniform("uBounds", new Vector4f(x, 1 - h - y, w, h));
        quadShader.applyUniform("uColor", color);

        quadMesh.render(new RenderContext());
        quadShader.unbind();
    }

    public void renderQuad(float x, float y, float w, float h,
            ColorRGBA color, ColorRGBA outline, float ox, float oy) {
        // The top and bottom strips extend ox past each side to cover the corners. The side strips
        // span only h. The fill is drawn last, inside the outline.
        renderQuad(x - ox, y - oy, w + ox * 2, oy, outline);
        renderQuad(x - ox, y + h, w + ox * 2, oy, outline);
        renderQuad(x - ox, y, ox, h, outline);
        renderQuad(x + w, y, ox, h, outline);

        renderQuad(x, y, w, h, color);
    }

    /**
     * Set the GUI state.
     * @param state Set the state selected mode
     */
    public void setState(State state) {
        this.state = state;
        // Seeds the name with the suggestion and clears the key buffer, so keys pressed earlier do
        // not become characters.
        if (state == State.INPUT_SCORE) {
            input = highscoreManager.getSuggestedName();
            KeyboardUtil.resetBuffer();
        }

        // Every state change clears the delay, so a delay must be set after calling setState.
        setDelay(0);
    }

    /**
     * Disable user input for the given time. Can be used to disable keyboard
     * buttons for a little while after state changes.
     * 
     * @param delay Delay in seconds
     */
    public void setDelay(float delay) {
        this.delay = delay;
    }

    /**
     * Get the active state of the GUI.
     * @return The current state
     */
    public State getState() {
        return state;
    }
    
    /**
     * Get the user input.
     * @return The current user input
     */
    public String getInput() {
        return input;
    }

    /** 
     * Validate highscore name by removing illegal characters.
     * @param name The name to be validated
     * @return Returns the validated name
     */
    public static String validateHighscoreName(String name) {
        // Keeps only allowed characters, skips spaces until a first character is accepted, and
        // stops adding after 20. For example "  Ann!" becomes "Ann".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((HIGHSCORE_VALID_NAME_CHARACTERS.indexOf(c) != -1)
                    && (result.length() < HIGHSCORE_MAX_NAME_LENGTH) 
                    && ((result.length() > 0) || (c != ' '))) {
                result.append(c);
            }
        }
        return result.toString();
    }
}
