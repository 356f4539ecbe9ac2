/*
 * Renders schedule entries into a report table as priority and description cells, added after the
 * nested-tree cells of the parent formatter. The constructor picks the first visible of the two
 * columns, and its group field name selects the list of schedule items under each line item.
 * preFormatLineItem caches every line item whose loc-ref resolves to a group name and sets
 * groupLineItem, so formatLineItem skips those items. formatPostProcessLineItem later renders the
 * cached groups under one spanning "Schedule_Groups" header, which it emits only at cache index 0.
 * When the inherited flatten flag is set, each schedule item instead gets its own row, led by a
 * location-path cell.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.attributes.DefaultCellAttributes;
import com.callazo.green.report.layout.attributes.DefaultCellFontAttributes;
import com.callazo.green.report.layout.attributes.ReportAttributes;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.LocationPathHelper;
import com.callazo.green.web.reports.enhancedreporting.formatter.field.TypeFormatterManager;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Formatter for rendering the various schedule grids and properties.
 */
public class ScheduleInstanceFormatter extends NestedTreeFormatter
{
    ReportColumn priorityColumn;
    ReportColumn descriptionColumn;
    /**
     * Priority when that column exists, otherwise description; it is ReportColumn.EmptyColumn only
     * when both are absent, and then the schedule rendering is skipped.
     */
    ReportColumn getGroupColumn;


    public ScheduleInstanceFormatter(ReportContext rptContext)
    {
        super(rptContext);

        DatasourceLayout rootDatasourceLayout = rptContext.getLayoutDefinition().getRootLevelDatasource();

        // Either lookup may yield ReportColumn.EmptyColumn; every method below compares against it
        // by identity to decide whether a cell is emitted.
        priorityColumn = rootDatasourceLayout.getColumnByName("priority");
        descriptionColumn = rootDatasourceLayout.getColumnByName("description");

        //Determine if we need to add a group header depending on the first row of data we find.
        getGroupColumn = (priorityColumn == ReportColumn.EmptyColumn ? descriptionColumn : priorityColumn);

    }

    //TODO: This does not use the header. Should the headers be removed in this case, or adjusted based on the rendering values?
    private boolean flattenLineItem(Element listItemNode, DatasourceLayout datasourceLayout) throws CJException
    {
        // These repeat the registrations formatLineItem makes just before it calls this method.
        RegisterColumnFormatter(priorityColumn);
        RegisterColumnFormatter(descriptionColumn);
        RegisterColumnFormatter(getGroupColumn);

        // The schedule entries of this line item, found under the chosen column's group field; an
        // empty list emits no rows and still returns true.
        List scheduleItemList = TypeFormatterManager.getListItems(getGroupColumn.getGroupFieldName(), listItemNode);
        ListIterator iterator = scheduleItemList.listIterator();

        while(iterator.hasNext())
        {
            // Column 0 supplies the border copied onto the location cell and the font used for the
            // location path text.
            ReportColumn locationColumn = datasourceLayout.getReportColumn(0);

            // The location cell has a white background, top alignment and column 0's border, and
            // it comes before the schedule cells on the same row.
            ReportAttributes treeValueCellAttributes = new DefaultCellAttributes();
            ReportAttributes dataCellAttributes = new ReportAttributes(locationColumn.getCellLevelAttributes());
            treeValueCellAttributes.setBackgroundColor("#FFFFFF");
            treeValueCellAttributes.setVerticalAlignment("top");
            treeValueCellAttributes.copyBorder(dataCellAttributes);

            renderer.openRow();
            renderer.openCell(treeValueCellAttributes);
            // locationDisplayPath is inherited and not changed in this loop, so every row of this
            // line item repeats the same location text.
            renderer.addParagraph(locationColumn.getCellFontAttributes(),locationDisplayPath);
            renderer.closeCell();

            Element scheduleListItem = (Element)iterator.next();
            RenderPriorityDescCells(scheduleListItem, datasourceLayout);
            renderer.closeRow();
        }
        // Returns true in every case, which formatLineItem passes on unchanged.
        return true;
    }


