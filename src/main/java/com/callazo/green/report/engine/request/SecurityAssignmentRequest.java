/*
 * Reports security assignments at a location. It first reports the ancestors of the location, from
 * the nearest node of type 5 down to the parent, and then walks the location and its descendants.
 * For every node with security it writes one "security-assignment" row per assignment set. Each
 * row takes its operator or group, role names and group membership from getters that read the set
 * passed as target object. The ignore-above value is pushed into its field before each row. When
 * neither the location nor anything below it produced a row, a single placeholder row is written.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.OperatorGroup;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.SAXException;

public class SecurityAssignmentRequest extends Request
{
    /**
     * Unlike the other fields, ignore-above is filled through setValue before each row rather than
     * from a getter.
     */
    private final Field ignoreAbove = createField("ignore-above", BOOLEAN, EvaluationCost.LOW, null, null);
    private final Field operator = createField("operator", I18N_STRING, EvaluationCost.LOW);
    private final Field group = createField("group", I18N_STRING, EvaluationCost.LOW);
    private final Field privSet = createField("privilege-set", I18N_STRING_LIST, EvaluationCost.LOW);
    private final Field memList = createField("membership-list", I18N_STRING_LIST, EvaluationCost.LOW);

    /**
     * Counts the rows written for the location and its subtree during one doOutput call. It is
     * reset just before the walk.
     */
    private int numWrittenHereOrBelow;


    public void doOutput(final Context context, final CoreNode location, Object targetObject) throws Exception
    {
        final TreeWalker walker = new TreeWalker(true)
        {
            protected void process(CoreNode node) throws Exception
            {
                final boolean isStartingLocation = node == location;
                // Every visited node is checked for security first, so a node in the excluded
                // categories is still reported even though its children are not walked.
                SecurityAssignmentRequest.this.processNode(node, context);

                // Do not descend below nodes in these categories
                if (node.isInCategory(8192) || node.isInCategory(1048576))
                    return;

                // Only children of category 6 are visited, and they are visited in sorted order.
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        };

        // Ancestors are processed up to and including the first node of type 5
        if (location.getNodeType() != 5)
            processAncestor(location.getParent(), context);

        numWrittenHereOrBelow = 0;
        walker.start(location);
        if (numWrittenHereOrBelow == 0)
            outputEmptyRow(location, context, false);
    }


    private void processNode(final CoreNode node, final Context context) throws MaxCountExceededException, SAXException
    {
        if (node.hasSecurity())
            outputNode(node, context);
    }


    private void processAncestor(final CoreNode node, final Context context) throws MaxCountExceededException, SAXException
    {
        // Recurses upward first and processes each node on the way back, so rows are written
        // top-down. For a location under A (type 5) and then B, A is processed before B. A node of
        // type 5 ends the recursion and is itself processed.
        if (node.getNodeType() != 5)
            processAncestor(node.getParent(), context);
        processNode(node, context);
    }


    @SuppressWarnings("unchecked")
    private void outputNode(final CoreNode node, final Context context) throws MaxCountExceededException, SAXException
    {
        try
        {
            final CoreNode tildeSec = node.getChild(RefName.SECURITY);
            CoreNode ignoreNode = tildeSec.getChild(RefName.IGNORE_ABOVE_SECURITY);
            Boolean ignoreValue = ignoreNode.getBooleanAttribute(CoreNode.VALUE);

            // Sets are output in sorted order, one row each, with the set as target and the
            // security-bearing node as location.
            List  sets = tildeSec.getChild("sets").getSortedChildren();
            for (Iterator iterator1 = sets.iterator(); iterator1.hasNext();)
            {
                CoreNode set = (CoreNode)iterator1.next();
                ignoreAbove.setValue(ignoreValue);
                testAndOutput(context, "security-assignment", node, set);
                numWrittenHereOrBelow++;
            }

            // No assignment sets here, but ignore-above is set, so still report this location
            if (sets.isEmpty() && ignoreValue)
                outputEmptyRow(node, context, ignoreValue);
        }
        catch (CoreNotFoundException e)
        {
            // A CoreNotFoundException from these lookups is logged, and this node writes no
            // further rows. The walk goes on with the remaining nodes.
            CJProduct.logFault("Database integrity error at location " + node, e);
        }
    }

    private void outputEmptyRow(final CoreNode node, final Context context, Boolean ignoreValue) throws SAXException, MaxCountExceededException
    {
        // If ignoreValue is false, we want to output a null in this case. If we pass false out, that means the value was known rather than being unknown.
        if (ignoreValue == Boolean.FALSE)
            ignoreAbove.setValue(null);
        else
            ignoreAbove.setValue(ignoreValue);

        // In this scenario we have really no data available so we need to setup default values
        I18NField.Values emptyHolder = new I18NField.Values();
        emptyHolder.value = "";
        emptyHolder.testValue = "";
        operator.setValue(emptyHolder);
        group.setValue(null);
        privSet.setValue(null);
        memList.setValue(null);

        // The placeholder counts as a written row, just like a row for a real set.
        numWrittenHereOrBelow++;
        // The row is written with the node as location and no target object.
        testAndOutput(context, "security-assignment", node, null);
    }

    public I18NField.Values getOperator(CoreNode set) throws CoreNotFoundException
    {
        CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);

        // Node type 16 selects the operator column, and getGroup tests the opposite. For a given
        // set, at most one of operator and group is non-null.
        if (user.getNodeType() == 16)
        {
            I18NField.Values holder = new I18NField.Values();
            holder.value = user.getDisplayName();
            holder.testValue = user.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        return null;
    }

    public I18NField.Values getGroup(CoreNode set) throws CoreNotFoundException
    {
        CoreNode user = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);

        if (user.getNodeType() != 16)
        {
            I18NField.Values holder = new I18NField.Values();
            holder.value = user.getDisplayName();
            holder.testValue = user.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public I18NListField.Values getPrivilegeSet(CoreNode set) throws CoreNotFoundException
    {
        I18NListField.Values holder = new I18NListField.Values();
        // Role names follow the sorted order of the "roles" children, and each name is resolved
        // through that child's TARGET attribute.
        List rolesNode = set.getChild("roles").getSortedChildren();

        // Optimization only!! Set the initial size of the arrays memory
        holder.value = new ArrayList<String>(rolesNode.size());
        holder.testValue = new ArrayList<String>(rolesNode.size());

        for (Iterator it = rolesNode.iterator(); it.hasNext();)
        {
            CoreNode role = ((CoreNode) it.next()).getCoreNodeAttribute(CoreNode.TARGET);
            holder.value.add(role.getDisplayName());
            holder.testValue.add(role.getDisplayName(LanguageManager.getSystemLocale()));
        }
        return holder;
    }

    public I18NListField.Values getMembershipList(CoreNode set) throws CoreNotFoundException
    {
        CoreNode group = set.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
        // Membership is listed only for group targets; an operator target (type 16) gets null.
        if (group.getNodeType() != 16)
        {
            Set operMembers = OperatorGroup.getMembersOfTypeOperator(group.getReferenceName());
            Set groupMembers = OperatorGroup.getMembersOfTypeGroup(group.getReferenceName());
            I18NListField.Values holder = new I18NListField.Values();

            // Optimization only!! Set the initial size of the arrays memory
            int memberCount = (operMembers != null ? operMembers.size() : 0) + (groupMembers != null ? groupMembers.size() : 0);
            holder.value = new ArrayList<String>(memberCount);
            holder.testValue = new ArrayList<String>(memberCount);

            if (operMembers != null)
                {
                    final CoreNode opRoot = group.getSession().getExpectedNode("/trees/config/operators/operatorlist");
                    for (Iterator it = operMembers.iterator(); it.hasNext();)
                    {
                        String key = (String) it.next();
                        // Operator members are keys matched against the KEY attribute under the
                        // operator list. Group members are reference names looked up as children
                        // of operator_groups.
                        CoreNode opNode = opRoot.getChildByAttribute(CoreNode.KEY, key);
                        holder.value.add(opNode.getDisplayName());
                        holder.testValue.add(opNode.getDisplayName(LanguageManager.getSystemLocale()));
                    }
                }
            if (groupMembers != null)
                {
                    final CoreNode groupRoot = group.getSession().getExpectedNode("/trees/config/operator_groups");
                    for (Iterator it = groupMembers.iterator(); it.hasNext();)
                    {
                        String refName = (String) it.next();
                        CoreNode groupNode = groupRoot.getChild(refName);
                        holder.value.add(groupNode.getDisplayName());
                        holder.testValue.add(groupNode.getDisplayName(LanguageManager.getSystemLocale()));
                    }
                }
            return holder;
        }
        return null;
    }

    @Override
    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }
}
