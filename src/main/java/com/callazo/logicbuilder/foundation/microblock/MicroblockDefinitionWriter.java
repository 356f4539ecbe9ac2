/*
 * Turns a MicroblockDefinition into a JDOM element tree: a root element holding identity
 * attributes, with a single logic-builder DIR whose child sections are appended in a fixed order.
 * write drives the whole pass and hands each section to its own private method; most of these skip
 * their section for null or empty data, while version-info, compiler and edit-order-properties are
 * always written. Small helpers set the shared conventions: a DIR is named by its reference-name
 * attribute, a path becomes target-path and target-attribute, and a null value is either left off
 * or written as an empty string. The only state is the shape writer, built in the constructor and
 * used for the layout section.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.readerwriters.EditorDefinitionReaderWriter;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.ConditionalXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.MetricBasedXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.PropertyXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticCompiledDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.StaticXData;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObject;
import com.callazo.logicbuilder.foundation.pmt.definition.BACnetObjectProperty;
import com.callazo.logicbuilder.foundation.pmt.definition.BoolReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ConditionalReadOnly;
import com.callazo.logicbuilder.foundation.pmt.definition.ReadOnly;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.ExtendedPath;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.WellKnownProperties;
import com.callazo.logicbuilder.foundation.properties.editorder.CustomTextPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.EnumeratedPropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.editorder.PropertyEditOrderField;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;
import com.callazo.logicbuilder.foundation.shape.ImageLord;
import com.callazo.logicbuilder.foundation.shape.MicroblockShapeWriter;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Writes a microblock definition back into the XML shape that MicroblockDefinitionReader reads,
 * section by section, so that a definition that is read, written and read again comes back equal.
 */
public class MicroblockDefinitionWriter {
    /**
     * Built once in the constructor from the image and choice lords, and used only when a
     * definition has a layout definition.
     */
    private MicroblockShapeWriter shapeWriter;

    public MicroblockDefinitionWriter(ImageLord imageLord, ChoiceLord choiceLord) {
        this.shapeWriter = new MicroblockShapeWriter(imageLord, choiceLord);
    }

    /**
     * Returns the root element of the definition. Without core properties, the "core" DIR under
     * the editable properties is left out.
     */
    public Element write(MicroblockDefinition definition, boolean includeCoreProperties) {
        // The root name depends on the kind of definition, as chosen by getRootElementName; a null
        // definition name leaves reference-name off.
        Element root = new Element(getRootElementName(definition));
        String definitionName = definition.getDefinitionName();
        setSafeAttribute(root, "reference-name", definitionName);
        // Multiblock definitions carry no display-name-key on the root.
        if (!(definition instanceof MultiblockDefinition)) {
            setSafeAttribute(root, "display-name-key", definition.getDisplayNameResourceKey());
        }
        // The restriction level is written through its serialization text, and only when one is
        // set.
        if (definition.getRestrictionLevel() != null) {
            setSafeAttribute(root, "restriction", definition.getRestrictionLevel().getSerializationText());
        }
        // Example: allowed classifications whose texts are a and b plus a disallowed c give
        // "a,b,!c". With both lists null or empty the text is "", and the attribute is then not
        // written at all.
        String equipmentClassifications = getEquipmentClassificationsText(definition.getAllowedEquipmentClassifications(),
                                                                          definition.getDisallowedEquipmentClassifications());
        if (equipmentClassifications.length() > 0) {
            root.setAttribute("allowed-equipment-classifications", equipmentClassifications);
        }
        // has-eikon-equivalent appears only when true; a false value writes nothing.
        if (definition.hasEikonEquivalent()) {
            root.setAttribute("has-eikon-equivalent", "true");
        }
        setSafeAttribute(root, "default-reference-name", definition.getDefaultReferenceName());
        // is-analog is "true" only for the ANALOG type; any other type, null included, writes
        // "false".
        if (definition instanceof MultiblockIOPointDefinition) {
            MultiblockIOPointDefinition ioPointDefinition = (MultiblockIOPointDefinition) definition;
            root.setAttribute("is-multiblock-io", "true");
            root.setAttribute("is-input", Boolean.toString(ioPointDefinition.isInput()));
            root.setAttribute("is-analog", Boolean.toString(ioPointDefinition.getType() == com.callazo.logicbuilder.foundation.Type.ANALOG));
        }

        // Every section below is appended to this one DIR in call order, so moving a call moves
        // its section in the output.
        Element logicBuilderDirectoryElement = createDirectory(root, "logic-builder");
        // version-info is always the first child of logic-builder. The version info must not be
        // null, since it is used without a check.
        writeVersionInfo(logicBuilderDirectoryElement, definition.getDefinitionVersionInfo());
        // The type is a CHSTR with reference-name "type", written only for non-multiblocks that
        // have one; for multiblocks the type decides the root element name instead.
        if (!(definition instanceof MultiblockDefinition) && definition.getMicroblockType() != null) {
            Element typeElement = new Element("CHSTR");
            typeElement.setAttribute("reference-name", "type");
            typeElement.setAttribute("value", definition.getMicroblockType());
            logicBuilderDirectoryElement.addContent(typeElement);
        }
        writeMicroblockProperties(logicBuilderDirectoryElement, definition.getDeepCopyOfProperties(), includeCoreProperties);
        EditorDefinitionReaderWriter.writeEditorDefinitionPieces(definition.getEditorDefinitionPieces(), logicBuilderDirectoryElement);
        // Without a layout definition, an empty shape-definition DIR still stands in the shape's
        // place.
        if (definition.getLayoutDefinition() != null) {
            this.shapeWriter.processShape(definition.getLayoutDefinition(), logicBuilderDirectoryElement);
        } else {
            createDirectory(logicBuilderDirectoryElement, "shape-definition");
        }
        writeWellKnownProperties(logicBuilderDirectoryElement, definition.getWellKnownProperties());
        writeComparableProperties(logicBuilderDirectoryElement, definition.getComparableProperties());
        writeProtocolMappableProperties(logicBuilderDirectoryElement, definition.getProtocolMappableBACnetObjects());
        // The compiler DIR is appended even when all four of its parts are absent.
        writeCompiler(logicBuilderDirectoryElement, definition);
        writeFlags(logicBuilderDirectoryElement, definition.getMicroblockDefinitionFlags());
        writeVisibleProperties(logicBuilderDirectoryElement, definition.getVisibleProperties());
        writePathTranslations(logicBuilderDirectoryElement, definition.getPathTranslationProperties());
        writePropertyAssociations(logicBuilderDirectoryElement, definition.getPropertyAssociations());
        // writePaths serves two sections here, duplicated-editor-properties and
        // customizable-choices, which differ only in the DIR name.
        writePaths(logicBuilderDirectoryElement, "duplicated-editor-properties", definition.getDuplicatedEditorProperties());
        writeEditOrderFields(logicBuilderDirectoryElement, definition.getEditOrderFields());
        writeMetricProperties(logicBuilderDirectoryElement, definition.getMetricProperties());
        writeExternalLinks(logicBuilderDirectoryElement, definition.getExternalLinks());
        writePaths(logicBuilderDirectoryElement, "customizable-choices", definition.getPotentiallyCustomizedChoices());
        return root;
    }

