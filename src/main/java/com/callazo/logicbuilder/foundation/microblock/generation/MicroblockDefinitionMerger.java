/*
 * Reads each XML definition file from a source directory, grafts the matching BLKD element from
 * the complete CBS tree into it, applies fix-ups and writes one pretty-printed file per definition
 * into a cleared destination directory. The public mergeDefinitions drives
 * processSingleMicroblockDefinition, which parses a file, calls the private mergeDefinitions, runs
 * the duplicate-property and custom-choice handlers, then writes the result. The core BLKD element
 * is moved out of the shared completeCBs tree, while external-link sources are cloned and leave it
 * intact. Fix-ups set requires-update on property nodes, and design-time-editable-only or
 * overrides-disallowed on editor elements. Read and merge failures go through the interaction
 * callback, and many lookups throw RuntimeException instead of returning null.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.ExternalLink;
import com.callazo.logicbuilder.foundation.microblock.HardCodedPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.MappedValuePropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociationLink;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * This class performs the following tasks:
 *
 *    Merges two XML documents.  These documents are the CBS definition (logical representation of
 * a point, device, etc. in CBS) and the Logic Builder definition.
 *
 *    Performs some fix-ups based on flags and other information in the merged XML document.
 *
 *    Write out one file for each resulting, merged XML document.
 */
public class MicroblockDefinitionMerger
{
   /**
    * Used case-insensitively to pick input files and appended to the reference-name to name output
    * files.
    */
   private static final String XML_EXTENSION = ".xml";

   private MicroblockGeneratorInteraction interaction;
   /**
    * Keyed by definition name; filled once by the constructor and read per definition in
    * handleHardCodedPropertyAssociations.
    */
   private HashMap<String, List<MappedValuePropertyAssociation>> hardCodePropertyAssociations = new HashMap<String, List<MappedValuePropertyAssociation>>();

   public MicroblockDefinitionMerger(MicroblockGeneratorInteraction interaction)
   {
      this.interaction = interaction;

      // grab all of the map value property associations for later use by each microblock
      new HardCodedPropertyAssociations(new HardCodedPropertyAssociations.Interaction()
      {
         @Override
         public void addMappedValuePropertyAssociation(String definitionName, MappedValuePropertyAssociation association)
         {
            // Only mapped-value associations are kept, stored under the definition name they apply
            // to.
            ListUtil.putMapValueInList(hardCodePropertyAssociations, definitionName, association);
         }

         // Other association kinds are discarded because this merger applies only mapped-value
         // ones.
         @Override
         public void addOtherPropertyAssociation(String definitionName, PropertyAssociation association)
         {
            // ignore these
         }
      });
   }

   /**
    * Reads through the directory containing the Logic Builder Microblock definitions.  For each
    * file found, merge the CBS definition into the Logic Builder definition and then do some
    * fix-ups based on data contained in the flags and property associations.
    *
    * This output is an Logic Builder microblock definition per file.
    */
   public void mergeDefinitions(Element completeCBs, File microblockSourceDirectory, File definitionDestinationDirectory)
   {
      // A missing destination is created; an existing one has its files removed so outputs from an
      // earlier run cannot linger beside new ones.
      if (!definitionDestinationDirectory.exists())
      {
         definitionDestinationDirectory.mkdirs();
      }
      else
      {
         emptyDirectory(definitionDestinationDirectory);
      }

      // Accepts visible regular files whose name ends in .xml in any letter case; for example
      // "Pid.XML" is taken, and a subdirectory named "x.xml" is not.
      File[] logicBuilderDefinitionFiles = microblockSourceDirectory.listFiles(new FileFilter()
      {
         @Override
         public boolean accept(File file)
         {
            if (file.isHidden()) return false;
            if (file.isDirectory()) return false;

            if (!file.getName().toLowerCase().endsWith(XML_EXTENSION))
            {
               return false;
            }

            return true;
         }
      });

      // listFiles returns null when the source is not a readable directory; nothing is merged and
      // the destination stays as prepared above.
      if (logicBuilderDefinitionFiles == null)
         return;

      // A read or merge failure is reported and ends processing of that one file, so the loop
      // continues with the rest.
      for (int index = 0; index < logicBuilderDefinitionFiles.length; index++)
      {
         File logicBuilderDefinitionFile = logicBuilderDefinitionFiles[index];

         processSingleMicroblockDefinition(logicBuilderDefinitionFile, completeCBs, definitionDestinationDirectory);
      }
   }

