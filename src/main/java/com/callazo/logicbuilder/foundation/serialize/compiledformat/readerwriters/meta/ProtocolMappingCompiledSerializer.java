package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.meta;

import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.serialize.SerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * This class is responsible for the serialization of Logic Builder Protocol Mapping Wand.
 *
 */
public class ProtocolMappingCompiledSerializer extends MetaMicroblockSerializer {
    /**
     * Static counters shared by every instance and every thread, so two serializations running at
     * once would interleave their numbering. Only init() puts them back to their starting values
     * of 2, 1 and 0.
     */
    static int contextNumber = 2;
    /**
     * Bumped before each group of reference names is built, so the names produced in one pass stay
     * distinct. It also serves as the context argument for jumper, reinit and index-list elements.
     */
    static int referenceCount = 1;
    /**
     * Counts the contexts inside the protocol section currently being written. writeOutPMTDefaults
     * sets it to 0 before the Modbus and LonWorks sections, but not before N2, which relies on
     * init() in the header step.
     */
    static int contextCount = 0;
    /**
     * Turns true only when some N2, Modbus or SNVT mapping is written. It decides whether the
     * program-wide definition root gets attached, and it is what hasMetaData() returns.
     */
    private boolean hasProtocolMappings = false;

    /**
     * Responsible for writing out header data for Protocol Mapping Wand.
     *
     * @param defaultsElement - The xml object being serialized.
     * @param librarian - a <code>Librarian</code>
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutPMTHeader(org.jdom.Element defaultsElement, Librarian librarian, SerializeErrorInteraction interaction) {
        // The meta type element has to go in before anything else, and init() must follow it. The
        // reinit step reads referenceCount, so the counters need their starting values by then.
        MetaMicroblockReaderWriterHelper.createMetaTypeElement(defaultsElement, MetaContextID.META_PROTOCOL_MAPPING);
        init();
        try {
            writeOutReinit(librarian, defaultsElement);
        } catch (Exception ex) {
            // A header failure is only reported, and the mapping sections that follow are still
            // written.
            interaction.reportSerializationError(new ErrorHolder("Error writing out PMT header info.", ex, ErrorLevel.FATAL));
        }
    }

    /**
     * Responsible for serialization of the actual protocol mapping microblocks.
     *
     * @param program - a <code>ControlProgram</code>
     * @param blocksElement
     * @param controlProgramMetaDefinition
     * @param microblockList - list of all microblocks to be serialized.
     * @param referenceNameMangler
     * @param interaction - collect serialize readerwriters errors.
     */
    public void writeOutPMTDefaults(ControlProgram program, org.jdom.Element blocksElement, MetaDefinition controlProgramMetaDefinition, List<Microblock> microblockList, ReferenceNameMangler referenceNameMangler, SerializeErrorInteraction interaction) {
        // This is reset before any section runs, so a detached definition root is attached only
        // when this call itself wrote a mapping. The header step's init() clears it again anyway.
        hasProtocolMappings = false;
        Librarian librarian = program.getLibrarian();
        ValueSetIdentifier valueSetIdentifier = program.getValueSetLord().getDefaultValueSetIdentifier();
        // Get the defaults element for control program wide meta-microblocks
        org.jdom.Element defaultsElement = controlProgramMetaDefinition.getDefaults();
        // The header calls init(), so every static counter starts again from here for each program
        // that is serialized.
        writeOutPMTHeader(defaultsElement, librarian, interaction);
        // Get the meta-microblock defintion that wraps all meta-microblocks (jumper).
        MicroblockDefinition jumperMicroblockDefinition = (MicroblockDefinition) librarian
                .getDefinition(MetaContextID.JUMPER.getName());
        // Write N2 mappings.
        MicroblockDefinition n2MicroblockDefinition = (MicroblockDefinition) librarian
                .getDefinition(MetaContextID.N2.getName());
        // This cast and dereference fail outside the per-section try blocks if the librarian has
        // no N2 definition. The same holds for the Modbus lookup below.
        List<CompiledProperty> n2CompiledProperties = n2MicroblockDefinition.getCompiledProperties();
        // Section order is N2, then Modbus, then LonWorks, then the final jumper. contextNumber
        // keeps growing across all of them, so changing the order changes the context numbers
        // written into every index-list entry.
        writeOutN2Mappings(blocksElement, librarian, valueSetIdentifier, microblockList, referenceNameMangler, defaultsElement, jumperMicroblockDefinition, n2CompiledProperties, interaction);
        // Write Modbus mappings.
        contextCount = 0;
        MicroblockDefinition modbusMicroblockDefinition = (MicroblockDefinition) librarian
                .getDefinition(MetaContextID.MODBUS.getName());
        List<CompiledProperty> modbusCompiledProperties = modbusMicroblockDefinition.getCompiledProperties();
        // contextCount was set back to 0 just above, so Modbus contexts are numbered from 1.
        writeOutModbusMappings(blocksElement, librarian, valueSetIdentifier, microblockList, referenceNameMangler, defaultsElement, jumperMicroblockDefinition, modbusCompiledProperties, interaction);
        // Write Lonworks mappings including the lonworks mapping itself and its SNVT elements.
        ControlProgramMetaMicroblocks controlProgramMetaMicroblocks = program.getLogicBlock().getProgramMetaMicroblocks();
        // LonWorks numbering starts from 0 again. The program-id and self-doc contexts take the
        // first counts, and the SNVTs follow.
        contextCount = 0;
        // When this section writes nothing, it leaves hasProtocolMappings exactly as the earlier
        // sections set it.
        writeOutLonWorksMappings(blocksElement, librarian, valueSetIdentifier, controlProgramMetaMicroblocks, microblockList, referenceNameMangler, defaultsElement, jumperMicroblockDefinition, interaction);
        // Write out program wide "last context".
        writeOutJumperMetaMicroblock(defaultsElement, jumperMicroblockDefinition, referenceNameMangler, MetaContextID.META_PROTOCOL_MAPPING, true, interaction);
        // The 'defaultsElement' for the control program wide meta-microblocks needs to
        // be added to the 'blocksElement' if it is detached.
        if (hasProtocolMappings && controlProgramMetaDefinition.definitionRoot.getParent() == null) {
            // The root is attached only when it has no parent, so calling this again on an already
            // attached root does not add it twice.
            blocksElement.addContent(controlProgramMetaDefinition.definitionRoot);
        }
    }

