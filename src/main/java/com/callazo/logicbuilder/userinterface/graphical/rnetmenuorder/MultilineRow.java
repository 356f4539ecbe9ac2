package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.RnetMenuOrderEditor;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A multiline row encapsulates an entire ordered object. It may have multiple
 * embedded options. It can have other things also, such as reference name
 * and/or tag text.
 *
 * This is implemented as multiple SubLine instances combined. In other words,
 * if there are embedded options, they are spread over several sublines.
 *
 */
public class MultilineRow
{
	/*
	 * Constants
	 */
	
	private static final RnetMenuOrderEditor.Screen[] FIRST_COLUMN_SCREENS = new RnetMenuOrderEditor.Screen[]{
			RnetMenuOrderEditor.Screen.Home,
			RnetMenuOrderEditor.Screen.Info,
			RnetMenuOrderEditor.Screen.Diagnostics};
	private static final RnetMenuOrderEditor.Screen[] SECOND_COLUMN_SCREENS = new RnetMenuOrderEditor.Screen[]{
			RnetMenuOrderEditor.Screen.Maintenance,
			RnetMenuOrderEditor.Screen.Alarm};
	
	private static final int ALL_AROUND_BORDER = 1;
	private static final int SUBLINE_BUFFER = 2;
	private static final String DISPLAY_NAME = "Display Name:";
	private static final String REFERENCE_NAME = "Reference Name:";
	private static final String RNET_TAG = "Rnet Tag:";
	
	/*
	 * Fields
	 */

	private RnetMenuOrderEditor.MicroblockOrderedObject orderedObject;
	
	private List<SubLine> lines = new ArrayList<SubLine>();
	private int yLocation = 0;
	private int height = 10;
	
	/*
	 * Constructors
	 */

	/**
	 * Constructor.
	 *
	 * @param orderedObject The underlying object.
	 * @param languageInfo For text.
	 */
	public MultilineRow(RnetMenuOrderEditor.MicroblockOrderedObject orderedObject, LanguageInfo languageInfo)
	{
		this.orderedObject = orderedObject;
		
		// Objects with multiple embedded options get one group of lines per option display name;
		// all others get the fixed display, reference and tag lines.
		if(orderedObject.hasMultipleEmbeddedOptions())
			createLineWithEmbeddedOptions(orderedObject, languageInfo);
		else
			createSimpleLine(orderedObject, languageInfo);
	}

	private void createLineWithEmbeddedOptions(RnetMenuOrderEditor<?>.MicroblockOrderedObject<?> orderedObject, LanguageInfo languageInfo)
	{
		ImageIcon icon = orderedObject.getIcon(languageInfo);
		// This layout has no tag line, and its header lines carry no screen options; the checkbox
		// lines come only from the embedded groups.
		addSingleLine(icon, true, DISPLAY_NAME, false, orderedObject.getDisplayName(), null, null);
		addSingleLine(null, false, REFERENCE_NAME, false, orderedObject.getReferenceName(), null, null);
		
		// embedded options
		for(String displayNameKey : orderedObject.getEmbeddedOptionsDisplayNamesSorted())
		{
			List<RnetMenuOrderEditor.ScreenOption> options = orderedObject.getScreenOptionsByDisplayName(displayNameKey);
			addEmbeddedOptionLines(languageInfo, options, displayNameKey);
		}
	}

	private void addEmbeddedOptionLines(LanguageInfo languageInfo, List<RnetMenuOrderEditor.ScreenOption> options, String displayNameKey)
	{
		// Options are put into this new list. As they are looked for, they are
		// removed individually so only leftovers remain at the end.
		options = new ArrayList<RnetMenuOrderEditor.ScreenOption>(options);
		
		// Only the first line for this option shows its display name.
		boolean isFirstLineForThisOption = true;
		
		// Each pass removes at most one first-column and one second-column option. For example,
		// five options need at least three lines.
		while(! options.isEmpty())
		{
			RnetMenuOrderEditor.ScreenOption firstColumnScreen = null;
			RnetMenuOrderEditor.ScreenOption secondColumnScreen = null;
			
			firstColumnScreen = extractOptionInOrder(options, FIRST_COLUMN_SCREENS);
			secondColumnScreen = extractOptionInOrder(options, SECOND_COLUMN_SCREENS);
			
			String displayName = null;
			if(isFirstLineForThisOption)
				displayName = languageInfo.getText(displayNameKey);
			
			// Only the first line of a group shows the display name; the lines after it hold only
			// checkboxes.
			addSingleLine(null, false, null, true, displayName, firstColumnScreen, secondColumnScreen);
			
			isFirstLineForThisOption = false;
		}
	}
	
