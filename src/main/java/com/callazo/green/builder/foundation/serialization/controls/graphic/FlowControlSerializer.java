package com.callazo.green.builder.foundation.serialization.controls.graphic;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.cell.FlowCellMatrix;
import com.callazo.green.builder.foundation.entities.controls.matrix.CellMatrix;
import com.callazo.green.builder.foundation.entities.controls.matrix.Row;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.Cell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.CharacterCell;
import com.callazo.green.builder.foundation.entities.controls.matrix.cell.ControlCell;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.table.CellPosition;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Class for serializing FlowControl objects.
 */
public class FlowControlSerializer implements ControlSerializer {

    /**
     * Reads the CJV element into the given flow control: sets its control-level attributes and traits,
     * then fills its flow content from the child elements.
     *
     * @param controlElement element containing the control
     * @param view the view
     * @param inSerializer the serializer
     * @param newControl this may be a new unsaved FlowControl
     * @param parentRegion passed down from the containing view or another flow container
     * @param lookup the language lookup
     * @return The full FlowControl object
     */
    @Override
    public Control serializeIn(Element controlElement, View view, InSerializer inSerializer, Control newControl,
                               Rectangle parentRegion, LanguageInfo lookup) {

        // The cast assumes the librarian only routes FlowControl instances here; any other Control
        // type fails with a ClassCastException.
        FlowControl newFlow = (FlowControl) newControl;

        //set each control-level attribute
        //id
        newFlow.setId(CJVSerializer.getAttributeValue(controlElement, "id"));

        // Each attribute below falls back to the control's current value when the element omits
        // it, so defaults come from the new FlowControl, not from this class.
        FlowControlAttributes flowAttributes = newFlow.getAttributes();

        //horizontal-alignment
        flowAttributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.getHorizontalAlignment(
                CJVSerializer.getAttributeValue(controlElement, "horizontal-alignment",
                        flowAttributes.getHorizontalAlignment().getName())));

        //vertical-alignment
        flowAttributes.setVerticalAlignment(FlowControlAttributes.VerticalAlignment.getVerticalAlignment(
                CJVSerializer.getAttributeValue(controlElement, "vertical-alignment",
                        flowAttributes.getVerticalAlignment().getName())));

        //text wrapping
        flowAttributes.setWrapping(FlowControlAttributes.Wrapping.getWrapping(CJVSerializer.getAttributeValue(
                controlElement, "text-wrap", flowAttributes.getWrapping().getName())));

