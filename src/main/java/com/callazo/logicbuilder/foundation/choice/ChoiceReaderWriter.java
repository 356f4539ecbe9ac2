/*
 * Loads choice lists from XML into a ChoiceLord and saves user-defined choices back out. Reading
 * parses a file, visits SETDEF elements under each DIR child and then under the root, and merges
 * each into the list of the same name already in the lord, replacing choices with the same value
 * and reference name; CATEGORY elements become nested categories. Importing reads into a separate
 * lord and swaps only user-defined choices into lists that already exist. Writing sorts the
 * requested names and emits one SETDEF per registered list under a single DIR, holding only
 * UserDefinedChoice entries.
 */
package com.callazo.logicbuilder.foundation.choice;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Read in and write out choice info document from and to an xml file.
 */
public class ChoiceReaderWriter {
    public static final String ROOT = "choices";
    public static final String DIR = "DIR";
    public static final String CHOICE_NODE = "NODE";
    public static final String CHOICE_LIST = "SETDEF";
    public static final String REFERENCE_NAME = "reference-name";
    public static final String KEY = "key";
    public static final String DISPLAY_NAME_KEY = "display-name-key";
    public static final String IS_USER_EDITABLE = "is-user-editable";
    public static final String IS_VISIBLE = "is-visible";
    public static final String CATEGORY_NODE = "CATEGORY";
    public static final String FILTER = "FILTER";

    public static void readChoiceFiles(List<File> files, ChoiceLord choiceLord) {
        for (File file : files)
            readChoiceFile(file, choiceLord);
    }

