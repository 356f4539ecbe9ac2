/*
 * Writes palette section definitions to disk as one palette.xml per library. writePalettes groups
 * the sections by library name and sorts each group by ascending order. It then builds a JDOM
 * document per group and saves it in a directory named after the library under the root directory.
 * Each section becomes a palette element whose children are item, spacer or expandable-gap
 * elements in list order. An I/O error is printed and that library skipped, but an unsupported
 * item type throws and ends the whole run.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class PaletteWriter
{
    /**
     * Libraries are written in the order in which their first section appears in the input.
     */
    public static void writePalettes (File rootDirectory, List<PaletteSectionDefinition> paletteSections)
    {
        Iterator<LibraryPaletteSections> iterator = groupByLibraries(paletteSections).iterator();
        while (iterator.hasNext())
        {
            LibraryPaletteSections libraryPaletteSections = iterator.next();
            writeOutLibraryPalette(rootDirectory, libraryPaletteSections);
        }
    }

    /**
     * The constructor sorts the passed list in place, so getPaletteSectionsForLibrary returns it
     * in ascending order.
     */
    public static class LibraryPaletteSections
    {
        private String libraryName;
        private List <PaletteSectionDefinition> paletteSectionsForLibrary;

        public LibraryPaletteSections(String libraryName, List<PaletteSectionDefinition> paletteSectionsForLibrary)
        {
            this.libraryName = libraryName;
            this.paletteSectionsForLibrary = paletteSectionsForLibrary;

            // Collections.sort is stable, so sections with the same order keep their input order.
            // Comparing with < and == rather than subtracting avoids int overflow for extreme
            // order values.
            Collections.sort(paletteSectionsForLibrary, new Comparator <PaletteSectionDefinition>()
            {
                public int compare(PaletteSectionDefinition o1, PaletteSectionDefinition o2)
                {
                    if (o1.getOrder() < o2.getOrder())
                    {
                        return -1;
                    }
                    else if (o1.getOrder() == o2.getOrder())
                    {
                        return 0;
                    }
                    else
                    {
                        return 1;
                    }
                }
            });
        }

        public String getLibraryName ()
        {
            return libraryName;
        }

        public List <PaletteSectionDefinition> getPaletteSectionsForLibrary ()
        {
            return paletteSectionsForLibrary;
        }

    }
    /**
     * Each pass takes the first remaining section's library and pulls out every section of that
     * library. For example, [A in x, B in y, C in x] gives x:[A, C] and then y:[B].
     */
    public static List<LibraryPaletteSections> groupByLibraries (List<PaletteSectionDefinition> paletteSections)
    {
        // The method works on a copy because getPaletteSectionsForLibrary removes entries from the
        // list it scans, and the caller's list must stay intact.
        paletteSections = new ArrayList<PaletteSectionDefinition>(paletteSections);     // dupe
        List<LibraryPaletteSections> libraryPaletteSectionses = new ArrayList<LibraryPaletteSections>();
        while (paletteSections.isEmpty() == false)
        {
            PaletteSectionDefinition paletteSection = paletteSections.get(0);
            // The first section always matches its own library name, so each pass removes at least
            // one entry and the loop ends. Every library name must be non-null, since equals is
            // called on it.
            List<PaletteSectionDefinition> paletteSectionsForLibrary =
                    getPaletteSectionsForLibrary(paletteSection.getLibraryName(), paletteSections);
            if (paletteSectionsForLibrary.isEmpty() == false)
            {
                LibraryPaletteSections libraryPaletteSections =
                        new LibraryPaletteSections(paletteSection.getLibraryName(), paletteSectionsForLibrary);
                libraryPaletteSectionses.add(libraryPaletteSections);
            }
        }
        return libraryPaletteSectionses;
    }

    /**
     * Moves matching sections out of paletteSections into a new list, keeping their relative
     * order. The iterator's remove lets the list shrink while it is being scanned.
     */
    private static List<PaletteSectionDefinition> getPaletteSectionsForLibrary (String libraryName,
                                                   List<PaletteSectionDefinition> paletteSections)
    {
        List<PaletteSectionDefinition> results = new ArrayList<PaletteSectionDefinition>();
        Iterator<PaletteSectionDefinition> iterator = paletteSections.iterator();
        while (iterator.hasNext())
        {
            PaletteSectionDefinition paletteSection = iterator.next();
            if (paletteSection.getLibraryName().equals(libraryName))
            {
                iterator.remove();
                results.add(paletteSection);
            }
        }
        return results;
    }

    /**
     * The directory is created only if it is missing, and opening the FileOutputStream truncates
     * any existing palette.xml.
     */
    private static void writeOutLibraryPalette (File rootDirectory, LibraryPaletteSections libraryPaletteSections)
    {
        Document document = generatePaletteDocument(libraryPaletteSections);
        File destinationDirectory = new File(rootDirectory, libraryPaletteSections.libraryName);
        if (destinationDirectory.exists() == false)
        {
            destinationDirectory.mkdirs();
        }
        File destinationFile = new File(destinationDirectory, "palette.xml");
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            xmlOutputter.output(document, fileOutputStream);
            fileOutputStream.close();
        }
        catch (IOException e)
        {
            // The failure is only printed: writePalettes goes on to the next library, and its
            // caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * One palette child is added per section, in the group's sorted order.
     */
    private static Document generatePaletteDocument (LibraryPaletteSections libraryPaletteSections)
    {
        Element rootElement = new Element("palettes");
        Document document = new Document(rootElement);

        Iterator<PaletteSectionDefinition> iterator = libraryPaletteSections.paletteSectionsForLibrary.iterator();
        while (iterator.hasNext())
        {
            PaletteSectionDefinition paletteSection = iterator.next();
            writePaletteSection(rootElement, paletteSection);
        }
        return document;
    }

    private static void writePaletteSection (Element rootElement, PaletteSectionDefinition paletteSection)
    {
        Element sectionElement = new Element("palette");
        rootElement.addContent(sectionElement);

        sectionElement.setAttribute("display-name-key", paletteSection.getDisplayNameResourceKey());
        // The image key is written without any .png suffix.
        sectionElement.setAttribute("image-key", stripOffExtension(paletteSection.getImageResourceKey()));
        sectionElement.setAttribute("mnemonic-key", paletteSection.getMnemonicResourceKey());
        sectionElement.setAttribute("order", Integer.toString(paletteSection.getOrder()));
        // The attribute is left out for None, so its absence means None in the output.
        if (paletteSection.getRestrictionLevel() != RestrictionLevel.None)
        {
            sectionElement.setAttribute("restriction", paletteSection.getRestrictionLevel().getSerializationText());
        }
        // Always has a null ID, so only the other conditionals add a conditional attribute.
        String conditionalID = paletteSection.getConditional().getID();
        if (conditionalID != null)
        {
            sectionElement.setAttribute("conditional", conditionalID);
        }

        Iterator<PaletteItemDescriptor> iterator = paletteSection.getItems().iterator();
        while (iterator.hasNext())
        {
            PaletteItemDescriptor paletteItem = iterator.next();
            writePaletteItem(sectionElement, paletteItem);
        }
    }

    /**
     * Dispatches on the item's concrete class, and any other PaletteItemDescriptor type throws.
     * writeOutLibraryPalette does not catch that exception, and it builds the document before
     * creating the directory. The failing library therefore gets neither directory nor file, and
     * the libraries already written stay on disk.
     */
    private static void writePaletteItem (Element sectionElement, PaletteItemDescriptor paletteItem)
    {
        if (paletteItem instanceof SpacerPaletteItemDescriptor)
        {
            SpacerPaletteItemDescriptor spacer = (SpacerPaletteItemDescriptor)paletteItem;
            writeOutSpacer(sectionElement, spacer);
        }
        else if (paletteItem instanceof DefinitionPaletteItemDescriptor)
        {
            writeOutDefinition(sectionElement, (DefinitionPaletteItemDescriptor)paletteItem);
        }
        else if (paletteItem instanceof ExpandableGapPaletteItemDescriptor)
        {
            writeOutExpandingGap(sectionElement, (ExpandableGapPaletteItemDescriptor)paletteItem);
        }
        else
        {
            throw new RuntimeException("Unknown palette item type: " + paletteItem);
        }
    }

    private static void writeOutSpacer (Element sectionElement,
                                        SpacerPaletteItemDescriptor spacerPaletteItemDefinition)
    {
        Element paletteItemElement = new Element("spacer");
        sectionElement.addContent(paletteItemElement);

        // Each spacer attribute is written only when it is set, unlike the section's own keys.
        if (spacerPaletteItemDefinition.getDisplayNameResourceKey() != null)
        {
            paletteItemElement.setAttribute("display-name-key",
                                            spacerPaletteItemDefinition.getDisplayNameResourceKey());
        }
        if (spacerPaletteItemDefinition.getImageResourceKey() != null)
        {
            paletteItemElement.setAttribute("image-key",
                                            stripOffExtension(spacerPaletteItemDefinition.getImageResourceKey()));
        }
        if (spacerPaletteItemDefinition.getRestrictionLevel() != RestrictionLevel.None)
        {
            paletteItemElement.setAttribute("restriction",
                                            spacerPaletteItemDefinition.getRestrictionLevel().getSerializationText());
        }
    }

    /**
     * Emits an empty element, because the descriptor carries nothing to write.
     */
    private static void writeOutExpandingGap (Element sectionElement,
                                              ExpandableGapPaletteItemDescriptor expandingGapPaletteItemDefinition)
    {
        Element paletteItemElement = new Element("expandable-gap");
        sectionElement.addContent(paletteItemElement);
    }

    private static void writeOutDefinition (Element sectionElement,
                                            DefinitionPaletteItemDescriptor definitionPaletteItemDefinition)
    {
        Element paletteItemElement = new Element("item");
        sectionElement.addContent(paletteItemElement);
        // Items are referenced only by their definition's name.
        paletteItemElement.setAttribute("definition",
                                        definitionPaletteItemDefinition.getDefinition().getDefinitionName());
    }

    /**
     * Removes a trailing .png matched case-insensitively, so 'Icons/Run.PNG' becomes 'Icons/Run'.
     * Other extensions are kept, and null comes back as null.
     */
    private static String stripOffExtension (String imageResourceKey)
    {
        if (imageResourceKey == null)
        {
            return null;
        }
        if (imageResourceKey.toLowerCase().endsWith(".png"))
        {
            return imageResourceKey.substring(0, imageResourceKey.length() - ".png".length());
        }
        else
        {
            return imageResourceKey;
        }
    }
}
