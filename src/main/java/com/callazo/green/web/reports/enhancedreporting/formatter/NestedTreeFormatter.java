/*
 * Renders list items as rows of a location tree whose indentation follows each item's path in the
 * geographic tree, or in the network tree when no geographic tree is set. Each item's path is
 * compared with the previous item's, and only levels below the shared prefix produce new rows.
 * Because prevDnList carries this state between calls, items must arrive in tree order. Items
 * flagged ignore-above are outlined in red and labelled. The depth where that happens keeps a red
 * side border on later padding cells until the path leaves that branch. With flatten set, no rows
 * are drawn and only locationDisplayPath is filled.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.DefaultCellFontAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.LocationPathHelper;
import com.callazo.green.web.reports.enhancedreporting.renderer.BorderlessCellAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class NestedTreeFormatter extends Formatter
{
    private static final CJTrace trace = new CJTrace(NestedTreeFormatter.class);
    private static final String IGNORE_ABOVE_COLOR = "#FF0000";
    private static final int IGNORE_ABOVE_WIDTH = 1;

    /**
     * Keys are the loc-ref values of items flagged ignore-above. Nothing here removes entries, so
     * a location stays highlighted for as long as this formatter is used.
     */
    private HashMap ignoreFromAboveLocs = new HashMap();
    /**
     * Tree depths whose padding cells carry the red marker border. A depth is added when an
     * ignored location's cell is drawn at it, and removed once a later path diverges at or above
     * that depth.
     */
    private HashMap ignoreFromAboveLeads = new HashMap();
    /**
     * Path elements of the previous item, compared by their rn attribute to find how many tree
     * levels are already drawn.
     */
    private List prevDnList = new ArrayList();
    /**
     * Depths below this value get a grey background and the rest are white; with 1, only depth 0
     * is grey.
     */
    private int startingTreeLevel = 1;
    protected String locationDisplayPath = "";

    public NestedTreeFormatter(ReportContext rptContext)
    {
        super(rptContext);
    }

    /**
     * Reads the item's child boolean named ignore-above. A missing element, or any text other than
     * true (ignoring case), yields false, and an XPath failure becomes a CJException.
     */
    private boolean isIgnoredFromAbove(Element listItemNode) throws CJException
    {
        Element ignoreAboveElement;
        try
        {
            XPath ignoreAboveXpath = XPath.newInstance("child::boolean[@name='ignore-above']");
            ignoreAboveElement = (Element) ignoreAboveXpath.selectSingleNode(listItemNode);
        }
        catch (JDOMException e)
        {
            throw new CJException("Failed to determine ignore-from-above-state: " + e.getMessage());
        }

        boolean ignoreAboveState = false;
        if (ignoreAboveElement != null)
            ignoreAboveState = Boolean.valueOf(ignoreAboveElement.getText()).booleanValue();

        return ignoreAboveState;
    }

    /**
     * Writes getMaxDepth() padding cells, using the same shading and red markers as the padding in
     * tree rows.
     */
    protected void formatLeadingNestedPadding() throws CJException
    {
        for (int m = 0; m < getMaxDepth(); m++)
        {
            ReportAttributes leadingCellAttributes = new BorderlessCellAttributes();
            leadingCellAttributes.setBackgroundColor((m < startingTreeLevel) ? "#C0C0C0" : "#FFFFFF");
            if (ignoreFromAboveLeads.containsKey(Integer.valueOf(m)))
            {
                leadingCellAttributes.setBorderColor(3, IGNORE_ABOVE_COLOR);
                leadingCellAttributes.setBorderWidth(3, IGNORE_ABOVE_WIDTH);
                leadingCellAttributes.setBorderStyle("solid");
            }
            renderer.openCell(leadingCellAttributes);
            renderer.addText(NBSP);
            renderer.closeCell();
        }
    }

    /**
     * Same number of padding cells, but all white and without markers.
     */
    protected void simpleFormatLeadingNestedPadding() throws CJException
    {
        for (int m = 0; m < getMaxDepth(); m++)
        {
            ReportAttributes leadingCellAttributes = new BorderlessCellAttributes();
            leadingCellAttributes.setBackgroundColor("#FFFFFF");
            renderer.openCell(leadingCellAttributes);
            renderer.addText("\u00a0");
            renderer.closeCell();
        }
    }

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException
    {
        boolean atLeaf = false;
        // This class's hook always returns false; a true result skips the item and returns false.
        if (preFormatLineItem(listItemNode, datasourceLayout, level))
            return atLeaf;

        ReportColumn locationColumn = datasourceLayout.getReportColumn(0);
        Element treeElement = reportContext.getGeoTreeNode();
        if (treeElement == null)
            treeElement = reportContext.getNetTreeNode();

        List dnList = LocationPathHelper.getDnList(treeElement, listItemNode.getAttributeValue("loc-ref"));
        ReportAttributes dataCellAttributes = new ReportAttributes(locationColumn.getCellLevelAttributes());

        if (!flatten)
        {
            // Example: previous path R/A/B and new path R/A/C share 2 levels, so markers at depth
            // 2 and deeper are cleared and one row is drawn at depth 2. That row has 2 padding
            // cells and, with getMaxDepth() of 4, a value cell of colspan 2. A path identical to
            // the previous one draws nothing.
            int leadingEqualLocPathComponents = getLeadingEqualElements(prevDnList, dnList);
            for (int depth = leadingEqualLocPathComponents; depth < getMaxDepth(); depth++)
                ignoreFromAboveLeads.remove(Integer.valueOf(depth));

            // The flag is recorded before drawing, so the item's own location is outlined in the
            // rows drawn by this same call.
            if (isIgnoredFromAbove(listItemNode))
                ignoreFromAboveLocs.put(listItemNode.getAttributeValue("loc-ref"), new Object());

            for (int leadingEmptyCells = leadingEqualLocPathComponents; leadingEmptyCells < dnList.size(); leadingEmptyCells++)
            {
                String geoId = ((Element) dnList.get(leadingEmptyCells)).getAttributeValue("loc");
                renderer.openRow();
                for (int m = 0; m < leadingEmptyCells; m++)
                {
                    ReportAttributes leadingCellAttributes = new BorderlessCellAttributes();
                    leadingCellAttributes.setBackgroundColor((m < startingTreeLevel) ? "#C0C0C0" : "#FFFFFF");
                    if (ignoreFromAboveLeads.containsKey(Integer.valueOf(m)))
                    {
                        leadingCellAttributes.setBorderColor(3, IGNORE_ABOVE_COLOR);
                        leadingCellAttributes.setBorderWidth(3, IGNORE_ABOVE_WIDTH);
                        leadingCellAttributes.setBorderStyle("solid");
                    }
                    renderer.openCell(leadingCellAttributes).addText(NBSP).closeCell();
                }
                int trailingColspan = getMaxDepth() - leadingEmptyCells;

                ReportAttributes treeValueCellAttributes = new DefaultCellAttributes();
                treeValueCellAttributes.setBackgroundColor((leadingEmptyCells < startingTreeLevel) ? "#C0C0C0" : "#FFFFFF");
                treeValueCellAttributes.setVerticalAlignment("top");
                if (ignoreFromAboveLocs.containsKey(geoId))  // highlight ignored lines with 1 pt red outline
                {
                    treeValueCellAttributes.setBorderColor(1, IGNORE_ABOVE_COLOR);
                    treeValueCellAttributes.setBorderWidth(1, IGNORE_ABOVE_WIDTH);
                    treeValueCellAttributes.setBorderColor(3, IGNORE_ABOVE_COLOR);
                    treeValueCellAttributes.setBorderWidth(3, IGNORE_ABOVE_WIDTH);
                    // Marking this depth gives the padding cell in this column a red edge in every
                    // later row until the path diverges at or above it.
                    ignoreFromAboveLeads.put(new Integer(leadingEmptyCells), new Object());
                }
                else
                    treeValueCellAttributes.copyBorder(dataCellAttributes);

                treeValueCellAttributes.setColspan(trailingColspan);
                String cellValue = ((Element) dnList.get(leadingEmptyCells)).getAttributeValue("dn");
                renderer.openCell(treeValueCellAttributes);
                if (ignoreFromAboveLocs.containsKey(geoId))
                    renderer.addParagraph(createIgnoreFromAboveFontAttributes(), langResource.lookup("Ignored_Above"));

                renderer.addParagraph(locationColumn.getCellFontAttributes(), cellValue).closeCell();
                atLeaf = true;
                // Last trailing cell - already opened
                if (leadingEmptyCells < dnList.size() - 1)
                {
                    // Intermediate levels fill the remaining data columns with blank cells shaded
                    // like the tree cell, then close their row. The deepest level's row is left
                    // open, and this method does not close it.
                    dataCellAttributes.setBackgroundColor((leadingEmptyCells < startingTreeLevel) ? "#C0C0C0" : "#FFFFFF");
                    for (int i = 0; i < datasourceLayout.getColumnCount() - 1; i++)
                    {
                        renderer.openCell(dataCellAttributes);
                        renderer.addText(NBSP);
                        renderer.closeCell();
                    }
                    renderer.closeRow();
                }
            } // for(leadingEmptyCells ...
            // Only non-flattened items update prevDnList, so flattened items never affect the
            // prefix comparison.
            prevDnList = dnList;
        }
        else
            locationDisplayPath = LocationPathHelper.getFullPath(dnList);

        // True when at least one tree row was drawn; in flatten mode it is always false.
        return atLeaf;
    }

    /**
     * Counts the leading path elements whose rn attributes match, ignoring case, and stops at the
     * first difference or at the end of the shorter list. An empty previous list gives 0, so the
     * first item draws its full path.
     */
    private int getLeadingEqualElements(List oldList, List newList)
    {
        int rc = 0;
        int i = 0;

        while ((i < newList.size()) && (i < oldList.size()))
        {
            String oldDn = ((Element) oldList.get(i)).getAttributeValue("rn");
            String newDn = ((Element) newList.get(i)).getAttributeValue("rn");

            if (!oldDn.equalsIgnoreCase(newDn))
                break;
            rc++;
            i++;
        }

        return rc;
    }

    /**
     * Subclasses can override this hook to skip tree rendering for an item by returning true.
     */
    protected boolean preFormatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level)
    {
        return false;
    }

    /**
     * Red bold font for the localized Ignored_Above label, which is placed above an ignored
     * location's name.
     */
    private static ReportAttributes createIgnoreFromAboveFontAttributes()
    {
        ReportAttributes reportAttributes = new DefaultCellFontAttributes();
        reportAttributes.setFontColor("#FF0000");
        reportAttributes.setFontWeight("bold");

        return reportAttributes;
    }
}//class
