/*
 * Parses one microblock definition from its JDOM XML tree into a definition object that the rest
 * of the program uses. read first rejects definitions that have a blank reference name, unusable
 * version info, a minimum version above the running one, or a format version other than 1. It then
 * collects each section found under the "logic-builder" DIR element: default properties with
 * per-definition overrides applied, editor pieces, shape, well-known and comparable properties,
 * compiler data, flags, edit order fields and more. Finally it picks the concrete definition class
 * from the reference name, the multiblock-IO attribute and the root element name. Most section
 * readers find a child "DIR" element by its reference-name attribute and return an empty list or a
 * default object when that element is absent, but a few return null instead.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.JDomHierarchy;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceReaderWriter;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.EditorDefinitionReaderWriter;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.MetricBasedXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.PropertyXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.OverriddenPropertyInfo;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayNameInstance;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.CustomTextPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EnumeratedPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.PropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledFormatConstants;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeReader;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Reads definitions from XML; the three fields are set once in the constructor and never
 * reassigned, and read works only on locals, so this class carries nothing from one read call to
 * the next.
 */
public class MicroblockDefinitionReader extends Reader {
    /**
     * Resolves choice lists named by a property's "definition" attribute. It is also given to the
     * shape reader and to every change-reference-name property association.
     */
    private ChoiceLord choiceLord;
    /**
     * Serves two readers: the editor definition reader, and readSingleProperty, which reads a
     * displayed-field rule from each property element.
     */
    private DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord;
    /**
     * Built once from the constructor's ImageLord; read also receives an ImageLord and passes that
     * one to processShape, so the two need not be the same object.
     */
    private MicroblockShapeReader shapeReader;

    public MicroblockDefinitionReader(ChoiceLord choiceLord,
                                      DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord,
                                      ImageLord imageLord) {
        this.choiceLord = choiceLord;
        this.displayedFieldRuleReaderWriterLord = displayedFieldRuleReaderWriterLord;
        // The shape reader shares this reader's ChoiceLord, so choice lists used by shapes resolve
        // the same way as those in properties.
        this.shapeReader = new MicroblockShapeReader(imageLord, choiceLord);
    }

    /**
     * Returns null when the definition is rejected or when no branch at the end matches the root
     * element. Exceptions thrown by helper readers, such as unknown association or edit order
     * field types or a missing compiled definition, propagate out and abort the whole read.
     * overriddenDefaults maps definition names to attribute overrides, which are written into the
     * XML tree before the properties are converted.
     */
    public MicroblockDefinitionInstance read(Element root,
                                             LanguageInfo languageInfo,
                                             ImageLord imageLord,
                                             GlyphLord glyphLord,
                                             HashMap<String, List<OverriddenPropertyInfo>> overriddenDefaults) {
        // The reference name is the key into overriddenDefaults and is also the name shown in
        // every log message. A null name, an empty name or a name that is only whitespace means
        // there is no definition to build.
        String definitionName = root.getAttributeValue("reference-name");
        if (definitionName == null || "".equals(definitionName.trim())) {
            return null;
        }

        // Every section read below, including the version info and the compiler DIR, is looked up
        // under this "logic-builder" DIR child of the root.
        Element logicBuilderDirectoryElement = JDomUtility.getChild(root, "DIR", "reference-name", "logic-builder");
        // Returns null only when the minimum version text is not a parsable float. A bad format
        // version number throws instead of returning null.
        DefinitionVersionInfo definitionVersionInfo = readVersionInfo(logicBuilderDirectoryElement, definitionName);
        if (definitionVersionInfo == null) {
            System.out.println("Failed to read definition version info from " + definitionName + " microblock definition xml.");
            return null;
        }

        // The comparison is strict. A definition whose lowest minimum equals the running version
        // is accepted; one whose minimum is even slightly higher is rejected with a log message.
        if (LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION < definitionVersionInfo.getLowestMinimumLogicBuilderVersion()) {
            System.out.println("Cannot use microblock " + definitionName + ". Its minimum microblock application version is " + definitionVersionInfo.getLowestMinimumLogicBuilderVersion() + " but we're at " + LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION);
            return null;
        }
        // Only format version 1 is accepted. Any other number is rejected, whether it is higher or
        // lower.
        if (definitionVersionInfo.getDefinitionFormatVersion() != 1) {
            System.out.println("Microblock is incorrect version " + definitionVersionInfo + ". Current version is 1");
            return null;
        }

        // Starts with the plain multiblock element name and switches to the secure name only when
        // the root matches it. MultiblockDefinition receives whichever of the two names the root
        // actually used. For roots of any other kind the value is left unchanged and never used.
        String multiMicroblockType = "multiblock-definition";
        boolean isMultiblock = root.getName().equals(multiMicroblockType);
        if (!isMultiblock) {
            isMultiblock = root.getName().equals("secure-multiblock-definition");
            if (isMultiblock) {
                multiMicroblockType = "secure-multiblock-definition";
            }
        }
        // Only the exact text "true" counts. A missing attribute, or text such as "TRUE", leaves
        // this false.
        boolean isMultiblockIO = "true".equals(root.getAttributeValue("is-multiblock-io"));

        String displayNameKey = root.getAttributeValue("display-name-key");
        String restrictionSerializationText = root.getAttributeValue("restriction");
        // The attribute may be missing, in which case null is handed to RestrictionLevel to map.
        RestrictionLevel restrictionLevel = RestrictionLevel.getRestrictionLevelFromSerializationText(restrictionSerializationText);
        String allowedEquipmentClassificationsText = root.getAttributeValue("allowed-equipment-classifications");
        // One comma-style attribute feeds two lists: the same split values are passed to both the
        // allowed and the disallowed classification helpers.
        String[] equipmentClassificationValues = splitEquipmentClassificationValues(allowedEquipmentClassificationsText);
        List<EquipmentClassification> allowedEquipmentClassifications = getAllowedEquipmentClassifications(equipmentClassificationValues);
        List<EquipmentClassification> disallowedEquipmentClassifications = getDisallowedEquipmentClassifications(equipmentClassificationValues);

        // May be null when the definition has no compiler DIR. readCompiledProperties, readXData
        // and readCompiledBoundsOffsets check for null and return empty or null results in that
        // case.
        Element compilerElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "compiler");

        // Null when no overrides are registered for this name; applyOverrides treats null the same
        // as an empty list.
        List<OverriddenPropertyInfo> overriddenPropertyInfoList = overriddenDefaults.get(definitionName);

        // The overrides are applied to the live JDOM elements before conversion, so the caller's
        // XML tree is changed as a side effect of reading.
        ImmutableProperty defaultProperties = readMicroblockProperties(logicBuilderDirectoryElement,
                                                                       overriddenPropertyInfoList);

