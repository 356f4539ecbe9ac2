package com.callazo.green.core.download.impl.collectors;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.walker.CollectNodeAction;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Rule that is used to determine which &quot;downloadable&quot; items in the network tree are
 * affected by a schedule/system notification provider.
 * <p>
 * There are a few differences between this class and DownloadableNodeWalkerRule.
 * <p>
 * 1) The geo-tree and net-tree locations for the schedule should be exploded here.
 * <p>
 * 2) A device under a scheduled location acts like a &quot;downloadable&quot; location (and should
 * have EDIS return any of its downloadable children).
 * <p>
 * 3) Rules that say what a &quot;downloadable&quot; location means may differ between Downloads API and
 * how EDIS (schedule downloads) may specify downloads.  This class may/should not have to
 * manage the same rules as what the Downloads do.
 */
public class AffectedScheduleNodeWalkerRule extends DownloadableNodeWalkerRule
{
   /**
    * If the category is set a finer grained determination can be made (in addition to
    * other rules categories for EDIS).  For instance, a scheduled equipment tree item
    * may be selected for downloads if the scheduled item is TL and the dependent obj
    * is in OS, or vice-versa.
    */
   String category;

   /**
    * Without a category, hasSchedulableNodes is called with a null category for equipment checks.
    */
   public AffectedScheduleNodeWalkerRule()
   {
   }

   /**
    * The category narrows which equipment counts as schedulable in processEquipment; it is passed
    * as given, and null is accepted.
    */
   public AffectedScheduleNodeWalkerRule(String category)
   {
      this.category = category;
   }

   @Override
   public List<CoreNode> getChildren(CoreNode node)
   {
      // Equipment, devices and HS server links are leaves for this walk; they are reported through
      // getActionable instead of being descended into.
      if (isEquipment(node) || isDevice(node) || isHSServerLink(node) || !canHaveDownloadableChildren(node))
      {
         // No equipment/devices or links to them.  The action is on an equipment..
         return Collections.emptyList();
      }

      if (isGeoTree(node))
      {
         // Only geo-tree nodes are expanded, and only children in category 16 are walked; other
         // children are never visited.
         List<CoreNode> children = node.getChildrenByCategory(16);

         // Sorting first keeps the walk order stable; removal below goes through the iterator so
         // the sorted list is filtered in place.
         CoreNode.sort(children);

         // Remove elements marked as ignore
         for (Iterator<CoreNode> iterator = children.iterator(); iterator.hasNext(); )
         {
            CoreNode n = iterator.next();
            if (ScheduleUtility.isMarkedForIgnore(n))
               iterator.remove();
         }

         return children;
      }
      else
         // Only geo nodes have children here.
         return Collections.emptyList();
   }

   @Override
   public List<CoreNode> getActionable(CoreNode node)
   {
      if (isGroup(node))
      {
         // A group is exploded into its members and each member is walked with this same rule, so
         // group membership can pull in nodes outside the geo tree.
         List<CoreNode> affected = new ArrayList<>();
         processGroup(node, affected);
         return affected;
      }

      // Equipment adds its device rather than itself, so the result for one equipment holds at
      // most one node.
      if (isEquipment(node))  // processEquipment checks the tree type (net-tree)
      {
         List<CoreNode> affected = new ArrayList<>();
         processEquipment((CoreEquipmentNode)node, affected);
         return affected;
      }
      else if (isDevice(node))
      {
         // Devices and HS server links count as affected wherever they are reached, without
         // checking for a scheduled ancestor.
         List<CoreNode> affected = new ArrayList<>();
         affected.add(node);      // Add even if not under scheduled location
         return affected;
      }
      else if (isHSServerLink(node))
      {
         List<CoreNode> affected = new ArrayList<>();
         affected.add(node);      // Add even if not under scheduled location
         return affected;
      }

      return new ArrayList<>();
   }

   private void processGroup(CoreNode node, List affected)
   {
      // Members are walked one at a time so that a failure in one member does not drop the others.
      List<CoreNode> members = new ScheduleGroupBase(node.getSession()).getExplodedMembers(node);
      CollectNodeAction affectedByGroup = new CollectNodeAction();

      // Find affected nodes
      for (CoreNode member : members)
      {
         try
         {
            // A CJException leaves out only this member's nodes; any nodes collected from other
            // members stay in the result.
            affectedByGroup.performActionRecursively(member, this);
         }
         catch (CJException e)
         {
            // Do not add this member since it could not match filters
         }
      }

      // Duplicates are possible when members overlap; nothing here removes them.
      affected.addAll(affectedByGroup.getNodes());
   }

   /*
    * This determines whether the network equipment element is actually within the
    * net-tree and does rule-based walking for an EDIS.  The API-downloads rule may be
    * more restrictive for Downloads than what EDIS needs/wants in order to be notified
    * of a change in a schedule.
    */
   private void processEquipment(CoreEquipmentNode eqNode, List<CoreNode> logicalChildren)
   {
      // Only process equipment in the net tree that is not phantom.
      if (!eqNode.isInTree(2) || eqNode.isPhantom())
         return;

      // The device is added only when the equipment has schedulable nodes for the given category.
      if (ScheduleUtility.SchedCatCache.hasSchedulableNodes(eqNode, category))
      {
         try
         {
            // Do not do additional determination if the device is schedulable and is affected by a group but
            // does not appear under a given geo tree location.
            logicalChildren.add(eqNode.findMyDevice());
         }
         catch (CoreNotFoundException e)
         {
            // In this case we didn't find the device even though we expected one..
         }
      }
   }
}
