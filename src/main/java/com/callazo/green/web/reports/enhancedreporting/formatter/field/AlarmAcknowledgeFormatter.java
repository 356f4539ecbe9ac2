/*
 * Renders the acknowledgement state of an alarm list item as a one-column, borderless table.
 * format selects the acknowledged, ack-operator and ack-date elements through the column's XPath
 * expressions, opens a fixed-layout full-width table, adds at most one detail row and closes the
 * table. Output is written only through the renderer, so format returns
 * TypeFormatterManager.noValue. formatAckString turns the state text into the row text: "true"
 * gives the formatted date followed by the operator, "false" and "notrequired" give localized text
 * from the main resource, and any other value gives an empty string.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;

import org.jdom.Element;
import org.jdom.JDOMException;

public class AlarmAcknowledgeFormatter extends AbstractTypeFormatter
{
	private DateTimeFormatter dateTimeFormatter = null;
	
	public AlarmAcknowledgeFormatter ( ReportContext rptContext )
	{
		super(rptContext);
		
		// Built from the same context so acknowledge times follow the operator's locale.
		dateTimeFormatter = new DateTimeFormatter(rptContext);
	}
	
	public String format ( Element listItemNode, Renderer renderer, ReportColumn currColumn )throws JDOMException, CJException
	{
		// Each of the three lookups yields null when the item has no such element; formatAckString
		// handles a missing operator or date.
		Element                  acknowledgedField = (Element)currColumn.getColumnFieldXpath("acknowledged").selectSingleNode(listItemNode);
		Element                  ackOperatorField = (Element)currColumn.getColumnFieldXpath("ack-operator").selectSingleNode(listItemNode);
		Element                  ackDateField = (Element)currColumn.getColumnFieldXpath("ack-date").selectSingleNode(listItemNode);
		
		//--------------------------------------------------------------------------------
		//Open a single column table for the acknowledge details
		//--------------------------------------------------------------------------------
		ReportAttributes         tableAttrs = new ReportAttributes();
		
		tableAttrs.setTableCellSpacing(0);
		tableAttrs.setTableCellPadding(1);
		tableAttrs.setWidthStyle("100%");
		tableAttrs.setTableLayout("fixed");
		
		renderer.openTable(tableAttrs, new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")} );
		
		// A copy is made so that the column's own font attributes are not altered.
		ReportAttributes         cellFontAttributes = new ReportAttributes(currColumn.getCellFontAttributes());
		//Don't wish to have borders being shown
		ReportAttributes         cellAttributes = new BorderlessCellAttributes();
		
		cellAttributes.setVerticalAlignment("top");
		
		//-----------------------------------------------------------------------
		//Add the acknowledge row
		//-----------------------------------------------------------------------
		if ( acknowledgedField != null )
		{
			// When the acknowledged element is missing, no row is added, but an empty table is
			// still opened and closed so the output stays balanced.
			String 	ackString = formatAckString(acknowledgedField, ackOperatorField, ackDateField);			
			AlarmDetailsFormatter.addDetailRow(ackString, cellFontAttributes, renderer, createCellLeftAttributes());			
		}
		
		//-----------------------------------------------------------------------
		//Close the table
		//-----------------------------------------------------------------------
		renderer.closeTable();
		
		return TypeFormatterManager.noValue;
	}
	
	
	private String formatAckString( Element acknowledgedField, Element ackOperatorField, Element ackDateField )
	{
		String                   ackTime = "";
		String                   operator = "";
		String                   result = "";
		
		if ( acknowledgedField != null )
		{
		   String 					ackState = acknowledgedField.getTextTrim();
		   
		   // The match is exact and case-sensitive after trimming, so "True" falls through every
		   // branch and yields an empty string.
		   if (ackState.equals("true") )
		   {
			   if ( ackOperatorField == null )
			   {
				   operator = "";
			   }
			   
			   else
			   {
			      operator = ackOperatorField.getTextTrim();
			   }
			   
			   if(ackDateField == null )
			   {
				   ackTime = "";
			   }
			   else
			   {
				   ackTime = ackDateField.getTextTrim();
				   try
				   {
				      // The element name is passed as the field name; an IllegalArgumentException
				      // from formatString is rethrown as an unchecked CJRuntimeException that
				      // names the element.
				      ackTime = dateTimeFormatter.formatString("datetime", ackDateField.getName(), ackTime);
				   }
				   catch ( IllegalArgumentException ex )
				   {
					   throw new CJRuntimeException("invalid element type in acknowledge time.  Expected datetime, got " + ackDateField.getName(), ex );
				   }
			   }
			   
			   // Missing parts leave a stray space; for example, no date and operator op1 give "
			   // op1", and a date with no operator ends in a trailing space.
			   result = ackTime + " " + operator;
		   }
		   else if ( ackState.equals("false"))
		   {
			   result = langResource.lookup("Unacknowledged");
		   }
		   else if ( ackState.equals("notrequired") )
		   {
			   result = langResource.lookup("Not_Required");
		   }
		}
		
		return result;
	}
	
	/****************************************************************************************
	 * Borderless cell attributes, aligned left and top
	 ****************************************************************************************/
	private static ReportAttributes createCellLeftAttributes()
	{
		// A new instance is created on each call, so callers may change it without affecting other
		// rows.
		ReportAttributes reportAttributes = new BorderlessCellAttributes();
		reportAttributes.setHorizontalAlignment("left");
		reportAttributes.setVerticalAlignment("top");
		return reportAttributes;
	}
}