    /**
     * Multiblocks keep the root name they were read with (plain or secure); everything else is
     * written as BLKD, which the reader accepts for every other kind.
     */
    private String getRootElementName(MicroblockDefinition definition) {
        // The multiblock root name comes from getMicroblockType: the secure name is copied
        // through, and any other type, null included, gives multiblock-definition.
        if (definition instanceof MultiblockDefinition) {
            String type = definition.getMicroblockType();
            if ("secure-multiblock-definition".equals(type)) {
                return type;
            }
            return "multiblock-definition";
        }
        return "BLKD";
    }

    /**
     * The reverse of Reader.splitEquipmentClassificationValues: a comma-delimited list where the
     * disallowed classifications carry a leading "!".
     */
    private String getEquipmentClassificationsText(List<EquipmentClassification> allowed, List<EquipmentClassification> disallowed) {
        // Allowed entries come first, then disallowed ones. A comma goes before every entry except
        // the first overall, so a definition with only disallowed c and d gives "!c,!d".
        StringBuilder text = new StringBuilder();
        if (allowed != null) {
            for (EquipmentClassification classification : allowed) {
                if (text.length() > 0) text.append(',');
                text.append(classification.getValueAsString());
            }
        }
        if (disallowed != null) {
            for (EquipmentClassification classification : disallowed) {
                if (text.length() > 0) text.append(',');
                text.append('!').append(classification.getValueAsString());
            }
        }
        return text.toString();
    }

    private void writeVersionInfo(Element logicBuilderDirectoryElement, DefinitionVersionInfo versionInfo) {
        // The format version is an int written in decimal. The minimum version is a float passed
        // through Float.toString, so 6.5f becomes "6.5" and 7f becomes "7.0".
        Element versionDirectoryElement = createDirectory(logicBuilderDirectoryElement, "version-info");
        Element formatElement = new Element("definition-format-version");
        formatElement.setAttribute("value", Integer.toString(versionInfo.getDefinitionFormatVersion()));
        versionDirectoryElement.addContent(formatElement);

        Element minimumElement = new Element("minimum-logic-builder-version");
        versionDirectoryElement.addContent(minimumElement);
        // The conditional case is tested first and writes a switch child instead of a value
        // attribute. A version info of any other kind falls back to its lowest minimum version.
        if (versionInfo instanceof ConditionalDefinitionVersionInfo) {
            writeSwitchExpression(minimumElement, ((ConditionalDefinitionVersionInfo) versionInfo).getSwitchExpression());
        } else if (versionInfo instanceof StaticDefinitionVersionInfo) {
            minimumElement.setAttribute("value", Float.toString(((StaticDefinitionVersionInfo) versionInfo).getMinimumLogicBuilderVersion()));
        } else {
            minimumElement.setAttribute("value", Float.toString(versionInfo.getLowestMinimumLogicBuilderVersion()));
        }
    }

    /**
     * The editable properties are written as the tree they were read from: the element name is
     * the property name, the value its text and its attributes (which also carry the
     * displayed-field rule and the choices definition) are copied back.
     */
    private void writeMicroblockProperties(Element logicBuilderDirectoryElement, ImmutableProperty rootProperty, boolean includeCoreProperties) {
        // With no root property the editable properties are left out entirely, not written as an
        // empty element.
        if (rootProperty == null) {
            return;
        }
        logicBuilderDirectoryElement.addContent(convertPropertiesToDom(rootProperty, includeCoreProperties, true));
    }

