/*
 * Holds, without setters, one kind of SystemTree: a numeric type, a display name, the
 * CoreNodeFilter choosing which children appear, and an optional decorator.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.core.data.CoreNodeFilter;

/**
 * Describes what each SystemTree looks like, including the filter.
 */

public class SystemTreeType {

    private int treeType = -1;
    private String name = "";
    private CoreNodeFilter childFilter;
    private SystemTreeNodeDecorator decorator;

    public SystemTreeType(int treeType, String name, CoreNodeFilter childFilter) {
        // Leaves the decorator null, so callers of getDecorator must allow for a type without one.
        this(treeType,name,childFilter,null);
    }

    public SystemTreeType(int treeType, String name, CoreNodeFilter childFilter, SystemTreeNodeDecorator decorator) {
        this.treeType = treeType;
        this.name = name;
        this.childFilter = childFilter;
        this.decorator = decorator;
    }

    public String getName() {
        return name;
    }

    public int getTreeType() {
        return treeType;
    }

    public CoreNodeFilter getFilter() {
        return childFilter;
    }

    public SystemTreeNodeDecorator getDecorator() {
        return decorator;
    }
}