   /**
    * Deletes only plain files directly inside the directory; subdirectories and their contents
    * stay, and failed deletes are ignored.
    */
   public static void emptyDirectory(File directory)
   {
      if (!directory.exists())
         return;

      File[] files = directory.listFiles();
      if (files == null) return;

      for (int index = 0; index < files.length; index++)
      {
         File file = files[index];
         if (file.isFile())
            file.delete();
      }
   }

   /**
    * Merge the CBS and Logic Builder XML and do some fix-ups on the resulting definition.
    * Then writes the merged microblock definition out to the given directory.
    */
   private void processSingleMicroblockDefinition(File logicBuilderDefinitionFile, Element completeCBs, File definitionDestinationDirectory)
   {
      Document logicBuilderDocument = null;
      try
      {
         SAXBuilder builder = new SAXBuilder();
         // do not resolve external entities while reading definition files
         builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         logicBuilderDocument = builder.build(logicBuilderDefinitionFile);
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // The file is skipped after reporting; whether the whole run stops is left to the
         // interaction.
         interaction.reportFatalError("error trying to read file " + logicBuilderDefinitionFile.getAbsolutePath(), e);
         return;
      }

      Element logicBuilderDefinitionRoot = logicBuilderDocument.getRootElement();
      String microblockDefinitionName = logicBuilderDefinitionRoot.getAttributeValue("reference-name");
      // Finds the CBS block definition whose reference-name matches the Logic Builder root; when
      // none matches, the merge skips the core part.
      Element cbsDefinitionRoot = JDomUtility.getChild(completeCBs, "BLKD", "reference-name", microblockDefinitionName);

      // The root must leave its parsed Document before mergeDefinitions wraps it in a new
      // Document, since JDOM refuses an element that already has a parent.
      logicBuilderDefinitionRoot.getDocument().removeContent(logicBuilderDefinitionRoot); // remove from old container
      Document resultingDocument = null;
      try
      {
          resultingDocument = mergeDefinitions(cbsDefinitionRoot, logicBuilderDefinitionRoot, completeCBs);
      }
      catch (Exception e)
      {
         // A thrown exception leaves resultingDocument null, so the check below reports the same
         // definition a second time with a null cause.
         interaction.reportMicroblockMergeError(microblockDefinitionName, e);
      }

      if (resultingDocument == null)
      {
         interaction.reportMicroblockMergeError(microblockDefinitionName, null);
         return;
      }

      // These fix-ups operate on the merged document, so they must run after mergeDefinitions and
      // before writing.
      DuplicateEditorPropertyHandler.handleDuplicates(microblockDefinitionName, resultingDocument);
      new CustomChoiceDisplayNameHandler().markCustomChoiceFields(microblockDefinitionName, resultingDocument);

      // The output name comes from the reference-name, not the input file name; for example
      // reference-name "pid" produces "pid.xml", and two inputs sharing a reference-name overwrite
      // each other.
      String name = microblockDefinitionName + XML_EXTENSION;
      writeOutMicroblockDefinition(name, resultingDocument, definitionDestinationDirectory);
   }

