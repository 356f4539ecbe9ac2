package com.callazo.green.builder.foundation.entities.preview;

import com.callazo.green.builder.common.VbImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.HashMap;

import org.jdom.Element;

/**
 * The only type of text area we are going to provide is a scrolling text area.  It may be scrolling
 * values of 1 row x n columns or x rows by y columns.  The scrollbar is the appropriate width or height
 * space on the right and 1 row x n columns or x rows by y columns would appear thusly: 
 *   foo bar       _   or   foo bar foo bar foo    _
 *                 V                         bar V
 *                                                ^
 */
public class TextArea extends SegmentPartAbstract
{
	/**
	 * The minimum number of columns a text area can contain
	 */
	private static final int MINIMUM_COLUMNS = 3;
	
	/**
	 * The minimum number of rows a text area can contain
	 */
	private static final int MINIMUM_ROWS = 1;
	
	private int columns = 5;
	
	private int rows = 5;
	
	private Color originalColor = null;
	private Font originalfont = null;
	
	private String text = null;
	
	private Dimension printDimension = new Dimension();

	public TextArea(Element partDefinition, HashMap previewValues)
	{
		super(partDefinition, previewValues);
		init();
	}

	protected void init()
	{
		this.text = 
			SegmentHelper.getStringValue(
				this.partDefinition, 
				this.previewValues, 
				Preview.KEY_VALUE_ATTRIBUTE, 
				Preview.VALUE_ATTRIBUTE);
				
		Integer columnsValue =
					SegmentHelper.getIntegerValue(partDefinition, this.previewValues,
					Preview.KEY_COLUMNS_ATTRIBUTE, Preview.COLUMNS_ATTRIBUTE);

		Integer rowsValue =
					SegmentHelper.getIntegerValue(partDefinition, this.previewValues,
					Preview.KEY_ROWS_ATTRIBUTE, Preview.ROWS_ATTRIBUTE);

		if(columnsValue != null)
		{
			// Unset values keep the defaults of 5 columns and 5 rows; values below the minimums
			// are raised to them.
			this.columns = columnsValue.intValue();
		}				

		// We must always have at least the minimum columns
		if (this.columns < TextArea.MINIMUM_COLUMNS)
				this.columns = TextArea.MINIMUM_COLUMNS;
				
		if (rowsValue != null)
		{
			this.rows = rowsValue.intValue();
		}
		
		if (this.rows < TextArea.MINIMUM_ROWS)
			this.rows = TextArea.MINIMUM_ROWS;
			
		calculateActualSize();
	}

	
	/**
	 * This method will render this part onto the <code>Graphics2D</code> object passed into it.
	 * @param g2D The <code>Graphics2D</code> object to draw on
	 */
	@Override
	public void renderPreview(Graphics2D g2D)
	{
		// Offset the graphics object
		g2D.translate(this.offset.width, this.offset.height);
		
		applyStyle(g2D);

		//Draw scrollBarImage on g2D and then alter the print coordinates that will be passed to drawText.
		if (showScrollBar())
		{
			drawScrollBar(g2D);
			java.awt.Image up_arrow_image = VbImage.SCROLL_BAR_UP_ARROW.getImage();
			// The text width shrinks by the scroll bar width so text never runs under the arrows.
			this.printDimension = new Dimension((this.actualSize.width - up_arrow_image.getWidth(null)), this.actualSize.height);
		}
		else
		{
			this.printDimension = new Dimension(this.actualSize.width, this.actualSize.height);
		}

		printText(g2D);

		unapplyStyle(g2D);

		// Moves diagonally past this part, unlike Text, which moves only horizontally.
		g2D.translate((this.actualSize.width), (this.actualSize.height));	
	}


