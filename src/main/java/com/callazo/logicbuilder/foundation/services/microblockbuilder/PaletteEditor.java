/*
 * Loads the palette sections of every microblock library into editable copies, lays them out as
 * side-by-side columns of item images, and lets a UI layer select, add, move and remove sections
 * and items before writing the result back. Each library's palette.xml is read from the working
 * directory when it has one and from the base definitions directory otherwise. Saving writes to
 * the working directory only, and only for libraries whose sections differ from what was read.
 * Adding, removing or moving sections and items, and changing an image key or order, end with
 * updateSizeAndLocationInformation, which recomputes every bound and notifies the
 * PaletteEditorInteraction. initialize must run first, because the shared placeholder images it
 * builds are used by every section and item.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.contexts.InternalToolApplicationContext;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.ExpandableGapPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.MicroblockDefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.palette.PaletteWriter;
import com.callazo.logicbuilder.foundation.palette.SpacerPaletteItemDescriptor;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PaletteEditor {
    /**
     * Horizontal gap in pixels added after each section column when the columns are laid out side
     * by side.
     */
    private static final int BUFFER = 2;
    private static final Color SECTION_SELECTION_COLOR = Color.gray;
    /**
     * Outline colour for the selected item, drawn over the item image; the section outline uses
     * gray instead.
     */
    private static final Color ITEM_SELECTION_COLOR = Color.WHITE;

    /**
     * Working sections in display order, kept sorted by order value through sortSections.
     */
    private List<EditablePaletteSection> paletteSections = new ArrayList<EditablePaletteSection>();
    /**
     * Definitions exactly as read, grouped by library name in read order; hasChanged compares
     * against these at save time, and they are never changed after loading.
     */
    private HashMap<String,List<PaletteSectionDefinition>> originalPaletteSectionsPerLibrary = new HashMap<String, List<PaletteSectionDefinition>>();
    private Librarian librarian;

    /**
     * The current selection; the section may be null when a click lands outside every section, and
     * the item is null when nothing is selected.
     */
    private EditablePaletteSection currentEditablePaletteSection = null;
    private EditablePaletteItem    currentEditablePaletteItem = null;

    private PaletteEditorInteraction interaction;
    private LanguageInfo languageInfo;

    /**
     * Static placeholder images shared by every editor instance; they are built once by
     * initializeGeneratedImage and must exist before any section or item is created.
     */
    private static BufferedImage blankImage;
    private static BufferedImage missingImage;
    private static BufferedImage expandableGapImage;
    /**
     * Overall palette size from the last layout; getSize hands out this same object, so callers
     * see later updates.
     */
    private Dimension entireSize = new Dimension();

    public PaletteEditor(Librarian librarian, PaletteEditorInteraction interaction, LanguageInfo languageInfo) {
        this.librarian = librarian;
        this.interaction = interaction;
        this.languageInfo = languageInfo;
    }

    /**
     * The order matters: sections and items pick up blankImage while they are constructed, so the
     * images must exist before the palettes are read. The first section is then selected and the
     * UI is told to refresh.
     */
    public void initialize() {
        initializeGeneratedImage();
        initializePaletteSections();
        if (!paletteSections.isEmpty())
            currentEditablePaletteSection = paletteSections.get(0);
        interaction.updatePaletteSections();
    }

    /**
     * Clearing both collections first lets this run again without duplicating sections. Each
     * definition becomes one editable section and is also filed under its library in
     * originalPaletteSectionsPerLibrary, so the save step can later tell which libraries changed.
     */
    private void initializePaletteSections() {
        paletteSections.clear();
        originalPaletteSectionsPerLibrary.clear();


        Iterator<PaletteSectionDefinition> iterator = readPalettes().iterator();
        while (iterator.hasNext()) {
            PaletteSectionDefinition sectionDefinition = iterator.next();
            paletteSections.add(new EditablePaletteSection(sectionDefinition));
            List<PaletteSectionDefinition> sections = originalPaletteSectionsPerLibrary.get(sectionDefinition.getLibraryName());
            if (sections == null) {
                sections = new ArrayList<PaletteSectionDefinition>();
                originalPaletteSectionsPerLibrary.put(sectionDefinition.getLibraryName(), sections);
            }
            sections.add(sectionDefinition);
        }
        // Only the editable list is sorted by order; the per-library originals keep read order,
        // which is the order hasChanged compares them in.
        sortSections();
        updateSizeAndLocationInformation();
    }


    /**
     * Files that fail to read give null and are skipped, so one bad palette.xml does not stop the
     * other libraries from loading.
     */
    private List<PaletteSectionDefinition> readPalettes()  {
        List<File> paletteFiles = getSourcePaletteFiles();

        List<PaletteSectionDefinition> definitions = new ArrayList<PaletteSectionDefinition>();
        // A single reader serves every file; the context is built with fixed descriptive strings.
        PaletteReader paletteReader = new PaletteReader(new InternalToolApplicationContext("Palette Editor", "End User"));
        Iterator<File> iterator = paletteFiles.iterator();
        while (iterator.hasNext()) {
            File paletteFile = iterator.next();
            List<PaletteSectionDefinition> readInDefinitions = readPaletteDefinitions(paletteReader, paletteFile);
            if (readInDefinitions != null)
                definitions.addAll(readInDefinitions);
        }
        return definitions;
    }

    /**
     * The library name passed to the reader is the name of the directory that holds the file. On
     * any exception the stack trace is printed and null is returned, which readPalettes treats as
     * nothing read.
     */
    private List<PaletteSectionDefinition> readPaletteDefinitions(PaletteReader paletteReader, File paletteFile) {
        List<PaletteSectionDefinition> paletteSectionDefinitions = null;
        File libraryDirectory = paletteFile.getParentFile();
        try {
            FileInputStream fileInputStream = new FileInputStream(paletteFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            paletteSectionDefinitions = paletteReader.initializePalettes(librarian, bufferedInputStream, libraryDirectory.getName());
            bufferedInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            // Errors are only printed; the caller sees a null result.
            e.printStackTrace();
        }
        return paletteSectionDefinitions;
    }

    /**
     * Two passes. The first goes through the base definitions directory and, for each entry,
     * prefers the working directory's palette.xml for the same library name, falling back to the
     * base copy. The second adds palette.xml files for libraries that exist only in the working
     * directory. Example: base has libraries A and B, working has B and C; the result is base A,
     * working B, working C.
     */
    private List<File> getSourcePaletteFiles() {
        List<File> paletteFiles = new ArrayList<File>();
        File[] files = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File libraryDirectory = files[i];
                if (!libraryDirectory.isHidden() || libraryDirectory.isDirectory()) {
                    // The working copy is checked first, so edits that were saved earlier win over
                    // the base definitions.
                    File paletteFile = new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, libraryDirectory.getName() + File.separator + "palette.xml");
                    if (!paletteFile.exists())
                        paletteFile = new File(libraryDirectory, "palette.xml");
                    if (paletteFile.exists())
                        paletteFiles.add(paletteFile);
                }
            }
        }

        files = MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File libraryDirectory = files[i];
                if (!libraryDirectory.isHidden() || libraryDirectory.isDirectory()) {
                    File paletteFile = new File(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, libraryDirectory.getName() + File.separator + "palette.xml");
                    // The contains check relies on File.equals comparing path names; both passes
                    // build the working path the same way, so a library already found in the first
                    // pass is not added twice.
                    if (paletteFile.exists() && !paletteFiles.contains(paletteFile))
                        paletteFiles.add(paletteFile);
                }
            }
        }
        return paletteFiles;
    }

    /**
     * missingImage serves as the done-once guard for all three static images, since they are
     * assigned together.
     */
    private void initializeGeneratedImage() {
        if (missingImage != null)
            return;
        // Blank and gap placeholders are 41x15 images with a text label; they set the size of
        // empty-keyed and gap items and of headerless sections.
        blankImage = new BufferedImage(41, 15, BufferedImage.TYPE_INT_RGB);
        AbstractPaletteItem.drawTextOnItemImage(blankImage, " Blank", Color.white, Color.black);
        missingImage = AbstractPaletteItem.createMissingImagePlaceholder();
        expandableGapImage = new BufferedImage(41, 15, BufferedImage.TYPE_INT_RGB);
        AbstractPaletteItem.drawTextOnItemImage(expandableGapImage, "  Gap  ", Color.cyan, Color.black);
    }

    /**
     * Count of sections, used with getPaletteSectionAt to walk them in display order.
     */
    public int getLength() {
        return paletteSections.size();
    }

    public EditablePaletteSection getPaletteSectionAt(int index) {
        return paletteSections.get(index);
    }

    public EditablePaletteSection getCurrentEditablePaletteSection() {
        return currentEditablePaletteSection;
    }

    public EditablePaletteItem getCurrentPaletteItem() {
        return currentEditablePaletteItem;
    }

    /**
     * Callback that shows the library names and returns the chosen index, or -1 to cancel.
     */
    public interface AddNewSectionInteraction {
        public int promptForLibrary(List<String> libraryNames);
    }

    /**
     * Nothing happens when no library directories exist or the user cancels. The new section has
     * no keys, no restriction level and an empty item list, and its order is placed 100 above the
     * current highest, so it sorts last. Example: orders 100 and 300 give 400; with no sections
     * the order is 100.
     */
    public void addNewPaletteSection(AddNewSectionInteraction addNewSectionInteraction) {
        List<String> availableLibraries = getAvailableLibraries();
        if (availableLibraries.isEmpty())
            return;

        int libraryIndex = addNewSectionInteraction.promptForLibrary(availableLibraries);
        if (libraryIndex == -1)
            return;

        String libraryName = availableLibraries.get(libraryIndex);

        int order = getHighestOrder();
        order += 100;

        // The null keys become empty strings in the EditablePaletteSection constructor, so the
        // header shows the blank placeholder.
        EditablePaletteSection paletteSection = new EditablePaletteSection(new PaletteSectionDefinition(null, null, null, new ArrayList<PaletteItemDescriptor>(), order, PaletteSectionDefinition.Conditional.Always, libraryName, null));
        paletteSections.add(paletteSection);
        updateSizeAndLocationInformation();
    }

    /**
     * The running maximum starts at 0, so negative orders never raise it; an empty palette yields
     * 0.
     */
    private int getHighestOrder() {
        int order = 0;
        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext()) {
            EditablePaletteSection paletteSection = iterator.next();
            order = Math.max(order, paletteSection.getOrder());
        }
        return order;
    }

    /**
     * Callback the editor uses to ask the UI to redraw the sections or refresh the details of the
     * current item.
     */
    public interface PaletteEditorInteraction {
        public void updatePaletteSections();
        public void updateCurrentPaletteItem();
    }

    /**
     * Moves the selection one section to the right and wraps from the last to the first. With no
     * current section, indexOf gives -1 and the first section is chosen. The palette must hold at
     * least one section, or get(0) throws.
     */
    public void selectNextPaletteSection() {
        int index = paletteSections.indexOf(currentEditablePaletteSection);
        index++;
        if (index >= paletteSections.size())
            index = 0;
        currentEditablePaletteSection = paletteSections.get(index);
        interaction.updatePaletteSections();
    }

    /**
     * Moves the selection left and wraps to the last section. With no current section, -1 becomes
     * -2 and the last section is chosen; at least one section must exist.
     */
    public void selectPreviousPaletteSection() {
        int index = paletteSections.indexOf(currentEditablePaletteSection);
        index--;
        if (index < 0)
            index = paletteSections.size()-1;
        currentEditablePaletteSection = paletteSections.get(index);
        interaction.updatePaletteSections();
    }

    /**
     * The item kinds offered when adding to a palette; toString supplies the label shown in the
     * prompt.
     */
    public enum NewItemType {
        Spacer("Spacer/Image"),
        Microblock("Microblock"),
        ExpandableGap("Expandable Gap"),
        Wire("Wire"),
        Label("Label"),
        Text("Text");

        private String text;

        NewItemType(String text) {
            this.text = text;
        }
        public String toString() {
            return text;
        }
    };

    /**
     * Callbacks for adding an item: choose a kind (null cancels), then, for microblocks only,
     * choose a definition (null cancels).
     */
    public interface NewItemInteraction {
        public NewItemType promptForNewItemType(NewItemType[] newItemTypes);
        public Definition promptForDefinition(Librarian librarian);
    }

    /**
     * When nothing is selected yet, the first section and its first item are selected so the new
     * item has a place to go. With no sections at all it returns at once. A cancelled prompt or a
     * null item leaves the palette unchanged.
     */
    public void addNewPaletteItem(NewItemInteraction newItemInteraction) {
        if (currentEditablePaletteSection == null && !paletteSections.isEmpty())
            currentEditablePaletteSection =  paletteSections.get(0);
        if (currentEditablePaletteSection == null)
            return;

        if (currentEditablePaletteItem == null && currentEditablePaletteSection.getLength() > 0)
            currentEditablePaletteItem = currentEditablePaletteSection.getPaletteItemAt(0);

        NewItemType newItemType = newItemInteraction.promptForNewItemType(NewItemType.values());
        if (newItemType == null)
            return;

        EditablePaletteItem newEditablePaletteItem = getNewPaletteItem(newItemType, newItemInteraction);
        if (newEditablePaletteItem == null)
            return;

        // insert at the current item's position if it is in this section, otherwise at the top of the section
        int newIndex = 0;
        // Inserting at the current item's index puts the new item just above it, pushing it down
        // one slot. Example: items A, B, C with B current gives A, new, B, C, and the new item
        // becomes current.
        if (currentEditablePaletteSection.paletteItems.contains(currentEditablePaletteItem))
            newIndex = currentEditablePaletteSection.paletteItems.indexOf(currentEditablePaletteItem);

        currentEditablePaletteSection.paletteItems.add(newIndex, newEditablePaletteItem);
        currentEditablePaletteItem = newEditablePaletteItem;
        // Re-lays out the palette so the new item gets bounds and an image before the next paint
        // or hit test.
        updateSizeAndLocationInformation();
    }

    /**
     * Builds an unattached item for the chosen kind, owned by the current section. Wire, Label and
     * Text always use the definitions registered under the fixed names below, so they need no
     * prompt. For Microblock the chosen definition must be a MicroblockDefinition for the cast to
     * succeed, and a cancelled prompt breaks out to return null.
     */
    private EditablePaletteItem getNewPaletteItem(NewItemType newItemType, NewItemInteraction newItemInteraction) {
        Definition definition = null;
        switch (newItemType) {
            case Spacer:
                // A new spacer has no display name, no image key and no restriction, so it shows
                // as the blank placeholder until a key is set.
                return new SpacerPaletteItem(new SpacerPaletteItemDescriptor(null, null, RestrictionLevel.None), currentEditablePaletteSection);
            case Microblock:
                definition = newItemInteraction.promptForDefinition(librarian);
                if (definition != null)
                    return new DefinitionPaletteItem(new MicroblockDefinitionPaletteItemDescriptor((MicroblockDefinition)definition), currentEditablePaletteSection);
                break;
            case Wire:
                definition = librarian.getDefinition("wire");
                return new DefinitionPaletteItem(new DefinitionPaletteItemDescriptor(definition), currentEditablePaletteSection);
            case Label:
                definition = librarian.getDefinition("input-label");
                return new DefinitionPaletteItem(new DefinitionPaletteItemDescriptor(definition), currentEditablePaletteSection);
            case Text:
                definition = librarian.getDefinition("text-figure");
                return new DefinitionPaletteItem(new DefinitionPaletteItemDescriptor(definition), currentEditablePaletteSection);
            case ExpandableGap:
                return new ExpandableGapPaletteItem(new ExpandableGapPaletteItemDescriptor(), currentEditablePaletteSection);
            default:
                System.out.println("Unknown type! " + newItemType);
        }
        return null;
    }

    /**
     * Mutable copy of one PaletteSectionDefinition. The editor changes these fields in place and
     * createPaletteSectionDefinition turns them back into a definition when saving. Its bounds are
     * absolute palette coordinates set by updatePaletteItemSizes.
     */
    public class EditablePaletteSection {
        private PaletteSectionDefinition originalPaletteSectionDefinition;
        /**
         * Accessed directly by the outer editor for inserting, removing and moving items; the
         * list's order is the top-to-bottom order in the column.
         */
        private ReorderableList<EditablePaletteItem> paletteItems = new ReorderableList<EditablePaletteItem>();
        private String imageResourceKey;
        private String displayNameResourceKey;
        private String mnemonicResourceKey;
        private PaletteSectionDefinition.Conditional conditional;
        private String libraryName;
        private RestrictionLevel restrictionLevel;
        private int order;
        /**
         * Top-left corner and size of the whole column, header included, in palette coordinates.
         */
        private Rectangle sectionBounds = new Rectangle();
        private Image headerImage;

        /**
         * Null keys are turned into empty strings so the equals checks in the setters and in
         * updateImage can run without null checks; an empty key means none is set.
         */
        private EditablePaletteSection(PaletteSectionDefinition paletteSectionDefinition) {
            this.originalPaletteSectionDefinition = paletteSectionDefinition;
            this.order = paletteSectionDefinition.getOrder();
            this.displayNameResourceKey = paletteSectionDefinition.getDisplayNameResourceKey();
            this.imageResourceKey = paletteSectionDefinition.getImageResourceKey();
            this.mnemonicResourceKey = paletteSectionDefinition.getMnemonicResourceKey();
            this.conditional = paletteSectionDefinition.getConditional();
            this.libraryName = paletteSectionDefinition.getLibraryName();
            this.restrictionLevel = paletteSectionDefinition.getRestrictionLevel();

            if (imageResourceKey == null)
                imageResourceKey = "";
            if (displayNameResourceKey == null)
                displayNameResourceKey = "";
            if (mnemonicResourceKey == null)
                mnemonicResourceKey = "";

            // The header image must be set before initializeItems, and before any layout, because
            // updatePaletteItemSizes reads its height and width.
            updateImage();
            initializeItems(paletteSectionDefinition);
        }

        /**
         * An empty key shows the blank placeholder; a key the language data cannot resolve shows
         * the missing-image placeholder, so headerImage is never left null.
         */
        private void updateImage() {
            if (imageResourceKey.equals("")) {
                headerImage = blankImage;
            } else {
                headerImage = languageInfo.getImage(imageResourceKey);
                if (headerImage == null)
                    headerImage = missingImage;
            }
        }

        /**
         * Wraps each descriptor in the matching editable item, keeping the file's order. Any
         * descriptor type other than spacer, definition or expandable gap throws, which stops
         * loading of the palette.
         */
        private void initializeItems(PaletteSectionDefinition paletteSectionDefinition) {
            Iterator<PaletteItemDescriptor> iterator = paletteSectionDefinition.getItems().iterator();
            while (iterator.hasNext()) {
                PaletteItemDescriptor paletteItemDescriptor = iterator.next();
                EditablePaletteItem editablePaletteItem = null;
                // The order of these checks matters if one descriptor class extends another,
                // because the first matching branch wins.
                if (paletteItemDescriptor instanceof SpacerPaletteItemDescriptor)
                    editablePaletteItem = new SpacerPaletteItem((SpacerPaletteItemDescriptor) paletteItemDescriptor, this);
                else if (paletteItemDescriptor instanceof DefinitionPaletteItemDescriptor)
                    editablePaletteItem = new DefinitionPaletteItem((DefinitionPaletteItemDescriptor) paletteItemDescriptor, this);
                else if (paletteItemDescriptor instanceof ExpandableGapPaletteItemDescriptor)
                    editablePaletteItem = new ExpandableGapPaletteItem((ExpandableGapPaletteItemDescriptor) paletteItemDescriptor, this);
                else
                    throw new RuntimeException("Unknown palette item type! " + paletteItemDescriptor);
                paletteItems.add(editablePaletteItem);
            }
        }

        public Rectangle getBounds() {
            return sectionBounds;
        }

        /**
         * Stacks the header and then each item downward from the given corner. Width is the widest
         * of header and items, height is their sum, and both are at least 20. Example: a blank
         * 41x15 header with items of 41x15 and 60x20 puts the items at y+15 and y+30 and gives
         * bounds of 60x50; an empty section gives 41x20.
         */
        private void updatePaletteItemSizes(int startingX, int startingY) {
            sectionBounds.setLocation(startingX, startingY);

            int height = headerImage.getHeight(null);
            int width = headerImage.getWidth(null);

            int x = startingX;
            int y = startingY + height;

            Iterator<EditablePaletteItem> iterator = paletteItems.iterator();
            while (iterator.hasNext()) {
                // Every editable item in this editor extends AbstractEditablePaletteItem, which is
                // where updateImage lives, so the cast holds for items built here.
                AbstractEditablePaletteItem paletteItem = (AbstractEditablePaletteItem) iterator.next();
                // Reloads each item's image before it is measured, so a changed image key takes
                // effect on the next layout.
                paletteItem.updateImage(x, y);
                width = Math.max(paletteItem.getBounds().width, width);
                height += paletteItem.getBounds().height;
                y += paletteItem.getBounds().height;
            }
            width = Math.max(20, width);
            height = Math.max(20, height);
            sectionBounds.setSize(width, height);
        }

        public int getLength() {
            return paletteItems.size();
        }

        public EditablePaletteItem getPaletteItemAt(int index) {
            return paletteItems.get(index);
        }

        public int getOrder() {
            return order;
        }

        public String getImageResourceKey() {
            return imageResourceKey;
        }

        public String getDisplayNameResourceKey() {
            return displayNameResourceKey;
        }

        public String getMnemonicResourceKey() {
            return mnemonicResourceKey;
        }

        public PaletteSectionDefinition.Conditional getConditional() {
            return conditional;
        }

        public String getLibraryName() {
            return libraryName;
        }

        /**
         * Resolves the key through the language data each time it is called; an empty key is
         * passed through as is.
         */
        public String getDisplayName() {
            return languageInfo.getText(displayNameResourceKey);
        }

        public String getMnemonic() {
            return languageInfo.getText(mnemonicResourceKey);
        }

        /**
         * An unchanged key does nothing. Otherwise the header image is reloaded and the whole
         * palette is laid out again, since the column's size may change.
         */
        public void setImageResourceKey(String imageResourceKey) {
            if (this.imageResourceKey.equals(imageResourceKey))
                return;
            this.imageResourceKey = imageResourceKey;
            updateImage();
            updateSizeAndLocationInformation();
        }

        /**
         * The display name does not change any image, so unlike the image setter this one does not
         * trigger a layout.
         */
        public void setDisplayNameResourceKey(String displayNameResourceKey) {
            if (this.displayNameResourceKey.equals(displayNameResourceKey))
                return;
            this.displayNameResourceKey = displayNameResourceKey;
        }

        public void setMnemonicResourceKey(String mnemonicResourceKey) {
            if (this.mnemonicResourceKey.equals(mnemonicResourceKey))
                return;
            this.mnemonicResourceKey = mnemonicResourceKey;
        }

        /**
         * The current conditional must not be null, because equals is called on it.
         */
        public void setConditional(PaletteSectionDefinition.Conditional conditional) {
            if (this.conditional.equals(conditional))
                return;
            this.conditional = conditional;
        }

        /**
         * A new order value re-sorts every section and lays them out again, so the column moves to
         * its new place among the others.
         */
        public void setOrder(int order) {
            if (this.order == order)
                return;
            this.order = order;
            sortSections();
            updateSizeAndLocationInformation();
        }

        public RestrictionLevel getRestrictionLevel() {
            return restrictionLevel;
        }

        /**
         * Despite its name, this stores the section's restriction level; an equal value does
         * nothing.
         */
        public void setLicenseRequired(RestrictionLevel restrictionLevel) {
            if (this.restrictionLevel == restrictionLevel)
                return;
            this.restrictionLevel = restrictionLevel;
        }

        /**
         * Items are painted at the absolute bounds from the last layout, so the layout must have
         * run since the last structural change.
         */
        public void paint(Graphics2D graphics) {
            graphics.drawImage(headerImage, sectionBounds.x, sectionBounds.y, null);
            Iterator<EditablePaletteItem> iterator = paletteItems.iterator();
            while (iterator.hasNext()) {
                EditablePaletteItem editablePaletteItem = iterator.next();
                editablePaletteItem.paint(graphics);
            }
        }

        /**
         * Outlines the section's full bounds; drawRect covers width+1 by height+1 pixels, so the
         * outline reaches one pixel past the bounds.
         */
        public void paintSelection(Graphics2D graphics) {
            graphics.setColor(SECTION_SELECTION_COLOR);
            graphics.drawRect(sectionBounds.x, sectionBounds.y, sectionBounds.width, sectionBounds.height);
        }

        /**
         * The section's bounds are checked first so items of other sections are not scanned; the
         * first item whose bounds contain the point wins.
         */
        private EditablePaletteItem getPaletteItem(Point point) {
            if (!sectionBounds.contains(point))
                return null;
            Iterator<EditablePaletteItem> iterator = paletteItems.iterator();
            while (iterator.hasNext()) {
                EditablePaletteItem editablePaletteItem = iterator.next();
                if (editablePaletteItem.contains(point))
                    return editablePaletteItem;
            }
            return null;
        }

        /**
         * Rebuilds a definition from the edited fields and from each item's own descriptor, in the
         * current item order. Empty section keys are passed on as empty strings, not null.
         */
        public PaletteSectionDefinition createPaletteSectionDefinition() {
            List<PaletteItemDescriptor> finalPaletteItems = new ArrayList<PaletteItemDescriptor>();
            Iterator<EditablePaletteItem> iterator = paletteItems.iterator();
            while (iterator.hasNext()) {
                EditablePaletteItem editablePaletteItem = iterator.next();
                PaletteItemDescriptor paletteItemDescriptor = editablePaletteItem.createPaletteItemDefinition();
                finalPaletteItems.add(paletteItemDescriptor);
            }

            PaletteSectionDefinition paletteSectionDefinition = new PaletteSectionDefinition(getDisplayNameResourceKey(), getImageResourceKey(), getMnemonicResourceKey(), finalPaletteItems, getOrder(), getConditional(), getLibraryName(), restrictionLevel);
            return paletteSectionDefinition;
        }
    }

    /**
     * The operations the UI can perform on a palette item whatever its kind; the kinds differ in
     * whether they can be edited and whether they have restrictions.
     */
    public interface EditablePaletteItem {
        public void paint(Graphics2D graphics);
        public void paintSelection(Graphics2D graphics);

        public Rectangle getBounds();
        public boolean contains(Point point);

        public String getDisplayNameResourceKey();
        public String getImageResourceKey();
        public String getDisplayName();
        public void setImageResourceKey(String imageResourceKey);
        public void setDisplayNameResourceKey(String displayNameResourceKey);
        public boolean isEditable();
        public EditablePaletteSection getPaletteSection();
        public PaletteItemDescriptor createPaletteItemDefinition();
        public boolean hasRestrictions();
        public RestrictionLevel getRestrictionLevel();
        public void setRestrictionLevel(RestrictionLevel restrictionLevel);
    }

    /**
     * Common state and behaviour for the three item kinds. Keys are held as empty strings when
     * missing, and bounds stay zero-sized until the section's first layout calls updateImage.
     */
    private abstract class AbstractEditablePaletteItem implements EditablePaletteItem {
        /**
         * Protected so the gap item can set its own fixed image in place of the one looked up by
         * key.
         */
        protected Image image;
        private Rectangle bounds = new Rectangle();
        /**
         * Set at construction and not read again here; each subclass keeps whatever descriptor it
         * needs for saving.
         */
        private PaletteItemDescriptor itemDescriptor;
        private String imageResourceKey;
        private String displayNameResourceKey;
        private EditablePaletteSection editablePaletteSection;

        /**
         * The null-to-empty normalisation mirrors the section constructor, so the setters' equals
         * checks and updateImage can skip null checks.
         */
        public AbstractEditablePaletteItem(PaletteItemDescriptor itemDescriptor, EditablePaletteSection editablePaletteSection) {
            this.editablePaletteSection = editablePaletteSection;
            this.itemDescriptor = itemDescriptor;
            this.imageResourceKey = itemDescriptor.getImageResourceKey();
            this.displayNameResourceKey = itemDescriptor.getDisplayNameResourceKey();

            if (imageResourceKey == null)
                imageResourceKey = "";
            if (displayNameResourceKey == null)
                displayNameResourceKey = "";

            // The blank placeholder is a temporary image; the first layout replaces it with the
            // image for the key.
            image = blankImage;
            bounds.setBounds(0,0,0,0);
        }

        /**
         * Resolves the image the same way the section header does, then moves the bounds to the
         * given corner with the image's size.
         */
        protected void updateImage(int startingX, int startingY) {
            if (imageResourceKey.equals("")) {
                image = blankImage;
            } else {
                image = languageInfo.getImage(imageResourceKey);
                if (image == null)
                    image = missingImage;
            }
            updateBounds(startingX, startingY);
        }

        /**
         * The bounds take the image's own size, so item size is decided entirely by its image.
         */
        protected void updateBounds(int startingX, int startingY) {
            bounds.setBounds(startingX, startingY, image.getWidth(null), image.getHeight(null));
        }

        public EditablePaletteSection getPaletteSection() {
            return editablePaletteSection;
        }

        public Rectangle getBounds() {
            return bounds;
        }

        public void paint(Graphics2D graphics) {
            graphics.drawImage(image, bounds.x, bounds.y, null);
        }

        public void paintSelection(Graphics2D graphics) {
            graphics.setColor(ITEM_SELECTION_COLOR);
            // Inset by one pixel and shrunk by two: since drawRect covers width+1 pixels, a
            // 41-wide item at x gets an outline from x+1 to x+40, inside the item's own columns.
            graphics.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
        }

        public boolean contains(Point point) {
            return bounds.contains(point);
        }

        public String getDisplayNameResourceKey() {
            return displayNameResourceKey;
        }

        public String getImageResourceKey() {
            return imageResourceKey;
        }

        public String getDisplayName() {
            return languageInfo.getText(displayNameResourceKey);
        }

        /**
         * Changes are ignored for items that are not editable. A real change triggers a full
         * layout, and that layout calls updateImage, which loads the new image.
         */
        public void setImageResourceKey(String imageResourceKey) {
            if (!isEditable())
                return;
            if (this.imageResourceKey.equals(imageResourceKey))
                return;
            this.imageResourceKey = imageResourceKey;
            updateSizeAndLocationInformation();
        }

        /**
         * Ignored for items that are not editable; no layout is needed because the display name
         * does not affect the image.
         */
        public void setDisplayNameResourceKey(String displayNameResourceKey) {
            if (!isEditable())
                return;
            if (this.displayNameResourceKey.equals(displayNameResourceKey))
                return;
            this.displayNameResourceKey = displayNameResourceKey;
        }

        /**
         * Called when an item moves to another section; the caller must also move it between the
         * sections' lists.
         */
        public void setPaletteSection(EditablePaletteSection newEditablePaletteSection) {
            this.editablePaletteSection = newEditablePaletteSection;
        }
    }

    /**
     * Editable item with its own restriction level; on save, empty keys go back to null so the
     * written descriptor matches one that had no keys.
     */
    private class SpacerPaletteItem extends AbstractEditablePaletteItem {
        private RestrictionLevel restrictionLevel;

        /**
         * The restriction level is copied out of the descriptor, so later changes live only in
         * this item until createPaletteItemDefinition builds a new descriptor.
         */
        public SpacerPaletteItem(SpacerPaletteItemDescriptor spacerPaletteItemDefinition, EditablePaletteSection editablePaletteSection) {
            super(spacerPaletteItemDefinition, editablePaletteSection);
            this.restrictionLevel = spacerPaletteItemDefinition.getRestrictionLevel();
        }

        public boolean isEditable() {
            return true;
        }

        /**
         * Builds a fresh descriptor from the current keys and restriction level, turning empty
         * keys back into null.
         */
        public PaletteItemDescriptor createPaletteItemDefinition() {
            String newDisplayNameKey = getValueOrNullIfEmpty(getDisplayNameResourceKey());
            String newImageResourceKey = getValueOrNullIfEmpty(getImageResourceKey());
            return new SpacerPaletteItemDescriptor(newDisplayNameKey, newImageResourceKey, restrictionLevel);
        }

        public boolean hasRestrictions() {
            return true;
        }

        public RestrictionLevel getRestrictionLevel() {
            return this.restrictionLevel;
        }

        public void setRestrictionLevel(RestrictionLevel restrictionLevel) {
            this.restrictionLevel = restrictionLevel;
        }
    }

    /**
     * Item backed by a definition; it is not editable, so the key setters ignore changes and
     * saving writes back the same descriptor object it was built from.
     */
    private class DefinitionPaletteItem extends AbstractEditablePaletteItem {
        private DefinitionPaletteItemDescriptor definitionPaletteItemDefinition;

        public DefinitionPaletteItem(DefinitionPaletteItemDescriptor definitionPaletteItemDefinition, EditablePaletteSection editablePaletteSection) {
            super(definitionPaletteItemDefinition, editablePaletteSection);
            this.definitionPaletteItemDefinition = definitionPaletteItemDefinition;
        }

        public boolean isEditable() {
            return false;
        }

        public PaletteItemDescriptor createPaletteItemDefinition() {
            return definitionPaletteItemDefinition;
        }

        public boolean hasRestrictions() {
            return false;
        }

        public RestrictionLevel getRestrictionLevel() {
            return null;
        }

        /**
         * Definition items carry no restriction level, so any value passed in is ignored.
         */
        public void setRestrictionLevel(RestrictionLevel restrictionLevel) {
            // can't do this
        }
    }

    /**
     * Gap item whose look is fixed: it always shows the gap placeholder, whatever image key it
     * holds, and it saves as a new empty gap descriptor.
     */
    private class ExpandableGapPaletteItem extends AbstractEditablePaletteItem {
        private ExpandableGapPaletteItem(ExpandableGapPaletteItemDescriptor itemDefinition, EditablePaletteSection editablePaletteSection) {
            super(itemDefinition, editablePaletteSection);
        }

        /**
         * Overrides the key-based lookup so the gap is always drawn with the 41x15 gap image.
         */
        protected void updateImage(int startingX, int startingY) {
            image = expandableGapImage;
            updateBounds(startingX, startingY);
        }

        public boolean isEditable() {
            return true;
        }

        /**
         * A new descriptor with no keys, so any key set in the editor is not saved.
         */
        public PaletteItemDescriptor createPaletteItemDefinition() {
            return new ExpandableGapPaletteItemDescriptor();
        }

        public boolean hasRestrictions() {
            return false;
        }

        public RestrictionLevel getRestrictionLevel() {
            return null;
        }

        public void setRestrictionLevel(RestrictionLevel restrictionLevel) {
            // can't do this
        }
    }

    /**
     * An item hit takes precedence: its section and the item become current. Otherwise the section
     * under the point, or null when the click is outside every section, becomes current and the
     * item selection is cleared. The UI is notified either way.
     */
    public void handleSelection(Point point) {
        boolean foundIt = false;
        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext() && !foundIt) {
            EditablePaletteSection editablePaletteSection = iterator.next();
            EditablePaletteItem editablePaletteItem = editablePaletteSection.getPaletteItem(point);
            if (editablePaletteItem != null) {
                currentEditablePaletteSection = editablePaletteSection;
                currentEditablePaletteItem = editablePaletteItem;
                interaction.updatePaletteSections();
                interaction.updateCurrentPaletteItem();
                foundIt = true;
            }
        }
        if (!foundIt) {
            // Sections are searched in display order and the first whose bounds contain the point
            // is returned; a click in the gap between columns matches none.
            currentEditablePaletteSection = getPaletteSection(point);
            currentEditablePaletteItem = null;
            interaction.updatePaletteSections();
            interaction.updateCurrentPaletteItem();
        }
    }

    private EditablePaletteSection getPaletteSection(Point point) {
        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext()) {
            EditablePaletteSection paletteSection = iterator.next();
            if (paletteSection.getBounds().contains(point))
                return paletteSection;
        }
        return null;
    }

    /**
     * Ascending by order value. Collections.sort is stable, so sections with equal order keep
     * their relative position.
     */
    private void sortSections() {
        Collections.sort(paletteSections, new Comparator<EditablePaletteSection>() {
            public int compare(EditablePaletteSection ps1, EditablePaletteSection ps2) {
            if (ps1.getOrder() < ps2.getOrder())
                return -1;
            else if (ps1.getOrder() == ps2.getOrder())
                return 0;
            else
                return +1;
            }
        });
    }

    /**
     * Fills the given area black, paints every section, then draws the selection outlines last so
     * they appear on top of the item images.
     */
    public void paint(Graphics2D graphics, Dimension uiSize) {
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, uiSize.width, uiSize.height);

        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext()) {
            EditablePaletteSection editablePaletteSection = iterator.next();
            editablePaletteSection.paint(graphics);
        }
        if (currentEditablePaletteSection != null)
            currentEditablePaletteSection.paintSelection(graphics);
        if (currentEditablePaletteItem != null)
            currentEditablePaletteItem.paintSelection(graphics);
    }

    public Dimension getSize() {
        return this.entireSize;
    }

    /**
     * Lays the sections out left to right, all at y=0, with a gap of BUFFER after each column; the
     * total height is that of the tallest column. Example: columns 60 and 41 wide go at x=0 and
     * x=62, and the total width is 105. Ends by asking the UI to redraw.
     */
    private void updateSizeAndLocationInformation() {
        int totalWidth = 0;
        int totalHeight = 0;
        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext()) {
            EditablePaletteSection editablePaletteSection = iterator.next();
            // Each section lays out its own items and header, which also reloads their images.
            editablePaletteSection.updatePaletteItemSizes(totalWidth, 0);
            Dimension size = editablePaletteSection.getBounds().getSize();
            int width = size.width + BUFFER;
            totalWidth += width;
            totalHeight = Math.max(totalHeight, size.height);
        }
        // The trailing BUFFER of the last column is included in the total width.
        entireSize.setSize(totalWidth, totalHeight);
        interaction.updatePaletteSections();
    }

    /**
     * Removes the item from the section it belongs to and selects its neighbour at the same index,
     * or the new last item when the removed one was last. Example: from A, B, C, removing C
     * selects B and removing A selects B. An emptied section leaves no item selected.
     */
    public void removePaletteItem(EditablePaletteItem editablePaletteItem) {
        if (editablePaletteItem == null)
            return;
        EditablePaletteSection paletteSection = editablePaletteItem.getPaletteSection();

        // The index is read before removal so the selection can stay at the same position.
        int index = paletteSection.paletteItems.indexOf(editablePaletteItem);
        paletteSection.paletteItems.remove(editablePaletteItem);

        if (paletteSection.paletteItems.isEmpty()) {
            currentEditablePaletteItem = null;
        } else {
            if (index > paletteSection.paletteItems.size() - 1)
                index = paletteSection.paletteItems.size() - 1;
            currentEditablePaletteItem = paletteSection.paletteItems.get(index);
        }
        updateSizeAndLocationInformation();
    }

    /**
     * Only an empty section can be removed; a non-empty one is left alone. Selection moves to the
     * section now at the same index, or to the last one, or to none when no sections remain.
     */
    public void removePaletteSection(EditablePaletteSection editablePaletteSection) {
        if (editablePaletteSection == null)
            return;

        if (!canRemoveSection(editablePaletteSection))
            return;

        int index = paletteSections.indexOf(editablePaletteSection);
        paletteSections.remove(editablePaletteSection);

        if (paletteSections.isEmpty()) {
            currentEditablePaletteSection = null;
        } else {
            if (index > paletteSections.size() - 1)
                index = paletteSections.size() - 1;
            currentEditablePaletteSection = paletteSections.get(index);
        }
        updateSizeAndLocationInformation();
    }

    /**
     * A section can be removed only when it has no items, so removing a section never discards
     * items.
     */
    public boolean canRemoveSection(EditablePaletteSection editablePaletteSection) {
        return editablePaletteSection.paletteItems.isEmpty();
    }

    /**
     * Reorders within the item's own section by handing it to the list's moveUp, then lays the
     * palette out again.
     */
    public void movePaletteItemBefore(EditablePaletteItem editablePaletteItem) {
        if (editablePaletteItem == null)
            return;

        EditablePaletteSection paletteSection = editablePaletteItem.getPaletteSection();
        paletteSection.paletteItems.moveUp(editablePaletteItem);
        updateSizeAndLocationInformation();
    }

    /**
     * The same as movePaletteItemBefore but through the list's moveDown.
     */
    public void movePaletteItemAfter(EditablePaletteItem editablePaletteItem) {
        if (editablePaletteItem == null)
            return;

        EditablePaletteSection paletteSection = editablePaletteItem.getPaletteSection();
        paletteSection.paletteItems.moveDown(editablePaletteItem);
        updateSizeAndLocationInformation();
    }

    public void movePaletteItemLeft(EditablePaletteItem editablePaletteItem) {
        moveItemLeftOrRight(editablePaletteItem, true);
    }

    public void movePaletteItemRight(EditablePaletteItem editablePaletteItem) {
        moveItemLeftOrRight(editablePaletteItem, false);
    }

    /**
     * Moves the item to the next section to the left or right, wrapping at the ends, and keeps its
     * row when the target has enough items; otherwise it goes to the bottom. Example: an item at
     * index 3 moved into a section of 2 items is added at index 2.
     */
    private void moveItemLeftOrRight(EditablePaletteItem editablePaletteItem, boolean isLeft) {
        if (editablePaletteItem == null)
            return;

        EditablePaletteSection oldPaletteSection = editablePaletteItem.getPaletteSection();
        // The row and the section index are read before the item is removed, because removal
        // shifts the source list.
        int indexInsideSection = oldPaletteSection.paletteItems.indexOf(editablePaletteItem);
        int indexOfSection = paletteSections.indexOf(oldPaletteSection);
        indexOfSection = getMoveLeftOrRightSectionIndex(indexOfSection, isLeft);
        EditablePaletteSection newEditablePaletteSection = paletteSections.get(indexOfSection);

        // Removing first means that with a single section, where the target is the same section,
        // the item is re-added near its old row rather than duplicated.
        oldPaletteSection.paletteItems.remove(editablePaletteItem);

        if (indexInsideSection > newEditablePaletteSection.paletteItems.size())
            indexInsideSection = newEditablePaletteSection.paletteItems.size();
        newEditablePaletteSection.paletteItems.add(indexInsideSection, editablePaletteItem);

        ((AbstractEditablePaletteItem)editablePaletteItem).setPaletteSection(newEditablePaletteSection);
        // The item's section reference is updated just before this, so later removes and moves
        // find it in its new section.
        updateSizeAndLocationInformation();
    }

    /**
     * Wraps at both ends. Example: with 3 sections, left from 0 gives 2 and right from 2 gives 0.
     */
    private int getMoveLeftOrRightSectionIndex(int indexOfSection, boolean isLeft) {
        if (isLeft) {
            indexOfSection--;
            if (indexOfSection < 0)
                indexOfSection = paletteSections.size() - 1;
        } else {
            indexOfSection++;
            if (indexOfSection >= paletteSections.size())
                indexOfSection = 0;
        }
        return indexOfSection;
    }

    /**
     * Lists the visible subdirectories of the base definitions directory, passing each name
     * through Utility.getFileNameMinusExtension. Libraries that exist only in the working
     * directory are not offered.
     */
    private List<String> getAvailableLibraries()  {
        List<String> libraries = new ArrayList<String>();
        File[] files = Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory() && !file.isHidden()) {
                    libraries.add(Utility.getFileNameMinusExtension(file.getName()));
                }
            }
        }
        return libraries;
    }

    /**
     * Creates the library folder under the base definitions directory, along with any missing
     * parent folders; its result is not checked. The new folder then appears in
     * getAvailableLibraries.
     */
    public void createNewLibrary(String libraryName) {
        File libraryDirectory = new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, libraryName);
        libraryDirectory.mkdirs();
    }

    /**
     * The value must not be null. The empty string stands for no key inside the editor, so it is
     * turned back into null for saved descriptors.
     */
    private String getValueOrNullIfEmpty(String value) {
        if (value.equals(""))
            return null;
        else
            return value;
    }

    /**
     * Rebuilds a definition from every section in display order, drops the libraries whose
     * sections match what was loaded, and writes the rest to the working directory; the base
     * directory is never written.
     */
    public void save() {
        List<PaletteSectionDefinition> definitions = new ArrayList<PaletteSectionDefinition>();

        Iterator<EditablePaletteSection> iterator = paletteSections.iterator();
        while (iterator.hasNext()) {
            EditablePaletteSection editablePaletteSection = iterator.next();
            PaletteSectionDefinition definition = editablePaletteSection.createPaletteSectionDefinition();
            definitions.add(definition);
        }
        // Filters the list in place, so only changed libraries reach the writer.
        removeUnchangedDefinitions(definitions);

        PaletteWriter.writePalettes(MicroblockDefinitionEditorService.WORKING_MICROBLOCK_DEFINITION_DIRECTORY, definitions);
    }

    /**
     * Groups the new definitions by library through PaletteWriter and, for each unchanged library,
     * removes all of its sections from the list.
     */
    private void removeUnchangedDefinitions(List<PaletteSectionDefinition> definitions) {
        List<PaletteWriter.LibraryPaletteSections> libraryPaletteSections = PaletteWriter.groupByLibraries(definitions);
        Iterator<PaletteWriter.LibraryPaletteSections> libraryIterator = libraryPaletteSections.iterator();
        while (libraryIterator.hasNext()) {
            PaletteWriter.LibraryPaletteSections librarySections = libraryIterator.next();
            if (!hasChanged(librarySections)) {
                Iterator<PaletteSectionDefinition> sectionIterator = librarySections.getPaletteSectionsForLibrary().iterator();
                while (sectionIterator.hasNext()) {
                    PaletteSectionDefinition  paletteSectionDefinition = sectionIterator.next();
                    definitions.remove(paletteSectionDefinition);
                }
            }
        }
    }

    /**
     * A library with no loaded palette, such as one that got its first section in this session,
     * always counts as changed, and so does a change in section count. Otherwise the sections are
     * compared pairwise in list order with equals, so a different sequence also counts as a
     * change. Example: 2 sections loaded and 3 now gives true at once.
     */
    private boolean hasChanged(PaletteWriter.LibraryPaletteSections newLibrarySections) {
        List<PaletteSectionDefinition> originalPaletteSectionDefinitions = originalPaletteSectionsPerLibrary.get(newLibrarySections.getLibraryName());
        if (originalPaletteSectionDefinitions == null)
            return true;
        if (newLibrarySections.getPaletteSectionsForLibrary().size() != originalPaletteSectionDefinitions.size())
            return true;
        boolean changesMade = false;
        // Stops at the first pair that is not equal; the sizes were already checked, so both lists
        // can be indexed up to the original size.
        for (int index = 0; index < originalPaletteSectionDefinitions.size() && !changesMade; index++) {
            PaletteSectionDefinition originalPaletteSectionDefinition = originalPaletteSectionDefinitions.get(index);
            PaletteSectionDefinition newPaletteSectionDefinition = newLibrarySections.getPaletteSectionsForLibrary().get(index);
            if (!originalPaletteSectionDefinition.equals(newPaletteSectionDefinition))
                changesMade = true;
        }
        return changesMade;
    }

}