   /**
    * Writes the output document to the definitionDestinationDirectory directory with the given name.
    */
   private void writeOutMicroblockDefinition(String name, Document document, File destinationDirectory)
   {
      try
      {
         File xmlFile = new File(destinationDirectory, name);
         // The stream is closed only when output succeeds; an IOException is just printed and is
         // not reported through the interaction.
         FileOutputStream fileOutputStream = new FileOutputStream(xmlFile);

         // Reformat the output so that we can save the output file in a readable format.
         XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
         outputter.output(document, fileOutputStream);
         fileOutputStream.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Merges the CBS definition and the Logic Builder definition and then returns the merged XML document.
    */
   private Document mergeDefinitions(Element coresDefinitionElement, Element logicBuilderDefinitionRoot, Element completeCBs) 
   {
      // The new Document adopts the detached root, so every change made below lands in the
      // returned document.
      Document document = new Document(logicBuilderDefinitionRoot);
      String displayNameKey = null;
      String definitionName = logicBuilderDefinitionRoot.getAttributeValue("reference-name");

      // The properties directory sits under the logic-builder directory; both are found by their
      // reference-name attributes.
      Element logicBuilderDirectory = JDomUtility.getChild(logicBuilderDefinitionRoot, "DIR", "reference-name", "logic-builder");
      Element logicBuilderPropertiesDirectory = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "properties");

      if (coresDefinitionElement != null)
      {
         // Compares the two reference-names case-insensitively, e.g. "PID" and "pid" match; a
         // mismatch throws and the caller reports a merge error.
         ensureCorrectDefinition(coresDefinitionElement, logicBuilderDefinitionRoot);

         Element corePropertiesDirectory = JDomUtility.getChild(logicBuilderPropertiesDirectory, "DIR", "reference-name", "core");

         // detach it from the CBS document so we can reparent it in the Logic Builder document
         coresDefinitionElement.getParent().removeContent(coresDefinitionElement);

         corePropertiesDirectory.addContent(coresDefinitionElement);
         // The display-name-key is copied to the root only when a core definition exists and
         // carries that attribute.
         displayNameKey = coresDefinitionElement.getAttributeValue("display-name-key");

         // External links are resolved only when a core definition was found.
         handleExternalLinks(logicBuilderDefinitionRoot, logicBuilderDirectory, completeCBs, definitionName);
      }

      if (displayNameKey != null)
         logicBuilderDefinitionRoot.setAttribute("display-name-key", displayNameKey);

      // Flags and hard-coded associations are applied whether or not a core definition was merged.
      setFlags(logicBuilderDefinitionRoot, definitionName);

      handleHardCodedPropertyAssociations(logicBuilderPropertiesDirectory, definitionName);

      return document;
   }

   private void handleHardCodedPropertyAssociations(Element logicBuilderPropertiesDirectory, String definitionName)
   {
      // Null means no hard-coded association exists for this definition name.
      List<MappedValuePropertyAssociation> associations = hardCodePropertyAssociations.get(definitionName);
      if (associations == null)
         return;
      
      for (MappedValuePropertyAssociation association : associations)
      {
         handleSingleHardCodedPropertyAssociation(logicBuilderPropertiesDirectory, definitionName, association);
      }
   }

   /**
    * Reads the current attribute at the association's path, asks the association which links apply
    * to that value, and writes each link's value to its own path; for example, if the attribute
    * reads "2" and "2" maps to two links, both targets are set.
    */
   private void handleSingleHardCodedPropertyAssociation(Element logicBuilderPropertiesDirectory, String definitionName, MappedValuePropertyAssociation association)
   {
      Path path = association.getPath();
      Element targetElement = getTargetElement(logicBuilderPropertiesDirectory, path.getPath(), definitionName);
      if (targetElement == null)
         throw new RuntimeException("For '" + definitionName + "' failed to locate expected target node at '" + path + "'");

      String value = targetElement.getAttributeValue(path.getAttribute());
      
      List<PropertyAssociationLink> propertyAssociationLinks = association.getAssociations(value);
      if (propertyAssociationLinks != null)
      {
         for (PropertyAssociationLink associationLink : propertyAssociationLinks)
         {
            Path associatedPath = associationLink.getPath();
            String defaultValue = associationLink.getValue();

            // Links are applied in list order, so a later link targeting the same path overwrites
            // an earlier one.
            if (shouldSetValueOfAssociationLink(logicBuilderPropertiesDirectory, definitionName, associationLink))
            {
               setTargetPropertyValue(logicBuilderPropertiesDirectory, associatedPath, defaultValue, definitionName);
            }
         }
      }
   }

   /**
    * Only RNet-enabled links are conditional: the attribute at their enable path is read from the
    * properties directory and passed to the link to decide; every other link is applied.
    */
   private boolean shouldSetValueOfAssociationLink(Element logicBuilderPropertiesDirectory, String definitionName, PropertyAssociationLink associationLink)
   {
      if (associationLink instanceof HardCodedPropertyAssociations.RnetEnabledPropertyAssociationLink)
      {
         HardCodedPropertyAssociations.RnetEnabledPropertyAssociationLink link = (HardCodedPropertyAssociations.RnetEnabledPropertyAssociationLink) associationLink;
         Element rnetEnabledTargetElement = getTargetElement(logicBuilderPropertiesDirectory, link.getEnableRnetPath().getPath(), definitionName);
         if (rnetEnabledTargetElement == null)
         {
            throw new RuntimeException("For '" + definitionName + "' failed to locate expected target node at '" + link.getEnableRnetPath() + "'");
         }
         String value = rnetEnabledTargetElement.getAttributeValue(link.getEnableRnetPath().getAttribute());
         return link.isRnetEnabled(value);
      }

      return true;
   }

   /**
    * Runs three passes over the logic-builder directory: shapes, then compiler info, then edit
    * privileges.
    */
   private void setFlags(Element logicBuilderDefinitionRoot, String definitionName)
   {
      Element logicBuilderDirectory = JDomUtility.getChild(logicBuilderDefinitionRoot, "DIR", "reference-name", "logic-builder");

      Element propertiesRoot = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "properties");
      Element editorDefinitionRoot = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "editor-definition");

