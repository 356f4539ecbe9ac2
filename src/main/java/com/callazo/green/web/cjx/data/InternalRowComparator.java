/*
 * Orders dataset row elements for HierarchicalDatasetTable.sort. Rows whose action is DELETE go
 * after all others. Rows in the same group are compared key by key with the listed comparators,
 * and the first non-zero result decides. The entry list is copied on construction, and descending
 * order negates only the key result.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.cjx.CellNotFoundException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Element;

class InternalRowComparator implements Comparator<Element> {
    private static final CJTrace trace = new CJTrace(InternalRowComparator.class);
    HierarchicalDatasetTable tableToSort;
    List<ComparatorEntry> currentOrderedValueComparators;
    SortOrder currentSortOrder;

    /**
     * Pairs a value id with the comparator applied to that cell's values.
     */
    protected static class ComparatorEntry {
        String valueId;
        Comparator valueComparator;

        public ComparatorEntry(String valueId, Comparator<HierarchicalDatasetCell> valueComparator) {
            this.valueId = valueId;
            this.valueComparator = valueComparator;
        }
    }

    protected static enum SortOrder {ascending, descending}

    public InternalRowComparator(HierarchicalDatasetTable tableToSort,
                                 List<ComparatorEntry> currentOrderedValueComparators, SortOrder currentSortOrder) {
        this.tableToSort = tableToSort;
        // Copied so that changing the table's active keys after construction cannot alter this
        // comparator's keys.
        this.currentOrderedValueComparators = new ArrayList<ComparatorEntry>(currentOrderedValueComparators);
        this.currentSortOrder = currentSortOrder;
    }

    /**
     * Returns 1 when only row1 is deleted, -1 when only row2 is, and 0 otherwise, so two deleted
     * rows are still ordered by their keys.
     */
    private int internalCompare(HierarchicalDatasetRow row1, HierarchicalDatasetRow row2) {
        if(row1.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
            if(row2.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
                return 0;
            }
            return 1;
        }
        if(row2.getAction().equals(HierarchicalDatasetDescriptor.DELETE)) {
            return -1;
        }
        return 0;
    }

    public int compare(Element row1, Element row2) {

        HierarchicalDatasetRow hdsRow1 = (HierarchicalDatasetRow)row1.getData();
        HierarchicalDatasetRow hdsRow2 = (HierarchicalDatasetRow)row2.getData();
        int compareResult = internalCompare(hdsRow1, hdsRow2);
        if(compareResult == 0) {
            for(ComparatorEntry comparatorEntry : currentOrderedValueComparators) {
                try {
                    HierarchicalDatasetCell cell1 = hdsRow1.getCell(comparatorEntry.valueId);
                    HierarchicalDatasetCell cell2 = hdsRow2.getCell(comparatorEntry.valueId);
                    // Compares the cells' values, not the cells; if either row lacks the cell,
                    // this key is skipped for the pair.
                    compareResult =  comparatorEntry.valueComparator.compare(cell1.getValue(), cell2.getValue());
                    if(compareResult != 0) {
                        break;
                    }
                } catch (CellNotFoundException e) {
                    continue;
                }
            }
            // Applied only after the delete check, so deleted rows stay last in descending order
            // too: a key result of 3 becomes -3, but a delete ordering of 1 is returned unchanged.
            compareResult =  currentSortOrder == SortOrder.ascending ? compareResult : 0 - compareResult;
        }
        return compareResult;
    }
}
