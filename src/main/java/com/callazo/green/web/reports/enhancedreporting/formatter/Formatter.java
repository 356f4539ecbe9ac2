package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.SystemDateTimeHelper;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportLayoutDefinition;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.coreaccess.formatters.TimeFormatter;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.AbstractTypeFormatter;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;
import com.callazo.green.web.reports.enhancedreporting.formatter.header.HeaderFormatterFactory;
import com.callazo.green.web.reports.enhancedreporting.pdf.PdfDocumentHandler;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.DefaultTableAttributes;
import com.callazo.green.web.reports.enhancedreporting.renderer.Renderer;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ValidatedSitesManager;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthContainer;
import com.callazo.green.web.reports.enhancedreporting.util.ColumnWidthMetric;
import com.callazo.green.web.reports.enhancedreporting.util.ReportDates;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlColumnCalculator;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.xpath.XPath;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Common runtime services for a formatter instance.
 */
public abstract class Formatter extends DefaultHandler 
{
    private static final CJTrace trace = new CJTrace(Formatter.class);
    protected ReportContext reportContext;
    protected Renderer renderer;
    protected ReportLayoutDefinition reportLayout;
    protected DatasourceLayout rootDatasourceLayout;
    protected String reportDataSourceName;
    protected int currentRow = 0;
    protected PropertyResource langResource;    // language files for report formatters
    protected PropertyResource columnWidthResource; // report column sizes (in inches)
    protected ContentHandler currentHandler;
    protected TypeFormatterManager formatterManger = new TypeFormatterManager(getReportContext()); // storage for reported types
  
    private static final String START_DATE = "start_date";
    private static final String END_DATE = "end_date";
    private static final String CONTINUOUS_START_DATE = "continuous_start_date";
    private static final String CONTINUOUS_END_DATE = "continuous_end_date";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String SHIFT_START_TIME = "shift_start_time";
    private static final String SHIFT_END_TIME = "shift_end_time";
    private static final String SHIFT_START_DATE = "shift_start_date";
    private static final String SHIFT_END_DATE = "shift_end_date";
    
    private static final String DEFAULT_SHIFTSTARTTIME = "7:00:00:00";
    private static final String DEFAULT_SHIFTENDTIME = "15:00:00:00";
    
    public static final String REPORT_LOGO_FOLDER = "/life_sciences/report_logo";
    public static final int REPORT_LOGO_HEIGHT_PX = 100;
	public static final int REPORT_LOGO_WIDTH_PX = 100;

    protected abstract class ResultTagHandler
    {
        protected abstract void startTag(String tag, Attributes atts) throws CJException;
        protected abstract void endTag() throws CJException;
    }

    /**
     * Handles list containers. The outermost list (depth 0) is never pushed onto parentStack, so
     * rows reach formatLineItem as detached elements. Nested lists are pushed and re-attached to
     * their parent when they close.
     */
    private class ListTagHandler extends ResultTagHandler 
    {
        protected void startTag(String tag, Attributes atts) throws CJException 
        {
            // Only lists inside another list become elements. The top-level container serves as
            // the guard element.
            if (listDepth > 0) 
            {
                parentStack.push(setAttributes(new Element(tag), atts));
            }
            // The depth increments after the push test, so the first list seen leaves the stack
            // untouched.
            listDepth++;
        }

        protected void endTag() throws CJException 
        {
        	// The depth is decremented before the test, mirroring startTag: closing the top-level
        	// list pops nothing.
        	listDepth--;
            if (listDepth > 0) 
            {
                Element childElement = parentStack.pop();
                Element parentElement = parentStack.peek();
                parentElement.addContent(childElement);
            }
        }
    }

    /**
     * Handles row-level items. At list depth 1 a completed item is one report row and is formatted
     * immediately. Deeper items are kept as children of their enclosing element.
     */
    private class ListItemTagHandler extends ResultTagHandler 
    {
    	protected void startTag(String tag, Attributes atts)
        {
            if (listDepth > 0) 
            {
                parentStack.push(setAttributes(new Element(tag), atts));
            }
        }
 
    	protected void endTag() throws CJException
        {
            if (listDepth > 0) 
            {
                // An empty stack yields null here, and formatLineItem then receives a null row
                // element.
                Element resultElement = parentStack.size() == 0  ?  null  : parentStack.pop();

                if (listDepth == 1) 
                {
                    formatLineItem(resultElement, rootDatasourceLayout, 0);
                    // currentRow counts only top-level rows, not nested items.
                    currentRow++;
                }
                else if (listDepth > 1) // nested item, attach to its parent
                {
                    Element parentElement = parentStack.peek();
                    parentElement.addContent(resultElement);
                }
            }
        }
    }

    /**
     * Handles scalar field tags. They are collected as children of the current row or list element
     * and are ignored outside any list.
     */
    private class FieldItemTagHandler extends ResultTagHandler 
    {
        protected void startTag(String tag, Attributes atts) 
        {
            if (listDepth > 0) 
            {
                parentStack.push(setAttributes(new Element(tag), atts));
            }
        }
        protected void endTag() 
        {
            if (listDepth > 0) 
            {
                Element childElement = parentStack.pop();
                Element parentElement = parentStack.peek();
                parentElement.addContent(childElement);
            }
        }
    }
    
    /**
     * Reponsible for creating a specialized <code>Formatter</code> instance.
     * The instance will be created based upon the formatter class assigned to
     * the report layout definition.  If there is no layout definition then an
     * <code>EchoFormatter</code> is used.
     * 
     * @param context The related report context instance
     * @return A <code>Formatter</code> instance.
     * @throws CJException If a new <code>Formatter</code> instance could not be created.
     * @throws NoSuchMethodException If an appropiate <code>Formatter</code> constructor was missing.
     */
    public static Formatter getInstance(ReportContext context) throws CJException, NoSuchMethodException
    {
        // Without a layout definition, the raw data is echoed and no class lookup happens.
        ReportLayoutDefinition rld = context.getLayoutDefinition();
        if (rld == null)
        {
            return new EchoFormatter(context);
        }

    	String className = context.getLayoutDefinition().getFormatterClass();
    	return getInstance(className, context); 
    }
    
    /**
     * Responsible for creating a <code>Formatter</code> instance given a specific
     * formatter class name.
     * 
     * @param className A fully-qualified class name that specifies a location
     * 				    for a specialized formatter class.
     * @param context The related report context instance.
     * @return A <code>Formatter</code> instance.
     * @throws CJException if a new Formatter instance could not be created.
     * @throws NoSuchMethodException if an appropriate <code>Formatter</code>
     * 		    constructor is missing.
     */
    public static Formatter getInstance(String className, ReportContext context) throws NoSuchMethodException, CJException
    {
        try 
        {
	        // The class must be on the classpath and must declare a public constructor taking
	        // exactly a ReportContext. getConstructor finds only public constructors and throws
	        // NoSuchMethodException otherwise.
	        Class formatterClass = Class.forName(className);
	        Class[] ctorArgs = new Class[1];
	        ctorArgs[0] = ReportContext.class;
	        Constructor ct = formatterClass.getConstructor(ctorArgs);

	        Object[] arglist = new Object[1];
	        arglist[0] = context;
	        return (Formatter)ct.newInstance(arglist);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new CJException("Can't find class " + className + " to instantiate");
        } 
        catch (InstantiationException e) 
        {
            throw new CJException("Can't instantiate class " + className + " to instantiate");
        } 
        catch (IllegalAccessException e) 
        {
            throw new CJException("Can't access class " + className + " to instantiate");
        } 
        catch (InvocationTargetException e) 
        {
            // An exception thrown inside the formatter's constructor arrives here wrapped, and
            // only the class name is reported.
            throw new CJException("Can't find constructor with expected signature (ReportContext) class " + className
                + " to instantiate");
        }
    }

