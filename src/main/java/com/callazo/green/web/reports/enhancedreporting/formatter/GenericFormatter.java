/*
 * Renders one line item of a data source as a table row through the inherited renderer, calling
 * itself for nested data sources. For each column with fields, it opens a cell, fills it from
 * getValue and closes it. For each column with data sources, it opens a cell holding a one-column
 * table, and each data source layout gets a row whose inner table receives one row per child of
 * the matching result-list element. Renderer open and close calls are paired in nested order, so
 * every row, cell and table is closed before its parent.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;
import com.callazo.green.web.reports.enhancedreporting.renderer.DefaultTableAttributes;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthContainer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class GenericFormatter extends Formatter {
	
    private static final CJTrace trace = new CJTrace(GenericFormatter.class);
    /**
     * Background given to cells of odd-numbered rows when the report layout asks for alternate row
     * colors.
     */
    private static final String HIGHLIGHT_COLOR = "#F0F0F0";
	public GenericFormatter(ReportContext rptContext) {
		super(rptContext);		
	}
	
	@Override
	protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException {
		String value = null;
		
		renderer.openRow();
		for (int colNum=0; colNum < datasourceLayout.getColumnCount(); colNum++) {

			ReportColumn currColumn = datasourceLayout.getReportColumn(colNum);			
			// Called for every column, whether or not the column has fields.
			RegisterColumnFormatter(currColumn);
			
			if (datasourceLayout.getReportColumn(colNum).hasFields()) {					

				try {
					
					ReportAttributes cellAttributes = new ReportAttributes(currColumn.getCellLevelAttributes());
					
					// With alternate colors on, odd currentRow values such as 1, 3 and 5 get the
					// highlight, while even ones keep the column's own background.
					if ((reportLayout.getAlternateRowColors() == true) && (currentRow%2 == 1)) {
						cellAttributes.setBackgroundColor(HIGHLIGHT_COLOR);
					}
					
					renderer.openCell(cellAttributes);
					value = getValue(currColumn, listItemNode, datasourceLayout, -1);
					// When the value is the noValue marker, the cell is still opened and closed,
					// left empty, which keeps the row's cells aligned with its columns.
					if (!value.equalsIgnoreCase(TypeFormatterManager.noValue)) {
						renderer.addParagraph(currColumn.getCellFontAttributes(), value);
					}
					renderer.closeCell();
					
				}
				catch (JDOMException e) {
					trace.error("formatLineItem(): " + e.getStackTrace());
					// A JDOM failure while reading the value is rethrown as CJException with the
					// same message, which ends formatting of this row.
					throw new CJException(e.getMessage());		
				}
			}
			
			//
			// Since the contents of the cell are rendered directly to the OutputStream that is associated with the 
			// Formatter object, this formatter is responsible for handling the elements of a row (like
			// data sources)
			//
			if (currColumn.hasDatasources()) {
				
				this.renderer.openCell(currColumn.getCellLevelAttributes());
				if (currColumn.hasDatasources()) {
					// The outer table, built from the data source schema reference, holds one row
					// per data source layout of this column.
					ReportAttributes outterTableAttributes = new DefaultTableAttributes(datasourceLayout.getDatasourceSchemaRef());					

					renderer.openTable(outterTableAttributes,new ColumnWidthMetric[] {new ColumnWidthMetric("1","*")});
					Iterator dsIter = currColumn.getDatasource().iterator();
					
					while (dsIter.hasNext()) 
					{						
						renderer.openRow();
						renderer.openCell();
										
						DatasourceLayout layoutDef = (DatasourceLayout) dsIter.next();						
						ReportAttributes tableAttributes = new DefaultCellAttributes();
						
						// The inner table gets one column per column of the nested layout, with no
						// spacing, padding or border and full width, so nested rows fill the outer
						// cell.
						ColumnWidthContainer reportColumnWidths = new ColumnWidthContainer(layoutDef);							
						tableAttributes.setColumns(layoutDef.getColumnCount());
						tableAttributes.setTableCellSpacing(0);						
						tableAttributes.setTableCellPadding(0);
						tableAttributes.setBorderWidth(0);
						tableAttributes.setWidthStyle("100%");
						tableAttributes.setId("dsTable");
						
						renderer.openTable(tableAttributes,reportColumnWidths.getColumnWidths());
						
						try
						{
							// Here's where we process the contents of the data source
							XPath resultListXpath = XPath.newInstance("child::result-list[@name='" + layoutDef.getDatasourceValue() + "']");
							Element resultListNode = (Element) resultListXpath.selectSingleNode(listItemNode);
							
							if (resultListNode != null) {
								List listItems = resultListNode.getChildren();
								Iterator iter = listItems.iterator();
								while (iter.hasNext()) {
									Element listItemElement = (Element) iter.next();	
									// Each child element becomes a row in the inner table,
									// formatted with the nested layout at one level deeper.
									formatLineItem(listItemElement,layoutDef,level+1);
								}
							}
							else {
								// When no matching result list exists, a single row with a
								// not-found message takes its place, so the inner table still has
								// a row.
								renderer.openRow();
								renderer.openCell();
								renderer.addParagraph(layoutDef.getDatasourceValue() + " data not found");
								renderer.closeCell();
								renderer.closeRow();
							}						
						}
						catch (JDOMException e) {
							trace.error("formatLineItem(): " + e.getStackTrace());
							throw new CJException(e.getMessage());							
						}
						
						// Closes in reverse order of opening: the inner table, then its cell, then
						// the outer row.
						renderer.closeTable();
						renderer.closeCell();
						renderer.closeRow();
					}	
					renderer.closeTable();
				}
				this.renderer.closeCell();						
			}
			
			
		}
		renderer.closeRow();
		// Always true; failures surface as CJException instead.
		return true;
	}	
}