	private void createSimpleLine(RnetMenuOrderEditor.MicroblockOrderedObject orderedObject, LanguageInfo languageInfo)
	{
		ImageIcon icon = orderedObject.getIcon(languageInfo);
		
		// This is a working copy, because options are removed as they are placed.
		List<RnetMenuOrderEditor.ScreenOption> options = new ArrayList<RnetMenuOrderEditor.ScreenOption>(orderedObject.getScreenOptions());
		
		RnetMenuOrderEditor.ScreenOption firstColumnScreen = null;
		RnetMenuOrderEditor.ScreenOption secondColumnScreen = null;
		
		// On each line, first-column screens are tried in the order Home, Info, Diagnostics, and
		// second-column screens in the order Maintenance, Alarm. For example, with Home and Info
		// present, Home goes on the display-name line and Info on the reference-name line.
		firstColumnScreen = extractOptionInOrder(options, FIRST_COLUMN_SCREENS);
		secondColumnScreen = extractOptionInOrder(options, SECOND_COLUMN_SCREENS);
		addSingleLine(icon, true, DISPLAY_NAME, false, orderedObject.getDisplayName(),firstColumnScreen, secondColumnScreen);
		
		firstColumnScreen = extractOptionInOrder(options, FIRST_COLUMN_SCREENS);
		secondColumnScreen = extractOptionInOrder(options, SECOND_COLUMN_SCREENS);
		addSingleLine(null, false, REFERENCE_NAME, false,orderedObject.getReferenceName(),firstColumnScreen, secondColumnScreen);
		
		firstColumnScreen = extractOptionInOrder(options, FIRST_COLUMN_SCREENS);
		secondColumnScreen = extractOptionInOrder(options, SECOND_COLUMN_SCREENS);
		addSingleLine(null, false, RNET_TAG, false, orderedObject.getTagText(), firstColumnScreen, secondColumnScreen);
		
		// Options left over after the three header lines go onto extra lines that have no text.
		while(! options.isEmpty())
		{
			firstColumnScreen = extractOptionInOrder(options, FIRST_COLUMN_SCREENS);
			secondColumnScreen = extractOptionInOrder(options, SECOND_COLUMN_SCREENS);
			addSingleLine(null, false, null, false, null, firstColumnScreen, secondColumnScreen);
		}
	}

	/**
	 * Convenience method for adding a line. If all of the text fields are
	 * null, then the row will be empty, but may still have screen options in one or more
	 * of the remaining columns.
	 *
	 * @param icon The icon, if any.
	 * @param showIndex Whether or not to show the index number for this option.
	 * @param headerString The string for the header column, if any or null if that column
	 *                     should not be occupied on this line.
	 * @param indentHeader Whether or not to indent the value field.
	 * @param valueString The string for the value column, if any or null if that column
	 *                     should not be occupied on this line.
	 * @param firstOption The first screen option to show, if any (may be null to indicate
	 *                    that no screen option is on this line.)
	 * @param secondOption The second screen option to show, if any (may be null to indicate
	 *                    that no screen option is on this line.)
	 */
	private void addSingleLine(ImageIcon icon, boolean showIndex, String headerString, boolean indentHeader, String valueString, RnetMenuOrderEditor.ScreenOption firstOption, RnetMenuOrderEditor.ScreenOption secondOption)
	{
		lines.add(new SubLine(icon, showIndex, headerString, indentHeader, valueString, firstOption, secondOption));
	}

	/**
	 * Find an option in the given list of screens, trying each
	 * search value in order and continuing if not found.
	 *
	 * @param options The options to search. If an option is found, it is removed.
	 * @param soughtScreens One more more possible screen values, in order.
	 * @return The found option or null if none.
	 */
	private RnetMenuOrderEditor.ScreenOption extractOptionInOrder(List<RnetMenuOrderEditor.ScreenOption> options, RnetMenuOrderEditor.Screen... soughtScreens)
	{
		// Only the first screen found in the list is taken and removed, so one screen option is
		// placed per column per call.
		for(int i=0;i<soughtScreens.length;i++)
		{
			RnetMenuOrderEditor.Screen soughtScreen = soughtScreens[i];
			RnetMenuOrderEditor.ScreenOption screenOption = RnetMenuOrderEditor.findScreenOption(options, soughtScreen);
			if(screenOption != null)
			{
				options.remove(screenOption);
				return screenOption;
			}
		}
		return null;
	}
	
	/*
	 * Public methods
	 */