        //background color
        String colorString = CJVSerializer.getAttributeValue(controlElement, "color", null);
        // The alpha is applied only when a color is present; an alpha attribute without a color is
        // ignored, and a non-numeric alpha throws NumberFormatException.
        if (colorString != null) {
            String alphaString = CJVSerializer.getAttributeValue(controlElement, "color-alpha", null);
            if (alphaString != null) {
                flowAttributes.setBackgroundAlpha(Integer.parseInt(alphaString));
            }
            // Color.decode accepts decimal, "0x" or "#" hex and octal forms; any other text throws
            // NumberFormatException and aborts the read. The decoded color is opaque, so it takes
            // the alpha read above.
            Color color = Color.decode(colorString);
            flowAttributes.setBackgroundColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), flowAttributes.getBackgroundAlpha()));
            flowAttributes.setUseBackgroundColor(true);
        }

        //default width/height
        int defaultWidth = CJVSerializer.getAttributeValue(controlElement, "width",
                FlowControl.DEFAULT_FLOW_SIZE.width);
        // Only the size is read here; the rectangle's x and y start at 0, so placement must be set
        // elsewhere.
        int defaultHeight = CJVSerializer.getAttributeValue(controlElement, "height",
                FlowControl.DEFAULT_FLOW_SIZE.height);
        newFlow.setBounds(new Rectangle(defaultWidth, defaultHeight));

        //border, only if a border color is given
        String borderColor = CJVSerializer.getAttributeValue(controlElement, "border-color", null);
        // A missing border-color means no border at all, even if border-width is present;
        // serializeOut omits both when the control sits inside a container.
        if (borderColor != null) {
            flowAttributes.setBorderColor(Color.decode(borderColor));
            flowAttributes.setUseBorder(true);
            int borderWidth = CJVSerializer.getAttributeValue(controlElement, "border-width", 1);
            flowAttributes.setBorderThickness(borderWidth);
        }

        //send edited attributes to flow control
        newFlow.setAttributes(flowAttributes, false);

        //editable defaults to the control's current setting
        newFlow.setEditable(CJVSerializer.getAttributeValue(controlElement, "editable", newFlow.isEditable()));

        //locked is false by default
        newFlow.setLocked(CJVSerializer.getAttributeValue(controlElement, "is-locked", false));

        //first set the default Style trait on the flow
        Style style = view.getViewsDefaultStyle();
        // Order matters: the default Style must be set before the assigned traits are read, so
        // that a serialized Style trait replaces it.
        newFlow.setTraitWithoutRenderingPreview(Style.class, style, view);

        //deserialize the traits, call this after setting the default style trait so that if there's a
        //style trait assigned, the value that's deserialized in replaces the default style instance
        Trait[] traitArray = TraitDirectorsDirector.serializeInTraits(controlElement, view);
        newFlow.setAssignedTraits(traitArray);

        // Content is read after the traits so that populateContents sees the final Style for its
        // CharacterCells.
        populateContents(newFlow, controlElement, view, inSerializer, parentRegion);
        newFlow.renderPreview(view);
        return newFlow;
    }

    /*
    * Helper method to set the cell values on the newly created FlowControl.
    */
    private void populateContents(FlowControl newFlow, Element contentContainer, View view,
        InSerializer serializer, Rectangle parentRegion) {
        // Every child element is treated as flow content, either a text run or a nested control.
        List controlList = contentContainer.getChildren();

        //we walk along the flow, connecting inline controls and previously deserialized controls(added to the matrix)
        //Deserialized Controls are ControlCells in the matrix, InlineTextControls are represented
        //as a string of CharacterCells in the matrix

        CellPosition currentCell = new CellPosition(0, 0);
        // With no children the matrix stays empty with zero rows; otherwise exactly one row is
        // added up front for position 0,0.
        FlowCellMatrix innerContent = new FlowCellMatrix();
        Style flowStyle = (Style) newFlow.getTrait(Style.class);
        // newLinePos > -1 carries a pending line break from the last text element into the next
        // iteration.
        int newLinePos = -1;
        //start with 1 row, we start at 0,0 below.
        if (controlList.size() > 0) {
            innerContent.addRow();
        }
        for (int i = 0; i < controlList.size(); i++) {

            //advance to the next row
            if (newLinePos > -1) {
                // The break is applied lazily at the start of the next child, so a trailing "\n"
                // on the last child adds no empty row.
                currentCell.row++;
                // getRow is called only for its effect of making the next row exist before cells
                // are added to it.
                innerContent.getRow(currentCell.row);
                currentCell.column = 0;
                newLinePos = -1;
            }
            Element inlineElement = (Element) controlList.get(i);
            //if the Character cells were previously created as a StringBuffer on a flow child, re-create the
            //associated CharacterCells.
            if ((new Boolean(inlineElement.getAttributeValue("flow-entity-created"))).booleanValue()) {
                List characters = inlineElement.getChildren();
                for (int k = 0; k < characters.size(); k++) {
                    Element character = (Element) characters.get(k);
                    String characterText = character.getText();
                    // The search is for the two characters backslash and 'n', which serializeOut
                    // writes in place of a real line break; text after the first marker in a
                    // character element is dropped.
                    newLinePos = characterText.indexOf("\\n");
                    char[] textArray = new char[0];
                    if (newLinePos > -1) {
                        // For "ab\n" newLinePos is 2 and only "ab" is added; for "\n" alone
                        // nothing is added but the row still advances.
                        if (newLinePos > 0) {//if the line starts with a "\n" ignore adding a character.
                            textArray = characterText.substring(0, newLinePos).toCharArray();
                        }
                    } else {
                        textArray = characterText.toCharArray();
                    }
                    for (char aTextArray : textArray) {
                        innerContent.addCell(aTextArray, flowStyle, currentCell);
                        currentCell.column++;
                    }
                }
            }
            else {
                //it's a ControlCell, read in the child control and add it to the flow matrix.
                Control inlineControl = serializer.readInControl(inlineElement, view, parentRegion, true);
                // Nested controls take one column each, like a single character.
                innerContent.addCell(inlineControl, newFlow, currentCell);
                currentCell.column++;
            }
        }
        //now we have a cell matrix containing all the flow children, pass it to the flow control
        newFlow.setCellValues(innerContent);
    }


    /**
     * Creates an Element holding the data from this FlowControl.
     *
     * @param parent Element parent
     * @param control FlowControl object being serialized out
     * @param view View being serialized out
     * @param serializer the serializer
     *
     * @return Element with the serialized flow control data
     */
    @Override
    public Element serializeOut(Element parent, Control control, View view, OutSerializer serializer) {
        FlowControl flowControl = (FlowControl) control;
        // The element name must match the "flow-layout" key the librarian maps back to FlowControl
        // when reading.
        Element newChild = new Element("flow-layout", CJVSerializer.XMLNS);

        //ID
        if (flowControl.getId() != null) {
            CJVSerializer.setAttributeValue(newChild, "id", flowControl.getId());
        }

        //isLocked
        CJVSerializer.setAttributeValue(newChild, "is-locked", flowControl.isLocked());
        //horizontal-alignment
        CJVSerializer.setAttributeValue(newChild, "horizontal-alignment",
                flowControl.getAttributes().getHorizontalAlignment().getName());

        //vertical-alignment
        CJVSerializer.setAttributeValue(newChild, "vertical-alignment",
                flowControl.getAttributes().getVerticalAlignment().getName());

        //text wrapping
        CJVSerializer.setAttributeValue(newChild, "text-wrap", flowControl.getAttributes().getWrapping().getName());

        //background color
        if (flowControl.getAttributes().getUseBackgroundColor()) {
            Color backgroundColor = flowControl.getAttributes().getBackgroundColor();
            int alpha = flowControl.getAttributes().getBackgroundAlpha();
            // Alpha is written before color, matching the read side, which only looks at alpha
            // when color exists.
            CJVSerializer.setAttributeValue(newChild, "color-alpha", Integer.toString(alpha));
            CJVSerializer.setAttributeValue(newChild, "color", Style.convertColorToString(backgroundColor));
        }

        //don't include border color or border width if the control is contained by a container control.
        if (!control.isInsideContainer() && flowControl.getAttributes().getUseBorder()) {
            // Border data is written only for a control outside a container with its border
            // enabled; reading treats a missing border-color as no border.
            CJVSerializer.setAttributeValue(newChild, "border-width", flowControl.getAttributes().getBorderThickness());
            CJVSerializer.setAttributeValue(newChild, "border-color",
                    Style.convertColorToString(flowControl.getAttributes().getBorderColor()));
        }

        //default width/height
        CJVSerializer.setAttributeValue(newChild, "width", flowControl.getBounds().width);
        CJVSerializer.setAttributeValue(newChild, "height", flowControl.getBounds().height);
        
        //editable or not
        CJVSerializer.setAttributeValue(newChild, "editable", flowControl.isEditable());

        //Traits
        TraitDirectorsDirector.serializeOutTraits(newChild, flowControl.getAssignedTraits());
        // These calls pass the flow's own version numbers to the out-serializer before the
        // children are written.
        serializer.setVersionSupportingAllFeatures(flowControl.getVersion().getVersion());
        serializer.setMinimumRequiredVersion(flowControl.getVersion().getMinimumRequiredVersion());
        serializeOutContent(flowControl, newChild, view, serializer);
        return newChild;
    }

    /*
    * Helper method to serialize the flow content.  Runs of text are wrapped into InlineTextControls for CJV.
    */
    private void serializeOutContent(FlowControl newFlow, Element parent, View view, OutSerializer outSerializer) {

        // The unwrapped matrix is used, so each row is a line ended by an explicit break, not a
        // soft wrap.
        CellMatrix flowMatrix = newFlow.getUnwrappedCellValues();
        List<Control> controls = getControlContents(flowMatrix, newFlow, view);
        for (Control control : controls) {
            outSerializer.writeOutEntity(parent, control, view);
        }
    }

    /*
    * Helper method to create an InLine text control wrapping a string.
    * Several of these wrapped strings are serialized as child Elements
    * of the contentContainer Element.
    */
    private InlineTextControl getInlineTextControl(String characterBuffer, FlowControl flowControl, View view,
                                                   int instanceCounter) {
        // These text controls exist only in the output; they are built anew on every write and
        // never added to the flow itself.
        InlineTextControl textControl = new InlineTextControl();
        textControl.setValue(view.getLanguageFontRelation().getLocale(), characterBuffer);
        textControl.setChildOfFlow(true);
        textControl.setTrait(Style.class, flowControl.getTrait(Style.class), view);
        //define the inlineTextControl's id as the flowId concatenated with a counter
        textControl.setId(flowControl.getId() + "_text_child" + instanceCounter);
        return textControl;
    }

    /*
    * Helper method to replace any characters in our unwrapped matrix with InlineTextControls wrapping each String
    * of characters.
    */
    private List<Control> getControlContents(CellMatrix flowMatrix, FlowControl flowControl, View view) {
        List<Control> contents = new ArrayList<Control>();
        int countOfTextControls = 0;
        // Consecutive characters in a row join into one text control, split at each nested
        // control; for the row a, b, [ctrl], c this yields "ab", ctrl, "c".
        for (Row row : flowMatrix) {
            StringBuffer tempControlBuffer = new StringBuffer();
            for (Cell cell : row) {
                if (cell instanceof CharacterCell) {
                    tempControlBuffer.append(((CharacterCell) cell).getCharacter());
                }
                else {
                    // The text so far is flushed before the control so document order matches flow
                    // order.
                    if (tempControlBuffer.length() > 0) {
                        contents.add(getInlineTextControl(tempControlBuffer.toString(), flowControl,
                                view, countOfTextControls++));
                        tempControlBuffer = new StringBuffer();
                    }
                    // Any cell that is not a CharacterCell is assumed to be a ControlCell; other
                    // cell types fail the cast.
                    contents.add(((ControlCell)cell).getControl());
                }
            }

            // if we're on the final Row of the whole flow, don't add the '\n' characters.
            if (row != flowMatrix.getRow(flowMatrix.size() - 1)) {
                // This writes the two characters backslash and 'n', which populateContents reads
                // as the row break.
                tempControlBuffer.append("\\n");
            }
            if (tempControlBuffer.length() > 0) {
                contents.add(getInlineTextControl(tempControlBuffer.toString(), flowControl, view,
                        countOfTextControls++));
            }
        }
        return contents;
    }
}
