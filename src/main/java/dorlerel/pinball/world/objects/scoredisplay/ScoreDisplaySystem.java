/*
 * Holds one 64x16 frame for the score display and lets callers draw into it either through a
 * Graphics2D or by writing packed RGB ints, then turns it into the byte layout handed to the
 * display. The mode field records which copy holds the current pixels. Switching between the two
 * copies transfers the pixels, and null means nothing has been drawn since the last clear or
 * commit, so the first access starts from black. A frame is drawn with any mix of the drawing
 * calls and finished with commit, which sends the bytes and empties the frame again.
 */
package dorlerel.pinball.world.objects.scoredisplay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.util.Arrays;

public class ScoreDisplaySystem {
    
    public static final int WIDTH = 64;
    public static final int HEIGHT = 16;
    
    public static final ScoreDisplayFont SMALL_FONT =  new ScoreDisplayFont("score_display/font_5.png", 4, 1);
    public static final ScoreDisplayFont MEDIUM_FONT =  new ScoreDisplayFont("score_display/font_7.png", 5, 1);
    public static final ScoreDisplayFont LARGE_FONT =  new ScoreDisplayFont("score_display/font_12.png", 7, 2);
    
    /**
     * Builds four byte tables in the order 255, blue, green, red. A band sample of exactly 255
     * maps to that entry and every other sample maps to 0, so fully lit glyph pixels take the text
     * colour and everything else becomes black.
     */
    private static byte[][] createTextColorConversion(Color color) {
        byte[][] matrix = new byte[4][256];
        
        matrix[0][255] = (byte) 255;
        matrix[1][255] = (byte) color.getBlue();
        matrix[2][255] = (byte) color.getGreen();
        matrix[3][255] = (byte) color.getRed();
        
        return matrix;
    }
    
    private final ScoreDisplay scoreDisplay;
    
    /**
     * Holds the pixels while in graphics mode; ints written in int mode are copied in by
     * convertToGraphics.
     */
    private final BufferedImage data = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    /**
     * Created once and reused for every frame, so rendering hints and colours set by callers stay
     * in effect for later frames.
     */
    private Graphics2D g = data.createGraphics();
    /**
     * Packed RGB pixels, one int per pixel, top row first
     */
    private final int[] dataInts = new int[WIDTH * HEIGHT];
    
    /**
     * Interleaved bytes in RGB order, bottom row first
     */
    private final byte[] dataBytes = new byte[WIDTH * HEIGHT * 3];
    
    /**
     * Null means empty, so the next getGraphics or getWritableInts starts from black and a commit
     * sends all zeros.
     */
    private Mode mode = null;

    public ScoreDisplaySystem(ScoreDisplay scoreDisplay) {
        this.scoreDisplay = scoreDisplay;
    }
    
    /**
     * Discards the current contents, so the next drawing starts from black.
     */
    public void clear() {
        mode = null;
    }
    
    /**
     * An empty frame is painted black first. If ints were written since, they are copied into the
     * image so drawing continues on top of them.
     */
    public Graphics2D getGraphics() {
        if (mode == null) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            mode = Mode.GRAPHICS;
        } else if (mode != Mode.GRAPHICS) {
            convertToGraphics();
        }
        
