/*
 * Rewrites the source.xml entry of a version 3 archive into the version 4 layout, where each old
 * value set is split into one value set per locale. upgrade parses the XML and builds the new
 * value-set list from the old value sets and the locales directory. It writes that list back, then
 * moves every microblock's per-locale data, at top level and inside multiblocks, under the new
 * names. The NewValueSetInfo list built first is the shared lookup from old name plus locale to
 * new name, so it must exist before either conversion runs. save then layers the rewritten
 * source.xml and an info.xml at version 4.0 over the original inputter.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class UpgradeFromVersion3 implements UpgradeFromVersion
{


    /**
     * Accepts both "3" and "3.0" as the stored version string; any other value, including null,
     * gives false.
     */
    public boolean canUpgradeVersion(String version)
    {
        return "3".equals(version) || "3.0".equals(version);
    }

    /**
     * Returns an inputter that overrides source.xml and info.xml. It returns null when the archive
     * has no source.xml, or when parsing or conversion throws; the exception is printed, not
     * rethrown. The equipment file name is not used here.
     */
    public DataInputter upgrade(DataInputter dataInputter, String equipmentFileName)
    {
        EntryInputStreamInfo entry = dataInputter.getInputStream("source.xml");
        if (entry == null)
            return null;

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // External general and parameter entities are switched off, so the parser does not
            // fetch or expand outside content while reading the archive XML.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            Document doc = builder.build(entry.inputStream);
            Element rootElement = doc.getRootElement();

            Element information = JDomUtility.getChild(rootElement, "DIR", "reference-name", "information");

            // The metric flag is stored once, on the information directory, and is copied onto
            // every new value-set element; a missing attribute counts as false.
            boolean isMetric = JDomUtility.getAttributeAsBoolean(information, "metric", false);

            // Must run first: it rewrites the value-sets directory and returns the lookup list
            // that both conversions below search.
            List<NewValueSetInfo> newValueSetInfoList = correctValueSets(rootElement, isMetric);
            convertMicroblockValueSets(rootElement, newValueSetInfoList);
            convertMultiblockValueSets(rootElement, newValueSetInfoList);

            return save(doc, dataInputter);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Old value sets and locales are read before anything is written, because writeOutNewValueSets
     * removes the locales directory and clears the value sets these reads depend on.
     */
    private List<NewValueSetInfo> correctValueSets(Element rootElement, boolean isMetric)
    {
        List<OldValueSetInfo> valueSetInfos = readInValueSets(rootElement);
        List<String> locales = readInLocales(rootElement);
        List<NewValueSetInfo> newValueSetInfos = mergeValueSetsAndLocales(valueSetInfos, locales);
        writeOutNewValueSets(rootElement, newValueSetInfos, isMetric);
        return newValueSetInfos;
    }

    private List<OldValueSetInfo> readInValueSets(Element rootElement)
    {
        List<OldValueSetInfo> valueSetInfos = new ArrayList<OldValueSetInfo>();
        Element valueSetsElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "value-sets");

        // Each value-set child yields one OldValueSetInfo in document order; that order later
        // decides naming order and the fallback default.
        Iterator valueSetIterator = valueSetsElement.getChildren("value-set").iterator();
        while(valueSetIterator.hasNext())
        {
            Element valueSetElement = (Element)valueSetIterator.next();
            String name = valueSetElement.getAttributeValue("value");
            String description = valueSetElement.getAttributeValue("description");
            boolean isDefault = JDomUtility.getAttributeAsBoolean(valueSetElement, "is-default", false);
            valueSetInfos.add(new OldValueSetInfo(name, description, isDefault));
        }
        return valueSetInfos;
    }

    private List<String> readInLocales(Element rootElement)
    {
        List<String> locales = new ArrayList<String>();
        Element localesElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "locales");
        // The locales directory is optional. Without it the list is empty, and
        // mergeValueSetsAndLocales then produces no value sets at all.
        if (localesElement != null)
        {
            Iterator localeElementIterator = localesElement.getChildren("locale").iterator();
            while(localeElementIterator.hasNext())
            {
                Element localeElement = (Element)localeElementIterator.next();
                String localeName = localeElement.getAttributeValue("value");
                locales.add(localeName);
            }
        }
        return locales;
    }

    /**
     * Produces one NewValueSetInfo for each pair of old value set and locale, with value sets in
     * the outer loop. Example: old sets "Default" (default) and "Summer" with locales "en" and
     * "fr" give "Default", "Default_fr", "Summer_en", "Summer_fr" in that order, and "Default"
     * becomes the default.
     */
    private List<NewValueSetInfo> mergeValueSetsAndLocales(List<OldValueSetInfo> valueSets, List<String> locales)
    {
        List<NewValueSetInfo> newValueSetInfoList = new ArrayList<NewValueSetInfo>();

        NewValueSetInfo defaultValueSetInfo = null;

        Iterator<OldValueSetInfo> valueSetIterator = valueSets.iterator();
        while(valueSetIterator.hasNext())
        {
            OldValueSetInfo oldValueSetInfo = valueSetIterator.next();

            Iterator<String> localeIterator = locales.iterator();
            while(localeIterator.hasNext())
            {
                String localeString = localeIterator.next();
                String newName = generateUniqueValueSetName(newValueSetInfoList, oldValueSetInfo, localeString);
                NewValueSetInfo newValueSetInfo= new NewValueSetInfo(newName, oldValueSetInfo, localeString);
                newValueSetInfoList.add(newValueSetInfo);
                // Only the first locale of the first old set flagged as default is remembered, so
                // at most one new value set is picked here.
                if (oldValueSetInfo.isDefault && (defaultValueSetInfo == null))
                    defaultValueSetInfo = newValueSetInfo;
            }
        }

        // If no old set was flagged default, the first generated entry becomes the default
        // instead; an empty list gets no default.
        if (defaultValueSetInfo != null)
            defaultValueSetInfo.newIsDefault = true;
        else if (!newValueSetInfoList.isEmpty())
            newValueSetInfoList.get(0).newIsDefault = true;
        return newValueSetInfoList;
    }

    /**
     * Names are checked only against entries already added, so earlier pairs keep their plain
     * names and later clashes get a numeric suffix.
     */
    private String generateUniqueValueSetName(List<NewValueSetInfo> newValueSetInfoList, OldValueSetInfo oldValueSetInfo,
                                              String localeString)
    {
        // always leave "Default" alone (familiar English name for default value set)
        if (oldValueSetInfo.name.equals("Default") && localeString.equals("en"))
            return "Default";

        String baseName = oldValueSetInfo.name + "_" + localeString;
        if (getNewValueSetInfo(newValueSetInfoList, baseName) == null)
            return baseName;

        // baseName is already used; append "_" + suffix
        int index = 2;
        String name;
        // Example: old set "A_b" with locale "c" takes "A_b_c". If old set "A" with locale "b_c"
        // comes later, that name is taken, so this loop yields "A_b_c_2", or "A_b_c_3" on a
        // further clash.
        do
        {
            name = baseName + "_" + index;
            index++;
        } while(getNewValueSetInfo(newValueSetInfoList, name) != null);

        return name;
    }

    /**
     * Linear search by new name that returns the first match or null; the loop condition stops as
     * soon as a match is found.
     */
    private NewValueSetInfo getNewValueSetInfo(List<NewValueSetInfo> newValueSetInfoList, String name)
    {
        NewValueSetInfo newValueSetInfo = null;
        for (Iterator iterator = newValueSetInfoList.iterator(); iterator.hasNext() && newValueSetInfo == null;)
        {
            newValueSetInfo = (NewValueSetInfo)iterator.next();
            if (!newValueSetInfo.newName.equals(name))
                newValueSetInfo = null;
        }
        return newValueSetInfo;
    }

    /**
     * Snapshot of one value-set element as read from the old document; description is null when
     * the attribute is absent.
     */
    private class OldValueSetInfo
    {
        String name;
        String description;
        boolean isDefault;

        public OldValueSetInfo(String name, String description, boolean isDefault)
        {
            this.name = name;
            this.description = description;
            this.isDefault = isDefault;
        }
    }

    /**
     * One generated value set: the old set it came from, the locale it covers, its new name, and a
     * default flag that starts false and is set only by mergeValueSetsAndLocales.
     */
    private class NewValueSetInfo
    {
        String newName;
        boolean newIsDefault;
        String locale;
        OldValueSetInfo oldValueSetInfo;

        public NewValueSetInfo(String newName, OldValueSetInfo oldValueSetInfo, String locale)
        {
            this.oldValueSetInfo = oldValueSetInfo;
            this.newName = newName;
            this.newIsDefault = false;
            this.locale = locale;
        }
    }

    /**
     * Removes the locales directory and every child of the value-sets directory. It then appends
     * one value-set element per entry, in list order, carrying value, description, is-default,
     * locale and metric attributes.
     */
    private void writeOutNewValueSets(Element rootElement, List<NewValueSetInfo> newValueSetInfos, boolean isMetric)
    {
        Element localesElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "locales");
        rootElement.removeContent(localesElement);

        Element valueSetsParentElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "value-sets");
        valueSetsParentElement.removeContent();
        
        Iterator<NewValueSetInfo> iterator = newValueSetInfos.iterator();
        while(iterator.hasNext())
        {
            NewValueSetInfo newValueSetInfo = iterator.next();
            Element valueSetElement = new Element("value-set");
            valueSetsParentElement.addContent(valueSetElement);
            valueSetElement.setAttribute("value", newValueSetInfo.newName);
            String description = newValueSetInfo.oldValueSetInfo.description;
            // A missing old description is written as an empty attribute rather than left out.
            if (description == null)
                description = "";
            valueSetElement.setAttribute("description", description);
            JDomUtility.setAttributeAsBoolean(valueSetElement, "is-default", newValueSetInfo.newIsDefault);
            valueSetElement.setAttribute("locale", newValueSetInfo.locale);
            valueSetElement.setAttribute("metric", Boolean.toString(isMetric));
        }
    }

    /**
     * Called with the root element and with each multiblock's logic-block, both of which hold a
     * microblocks directory. For each microblock, every locale child of every old value-set
     * becomes a new value-set that references the generated name for that old name and locale.
     */
    private void convertMicroblockValueSets(Element parentElement, List<NewValueSetInfo> newValueSetInfoList)
    {
        Element microblocksElement = JDomUtility.getChild(parentElement, "DIR", "reference-name", "microblocks");
        Iterator iterator = microblocksElement.getChildren("microblock").iterator();
        while(iterator.hasNext())
        {
            Element microblockElement = (org.jdom.Element)iterator.next();
            // The value-set children are copied into a new list because moveValueSetInfo adds and
            // removes value-set children of this same microblock during the loop. Elements it
            // appends are therefore not revisited.
            Iterator valueSetIterator = new ArrayList(microblockElement.getChildren("value-set")).iterator();
            while(valueSetIterator.hasNext())
            {
                Element valueSetElement = (Element)valueSetIterator.next();
                String valueSetReferenceName = valueSetElement.getAttributeValue("reference-name");

                // Copied for the same reason: each locale element is removed from its value-set
                // while the loop runs.
                Iterator localeIterator = new ArrayList(valueSetElement.getChildren("locale")).iterator();
                while(localeIterator.hasNext())
                {
                    Element localeElement = (Element)localeIterator.next();
                    String localeReferenceName = localeElement.getAttributeValue("reference-name");

                    // Matches on old value-set name and locale code, the same pair used when the
                    // new names were generated.
                    NewValueSetInfo newValueSetInfo = getNewValueSetInfo(valueSetReferenceName, localeReferenceName, newValueSetInfoList);
                    moveValueSetInfo(microblockElement, newValueSetInfo, valueSetElement, localeElement);
                }
            }
        }
    }

    /**
     * Example: a microblock holding value-set "Summer" with a locale "fr" child ends with a
     * value-set whose reference-name is "Summer_fr" and which holds that locale's children. The
     * old value-set and locale elements are detached.
     */
    private void moveValueSetInfo(Element microblockElement, NewValueSetInfo newValueSetInfo, Element oldValueSetElement, Element oldLocaleElement)
    {
        Element newValueSetElement = new Element("value-set");
        microblockElement.addContent(newValueSetElement);
        newValueSetElement.setAttribute("reference-name", newValueSetInfo.newName);
        // Children are copied out first, and each is detached from the old locale before being
        // added, because JDOM content can have only one parent.
        Iterator oldChildrenIterator = new ArrayList(oldLocaleElement.getChildren()).iterator();
        while(oldChildrenIterator.hasNext())
        {
            Content content = (Content)oldChildrenIterator.next();
            oldLocaleElement.removeContent(content);
            newValueSetElement.addContent(content);
        }
        oldValueSetElement.removeContent(oldLocaleElement);
        // Runs once per locale of the same old value-set. After the first call the element is no
        // longer a child, so later removals leave the microblock unchanged.
        microblockElement.removeContent(oldValueSetElement);
    }

    /**
     * Returns the first entry whose old name and locale both equal the given references, or null.
     */
    private NewValueSetInfo getNewValueSetInfo(String valueSetReferenceName, String localeReferenceName, List<NewValueSetInfo> newValueSetInfoList)
    {
        NewValueSetInfo newValueSetInfo = null;
        Iterator iterator = newValueSetInfoList.iterator();
        while(iterator.hasNext() && (newValueSetInfo == null))
        {
            newValueSetInfo = (NewValueSetInfo)iterator.next();
            if (!(newValueSetInfo.oldValueSetInfo.name.equals(valueSetReferenceName) && newValueSetInfo.locale.equals(localeReferenceName)))
                newValueSetInfo = null;
        }
        return newValueSetInfo;
    }

    /**
     * The multiblocks directory is optional. Each multiblock-definition's logic-block is converted
     * by the same routine as the top-level microblocks.
     */
    private void convertMultiblockValueSets(Element rootElement, List<NewValueSetInfo> newValueSetInfoList)
    {
        Element multiblocksElement = JDomUtility.getChild(rootElement, "DIR", "reference-name", "multiblocks");
        if (multiblocksElement == null)
            return;
        
        Iterator iterator = multiblocksElement.getChildren("multiblock-definition").iterator();
        while(iterator.hasNext())
        {
            Element multiblockElement = (Element)iterator.next();
            Element logicBlockElement = multiblockElement.getChild("logic-block");
            convertMicroblockValueSets(logicBlockElement, newValueSetInfoList);
        }
    }

    /**
     * Wraps the original inputter so unchanged entries are still read from it; only source.xml and
     * info.xml are replaced.
     */
    private DataInputter save(Document sourceDocument, DataInputter dataInputter)
    {
        //
        //Save XML
        //
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
        UpgradeService.overrideXML(overridingDataInputter, sourceDocument, "source.xml");

        //
        //Update version
        //
        Document infoDocument = UpgradeService.updateVersion(dataInputter, "4.0");
        // The version document from UpgradeService, set to "4.0", replaces info.xml, so later
        // upgrade steps read version 4.
        UpgradeService.overrideXML(overridingDataInputter, infoDocument, "info.xml");

        return overridingDataInputter;

    }



    
}
