/*
 * Serves the editable network points of an equipment node as dataset rows, and supports a bulk
 * find-and-replace over their URLs. getNodeList builds the NetworkPointManager that the other
 * methods share. createCellAssociation uses it to point the "address" and "address2" cells at each
 * point's URL nodes and to set each cell's write access. getValue uses it for the replace pass.
 * Without a manager, createCellAssociation falls back to the plain template expression. The
 * replace branch of getValue reads the manager with no null check, so it relies on getNodeList
 * having run first.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NetworkPointManager;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.xml.ValueTemplate;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.List;

public class NetworkPointDatasource extends CoreDatasource
{
    private static final CJTrace trace = new CJTrace(NetworkPointDatasource.class);

    /**
     * Set by getNodeList and read by the other methods. It is null until then, and each
     * getNodeList call replaces it with a new manager for that equipment.
     */
    NetworkPointManager pointManager;

    public NetworkPointDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);
    }

    @Override
    public List getNodeList(CoreNode baseNode)
    {
        // The cast requires baseNode to be a CoreEquipmentNode; any other node type throws
        // ClassCastException here.
        pointManager = new NetworkPointManager((CoreEquipmentNode) baseNode);
        pointManager.setFilterEmptyPaths(true);
        pointManager.initializePointLists();

        // Returns every point under the given equipment node that is editable
        return (List)pointManager.getEditablePoints();
    }

    @Override
    protected PrimitiveAssociation createCellAssociation(ValueTemplate valueTemplate, CoreNode rowNode, ValueBinder vb) throws CoreExpressionException
    {
        // The template expression is the default; the address branches below may override it with
        // a path relative to the row.
        String expression = valueTemplate.getExpression();

        // If point manager is not null, address is requested, and there is a relevant URL
        // paste the url in as the address attribute
        if(pointManager!=null)
        {
            // For "address", if the point has a URL node, the cell evaluates that node's value: a
            // relative path p becomes "p.value". Otherwise the template expression is kept.
            if ("address".equals(valueTemplate.getPrimId()))
            {
                CoreNode urlNode = pointManager.getUrlNode(rowNode);
                if (urlNode != null)
                    expression = urlNode.getRelativePath(rowNode) + ".value";
            }

            // Unlike "address", a missing second URL node throws, so no association is built for
            // this cell.
            if ("address2".equals(valueTemplate.getPrimId()))
            {
                CoreNode urlNode = pointManager.getSecondUrlNode(rowNode);
                if (urlNode != null)
                    expression = urlNode.getRelativePath(rowNode) + ".value";
                else
                    throw new CoreExpressionException("this network point does not have a secondary address");
            }
        }
        CoreNode.ExpInfo expInfo = rowNode.evalToExpInfo(expression);
        PrimitiveAssociation assoc = new PrimitiveAssociation(valueTemplate.getPrimId(), expInfo, vb);

        // Without a manager, the association keeps whatever access mode PrimitiveAssociation
        // starts with.
        if (pointManager == null)
            return assoc;

        // Write access follows whether the row's URL is editable, and it is applied to every cell
        // of the row, not only the address cells.
        if (pointManager.isUrlEditable(rowNode))
            assoc.setWritable();
        else
            assoc.setReadOnly();
        
        return assoc;
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // A "replace" parameter triggers the bulk replace; without it the request goes to the base
        // getValue.
        QueryParameter replace = qparms.getParameter("replace");
        QueryParameter with = qparms.getParameter("with");
        if (replace != null) {
            // The audit transaction is opened on the session before any URL is changed.
            setAuditSummary(replace.getValue(), with.getValue()); // Sets the audit log summary
            for (CoreNode point : pointManager.getEditablePoints()) {
                try  {
                    String url = pointManager.getUrl(point);
                    url = url.replace(replace.getValue(), with.getValue()); // Replaces all instances of the string "replace" with the string "with"
                    pointManager.setUrl(point, url);
                    // The second URL is optional; null means this point has none, and it is left
                    // alone.
                    String url2 = pointManager.getSecondUrl(point);
                    if (url2 != null) {
                        url2 = url2.replace(replace.getValue(), with.getValue());
                        pointManager.setSecondUrl(point, url2);
                    }
                } catch (CJDataValueException e) {
                    // skip points whose URL cannot be read or written
                }
            }
            // Pending changes are cleared before the dataset is sorted and serialized for the
            // reply.
            clearChanges();
            if (getValueDefinition().getSortColumn() != null) { // only sort when a sort column is defined
                getDatasourceHds().getCurrentTable().sort();
            }
            return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);
        }
        return super.getValue(assoc, qparms);
    }

    /* Starts an audit log transaction on the equipment recording what string is being replaced,
     * and what string is being substituted for "replace".
     */
    private void setAuditSummary(String replace, String with)
    {
        CoreEquipmentNode equipment= pointManager.getEquipment();
        CoreDataSession session = equipment.getSession();

        // The summary reads, for example, Replace all "old" with "new".
        AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(),
                                                      equipment,
                                                      "Replace all \"" + replace + "\" with \"" + with + "\"");
        session.setAuditLog(auditLog);
    }
}
