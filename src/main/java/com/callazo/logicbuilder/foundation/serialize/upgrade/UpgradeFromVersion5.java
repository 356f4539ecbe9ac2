/*
 * Renames the value set "Default_en" to "Default" in source/source.xml and moves the archive to
 * version 6.0. upgradeValueSets first renames the set in the value-sets directory. Only if that
 * succeeds are the microblock references renamed, at top level and inside each multiblock's
 * logic-block, and the document written back. The version bump in "source/info.xml" happens
 * whether or not any value set was renamed.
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

public class UpgradeFromVersion5 implements UpgradeFromVersion
{
    /**
     * New name given to the renamed set and written into matching microblock references.
     */
    public static final String DEFAULT_VALUE_SET_NAME = "Default";
    /**
     * Name looked up in the value-sets directory and in microblock value-set references.
     */
    public static final String OLD_DEFAULT_VALUE_SET_NAME = "Default_en";

    public boolean canUpgradeVersion(String version)
    {
        return "5.0".equals(version);
    }

    public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
    {
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
        upgradeValueSets(dataInputter, overridingDataInputter);

        //Update version
        Document document = UpgradeService.updateVersion(dataInputter, "6.0");
        UpgradeService.overrideXML(overridingDataInputter, document, "source/info.xml");

        return overridingDataInputter;
    }

    private void upgradeValueSets(DataInputter dataInputter, OverridingDataInputter overridingDataInputter)
    {
        String entry = "source/source.xml";
        Document document = getDocument(dataInputter, entry);
        Element rootElement = document.getRootElement();

        // When there is no value-sets directory or no "Default_en" set, the method returns before
        // touching any references, and source.xml keeps its original content.
        if (!correctValueSets(rootElement))
            return;
        correctValueSetsForMicroblocks(rootElement);

        correctValueSetsInsideMultiblocks(rootElement);

        UpgradeService.overrideXML(overridingDataInputter, document, entry);
    }

    /**
     * Parses one entry with external entities disabled; returns null if the entry is missing or
     * parsing throws, after printing the exception.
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

    private boolean correctValueSets(Element rootElement)
    {
        Element valueSetsElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "value-sets");
        if (valueSetsElement == null)
            return false;

        Element defaultEnValueSetElement = JDomUtility.getChild(valueSetsElement, "value-set", "value",  OLD_DEFAULT_VALUE_SET_NAME);
        if (defaultEnValueSetElement == null)
            return false;

        defaultEnValueSetElement.setAttribute("value", DEFAULT_VALUE_SET_NAME);
        return true;
    }

    /**
     * Renames at most one value-set per microblock, the one JDomUtility.getChild returns for
     * reference-name "Default_en". Used for the root and for each multiblock's logic-block.
     */
    private void correctValueSetsForMicroblocks(Element parentElement)
    {
        Element microblocksRoot = JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");
        if (microblocksRoot == null)
            return;

        Iterator iterator = microblocksRoot.getChildren("microblock").iterator();
        while(iterator.hasNext())
        {
            Element microblockElement = (Element)iterator.next();
            Element oldValueSet = JDomUtility.getChild(microblockElement, "value-set", "reference-name", OLD_DEFAULT_VALUE_SET_NAME);
            if (oldValueSet != null)
                oldValueSet.setAttribute("reference-name", DEFAULT_VALUE_SET_NAME);
        }
    }

    private void correctValueSetsInsideMultiblocks(Element rootElement)
    {
        Element multiblocksRoot = JDomUtility.getChild(rootElement, "DIR", "reference-name", "multiblocks");
        if (multiblocksRoot == null)
            return;

        // Every child of the multiblocks directory is visited, whatever its element name; children
        // without a logic-block are skipped.
        Iterator iterator = multiblocksRoot.getChildren().iterator();
        while(iterator.hasNext())
        {
            Element multiblockElement = (Element)iterator.next();
            Element logicBlockElement = multiblockElement.getChild("logic-block");
            if (logicBlockElement != null)
                correctValueSetsForMicroblocks(logicBlockElement);
        }
    }

}
