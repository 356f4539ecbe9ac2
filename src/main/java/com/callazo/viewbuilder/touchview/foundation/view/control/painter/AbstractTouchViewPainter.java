/*
 * Shared measuring and painting helpers for text-based touch-view controls. Measuring builds a
 * font for each supported language on a throwaway 1x1 image, keeps the widest and tallest string
 * bounds seen, then adds border, editable-height and type-specific width adjustments. A subclass
 * can pass that size to setFixedWidthModeControlSizes and then to paintTextBasedControl, which
 * renders the active language's text into an ARGB image with alignment, borders and an optional
 * underline, returning a PaintingArtifacts. Eight editable-field border images and one
 * ScrollBarPainter are loaded once in the static initializer and shared by every painter. Further
 * helpers draw red fading error borders, a placeholder for oversized images, and scrollable-canvas
 * content clipped to its viewable area.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.painter;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.BoundsChecker;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.scrollable.ScrollableCanvas;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance fields, so all per-call state lives in the arguments and in the
 * PaintingArtifacts returned; the only shared state is the static border images and scrollbar
 * painter.
 */
public abstract class AbstractTouchViewPainter implements TouchViewControlPainter {

    protected static final Color UPPER_EDITABLE_3D_BORDER_COLOR = new Color(135, 135, 135);
    protected static final Color LOWER_EDITABLE_3D_BORDER_COLOR = new Color(235, 235, 235);
    /**
     * Dark grey outline colour used by paintBoundingBorder for non-editable controls.
     */
    protected static final Color BOUNDING_BOX_COLOR             = new Color( 80,  80,  80);
    /**
     * Yellow outline drawn around controls whose adapter reports isEnableForce.
     */
    protected static final Color FORCED_BORDER_COLOR            = new Color(255, 255,   0);

    /**
     * Corner images are drawn at their natural size and side images are stretched to fill the gaps
     * between corners in paint3DEditableBorder.
     */
    private static BufferedImage TOP_LEFT_CORNER_EDITABLE_FIELD;
    private static BufferedImage TOP_RIGHT_CORNER_EDITABLE_FIELD;
    private static BufferedImage BOTTOM_LEFT_CORNER_EDITABLE_FIELD;
    private static BufferedImage BOTTOM_RIGHT_CORNER_EDITABLE_FIELD;
    private static BufferedImage BOTTOM_SIDE_EDITABLE_FIELD;
    private static BufferedImage TOP_SIDE_EDITABLE_FIELD;
    private static BufferedImage RIGHT_SIDE_EDITABLE_FIELD;
    private static BufferedImage LEFT_SIDE_EDITABLE_FIELD;
    /**
     * One painter instance serves every subclass through paintScrollbars.
     */
    private static final ScrollBarPainter scrollbarPainter;

    static {
        try {
            // Paths are resolved through TouchViewType's class loader, so they are relative to the
            // classpath root.
            TOP_LEFT_CORNER_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_top_left_corner_editable_field.png"));
            TOP_RIGHT_CORNER_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_top_right_corner_editable_field.png"));
            BOTTOM_LEFT_CORNER_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_bottom_left_corner_editable_field.png"));
            BOTTOM_RIGHT_CORNER_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_bottom_right_corner_editable_field.png"));
            BOTTOM_SIDE_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_bottom_side_editable_field.png"));
            TOP_SIDE_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_top_side_editable_field.png"));
            RIGHT_SIDE_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_right_side_editable_field.png"));
            LEFT_SIDE_EDITABLE_FIELD = ImageIO.read(TouchViewType.class.getClassLoader().getResource("touchview/touchview_left_side_editable_field.png"));
        } catch (IOException e) {
            // Only an IOException is caught here: its stack trace is printed, class loading goes
            // on, and any image not yet read stays null.
            e.printStackTrace();
        }

        // Assigned outside the try so the final field is set even when an image read fails.
        scrollbarPainter = new ScrollBarPainter();
    }