    private Element convertPropertiesToDom(ImmutableProperty property, boolean includeCoreProperties, boolean isRoot) {
        // Recursive: each property becomes one element named after the property, and its children
        // become child elements in list order.
        Element element = new Element(property.getName());
        for (Object o : property.getAttributeNames()) {
            String attributeName = (String) o;
            // Attributes with a null value are skipped, so they are absent rather than empty in
            // the output.
            setSafeAttribute(element, attributeName, property.getAttribute(attributeName));
        }
        String value = property.getValue();
        // Blank values are not written, so a value of "  " comes back as an element with no text
        // at all.
        if (value != null && value.trim().length() > 0) {
            element.setText(value);
        }
        List children = property.getChildren();
        if (children != null) {
            for (Object o : children) {
                ImmutableProperty child = (ImmutableProperty) o;
                // Core filtering applies only to direct children of the root. isRoot is false in
                // every recursive call, so a core DIR deeper in the tree is always kept.
                if (isRoot && !includeCoreProperties && isCoreDirectory(child)) {
                    continue;
                }
                element.addContent(convertPropertiesToDom(child, includeCoreProperties, false));
            }
        }
        return element;
    }

    private boolean isCoreDirectory(ImmutableProperty property) {
        // Both the DIR name and the reference-name "core" must match; a DIR without a
        // reference-name is never treated as core.
        return "DIR".equals(property.getName()) && "core".equals(property.getAttribute("reference-name"));
    }

    private void writeWellKnownProperties(Element logicBuilderDirectoryElement, WellKnownProperties wellKnownProperties) {
        if (wellKnownProperties == null) {
            return;
        }
        // This DIR is written whenever the object is present, even if every constant is skipped
        // and it ends up with no children.
        Element directory = createDirectory(logicBuilderDirectoryElement, "well-known-properties");
        // There is at most one property element per constant, in the order getConstants returns
        // them.
        for (WellKnownProperty constant : wellKnownProperties.getConstants()) {
            List<PathWithDisplayName> paths = wellKnownProperties.getAsList(constant);
            boolean hasPaths = paths != null && !paths.isEmpty();
            // Every known constant has an entry; those with no paths that are not confirmed empty
            // are what the reader makes anyway, so they are left out.
            if (!hasPaths && !wellKnownProperties.isConfirmedEmpty(constant)) {
                continue;
            }
            Element constantElement = new Element("property");
            constantElement.setAttribute("name", constant.getName());
            // A constant can be both confirmed empty and have paths; in that case the flag and the
            // includes are both written.
            if (wellKnownProperties.isConfirmedEmpty(constant)) {
                constantElement.setAttribute("confirmed-empty", "true");
            }
            if (hasPaths) {
                for (PathWithDisplayName path : paths) {
                    constantElement.addContent(createPathWithDisplayNameInclude(path));
                }
            }
            directory.addContent(constantElement);
        }
    }

    private void writeComparableProperties(Element logicBuilderDirectoryElement, ComparableProperties comparableProperties) {
        // Unlike well-known properties, an object with no names writes no DIR at all.
        if (comparableProperties == null || comparableProperties.getNames().isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "comparable-properties");
        for (String name : comparableProperties.getNames()) {
            Element comparableElement = new Element("property");
            comparableElement.setAttribute("name", name);
            List<PathWithDisplayName> paths = comparableProperties.get(name);
            // A name whose path list is null still gets a property element, just with no includes.
            if (paths != null) {
                for (PathWithDisplayName path : paths) {
                    comparableElement.addContent(createPathWithDisplayNameInclude(path));
                }
            }
            directory.addContent(comparableElement);
        }
    }

    private Element createPathWithDisplayNameInclude(PathWithDisplayName path) {
        // The include carries target-path, target-attribute and display-name-key, and each is left
        // out when null.
        Element includeElement = new Element("include");
        setPathAttributes(includeElement, path);
        setSafeAttribute(includeElement, "display-name-key", path.getDisplayNameKey());
        return includeElement;
    }

    /**
     * The reverse of ProtocolMappablePropertiesReader. A null or empty list writes nothing, which
     * the reader turns back into null.
     */
    private void writeProtocolMappableProperties(Element logicBuilderDirectoryElement, List<BACnetObject> bacnetObjects) {
        if (bacnetObjects == null || bacnetObjects.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "protocol-mappable-properties");
        for (BACnetObject bacnetObject : bacnetObjects) {
            Element objectElement = new Element("bacnet-object");
            setSafeAttribute(objectElement, "reference-name", bacnetObject.getReferenceName());
            // object-index is a primitive int and is always written; object-type is written only
            // when the object has a type.
            objectElement.setAttribute("object-index", Integer.toString(bacnetObject.getObjectIndex()));
            if (bacnetObject.getType() != null) {
                setSafeAttribute(objectElement, "object-type", bacnetObject.getType().getTypeAsString());
            }
            ExtendedPath objectNamePath = bacnetObject.getObjectNamePath();
            // The three parts of the object-name path go on the bacnet-object element itself, not
            // on a child include.
            if (objectNamePath != null) {
                setSafeAttribute(objectElement, "target-path", objectNamePath.getPath());
                setSafeAttribute(objectElement, "gql-expression", objectNamePath.getGqlExpression());
                setSafeAttribute(objectElement, "display-name-key", objectNamePath.getDisplayNameKey());
            }
            List<BACnetObjectProperty> properties = bacnetObject.getBaCnetObjectProperties();
            if (properties != null) {
                for (BACnetObjectProperty property : properties) {
                    objectElement.addContent(createBACnetObjectPropertyElement(property));
                }
            }
            // network-visible is appended before object-instance-number, and both come after all
            // the property children.
            if (bacnetObject.getNetworkVisiblePath() != null) {
                objectElement.addContent(createNamedExtendedPathInclude("network-visible", bacnetObject.getNetworkVisiblePath()));
            }
            if (bacnetObject.getObjectInstancePath() != null) {
                objectElement.addContent(createNamedExtendedPathInclude("object-instance-number", bacnetObject.getObjectInstancePath()));
            }
            directory.addContent(objectElement);
        }
    }

