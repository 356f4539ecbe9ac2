/*
 * Shows a download option value taken from the column's first data-source field, and styles it
 * separately when it matches the localized Debug_Mode static text.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter.field;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.report.layout.Field;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class DownloadOptionFormatter extends AbstractTypeFormatter {

	/**
	 * The static text is looked up in the system locale, not the operator's locale.
	 */
	private PropertyResource  staticResources = new PropertyResource( LanguageManager.getSystemLocale(), "StaticText" );

	public DownloadOptionFormatter(ReportContext rptContext) {
        super(rptContext);
    }


    @Override
    public String format(Element listItemNode, Renderer renderer, ReportColumn currColumn) throws JDOMException, CJException {

        // Assumes there is only one field in the list, and that it doesn't require formatting.
    	Field field = (Field)(currColumn.getDsFields().get(0));
    	XPath fieldDataXpath = field.getFieldXpath();
    	Element node = (Element)fieldDataXpath.selectSingleNode(listItemNode);
    	// The comparison ignores case. A matching value is drawn directly as an indented, top-left
    	// aligned, bold red paragraph, and noValue is returned; any other value is returned as
    	// plain text for normal rendering.
    	if(staticResources.lookup( "Debug_Mode" ).equalsIgnoreCase(node.getValue())){
    		ReportAttributes ra = new ReportAttributes();
    		ra.setHorizontalAlignment("left");
    		ra.setIndentLeft("5px");
    		ra.setVerticalAlignment("top");
    		ra.setIndentTop("5px");
    		ra.setFontColor("#FF0000");
    		ra.setFontWeight("bold");
    		ra.setFontSize(10);
    		
    		renderer.addParagraph(ra,  node.getValue());
    		return TypeFormatterManager.noValue;    		
    	}else{
    		return node.getValue();
    	}
    }
	
}