      processAllShapesForFlags(definitionName, logicBuilderDirectory, propertiesRoot, editorDefinitionRoot);

      processCompilerInfoForFlags(logicBuilderDirectory, editorDefinitionRoot, definitionName);

      processEditPrivileges(logicBuilderDirectory, editorDefinitionRoot, definitionName);
   }

   /**
    * Each shape child of the shape-definition directory is processed separately.
    */
   private void processAllShapesForFlags(String definitionName, Element logicBuilderDirectory, Element propertiesRoot, Element editorDefinitionRoot)
   {
      Element shapeDefinition = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "shape-definition");

      for (Iterator iterator = shapeDefinition.getChildren("shape").iterator(); iterator.hasNext();)
      {
         Element shapeElement = (Element) iterator.next();

         processSingleShapeForFlags(propertiesRoot, shapeElement, editorDefinitionRoot, definitionName);
      }
   }

   /**
    * Inputs, outputs and decorators are each optional on a shape; null containers are skipped by
    * the callees or the check below.
    */
   private void processSingleShapeForFlags(Element propertiesRoot, Element shapeElement, Element editorDefinitionRoot, String definitionName)
   {
      // inputs
      processReceptaclesForFlags(propertiesRoot, shapeElement.getChild("inputs"), editorDefinitionRoot, definitionName);

      // outputs
      processReceptaclesForFlags(propertiesRoot, shapeElement.getChild("outputs"), editorDefinitionRoot, definitionName);

      // decorators
      Element decorators = shapeElement.getChild("decorators");
      if (decorators != null)
      {
         processDecoratorsForUpdateFlags(propertiesRoot, decorators.getChildren(), definitionName);
      }
   }

   private void processReceptaclesForFlags(Element propertiesRoot, Element receptacleParent, Element editorDefinitionRoot, String definitionName)
   {
      if (receptacleParent == null) return;

      for (Iterator iterator = receptacleParent.getChildren("nib").iterator(); iterator.hasNext();)
      {
         Element receptacleElement = (Element) iterator.next();

         String conditinonalPath = receptacleElement.getAttributeValue("conditional-expression");
         String conditinonalAttribute = receptacleElement.getAttributeValue("conditional-attribute");
         
         // A receptacle is conditional only when both conditional-expression and
         // conditional-attribute are present; then the targeted property gets requires-update, and
         // every editor element linked to the same path and attribute becomes design-time editable
         // only with overrides disallowed.
         if (conditinonalPath != null && conditinonalAttribute != null)
         {
            // has a conditional path and attribute; this is a conditional receptacle
            String conditionalValue = receptacleElement.getAttributeValue("conditional-value");
            // A missing conditional-value is reported, but the flags are still set.
            if (conditionalValue == null)
               interaction.reportMessageConditionalValueAttribute(definitionName, conditinonalPath, conditinonalAttribute, receptacleElement);

            setRequiresUpdateFlag(propertiesRoot, conditinonalPath, definitionName, dumpReceptacle(receptacleElement));

            setAttributeOnLinkedPropertyRecursively(editorDefinitionRoot, "design-time-editable-only", "true", conditinonalPath, conditinonalAttribute);
            setAttributeOnLinkedPropertyRecursively(editorDefinitionRoot, "overrides-disallowed", "true", conditinonalPath, conditinonalAttribute);
         }
         else
         {
            if (conditinonalPath != null && conditinonalAttribute != null)
               continue; // nothing to do here.

            // Here at least one of the two is null, so this reference comparison is true only when
            // both are null; exactly one present is reported as incomplete.
            if (conditinonalPath == conditinonalAttribute)
               continue; // both are null; nothing to do here

            interaction.reportIncompleteConditional(definitionName, conditinonalPath, conditinonalAttribute, receptacleElement);
         }
      }
   }

   /**
    * Builds a short description for messages; for example name "in1", min-index "1", type "float"
    * gives "Receptacle 'in1' 1 float", and a missing attribute prints as "null".
    */
   public static String dumpReceptacle(Element receptacleElement)
   {
      String name = receptacleElement.getAttributeValue("name");
      String minimumIndex = receptacleElement.getAttributeValue("min-index");
      String type = receptacleElement.getAttributeValue("type");
      return "Receptacle '" + name + "' " + minimumIndex + " " + type;
   }

   /**
    * Every decorator with a target-path marks its property requires-update; binary-decoration
    * elements also mark the properties of their three link children.
    */
   private void processDecoratorsForUpdateFlags(Element propertiesRoot, List decorators, String definitionName)
   {
      for (Iterator iterator = decorators.iterator(); iterator.hasNext();)
      {
         Element decoratorElement = (Element) iterator.next();

         String path = decoratorElement.getAttributeValue("target-path");

         if (path != null)
            setRequiresUpdateFlag(propertiesRoot, path, definitionName, "Setting decorators update flag");

         if (decoratorElement.getName().equals("binary-decoration"))
            processBinaryDecorator(propertiesRoot, decoratorElement, definitionName);
      }
   }

   private void processBinaryDecorator(Element propertiesRoot, Element decoratorElement, String definitionName)
   {
      setUpdateFlagForChildElement(propertiesRoot, decoratorElement, "active-text-link", definitionName);
      setUpdateFlagForChildElement(propertiesRoot, decoratorElement, "inactive-text-link", definitionName);
      setUpdateFlagForChildElement(propertiesRoot, decoratorElement, "type-link", definitionName);
   }

   /**
    * A missing child or a child without a target-path is skipped without a message.
    */
   private void setUpdateFlagForChildElement(Element propertiesRoot, Element parentElement, String tagName, String definitionName)
   {
      Element child = parentElement.getChild(tagName);

      if (child == null) return;

      String path = child.getAttributeValue("target-path");

      if (path != null)
         setRequiresUpdateFlag(propertiesRoot, path, definitionName, "Setting binary decorator update flag");
   }

   /**
    * Evaluates pathToNode as an XPath relative to propertiesRoot; a missing node is reported
    * rather than thrown, and an invalid expression is reported as fatal.
    */
   private void setRequiresUpdateFlag(Element propertiesRoot, String pathToNode, String definitionName, String debugText)
   {
      try
      {
         XPath xpath = XPath.newInstance(pathToNode);
         Element targetNode = (Element) xpath.selectSingleNode(propertiesRoot);
         if (targetNode == null)
         {
            interaction.reportUnableToLocateCoreTargetElement(definitionName, pathToNode, "Setting 'Requires Update' Flag");
         }
         else
         {
            targetNode.setAttribute("requires-update", "true");
         }
      }
      catch (JDOMException e)
      {
         interaction.reportFatalError("expression: '" + pathToNode + "' for " + debugText + " is not a valid path.", e);
      }
   }

   /**
    * Depth-first over the whole subtree, including startingNode itself; every element whose
    * target-path and target-attribute both equal the given strings exactly gets the attribute, not
    * just the first match.
    */
   private void setAttributeOnLinkedPropertyRecursively(Element startingNode, String attribute, String value, String targetPath, String targetAttribute)
   {
      // search current node
      String actualTargetPath = startingNode.getAttributeValue("target-path");
      String actualTargetAttribute = startingNode.getAttributeValue("target-attribute");
      if (actualTargetPath != null && actualTargetAttribute != null &&
          targetPath.equals(actualTargetPath) && targetAttribute.equals(actualTargetAttribute))
      {
         // found it; set the attribute
         startingNode.setAttribute(attribute, value);
      }

      // continue looking deeper
      for (Iterator iterator = startingNode.getChildren().iterator(); iterator.hasNext();)
      {
         Element childElement = (Element) iterator.next();
         setAttributeOnLinkedPropertyRecursively(childElement, attribute, value, targetPath, targetAttribute);
      }
   }

   /**
    * Validates that the core's block definition is for the same Microblock as that of the logic builder's
    * microblock definition.
    */
   private void ensureCorrectDefinition(Element coresDefinitionElement, Element logicBuilderDefinitionRoot)
   {
      String blockReferenceName = coresDefinitionElement.getAttributeValue("reference-name").toLowerCase();
      String logicBuilderReferenceName = logicBuilderDefinitionRoot.getAttributeValue("reference-name").toLowerCase();

      if (!blockReferenceName.equals(logicBuilderReferenceName))
         throw new RuntimeException("Block definition and logic builder definition reference names do not match: " + blockReferenceName + " -> " + logicBuilderReferenceName);
   }

   /**
    * Strip the file extension from the name and return it as the microblock definition name.
    */
   private String getDefinitionNameFromFileName(String fileName)
   {
      String name = fileName;

      // Cuts at the last dot only; for example "pid.v2.xml" gives "pid.v2", and a name with no dot
      // is returned unchanged.
      int indexOfDot = name.lastIndexOf('.');
      if (indexOfDot == -1)
         return name;

      return name.substring(0, indexOfDot);
   }

   /**
    * The compiler directory is optional; its conditional-definition and xdata children may each
    * carry a switch naming a property.
    */
   private void processCompilerInfoForFlags(Element logicBuilderDirectory, Element editorDefinitionRoot, String definitionName)
   {
      Element compilerRoot = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "compiler");

      if (compilerRoot == null) return;

      Element conditionalDefinitionElement = compilerRoot.getChild("conditional-definition");
      setDesignTimeOnlyOnConditionalSwitchPath(conditionalDefinitionElement, editorDefinitionRoot, definitionName, "conditional definition");

      Element xDataElement = compilerRoot.getChild("xdata");
      setDesignTimeOnlyOnConditionalSwitchPath(xDataElement, editorDefinitionRoot, definitionName, "conditional xdata");
   }

   /**
    * Requires both the switch's target-path and target-attribute; only design-time-editable-only
    * is set here, not overrides-disallowed.
    */
   private void setDesignTimeOnlyOnConditionalSwitchPath(Element conditionalDefinitionElement, Element editorDefinitionRoot, String definitionName, String debugText)
   {
      if (conditionalDefinitionElement == null)
         return;

      Element switchElement = conditionalDefinitionElement.getChild("switch");
      if (switchElement == null)
         return;

      String targetPath = switchElement.getAttributeValue("target-path");
      String targetAttribute = switchElement.getAttributeValue("target-attribute");
      if (targetPath != null && targetAttribute != null)
      {
         setAttributeOnLinkedPropertyRecursively(editorDefinitionRoot, "design-time-editable-only", "true", targetPath, targetAttribute);
      }
   }

   /**
    * Each child of the edit-privilege well-known property names a target path and attribute;
    * matching editor elements get overrides-disallowed.
    */
   private void processEditPrivileges(Element logicBuilderDirectory, Element editorDefinitionRoot, String definitionName)
   {
      Element wellKnownPropertiesRoot = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "well-known-properties");
      Element editPrivilegeRoot = JDomUtility.getChild(wellKnownPropertiesRoot, "property", "name", WellKnownPropertyConstants.EDIT_PRIVILEGE.getName());

      List children = editPrivilegeRoot.getChildren();
      for (Iterator iterator = children.iterator(); iterator.hasNext();)
      {
         Element editPrivilegeElement = (Element) iterator.next();
         String targetPath = editPrivilegeElement.getAttributeValue("target-path");
         String targetAttribute = editPrivilegeElement.getAttributeValue("target-attribute");

         setAttributeOnLinkedPropertyRecursively(editorDefinitionRoot, "overrides-disallowed", "true", targetPath, targetAttribute);
      }
   }

   /**
    * Process all of the external links for the microblock definition.  This is the chunk of
    * logic that looks at the external-links element in the Logic Builder XML (inside the editor
    * definition part of the XML).
    */
   private void handleExternalLinks(Element logicBuilderDefinitionRoot, Element logicBuilderDirectory, Element completeCBs, String definitionName)
   {
      List<ExternalLink> externalLinks = MicroblockDefinitionReader.readExternalLinks(logicBuilderDirectory);
      if (externalLinks == null || externalLinks.isEmpty())
         return;

      for (Iterator<ExternalLink> iterator = externalLinks.iterator(); iterator.hasNext();)
      {
         ExternalLink externalLink = iterator.next();

         // find destination; this is the insertion point in the logic builder definition
         Element destinationElement = getTargetElement(logicBuilderDefinitionRoot, externalLink.getDestinationPath(), definitionName);

         // find source
         Element sourceElement = getTargetElement(completeCBs, externalLink.getSourcePath(), definitionName);

         // copy the source element
         sourceElement = (Element) sourceElement.clone();

         // insert the copy into the destination
         if (destinationElement.getChildren().size() > 1)
         {
            throw new RuntimeException("External links can not have any peers under the destination! " +
                                       "Otherwise, we won't know which child to delete in MicroblockDefinitionWriter!");
         }
         destinationElement.addContent(sourceElement);
      }
   }

   /**
    * Evaluates targetPath as an XPath relative to whereToSearch and never returns null: invalid
    * expressions, non-element results (the failed cast is caught) and no match all end in a
    * RuntimeException naming the path and definition.
    */
   public static Element getTargetElement(Element whereToSearch, String targetPath, String definitionName)
   {
      Element target = null;
      try
      {
         XPath xPath = XPath.newInstance(targetPath);

         target = (Element) xPath.selectSingleNode(whereToSearch);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      if (target == null)
      {
         throw new RuntimeException("Failed to locate target node at '" + targetPath + "' for " + definitionName);
      }

      return target;
   }

   /**
    * Sets the attribute named by the path on the element it selects; a missing element throws from
    * getTargetElement.
    */
   private void setTargetPropertyValue(Element whereToStart, Path targetPathToProperty, String newValue, String definitionName)
   {
      Element targetElement = getTargetElement(whereToStart, targetPathToProperty.getPath(), definitionName);
                                           
      targetElement.setAttribute(targetPathToProperty.getAttribute(), newValue);
   }
}
