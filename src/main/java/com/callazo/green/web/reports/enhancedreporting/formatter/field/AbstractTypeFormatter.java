/*
 * Base class for report field formatters: subclasses implement format to render one column of an
 * XML list item through a Renderer. The constructor reads the operator's locale from the report
 * context and loads the main, StaticText and database text resources for it, so subclasses can
 * look up localized strings. The datasource layout and leading column count are only stored here
 * for subclasses to read. ensureContent and findNamedChild are shared helpers for cell text and
 * for finding a child element by its name attribute.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class AbstractTypeFormatter
{
	/**
	 * May be null when a subclass is built without a context; setRptContext then fills it in.
	 */
	protected ReportContext  rptContext;
	protected PropertyResource  langResource;
	protected PropertyResource  staticTextLangResource;
	protected PropertyResource databaseLangResource;
	
	protected Locale locale;
	private DatasourceLayout datasourceLayout;
	
	private int leadingColumns;
	
	public AbstractTypeFormatter ( ReportContext rptContext )
	{
		this.rptContext = rptContext;
		
		//-----------------------------------------------------------------------
		//Get the locale info
		//-----------------------------------------------------------------------
		locale            = rptContext.getOperator().getUserLocale();
		langResource      = new PropertyResource(locale, "main");
		staticTextLangResource = new PropertyResource(locale, "StaticText");
		databaseLangResource = new PropertyResource(locale, "database");
		
	}
	
	public abstract String format ( Element listItemNode, Renderer renderer, ReportColumn currColumn )throws JDOMException, CJException;
	
	
	public void setRptContext ( ReportContext rptContext )
	{
		// A context given to the constructor is kept and later calls are ignored. This path sets
		// only locale and langResource; staticTextLangResource and databaseLangResource are left
		// as they were.
		if(this.rptContext == null )
		{
			this.rptContext = rptContext;
			
			//----------------------------------------------------------------------
			//Get the locale info, only if no context was set before
			//----------------------------------------------------------------------
			locale            = rptContext.getOperator().getUserLocale();
			langResource      = new PropertyResource(locale, "main");
			
		}
	}
	
	
	/****************************************************************************************
	 * Need at least one character if trying to enforce table cell width/height and such
	 ****************************************************************************************/
	public String ensureContent(String content )
	{		
	   if(content == null || content.trim().length() == 0 )
	   {
		   // A non-breaking space counts as content, while whitespace-only input such as "  " is
		   // treated as empty; any other input is returned unchanged.
		   content = "\u00a0"; 
	   }
	   
	   return content;
	}
	
	
	public DatasourceLayout getDatasourceLayout() {
		return datasourceLayout;
	}

	public void setDatasourceLayout(DatasourceLayout datasourceLayout) {
		this.datasourceLayout = datasourceLayout;
	}
	
	
	
	public int getLeadingColumns() {
		return leadingColumns;
	}

	public void setLeadingColumns(int leadingColumns) {
		this.leadingColumns = leadingColumns;
	}

	
	
	/**
	 * Returns the first direct child whose name attribute exactly equals childName, or null if
	 * none matches; deeper descendants are not searched.
	 */
	protected Element findNamedChild( Element parent, String childName )
	{
		List                   children = parent.getChildren();
		Element                result = null;
		
		for ( Iterator it = children.iterator(); it.hasNext(); )
		{
			Element            nextCandidate = (Element)it.next();
			String             name = nextCandidate.getAttributeValue("name");
			
			// Children without a name attribute give null here and are skipped, so a null
			// childName never matches.
			if ( name != null && name.equals(childName ))
			{
				result = nextCandidate;
				break;
			}
		}
		
		return result;
	}
}
