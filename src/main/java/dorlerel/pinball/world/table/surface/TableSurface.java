/*
 * Paints a pinball playfield into three images of the same size: a color image, an emission (glow)
 * image, and an area map where each light's region is filled with a gray level equal to that
 * light's id. The constructor draws the background and then each group of lights in a fixed order.
 * Each group sets one transform on all three Graphics2D objects, draws with fillShape or
 * renderText, marks its region with fillArea, and then calls createSurfaceLight, which takes the
 * counter as the id and advances it. Because fillArea paints with the counter before it advances,
 * a light's region must be painted before its createSurfaceLight call. finish hands the final
 * counter to the light area manager.
 */
package dorlerel.pinball.world.table.surface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Random;

import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.engine3d.util.ImageUtil;
import dorlerel.pinball.Theme;
import dorlerel.pinball.world.table.DemoEffect;

public class TableSurface implements SurfacePainter {

	public static final String DEFAULT_FONT = "SansSerif";

	/**
	 * The order of these constants does not matter here, because createTextCircle switches on
	 * their names. It maps VERY_SMALL, SMALL, MEDIUM and LARGE to fonts of 0.03, 0.04, 0.06 and
	 * 0.08 of the width.
	 */
	public enum FontSize {
		VERY_SMALL, MEDIUM, SMALL, LARGE
	}

	/**
	 * createTextCircle maps these to outer radii of 0.02, 0.03, 0.05 and 0.06 of the width. The
	 * lit inner disc is always 0.8 of that radius.
	 */
	public enum CircleSize {
		VERY_SMALL, SMALL, MEDIUM, LARGE
	}

	/**
	 * Handle for one lit region. lightId is the gray level painted for it in the area map, and
	 * enabling it goes through the shared area manager by that id. Each construction registers the
	 * handle under its key, so one key collects several handles, for example one EFFECTS handle
	 * per DemoEffect.
	 */
	private class SurfaceLightImpl implements SurfaceLight {

		private final int lightId;
		/**
		 * Kept in table units as passed to createSurfaceLight, not in pixels.
		 */
		private final Point2D position;

		public SurfaceLightImpl(int lightId, SurfaceLightKey key, float x, float y) {
			this.lightId = lightId;
			this.position = new Point2D.Float(x, y);

			// allLights is initialized at its declaration, so it already exists while the outer
			// constructor is still drawing lights.
			allLights.register(key, this);
		}

		@Override
		public void setEnabled(boolean enabled) {
			// surfaceLightAreaManager is assigned only at the end of the outer constructor, so
			// this works only on handles used after construction.
			surfaceLightAreaManager.setLightEnabled(lightId, enabled);
		}

		@Override
		public Point2D getPosition() {
			return position;
		}
	}

	private final int width;
	private final Theme theme;
	private final int height;
	private final BufferedImage colors;
	private final Graphics2D colorsG;
	private final BufferedImage emission;
	private final Graphics2D emissionG;
	private final BufferedImage areas;
	private final Graphics2D areasG;
	private final SurfaceLightAreaManager surfaceLightAreaManager;
	private final SurfaceLights allLights = new SurfaceLights();
	/**
	 * Holds the next light id, which is also the gray level fillArea paints. It starts at 1 so
	 * that the zero-filled area map reads as no light. Ids must stay within 0..255, the range that
	 * Color(int, int, int) accepts in fillArea.
	 */
	private int area = 1;

	public TableSurface(int width, Theme theme) {
		this.width = width;
		this.theme = theme;
		// Keeps the 1.3 by 0.63 table proportions. A width of 630 gives 630 * 1.3 / 0.63 = 1300
		// rows, truncated by the int cast.
		height = (int) (scale(1.3f) / 0.63f);

		colors = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		colorsG = (Graphics2D) colors.getGraphics();
		colorsG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		colorsG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		emission = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		emissionG = (Graphics2D) emission.getGraphics();
		emissionG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		emissionG.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		emissionG.setColor(Color.WHITE);

		areas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		areasG = (Graphics2D) areas.getGraphics();
		// Antialiasing is off so edge pixels keep an exact id instead of a blended gray level that
		// would read as another light's id.
		areasG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		// The background goes first so lights paint over it. Each later step then takes ids from
		// area in sequence.
		createBackground();
		createGeneralLights();
		createEffectLights();
		createVoteFactorLights();
		createAmigaBallLights();

		// Created only after all lights are drawn. It is initialized later, when finish is called.
		surfaceLightAreaManager = new SurfaceLightAreaManager();
	}

