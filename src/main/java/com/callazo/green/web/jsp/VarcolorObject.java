/*
 * Holds the attributes of one varcolor element and renders it through TagVarColor.create. The
 * control and id lists arrive as comma-separated id strings with parallel target strings, and are
 * parsed into (id, target) pairs. Before writing, checkVarcolorTargets can drop pairs whose target
 * the extractor does not report present, and merge can prepend another object's pairs. write then
 * joins the surviving ids back into comma strings. hasPrimitiveIDs reports whether the primitive
 * name holds a $$-delimited primitive reference.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.common.ExpressionParser;
import com.callazo.green.web.jsp.tags.TagVarColor;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class VarcolorObject implements RuntimeTraitsObject
{
   String blockName;
   String primName;
   String primId;
   String controlId;
   String foreground;
   String backGround;
   /**
    * Both lists are always ArrayLists built in this class, which merge relies on when it inserts
    * at position 0.
    */
   List<TargetPair> controlTargetList;
   List<TargetPair> idTargetList;

   public VarcolorObject(String blockName, String primName, String primId, String controlId, String foreground,
                         String background, String controlList, String controlTargets, String idList,
                         String idTargets)
   {
      this.blockName = blockName;
      this.primName = primName;
      this.primId = primId;
      this.controlId = controlId;
      this.foreground = foreground;
      this.backGround = background;
      this.controlTargetList = getTargetsFromString(controlList, controlTargets);
      this.idTargetList = getTargetsFromString(idList, idTargets);
   }

   @Override
   public void write(Writer out, PageContext pageContext)
           throws JspException
   {
      String controlList = toIdString(controlTargetList);
      String idList = toIdString(idTargetList);
         
      TagVarColor.create(blockName, primName, primId, controlId, foreground, backGround, controlList, idList, out,
                          pageContext);
   }

   /**
    * Replaces each list with a new one holding only the pairs whose target the extractor reports
    * present, in their original order; isEmpty then tells whether anything is left to write.
    */
   public void checkVarcolorTargets(CjvJspRuntimeTraitsExtractor extractor)
   {
      List<TargetPair> newCtrlTargets = new ArrayList<>();
      for (TargetPair pair : controlTargetList)
      {
         if (extractor.isPresentTarget(pair.target))
            newCtrlTargets.add(pair);
      }
      controlTargetList = newCtrlTargets;

      List<TargetPair> newIdTargets = new ArrayList<>();
      for(TargetPair pair : idTargetList)
      {
         if (extractor.isPresentTarget(pair.target))
            newIdTargets.add(pair);
      }
      idTargetList = newIdTargets;
   }
     
   public boolean isEmpty()
   {
      return controlTargetList.isEmpty() && idTargetList.isEmpty();
   }
   
   /**
    * Inserts the other object's pairs ahead of this object's own, so its ids come first in the
    * joined strings; a null argument or null list changes nothing.
    */
   public void merge(VarcolorObject existingObject)
   {
      if (existingObject != null)
      {
         if (existingObject.controlTargetList != null)
         {
            controlTargetList.addAll(0, existingObject.controlTargetList);
         }
         if (existingObject.idTargetList != null)
         {
            idTargetList.addAll(0, existingObject.idTargetList);
         }
      }
   }

   /**
    * Pairs ids and targets by position. For ids "a,,b" and targets "t1,t2", the empty id at
    * position 1 is skipped and b has no target at position 2, giving (a, t1) and (b, null). A null
    * or empty id string gives an empty list.
    */
   private List<TargetPair> getTargetsFromString(String idString, String targetString)
   {
      List<TargetPair> targetPairs = new ArrayList<>();

      if (idString == null)
         idString = "";
      if (targetString == null)
         targetString = "";

      String[] ids = idString.split(",");
      String[] targets = targetString.split(",");

      for (int i = 0; i < ids.length; i++)
      {
         String id = ids[i];
         if (!id.isEmpty())
         {
            String target = null;
            if (i<targets.length && !targets[i].isEmpty())
                target = targets[i];
            targetPairs.add(new TargetPair(id, target));
         }
      }
      return targetPairs;
   }
   
   public boolean hasPrimitiveIDs()
   {
      if (primName != null && !primName.isEmpty() && primName.contains("$$"))
      {
         String primIdCheckerRexp = "[$]{2}" + ExpressionParser.PRIM_REXP + "[$]{2}";
         ExpressionParser parser = new ExpressionParser(primName, primIdCheckerRexp);
         return parser.hasNext();
      }
         
      return false;
   }

   /**
    * Targets are dropped here: for (a, t1), (b, null) the result is "a,b", and an empty list gives
    * null rather than an empty string.
    */
   private String toIdString(List<TargetPair> list)
   {
      if (list.isEmpty())
         return null;

      StringBuilder buff = new StringBuilder();
      for (TargetPair pair : list)
      {
         if (buff.length()>0)
            buff.append(",");
         buff.append(pair.id);
      }
      return buff.toString();
   }

   static class TargetPair
   {
      final String id;
      final String target;

      public TargetPair(String id, String target)
      {
         this.id = id;
         this.target = target;
      }

      public String toString()
      {
         return id + " : " + target;
      }

   }
}
