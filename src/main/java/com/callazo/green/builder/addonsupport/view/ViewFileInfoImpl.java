/*
 * Holds the values read from one view file, with getters only. The lists are stored as given and
 * not copied, so changes made through any other reference to them show through the getters.
 */
package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.ControlInfo;
import com.callazo.green.addonsupport.viewbuilder.view.LocalVariable;
import com.callazo.green.addonsupport.viewbuilder.view.ViewFileInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ViewFileInfoImpl implements ViewFileInfo {
    private List<ControlInfo> controls;
    private List<LocalVariable> localVariables;
    /**
     * Width and height are the values CJVReader read from target-resolution.
     */
    private Dimension targetSize;
    private Color backgroundColor;
    private String actionCategory;
    private String displayName;

    /**
     * targetSize comes before backgroundColor in the arguments; ViewFileBuilder passes them in
     * that order.
     */
    public ViewFileInfoImpl(List<ControlInfo> controls, List<LocalVariable> localVariables, Dimension targetSize,
                            Color backgroundColor, String actionCategory, String displayName) {
        this.controls = controls;
        this.localVariables = localVariables;
        this.targetSize = targetSize;
        this.backgroundColor = backgroundColor;
        this.actionCategory = actionCategory;
        this.displayName = displayName;
    }

    public List<ControlInfo> getControls() {
        return controls;
    }

    public List<LocalVariable> getLocalVariables() {
        return localVariables;
    }

    public Dimension getTargetSize() {
        return targetSize;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * All six fields are compared by reflection, so two infos built from equal values are equal
     * and share a hash code.
     */
    @Override
    public boolean equals(final Object other) {
        return EqualsBuilder.reflectionEquals(this, other);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
