/*
 * Wraps a dom4j row element and keeps row properties in that element's attributes, so the getters
 * and the serialized XML see the same state; the clone flag is the one exception. Setters return
 * the row for chaining. Cells and tables are attached by adding their DOM elements, and the
 * lookups find them again through the element-to-node link that the base constructor stores in
 * each element's data.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.web.cjx.CellNotFoundException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * A row node of type <NODE>
 */
public class HierarchicalDatasetRow extends HierarchicalDatasetNode {

    /**
     * Held only in this object; asXmlString writes domElement alone, so this flag never appears in
     * the XML.
     */
    private boolean clone = false;

    public boolean isClone(){
        return this.clone;
    }

    public HierarchicalDatasetRow setClone(boolean clone){
        this.clone = clone;
        return this;
    }

    protected HierarchicalDatasetRow(HierarchicalDataset creator) {
        // The base constructor creates the row element and stores this row as its data, which
        // getCell and the other lookups rely on.
        super(creator, HierarchicalDatasetDescriptor.ROW_ELEMENT.toString());
    }

    /**
     * Sets the id attribute of this row.
     * @param id ID of the row
     * @return Returns 'this'
     */
    public HierarchicalDatasetRow setId(String id) {
        // addAttribute overwrites an earlier id, so the row keeps a single id.
        domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
        return this;
    }

