/*
 * Reads a parsed CJV XML document into view data: its controls, its local variables and its
 * attachment info (background color, target size, action category and display name). Every element
 * lookup uses the CJVSerializer namespace. Controls come from screen/body/region elements. The
 * first child of each region names the control, and the registry returns a factory that builds a
 * reader for that element with the data inputter. Parsed controls collect in a list held by the
 * instance.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.addonsupport.viewbuilder.view.LocalVariable;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReader;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderFactory;
import com.callazo.green.builder.addonsupport.view.controls.ControlInfoReaderRegistry;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.JDomUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jdom.Document;
import org.jdom.Element;

public class CJVReader {
    private Document cjvDocument;
    /**
     * This element is found once, in the constructor. If the document lacks it, each
     * attachment-info read throws NullPointerException, which ViewFileBuilder turns into
     * InvalidViewFileException.
     */
    private Element attachmentInfoElement;
    private DataInputter dataInputter;
    private ControlInfoReaderRegistry controlInfoReaderRegistry;
    /**
     * readControls appends to this list and returns it. A second call on the same reader adds
     * every control again.
     */
    private List<ControlInfo> readControls = new ArrayList<>();

    public CJVReader(Document cjvDocument, DataInputter dataInputter, ControlInfoReaderRegistry controlInfoReaderRegistry) {
        this.cjvDocument = cjvDocument;
        this.dataInputter = dataInputter;
        this.controlInfoReaderRegistry = controlInfoReaderRegistry;

        this.attachmentInfoElement = locateAttachmentInfoElement();
    }

    public List<ControlInfo> readControls() {
        List<Element> controlElements = getControlElements();
        parseControls(controlElements);
        return readControls;
    }

    private List<Element> getControlElements() {
        // A missing screen or body element throws NullPointerException here. A body with no region
        // elements gives an empty control list.
        return cjvDocument.getRootElement().getChild("screen", CJVSerializer.XMLNS).getChild("body", CJVSerializer.XMLNS).getChildren("region", CJVSerializer.XMLNS);
    }

    private void parseControls(List<Element> regionElements) {
        for (Element regionElement : regionElements) {
            parseControl(regionElement);
        }
    }

    private void parseControl(Element regionElement) {
        Element controlElement = getControlElement(regionElement);
        ControlInfoReader reader = findControlInfoReader(controlElement);
        ControlInfo control = reader.parseControl();
        readControls.add(control);
    }

    private ControlInfoReader findControlInfoReader(Element controlElement) {
        String controlName = getControlName(controlElement);
        // The lookup key is the element's local name, without its namespace prefix.
        ControlInfoReaderFactory readerFactory = controlInfoReaderRegistry.findReaderFactory(controlName);
        return readerFactory.createReader(controlElement, dataInputter);
    }

    /**
     * Returns null for an empty region; getControlName then passes a null name on to the registry
     * lookup.
     */
    private Element getControlElement(Element regionElement) {
        List children = regionElement.getChildren();
        if (children.isEmpty()) {
            return null;
        }

        // Region is expected to include only one element: the control definition
        return (Element) children.get(0);
    }

    private String getControlName(Element controlElement) {
        if (controlElement == null)
            return null;
        return controlElement.getName();
    }

    public List<LocalVariable> readLocalVariables() {
        List<LocalVariable> results = new ArrayList<>();
        List<Element> localVariableElements = getLocalVariableElements();
        for (Element localVariableElement : localVariableElements) {
            results.add(readSingleLocalVariable(localVariableElement));
        }

        return results;
    }

    private List<Element> getLocalVariableElements() {
        // The local-variables element must be present. Each variable takes its name and type
        // attributes, and a missing attribute becomes null.
        return cjvDocument.getRootElement().getChild("local-variables", CJVSerializer.XMLNS).getChildren("variable", CJVSerializer.XMLNS);
    }

    private LocalVariable readSingleLocalVariable(Element localVariableElement) {
        String name = localVariableElement.getAttributeValue("name");
        String type = localVariableElement.getAttributeValue("type");

        return new LocalVariableImpl(name, type);
    }

    private Element locateAttachmentInfoElement() {
        return cjvDocument.getRootElement().getChild("attachment-info", CJVSerializer.XMLNS);
    }

    public Color readBackgroundColor() {
        Element backgroundColorElement = getChild(attachmentInfoElement, "background-color");
        String backgroundColorText = backgroundColorElement.getAttributeValue("value");
        // The value attribute's text is turned into a Color by Style.
        return Style.convertStringToColor(backgroundColorText);
    }

    public Dimension readTargetSize() {
        Element element = getChild(attachmentInfoElement, "target-resolution");
        // The value -1 is passed to getAttributeAsInt for both width and height.
        int width = JDomUtility.getAttributeAsInt(element, "width", -1);
        int height = JDomUtility.getAttributeAsInt(element, "height", -1);
        return new Dimension(width, height);
    }

    public String readActionCategory() {
        Element element = getChild(attachmentInfoElement, "action-category");
        return element.getAttributeValue("type");
    }

    public String readDisplayName() {
        // The display name comes from the type attribute of the instance element, not from a name
        // attribute.
        Element element = getChild(attachmentInfoElement, "instance");
        return element.getAttributeValue("type");
    }

    private Element getChild(Element parent, String childTagName) {
        return parent.getChild(childTagName, CJVSerializer.XMLNS);
    }

    /**
     * Every field is compared by reflection, including the document and the accumulated control
     * list. Two readers over the same document therefore differ once only one of them has read its
     * controls.
     */
    @Override
    public boolean equals(final Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