	/**
	 * Paint the row, taking the row index as an argument. The baseline (optimization) and all
	 * column x values and widths are also given, as well as the highlight type.
	 *
	 * @param graphics The graphics context to paint with.
	 * @param index The row index.
	 * @param baseline Baseline for font.
	 * @param columnXPositions The x values of each column.
	 * @param columnWidths The widths of each column. Must be precalculated: see calculateSizes() below.
	 * @param highlightType The highlight to use.
	 */
	public void paint(Graphics2D graphics, int index, float baseline, int[] columnXPositions, int[] columnWidths, HighlightType highlightType)
	{
		// A copy of the graphics context is used so the translations below do not affect the
		// caller. It is disposed of at the end.
		graphics = (Graphics2D)graphics.create();
		graphics.translate(ALL_AROUND_BORDER, ALL_AROUND_BORDER);
		
		for(SubLine subLine : lines)
		{
			subLine.paint(graphics, index, baseline, columnXPositions, columnWidths, highlightType);
			// Each subline is drawn below the previous one using the heights stored by
			// calculateSizes, so calculateSizes must run first.
			graphics.translate(0, subLine.getHeight());
		}
		
		graphics.dispose();
	}

	/**
	 * Calculate the widths of each line, and of the entire row. This MUST
	 * be called before rendering. Also, the row index is given, with the
	 * baseline for the font.
	 *
	 * @param graphics The Graphics2D Object to paint with.
	 * @param index The row index to paint.
	 * @param baseline The font baseline.
	 * @return The calculated column widths for this row.
	 */
	public int[] calculateSizes(Graphics2D graphics, int index, float baseline)
	{
		int[] widest = new int[RnetMenuOrderDialog.Column.values().length];
		int[] widths = new int[RnetMenuOrderDialog.Column.values().length];
		// All zeros are passed as column positions, because only the widths are needed in this
		// measuring pass.
		int[] columnXPositions = new int[RnetMenuOrderDialog.Column.values().length];
		
		int y = ALL_AROUND_BORDER;
		
		for(SubLine subLine : lines)
		{
			// paint - and do NOT highlight in paint
			int rowHeight = subLine.paint(graphics, index, baseline, columnXPositions, widths, HighlightType.Normal);
			rowHeight += SUBLINE_BUFFER;
			
			subLine.setLocationInfo(y, rowHeight);
			y += rowHeight;
			
			calculateWidest(widest, widths);
		}
		
		// One extra pixel is added to the first and last columns, presumably for the border on
		// each side.
		widest[0] = widest[0] + 1;
		int lastColumn = widest.length-1;
		widest[lastColumn] = widest[lastColumn] + 1;
		
		// The total height is both borders plus the sublines, each with a 2-pixel buffer. For
		// example, three 15-pixel sublines give 1 + 3*17 + 1 = 53.
		y += ALL_AROUND_BORDER;
		this.height = y;
		
		return widest;
	}

	/**
	 * This keeps a running per-column maximum in widest. widths must not be longer than widest.
	 */
	public static void calculateWidest(int[] widest, int[] widths)
	{
		for(int i=0;i<widths.length;i++)
		{
			int candidateWidth = widths[i];
			widest[i] = Math.max(candidateWidth, widest[i]);
		}
	}

	/**
	 * Returns Normal if all screens are to be shown. Otherwise, the row is
	 * highlighted if its object has the given screen enabled, and dimmed if not.
	 *
	 * @param screenToHighlight The screen to check.
	 * @return The highlight type to use.
	 */
	public HighlightType getHighlightType(RnetMenuOrderEditor.Screen screenToHighlight)
	{
		if(screenToHighlight == RnetMenuOrderEditor.Screen.All)
			return HighlightType.Normal;
		
		// Any screen other than All decides between Highlighted and Dimmed by whether the object
		// has that screen enabled.
		if(orderedObject.hasScreenEnabled(screenToHighlight))
			return HighlightType.Highlighted;
		else
			return HighlightType.Dimmed;
	}

	/*
	 * Getters and setters
	 */

	public RnetMenuOrderEditor.MicroblockOrderedObject getOrderedObject()
	{
		return orderedObject;
	}

	/**
	 * Get the subline that has a vertical range containing the given vertical y value.
	 * This is used to determine the cell being painted on.
	 *
	 * @param y The vertical y value to check.
	 * @return The subline containing the given vertical y value or null if the given y
	 * is not within the range of any subline or if y is less than zero.
	 */
	public SubLine getSubLine(int y)
	{
		// y is relative to the row's top and excludes the top border, so a y that falls in the
		// border is treated as inside the first subline.
		int lastEnd = 0;
		for(SubLine subLine : lines)
		{
			int currentEnd = subLine.getHeight() + lastEnd;
			if(lastEnd <= y && currentEnd > y)
				return subLine;
			lastEnd = currentEnd;
		}
		return null;
	}

	/**
	 * Get this instance's total height.
	 *
	 */
	int getHeight()
	{
		return height;
	}

	/**
	 * Get the current y location, whose setter is assigned
	 * by the holding controller.
	 *
	 */
	int getYLocation()
	{
		return yLocation;
	}

	void setYLocation(int yLocation)
	{
		this.yLocation = yLocation;
	}

	/*
	 * Overridden methods
	 */

	@Override
	public String toString()
	{
		return "MultilineRow " + yLocation + " height=" + height + " " + orderedObject + "lines=" + lines;
	}
}
