/*
 * Builds and holds a registry of definitions: two link and nine figure definitions created in
 * code, plus microblock definitions read from compressed library archives ending in ".mbs" in the
 * microblock library directory. loadDefinitions drives the work. It adds the hard-coded
 * definitions, then opens each archive and reads any default overrides, the manifest and its
 * definition entries, and the palette. Finally it sorts the palette sections and attaches
 * hard-coded property associations to microblocks found by name. All definitions share one name
 * map keyed by lowercased name, alongside per-kind lists. Callers look definitions up, walk them,
 * replace them or add more after loading.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.figures.ArcFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.ConditionalFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.EllipseFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.ImageFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.LineFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.PointFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.PolygonFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.RectangleFigureDefinition;
import com.callazo.logicbuilder.foundation.figures.TextFigureDefinition;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.links.LabelDefinition;
import com.callazo.logicbuilder.foundation.links.WireDefinition;
import com.callazo.logicbuilder.foundation.microblock.HardCodedPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.HardCodedTrendPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.LibraryVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.MappedValuePropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.palette.DefinitionPaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteItemDescriptor;
import com.callazo.logicbuilder.foundation.palette.PaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.skins.SkinLord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * This class is responsible for parsing and caching all definitions.
 */

public class LibrarianInstance implements Librarian {
    /**
     * Keys are always the lowercased definition name, so lookups through getDefinition ignore
     * case; the first definition stored under a key keeps it.
     */
    protected HashMap<String, Definition> definitionsMap = new HashMap<String, Definition>();
    protected MicroblockDefinitionReader definitionReader;
    /**
     * Non-meta microblocks in load order; unlike the map, this list can hold several definitions
     * with the same name.
     */
    protected List<MicroblockDefinition> microblockDefinitions;
    /**
     * Microblocks whose isMetaMicroblock() is true, kept apart from the regular list and returned
     * by getMetaMicroblocks.
     */
    private List<MicroblockDefinition> metaMicroblockDefinitions;
    private List<Definition> figureDefinitions;
    private List<Definition> linkDefinitions;
    /**
     * Filled from each library's palette entry and sorted by orderPalettes;
     * getPaletteSectionDefinitions hands out this same list.
     */
    protected List<PaletteSectionDefinition> paletteSectionDefinitions = new ArrayList<>();
    private ChoiceLord choiceLord;
    private ChoicesFilterLord choicesFilterLord;
    private DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord;
    private ImageLord imageLord;
    /**
     * Stays null until loadDefinitions or the copy constructor sets it, and is passed to the
     * definition reader when each microblock is parsed.
     */
    protected LanguageInfo languageInfo;
    private GlyphLord glyphLord;
    protected Foundation.ApplicationContext applicationContext;
    /**
     * Set to true when any override file yields at least one property, and never reset afterwards.
     */
    private boolean hasOverriddenDefaults;

    /**
     * Choices must be loaded into choiceLord before the definition reader is built, because the
     * reader is given that lord.
     */
    public LibrarianInstance(GlyphLord glyphLord, Foundation.ApplicationContext applicationContext) {
        this.glyphLord = glyphLord;
        this.applicationContext = applicationContext;
        microblockDefinitions = new ArrayList<>();
        metaMicroblockDefinitions = new ArrayList<>();
        figureDefinitions = new ArrayList<>();
        linkDefinitions = new ArrayList<>();
        choiceLord = new ChoiceLord();
        choicesFilterLord = new ChoicesFilterLord();
        imageLord = new ImageLord();
        displayedFieldRuleReaderWriterLord = new DisplayedFieldRuleReaderWriterLord();
        // Reads the choice files, then user choices, then user choice filters, so the reader below
        // sees a filled choiceLord.
        initializeChoices();
        definitionReader = new MicroblockDefinitionReader(choiceLord, displayedFieldRuleReaderWriterLord, imageLord);
    }

