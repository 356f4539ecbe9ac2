package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

/**
 * A NodeFilter for restricting nodes to only the types that are shown in the
 * GEO tree. Invisible nodes are excluded.
 */
public class NavigationTreeGeoNodeFilter extends NavigationTreeNodeFilter {
   /**
    * Creates a filter which allows microblock functions but not
    * other equipment.
    */
   public NavigationTreeGeoNodeFilter() {
      // Category 16 selects the GEO tree nodes handled by the base filter.
      super(16,false,true);
   }

   /**
    * Creates a filter which allows microblock functions, and other
    * equipment according to includeAllEquipment.
    */
   public NavigationTreeGeoNodeFilter(boolean includeAllEquipment) {
      super(16,includeAllEquipment,true);
   }

   /**
    * Creates a filter which allows microblock functions
    * according to whether includeMbs == true.
    */
   public NavigationTreeGeoNodeFilter(boolean includeAllEquipment,boolean includeMbs) {
      super(16,includeAllEquipment,includeMbs);
   }

   @Override
   public boolean allowNode(CoreNode node) {
      // Checking the base filter first rejects null before getIsInvisible is called.
      return super.allowNode(node) && !node.getIsInvisible();
   }
}