    /**
     * Leaves graphics untouched when boundsChecker reports the bounds as inside the relative
     * authoring area.
     */
    public static void paintOutOfBoundsIndicator(BoundsChecker boundsChecker, Rectangle controlBounds, Graphics2D graphics) {
        if (!boundsChecker.withinRelativeAuthoringAreaBounds(controlBounds)) {
            paintErrorBorder(controlBounds, graphics);
        }
    }

    /**
     * Draws a solid 1px red outline on the outer edge, then five rectangles each inset one more
     * pixel with falling opacity, giving a glow that fades inward. Caller colour and composite are
     * saved first and restored at the end.
     */
    public static void paintErrorBorder(Rectangle controlBounds, Graphics2D graphics) {
        final Composite oldComposite = graphics.getComposite();
        final Color oldColor = graphics.getColor();
        graphics.setColor(Color.red);

        int x = controlBounds.x;
        int y = controlBounds.y;

        // Subtracting 1 keeps the outline inside the bounds, because drawRect covers width+1
        // pixels.
        graphics.drawRect(x, y, (int) controlBounds.getWidth() - 1, (int) controlBounds.getHeight() - 1);
        for (int i = 0; i < 5; i++) {
            // For i=0 the rectangle starts at x+1 with width minus 3 and alpha 0.9; for i=4 it
            // starts at x+5 with width minus 11 and alpha about 0.1. Each ring is therefore inset
            // i+1 pixels on every side.
            drawFadedRect(controlBounds, graphics, x + i + 1, y + i + 1, 3 + 2 * i, 0.9f - 0.2f * i);
        }

        // Undoes the composite changes made by drawFadedRect, so later drawing by the caller is
        // opaque again.
        graphics.setColor(oldColor);
        graphics.setComposite(oldComposite);
    }

    /**
     * Outlines the outermost pixel of the image. The colour is left set to yellow;
     * paintTextBasedControl later sets the text colour itself.
     */
    public static void paintForcedBorder(Graphics2D graphics, BufferedImage bufferedImage) {
        graphics.setColor(FORCED_BORDER_COLOR);
        graphics.drawRect(0, 0, bufferedImage.getWidth() - 1, bufferedImage.getHeight() - 1);
    }

    /**
     * Changes the composite without restoring it; paintErrorBorder restores it after the loop.
     */
    private static void drawFadedRect(Rectangle controlBounds, Graphics2D graphics, int x, int y, int offset, float alpha) {
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        graphics.drawRect(x, y, (int) controlBounds.getWidth() - offset, (int) controlBounds.getHeight() - offset);
    }

    /**
     * Single-value convenience: wraps the user in a one-element list, with no suffix and the
     * border included.
     */
    protected Dimension getLargestDimensionForLanguageValueUser(LanguageValueUser languageValueUser, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView) {
        return getLargestDimensionForLanguageValueUser(Arrays.asList(languageValueUser), controlAdapter, style, touchView);
    }

    /**
     * Like the single-value overload, but the caller chooses whether border width is added; no
     * suffix.
     */
    protected Dimension getLargestDimensionForLanguageValueUser(LanguageValueUser languageValueUser, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView, boolean includeBorder) {
        return getLargestDimensionForLanguageValueUser(Arrays.asList(languageValueUser), controlAdapter, style, touchView, null, includeBorder);
    }