    private Element createBACnetObjectPropertyElement(BACnetObjectProperty property) {
        Element propertyElement = new Element("property");
        ExtendedPath path = property.getPropertyPath();
        if (path != null) {
            setPathAttributes(propertyElement, path);
            setSafeAttribute(propertyElement, "gql-expression", path.getGqlExpression());
            setSafeAttribute(propertyElement, "display-name-key", path.getDisplayNameKey());
        }
        // is-default is always written, as "true" or "false".
        propertyElement.setAttribute("is-default", Boolean.toString(property.isDefault()));
        // Only ConditionalReadOnly and BoolReadOnly are written; a null read-only or any other
        // kind leaves is-read-only off.
        ReadOnly readOnly = property.getReadOnly();
        // A conditional read-only gets is-read-only="conditional" plus a conditional child that
        // holds one include per condition property, each with its path and conditional-value.
        if (readOnly instanceof ConditionalReadOnly) {
            ConditionalReadOnly conditionalReadOnly = (ConditionalReadOnly) readOnly;
            propertyElement.setAttribute("is-read-only", "conditional");
            Element conditionalElement = new Element("conditional");
            setSafeAttribute(conditionalElement, "type", conditionalReadOnly.getTypeValue());
            for (ConditionalReadOnly.Property conditionProperty : conditionalReadOnly.getProperties()) {
                Element includeElement = new Element("include");
                setPathAttributes(includeElement, conditionProperty.getPath());
                setSafeAttribute(includeElement, "conditional-value", conditionProperty.getValue());
                conditionalElement.addContent(includeElement);
            }
            propertyElement.addContent(conditionalElement);
        } else if (readOnly instanceof BoolReadOnly) {
            // isReadOnly of a BoolReadOnly ignores its arguments and returns the stored flag.
            propertyElement.setAttribute("is-read-only", Boolean.toString(readOnly.isReadOnly(null, null)));
        }
        // units and then default-value follow the read-only data, each only when its path is
        // present.
        if (property.getUnitsPath() != null) {
            propertyElement.addContent(createNamedExtendedPathInclude("units", property.getUnitsPath()));
        }
        if (property.getDefaultValuePath() != null) {
            propertyElement.addContent(createNamedExtendedPathInclude("default-value", property.getDefaultValuePath()));
        }
        return propertyElement;
    }

    /**
     * The reader requires all three attributes on these includes, so a missing part is written as
     * an empty string.
     */
    private Element createNamedExtendedPathInclude(String name, ExtendedPath path) {
        Element includeElement = new Element("include");
        includeElement.setAttribute("name", name);
        // The path itself must not be null here; both callers check it before calling.
        includeElement.setAttribute("target-path", nullToEmpty(path.getPath()));
        includeElement.setAttribute("gql-expression", nullToEmpty(path.getGqlExpression()));
        includeElement.setAttribute("target-attribute", nullToEmpty(path.getAttribute()));
        return includeElement;
    }

    /**
     * The compiler DIR is always written, since the reader needs it for the compiled definition.
     */
    private void writeCompiler(Element logicBuilderDirectoryElement, MicroblockDefinition definition) {
        // The DIR is appended first, then filled in the order properties, xdata, compiled
        // definition, extents; each of the four may be absent.
        Element compilerElement = createDirectory(logicBuilderDirectoryElement, "compiler");
        writeCompiledProperties(compilerElement, definition.getCompiledProperties());
        writeXData(compilerElement, definition.getXData());
        writeCompiledDefinition(compilerElement, definition.getCompiledDefinition());
        writeCompiledBoundsOffsets(compilerElement, definition.getCompiledBoundsOffsets());
    }

    private void writeCompiledProperties(Element compilerElement, List<CompiledProperty> compiledProperties) {
        // A null or empty list writes no properties DIR inside compiler.
        if (compiledProperties == null || compiledProperties.isEmpty()) {
            return;
        }
        Element directory = createDirectory(compilerElement, "properties");
        for (CompiledProperty compiledProperty : compiledProperties) {
            Element includeElement = new Element("include");
            setSafeAttribute(includeElement, "reference-name", compiledProperty.getReferenceName());
            setSafeAttribute(includeElement, "gql-expression", compiledProperty.getGqlExpression());
            setPathAttributes(includeElement, compiledProperty.getPath());
            if (compiledProperty.getCompilerOperation() != null) {
                // The compiler operation is written by its ID.
                setSafeAttribute(includeElement, "compiler-operation", compiledProperty.getCompilerOperation().getID());
            }
            setSafeAttribute(includeElement, "hint", compiledProperty.getHint());
            // Versions go through toString, and a null version leaves its attribute off.
            setSafeAttribute(includeElement, "minimum-version", getCompileVersionText(compiledProperty.getMinimumCompileVersion()));
            setSafeAttribute(includeElement, "maximum-version", getCompileVersionText(compiledProperty.getMaximumCompileVersion()));

            List<CompiledProperty.OperationProperty> operationProperties = compiledProperty.getCompilerOperationProperties();
            if (operationProperties != null) {
                for (CompiledProperty.OperationProperty operationProperty : operationProperties) {
                    Element operationElement = new Element("compiler-operation-include");
                    // The path object of an operation property is used without a check, so every
                    // operation property must have a path.
                    setSafeAttribute(operationElement, "target-path", operationProperty.getPath().getPath());
                    setSafeAttribute(operationElement, "target-attribute", operationProperty.getPath().getAttribute());
                    includeElement.addContent(operationElement);
                }
            }
            // The conditionally-compile child, if there is one, is added after the operation
            // includes.
            writeCompileConditional(includeElement, compiledProperty.getCompileConditional());
            directory.addContent(includeElement);
        }
    }