        return g;
    }
    
    /**
     * The returned array is live and is read by commit. Graphics drawn earlier are read back into
     * it first, so the caller edits on top of them.
     */
    public int[] getWritableInts() {
        
        if (mode == null) {
            Arrays.fill(dataInts, 0);
            mode = Mode.INTS;
        }
        
        if (mode != Mode.INTS) {
            convertToInts();
        }
        
        return dataInts;
    }
    
    /**
     * The same dataBytes array is passed on every commit and is overwritten by the next one.
     * Resetting mode afterwards makes the following frame start black.
     */
    public void commit() {
        if (mode == null) {
            Arrays.fill(dataBytes, (byte) 0);
        } else {
            convertToBytes();
        }
        
        scoreDisplay.setData(dataBytes);
        mode = null;
    }
    
    /**
     * Only called from graphics mode; reaching it in int mode trips the assertion.
     */
    private void convertToInts() {
        switch(mode) {
        case INTS:
            assert false;
            break;
        case GRAPHICS:
            data.getRGB(0, 0, WIDTH, HEIGHT, dataInts, 0, WIDTH);
            break;
        }
        mode = Mode.INTS;
    }
    
    private void convertToBytes() {
        if (mode == Mode.GRAPHICS) {
            convertToInts();
        }
        
        // Row y of the ints goes to byte row HEIGHT-1-y. For example, the top row starts at byte
        // 15*64*3 = 2880, which is the last row of the array.
        int p = 0;
        for (int y = 0; y < HEIGHT; y++) {
            int offset  = (HEIGHT - 1 - y) * WIDTH * 3;
            for (int x = 0; x < WIDTH; x++) {
                // Splits 0xRRGGBB into three bytes; the cast drops higher bits. For example,
                // 0xFF8000 gives 0xFF, 0x80, 0x00.
                int in = dataInts[p++];
                dataBytes[offset++] = (byte) (in >> 16);
                dataBytes[offset++] = (byte) (in >> 8);
                dataBytes[offset++] = (byte) in;
            }
        }
    }
    
    private void convertToGraphics() {
        assert mode != Mode.GRAPHICS;
        
        data.setRGB(0, 0, WIDTH, HEIGHT, dataInts, 0, WIDTH);
        mode = Mode.GRAPHICS;
    }
    
    /**
     * Fills the whole frame with one packed RGB value and leaves it in int mode.
     */
    public void fill(int color) {
        Arrays.fill(getWritableInts(), color);
    }
    
    /**
     * Right-aligns the number at column 63, drawing the least significant digit first and moving
     * left by the digit width plus one pixel. The top y = 15 - font height leaves the bottom row
     * blank. For example, 205 is drawn as 5, then 0, then 2. The do-while draws a single 0 for
     * value 0.
     */
    public void drawNumber(ScoreDisplayFont font, int value) {
        Graphics2D g = getGraphics();
        int x = 63;
        int y = HEIGHT - 1 - font.getHeight();
        do {
            int digit = value % 10;

            BufferedImage digitImage = font.getDigit(digit);
            x -= digitImage.getWidth();
            g.drawImage(digitImage, TextColor.DEFAULT.conversion, x, y);
            x--;
            
            value /= 10;
        } while (value > 0);
    }
    
    public void drawString(ScoreDisplayFont font, String s, int x, int y) {
        drawString(font, s, x, y, TextColor.DEFAULT);
    }
    
    /**
     * Advances x by each glyph's width plus the font spacing. A space advances by the font's
     * whitespace width instead, and nothing is clipped except by the image edge.
     */
    public void drawString(ScoreDisplayFont font, String s, int x, int y, TextColor textColor) {
        Graphics2D g = getGraphics();
        
        int space = font.getSpacing();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                x += font.getWhiteSpaceWidth() + space;
            } else {
                BufferedImage ch = font.getCharacter(c);
                g.drawImage(ch, textColor.conversion, x, y);
                x += ch.getWidth() + space;
            }
        }
    }
    
    /**
     * Right-aligns the text using its measured length and places its top at row 1.
     */
    public void drawString(ScoreDisplayFont font, String s) {
        int w = font.getTextLength(s);
        drawString(font, s, WIDTH - 1 - w, 1);
    }

    public void drawCenteredString(String[] lines, TextColor textColor) {
        
        //automatically calculate the best font to use
        ScoreDisplayFont font;
        // The medium font is used only for a single line of at most 10 characters; anything else
        // falls back to the small font.
        if (lines.length == 1 && lines[0].length() <= 10) {
            font = MEDIUM_FONT;
        } else {
            font = SMALL_FONT;
        }
        // Centres the block of lines, each one font height tall with one blank row between them.
        // For example, two lines in a 5-pixel font give (16 - 5 - 6) / 2 = 2, so the lines start
        // at rows 2 and 8.
        int y = (HEIGHT - font.getHeight() - ((lines.length - 1) * (font.getHeight() + 1))) / 2;
        
        for (String line : lines) {
            drawString(font, line, (WIDTH - font.getTextLength(line)) / 2, y, textColor);
            y += font.getHeight() + 1;
        }
    }
    
    public void drawCenteredString(String line, TextColor textColor) {
        drawCenteredString(new String[] { line }, textColor);
    }
    
    /**
     * Each colour builds its lookup op once, when the enum is initialised.
     */
    public static enum TextColor {
        DEFAULT(new Color(0, 255, 128)),
        WHITE(Color.WHITE),
        GREETINGS(new Color(255, 191, 0)),
        KILL_ALL_AUDIO_AND_LIGHTS(new Color(191, 0, 255)),
        ;
        
        private final BufferedImageOp conversion;
        private TextColor(Color color) {
            conversion = new LookupOp(new ByteLookupTable(0, createTextColorConversion(color)), null);
        }
    }
    
    /**
     * Which copy, the image or dataInts, currently holds the frame.
     */
    private enum Mode {
        GRAPHICS,
        INTS,
    }
}