        Element editorDefinition = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "editor-definition");

        // Editor pieces are read with the same displayed-field rule lord that is later used on
        // property elements, so both see the same rule readers.
        List<EditorDefinitionPiece> editorDefinitionComponents = EditorDefinitionReaderWriter.readEditorDefinitionPieces(editorDefinition, definitionName, displayedFieldRuleReaderWriterLord);
        // The multiblock flag is passed through so the shape reader knows which kind of root it is
        // building a layout for.
        LayoutDefinition shapeDefinition = this.shapeReader.processShape(logicBuilderDirectoryElement,
                                                                         languageInfo,
                                                                         imageLord,
                                                                         glyphLord,
                                                                         isMultiblock);
        // Must be read before readPropertyAssociations and readEditOrderFields, because both take
        // the result as an argument. The change-reference-name association looks up the
        // DISPLAY_NAME path in it.
        WellKnownProperties wellKnownProperties = readWellKnownProperties(logicBuilderDirectoryElement, definitionName);
        ComparableProperties comparableProperties = readComparableProperties(logicBuilderDirectoryElement);
        List<BACnetObject> protocolMappableProperties = ProtocolMappablePropertiesReader.readProtocolMappableProperties(logicBuilderDirectoryElement);

        // These four compiler reads all use the compiler DIR. readCompiledDefinition is the only
        // one that throws when nothing usable is found, so a definition without a compiled
        // definition never gets past this point.
        List<CompiledProperty> compiledProperties = readCompiledProperties(compilerElement, definitionName);
        XData xData = readXData(compilerElement, definitionName);
        CompiledDefinition compiledDefinition = readCompiledDefinition(compilerElement, definitionName);
        Rectangle compiledBoundsOffsets = readCompiledBoundsOffsets(compilerElement);

        MicroblockDefinitionFlags flags = readFlags(logicBuilderDirectoryElement);
        List<VisibleProperty> visibleProperties = readVisibleProperties(logicBuilderDirectoryElement, definitionName);
        // The whole key is lowercased after joining. For example, a definition named "AnalogIn"
        // gets the key "analogin-menu-image.png".
        String imageResourceKey = (definitionName + "-menu-image.png").toLowerCase();
        // Defaults to false when the attribute is missing.
        boolean hasEikonEquivalent = JDomUtility.getAttributeAsBoolean(root, "has-eikon-equivalent", false);
        List<GQLProperty> pathTranslations = readPathTranslations(logicBuilderDirectoryElement);
        List<PropertyAssociation> propertyAssociations = readPropertyAssociations(logicBuilderDirectoryElement, wellKnownProperties);
        List<Path> duplicatedEditorProperties = readDuplicatedEditorProperties(logicBuilderDirectoryElement);
        List<EditOrderField> editOrderFields = readEditOrderFields(logicBuilderDirectoryElement, definitionName, wellKnownProperties);
        List<MetricProperty> metricProperties = readMetricProperties(logicBuilderDirectoryElement, definitionName);

        // Null when there is no CHSTR "type" element. Only the BLKD branch passes this value on.
        String microblockType = readMicroblockType(logicBuilderDirectoryElement);

        // referenceName reads the same attribute as definitionName and is known to be non-blank
        // here, so the equals calls below cannot fail on null.
        String defaultReferenceName = root.getAttributeValue("default-reference-name");
        String referenceName = root.getAttributeValue("reference-name");

        // Read for every definition, but only the BLKD branch uses the result.
        List<ExternalLink> externalLinks = readExternalLinks(logicBuilderDirectoryElement);

        // An exact match on this one reference name takes priority over the meta context lookup
        // and over the multiblock-IO attribute.
        if (referenceName.equals("m$ocl")) {
            return new OclMicroblockDefinitionInstance(definitionName,
                                                       displayNameKey,
                                                       defaultProperties,
                                                       editorDefinitionComponents,
                                                       shapeDefinition,
                                                       imageResourceKey,
                                                       wellKnownProperties,
                                                       xData,
                                                       compiledDefinition,
                                                       visibleProperties,
                                                       flags,
                                                       compiledProperties,
                                                       metricProperties,
                                                       compiledBoundsOffsets,
                                                       definitionVersionInfo,
                                                       hasEikonEquivalent,
                                                       pathTranslations,
                                                       editOrderFields,
                                                       defaultReferenceName,
                                                       restrictionLevel,
                                                       allowedEquipmentClassifications,
                                                       disallowedEquipmentClassifications);
        } else {
            // The lookup result is used only when its name equals the reference name exactly. The
            // meta branch receives the MetaContextID in place of the definition name and
            // display-name key.
            MetaContextID metaContextID = MetaContextID.get(referenceName);
            if (metaContextID != null && referenceName.equals(metaContextID.getName())) {
                return new MetaMicroblockDefinitionInstance(metaContextID,
                                                            defaultProperties,
                                                            editorDefinitionComponents,
                                                            shapeDefinition,
                                                            imageResourceKey,
                                                            wellKnownProperties,
                                                            comparableProperties,
                                                            protocolMappableProperties,
                                                            xData,
                                                            compiledDefinition,
                                                            visibleProperties,
                                                            flags,
                                                            compiledProperties,
                                                            metricProperties,
                                                            compiledBoundsOffsets,
                                                            definitionVersionInfo,
                                                            hasEikonEquivalent,
                                                            pathTranslations,
                                                            editOrderFields,
                                                            propertyAssociations,
                                                            duplicatedEditorProperties,
                                                            defaultReferenceName,
                                                            restrictionLevel,
                                                            allowedEquipmentClassifications,
                                                            disallowedEquipmentClassifications);
            } else if (isMultiblockIO) {
                // Both attributes need the exact text "true". The point type defaults to BINARY
                // and becomes ANALOG only when is-analog is "true".
                boolean isInput = "true".equals(root.getAttributeValue("is-input"));
                boolean isAnalog = "true".equals(root.getAttributeValue("is-analog"));
                Type type = Type.BINARY;
                if (isAnalog) {
                    type = Type.ANALOG;
                }
                return new MultiblockIOPointDefinition(definitionName,
                                                       displayNameKey,
                                                       defaultProperties,
                                                       editorDefinitionComponents,
                                                       shapeDefinition,
                                                       imageResourceKey,
                                                       wellKnownProperties,
                                                       xData,
                                                       compiledDefinition,
                                                       visibleProperties,
                                                       flags,
                                                       compiledProperties,
                                                       metricProperties,
                                                       compiledBoundsOffsets,
                                                       definitionVersionInfo,
                                                       hasEikonEquivalent,
                                                       pathTranslations,
                                                       editOrderFields,
                                                       isInput,
                                                       type,
                                                       defaultReferenceName,
                                                       restrictionLevel,
                                                       allowedEquipmentClassifications,
                                                       disallowedEquipmentClassifications);
            } else {
                // Null, not an empty list, when the section is missing or has no include children.
                List<Path> customizedChoices = readCustomizedChoices(logicBuilderDirectoryElement);
                // Plain microblocks use the BLKD root element. This is the only branch that
                // receives the microblock type, the external links and the customized choices.
                if (root.getName().equals("BLKD")) {
                    return new MicroblockDefinitionInstance(definitionName,
                                                            displayNameKey,
                                                            microblockType,
                                                            defaultProperties,
                                                            editorDefinitionComponents,
                                                            shapeDefinition,
                                                            imageResourceKey,
                                                            wellKnownProperties,
                                                            comparableProperties,
                                                            protocolMappableProperties,
                                                            xData,
                                                            compiledDefinition,
                                                            visibleProperties,
                                                            flags,
                                                            compiledProperties,
                                                            metricProperties,
                                                            compiledBoundsOffsets,
                                                            definitionVersionInfo,
                                                            hasEikonEquivalent,
                                                            pathTranslations,
                                                            editOrderFields,
                                                            propertyAssociations,
                                                            duplicatedEditorProperties,
                                                            defaultReferenceName,
                                                            restrictionLevel,
                                                            externalLinks,
                                                            customizedChoices,
                                                            allowedEquipmentClassifications,
                                                            disallowedEquipmentClassifications);
                } else if (isMultiblock) {
                    // Multiblocks take a smaller set of values: no xData, compiled definition,
                    // compiled properties, visible or metric properties, and no image key.
                    return new MultiblockDefinition(definitionName,
                                                    multiMicroblockType,
                                                    defaultProperties,
                                                    editorDefinitionComponents,
                                                    shapeDefinition,
                                                    flags,
                                                    definitionVersionInfo,
                                                    wellKnownProperties,
                                                    editOrderFields,
                                                    defaultReferenceName,
                                                    restrictionLevel,
                                                    allowedEquipmentClassifications,
                                                    disallowedEquipmentClassifications);
                }
            }
        }
        // Reached when the root is neither BLKD nor a multiblock element and none of the earlier
        // cases matched, so unrecognised root elements produce no definition.
        return null;
    }

    /**
     * Returns the value attribute of the CHSTR element whose reference-name is "type". Returns
     * null when that element or its value attribute is absent.
     */
    private String readMicroblockType(Element logicBuilderDirectoryElement) {
        String type = null;
        Element typeElement = JDomUtility.getChild(logicBuilderDirectoryElement, "CHSTR", "reference-name", "type");
        if (typeElement != null) {
            type = typeElement.getAttributeValue("value");
        }
        return type;
    }

    /**
     * Each include child becomes a MetricProperty. Its path comes from target-path and
     * target-attribute, and its default comes from "value". Missing attributes are passed on as
     * null, and a missing section yields an empty list.
     */
    private List<MetricProperty> readMetricProperties(Element logicBuilderDirectoryElement, String definitionName) {
        List<MetricProperty> metricProperties = new ArrayList<>();
        Element metricPropertyElementRoot = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "metric-properties");
        if (metricPropertyElementRoot == null) {
            return metricProperties;
        }

        // Only children named include are read; any other children of the section are ignored.
        for (Object o : metricPropertyElementRoot.getChildren("include")) {
            Element element = (Element) o;
            String path = element.getAttributeValue("target-path");
            String attribute = element.getAttributeValue("target-attribute");
            String defaultValue = element.getAttributeValue("value");
            MetricProperty property = new MetricProperty(new PathInstance(path, attribute),
                                                         defaultValue);
            metricProperties.add(property);
        }

        return metricProperties;
    }

    /**
     * Every child element of the section is read, not only include elements. The element name
     * picks the association kind. An unrecognised name throws a RuntimeException, which aborts the
     * whole definition read, and the list keeps document order.
     */
    private List<PropertyAssociation> readPropertyAssociations(Element logicBuilderDirectoryElement, WellKnownProperties wellKnownProperties) {
        List<PropertyAssociation> propertyAssociations = new ArrayList<>();
        Element propertyAssociationsRoot = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "property-associations");
        if (propertyAssociationsRoot != null) {
            for (Object o : propertyAssociationsRoot.getChildren()) {
                Element propertyAssociationElement = (Element) o;
                String name = propertyAssociationElement.getName();
                PropertyAssociation propertyAssociation;

                if ("property-association".equals(name)) {
                    propertyAssociation = readBasicPropertyAssociation(propertyAssociationElement);
                } else if ("logic-property-association".equals(name)) {
                    propertyAssociation = readLogicPropertyAssociation(propertyAssociationElement);
                } else if ("reference-name-property-association".equals(name)) {
                    propertyAssociation = readChangeReferenceNamePropertyAssociation(propertyAssociationElement, wellKnownProperties);
                } else if ("bounded-property-association".equals(name)) {
                    propertyAssociation = readBoundedPropertyAssociation(propertyAssociationElement);
                } else {
                    throw new RuntimeException("Unknown property association: " + name);
                }

                // None of the four readers shown here returns null, so this check never filters
                // anything out of their results.
                if (propertyAssociation != null) {
                    propertyAssociations.add(propertyAssociation);
                }
            }
        }
        return propertyAssociations;
    }

    /**
     * The trigger is kept as raw text, and no parsing happens here. The linked properties come
     * from the include children.
     */
    private PropertyAssociation readBasicPropertyAssociation(Element propertyAssociationElement) {
        String path = propertyAssociationElement.getAttributeValue("path");
        String targetAttribute = propertyAssociationElement.getAttributeValue("target-attribute");
        String trigger = propertyAssociationElement.getAttributeValue("trigger-value");
        List<PropertyAssociationLink> links = readPropertyAssociationLinks(propertyAssociationElement);
        return new BasicPropertyAssociation(path, targetAttribute, trigger, links);
    }

    /**
     * Both bounds must be present integer text, because Integer.parseInt throws on null or
     * non-numeric input. Boolean.parseBoolean gives true only for "true" in any letter case; a
     * missing attribute gives false. For example, min "0", max "10" and "TRUE" produce the range 0
     * to 10 with the flag true.
     */
    private PropertyAssociation readBoundedPropertyAssociation(Element propertyAssociationElement) {
        String path = propertyAssociationElement.getAttributeValue("path");
        String targetAttribute = propertyAssociationElement.getAttributeValue("target-attribute");
        int triggerValueMin = Integer.parseInt(propertyAssociationElement.getAttributeValue("trigger-value-min"));
        int triggerValueMax = Integer.parseInt(propertyAssociationElement.getAttributeValue("trigger-value-max"));
        boolean isTrueIfInBounds = Boolean.parseBoolean(propertyAssociationElement.getAttributeValue("is-true-if-in-bounds"));
        List<PropertyAssociationLink> links = readPropertyAssociationLinks(propertyAssociationElement);
        return new BoundedPropertyAssociation(path, targetAttribute, triggerValueMin, triggerValueMax, isTrueIfInBounds, links);
    }

    private PropertyAssociation readLogicPropertyAssociation(Element propertyAssociationElement) {
        String path = propertyAssociationElement.getAttributeValue("path");
        String targetAttribute = propertyAssociationElement.getAttributeValue("target-attribute");
        String trueValue = propertyAssociationElement.getAttributeValue("true-value");
        String falseValue = propertyAssociationElement.getAttributeValue("false-value");
        List<PropertyAssociationLink> links = readPropertyAssociationLinks(propertyAssociationElement);
        String typeText = propertyAssociationElement.getAttributeValue("type");
        // The type text must exactly match an enum constant name. valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when the attribute
        // is missing.
        LogicPropertyAssociation.Type type = LogicPropertyAssociation.Type.valueOf(typeText);
        return new LogicPropertyAssociation(type, path, targetAttribute, trueValue, falseValue, links);
    }

    /**
     * Unlike the other association kinds, this one reads its path from target-path and
     * target-attribute through readPath. It is paired with the DISPLAY_NAME well-known path from
     * the definition.
     */
    private PropertyAssociation readChangeReferenceNamePropertyAssociation(Element propertyAssociationElement, WellKnownProperties wellKnownProperties) {
        PathWithDisplayName displayNamePath = wellKnownProperties.get(WellKnownPropertyConstants.DISPLAY_NAME);
        return new ChangeReferenceNamePropertyAssociation(choiceLord,
                                                          readPath(propertyAssociationElement),
                                                          displayNamePath);
    }

    /**
     * Each include child becomes one link. enable-field defaults to true when absent, so a link
     * enables its field unless it says otherwise.
     */
    private List<PropertyAssociationLink> readPropertyAssociationLinks(Element propertyAssociationElement) {
        List<PropertyAssociationLink> propertyAssociationLinks = new ArrayList<>();
        for (Object o : propertyAssociationElement.getChildren("include")) {
            Element linkElement = (Element) o;
            String path = linkElement.getAttributeValue("path");
            String targetAttribute = linkElement.getAttributeValue("target-attribute");
            String value = linkElement.getAttributeValue("value");
            boolean isEnabled = JDomUtility.getAttributeAsBoolean(linkElement, "enable-field", true);

            PropertyAssociationLink propertyAssociation = new PropertyAssociationLink(path, targetAttribute, value, isEnabled);
            propertyAssociationLinks.add(propertyAssociation);
        }
        return propertyAssociationLinks;
    }

    /**
     * Each include child is read as a target-path and target-attribute pair. A missing section
     * gives an empty list.
     */
    private List<Path> readDuplicatedEditorProperties(Element logicBuilderDirectoryElement) {
        List<Path> duplicatedEditorProperties = new ArrayList<>();
        Element duplicatedPropertiesRoot = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "duplicated-editor-properties");
        if (duplicatedPropertiesRoot != null) {
            for (Object o : duplicatedPropertiesRoot.getChildren("include")) {
                Element duplicatedPropertyElement = (Element) o;
                Path path = readPath(duplicatedPropertyElement);
                duplicatedEditorProperties.add(path);
            }
        }
        return duplicatedEditorProperties;
    }

    /**
     * A shared helper used by associations, duplicated editor properties and customized choices.
     * Missing attributes are passed into PathInstance as null.
     */
    private Path readPath(Element pathElement) {
        String path = pathElement.getAttributeValue("target-path");
        String attribute = pathElement.getAttributeValue("target-attribute");
        return new PathInstance(path, attribute);
    }

    /**
     * Each include child pairs a gql-expression with the target path and attribute it translates
     * to. A missing section gives an empty list.
     */
    private List<GQLProperty> readPathTranslations(Element logicBuilderDirectoryElement) {
        List<GQLProperty> pathTranslations = new ArrayList<>();
        Element translationRoot = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "path-translations");
        if (translationRoot == null) {
            return pathTranslations;
        }

        for (Object o : translationRoot.getChildren("include")) {
            Element element = (Element) o;
            String gqlExpression = element.getAttributeValue("gql-expression");
            String path = element.getAttributeValue("target-path");
            String attribute = element.getAttributeValue("target-attribute");
            GQLProperty gqlProperty = new GQLProperty(gqlExpression, path, attribute);
            pathTranslations.add(gqlProperty);
        }

        return pathTranslations;
    }

    /**
     * The "properties" DIR under the logic-builder DIR is the root of the default property tree.
     * Overrides must be applied before conversion so that the resulting Property objects see the
     * overridden attribute values.
     */
    private ImmutableProperty readMicroblockProperties(Element logicBuilderDirectoryElement, List<OverriddenPropertyInfo> overriddenPropertyInfoList) {
        Element logicBuilderPropertyElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "properties");
        applyOverrides(logicBuilderPropertyElement, overriddenPropertyInfoList);
        return convertDomToProperties(logicBuilderPropertyElement);
    }

    /**
     * Each override path is evaluated against a JDomHierarchy wrapper around the properties
     * element, and the matching node gets its attribute set to the new value. Paths that resolve
     * to nothing are skipped. Any exception is printed and the loop continues, so one bad override
     * does not stop the rest from being applied.
     */
    private void applyOverrides(Element logicBuilderPropertyElement, List<OverriddenPropertyInfo> overriddenPropertyInfo) {
        if (overriddenPropertyInfo == null || overriddenPropertyInfo.isEmpty()) {
            return;
        }

        JDomHierarchy rootHierarchy = new JDomHierarchy(logicBuilderPropertyElement);
        for (OverriddenPropertyInfo propertyInfo : overriddenPropertyInfo) {
            try {
                Hierarchy childHierarchy = ExpressionParser.evaluateToHierarchy(rootHierarchy, propertyInfo.getPath(), false);
                if (childHierarchy != null) {
                    childHierarchy.setAttribute(propertyInfo.getAttribute(), propertyInfo.getNewValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public and recursive. The element becomes a Property, and each readable child becomes a
     * child Property in document order. An element named shape or properties returns null, and its
     * whole subtree is left out because its children are never visited.
     */
    public Property convertDomToProperties(Element root) {
        if (!isReadableProperty(root))
            return null;

        Property property = readSingleProperty(root);
        for (Object o : root.getChildren()) {
            Element child = (Element) o;
            Property childProperty = convertDomToProperties(child);
            if (childProperty != null) {
                property.addChild(childProperty);
            }
        }

        return property;
    }

    /**
     * The test ignores letter case, so elements named "Shape" or "PROPERTIES" are excluded too.
     * The DIR element passed in by readMicroblockProperties is named DIR, so it is itself
     * readable.
     */
    private boolean isReadableProperty(Element element) {
        String name = element.getName();
        return !("shape".equalsIgnoreCase(name) ||
                 "properties".equalsIgnoreCase(name));
    }

    /**
     * Copies the element name, its text and all of its attributes into a new Property. It also
     * attaches a displayed-field rule and a choice list when the element provides them.
     */
    private Property readSingleProperty(Element element) {
        Property property = new Property();
        property.setName(element.getName());
        property.setValue(element.getText());

        // The element name doubles as the editor type key, so the rule reader is told which editor
        // this property uses by the element's tag name.
        String type = property.getName();
        EditorType editorType = EditorType.getEditorType(type);
        DisplayedFieldRule rule = displayedFieldRuleReaderWriterLord.readRuleFromElement(element, editorType);
        if (rule != null) {
            property.setDisplayedFieldRule(rule);
        }

        Choices choices = getChoices(element);
        if (choices != null) {
            property.setChoices(choices);
        }

        // Every attribute is copied as it stands, including ones already consumed above such as
        // "definition", so later code can still read them from the Property.
        for (Object o : element.getAttributes()) {
            Attribute attribute = (Attribute) o;
            property.setAttribute(attribute.getName(), attribute.getValue());
        }

        return property;
    }

    /**
     * A "definition" attribute of "." means the choice list is written inline inside this element.
     * Any other value names a shared list held by choiceLord, and no attribute means no choices,
     * returned as null.
     */
    private Choices getChoices(Element propertyElement) {
        String definition = propertyElement.getAttributeValue("definition");
        if (definition == null)
            return null;

        Choices choices;
        if (".".equals(definition)) {
            choices = ChoiceReaderWriter.readChoiceListElement(choiceLord, propertyElement);
        } else {
            choices = choiceLord.getChoices(definition);
        }

        return choices;
    }

    /**
     * Each property child names a WellKnownPropertyConstants entry. For a known name, the
     * confirmed-empty flag is recorded and each include child adds a path with its display-name
     * key. Unknown names are logged with the definition name and skipped, and do not throw.
     */
    private WellKnownProperties readWellKnownProperties(Element logicBuilderDirectoryElement, String definitionNameForDebugPurposes) {
        WellKnownProperties wellKnownProperties = new WellKnownProperties();
        Element wellKnownPropertiesDirectoryElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "well-known-properties");
        if (wellKnownPropertiesDirectoryElement == null) {
            return wellKnownProperties;
        }

        List singleWellKnowPropertiesConstantElements = wellKnownPropertiesDirectoryElement.getChildren("property");
        // Returning here gives the same result as running the loop over nothing; it only skips the
        // loop.
        if (singleWellKnowPropertiesConstantElements.size() == 0) {
            return wellKnownProperties;
        }

        for (Object o : singleWellKnowPropertiesConstantElements) {
            Element constantElement = (Element) o;
            String name = constantElement.getAttributeValue("name");
            boolean confirmedEmpty = JDomUtility.getAttributeAsBoolean(constantElement, "confirmed-empty", false);
            WellKnownProperty wellKnownPropertyConstant = WellKnownPropertyConstants.get(name);

            if (wellKnownPropertyConstant != null) {
                // Set before the includes are read and even when there are none, so a constant can
                // be marked as deliberately empty.
                wellKnownProperties.setConfirmedEmpty(wellKnownPropertyConstant, confirmedEmpty);
                for (Object propertyObject : constantElement.getChildren("include")) {
                    Element includeElement = (Element) propertyObject;
                    String targetPath = includeElement.getAttributeValue("target-path");
                    String targetAttribute = includeElement.getAttributeValue("target-attribute");
                    String displayNameKey = includeElement.getAttributeValue("display-name-key");
                    wellKnownProperties.put(wellKnownPropertyConstant,
                                            new PathWithDisplayNameInstance(targetPath,
                                                                            targetAttribute,
                                                                            displayNameKey));
                }
            } else {
                System.out.println("Unknown well-known property: " + name + ". Is confirmed empty: " + confirmedEmpty + ". Definition: '" + definitionNameForDebugPurposes + "'");
            }
        }

        return wellKnownProperties;
    }

    /**
     * Each property child is stored under its "name" attribute with its list of include paths. A
     * named entry with no include children is stored with an empty list, and a missing section
     * gives an empty result.
     */
    private ComparableProperties readComparableProperties(Element logicBuilderDir) {
        ComparableProperties comparableProperties = new ComparableProperties();
        Element comparablePropertiesElement = JDomUtility.getChild(logicBuilderDir, "DIR", "reference-name", "comparable-properties");
        if (comparablePropertiesElement == null) {
            return comparableProperties;
        }

        List comparablePropertiesElements = comparablePropertiesElement.getChildren("property");
        if (comparablePropertiesElements.size() == 0) {
            return comparableProperties;
        }

        for (Object o : comparablePropertiesElements) {
            Element comparableElement = (Element) o;
            String name = comparableElement.getAttributeValue("name");
            List<PathWithDisplayName> comparablePaths = new ArrayList<>();
            for (Object propertyObject : comparableElement.getChildren("include")) {
                Element includeElement = (Element) propertyObject;
                String targetPath = includeElement.getAttributeValue("target-path");
                String targetAttribute = includeElement.getAttributeValue("target-attribute");
                String displayNameKey = includeElement.getAttributeValue("display-name-key");
                comparablePaths.add(new PathWithDisplayNameInstance(targetPath,
                                                                    targetAttribute,
                                                                    displayNameKey));
            }
            comparableProperties.put(name, comparablePaths);
        }

        return comparableProperties;
    }

    /**
     * Tries the forms in this order: static "value", then "metric-value" (with "standard-value"),
     * then "target-path", then "default-value" for an if-else, and otherwise the switch child. The
     * first form present wins. Returns null when there is no compiler DIR or no xdata child.
     */
    private XData readXData(Element compilerElement, String definitionName) {
        if (compilerElement == null) {
            return null;
        }

        Element xDataElement = compilerElement.getChild("xdata");
        if (xDataElement == null) {
            return null;
        }

        Element switchElement = xDataElement.getChild("switch");
        String value = xDataElement.getAttributeValue("value");

        // Only logged. The static value still takes effect because it is checked first.
        if (value != null && switchElement != null) {
            System.out.println("Erroneously have an xdata static value and conditional value for " + definitionName);
        }

        if (value != null) {
            return new StaticXData(value);
        }

        String metricValue = xDataElement.getAttributeValue("metric-value");

        if (metricValue != null) {
            String standardValue = xDataElement.getAttributeValue("standard-value");
            return new MetricBasedXData(metricValue, standardValue);
        }

        String pathString = xDataElement.getAttributeValue("target-path");

        if (pathString != null) {
            String attribute = xDataElement.getAttributeValue("target-attribute");
            Path path = new PathInstance(pathString, attribute);
            return new PropertyXData(path);
        }

        // The if-else is read from the xdata element itself: its default-value attribute and its
        // "if" children. Any switch child is ignored in this case.
        String defaultValue = xDataElement.getAttributeValue("default-value");
        if (defaultValue != null) {
            return new ConditionalXData(readIfElseExpression(xDataElement, definitionName));
        }

        return new ConditionalXData(readSwitchExpression(switchElement, definitionName));
    }

    /**
     * Each include child becomes a VisibleProperty. is-common defaults to false, and the editor
     * type stays null when there is no "type" attribute. A missing section gives a new empty list.
     */
    private List<VisibleProperty> readVisibleProperties(Element logicBuilderDirectoryElement, String definitionName) {
        Element visiblePropertyDirectoryElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "visible-properties");
        if (visiblePropertyDirectoryElement == null) {
            return new ArrayList<>();
        }

        List<VisibleProperty> visibleProperties = new ArrayList<>();
        for (Object o : visiblePropertyDirectoryElement.getChildren("include")) {
            Element propertyLinkElement = (Element) o;
            String displayName = propertyLinkElement.getAttributeValue("display-name-key");
            String xpath = propertyLinkElement.getAttributeValue("target-path");
            String attribute = propertyLinkElement.getAttributeValue("target-attribute");
            boolean isCommon = JDomUtility.getAttributeAsBoolean(propertyLinkElement, "is-common", false);
            String overriddenGQLExpresion = propertyLinkElement.getAttributeValue("overridden-gql");
            String type = propertyLinkElement.getAttributeValue("type");
            EditorType editorType = null;
            if (type != null) {
                editorType = EditorType.getEditorType(type);
            }
            String viewBuilderControl = propertyLinkElement.getAttributeValue("view-builder-control");
            VisibleProperty visibleProperty = new VisibleProperty(displayName, xpath, attribute, isCommon, editorType, overriddenGQLExpresion, viewBuilderControl);
            visibleProperties.add(visibleProperty);
        }
        return visibleProperties;
    }

    /**
     * Checks the three forms in this order: static, conditional switch, code. Whichever child
     * appears first in that order wins, even if others are also present. If none yields a
     * definition, it throws, which aborts read.
     */
    private CompiledDefinition readCompiledDefinition(Element compilerElement, String definitionName) {
        Element staticElement = compilerElement.getChild("static-definition");
        if (staticElement != null) {
            String definition = staticElement.getAttributeValue("value");
            return new StaticCompiledDefinition(definition);
        }

        Element conditionalDefinitionElement = compilerElement.getChild("conditional-definition");
        if (conditionalDefinitionElement != null) {
            Element switchElement = conditionalDefinitionElement.getChild("switch");
            SwitchExpression switchExpression = readSwitchExpression(switchElement, definitionName);
            return new ConditionalCompiledDefinition(switchExpression);
        }

        Element codeDefinition = compilerElement.getChild("code-definition");
        if (codeDefinition != null) {
            // The classpath attribute names a class that is loaded with this class's own class
            // loader and built with its no-argument constructor. Any failure, including a class
            // that does not implement CompiledDefinition, is caught as a Throwable and printed,
            // and control falls through to the exception below.
            try {
                String classPath = codeDefinition.getAttributeValue("classpath");
                ClassLoader classLoader = getClass().getClassLoader();
                Class<?> loadedClass = classLoader.loadClass(classPath);
                Object o = loadedClass.newInstance();
                return (CompiledDefinition) o;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        throw new RuntimeException(definitionName + " microblock has no compiled definition!");
    }

    /**
     * Each flag is its own child element of the flags DIR and carries a value attribute. When the
     * flags DIR is missing, the no-argument MicroblockDefinitionFlags constructor supplies every
     * value.
     */
    private MicroblockDefinitionFlags readFlags(Element logicBuilderDirectoryElement) {
        Element flagDirectoryElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "flags");
        if (flagDirectoryElement == null) {
            return new MicroblockDefinitionFlags();
        }

        boolean confirmedHasNoCompiledProperties = getFlagValue(flagDirectoryElement, "confirmed-has-no-compiled-properties", false);
        boolean confirmedHasNoUserVisibleProperties = getFlagValue(flagDirectoryElement, "confirmed-has-no-user-visible-properties", false);
        boolean confirmedHasNoEditOrderProperties = getFlagValue(flagDirectoryElement, "confirmed-has-no-edit-order-properties", false);
        boolean confirmedHasNoPathTranslationProperties = getFlagValue(flagDirectoryElement, "confirmed-has-no-path-translations-properties", false);
        boolean confirmedHasNoMetricProperties = getFlagValue(flagDirectoryElement, "confirmed-has-no-metric-properties", false);
        // These two flags default to true; every other flag read here defaults to false.
        boolean showsUpOnLogicPage = getFlagValue(flagDirectoryElement, "shows-up-on-logic-page", true);
        boolean showsUpOnPopertyPage = getFlagValue(flagDirectoryElement, "shows-up-on-property-page", true);
        boolean showsUpInGeographicTree = getFlagValue(flagDirectoryElement, "shows-up-in-geographic-tree", false);
        boolean isAllowedInMultiblocks = getFlagValue(flagDirectoryElement, "is-allowed-in-multiblock", false);
        boolean hasOwnDisplayName = getFlagValue(flagDirectoryElement, "has-own-display-name", false);
        boolean hasOwnCoreProperties = getFlagValue(flagDirectoryElement, "has-own-core-properties", false);
        boolean isBACnet = getFlagValue(flagDirectoryElement, "is-bacnet", false);
        boolean isInProgress = getFlagValue(flagDirectoryElement, "is-in-progress", false);
        boolean writeOutPreviewImage = getFlagValue(flagDirectoryElement, "write-out-preview-image", false);
        // Stays Unknown when there is no category element. It also stays Unknown when the value
        // attribute is missing or does not exactly match an enum constant name, because the
        // resulting exception is swallowed.
        MicroblockCategory category = MicroblockCategory.Unknown;
        {
            Element categoryElement = flagDirectoryElement.getChild("category");
            if (categoryElement != null) {
                String value = categoryElement.getAttributeValue("value");
                try {
                    category = MicroblockCategory.valueOf(value);
                } catch (Exception e) {}
            }
        }

        // The argument order differs from the order the flags are read above. User-visible comes
        // before compiled, and the metric flag follows the two shows-up flags, so check the
        // constructor's order when adding a flag.
        return new MicroblockDefinitionFlags(confirmedHasNoUserVisibleProperties,
                                             confirmedHasNoCompiledProperties,
                                             confirmedHasNoEditOrderProperties,
                                             confirmedHasNoPathTranslationProperties,
                                             showsUpOnLogicPage,
                                             showsUpOnPopertyPage,
                                             confirmedHasNoMetricProperties,
                                             showsUpInGeographicTree,
                                             isAllowedInMultiblocks,
                                             hasOwnDisplayName,
                                             hasOwnCoreProperties,
                                             isBACnet,
                                             isInProgress,
                                             category,
                                             writeOutPreviewImage);
    }

    /**
     * The default applies both when the flag element is missing and as the fallback passed to the
     * boolean attribute read on the element.
     */
    private boolean getFlagValue(Element flagParent, String flagName, boolean defaultValue) {
        Element flagElement = flagParent.getChild(flagName);
        if (flagElement == null) {
            return defaultValue;
        }

        return JDomUtility.getAttributeAsBoolean(flagElement, "value", defaultValue);
    }

    /**
     * Reads the "properties" DIR under the compiler DIR, which is a different element from the
     * logic-builder properties DIR. Each include child becomes a CompiledProperty. Missing
     * compiler or properties sections give an empty list.
     */
    private List<CompiledProperty> readCompiledProperties(Element compilerElement, String definitionName) {
        List<CompiledProperty> compiledProperties = new ArrayList<>();
        if (compilerElement == null) {
            return compiledProperties;
        }

        Element compiledPropertiesElement = JDomUtility.getChild(compilerElement, "DIR", "reference-name", "properties");
        if (compiledPropertiesElement == null) {
            return compiledProperties;
        }

        List compiledPropertyElements = compiledPropertiesElement.getChildren("include");
        for (Object o : compiledPropertyElements) {
            Element includeElement = (Element) o;
            String referenceName = includeElement.getAttributeValue("reference-name");
            String gqlExpression = includeElement.getAttributeValue("gql-expression");
            String path = includeElement.getAttributeValue("target-path");
            String attribute = includeElement.getAttributeValue("target-attribute");
            String compilerOperationID = includeElement.getAttributeValue("compiler-operation");
            String hint = includeElement.getAttributeValue("hint");
            String minimumCompileVersionString = includeElement.getAttributeValue("minimum-version");
            String maximumCompileVersionString = includeElement.getAttributeValue("maximum-version");

            // The compiler-operation attribute is resolved through CompiledFormatConstants. The
            // raw id is not kept on the CompiledProperty.
            CompilerOperation operation = CompiledFormatConstants.getCompilerOperation(compilerOperationID);
            List<CompiledProperty.OperationProperty> compilerOperationChildren = readCompilerOperationIncludeChildren(includeElement);
            CompiledProperty.CompileConditional compileConditional = readCompileConditional(includeElement);

            // A missing version attribute leaves its bound null. Text that CompileVersion does not
            // recognise becomes CompileVersion.Unknown and is logged together with the definition
            // name, rather than failing the read.
            CompileVersion minimumCompileVersion = null;
            CompileVersion maximumCompileVersion = null;
            if (minimumCompileVersionString != null) {
                minimumCompileVersion = CompileVersion.get(minimumCompileVersionString);
                if (minimumCompileVersion == null) {
                    minimumCompileVersion = CompileVersion.Unknown;
                    System.out.println("unknown minimum compile version: " + minimumCompileVersionString + " " + definitionName);
                }

            }
            if (maximumCompileVersionString != null) {
                maximumCompileVersion = CompileVersion.get(maximumCompileVersionString);
                if (maximumCompileVersion == null) {
                    maximumCompileVersion = CompileVersion.Unknown;
                    System.out.println("unknown maximum compile version: " + maximumCompileVersionString + " " + definitionName);
                }
            }

            compiledProperties.add(new CompiledProperty(referenceName,
                                                        gqlExpression,
                                                        path,
                                                        attribute,
                                                        operation,
                                                        compilerOperationChildren,
                                                        hint,
                                                        compileConditional,
                                                        minimumCompileVersion,
                                                        maximumCompileVersion));
        }

        return compiledProperties;
    }

    /**
     * Returns null, not an empty list, when there are no compiler-operation-include children.
     * Otherwise it returns one OperationProperty per child, built from its target path and
     * attribute, in document order.
     */
    private List<CompiledProperty.OperationProperty> readCompilerOperationIncludeChildren(Element element) {
        List children = element.getChildren("compiler-operation-include");
        if (children.size() == 0) {
            return null;
        }

        Iterator iterator = children.iterator();
        List<CompiledProperty.OperationProperty> compiledChildren = new ArrayList<>();
        while (iterator.hasNext()) {
            Element child = (Element) iterator.next();
            String targetPath = child.getAttributeValue("target-path");
            String targetAttribute = child.getAttributeValue("target-attribute");
            PathInstance path = new PathInstance(targetPath, targetAttribute);
            CompiledProperty.OperationProperty compiledOperationProperty = new CompiledProperty.OperationProperty(path);
            compiledChildren.add(compiledOperationProperty);
        }

        return compiledChildren;
    }

    /**
     * Without a conditionally-compile child, the property always compiles. With an equals-value,
     * it becomes a property comparison. Otherwise the "type" attribute chooses between compound,
     * metric-imperial, or any other text (including none), which is treated as a multistate type.
     */
    private CompiledProperty.CompileConditional readCompileConditional(Element includeElement) {
        Element conditionallyCompile = includeElement.getChild("conditionally-compile");
        if (conditionallyCompile == null) {
            return CompiledProperty.ALWAYS_COMPILE;
        }

        String equalsValue = conditionallyCompile.getAttributeValue("equals-value");
        if (equalsValue != null) {
            String targetPath = conditionallyCompile.getAttributeValue("target-path");
            String targetAttribute = conditionallyCompile.getAttributeValue("target-attribute");
            // Only logged. A conditional is still built with whichever path parts are null.
            if (targetPath == null || targetAttribute == null) {
                System.out.println("null compiled conditional argument encountered");
            }

            return new CompiledProperty.ComparePropertyCompileConditional(new PathInstance(targetPath, targetAttribute),
                                                                          equalsValue);
        } else {
            String type = conditionallyCompile.getAttributeValue("type");
            if ("compound".equals(type)) {
                List<CompiledProperty.CompileConditional> subConditionals = new ArrayList<>();
                // Each nested conditionally-compile element is passed back in as the new include
                // element, so the condition read for it comes from its own conditionally-compile
                // child.
                for (Object o : conditionallyCompile.getChildren("conditionally-compile")) {
                    Element subIncludeElement = (Element) o;
                    CompiledProperty.CompileConditional subConditional = readCompileConditional(subIncludeElement);
                    subConditionals.add(subConditional);
                }

                return new CompiledProperty.CompoundCompileConditional(subConditionals);
            } else if ("metric-imperial".equals(type)) {
                // for-metric defaults to false, so a metric-imperial condition without it applies
                // to the non-metric case.
                boolean forMetric = JDomUtility.getAttributeAsBoolean(conditionallyCompile, "for-metric", false);
                return new CompiledProperty.MetricImperialCompileConditional(forMetric);
            } else {
                // This branch reads hint, target-path and target-attribute from the enclosing
                // include element, not from the conditionally-compile element. The hint is taken
                // as the array index and defaults to 100 when absent; for example, hint "3" gives
                // index 3.
                int arrayIndex = JDomUtility.getAttributeAsInt(includeElement, "hint", 100);
                String targetPath = includeElement.getAttributeValue("target-path");
                String targetAttribute = includeElement.getAttributeValue("target-attribute");

                MultistateExtraInfo multistateExtra = MultistateExtraInfo.get(type);
                return new CompiledProperty.MultiStateArrayPropertyCompileConditional(new PathInstance(targetPath,
                                                                                                       targetAttribute),
                                                                                      arrayIndex,
                                                                                      multistateExtra);
            }
        }
    }

    /**
     * The switched path comes from the switch element's target path and attribute. Cases are added
     * in document order, each as a result and value pair. Fewer than two cases are logged but the
     * expression is still returned; for example, a single case logs "has 1 cases".
     */
    private SwitchExpression readSwitchExpression(Element switchElement, String definitionName) {
        String targetPath = switchElement.getAttributeValue("target-path");
        String targetAttribute = switchElement.getAttributeValue("target-attribute");
        PathInstance path = new PathInstance(targetPath, targetAttribute);
        SwitchExpression expression = new SwitchExpression(path);

        int caseCount = 0;
        for (Object o : switchElement.getChildren("case")) {
            Element caseElement = (Element) o;
            String result = caseElement.getAttributeValue("result");
            String value = caseElement.getAttributeValue("value");
            expression.addCase(result, value);
            caseCount++;
        }

        if (caseCount < 2) {
            System.out.println("Switch Expression for " + definitionName + " has " + caseCount + " cases. It must have at least 2.");
        }

        return expression;
    }

    /**
     * The default-value attribute sets the fallback. Each "if" child adds one path, equals-value
     * and then-value test, in document order. Having no "if" children is logged but still returns
     * an expression that holds only the default.
     */
    private IfElseExpression readIfElseExpression(Element ifElseElement, String definitionName) {
        String defaultValue = ifElseElement.getAttributeValue("default-value");
        List ifElements = ifElseElement.getChildren("if");
        if (ifElements.isEmpty()) {
            System.out.println("If-Else-Expression for " + definitionName + " has no if statements!");
        }

        IfElseExpression expression = new IfElseExpression(defaultValue);
        for (Object ifElement : ifElements) {
            Element element = (Element) ifElement;
            String path = element.getAttributeValue("target-path");
            String attribute = element.getAttributeValue("target-attribute");
            String equalsValue = element.getAttributeValue("equals-value");
            String thenValue = element.getAttributeValue("then-value");
            expression.addIfExpression(path, attribute, equalsValue, thenValue);
        }

        return expression;
    }

    /**
     * Reads the version-info DIR. The format version is parsed with Integer.parseInt, whose
     * exceptions are not caught here. The minimum version is either a switch child, giving
     * conditional version info, or a float "value" attribute, giving static version info.
     */
    private DefinitionVersionInfo readVersionInfo(Element parentOfVersion, String definitionName) {
        Element versionDirectoryElement = JDomUtility.getChild(parentOfVersion, "DIR", "reference-name", "version-info");

        Element definitionFormatVersionElement = versionDirectoryElement.getChild("definition-format-version");
        String definitionVersionAsString = definitionFormatVersionElement.getAttributeValue("value");
        int definitionFormatVersion = Integer.parseInt(definitionVersionAsString);

        Element minimumLogicBuilderVersionElement = versionDirectoryElement.getChild("minimum-logic-builder-version");
        Element switchElement = minimumLogicBuilderVersionElement.getChild("switch");
        if (switchElement != null) {
            SwitchExpression switchExpression = readSwitchExpression(switchElement, definitionName);
            return new ConditionalDefinitionVersionInfo(definitionFormatVersion, switchExpression);
        }

        String minimumLogicBuilderVersionAsString = minimumLogicBuilderVersionElement.getAttributeValue("value");
        try {
            // For example, "2.5" parses to 2.5f. Text that is not a number returns null, which
            // makes read reject the definition. Float.parseFloat on a missing attribute throws
            // NullPointerException, which this catch does not handle.
            float minimumLogicBuilderVersion = Float.parseFloat(minimumLogicBuilderVersionAsString);
            return new StaticDefinitionVersionInfo(definitionFormatVersion, minimumLogicBuilderVersion);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an all-zero Rectangle when there is no compiler DIR or no extents DIR. Each missing
     * extent attribute defaults to 0; for example, x-offset "-4" and width "20" alone give
     * Rectangle(-4, 0, 20, 0).
     */
    private Rectangle readCompiledBoundsOffsets(Element compilerElement) {
        if (compilerElement == null) {
            return new Rectangle();
        }

        Element child = JDomUtility.getChild(compilerElement, "DIR", "reference-name", "extents");
        if (child == null) {
            return new Rectangle();
        }

        int xOffset = JDomUtility.getAttributeAsInt(child, "x-offset", 0);
        int yOffset = JDomUtility.getAttributeAsInt(child, "y-offset", 0);
        int width = JDomUtility.getAttributeAsInt(child, "width", 0);
        int height = JDomUtility.getAttributeAsInt(child, "height", 0);
        return new Rectangle(xOffset, yOffset, width, height);
    }

    /**
     * A missing section is logged and gives an empty list. Each edit-order-field child is
     * dispatched on its "type" attribute, and an unknown type throws a RuntimeException that
     * aborts the definition read.
     */
    private List<EditOrderField> readEditOrderFields(Element logicBuilderDirectoryElement, String definitionName, WellKnownProperties wellKnownProperties) {
        List<EditOrderField> editOrderFields = new ArrayList<>();
        Element editOrderProperties = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "edit-order-properties");
        if (editOrderProperties == null) {
            System.out.println(definitionName + " has no edit order properties");
        } else {
            for (Object o : editOrderProperties.getChildren("edit-order-field")) {
                Element element = (Element) o;
                String type = element.getAttributeValue("type");
                if (type.equals("property")) {
                    editOrderFields.add(readPropertyEditOrderField(element));
                } else if (type.equals("enumerated")) {
                    editOrderFields.add(readEnumeratedPropertyEditOrderField(element));
                } else if (type.equals("custom-text")) {
                    editOrderFields.add(readCustomTextPropertyEditOrderField(element));
                } else {
                    throw new RuntimeException("Unknown edit order field type " + type + " for " + definitionName);
                }
            }
        }
        return editOrderFields;
    }

    /**
     * A plain field: a display-name key and the property path it edits.
     */
    private EditOrderField readPropertyEditOrderField(Element element) {
        String displayNameKey = element.getAttributeValue("display-name-key");
        String path = element.getAttributeValue("target-path");
        String attribute = element.getAttributeValue("target-attribute");
        return new PropertyEditOrderField(displayNameKey, new PathInstance(path, attribute));
    }

    /**
     * Reads the same three attributes as a plain field, but builds the enumerated kind of edit
     * order field.
     */
    private EditOrderField readEnumeratedPropertyEditOrderField(Element element) {
        String displayNameKey = element.getAttributeValue("display-name-key");
        String path = element.getAttributeValue("target-path");
        String attribute = element.getAttributeValue("target-attribute");
        return new EnumeratedPropertyEditOrderField(displayNameKey, new PathInstance(path, attribute));
    }

    private EditOrderField readCustomTextPropertyEditOrderField(Element element) {
        String displayNameKey = element.getAttributeValue("display-name-key");
        // The resource key for text shown below the field is read from use-text-below-resource-key
        // and passed as the constructor's last argument, after the path.
        String useTextBelowDefinitionValue = element.getAttributeValue("use-text-below-resource-key");
        String path = element.getAttributeValue("target-path");
        String attribute = element.getAttributeValue("target-attribute");
        Path enumeratedPropertyPath = new PathInstance(path, attribute);
        return new CustomTextPropertyEditOrderField(displayNameKey, enumeratedPropertyPath, useTextBelowDefinitionValue);
    }

    /**
     * Public and static because it uses no instance state. Each link child pairs a source path
     * with a destination path, and a missing section gives an empty list.
     */
    public static List<ExternalLink> readExternalLinks(Element logicBuilderDirectoryElement) {
        List<ExternalLink> externalLinks = new ArrayList<>();
        Element externalLinksElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "external-links");
        if (externalLinksElement != null) {
            for (Object o : externalLinksElement.getChildren("link")) {
                Element element = (Element) o;
                String sourcePath = element.getAttributeValue("source-path");
                String destinationPath = element.getAttributeValue("destination-path");
                externalLinks.add(new ExternalLink(sourcePath, destinationPath));
            }
        }
        return externalLinks;
    }

    /**
     * Returns null, not an empty list, when the customizable-choices DIR is missing or has no
     * include children. Otherwise it returns one path per include child, in document order.
     */
    private List<Path> readCustomizedChoices(Element logicBuilderDirectoryElement) {
        Element customizedChoicesElement = JDomUtility.getChild(logicBuilderDirectoryElement, "DIR", "reference-name", "customizable-choices");
        if (customizedChoicesElement == null) {
            return null;
        }

        List children = customizedChoicesElement.getChildren("include");
        if (children.isEmpty()) {
            return null;
        }

        List<Path> results = new ArrayList<>();
        for (Object o : children) {
            Element includeElement = (Element) o;
            Path path = readPath(includeElement);
            results.add(path);
        }

        return results;
    }
}
