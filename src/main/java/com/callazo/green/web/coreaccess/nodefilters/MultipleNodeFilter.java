/*
 * Combines other filters: every AND filter must allow a node, and when any OR filters exist at
 * least one of them must also allow it. Each list is checked in the order filters were added, and
 * checking stops at the first result that decides the outcome. toDebugString prints the nested
 * filter tree.
 */
package com.callazo.green.web.coreaccess.nodefilters;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipleNodeFilter implements NodeFilter {
   /**
    * Raw lists of NodeFilter instances; each element is cast back to NodeFilter when evaluated.
    */
   List or=new ArrayList();
   List and=new ArrayList();

    @Override
    public boolean allowNode(CoreNode node) {
      // With no filters at all, every node, null included, is allowed.
      if (or.size()<1 && and.size()<1) return true;

      // every AND filter must allow the node
      Iterator ix=and.iterator();
      while(ix.hasNext()){
         NodeFilter cix = (NodeFilter) ix.next();
         if (!cix.allowNode(node)) return false;
      }
      // Only AND filters are configured and all of them passed, so the node is allowed.
      if (or.size()<1) return true;

      // at least one OR filter must allow the node
      ix=or.iterator();
      while(ix.hasNext()){
         NodeFilter cix = (NodeFilter) ix.next();
         if (cix.allowNode(node)) return true;
      }
      return false;
    }

    public void addOrFilter(NodeFilter f){
       or.add(f);
    }
    public void addAndFilter(NodeFilter f){
       and.add(f);
    }

   /**
    * The indent grows by three spaces per nesting level, so with an empty indent the top-level
    * children sit four spaces in and a nested filter's children seven.
    */
   public String toDebugString(String indent){
      StringBuffer strBuff = new StringBuffer();
      strBuff.append("MultipleNodeFilter contains: ");
      if(and.size()>0)
         strBuff.append("\n  " + indent + "<AND> ");
      for(Iterator itor = and.iterator(); itor.hasNext() ;){
         NodeFilter nf = (NodeFilter) itor.next();
         if(nf instanceof MultipleNodeFilter)
            strBuff.append("\n    " + indent + ((MultipleNodeFilter)nf).toDebugString(indent + "   "));
         else
            strBuff.append("\n    " + indent + nf.toString());
      }
      if(and.size()>0)
         strBuff.append("\n  " + indent + "</AND>");
      if(or.size()>0)
         strBuff.append("\n  " + indent + "<OR>");
      for(Iterator itor = or.iterator(); itor.hasNext() ;){
         NodeFilter nf = (NodeFilter) itor.next();
         if(nf instanceof MultipleNodeFilter)
            strBuff.append("\n    " + indent + ((MultipleNodeFilter)nf).toDebugString(indent + "   "));
         else
            strBuff.append("\n    " + indent + nf.toString());
      }
      if(or.size()>0)
         strBuff.append("\n  " + indent + "</OR>");
      return strBuff.toString();
   }

}