    /**
     * Chaining to the main constructor gives the copy its own new lords and re-reads the choice
     * files, so those are not shared with the source. The lists then get the same definition
     * objects appended, and the map clone is shallow: keys and definitions are shared, and only
     * the map itself is new.
     */
    public LibrarianInstance(LibrarianInstance librarianToCopy) {
        this(librarianToCopy.glyphLord, librarianToCopy.applicationContext);
        this.languageInfo = librarianToCopy.languageInfo;
        figureDefinitions.addAll(librarianToCopy.figureDefinitions);
        linkDefinitions.addAll(librarianToCopy.linkDefinitions);
        microblockDefinitions.addAll(librarianToCopy.microblockDefinitions);
        metaMicroblockDefinitions.addAll(librarianToCopy.metaMicroblockDefinitions);
        definitionsMap = (HashMap<String, Definition>)librarianToCopy.definitionsMap.clone();
        copyPalettes(librarianToCopy);
        hasOverriddenDefaults = librarianToCopy.hasOverriddenDefaults;
    }

    /**
     * Rebuilds every section with a new item list of copied descriptors while keeping the
     * section's keys, order, conditional, library name, restriction level and equipment
     * classifications. Later edits to section item lists in one librarian then do not touch the
     * other's lists.
     */
    protected void copyPalettes(LibrarianInstance librarianToCopy) {
        paletteSectionDefinitions = new ArrayList<>();
        for (PaletteSectionDefinition def : librarianToCopy.paletteSectionDefinitions) {
            List<PaletteItemDescriptor> items = new ArrayList<>();
            for (PaletteItemDescriptor paletteItemDescriptor : def.getItems()) {
                PaletteItemDescriptor copyOfPaletteItemDescriptor = paletteItemDescriptor.copy(librarianToCopy);
                items.add(copyOfPaletteItemDescriptor);
            }
            paletteSectionDefinitions.add(new PaletteSectionDefinition(def.getDisplayNameResourceKey(), def.getImageResourceKey(), def.getMnemonicResourceKey(), items, def.getOrder(), def.getConditional(), def.getLibraryName(), def.getRestrictionLevel(),
                    def.getAllowedEquipmentClassifications(), def.getDisallowedEquipmentClassifications()));
        }
    }

    public void initializeChoices() {
        ChoiceReaderWriter.readChoiceFiles(ChoiceService.getChoiceFiles(), choiceLord);
        ChoiceService.loadUserChoices(choiceLord);
        ChoiceService.loadUserChoiceFilters(choicesFilterLord);
    }

