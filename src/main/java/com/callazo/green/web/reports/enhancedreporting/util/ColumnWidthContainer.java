/*
 * Builds a ColumnWidthMetric for each column of a datasource layout, for use by a column width
 * calculator. A width comes from the column definition, else from the layout's column width
 * resource, else from an English ReportSizes property file, and its unit comes from the column's
 * width units. When scaling to title is on, the header (or alternate sub-header) is measured with
 * the header PDF font to record the minimum width in inches it needs.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.web.reports.enhancedreporting.BadReportDefinitionException;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfFontMapper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ColumnWidthContainer
{
	DatasourceLayout reportLayout;
	ReportLayoutDefinition reportLayoutDef;

	public ColumnWidthContainer(DatasourceLayout reportLayout)
	{
		this.reportLayout = reportLayout;
		this.reportLayoutDef = reportLayout.getReportLayoutDef();
	}

	public ColumnWidthMetric[] getColumnWidths(int maxDepth)
		throws CoreNotFoundException
	{
		// Layout column 0 is replaced by maxDepth proportional columns, hence maxDepth - 1 extra
		// slots; for example maxDepth 3 with 5 layout columns gives 7 metrics: three "1*" followed
		// by layout columns 1 to 4.
		final int physicalColumnCount = (maxDepth - 1) + reportLayout.getColumnCount();
		ColumnWidthMetric widths[] = new ColumnWidthMetric[physicalColumnCount];
		int index;
		int colNum = 0;
		while (colNum < maxDepth)
		{
			widths[colNum++] = new ColumnWidthMetric("1", "*");
		}
		for (index = 1; index < this.reportLayout.getColumnCount(); ++index)
		{
			ReportColumn nextCol = (ReportColumn) this.reportLayout.getColumnList().get(index);
			widths[colNum] = getWidthSpecifier(nextCol, this.reportLayout.getReportLayoutDef().getUnits());
			++colNum;
		}
		return widths;
	}

	/**
	 * Returns one metric per layout column in list order, column 0 included, with no depth
	 * columns.
	 */
	public ColumnWidthMetric[] getColumnWidths()
		throws CoreNotFoundException
	{
		ColumnWidthMetric widths[] = new ColumnWidthMetric[reportLayout.getColumnCount()];
		Iterator colIter;
		int colNum = 0;
		colIter = reportLayout.getColumnList().iterator();
		while (colIter.hasNext())
		{
			ReportColumn nextCol = (ReportColumn) colIter.next();
			widths[colNum++] = getWidthSpecifier(nextCol, reportLayout.getReportLayoutDef().getUnits());
		}
		return widths;
	}

	private ColumnWidthMetric getWidthSpecifier(ReportColumn columnDef, String reportUnits)
		throws CoreNotFoundException, BadReportDefinitionException
	{
		// This is the fallback when no width or no width units can be read: proportional weight 1
		// with no needed width.
		ColumnWidthMetric retVal = new ColumnWidthMetric("1", "*");
		String columnWidth = null;
		try
		{
			columnWidth = columnDef.getColumnWidth();
		}
		catch (CoreNotFoundException e)
		{
			// Try a Resource Property File Lookup if the column width is not defined inline
			final String columnWidthKey = columnDef.getColumnWidthKey();
			// A lookup result starting with "??" counts as not found; the English ReportSizes file
			// is the last fallback, and a miss there throws CoreNotFoundException.
			columnWidth = reportLayoutDef.getColumnWidthResource().lookup(columnWidthKey);
			if (columnWidth.startsWith("??"))
			{
				final PropertyResource prop = new PropertyResource(Locale.ENGLISH, "ReportSizes");
				columnWidth = prop.lookup(columnWidthKey);
				if (columnWidth.startsWith("??"))
					throw new CoreNotFoundException("Could not find column-width using key \"" + columnWidthKey + "\"");
			}
		}

		// increases widths to accommodate the header text (max needed width)
		String scaleToTitle = "true";
		String scaleTitleWrap = "wrap";
		try
		{
			// A value of "nowrap" turns scaling on and selects one-line measuring. Any other value
			// acts as the on/off switch, and a missing key leaves it true with wrapping.
			scaleToTitle = columnDef.getScaleToTitle();
			if (scaleToTitle.equalsIgnoreCase("nowrap"))
			{
				scaleTitleWrap = scaleToTitle;
				scaleToTitle = "true";
			}
		}
		catch (CJException ignore)
		{
		} // default to true if key not found

		String mainHeaderText = null;
		String columnUnits = null;
		float neededWidth = 0.0f;
		if (scaleToTitle.equalsIgnoreCase("true"))
		{
			// get values to find max needed width for this column
			mainHeaderText = columnDef.getHeader();
			// A null header is measured as an empty string.
			mainHeaderText = mainHeaderText == null ? "" : mainHeaderText;
			PdfFontMapper headerPdfFont = new PdfFontMapper(
				reportLayout.getReportLayoutDef().getDefaultFontAttrs().getExpandedProperties(),
				columnDef.getHeaderFontAttributes().getExpandedProperties(), reportLayoutDef.getRuntimeReportLocale());
			if (scaleTitleWrap.equalsIgnoreCase("wrap"))
			{
				// Wrap mode takes the narrowest width the header can wrap to, and nowrap takes the
				// full one-line width, both in inches.
				neededWidth = headerPdfFont.getMinimalWrappedWidthInches(mainHeaderText);
			}
			else neededWidth = headerPdfFont.getTextWidthInches(mainHeaderText);

			// With an alternate header, every layout column whose header text equals this one
			// counts as a sibling sub-column, and the main header's needed width is spread over
			// them.
			if (columnDef.hasAlternateHeader())
			{
				String scaleToAltTitle = "true";
				String scaleAltTitleWrap = "wrap";
				try
				{
					scaleToAltTitle = columnDef.getScaleToAltTitle();
					if (scaleToAltTitle.equalsIgnoreCase("nowrap"))
					{
						scaleAltTitleWrap = scaleToAltTitle;
						scaleToAltTitle = "true";
					}
				}
				catch (CJException ignore)
				{
				}

				if (scaleToAltTitle.equals("true"))
				{
					List columnList = reportLayout.getColumnList();
					float totalNeededBySubheaders = 0.0f;
					int numberOfSubheaders = 0;
					float allocationWidthPortion = 0.0f;

					Iterator iterator = columnList.iterator();
					while (iterator.hasNext())
					{
						final ReportColumn reportColumn = (ReportColumn) iterator.next();
						if (mainHeaderText.equals(reportColumn.getHeader()))
						{
							float minimalNeededBySubHeader = 0.0f;
							if (scaleAltTitleWrap.equalsIgnoreCase("wrap"))
							{
								minimalNeededBySubHeader = headerPdfFont.getMinimalWrappedWidthInches(reportColumn.getAlternateHeader());
							}
							else minimalNeededBySubHeader = headerPdfFont.getTextWidthInches(reportColumn.getAlternateHeader());

							totalNeededBySubheaders += minimalNeededBySubHeader;
							numberOfSubheaders++;
						}
					}
					if (numberOfSubheaders > 0)
					{
						if (totalNeededBySubheaders < neededWidth)
							allocationWidthPortion = (neededWidth - totalNeededBySubheaders) / numberOfSubheaders;
						if (scaleAltTitleWrap.equalsIgnoreCase("wrap"))
						{
							neededWidth = headerPdfFont.getMinimalWrappedWidthInches(columnDef.getAlternateHeader()) + allocationWidthPortion;
						}
						else
							neededWidth = headerPdfFont.getTextWidthInches(columnDef.getAlternateHeader()) + allocationWidthPortion;
					}
					else
					{
						// A columnDef from this layout's column list would match its own header,
						// so finding no match means it came from another layout.
						throw new BadReportDefinitionException(
							"ReportDefinition provided must be from the LayoutDefinition specified on object construction.");
					}
				}
			}
		}
		try
		{
			columnUnits = columnDef.getWidthUnits();
		}
		catch (CJException ignore)
		{
		}

		// Without units, even a width that was found is dropped, and 1* is returned with no needed
		// width.
		if (columnWidth == null || columnUnits == null) return retVal;

		try
		{
			// The width is parsed only to check it; a non-numeric width is passed through
			// unchanged with an empty unit and keeps its needed width.
			Double.parseDouble(columnWidth);
		}
		catch (NumberFormatException e)
		{
			return new ColumnWidthMetric(columnWidth, "", neededWidth);
		}
		// Maps unit names, case-insensitively, to the suffixes AbstractColumnCalculator parses:
		// proportional and unknown names to *, absolute to px, in and cm as they are, and units to
		// the report-wide units string.
		if (columnUnits.equalsIgnoreCase("proportional")) retVal = new ColumnWidthMetric(columnWidth, "*", neededWidth);
		else if (columnUnits.equalsIgnoreCase("units")) retVal = new ColumnWidthMetric(columnWidth, reportUnits, neededWidth);
		else if (columnUnits.equalsIgnoreCase("absolute")) retVal = new ColumnWidthMetric(columnWidth, "px", neededWidth);
		else if (columnUnits.equalsIgnoreCase("in")) retVal = new ColumnWidthMetric(columnWidth, "in", neededWidth);
		else if (columnUnits.equalsIgnoreCase("cm")) retVal = new ColumnWidthMetric(columnWidth, "cm", neededWidth);
		else retVal = new ColumnWidthMetric(columnWidth, "*", neededWidth);

		return retVal;
	}

	/**
	 * Public entry point that supplies the layout's own units as the report units.
	 */
	public ColumnWidthMetric getWidthSpecifier(ReportColumn columnDef)
		throws CoreNotFoundException
	{
		// Uses the report layout's units as the report units.
		return getWidthSpecifier(columnDef, reportLayout.getReportLayoutDef().getUnits());
	}
}
