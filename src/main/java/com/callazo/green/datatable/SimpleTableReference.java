/*
 * Plain holder describing a table that can be offered for reporting: its reference name, display
 * name, category, whether it appears in the report menu, and an optional where generator. Values
 * are set once in the constructor and only read afterwards.
 */
package com.callazo.green.datatable;

import com.callazo.green.datatable.generators.WhereGenerator;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class SimpleTableReference implements TableReference {
    private String name;
    private String displayName;
    private String category;
    private boolean showInReportMenu;
    private WhereGenerator where;

    public SimpleTableReference(String name, String displayName, String category, boolean showInReportMenu, WhereGenerator where) {
        this.name = name;
        this.displayName = displayName;
        this.category = category;
        this.showInReportMenu = showInReportMenu;
        this.where = where;
    }

    @Override
    public String getReferenceName() {
        return name;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The locale is not used; every locale gets the same display name.
        return displayName;
    }

    public String getCategory() {
        return category;
    }

    public boolean getShowInReportMenu() {
        return showInReportMenu;
    }

    @Nullable
    public WhereGenerator getWhere() {
        return where;
    }
}
