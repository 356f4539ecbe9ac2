/*
 * Collects, for each reference-name attribute found on a field's target element, the display-name
 * keys seen with it, and writes one association per reference name to the resource association XML
 * file, using the key seen most often. The inner ProcessorInteraction receives per-field callbacks
 * and fills a map from reference name to a ReferenceNameContainer, which counts each distinct key
 * with a ReferenceNameCounter. dumpResults then turns every container into an association element
 * and, once the file is writable, overwrites it.
 */
package com.callazo.logicbuilder.foundation.microblock.generation.misc;

import com.callazo.logicbuilder.foundation.resources.ResourceDefinitionEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@SuppressWarnings({"HardCodedStringLiteral"})
public class UpdateResourceAssociations
{
    public static void main(String[] args)
    {
        System.out.println("This does not work anymore! It is broken because of how we restructured the editor definitions.");
        System.out.println("The basic problem is that we no longer have fields that have a display name. Now we fields and");
        System.out.println("they are on a row with a display name. We need to compensate for that and that's not trivial so I");
        System.out.println("haven't done anything with it. Enjoy!");
    }

    // The collected map lives in this one interaction instance, so dumpResults writes only what
    // processDisplayedField stored during this processor's run.
    private void go()
    {
        ProcessorInteraction interaction = new ProcessorInteraction();
        new MicroblockDefinitionEditorDefinitionProcessor(interaction);
        interaction.dumpResults();
    }

    private class ProcessorInteraction implements MicroblockDefinitionEditorDefinitionProcessor.ProcessorInteraction
    {
        /**
         * Maps a reference name to its container; it is a raw HashMap, so the order of
         * associations in the output follows hash iteration, not input order.
         */
        private HashMap map = new HashMap();

        /**
         * Records a key only when a display name key, a target element and a reference-name
         * attribute on that element all exist; otherwise the call has no effect. Returns false in
         * every case.
         */
        public boolean processDisplayedField(String definitionName, Element displayedFieldElement, String pieceName, String targetXPath, String targetAttribute, Element targetElement, String displayNameKey, String editorType, File libraryDirectory)
        {
            if (displayNameKey != null)
            {
                if (targetElement != null)
                {
                    String targetReferenceName = targetElement.getAttributeValue("reference-name");
                    if (targetReferenceName != null)
                    {
                        ReferenceNameContainer referenceNameContainer = (ReferenceNameContainer) map.get(targetReferenceName);
                        // The first time a reference name is seen, its container is created and
                        // stored, and the add below runs at once, so every stored container holds
                        // at least one key.
                        if (referenceNameContainer == null)
                        {
                            referenceNameContainer = new ReferenceNameContainer(targetReferenceName);
                            map.put(targetReferenceName, referenceNameContainer);
                        }
                        referenceNameContainer.add(displayNameKey);
                    }
                }
            }

            return false;
        }

        public void dumpResults()
        {
            Element rootElement = new Element("root");
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext())
            {
                ReferenceNameContainer referenceNameContainer = (ReferenceNameContainer) iterator.next();
                Element associationsElement = new Element("association");
                rootElement.addContent(associationsElement);
                // getMostUsedKey never receives an empty list here, because each container was
                // stored just before its first add.
                associationsElement.setAttribute("key", referenceNameContainer.getMostUsedKey());
                associationsElement.setAttribute("reference-name", referenceNameContainer.referenceName);
                associationsElement.setAttribute("is-resource-key", "true");
            }

            File file = ResourceDefinitionEditor.resourceAssociationFile;
            // If the user cancels the prompt, nothing is written and the collected associations
            // are discarded.
            if (!canWriteToFile(file)) return;

            try
            {
                // Opening the stream replaces any existing content of the file; any failure while
                // writing is printed and not propagated.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
                outputter.output(new Document(rootElement), fileOutputStream);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * showOptionDialog returns the index of the chosen option, so 0 is Retry; Cancel gives 1
         * and closing the dialog gives -1, both of which end the loop and return false. Returns
         * true only when a Retry finds the file writable.
         */
        private boolean canWriteToFile(File file)
        {
            if (file.canWrite()) return true;
            String[] options = new String[]{"Retry", "Cancel"};
            int result = 0;
            while (result == 0 && !file.canWrite())
            {
                result = JOptionPane.showOptionDialog(null, file.getAbsolutePath() + " is read only. Cannot save.", "Read only file", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
            }

            return result == 0;
        }

        public void reportError(String errorMessage)
        {
            System.out.println(errorMessage);
        }
    }

    private class ReferenceNameContainer
    {
        /**
         * Holds one counter per distinct key, in first-seen order until getMostUsedKey sorts it.
         */
        private List keys = new ArrayList();
        private String referenceName;

        public ReferenceNameContainer(String referenceName)
        {
            this.referenceName = referenceName;
        }

        /**
         * Uses a linear search for an existing counter: a new key is appended with count 1, and a
         * repeated key has its count incremented.
         */
        public void add(String key)
        {
            ReferenceNameCounter nameCounter = getReferenceNameCounter(key);
            if (nameCounter == null)
            {
                nameCounter = new ReferenceNameCounter(key);
                keys.add(nameCounter);
            } else
            {
                nameCounter.increment();
            }
        }

        private ReferenceNameCounter getReferenceNameCounter(String key)
        {
            ReferenceNameCounter nameCounter = null;
            Iterator iterator = keys.iterator();
            // The loop stops at the first counter whose key matches, because nameCounter then
            // stays non-null; the method returns null when there is no match.
            while (iterator.hasNext() && nameCounter == null)
            {
                nameCounter = (ReferenceNameCounter) iterator.next();
                if (!nameCounter.key.equals(key))
                {
                    nameCounter = null;
                }
            }
            return nameCounter;
        }

        /**
         * Sorts the list in place, ascending by count, and returns the last key. Collections.sort
         * is stable, so among tied counts the key seen first latest wins: with a=2, b=1, c=2 the
         * order becomes b, a, c and c is returned.
         */
        public String getMostUsedKey()
        {
            Collections.sort(keys, new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    ReferenceNameCounter rnc1 = (ReferenceNameCounter) o1;
                    ReferenceNameCounter rnc2 = (ReferenceNameCounter) o2;
                    if (rnc1.count == rnc2.count) return 0;
                    if (rnc1.count < rnc2.count) return -1;
                    return 1;
                }
            });

            // Sorted ascending by count, so the most used key is last
            ReferenceNameCounter nameCounter = (ReferenceNameCounter) keys.get(keys.size() - 1);
            return nameCounter.key;
        }
    }

    private class ReferenceNameCounter
    {
        /**
         * Starts at 1 because a counter is created on the first occurrence of its key.
         */
        private int count = 1;
        private String key;

        public ReferenceNameCounter(String key)
        {
            this.key = key;
        }

        public void increment()
        {
            ++count;
        }
    }
}
