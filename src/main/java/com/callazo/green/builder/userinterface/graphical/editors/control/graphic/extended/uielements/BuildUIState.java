/*
 * Carries the target panel and the header list through one panel's build; once every element has
 * added its header, sizeHeaders fixes them all to the widest preferred width.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps track of the headers so that when we are building the UI the headers can be realigned once all elements' headers are known.
 */
public class BuildUIState {
    @NotNull
    private final JPanel parentPanel;

    @NotNull
    private final List<JComponent> headers;

    public BuildUIState(@NotNull JPanel parentPanel, @NotNull List<JComponent> headers) {
        this.parentPanel = parentPanel;
        this.headers = headers;
    }

    @NotNull
    public JPanel getParentPanel() {
        return parentPanel;
    }

    public void sizeHeaders() {
        // Call after all headers are added. Example: preferred widths 60 and 85 both become 85,
        // each keeping its own height; with no headers the loop does nothing.
        int maxWidth = computeMaximumHeaderWidth();
        for (JComponent label : headers) {
            Dimension labelDimension = new Dimension(maxWidth, label.getPreferredSize().height);
            label.setPreferredSize(labelDimension);
            label.setMinimumSize(labelDimension);
            // Setting preferred, minimum and maximum alike pins the width, so a layout that
            // honours these limits cannot stretch or shrink one header differently.
            label.setMaximumSize(labelDimension);
        }
    }

    private int computeMaximumHeaderWidth() {
        int maxWidth = 0;
        for (JComponent label : headers) {
            maxWidth = Math.max(maxWidth, label.getPreferredSize().width);
        }
        return maxWidth;
    }

    public void addHeader(JComponent header) {
        // Elements without a description pass null, which is skipped so sizing never meets a null.
        if (header != null) {
            headers.add(header);
        }
    }

    @Override
    public boolean equals(Object that) {
        // Compares by all fields by reflection, here the panel and the header list.
        return EqualsBuilder.reflectionEquals(this, that);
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
