package com.callazo.green.core.pmt;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.logicbuilder.foundation.BACnetPropertyLookup;
import com.callazo.logicbuilder.foundation.microblock.ProtocolMappablePropertiesReader;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.serialize.XMLUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * PMT Utility class with static methods to retrieve the data objects from the datapoint.
 */
public class PMTUtility {

    /**
     * Resolved lazily by initLookupTable on the first call to any public get*Mappings or
     * get*Configuration method, and then reused. While it is null, createBACnetProperty hands null
     * to XMLUtility.loadDocument, so every public entry point that reaches that code initializes
     * it first.
     */
    protected static File lookupTableFile;


    /**
     * Maps microblock definition names to the formal names used as reference-name keys in the
     * lookup table. The map is filled once in the static initializer and only read afterwards.
     */
    private static class Aliases {
        static Map<String, String> aliases = new HashMap<String, String>();

        static {
            aliases.put("m$avpcs", "m$bavpx1");
            aliases.put("m$bvpcs", "m$bbvpx1");
            aliases.put("m$mspcs", "m$bmsvpx1");
            aliases.put("m$avscs", "m$bavsx1");
            aliases.put("m$bvscs", "m$bbvsx1");
            aliases.put("m$msscs", "m$bmsvsx1");
        }

        /**
         * Lookup if alias exists, otherwise return same string
         * @param microblockName the name to find
         * @return the alias if one exists, otherwise the original name
         */
        public static String lookup(String microblockName) {
            // A name with no entry comes back unchanged, so callers can always pass the result
            // straight on. For example, "m$avpcs" becomes "m$bavpx1", while "m$other" stays
            // "m$other".
            String result = aliases.get(microblockName);
            if (result == null) {
                result = microblockName;
            }
            return result;
        }
    }

    /**
     * Looks up a microblock definition name alias and returns the formal name.
     * @param microblockName the microblock name
     * @return the formal microblock name
     */
    public static String lookup(String microblockName) {
        return Aliases.lookup(microblockName);
    }

    /**
     * Looks up the int value of the specified property in the specified CoreNode.
     * @param coreNode Node to look up value.
     * @param name Name of property to look up.
     * @return Value, otherwise -1 if not found.
     */
    public static int getIntValue(CoreNode coreNode, String name) {
        String stringVal = PMTUtility.getValue(coreNode, name);
        int intVal;

        try {
            // Any failure, including a non-numeric value, an out-of-range value or the empty
            // string that getValue returns on a miss, collapses to -1. A stored value of -1
            // therefore can't be told apart from a missing one, and callers treat a negative
            // result as "not found".
            intVal = Integer.valueOf(stringVal);
        } catch (Exception e) {
            intVal = -1;
        }
        return intVal;
    }

    /**
     * Looks up the long value of the specified property in the specified CoreNode.
     * @param coreNode Node to look up value.
     * @param name Name of property to look up.
     * @return Value, otherwise -1 if not found.
     */
    public static long getLongValue(CoreNode coreNode, String name) {
        String stringVal = PMTUtility.getValue(coreNode, name);
        long longVal;

        try {
            // Same rule as getIntValue: "" or unparsable text gives -1.
            longVal =  Long.valueOf(stringVal);
        } catch (Exception e) {
            longVal = -1;
        }
         return longVal;
    }

    /**
     * Looks up the boolean value of the specified property in the specified CoreNode.
     * @param coreNode Node to look up value.
     * @param name Name of property to look up.
     * @return Value otherwise false.
     */
    public static boolean getBooleanValue(CoreNode coreNode, String name) {
        String stringVal = PMTUtility.getValue(coreNode, name);
        boolean booleanVal;

        // parseBoolean is true only for "true" in any letter case. Anything else, including the
        // empty string that getValue returns on a miss, gives false.
        booleanVal = Boolean.parseBoolean(stringVal);

        return booleanVal;
    }

