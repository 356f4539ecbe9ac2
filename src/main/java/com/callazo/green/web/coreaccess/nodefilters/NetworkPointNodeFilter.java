/*
 * Allows nodes in category 16, but nodes also in category 64 pass only when they have a
 * network_visible boolean child whose value is true.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class NetworkPointNodeFilter implements NodeFilter {
    @Override
    public boolean allowNode( CoreNode node ){
      if( node == null ) return false;

      if( node.isInCategory( 16 ) ){
         // Nodes in both categories are hidden when the network_visible child is missing, cannot
         // be fetched, or its value cannot be read.
         if( node.isInCategory( 64 ) ){
            //check to see if network restricted.

            if (node.hasChild("network_visible")){

               //if exists then should only be visible if true.
               CoreBooleanNode visibleNode;
               try {
                  visibleNode = (CoreBooleanNode) node.getChild("network_visible");
                  return (visibleNode.getValue());

               } catch (CoreNotFoundException e) {
                   return false;
               } catch (CJDataValueException e) {
                   return false;
               }
            }
            else
               return false;
         }
         return true;
      }
      return false;
   }
}