    /**
     * Steps run in a fixed order: definitions must exist before the property associations below
     * can find them by name. Any exception is only printed, so a failure partway leaves whatever
     * loaded up to that point in place.
     */
    public void loadDefinitions(ResourceLord resourceLord, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        try {
            loadHardCodedDefinitions();
            loadDynamicDefinitions(resourceLord);
            orderPalettes();
            // Mapped-value associations are routed into the same path as the others. Names that
            // resolve to no definition are silently ignored, and the cast assumes every such name
            // belongs to a microblock.
            new HardCodedPropertyAssociations(new HardCodedPropertyAssociations.Interaction() {
                @Override
                public void addMappedValuePropertyAssociation(String definitionName, MappedValuePropertyAssociation association) {
                    addOtherPropertyAssociation(definitionName, association);
                }

                @Override
                public void addOtherPropertyAssociation(String definitionName, PropertyAssociation association) {
                    MicroblockDefinition definition = (MicroblockDefinition)LibrarianInstance.this.getDefinition(definitionName);
                    if (definition != null)
                        definition.addPropertyAssociations(association);
                }
            });
            // Trend associations follow the same lookup-and-add rule, with unknown names skipped.
            new HardCodedTrendPropertyAssociations(new HardCodedTrendPropertyAssociations.Interaction() {
                @Override
                public void addPropertyAssociation(String definitionName, PropertyAssociation association) {
                    MicroblockDefinition definition = (MicroblockDefinition)LibrarianInstance.this.getDefinition(definitionName);
                    if (definition != null)
                        definition.addPropertyAssociations(association);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The filter matches the extension without regard to case, so "A.MBS" is read too. listFiles
     * gives null when the directory cannot be listed, and then nothing is loaded; the order of
     * files is whatever the file system returns.
     */
    protected void loadDynamicDefinitions(ResourceLord resourceLord) {
        File[] files = Foundation.MICROBLOCK_LIBRARY_DIRECTORY.listFiles((pathname) -> pathname.getName().toLowerCase().endsWith(".mbs"));
        if (files == null)
            return;
        // A single palette reader is shared across every library file in this pass.
        PaletteReader paletteReader = new PaletteReader(applicationContext);
        for (File file : files) {
            loadSingleMicroblockLibrary(paletteReader, file, resourceLord);
        }
    }

    /**
     * Overrides are read before the manifest because the manifest's definitions are built with
     * them applied. The palette and the archive's "resources" are used only when the manifest is
     * accepted, so a library with a wrong format version adds no palette sections or resources.
     * Any exception, including a failed override file, is printed with the file name and the loop
     * moves on to the next library.
     */
    protected void loadSingleMicroblockLibrary(PaletteReader paletteReader, File libraryFile, ResourceLord resourceLord) {
        try {
            FileInputStream fileInputStream = new FileInputStream(libraryFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            DataInputter dataInputter = new CompressedArchiveDataInputter(bufferedInputStream);

            EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("manifest.xml");
            HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = readDefaultOverrides(dataInputter);
            if (readDefinitionsFromManifest(dataInputter, entryInputStreamInfo.inputStream, overriddenDefaults)) {
                EntryInputStreamInfo paletteEntry = dataInputter.getInputStream("palette.xml");
                if (paletteEntry != null) { // if no palette, skip
                    // Sections are tagged with the library file name minus its extension, so
                    // "pumps.mbs" gives "pumps".
                    List<PaletteSectionDefinition> sections = paletteReader.initializePalettes(this, paletteEntry.inputStream, Utility.getFileNameMinusExtension(libraryFile.getName()));
                    paletteSectionDefinitions.addAll(sections);
                    paletteEntry.inputStream.close();
                }
                resourceLord.addCompressedArchiveResource(libraryFile, "resources");
            }
            entryInputStreamInfo.inputStream.close();

            bufferedInputStream.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("file name: " + libraryFile.getName());
        }
    }

    /**
     * Sections sort by ascending order value, with ties broken by comparing the display-name
     * resource keys as strings. For example, sections with orders 2, 1 and 1 and keys "x", "b" and
     * "a" end up as 1/"a", 1/"b", 2/"x". Collections.sort is stable, but equal keys at equal order
     * keep their load order.
     */
    protected void orderPalettes() {
        Collections.sort(paletteSectionDefinitions, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                PaletteSectionDefinition psd1 = (PaletteSectionDefinition)o1;
                PaletteSectionDefinition psd2 = (PaletteSectionDefinition)o2;
                int order1 = psd1.getOrder();
                int order2 = psd2.getOrder();
                if (order1 < order2) {
                    return -1;
                }
                if (order1 > order2) {
                    return 1;
                }
                return psd1.getDisplayNameResourceKey().compareTo(psd2.getDisplayNameResourceKey());
            }
        });
    }

    /**
     * Returns true only when the version check passes and the loop completes. A definition entry
     * that is missing from the archive is logged and skipped without failing the library. An
     * exception from a bad definition aborts the loop and returns false, and definitions already
     * registered from that same manifest stay registered.
     */
    protected boolean readDefinitionsFromManifest(DataInputter dataInputter, InputStream inputStream, HashMap<String, List<OverriddenPropertyInfo>> overridenDefaults) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // External general and parameter entities are switched off so the parser does not
            // fetch anything outside the archive stream.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(inputStream);
            LibraryVersionInfo libraryVersionInfo = readVersionInfo(doc.getRootElement());
            if (libraryVersionInfo == null) {
                System.out.println("Unlable to locate library version info");
                return false;
            }
            // Only library format version 9 is accepted; any other number rejects the whole
            // library.
            if (libraryVersionInfo.getLibraryFormatVersion() != 9) {
                System.out.println("Library version is incorrect: " + libraryVersionInfo.getLibraryFormatVersion() + ". Current: 9");
                return false;
            }
            // The definition list is the "DIR" child whose "reference-name" is "definitions"; each
            // "definition" child names an archive entry in its "entry" attribute.
            Element definitionsListElement = JDomUtility.getChild(doc.getRootElement(), "DIR", "reference-name", "definitions");
            for (Object o : definitionsListElement.getChildren("definition")) {
                Element definitionElement = (Element)o;
                String entryName = definitionElement.getAttributeValue("entry");
                EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
                if (entryInputStreamInfo == null) {
                    System.out.println("Unable to find microblock definition " + entryName);
                    continue;
                }
                loadMicroblockDefinition(entryInputStreamInfo.inputStream, entryName, overridenDefaults);
                entryInputStreamInfo.inputStream.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Without a configured override name, this returns an empty map, so definitions load with
     * their own defaults. Otherwise the entry name is built from it, for example a name of "site"
     * looks for "override-defaults_site.xml".
     */
    protected HashMap<String, List<OverriddenPropertyInfo>> readDefaultOverrides(DataInputter libraryDataInputter) {
        HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = new HashMap<>();
        String overrideName = applicationContext.getMicroblockDefinitionDefaultOverridesName();
        if (overrideName == null || overrideName.equals(""))
            return overriddenDefaults;
        String soughtEntryName = "override-defaults_" + overrideName + ".xml";
        return readDefaultOverridesInternal(libraryDataInputter, overriddenDefaults, soughtEntryName);
    }

    /**
     * A missing override entry is not an error, and the given map comes back unchanged. A parse
     * failure, however, is rethrown as a RuntimeException, which makes the calling library load
     * fail as a whole.
     */
    protected HashMap<String, List<OverriddenPropertyInfo>> readDefaultOverridesInternal(DataInputter libraryDataInputter, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults, String soughtEntryName) {
        EntryInputStreamInfo entry = libraryDataInputter.getInputStream(soughtEntryName);
        if (entry == null)
            return overriddenDefaults;
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(entry.inputStream);
            Element element = doc.getRootElement();
            // Every child of the root is treated as one microblock's overrides, whatever its
            // element name.
            for (Object o : element.getChildren()) {
                Element microblockElement = (Element)o;
                readDefaultOverridesForMicroblock(microblockElement, overriddenDefaults);
            }
            return overriddenDefaults;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error reading microblock library");
        }
    }

    /**
     * The map key is the "definition" attribute exactly as written, not lowercased. A later
     * element with the same name replaces the earlier list. An element with no "property" children
     * still stores an empty list but does not set hasOverriddenDefaults.
     */
    protected void readDefaultOverridesForMicroblock(Element microblockElement, HashMap<String, List<OverriddenPropertyInfo>> overridenDefaults) {
        String definitionName = microblockElement.getAttributeValue("definition");
        List<OverriddenPropertyInfo> overriddenPropertyInfo = new ArrayList<>();
        for (Object o : microblockElement.getChildren("property")) {
            Element propertyElement = (Element)o;
            String path = propertyElement.getAttributeValue("target-path");
            String attribute = propertyElement.getAttributeValue("target-attribute");
            String value = propertyElement.getAttributeValue("value");
            overriddenPropertyInfo.add(new OverriddenPropertyInfo(path, attribute, value));
            hasOverriddenDefaults = true;
        }
        overridenDefaults.put(definitionName, overriddenPropertyInfo);
    }

    /**
     * Returns null when the value is not a whole number, which the caller treats as missing
     * version info. A missing "version-info" directory or version element throws instead and ends
     * in the caller's catch.
     */
    private LibraryVersionInfo readVersionInfo(Element parentOfVersion) {
        Element versionDirectoryElement = JDomUtility.getChild(parentOfVersion, "DIR", "reference-name", "version-info");
        Element definitionFormatVersionElement = versionDirectoryElement.getChild("library-format-version");
        String value = definitionFormatVersionElement.getAttributeValue("value");
        try {
            int definitionFormatVersion = Integer.parseInt(value);
            return new LibraryVersionInfo(definitionFormatVersion);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Two link definitions and nine figure definitions are registered. The label and wire take
     * their skins from whatever skin is current at the moment of loading.
     */
    protected void loadHardCodedDefinitions() {
        addDefinitionInternal(new LabelDefinition(SkinLord.getCurrentSkin().getLabelSkin(), true), definitionsMap, linkDefinitions);
        addDefinitionInternal(new WireDefinition(SkinLord.getCurrentSkin().getWireSkin()), definitionsMap, linkDefinitions);
        addDefinitionInternal(new LineFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new RectangleFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new EllipseFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new ArcFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new PointFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new PolygonFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new TextFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new ImageFigureDefinition(), definitionsMap, figureDefinitions);
        addDefinitionInternal(new ConditionalFigureDefinition(), definitionsMap, figureDefinitions);
    }

    @Override
    public Iterator figureDefinitionIterator() {
        return figureDefinitions.iterator();
    }

    @Override
    public Iterator linkDefinitionIterator() {
        return linkDefinitions.iterator();
    }

    /**
     * Lowercasing here matches the keys written by addDefinitionInternal, so "Foo" and "FOO" find
     * the same definition; a null name gives null.
     */
    @Override
    public Definition getDefinition(String referenceName) {
        if (referenceName == null)
            return null;
        referenceName = referenceName.toLowerCase();
        return definitionsMap.get(referenceName);
    }

    /**
     * A null result from the reader is dropped without registering anything. Otherwise the
     * definition goes to the meta or regular list according to isMetaMicroblock, and the name map
     * is updated either way.
     */
    private MicroblockDefinition loadMicroblockDefinition(InputStream inputStream, String nameForDebugPurposes, HashMap<String, List<OverriddenPropertyInfo>> overridenDefaults) {
        MicroblockDefinition definition = instantiateMicroblockDefinition(inputStream, nameForDebugPurposes, overridenDefaults);
        if (definition == null)
            return null;
        if (definition.isMetaMicroblock()) {
            return (MicroblockDefinition)addDefinitionInternal(definition, definitionsMap, metaMicroblockDefinitions);
        } else {
            return (MicroblockDefinition)addDefinitionInternal(definition, definitionsMap, microblockDefinitions);
        }
    }

    /**
     * The first definition under a lowercased name wins the map, yet every call still appends to
     * the list. Adding "Foo" and then "FOO" therefore leaves both in the list, while
     * getDefinition("foo") returns the first. The same object comes back so callers can chain.
     */
    protected Definition addDefinitionInternal(Definition definition, HashMap<String, Definition> destination, List typeList) {
        String definitionName = definition.getDefinitionName().toLowerCase();
        if (destination.get(definitionName) == null) {
            destination.put(definitionName, definition);
        }
        typeList.add(definition);
        return definition;
    }

    @Override
    public void addDefinitionManually(MicroblockDefinition definition) {
        if (definition == null)
            return;
        if (definition.isMetaMicroblock()) {
            addDefinitionInternal(definition, definitionsMap, metaMicroblockDefinitions);
        } else {
            addDefinitionInternal(definition, definitionsMap, microblockDefinitions);
        }
    }

    @Override
    public void overrideMicroblockDefinition(MicroblockDefinition overrideMicroblockDefinition) {
        MicroblockDefinition existingMicroblockDefinition = (MicroblockDefinition)getDefinition(overrideMicroblockDefinition.getDefinitionName());
        if (existingMicroblockDefinition != null) {
            String definitionName = existingMicroblockDefinition.getDefinitionName().toLowerCase();
            microblockDefinitions.remove(existingMicroblockDefinition);
            definitionsMap.remove(definitionName);
            overrideDefinitionInPalette(overrideMicroblockDefinition);
        }
        addDefinitionManually(overrideMicroblockDefinition);
    }

    /**
     * Walks every definition-backed item in every section and swaps in the new definition in
     * place, so existing sections and descriptors stay the same objects.
     */
    private void overrideDefinitionInPalette(MicroblockDefinition overrideMicroblockDefinition) {
        for (PaletteSectionDefinition paletteSectionDefinition : paletteSectionDefinitions) {
            for (PaletteItemDescriptor paletteItemDescriptor : paletteSectionDefinition.getItems()) {
                if (paletteItemDescriptor instanceof DefinitionPaletteItemDescriptor) {
                    DefinitionPaletteItemDescriptor itemDefinition = (DefinitionPaletteItemDescriptor)paletteItemDescriptor;
                    if (itemDefinition.getDefinition().getDefinitionName().equals(overrideMicroblockDefinition.getDefinitionName())) {
                        itemDefinition.setDefinition(overrideMicroblockDefinition);
                    }
                }
            }
        }
    }

    @Override
    public ImageLord getImageLord() {
        return imageLord;
    }

    @Override
    public ChoiceLord getChoiceLord() {
        return choiceLord;
    }

    @Override
    public ChoicesFilterLord getChoicesFilterLord() {
        return choicesFilterLord;
    }

    @Override
    public DisplayedFieldRuleReaderWriterLord getDisplayedFieldRuleReaderWriterLord() {
        return displayedFieldRuleReaderWriterLord;
    }

    @Override
    public MicroblockDefinition instantiateMicroblockDefinition(InputStream inputStream, String nameForDebugPurposes, HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(inputStream);
            Element root = doc.getRootElement();
            return definitionReader.read(root, languageInfo, getImageLord(), glyphLord, overriddenDefaults);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to instantiate microblock from definition: " + nameForDebugPurposes + ". Cause:\n" + e.getMessage());
        }
    }

    @Override
    public MultiblockDefinition instantiateNewMultiblockDefinition(String originalDefinition) {
        throw new RuntimeException("Internal error. This Librarian cannot manage custom microblocks.");
    }

    @Override
    public List<MicroblockDefinition> getAllMicroblocks() {
        return new ArrayList<>(microblockDefinitions);
    }

    @Override
    public List<MicroblockDefinition> getMetaMicroblocks() {
        return new ArrayList<>(metaMicroblockDefinitions);
    }

    @Override
    public void walkDefinitions(DefinitionWalker definitionWalker) {
        Enumeration enumeration = Collections.enumeration(definitionsMap.values());
        while (enumeration.hasMoreElements()) {
            Definition definition = (Definition)enumeration.nextElement();
            definitionWalker.visitingDefinition(definition);
        }
    }

    @Override
    public List<PaletteSectionDefinition> getPaletteSectionDefinitions() {
        return paletteSectionDefinitions;
    }

    @Override
    public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification) {
        // do nothing here
    }

    /**
     * Removes the definition from the map and the regular list only; meta definitions and palette
     * items are left as they are.
     */
    public void debugRemoveDefinition(MicroblockDefinition microblockDefinition) {
        definitionsMap.remove(microblockDefinition.getDefinitionName().toLowerCase());
        microblockDefinitions.remove(microblockDefinition);
    }

    @Override
    public void mergeInto(Librarian destinationLibrarian) {
    }

    @Override
    public boolean hasOverriddenDefaults() {
        return hasOverriddenDefaults;
    }
}