    /**
     * Looks up the string value of the specified property in the specified CoreNode.
     * @param coreNode Node to look up value.
     * @param name Name of property to look up.
     * @return Value otherwise empty string.
     */
    public static String getValue(CoreNode coreNode, String name) {
        String value;

        try {
            // A failure anywhere, including an expression that doesn't resolve or a node that has
            // no VALUE attribute, yields "" and never an exception. The numeric and boolean
            // getters rely on this.
            CoreNode valueNode = coreNode.evalToNode(name);
            value = valueNode.getAttribute(CoreNode.VALUE);
            if (value == null) {
                value = "";
            }
        } catch (Exception e) {
            value = "";
        }

        return value;
    }

    /**
     * Gets the N2 Mappings for the given equipment node from the PMT datamodel.
     * @param equipmentNode CoreEquipmentNode
     * @return List of N2 Mappings.
     * @throws CJException if an error occurs reading the data.
     */
    public static List<IN2Mapping> getN2Mappings(CoreEquipmentNode equipmentNode) throws CJException {
        PMTUtility.initLookupTable(); // Ensure the lookup table is initialized.

        List<IN2Mapping> n2Mappings = new ArrayList<IN2Mapping>();
        try {
            /*
                TODO: Clean this up!!!! Make more readable. Use Paths!
             */
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            // Contexts are classified by reference-name prefix. Only those starting with "n2_" are
            // turned into N2 mappings.
            List<CoreNode> contexts = cpmetaContexts.getSortedChildren();
            for (CoreNode context : contexts) {
                if (context.getReferenceName().startsWith("n2_")) {
                    IN2Mapping n2Mapping = createN2Mapping(equipmentNode, context);
                    // createN2Mapping returns null when the element references no microblock or
                    // the lookup table can't be loaded. Such contexts are skipped.
                    if (n2Mapping != null) {
                        n2Mappings.add(n2Mapping);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a CJException from a single context, aborts the whole list.
            throw new CJDataValueException("An error occurred processing the N2 PMT data.", e);
        }
        // Sorting relies on IN2Mapping being Comparable.
        Collections.sort(n2Mappings);
        // An empty result is returned as null, not as an empty list, so callers must check for
        // null before iterating.
        return n2Mappings.isEmpty() ? null : n2Mappings;
    }


    /**
     * Gets the Modbus Mappings for the given equipment node from the PMT datamodel.
     * @param equipmentNode CoreEquipmentNode
     * @return List of Modbus Mappings.
     * @throws CJException if an error occurs reading the data.
     */
    public static List<IModbusMapping> getModbusMappings(CoreEquipmentNode equipmentNode) throws CJException {
        PMTUtility.initLookupTable(); // Ensure the lookup table is initialized.

        List<IModbusMapping> modbusMappings = new ArrayList<IModbusMapping>();
        try {
            /*
                TODO: Clean this up!!!! Make more readable. Use Paths!
             */
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            List<CoreNode> contexts = cpmetaContexts.getSortedChildren();
            for (CoreNode context : contexts) {
                // Only contexts whose reference name starts with "modbus_" are used. Null mappings
                // are skipped, the results are sorted, and an empty result becomes null, as in
                // getN2Mappings.
                if (context.getReferenceName().startsWith("modbus_")) {
                    IModbusMapping modbusMapping = createModbusMapping(equipmentNode, context);
                    if (modbusMapping != null) {
                        modbusMappings.add(modbusMapping);
                    }
                }
            }
        } catch (Exception e) {
            throw new CJDataValueException("An error occurred processing the Modbus PMT data.", e);
        }

        Collections.sort(modbusMappings);
        return modbusMappings.isEmpty() ? null : modbusMappings;
    }

    /**
     * Gets the Lonworks Configuration for the given equipment node from the PMT datamodel.
     * @param equipmentNode CoreEquipmentNode
     * @return An ILonworksConfiguration
     * @throws CJException if an error occurs reading the data.
     */
    public static ILonworksConfiguration getLonworksConfiguration(CoreEquipmentNode equipmentNode) throws CJException {
        PMTUtility.initLookupTable(); // Ensure the lookup table is initialized.

        try {
            /*
                TODO: Clean this up!!!! Make more readable. Use Paths!
             */
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            List<CoreNode> contexts = cpmetaContexts.getSortedChildren();

            CoreNode programIDNode = null;
            CoreNode selfDocStrNode = null;
            for (CoreNode context : contexts) {
                // If several contexts match, the last one wins. The self-doc string is optional,
                // so selfDocStrNode may stay null and is passed on that way.
                if (context.getReferenceName().startsWith("lon_program_id")) {
                    programIDNode = context.evalToNode("context_body");
                } else if (context.getReferenceName().startsWith("lon_self_doc_str")) {
                    selfDocStrNode = context.evalToNode("context_body");
                }
            }

            // The program ID decides whether a Lonworks configuration exists at all. A self-doc
            // string on its own is ignored.
            if (programIDNode == null) {
                return null; // There's no Lonworks Configuration
            }
            return new LonworksConfigurationInstance(programIDNode, selfDocStrNode);
        } catch (Exception e) {
            throw new CJDataValueException("An error occurred processing the Lonworks Configuration PMT data.", e);
        }
    }


    /**
     * Gets the Lonworks Mappings for the given equipment node from the PMT datamodel.
     * @param equipmentNode CoreEquipmentNode
     * @return List of Lonworks Mappings.
     * @throws CJException if an error occurs reading the data.
     */
    public static List<ILonworksMapping> getLonworksMappings(CoreEquipmentNode equipmentNode) throws CJException {
        PMTUtility.initLookupTable(); // Ensure the lookup table is initialized.

        List<ILonworksMapping> lonworksMappings = new ArrayList<ILonworksMapping>();
        try {
            /*
                TODO: Clean this up!!!! Make more readable. Use Paths!
             */
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            List<CoreNode> contexts = cpmetaContexts.getSortedChildren();
            for (CoreNode context : contexts) {
                // Prefix match on "lon_snvt". createLonworksMapping never returns null; it either
                // builds a mapping or throws.
                if (context.getReferenceName().startsWith("lon_snvt")) {
                    ILonworksMapping lonworksMapping = createLonworksMapping(equipmentNode, context);
                    if (lonworksMapping != null) {
                        lonworksMappings.add(lonworksMapping);
                    }
                }
            }
        } catch (Exception e) {
            throw new CJDataValueException("An error occurred processing the Lonworks PMT data.", e);
        }

        Collections.sort(lonworksMappings);
        // An empty result is returned as null.
        return lonworksMappings.isEmpty() ? null : lonworksMappings;
    }

    /**
     * Checks to see if the specified microblock/equipment (node) has any N2 mappings.
     * @param equipmentNode the core equipment node.
     * @return true if there are N2 mappings, otherwise false
     */
    public static Boolean hasN2Mappings(CoreEquipmentNode equipmentNode) {
        boolean hasMappings;
        try {
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            // These checks read the context list's VALUE attribute as a plain string and use a
            // substring test without walking the children. A null VALUE throws inside the try
            // block and gives false.
            String mappedProtocols = cpmetaContexts.getAttribute(CoreNode.VALUE);
            hasMappings = mappedProtocols.contains("n2");
        } catch (Exception e) {
            hasMappings = false;
        }

        return hasMappings;
    }

    /**
     * Checks to see if the specified microblock/equipment (node) has any Modbus mappings.
     * @param equipmentNode the core equipment node.
     * @return true if there are Modbus mappings, otherwise false
     */
    public static Boolean hasModbusMappings(CoreNode equipmentNode) {
        boolean hasMappings;
        try {
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            String mappedProtocols = cpmetaContexts.getAttribute(CoreNode.VALUE);
            hasMappings = mappedProtocols.contains("modbus");
        } catch (Exception e) {
            hasMappings = false;
        }

        return hasMappings;
    }

    /**
     * Checks to see if the specified microblock/equipment (node) has any Lonworks mappings.
     * @param equipmentNode the core equipment node.
     * @return true if there are Lonworks mappings, otherwise false
     */
    public static Boolean hasLonworksMappings(CoreNode equipmentNode) {
        boolean hasMappings;
        try {
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            String mappedProtocols = cpmetaContexts.getAttribute(CoreNode.VALUE);
            // The test uses "lon_snvt", the same prefix getLonworksMappings filters on, so the
            // check and the list use the same rule.
            hasMappings = mappedProtocols.contains("lon_snvt");
        } catch (Exception e) {
            hasMappings = false;
        }

        return hasMappings;
    }

    /**
     * True when any protocol text is present at all. An empty VALUE or a lookup failure gives
     * false.
     */
    public static Boolean hasProtocolMappings(CoreEquipmentNode equipmentNode) {
        boolean hasMappings;
        try {
            CoreNode cpmetaContexts = equipmentNode.evalToNode("cpmeta/context_list");
            String mappedProtocols = cpmetaContexts.getAttribute(CoreNode.VALUE);
            hasMappings = mappedProtocols.length() > 0;
        } catch (Exception e) {
            hasMappings = false;
        }

        return hasMappings;
    }


    /**********************************
     * Internal methods
     **********************************/

    /**
     * Creates an IN2Mapping for the given equipment node and context
     * @param equipmentNode The equipment node.
     * @param context the specific context node with the PMT data.
     * @return An IN2Mapping object.
     */
    private static IN2Mapping createN2Mapping(CoreEquipmentNode equipmentNode, CoreNode context) throws CJException {
        IN2Mapping n2Mapping = null;
        // "element" is the single element path for N2 contexts. A null property means there is no
        // mapping, and null is returned.
        IBACnetProperty baCnetProperty = createBACnetProperty(equipmentNode, context, "element");
        if (baCnetProperty != null) {
            try {
                CoreNode n2CoreNode = context.evalToNode("context_body");
                n2Mapping = new N2MappingInstance(baCnetProperty, n2CoreNode);
            } catch (CoreExpressionException e) {
                throw new CJDataValueException("An error occurred creating the N2 mapping for equipment " + equipmentNode.getReferenceName(), e);
            }
        }

        return n2Mapping;
    }

    /**
     * Creates an IModbusMapping for the given equipment node and context
     * @param equipmentNode The equipment node.
     * @param context the specific context node with the PMT data.
     * @return An IModbusMapping object.
     */
    private static IModbusMapping createModbusMapping(CoreEquipmentNode equipmentNode, CoreNode context) throws CJException {
        IModbusMapping modbusMapping = null;
        IBACnetProperty baCnetProperty = createBACnetProperty(equipmentNode, context, "element");
        if (baCnetProperty != null) {
            try {
                CoreNode modbusCoreNode = context.evalToNode("context_body");
                modbusMapping = new ModbusMappingInstance(baCnetProperty, modbusCoreNode);
            } catch (Exception e) {
                throw new CJDataValueException("An error occurred creating the Modbus mapping for equipment " + equipmentNode.getReferenceName(), e);
            }
        }

        return modbusMapping;
    }

    /**
     * Creates an ILonworksMapping for the given equipment node and context
     * @param equipmentNode The equipment node.
     * @param context the specific context node with the PMT data.
     * @return An ILonworksMapping object.
     */
    private static ILonworksMapping createLonworksMapping(CoreEquipmentNode equipmentNode, CoreNode context) throws CJDataValueException {
        try {
            CoreNode coreNode = context.evalToNode("context_body/sltanvpars");
            // When snvt_type is missing, getIntValue gives -1, which is passed to
            // SnvtType.getSnvtType as is. Any resulting failure is wrapped below.
            int snvtTypeNum = getIntValue(coreNode, "snvt_type");
            SnvtType snvtType = SnvtType.getSnvtType(snvtTypeNum);
            List<IElementMapping> elementMappingList = createElementMappings(snvtType, equipmentNode, context);
            ILonworksMapping lonworksMapping = new LonworksMappingInstance(context, snvtType, elementMappingList);
            return lonworksMapping;
        } catch (Exception e) {
            throw new CJDataValueException("An error occurred creating the Lonworks mapping for equipment " + equipmentNode.getReferenceName(), e);
        }
    }

    /**
     * Creates a list of element mappings for the given snvt type.
     * @param snvtType The snvt type
     * @param equipmentNode the equipment node
     * @param context the context node
     * @return List of IElementMapping objects.
     */
    private static List<IElementMapping> createElementMappings(SnvtType snvtType, CoreEquipmentNode equipmentNode, CoreNode context) throws CJException {
        List<IElementMapping> elementMappingList = new ArrayList<IElementMapping>();

        // Element paths are numbered from the second element onward: "element_list/element", then
        // "element_list/element1", "element_list/element2", and so on. With three elements the
        // paths are element, element1 and element2.
        for (int i = 0; i < snvtType.getElementCount(); i++) {
            String elementPath = "element_list/element";
            if (i > 0) {
                elementPath = elementPath + i;
            }

            IElementMapping elementMapping = createElementMapping(equipmentNode, context, snvtType, elementPath);
            elementMappingList.add(elementMapping);
        }

        return elementMappingList;
    }

    /**
     * Creates an IElementMapping object for the parameters.
     * @param equipmentNode the equipment node
     * @param context the context node
     * @param snvtType the snvt type
     * @param elementPath the path to the element
     * @return an IElementMapping
     * @throws CJException If an exception occurs.
     */
    //TODO: The elementPath probably needs refactoring in how it builds its path. I don't like it being passed around the way it is. SEE Element Path below!
    private static IElementMapping createElementMapping(CoreEquipmentNode equipmentNode, CoreNode context, SnvtType snvtType, String elementPath) throws CJException {
        IBACnetProperty baCnetProperty = createBACnetProperty(equipmentNode, context, elementPath); // SEE Element Path
        CoreNode elementNode = context.evalToNode("context_body/" + elementPath); // SEE Element Path
        // baCnetProperty may be null when the element has no microblock reference. The mapping
        // still keeps its slot in the list, so element order is preserved.
        return new ElementMappingInstance(elementNode, snvtType, baCnetProperty);
    }


    /**
     * Creates a IBACnetProperty object for the given equipment node and context.
     * @param equipmentNode The equipment node.
     * @param context the context node.
     * @param elementPath the path to the element below the context body.
     * @return an IBACnetProperty
     * @throws  CJException if an error occurs.
     */
    private static IBACnetProperty createBACnetProperty(CoreNode equipmentNode, CoreNode context, String elementPath) throws CJDataValueException {
        IBACnetProperty baCnetProperty = null;

        try {
            CoreNode elementNode = context.evalToNode("context_body/" + elementPath);
            String microblockRef = elementNode.getAttribute(CoreNode.VALUE);

            // A blank or missing reference means the element is unmapped, and the result is null
            // rather than an exception.
            if (microblockRef != null && microblockRef.trim().length() > 0) {
                // Get the microblock node from the equipment path.
                CoreNode microblockNode = equipmentNode.evalToNode(microblockRef);

                // Get the microblock definition name.
                String definition = getMicroblockDefinitionName(microblockNode);

                // Lookup alias (if there is one). Use the returned value (which is the same if there is no alias).
                definition = PMTUtility.lookup(definition);

                // Load the lookup table to get the microblock element
                Document doc = XMLUtility.loadDocument(lookupTableFile);
                // If the lookup table can't be loaded, the result is null and no exception is
                // thrown.
                if (doc != null) {
                    // First root element.
                    Element root = doc.getRootElement();

                    // Get the microblock element from the lookup document/table.
                    Element microblockElement = JDomUtility.getChild(root, "reference-name", definition);

                    // Get the bacnet object pointer for the microblock.
                    int bacnetObjectNumber = getIntValue(elementNode, "object_pointer");
                    // getIntValue signals a missing or unparsable object_pointer with -1. That
                    // case throws, and the exception is rewrapped by the catch below with the
                    // context name.
                    if (bacnetObjectNumber >= 0) {
                        // Find the matching BACnet object node and create the BACnet Properties.
                        baCnetProperty = findAndCreateBACnetPropertyFromBACnetObject(elementNode, definition, microblockRef, microblockNode, microblockElement, bacnetObjectNumber);
                    } else {
                        throw new CJDataValueException("Couldn't find bacnet object_number for ");
                    }
                }
            }
            return baCnetProperty;
        } catch (Exception e) {
            throw new CJDataValueException("An error creating the BACnet properties for " + context.getReferenceName(), e);
        }

    }


    /**
     * Get the definition (name) for the given microblock node.
     * @param microblockNode equipment/microblock node.
     * @return the definition name.
     * @throws com.callazo.green.core.data.CoreNotFoundException if can't find the node.
     */
    private static String getMicroblockDefinitionName(CoreNode microblockNode) throws CoreNotFoundException {
        CoreNode microblockDefNode = microblockNode.getCoreNodeAttribute(CoreNode.DEFINITION);
        String definition = microblockDefNode.getAttribute(CoreNode.DEFINITION);
        // Drops everything up to and including the first "/", then the first "/data/mb". For
        // example, "lib/data/mbfoo" becomes "foo". When the text has no "/", indexOf returns -1,
        // so nothing is dropped.
        definition = definition.substring(definition.indexOf("/") + 1);
        definition = definition.replaceFirst("/data/mb", "");
        return definition;
    }

    /**
     * Finds and creates and IBACnetProperty object for the given object/element number
     * in the given microblock element from the lookup table.
     * @param element the current element of the microblock in the PMT datamodel
     * @param definition Microblock defintion name.
     * @param microblockRef The gql reference name/path to microblock in database.
     * @param microblockNode The microblock node from the database equipment.
     * @param microblockElement The ELement object from the lookup table.
     * @param objectNumber The object number. Used to find an BACnetObject in the element.
     * @return an IBACnetProperty object.
     */
    private static IBACnetProperty findAndCreateBACnetPropertyFromBACnetObject(CoreNode element, String definition, String microblockRef, CoreNode microblockNode, Element microblockElement, int objectNumber) {
        List<BACnetObject> bacnetObjects = ProtocolMappablePropertiesReader.readProtocolMappableProperties(microblockElement);
        IBACnetProperty baCnetProperty = null;
        for (BACnetObject bacnetObject : bacnetObjects) {
            int objectIndex = bacnetObject.getObjectIndex();
            // Only the first object with a matching index and a property name that resolves is
            // used. When no object matches, the result is null.
            if (objectNumber == objectIndex) {
                int property = getIntValue(element, "property");
                String propertyName = BACnetPropertyLookup.lookup(definition, property);
                if (propertyName != null) {
                    baCnetProperty = findAndCreateBACnetProperty(bacnetObject, propertyName, property, microblockNode, microblockRef);
                    break;
                }
            }
        }

        return baCnetProperty;
    }

    /**
     * Finds the matching property of the given bacnetObject and creates the BACnet property for it.
     * @param bacnetObject
     * @param microblockNode complex microblock node
     * @param identifier Name we are looking up
     * @param microblockRef complex microblock ref name
     * @param property
     * @return the BACnet property, or null if no property matches.
     */
    private static IBACnetProperty findAndCreateBACnetProperty(BACnetObject bacnetObject, String identifier, int property, CoreNode microblockNode, String microblockRef) {
        IBACnetProperty baCnetProperty = null;

        List<BACnetObjectProperty> properties = bacnetObject.getBaCnetObjectProperties();
        for (BACnetObjectProperty objectProperty : properties) {
            // Underscores in the display name key are turned into hyphens so the name can be
            // compared with the name returned by BACnetPropertyLookup.
            String objPropName = objectProperty.getDisplayNameKey().replaceAll("_","-");
            if (objPropName.equals(identifier)) {
                baCnetProperty = createBACnetProperty(microblockRef,  microblockNode, bacnetObject, objectProperty, objPropName, property);
                break;
            }
        }

        return baCnetProperty;
    }

    private static IBACnetProperty createBACnetProperty(String microblockRef, CoreNode microblockNode, BACnetObject bacnetObject, BACnetObjectProperty objectProperty, String objPropName, int property) {
        String units = getPropertyValue(microblockNode, objectProperty.getUnitsPath());
        String defaultValue = getPropertyValue(microblockNode, objectProperty.getDefaultValuePath());
        String objectName = getObjectName(microblockNode, microblockRef, bacnetObject);
        String objectType = bacnetObject.getType().getTypeAsString();

        // The property path is made relative to the microblock reference with "/". The object name
        // is joined with "_" instead.
        String gqlExpression = prefixWithReferenceName(microblockRef, objectProperty.getPropertyPath().getGqlExpression(), "/");

        return new BACnetPropertyInstance(microblockNode, bacnetObject.getObjectInstancePath().getGqlExpression(), units, defaultValue, objectName, objectType, objPropName, gqlExpression, property);
    }

    /**
     * Gets the name of the BACnet object for the given microblock node, microblock reference name and bacnet object.
     * @param microblockNode
     * @param microblockRef
     * @param bacnetObject
     * @return The name of the bacnet object.
     */
    private static String getObjectName(CoreNode microblockNode, String microblockRef, BACnetObject bacnetObject) {
        String objectName = bacnetObject.getReferenceName();
        ExtendedPath objectNamePath = bacnetObject.getObjectNamePath();

        if (objectNamePath != null) {
            String propertyValue = getPropertyValue(microblockNode, objectNamePath);
            // getPropertyValue returns "" rather than null on a miss, so an empty value here
            // replaces the default reference name.
            if (propertyValue != null) {
                objectName = propertyValue;
            }
        }

        // For node types 273 and 289, the name is used without the microblock prefix.
        if (isMicroblockReferenceNameIgnored(microblockNode)) {
            return objectName;
        }

        return prefixWithReferenceName(microblockRef, objectName, "_");
    }

    /**
     * When calculating the object name for a core node, certain node types (273 and 289) should not be
     * prefixed with the microblock reference name.
     */
    private static boolean isMicroblockReferenceNameIgnored(CoreNode coreNode)
    {
        short nodeType = coreNode.getNodeType();
        return nodeType == 273 || nodeType == 289;
    }

    /**
     * Adds the reference name of the microblock to the name.
     * It returns a value of "refName"+separator+"name" or "refname" if the name part is empty.
     * @param microblockRef
     * @param name
     * @param separator
     * @return
     */
    private static String prefixWithReferenceName(String microblockRef, String name, String separator) {
        StringBuilder builder = new StringBuilder(microblockRef);
        if (name == null) {
            name = "";
        }
        // An empty or null name gives just microblockRef, with no trailing separator. For example,
        // ("ai1", "x", "_") gives "ai1_x", and ("ai1", "", "_") gives "ai1".
        if (name.length() > 0) {
            builder.append(separator);
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * Given a property path, gets the value for from the corenode that object the property.
     * @param coreNode CoreNode
     * @param path extended path. Usually comes from a lookup.
     * @return String value otherwise empty String.
     */
    public static String getPropertyValue(CoreNode coreNode, ExtendedPath path) {
        if (path == null) {
            return "";
        }
        return PMTUtility.getValue(coreNode, path.getGqlExpression());
    }

    /**
     * Ensures the lookup table/definition is initalized.
     * @throws com.callazo.green.common.CJException Thrown when an issue initializing the lookup table is encountered.
     */
    private static void initLookupTable() throws CJException {
        try {
            // The file is only resolved here, not checked for existence. A missing file shows up
            // later as a null Document.
            if (lookupTableFile == null) {
                lookupTableFile = new File(CJProductDirectories.getXmlfilesDir(), "pmt_lookup_table.xml");
            }
        } catch (Exception e) {
            throw new CJException("Could not find XML resource needed for the PMT report.", e);
        }
    }

}

//TODO: Might need to revisit the getValue(coreNode, gqlExpression).
//TODO: Consider another method for getting values <nodeType> which will takes types and do castings (e.g. to set 'enabled' flags)
