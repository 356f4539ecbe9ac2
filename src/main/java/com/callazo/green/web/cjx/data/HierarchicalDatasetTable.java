/*
 * Holds a table node whose DOM element has two children: a clone element and a data element. Each
 * holds row elements whose user data is the HierarchicalDatasetRow object. Rows enter the data
 * element through append, which chains each row's sibling id to the row before it. They can be
 * found by id, by a value's text or by position. Sorting takes three steps: addSorter registers a
 * comparator per value id, then setCurrentSort or addCurrentSort picks the active keys in priority
 * order, then sort() reorders the data element with an InternalRowComparator and rewrites every
 * row's sibling attribute to match the new order.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.tree.AbstractElement;
import org.dom4j.util.UserDataElement;
import org.jaxen.SimpleVariableContext;

public class HierarchicalDatasetTable extends HierarchicalDatasetNode {
    private static final CJTrace trace = new CJTrace(HierarchicalDatasetTable.class);

    /**
     * Clone rows are kept apart from data rows; both elements are built in the constructor as
     * children of the inherited domElement, so they exist for the table's whole life.
     */
    AbstractElement cloneElement;
    AbstractElement dataElement;
    InternalRowComparator.SortOrder currentSortOrder = InternalRowComparator.SortOrder.ascending;
    /**
     * Comparators registered by addSorter, keyed by value id; a later registration for the same id
     * replaces the earlier one.
     */
    Map<String,Comparator> valueIdToClassMap = new HashMap<String,Comparator>();
    /**
     * Active sort keys in priority order, rebuilt by the setCurrentSort and addCurrentSort methods
     * and read by sort(), which does nothing while this list is empty.
     */
    List<InternalRowComparator.ComparatorEntry> currentOrderedValueComparators = new ArrayList<InternalRowComparator.ComparatorEntry>();
    /**
     * Only stored and reported here; hasIndexedColumn treats null as having no index.
     */
    String indexedColumn;

    protected HierarchicalDatasetTable(HierarchicalDataset creator) {
        super(creator, HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString());

        cloneElement = new UserDataElement(HierarchicalDatasetDescriptor.CLONE_ELEMENT.toString());
        domElement.add(cloneElement);

        dataElement = new UserDataElement(HierarchicalDatasetDescriptor.DATA_ELEMENT.toString());
        domElement.add(dataElement);
    }

    /**
     * Add a row to the data element, after the current last row.
     */
    public void append(HierarchicalDatasetRow aRow) {
        // The sibling is read before the add, so it names the previous last row: with rows r1 and
        // r2, appending r3 sets its sibling to r2. On an empty table the first row's sibling is
        // left unset.
        List<Element> rows = dataElement.elements();
        // Set this row to follow the last row in the collection.
        if(rows.size() > 0) {
            String sibId = rows.get(rows.size() - 1).attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
            aRow.setSibling(sibId);
        }

        dataElement.add(aRow.getElement());
    }

    /**
     * Add a row to the clone element.
     */
    public void appendClone(HierarchicalDatasetRow aRow) {
        // Clone rows get no sibling link and are not seen by the find, sort or count methods,
        // which all read the data element.
        cloneElement.add(aRow.getElement());
    }

    public void appendAfter(HierarchicalDatasetCell appendAfterMe, HierarchicalDatasetCell appendMe) {
        super.appendAfter(appendAfterMe, appendMe);
    }

    public void setId(String id) {
        domElement.addAttribute(HierarchicalDatasetDescriptor.ID_ATTR.toString(), id);
    }

    public String getId() {
        return domElement.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
    }

    public String getIndexedColumn() {
        return indexedColumn;
    }

    public void setIndexedColumn(String indexedColumn) {
        this.indexedColumn = indexedColumn;
    }

    public boolean hasIndexedColumn() {
        return indexedColumn != null;
    }

    public AbstractElement getCloneElement() {
        return cloneElement;
    }

    public AbstractElement getDataElement() {
        return dataElement;
    }

    public void setCurrentSortOrderAscending() {
        setCurrentSortOrder(InternalRowComparator.SortOrder.ascending);
    }

    public void setCurrentSortOrderDescending() {
        setCurrentSortOrder(InternalRowComparator.SortOrder.descending);
    }

    public void setCurrentSortOrder(InternalRowComparator.SortOrder currentSortOrder) {
        this.currentSortOrder = currentSortOrder;
    }

    public HierarchicalDatasetRow createRow(String rowId) {
        return owner.createRow(rowId);
    }

    public HierarchicalDatasetRow createCloneRow(String cloneRowId) {
        return owner.createCloneRow(cloneRowId);
    }

    public HierarchicalDatasetRow findHdsRow(String rowId) {
        if(rowId != null) {
            // Linear scan over the data element's children; the row object is recovered from each
            // element's user data. Returns null for a null id or when no row matches.
            List<Element> elements = dataElement.elements();
            for( Element element : elements ) {
                String id = element.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
                if(rowId.equals(id)) {
                    return (HierarchicalDatasetRow) element.getData();
                }
            }
        }
        return null;
    }

    public HierarchicalDatasetRow findHdsRowByValue(String valueId, String text) {
        if(text == null) {
            return null;
        }

        // The values are bound as XPath variables rather than pasted into the expression.
        String xpathStrExpression = HierarchicalDatasetDescriptor.ROW_ELEMENT +
            "/" + HierarchicalDatasetDescriptor.VALUE_ELEMENT + "[@id=$valueId and text()=$text]";
        SimpleVariableContext variables = new SimpleVariableContext();
        // String.valueOf turns a null valueId into the text "null" instead of failing.
        variables.setVariableValue("valueId", String.valueOf(valueId));
        variables.setVariableValue("text", text);
        // The first matching VALUE in document order wins, and its parent ROW element's user data
        // is returned as the row.
        Element cellElement = getSingleNodeByXpath(xpathStrExpression, variables);
        if(cellElement == null) {
            return null;
        }

        Element rowElement = cellElement.getParent();
        return rowElement != null ? (HierarchicalDatasetRow) rowElement.getData() : null;
    }

    public HierarchicalDatasetRow findHdsRowByPosition(int position) {
        List elementList = dataElement.elements();
        // Indexes all child elements of the data element, not only the ROW elements that rowCount
        // counts; position is zero-based and List.get rejects one outside the list.
        Element rowElement = (Element)elementList.get(position);
        return (HierarchicalDatasetRow)rowElement.getData();
    }
    
    private Element getSingleNodeByXpath(String xpathExpr, SimpleVariableContext variables){
    	// select the first matching element below the data element
        XPath xpathSelector = DocumentHelper.createXPath(xpathExpr);
        xpathSelector.setVariableContext(variables);
        Element someElement = (Element) xpathSelector.selectSingleNode( dataElement );
        return someElement;
    }

    public void sort() {
        // With no active keys, the rows and their sibling attributes are left untouched.
        if(currentOrderedValueComparators.size() > 0) {
            List<Node> content = dataElement.content();
            List<Element> sortedRows = (List<Element>)(List)content;
            // Sorts the list returned by content() with a comparator that takes its own copy of
            // the active keys and the current order.
            Collections.sort(sortedRows, new InternalRowComparator(this, currentOrderedValueComparators,
                    currentSortOrder));

            // Now, fill in all the sibling attributes.
            String prev = null;
            // Walks the content again so each row's sibling is the id of the row now before it:
            // rows sorted to A, B, C get null, A and B.
            for(Iterator<Node> iterator = dataElement.content().iterator(); iterator.hasNext();) {
                Element nextNode = (Element)iterator.next();
                nextNode.addAttribute(HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(), prev);
                prev = nextNode.attributeValue(HierarchicalDatasetDescriptor.ID_ATTR.toString());
            }
        }
    }

    public void addSorter(String valueId, String classNamePath) {
        try {
            // The class is loaded by name and built with its no-argument constructor; each of the
            // three caught failures leaves the map unchanged and is logged only when trace.general
            // is set.
            Class comparatorClass = Class.forName(classNamePath);
            Object comparatorInstance = comparatorClass.newInstance();
            valueIdToClassMap.put(valueId, (Comparator)comparatorInstance);
        } catch (ClassNotFoundException e) {
            if (trace.general) {
               trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        } catch (IllegalAccessException e) {
            if (trace.general) {
               trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        } catch (InstantiationException e) {
            if (trace.general) {
               trace.error("Failed to add a sorter mapping - valueId=[" + valueId + "] classNamePath=[" + classNamePath + "]", e);
            }
        }
    }

    public void addSorter(String valueId, Comparator comparitor) {
        valueIdToClassMap.put(valueId, comparitor);
    }

    public void setCurrentSort(String valueId) {
        // Clearing first means an unregistered id leaves no active keys, so the next sort() does
        // nothing.
        currentOrderedValueComparators.clear();
        if(valueIdToClassMap.get(valueId) != null) {
            currentOrderedValueComparators.add(new InternalRowComparator.ComparatorEntry(valueId, valueIdToClassMap.get(valueId)));
        }
    }

    public void setCurrentSort(String[] valueIds) {
        currentOrderedValueComparators.clear();
        // Array order becomes key priority; unregistered ids are skipped without leaving a gap, so
        // later keys move up.
        for(int i=0;i < valueIds.length;i++) {
            String valueId = valueIds[i];
            if(valueIdToClassMap.get(valueId) != null) {
                currentOrderedValueComparators.add(new InternalRowComparator.ComparatorEntry(valueId, valueIdToClassMap.get(valueId)));
            }
        }
    }

     public void addCurrentSort(QueryParameters parms) {
        // Takes the value_id parameters nested in the first command parameter, in document order,
        // as the ordered sort keys; getParameters sets that command element as each returned
        // parameter's parent, which makes the nested lookup work.
        QueryParameter[] sortParms = parms.getParameters("command");
        QueryParameter[] valueIdParms = sortParms[0].getParameters("value_id");
        currentOrderedValueComparators.clear();
        for(int i=0;i < valueIdParms.length;i++) {
            QueryParameter valueIdParm = valueIdParms[i];
            String valueId = valueIdParm.getValue();
            if(valueIdToClassMap.get(valueId) != null) {
                InternalRowComparator.ComparatorEntry entry = new InternalRowComparator.ComparatorEntry(valueId, valueIdToClassMap.get(valueId));
                currentOrderedValueComparators.add(entry);
            }
        }
    }

    public int rowCount() {
        // Counts only the ROW children of the data element.
        return dataElement.elements(    HierarchicalDatasetDescriptor.ROW_ELEMENT.toString()).size();
    }
}