    protected Formatter(ReportContext reportContext) 
    {
        // reportContext must be set before Renderer and the layout fields, because both are read
        // from it.
        this.reportContext = reportContext;
        this.renderer = new Renderer(reportContext);
        this.reportLayout = reportContext.getLayoutDefinition();

        ReportLayoutDefinition layoutDef = reportContext.getLayoutDefinition();
        // With no layout (the EchoFormatter case), the datasource name and both resources stay
        // null.
        if (layoutDef != null) 
        {
            rootDatasourceLayout = layoutDef.getRootLevelDatasource();
            reportDataSourceName = rootDatasourceLayout.getDatasourceSchemaRef();
            Locale locale = this.reportContext.getLocale();
            this.langResource = new PropertyResource(locale, "main");
            this.columnWidthResource = new PropertyResource(locale, "ReportSizes");
        }

        // setup standard handlers
        // these are the tags that will be encountered when decoding our expected datasource
        resultTagMap.put("result-list",new ListTagHandler());
        // reportDataSourceName is null when there is no layout definition. HashMap accepts a null
        // key, so construction still succeeds in that case.
        resultTagMap.put(reportDataSourceName,new ListItemTagHandler());
        resultTagMap.put("date",new FieldItemTagHandler());
        resultTagMap.put("string",new FieldItemTagHandler());
        resultTagMap.put("string-list",new FieldItemTagHandler());
        resultTagMap.put("eval",new FieldItemTagHandler());
        resultTagMap.put("timeofday",new FieldItemTagHandler());
        resultTagMap.put("enum",new FieldItemTagHandler());
        resultTagMap.put("float",new FieldItemTagHandler());
        resultTagMap.put("real",new FieldItemTagHandler());
        resultTagMap.put("microblock",new ListItemTagHandler());
        resultTagMap.put("microblock",new ListItemTagHandler());
        resultTagMap.put("gql-expression",new ListItemTagHandler());
        resultTagMap.put("trend-sample",new ListItemTagHandler()); 
        resultTagMap.put("trend-calculation",new ListItemTagHandler());      
        resultTagMap.put("boolean",new FieldItemTagHandler());
        resultTagMap.put("int",new FieldItemTagHandler());
        resultTagMap.put("hexint",new FieldItemTagHandler());
        resultTagMap.put("list",new ListTagHandler());
        resultTagMap.put("list-item", new ListItemTagHandler());
        resultTagMap.put("sample", new ListTagHandler());
        resultTagMap.put("datetime", new FieldItemTagHandler());
        resultTagMap.put("effective-schedule", new ListItemTagHandler());
        resultTagMap.put("popup-to-list", new ListTagHandler());
        resultTagMap.put("snmp-service-list", new ListTagHandler());
        resultTagMap.put("location", new FieldItemTagHandler());                

        // Defaults to unflattened. The layout's optional "flatten_row" parameter can turn it on,
        // and setFlatten can override it later.
        flatten = false;
		if (reportLayout != null && reportLayout.getParamNode() != null) {
			if(reportLayout.getParamNode().hasChild("flatten_row")) {
				try {
					flatten = reportLayout.getParamNode().getChild("flatten_row").asBoolean().getValue();                    
            	} 
            	catch (CJDataValueException e) {
                	// A malformed boolean is logged and flatten stays false. A missing parameter
                	// is silently accepted.
                	trace.error("Unexpected value in boolean", e);
            	} catch (CoreNotFoundException e) {
            		//ignore - not in layout
            	}
			}
		}

    }
    
    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }
    
    public ReportContext getReportContext() {
        return reportContext;
    }

    /**
     * Provides the <code>Formatter</code> instance with an output handler.
     * The handler defines where the formatting results should go (file,
     * http response, null etc).
     * 
     * @param handler The target handler for formatting the output report.
     */
    public void setDocumentHandler(ContentHandler handler) 
    {
        // Keeps the handler, so footer logic can check whether the output is PDF.
        currentHandler = handler;
        renderer.setHandler(handler);
    }

    /**
     * Provides the <code>Formatter</code> instance with a list of output
     * handlers.
     * 
     * @param handlerList A list of output handlers, typically including the
     * 		  CXML content itself and possibly other versions of the CXML content
     * 		  such as PDF or some other output type.
     */
    public void setDocumentHandlerList(List handlerList) 
    {
    	renderer.setHandlerList(handlerList);
    }

    protected int treeDepth(Element startDepthNode) 
    {
        // The attribute must be present and an integer string. parseInt throws on null or on any
        // other value.
        return Integer.parseInt(startDepthNode.getAttributeValue("max-depth"));
    }

    protected void layoutReportHeader(String pageWidth) throws CJException
    {
       // Life Sciences reports use their own header with a print period. All others use the
       // standard three-column header.
       if(reportContext.getIsLifeSciencesReport()){
			setLifeSciencesLayoutReportHeader(pageWidth);
		}
		else{
			setLayoutReportHeader(pageWidth);
		}
    }
    
    /**
     * Sets the Layout of the report header
     * 
     * @param pageWidth Width
     * @throws CJException
     */
    public void setLifeSciencesLayoutReportHeader(String pageWidth) throws CJException
    {

		String imgSrc = "";
		// Logos are only looked up when advanced reporting is enabled. Otherwise imgSrc stays
		// empty and no logo column is created.
		if (CoreProduct.doesAdvReporting())
		{
			imgSrc = getCustomLogo(reportContext.getDocType());
		}

         // Build Header for Life Sciences Report
    	 ReportAttributes tableAttributes = new DefaultTableAttributes();
         tableAttributes.setId("lifeSciencesRootTable");
         tableAttributes.setBorderWidth(0);
         tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
         tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");
         
         XhtmlColumnCalculator columnCalculator = null;
         // A second column for the logo is added only when a logo exists, so the column count
         // matches the cells opened below.
         if ( imgSrc.length() > 0)
         {
        	 columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                 new ColumnWidthMetric[]{
                     new ColumnWidthMetric(columnWidthResource.lookup("life_science_report_header_path"), ""),
                     new ColumnWidthMetric(columnWidthResource.lookup("life_science_logo_width"), "")
         	});
         }else{
        	 columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                     new ColumnWidthMetric[]{
                         new ColumnWidthMetric(columnWidthResource.lookup("life_science_report_header_path"), "")	
             	});
         }
         ColumnWidthMetric[] absoluteHeaderWidths = columnCalculator.getAbsoluteHeaderWidths();
         
         // there is a "slop"; we need to let the client know that
         tableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() + "in");
         
         renderer.openTable(tableAttributes, absoluteHeaderWidths);
        
         ReportAttributes headerCellAttributes = new BorderlessCellAttributes();
         headerCellAttributes.setHorizontalAlignment("center");
         if (imgSrc.length() > 0)
         {
        	 // Without a logo, the title cell gets a larger top margin, and scheduled runs get a
        	 // smaller one than interactive runs.
        	 headerCellAttributes.setMarginStyle(1, "5px");
         }else{
             //horizontal alignment is slightly off from the HTML Report with 20px spacing
        	 if(reportContext.getIsLifeSciencesScheduledReport())
        		 headerCellAttributes.setMarginStyle(1, "20px");
        	 else
        		 headerCellAttributes.setMarginStyle(1, "30px");
         }
         
         headerCellAttributes.setVerticalAlignment("top");
 		 String selTimeRange = reportLayout.getSelectedTimeRange();
         
         renderer.openRow(); // Start first row
         renderer.openCell(headerCellAttributes); // Start first cell
         
         renderer.addParagraph(createLifeSciencesTitleAttributes(), reportLayout.getLifeSciencesReportHeaderAttribute("title"));
		 renderer.addParagraph(createLifeSciencesHeaderAttributes(), reportLayout.getLifeSciencesReportHeaderAttribute("detail_line"));
		 // Scheduled runs take their period from the validated-sites dates. Interactive runs take
		 // it from the layout header attributes.
		 if(reportContext.getIsLifeSciencesScheduledReport())
			 renderer.addParagraph(createLifeSciencesHeaderAttributes(), getPrintPeriodForScheduledLifeSciencesReport());
		 else
			 renderer.addParagraph(createLifeSciencesHeaderAttributes(), getPrintPeriodForLifeSciencesReport(selTimeRange));
         renderer.closeCell(); // End Cell
         
         if (imgSrc.length() > 0) // If image is configured then render image on the top right corner of the header
         {
		    renderer.openCell(createImageCellAttributes());
		    renderer.addImage(imgSrc, createImageAttributes());
		    renderer.closeCell(); 
         }
		 renderer.closeRow(); // End of the row
		 
         renderer.openRow(); // Start second row
         headerCellAttributes.setHorizontalAlignment("left");
         headerCellAttributes.setVerticalAlignment("top");

         renderer.openCell(headerCellAttributes); // Start of the first cell of the second row       
         renderer.addParagraph(createHeaderInfoFontAttributes(), langResource.lookup("Location") +": " + reportContext.getLocationsAsString());
         renderer.closeCell();        
		 // This blank cell keeps the second row at two cells, matching the logo column above.
		 if (imgSrc.length() > 0) // If image is configured then render blank space after printing location
		 {
			 renderer.openCell(headerCellAttributes);
	         renderer.addParagraph(createHeaderInfoFontAttributes(), "");
	         renderer.closeCell();
		 }
		 
         renderer.closeRow(); // End of the row
         renderer.closeTable(); // Close Root Header Table
    }
    
    public String getPrintPeriodForLifeSciencesReport(String selTimeRange){
    	String printPeriod = "";
    	// Matching is case-insensitive. An unrecognised range yields an empty period string.
    	if(selTimeRange.equalsIgnoreCase("continuous_date_selected")){
			printPeriod = langResource.lookup("continuous_data_header", new Object[]{reportLayout.getLifeSciencesReportHeaderAttribute(START_DATE), reportLayout.getLifeSciencesReportHeaderAttribute(END_DATE)});
		}
		else if(selTimeRange.equalsIgnoreCase("continuous_datetime_selected")){
			printPeriod = langResource.lookup("continuous_data_header", new Object[]{reportLayout.getLifeSciencesReportHeaderAttribute(CONTINUOUS_START_DATE) + " " + getRunDateOrTime(false, reportLayout.getLifeSciencesReportHeaderAttribute(START_TIME)), reportLayout.getLifeSciencesReportHeaderAttribute(CONTINUOUS_END_DATE) + " " + getRunDateOrTime(false, reportLayout.getLifeSciencesReportHeaderAttribute(END_TIME))});
		}
		else if(selTimeRange.equalsIgnoreCase("shift_report_selected")) {
            // An empty configured shift start selects the default shift of 7:00 to 15:00.
            if("".equals(reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_START_TIME))){
            	// Default shift start Time is 7:00 am and End Time is 3:00 pm
                printPeriod = langResource.lookup("shift_report_header", new Object[]{getRunDateOrTime(false, DEFAULT_SHIFTSTARTTIME), getRunDateOrTime(false, DEFAULT_SHIFTENDTIME),reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_START_DATE),reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_END_DATE)});
            }else
            	printPeriod = langResource.lookup("shift_report_header", new Object[]{getRunDateOrTime(false, reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_START_TIME)), getRunDateOrTime(false, reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_END_TIME)),reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_START_DATE),reportLayout.getLifeSciencesReportHeaderAttribute(SHIFT_END_DATE)});
        }
    	// Asterisks are removed from the formatted period text.
    	return printPeriod.replace("*", "");
    }
    
    public String getPrintPeriodForScheduledLifeSciencesReport(){
    	ValidatedSitesManager validatedSitesManager = reportContext.getValidatedSitesManager();
		ReportDates reportDates = validatedSitesManager.getReportDates();
		String selTimeRange = validatedSitesManager.getSelectedType();
		String printPeriod = "";
    	if(selTimeRange.equalsIgnoreCase("continuous_date_selected")){
			printPeriod = langResource.lookup("continuous_data_header", new Object[]{reportDates.getStartDateString(), reportDates.getEndDateString()});
		}
		else if(selTimeRange.equalsIgnoreCase("continuous_datetime_selected")){
			printPeriod = langResource.lookup("continuous_data_header", new Object[]{reportDates.getStartDateString() + " " + getRunDateOrTime(false, reportDates.getStartTime()), reportDates.getEndDateString() + " " + getRunDateOrTime(false, reportDates.getEndTime())});
		}
		else if(selTimeRange.equalsIgnoreCase("shift_report_selected")) {
            // An empty start time selects the default shift of 7:00 to 15:00 for scheduled runs as
            // well.
            if("".equals(reportDates.getStartTime())){
            	// Default shiftStart Time is 7:00 am and End Time is 3:00 pm
                printPeriod = langResource.lookup("shift_report_header", new Object[]{getRunDateOrTime(false, DEFAULT_SHIFTSTARTTIME), getRunDateOrTime(false, DEFAULT_SHIFTENDTIME),reportDates.getStartDateString(), reportDates.getEndDateString()});
            }else
            	printPeriod = langResource.lookup("shift_report_header", new Object[]{getRunDateOrTime(false, reportDates.getStartTime()), getRunDateOrTime(false, reportDates.getEndTime()),reportDates.getStartDateString(), reportDates.getEndDateString()});
        }
    	return printPeriod.replace("*", "");
    }
   
    /**
     * Sets the Layout of the report header
     * 
     * @param pageWidth Width
     * @throws CJException
     */
    public void setLayoutReportHeader(String pageWidth) throws CJException
    {
    	String imgSrc = "";
		if (CoreProduct.doesAdvReporting())
		{
			imgSrc = getCustomLogo(reportContext.getDocType());
		}
    	
         // Build Header
    	 ReportAttributes tableAttributes = new DefaultTableAttributes();
         tableAttributes.setColumns(3);
         tableAttributes.setId("rootTable");
         tableAttributes.setBorderWidth(0);
         tableAttributes.setTableLayout("fixed");
         tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
         tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");
         
         XhtmlColumnCalculator columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                 new ColumnWidthMetric[]{
                     new ColumnWidthMetric(columnWidthResource.lookup("report_header_location_tag"), ""),
                     new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"), ""),
                     getReportsLogoColumnWidth(imgSrc, columnWidthResource)
         });
         ColumnWidthMetric[] absoluteHeaderWidths = columnCalculator.getAbsoluteHeaderWidths();
         
         // there is a "slop"; we need to let the client know that
         tableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() + "in");
         
         renderer.openTable(tableAttributes, absoluteHeaderWidths);
        
         ReportAttributes headerCellAttributes = new BorderlessCellAttributes();
         headerCellAttributes.setHorizontalAlignment("center");
         // The title spans 2 columns when a logo is in the third column, otherwise all 3.
         if (imgSrc.length() > 0)
         {
        	 headerCellAttributes.setColspan(2);
        	 headerCellAttributes.setVerticalAlignment("center");
         }
         else
         {        
        	 headerCellAttributes.setColspan(3);
        	 headerCellAttributes.setVerticalAlignment("bottom");
         }
         
         renderer.openRow(); // First row, = REPORT_TITLE
         renderer.openCell(headerCellAttributes); // must center align title 
         
         renderer.addParagraph(createTitleTextFontAttributes(), reportLayout.getReportHeader()); // TODO: get this from language resource
         renderer.closeCell(); // End Cell
         // The advanced-reporting check is repeated here. imgSrc can only be non-empty when it
         // already passed.
         if (imgSrc.length() > 0 && CoreProduct.doesAdvReporting())
         {
        	 renderer.openCell(createImageCellAttributes());
        	 renderer.addImage(imgSrc, createImageAttributes());
        	 renderer.closeCell(); 
         }
         renderer.closeRow(); // End First Row
         
         // Colspan is reset because the same attributes object is reused for every following cell.
         headerCellAttributes.setColspan(1);
         renderer.openRow(); // Second Row, = LOCATION
         headerCellAttributes.setHorizontalAlignment("left");
         headerCellAttributes.setVerticalAlignment("top");

         renderer.openCell(headerCellAttributes); // Start of the first cell       
         renderer.addParagraph(createHeaderInfoFontAttributes(), langResource.lookup("Location") +": " );
         renderer.closeCell();
         
         renderer.openCell(headerCellAttributes);
         renderer.addParagraph(createHeaderInfoFontAttributes(), reportContext.getLocationsAsString());
         renderer.closeCell();
         
         headerCellAttributes.setHorizontalAlignment("right");
         headerCellAttributes.setColspan(1);
         
         renderer.openCell(headerCellAttributes);
         renderer.addParagraph(createHeaderInfoFontAttributes(), "");
         renderer.closeCell();
         renderer.closeRow(); // End Second Row
         
         List restrictions = reportContext.getReportQueryRestrictions();
         
         // The Filter information is only added to the report header IFF there
         // are restrictions (e.g. query string restrictions) or if we have
         // equipment type filtering (setFilterByCp(true).  If we do not have any
         // query string restrictions and we do not have equipment filtering then
         // we only display the top 2 header rows.
         

         if (!restrictions.isEmpty() || reportLayout.getFilterByCp())
         {         
	         renderer.openRow(); // Third Row, = FILTER
	         headerCellAttributes.setHorizontalAlignment("left");
	
	         renderer.openCell(headerCellAttributes);
	         renderer.addParagraph(createHeaderInfoFontAttributes(), langResource.lookup("Filters") +": ");
	         renderer.closeCell();
	         
	         // The nested filter table fills the two remaining header columns beside the "Filters"
	         // label.
	         headerCellAttributes.setColspan(2);
	         renderer.openCell(headerCellAttributes);
	         renderer.openTable(new DefaultTableAttributes(), new ColumnWidthMetric[]{new ColumnWidthMetric("1", "*")} );
	         
	         if (!restrictions.isEmpty())
	         {          
		         for(Iterator it = restrictions.iterator(); it.hasNext();)
		         {
		        	 String value = (String)it.next();
		        	 headerCellAttributes.setColspan(1);
		             renderer.openRow(); // Row for a restriction
		             renderer.openCell(headerCellAttributes);
		             renderer.addParagraph(createHeaderInfoFontAttributes(), value);
		             renderer.closeCell();
		             renderer.closeRow();
		         }
	         }
	         if (reportLayout.getFilterByCp())
	         {
	             headerCellAttributes.setColspan(1);
	             renderer.openRow();
	             renderer.openCell(headerCellAttributes);
	             renderer.addParagraph(createHeaderInfoFontAttributes(), langResource.lookup("Equipment_Filter") +": " + reportLayout.getCpWildcardMask());
	             renderer.closeCell();
	             renderer.closeRow();
	         }
	             
	         renderer.closeTable();
	         renderer.closeCell();
	         renderer.closeRow();
         }
         renderer.closeTable();

    }
    
    /**
     * Formats the current date, or the given time (the current time when it is null),
     * using the operator's locale and date/time format settings.
     * @param isDateRequired this is true when Date is required
     * @param LifeSciencesUIConfigureTime configured time to format, or null for the current time
     * @return Date/Time
     */
    public String getRunDateOrTime(boolean isDateRequired, String LifeSciencesUIConfigureTime){
    	// Starts from the current moment in the operator's locale. The date branch always formats
    	// today's date.
    	Locale locale = getReportContext().getOperator().getUserLocale();
        Calendar cal = new GregorianCalendar(locale);
        CJDateContent date = CJDateContent.fromCalendar(cal);
        CJTimeContent time = CJTimeContent.fromCalendar(cal);
        int timeFormat = 1;
        int dateFormat = 1;
        try {
        	// Falls back to format 1 for both when the tree location is invalid.
        	timeFormat = reportContext.getTreeLocationNode().getSession().getUserSession().getTimeFormat();
        	dateFormat = reportContext.getTreeLocationNode().getSession().getUserSession().getDateFormat();
        } catch (InvalidLocationException e) {
        	// keep the default formats
        }
 
        DateFormatter dateFormatter = new DateFormatter(locale, dateFormat, timeFormat);
        String dateFormattedForLocale = dateFormatter.toDisplayString(date);
        TimeFormatter timeFormatter = new TimeFormatter();
        // The system setting for leading zeroes applies to both the date and time formatters.
        if( SystemSettingsFactory.newSystemSettings().useLeadingZeroesForReportDateTime() ) {
            timeFormatter.setUseLeadingZeros();
            dateFormatter.setUseLeadingZeros();
        }
         String timeFormattedForLocale = "";
         // With no configured time the current time is formatted. Otherwise the given string is
         // formatted in a different display style.
         if(LifeSciencesUIConfigureTime == null){
        	 // Time format 1 is passed on as the boolean flag of setDisplayFormat.
        	 timeFormatter.setDisplayFormat(7, locale, (timeFormat == 1));
        	 timeFormattedForLocale = timeFormatter.toDisplayString(time);
        } else{
        	 timeFormatter.setDisplayFormat(3, locale, (timeFormat == 1));
             timeFormattedForLocale = timeFormatter.toDisplayString(LifeSciencesUIConfigureTime);
        }
        if(isDateRequired)
        	return dateFormattedForLocale;
        else
        	return timeFormattedForLocale;
    }
    
    /**
     * Sets the Footer information for Life Sciences Report
     * 
     * @throws CJException if there was an error setting up the report footer.
     */
    public void setLifeSciencesPDFReportFooter(String pageWidth) throws CJException
    {
    	ReportAttributes footerTableAttributes = new DefaultTableAttributes();
        footerTableAttributes.setColumns(1);
        footerTableAttributes.setId("LifeSciencesRootPDFFooterTable");
        footerTableAttributes.setBorderWidth(0);

        XhtmlColumnCalculator columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                new ColumnWidthMetric[]{
                    new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"), "")
                });
        ColumnWidthMetric[] absoluteHeaderWidths = columnCalculator.getAbsoluteHeaderWidths();
        
        // there is a "slop"; we need to let the client know that
        footerTableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() + "in");

        renderer.openTable(footerTableAttributes, absoluteHeaderWidths);
       
        ReportAttributes footerCommentsCellAttributes = new BorderlessCellAttributes();
        footerCommentsCellAttributes.setColspan(1);
        // The large row spans are given to the footer cells and rely on the renderer's handling of
        // spans beyond the table.
        footerCommentsCellAttributes.setRowspan(50);
        ReportAttributes footerFont = createFooterInfoFontAttributes();
        
        // Start - To Remove borders
        footerCommentsCellAttributes.setBorderWidth(1,0);
        footerCommentsCellAttributes.setBorderWidth(3,0);
        footerCommentsCellAttributes.setBorderWidth(4,0);
        footerCommentsCellAttributes.setBorderWidth(2,0);
        // End - To Remove borders
       
        renderer.openRow(); // BLANK ROW 1
        renderer.openCell(footerCommentsCellAttributes);
        renderer.addParagraph(footerFont, "                              ");
        renderer.closeCell();
        renderer.closeRow(); // END OF ROW 1
        
        renderer.openRow(); // BLANK ROW 2
        renderer.openCell(footerCommentsCellAttributes);
        renderer.addParagraph(footerFont, "                                 ");
        renderer.closeCell();
        renderer.closeRow(); // END OF ROW 2
        
        renderer.openRow(); // START NEW ROW
        footerCommentsCellAttributes.setHorizontalAlignment("left");
        footerCommentsCellAttributes.setVerticalAlignment("bottom");
        renderer.openCell(footerCommentsCellAttributes);
        renderer.addParagraph(footerFont, langResource.lookup("Validated_Comments"));
        renderer.closeCell();
        renderer.closeRow();// END CURRENT ROW
        
        renderer.closeTable();
        
        // START COMMENTS TABLE
	     ReportAttributes footerCommentsBlockTableAttributes = new DefaultTableAttributes();
	     footerCommentsBlockTableAttributes.setColumns(1);
	     footerCommentsBlockTableAttributes.setId("LifeSciencesRootPDFCommentsFooterTable");
	     footerCommentsBlockTableAttributes.setBorderWidth(0);
	
	     XhtmlColumnCalculator columnCommentsBlockCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
	             new ColumnWidthMetric[]{
	                 new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"), "")
	             });
	     ColumnWidthMetric[] absoluteCommentsBlockHeaderWidths = columnCommentsBlockCalculator.getAbsoluteHeaderWidths();
	     
	     // there is a "slop"; we need to let the client know that
	     footerTableAttributes.setWidthStyle(columnCommentsBlockCalculator.getHeaderWidthSum() + "in");
	
	     renderer.openTable(footerCommentsBlockTableAttributes, absoluteCommentsBlockHeaderWidths);
	
	     ReportAttributes footerBoxCellAttributes = new BorderlessCellAttributes();
	     footerBoxCellAttributes.setColspan(1);
	     footerBoxCellAttributes.setRowspan(200);
	     footerBoxCellAttributes.setBorderWidth(1,1);
	     footerBoxCellAttributes.setBorderWidth(3,1);
	     footerBoxCellAttributes.setBorderWidth(4,1);
	     footerBoxCellAttributes.setBorderWidth(2,0);
	     footerBoxCellAttributes.setHorizontalAlignment("left");
	     footerBoxCellAttributes.setVerticalAlignment("top");
	
	     renderer.openRow(); // START NEW ROW "Comment Box Header"
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, langResource.lookup("Validated_Checked_By"));
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	     
	     // START ROW
	     footerBoxCellAttributes.setBorderWidth(1,0);
	     footerBoxCellAttributes.setBorderWidth(3,1);
	     footerBoxCellAttributes.setBorderWidth(4,1);
	     footerBoxCellAttributes.setBorderWidth(2,0); 
	     renderer.openRow(); 
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, "                              ");
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	
	     renderer.openRow(); // START NEW ROW
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, "                                 ");
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	     
	     // The approval cell requests 10 columns inside a one-column table.
	     footerBoxCellAttributes.setColspan(10);
	     footerBoxCellAttributes.setRowspan(200);
	     footerBoxCellAttributes.setBorderWidth(1,0);
	     footerBoxCellAttributes.setBorderWidth(3,1);
	     footerBoxCellAttributes.setBorderWidth(4,1);
	     footerBoxCellAttributes.setBorderWidth(2,1);
	     renderer.openRow(); // START NEW ROW
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, langResource.lookup("Validated_Approved_By"));
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	        
	     // START ROW
	     footerBoxCellAttributes.setBorderWidth(1,0);
	     footerBoxCellAttributes.setBorderWidth(3,1);
	     footerBoxCellAttributes.setBorderWidth(4,1);
	     footerBoxCellAttributes.setBorderWidth(2,0); 
	     renderer.openRow(); 
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, "                              ");
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	
	     renderer.openRow(); // START NEW ROW
	     renderer.openCell(footerBoxCellAttributes);
	     renderer.addParagraph(footerFont, "                                 ");
	     renderer.closeCell();
	     renderer.closeRow(); // END CURRENT ROW
	     renderer.closeTable(); // END COMMENTS BLOCK TABLE
	      
	      // START E-SIGN TABLE
	     ReportAttributes footerESignTableAttributes = new DefaultTableAttributes();
	     footerESignTableAttributes.setColumns(2);
	     footerESignTableAttributes.setId("LifeSciencesRootFooterESignTable");
	     footerESignTableAttributes.setBorderWidth(0);
	     
	     XhtmlColumnCalculator columnESignCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
	             new ColumnWidthMetric[]{
	                 new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"), ""),
	                 new ColumnWidthMetric(columnWidthResource.lookup("report_header_path"), "")
	             });
	     ColumnWidthMetric[] absoluteESignHeaderWidths = columnESignCalculator.getAbsoluteHeaderWidths();
	     
	     // there is a "slop"; we need to let the client know that
	     footerESignTableAttributes.setWidthStyle(columnESignCalculator.getHeaderWidthSum() + "in");
	
	     renderer.openTable(footerESignTableAttributes, absoluteESignHeaderWidths);
	
	     ReportAttributes footerESignCellAttributes = new BorderlessCellAttributes();
	     footerESignCellAttributes.setColspan(1);
	     footerESignCellAttributes.setBorderWidth(1,0);
	     footerESignCellAttributes.setBorderWidth(3,0);
	     footerESignCellAttributes.setBorderWidth(4,0);
	     footerESignCellAttributes.setBorderWidth(2,0);
	     footerESignCellAttributes.setHorizontalAlignment("left");
	     footerESignCellAttributes.setVerticalAlignment("top");
	     
	     renderer.openRow(); // START NEW ROW 
	     renderer.openCell(footerESignCellAttributes); // START NEW CELL
	     renderer.addParagraph(footerFont, langResource.lookup("Validated_Checked_By"));
	     renderer.closeCell(); // END CURRENT CELL
	     footerESignCellAttributes.setColspan(1);
	     footerESignCellAttributes.setBorderWidth(1,0);
	     footerESignCellAttributes.setBorderWidth(3,0);
	     footerESignCellAttributes.setBorderWidth(4,0);
	     footerESignCellAttributes.setBorderWidth(2,0);
	     footerESignCellAttributes.setHorizontalAlignment("center");
	     footerESignCellAttributes.setVerticalAlignment("top");
	     renderer.openCell(footerESignCellAttributes); // START NEW CELL
	     renderer.addParagraph(footerFont, langResource.lookup("Validated_Approved_By"));
	     renderer.closeCell(); // END CURRENT CELL
	     renderer.closeRow(); // END CURRENT ROW
	     renderer.closeTable(); // END E-SIGN TABLE
		
    }
    
    /**
     * Creates the non-pdf footer for Life Sciences Reports
     * 
     * @param pageWidth
     * @throws CJException
     */
    protected void setLifeSciencesNonPDFReportFooter(String pageWidth) throws CJException
    {
    	ReportAttributes footerTableAttributes = new DefaultTableAttributes();
        footerTableAttributes.setId("FooterTable");
        footerTableAttributes.setBorderWidth(2);
        footerTableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        footerTableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");
        

        // Both footer columns get half the printable width. For example, 7.5 gives 3.75 and 3.75.
        float halfWidth = Float.parseFloat(pageWidth) / 2;
        String colWidth = Float.toString(halfWidth);
        ColumnWidthMetric[] columnWidthMetrics = new ColumnWidthMetric[]{
        		 new ColumnWidthMetric(colWidth, "in"),
        		 new ColumnWidthMetric(colWidth, "in")
             };
        XhtmlColumnCalculator columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth,
                 columnWidthMetrics);
        
        ColumnWidthMetric[] absoluteHeaderWidths = columnCalculator.getAbsoluteHeaderWidths();
	    // there is a "slop"; we need to let the client know that
	    footerTableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() + "in" );
         
        renderer.openTable(footerTableAttributes, absoluteHeaderWidths);
       
        ReportAttributes footerCellAttributes = new BorderlessCellAttributes();
        ReportAttributes footerFont = createHeaderInfoFontAttributes();

        renderer.openRow();
        footerCellAttributes.setHorizontalAlignment("left");
        footerCellAttributes.setVerticalAlignment("bottom");
        footerCellAttributes.setColspan(1);
        renderer.openCell(footerCellAttributes);
        
        renderer.addParagraph(footerFont, reportContext.getOperatorName());
        renderer.closeCell(); // End Cell
        
        footerCellAttributes.setHorizontalAlignment("right");
        footerCellAttributes.setVerticalAlignment("bottom");
        
        renderer.openCell(footerCellAttributes);
        renderer.addParagraph(footerFont, getReportRunDateAndTime());
        renderer.closeCell();
        renderer.closeRow();
        renderer.closeTable();
        
    }
    
    /**
     * Adds the operator name and the report run date and time as footer.
     * 
     * @param pageWidth width
     * @throws CJException
     */
    private void makeOperatorDateFooter(String pageWidth) throws CJException
    {      
        ReportAttributes tableAttributes = new DefaultTableAttributes();
        tableAttributes.setColumns(2);
        tableAttributes.setId("FooterTable");
        tableAttributes.setBorderWidth(0);
        tableAttributes.setTableLayout("fixed");
        tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

       
        // This splits the width into two equal columns for operator and run date. For example,
        // "7.5" gives two columns of 3.75 inches.
        float halfWidth = Float.parseFloat(pageWidth) / 2;
        String colWidth = Float.toString(halfWidth);
        renderer.openTable(tableAttributes, new ColumnWidthMetric[]{
       			 new ColumnWidthMetric(colWidth, "in"),
           		 new ColumnWidthMetric(colWidth, "in")
                });
 
        ReportAttributes footerCellAttributes = new BorderlessCellAttributes();
        footerCellAttributes.setColspan(1);
        
        renderer.openRow();
        footerCellAttributes.setHorizontalAlignment("left");
        footerCellAttributes.setVerticalAlignment("top");
        
        renderer.openCell(footerCellAttributes);
        renderer.addParagraph(createHeaderInfoFontAttributes(), reportContext.getOperatorName());
        renderer.closeCell();
        
        footerCellAttributes.setHorizontalAlignment("right");
        renderer.openCell(footerCellAttributes);
        renderer.addParagraph(createHeaderInfoFontAttributes(), getReportRunDateAndTime());
        renderer.closeCell();

        renderer.closeRow();

        renderer.closeTable();
    }
    
    /**
     * Returns the full date and time string of the report being generated
     * 
     * @return Date and time of the report report
     */
    private String getReportRunDateAndTime() {
        // The footer shows the server's current time in the system numeric footer format, not the
        // operator's locale format.
        DateFormat systemDateNumericFormat = SystemDateTimeHelper.getSystemDateNumericFormatForFooter();
        return systemDateNumericFormat.format(new Date());
    }
    
   
    /**
     * Footer information for the report.
     * 
     * @param pageWidth The current page width, needed to center the text
     * @throws CJException if there was an error setting up the report footer.
     */
    protected void layoutReportFooter(String pageWidth) throws CJException
    {
		// Life Sciences PDFs get the signature footer, except scheduled runs, which get no footer
		// here. Non-PDF Life Sciences output gets operator and run date.
		if(reportContext.getIsLifeSciencesReport()){
			if (currentHandler instanceof PdfDocumentHandler){
				if (!reportContext.getIsLifeSciencesScheduledReport())
					setLifeSciencesPDFReportFooter(pageWidth);
			}
			else {
				// This recomputes the margin-adjusted width rather than using the width passed in.
				setLifeSciencesNonPDFReportFooter(getPageWidth());
			}
		}
		else{
	        // Standard reports omit the operator/date footer in PDF output. The max-count warning
	        // is added in every output type.
	        if (!(currentHandler instanceof PdfDocumentHandler)) {
	        	makeOperatorDateFooter(pageWidth);
	        }
	        if (reportContext.isLimitedByMaxCount())
	        {
	        	setMaxCountExceededFooter(pageWidth);
	        }
    	}
   }

    /**
     * Will append a warning message indicating to the user that the
     * data set displayed for this report is incomplete and a different
     * query is needed in order to access the desired data.
     * 
     * @param pageWidth The current page width, needed to center the text.
     * @throws CJException if there was an error setting up the report footer.
     */
    public void setMaxCountExceededFooter(String pageWidth)
        throws CJException
    {
        ReportAttributes footerTableAttributes = new DefaultTableAttributes();
        footerTableAttributes.setColumns(1);
        footerTableAttributes.setId("warningFooterTable");
        footerTableAttributes.setBorderWidth(0);
        footerTableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        footerTableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

        renderer.openTable(footerTableAttributes, new ColumnWidthMetric[] {new ColumnWidthMetric(pageWidth, "in")});

        ReportAttributes footerCellAttributes = new BorderlessCellAttributes();
        footerCellAttributes.setColspan(1);
        renderer.openRow();
        footerCellAttributes.setHorizontalAlignment("center");
        renderer.openCell(footerCellAttributes);
        ReportAttributes footerFont = createHeaderInfoFontAttributes();
        // Red text marks the warning that the data is truncated.
        footerFont.setFontColor("#FF0000");
        // The limit actually used is inserted as text into the localized "max_count_limit"
        // message.
        renderer.addParagraph(footerFont, langResource.lookup("max_count_limit",
        		new Object[]{String.valueOf(reportContext.getMaxCountUsed())}));
        renderer.closeCell();
        renderer.closeRow();
        renderer.closeTable();
    }
    
    private String getPageWidth() {
    	String pageWidth = reportLayout.getPageWidth();
        // We need to use Height if Landscape used, else Width.
        String orientation = reportLayout.getPageOrientation();
        // In landscape the page height is used as the printable width.
        if (orientation != null && orientation.equalsIgnoreCase("landscape"))
        {
            pageWidth = reportLayout.getPageheight();
        }
        try
        {
            // Margins are subtracted from the page size. For example, 8.5 - (0.5 + 0.5) = 7.5
            // inches. If any of the three values is non-numeric, the raw page size is returned
            // instead.
            float width = Float.parseFloat(pageWidth) - (Float.parseFloat(reportLayout.getLeftMargin()) + Float.parseFloat(reportLayout.getRightMargin()));
            pageWidth = String.valueOf(width);
        }
        catch(NumberFormatException e)
        {
            // keep the unadjusted page width
        }
        return pageWidth;
    }
    
    /**
     * Responsible for configuring header column information in the generated
     * report output, based upon the report layout definition.
     * 
     * @throws CJException if the setup could not be properly configured.
     */
    private void setupReport() throws CJException
    {
        reportLayout = getReportContext().getLayoutDefinition();
        // The renderer is started and the page layout applied before any header table is opened.
        renderer.start(reportLayout);
        renderer.setPageLayout(reportLayout);

        
        int columnCount = reportLayout.getRootLevelDatasource().getColumnCount();
        String pageWidth = getPageWidth();

        layoutReportHeader(pageWidth);
        
        // assign column width
        ReportAttributes tableAttributes = new DefaultTableAttributes();
        ColumnWidthMetric[] columnWidths = null;
        // Widths come from the root datasource columns, expanded by maxDepth for nested trees.
        ColumnWidthContainer reportColumnWidths = new ColumnWidthContainer(rootDatasourceLayout);
        
        // leaf indented reports require expanded tables
		if (getReportContext().getLayoutDefinition().getFormatType() == FormatType.NESTED_TREE && !flatten)
		{
		    // A nested tree widens the table so each indentation level gets its own column. For
		    // example, maxDepth 3 with 4 layout columns gives 3 - 1 + 4 = 6 physical columns. The
		    // first header spans 3 of them, and the other three span 1 each.
		    physicalColumns = maxDepth - 1 + columnCount;
		    tableAttributes.setColumns(physicalColumns);
		    columnWidths = reportColumnWidths.getColumnWidths(maxDepth);
		}
		else
		{
		    physicalColumns = columnCount;
		    tableAttributes.setColumns(physicalColumns);
		    columnWidths = reportColumnWidths.getColumnWidths();
		}
        
        tableAttributes.setId("dataTable");
        // The layout's border value must be an integer string, otherwise parseInt throws
        // NumberFormatException.
        tableAttributes.setBorderWidth(Integer.parseInt(reportLayout.getOutterTableBorder()));
        tableAttributes.setBorderStyle("solid");
        tableAttributes.setBorderColor("#000000");
        tableAttributes.setTableLayout("fixed");
        tableAttributes.setMarginStyle(3, reportLayout.getLeftMargin() + "in");
        tableAttributes.setMarginStyle(4, reportLayout.getRightMargin() + "in");

        // call these to finish configuring the header columns
        XhtmlColumnCalculator columnCalculator = XhtmlColumnCalculator.getColumnCalculator(pageWidth, columnWidths);
        ColumnWidthMetric[] absoluteHeaderWidths = columnCalculator.getAbsoluteHeaderWidths();
        // Shortages up to 0.01 inch are treated as rounding noise and do not trigger the client
        // warning script.
        if (columnCalculator.getHorizontalShortage() > 0.01f)
        {
            renderer.addScript("cols_too_big();");
        }
        // there is a "slop"; set the real physical table width for display
        tableAttributes.setWidthStyle(columnCalculator.getHeaderWidthSum() + "in");
        
        renderer.openTable(tableAttributes, absoluteHeaderWidths);
        renderer.openHeader();
        renderer.openRow();

        // Each column picks its header formatter by the name configured on the column definition.
        HeaderFormatterFactory mainHeaderFormatterFactory = new HeaderFormatterFactory(renderer, rootDatasourceLayout);

        // write header section
        for (int colNum = 0; colNum < rootDatasourceLayout.getColumnCount(); colNum++)
        {
            ReportColumn columnDef = rootDatasourceLayout.getReportColumn(colNum);

            ReportAttributes headerAttributes = columnDef.getColumnHeaderCellAttributes();
            setHeaderColspan(colNum, headerAttributes);
            mainHeaderFormatterFactory.getHeaderFormatter(columnDef.getHeaderFormatter()).formatHeader(columnDef, colNum,
                headerAttributes, absoluteHeaderWidths);
        }
        renderer.closeRow();
        renderer.closeHeader();
    }

    /**
     * Responsible for configuring header colspan information
     * 
     * @param colNum column nubmer we're processing
     * @param headerAttributes header attributes currently configured
     */
    private void setHeaderColspan(int colNum, ReportAttributes headerAttributes)
    {
        // leaf indented reports require colspan managegment
        if (flatten || getReportContext().getLayoutDefinition().getFormatType() != FormatType.NESTED_TREE || colNum >= 1)
        {
            headerAttributes.setColspan(1);
        }
        else
        {
            // Only column 0 of an unflattened nested tree spans all depth columns. This keeps the
            // header row's total colspan equal to physicalColumns.
            headerAttributes.setColspan(maxDepth);
        }
    }

    /**
     * Responsible for adding row information in the generated report output.
     * 
     * @param listItemNode Data containing the reported information, or rows
     * 					   of data.
     * @param datasourceLayout The related datasource layout.
     * @param level The row level.
     * @return True if the list item row was properly formatted.
     * @throws CJException if there was some problem formatting the line item, such
     * 		   as an error in the listItemNode data.
     */
	protected abstract boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException;

	
    /**
     * Optional implementation, all datasources are cached, then post-processed when this is overridden
     * @param listItemNode
     * @param datasourceLayout
     * @param level
     * @throws CJException
     */
	protected void formatPostProcessLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException
	{
	}

	/**
     * This method is called after the report data source has been traversed,
     * if the post-processing (cache) model has been selected.
     * @throws CJException
     * 
     */
	protected void postProcessItemCache() throws CJException
	{
		// Set before replaying the cache, so subclasses can tell post-processing apart from live
		// streaming.
		inTearDown = true;
		int cachePosition = 0;
		for (Iterator iterator = lineItemCache.iterator(); iterator.hasNext();)
		{
			Element resultElement = (Element)iterator.next();
			formatPostProcessLineItem(resultElement, rootDatasourceLayout, cachePosition);
			cachePosition++;
		}
	}
	
	
    protected void teardownReport() throws CJException
    {
        // This closes the data table opened in setupReport before the footer tables are written
        // outside it.
        renderer.closeTable();
        // puts operator and run date footer
        
        layoutReportFooter(getPageWidth());
        renderer.close();
    }
    
    protected void noDataFound() throws CJException
    {
        ReportAttributes noDataCellAttributes = new BorderlessCellAttributes();
        // The message spans every physical column, so it relies on setupReport having already set
        // physicalColumns.
        noDataCellAttributes.setColspan(physicalColumns);
        noDataCellAttributes.setBorderColor(2, "#000000");
        noDataCellAttributes.setBorderWidth(2, 0);
        noDataCellAttributes.setHorizontalAlignment("center");

        renderer.openRow();
        renderer.openCell(noDataCellAttributes);
        ReportAttributes errorAttributes = createHeaderInfoFontAttributes();
        // The no-data message is rendered in red in the header font.
        errorAttributes.setFontColor("#FF0000");
        renderer.addParagraph(errorAttributes, langResource.lookup("report_no_data"));
        renderer.closeCell();
        renderer.closeRow();
    }
 
    protected void resolveStandardLocations() throws CJException
    {
    	try
    	{
    		Element treeRoot = getReportContext().getMetaInfDocument().getRootElement();
    		XPath geoTreeXpath = XPath.newInstance("/meta-info/tree[@rn='geographic']");
        
    		XPath groupTreeXpath = XPath.newInstance("/meta-info/tree[@rn='groups']");
    		XPath netTreeXpath = XPath.newInstance("/meta-info/tree[@rn='network']");
    		XPath cfgTreeXpath = XPath.newInstance("/meta-info/tree[@rn='config']");
    		XPath deletedTreeXpath = XPath.newInstance("/meta-info/tree[@rn='deleted']");
    		getReportContext().setGeoTreeNode((Element)geoTreeXpath.selectSingleNode(treeRoot));
    		getReportContext().setGrpTreeNode((Element)groupTreeXpath.selectSingleNode(treeRoot));
    		getReportContext().setNetTreeNode((Element)netTreeXpath.selectSingleNode(treeRoot));
    		getReportContext().setCfgTreeNode((Element)cfgTreeXpath.selectSingleNode(treeRoot));
    		getReportContext().setDeletedTreeNode((Element)deletedTreeXpath.selectSingleNode(treeRoot));

    		// determine which tree (geographic or network) the location is in
    		CoreNode location = getReportContext().getTreeLocationNode();
    		Element treeElement = null;
    		// Tree 1 selects the geographic tree and tree 2 the network tree. Any other tree
    		// aborts the report, because maxDepth cannot be resolved.
    		if (location.isInTree(1))
    		{
    		    treeElement = getReportContext().getGeoTreeNode();
    		}
    		else if (location.isInTree(2))
    		{
    		    treeElement = getReportContext().getNetTreeNode();
    		}
    		else
    		{
    			trace.error("Unsupported tree for node:" + location);
    			throw new CJException("Unsupported tree for node:" + location);
    		}
    		
    		// This reads the "max-depth" attribute of the chosen tree. A missing or non-numeric
    		// value throws NumberFormatException from treeDepth.
    		maxDepth = treeDepth(treeElement);                        
        
        }
        catch (JDOMException e)
        {
            trace.error("resolveStandardLocations(): " + e.getStackTrace());
            throw new CJException(e.getMessage(), e);
        }
    }
    
	private void resolveMetaInfLocations() throws CJException
	{
		try
    	{
    	    Element treeRoot = getReportContext().getMetaInfDocument().getRootElement();
    	    XPath maxCountXpath = XPath.newInstance("/meta-info/max-count-reached");
    	    getReportContext().setMaxCountReached((Element)maxCountXpath.selectSingleNode(treeRoot));
    	    
    	}
    	catch (org.jdom.JDOMException e)
    	{
    		if (trace.general) trace.error("Error finding nodes in meta-inf", e);
    		throw new CJException(e.getMessage(), e);
    	}
	}

    /**
     * Copies every SAX attribute onto the element under its qualified name. A later duplicate name
     * overwrites an earlier one.
     */
    private Element setAttributes(Element element, Attributes atts)
    {
        for (int i = 0; i < atts.getLength(); i++)
        {
            element.setAttribute(atts.getQName(i), atts.getValue(i));
        }
        return element;
    }
    
    
    // SAX interface methods
    @Override
	public void startDocument() throws SAXException
    {
        try 
        {
            // This must run before setupReport, because it sets maxDepth, which the nested-tree
            // column count and the first header colspan depend on.
            resolveStandardLocations();
            setupReport();
        } 
        catch (CJException e)
        {
            throw new SAXException(e);
        }
        // Progress scripts are only emitted once the report header and table have been opened.
        inDocument = true;
    }

    @Override
    public void endDocument() throws SAXException 
    {
        try 
        {
            // The no-data row is written inside the still-open data table, before teardownReport
            // closes it.
            if (resultDataTagCount == 0) { noDataFound(); } // finish report, no data for locations
            postProcessItemCache();
            // The max-count node is read from meta-info only after all data has been streamed, and
            // before teardown writes the footer.
            resolveMetaInfLocations();
            teardownReport();
        }
        catch (CJException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException 
    {
        try 
        {
            // Lookup is by qualified name only. Tags with no handler are logged and skipped, and
            // their text only lands in the tree if an enclosing element is already on the stack.
            ResultTagHandler tagHandler = (ResultTagHandler)resultTagMap.get(qName);

            if (tagHandler != null) 
            {
            	// Counts every recognised tag, not only rows. endDocument falls back to the "no
            	// data" row only when no known tag was seen at all.
            	resultDataTagCount++;
            	tagHandler.startTag(qName, atts);
            } 
            else if (trace.general) 
            {
                trace.error("unknown tag :<" + qName + "> encountered in query result, ignoring"); 
            }
        } 
        catch (CJException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        try
        {
            ResultTagHandler tagHandler = (ResultTagHandler)resultTagMap.get(qName);

            if (tagHandler != null) 
            {
            	tagHandler.endTag();
            }
        } 
        catch (CJException e)
        {
            throw new SAXException(e);
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException 
    {
        // SAX may deliver one text run in several chunks. Each chunk is trimmed and appended
        // separately.
        String text = new String(ch, start, length);
        // We make a design decision here to REMOVE any leading or trailing whitespace
        // e.g. spaces or linefeeds.
        // Thus the <string> tag in XML will not contain these character constants.
        // Our existing recommendation seems to be to cache this elsewhere if there
        // is needed support to determine relationship of some string value.
        // This currently prevents us from handling CML tags and trying to preserve their
        // format across the report as well as other HTML formatting (e.g. <center> or
        // other Extensible properties).
        // remove leading/trailing spaces
        text = text.trim();

        Text textNode = new Text(text);
        // Text outside any pushed element is dropped. Whitespace between tags becomes an empty
        // Text node on the current parent.
        Element parentElement = parentStack.size() == 0  ?  null  : parentStack.peek();
        if (parentElement != null)
        {
            parentElement.addContent(textNode);
        }
    }

    public int getMaxDepth()
    {
        return maxDepth;
    }

	protected PropertyResource getLangResource() {
		return langResource;
	}
    
	// TODO: put in interface to report functions
	private long lastProgress = 0;
	/**
	 * Emits at most one progress script per two seconds. lastProgress starts at 0, so the first
	 * call after startDocument always fires.
	 */
	public void reportProgress()
	{
		if (reportContext.getReportProgress() && inDocument)
		{
			long newProgress = System.currentTimeMillis();
			
			// every 2 seconds
			if (newProgress - 2000 > lastProgress)
			{
				lastProgress = newProgress;
			    // A failure to add the script is logged and swallowed, so progress reporting never
			    // stops a report.
			    try
                {
                    renderer.addScript("report_progress_step()");
                }
                catch (CJException ex)
                {
                    if (trace.general)
                    {
                        trace.error("Exception adding progress script", ex);
                    }
                }
			}
		}
	}
	
	public String getValue(ReportColumn columnInstance, Element listItemNode, DatasourceLayout datasourceLayout, int leadingColumns)
		throws JDOMException, CJException
	{
		// Returns the formatter cached by RegisterColumnFormatter. The column must have been
		// registered before getValue is called for it.
		AbstractTypeFormatter valueFormatter = getFormatter(columnInstance);
		valueFormatter.setDatasourceLayout(datasourceLayout);
		valueFormatter.setLeadingColumns(leadingColumns);
		return valueFormatter.ensureContent(valueFormatter.format(listItemNode, renderer, columnInstance));
	}
	
	/**
	 * Formats the value with the named formatter instead of the formatter
	 * registered for the column.
	 * 
	 * @param columnInstance
	 * @param formatterName
	 * @param listItemNode
	 * @param datasourceLayout
	 * @param leadingColumns
	 * 
	 * @throws JDOMException
	 * @throws CJException
	 */
	public String getValue(ReportColumn columnInstance, String formatterName,
	        Element listItemNode, DatasourceLayout datasourceLayout, int leadingColumns)
		throws JDOMException, CJException
	{
	    // A new formatter is created on every call and is not cached, unlike the per-column
	    // formatters in columnFormatters.
	    TypeFormatterManager typeFormatter = new TypeFormatterManager(reportContext);
	    AbstractTypeFormatter formatter;
	    try
	    {
	        formatter = typeFormatter.createFormatter(columnInstance, formatterName);
	    }
	    catch (JDOMException e)
	    {
	        throw new CJException("Unable to initialize the value formatter for the current column : [" +
	                columnInstance.getName() + "]");
	    }

		formatter.setDatasourceLayout(datasourceLayout);
		formatter.setLeadingColumns(leadingColumns);
		return formatter.ensureContent(formatter.format(listItemNode, renderer, columnInstance));
	}

	/**
	 * Keyed by the ReportColumn instance. Values are AbstractTypeFormatter.
	 */
	protected HashMap columnFormatters = new HashMap();
	
	protected void RegisterColumnFormatter(ReportColumn columnInstance) throws CJException
	{
		// Creates at most one formatter per column. Registering the same column again keeps the
		// first instance.
		if (columnFormatters.get(columnInstance) == null)
		{
            TypeFormatterManager typeFormatter = new TypeFormatterManager(reportContext);
			try
			{
		        AbstractTypeFormatter valueFormatter = typeFormatter.createFormatter(columnInstance, columnInstance.getFormatter());
		        columnFormatters.put(columnInstance, valueFormatter);
			}
			catch (JDOMException e)
	        {
	            throw new CJException("Unable to initialize the value formatter for the current column : [" +
	                    columnInstance.getName() + "]");
	        }
		}
	}
	
	/**
	 * Datasources like gql and sample will post-process their data in order to connect datasets.
	 * This is the end-of-cycle cache.
	 */
	protected ArrayList lineItemCache = new ArrayList();
	
	protected boolean inTearDown = false;
	private boolean inDocument = false;
	protected boolean flatten;
	
	private AbstractTypeFormatter getFormatter(ReportColumn columnInstance) {
		return (AbstractTypeFormatter)columnFormatters.get(columnInstance);
	}

	/**
	 * Non-breaking space
	 */
	protected static final String NBSP = new String(new char[] { 160 });
	
	/**
	 * This is set only by resolveStandardLocations. It stays 0 until startDocument runs.
	 */
	private int maxDepth = 0;                   // max leaf depth of top level list           
    private int physicalColumns = 0;
    private Stack<Element> parentStack = new Stack<Element>();
    private HashMap resultTagMap = new HashMap();
    /**
     * Depth 0 means outside any list. Depth 1 means inside the top-level list, where items are
     * report rows.
     */
    private int listDepth = 0;                  // required for processing query result tree when ignoring guardrail elements  
    private int resultDataTagCount = 0; 	    //Number of result data tags in query 
    
    // ResultLayout table should be used to configure text, colors etc.
    
    private static ReportAttributes createTitleTextFontAttributes()
    {
        ReportAttributes reportAttributes = new ReportAttributes();
        reportAttributes.setFontWeight("bold");
        reportAttributes.setFontStyle("bold");
        reportAttributes.setFontFamily("Helvetica");
        reportAttributes.setVerticalAlignment("center");
        reportAttributes.setFontSize(12);
    	
        return reportAttributes;
    }
    
    private static ReportAttributes createHeaderInfoFontAttributes()
    {
        ReportAttributes reportAttributes = new ReportAttributes();
        reportAttributes.setFontWeight("bold");
        reportAttributes.setFontStyle("bold");
        reportAttributes.setFontFamily("Helvetica");
        reportAttributes.setFontSize(8);
    	
        return reportAttributes;
    }
    
    private static ReportAttributes createFooterInfoFontAttributes()
    {
        ReportAttributes reportAttributes = new ReportAttributes();
        reportAttributes.setFontWeight("bold");
        reportAttributes.setFontStyle("bold");
        reportAttributes.setFontFamily("Helvetica");
        reportAttributes.setFontSize(6);
    	
        return reportAttributes;
    }
    
    private static ReportAttributes createLifeSciencesHeaderAttributes()
    {
        ReportAttributes lifeSciencesHeader = new ReportAttributes();
        lifeSciencesHeader.setFontWeight("bold");
        lifeSciencesHeader.setFontStyle("bold");
        lifeSciencesHeader.setFontFamily("Helvetica");
        lifeSciencesHeader.setHorizontalAlignment("center");
        lifeSciencesHeader.setMarginStyle(1, "15px");
        lifeSciencesHeader.setFontSize(8);
    	
        return lifeSciencesHeader;
    }
    
    private static ReportAttributes createLifeSciencesTitleAttributes()
    {
    	ReportAttributes lifeSciencesTitle = new ReportAttributes();
    	lifeSciencesTitle.setFontWeight("bold");
    	lifeSciencesTitle.setFontStyle("bold");
    	lifeSciencesTitle.setFontFamily("Helvetica");
    	lifeSciencesTitle.setMarginStyle(1, "10px");
    	lifeSciencesTitle.setFontSize(12);
    	
    	return lifeSciencesTitle;
    }
    
    private static ReportAttributes createImageCellAttributes()
    {
        ReportAttributes imageCellAttributes = new BorderlessCellAttributes();
        imageCellAttributes.setBorderWidth(2, 0);
        imageCellAttributes.setBorderWidth(4, 0);
        imageCellAttributes.setBorderWidth(3, 0);
        imageCellAttributes.setBorderWidth(1, 0);
        imageCellAttributes.setHorizontalAlignment("right");
        imageCellAttributes.setVerticalAlignment("top");
        return imageCellAttributes;
    }
    
    private static ReportAttributes createImageAttributes()
    {
		ReportAttributes imageAttributes = new ReportAttributes();
		try{
			
			File systemDirParent =  Core.getSystemDirectory().getParentFile();
            File logo = new File(systemDirParent.getPath() + getCustomLogo());
			Dimension scaledLogoDimension =  getImageDimension(logo);
            imageAttributes.setWidthStyle(scaledLogoDimension.getWidth() + "px");
            imageAttributes.setHeightStyle(scaledLogoDimension.getHeight() + "px");
            imageAttributes.setMarginStyle(1, "15px");
		
		}catch(Exception ex){
			// Errors are printed to stdout and an attributes object without size styles is still
			// returned.
			System.out.println(ex);
		}
        return imageAttributes;
    }
    
    private static Dimension getImageDimension(File logo)
	{
		try {
			// ImageIO.read returns null for an unreadable format. That case, like an IOException,
			// yields a 0x0 dimension.
			BufferedImage logoImage = ImageIO.read(logo);
			if(logoImage != null)
				return getScaledLogoDimension(logoImage, new Dimension(REPORT_LOGO_WIDTH_PX, REPORT_LOGO_HEIGHT_PX));

		} catch (IOException e){
		}
		return new Dimension(0,0);
	}
    
    /**
     * Path for the custom logo
     * @param docType
     * @return the logo path, or an empty string when no logo is configured
     */
    public static String getCustomLogo(String docType)
    {
    	String logoPath = "";
    	// Excel output needs a full file path with forward slashes. Every other doc type gets the
    	// database-relative path starting with "/".
    	if (docType != null && docType.equalsIgnoreCase("excel"))
		{		
    		String customLogo = getCustomLogo();
    		// With no logo configured, the Excel path stays empty rather than pointing at a bare
    		// directory.
    		if (customLogo.length() > 0)
    		{
    			File systemDirParent =  Core.getSystemDirectory().getParentFile();
    			logoPath = systemDirParent.getPath().replace("\\", "/") + "/" + customLogo;
    		}
		}else{
			logoPath = getCustomLogo();
		}
    	return logoPath;
    }
    
    /**
     * Path for the Custom logo, or an empty string if there is none
     */
    public static String getCustomLogo()
    {
    	File reportsLogoFolder = getReportsLogoFolder();
        String dbName = CoreProduct.getSystemDir().getName();
        File file = new File(reportsLogoFolder.getAbsolutePath());
        String fileName = "";
        try{
        	// The first name returned by File.list is used. File.list guarantees no order, so with
        	// several files the choice is not fixed.
        	if(file.exists() && file.list().length > 0)
        	{
        		// The path has the form "/" + database directory name + REPORT_LOGO_FOLDER + "/" +
        		// file name. It is relative to the parent of the system directory.
        		return "/" + dbName + REPORT_LOGO_FOLDER + "/" + file.list()[0];
        	}
        	else
        	{
        		return fileName;
        	}
        }catch(Exception e){
        	return fileName;
        }
    }
    
    /**
     * Provides the width of the report header column that holds the logo
     * @param imgSrc image source
     * @param columnWidthResource report column sizes
     */
    public static ColumnWidthMetric getReportsLogoColumnWidth(String imgSrc, PropertyResource columnWidthResource)
    {
    	// The third header column holds the logo when one exists, and otherwise reserves the
    	// run-date width.
    	if (imgSrc.length() > 0)
		{
    		return new ColumnWidthMetric(columnWidthResource.lookup("life_science_logo_width"), "");
		}
		else
		{        
			return new ColumnWidthMetric(columnWidthResource.lookup("report_header_run_date"), "");
		}
    }
    
    public static File getReportsLogoFolder()
    {
    	String webRootDir = CoreProduct.getSystemDir().getPath();
        // The logo folder sits under the system directory. The leading "/" in REPORT_LOGO_FOLDER
        // is treated as a child path by the File(parent, child) constructor.
        File reportLogoFolderPath = new File(webRootDir, REPORT_LOGO_FOLDER);
        return reportLogoFolderPath;
    }
    
    /**
     * Scales the image size down to fit within the boundary, keeping its aspect ratio
     * @param imgSize image to be resized
     * @param boundary maximum size after scaling
     */
    public static Dimension getScaledLogoDimension(BufferedImage imgSize, Dimension boundary)
    {
        // Scales down only, never up, preserving the aspect ratio with integer arithmetic. For
        // example, 400x200 in a 100x100 box gives 100x50. 50x300 keeps a width of 50 at first,
        // then the height is capped at 100 and the width becomes 100*50/300 = 16.
        int original_width = imgSize.getWidth(); 
        int original_height = imgSize.getHeight();
        int bound_width = boundary.width;
        int bound_height = boundary.height;
        int new_width = original_width;
        int new_height = original_height;

        // The first pass limits the width. The second pass below can still shrink both sides if
        // the height remains too large.
        if (original_width > bound_width) {
            new_width = bound_width;
            new_height = (new_width * original_height) / original_width;
        }

        if (new_height > bound_height) {
            new_height = bound_height;
            new_width = (new_height * original_width) / original_height;
        }

        return new Dimension(new_width, new_height);
    }
 
}
