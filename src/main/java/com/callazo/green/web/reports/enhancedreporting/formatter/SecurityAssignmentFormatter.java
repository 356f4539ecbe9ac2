/*
 * Renders security assignments: after the parent's nested-tree cells, each line item gets an
 * operator-or-group cell and a privilege-set cell, and either cell is left out when its column is
 * EmptyColumn. The XPath compiled in the constructor checks for a child string named group, and
 * when it is found the operator text gets a localized "Group" prefix.
 */
package com.callazo.green.web.reports.enhancedreporting.formatter;

import com.callazo.green.common.CJException;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.web.reports.enhancedreporting.ReportContext;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class SecurityAssignmentFormatter extends NestedTreeFormatter {

    /**
     * Compiled once in the constructor and reused for every line item; it stays null if
     * compilation throws.
     */
    XPath groupXpatjh = null;

    public SecurityAssignmentFormatter(ReportContext rptContext) {
        super(rptContext);
        try {
            groupXpatjh = XPath.newInstance("./string[@name='group']");
        } catch (JDOMException e) { //ignore - the group will be toast if not caught by unit test
        }
    }

    @Override
    protected boolean formatLineItem(Element listItemNode, DatasourceLayout datasourceLayout, int level) throws CJException {
        // atLeaf is the parent's result; when it is false, a new padded row is opened so these
        // cells sit indented under the tree.
        boolean atLeaf = super.formatLineItem(listItemNode, datasourceLayout, level) ;

        ReportColumn  operatorOrGroupColumn = datasourceLayout.getColumnByName("operator");
        ReportColumn privilegeSetsColumn = datasourceLayout.getColumnByName("privilege-set");

        //Determine if we need to add a group header depending on the first row of data we find.
        ReportColumn getSecurityAssignmentColumn = (operatorOrGroupColumn == ReportColumn.EmptyColumn ? privilegeSetsColumn : operatorOrGroupColumn);
        
        RegisterColumnFormatter(operatorOrGroupColumn);
        RegisterColumnFormatter(privilegeSetsColumn);

        //Formatted in lineItem if both cells ae hidden
       // This may be wrong
        if (getSecurityAssignmentColumn == ReportColumn.EmptyColumn )
            return true;

        if (!atLeaf) {
            // force the indent
            renderer.openRow();
            formatLeadingNestedPadding();
        }

        if (operatorOrGroupColumn != ReportColumn.EmptyColumn) {
            String operatorOrGroup;
            try {
                operatorOrGroup = getValue(operatorOrGroupColumn, listItemNode, datasourceLayout, -1);
                // E.g. an operator value of Admins on a node with a group child renders as the
                // looked-up "Group" label, then " : Admins".
                if (groupXpatjh.selectSingleNode(listItemNode) != null) {
                    // group
                    operatorOrGroup = getLangResource().lookup("Group") + " : " + operatorOrGroup;
                }
            } catch (JDOMException e) {
                throw new CJException(e.getMessage());
            }
            renderer.openCell(operatorOrGroupColumn.getCellLevelAttributes());
            renderer.addParagraph(operatorOrGroupColumn.getCellFontAttributes(), operatorOrGroup);
            renderer.closeCell();
        }

        if (privilegeSetsColumn != ReportColumn.EmptyColumn) {
            String privilegeSets;
            try {
                privilegeSets = getValue(privilegeSetsColumn, listItemNode, datasourceLayout, -1);
            } catch (JDOMException e) {
                throw new CJException(e.getMessage());
            }
            renderer.openCell(privilegeSetsColumn.getCellLevelAttributes());
            renderer.addParagraph(privilegeSetsColumn.getCellFontAttributes(), privilegeSets);
            renderer.closeCell();
        }

        // Closes the row these cells were written to, whether it came from the parent call or from
        // the branch above.
        renderer.closeRow();

        return true;
    }
}
