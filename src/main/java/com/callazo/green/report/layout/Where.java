package com.callazo.green.report.layout;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The where clause of a report datasource: the tree of restrictions (restrict nodes, type 59)
 * below the datasource node, with parameter values taken from the report's parameter node. Only
 * realizable restrictions are kept; the clause is valid when no required restriction is missing.
 */
public class Where
{
    private static final CJTrace trace = new CJTrace(Where.class);
    private static final short RESTRICT_TYPE = 59;

    private final CoreNode rootWhereNode;
    private final CoreNode paramNode;
    private final CoreNode reportLayoutNode;
    private final List<Restrict> childRestrictions = new ArrayList<Restrict>();
    private boolean valid = true;

    public Where(CoreNode datasourceNode, CoreNode reportLayoutNode)
    {
        // Without a parameter node, each Restrict is created with a null one.
        this(datasourceNode, null, reportLayoutNode);
    }

    public Where(CoreNode datasourceNode, CoreNode paramNode, CoreNode reportLayoutNode)
    {
        // Fields are set before reading because readRestrictions passes paramNode and
        // reportLayoutNode to every Restrict it creates.
        this.rootWhereNode = datasourceNode;
        this.paramNode = paramNode;
        this.reportLayoutNode = reportLayoutNode;
        readRestrictions(datasourceNode, childRestrictions);
    }

    private void readRestrictions(CoreNode parent, List<Restrict> into)
    {
        // Children are read in CoreNodeUtility's sort order, working on a copy of the child list.
        List<CoreNode> children = CoreNodeUtility.sort(new ArrayList<CoreNode>(parent.getChildrenByType(RESTRICT_TYPE)));
        for (Iterator<CoreNode> it = children.iterator(); it.hasNext();)
        {
            CoreNode node = it.next();
            Restrict restrict;
            try
            {
                restrict = new Restrict(node, paramNode, reportLayoutNode);
            }
            catch (RestrictionInstantiationException e)
            {
                if (trace.general)
                    trace.error("Cannot create restriction " + node.getReferenceName(), e);
                // A restriction that cannot be created always invalidates the clause, required or
                // not, and its subtree is skipped.
                valid = false;
                continue;
            }
            // Children are read before the realizable check, so a failing child invalidates the
            // clause even when its parent is dropped.
            readRestrictions(node, restrict.getChildRestrictions());
            if (restrict.isRealizable())
                into.add(restrict);
            else if (restrict.isRequired())
                valid = false;
        }
    }

    /**
     * @return the node restrictions are created under
     */
    public CoreNode getRootWhereNode()
    {
        return rootWhereNode;
    }

    /**
     * Returns the live list, so changes to it show in the clause.
     */
    public List getChildRestrictions()
    {
        return childRestrictions;
    }

    public void addRestriction(Restrict restriction)
    {
        childRestrictions.add(restriction);
    }

    /**
     * @return false when a required restriction cannot be realized
     */
    public boolean isValid()
    {
        return valid;
    }

    public UserSession getUserSession()
    {
        return rootWhereNode.getSession().getUserSession();
    }
}
