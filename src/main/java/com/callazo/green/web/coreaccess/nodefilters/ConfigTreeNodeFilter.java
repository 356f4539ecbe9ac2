/*
 * Decides whether each config tree node is shown: five fixed paths are hidden when their feature
 * is unsupported or, for the update path, in a cloud environment or product. Every other non-null
 * node passes.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;

public class ConfigTreeNodeFilter implements NodeFilter {

   private boolean disableFilter = false;

   public ConfigTreeNodeFilter(String expression) {
      // Only the exact string DEVELOPER turns filtering off; null or any other text leaves it on.
      if ("DEVELOPER".equals(expression)) disableFilter = true;
   }

   @Override
   public boolean allowNode(CoreNode node) {
      boolean allowFlag = true;

      // With filtering off, even a null node is allowed.
      if (disableFilter) return allowFlag;

      if (node == null) {
         allowFlag = false;
      } else if (node.getPath().equals("/trees/config/modemconfiguration") && !Feature.ShowModemConfig.isSupported()) {
         allowFlag = false;
      } else if (node.getPath().equals("/trees/config/reportsadministration") && !Feature.ShowReportsAdmin.isSupported()) {
         allowFlag = false;
      } else if (node.getPath().equals("/trees/config/serverlist") && !Feature.ShowHierarchicalServer.isSupported()) {
         allowFlag = false;
      } else if (node.getPath().equals("/trees/config/connections") && !Feature.ShowConnections.isSupported()) {
         allowFlag = false;
      } else if (node.getPath().equals("/trees/config/update") && (CJProduct.isCloudEnvironment() || CJProduct.isCloudProduct())) {
         allowFlag = false;
      }

      return allowFlag;
   }
}
