/*
 * Upgrades a program marked version 2, 2.0 or 2.1. It parses source.xml and makes the first value
 * set the default, creating one named "Default" if there is none. Every microblock's value-set
 * child is then pointed at that default, both at top level and inside each multiblock logic block.
 * Graphic properties that lack an id get one resolved from their microblock reference name.
 * Finally, source.xml and an info.xml marked "3" are written over the original; a missing source
 * entry or any exception yields null.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeFromVersion2 implements UpgradeFromVersion
{

  /**
   * Value of the value set created when the value-sets directory has no value-set child.
   */
  public static final String DEFAULT_VALUE_SET_NAME = "Default";

  public boolean canUpgradeVersion(String version)
  {
    // Only these three exact strings match.
    return "2".equals(version) || "2.0".equals(version) || "2.1".equals(version);
  }

  public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
  {
    EntryInputStreamInfo entry = dataInputter.getInputStream("source.xml");
    if (entry == null) {
      return null;
    }
    try {
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = builder.build(entry.inputStream);
      Element rootElement = doc.getRootElement();
      // Value sets are corrected first so that the name the microblocks are pointed at below
      // exists.
      String defaultValueSetName = correctValueSets(rootElement);
      convertMicroblockValueSets(rootElement, defaultValueSetName);
      convertMultiblockValueSets(rootElement, defaultValueSetName);
      correctGraphicProperties(rootElement);
      return save(doc, dataInputter);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns the default's value. Example: if the first value-set has value "Winter", it gains
   * is-default="true" and "Winter" is returned. With no value-set child, a new "Default" set is
   * appended and "Default" is returned. Only the first child is marked; later value sets are left
   * as they were.
   */
  private String correctValueSets(Element rootElement)
  {
    final Element valueSetsElement =
      JDomUtility.getChild(rootElement, "DIR", "reference-name", "value-sets");
    Element valueSetChild = valueSetsElement.getChild("value-set");
    if (valueSetChild == null) {
      valueSetChild = new Element("value-set");
      valueSetChild.setAttribute("value", DEFAULT_VALUE_SET_NAME);
      valueSetChild.setAttribute("is-default", "true");
      valueSetsElement.addContent(valueSetChild);
    } else {
      // An existing first value set keeps its own value, and microblocks are pointed at it.
      valueSetChild.setAttribute("is-default", "true");
    }
    return valueSetChild.getAttributeValue("value");
  }

  /**
   * Overwrites the reference-name on each microblock's value-set child, replacing whatever set it
   * named before.
   */
  private void convertMicroblockValueSets(Element parentElement, String defaultValueSetName)
  {
    final Element microblocksElement =
      JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");
    for(Element microblockElement : (Iterable<Element>)microblocksElement.getChildren("microblock")) {
      final Element valueSetElement = microblockElement.getChild("value-set");
      valueSetElement.setAttribute("reference-name", defaultValueSetName);
    }
  }

  private void convertMultiblockValueSets(Element rootElement, String defaultValueSetName)
  {
    final Element multiblocksElement =
      JDomUtility.getChild(rootElement, "DIR", "reference-name", "multiblocks");
    if (multiblocksElement == null) {
      return;
    }
    final List<Element> multiblocks = multiblocksElement.getChildren("multiblock-definition");
    // Microblocks nested in each multiblock's logic block are pointed at the same default as the
    // top-level ones.
    for (Element multiblockElement : multiblocks) {
      Element logicBlockElement = multiblockElement.getChild("logic-block");
      convertMicroblockValueSets(logicBlockElement, defaultValueSetName);
    }
  }

  private DataInputter save(Document sourceDocument, DataInputter dataInputter)
  {
    OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
    UpgradeService.overrideXML(overridingDataInputter, sourceDocument, "source.xml");
    // The info document records version "3" as the result of this step.
    Document infoDocument = UpgradeService.updateVersion(dataInputter, "3");
    UpgradeService.overrideXML(overridingDataInputter, infoDocument, "info.xml");
    return overridingDataInputter;
  }

  private void correctGraphicProperties(Element rootElement)
  {
    Element graphicPropertyDirectory =
      JDomUtility.getChild(rootElement, "DIR", "reference-name", "graphic-properties");
    if (graphicPropertyDirectory == null) {
      return;
    }
    final List<Element> graphicPropertyElements = graphicPropertyDirectory.getChildren("property");
    // Each property is handled on its own; one that cannot be resolved does not stop the rest.
    for (Element graphicPropertyElement : graphicPropertyElements) {
      processPropertyHolder(rootElement, graphicPropertyElement);
    }
  }

  /**
   * A property that already has an id is left alone. One without an id gets the unique-id that its
   * microblock-reference-name resolves to. If the name does not resolve, the property stays
   * without an id, and microblock-reference-name is kept either way.
   */
  private void processPropertyHolder(Element rootElement, Element graphicPropertyElement)
  {
    final String currentId = graphicPropertyElement.getAttributeValue("id");
    if (currentId == null) {
      final String microblockReferenceName = graphicPropertyElement.getAttributeValue("microblock-reference-name");
      if (microblockReferenceName == null) {
        return;
      }
      final String id = UpgradeFromVersion1.getMicroblockIDFromControlProgram(rootElement, microblockReferenceName);
      if (id != null) {
        graphicPropertyElement.setAttribute("id", id);
      }
    }
  }
}
