/*
 * Loads microblock libraries once per supported vendor channel, keeps a separate set of
 * definitions for each channel, and switches the inherited current definitions to one channel on
 * demand. loadDefinitions drives the load in this order: hard-coded definitions, every .mbs
 * archive in the library directory, palette ordering, then hard-coded property associations
 * applied to each channel's copy. Each archive's manifest is read once per vendor with that
 * vendor's default overrides, filling channelDefinitions and paletteDefinitionsMap.
 * equipmentClassificationChanged and selectDefinitionsForChannel later copy one channel's list
 * into microblockDefinitions and definitionsMap.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceLord;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.logicbuilder.foundation.microblock.HardCodedPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.HardCodedTrendPropertyAssociations;
import com.callazo.logicbuilder.foundation.microblock.MappedValuePropertyAssociation;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.PropertyAssociation;
import com.callazo.logicbuilder.foundation.palette.MultiChannelPaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteReader;
import com.callazo.logicbuilder.foundation.palette.PaletteSectionDefinition;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Same as LibrarianInstance, but built to work with MultiChannel palettes.
 *
 */
public class MultiChannelLibrarian extends LibrarianInstance {

    /**
     * Per channel, the definitions gathered from all archives read so far;
     * swapMicroblockDefinitions copies from these lists.
     */
    private Map<VendorIdentifier,List<MicroblockDefinition>> channelDefinitions = new HashMap<>();
    /**
     * Maps a definition name to each channel's own definition object. It is shared with the
     * MultiChannelPaletteReader and used to reach every channel's copy when adding property
     * associations.
     */
    private Map<String, Map<VendorIdentifier,MicroblockDefinition>> paletteDefinitionsMap = new HashMap<>();

    /**
     * Channels to load, in order; the first supplies the default current definitions. If null or
     * empty, it is filled from CJProduct's supported channels when the first library is read.
     */
    protected List<VendorIdentifier> supportedVendors;

    public MultiChannelLibrarian(GlyphLord glyphLord, Foundation.ApplicationContext applicationContext) {
        super(glyphLord, applicationContext);
    }

    public MultiChannelLibrarian(LibrarianInstance librarianToCopy) {
        super(librarianToCopy);
    }