    private String getCompileVersionText(CompileVersion compileVersion) {
        return compileVersion == null ? null : compileVersion.toString();
    }

    /**
     * ALWAYS_COMPILE is written as no conditionally-compile child. The multistate-array
     * conditional takes its path and index from the enclosing include (its target path, attribute
     * and hint), so only its type is written here.
     */
    private void writeCompileConditional(Element parentElement, CompiledProperty.CompileConditional conditional) {
        // Null and always-compile conditionals add nothing to the parent.
        if (conditional == null || conditional instanceof CompiledProperty.AlwaysCompileConditional) {
            return;
        }
        Element conditionalElement = new Element("conditionally-compile");
        // A compare conditional gets no type attribute; it is marked out by equals-value and its
        // path.
        if (conditional instanceof CompiledProperty.ComparePropertyCompileConditional) {
            CompiledProperty.ComparePropertyCompileConditional compare = (CompiledProperty.ComparePropertyCompileConditional) conditional;
            setSafeAttribute(conditionalElement, "equals-value", compare.getExpectedValue());
            setPathAttributes(conditionalElement, compare.getPath());
        } else if (conditional instanceof CompiledProperty.CompoundCompileConditional) {
            conditionalElement.setAttribute("type", "compound");
            // The reader treats each nested conditionally-compile element like an include: the
            // sub-conditional is its own conditionally-compile child, and a multistate-array
            // sub-conditional takes its path and index from the nested element.
            for (CompiledProperty.CompileConditional subConditional : ((CompiledProperty.CompoundCompileConditional) conditional).getCompileConditionals()) {
                Element subIncludeElement = new Element("conditionally-compile");
                // For a multistate-array sub-conditional, the array index goes into hint as a
                // decimal string (index 3 gives hint="3"), and its path goes onto the nested
                // element.
                if (subConditional instanceof CompiledProperty.MultiStateArrayPropertyCompileConditional) {
                    CompiledProperty.MultiStateArrayPropertyCompileConditional multistate = (CompiledProperty.MultiStateArrayPropertyCompileConditional) subConditional;
                    subIncludeElement.setAttribute("hint", Integer.toString(multistate.getArrayIndex()));
                    setPathAttributes(subIncludeElement, multistate.getPath());
                }
                // The recursive call appends the sub-conditional's own conditionally-compile
                // element under the nested one, so each sub-conditional sits two elements deep.
                writeCompileConditional(subIncludeElement, subConditional);
                conditionalElement.addContent(subIncludeElement);
            }
        } else if (conditional instanceof CompiledProperty.MetricImperialCompileConditional) {
            conditionalElement.setAttribute("type", "metric-imperial");
            // for-metric is "true" or "false", taken from forMetric.
            conditionalElement.setAttribute("for-metric", Boolean.toString(((CompiledProperty.MetricImperialCompileConditional) conditional).forMetric()));
        } else if (conditional instanceof CompiledProperty.MultiStateArrayPropertyCompileConditional) {
            String typeText = ((CompiledProperty.MultiStateArrayPropertyCompileConditional) conditional).getArrayType().getTypeText();
            // The reader matches the type by the end of the type text, so ";alarm" is written as
            // "alarm" and None as "".
            conditionalElement.setAttribute("type", typeText.startsWith(";") ? typeText.substring(1) : typeText);
        } else {
            // Any other conditional type stops the whole write with an unchecked exception;
            // nothing has been appended to the parent for it at that point.
            throw new RuntimeException("Unknown compile conditional: " + conditional.getClass().getName());
        }
        // Appended last, after all its attributes and children are built.
        parentElement.addContent(conditionalElement);
    }

    private void writeXData(Element compilerElement, XData xData) {
        if (xData == null) {
            return;
        }
        Element xDataElement = new Element("xdata");
        if (xData instanceof StaticXData) {
            // A null static value is written as value="" rather than left out.
            xDataElement.setAttribute("value", nullToEmpty(((StaticXData) xData).getStaticData()));
        } else if (xData instanceof MetricBasedXData) {
            MetricBasedXData metricBasedXData = (MetricBasedXData) xData;
            // metric-value is always present, empty when null; standard-value is written only when
            // non-null.
            xDataElement.setAttribute("metric-value", nullToEmpty(metricBasedXData.getMetricXData()));
            setSafeAttribute(xDataElement, "standard-value", metricBasedXData.getStandardXData());
        } else if (xData instanceof PropertyXData) {
            Path path = ((PropertyXData) xData).getPath();
            // target-path is always written and target-attribute only when non-null; the path
            // object itself must not be null.
            xDataElement.setAttribute("target-path", nullToEmpty(path.getPath()));
            setSafeAttribute(xDataElement, "target-attribute", path.getAttribute());
        } else if (xData instanceof ConditionalXData) {
            ConditionalExpression expression = ((ConditionalXData) xData).getConditionalExpression();
            // An if-else expression is written into the xdata element itself; any other expression
            // is cast to SwitchExpression and written as a switch child.
            if (expression instanceof IfElseExpression) {
                writeIfElseExpression(xDataElement, (IfElseExpression) expression);
            } else {
                writeSwitchExpression(xDataElement, (SwitchExpression) expression);
            }
        } else {
            // An unknown xdata kind throws before the xdata element is appended.
            throw new RuntimeException("Unknown xdata: " + xData.getClass().getName());
        }
        compilerElement.addContent(xDataElement);
    }