	public void calculateActualSize()
	{
		// Do offsets first
		super.initOffsets();
		
		BufferedImage tempImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = (Graphics2D) tempImage.getGraphics();
		applyStyle(g2D);
		FontMetrics fontMetrics = g2D.getFontMetrics();

		// Width from the font size per column, height from the maximum line height per row
		this.actualSize.width = (fontMetrics.getFont().getSize()) * this.columns;
		this.actualSize.height = 
			(fontMetrics.getMaxAscent()) * this.rows +
			(fontMetrics.getMaxDescent()) * this.rows;
		
		tempImage.flush();
		g2D.dispose();
	}
	
	
	public void applyStyle(Graphics2D g2D)
	{
		// Keep track of the settings
		this.originalColor = g2D.getColor();
		this.originalfont = g2D.getFont();
		
	    //---- Perform actions and apply style ----
		Color foregroundColor = this.style.getForegroundColor();
		g2D.setColor(foregroundColor);
		
		Font font = this.style.getFont();
		g2D.setFont(font);	
	}

	
	public boolean showScrollBar()
	{
		return 	SegmentHelper.getBooleanValue(this.partDefinition, this.previewValues, Preview.KEY_SCROLLBAR_ATTRIBUTE, Preview.SCROLLBAR_ATTRIBUTE);
	}
	
	private void drawScrollBar(Graphics2D g2D)
	{
		java.awt.Image up_arrow_image = VbImage.SCROLL_BAR_UP_ARROW.getImage();
		java.awt.Image down_arrow_image = VbImage.SCROLL_BAR_DOWN_ARROW.getImage();

		// The arrows sit flush right; the down arrow is bottom-aligned using the up arrow's
		// height.
		int imageWidthCoordinate = (this.actualSize.width - up_arrow_image.getWidth(null));
		int imageHeightCoordinate = (this.actualSize.height - up_arrow_image.getHeight(null));

		//Blank background
		Color priorColor = g2D.getColor();
		// The strip behind the arrows is painted white over the full height.
		g2D.setColor(new Color(255, 255, 255));

		g2D.fillRect(imageWidthCoordinate, 0, up_arrow_image.getWidth(null), this.actualSize.height);

		//Up
		g2D.drawImage(up_arrow_image, imageWidthCoordinate, 0, null);

		//Down
		g2D.drawImage(down_arrow_image, imageWidthCoordinate, imageHeightCoordinate, null);

		g2D.setColor(priorColor);
	}

	public void unapplyStyle(Graphics2D g2D)
	{
		// Put the color and font back to the original settings
		g2D.setColor(originalColor);
		g2D.setFont(originalfont);
	}

	private int getFeasibleLineLength(Graphics2D g2D)
	{
		//Get the feasible line length
		FontMetrics fontMetrics = g2D.getFontMetrics(g2D.getFont());
		// The wrap width is the whole text width capped at the printable width, so short text
		// stays on one line.
		int textWidth = fontMetrics.stringWidth(this.text);

		if((this.printDimension != null) && (textWidth > this.printDimension.getWidth()) )
		{
			textWidth = (int)this.printDimension.getWidth();
		}
		
		return textWidth;
	}

	private void printText(Graphics2D g2D)
	{
		// Empty text draws nothing; a null text would throw here.
		if(this.text.length() > 0)
		{
			AttributedString attributedString = 
				new AttributedString(this.text);
			
			attributedString.addAttribute(TextAttribute.FONT, g2D.getFont());
			
			// Set up a line measurer
			LineBreakMeasurer lineBreaker = 
				new LineBreakMeasurer(attributedString.getIterator(),
					g2D.getFontRenderContext());

			int lineLength = getFeasibleLineLength(g2D);
			
			// Print out the words that we have
			int lineCount = 0;
			// Lines are not clipped to rows, so long text can be drawn below actualSize.height.
			do
			{
				TextLayout textLayout = lineBreaker.nextLayout(lineLength);

				// Each line's offset is its own height times the line index, so lines of mixed
				// height are spaced from the current layout only.
				int linePosition = (int)(textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading()) * lineCount;

				linePosition = (int)(linePosition + (textLayout.getAscent() + textLayout.getLeading()));

				// Text is inset 3 pixels from the left edge.
				textLayout.draw(g2D, 3.0f, linePosition);
				lineCount++;
			}
			while(lineBreaker.getPosition() < this.text.length());
		}
	}
}
