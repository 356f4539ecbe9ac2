/*
 * Upgrades a saved program marked version 1 or 1.0. It parses the source.xml entry and rewrites
 * each target link under the edit-order and execution-order directories so that it names its
 * microblock by unique id instead of by reference-name. It then writes the changed source and an
 * info document marked version "2" over the original inputter. Microblock lookup searches the
 * root's microblocks first, then each multiblock definition's logic block. That lookup is public
 * and static so the version-2 upgrader can reuse it. A missing source entry or any exception
 * yields null.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeFromVersion1 implements UpgradeFromVersion
{

  public boolean canUpgradeVersion(String version)
  {
    // Only the exact strings "1" and "1.0" match; a null version gives false because the literal
    // is the receiver of equals.
    return "1".equals(version) || "1.0".equals(version);
  }

  public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
  {
    // Without a source.xml entry there is nothing to convert, so the caller gets null rather than
    // the unchanged inputter.
    EntryInputStreamInfo entry = dataInputter.getInputStream("source.xml");
    if(entry == null) {
      return null;
    }
    try {
      SAXBuilder builder = new SAXBuilder();
      // With external general and parameter entities turned off, the parser does not fetch outside
      // content that the XML names.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      Document doc = builder.build(entry.inputStream);
      Element rootElement = doc.getRootElement();
      Element editOrderElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "edit-order");
      // Either directory may be absent; convertLinks returns at once for a null parent.
      convertLinks(rootElement, editOrderElement);
      Element executionOrderElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "execution-order");
      convertLinks(rootElement, executionOrderElement);
      return save(doc, dataInputter);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private DataInputter save(Document sourceDocument, DataInputter dataInputter)
  {
    // Both overrides go into one wrapper over the original; info.xml is rebuilt from the original
    // inputter with version "2", which UpgradeFromVersion2 accepts.
    OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
    UpgradeService.overrideXML(overridingDataInputter, sourceDocument, "source.xml");
    Document infoDocument = UpgradeService.updateVersion(dataInputter, "2");
    UpgradeService.overrideXML(overridingDataInputter, infoDocument, "info.xml");
    return overridingDataInputter;
  }

  private void convertLinks(Element rootElement, Element linkParent)
  {
    if(linkParent == null) {
      return;
    }
    // An explicit iterator is used so that iterator.remove can drop an unmatched target during the
    // walk.
    for(Iterator<Element> iterator = linkParent.getChildren("target").iterator(); iterator.hasNext();) {
      final Element linkElement = iterator.next();
      final String referenceName = linkElement.getAttributeValue("reference-name");
      final String uniqueIDText = getMicroblockIDFromControlProgram(rootElement, referenceName);
      // The old attribute is removed before the id is set, so a converted target never carries
      // both forms. If no microblock matches, the target is dropped, as readers skip unknown ids.
      linkElement.removeAttribute("reference-name");
      if(uniqueIDText == null) {
        iterator.remove();
      } else {
        linkElement.setAttribute("id", uniqueIDText);
      }
    }
  }

  /**
   * Returns the unique-id of the first microblock whose reference-name equals the sought name, or
   * null. Example: with no match at the root, the first multiblock's logic block gives null, then
   * a second one holding microblock "AI1" with unique-id "17" returns "17" and the loop stops.
   */
  public static String getMicroblockIDFromControlProgram(final Element rootElement, final String soughtReferenceName)
  {
    String id = getMicroblockID(rootElement, soughtReferenceName);
    if (id == null) {
      final Element multiblocksElement =
        JDomUtility.getChild(rootElement, "DIR", "reference-name", "multiblocks");
      if (multiblocksElement != null) {
        final Iterator<Element> iterator = multiblocksElement.getChildren("multiblock-definition").iterator();
        while (iterator.hasNext() && id == null) {
          final Element multiblockElement = iterator.next();
          final Element logicBlockElement = multiblockElement.getChild("logic-block");
          id = getMicroblockID(logicBlockElement, soughtReferenceName);
        }
      }
    }
    return id;
  }

  private static String getMicroblockID(final Element parentElement, final String soughtReferenceName)
  {
    final Element microblocksElement =
      JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");
    // The first matching microblock wins and later duplicates are ignored; calling equals on the
    // sought name means a microblock without reference-name never matches.
    for(Element microblockElement : (Iterable<Element>)microblocksElement.getChildren("microblock")) {
      final String referenceName = microblockElement.getAttributeValue("reference-name");
      if(soughtReferenceName.equals(referenceName)) {
        final String idText = microblockElement.getAttributeValue("unique-id");
        return idText;
      }
    }
    return null;
  }

}
