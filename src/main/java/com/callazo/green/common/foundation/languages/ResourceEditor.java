/*
 * Loads XML translation files from one directory into JDOM documents and lets callers add,
 * replace, move, search and save the translation entries in them. Opening a directory resets all
 * state, then each accepted file's translation elements become ElementResource entries in an
 * ordered list and a key map. The first accepted document fixes the language code, and later files
 * with a different code are skipped. Each edit changes the in-memory document, marks its file
 * modified and notifies the registered ResourceObservers. saveResources writes only the modified
 * documents back to disk.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ResourceEditor
{

    /**
     * Callbacks fired through the notification classes below: resourcesModified after addResource
     * and saveResources, and resourceDirectoryChanged after openResourceDirectory.
     */
    public interface ResourceObserver
    {
        public void resourcesModified();

        public void resourceDirectoryChanged();
    }

    /**
     * Receives duplicate-key and save errors; without one, reportError prints them to standard
     * output.
     */
    public interface Reporter
    {
        public void displayErrorMessage(String errorMessage);
    }

    public interface Resource
    {
        public String getText();

        public String getKey();

        public String getNote();

        public String getSection();

        public File getFile();
    }

    /**
     * Keeps the JDOM element behind the entry so addResource can rewrite it in place or
     * removeResource can detach it from its document; the outer class reads these fields directly.
     */
    private class ElementResource implements Resource
    {
        private Element element;
        private String text;
        private String key;
        private String note;
        private String section;
        private File file;

        public ElementResource(final Element element, final String text, final String key, final String note, final String section, final File file)
        {
            this.element = element;
            this.key = key;
            this.note = note;
            this.section = section;
            this.text = text;
            this.file = file;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getNote()
        {
            return note;
        }

        @Override
        public String getText()
        {
            return text;
        }

        @Override
        public String getSection()
        {
            return section;
        }

        @Override
        public File getFile()
        {
            return file;
        }

        @Override
        public String toString()
        {
            return "'" + text + "'.  Key: '" + key + "'.  Section: '" + section + "'.  File: " + file.getAbsolutePath() + ".  Note: " + note + ".";
        }
    }

    private ObservableOverlord observableOverlord = new ObservableOverlord();

    /**
     * Every resource in load and insertion order, including entries whose keys duplicate another
     * entry's key; search, text lookup and the count use it.
     */
    private List allResources = new ArrayList();

    /**
     * Maps each key to the most recently added resource for it, so a duplicate key replaces the
     * earlier entry here while both stay in allResources.
     */
    private HashMap resourcesByKey = new HashMap();

    /**
     * Each distinct file that has had a resource added, in first-seen order; removing a resource
     * does not remove its file.
     */
    private List files = new ArrayList();

    /**
     * Files with unsaved changes, each listed once; a non-empty list means isModified is true.
     */
    private List modifiedFiles = new ArrayList();

    /**
     * The document for each file, parsed when opened or generated by addResource; saving writes
     * the document kept here.
     */
    private HashMap filesToDocumentsMap = new HashMap();

    /**
     * Section ids per file, filled only when a directory is opened; sections created later by
     * addResource are not added.
     */
    private HashMap filesToSectionListsMap = new HashMap();

    private File currentResourceDirectory = null;

    /**
     * Taken from the lang attribute of the first accepted document and used to reject documents in
     * other languages.
     */
    private String currentLanguageCode;

    private Reporter reporter;

    public ResourceEditor(Reporter newReporter)
    {
        reporter = newReporter;
    }

    /**
     * Leaves reporter null, so reportError falls back to standard output.
     */
    public ResourceEditor()
    {
    }

    public void addResourceObserver(ResourceObserver toBeAdded, boolean wrapInQueue)
    {
        observableOverlord.addObserver(toBeAdded, wrapInQueue);
    }

    public void removeResourceObserver(ResourceObserver toBeRemoved)
    {
        observableOverlord.removeObserver(toBeRemoved);
    }

    /**
     * A duplicate key is reported but the resource is still added, so the new entry wins in
     * resourcesByKey while the old one remains in allResources.
     */
    private void addResourceInternally(Resource newResource)
    {
        // report a key that is already in use
        Resource oldKey;
        oldKey = (Resource) resourcesByKey.get(newResource.getKey());
        if (oldKey != null)
        {
            reportError("Key '" + newResource.getKey() + "' for text '" + newResource.getText() + "' int file '" + newResource.getFile() + "' is also used by '" + oldKey.getText() + "' in file '" + oldKey.getFile());
        }

        allResources.add(newResource);
        resourcesByKey.put(newResource.getKey(), newResource);

        // add the file to our list
        File file = newResource.getFile();
        if (!files.contains(file))
        {
            files.add(file);
        }
    }

    /**
     * Silently does nothing when key, text or section is null or empty. Otherwise it finds or
     * creates the file's document and section, then adds a new element, rewrites an existing one
     * or moves it, depending on where the key already lives.
     */
    public void addResource(String newText, String newKey, String newNote, String newSection, File newFile)
    {
        // do some sanity checking
        if (isEmptyString(newKey) || isEmptyString(newText) || isEmptyString(newSection))
        {
            return;
        }

        // get our resource document
        Document resourceDocument = (Document) filesToDocumentsMap.get(newFile);
        // A file with no document yet gets a generated one registered for it; the file joins files
        // only when readTranslationElement adds the resource.
        if (resourceDocument == null)
        {
            resourceDocument = createNewResourceDocument(newFile);
        }
        Element newSectionElement = createSection(resourceDocument, newSection);

        // if already have a resource with this key, across all existing
        ElementResource oldKeyedResourceElement = (ElementResource) resourcesByKey.get(newKey);
        // Reading the new element back builds the resource the same way as loading does, so its
        // text goes through the same variant conversion.
        if (oldKeyedResourceElement == null)
        {
            // didn't find an old one.  fine, add a new one
            Element newElement = ResourcePropertyXMLConverter.addTranslationElement(newSectionElement, newKey, newText, newNote);
            readTranslationElement(newElement, newSection, newFile);
        }
        else
        {
            // have an old one, same file, same section?
            Element newElement = null;
            // Same file and section: the element is rewritten in place, and the old entry is
            // dropped from both indexes first so addResourceInternally neither reports the key as
            // a duplicate nor leaves two entries in allResources.
            if (oldKeyedResourceElement.file.equals(newFile) &&
                    oldKeyedResourceElement.section.equals(newSection))
            {
                // same file and section
                // replace the text/message
                newElement = ResourcePropertyXMLConverter.setTranslationElement(oldKeyedResourceElement.element, newKey, newText, newNote);
                resourcesByKey.remove(oldKeyedResourceElement.key);
                allResources.remove(oldKeyedResourceElement);
            }
            else
            {
                // Different file or section: the old element is detached and its file is marked
                // modified, so moving a key from a.xml to b.xml leaves both files marked for
                // saving.
                removeResource(oldKeyedResourceElement);

                // add in our translation element
                newElement = ResourcePropertyXMLConverter.addTranslationElement(newSectionElement, newKey, newText, newNote);
            }
            // Builds a fresh ElementResource, and addResourceInternally then adds it to both
            // indexes in place of the old entry.
            readTranslationElement(newElement, newSection, newFile);
        }

        markFileModified(newFile);

        observableOverlord.notifyObservers(new ResourcesModifiedNotification());
    }

    /**
     * Only null and zero-length strings count as empty; a string of spaces passes.
     */
    private boolean isEmptyString(String toBeTested)
    {
        return toBeTested == null || toBeTested.equals("");
    }

    /**
     * The new document gets a language code derived from the file and currentLanguageCode, which
     * is null until some document has been accepted.
     */
    private Document createNewResourceDocument(File file)
    {
        String languageCode = ResourcePropertyXMLConverter.getFileNameSansExtension(file);
        Document newDocument = ResourcePropertyXMLConverter.generateDocument(languageCode, currentLanguageCode);
        filesToDocumentsMap.put(file, newDocument);
        return newDocument;
    }

    /**
     * Detaches the element from its parent and drops the entry from both indexes; the file stays
     * in files but is marked modified so the removal gets saved.
     */
    private void removeResource(ElementResource oldResourceElement)
    {
        Element oldElement = oldResourceElement.element;
        // remove our resource from the document
        oldElement.getParent().removeContent(oldElement);

        // orphan element
        resourcesByKey.remove(oldResourceElement.key);
        allResources.remove(oldResourceElement);

        markFileModified(oldResourceElement.file);
    }

    /**
     * The contains check keeps each file listed once, so saveResources writes each file a single
     * time.
     */
    private void markFileModified(File file)
    {
        if (!modifiedFiles.contains(file))
        {
            modifiedFiles.add(file);
        }
    }

    public boolean isModified()
    {
        return modifiedFiles.size() > 0;
    }

    /**
     * Returns the first section child whose id matches; if none matches, appends a new section
     * with that id to the root, so the call never returns null.
     */
    private Element createSection(Document document, String section)
    {
        Element sectionElement = null;

        Iterator iterator = document.getRootElement().getChildren("section", ResourceConstants.NAMESPACE).iterator();

        while (iterator.hasNext() && sectionElement == null)
        {
            sectionElement = (Element) iterator.next();
            String id = sectionElement.getAttributeValue("id");

            if (!id.equals(section))
            {
                sectionElement = null;
            }
        }
        if (sectionElement == null)
        {
            // make a new one
            sectionElement = new Element("section", ResourceConstants.NAMESPACE);
            Element rootElement = document.getRootElement();
            rootElement.addContent(sectionElement);
            sectionElement.setAttribute("id", section);
        }
        return sectionElement;
    }

    /**
     * Also resets the language code, so the next directory's first document sets it again.
     */
    private void clearAll()
    {
        allResources.clear();
        resourcesByKey.clear();
        files.clear();
        modifiedFiles.clear();
        filesToDocumentsMap.clear();
        filesToSectionListsMap.clear();
        currentResourceDirectory = null;
        currentLanguageCode = null;
    }

    /**
     * Any unsaved edits are discarded without saving, and observers get only the directory-changed
     * callback.
     */
    public void openResourceDirectory(File directory)
    {
        clearAll();
        currentResourceDirectory = directory;
        openResourceDirectoryInternally(directory);

        // let all the interested parties know
        observableOverlord.notifyObservers(new ResourceDirectoryChangedNotification());
    }

    /**
     * Only plain files directly in the directory are read, with no recursion into subdirectories;
     * listFiles gives no fixed order, so which document sets the language code can vary.
     */
    private void openResourceDirectoryInternally(File directory)
    {
        File[] resourceFiles = directory.listFiles();
        for (int index = 0; index < resourceFiles.length; index++)
        {
            File file = resourceFiles[index];

            if (file.isFile())
            {
                openResourceFile(file);
            }
        }
    }

    /**
     * Files that are not valid resource documents, or are in another language, are skipped
     * entirely. Repeated section ids in one file are listed once, but the translations of every
     * such section are still read.
     */
    private void openResourceFile(File resourceFileObject)
    {
        Document document = getResourceDocument(resourceFileObject);
        if (document == null)
        {
            return;
        }

        if (!languageCodeTest(document))
        {
            return;
        }

        // have a valid, resource document
        List sectionList = new ArrayList();

        Iterator iterator = document.getRootElement().getChildren("section", ResourceConstants.NAMESPACE).iterator();
        while (iterator.hasNext())
        {
            Element sectionElement = (Element) iterator.next();
            String sectionKey = readSection(sectionElement, resourceFileObject);
            if (!sectionList.contains(sectionKey))
            {
                sectionList.add(sectionKey);
            }
        }

        filesToSectionListsMap.put(resourceFileObject, sectionList);
        filesToDocumentsMap.put(resourceFileObject, document);
    }

    /**
     * The first document sets the code and passes; after that, only documents with an equal lang
     * attribute pass, so with "en" set a "de" document is rejected.
     */
    private boolean languageCodeTest(Document document)
    {
        String languageCode = document.getRootElement().getAttributeValue("lang");
        if (currentLanguageCode != null)
        {
            return currentLanguageCode.equals(languageCode);
        }
        currentLanguageCode = languageCode;
        return true;
    }

    private String readSection(Element sectionElement, File file)
    {
        // read all the translation elements
        String sectionKey = sectionElement.getAttributeValue("id");

        // for each of these
        Iterator iter = sectionElement.getChildren("translation", ResourceConstants.NAMESPACE).iterator();
        while (iter.hasNext())
        {
            Element tElem = (Element) iter.next();
            readTranslationElement(tElem, sectionKey, file);
        }

        return sectionKey;
    }

    /**
     * Text stays null when there is no variant child, and note stays null when there is no note
     * child; both are stored as they are.
     */
    private void readTranslationElement(Element translationElement, String sectionName, File file)
    {
        // collect the key
        String key = translationElement.getAttributeValue("key");
        // collect the text
        // collect the note
        String note = null;
        String text = null;
        {
            Element noteElement = translationElement.getChild("note", ResourceConstants.NAMESPACE);
            if (noteElement != null)
            {
                note = noteElement.getText();
            }
            Element variantElement = translationElement.getChild("variant", ResourceConstants.NAMESPACE);
            if (variantElement != null)
            {
                text = ResourcePropertyXMLConverter.convertTMXVariantToMessageFormat(variantElement);
            }
        }

        ElementResource elResourco = new ElementResource(translationElement, text, key, note, sectionName, file);
        addResourceInternally(elResourco);
    }

    /**
     * Only names ending in ".xml" (case-sensitive) are parsed, without resolving external
     * entities. The root must be resource-base with version "1.0". Any exception is printed and
     * gives null, so a broken file is skipped rather than stopping the directory load.
     */
    private Document getResourceDocument(File resourceFileObject)
    {
        // read XML file into a JDOM document
        if (!resourceFileObject.getName().endsWith(".xml"))
        {
            return null;
        }

        Document document;

        try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            // do not resolve external entities
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = saxBuilder.build(resourceFileObject);

            // test the document base - cheaply
            Element rootElement = document.getRootElement();
            if (!rootElement.getName().equals("resource-base") ||
                    !rootElement.getAttributeValue("version").equals("1.0"))
            {
                return null;
            }

            return document;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Every modified file is attempted even after one fails, but the modified list is cleared only
     * when all succeed, so a single failure keeps every file marked, including those just written.
     * Observers are notified in either case.
     */
    public void saveResources()
    {
        Iterator fileIterator = modifiedFiles.iterator();
        boolean succesfulSave = true;
        while (fileIterator.hasNext())
        {
            File currentFile = (File) fileIterator.next();
            if (!saveResourceFile(currentFile))
            {
                succesfulSave = false;
            }
        }

        if (succesfulSave)
        {
            modifiedFiles.clear();
        }

        observableOverlord.notifyObservers(new ResourcesModifiedNotification());
    }

    private boolean saveResourceFile(File file)
    {
        // some writable checks
        // is the file exist but not writable?
        if (file.exists() && !file.canWrite())
        {
            reportError(file.getAbsolutePath() + " is not writable. Cannot save.");
            return false;
        }

        Document document = (Document) filesToDocumentsMap.get(file);
        if (document == null)
        {
            reportError("Failed to locate document for file " + file.getAbsolutePath());
            return false;
        }

        System.out.println("Saving " + file.getAbsolutePath());
        return ResourcePropertyXMLConverter.writeOutXMLResults(document, file);
    }

    /**
     * For "Save As..." the base key is "Save_As"; if that key is taken, it tries "Save_As2",
     * "Save_As3" and so on until resourcesByKey has no entry for the key.
     */
    public String generateUniqueResourceKey(String fromText)
    {
        String temp = generateResourceKey(fromText, null);

        // quick pass for index 2 through infinity
        int index = 2;

        while (resourcesByKey.get(temp) != null)
        {
            temp = generateResourceKey(fromText, Integer.toString(index));
            index++;
        }

        return temp;
    }

    /**
     * Letters and digits are copied, and each run of other characters becomes one underscore,
     * never a leading one. The loop stops once 30 characters are collected, and trailing
     * underscores are stripped. Any numeric suffix is appended after the cut, so a key can exceed
     * 30 characters. Text with no letters or digits gives an empty key.
     */
    private String generateResourceKey(String fromText, String stemNumberExtension)
    {
        StringBuffer keyBuffer = new StringBuffer();

        for (int index = 0; index < fromText.length() && keyBuffer.length() < 30; index++)
        {
            char character = fromText.charAt(index);

            if (Character.isLetterOrDigit(character))
            {
                keyBuffer.append(character);
            }
            else
            {
                int bufferLength = keyBuffer.length();
                // underscore unless it would be the first item
                // or attached to another underscore
                if ((bufferLength != 0) &&
                        (keyBuffer.charAt(bufferLength - 1) != '_'))
                {
                    keyBuffer.append("_");
                }
            }
        }

        // completely strip off trailing _
        while (keyBuffer.length() > 0 && keyBuffer.charAt(keyBuffer.length() - 1) == '_')
        {
            keyBuffer.deleteCharAt(keyBuffer.length() - 1);
        }

        if (stemNumberExtension != null)
        {
            return keyBuffer.toString() + stemNumberExtension;
        }
        return keyBuffer.toString();
    }

    /**
     * Case-sensitive exact match on the text; returns null rather than an empty list when nothing
     * matches.
     */
    public List getResourcesFromText(String searchText)
    {
        Iterator iterator = allResources.iterator();

        List results = null;

        while (iterator.hasNext())
        {
            Resource next = (Resource) iterator.next();
            if (next.getText().equals(searchText))
            {
                // have a match

                // okay if there are multiples but scans all
                if (results == null)
                {
                    results = new ArrayList();
                }

                results.add(next);
            }
        }
        return results;
    }

    /**
     * For a duplicated key this is the entry added last.
     */
    public Resource getResourceFromKey(String searchText)
    {
        return (Resource) resourcesByKey.get(searchText);
    }


    public File getCurrentResourceDirectory()
    {
        return currentResourceDirectory;
    }

    public int getResourceCount()
    {
        return allResources.size();
    }

    public String getCurrentLanguageCode()
    {
        return currentLanguageCode;
    }

    /**
     * Returns the internal list object itself, not a copy.
     */
    public List getFiles()
    {
        return files;
    }

    public List getSectionForFile(File file)
    {
        List sectionList = (List) filesToSectionListsMap.get(file);
        if (sectionList == null)
        {
            // Files never opened from a directory, such as ones created by addResource, get the
            // immutable empty list.
            sectionList = Collections.EMPTY_LIST;
        }
        return sectionList;
    }

    public boolean hasResourceFilesOpen()
    {
        return files.size() > 0;
    }

    /**
     * Adapts ObservableOverlord's generic callback to ResourceObserver; the cast relies on
     * addResourceObserver accepting only ResourceObservers.
     */
    private class ResourcesModifiedNotification implements ObserverNotification
    {
        public void notify(Object toBeNotified)
        {
            ((ResourceObserver) toBeNotified).resourcesModified();
        }
    }

    private class ResourceDirectoryChangedNotification implements ObserverNotification
    {
        public void notify(Object toBeNotified)
        {
            ((ResourceObserver) toBeNotified).resourceDirectoryChanged();
        }
    }

    public static interface SearchInteraction
    {
        public void matchFound(Resource resource);

        public void searchComplete();
    }

    /**
     * Runs synchronously over allResources in order, so duplicate-key entries can be reported too,
     * then calls searchComplete once.
     */
    public void find(String findWhat, boolean searchKeys, boolean completeWord, boolean matchCase, SearchInteraction searchInteraction)
    {
        Iterator iter = allResources.iterator();
        while (iter.hasNext())
        {
            Resource resource = (Resource) iter.next();
            isAMatch(resource, findWhat, searchKeys, completeWord, matchCase, searchInteraction);
        }
        searchInteraction.searchComplete();
    }

    private void isAMatch(Resource resource, String findWhat, boolean searchKeys, boolean completeWord, boolean matchCase, SearchInteraction searchInteraction)
    {
        String test;

        if (searchKeys)
        {
            test = resource.getKey();
        }
        else
        {
            test = resource.getText();
        }

        if (isAMatch(test, findWhat, completeWord, matchCase))
        {
            searchInteraction.matchFound(resource);
        }
    }

    /**
     * A null field matches only a null or empty search. completeWord requires the whole field to
     * equal the search, not a word boundary. For "Open File", searching "file" without matchCase
     * matches as a substring but not with completeWord. An empty search matches every non-null
     * field.
     */
    private boolean isAMatch(String fullString, String findWhat, boolean completeWord, boolean matchCase)
    {
        if (fullString == null)
        {
            return findWhat == null || findWhat.equals("");
        }

        String newFindWhat = findWhat;
        String newString = fullString;

        if (!matchCase)
        {
            newFindWhat = newFindWhat.toLowerCase();
            newString = newString.toLowerCase();
        }

        if (completeWord)
        {
            return newString.equals(newFindWhat);
        }
        return newString.indexOf(newFindWhat) != -1;
    }

    private void reportError(String error)
    {
        if (reporter == null)
        {
            System.out.println(error);
        }
        else
        {
            reporter.displayErrorMessage(error);
        }
    }
}