    public String getId() {
        return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }
    /**
     * Sets the clone id attribute of this row.
     * @param id clone ID of the row
     * @return Returns 'this'
     */
    public HierarchicalDatasetRow setCloneId(String id) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.CLONEID_ATTR.toString(), id);
        return this;
    }

    public String getCloneId() {
        return domElement.attributeValue(HierarchicalDatasetDescriptor.CLONEID_ATTR.toString());
    }

    public HierarchicalDatasetRow setSelectable(boolean selectable) {
        // Stored inverted: false writes selectable="false" and true removes the attribute, which
        // isSelectable reads back as true.
        setAttributeIfFalseRemoveIfTrue(HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString(), selectable);
        return this;
    }

    public boolean isSelectable() {
        String value = domElement.attributeValue(HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString());
        // An absent attribute, or any text other than exactly "false", reads as selectable;
        // "FALSE" gives true because the comparison is case-sensitive.
        return !"false".equals(value);
    }

    public HierarchicalDatasetRow setDelayed(boolean isDelayed) {
        // Unlike selectable, both values are written, so setDelayed(false) leaves delayed="false"
        // in the XML.
        domElement.addAttribute(HierarchicalDatasetDescriptor.DELAYED_ATTR.toString(), Boolean.toString(isDelayed));
        return this;
    }

    public HierarchicalDatasetRow setSibling(String nodeId) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(), nodeId);
        return this;
    }


    public boolean getDelayed() {
        String isDelayed = domElement.attributeValue(HierarchicalDatasetDescriptor.DELAYED_ATTR.toString());
        // Only the exact text "true" gives true; an absent attribute gives false.
        return (isDelayed == null) ? false : ("true".equals(isDelayed));
    }

    public HierarchicalDatasetRow setReadOnly(boolean isReadonly) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.READONLY_ATTR.toString(), Boolean.toString(isReadonly));
        return this;
    }

    public boolean getReadOnly() {
        String isReadonly = domElement.attributeValue(HierarchicalDatasetDescriptor.READONLY_ATTR.toString());
        // Same rule as getDelayed: only the exact text "true" gives true.
        return (isReadonly == null) ? false : ("true".equals(isReadonly));
    }

    /**
     * Only ADD and DELETE are stored as the row's action; any other value (or null)
     * removes the action attribute.
     * @param actionType the action to record
     * @return Returns 'this'
     */
    public HierarchicalDatasetRow setAction(HierarchicalDatasetDescriptor.ActionConstant actionType) {
        // Example: CHANGEREASON or NONE becomes null here, so an existing action attribute is
        // removed rather than overwritten.
        if (actionType != null &&
                (!actionType.equals(HierarchicalDatasetDescriptor.ADD) && !actionType.equals(HierarchicalDatasetDescriptor.DELETE))) {
            // we don't have a set action
            actionType = null;
        }

        if(actionType == null) {
            setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.ACTION.toString(), null);
        }
        else {
            setAttributeRemoveIfNull(HierarchicalDatasetDescriptor.ACTION.toString(), actionType.toString());
        }

        return this;
    }

    /**
     * Returns the shared static constant instances, and reads both an absent attribute and unknown
     * text as NONE, matching what setAction stores.
     */
    public HierarchicalDatasetDescriptor.ActionConstant getAction() {
        String action = domElement.attributeValue(HierarchicalDatasetDescriptor.ACTION.toString());

        if (action == null) {
            return HierarchicalDatasetDescriptor.NONE;
        } else if (action.equals(HierarchicalDatasetDescriptor.ADD.toString())) {
            return HierarchicalDatasetDescriptor.ADD;
        } else if (action.equals(HierarchicalDatasetDescriptor.DELETE.toString())) {
            return HierarchicalDatasetDescriptor.DELETE;
        }
        else {
            return HierarchicalDatasetDescriptor.NONE;
        }
    }

    public HierarchicalDatasetRow append(HierarchicalDatasetCell aCell) {
        // Adds at the end of the row's content, after any existing cells and tables.
        domElement.add(aCell.getElement());
        return this;
    }

    public HierarchicalDatasetRow append(HierarchicalDatasetTable aTable) {
        domElement.add(aTable.getElement());
        return this;
    }

    public HierarchicalDatasetRow appendAfter(HierarchicalDatasetCell appendAfterMe,
                                              HierarchicalDatasetCell appendMe) {
        // Nothing is inserted when appendAfterMe is not a direct child of this row.
        super.appendAfter(appendAfterMe, appendMe);
        return this;
    }

    public LinearHdsMapEntry getLinearMapEntryByIdOfChild(String cellId) {
        // the id is bound as an XPath variable so quotes in it can't alter the expression
        String xpathStrExpression = HierarchicalDatasetDescriptor.VALUE_ELEMENT +
                "[@" + HierarchicalDatasetDescriptor.ID_ATTR + "=$cellId]";
        XPath xpathSelector = DocumentHelper.createXPath(xpathStrExpression);
        SimpleVariableContext variables = new SimpleVariableContext();
        // String.valueOf turns a null cellId into the text "null", so that call looks for a cell
        // whose id is "null".
        variables.setVariableValue("cellId", String.valueOf(cellId));
        xpathSelector.setVariableContext(variables);

        // The relative path matches only direct value children, and the first one wins. A null
        // result means either no such cell or a cell whose mapping was never set.
        Element valueElement = (Element)xpathSelector.selectSingleNode(getElement());
        return (valueElement!=null) ?
                ((HierarchicalDatasetNode)valueElement.getData()).getDataSourceMapping() : null;
    }

    /**
     * The match is case-insensitive and covers only cell children, by their "id" attribute;
     * nested tables are skipped. A child with no id attribute throws NullPointerException.
     */
    public HierarchicalDatasetCell getCell(String cellId) throws CellNotFoundException {

        Element valueElement = null;
        
        // All child elements are walked, tables included, since tables carry ids too; the
        // instanceof check stops a table with the same id from matching.
        Iterator iterator = getElement().elementIterator();
        while(iterator.hasNext()) {
            Element element = (Element)iterator.next();
            Attribute idAttr = element.attribute("id");
            // For example, cellId "Qty" matches id="qty".
            if(idAttr.getValue().equalsIgnoreCase(cellId) && element.getData() instanceof HierarchicalDatasetCell) {
                valueElement = element;
                break;
            }
        }
        if(valueElement == null) {
            throw new CellNotFoundException(cellId);
        }

        // Only elements holding a cell can match, so the cast holds.
        return (HierarchicalDatasetCell)valueElement.getData();
    }

    public List<HierarchicalDatasetCell> getCells() {
        // Keeps document order and returns an empty list when the row has no cells; each value
        // child's data must be a cell for the cast to hold.
        List cells = getElement().elements(HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString());
        List<HierarchicalDatasetCell> hdscells = new ArrayList<HierarchicalDatasetCell>(cells.size());

        Iterator iterator = cells.iterator();
        while(iterator.hasNext()) {
            Element valueElement = (Element)iterator.next();
            hdscells.add((HierarchicalDatasetCell)valueElement.getData());
        }
        return hdscells;
    }

    public HierarchicalDatasetTable findNestedTable(String cellId) {

        // the id is bound as an XPath variable so quotes in it can't alter the expression
        String xpathStrExpression = HierarchicalDatasetDescriptor.TABLE_ELEMENT +
                "[@" + HierarchicalDatasetDescriptor.ID_ATTR + "=$cellId]";
        XPath xpathSelector = DocumentHelper.createXPath(xpathStrExpression);
        SimpleVariableContext variables = new SimpleVariableContext();
        variables.setVariableValue("cellId", String.valueOf(cellId));
        xpathSelector.setVariableContext(variables);
        // The XPath equality is case-sensitive, unlike getCell. When no direct table child
        // matches, valueElement is null and getData throws NullPointerException, so callers must
        // know the table exists.
        Element valueElement = (Element)xpathSelector.selectSingleNode(getElement());

        return (HierarchicalDatasetTable)valueElement.getData();
    }
}