    public static void readChoiceFile(File file, ChoiceLord choiceLord) {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        try {
            Document document = builder.build(file);
            for (Object node : document.getRootElement().getChildren(DIR)) {
                Element element = (Element) node;
                readChoices(element, choiceLord);
            }
            // Lists placed directly under the root are read after those inside DIR elements,
            // merging into any list of the same name.
            readChoices(document.getRootElement(), choiceLord);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readChoices(Element element, ChoiceLord choiceLord) {
        for (Object node : element.getChildren(CHOICE_LIST)) {
            Element choiceElement = (Element) node;
            //read choices into existing list if it exists
            Choices choices = readChoiceListElement(choiceLord, choiceElement);
            // Adding an already registered list puts the same object back under its name; empty
            // results are never registered.
            if (choices != null && !choices.hasNoChoices())
                choiceLord.add(choices);
        }
    }

    public static Choices readChoiceListElement(ChoiceLord choiceLord, Element choiceListElement) {
        String choicesListName = choiceListElement.getAttributeValue(REFERENCE_NAME);
        Choices choices = choiceLord.getChoices(choicesListName);

        boolean isUserEditableChoiceList = JDomUtility.getAttributeAsBoolean(choiceListElement, IS_USER_EDITABLE, false);
        // An existing list keeps its own editable flag; the attribute only applies when a new list
        // is created.
        if (choices == null)
            choices = new Choices(choicesListName, isUserEditableChoiceList);

        readChoiceChildren(choiceListElement, choices);
        // Returns null when nothing, not even a sub-category, was read, though an existing list of
        // that name stays in the lord.
        if (choices.hasNoChoices())
            return null;
        return choices;
    }

    private static void readChoiceChildren(Element choiceListElement, ChoiceCategory choiceCategory) {
        for (Object o : choiceListElement.getChildren()) {
            Element singleChoiceElement = (Element) o;
            // Categories recurse; any other child element is treated as a choice, whatever its
            // element name.
            if (singleChoiceElement.getName().equals(CATEGORY_NODE)) {
                readInSubCategories(singleChoiceElement, choiceCategory);
                continue;
            }
            String key = singleChoiceElement.getAttributeValue(KEY);
            String displayNameKey = singleChoiceElement.getAttributeValue(DISPLAY_NAME_KEY);
            String choiceName = singleChoiceElement.getAttributeValue(REFERENCE_NAME);
            // Elements missing key or display-name-key are skipped silently.
            if ((key != null) && (displayNameKey != null)) {
                List<String> allowedFilterKeys = readFilterKeys(singleChoiceElement);
                boolean isUserEditableSingleChoice = JDomUtility.getAttributeAsBoolean(singleChoiceElement, IS_USER_EDITABLE, false);
                Choice choice;
                // The editable flag wins over filters; without FILTER children a plain
                // ChoiceInstance is built, otherwise a FilteredChoiceInstance with the listed
                // keys.
                if (isUserEditableSingleChoice) {
                    choice = new UserDefinedChoice(displayNameKey, key, true);
                } else {
                    if ((allowedFilterKeys == null) || allowedFilterKeys.isEmpty())
                        choice = new ChoiceInstance(choiceName, displayNameKey, key);
                    else
                        choice = new FilteredChoiceInstance(choiceName, displayNameKey, key, allowedFilterKeys);
                }

                // Lookup ignores case and searches sub-categories too; e.g. an existing value Red
                // with reference r is replaced by a new red with reference r, but kept alongside
                // it if the references differ. A match found only in a sub-category is not
                // removed, because removeChoice works on this category's own list, and the new
                // choice is added anyway.
                final Choice choiceToFind = choiceCategory.getChoice(choice.getValue());
                if (choiceToFind != null) {
                    String foundReference = choiceToFind.getReferenceName();
                    if (foundReference != null && foundReference.equals(choiceName))
                        //replace an existing choice with the same value and reference name
                        choiceCategory.removeChoice(choiceToFind);
                }
                choiceCategory.addChoice(choice);
            }
        }
    }

    private static List<String> readFilterKeys(Element singleChoiceElement) {
        List children = singleChoiceElement.getChildren(FILTER);
        // Null means no FILTER children; a FILTER without reference-name contributes a null key.
        if (children == null || children.size() == 0)
            return null;
        List<String> filterKeys = new ArrayList<String>();
        for (Object child : children) {
            Element filterElement = (Element) child;
            String key = filterElement.getAttributeValue(REFERENCE_NAME);
            filterKeys.add(key);
        }
        return filterKeys;
    }

    private static void readInSubCategories(Element choiceCategoryElement, ChoiceCategory parentChoiceCategory) {
        String displayNameKey = choiceCategoryElement.getAttributeValue(DISPLAY_NAME_KEY);
        ChoiceCategory choiceCategory = new ChoiceCategoryInstance(displayNameKey);
        // The category is attached before its children are read; its display-name-key serves as
        // its resource key.
        parentChoiceCategory.addChoiceCategory(choiceCategory);
        readChoiceChildren(choiceCategoryElement, choiceCategory);
    }

    public static void importChoicesReplacesExistingUserChoices(File file, ChoiceLord choiceLord) {
        // Reading into a throwaway lord keeps the file's non-user choices out of the live lists.
        ChoiceLord temporaryChoiceLord = new ChoiceLord();
        readChoiceFile(file, temporaryChoiceLord);

        Iterator<? extends Choices> iterator = temporaryChoiceLord.choiceIterator();
        while (iterator.hasNext()) {
            Choices newChoices = iterator.next();
            Choices oldChoices = choiceLord.getChoices(newChoices.getName());
            // Lists absent from the live lord are skipped inside replaceUserChoices.
            replaceUserChoices(oldChoices, newChoices);
        }
    }

    private static void replaceUserChoices(Choices oldChoices, Choices newChoices) {
        if (oldChoices == null)
            return;
        Iterator<Choice> iterator;
        Choice choice;
        //remove user defined choices in existing list
        iterator = oldChoices.iterator();
        while (iterator.hasNext()) {
            choice = iterator.next();
            // Uses instanceof, so subclasses of UserDefinedChoice count too; only top-level
            // choices are touched, not those in sub-categories.
            if (choice instanceof UserDefinedChoice)
                iterator.remove();
        }
        //add user defined choices from new list
        iterator = newChoices.iterator();
        while (iterator.hasNext()) {
            choice = iterator.next();
            if (choice instanceof UserDefinedChoice)
                oldChoices.addChoice(choice);
        }
    }

    public static void writeChoices(File file, ChoiceLord choiceLord, List<String> names) {
        Element rootElement = new Element(ROOT);
        Document document = new Document(rootElement);
        Element directory = new Element(DIR);
        rootElement.addContent(directory);

        // Sorts the caller's list in place, ignoring case, so lists appear alphabetically in the
        // file.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        for (String choiceName : names) {
            // Names with no registered list are skipped by writeOutChoicesElement.
            Choices choices = choiceLord.getChoices(choiceName);
            writeOutChoicesElement(directory, choices);
        }
        writeChoicesToFile(file, document);
    }

    ///////////////////////////////
    // utility
    private static void writeOutChoicesElement(Element parentElement, Choices choices) {
        if (choices == null)
            return;
        // The SETDEF element is written even when the list has no user-defined choices; reading
        // such an element back registers nothing.
        Element choicesRoot = new Element(CHOICE_LIST);
        parentElement.addContent(choicesRoot);
        choicesRoot.setAttribute(REFERENCE_NAME, choices.getName());
        choicesRoot.setAttribute(IS_USER_EDITABLE, Boolean.toString(choices.isUserEditable()));
        Iterator<Choice> iterator = choices.iterator();
        Choice choice;
        while (iterator.hasNext()) {
            choice = iterator.next();
            // Exact class match, so subclasses of UserDefinedChoice and all other choices are not
            // saved.
            if (choice.getClass() == UserDefinedChoice.class)
                writeChoiceToDom(choice, choicesRoot);
        }
    }

    private static void writeChoiceToDom(Choice choice, Element choicesElement) {
        String displayNameKey = choice.getResourceKey();
        Element element = JDomUtility.getChild(choicesElement, CHOICE_NODE, DISPLAY_NAME_KEY, displayNameKey);
        // A non-null element means a NODE with this display-name-key is already present, so
        // choices sharing a display key are emitted once.
        if (element == null) {
            element = new Element(CHOICE_NODE);
            // The reference name written is the display-name-key, not the choice's own reference
            // name.
            element.setAttribute(REFERENCE_NAME, displayNameKey);
            element.setAttribute(DISPLAY_NAME_KEY, displayNameKey);
            element.setAttribute(KEY, choice.getValue());
            // Callers here pass only UserDefinedChoice, so the flag is always set.
            if (choice.getClass() == UserDefinedChoice.class)
                element.setAttribute(IS_USER_EDITABLE, "true");
            choicesElement.addContent(element);
        }
    }

    private static void writeChoicesToFile(File file, Document document) {
        try {
            XMLUtility.write(file, document);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
