package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * A NodeFilter for restricting nodes to only the types that are shown in the
 * network tree. Only nodes with an action set are allowed.
 */
public class NavigationTreeNetNodeFilter extends NavigationTreeNodeFilter {
   /**
    * Creates a filter which allows microblock functions but not
    * other equipment.
    */
   public NavigationTreeNetNodeFilter() {
      // Category 32 selects network tree nodes.
      super(32,false,true);
   }
   
   /**
    * Creates a filter which allows microblock functions, and other
    * equipment according to includeAllEquipment.
    */
   public NavigationTreeNetNodeFilter(boolean includeAllEquipment) {
      super(32,includeAllEquipment,true);
   }
   
   /**
    * Creates a filter which allows microblock functions
    * according to whether includeMbs == true.
    */
   public NavigationTreeNetNodeFilter(boolean includeAllEquipment,boolean includeMbs) {
      super(32,includeAllEquipment,includeMbs);
   }
   
   @Override
   public boolean allowNode(CoreNode node) {
      // The base filter rejects null first, so hasAttribute is never called on null.
      return super.allowNode(node) && node.hasAttribute(CoreNode.ACTION_SET);
   }
}