	/**
	 * Returns one outline per glyph. Each outline is shifted by minus its own pen position, so
	 * every glyph starts at x = 0 on a baseline at y = 0.
	 */
	public Shape[] getTextGlyphs(Font font, String text) {
		FontRenderContext renderContext = colorsG.getFontMetrics(font).getFontRenderContext();
		GlyphVector vector = font.createGlyphVector(renderContext, text);
		Shape[] glyphs = new Shape[vector.getNumGlyphs()];
		for (int i = 0; i < glyphs.length; i++) {
			glyphs[i] = vector.getGlyphOutline(i, (float) -vector.getGlyphPosition(i).getX(), 0);
		}
		return glyphs;
	}

	/**
	 * Centers each line horizontally on x = 0 and stacks the lines one ascent apart. It then moves
	 * the union so its bounding-box center lands at scale(centerX), scale(centerY) in the current
	 * local space.
	 */
	public Shape createTextShape(Font font, String text, float centerX, float centerY) {
		FontMetrics fontMetrics = colorsG.getFontMetrics(font);
		FontRenderContext renderContext = fontMetrics.getFontRenderContext();
		// split drops trailing empty strings, so a trailing newline adds no extra line.
		String[] lines = text.split("\\n");
		Area textShape = new Area();
		float y = 0;
		float fontHeight = fontMetrics.getAscent();
		for (String line : lines) {
			Shape lineShape = font.createGlyphVector(renderContext, line).getOutline();
			double x = -lineShape.getBounds2D().getCenterX();
			AffineTransform transform = new AffineTransform();
			transform.translate(x, y);
			lineShape = transform.createTransformedShape(lineShape);
			textShape.add(new Area(lineShape));
			y += fontHeight;
		}
		Rectangle2D bounds = textShape.getBounds2D();
		double x = -bounds.getCenterX() + scale(centerX);
		double yy = -bounds.getCenterY() + scale(centerY);
		AffineTransform transform = new AffineTransform();
		transform.translate(x, yy);
		return transform.createTransformedShape(textShape);
	}

	public Shape createTextShape(Font font, String text) {
		return createTextShape(font, text, 0, 0);
	}

	private void createBackground() {
		loadBackgroundImage("textures/Table.png");
	}