    /**
     * List form with no suffix and the border included.
     */
    protected Dimension getLargestDimensionForLanguageValueUser(List<LanguageValueUser> languageValueUsers, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView) {
        return getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter, style, touchView, null, true);
    }

    /**
     * Appends suffix to every non-null value before measuring, with the border included.
     */
    protected Dimension getLargestDimensionForLanguageValueUser(List<LanguageValueUser> languageValueUsers, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView, String suffix) {
        return getLargestDimensionForLanguageValueUser(languageValueUsers, controlAdapter, style, touchView, suffix, true);
    }

    /**
     * Measures every value in every supported language's font and keeps width and height maxima
     * separately. The result can therefore pair the widest string from one language with the
     * tallest from another. With no languages or only null values the text size is 0x0, and only
     * the border and type adjustments remain.
     */
    protected Dimension getLargestDimensionForLanguageValueUser(List<LanguageValueUser> languageValueUsers, TouchViewControlAdapter controlAdapter, Style style, TouchView touchView, String suffix, boolean includeBorder) {
        final List<SupportedLanguage> supportedLanguages = touchView.getSupportedLanguages();

        // a 1x1 image is enough to obtain a graphics context for measuring text
        final BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        // Measuring uses only this graphics context; nothing is ever drawn onto tempImage.
        final Graphics2D tempGraphics = tempImage.createGraphics();
        Dimension largestDimension = new Dimension();

        //check each possible combination of symbol/language and get largest dimension necessary.
        for (final SupportedLanguage supportedLanguage : supportedLanguages) {
            // Metrics are built once per language and reused for every value in that language.
            final FontMetrics fontMetrics = getFontMetrics(touchView, style, tempGraphics, supportedLanguage);
            for (final LanguageValueUser languageValueUser : languageValueUsers) {
                // A value with no text is skipped; the suffix is appended only to values that have
                // text.
                String displayValue = touchView.retrieveLanguageValue(supportedLanguage, languageValueUser.getLanguageValueKey()).getValue();
                if (suffix != null && displayValue != null) {
                    displayValue = displayValue + suffix;
                }

                if (displayValue != null) {
                    updateLargestDimension(displayValue, tempGraphics, largestDimension, fontMetrics);
                }
            }
        }

        // Safe to dispose here, because all measuring is finished.
        tempGraphics.dispose();

        if (includeBorder) {
            // Mutates largestDimension in place before the width adjustment is applied.
            addBorderWidth(touchView, controlAdapter, largestDimension);
        }

        // The type's text-field width adjustment is added even when includeBorder is false.
        return new Dimension(largestDimension.width + touchView.getType().getTextFieldWidthAdjustment(),  largestDimension.height);
    }

    /**
     * Measures one fixed string under each language's font and size, so differences come only from
     * the fonts. A null displayValue is never measured and yields only the border and type
     * adjustments.
     */
    protected Dimension getTextBasedControlsSize(TouchViewControlAdapter controlAdapter, TouchView touchView, String displayValue, boolean includeBorder, Style style) {
        final List<SupportedLanguage> supportedLanguages = touchView.getSupportedLanguages();

        // a 1x1 image is enough to obtain a graphics context for measuring text
        final BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        final Graphics2D tempGraphics = tempImage.createGraphics();
        Dimension largestDimension = new Dimension();

        //check each language and get largest dimension necessary.
        for (final SupportedLanguage supportedLanguage : supportedLanguages) {
            final FontMetrics fontMetrics = getFontMetrics(touchView, style, tempGraphics, supportedLanguage);

            if (displayValue != null) {
                updateLargestDimension(displayValue, tempGraphics, largestDimension, fontMetrics);
            }
        }

        tempGraphics.dispose();

        if (includeBorder) {
            addBorderWidth(touchView, controlAdapter, largestDimension);
        }

        return new Dimension(largestDimension.width + touchView.getType().getTextFieldWidthAdjustment(),  largestDimension.height);
    }

    /**
     * Takes the font name and style from the language's font, but the size from the FontSizeType
     * resolved for this style, view and language, scaled to the type's resource size. Sets that
     * font on tempGraphics as a side effect so its metrics apply.
     */
    private FontMetrics getFontMetrics(TouchView touchView, Style style, Graphics2D tempGraphics, SupportedLanguage supportedLanguage) {
        final Font tempFont = supportedLanguage.getFont();
        TouchViewType touchViewType = touchView.getType();
        FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView, supportedLanguage);
        final Font renderingFont = new Font(tempFont.getName(), tempFont.getStyle(), fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));
        tempGraphics.setFont(renderingFont);
        FontMetrics fontMetrics = tempGraphics.getFontMetrics();
        return fontMetrics;
    }

    /**
     * Raises width and height independently: bounds of 40x12 then 30x15 leave 40x15. getBounds
     * rounds the float bounds outward to whole pixels.
     */
    private void updateLargestDimension(String displayValue, Graphics2D tempGraphics, Dimension largestDimension, FontMetrics fontMetrics) {
        final Rectangle bounds = fontMetrics.getStringBounds(displayValue, tempGraphics).getBounds();
        if (bounds.width > largestDimension.width) {
            largestDimension.width = bounds.width;
        }
        if (bounds.height > largestDimension.height) {
            largestDimension.height = bounds.height;
        }
    }

    /**
     * Changes size in place. The border is counted on both sides, so a border width of 2 adds 4 to
     * each axis. Editable controls also get the type's extra height.
     */
    protected static void addBorderWidth(TouchView touchView, TouchViewControlAdapter touchViewControlAdapter, Dimension size) {
        size.width += 2*touchViewControlAdapter.getBorderWidth();
        size.height += 2*touchViewControlAdapter.getBorderWidth();
        if(touchViewControlAdapter.isEditable()) {
            size.height += touchView.getType().getEditableTextFieldHeightAdjustment();
        }
    }

    /**
     * Paints the required control.
     *
     * @param controlAdapter instance that knows the ScreenDef attributes of the screen - used for convenience methods
     * @param touchView instance with data for the present locale.
     * @param displayString the String that will be displayed on the screen
     * @param style the style to use
     * @param largestDimension used to size the painting area @return set of artifacts made during painting of the control
     */
    protected PaintingArtifacts paintTextBasedControl(TouchViewControlAdapter controlAdapter, TouchView touchView, String displayString, Style style, Dimension largestDimension) {
        // The border flag comes from the simulation state: borders are requested outside
        // simulation and omitted in it.
        return paintTextBasedControl(controlAdapter, touchView, displayString, style, largestDimension, !touchView.inSimulation());
    }

    protected PaintingArtifacts paintTextBasedControl(TouchViewControlAdapter controlAdapter, TouchView touchView, String displayString, Style style, Dimension largestDimension, boolean includeBorder) {
        // The image is exactly the measured size. A zero width or height makes the BufferedImage
        // constructor throw IllegalArgumentException.
        final BufferedImage bufferedImage = new BufferedImage(largestDimension.width, largestDimension.height, BufferedImage.TYPE_INT_ARGB);

        // The graphics created here is disposed by the core overload.
        return paintTextBasedControl(bufferedImage.createGraphics(), bufferedImage, controlAdapter, touchView, displayString, style, 0, includeBorder);
    }

    protected PaintingArtifacts paintTextBasedControl(TouchViewControlAdapter controlAdapter, TouchView touchView, String displayString, Style style, Dimension largestDimension, boolean includeBorder, boolean usingAntiAliasing) {
        final BufferedImage bufferedImage = new BufferedImage(largestDimension.width, largestDimension.height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        // The hints must be set before painting, because the core overload draws at once and then
        // disposes the graphics.
        if (usingAntiAliasing) {
            addAntiAliasing(graphics);
        }
        return paintTextBasedControl(graphics, bufferedImage, controlAdapter, touchView, displayString, style, 0, includeBorder);
    }
    /**
     * Paints the required control.
     *
     * @param bufferedImage In-memory image of the control.
     * @param controlAdapter instance that knows the ScreenDef attributes of the screen - used for convenience methods
     * @param touchView instance with data for the present locale.
     * @param displayString the String that will be displayed on the screen
     * @param style the style to use
     * @param imageWidthOffset the number of pixels to offset the image when calculating x value
     * @return set of artifacts made during painting of the control
     */
    protected PaintingArtifacts paintTextBasedControl(BufferedImage bufferedImage,
                                                      TouchViewControlAdapter controlAdapter, TouchView touchView, String displayString, Style style, int imageWidthOffset) {

        // This overload always requests the bounding border.
        return paintTextBasedControl(bufferedImage.createGraphics(), bufferedImage, controlAdapter, touchView, displayString, style, imageWidthOffset, true);
    }

    /**
     * Painting order matters. Font and metrics are set first. Position and baseline come next.
     * Artifacts are recorded before drawing, so text bounds exist even for an empty string. Then
     * borders are drawn, and finally the text. The passed graphics is disposed before returning,
     * so callers must not reuse it.
     */
    protected PaintingArtifacts paintTextBasedControl(Graphics2D graphics, BufferedImage bufferedImage, TouchViewControlAdapter controlAdapter, TouchView touchView, String displayString, Style style, int imageWidthOffset, boolean includeBorder) {
        final Font renderingFont = createRenderingFont(touchView, style);
        graphics.setFont(renderingFont);
        final FontMetrics fontMetrics = graphics.getFontMetrics();

        final int bufferedImageWidth = bufferedImage.getWidth();
        // The adapter's border width serves as the left inset and is subtracted from the space
        // used for centre or right alignment.
        final int stringXLocation = calculateStringXLocation(displayString, style, fontMetrics, bufferedImageWidth, controlAdapter.getBorderWidth(), imageWidthOffset);
        final int baseLine = calculateBaseLine(bufferedImage, fontMetrics);

        final Point location = new Point(stringXLocation, baseLine);
        final PaintingArtifacts paintingArtifacts = new PaintingArtifacts(bufferedImage, graphics, displayString, fontMetrics, location);
        // For an empty string nothing is drawn, not even borders, so the returned image stays
        // transparent.
        if (!displayString.isEmpty()) {
            final AttributedString attributedDisplayString = new AttributedString(displayString);
            attributedDisplayString.addAttribute(TextAttribute.FONT, renderingFont);
            int forceableBorderOffset = 0;
            if (controlAdapter.isEnableForce()) {
                paintForcedBorder(graphics, bufferedImage);
                // Moves the editable or bounding border two pixels inward so it sits inside the
                // yellow frame.
                forceableBorderOffset = 2;
            }
            // An editable control always gets the image-based 3D border, whatever includeBorder
            // says; the plain bounding box is drawn only for non-editable controls.
            if (controlAdapter.isEditable()) {
                paint3DEditableBorder(graphics, bufferedImage, forceableBorderOffset);
            }
            else if (includeBorder) {
                paintBoundingBorder(graphics, bufferedImage, controlAdapter, forceableBorderOffset);
            }

            if (controlAdapter.isScreenLinkEnabled()) {
                // The underline covers the whole string, from index 0 to its length.
                attributedDisplayString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, 0, displayString.length());
            }

            // Set after the borders, because paintForcedBorder and paintBoundingBorder leave their
            // own colours on the graphics.
            graphics.setColor(style.getColor());
            //draw String centered vertically
            graphics.drawString(attributedDisplayString.getIterator(), paintingArtifacts.location.x, paintingArtifacts.location.y);
        }

        // Disposed even when nothing was drawn; the artifacts keep only the image, metrics and
        // precomputed bounds.
        graphics.dispose();

        return paintingArtifacts;
    }

    /**
     * Builds a size-sized placeholder: black fill, the image at 20% opacity drawn unscaled at the
     * origin, a bold 14pt red message and a red error border. With width 200 and a message 120
     * pixels wide, the text starts at x=40.
     */
    protected BufferedImage paintImageSizeExceeded(Size size, BufferedImage image, LanguageInfo languageInfo) {

        BufferedImage sizeExceededImage;

        sizeExceededImage = new BufferedImage(size.getWidth(), size.getHeight(), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = sizeExceededImage.createGraphics();
        // Bilinear interpolation affects only scaled drawing; the image below is drawn at its own
        // size.
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        Rectangle controlBounds = new Rectangle(0, 0, size.getWidth(), size.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.fillRect(controlBounds.x, controlBounds.y, controlBounds.width, controlBounds.height);

        Composite oldComposite = graphics.getComposite();
        // The composite is restored right after the image so the message and border are drawn
        // opaque.
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        graphics.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        graphics.setComposite(oldComposite);

        graphics.setColor(Color.RED);
        // The message comes from languageInfo using this key, so it follows the user's language.
        final String message = languageInfo.getText("touch.image.size.exceeded");
        final Font font = graphics.getFont();
        graphics.setFont(font.deriveFont(Font.BOLD, 14.0f));
        final FontMetrics fontMetrics = graphics.getFontMetrics();
        int stringWidth = fontMetrics.stringWidth(message);
        // Goes negative when the message is wider than the image, which puts the text start left
        // of 0.
        int availableWidth = size.getWidth() - stringWidth;

        int stringXLocation = Math.round(availableWidth / 2.0f);
        // Half the height is used as the baseline, so the glyphs sit mostly above the vertical
        // middle.
        graphics.drawString(message, stringXLocation, size.getHeight() / 2);

        paintErrorBorder(controlBounds, graphics);

        graphics.dispose();

        return sizeExceededImage;
    }

    /**
     * Works like getFontMetrics but uses the active language and the view's active font, so
     * painting matches the current language's measurements.
     */
    protected Font createRenderingFont(TouchView touchView, Style style) {
        final Font tempFont = touchView.activeFont();
        TouchViewType touchViewType = touchView.getType();
        FontSizeType fontSizeType = touchViewType.getFontSizeType(style, touchView, touchView.getActiveLanguage());
        return new Font(tempFont.getName(), tempFont.getStyle(), fontSizeType.getRenderingSize(touchViewType.getTouchViewResourceSize()));
    }

    /**
     * setRenderingHints replaces every hint already set with these three.
     */
    protected static void addAntiAliasing(Graphics2D graphics) {
        final RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,  RenderingHints .VALUE_TEXT_ANTIALIAS_LCD_VRGB);
        rh.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.setRenderingHints(rh);
    }

    /**
     * Starts at the border width, which gives left alignment. Centre uses half of availableWidth
     * and right uses all of it. With image 100, string 60, offset 0 and border 2, available is 38:
     * centre gives 19 and right gives 38. When the string is not narrower than the image, left
     * alignment is used.
     */
    private static int calculateStringXLocation(String displayString, Style style, FontMetrics fontMetrics, int bufferedImageWidth, int boundingWidth, int imageWidthOffset) {
        final HorizontalAlignment horizontalAlignment = style.getHorizontalAlignment();
        int stringXLocation = boundingWidth;
        int stringWidth = fontMetrics.stringWidth(displayString);
        int availableWidth = bufferedImageWidth - stringWidth - imageWidthOffset - boundingWidth;

        if(horizontalAlignment == HorizontalAlignment.Center && bufferedImageWidth > stringWidth) {
            stringXLocation = Math.round(availableWidth / 2.0f);
        } else if(horizontalAlignment == HorizontalAlignment.Right && bufferedImageWidth > stringWidth) {
            stringXLocation = availableWidth;
        }
        return stringXLocation;
    }

    /**
     * Lets subclasses draw more on the painted image using the same metrics, text position and
     * text size.
     */
    public static class PaintingArtifacts{
        protected BufferedImage bufferedImage;
        protected Dimension textBounds;
        protected FontMetrics fontMetrics;
        protected Point location; //the location within the bufferedImage where painting is done (xLocation is varied depending on alignment, yLocation is the baseline)
        protected String text;

        public PaintingArtifacts(BufferedImage bufferedImage, Graphics2D graphics, String text, FontMetrics fontMetrics, Point location) {
            this.bufferedImage = bufferedImage;
            this.fontMetrics = fontMetrics;
            this.location = location;
            this.text = text;
            // Computed here, while graphics is still usable, because paintTextBasedControl
            // disposes it before returning.
            this.textBounds = fontMetrics.getStringBounds(text, graphics).getBounds().getSize();
        }
    }

    /**
     * Centres the line vertically. With image height 30, ascent 12, descent 3 and leading 1, the
     * font height is 16 and the top gap is 7 (integer division), so the baseline is 19. A font
     * taller than the image gives a negative top gap.
     */
    private static int calculateBaseLine(BufferedImage bufferedImage, FontMetrics fontMetrics) {
        final int fontHeight = fontMetrics.getAscent() + fontMetrics.getDescent() + fontMetrics.getLeading();
        final int distanceFromTop = (bufferedImage.getHeight() - fontHeight)/2;
        return distanceFromTop + fontMetrics.getAscent();
    }

    public static void paintBoundingBorder(Graphics2D graphics, BufferedImage bufferedImage, TouchViewControlAdapter controlAdapter, int offset) {
        graphics.setColor(BOUNDING_BOX_COLOR);
        // The right edge lands at width minus border width, whatever the offset. With width 100,
        // border 1 and offset 2, the rectangle spans 2..99.
        graphics.drawRect(offset, offset, bufferedImage.getWidth() - (controlAdapter.getBorderWidth() + offset),
                bufferedImage.getHeight() - (controlAdapter.getBorderWidth() + offset));
    }

    /**
     * Corners are drawn at natural size, each inset by offset from its own corner. Then the four
     * side images are stretched across the spans between corners, so the frame fits any control
     * size. It uses the static images loaded at class initialisation.
     */
    public static void paint3DEditableBorder(Graphics2D graphics, BufferedImage bufferedImage, int offset) {

        Dimension controlSize = new Dimension(bufferedImage.getWidth(), bufferedImage.getHeight());

        int x = offset;
        int y = offset;

        graphics.drawImage(TOP_LEFT_CORNER_EDITABLE_FIELD, x, y, null);

        // Right-aligned: x is chosen so the corner's right edge ends offset pixels short of the
        // image edge.
        x = controlSize.width - (offset + TOP_RIGHT_CORNER_EDITABLE_FIELD.getWidth());
        y = offset;
        graphics.drawImage(TOP_RIGHT_CORNER_EDITABLE_FIELD, x, y, null);

        x = offset;
        y = controlSize.height - (offset + BOTTOM_LEFT_CORNER_EDITABLE_FIELD.getHeight());
        graphics.drawImage(BOTTOM_LEFT_CORNER_EDITABLE_FIELD, x, y, null);

        x = controlSize.width - (offset + BOTTOM_RIGHT_CORNER_EDITABLE_FIELD.getWidth());
        y = controlSize.height - (offset + BOTTOM_RIGHT_CORNER_EDITABLE_FIELD.getHeight());
        graphics.drawImage(BOTTOM_RIGHT_CORNER_EDITABLE_FIELD, x, y, null);

        x = offset + BOTTOM_LEFT_CORNER_EDITABLE_FIELD.getWidth();
        y = controlSize.height - (offset + BOTTOM_SIDE_EDITABLE_FIELD.getHeight());
        // Fills the gap between the bottom corners. With width 100, corners 4 wide and offset 2,
        // the side starts at x=6 and is 88 wide.
        int width = controlSize.width - BOTTOM_LEFT_CORNER_EDITABLE_FIELD.getWidth() - BOTTOM_RIGHT_CORNER_EDITABLE_FIELD.getWidth() - (2 * offset);
        int height = BOTTOM_SIDE_EDITABLE_FIELD.getHeight();

        graphics.drawImage(BOTTOM_SIDE_EDITABLE_FIELD, x, y, width, height, null);

        x = TOP_LEFT_CORNER_EDITABLE_FIELD.getWidth() + offset;
        y = offset;
        width = controlSize.width - TOP_LEFT_CORNER_EDITABLE_FIELD.getWidth() - TOP_RIGHT_CORNER_EDITABLE_FIELD.getWidth() - (2 * offset);
        // The top strip's height comes from BOTTOM_SIDE_EDITABLE_FIELD, not from
        // TOP_SIDE_EDITABLE_FIELD.
        height = BOTTOM_SIDE_EDITABLE_FIELD.getHeight();
        graphics.drawImage(TOP_SIDE_EDITABLE_FIELD, x, y, width, height, null);

        x = offset;
        y = TOP_LEFT_CORNER_EDITABLE_FIELD.getHeight() + offset;
        width =  LEFT_SIDE_EDITABLE_FIELD.getWidth();
        // Vertical span between the top-left and bottom-left corners, minus the offset at both
        // ends.
        height = controlSize.height - TOP_LEFT_CORNER_EDITABLE_FIELD.getHeight() - BOTTOM_LEFT_CORNER_EDITABLE_FIELD.getHeight() - (2 * offset);
        graphics.drawImage(LEFT_SIDE_EDITABLE_FIELD, x, y, width, height, null);

        x = controlSize.width - RIGHT_SIDE_EDITABLE_FIELD.getWidth() - (offset);
        y = TOP_RIGHT_CORNER_EDITABLE_FIELD.getHeight() + offset;
        width = RIGHT_SIDE_EDITABLE_FIELD.getWidth();
        height = controlSize.height - TOP_RIGHT_CORNER_EDITABLE_FIELD.getHeight() - BOTTOM_RIGHT_CORNER_EDITABLE_FIELD.getHeight() - (2 * offset);
        graphics.drawImage(RIGHT_SIDE_EDITABLE_FIELD, x, y, width, height, null);
    }

    /**
     * Always records the minimum. The control is resized to it when auto-sizing, when no size is
     * set yet, or when the minimum is wider than the current size. A fixed-width control already
     * wider keeps its size; only widths are compared.
     */
    protected void setFixedWidthModeControlSizes(TouchViewControlAdapter controlAdapter, FixedWidthMode fixedWidthModeControl, Dimension minimumSize) {
        fixedWidthModeControl.setMinimumSize(minimumSize);
        // The null check short-circuits, so dimension() is never called on a missing size.
        boolean minimumSizeGreaterThanCurrentSize = fixedWidthModeControl.getSize() == null || fixedWidthModeControl.getMinimumSize().width > fixedWidthModeControl.getSize().dimension().width;
        boolean isAutoSizing = !fixedWidthModeControl.getInFixedWidth();

        if (isAutoSizing || minimumSizeGreaterThanCurrentSize) {
            controlAdapter.setSize(minimumSize);
        }
    }

    /**
     * Clips to the canvas's viewable area at the origin and fills the background 1 pixel in from
     * the screen bounds' edges. It then draws the screen image scaled to screenBounds. Clearing
     * the clip afterwards drops any clip the caller had set.
     */
    protected void paintViewableArea(ScrollableCanvas scrollableCanvasControl, Image screenImage, Rectangle screenBounds, Color backgroundColor, Graphics2D graphics) {

        // when painting a scrollable canvas control, be sure to clip the
        // region of the canvas that can be seen.
        graphics.setClip(getViewableArea(scrollableCanvasControl));

        graphics.setColor(backgroundColor);
        graphics.fillRect(1, 1, screenBounds.width - 2, screenBounds.height - 2);

        graphics.drawImage(screenImage, screenBounds.x, screenBounds.y, screenBounds.width, screenBounds.height, null);
        graphics.setClip(null);
    }

    protected void paintScrollbars(TouchView touchView, ScrollableCanvas scrollableCanvasControl, BufferedImage bufferedImage, Graphics2D graphics) {
        // Delegates to the shared static ScrollBarPainter.
        scrollbarPainter.paint(graphics, bufferedImage, scrollableCanvasControl, touchView);
    }

    @NotNull
    protected Rectangle getViewableArea(ScrollableCanvas scrollableCanvasControl) {
        // The viewable area always starts at (0,0); only its size comes from the canvas.
        final Dimension dim = scrollableCanvasControl.fetchViewableArea();
        return new Rectangle(new Point(0, 0), dim);
    }
}
