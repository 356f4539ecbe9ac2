/*
 * Converts between a JDOM element tree and a tree of EditorDefinitionPiece objects that describe
 * an editor's layout: tabs, panels, rows, columns, tables, images, property includes and radio
 * buttons. Reading walks element children depth first and builds each element's sub-pieces before
 * the element itself. The element name picks the piece class, and include elements go to
 * readProperty, which picks one of three property piece classes by editor type. Writing runs the
 * other way: each piece's exact class picks the element name and attributes, then its
 * conditional-display info and its children are written beneath it. All methods are static, and
 * one shared ConditionalReaderWriter handles conditional-display attributes in both directions.
 */
package com.callazo.logicbuilder.foundation.displayedfields.readerwriters;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.displayedfields.ConditionallyShownPiece;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldRuleReaderWriterLord;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionalReaderWriter;
import com.callazo.logicbuilder.foundation.displayedfields.conditional.ConditionallyShownInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.BlankPanelPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.CheckBoxSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ColumnSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImageFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ImagePanelEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.MultistateTextDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyMathDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ReferenceNameEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RowPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.StaticTextEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabSetEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableCellEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TableEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TitledBorderEditorPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.VerticalSpacerEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.Helpable;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EditorDefinitionReaderWriter {
    /**
     * One static instance serves every read and write call for the conditional-display part of
     * each piece, so it is shared across all definitions handled by this class.
     */
    private static ConditionalReaderWriter conditionalReaderWriter = new ConditionalReaderWriter();

    // this is called to parse the editor definition
    public static List<EditorDefinitionPiece> readEditorDefinitionPieces(Element editorDefinitionElement,
                                                                  String definitionNameForDebugPurposes,
                                                                  DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord) {
        // A null element is treated as a definition with no pieces, so callers get an empty list
        // rather than an exception. That list comes from Collections.emptyList and cannot be added
        // to.
        if (editorDefinitionElement == null) {
            return Collections.emptyList();
        }
        // The given element is only a container: its own name is never matched, and only its
        // children become top-level pieces.
        return readRecursively(editorDefinitionElement, definitionNameForDebugPurposes, displayedFieldRuleReaderWriterLord);
    }

    /**
     * Returns the pieces for the direct children of parentElement, in document order, each already
     * holding its own nested pieces. Recursion depth follows the nesting depth of the XML. An
     * element with no children yields an empty list, which is what leaf constructors receive.
     */
    public static List<EditorDefinitionPiece> readRecursively(Element parentElement,
                                                              String definitionNameForDebugPurposes,
                                                              DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord) {
        List<EditorDefinitionPiece> componentList = new ArrayList<>();
        // iterate through each component that is a child of the parent..
        for (Iterator iterator = parentElement.getChildren().iterator(); iterator.hasNext();) {
            // The raw Iterator from getChildren needs this cast, and it assumes every child is an
            // Element, which JDOM's getChildren provides.
            Element componentElement = (Element)iterator.next();
            // recursively get all components that are children of the component...
            List<EditorDefinitionPiece> subComponents = readRecursively(componentElement, definitionNameForDebugPurposes, displayedFieldRuleReaderWriterLord);
            // Children are built first, bottom-up, so every constructor below receives its
            // finished sub-pieces. For an unknown element name the piece is null and is not
            // added.
            EditorDefinitionPiece piece = createEditorDefinitionPieceFromElement(componentElement, subComponents, definitionNameForDebugPurposes, displayedFieldRuleReaderWriterLord);

            // add in the info for whether or not the conditionals should be displayed, if necessary
            readInConditionallyShownInfo(piece, componentElement);
            // readInConditionallyShownInfo has already run when piece is null, which is harmless
            // because instanceof is false for null and that method returns at once.
            if (piece != null) {
                componentList.add(piece);
            }
        }
        return componentList;
    }

    /**
     * Maps one element to its piece by exact, case-sensitive element name, using sub-pieces that
     * are already built. It returns null for an unrecognised name after printing a message that
     * names the element and definition. Leaf kinds such as text, spacers and reference-name take
     * no sub-pieces, so any child elements under them are parsed and then dropped.
     */
    private static EditorDefinitionPiece createEditorDefinitionPieceFromElement(Element componentElement,
                                                                         List<EditorDefinitionPiece> subComponents,
                                                                         String definitionNameForDebugPurposes,
                                                                         DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord) {
        EditorDefinitionPiece piece = null;
        String name = componentElement.getName();
        if (name.equals("tab-set")) {
            // Tabs arrive as already-built TabContentsPiece children in subComponents, in the
            // order they appear in the XML.
            piece = new TabSetEditorPiece(subComponents);
        } else if (name.equals("tab")) {
            String displayNameKey = componentElement.getAttributeValue("display-name-key");
            // The attribute is optional and defaults to false. On write, a tab emits it only when
            // true, so an absent attribute reads back as false.
            boolean hideScrollPanel = JDomUtility.getAttributeAsBoolean(componentElement, "hide-scroll-panel", false);
            piece = new TabContentsPiece(displayNameKey, subComponents, hideScrollPanel);
        } else if (name.equals("main-panel")) {
            // Unlike tab, main-panel always writes this attribute, but reading still defaults to
            // false when it is absent.
            boolean hideScrollPanel = JDomUtility.getAttributeAsBoolean(componentElement, "hide-scroll-panel", false);
            piece = new BlankPanelPiece(subComponents, hideScrollPanel);
        } else if (name.equals("row")) {
            String displayNameKey = componentElement.getAttributeValue("display-name-key");
            piece = new RowPiece(displayNameKey, subComponents);
        } else if (name.equals("include")) {
            // Include elements carry the most attributes and have three possible piece classes, so
            // they are handled separately. readProperty throws if subComponents is not empty.
            piece = readProperty(componentElement, subComponents, displayedFieldRuleReaderWriterLord);
        } else if (name.equals("text")) {
            String displayNameKey = componentElement.getAttributeValue("display-name-key");
            boolean isBold = JDomUtility.getAttributeAsBoolean(componentElement, "is-bold", false);
            String colorText = componentElement.getAttributeValue("color");
            // Color stays null when the attribute is missing, and the writer emits color only when
            // it is non-null, so that state survives a round trip.
            Color color = null;
            if (colorText != null) {
                color = Utility.convertRGBValuesToColor(colorText);
            }
            piece = new StaticTextEditorPiece(displayNameKey, true, isBold, color);
        } else if (name.equals("titled-border")) {
            String displayNameKey = componentElement.getAttributeValue("display-name-key");
            piece = new TitledBorderEditorPiece(displayNameKey, subComponents);
        } else if (name.equals("vertical-spacer")) {
            piece = new VerticalSpacerEditorPiece();
        } else if (name.equals("checkbox-spacer")) {    //piddling little space elements
            piece = new CheckBoxSpacerEditorPiece();
        } else if (name.equals("reference-name")) {
            String helpID = componentElement.getAttributeValue("help-id");
            piece = new ReferenceNameEditorPiece(helpID);
        } else if (name.equals("column-set")) {
            piece = new ColumnSetEditorPiece(subComponents);
        } else if (name.equals("column")) {
            // Columns default to resizable when the attribute is absent, the reverse of most
            // boolean defaults here. The writer always emits it explicitly.
            boolean isResizable = JDomUtility.getAttributeAsBoolean(componentElement, "is-resizable", true);
            piece = new ColumnPiece(subComponents, isResizable);
        } else if (name.equals("table")) {
            // -1 is the fallback for a missing count. For example, <table number-of-rows="2"> with
            // no number-of-columns builds a TableEditorPiece with 2 rows and -1 columns.
            int numberOfRows = JDomUtility.getAttributeAsInt(componentElement, "number-of-rows", -1);
            int numberOfColumns = JDomUtility.getAttributeAsInt(componentElement, "number-of-columns", -1);
            piece = new TableEditorPiece(subComponents, numberOfRows, numberOfColumns);
        } else if (name.equals("table-cell")) {
            // Row, column and width each fall back to -1 when absent. On write, width is skipped
            // when it equals -1, so a cell read without a width is written back without one.
            int row = JDomUtility.getAttributeAsInt(componentElement, "row", -1);
            int column = JDomUtility.getAttributeAsInt(componentElement, "column", -1);
            String justificationString = componentElement.getAttributeValue("justification");
            // The justification text goes to TableCellEditorPiece.getJustification. The writer
            // uses the enum's toString, so the two must stay in step for a round trip.
            TableCellEditorPiece.Justification justification = TableCellEditorPiece.getJustification(justificationString);
            int width = JDomUtility.getAttributeAsInt(componentElement, "width", -1);
            piece = new TableCellEditorPiece(subComponents, row, column, justification, width);
        } else if (name.equals("image-panel")) {
            // The image-name attribute is stored in the piece's display-name slot, and the writer
            // reads it back from getDisplayNameKey into image-name.
            String displayNameKey = componentElement.getAttributeValue("image-name");
            String backgroundColorText = componentElement.getAttributeValue("background-color");
            // Unlike the text branch, this conversion runs with no null check on the attribute
            // value.
            Color backgroundColor = Utility.convertRGBValuesToColor(backgroundColorText);
            piece = new ImagePanelEditorPiece(displayNameKey, subComponents, backgroundColor);
        } else if (name.equals("image-field")) {
            // All four geometry attributes go through Integer.parseInt, so a missing or
            // non-numeric value throws NumberFormatException and stops parsing of the whole
            // definition.
            int xOffset = Integer.parseInt(componentElement.getAttributeValue("x-offset"));
            int yOffset = Integer.parseInt(componentElement.getAttributeValue("y-offset"));
            int width = Integer.parseInt(componentElement.getAttributeValue("width"));
            int height = Integer.parseInt(componentElement.getAttributeValue("height"));
            Color foreground = Utility.convertRGBValuesToColor(componentElement.getAttributeValue("color"));
            String helpID = componentElement.getAttributeValue("help-id");
            boolean isDesignTimeEditableOnly = JDomUtility.getAttributeAsBoolean(componentElement,
                    "design-time-editable-only", false);
            // Exactly one child element is required. Zero or two children throw, with the actual
            // count in the message.
            if (subComponents.size()!=1) {
                throw new RuntimeException("<image-field> must have 1 and only 1 child, not " + subComponents.size());
            }
            // The single child must be a property piece, normally from an include element. Any
            // other piece type fails here with ClassCastException.
            PropertyDisplayedFieldPiece childPiece = (PropertyDisplayedFieldPiece) subComponents.get(0);
            piece = new ImageFieldPiece(childPiece,
                    new ImageFieldPiece.FieldInfo(xOffset, yOffset, width, height, foreground),
                                        isDesignTimeEditableOnly);
        } else if (name.equals("radio-button")) {
            String displayNameKey = componentElement.getAttributeValue("display-name-key");
            String targetPath = componentElement.getAttributeValue("target-path");
            String targetAttribute = componentElement.getAttributeValue("target-attribute");
            String triggerValue = componentElement.getAttributeValue("trigger-value");
            String helpID = componentElement.getAttributeValue("help-id");
            boolean isDesignTimeEditableOnly = JDomUtility.getAttributeAsBoolean(componentElement,
                    "design-time-editable-only", false);
            boolean overridesDisallowed = JDomUtility.getAttributeAsBoolean(componentElement,
                    "overrides-disallowed", false);
            boolean isReadOnlyMarkable = JDomUtility.getAttributeAsBoolean(componentElement,
                    "is-read-only-markable", false);
            String externalName = componentElement.getAttributeValue("external-name");
            // The target path and attribute are wrapped together as the button's property path.
            // The overrides-disallowed flag is inverted so the constructor receives an
            // "overridable" flag: overrides-disallowed="true" gives false, and an absent attribute
            // gives true.
            piece = new RadioButtonPiece(displayNameKey, new PathInstance(targetPath, targetAttribute),
                    triggerValue, subComponents, helpID, isDesignTimeEditableOnly, !overridesDisallowed,
                    isReadOnlyMarkable, externalName);
        } else {    // ran into unknown component...
            // Unknown names are only logged to standard output. The method returns null, and
            // readRecursively leaves that element out of the result along with everything parsed
            // under it.
            System.out.println("Unknown EditorDefinitionComponent name: '" + name + "' for definition: '" +
                    definitionNameForDebugPurposes + "'");
        }
        return piece;
    }

    /**
     * Builds the piece for an include element, which binds one property (target-path plus
     * target-attribute) to an editor type, with optional hint, help id, external name, flags and
     * an inline rule. The editor type picks the class: DIVIDE_AMOUNT_BY_VALUE gives the math
     * piece, ARRAY gives the multistate text piece, and anything else gives the plain property
     * piece.
     */
    private static EditorDefinitionPiece readProperty(Element componentElement,
                                                      List<EditorDefinitionPiece> subComponents,
                                                      DisplayedFieldRuleReaderWriterLord displayedFieldRuleReaderWriterLord) {
        // get all of the appropriate attributes...
        String targetPath = componentElement.getAttributeValue("target-path");
        String targetAttribute = componentElement.getAttributeValue("target-attribute");
        String editorTypeAsString = componentElement.getAttributeValue("editor-type");
        String editorHintAsString = componentElement.getAttributeValue("editor-hint");
        String helpID = componentElement.getAttributeValue("help-id");
        boolean isDesignTimeEditableOnly = JDomUtility.getAttributeAsBoolean(componentElement,
                "design-time-editable-only", false);
        boolean overridesDisallowed = JDomUtility.getAttributeAsBoolean(componentElement, "overrides-disallowed",
                false);
        boolean isReadOnlyMarkable = JDomUtility.getAttributeAsBoolean(componentElement, "is-read-only-markable",
                false);
        // The rule attribute holds an editor type name. When it is present, the same element is
        // passed to the rule reader, which reads the rule's own details from its other attributes.
        String rule = componentElement.getAttributeValue("rule");
        String externalName = componentElement.getAttributeValue("external-name");

        DisplayedFieldRule overriddenRule = null;
        EditorType overrideRuleEditorType = null;
        // Both override values stay null when no rule attribute exists. The writer emits the rule
        // attribute only when the override editor type is non-null.
        if (rule!=null) {       // the rule can also be defined in the editor definition
            overrideRuleEditorType = EditorType.getEditorType(rule);
            overriddenRule = displayedFieldRuleReaderWriterLord.readRuleFromElement(componentElement,
                    overrideRuleEditorType);
        }

        // it doesn't make sense to do anything with any sub components...
        if (subComponents.size() > 0) {
            throw new RuntimeException("<include> element cannot have child components!");
        }

        EditorType editorType = EditorType.getEditorType(editorTypeAsString);
        // The hint string goes through the chosen editor type, so each type decides how to
        // interpret its hint text. writeOutPropertyDisplayedFieldPiece does the reverse conversion
        // with convertHintObjectToString.
        Object editorHint = editorType.convertHintStringToObject(editorHintAsString);

        // need to handle a few special cases in a special way...
        EditorDefinitionPiece piece;
        // Identity comparison works because EditorType values are compared as constants returned
        // by getEditorType.
        if (editorType==EditorType.DIVIDE_AMOUNT_BY_VALUE) {    // a math override of some sort
            piece = new PropertyMathDisplayedFieldPiece(new PathInstance(targetPath,targetAttribute),
                    editorType, editorHint, helpID, isDesignTimeEditableOnly, !overridesDisallowed, isReadOnlyMarkable,
                    overriddenRule, overrideRuleEditorType, externalName);
        } else if (editorType == EditorType.ARRAY) {
            String sensorPathString = componentElement.getAttributeValue("sensor-target-path");
            String sensorAttribute = componentElement.getAttributeValue("sensor-target-attribute");
            Path sensorPath = null;
            // The sensor path exists only when sensor-target-path is given, and the writer emits
            // both sensor attributes only when it is non-null.
            if (sensorPathString!=null) {
                sensorPath = new PathInstance(sensorPathString, sensorAttribute);
            }
            String enableStatePathPattern = componentElement.getAttributeValue("enable-state-path-pattern");
            String enableSensorStateTextTargetFullPath = componentElement.getAttributeValue("enable-sensor-state-text-target-full-path");
            piece = new MultistateTextDisplayedFieldPiece(new PathInstance(targetPath,targetAttribute),
                    editorType, editorHint, helpID, isDesignTimeEditableOnly, !overridesDisallowed, isReadOnlyMarkable,
                    overriddenRule, overrideRuleEditorType, externalName, sensorPath,
                    enableStatePathPattern, enableSensorStateTextTargetFullPath);
        } else {    // standard vanilla property editor
            // Only the plain property piece reads displayed-field-class. The math and multistate
            // pieces never receive it.
            String displayedFieldClass = componentElement.getAttributeValue("displayed-field-class");
            piece = new PropertyDisplayedFieldPiece(new PathInstance(targetPath,targetAttribute),
                    editorType, editorHint, helpID, isDesignTimeEditableOnly, !overridesDisallowed, isReadOnlyMarkable,
                    overriddenRule, overrideRuleEditorType, displayedFieldClass, externalName);
        }
        return piece;
    }

    /**
     * Attaches conditional-display info read from the same element to pieces that support it.
     * Other pieces, and a null piece, are skipped before any reading happens.
     */
    private static void readInConditionallyShownInfo(EditorDefinitionPiece piece, Element componentElement) {
        if (!(piece instanceof ConditionallyShownPiece)) {
            return;
        }
        ConditionallyShownInfo conditionallyShownInfo = conditionalReaderWriter.readConditional(componentElement);
        ConditionallyShownPiece conditionallyShownPiece = (ConditionallyShownPiece)piece;
        conditionallyShownPiece.setConditionallyShownInfo(conditionallyShownInfo);
    }

    // this is called to write out the editor definition
    public static void writeEditorDefinitionPieces(List editorDefinitionPieces, Element parentElement) {
        // first we must create the root element
        Element rootElement = new Element("DIR");
        // The container is attached to parentElement before any pieces are added, and every piece
        // goes beneath it.
        parentElement.addContent(rootElement);
        rootElement.setAttribute("reference-name", "editor-definition");
        // now for each of the EditorDefinitionComponent classes we pass them off to a function to write themselves to
        // the DOM...
        for (Iterator iterator = editorDefinitionPieces.iterator(); iterator.hasNext();) {
            // The list is raw, so each item is cast. A non-piece item throws ClassCastException
            // partway through, leaving the elements already written in place.
            EditorDefinitionPiece editorDefinitionPiece = (EditorDefinitionPiece)iterator.next();
            writeOutSingleEditorDefinitionPiece(editorDefinitionPiece, rootElement);
        }
    }


    /**
     * Appends one element for the piece under parentElement, then recurses into its children. The
     * branch is chosen by exact class with ==, not instanceof, so a subclass gets its own branch.
     * For example, MultistateTextDisplayedFieldPiece, which is passed to
     * writeOutPropertyDisplayedFieldPiece as a property piece, still reaches its own branch and
     * keeps its sensor attributes. A class with no branch leaves element null.
     */
    public static void writeOutSingleEditorDefinitionPiece(EditorDefinitionPiece editorDefinitionPiece,
                                                           Element parentElement) {
        Element element = null;
        Class eClass = editorDefinitionPiece.getClass();
        if (eClass == TabSetEditorPiece.class) {
            element = addElement("tab-set", parentElement);
        } else if (eClass == TabContentsPiece.class) {
            element = addElement("tab", parentElement);
            TabContentsPiece tabContentsPiece = (TabContentsPiece)editorDefinitionPiece;
            writeOutDisplayNameKey(element, tabContentsPiece.getDisplayNameKey());
            // hide-scroll-panel is written only when true. That is enough because reading defaults
            // it to false.
            if (tabContentsPiece.hideScrollPane()) {
                JDomUtility.setAttributeAsBoolean(element, "hide-scroll-panel", tabContentsPiece.hideScrollPane());
            }
        } else if (eClass == BlankPanelPiece.class) {
            BlankPanelPiece blankPanelPiece = (BlankPanelPiece)editorDefinitionPiece;
            element = addElement("main-panel", parentElement);
            JDomUtility.setAttributeAsBoolean(element, "hide-scroll-panel", blankPanelPiece.hideScrollPane());
        } else if (eClass == RowPiece.class) {
            element = addElement("row", parentElement);
            RowPiece rowPiece = (RowPiece)editorDefinitionPiece;
            writeOutDisplayNameKey(element, rowPiece.getDisplayNameKey());
        } else if (eClass==PropertyDisplayedFieldPiece.class || eClass==PropertyMathDisplayedFieldPiece.class) {
            element = writeOutPropertyDisplayedFieldPiece((PropertyDisplayedFieldPiece)editorDefinitionPiece,
                    parentElement);
        } else if (eClass == MultistateTextDisplayedFieldPiece.class) {
            MultistateTextDisplayedFieldPiece piece = (MultistateTextDisplayedFieldPiece) editorDefinitionPiece;
            // The shared include attributes come first, and the multistate-only attributes are
            // then added to the same returned element.
            element = writeOutPropertyDisplayedFieldPiece(piece, parentElement);
            if (piece.getSensorPath()!=null) {
                element.setAttribute("sensor-target-path", piece.getSensorPath().getPath());
                element.setAttribute("sensor-target-attribute", piece.getSensorPath().getAttribute());
            }
            writeOutIfNotNull(element, "enable-state-path-pattern", piece.getEnabledStatePathPattern());
            writeOutIfNotNull(element, "enable-sensor-state-text-target-full-path",
                    piece.getEnableSensorStateTextTargetFullPath());
        } else if (eClass == StaticTextEditorPiece.class) {
            element = addElement("text", parentElement);
            StaticTextEditorPiece staticTextEditorPiece = (StaticTextEditorPiece)editorDefinitionPiece;
            writeOutDisplayNameKey(element, staticTextEditorPiece.getDisplayNameKey());
            // is-bold is always written, even when false. color is written only when one is set.
            element.setAttribute("is-bold", Boolean.toString(staticTextEditorPiece.isBold()));
            if (staticTextEditorPiece.getColor()!=null) {
                String colorText = Utility.convertColorToRGBValues(staticTextEditorPiece.getColor());
                element.setAttribute("color", colorText);
            }
        } else if (eClass == TitledBorderEditorPiece.class) {
            element = addElement("titled-border", parentElement);
            TitledBorderEditorPiece titledBorderEditorPiece = (TitledBorderEditorPiece)editorDefinitionPiece;
            writeOutDisplayNameKey(element, titledBorderEditorPiece.getDisplayNameKey());
        } else if (eClass == VerticalSpacerEditorPiece.class) {
            element = addElement("vertical-spacer", parentElement);
        } else if (eClass == CheckBoxSpacerEditorPiece.class) { //piddling little spacers
            element = addElement("checkbox-spacer", parentElement);
        } else if (eClass == ReferenceNameEditorPiece.class) {
            element = addElement("reference-name", parentElement);
            writeOutHelpID(element, (Helpable)editorDefinitionPiece);
        } else if (eClass == ColumnSetEditorPiece.class) {
            element = addElement("column-set", parentElement);
        } else if (eClass == ColumnPiece.class) {
            ColumnPiece columnPiece = (ColumnPiece)editorDefinitionPiece;
            element = addElement("column", parentElement);
            element.setAttribute("is-resizable", Boolean.toString(columnPiece.isResizable()));
        } else if (eClass == TableEditorPiece.class) {
            TableEditorPiece tableEditorPiece = (TableEditorPiece)editorDefinitionPiece;
            // The table piece is changed before writing: empty cells are removed and the remaining
            // cells are sorted. Writing therefore alters the model, and the counts below and the
            // cell order written by writeOutChildren reflect that cleanup.
            tableEditorPiece.removeEmptyCells();
            tableEditorPiece.sortCells();
            element = addElement("table", parentElement);
            element.setAttribute("number-of-rows", Integer.toString(tableEditorPiece.getNumberOfRows()));
            element.setAttribute("number-of-columns", Integer.toString(tableEditorPiece.getNumberOfColumns()));
        } else if (eClass == TableCellEditorPiece.class) {
            TableCellEditorPiece tableCellEditorPiece = (TableCellEditorPiece)editorDefinitionPiece;
            element = addElement("table-cell", parentElement);
            element.setAttribute("row", Integer.toString(tableCellEditorPiece.getRow()));
            element.setAttribute("column", Integer.toString(tableCellEditorPiece.getColumn()));
            element.setAttribute("justification", tableCellEditorPiece.getJustification().toString());
            // -1 is the reader's default for a missing width, so skipping it keeps a cell that had
            // no width from gaining one.
            if (tableCellEditorPiece.getWidth()!=-1) {
                element.setAttribute("width", Integer.toString(tableCellEditorPiece.getWidth()));
            }
        } else if (eClass == ImagePanelEditorPiece.class) {
            element = addElement("image-panel", parentElement);
            ImagePanelEditorPiece imagePanelEditorPiece = (ImagePanelEditorPiece)editorDefinitionPiece;
            element.setAttribute("image-name", imagePanelEditorPiece.getDisplayNameKey());
            if (imagePanelEditorPiece.getBackgroundColor()!=null) {
                String backgroundColorText = Utility.convertColorToRGBValues(imagePanelEditorPiece.getBackgroundColor());
                element.setAttribute("background-color", backgroundColorText);
            }
        } else if (eClass == ImageFieldPiece.class) {
            // Only geometry and color go on this element. The wrapped property piece is written as
            // its child element through writeOutChildren, which matches the reader's rule of
            // exactly one child.
            element = addElement("image-field", parentElement);
            ImageFieldPiece imageFieldPiece = (ImageFieldPiece)editorDefinitionPiece;
            ImageFieldPiece.FieldInfo fieldInfo = imageFieldPiece.getFieldInfo();
            element.setAttribute("color", fieldInfo.getColorAsString());
            element.setAttribute("x-offset", Integer.toString(fieldInfo.getXOffSet()));
            element.setAttribute("y-offset", Integer.toString(fieldInfo.getYOffSet()));
            element.setAttribute("width", Integer.toString(fieldInfo.getWidth()));
            element.setAttribute("height", Integer.toString(fieldInfo.getHeight()));
        } else if (eClass == RadioButtonPiece.class) {
            element = addElement("radio-button", parentElement);
            RadioButtonPiece radioPiece = (RadioButtonPiece)editorDefinitionPiece;
            writeOutDisplayNameKey(element, radioPiece.getDisplayNameKey());
            element.setAttribute("target-path", radioPiece.getPropertyPath().getPath());
            element.setAttribute("target-attribute", radioPiece.getPropertyPath().getAttribute());
            element.setAttribute("trigger-value", radioPiece.getTriggerValue());
            writeOutHelpID(element, radioPiece);
            // This attribute is emitted only when overrides are disallowed, and then its value is
            // always "true". The reader defaults it to false, which restores the overridable
            // state.
            if (!radioPiece.isValueSetOverridable()) {
                element.setAttribute("overrides-disallowed", Boolean.toString(
                        !radioPiece.isValueSetOverridable()));
            }
            writeOutExternalName(radioPiece.getExternalName(), element);
            if (radioPiece.isReadOnlyMarkable()) {
                JDomUtility.setAttributeAsBoolean(element, "is-read-only-markable", true);
            }
        } else {
            // An unhandled class only prints a message. element stays null, so writeOutChildren
            // skips the children, and the conditional writer receives a null element.
            System.out.println("Unknown EditorDefinitionComponent class: " + eClass);
        }
        // Conditional info is written onto the piece's own element before its children, so those
        // attributes belong to this element and not to a child.
        writeOutConditionallyShownInfo(editorDefinitionPiece, element);
        writeOutChildren(editorDefinitionPiece, element);   // the children map to components
    }

    /**
     * Writes the include element shared by the plain, math and multistate property pieces and
     * returns it so callers can add more attributes. Optional attributes are written only when
     * they differ from the reader's defaults or are non-null. This keeps the output small while
     * reading back to the same values.
     */
    private static Element writeOutPropertyDisplayedFieldPiece(PropertyDisplayedFieldPiece propertyDisplayedFieldPiece,
                                                               Element parentElement) {
        Element element = addElement("include", parentElement);
        Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
        element.setAttribute("target-path", propertyPath.getPath());
        element.setAttribute("target-attribute", propertyPath.getAttribute());
        EditorType editorType = propertyDisplayedFieldPiece.getEditorType();
        // getText must produce a string that EditorType.getEditorType accepts on read, or the
        // piece cannot be rebuilt.
        element.setAttribute("editor-type", editorType.getText());
        Object editorHint = propertyDisplayedFieldPiece.getEditorHint();
        if (editorHint!=null) {     // not all editors have hints
            String editorHintAsString = editorType.convertHintObjectToString(editorHint);
            // When the hint object has no string form, no editor-hint attribute is written, and on
            // read the editor type converts a null hint string.
            if (editorHintAsString!=null) {     // not all hints have human-readable representations/mappings
                element.setAttribute("editor-hint", editorHintAsString);
            }
        }
        writeOutExternalName(propertyDisplayedFieldPiece.getExternalName(), element);
        writeOutHelpID(element, propertyDisplayedFieldPiece);
        if (!propertyDisplayedFieldPiece.isValueSetOverridable()) {
            element.setAttribute("overrides-disallowed", Boolean.toString(
                    !propertyDisplayedFieldPiece.isValueSetOverridable()));
        }
        if (propertyDisplayedFieldPiece.isDesignTimeEditableOnly()) {
            element.setAttribute("design-time-editable-only", "true");
        }
        if (propertyDisplayedFieldPiece.isReadOnlyMarkable()) {
            JDomUtility.setAttributeAsBoolean(element, "is-read-only-markable", true);
        }
        EditorType overrideRuleEditorType = propertyDisplayedFieldPiece.getOverrideRuleEditorType();
        // Only the rule's editor type name is written here. The reader uses it to pick the type
        // and then reads the rule's details from this same element.
        if (overrideRuleEditorType!=null) {
            element.setAttribute("rule", overrideRuleEditorType.getText());
        }

        if (propertyDisplayedFieldPiece.getCustomDisplayedFieldClass()!=null) {
            element.setAttribute("displayed-field-class", propertyDisplayedFieldPiece.getCustomDisplayedFieldClass());
        }
        return element;
    }

    /**
     * Skips null so that no attribute with a null value is created. The reader then sees a missing
     * external-name as null.
     */
    private static void writeOutExternalName(String externalName, Element element) {
        if (externalName==null) {
            return;
        }
        element.setAttribute("external-name", externalName);
    }

    /**
     * Help id is optional. A null value leaves the attribute out, and the reader returns null for
     * it.
     */
    private static void writeOutHelpID(Element element, Helpable helpable) {
        if (helpable.getHelpID()==null) {
            return;
        }
        element.setAttribute("help-id", helpable.getHelpID());
    }

    /**
     * A null key leaves display-name-key out, which the reader turns back into null.
     */
    private static void writeOutDisplayNameKey(Element element, String displayNameKey) {
        if (displayNameKey!=null) {
            element.setAttribute("display-name-key", displayNameKey);
        }
    }

    private static void writeOutConditionallyShownInfo(EditorDefinitionPiece editorDefinitionPiece,
                                                       Element element) {
        // Pieces that cannot be shown conditionally get no conditional attributes at all, whatever
        // their element.
        if (!(editorDefinitionPiece instanceof ConditionallyShownPiece)) return;
        ConditionallyShownPiece conditionallyShownPiece = (ConditionallyShownPiece)editorDefinitionPiece;
        conditionalReaderWriter.writeConditional(conditionallyShownPiece.getConditionallyShownInfo(), element);
    }

    /**
     * Writes child pieces in list order under parentElement, which gives a pre-order walk of the
     * tree together with writeOutSingleEditorDefinitionPiece. A null parent means the piece's
     * class had no branch, so its whole subtree is skipped.
     */
    private static void writeOutChildren(EditorDefinitionPiece editorDefinitionPiece,
                                         Element parentElement) {
        if (parentElement==null) {
            return;
        }
        for (Iterator iterator = editorDefinitionPiece.getChildPieces().iterator(); iterator.hasNext();) {
            EditorDefinitionPiece childEditorDefinitionPiece = (EditorDefinitionPiece)iterator.next();
            writeOutSingleEditorDefinitionPiece(childEditorDefinitionPiece, parentElement);
        }
    }

    /**
     * Creates the element and attaches it to the parent at once, so every element returned here is
     * already in the tree before any attributes are set on it.
     */
    private static Element addElement(String name, Element parentElement) {
        Element element = new Element(name);
        parentElement.addContent(element);
        return element;
    }

    /**
     * Null values are skipped, so an optional attribute is left out instead of being written
     * empty.
     */
    private static void writeOutIfNotNull(Element element, String attribute, String value) {
        if (value==null) return;
        element.setAttribute(attribute, value);
    }
}