    /**
     * The first schedule item has no row opened for it here when there is no group row; its cells
     * continue the row the parent call is writing. Each later item opens a new row with leading
     * padding.
     */
    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException
    {
        // The parent runs first so the tree cells come before the schedule cells; its return value
        // is not used.
        super.formatLineItem(listItemNode, datasourceLayout, level);

        RegisterColumnFormatter(priorityColumn);
        RegisterColumnFormatter(descriptionColumn);
        RegisterColumnFormatter(getGroupColumn);

        // In flatten mode each item becomes a separate row with its own location cell, and the
        // group-list and blank-row handling below is bypassed.
        if(flatten)
        {
            return flattenLineItem(listItemNode,datasourceLayout);
        }

        //If we rendered the group line item, then we are done.
        if (groupLineItem)
            return true;

        //If both cells ae hidden, then do not continue
        // This may be wrong
        if (getGroupColumn == ReportColumn.EmptyColumn )
            return true;

        // First item, need to add group items if present
        List scheduleItemList = TypeFormatterManager.getListItems(getGroupColumn.getGroupFieldName(), listItemNode);

        // This stays true only when the node has neither a groups list nor any schedule item; the
        // blank cells at the end then complete and close the row.
        boolean dataCellsAreEmpty = true;

        Element groupListElement =null;

        // Always true at this point, because the flatten case has already returned.
        if (!flatten)
        {
            try {
                // Looks for a direct child list named groups; if the XPath throws,
                // groupListElement stays null and no group row is written.
                XPath groupListXpath = XPath.newInstance("list[@name='groups']");
                groupListElement = (Element) groupListXpath.selectSingleNode(listItemNode);
            } catch (JDOMException e) {

            }
            if (groupListElement != null)
            {
                dataCellsAreEmpty = false;
                // Comma-joined names of every location descendant, resolved through loc-ref; e.g.
                // locations resolving to A and B give "A,B" with no trailing comma.
                String groupList="";

                try {
                    XPath locationXpaths = XPath.newInstance(".//location");
                    List locNodes = locationXpaths.selectNodes(groupListElement);
                    for (Iterator iterator = locNodes.iterator(); iterator.hasNext();) {
                        String groupId = ((Element) iterator.next()).getAttributeValue("loc-ref");
                        String groupName = LocationPathHelper.findGroupName(reportContext.getGrpTreeNode(), groupId);
                        groupList = groupList + groupName + (iterator.hasNext() ?  "," : "");
                    }
                } catch (JDOMException e) {
                    //nothing to do just continue
                }

                // With both columns shown, the priority cell holds a non-breaking space and the
                // group text goes one cell to the right; with priority alone, the group text fills
                // the priority cell.
                if (priorityColumn != ReportColumn.EmptyColumn)
                {
                    renderer.openCell(priorityColumn.getCellLevelAttributes());
                    renderer.addParagraph(priorityColumn.getCellFontAttributes(), descriptionColumn != ReportColumn.EmptyColumn ? "\u00a0" : langResource.lookup("Member_of_Groups")+": "+groupList);
                    renderer.closeCell();
                }
                if (descriptionColumn != ReportColumn.EmptyColumn)
                {

                    renderer.openCell(priorityColumn.getCellLevelAttributes());
                    renderer.addParagraph(priorityColumn.getCellFontAttributes(), langResource.lookup("Member_of_Groups")+": "+groupList);
                    renderer.closeCell();
                }
                // The group text ends the current row, so every schedule item after it must open
                // its own row.
                renderer.closeRow();
            }
        }
        ListIterator iterator = scheduleItemList.listIterator();
        while(iterator.hasNext())
        {
            dataCellsAreEmpty = false;

            //Same row, so no need to print out the leading padding
            if (groupListElement != null || iterator.hasPrevious()) //There is currently a group row or a previous item
            {
                // E.g. three items and no groups list: the first fills the row already open, and
                // the second and third each open a padded row; with a groups list, all three open
                // rows.
                renderer.openRow();
                formatLeadingNestedPadding();
            }

            Element scheduleListItem = (Element)iterator.next();

            RenderPriorityDescCells(scheduleListItem, datasourceLayout);

            renderer.closeRow();
        }
        // Pads the still-open row with one blank cell per visible column before closing it, so an
        // empty node still ends its row.
        if (dataCellsAreEmpty)
        {
            if (priorityColumn != ReportColumn.EmptyColumn)
            {
                renderer.openCell(priorityColumn.getCellLevelAttributes());
                renderer.addParagraph(priorityColumn.getCellFontAttributes(), NBSP);
                renderer.closeCell();
            }
            if (descriptionColumn != ReportColumn.EmptyColumn)
            {
                renderer.openCell(priorityColumn.getCellLevelAttributes());
                renderer.addParagraph(priorityColumn.getCellFontAttributes(), NBSP);
                renderer.closeCell();
            }
            renderer.closeRow();
        }
        return true;
    }