    /**
     * Definitions that are neither static nor conditional are written as a code definition naming
     * their class, which the reader instantiates with its no-argument constructor.
     */
    private void writeCompiledDefinition(Element compilerElement, CompiledDefinition compiledDefinition) {
        // With no compiled definition, no child element is added.
        if (compiledDefinition == null) {
            return;
        }
        if (compiledDefinition instanceof StaticCompiledDefinition) {
            Element staticElement = new Element("static-definition");
            staticElement.setAttribute("value", nullToEmpty(((StaticCompiledDefinition) compiledDefinition).getStaticDefinition()));
            compilerElement.addContent(staticElement);
        } else if (compiledDefinition instanceof ConditionalCompiledDefinition) {
            Element conditionalElement = new Element("conditional-definition");
            writeSwitchExpression(conditionalElement, ((ConditionalCompiledDefinition) compiledDefinition).getSwitchExpression());
            compilerElement.addContent(conditionalElement);
        } else {
            Element codeElement = new Element("code-definition");
            // getClass().getName() gives the runtime class's binary name, so a nested class comes
            // out as Outer$Inner.
            codeElement.setAttribute("classpath", compiledDefinition.getClass().getName());
            compilerElement.addContent(codeElement);
        }
    }

    private void writeCompiledBoundsOffsets(Element compilerElement, Rectangle offsets) {
        // An all-zero rectangle is treated like null. For example, new Rectangle(0, 0, 0, 0)
        // writes nothing, while (-2, -3, 4, 6) writes an extents DIR with x-offset="-2",
        // y-offset="-3", width="4" and height="6".
        if (offsets == null || (offsets.x == 0 && offsets.y == 0 && offsets.width == 0 && offsets.height == 0)) {
            return;
        }
        Element extentsElement = createDirectory(compilerElement, "extents");
        // The offsets are attributes of the extents DIR itself, next to its reference-name.
        extentsElement.setAttribute("x-offset", Integer.toString(offsets.x));
        extentsElement.setAttribute("y-offset", Integer.toString(offsets.y));
        extentsElement.setAttribute("width", Integer.toString(offsets.width));
        extentsElement.setAttribute("height", Integer.toString(offsets.height));
    }

    private void writeSwitchExpression(Element parentElement, SwitchExpression switchExpression) {
        Element switchElement = new Element("switch");
        // The switch path goes on the switch element. Cases follow in iterator order, each with
        // result and value left off when null; the switch expression must not be null.
        setPathAttributes(switchElement, switchExpression.getPath());
        Iterator<SwitchExpression.Case> cases = switchExpression.getCases();
        while (cases.hasNext()) {
            SwitchExpression.Case switchCase = cases.next();
            Element caseElement = new Element("case");
            setSafeAttribute(caseElement, "result", switchCase.getResult());
            setSafeAttribute(caseElement, "value", switchCase.getValue());
            switchElement.addContent(caseElement);
        }
        parentElement.addContent(switchElement);
    }

    /**
     * If-else expressions are written straight into the xdata element: its default-value
     * attribute tells the reader to read the if children.
     */
    private void writeIfElseExpression(Element xDataElement, IfElseExpression expression) {
        // default-value is always written, as "" when the expression has none.
        xDataElement.setAttribute("default-value", nullToEmpty(expression.getDefaultValue()));
        // Each if child holds its comparison path, equals-value and then-value, in list order.
        for (IfElseExpression.IfExpression ifExpression : expression.getExpressions()) {
            Element ifElement = new Element("if");
            setPathAttributes(ifElement, ifExpression.getComparisonPath());
            setSafeAttribute(ifElement, "equals-value", ifExpression.getEqualsValue());
            setSafeAttribute(ifElement, "then-value", ifExpression.getThenValue());
            xDataElement.addContent(ifElement);
        }
    }

