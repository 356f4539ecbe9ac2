/*
 * Builds a TableReference from a reference name, category, display name and default flag;
 * DEFAULT_CATEGORY names the standard category.
 */
package com.callazo.green.datatable.provider;

import com.callazo.green.datatable.TableReference;

public interface TableReferenceFactory {
    String DEFAULT_CATEGORY = "default";

    TableReference createTableReference(String referenceName, String category,
                                        String displayName, boolean isDefault);
}
