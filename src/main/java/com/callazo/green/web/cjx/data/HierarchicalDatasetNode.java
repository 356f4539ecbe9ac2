package com.callazo.green.web.cjx.data;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.UserDataElement;

/**
 * A Hierarchical Dataset XML Node
 */
public abstract class HierarchicalDatasetNode {

    protected LinearHdsMapEntry dataSourceMapping;

    protected HierarchicalDataset owner = null;
    protected Element domElement = null;

    protected HierarchicalDatasetNode(HierarchicalDataset owner, String nodeName) {
        this.owner = owner;
        // UserDataElement lets the element carry a reference back to this node.
        this.domElement = new UserDataElement(nodeName);
        // important for the lookup in translation/mapping between domElement and model object
        this.domElement.setData(this);
    }

    public void remove() {
        if(domElement.getParent() != null) {
            domElement.getParent().remove(domElement);
        }
    }

    /**
     * Inserts directly after afterNode among this element's content. Nothing is inserted when
     * afterNode is not a child.
     */
    protected void appendAfter(HierarchicalDatasetNode afterNode, HierarchicalDatasetNode nodeToAppend) {
        List children = domElement.content();
        int afterIndex = children.indexOf(afterNode.domElement);
        if(afterIndex >= 0) {
            children.add(afterIndex+1, nodeToAppend.domElement);
        }
    }

    protected org.dom4j.Element getElement() {
        return domElement;
    }

    public void setDataSourceMapping(LinearHdsMapEntry key) {
        key.setHdsNode(this);
        this.dataSourceMapping = key;
    }

    public LinearHdsMapEntry getDataSourceMapping() {
        return dataSourceMapping;
    }

    public String asPrettyXml() {
        return owner.asPrettyXml(domElement);
    }

    public String asXmlString() {

        // The compact format built here is not passed to the writer below, so the writer's default
        // format applies.
        OutputFormat outformat = OutputFormat.createCompactFormat();
        outformat.setTrimText(false);

        StringWriter xmlSw = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(xmlSw);

        try {
            xmlWriter.write(domElement);
            xmlWriter.flush();
        }
        catch (IOException e) {
            // An I/O failure is reported as this marker string rather than thrown.
            return "</ERROR reason=\"IOEXCEPTION\">";
        }

        return xmlSw.toString();
    }

    /**
     * Writes "true" or removes the attribute, so absence means false.
     */
    protected void setAttributeIfTrueRemoveIfFalse(String attrName, boolean attrValue) {
        if(attrValue == true) {
            domElement.addAttribute(attrName, Boolean.toString(attrValue));
        } else {
            Attribute someAttr = domElement.attribute(attrName);
            if(someAttr != null) {
                someAttr.detach();
            }
        }
    }

    /**
     * Writes "false" or removes the attribute, so absence means true; isSelectable relies on this
     * default.
     */
    protected void setAttributeIfFalseRemoveIfTrue(String attrName, boolean attrValue) {
        if(attrValue == false) {
            domElement.addAttribute(attrName, Boolean.toString(attrValue));
        } else {
            Attribute someAttr = domElement.attribute(attrName);
            if(someAttr != null) {
                someAttr.detach();
            }
        }
    }

    public void setChanged(boolean markChanged) {
        setAttributeIfTrueRemoveIfFalse(HierarchicalDatasetDescriptor.CHANGED.toString(), markChanged);
    }

    public boolean getChanged() {
        String hasChanged = domElement.attributeValue(HierarchicalDatasetDescriptor.CHANGED.toString());
        // Any value other than exactly "true", including "TRUE", reads as false.
        return (hasChanged == null) ? false : ("true".equals(hasChanged));
    }

    /**
     * Sets the passed in attribute on the linked domElement (of the model object calling).
     * If the value is null, the attribute is removed
     * @param attrName Attribute's name to do the ensuring for
     * @param attrValue Attribute's value to do the ensuring for
     */
    protected void setAttributeRemoveIfNull(String attrName, String attrValue) {
        if(attrValue != null) {
            domElement.addAttribute(attrName, attrValue);
        } else {
            Attribute someAttr = domElement.attribute(attrName);
            if(someAttr != null) {
                someAttr.detach();
            }
        }
    }

}
