package com.callazo.green.web.cjx;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.util.OperatorGroupHelper;
import com.callazo.green.web.util.PrivilegeSetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only table of privileges for the given roles and groups, with inherited domain privileges
 * shown alongside.
 */
public class SecurityDataSource extends AbstractDataSource
{
    PrivilegeSetHelper privSetHelper;
    CoreDataSession cds;

    public SecurityDataSource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);
        cds = primBinder.getCoreDataSession();
        privSetHelper = new PrivilegeSetHelper(cds);
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException
    {
        // no value to set
    }

    @Override
    public String getValue(Association assoc)
    {
        // values are only served through the query parameter form
        return null;
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException
    {
        // The dataset is rebuilt from nothing on every request, so no rows from earlier queries
        // remain.
        getDatasourceHds().reset();

        // This parameter is whether the privileges displayed are domain privileges or local privileges
        // Defaults to local privileges - will be 'true' if domain privileges should be shown instead.
        QueryParameter domainParam = qparms.getParameter("domain");
        // Anything other than exactly "true", or no parameter at all, means local privileges.
        boolean wantsDomain = domainParam != null && "true".equals(domainParam.getValue());

        // Who (ie, operator or operator group) these privileges are for.
        CoreNode who = getWho(qparms.getParameter("who"));

        boolean ignoreAbove = false;
        if (qparms.getParameter("ignoreabove") != null)
        {
            ignoreAbove = "true".equals(qparms.getParameter("ignoreabove").getValue());
        }

        // merged privilege set for the named roles and/or groups
        PrivilegeSet localPrivs = getMergedPrivilegeSet(qparms.getParameter("roles"), qparms.getParameter("groups"));
        PrivilegeSet parentPrivs = new PrivilegeSet();

        // For domain privileges, look up the privileges inherited at the
        // parent of the associator's node.
        if (wantsDomain && !ignoreAbove)
        {
            // Inheritance is read from the parent of the associator's node, so privileges granted
            // at the node itself are not counted as inherited.
            parentPrivs = getLocationPrivilegesFor(who, getAssociator().getNode().getParent());
        }

        List<PrivilegeSetHelper.Privilege> privileges = privSetHelper.getPrivileges();

        HierarchicalDataset set = getDatasourceHds();

        for (PrivilegeSetHelper.Privilege privilege : privileges)
        {
            // skip if this is domain and we don't want domains
            if (privilege.isDomain() != wantsDomain && Operator.securityDomainsEnabled())
                continue;

            // skip not allowed privileges
            if (!privilege.isAllowed())
                continue;

            boolean localPriv = localPrivs.hasPriv(privilege.getKeyValue());
            boolean inheritedPriv = parentPrivs.hasPriv(privilege.getKeyValue());

            // Row ids come from the privilege key, so each privilege must have a distinct key.
            HierarchicalDatasetRow row = set.createRow("priv_" + privilege.getKey(), true);
            row.append(set.createCell("display").setValue(privilege.getDisplay()));
            row.append(set.createCell("category").setValue(privilege.getCategory()));
            row.append(set.createCell("groupid").setValue(privilege.getGroupId()));
            row.append(set.createCell("value").setValue(String.valueOf(localPriv)));
            row.append(set.createCell("inherited").setValue(String.valueOf(inheritedPriv)));

            set.append(row);
        }

        return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);
    }

    // where we get the "who" for this display in the qparams
    private CoreNode getWho(QueryParameter roleParam)
    {
        // Missing, empty or unresolvable "who" gives null, which later yields an empty inherited
        // set.
        if (roleParam == null || roleParam.getValue() == null || roleParam.getValue().length() == 0)
            return null;

        try
        {
            return cds.getRoot().evalToNode(roleParam.getValue());
        } catch (CoreExpressionException e)
        {
            return null;
        }
    }


    private List<CoreNode> getNamedChildNodes(QueryParameter namesParam, CoreNode parentNode)
    {
        if (namesParam == null || namesParam.getValue() == null || namesParam.getValue().length() == 0)
            return new ArrayList<CoreNode>(0);

        // Comma-separated names are used as given, without trimming; unknown names are skipped
        // silently and the result is returned sorted.
        String[] childNameParams = namesParam.getValue().split(",");

        List<CoreNode> childNameNodes = new ArrayList<CoreNode>(childNameParams.length);

        for(String childNameParam : childNameParams)
        {
            try
            {
                childNameNodes.add(parentNode.getChild(childNameParam));
            } catch (CoreNotFoundException ignore) {}
        }

        return CoreNode.sort(childNameNodes);
    }

    // get the merged privilege set for the parameters in qparams
    // returns a valid set - which may be empty
    private PrivilegeSet getMergedPrivilegeSet(QueryParameter rolesParam, QueryParameter groupsParam)
    {
        List<CoreNode> roles = getNamedChildNodes(rolesParam, cds.getExpectedNode("/trees/config/roles"));

        List<PrivilegeSet> privSet = new ArrayList<PrivilegeSet>();

        for(CoreNode role : roles)
            privSet.add(new PrivilegeSet(role));

        List<CoreNode> groups = getNamedChildNodes(groupsParam, cds.getExpectedNode("/trees/config/operator_groups"));

        for(CoreNode group : groups)
        {
            privSet.add(new OperatorGroupHelper().getGroupsPrivilegeSet(group));
        }
        // Union: a privilege counts as local if any named role or group grants it; with no names,
        // the set is empty.
        return PrivilegeSet.createUnionPrivilegeSet(privSet);
    }

    // return a privilege set for the given location and who. Returns an empty
    // (no privileges) privilege set if who is null.
    private PrivilegeSet getLocationPrivilegesFor(CoreNode who, CoreNode where)
    {
        if (who == null)
        {
           return new PrivilegeSet();
        }

        // node type 16 is an operator node
        if (who.getNodeType() == 16)
        {
            Operator operator = Operator.constructOperatorObject(who);
            return operator.getLocationPrivilegeSet(where);
        }
        else
        {
            return new OperatorGroupHelper().getGroupsPrivilegeSetAt(who, where);
        }
    }
}
