/*
 * Describes a table column by a reference name and a display name, with a rendering condition and
 * a cell renderer that can be changed after construction. The string form is built by reflection
 * over the fields.
 */
package com.callazo.green.datatable.engine;

import java.util.Locale;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class InternalColumn implements Column {
    private String referenceName;
    private String displayName;
    private RenderingCondition rendering;
    /**
     * Stays null until setCellRenderer is called, since neither constructor sets it.
     */
    private CellRenderer cellRenderer;


    public InternalColumn(String referenceName, String displayName, RenderingCondition rendering) {
        this.referenceName = referenceName;
        this.displayName = displayName;
        this.rendering = rendering;
    }

    /**
     * Columns built this way use the Value rendering condition.
     */
    public InternalColumn(@NotNull String referenceName, @NotNull String displayName) {
        this(referenceName, displayName, RenderingCondition.Value);
    }

    /**
     * The locale argument is ignored; every locale gets the same display name.
     */
    @NotNull
    @Override
    public String getDisplayName(Locale locale) { return displayName; }

    @NotNull
    @Override
    public String getReferenceName(){ return referenceName; }

    @NotNull
    @Override
    public RenderingCondition getRenderingCondition() { return rendering; }

    public void setRenderingCondition(RenderingCondition rendering) {
        this.rendering = rendering;
    }

    @NotNull
    @Override
    public CellRenderer getCellRenderer() { return cellRenderer; }

    public void setCellRenderer(CellRenderer renderer) {
        this.cellRenderer = renderer;
    }


    /**
     * Equality and hash use the name fields by reflection, leaving out the mutable renderer and
     * rendering condition, so changing either one keeps the column usable as a map key in a row.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that, new String[] {"rendering", "cellRenderer"});
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, new String[] {"rendering", "cellRenderer"});
    }

    @Override
    public String toString() {
        // Prints every field, including the renderer and rendering condition, in the Commons Lang
        // simple style, which lists field values without their names.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