    private void writeFlags(Element logicBuilderDirectoryElement, MicroblockDefinitionFlags flags) {
        if (flags == null) {
            return;
        }
        // Every boolean flag is written, false ones included, so the flags DIR always gets these
        // fourteen children in this order.
        Element directory = createDirectory(logicBuilderDirectoryElement, "flags");
        writeFlag(directory, "confirmed-has-no-compiled-properties", flags.confirmedHasNoCompiledProperties());
        writeFlag(directory, "confirmed-has-no-user-visible-properties", flags.confirmedHasNoUserVisibleProperties());
        writeFlag(directory, "confirmed-has-no-edit-order-properties", flags.confirmedHasNoEditOrderProperties());
        writeFlag(directory, "confirmed-has-no-path-translations-properties", flags.confirmedHasNoPathTranslationProperties());
        writeFlag(directory, "confirmed-has-no-metric-properties", flags.confirmedHasNoMetricProperties());
        writeFlag(directory, "shows-up-on-logic-page", flags.showsUpOnLogicPage());
        writeFlag(directory, "shows-up-on-property-page", flags.showsUpOnPropertyPage());
        writeFlag(directory, "shows-up-in-geographic-tree", flags.showsUpInGeographicTree());
        writeFlag(directory, "is-allowed-in-multiblock", flags.isAllowedInMultiblocks());
        writeFlag(directory, "has-own-display-name", flags.hasOwnDisplayName());
        writeFlag(directory, "has-own-core-properties", flags.hasOwnCoreProperties());
        writeFlag(directory, "is-bacnet", flags.isBACnet());
        writeFlag(directory, "is-in-progress", flags.isInProgress());
        writeFlag(directory, "write-out-preview-image", flags.writeOutPreviewImage());
        // The category is written by its enum name, and only when it is set and is not Unknown.
        if (flags.getMicroblockCategory() != null && flags.getMicroblockCategory() != MicroblockCategory.Unknown) {
            Element categoryElement = new Element("category");
            categoryElement.setAttribute("value", flags.getMicroblockCategory().name());
            directory.addContent(categoryElement);
        }
    }

    private void writeFlag(Element flagParent, String flagName, boolean value) {
        // The flag name becomes the element name, and the boolean becomes its value attribute,
        // "true" or "false".
        Element flagElement = new Element(flagName);
        flagElement.setAttribute("value", Boolean.toString(value));
        flagParent.addContent(flagElement);
    }

    private void writeVisibleProperties(Element logicBuilderDirectoryElement, List<VisibleProperty> visibleProperties) {
        if (visibleProperties == null || visibleProperties.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "visible-properties");
        for (VisibleProperty visibleProperty : visibleProperties) {
            Element includeElement = new Element("include");
            setSafeAttribute(includeElement, "display-name-key", visibleProperty.getDisplayNameResourceKey());
            setPathAttributes(includeElement, visibleProperty.getPath());
            // is-common is written only when true; a false flag leaves it off.
            if (visibleProperty.isCommon()) {
                includeElement.setAttribute("is-common", "true");
            }
            setSafeAttribute(includeElement, "overridden-gql", visibleProperty.getOverriddenGqlExpression());
            if (visibleProperty.getEditorType() != null) {
                // The editor type is written through toString.
                includeElement.setAttribute("type", visibleProperty.getEditorType().toString());
            }
            setSafeAttribute(includeElement, "view-builder-control", visibleProperty.getViewBuilderControl());
            directory.addContent(includeElement);
        }
    }

    private void writePathTranslations(Element logicBuilderDirectoryElement, List<GQLProperty> pathTranslations) {
        if (pathTranslations == null || pathTranslations.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "path-translations");
        for (GQLProperty gqlProperty : pathTranslations) {
            Element includeElement = new Element("include");
            setSafeAttribute(includeElement, "gql-expression", gqlProperty.getGqlExpression());
            setPathAttributes(includeElement, gqlProperty.getPath());
            directory.addContent(includeElement);
        }
    }

    private void writePropertyAssociations(Element logicBuilderDirectoryElement, List<PropertyAssociation> propertyAssociations) {
        if (propertyAssociations == null || propertyAssociations.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "property-associations");
        for (PropertyAssociation propertyAssociation : propertyAssociations) {
            // The instanceof tests run in this order, so an association that matches more than one
            // branch is written by the first one that matches.
            Element element;
            if (propertyAssociation instanceof BasicPropertyAssociation) {
                BasicPropertyAssociation basic = (BasicPropertyAssociation) propertyAssociation;
                element = createAssociationElement("property-association", basic.getPath());
                // trigger-value is left off when null, and the links follow as include children.
                setSafeAttribute(element, "trigger-value", basic.getTriggerValue());
                writePropertyAssociationLinks(element, basic.getAssociations());
            } else if (propertyAssociation instanceof LogicPropertyAssociation) {
                LogicPropertyAssociation logic = (LogicPropertyAssociation) propertyAssociation;
                element = createAssociationElement("logic-property-association", logic.getPath());
                setSafeAttribute(element, "true-value", logic.getTrueValue());
                setSafeAttribute(element, "false-value", logic.getFalseValue());
                // The logic type is written by its enum name and must not be null.
                element.setAttribute("type", logic.getType().name());
                writePropertyAssociationLinks(element, logic.getAssociations());
            } else if (propertyAssociation instanceof ChangeReferenceNamePropertyAssociation) {
                element = new Element("reference-name-property-association");
                // This kind uses target-path instead of the path attribute that the other
                // association kinds use, and it has no links.
                setPathAttributes(element, propertyAssociation.getPath());
            } else if (propertyAssociation instanceof BoundedPropertyAssociation) {
                BoundedPropertyAssociation bounded = (BoundedPropertyAssociation) propertyAssociation;
                element = createAssociationElement("bounded-property-association", bounded.getPath());
                // The bounds are ints written in decimal, so a min of 1 and a max of 5 give "1"
                // and "5".
                element.setAttribute("trigger-value-min", Integer.toString(bounded.getTriggerValueMin()));
                element.setAttribute("trigger-value-max", Integer.toString(bounded.getTriggerValueMax()));
                element.setAttribute("is-true-if-in-bounds", Boolean.toString(bounded.isTrueIfInBounds()));
                writePropertyAssociationLinks(element, bounded.getPropertyAssociationLinks());
            } else {
                // Hard-coded associations are built in code, not read from the definition.
                continue;
            }
            // Only associations that matched one of the branches reach this line.
            directory.addContent(element);
        }
    }