    @Override
    public void loadDefinitions(ResourceLord resourceLord, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;

        // An exception skips the remaining steps and is only printed, so whatever loaded before
        // the failure stays in place.
        try {
            super.loadHardCodedDefinitions();
            // This must run before the associations below, because they reach only names that
            // already have an entry in paletteDefinitionsMap.
            loadDynamicDefinitions(resourceLord);
            orderPalettes();
            // Property associations are added to each channel's copy of a definition.
            // Names that no loaded library defines are skipped.
            new HardCodedPropertyAssociations(new HardCodedPropertyAssociations.Interaction() {
                @Override
                public void addMappedValuePropertyAssociation(String microblock, MappedValuePropertyAssociation propertyAssociation) {
                    addOtherPropertyAssociation(microblock, propertyAssociation);
                }

                @Override
                public void addOtherPropertyAssociation(String microblock, PropertyAssociation propertyAssociation) {
                    Map<VendorIdentifier, MicroblockDefinition> channelMap = paletteDefinitionsMap.get(microblock);
                    if (channelMap == null)
                        return;
                    Collection<MicroblockDefinition> microblockDefinitions = channelMap.values();
                    // Each channel has its own definition object, so a name loaded for two
                    // channels receives the association twice, once per object.
                    for (MicroblockDefinition microblockDefinition: microblockDefinitions)
                        microblockDefinition.addPropertyAssociations(propertyAssociation);
                }
            });

            new HardCodedTrendPropertyAssociations((microblock,propertyAssociation) -> {
                Map<VendorIdentifier, MicroblockDefinition> channelMap = paletteDefinitionsMap.get(microblock);
                if (channelMap == null)
                    return;
                Collection<MicroblockDefinition> microblockDefinitions = channelMap.values();
                for (MicroblockDefinition microblockDefinition: microblockDefinitions)
                    microblockDefinition.addPropertyAssociations(propertyAssociation);
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void loadDynamicDefinitions(ResourceLord resourceLord) {
        //  Load any palettes that we may have received by loading the libraries. Pass in paletteDefinitionMap, so we don't
        //  have to add microblock definitions multiple times.
        File[] mbsFiles = Foundation.MICROBLOCK_LIBRARY_DIRECTORY.listFiles(pathName -> pathName.getName().toLowerCase().endsWith(".mbs"));
        // listFiles returns null when the directory is missing or unreadable; nothing further is
        // loaded here in that case.
        if (mbsFiles == null) {
            return;
        }

        // A single reader is created for all archives and is handed paletteDefinitionsMap, the
        // same map this class fills per channel.
        PaletteReader paletteReader = new MultiChannelPaletteReader(applicationContext, paletteDefinitionsMap);

        // Files load in whatever order listFiles returns them. A later archive's definition
        // replaces an earlier one of the same name for each channel in paletteDefinitionsMap.
        for (File mbsFile : mbsFiles) {
            loadSingleMicroblockLibrary(paletteReader, mbsFile, resourceLord);
        }
    }

    /**
     * Reads per-vendor definitions first. Only if that pass reports success does it read the
     * archive's palette.xml sections and register its bundled resources. Any exception is printed
     * with the file name, and the caller moves on to the next file.
     */
    protected void loadSingleMicroblockLibrary(PaletteReader paletteReader, File mbsFile, ResourceLord resourceLord) {
        DataInputter dataInputter;
        try {
            FileInputStream fileInputStream = new FileInputStream(mbsFile);
            BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
            dataInputter = new CompressedArchiveDataInputter(inputStream);

            // The flag reflects only the last vendor in the loop, so palettes and resources are
            // registered whenever that vendor's manifest read succeeded, even if earlier vendors'
            // reads returned false.
            boolean definitionsRead = loadOverridesAndCreateMultiChannelMaps(dataInputter);

            if (definitionsRead) {
                EntryInputStreamInfo paletteXMLZipEntry = dataInputter.getInputStream("palette.xml");
                // When no palette.xml entry is returned, the archive adds no palette sections but
                // still registers its resources.
                if (paletteXMLZipEntry != null) {
                    List<PaletteSectionDefinition> sections = paletteReader.initializePalettes(this, paletteXMLZipEntry.inputStream, Utility.getFileNameMinusExtension(mbsFile.getName()));
                    paletteSectionDefinitions.addAll(sections);
                    paletteXMLZipEntry.inputStream.close();
                }
                // Register the library's bundled resources
                resourceLord.addCompressedArchiveResource(mbsFile, "resources");
            }

            inputStream.close();
            fileInputStream.close();
            dataInputter.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("Couldn't load library: " + mbsFile.getName());
        }
    }

    /**
     * Reads the archive's manifest once per supported vendor, each time with that vendor's default
     * overrides, and records the results per channel. It returns the last vendor's success flag
     * and leaves microblockDefinitions as a copy of the first vendor's accumulated list.
     */
    private boolean loadOverridesAndCreateMultiChannelMaps(DataInputter dataInputter) {
        boolean readDefinitions = false;
        if (supportedVendors == null || supportedVendors.isEmpty()) {
            createVendorIdentifiersList();
        }

        // Loop over all vendors we support
        for (VendorIdentifier vendorIdentifier : supportedVendors) {
            // The inherited list serves as a per-vendor scratch list; clearing it stops one
            // vendor's definitions from being recorded under the next vendor.
            microblockDefinitions.clear();

            // Read default overrides
            HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = readDefaultOverrides(dataInputter, vendorIdentifier);

            // Read definitions
            EntryInputStreamInfo manifestZipEntry = dataInputter.getInputStream("manifest.xml");
            // manifest.xml is fetched again for every vendor because each pass closes its stream
            // below.
            readDefinitions = readDefinitionsFromManifest(dataInputter, manifestZipEntry.inputStream, overriddenDefaults);
            if (readDefinitions) {
                // Add definition to channelDefinitions map, and add them as a whole to the paletteDefinitionsMap
                List<MicroblockDefinition> definitionList = channelDefinitions.get(vendorIdentifier);
                if (definitionList == null)
                    definitionList = new ArrayList<>();
                // The channel's list keeps definitions from earlier archives and is combined with
                // this archive's through ListUtil.addIfUnique.
                ListUtil.addIfUnique(microblockDefinitions, definitionList);
                channelDefinitions.put(vendorIdentifier, definitionList);

                // At this point microblockDefinitions holds only this archive's definitions, so
                // only those are mapped for the channel.
                addDefinitionsToPaletteMap(vendorIdentifier);
            }
            IOUtils.closeQuietly(manifestZipEntry.inputStream);
        }
        // Use the first vendor's definitions as the current microblockDefinitions until a channel is selected
        microblockDefinitions = new ArrayList<>(channelDefinitions.get(supportedVendors.get(0)));
        return readDefinitions;
    }

    /**
     * For example, loading alc then carrier for an archive defining X gives X -> {alc: alc's X,
     * carrier: carrier's X}; a later archive defining X replaces that channel's entry.
     */
    private void addDefinitionsToPaletteMap(VendorIdentifier channel) {
        for (MicroblockDefinition microblockDefinition : microblockDefinitions) {
            String name = microblockDefinition.getDefinitionName();
            Map<VendorIdentifier, MicroblockDefinition> channelMap = paletteDefinitionsMap.get(name);
            if (channelMap == null) {
                channelMap = new HashMap<>();
                paletteDefinitionsMap.put(name, channelMap);
            }
            channelMap.put(channel, microblockDefinition);
        }
    }

    /**
     * Sets the channels before delegating. A null or empty list makes the first library read fall
     * back to CJProduct's channels.
     */
    public void loadDefinitions(ResourceLord resourceLord, LanguageInfo languageInfo,
                                List<VendorIdentifier> supportedVendors) {
        this.supportedVendors = supportedVendors;
        loadDefinitions(resourceLord, languageInfo);
    }

    /**
     * Keeps CJProduct's channel order and drops any string that VendorIdentifier.convert maps to
     * null; the first remaining vendor becomes the default channel.
     */
    private List<VendorIdentifier> createVendorIdentifiersList() {
        supportedVendors = new ArrayList<>();
        List<String> supportedChannels = CJProduct.getSupportedChannels();
        for (String supportedChannel : supportedChannels) {
            VendorIdentifier vendorIdentifier = VendorIdentifier.convert(new VendorId(supportedChannel));
            if (vendorIdentifier != null)
                supportedVendors.add(vendorIdentifier);
        }
        return supportedVendors;
    }

    /**
     * Returns an empty map for vendors with no override name. Otherwise it reads the matching
     * entry, e.g. carrier looks for override-defaults_express.xml and oem for
     * override-defaults_oem.xml.
     */
    protected HashMap<String, List<OverriddenPropertyInfo>> readDefaultOverrides(DataInputter libraryDataInputter,
                                                                                 VendorIdentifier vendorIdentifier) {
        HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults = new HashMap<>();

        String overrideName= getOverrideName(vendorIdentifier);

        if (overrideName != null && !overrideName.equals("")) {
            String soughtEntryName = "override-defaults_" + overrideName + ".xml";
            return readDefaultOverridesInternal(libraryDataInputter, overriddenDefaults, soughtEntryName);
        }

        return overriddenDefaults;
    }

    /**
     * Return a name suitable for override file naming.
     *
     * @param vendorIdentifier for channel
     */
    private String getOverrideName(VendorIdentifier vendorIdentifier) {
        // Any other vendor, such as alc, gets null, so readDefaultOverrides returns an empty map
        // for it.
        switch (vendorIdentifier) {
            case carrier:
                return "express";

            case oem:
                return "oem";

            default:
                return null;
        }
    }

    @Override
    public void equipmentClassificationChanged(ControlProgram controlProgram,
                                               EquipmentClassification equipmentClassification) {
        if (controlProgram == null)
            return;

        // Figure out if we need Carrier specific definitions, or not
        VendorIdentifier vendorIdentifier = VendorIdentifier.alc;
        // This path selects only alc or carrier; oem definitions can be chosen only through
        // selectDefinitionsForChannel.
        if (equipmentClassification.isFromCarrierChannel())
            vendorIdentifier = VendorIdentifier.carrier;

        swapMicroblockDefinitions(vendorIdentifier);
    }

    public void selectDefinitionsForChannel(VendorIdentifier channelVendorIdentifier) {
        swapMicroblockDefinitions(channelVendorIdentifier);
    }

    private void swapMicroblockDefinitions(VendorIdentifier vendorIdentity) {
        // With no channel definitions we are in single channel mode and keep the current definitions;
        // a channel with no loaded definitions also keeps the current definitions.
        List<MicroblockDefinition> channelList = channelDefinitions.get(vendorIdentity);
        if (!channelDefinitions.isEmpty() && channelList != null) {
            this.microblockDefinitions = new ArrayList<>(channelList);

            // definitionsMap entries are overwritten by name but never removed, so a name defined
            // only in the previous channel keeps its old entry.
            for (MicroblockDefinition definition : this.microblockDefinitions)
                this.definitionsMap.put(definition.getDefinitionName(), definition);
        }
    }
}
