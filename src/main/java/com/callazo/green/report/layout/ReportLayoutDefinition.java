/*
 * Wraps the layout part of a report definition's node tree and exposes its page, paper, margin,
 * style, header and parameter settings as simple getters and setters. The constructor finds the
 * layout, page, details, header, footer and style nodes, plus the parameters and meta-inf nodes,
 * resolves the formatter class and format type, and builds the root DatasourceLayout. Later
 * accessors read or write through those cached nodes, mostly via ErHelper. Page width and height
 * come from a size set definition, keyed by the paper size captured at construction. The
 * column-width resource and the default font attributes are built on first use and then cached.
 */
package com.callazo.green.report.layout;

import com.callazo.green.addonsupport.access.SystemSettingsFactory;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.report.layout.util.ErHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Holds references to nodes of the definition passed in, so setters such as
 * setOuterTableBorderWidth and setAlternateRowColors change those nodes directly rather than a
 * copy.
 */
public class ReportLayoutDefinition
{
	private final static CJTrace	trace				= new CJTrace(ReportLayoutDefinition.class);

	/**
	 * Fallback returned by getUnits when the page node has no units value or an empty one.
	 */
	private final static String		defaultUnits		= "in";
	private final static String OUTER_TABLE_BORDER_NODE = "outer-table-border";

	private String					formatterClass;
    /**
     * Name of the enumerated child of the param node that getSelectedTimeRange maps to a selector
     * string.
     */
    private final static String ADHOC_SELECTED = "adhoc_selected";

  private FormatType             formatType;

	/**
	 * Assigned only in the constructor. reportLocationsNode stays null without a locations child,
	 * and reportStylesElement stays null without report_styles.
	 */
	CoreNode						reportPageElement;
	CoreNode						reportLayoutElement;
	CoreNode						reportDetailsElement;
	CoreNode                        reportHeaderElement;
	CoreNode						reportFooterElement;
	CoreNode 						reportDefaultStylesElement;
	CoreNode						reportStylesElement;
  CoreNode                reportDefinitionCoreNode;
  CoreNode                reportParametersNode;
  CoreNode                reportMetaInfNode;
  CoreNode                reportLocationsNode;
  CoreNode                showNode;
  CoreNode paramNode;
  CoreNode pageSizeSetDef;
  boolean showHeaderCriteria;
  boolean showHeaderLocation;
  boolean showHeaderDate;
	String dateFormatter;
  /**
   * Read once from paper_layout/size_id at construction and used as the key by getPageheight and
   * getPageWidth; setPageSize does not refresh it.
   */
  String paperSize;

    DatasourceLayout				rootLevelDatasource;
    Locale runtimeReportLocale;
    PropertyResource columnWidthResource;

    /**
     * Built lazily by getDefaultFontAttrs and then reused.
     */
    ReportAttributes	defaultFontAttrs	= null;

