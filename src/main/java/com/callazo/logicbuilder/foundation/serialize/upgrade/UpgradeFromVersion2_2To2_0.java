/*
 * Rearranges the entries of a version 2.2 archive into the 2.0 layout. Entries whose names begin
 * with the equipment file name, with its extension removed and case ignored, are moved into an
 * equipment folder. Entries under source/ are moved to the top level: info.xml is rewritten as
 * version "2.0", and source.xml has the source/ prefix stripped from its resource entry paths.
 * Every change is recorded in one OverridingDataInputter over the original. Entry names are always
 * taken from the original inputter, so renames made in the first pass do not change what the
 * second pass sees.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Utility;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeFromVersion2_2To2_0 implements UpgradeFromVersion
{

  public boolean canUpgradeVersion(String version)
  {
    // Only the exact string "2.2" matches.
    return "2.2".equals(version);
  }

  public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
  {
    // remove the file extension
    equipmentFileName = Utility.getFileNameMinusExtension(equipmentFileName);
    OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);

    // process any entries starting with the equipment name; these are moved into a folder called
    // "equipment".
    Iterator<String> iterator = dataInputter.getEntryNames().iterator();
    String entryName;
    while(iterator.hasNext()) {
      entryName = iterator.next();
      // This prefix match ignores case, like the renames below which compare names
      // case-insensitively.
      if(entryName.regionMatches(true, 0, equipmentFileName, 0, equipmentFileName.length())) {
        upgradeCompiledEntries(equipmentFileName, dataInputter, overridingDataInputter, entryName);
      }
    }

    // process all entries in the source folder; these are moved out of that folder.
    iterator = dataInputter.getEntryNames().iterator();
    while(iterator.hasNext()) {
      entryName = iterator.next();
      // Unlike the equipment match, this prefix test is case-sensitive.
      if(entryName.startsWith("source/")) {
        upgradeLogicBuildeEntries(dataInputter, overridingDataInputter, entryName);
      }
    }

    return overridingDataInputter;
  }

  /**
   * Example with equipment name "Pump": "PUMP.xml" becomes equipment/equipment.xml, "pump.png"
   * becomes equipment/equipment.png, and "Pump_data.bin" becomes equipment/Pump_data.bin.
   */
  private void upgradeCompiledEntries(String equipmentFileName, DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String oldEntryName)
  {
    final String newEntryName;
    if(oldEntryName.equalsIgnoreCase(equipmentFileName + ".xml")) {
      newEntryName = "equipment/equipment.xml";
    } else if(oldEntryName.equalsIgnoreCase(equipmentFileName +".png")) {
      newEntryName = "equipment/equipment.png";
    } else {
      // any other entry keeps its name inside the equipment folder
      newEntryName = "equipment/" + oldEntryName;
    }
    UpgradeService.renameEntry(sourceDataInputter, overridingDataInputter, oldEntryName, newEntryName);
  }

  private void upgradeLogicBuildeEntries(DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String entryName)
  {
    // Only the leading "source/" is cut, so "source/images/a.png" becomes "images/a.png" and
    // nested folders are kept.
    String entryMinusPrefix = entryName.substring("source/".length());
    if(entryMinusPrefix.equals("info.xml")) {
      // The new info.xml is built by updateVersion from the original inputter and stored at top
      // level; the source/ copy is then removed so only one info.xml remains.
      Document infoDocument = UpgradeService.updateVersion(sourceDataInputter, "2.0");
      UpgradeService.overrideXML(overridingDataInputter, infoDocument, entryMinusPrefix);
      overridingDataInputter.removeEntry(entryName);
    } else if(entryMinusPrefix.equals("source.xml")) {
      upgradeSourceDocument(sourceDataInputter, entryName, overridingDataInputter, entryMinusPrefix);
    } else {
      // Every other entry under source/ is renamed to its path without the prefix.
      UpgradeService.renameEntry(sourceDataInputter, overridingDataInputter, entryName, entryMinusPrefix);
    }
  }

  /**
   * Reads the source/ copy of source.xml, rewrites its resource paths, writes the result at the
   * top level and removes the old entry.
   */
  private void upgradeSourceDocument(DataInputter sourceDataInputter, String entryName, OverridingDataInputter overridingDataInputter, String newEntryName)
  {
    Document document = getDocument(sourceDataInputter, entryName);
    upgradeResources(document);
    UpgradeService.overrideXML(overridingDataInputter, document, newEntryName);
    overridingDataInputter.removeEntry(entryName);
  }

  /**
   * Returns null when the entry is missing or cannot be parsed, after printing any exception.
   */
  private Document getDocument(DataInputter sourceDataInputter, String entryName)
  {
    try {
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      EntryInputStreamInfo info = sourceDataInputter.getInputStream(entryName);
      if(info == null) {
        return null;
      }
      Document doc = builder.build(info.inputStream);
      return doc;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Returns true if any resource entry was rewritten. Example: an entry "source/logo.png" becomes
   * "logo.png", matching where upgradeLogicBuildeEntries moves that file. Entries without the
   * prefix are left unchanged.
   */
  private boolean upgradeResources(Document sourceDocument)
  {
    Element resourcesDirectorElement = JDomUtility.getChild(sourceDocument.getRootElement(), "DIR", "reference-name", "resources");
    if(resourcesDirectorElement == null) {
      return false;
    }
    boolean madeChanges = false;
    for(Element resourceElement : (Iterable<Element>)resourcesDirectorElement.getChildren("resource")) {
      String resourceEntry = resourceElement.getAttributeValue("entry");
      if(resourceEntry.startsWith("source/")) {
        resourceEntry = resourceEntry.substring("source/".length());
        resourceElement.setAttribute("entry", resourceEntry);
        madeChanges = true;
      }
    }
    return madeChanges;
  }
}
