package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.utility.CentralValueUtil;

/**
 * A base class for restricting nodes to only the types that are shown in
 * a particular navigation tree.
 */
public abstract class NavigationTreeNodeFilter implements NodeFilter {
   /**
    * The category to allow.
    */
   private int category;
   /**
    * Determines whether to allow equipment nodes as well.
    */
   private boolean includeAllEquipment = false;
   /**
    * Determines whether to include MicroBlock functions.
    */
   private boolean includeMbs = true;

   /**
    * Creates a filter for the given category, optionally allowing
    * equipment nodes and microblock functions.
    */
   public NavigationTreeNodeFilter(int category,boolean includeAllEquipment,boolean includeMbs) {
      this.category = category;
      this.includeAllEquipment = includeAllEquipment;
      this.includeMbs = includeMbs;
   }

   @Override
   public boolean allowNode(CoreNode node) {
      // trend nodes are never allowed
      return ((node != null) && isNodeAllowedType(node) && !TrendAdapter.isTrendNode(node));
   }

   /**
    * Determines whether the particular node has the required type to be displayed in this filter.
    *
    * @param node the node to check.
    */
   private boolean isNodeAllowedType(CoreNode node) {
      // The microblock check comes first, so it overrides both the category match and the
      // equipment match.
      if(isMicroblock(node)) {
         return false;
      }
      if(node.isInCategory(category) ){
         // Nodes in the category whose parent is a central value are hidden.
         if( CentralValueUtil.isCentralValue(node.getParent()) ) {
            return false;
         }
         return true;
      }
      if(includeAllEquipment && node.isInCategory(8192)) {
         return true;
      }
      return false;
   }

   private boolean isMicroblock(CoreNode node){
      // Reads the parent without a null check, so nodes passed here need a parent.
      return !includeMbs && (node.getParent().isInCategory(8192) || node.getParent().isInCategory(1048576));
   }
}