	/**
	 * Each block sets the transform to a table position and draws a black outline, then the fill.
	 * It marks the region with fillArea and only then calls createSurfaceLight, so the painted
	 * gray level matches the new id.
	 */
	private void createGeneralLights() {
		// Extra ball
		float lightX = -0.018700004f;
		float lightY = -0.091f;
		setTransform(lightX, lightY, 0);
		Shape shape = createTextShape(new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.03f)), "Extra\nBall");
		Rectangle2D bounds = shape.getBounds2D();
		// The star is 1.5 times as wide and 1.6 times as tall as the text. Its outline, not the
		// text, becomes the light's region, since the text lies inside it.
		float starWidth = (float) bounds.getWidth() * 1.5f;
		float starHeight = (float) bounds.getHeight() * 1.6f;
		Shape starShape = createRandomStar(starWidth, starHeight, 30, starWidth * 0.2f);
		fillShape(ColorRGB.BLACK, true, new BasicStroke(scale(0.005f)).createStrokedShape(starShape));
		fillShape(new ColorRGB(0.7f, 0.7f, 0), true, starShape);
		fillShape(ColorRGB.BLACK, true, new BasicStroke(scale(0.005f)).createStrokedShape(shape));
		fillShape(ColorRGB.WHITE, true, shape);
		fillArea(starShape);
		createSurfaceLight(lightX, lightY, SurfaceLightKey.EXTRABALL);

		// Skill shot
		lightX = -0.018700004f;
		lightY = -0.14299999f;
		setTransform(lightX, lightY, 0);
		Font font = new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.04f));
		ColorRGB fontColor = new ColorRGB(new Color(0xff6161));
		shape = createTextShape(font, "Skill shot");
		// This outline goes to the color image only, so only the filled text glows.
		fillShape(ColorRGB.BLACK, false, new BasicStroke(scale(0.005f)).createStrokedShape(shape));
		fillShape(fontColor, true, shape);
		fillArea(shape);
		createSurfaceLight(lightX, lightY, SurfaceLightKey.SKILL_SHOT);

		// Multiball
		lightX = -0.018700004f;
		lightY = -0.299f;
		setTransform(lightX, lightY, 0);
		font = new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.06f));
		fontColor = new ColorRGB(new Color(0xcf5fff));
		shape = createTextShape(font, "Multiball");
		fillShape(ColorRGB.BLACK, false, new BasicStroke(scale(0.005f)).createStrokedShape(shape));
		fillShape(fontColor, true, shape);
		fillArea(shape);
		createSurfaceLight(lightX, lightY, SurfaceLightKey.MULTIBALL);
	}

	/**
	 * Places points vertices on an ellipse with half-axes width/2 and height/2. Each even vertex
	 * is pushed outward by a random amount below randomSharpness while odd vertices stay on the
	 * ellipse, giving 15 spikes for the 30 points used above. The fixed seed makes the star
	 * identical on every run.
	 */
	private Shape createRandomStar(float width, float height, int points, float randomSharpness) {
		Random random = new Random(2);
		float xFactor = width / 2;
		float yFactor = height / 2;
		GeneralPath path = new GeneralPath();
		for (int i = 0; i < points; i++) {
			float angle = 2 * (float) Math.PI * i / points;
			float x = (float) Math.cos(angle);
			float y = (float) Math.sin(angle);
			if (i % 2 == 0) {
				x *= xFactor + random.nextDouble() * randomSharpness;
				y *= yFactor + random.nextDouble() * randomSharpness;
			}
			else {
				x *= xFactor;
				y *= yFactor;
			}
			if (i == 0) {
				path.moveTo(x, y);
			}
			else {
				path.lineTo(x, y);
			}
		}
		path.closePath();
		return path;
	}

	private void createEffectLights() {
		float x = -0.018700004f;
		float y = 0;
		float rotation = 0.6f;
		// Draw shape of objects
		int width = 48;
		for (int i = 0; i < DemoEffect.values().length; i++) {
			String imageName = DemoEffect.values()[i].getName();
			float segSize = (float) Math.PI * 0.05f;
			// Segments are 0.05 pi radians apart and centered on zero. With three effects, segPos
			// is -0.157, 0 and 0.157.
			float segPos = segSize * (i - (DemoEffect.values().length - 1) / 2f);
			BufferedImage image;
			try {
				image = ImageUtil.loadImageResource("textures/" + imageName + ".png");
			} catch (IOException e) {
				e.printStackTrace();
				// If loading fails, drawing continues with a blank 64 by 64 image, which is all
				// black.
				image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			}
			setTransform(x, y, -segPos);
			// The sweep in degrees is 90 percent of the step, 9 * 0.9 = 8.1, which leaves a gap
			// between neighboring segments.
			float angleDeg = segSize * 180 / (float) Math.PI * 0.9f;
			GeneralPath shape = new GeneralPath();
			float oR = scale(rotation) + width;
			float iR = scale(rotation) - width;
			// The outer arc runs clockwise and the inner arc runs back counter-clockwise, so
			// closePath yields an annular sector. It is centered on the top (Arc2D angle 90) and
			// spans scale(rotation) plus or minus 48 pixels.
			shape.append(new Arc2D.Float(-oR, -oR, oR * 2, oR * 2, 90 + angleDeg * 0.5f, -angleDeg, Arc2D.OPEN), false);
			shape.append(new Arc2D.Float(-iR, -iR, iR * 2, iR * 2, 90 - angleDeg * 0.5f, angleDeg, Arc2D.OPEN), true);
			shape.closePath();
			colorsG.setClip(shape);
			// Draws the image 96 pixels square from the outer radius inward, clipped to the
			// sector. It goes into both the color and emission images, so it glows at full
			// strength.
			colorsG.drawImage(image, -width, -(int) oR, width * 2, width * 2, null);
			colorsG.setClip(null);
			emissionG.setClip(shape);
			emissionG.drawImage(image, -width, -(int) oR, width * 2, width * 2, null);
			emissionG.setClip(null);
			Shape outline = new BasicStroke(5, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER).createStrokedShape(shape);
			fillShape(ColorRGB.WHITE, true, outline);
			Area shape2 = new Area(shape);
			shape2.add(new Area(outline));
			fillArea(shape2);
			// The light position is in table units, at distance rotation from (x, y) along the
			// segment's direction. It uses sin and -cos because the segment is drawn at the top
			// before rotation.
			float lightOffX = (float) Math.sin(segPos) * rotation;
			float lightOffY = -(float) Math.cos(segPos) * rotation;
			createSurfaceLight(x + lightOffX, y + lightOffY, SurfaceLightKey.EFFECTS);

			// The marker arc lies inside the ring and gets its own id. This lets it be lit
			// separately from the image segment, even though both lights share one position.
			oR = scale(rotation) - width * 1.2f;
			GeneralPath markerPath = new GeneralPath();
			markerPath.append(new Arc2D.Float(-oR, -oR, oR * 2, oR * 2, 90 - angleDeg * 0.45f, angleDeg * 0.9f, Arc2D.OPEN), false);
			Shape marker = new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(markerPath);
			fillShape(new ColorRGB(0.8f, 0.5f, 1f), true, marker);
			fillArea(marker);
			createSurfaceLight(x + lightOffX, y + lightOffY, SurfaceLightKey.EFFECTS_MARKER);

			restoreTransform();
		}
		String[] lines = new String[] { "4k-intro", "64k-intro", "demo" };

		String compoCategory = lines[0] + "    " + lines[1] + "    " + lines[2];
		// Character indices where the lights fall. Lengths 8, 9 and 4 with four-space gaps give 29
		// characters and indices 9, 22 and 28, which are compared below against glyph indices.
		int[] compoCategoryLightIndices = new int[] { lines[0].length() + 1, lines[0].length() + lines[1].length() + 5, compoCategory.length() - 1 };

		// Draw text
		Font font = new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.05f));
		FontRenderContext renderContext = colorsG.getFontMetrics(font).getFontRenderContext();
		GlyphVector vector = font.createGlyphVector(renderContext, compoCategory);
		float vectorWidth = (float) vector.getVisualBounds().getWidth();
		float arcHeight = 0.7f;
		// Gives the rotation per pixel of pen position. Glyphs spread around the arc in proportion
		// to their place in the flat text, and the middle of the text stays at angle zero.
		float textRotation = 0.0014137167f;
		for (int i = 0; i < vector.getNumGlyphs(); i++) {
			float pos = (float) vector.getGlyphPosition(i).getX();
			Shape shape = vector.getGlyphOutline(i, -pos, 0);
			// Rotates each glyph about (x, y), then lifts it by scale(arcHeight) so it sits on a
			// circle of that radius.
			setTransform(x, y, -textRotation * (pos - vectorWidth / 2f));
			AffineTransform transform = new AffineTransform();
			transform.translate(0, -scale(arcHeight));
			shape = transform.createTransformedShape(shape);
			fillShape(ColorRGB.BLACK, true, new BasicStroke(scale(0.005f)).createStrokedShape(shape));
			fillShape(ColorRGB.WHITE, true, shape);
			// fillArea runs for every glyph, but the id advances only at the three light indices.
			// The first light's region is glyphs 0 to 9, the second is 10 to 22, and the third is
			// 23 to 28.
			fillArea(new BasicStroke(scale(0.005f)).createStrokedShape(shape));
			fillArea(shape);
			transform.translate(0, scale(arcHeight));
			restoreTransform();
			float lightAngle = 0;
			boolean lightEnabled = false;
			if (i == compoCategoryLightIndices[0]) {
				lightAngle = -0.3926991f;
				lightEnabled = true;
			}
			if (i == compoCategoryLightIndices[1]) {
				lightEnabled = true;
			}
			if (i == compoCategoryLightIndices[2]) {
				lightAngle = 0.3926991f;
				lightEnabled = true;
			}
			if (lightEnabled) {
				// The lights sit at -0.3927, 0 and 0.3927 radians from straight up on the text
				// arc.
				createSurfaceLight(x + (float) Math.sin(lightAngle) * arcHeight, y - (float) Math.cos(lightAngle) * arcHeight, SurfaceLightKey.COMPO_CATEGORY);
			}
		}
	}

	/**
	 * The transform set here stays active during the three createVoteFactorLight calls, whose
	 * offsets are relative to it.
	 */
	private void createVoteFactorLights() {
		// Vote Power
		float x = -0.018700004f;
		float y = -0.19500001f;
		setTransform(x, y, 0);
		Shape shape = createTextShape(new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.05f)), "V o t e   p o w e r", 0, -0.077999994f);
		Rectangle2D bounds = shape.getBounds2D();
		float m = scale(0.02f);
		Shape background = new Rectangle2D.Double(bounds.getMinX() - m, bounds.getMinY() - m * 1.0f, bounds.getWidth() + m * 2f, scale(0.17f));
		// The title and panel use emitLight false and no fillArea, so they are neither lit nor
		// part of any light's region.
		fillShape(new ColorRGBA(0, 0.6f), false, background);
		fillShape(ColorRGB.BLACK, false, new BasicStroke(scale(0.005f)).createStrokedShape(shape));
		fillShape(ColorRGB.WHITE, false, shape);

		createVoteFactorLight(x, y, "X1", "Gamer\n" + "Lamer", -0.1512f, 0, 0.08f, new ColorRGB(0.3f, 0.1f, 1));
		createVoteFactorLight(x, y, "X2", "Organizer", -0.0126f, 0, 0.09f, new ColorRGB(0.6f, 0.0f, 0.5f));
		createVoteFactorLight(x, y, "X4", "Oldskool", 0.1449f, 0, 0.1f, new ColorRGB(1.0f, 0.0f, 0.0f));
	}

	/**
	 * Draws a large label and a smaller caption, both centered at one offset from the current
	 * transform origin. Both are filled with a single id, and one BONUS_MULTIPLIER light is
	 * created for them.
	 */
	private void createVoteFactorLight(float x, float y, String bigText, String smallText, float offX, float offY, float timesTextSize, ColorRGB color) {
		Shape shape = createTextShape(new Font(DEFAULT_FONT, Font.BOLD, (int) scale(timesTextSize)), bigText, offX, offY);

		Area outlineShape = new Area(new BasicStroke(scale(0.05f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(shape));
		Shape smallShape = createTextShape(new Font(DEFAULT_FONT, Font.BOLD, (int) scale(0.03f)), smallText, offX, offY);
		outlineShape.add(new Area(new BasicStroke(scale(0.03f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(smallShape)));
		fillShape(color, true, shape);
		fillArea(shape);
		// Adds a thin stroke around the text to the region, so the region reaches slightly past
		// the glyph edges.
		fillArea(new BasicStroke(scale(0.004f)).createStrokedShape(shape));

		fillShape(ColorRGBA.BLACK_OPAQUE, true, new BasicStroke(scale(0.002f)).createStrokedShape(smallShape));
		fillShape(ColorRGBA.WHITE_OPAQUE, true, smallShape);
		fillArea(smallShape);
		fillArea(new BasicStroke(scale(0.004f)).createStrokedShape(smallShape));

		createSurfaceLight(x + offX, y + offY, SurfaceLightKey.BONUS_MULTIPLIER);
	}

	/**
	 * Steps from a start point toward (targetX, targetY), the center used by the effect ring. It
	 * places two text circles 0.07 apart, then three jackpot ellipses 0.13 further on.
	 */
	private void createAmigaBallLights() {
		float x = -0.07745001f;
		float y = -0.884f;
		float targetX = -0.018700004f;
		float targetY = 0;
		float offX = targetX - x;
		float offY = targetY - y;
		float dist = (float) Math.sqrt(offX * offX + offY * offY);
		float dirX = offX / dist;
		float dirY = offY / dist;
		float radius = 0.07f;
		// The arguments are (dirX, dirY), so the angle is measured from the +y axis. With dirX
		// about 0.066 and dirY about 0.998, the angle is about 0.066 radians.
		float angle = (float) Math.atan2(dirX, dirY);

		// First step: x = -0.07745 + 0.066 * 0.07, about -0.0728, and y = -0.884 + 0.998 * 0.07,
		// about -0.8142.
		x += dirX * radius;
		y += dirY * radius;
		createTextCircle(x, y, "1M", new ColorRGB(new Color(0xFF2020)), angle, CircleSize.LARGE, FontSize.MEDIUM, Color.BLACK, SurfaceLightKey.AMIGA_BALL_BIG_SCORE);
		x += dirX * radius;
		y += dirY * radius;
		createTextCircle(x, y, "KAAL", new ColorRGB(new Color(0xFF2020)), angle, CircleSize.LARGE, FontSize.VERY_SMALL, Color.BLACK, SurfaceLightKey.AMIGA_BALL_KILL_ALL_AUDIO_AND_LIGHTS);
		x += dirX * 0.13f;
		y += dirY * 0.13f;

		float smallDist = 0.05f;

		setTransform(x, y, angle);
		Area linesShape = new Area();
		ColorRGB bmpColor = new ColorRGB(new Color(0x8080ff));
		ColorRGB statusbarColor = new ColorRGB(new Color(0x0000ff));
		ColorRGB kaCheaterColor = new ColorRGB(new Color(0x000080));

		float baseR1 = scale(0.1f);
		float baseR2 = scale(0.06f);
		int fontSize = (int) scale(0.04f);
		// Each ellipse's region is painted before its createSurfaceLight call, so the ids come out
		// as Jackpot, Super and Über in that order.
		linesShape.add(new Area(createEllipseLight(0, 0.015f, bmpColor, baseR1 * 0.9f, baseR2, fontSize, "Jackpot")));
		createSurfaceLight(x, y, SurfaceLightKey.JACKPOT);
		linesShape.add(new Area(createEllipseLight(scale(-smallDist), -0.038f, statusbarColor, baseR1 * 0.8f, baseR2 * 0.6f, fontSize, "Super")));
		createSurfaceLight(x - dirX * smallDist, y - dirY * smallDist, SurfaceLightKey.SUPER_JACKPOT);
		linesShape.add(new Area(createEllipseLight(scale(-0.09f), -0.09f, kaCheaterColor, baseR1 * 0.7f, baseR2 * 0.6f, fontSize, "Über")));
		createSurfaceLight(x - dirX * smallDist * 2, y - dirY * smallDist * 2, SurfaceLightKey.UBER_JACKPOT);
		// Stroking the union and subtracting it keeps only the outer half of the stroke. The black
		// frame therefore surrounds the group without covering the ellipses.
		Area outlineShape = new Area(new BasicStroke(scale(0.01f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(linesShape));
		outlineShape.subtract(linesShape);
		fillShape(ColorRGB.BLACK, false, outlineShape);
		restoreTransform();
	}

	/**
	 * Blacks out the emission under the ellipse so earlier glow does not show through, then draws
	 * the ellipse lit with white text. yOffset is in pixels, while textOffsetY is multiplied by
	 * width inside createTextShape.
	 */
	private Shape createEllipseLight(float yOffset, float textOffsetY, ColorRGB color, float radiusX, float radiusY, int fontSize, String text) {
		Shape shape = new Ellipse2D.Float(-radiusX, yOffset - radiusY, radiusX * 2, radiusY * 2);
		clearEmission(shape);
		fillShape(color, true, shape);
		Shape textShape = createTextShape(new Font(DEFAULT_FONT, Font.BOLD, fontSize), text, 0, textOffsetY);
		fillShape(ColorRGB.WHITE, true, textShape);
		fillArea(shape);
		return shape;
	}

	/**
	 * Stretches the image over the whole surface. On failure it prints the stack trace, and the
	 * color image stays zero-filled black.
	 */
	private void loadBackgroundImage(String file) {
		try {
			BufferedImage img = ImageUtil.loadImageResource(file);
			colorsG.drawImage(img, 0, 0, width, height, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies by width only; scaleTableX and scaleTableY additionally divide by 0.63.
	 */
	public float scale(float value) {
		return value * width;
	}

	public float unscale(float value) {
		return value / width;
	}

	/**
	 * Maps table x from -0.315..0.315 onto 0..width. For example, x = -0.0187 gives width * 0.2963
	 * / 0.63, about 0.470 * width.
	 */
	private float scaleTableX(float value) {
		return scale(0.315f + value) / 0.63f;
	}

	/**
	 * Maps table y from -1.3..0 onto 0..height, so y = 0 is the bottom row.
	 */
	private float scaleTableY(float value) {
		return -scale(-1.3f - value) / 0.63f;
	}

	public Shape scaleShape(Shape shape) {
		AffineTransform transform = new AffineTransform();
		transform.scale(width, width);
		return transform.createTransformedShape(shape);
	}

	@Override
	public SurfaceLight createTextCircle(float x, float y, String text, ColorRGB color, float angle, CircleSize circleSize, FontSize textSize, Color fontColor, SurfaceLightKey key) {
		float bigSize;
		float smallSize;
		switch (circleSize) {
		case VERY_SMALL:
			bigSize = scale(0.02f);
			smallSize = bigSize * 0.8f;
			break;
		case SMALL:
			bigSize = scale(0.03f);
			smallSize = bigSize * 0.8f;
			break;
		case MEDIUM:
			bigSize = scale(0.05f);
			smallSize = bigSize * 0.8f;
			break;
		case LARGE:
			bigSize = scale(0.06f);
			smallSize = bigSize * 0.8f;
			break;
		default:
			bigSize = 0;
			smallSize = 0;
		}
		int fontScaledSize = 0;
		switch (textSize) {
		case VERY_SMALL:
			fontScaledSize = (int) scale(0.03f);
			break;
		case SMALL:
			fontScaledSize = (int) scale(0.04f);
			break;
		case MEDIUM:
			fontScaledSize = (int) scale(0.06f);
			break;
		case LARGE:
			fontScaledSize = (int) scale(0.08f);
			break;
		default:
			break;
		}
		setTransform(x, y, angle);
		Shape bigCircle = new Ellipse2D.Float(-bigSize, -bigSize, bigSize * 2, bigSize * 2);
		Shape smallCircle = new Ellipse2D.Float(-smallSize, -smallSize, smallSize * 2, smallSize * 2);
		// Extends 2 pixels past the inner disc on the left and top and 3 pixels on the right and
		// bottom.
		Shape clearCircle = new Ellipse2D.Float(-smallSize - 2, -smallSize - 2, smallSize * 2 + 5, smallSize * 2 + 5);
		clearEmission(bigCircle);
		// Emission under the whole circle was cleared and the ring uses emitLight false, so only
		// the inner disc and the text glow.
		fillShape(color.multiply(0.5f), false, bigCircle);
		fillShape(color, true, smallCircle);
		renderText(text, fontScaledSize, fontColor);
		fillArea(clearCircle);
		restoreTransform();
		return createSurfaceLight(x, y, key);
	}

	/**
	 * Uses the current counter as the id, then advances it. The caller must already have painted
	 * this light's region.
	 */
	public SurfaceLightImpl createSurfaceLight(float x, float y, SurfaceLightKey key) {
		return new SurfaceLightImpl(area++, key, x, y);
	}

	@Override
	public SurfaceLight createArrow(float x, float y, ColorRGB color, float angle, SurfaceLightKey key) {
		float arrowSize = scale(0.05f);

		setTransform(x, y, angle);
		Path2D.Float shape = new Path2D.Float();
		shape.moveTo(0, 0);
		shape.lineTo(arrowSize * 0.3f, arrowSize * 0.3f);
		shape.lineTo(0, arrowSize * 0.3f);
		shape.lineTo(0, arrowSize);
		shape.lineTo(0, arrowSize * 0.3f);
		shape.lineTo(-arrowSize * 0.3f, arrowSize * 0.3f);
		shape.closePath();

		Stroke outerStroke = new BasicStroke(arrowSize * 0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Stroke mainStroke = new BasicStroke(arrowSize * 0.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Stroke markStroke = new BasicStroke(arrowSize * 0.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		Shape outerShape = outerStroke.createStrokedShape(shape);
		Shape mainShape = mainStroke.createStrokedShape(shape);
		Shape markerShape = markStroke.createStrokedShape(shape);

		clearEmission(outerShape);
		fillShape(color.multiply(0.5f), false, outerShape);
		fillShape(color, true, mainShape);
		fillArea(markerShape);

		restoreTransform();

		return createSurfaceLight(x, y, key);
	}

	@Override
	public void createArrow(float x, float y, float angle, SurfaceLightKey key) {
		createArrow(x, y, new ColorRGB(0.8f, 0.2f, 0.4f), angle, key);
	}

	private void clearEmission(Shape shape) {
		emissionG.setColor(Color.BLACK);
		emissionG.fill(shape);
	}

	/**
	 * The color image gets the full color, and emission, when requested, gets half brightness.
	 * renderText, by contrast, writes full color to both images.
	 */
	public void fillShape(ColorRGB color, boolean emitLight, Shape shape) {
		colorsG.setColor(color.toAwtColor());
		colorsG.fill(shape);
		if (emitLight) {
			emissionG.setColor(color.multiply(0.5f).toAwtColor());
			emissionG.fill(shape);
		}
	}

	public void fillShape(ColorRGBA color, boolean emitLight, Shape shape) {
		colorsG.setColor(color.toAwtColor());
		colorsG.fill(shape);
		if (emitLight) {
			emissionG.setColor(color.multiply(0.5f).toAwtColor());
			emissionG.fill(shape);
		}
	}

	/**
	 * Paints with the counter, which is the id of the next light created, not the last one.
	 */
	public void fillArea(Shape shape) {
		areasG.setColor(new Color(area, area, area));
		areasG.fill(shape);
	}

	/**
	 * The first pass sums the line heights, and the block adds one descent between lines, so it is
	 * centered vertically on offY. Each line is centered on offX with its top at y. For example,
	 * two 20-pixel lines with descent 5 span -22.5..-2.5 and 2.5..22.5.
	 */
	public void renderText(float offX, float offY, String text, int fontSize, Color color) {
		Font font = new Font(DEFAULT_FONT, Font.BOLD, fontSize);
		FontRenderContext renderContext = colorsG.getFontMetrics(font).getFontRenderContext();
		AffineTransform transform = new AffineTransform();
		String[] lines = text.split("\\n");
		int count = lines.length;
		Shape[] shapes = new Shape[count];
		float y = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			shapes[i] = font.createGlyphVector(renderContext, line).getOutline();
			y += shapes[i].getBounds2D().getHeight();
		}

		float fontHeight = colorsG.getFontMetrics(font).getDescent();
		y = -(y + (count - 1) * fontHeight) / 2f;
		for (int i = 0; i < lines.length; i++) {
			Shape shape = shapes[i];
			Rectangle2D bounds = shape.getBounds2D();
			double x = -bounds.getCenterX() + offX;
			double yy = -bounds.getCenterY() + y + bounds.getHeight() / 2 + offY;
			y += bounds.getHeight() + fontHeight;
			transform.translate(x, yy);
			shape = transform.createTransformedShape(shape);
			// Undoes the translation so the same transform object can be reused for the next line.
			transform.translate(-x, -yy);

			colorsG.setColor(color);
			colorsG.setFont(font);
			colorsG.fill(shape);
			emissionG.setColor(color);
			emissionG.setFont(font);
			emissionG.fill(shape);
		}
	}

	public void renderText(String text, int fontSize, Color color) {
		renderText(0, 0, text, fontSize, color);
	}

	/**
	 * Rotates by -angle, so a positive angle turns counter-clockwise on the image.
	 */
	public void setTransform(float x, float y, float angle) {
		AffineTransform transform = new AffineTransform();
		transform.translate(scaleTableX(x), scaleTableY(y));
		transform.rotate(-angle);
		setTransform(transform);
	}

	/**
	 * All three graphics share the transform, so one shape covers the same pixels in the color,
	 * emission and area images.
	 */
	public void setTransform(AffineTransform transform) {
		colorsG.setTransform(transform);
		emissionG.setTransform(transform);
		areasG.setTransform(transform);
	}

	public void restoreTransform() {
		// The identity transform returns later drawing to plain pixel coordinates.
		setTransform(new AffineTransform());
	}

	public BufferedImage getColors() {
		return colors;
	}

	public BufferedImage getEmission() {
		return emission;
	}

	public BufferedImage getAreas() {
		return areas;
	}

	public Graphics2D getColorsG() {
		return colorsG;
	}

	public Graphics2D getEmissionG() {
		return emissionG;
	}

	public Graphics2D getAreasG() {
		return areasG;
	}

	/**
	 * Passes the next unused id, one more than the last light created, so it belongs after all
	 * lights are made.
	 */
	public void finish() {
		surfaceLightAreaManager.initialize(area);
	}

	@Override
	public SurfaceLightAreaManager getSurfaceLightAreaManager() {
		return surfaceLightAreaManager;
	}

	public SurfaceLights getAllLights() {
		return allLights;
	}
}
