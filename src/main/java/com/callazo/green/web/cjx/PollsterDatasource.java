/*
 * Builds cells for poll rows. An expression prefixed with "$status/" is evaluated on the matching
 * item_status row instead of on the row itself. Matching is by position: the row's index among its
 * sorted siblings picks the child at the same index among item_status's sorted children. A status
 * reference that names no attribute defaults to VALUE.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.cjx.xml.ValueTemplate;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

public class PollsterDatasource extends CoreDatasource
{
    /**
     * The prefix is stripped before the rest of the expression is evaluated.
     */
    public static final String STATUS_TABLE_PREFIX = "$status/";
    private static final CJTrace trace = new CJTrace(PollsterDatasource.class);

    public PollsterDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);
    }

    private CoreNode.ExpInfo findInStatusItems(CoreNode row, String expression)
            throws CoreExpressionException
    {
        // rows are coming from addresses table. Need to find matching row in item_status table.
        CoreNode addressRow = row;
        // Position matching requires item_status to have at least as many children as the row's
        // table. For example, the address row at index 2 reads the item_status child at index 2.
        int indexOfAddress = addressRow.getParent().getSortedChildren().indexOf(addressRow);
        // item_status is looked up as a child of the grandparent, as a sibling of the row's own
        // table.
        CoreNode itemStatusTable = addressRow.getParent().getParent().getExpectedChild("item_status");

        CoreNode.ExpInfo status = itemStatusTable.getSortedChildren().get(indexOfAddress).evalToExpInfo(expression);
        if (status.attribute == null)
            status.attribute = CoreNode.VALUE;
        return status;
    }
    

    @Override
    protected PrimitiveAssociation createCellAssociation(ValueTemplate valueTemplate, CoreNode rowNode, ValueBinder vb)
            throws CoreExpressionException
    {
        String expression = valueTemplate.getExpression();
        CoreNode.ExpInfo expInfo = null;
        // For example, "$status/state" evaluates "state" on the matched status row.
        if (expression.startsWith(STATUS_TABLE_PREFIX))
            expInfo = findInStatusItems(rowNode, expression.substring(STATUS_TABLE_PREFIX.length()));
        else
            expInfo = rowNode.evalToExpInfo(expression);

        return new PrimitiveAssociation(valueTemplate.getPrimId(), expInfo, vb);
    }
}