    /**
     * Writes out N2 mapping information.
     *
     * @param blocksElement
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param microblockList - list of all microblocks.
     * @param referenceNameMangler
     * @param defaultsElement - The xml object being serialized.
     * @param jumperMicroblockDefinition - the meta microblock that wraps all meta-microblocks
     * @param compiledProperties
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutN2Mappings(org.jdom.Element blocksElement, Librarian librarian,
                                    ValueSetIdentifier valueSetIdentifier, List<Microblock> microblockList, ReferenceNameMangler referenceNameMangler, org.jdom.Element defaultsElement,
                                    MicroblockDefinition jumperMicroblockDefinition, List<CompiledProperty> compiledProperties, SerializeErrorInteraction interaction) {
        // Any exception is turned into a fatal report and is not rethrown, so the Modbus and
        // LonWorks sections still run.
        try {
            // Contexts are counted per instance, so one microblock with several N2 instances takes
            // several contexts.
            writeOutMappings(MetaContextID.N2, blocksElement, librarian, valueSetIdentifier, microblockList, referenceNameMangler, defaultsElement, jumperMicroblockDefinition, compiledProperties, interaction);
        } catch (Exception ex) {
            interaction.reportSerializationError(new ErrorHolder("Error writing out PMT N2 mappings.", ex, ErrorLevel.FATAL));
        }
    }

    /**
     * Responsible for writing out Modbus mappings.
     *
     * @param blocksElement
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param microblockList - list of all microblocks
     * @param referenceNameMangler
     * @param defaultsElement - the xml being serialized.
     * @param jumperMicroblockDefinition - meta microblock that wraps all meta-microblocks
     * @param compiledProperties
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutModbusMappings(org.jdom.Element blocksElement, Librarian librarian, ValueSetIdentifier valueSetIdentifier, List<Microblock> microblockList, ReferenceNameMangler referenceNameMangler, org.jdom.Element defaultsElement, MicroblockDefinition jumperMicroblockDefinition,
                                        List<CompiledProperty> compiledProperties, SerializeErrorInteraction interaction) {
        // Failures are reported as fatal and swallowed, just as in the N2 section.
        try {
            // Modbus contexts continue the contextNumber run where N2 stopped.
            writeOutMappings(MetaContextID.MODBUS, blocksElement, librarian, valueSetIdentifier, microblockList, referenceNameMangler, defaultsElement, jumperMicroblockDefinition, compiledProperties, interaction);
        } catch (Exception ex) {
            interaction.reportSerializationError(new ErrorHolder("Error writing out PMT Modbus mappings.", ex, ErrorLevel.FATAL));
        }
    }

    /**
     * Responsible for writing out Lonworks mapping information
     *
     * @param blocksElement
     * @param librarian                    - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param controlProgramMetaMicroblocks - all control program wide meta-microblocks
     * @param microblockList                - all microblocks in the control program.
     * @param referenceNameMangler
     * @param defaultsElement               - the xml being serialized.
     * @param jumperMicroblockDefinition    - the meta microblock that wraps all meta-microblocks
     * @param interaction                   - collect serialize readerwriters errors.
     */
    private void writeOutLonWorksMappings(org.jdom.Element blocksElement, Librarian librarian, ValueSetIdentifier valueSetIdentifier, ControlProgramMetaMicroblocks controlProgramMetaMicroblocks, List<Microblock> microblockList, ReferenceNameMangler referenceNameMangler,
                                          org.jdom.Element defaultsElement, MicroblockDefinition jumperMicroblockDefinition, SerializeErrorInteraction interaction) {
        // Any exception, including a NumberFormatException from parsing a property value, stops
        // the whole LonWorks section and is reported as fatal.
        try {
            List<MetaMicroblockInstance> snvtMicroblocks = controlProgramMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
            // Without SNVTs no LonWorks data is written at all, and that includes the program id
            // and the self-doc string.
            if (snvtMicroblocks == null || snvtMicroblocks.isEmpty()) {
                return;
            }
            // This flag is set before the program id and self-doc are written, so even a failure
            // partway through still lets the definition root be attached.
            hasProtocolMappings = true;
            // Only the first program-id instance is written, and any others are ignored. The same
            // applies to self-doc strings below.
            List<MetaMicroblockInstance> lonProgIdInstances = controlProgramMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_PROG_ID);
            if (lonProgIdInstances != null && !lonProgIdInstances.isEmpty()) {
                // Each of these contexts is followed immediately by its own jumper that points to
                // its context type.
                writeOutLonProperties(librarian, valueSetIdentifier, defaultsElement, lonProgIdInstances.get(0), MetaContextID.LON_PROG_ID);
                writeOutJumperMetaMicroblock(defaultsElement, jumperMicroblockDefinition, referenceNameMangler, MetaContextID.LON_PROG_ID, false, interaction);
            }
            List<MetaMicroblockInstance> lonSelfDocStrInstances = controlProgramMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SELF_DOC_STR);
            if (lonSelfDocStrInstances != null && !lonSelfDocStrInstances.isEmpty()) {
                writeOutLonProperties(librarian, valueSetIdentifier, defaultsElement, lonSelfDocStrInstances.get(0), MetaContextID.LON_SELF_DOC_STR);
                writeOutJumperMetaMicroblock(defaultsElement, jumperMicroblockDefinition, referenceNameMangler, MetaContextID.LON_SELF_DOC_STR, false, interaction);
            }
            // The element map is built from every microblock before the SNVTs are written, so
            // elements can be found by their parent SNVT's unique id whatever order the
            // microblocks come in.
            Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap = createSNVTElementMap(librarian, valueSetIdentifier, microblockList);
            writeOutSnvtMicroblocks(blocksElement, librarian, valueSetIdentifier, referenceNameMangler, defaultsElement, snvtElementMap, snvtMicroblocks, jumperMicroblockDefinition, interaction);
        } catch (Exception ex) {
            interaction.reportSerializationError(new ErrorHolder("Error writing out PMT Lonworks mappings.", ex, ErrorLevel.FATAL));
        }
    }

    /**
     * Responsible for writing out SNVT microblocks and their elements.
     *
     * @param blocksElement
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param referenceNameMangler
     * @param defaultsElement - the xml being serialized
     * @param snvtElementMap - a map of element identifiers and meta-microblock to be used by buffer elements.
     * @param snvtMicroblocks - list of all SNVT buffer microblocks.
     * @param jumperMicroblockDefinition - the meta microblock that wraps all meta-microblocks
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutSnvtMicroblocks(Element blocksElement, Librarian librarian, ValueSetIdentifier valueSetIdentifier, ReferenceNameMangler referenceNameMangler, org.jdom.Element defaultsElement, Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap, List<MetaMicroblockInstance> snvtMicroblocks, MicroblockDefinition jumperMicroblockDefinition, SerializeErrorInteraction interaction) {
        // The definition and property paths are fetched once and then reused for every SNVT
        // instance.
        MicroblockDefinition snvtMicroblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.LON_SNVT.getName());
        List<CompiledProperty> snvtCompiledProperties = snvtMicroblockDefinition.getCompiledProperties();
        ComparableProperties snvtComparableProperties = snvtMicroblockDefinition.getComparableProperties();
        // The SNVT type and the number of elements determine which elements are written out.
        Path elementCountPath = (Path) snvtComparableProperties.get(SnvtMetaPropertiesEditor.Names.ELEMENT_COUNT.key()).get(0);
        Path snvtTypePath = (Path) snvtComparableProperties.get(SnvtMetaPropertiesEditor.Names.SNVT_TYPE.key()).get(0);
        boolean hasContext = false;
        for (MetaMicroblockInstance instance : snvtMicroblocks) {
            // Each SNVT takes one context, and its elements share that same contextCount.
            contextCount++;
            // The defaults element for the meta-microblocks is part of the control program
            // so 'defaultsElement' should be used for output.
            writeOutMetaCompiledProperties(defaultsElement, valueSetIdentifier, snvtCompiledProperties, instance, 0);
            // Write out the elements of this SNVT in sequence.
            String elementCountStr = instance.getPropertyValue(elementCountPath, valueSetIdentifier);
            // This throws NumberFormatException when the value is null or not numeric, which
            // aborts every SNVT that comes after it. A value of 0 or less writes no elements.
            Integer elementCount = Integer.valueOf(elementCountStr);
            String snvtTypeStr = instance.getPropertyValue(snvtTypePath, valueSetIdentifier);
            // The type number is used only to pick the default value for unused elements.
            Integer snvtType = Integer.valueOf(snvtTypeStr);
            writeOutSnvtElements(blocksElement, librarian, valueSetIdentifier, referenceNameMangler, defaultsElement, snvtElementMap, instance.getUniqueID(), elementCount, snvtType);
            hasContext = true;
            // contextNumber grows once per SNVT, not once per element, so all of an SNVT's
            // elements carry the same context number in their index-list entries.
            contextNumber++;
        }
        // A single jumper closes the whole SNVT group rather than one per SNVT. In practice it is
        // always written, because the caller returns early when the list is empty.
        if (hasContext) {
            writeOutJumperMetaMicroblock(defaultsElement, jumperMicroblockDefinition, referenceNameMangler, MetaContextID.LON_SNVT, false, interaction);
        }
    }

    /**
     * Responsible for writing out SNVT element (buffer) information.
     *
     * @param blocksElement
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param referenceNameMangler
     * @param defaultsElement - the xml object being serialized
     * @param snvtElementMap - a map of element identifiers and meta-microblocks to be used by buffer elements.
     * @param snvtUniqueId - the unique id of the SNVT microblocks
     * @param elementCount - the number of buffer elements to be serialized.
     * @param snvtType - the type of the SNVT being serialized.
     */
    private void writeOutSnvtElements(org.jdom.Element blocksElement,
                                      Librarian librarian,
                                      ValueSetIdentifier valueSetIdentifier,
                                      ReferenceNameMangler referenceNameMangler,
                                      org.jdom.Element defaultsElement,
                                      Map<Long, Map<Integer, MetaMicroblockInstance>> snvtElementMap,
                                      Long snvtUniqueId,
                                      Integer elementCount,
                                      Integer snvtType) {
        // Retrieve the hash map of individual snvt elements.
        Map<Integer, MetaMicroblockInstance> snvtElements = snvtElementMap.get(snvtUniqueId);
        // Retrieve the fields used for individual SNVT elements.
        MicroblockDefinition snvtElementMicroblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.LON_ELEMENT.getName());
        // Slots 0 to elementCount-1 are all written. A used slot takes its mapped instance and an
        // empty slot takes defaults, so the element list never has gaps.
        List<CompiledProperty> snvtElementCompiledProperties = snvtElementMicroblockDefinition.getCompiledProperties();
        for (int i = 0; i < elementCount; ++i) {
            MetaMicroblockInstance snvtElementInstance = null;
            if (snvtElements != null && !snvtElements.isEmpty()) {
                // Element indexes that are negative or at least elementCount are never looked up,
                // so their instances are skipped without any notice.
                snvtElementInstance = snvtElements.get(i);
            }
            if (snvtElementInstance != null) {
                // Retrieve the special PMT index list SNVT element definition.
                MicroblockDefinition pmtIndexListMicroblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.PM_INDEX_LIST.getName());
                // The index-list entry goes into the parent microblock's own element, while the
                // element properties go into the program-wide defaults element.
                org.jdom.Element snvtMetaMicroblockDefaultsElement = createOrGetMetaMicroblockElement(snvtElementInstance.getParent(), referenceNameMangler, blocksElement);
                writeOutMetaCompiledProperties(defaultsElement, valueSetIdentifier, snvtElementCompiledProperties, snvtElementInstance, i);
                // Construct the index and write out WFC.META_PM_INDEX_LIST entry..
                List<Integer> indexes = new ArrayList<Integer>();
                // The index list holds only this slot's position. For the third element, for
                // example, index_count is 1 and the index is 2.
                indexes.add(i);
                writeOutIndividualMetaMicroblockPMTEntry(pmtIndexListMicroblockDefinition, snvtElementInstance, valueSetIdentifier, snvtMetaMicroblockDefaultsElement, indexes);
            } else {
                // Now write out unused element(s) for this context.
                String defaultValue = (SnvtType.getSnvtType(snvtType) == SnvtType.SNVT_switch && i == 0) ? "100" : "0";
                // The defaults for an unused element still take up the slot, which keeps the
                // positions of the elements after it in step.
                writeOutDefaultElement(defaultsElement, snvtElementMicroblockDefinition, referenceNameMangler, i, defaultValue);
            }
        }
    }

    /**
     * Responsible for writing out default information for an unused element.
     *
     * @param defaultsElement     - the xml object being serialized.
     * @param elementMicroblockDef - Lonworks 'element' microblock definition.
     * @param referenceNameMangler
     * @param elementNumber       - the element number in the current buffer sequence.
     * @param defaultValue        - either 0 or 100 depending on SNVT type.
     */
    private void writeOutDefaultElement(org.jdom.Element defaultsElement, MicroblockDefinition elementMicroblockDef, ReferenceNameMangler referenceNameMangler, int elementNumber,
                                        String defaultValue) {
        // This gives all four default properties of the element one shared suffix, so each set of
        // names is unique.
        referenceCount++;
        // Write default entries for the element.
        CompiledProperty compiledProperty = elementMicroblockDef.getCompiledProperty("object_pointer");
        String processedReferenceName = referenceNameMangler.getReferenceNameForMicroblock(compiledProperty.getReferenceName() + referenceCount);
        // The pointer, property and index are written as 0, and only the value field carries
        // defaultValue.
        MetaMicroblockReaderWriterHelper.createElementListElement(defaultsElement, compiledProperty, processedReferenceName, "value", "0", contextCount, elementNumber);
        compiledProperty = elementMicroblockDef.getCompiledProperty("property");
        processedReferenceName = referenceNameMangler.getReferenceNameForMicroblock(compiledProperty.getReferenceName() + referenceCount);
        MetaMicroblockReaderWriterHelper.createElementListElement(defaultsElement, compiledProperty, processedReferenceName, "value", "0", contextCount, elementNumber);
        compiledProperty = elementMicroblockDef.getCompiledProperty("index");
        processedReferenceName = referenceNameMangler.getReferenceNameForMicroblock(compiledProperty.getReferenceName() + referenceCount);
        MetaMicroblockReaderWriterHelper.createElementListElement(defaultsElement, compiledProperty, processedReferenceName, "value", "0", contextCount, elementNumber);
        compiledProperty = elementMicroblockDef.getCompiledProperty("value");
        processedReferenceName = referenceNameMangler.getReferenceNameForMicroblock(compiledProperty.getReferenceName() + referenceCount);
        MetaMicroblockReaderWriterHelper.createElementListElement(defaultsElement, compiledProperty, processedReferenceName, "value", defaultValue, contextCount, elementNumber);
    }

    /**
     * Responsible for creating a map of SNVT elements.
     *
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param microblockList - list of all microblocks.
     *
     * @return - a <code>Map</code> of SNVT elements.
     */
    private Map<Long, Map<Integer, MetaMicroblockInstance>> createSNVTElementMap(Librarian librarian, ValueSetIdentifier valueSetIdentifier, List<Microblock> microblockList) {
        // The map is keyed by SNVT unique id, then by element index. If two elements claim the
        // same index for one SNVT, the one seen last replaces the earlier one.
        Map<Long, Map<Integer, MetaMicroblockInstance>> composerMicroblockMap = new HashMap<Long, Map<Integer, MetaMicroblockInstance>>();
        MicroblockDefinition microblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.LON_ELEMENT.getName());
        ComparableProperties comparableProperties = microblockDefinition.getComparableProperties();
        for (Microblock microblock : microblockList) {
            // The code loops over this result directly, so a microblock must return an empty list
            // rather than null, or a NullPointerException ends the LonWorks section.
            List<MetaMicroblockInstance> mbMetaMicroblockInstances = microblock.getMetaMicroblocks(MetaContextID.LON_ELEMENT);
            for (MetaMicroblockInstance element : mbMetaMicroblockInstances) {
                String snvtIdentifierStr = element.getPropertyValue((Path) comparableProperties.get("snvt_identifier").get(0), valueSetIdentifier);
                // A missing or non-numeric identifier throws here and stops the whole LonWorks
                // section.
                Long snvtIdentifier = Long.valueOf(snvtIdentifierStr);
                Map<Integer, MetaMicroblockInstance> elementMetaMicroblockInstance = composerMicroblockMap.get(snvtIdentifier);
                if (elementMetaMicroblockInstance == null) {
                    elementMetaMicroblockInstance = new HashMap<Integer, MetaMicroblockInstance>();
                }
                String elementIndexStr = element.getPropertyValue((Path) comparableProperties.get(SnvtMetaPropertiesEditor.Names.ELEMENT_INDEX.key()).get(0), valueSetIdentifier);
                Integer elementIndex = Integer.valueOf(elementIndexStr);
                elementMetaMicroblockInstance.put(elementIndex, element);
                // Putting the inner map back each time is needed only for a newly created map, but
                // it does no harm for an existing one.
                composerMicroblockMap.put(snvtIdentifier, elementMetaMicroblockInstance);
            }
        }
        return composerMicroblockMap;
    }

    /**
     * Responsible for writing out Lonworks properties.
     *
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param defaultsElement - the xml object being serialized.
     * @param microblockInstance - the LonProgId or SelfDocStr microblock instance to be serialized.
     * @param metaContextId - the type of meta-microblock that the instance is either LonProgId or SelfDocStr.
     */
    private void writeOutLonProperties(Librarian librarian, ValueSetIdentifier valueSetIdentifier, org.jdom.Element defaultsElement, MetaMicroblockInstance microblockInstance, MetaContextID metaContextId) {
        MicroblockDefinition microblockDefinition = (MicroblockDefinition) librarian.getDefinition(metaContextId.getName());
        List<CompiledProperty> compiledProperties = microblockDefinition.getCompiledProperties();
        // The program-id and self-doc properties each take one LonWorks context, and each advances
        // contextNumber by one.
        contextCount++;
        // The defaults element for the meta-microblocks is part of the control program
        // so 'defaultsElement' is used for output.
        writeOutMetaCompiledProperties(defaultsElement, valueSetIdentifier, compiledProperties, microblockInstance, 0);
        contextNumber++;
    }

    /**
     * Writes out all microblocks in the list of microblocks.
     *
     * @param blocksElement
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param microblockList - the list of microblocks to be serialized.
     * @param referenceNameMangler
     * @param defaultsElement - the xml object being serialized.
     * @param jumperMicroblockDefinition - the meta microblocks that wraps all serialized meta-microblocks.
     * @param compiledProperties
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutMappings(MetaContextID metaContextID, org.jdom.Element blocksElement, Librarian librarian, ValueSetIdentifier valueSetIdentifier, List<Microblock> microblockList, ReferenceNameMangler referenceNameMangler, org.jdom.Element defaultsElement, MicroblockDefinition jumperMicroblockDefinition, List<CompiledProperty> compiledProperties, SerializeErrorInteraction interaction) {
        // contextCount is passed to createChildElement and needs to accurately
        // represent the current context.
        boolean notEmpty = false;
        // Every N2 or Modbus entry uses the single index 0, which is shared by all instances
        // through this one list.
        List<Integer> indexList = new ArrayList<Integer>();
        indexList.add(0);
        for (Microblock microblock : microblockList) {
            List<MetaMicroblockInstance> microblockInstances = microblock.getMetaMicroblocks(metaContextID);
            if (microblockInstances != null && !microblockInstances.isEmpty()) {
                for (MetaMicroblockInstance metaMicroblockInstance : microblockInstances) {
                    notEmpty = true;
                    hasProtocolMappings = true;
                    // The context count goes up before writing, so the first instance is written
                    // with context 1.
                    contextCount++;
                    writeOutMetaMicroblock(blocksElement, defaultsElement, librarian, valueSetIdentifier, compiledProperties, microblock, referenceNameMangler, metaMicroblockInstance, indexList);
                    contextNumber++;
                }
            }
        }
        // The section's jumper is written only if at least one instance was written, so an empty
        // protocol takes up no context.
        if (notEmpty) {
            writeOutJumperMetaMicroblock(defaultsElement, jumperMicroblockDefinition, referenceNameMangler, metaContextID, false, interaction);
        }
    }

    /**
     * Writes out meta microblock information.
     *
     * @param blocksElement
     * @param defaultsElement - the xml object being serialized
     * @param librarian - a <code>Librarian</code>
     * @param valueSetIdentifier
     * @param compiledProperties - the compiled properties including the object pointer and property number.
     * @param microblock - the microblock being serialized.
     * @param metaMicroblockInstance - the meta microblock being serialized.
     * @param elementIndexes - basic meta microblock indexes.
     */
    private void writeOutMetaMicroblock(org.jdom.Element blocksElement,
                                        org.jdom.Element defaultsElement,
                                        Librarian librarian,
                                        ValueSetIdentifier valueSetIdentifier,
                                        List<CompiledProperty> compiledProperties,
                                        Microblock microblock,
                                        ReferenceNameMangler referenceNameMangler,
                                        MetaMicroblockInstance metaMicroblockInstance,
                                        List<Integer> elementIndexes) {
        // writing out WFC.META_PM_INDEX_LIST for the WFC.META_PROTOCOL_MAPPING microblock
        // given by index.
        MicroblockDefinition microblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.PM_INDEX_LIST.getName());
        // Fill the defaults element for the microblock being serialized as part of the control program
        // so "defaultsElement" is being used.
        org.jdom.Element metaMbDefaultsElement = createOrGetMetaMicroblockElement(microblock, referenceNameMangler, blocksElement);
        // Properties go into the shared defaults element with the current contextCount. The
        // index-list entry goes into the microblock's own element.
        writeOutMetaCompiledProperties(defaultsElement, valueSetIdentifier, compiledProperties, metaMicroblockInstance, elementIndexes.get(0));
        writeOutIndividualMetaMicroblockPMTEntry(microblockDefinition, metaMicroblockInstance, valueSetIdentifier, metaMbDefaultsElement, elementIndexes);
    }

    /**
     * Responsible for completing the serialization of meta microblocks that are part of the control program.
     *
     * @param defaultsElement - the xml object being serialized.
     * @param valueSetIdentifier
     * @param compiledProperties - the compiled properties of the meta microblock
     * @param metaMicroblockInstance - the meta microblock being serialized
     * @param elementIndex
     */
    private void writeOutMetaCompiledProperties(Element defaultsElement, ValueSetIdentifier valueSetIdentifier, List<CompiledProperty> compiledProperties, MetaMicroblockInstance metaMicroblockInstance,
                                                int elementIndex) {
        // All properties of one instance share a single suffix, so names such as "x5" group the
        // properties that belong to each context.
        referenceCount++;
        for (CompiledProperty compiledProperty : compiledProperties) {
            String value = metaMicroblockInstance.getPropertyValue(compiledProperty.getPath(), valueSetIdentifier);
            // Properties with no value are left out entirely rather than written empty.
            if (value == null) {
                continue;
            }
            String processedReferenceName = compiledProperty.getReferenceName() + referenceCount;
            // Properties whose expression mentions "element" become element-list entries keyed by
            // context and index, and the rest become plain child elements.
            if (compiledProperty.getGqlExpression().contains("element")) {
                MetaMicroblockReaderWriterHelper.createElementListElement(defaultsElement, compiledProperty, processedReferenceName, compiledProperty.getPath().getAttribute(), value
                        .trim(), contextCount, elementIndex);
            } else {
                MetaMicroblockReaderWriterHelper.createChildElement(defaultsElement, compiledProperty, processedReferenceName, compiledProperty.getPath().getAttribute(), value
                        .trim(), contextCount);
            }
        }
    }

    /**
     * Writes out the jumper meta microblock that takes you from one meta microblock to the next.
     *
     * @param defaultsElement - the xml object being serialized
     * @param jumperMicroblockDefinition - a <code>MicroblockDefinition</code>
     * @param referenceNameMangler
     * @param thingPointedTo - what the jumper points to.
     * @param isLastContext - indication that the current context is the last.
     * @param interaction - collect serialize readerwriters errors.
     */
    private void writeOutJumperMetaMicroblock(Element defaultsElement, MicroblockDefinition jumperMicroblockDefinition, ReferenceNameMangler referenceNameMangler, MetaContextID thingPointedTo,
                                              boolean isLastContext, SerializeErrorInteraction interaction) {
        try {
            // Each jumper advances contextNumber as well, so the context numbers given to later
            // index-list entries include the jumpers.
            contextNumber++;
            CompiledProperty compiledProperty = jumperMicroblockDefinition.getCompiledProperty("type");
            // This uses the current referenceCount and then increments it, so the element that
            // follows uses the value one higher than the mangled name. The last_context element
            // uses that higher value too.
            String processedReferenceName = referenceNameMangler.getReferenceNameForMicroblock(compiledProperty.getReferenceName() + referenceCount++);
            MetaMicroblockReaderWriterHelper.createChildElement(defaultsElement, compiledProperty, processedReferenceName, "value", Long.toString(thingPointedTo.getId()), referenceCount);
            // Only the final program-wide jumper marks the last context.
            if (isLastContext) {
                compiledProperty = jumperMicroblockDefinition.getCompiledProperty("last_context");
                MetaMicroblockReaderWriterHelper
                        .createChildElement(defaultsElement, compiledProperty, "last_context" + referenceCount, "value", "1", referenceCount);
            }
        } catch (Exception ex) {
            interaction.reportSerializationError(new ErrorHolder("Error writing out PMT jumper info.", ex, ErrorLevel.FATAL));
        }
    }

    /**
     * Responsible for writing out individual meta microblock mapping information.
     *
     * @param pmtIndexDefinition - the PMT index list meta microblock definition
     * @param metaMicroblockInstance - the meta microblock being serialized
     * @param valueSetIdentifier
     * @param defaultsElement - the xml object being serialized.
     * @param indexList - list of microblock indexes.
     */
    private void writeOutIndividualMetaMicroblockPMTEntry(MicroblockDefinition pmtIndexDefinition, MetaMicroblockInstance metaMicroblockInstance, ValueSetIdentifier valueSetIdentifier,
                                                          org.jdom.Element defaultsElement, List<Integer> indexList) {
        // One suffix is shared by this entry's context_id, object_number, context_number and
        // index_count.
        referenceCount++;
        MetaMicroblockReaderWriterHelper.createMetaTypeElement(defaultsElement, MetaContextID.META_MB_ENHANCEMENT);
        // Now write out the meta-microblock enhancement part of WFC.META_PM_INDEX_LIST
        CompiledProperty compiledProperty = pmtIndexDefinition.getCompiledProperty("context_id");
        MetaMicroblockReaderWriterHelper
                .createChildElement(defaultsElement, compiledProperty, "context_id" + referenceCount, "value", Long.toString(MetaContextID.PM_INDEX_LIST.getId()), referenceCount);
        MicroblockDefinition metaMicroblockDefinition = metaMicroblockInstance.getMicroblockDefinition();
        compiledProperty = metaMicroblockDefinition.getCompiledProperty("object_pointer");
        // The referenced object number is copied from the instance's own object_pointer, so its
        // definition must declare that property.
        String referenced_wfc_number = metaMicroblockInstance.getPropertyValue(compiledProperty.getPath(), valueSetIdentifier);
        compiledProperty = pmtIndexDefinition.getCompiledProperty("object_number");
        MetaMicroblockReaderWriterHelper
                .createChildElement(defaultsElement, compiledProperty, "object_number" + referenceCount, "value", referenced_wfc_number, referenceCount);
        compiledProperty = pmtIndexDefinition.getCompiledProperty("context_number");
        MetaMicroblockReaderWriterHelper
                .createChildElement(defaultsElement, compiledProperty, "context_number" + referenceCount, "value", Integer.toString(contextNumber), referenceCount);
        compiledProperty = pmtIndexDefinition.getCompiledProperty("index_count");
        MetaMicroblockReaderWriterHelper.createChildElement(defaultsElement, compiledProperty, "index_count" + referenceCount, "value", Integer.toString(indexList.size()), referenceCount);
        compiledProperty = pmtIndexDefinition.getCompiledProperty("index");
        // Each index element gets the same name. That is harmless here because the list always
        // holds exactly one element.
        for (int index : indexList) {
            MetaMicroblockReaderWriterHelper.createChildElement(defaultsElement, compiledProperty, "index" + referenceCount, "value", Integer.toString(index), referenceCount);
        }
    }

    /**
     * Writes out reinit data.
     *
     * @param librarian - a <code>Librarian</code>
     * @param defaultsElement - the xml object being serialized.
     */
    private void writeOutReinit(Librarian librarian, Element defaultsElement) {
        /*
        WARNING: THIS CODE IS A RIDICULOUS HACK! The meta microblocks should be treated generically.
                 The "first_context" and "reinit_flag" properties of WFC.META_REINIT are hard
                 coded here, while they could be queried.
        */
        MicroblockDefinition reinitMicroblockDefinition = (MicroblockDefinition) librarian.getDefinition(MetaContextID.REINIT.getName());
        List<CompiledProperty> compiledProperties = reinitMicroblockDefinition.getCompiledProperties();
        for (CompiledProperty compiledProperty : compiledProperties) {
            // first_context is always written as 1 and reinit_flag as 0. Any other reinit
            // properties are not written.
            if ("first_context".equals(compiledProperty.getReferenceName())) {
                MetaMicroblockReaderWriterHelper
                        .createChildElement(defaultsElement, compiledProperty, "first_context", "value", "1", referenceCount);
            } else if ("reinit_flag".equals(compiledProperty.getReferenceName())) {
                MetaMicroblockReaderWriterHelper
                        .createChildElement(defaultsElement, compiledProperty, "reinit", "value", "0", referenceCount);
            }
        }
    }

    /**
     * Responsible for establishing if the control program has meta-microblocks that need serialization.
     *
     * @return - true if any mapping meta microblocks need serialization.
     */
    public boolean hasMetaData() {
        // This is meaningful only after writeOutPMTDefaults has run, since init() clears it.
        return hasProtocolMappings;
    }

    /**
     * Responsible for initializing the state of this class.
     */
    @Override
    public void init() {
        super.init();
        initMe();
    }

    /**
     * Responsible for the initialization of this class's state.
     */
    private void initMe() {
        // These are the starting values that the counter declarations also use. They need to be
        // kept equal, because the first serialization and every later one must number the same
        // way.
        contextNumber = 2;
        referenceCount = 1;
        contextCount = 0;
        this.hasProtocolMappings = false;
    }
}
