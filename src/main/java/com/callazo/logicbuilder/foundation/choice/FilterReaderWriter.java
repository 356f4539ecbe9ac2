/*
 * Saves and restores per-property choice filters. Writing builds one FILTER element per filter ID
 * under a DIR tagged reference-name=filters, listing as NODE children the choices of that
 * property's list that the filter shows. Reading finds that DIR, rebuilds each FilterID from the
 * FILTER attributes and a filter from its children's key attributes, and registers both with the
 * ChoicesFilterLord.
 */
package com.callazo.logicbuilder.foundation.choice;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Read and write the filter set up info.
 */
public class FilterReaderWriter {
    public static final String DIR = "DIR";
    public static final String FILTERS = "filters";
    public static final String NODE = "NODE";
    public static final String FILTER = "FILTER";
    public static final String REFERENCE_NAME = "reference-name";
    public static final String KEY = "key";
    public static final String DISPLAY_NAME_KEY = "display-name-key";
    public static final String IS_USER_EDITABLE = "is-user-editable";
    private static final String DEFINITION = "definition";

    public static void readFilterFile(File file, ChoicesFilterLord choicesFilterLord) {
        // A missing file leaves the filter lord unchanged without error.
        if (!file.exists()) return;

        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        try {
            Document document = builder.build(file);
            Element root = document.getRootElement();
            // Only the DIR whose reference-name is filters is read; the root element's name is not
            // checked.
            Element filtersElement = JDomUtility.getChild(root, DIR, REFERENCE_NAME, FILTERS);
            for (Object node : filtersElement.getChildren(FILTER)) {
                Element element = (Element) node;
                readFilter(element, choicesFilterLord);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean writeFilterFile(File file, ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord) {
        try {
            // The reader ignores the root name, so only the DIR below it matters.
            Element root = new Element("filers");
            Document document = new Document(root);
            Element directory = new Element(DIR);
            root.addContent(directory);
            directory.setAttribute(REFERENCE_NAME, FILTERS);
            writeFilters(directory, choiceLord, choicesFilterLord);
            XMLUtility.write(file, document);
            // Returns true only when the file was written; any exception gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    ////////////////////////////
    // utility
    private static void writeFilters(Element filterRoot, ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord) {
        Iterator<ChoicesFilterLord.FilterID> iterator = choicesFilterLord.getFilterIDs();
        while (iterator.hasNext()) {
            ChoicesFilterLord.FilterID filterID = iterator.next();
            Element filterElement = new Element(FILTER);
            filterRoot.addContent(filterElement);
            // definition, reference-name and display-name-key feed createFilterID on reading;
            // is-user-editable is written but not read back.
            filterElement.setAttribute(DEFINITION, filterID.getDefinitionName());
            filterElement.setAttribute(REFERENCE_NAME, filterID.getPropertyName());
            filterElement.setAttribute(DISPLAY_NAME_KEY, filterID.getDisplayNameKey());
            filterElement.setAttribute(IS_USER_EDITABLE, "true");
            writeOutFilteredChoices(filterElement, filterID, choiceLord, choicesFilterLord);
        }
    }

    private static void writeOutFilteredChoices(Element filterElement, ChoicesFilterLord.FilterID filterID, ChoiceLord choiceLord, ChoicesFilterLord choicesFilterLord) {
        ChoicesFilterLord.Filter filter = choicesFilterLord.getFilter(filterID);
        // The choice list is looked up by the property name, case-insensitively through
        // ChoiceLord.
        Choices choices = choiceLord.getChoices(filterID.getPropertyName());
        Iterator<Choice> iterator = choices.iterator();
        while (iterator.hasNext()) {
            Choice choice = iterator.next();
            // Only choices the filter shows are saved, so these NODE keys become the filter's key
            // list when read back.
            if (filter.isVisible(choice))
                writeFilterElement(filterElement, choice);
        }
    }

    private static void writeFilterElement(Element parent, Choice choice) {
        Element filterNode = new Element(NODE);
        filterNode.setAttribute(KEY, choice.getValue());
        filterNode.setAttribute(DISPLAY_NAME_KEY, choice.getResourceKey());
        // reference-name holds the choice's own reference name here, unlike in the choice file
        // writer.
        filterNode.setAttribute(REFERENCE_NAME, choice.getReferenceName());
        parent.addContent(filterNode);
    }

    private static void readFilter(Element element, ChoicesFilterLord choicesFilterLord) {
        String definitionName = element.getAttributeValue(DEFINITION);
        String propertyName = element.getAttributeValue(REFERENCE_NAME);
        String displayNameKey = element.getAttributeValue(DISPLAY_NAME_KEY);
        ChoicesFilterLord.FilterID filterID = choicesFilterLord.createFilterID(definitionName, propertyName, displayNameKey);

        List<String> keys = new ArrayList<String>();
        // Every child is read regardless of its element name; a child without a key attribute adds
        // null.
        for (Object node : element.getChildren()) {
            Element child = (Element) node;
            String key = child.getAttributeValue(KEY);
            keys.add(key);
        }
        ChoicesFilterLord.Filter filter = choicesFilterLord.createChoicesFilter(filterID, keys);
        // The filter is registered under the ID created from this element's attributes.
        choicesFilterLord.addFilter(filterID, filter);
    }

}