	/**
	 * Reads the layout child and report_page first, so a definition without them fails before
	 * anything else is resolved.
	 */
	public ReportLayoutDefinition(final ReportDefinition reportDefinition) throws CJException
	{
        try
        {
            reportDefinitionCoreNode = reportDefinition.getReportNode();
            reportLayoutElement = reportDefinitionCoreNode.getChild("layout");
            reportPageElement = reportLayoutElement.getChild("report_page");

            // Locations child doesn't exist for all reports, so check that it exists first.
            if (reportLayoutElement.hasChild("locations"))
            {
                reportLocationsNode = reportLayoutElement.getChild("locations");
            }

			// Four cases: report_formatter with format_type takes the class from report_formatter
			// and the type from format_type; report_formatter alone gives CUSTOM; format_type
			// alone takes both class and type from FormatType; neither throws CJException.
			if (reportLayoutElement.hasChild("report_formatter"))
			{
				this.setFormatterClass(reportLayoutElement.getChild("report_formatter").getValueString());
				if(reportLayoutElement.hasChild("format_type"))          // Both exist
                {
					this.setFormatType(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type").getValueString()));
				} else {
					this.setFormatType(FormatType.CUSTOM);
				}
			} else {
				if(reportLayoutElement.hasChild("format_type"))
                {
					this.setFormatterClass(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type").getValueString()).getFormatterClass());
					this.setFormatType(FormatType.getFormatterClass(reportLayoutElement.getChild("format_type").getValueString()));
				} else {
					String errMsg = "No Format type or custom report formatter class found for report.";
					trace.error(errMsg);
					throw new CJException(errMsg);
				}
			}

			reportDetailsElement = reportLayoutElement.getChild("report_details");
            reportHeaderElement = reportLayoutElement.getChild("report_header");
            reportFooterElement = reportLayoutElement.getChild("report_footer");
			// Starts from the shared normal_cell font node and is replaced by
			// report_styles/default when the report defines one.
			reportDefaultStylesElement = reportLayoutElement.evalToNode("#commonui/EnhancedReportingCommon/report_fonts/normal_cell");
			if(reportLayoutElement.hasChild("report_styles"))
            {
				reportStylesElement = reportLayoutElement.getChild("report_styles");
				if(reportStylesElement.hasChild("default"))
                {
					reportDefaultStylesElement = reportStylesElement.getChild("default");
				}
			}
          // The parameters node may be null; then pageSizeSetDef, paramNode, showNode and
          // rootLevelDatasource all stay null.
          reportParametersNode = reportDefinition.getParametersNode();
            reportMetaInfNode = reportDefinition.getMetaInfNode();

          if (reportParametersNode != null)
          {
              try
              {
                  // A failing expression is ignored and leaves pageSizeSetDef null, which makes
                  // getPageheight and getPageWidth return null.
                  pageSizeSetDef = reportParametersNode.evalToNode("paper_layout/size_id/~definition");
              }
              catch(CoreExpressionException ignored) {}
              // param and show are looked up without a hasChild check, so a parameters node
              // lacking either one aborts construction. Next, a report_details root child selects
              // a typed child as the root datasource; without it an empty DatasourceLayout is
              // built.
              paramNode = reportParametersNode.getChild("param");
              showNode = reportParametersNode.getChild("show");
              // Get the root level detail info.
              rootLevelDatasource = reportDetailsElement.hasChild("root") ? new DatasourceLayout(reportDetailsElement.getChildByType((short)57), this) : new DatasourceLayout(this);
          }

		// Runs after reportParametersNode is set because getPageSize reads it; with no parameters
		// node the lookup fails inside getPageSize's try, and paperSize becomes null.
		paperSize = getPageSize();
	  }
    catch(CoreNotFoundException e)
    {
        throw e;
    }
	}

    /**
     * Looks up meta-inf/error_codes/<errorKey> and parses its value. For example, "42" gives 42.
     * Any failure (a null meta-inf node, a missing key, non-numeric text) returns 0, so 0 also
     * means "not found".
     */
    public int getErrorNumber(String errorKey)
  {
    try
    {
      return Integer.parseInt(getMetaInfNode().getChild("error_codes").getChild(errorKey).getValueString());
    }
    catch (Throwable t)
    {
      return 0;
    }
  }

  /**
   * Picks the set-definition member whose KEY attribute equals paperSize and returns its HEIGHT
   * attribute. It returns null when there is no set definition or no member matches.
   */
  public String getPageheight()
  {
      CoreNode setDefMember = null;
      if (pageSizeSetDef == null)
      {
        return null;
      }
      try
      {
        setDefMember = pageSizeSetDef.getChildByAttribute(CoreNodeConstants.KEY, paperSize);
      }
      catch (CoreNotFoundException e1)
      {
        return null;
      }
      return setDefMember.getAttribute(CoreNodeConstants.HEIGHT);
  }
    /**
     * Writes report_page/height, which getPageheight never reads, so the getter's result does not
     * change.
     */
    public void setPageHeight(String pageHeight)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "height", pageHeight);
    }
    /**
     * Same lookup as getPageheight, returning the matched member's WIDTH attribute. setPageWidth
     * writes report_page instead, so it does not affect this value.
     */
    public String getPageWidth()
  {
      CoreNode setDefMember = null;
      if (pageSizeSetDef == null)
      {
        return null;
      }
      try
      {
        setDefMember = pageSizeSetDef.getChildByAttribute(CoreNodeConstants.KEY, paperSize);
      }
      catch (CoreNotFoundException e1)
      {
        return null;
      }
      return setDefMember.getAttribute(CoreNodeConstants.WIDTH);
  }
    public void setPageWidth(String pageWidth)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "width", pageWidth);
    }
  /**
   * Writes paper_layout/size_id in the parameters node. The paperSize field used for width and
   * height keeps the value read at construction.
   */
  public void setPageSize(String pageSizeId)
  {
      CoreNode paperLayoutNode = null;

      try
      {
          paperLayoutNode = reportParametersNode.getChild("paper_layout");
      }
      catch (Exception e)
      {
      }
      ErHelper.setCoreNodeValue(paperLayoutNode, "size_id", pageSizeId);
  }
    /**
     * Returns null when the parameters node is null or has no paper_layout child; otherwise
     * returns the size_id value.
     */
    public String getPageSize()
    {
        CoreNode paperLayoutNode = null;

        try
        {
            paperLayoutNode = reportParametersNode.getChild("paper_layout");
        }
        catch (Exception e)
        {
            return null;
        }
        return ErHelper.getCoreNodeValue(paperLayoutNode, "size_id");
    }
	public String getPageFormat()
	{
		return ErHelper.getCoreNodeValue(reportPageElement, "format");
	}
    /**
     * For example, a missing or "" units value yields "in"; "cm" is returned as stored.
     */
    public String getUnits()
    {
        String units = ErHelper.getCoreNodeValue(reportPageElement, "units");
        
        if (units == null || units.length() == 0)
        {
            units = defaultUnits;
        }

        return units;
    }
    public void setUnits(String units)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "units", units);
    }

    /**
     * Reads paper_layout/orientation, returning null when the parameters node or paper_layout is
     * unavailable.
     */
    public String getPageOrientation()
    {
        CoreNode paperLayoutNode = null;

        try
        {
            paperLayoutNode = reportParametersNode.getChild("paper_layout");
        }
        catch (Exception e)
        {
            return null;
        }
        return ErHelper.getCoreNodeValue(paperLayoutNode, "orientation");
    }

    public void setPageOrientation(String pageOrientation)
    {
        CoreNode paperLayoutNode = null;

        try
        {
            paperLayoutNode = reportParametersNode.getChild("paper_layout");
        }
        catch (Exception e)
        {
        }
        ErHelper.setCoreNodeValue(paperLayoutNode, "orientation", pageOrientation);
    }

    /**
     * The local paramNode shadows the field, so the param child is looked up again on each call.
     */
    public String getCpWildcardMask()
    {
        CoreNode paramNode = null;

        try
        {
            paramNode = reportParametersNode.getChild("param");
        }
        catch (Exception e)
        {
            return null;
        }
        return ErHelper.getCoreNodeValue(paramNode, "equ_def_masks");
    }

    public void setCpWildCardMask(String cpWildCardMask)
    {
        CoreNode paramNode = null;

        try
        {
            paramNode = reportParametersNode.getChild("param");
        }
        catch (Exception e)
        {
        }
        ErHelper.setCoreNodeValue(paramNode, "equ_def_masks", cpWildCardMask);
    }

    /**
     * Uses the paramNode field captured in the constructor, while setfilterByCp looks param up
     * again from the parameters node.
     */
    public boolean getFilterByCp()
    {
        return ErHelper.getCoreNodeBooleanValue(paramNode, "equ_filter_enabled");
    }
    
  public boolean getequDefMasksAsLocList()
  {
    return ErHelper.getCoreNodeBooleanValue(paramNode, "equ_def_masks_as_loc_list");
  }

    public void setfilterByCp(String filterByCp)
    {
        CoreNode paramNode = null;

        try
        {
            paramNode = reportParametersNode.getChild("param");
        }
        catch (Exception e)
        {
        }
        ErHelper.setCoreNodeValue(paramNode, "equ_filter_enabled", filterByCp);
    }

    public String getLeftMargin()
    {
        return ErHelper.getCoreNodeValue(reportPageElement, "leftMargin");
    }
    public void setLeftMargin(String leftMargin)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "leftMargin", leftMargin);
    }
    public String getRightMargin()
    {
        return ErHelper.getCoreNodeValue(reportPageElement, "rightMargin");
    }
    public void setRightMargin(String rightMargin)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "rightMargin", rightMargin);
    }
	public String getTopMargin()
	{
		return ErHelper.getCoreNodeValue(reportPageElement, "topMargin");
	}
    public void setTopMargin(String topMargin)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "topMargin", topMargin);
    }
	public String getBottomMargin()
	{
		return ErHelper.getCoreNodeValue(reportPageElement, "bottomMargin");
	}
    public void setBottomMargin(String bottomMargin)
    {
        ErHelper.setCoreNodeValue(reportPageElement, "bottomMargin", bottomMargin);
    }
	/**
	 * The four font getters read from the default styles node chosen in the constructor:
	 * report_styles/default if present, otherwise the shared normal_cell node.
	 */
	public String getFontFamily()
	{
		return ErHelper.getCoreNodeValue(reportDefaultStylesElement, "font");
	}
	public String getFontSize()
	{
		return ErHelper.getCoreNodeValue(reportDefaultStylesElement, "font-size");
	}
	public String getFontStyle()
	{
		return ErHelper.getCoreNodeValue(reportDefaultStylesElement, "font-style");
	}
	public String getFontColor()
	{
		return ErHelper.getCoreNodeValue(reportDefaultStylesElement, "font-color");
	}
	/**
	 * Fixed values that getDefaultFontAttrs stores as the isDefault and embedded styles.
	 */
	public String getFontIsDefault()
	{
		return "true";
	}
	public String getFontIsEmbedded()
	{
		return "false";
	}

    /**
     * Falls back to "0" when the styles node has no outer-table-border child.
     */
    public String getOutterTableBorder()
    {
        return ErHelper.getChildNodeValueDefault(reportStylesElement, OUTER_TABLE_BORDER_NODE, "0");
    }
    /**
     * Reuses the existing outer-table-border child or creates one, then stores the width as
     * decimal text, e.g. 2 becomes "2". This requires report_styles to have existed at
     * construction, since reportStylesElement is otherwise null.
     */
    public void setOuterTableBorderWidth(int width)
    {
        CoreNode borderWidthNode = null;

        if (reportStylesElement.hasChild(OUTER_TABLE_BORDER_NODE))
        {
            try
            {
                borderWidthNode = reportStylesElement.getChild(OUTER_TABLE_BORDER_NODE);
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        else
        {
            borderWidthNode = reportStylesElement.createChild((short) 407, OUTER_TABLE_BORDER_NODE);
        }

        borderWidthNode.setValueString(Integer.toString(width));
    }
		

	public String getFormatterClass()
	{
		return formatterClass;
	}
	public void setFormatterClass(String fclass)
	{
		formatterClass = fclass;
	}
    /**
     * Sets the display name of report_title; a missing title is logged only when general tracing
     * is on and is otherwise ignored.
     */
    public void setReportHeader(String headerStr)
    {
        try
        {
            reportHeaderElement.getChild("report_title").setDisplayName(headerStr);
        }
        catch (CoreNotFoundException e)
        {
          if (trace.general)
             trace.error("Failed to set display name for report header", e);
        }
    }

    /**
     * Returns "" both when report_title is missing and when its display name is null, so callers
     * never receive null.
     */
    public String getReportHeader()
	{
        try
        {
           String headerString = reportHeaderElement.getChild("report_title").getDisplayName();
           return headerString == null ? "" : headerString;
        }
        catch (CoreNotFoundException e)
        {
          if (trace.general)
             trace.error("No report title found", e);
        }

        return "";
	}

    /**
     * Returns "" when param lacks the named child or lookup or formatting fails. Otherwise the
     * child's value string goes through getNodeValueForHeader, so date children come back
     * formatted.
     */
    public String getLifeSciencesReportHeaderAttribute(String headerAttribute)
    {
        try
        {
            if(!paramNode.hasChild(headerAttribute)) return "";

            CoreNode valueNode = paramNode.getChild(headerAttribute);
            return getNodeValueForHeader(valueNode, valueNode.getValueString());
        }
        catch (CoreNotFoundException | CJDataValueException e)
        {
            if (trace.general)
                trace.error("No report headerAttributeValue found", e);
            return "";
        }
    }

    /**
     * Only date nodes with a non-null value string are reformatted, using the system settings'
     * report date format. Any other node returns its value as given, and null becomes "".
     */
    @NotNull
    public String getNodeValueForHeader(CoreNode valueNode, String headerAttributeValue) throws CJDataValueException
    {
        if(valueNode instanceof CoreDateNode && headerAttributeValue != null)
        {
            Calendar cal = ((CoreDateNode)valueNode).getValue().toCalendar();

            SimpleDateFormat dateFormat = (SimpleDateFormat) SystemSettingsFactory.newSystemSettings().getReportDateFormat();
            headerAttributeValue = dateFormat.format(cal.getTime());
        }

        return headerAttributeValue == null ? "" : headerAttributeValue;
    }

    /**
     * Maps the adhoc_selected value: 0 to unrestricted, 1 to continuous date, 2 to continuous
     * datetime, 3 to shift report. Any other value, a missing child, or a non-enumerated node
     * returns "".
     */
    public String getSelectedTimeRange()
    {
        try
        {
            CoreEnumeratedNode selector = (CoreEnumeratedNode) paramNode.getChild(ADHOC_SELECTED);
            int selectedValue              = selector.getValue();
            switch(selectedValue)
            {
                case 0:
                    return "unrestricted_selected";
                case 1:
                    return "continuous_date_selected";
                case 2:
                    return "continuous_datetime_selected";
                case 3:
                    return "shift_report_selected";
            }

            return "";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public boolean getAlternateRowColors()
    {
        return ErHelper.getCoreNodeBooleanValue(reportLayoutElement, "alternate-rows");
    }

    /**
     * Same reuse-or-create pattern as the border setter. The child is cast to CoreBooleanNode, so
     * an existing alternate-rows child of another node type fails here.
     */
    public void setAlternateRowColors(boolean shouldAlternate)
    {
        CoreBooleanNode alternateNode = null;

        if (reportLayoutElement.hasChild("alternate-rows"))
        {
            try
            {
                alternateNode = (CoreBooleanNode) reportLayoutElement.getChild("alternate-rows");
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        else
        {
            alternateNode = (CoreBooleanNode) reportLayoutElement.createChild((short) 401, "alternate-rows");
        }

        alternateNode.setValue(shouldAlternate);
    }

	public void setPageFormat(String format)
	{
	}
  
	public String getTestdataFile()
	{
		return ErHelper.getCoreNodeValue(reportLayoutElement, "testdata_file_name");
	}

	public String getMetadataFile()
	{
		return ErHelper.getCoreNodeValue(reportLayoutElement, "metadata_file_name");
	}

    public DatasourceLayout getRootLevelDatasource()
    {
        return rootLevelDatasource;
    }
    public FormatType getFormatType()
    {
        return formatType;
    }

    public void setFormatType(FormatType formatType)
    {
        this.formatType = formatType;
    }
    public CoreNode getReportLayoutElement()
    {
        return reportLayoutElement;
    }

    public CoreNode getParametersNode()
  {
    return reportParametersNode;
  }
  
    public CoreNode getMetaInfNode()
  {
    return reportMetaInfNode;
  }
  
    public CoreNode getShowNode()
  {
    return showNode;
  }
  
    public CoreNode getParamNode()
  {
    return paramNode;
  }
    
    public CoreNode getLocationsNode()
    {
        return reportLocationsNode;
    }

    /**
     * The header and footer each keep their own show-criteria flag, read from their respective
     * nodes.
     */
    public boolean showSelectionCriteriaInHeader()
    {
        return ErHelper.getCoreNodeBooleanValue(reportHeaderElement, "show-criteria");
    }
    public boolean showSelectionCriteriaInFooter()
    {
        return ErHelper.getCoreNodeBooleanValue(reportFooterElement, "show-criteria");
    }

    /**
     * Writes the value of the header's show-date child; without that child nothing is written.
     */
    public void setShowHeaderDate(boolean value)
    {
        try
        {
            ErHelper.setCoreNodeBooleanValue(reportHeaderElement.getChild("show-date"), "value", value);
        }
        catch (CoreNotFoundException e)
        {
            // Node doesn't exist.
            return;
        }

    }

    /**
     * Collects the TARGET attribute of each location child in the order given by
     * getSortedChildren. With no locations node the list is empty, never null.
     */
    public List getLocationsList()
    {
        ArrayList sourceRestrictions = new ArrayList();

            // Check for saved locations.
           if(getLocationsNode() != null)
            {
                List locationNode = getLocationsNode().getSortedChildren();
                Iterator iterator = locationNode.iterator();
                while(iterator.hasNext())
                {
                   CoreNode node = (CoreNode) iterator.next();
                   sourceRestrictions.add(node.getAttribute(CoreNodeConstants.TARGET));
                }

            }

        return sourceRestrictions;
    }

    /**
     * Must be set before the first getColumnWidthResource call, because that resource is created
     * once with the locale current at that moment.
     */
    public void setRuntimeReportLocale(Locale runtimeReportLocale)
    {
        this.runtimeReportLocale = runtimeReportLocale;
    }

    public Locale getRuntimeReportLocale()
    {
        return this.runtimeReportLocale;
    }

    /**
     * Created on first call from runtimeReportLocale and the ReportSizes name, then cached; later
     * locale changes do not rebuild it.
     */
    public PropertyResource getColumnWidthResource()
    {
        if(columnWidthResource == null)
            columnWidthResource = new PropertyResource(runtimeReportLocale, "ReportSizes");

        return columnWidthResource;
    }

    /**
     * Filled once from the font getters and cached, so later changes to the style nodes are not
     * reflected in the returned attributes.
     */
    public ReportAttributes getDefaultFontAttrs()
    {
        if(defaultFontAttrs == null)
        {
            defaultFontAttrs = new ReportAttributes();
            defaultFontAttrs.stuffStyle("font-family", getFontFamily());
            defaultFontAttrs.stuffStyle("font-size", getFontSize());
            defaultFontAttrs.stuffStyle("font-style", getFontStyle());
            defaultFontAttrs.stuffStyle("color", getFontColor());
            defaultFontAttrs.stuffStyle("isDefault", getFontIsDefault());
            defaultFontAttrs.stuffStyle("embedded", getFontIsEmbedded());
        }

        return defaultFontAttrs;
    }
}