    /**
     * Associations use "path" and "target-attribute", unlike the "target-path" of the other
     * sections.
     */
    private Element createAssociationElement(String name, Path path) {
        Element element = new Element(name);
        // A null path leaves the element with no path attributes.
        if (path != null) {
            setSafeAttribute(element, "path", path.getPath());
            setSafeAttribute(element, "target-attribute", path.getAttribute());
        }
        return element;
    }

    private void writePropertyAssociationLinks(Element associationElement, List<PropertyAssociationLink> links) {
        if (links == null) {
            return;
        }
        for (PropertyAssociationLink link : links) {
            Element linkElement = createAssociationElement("include", link.getPath());
            setSafeAttribute(linkElement, "value", link.getValue());
            // enable-field appears only when false; a link that enables its field writes nothing
            // for it.
            if (!link.enableField()) {
                linkElement.setAttribute("enable-field", "false");
            }
            associationElement.addContent(linkElement);
        }
    }

    /**
     * Writes a DIR of includes with target-path and target-attribute. Nothing is written for a
     * null or empty list.
     */
    private void writePaths(Element logicBuilderDirectoryElement, String directoryName, List<Path> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, directoryName);
        for (Path path : paths) {
            Element includeElement = new Element("include");
            setPathAttributes(includeElement, path);
            directory.addContent(includeElement);
        }
    }

    /**
     * The DIR is written even when empty, since the reader logs a definition without one.
     */
    private void writeEditOrderFields(Element logicBuilderDirectoryElement, List<EditOrderField> editOrderFields) {
        Element directory = createDirectory(logicBuilderDirectoryElement, "edit-order-properties");
        // A null list still leaves the empty DIR in place, because it was already appended.
        if (editOrderFields == null) {
            return;
        }
        for (EditOrderField editOrderField : editOrderFields) {
            Element element = new Element("edit-order-field");
            // display-name-key comes first and is shared by all three field kinds.
            setSafeAttribute(element, "display-name-key", editOrderField.getDisplayNameKey());
            if (editOrderField instanceof PropertyEditOrderField) {
                element.setAttribute("type", "property");
                setPathAttributes(element, ((PropertyEditOrderField) editOrderField).getPropertyPath());
            } else if (editOrderField instanceof EnumeratedPropertyEditOrderField) {
                element.setAttribute("type", "enumerated");
                setPathAttributes(element, ((EnumeratedPropertyEditOrderField) editOrderField).getPropertyPath());
            } else if (editOrderField instanceof CustomTextPropertyEditOrderField) {
                CustomTextPropertyEditOrderField customTextField = (CustomTextPropertyEditOrderField) editOrderField;
                element.setAttribute("type", "custom-text");
                setPathAttributes(element, customTextField.getEnumeratedPropertyPath());
                setSafeAttribute(element, "use-text-below-resource-key", customTextField.getUseTextBelowDefinitionValue());
            } else {
                // An unknown field kind throws, leaving the DIR holding only the fields written
                // before it.
                throw new RuntimeException("Unknown edit order field: " + editOrderField.getClass().getName());
            }
            directory.addContent(element);
        }
    }

    private void writeMetricProperties(Element logicBuilderDirectoryElement, List<MetricProperty> metricProperties) {
        if (metricProperties == null || metricProperties.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "metric-properties");
        for (MetricProperty metricProperty : metricProperties) {
            Element includeElement = new Element("include");
            // value holds the metric default value and is left off when null.
            setPathAttributes(includeElement, metricProperty.getPropertyPath());
            setSafeAttribute(includeElement, "value", metricProperty.getMetricDefaultValue());
            directory.addContent(includeElement);
        }
    }

    private void writeExternalLinks(Element logicBuilderDirectoryElement, List<ExternalLink> externalLinks) {
        if (externalLinks == null || externalLinks.isEmpty()) {
            return;
        }
        Element directory = createDirectory(logicBuilderDirectoryElement, "external-links");
        for (ExternalLink externalLink : externalLinks) {
            Element linkElement = new Element("link");
            // The source and destination paths are copied as strings, each left out when null.
            setSafeAttribute(linkElement, "source-path", externalLink.getSourcePath());
            setSafeAttribute(linkElement, "destination-path", externalLink.getDestinationPath());
            directory.addContent(linkElement);
        }
    }

    ///////////////////////////////
    // utility

    private Element createDirectory(Element parent, String referenceName) {
        // The DIR is attached to the parent at once, so a caller that returns after creating it
        // still leaves an empty DIR behind.
        Element directory = new Element("DIR");
        directory.setAttribute("reference-name", referenceName);
        parent.addContent(directory);
        return directory;
    }

    private void setPathAttributes(Element element, Path path) {
        // A null path writes nothing; where these attributes must always be present, the callers
        // use nullToEmpty instead.
        if (path == null) {
            return;
        }
        setSafeAttribute(element, "target-path", path.getPath());
        setSafeAttribute(element, "target-attribute", path.getAttribute());
    }

    /**
     * A null value is left out, which the reader reads back as null.
     */
    private void setSafeAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }

    /**
     * Used where an attribute must appear even without a value, such as the static-definition
     * value and the three attributes of the named includes.
     */
    private String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