    /**
     * Render the priority and desc cells for a schedule
     * @param scheduleListItem The schedule list item
     * @param datasourceLayout The datasource layout
     * @throws CJException An exception during processing
     */
    private void RenderPriorityDescCells(Element scheduleListItem, DatasourceLayout datasourceLayout) throws CJException
    {
        // A JDOMException from getValue is rethrown as a CJException that carries only the message
        // text.
        if (priorityColumn != ReportColumn.EmptyColumn)
        {
            String priority;
            try {
                priority = getValue(priorityColumn, scheduleListItem, datasourceLayout, -1);
            } catch (JDOMException e) {
                throw new CJException(e.getMessage());
            }
            renderer.openCell(priorityColumn.getCellLevelAttributes());
            renderer.addParagraph(priorityColumn.getCellFontAttributes(), priority);
            renderer.closeCell();
        }
        if (descriptionColumn != ReportColumn.EmptyColumn)
        {
            renderer.openCell(descriptionColumn.getCellLevelAttributes());
            try {
                getValue(descriptionColumn, scheduleListItem, datasourceLayout, -1);
            } catch (JDOMException e) {
                throw new CJException(e.getMessage());
            }
            renderer.closeCell();
        }
    }

    /**
     * Written by preFormatLineItem for each node and read by formatLineItem, so a node cached as a
     * group is not also rendered as a normal line item.
     */
    boolean groupLineItem = false;
    //We found a location item, need to cache it for later rendering
    @Override
    protected boolean preFormatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level)
    {
        // If the loc-ref resolves to a group name, the node is cached for post-processing and true
        // is returned. Otherwise false is returned and normal formatting goes ahead.
        String locId = listItemNode.getAttributeValue("loc-ref");
        String groupName = LocationPathHelper.findGroupName(reportContext.getGrpTreeNode(), locId);

        groupLineItem = false;

        // inTearDown is inherited; while it is set, group nodes are not cached and fall through to
        // normal processing.
        if( (groupName != null) && !inTearDown )
        {
            lineItemCache.add(listItemNode);
            groupLineItem = true;
            return true;
        }

        //Not a group, process this node.
        return false;
    }


    //Do the processing, we have cached all of the "Group" items
    @Override
    protected void formatPostProcessLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int cacheItemIndex) throws CJException
    {
        // maxDepth is the number of tree columns, used for the header span and the group-name cell
        // span.
        int maxDepth = getMaxDepth();

        // These columns are read from the layout passed in, not from the fields set by the
        // constructor.
        ReportColumn priorityColumn = datasourceLayout.getColumnByName("priority");
        ReportColumn descriptionColumn = datasourceLayout.getColumnByName("description");

        //Determine if we need to add a group header depending on the first row of data we find.
        ReportColumn getGroupColumn = (priorityColumn == ReportColumn.EmptyColumn ? descriptionColumn : priorityColumn);
        
        RegisterColumnFormatter(priorityColumn);
        RegisterColumnFormatter(descriptionColumn);
        RegisterColumnFormatter(getGroupColumn);
        
        //Formatted in lineItem if both cells ae hidden
       // This may be wrong
        if (getGroupColumn == ReportColumn.EmptyColumn )
            return;

        //Generate header as necessary
        if (cacheItemIndex == 0)
        {
            //Create the horizontal spanning header
            int subHeaderColspan = maxDepth + (priorityColumn == ReportColumn.EmptyColumn ? 0 : 1) + (descriptionColumn == ReportColumn.EmptyColumn ? 0 : 1);

            ReportAttributes groupHeaderCellAttributes = new DefaultCellAttributes();
            groupHeaderCellAttributes.setBorderColor(1,"#000000");
            groupHeaderCellAttributes.setBorderWidth(1, 2);
            groupHeaderCellAttributes.setBorderWidth(3, 0);
            // The span covers the tree depth plus one for each visible column; e.g. maxDepth 3
            // with both columns shown gives 3 + 1 + 1 = 5.
            groupHeaderCellAttributes.setColspan(subHeaderColspan);

            // Only the first cached item writes this header, so all groups share one bold
            // full-width heading row.
            renderer.openRow();
            renderer.openCell(groupHeaderCellAttributes);
            renderer.addParagraph( createGroupHeaderFontAttributes(), langResource.lookup("Schedule_Groups") + ":");
            renderer.closeCell();
            renderer.closeRow();
        }

        List scheduleItemList = TypeFormatterManager.getListItems(getGroupColumn.getGroupFieldName(), listItemNode);

        String locId = listItemNode.getAttributeValue("loc-ref");
        // This is the same loc-ref lookup that led preFormatLineItem to cache this node, so it
        // yields a group name.
        String groupName = LocationPathHelper.findGroupName(reportContext.getGrpTreeNode(), locId);

        ReportAttributes groupNameCellAttributes = new DefaultCellAttributes();
        groupNameCellAttributes.setBorderColor(1,"#000000");
        groupNameCellAttributes.setBorderWidth(1, 1);
        groupNameCellAttributes.setBorderWidth(3, 0);
        // The group name spans the maxDepth tree columns, so the schedule cells after it line up
        // with the header's column count.
        groupNameCellAttributes.setColspan(maxDepth);
        groupNameCellAttributes.setVerticalAlignment("top");

        // Okay, so we are at the leaf to start. Is there anything to print?
        if (scheduleItemList.size() > 0)
        {
            // The name row opens only if there is at least one item, so a group with no schedule
            // entries writes nothing.
            renderer.openRow();
            renderer.openCell(groupNameCellAttributes);
            renderer.addParagraph(createGroupNameFontAttributes(), groupName);
            renderer.closeCell();
        }
        ListIterator iterator = scheduleItemList.listIterator();
        while(iterator.hasNext())
        {
            // The first item shares the group-name row; each later item opens a new row padded by
            // simpleFormatLeadingNestedPadding.
            if (iterator.hasPrevious()) //There is a previous item
            {
                renderer.openRow();
                simpleFormatLeadingNestedPadding();
            }
            Element scheduleListItem = (Element)iterator.next();
            if (priorityColumn != ReportColumn.EmptyColumn)
            {
                String priority;
                try {
                    priority = getValue(priorityColumn, scheduleListItem, datasourceLayout, -1);
                } catch (JDOMException e) {
                    throw new CJException(e.getMessage());
                }
                renderer.openCell(priorityColumn.getCellLevelAttributes());
                renderer.addParagraph(priorityColumn.getCellFontAttributes(), priority);
                renderer.closeCell();
            }
            if (descriptionColumn != ReportColumn.EmptyColumn)
            {
                renderer.openCell(descriptionColumn.getCellLevelAttributes());
                try {
                    getValue(descriptionColumn, scheduleListItem, datasourceLayout, -1);
                } catch (JDOMException e) {
                    throw new CJException(e.getMessage());
                }
                renderer.closeCell();
            }
            renderer.closeRow();
        }
    }

    //Render top level group heading
    private static ReportAttributes createGroupHeaderFontAttributes()
    {
        // Bold variant of the default font, used only for the Schedule_Groups header.
        ReportAttributes reportAttributes = new DefaultCellFontAttributes();
        reportAttributes.setFontWeight("bold");
        return reportAttributes;
    }
    private static ReportAttributes createGroupNameFontAttributes()
    {
        // Group names use the default cell font with no changes.
        return new DefaultCellFontAttributes();
    }

}
