/*
 * Moves a version 4 archive to the version 5 layout, mostly by renaming entries rather than
 * changing their content. upgrade walks every entry name of the original inputter and writes into
 * one OverridingDataInputter. Entries under "equipment/" are renamed after the equipment file
 * name, and every other entry moves under "source/". info.xml is replaced by a version 5.0
 * document, and source.xml has each resource entry path prefixed with "source/" before it moves.
 * Each move adds the new name and removes the old one from the overriding view.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Utility;

import java.io.DataInputStream;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeFromVersion4 implements UpgradeFromVersion
{
    public boolean canUpgradeVersion(String version)
    {                                   
        return "4.0".equals(version) || "4".equals(version);
    }

    public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
    {
        // The name is reduced by Utility.getFileNameMinusExtension once, so that every compiled
        // entry is renamed from the same base.
        equipmentFileName = Utility.getFileNameMinusExtension(equipmentFileName);
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);

        // Names come from the original inputter, so entries added to the overriding view during
        // the loop are not visited again.
        for(String entryName: dataInputter.getEntryNames())
        {
            if (entryName.startsWith("equipment/"))
                upgradeCompiledEntries(equipmentFileName, dataInputter, overridingDataInputter, entryName);
            else
                upgradeLogicBuildeEntries(dataInputter, overridingDataInputter, entryName);
        }
        return overridingDataInputter;
    }

    private void upgradeLogicBuildeEntries(DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String entryName)
    {
        String newEntryName = "source/" + entryName;

        // info.xml is regenerated rather than copied so that it carries version 5.0. It is written
        // at "source/info.xml" and the top-level name is removed.
        if (entryName.equals("info.xml"))
        {
            //Update version
            Document infoDocument = UpgradeService.updateVersion(sourceDataInputter, "5.0");
            UpgradeService.overrideXML(overridingDataInputter, infoDocument, newEntryName);
            overridingDataInputter.removeEntry(entryName);
        } else if (entryName.equals("source.xml"))
        {
            upgradeSourceDocument(sourceDataInputter, entryName, overridingDataInputter, newEntryName);
        }
        else
        {
            renameEntry(sourceDataInputter, overridingDataInputter, entryName, newEntryName);
        }
    }

    /**
     * Resource paths are rewritten before saving because this same upgrade moves the resources
     * they point to under "source/".
     */
    private void upgradeSourceDocument(DataInputter sourceDataInputter, String entryName, OverridingDataInputter overridingDataInputter, String newEntryName)
    {
        Document document = getDocument(sourceDataInputter, entryName);
        upgradeResources(document);
        UpgradeService.overrideXML(overridingDataInputter, document, newEntryName);
        overridingDataInputter.removeEntry(entryName);
    }

    /**
     * Parses one entry with external entities disabled. Returns null if the entry is missing, or
     * if parsing throws, in which case the exception is printed.
     */
    private Document getDocument(DataInputter sourceDataInputter, String entryName)
    {
        try
        {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            EntryInputStreamInfo info = sourceDataInputter.getInputStream(entryName);
            if (info == null)
                return null;
            Document doc = builder.build(info.inputStream);
            return doc;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An extension of "native" goes through getNativeEntryName; any other extension e gives the
     * equipment name plus "." plus e. Example: with equipment name "Plant", "equipment/ctrl.bin"
     * whose extension is "bin" becomes "Plant.bin".
     */
    private void upgradeCompiledEntries(String equipmentFileName, DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String oldEntryName)
    {
        String baseName = getFileNameFromEntryPath(oldEntryName);
        String extension = Utility.getFileNameExtension(baseName);
        String newEntryName;
        if (".native".equals("." + extension))
            newEntryName = getNativeEntryName(equipmentFileName, baseName);
        else
            newEntryName = equipmentFileName + "." + extension;

        renameEntry(sourceDataInputter, overridingDataInputter, oldEntryName, newEntryName);
    }

    /**
     * Strips only up to the first slash, so "equipment/a/b.x" gives "a/b.x".
     */
    private String getFileNameFromEntryPath(String entryName)
    {
        int indexOfSlash = entryName.indexOf('/');
        if (indexOfSlash == -1)
            return entryName;
        return entryName.substring(indexOfSlash + 1);
    }

    /**
     * Keeps everything from the last underscore onward and replaces the part before it with the
     * equipment name; a name without an underscore is returned unchanged. Example: ("Plant",
     * "ctrl_fr.native") gives "Plant_fr.native".
     */
    private String getNativeEntryName(String equipmentName, String nativeFileBaseName)
    {
        int indexOfLastUnderscore = nativeFileBaseName.lastIndexOf('_');
        if (indexOfLastUnderscore == -1)
            return nativeFileBaseName;
        String languageCodePlusExtension = nativeFileBaseName.substring(indexOfLastUnderscore);
        return equipmentName + languageCodePlusExtension;
    }

    /**
     * Copies the whole entry into memory and adds it under the new name. If reading throws, the
     * exception is printed and the old entry stays where it was.
     */
    private void renameEntry(DataInputter sourceDataInputter, OverridingDataInputter overridingDataInputter, String oldEntryName, String newEntryName)
    {
        try
        {
            EntryInputStreamInfo entry = sourceDataInputter.getInputStream(oldEntryName);
            // A single read() may return fewer bytes than entry.size, so the buffer is filled
            // completely.
            byte[] bytes = new byte[entry.size];
            new DataInputStream(entry.inputStream).readFully(bytes);
            overridingDataInputter.overrideEntry(newEntryName, bytes);
            overridingDataInputter.removeEntry(oldEntryName);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: a resource whose entry is "img.png" becomes "source/img.png". Returns true if at
     * least one resource element was rewritten, and false if there is no resources directory or it
     * has no resource children.
     */
    private boolean upgradeResources(Document sourceDocument)
    {
        Element resourcesDirectorElement = JDomUtility.getChild(sourceDocument.getRootElement(), "DIR", "reference-name", "resources");
        if (resourcesDirectorElement == null)
            return false;

        boolean madeChanges = false;
        for (Iterator iterator = resourcesDirectorElement.getChildren("resource").iterator(); iterator.hasNext();)
        {
            Element resourceElement = (Element)iterator.next();
            String resourceEntry = resourceElement.getAttributeValue("entry");
            resourceEntry = "source/" + resourceEntry;
            resourceElement.setAttribute("entry", resourceEntry);
            madeChanges = true;
        }
        return madeChanges;
    }
}
