/*
 * Captures a schedule group, its member references, its schedules and the groups that contain it,
 * and rebuilds them in another session. copy turns each member into a ProxyAssociation tagged
 * group or nongroup. It registers related groups with the copy context so they travel too, and
 * copies each schedule child through its own proxy. toXmlElement and fromXmlElement carry these
 * fields through XML, and paste creates the group only when no group of that name exists. The
 * static getScheduleAssociations, applyScheduleAssociations and addMember let other proxies record
 * and restore which groups a node belongs to.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleGroup extends ProxyObject
{
    private static final CJTrace trace = new CJTrace(ProxyScheduleGroup.class);
    /**
     * Marker association recorded when a node is not marked for ignore; it is never looked up as a
     * group name.
     */
    private static final String PARENT_GROUP = "~parent";
    private static final String GROUP_MEMBER_ASSOC = "group";
    private static final String NONGROUP_MEMBER_ASSOC = "nongroup";
    @Override
    public int getTreeType()
    {
        return 8;
    }

    protected DisplayNames dispNames;
    private String referenceName;
    private List<ProxyObject> scheduleProxies;
    private List<ProxyAssociation> scheduleAssociations;

    /**
     * True when the copied group was node type 70; paste uses it to choose which kind of group to
     * create.
     */
    private boolean isHeirarchicalServer;
    /**
     * Template cloned for every new member reference node, both in paste and in addMember.
     */
    private static final String MEMBER_CLONE_SOURCE_PATH = "/defs/core/member_clone/member";


    @Override
    protected void copy(CopyContextImpl context, CoreNode group) throws CopyException
    {
        this.referenceName = group.getReferenceName();
        dispNames = DisplayNames.copy(context, group);
        // With no members, scheduleAssociations stays null and paste adds no member references.
        final List members = group.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
        if (!members.isEmpty())
        {
            scheduleAssociations = new ArrayList<>(members.size());
            for (Object member : members)
            {
                final CoreNode ref = (CoreNode) member;
                try
                {
                    final CoreNode target = ref.getCoreNodeAttribute(CoreNode.TARGET);
                    // node types 31 and 70 are schedule groups
                    if (target.getNodeType() == 31 || target.getNodeType() == 70)
                    {
                        // Group members are registered with the context so they are copied too,
                        // and are kept by absolute path. Any other target gets a path the context
                        // can relocate on paste.
                        context.ensure(this, target, "schedgroup", target.getReferenceName());
                        scheduleAssociations.add(new ProxyAssociation(GROUP_MEMBER_ASSOC, target.getPath()));
                    }
                    else
                        scheduleAssociations.add(new ProxyAssociation(NONGROUP_MEMBER_ASSOC, context.makeRelocatablePath(group, target.getPath())));
                }
                catch (CoreNotFoundException ignored)
                {
                    // nothing to do
                }
            }
        }

        final ScheduleGroupBase groupBase = new ScheduleGroupBase(group.getSession());
        // Every group that contains this group is also registered for copying.
        Iterator iter = groupBase.getGroupsContaining(group).iterator();
        while(iter.hasNext())
        {
            CoreNode groupNode = (CoreNode) iter.next();
            context.ensure(this, groupNode, "schedgroup", groupNode.getReferenceName());
        }

        try
        {
            // Only CoreScheduleNode children are copied, in sort order, each through the proxy the
            // factory makes for it. Without a schedules child, scheduleProxies stays null.
            final List<CoreNode> schedules = group.getChild(RefName.SCHEDULES).getSortedChildren();
            if (!schedules.isEmpty())
            {
                scheduleProxies = new ArrayList<>(schedules.size());
                for (CoreNode node : schedules)
                {
                    if (node instanceof CoreScheduleNode)
                    {
                        final ProxyObject child = ProxyFactory.createProxy(node);
                        child.copy(context, node);
                        scheduleProxies.add(child);
                    }
                }
            }
        }
        catch (CoreNotFoundException ignored)
        {
            // no schedules to copy
        }
        isHeirarchicalServer = group.getNodeType() == 70;
    }

    @Override
    protected void paste(PasteContextImpl contextImpl, CoreNode parentNode) throws PasteException
    {
        ScheduleGroupBase groupBase = new ScheduleGroupBase(parentNode.getSession());
        try
        {
            // Any exception from this lookup, not only not-found, leads to building the group in
            // the catch block below.
            groupBase.getGroupByName(referenceName); // just used to check for existing group
            // an existing group is left as it is
        }
        catch (Exception ignored)
        {
            // try to assign to root group if original is not in a descendant of root
            if (!groupBase.getBase().isAncestorOf(parentNode))
                parentNode = groupBase.getBase();

            final CoreNode group;
            try {
                // Hierarchical-server groups and plain groups are created by different methods of
                // the group base. A failure is reported with the group name and the target parent.
                if (isHeirarchicalServer)
                    group = groupBase.addHierchServerGroup(parentNode, referenceName);
                else
                    group = groupBase.addGroup(parentNode, referenceName);
            }
            catch (CJException e)
            {
                throw new PasteException("Failed to paste Schedule Group "+referenceName+" to "+parentNode, e);
            }

            dispNames.paste(contextImpl, group);
            if (scheduleAssociations != null)
            {
                final CoreNode membersNode = group.getExpectedChild(RefName.SCHED_GROUP_MEMBERS);
                final CoreNode memberCloneSource = group.getSession().getExpectedNode(MEMBER_CLONE_SOURCE_PATH);

                for (ProxyAssociation assoc : scheduleAssociations)
                {
                    try
                    {
                        // Group members get their stored absolute path unchanged.
                        if (assoc.getType().equals(GROUP_MEMBER_ASSOC))
                        {
                            CoreNode newNode = CoreNodeUtility.cloneCoreNode(memberCloneSource, membersNode, membersNode.makeUniqueRefName("member"));
                            newNode.setAttribute(CoreNode.TARGET, assoc.getTarget());
                        }
                        else
                        {
                            // Other members are resolved against the new group. A target outside
                            // the pasted set is evaluated first, so a missing node raises
                            // CoreExpressionException and is skipped instead of being added as a
                            // member.
                            String path = contextImpl.resolvePath(group, assoc.getTarget());
                            if (!contextImpl.isInProxy(assoc.getTarget()))
                                group.evalToNode(path);
                            CoreNode newNode = CoreNodeUtility.cloneCoreNode(memberCloneSource, membersNode, membersNode.makeUniqueRefName("member"));
                            newNode.setAttribute(CoreNode.TARGET, path);
                        }
                    }
                    catch(CJDataValueException e)
                    {
                        // A target that cannot be assigned is logged, and the loop goes on with
                        // the next member.
                        CJProduct.logFault("Exception assigning target to REF node", e);
                    }
                    catch(CoreExpressionException ignoredExpr)
                    {
                        // if we can't find the node move on to the next one
                    }
                }
            }
            // Schedules are pasted after the members, as children of the new group.
            if (scheduleProxies != null)
            {
                for (ProxyObject childProxy : scheduleProxies)
                    childProxy.paste(contextImpl, group);
            }
        }
    }

    /**
     * Returns null unless the SCHED_GROUP_REF rule is active. Otherwise the list holds the
     * PARENT_GROUP marker when the node is not marked for ignore, followed by the reference name
     * of each group containing the node. With SCHED_GROUP_INST, those groups are also registered
     * for copying.
     */
    static List<ProxyAssociation> getScheduleAssociations(CopyContextImpl context, ProxyObject forProxy, final CoreNode targetNode) throws CopyException
    {
        List<ProxyAssociation> rval = null;
        if (context.hasAssociationRule(CopyRules.SCHED_GROUP_REF))
        {
            boolean ensureInst = context.hasAssociationRule(CopyRules.SCHED_GROUP_INST);
            rval = new ArrayList<>();
            if (!ScheduleUtility.isMarkedForIgnore(targetNode))
                rval.add(new ProxyAssociation(PARENT_GROUP));

            final ScheduleGroupBase groupBase = new ScheduleGroupBase(targetNode.getSession());
            Iterator iter = groupBase.getGroupsContaining(targetNode).iterator();
            while(iter.hasNext())
            {
                CoreNode groupNode = (CoreNode) iter.next();
                rval.add(new ProxyAssociation(groupNode.getReferenceName()));
                if (ensureInst)
                    context.ensure(forProxy, groupNode, "schedgroup", groupNode.getReferenceName());
            }
        }
        return rval;
    }

    /**
     * Reverses getScheduleAssociations: each named group gets the node as a member, and the ignore
     * flag depends only on whether the PARENT_GROUP marker is present. For example, [~parent, A]
     * adds the node to group A and clears the flag, while [A] alone sets it.
     */
    static void applyScheduleAssociations(PasteContextImpl context, CoreNode targetNode, List associations)
    {
        boolean isIgnoreTree = true;
        String targetPath = targetNode.getPath();
        ScheduleGroupBase groupBase = new ScheduleGroupBase(targetNode.getSession());

        for (Object association : associations)
        {
            ProxyAssociation assoc = (ProxyAssociation) association;
            String groupName = assoc.getTarget();
            // The marker is compared ignoring case.
            if (groupName.equalsIgnoreCase(PARENT_GROUP))
            {
                isIgnoreTree = false;
            }
            else
            {
                CoreNode groupInstance = null;
                try
                {
                    // Group names are looked up anywhere below the group base.
                    groupInstance = groupBase.getGroupByName(groupName);
                    addMember(groupInstance, targetPath);
                }
                catch(CoreNotFoundException ex)
                {
                    // A group name with no match is reported as a problem, and the remaining
                    // associations are still applied.
                    context.problemFound(ProxyConflictConstant.SCHEDULE_GROUP, targetNode, "Did not find schedule group " + groupName);
                }
            }
        }

        // The ignore flag is written only for nodes in tree 1; for any other node it is left
        // unchanged.
        if (targetNode.isInTree(1))
            ScheduleUtility.setIgnoreTree(targetNode, isIgnoreTree);
    }

    private static void addMember(CoreNode groupNode, String memberPath)
    {
        CoreNode members = groupNode.getExpectedChild(RefName.SCHED_GROUP_MEMBERS);
        CoreNode memberCloneSource = groupNode.getSession().getExpectedNode(ProxyScheduleGroup.MEMBER_CLONE_SOURCE_PATH);
        // A member whose target path is already present is not added again, so repeated applies
        // create no duplicates.
        if (!members.hasChildByAttribute(CoreNode.TARGET, memberPath))
        {
            CoreNode newRef = CoreNodeUtility.cloneCoreNode(memberCloneSource, members, members.makeUniqueRefName("member"));
            try
            {
                newRef.setAttribute(CoreNode.TARGET, memberPath);
            }
            catch (CJDataValueException e)
            {
                String msg = "setting target attribute failed: ";
                if (trace.general)
                    trace.error(msg, e);
                // A failed target assignment is traced when general tracing is on and rethrown as
                // CoreIntegrityException; the member node already cloned is not removed here.
                throw new CoreIntegrityException(msg + e.getMessage());

            }
        }

    }

    final static String[] xmlElementNames = {"SCHEDULE-GROUP"};
    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    protected void toXmlElement(final Element baseElem)
    {
        super.toXmlElement(baseElem);
        baseElem.setAttribute("reference-name", referenceName);
        dispNames.toXmlElement(baseElem);
        // The hierarchical-server flag is written as an empty element, and fromXmlElement checks
        // only whether it is present.
        if (isHeirarchicalServer)
            JDomHelper.addChild(baseElem, "IS-HEIRARCHICAL-SERVER");
        if(scheduleAssociations != null)
        {
            for(ProxyAssociation assoc : scheduleAssociations)
            {
                // Each association keeps its target as element text and its group or nongroup kind
                // in the type attribute.
                final Element newElem = JDomHelper.addChildWithText(baseElem, "SCHEDULE-REFERENCE", assoc.getTarget());
                newElem.setAttribute("type", assoc.getType());
            }
        }
        if(scheduleProxies != null)
        {
            final Element schedElem = JDomHelper.addChild(baseElem, "SCHEDULES");
            for (ProxyObject proxyChild : scheduleProxies)
            {
                // Each schedule proxy is written as its own element inside SCHEDULES.
                final Element elemChild = createToXmlElement(proxyChild);
                schedElem.addContent(elemChild);
            }
        }
    }

    @Override
    protected void fromXmlElement(final Element baseElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem);
        referenceName = baseElem.getAttributeValue("reference-name");
        dispNames = DisplayNames.fromXmlElement(baseElem);
        isHeirarchicalServer = baseElem.getChild("IS-HEIRARCHICAL-SERVER") != null;
        List schedAssocList = baseElem.getChildren("SCHEDULE-REFERENCE");
        // With no SCHEDULE-REFERENCE elements, scheduleAssociations stays null, as copy leaves it
        // for a group with no members.
        if (!schedAssocList.isEmpty())
        {
            scheduleAssociations = new ArrayList<>(schedAssocList.size());
            for (Object aSchedAssocList : schedAssocList)
            {
                Element el = (Element) aSchedAssocList;
                scheduleAssociations.add(new ProxyAssociation(el.getAttributeValue("type"), el.getTextTrim()));
            }
        }
        final Element schedElem = baseElem.getChild("SCHEDULES");
        // An empty SCHEDULES element gives an empty list, and a missing one leaves scheduleProxies
        // null; paste pastes no schedules in either case.
        if (schedElem != null)
        {
            final List scheduleElems = schedElem.getChildren();
            scheduleProxies = new ArrayList<>(scheduleElems.size());
            for (Object scheduleElem : scheduleElems)
            {
                Element elemChild = (Element) scheduleElem;
                final ProxyObject proxy = createFromXmlElement(elemChild);
                scheduleProxies.add(proxy);
            }
        }
    }
}
