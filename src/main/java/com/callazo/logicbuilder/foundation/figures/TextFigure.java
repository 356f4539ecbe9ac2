package com.callazo.logicbuilder.foundation.figures;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;

/**
 * Defines a text label.
 *
 */
public class TextFigure extends RectangleFigure
        implements GlyphSetDisplayedField.GlyphSettable,
                  GlyphSizeDisplayedField.GlyphSizable,
                  GlyphStyleDisplayedField.GlyphSettable
{
    /**
     * Format of the code used to construct this figure in the test setup code.
     */
    private static final String TEXT_FIGURE_FORMAT = "TextFigure {0}{1} = {2}.addTextFigure( {3}, \"{4}\", {5}, \"{6}\", {7}, {8}, controlProgram, {9} );\n" ;

    /**
     * Object used to determine the width and height of text.
     */
    static final private FontRenderContext fontRenderContext = new FontRenderContext(null, false, false);

    /**
     * Constant string value for normal text direction. Normal text is laid out horizontally.
     */
    public static final String NORMAL = "normal";

    /**
     * Constant string value for vertical text direction. Vertical text is laid out vertically with characters stacked one on top of the other.
     */
    public static final String VERTICAL = "vertical";

    /**
     * Constant string value for ascending text direction.
     */
    public static final String ASCENDING = "ascending";

    /**
     * Constant string value for descending text direction.
     */
    public static final String DESCENDING = "descending";

    /**
     * The text for this figure.
     */
    private String text = "text";

    /**
     * The bitmap font for this figure.
     */
    private GlyphSet glyphSet;

    private boolean isBackgroundTransparent = true;

    /**
     * The width and height of the text, as last calculated by recalculateSize.
     */
    private Dimension dimension ;

    /**
     * Number of pixels to use when laying out characters vertically.
     */
    private int leading = 2 ;

    /**
     * A string representing the direction of the text currently defined to be one of: normal, vertical, ascending or descending.
     */
    private String direction = NORMAL ;

    /**
     * Constructor for use by draw tool.
     *
     * @param textFigureDefinition The text figure definition.
     * @param bounds    The rectangle bounds for the figure.
     */
    public TextFigure(TextFigureDefinition textFigureDefinition, Rectangle bounds) {
        // The glyph set is set before the bounds are copied, so the size computed by setGlyphSet
        // is overwritten and the caller's rectangle is kept as given.
        super(textFigureDefinition);
        // Every new figure starts with the "wafer" glyph set at style 0, size 8, and the default
        // text "text".
        this.setGlyphSet(GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 8));
        this.bounds.setRect(bounds);
    }

    /**
     * Constructor used when creating a new text figure when haven't been handed a bounding rectangle.
     *
     * @param textFigureDefinition The text figure definition.
     */
    public TextFigure(TextFigureDefinition textFigureDefinition) {
        super(textFigureDefinition);
        this.setGlyphSet(GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 8));
        // No rectangle is handed in, so the bounds take their size from the default text and glyph
        // set, and their location stays wherever the superclass left it.
        this.recalculateSize();
    }

    /**
     * Copy all the TextFigure specific information from this TextFigure to the one given.
     *
     * @param f target to copy to.
     */
    public void copyTo(TextFigure f) {
        // Leading and direction are not copied, so the target keeps its own values for them.
        f.setText(text);
        f.setForeground(foreground);
        // setBackground also clears transparency, so this figure's transparency is copied after it.
        f.setBackground(background);
        f.setBackgroundTransparent(isBackgroundTransparent);
        f.setGlyphSet(glyphSet);
    }

    /**
     * Set the figure location.
     *
     * @param point the point at which it should be set.
     */
    @Override
    public void setLocation(Point point) {
        bounds.setLocation(point);
        // The location goes into the bounds first because the vertical layout in recalculateSize
        // starts from bounds.y.
        recalculateSize();
    }

    /**
     * Set the bitmap font for this figure.
     *
     * @param gs the font.
     */
    @Override
    public void setGlyphSet(GlyphSet gs) {
        glyphSet = gs;
        recalculateSize();
    }

    /**
     * Return the bitmap font this figure.
     *
     * @return the bitmap font.
     */
    @Override
    public GlyphSet getGlyphSet() {
        return glyphSet;
    }

    /**
     * Return the size of the bitmap font for this figure.
     *
     * @return the size of the font.
     */
    @Override
    public int getSize() {
        return glyphSet.getSize();
    }

    /**
     * Set the size of the bitmap font for this figure.
     *
     * @param size of the font.
     */
    @Override
    public void setSize(int size) {

        // The name and style of the current glyph set are kept and only the size changes. This
        // needs a glyph set to be set already.
        glyphSet = GlyphLordPlus.getInstance().getGlyphSet(glyphSet.getName(), glyphSet.getStyle(), size);
        recalculateSize();
    }

    /**
     * Set the number of pixels used when text direction is vertical.
     *
     * @param leading The number of pixels.
     */
    public void setLeading(int leading) {
        this.leading = leading;
        // Leading only changes the layout of non-normal directions, but the size is recalculated
        // either way.
        recalculateSize();
    }

    /**
     * Set the text to be displayed in this figure.
     *
     * @param text String
     */
    public void setText(String text) {
        this.text = text;
        this.recalculateSize();
    }

    /**
     * Return the text being displayed in this figure.
     *
     * @return String
     */
    public String getText() {
        return text;
    }

    /**
     * Calculate the bounds of this figure.
     */
    public void recalculateSize() {

        // Returns without touching the bounds, so a figure with no glyph set keeps whatever size
        // it had.
        if(glyphSet == null) {
            // No font has been set yet.
            return;
        }

        // If the text in normal direction, get its bounds.
        if (NORMAL.equals(direction)) {
            // Normal text takes its size from the glyph set's string bounds, rounded out to a
            // whole-pixel rectangle.
            Rectangle2D rectangle2D = glyphSet.getStringBounds(text, fontRenderContext);
            dimension = rectangle2D.getBounds().getSize();
        }
        else {
            // Calculate the text height as we're looking at each character
            // in order to make the appropriate vertical space between characters visually consistent.
            // lop off extra height above baseline.

            // Determine vertical positioning for first character.
            int baseline = glyphSet.getBaseline(text, fontRenderContext);
            Dimension largestCharacterDimension = glyphSet.getLargestSingleCharacterDimension(text, fontRenderContext);
            int starty = bounds.y + baseline;
            // This is the part of the tallest character below the baseline. It is taken off each
            // step so characters stack tighter than their full height. For example, tallest height
            // 10 and baseline 8 give a difference of 2.
            int difference = largestCharacterDimension.height - baseline;

            // Iterate through characters and determine bounds of entire text.
            int y = starty;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                String str = new String(new char[]{ch});
                Dimension dimension = glyphSet.getDimension(str, fontRenderContext);
                // Each character advances y by its height minus the difference plus the leading.
                // For example, height 10, difference 2 and leading 2 give a step of 10, so three
                // such characters give a total height of 30. The loop must stay in step with the
                // one in paintVerticalText.
                y += dimension.height - difference + leading;
            }

            int height = y - starty;
            // Vertical text is as wide as its widest character. An empty string gives a height of
            // 0. This writes into the field computed by an earlier call, not the loop's local
            // dimension.
            dimension.setSize(largestCharacterDimension.width, height);
        }

        // Update the figure's bounds.
        bounds.setSize(dimension);
    }

    /**
     * Draw this object to the Graphic context.
     *
     * @param g    Graphics2D canvas
     * @param zoom scaling factor
     * @param invalidArea region to repaint
     */
    @Override
    public void paint(Graphics2D g, float zoom, DirtyRegion invalidArea, ValueSetIdentifier valueSetIdentifier) {
        // Any direction other than NORMAL, including ascending and descending, is drawn as stacked
        // vertical characters.
        if (NORMAL.equals(direction)) {

			if(! isBackgroundTransparent) {
			    g.setColor(background);
			    Rectangle rectangle = new Rectangle(bounds);
			    rectangle.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
			    g.fill(rectangle);
			}

            g.setColor(foreground);
            int baseline = glyphSet.getBaseline(text, g.getFontRenderContext());

            // The glyph set draws from the baseline, so the top of the bounds is shifted down by
            // the baseline.
            glyphSet.paint(g, text, bounds.x, bounds.y + baseline);
        }
        else {
            // Vertical painting fills the background per character, not as one rectangle.
            paintVerticalText(g);
        }
    }

    /**
     * Draw this object for printing.
     * Text foreground is changed to black if the text is white on a transparent background.
     *
     * @param g           Graphics2D canvas
     * @param zoom        scaling factor
     * @param invalidArea region to repaint
     */
    @Override
    public void print(Graphics2D g, float zoom, DirtyRegion invalidArea, ValueSetIdentifier valueSetIdentifier) {
        if (NORMAL.equals(direction)) {
			if(! isBackgroundTransparent) {
			    g.setColor(background);
			    Rectangle rectangle = new Rectangle(bounds);
			    rectangle.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
			    g.fill(rectangle);
			}

			//White is not visible against white background.
			if(isBackgroundTransparent && (foreground.equals(Color.WHITE))) {
			    g.setColor(Color.BLACK);
			}
			else {
			    g.setColor(foreground);
			}
			int baseline = glyphSet.getBaseline(text, g.getFontRenderContext());

            glyphSet.paint(g, text, bounds.x, bounds.y + baseline);
        }
        else {
            paintVerticalText(g);
        }
    }

    /**
     * Paint the text vertically.
     *
     * @param g Graphics2D used for painting.
     */
    private void paintVerticalText(Graphics2D g) {

        // Determine the vertical positioning for displaying the first character.
        int baseline = glyphSet.getBaseline(text, fontRenderContext);
        Dimension largestCharacterDimension = glyphSet.getLargestSingleCharacterDimension(text, fontRenderContext);
        int width = largestCharacterDimension.width;
        // Each character is centred in the widest character's column. For example, a column width
        // of 12 and a character width of 7 give x = bounds.x + 6 - 3.
        int textCenter = width / 2;
        int starty = bounds.y + baseline;
        int difference = largestCharacterDimension.height - baseline;

        // Draw each character, one under the other.
        int y = starty;
        for (int i = 0; i < text.length(); i++) {

            // Determine the size and location of the character.
            char ch = text.charAt(i);
            String str = new String(new char[]{ch});
            Dimension dimension = glyphSet.getDimension(str, fontRenderContext);
            int charCenter = dimension.width / 2;
            int x = bounds.x + textCenter - charCenter;

			// Paint the character's background, if not transparent.
			if( ! isBackgroundTransparent) {
            g.setColor(background);
			// The fill starts at the top of the cell (y minus the baseline) and is 2 pixels wider
			// than the character.
			g.fillRect(x, y - baseline, dimension.width + 2, dimension.height);
			}

            // Paint character itself.
            g.setColor(foreground);
            glyphSet.paint(g, str, x, y);

            // This must match the step used in recalculateSize, or the painted text will not fit
            // the bounds.
            y += dimension.height - difference + leading;
        }
    }

    /**
     * Compute and return a Rectangle specifying the bounds of this Figure. The Rectangle is defined as the
     * smallest rectangle containing all graphical elements of this Figure.
     *
     * @return Bounding Rectangle for this Figure.
     */
    public Rectangle getBounds() {
        // The live bounds object is returned, so changes made by the caller move or resize this
        // figure.
        return bounds;
    }

    /**
     * Create a copy of this TextFigure. The scale factor is not applied to the copy.
     *
     * @param scaleFactor scale factor
     * @return Figure copy of the figure
     */
    public Figure getScaledCopy(double scaleFactor) {
        // The definition constructor already sizes the copy, and copyTo then sizes it again for
        // the copied text and glyph set. The copy keeps default location, leading and direction.
        TextFigure copy = new TextFigure((TextFigureDefinition) getDefinition());
        this.copyTo(copy);

        return copy;
    }

    /**
     * Paint the handles of this figure.
     *
     * @param g Graphics2D used for painting.
     * @param enclosingRectangle rectangle at whose corners the handles are painted
     * @param foreground color of the handles
     */
    public void paintHandles(Graphics2D g, Rectangle enclosingRectangle, Color foreground, final LanguageInfo textLanguageInfo) {

        // Draw the handles for this text figure.
        g.setColor(foreground);
        Utility.paintHandle(g, enclosingRectangle.x, enclosingRectangle.y);
        Utility.paintHandle(g, enclosingRectangle.x, enclosingRectangle.y + enclosingRectangle.height);
        Utility.paintHandle(g, enclosingRectangle.x + enclosingRectangle.width, enclosingRectangle.y);
        Utility.paintHandle(g, enclosingRectangle.x + enclosingRectangle.width, enclosingRectangle.y + enclosingRectangle.height);
    }

    /**
     * Used to determine whether this figure contains a diagram mouse point.
     *
     * @param p      reference point of mouse on diagram
     * @param margin unused
     * @return true if this figure contains the defined point.
     */
    public boolean isOnFigure(Point p, double margin) {
        // The margin is ignored, so a hit must fall inside the bounds themselves.
        return bounds.contains(p);
    }

    /**
     * Used to determine whether this figure intersects with a rectangular
     * selection such as drawn by the selection tool.
     *
     * @param bounds the selection area
     * @return true if this figure intersects the rectangular selection area.
     */
    public boolean intersects(Rectangle bounds) {
        return this.bounds.intersects(bounds);
    }

    /**
     * Writes text that contains java API calls to programmatically construct this text figure in the test setup code.
     *
     * @param testFoundationName name of the test foundation constant
     * @param logicBlockName     name of the logic block figure constant
     * @param interaction        object managing this interchange
     * @param parentLogicBlock   logic block containing this figure
     */
    public void generateTestSetupCode(String testFoundationName, String logicBlockName, TestSetupGenerator.GeneratorInteraction interaction, LogicBlock parentLogicBlock) {

        String baseName ;
        if (interaction.isSelected(this, parentLogicBlock)) {
            baseName = "selectedTextFigure";
        }
        else {
            baseName = "textFigure";
        }

        // The arguments fill TEXT_FIGURE_FORMAT's slots 0 to 9 in order. The text goes into slot 4
        // between quotes and is not escaped.
        String textFigureCode = MessageFormat.format(TEXT_FIGURE_FORMAT, new Object[]{
            baseName,
            Integer.toString(interaction.getVariableIndex( baseName )),
            testFoundationName,
            generateUnitTestPointInfo(),
            getText(),
            generateFigureColorTestSetupCode(),
            glyphSet.getName(),
            Integer.toString(glyphSet.getSize()),
            Integer.toString(glyphSet.getStyle()),
            logicBlockName
        });
        // The index is read before it is incremented, so the first variable generated for each
        // base name uses the starting index.
        interaction.incrementVariableIndex( baseName );
        interaction.addString(interaction.getLineIndentionString());
        interaction.addString(textFigureCode);
    }

    /**
     * Print debugging info on this figure, showing position, dimension, and colors.
     *
     * @return string with debugging info.
     */
    public String getDebugInfo() {

        StringBuffer buf = new StringBuffer();
        buf.append("Text: '").append(text).append("'\n");
        buf.append("Bounds: (").append(bounds.x).append(", ").append(bounds.y).append(", ").append(bounds.x + bounds.width).append(", ").append(bounds.y + bounds.height).append(")")
            .append(" [w=").append(bounds.width).append(", h=").append(bounds.height).append("]\n");
        buf.append("Foreground: ").append(foreground.toString()).append("\n");
        buf.append("Background: ").append(background.toString()).append("\n");
        buf.append("Font: ").append(glyphSet.getName()).append(" ").append(glyphSet.getSize()).append("\n");
        return buf.toString();
    }

    /**
     * Returns a string representation of this text figure.
     *
     * @return String
     */
    public String toString() {
        return "Text Figure '" + text + "'";
    }

    /**
     * Returns the logic bounds of the figure.
     *
     * @return Rectangle
     */
    public Rectangle getLogicPageBounds() {
        Rectangle rect = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
        return rect;
    }

    @Override
    public void setBackground(Color color) {
		super.setBackground(color);
		// Setting any background colour turns transparency off. To keep the figure transparent,
		// setBackgroundTransparent(true) must be called after this.
		setBackgroundTransparent(false);
    }

    /**
     * @return Returns the isBackgroundTransparent.
     */
    public boolean isBackgroundTransparent() {
        return isBackgroundTransparent;
    }

    /**
     * @param isBackgroundTransparent The isBackgroundTransparent to set.
     */
    public void setBackgroundTransparent(boolean isBackgroundTransparent) {
        // This does not trigger a repaint or a resize, because transparency does not change the
        // bounds.
        this.isBackgroundTransparent = isBackgroundTransparent;
    }

    /**
	 * Returns the direction of this TextFigure. 
	 *
	 * @return a string representing the direction of this TextFigure. Returned value is one of: ASCENDING, DESCENDING, VERTICAL or NORMAL.
	 */
	public String getDirection() {
		return direction;
	}

	/**
	 * Set the direction of this TextFigure. The figure is resized accordingly.
	 *
	 * @param direction a string representing the direction of this TextFigure. Must be one of: ASCENDING, DESCENDING, VERTICAL or NORMAL.
	 */
	public void setDirection(String direction) {
		// The value is not checked. Anything other than NORMAL is laid out vertically.
		this.direction = direction;
		recalculateSize();
	}

}
