package com.callazo.green.datatable;

import java.util.List;

/**
 * Implemented by service providers that serve up a list of stored (saved) table references.
 *
 */
public interface TableReferenceContainer
{
    /**
     * A list of table references exposed by the provider.  This list SHOULD contain unique table references
     * that can be successfully executed.
     *
     * @return a list of references; MUST not be null
     */
    List<TableReference> getTableReferenceList();

    /**
     * Returns a list of table references that had problems parsing or importing the table.
     *
     * @return a list of corrupt table references.  SHOULD not contain any duplicates or be null.
     */
    List<CorruptTableReference> getCorruptTableReferenceList();
}
