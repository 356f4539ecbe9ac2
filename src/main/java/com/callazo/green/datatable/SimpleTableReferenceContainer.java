/*
 * Pairs the usable table references with the references that failed to load. Both lists are
 * returned exactly as they were passed in, so changing a returned list changes the container's
 * contents.
 */
package com.callazo.green.datatable;

import java.util.List;

public class SimpleTableReferenceContainer implements TableReferenceContainer {
    private final List<TableReference> tableReferenceList;
    private final List<CorruptTableReference> corruptTableReferenceList;

    public SimpleTableReferenceContainer(List<TableReference> tableReferenceList, List<CorruptTableReference> corruptTableReferenceList) {
        this.tableReferenceList = tableReferenceList;
        this.corruptTableReferenceList = corruptTableReferenceList;
    }

    public List<TableReference> getTableReferenceList() {
        return tableReferenceList;
    }

    public List<CorruptTableReference> getCorruptTableReferenceList() {
        return corruptTableReferenceList;
    }

}
