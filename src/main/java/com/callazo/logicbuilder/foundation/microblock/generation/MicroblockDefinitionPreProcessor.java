/*
 * Recursively renames elements whose lower-cased tag matches a fixed table: the tag becomes a type
 * (CHRSTR or BOOL) and the original name moves into reference-name. The constructor builds the
 * table, and go starts the walk at a given element.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Class to perform pre-processing on the microblock definition elements
 */
public class MicroblockDefinitionPreProcessor
{
   /**
    * Maps lower-cased tag names to their replacements; keys must be lower case because lookups
    * lower-case the tag.
    */
   private HashMap alteredNodesMap = new HashMap();
   private MicroblockGeneratorInteraction interaction;

   public MicroblockDefinitionPreProcessor(MicroblockGeneratorInteraction interaction)
   {
      this.interaction = interaction;

      initializeAlteredElement();
   }

   /**
    * Begin the pre-processing
    * @param startingElement   element to begin the pre-processing at
    */
   public void go(Element startingElement)
   {
      alterReferenceNames(startingElement);
   }

   private void initializeAlteredElement()
   {
      // Here each new reference-name equals the original tag name.
      addAlteredNode("category", "category", "CHRSTR");
      addAlteredNode("template", "template", "CHRSTR");
      addAlteredNode("alarm_text", "alarm_text", "CHRSTR");
      addAlteredNode("return_text", "return_text", "CHRSTR");

      addAlteredNode("alarm_source", "alarm_source", "BOOL");
      addAlteredNode("alarm_acked", "alarm_acked", "BOOL");
      addAlteredNode("return_acked", "return_acked", "BOOL");
      addAlteredNode("critical", "critical", "BOOL");
   }

   private void addAlteredNode(String originalName, String newReferenceName, String newType)
   {
      alteredNodesMap.put(originalName, new AlteredNode(originalName, newReferenceName, newType));
   }

   private class AlteredNode
   {
      private String originalName;
      private String newReferenceName;
      private String newType;

      public AlteredNode(String originalName, String newReferenceName, String newType)
      {
         this.newReferenceName = newReferenceName;
         this.newType = newType;
         this.originalName = originalName;
      }
   }

   /**
    * recursively go through the given element and alter its reference name if necessary
    * @param element   starting point to look for replacements
    */
   public void alterReferenceNames(Element element)
   {
      String name = element.getName().toLowerCase();

      AlteredNode alteredNode = (AlteredNode) alteredNodesMap.get(name);
      if (alteredNode != null)
      {
         // An existing reference-name is reported, then overwritten anyway.
         if (element.getAttribute("reference-name") != null)
            interaction.reportAlteringReferenceNameThatAlreadyExists(alteredNode.originalName, alteredNode.newReferenceName, alteredNode.newType);

         element.setAttribute("reference-name", alteredNode.newReferenceName);
         // For example <critical/> becomes <BOOL reference-name="critical"/>; no type name is a
         // table key, so a renamed element is never renamed again.
         element.setName(alteredNode.newType);
      }

      // Children are visited whether or not this element was renamed, so matches at any depth are
      // altered.
      for (Iterator iterator = element.getChildren().iterator(); iterator.hasNext();)
      {
         Element childElement = (Element) iterator.next();

         alterReferenceNames(childElement);
      }
   }
}
