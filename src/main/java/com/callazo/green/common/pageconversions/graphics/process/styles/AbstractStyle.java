package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Common part of the style rules; styles are serialized into the fpnorm/fplarge.styles files.
 */
abstract class AbstractStyle implements GenericStyle, Serializable {
    private static final long serialVersionUID = 1L;

    protected final String name;

    AbstractStyle(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Plain styles drop the properties that have the same value in the base style.
     */
    @Override
    public void compareToBase(GenericStyle style) {
        // Only plain bases are compared. A null base, the style itself or a multipart base leaves
        // the properties untouched.
        if (style != null && style != this && !(style instanceof MultipartStyle)) {
            removeSameProperties(getOutputPropertyMap(), style.getOutputPropertyMap());
        }
    }

    /**
     * Drops from the part the properties it shares unchanged with the base part.
     * @return true if the part then has nothing left that differs from the base
     */
    protected boolean doStylesUnusedPartsMatch(Style style, Style baseStyle) {
        // Comparing a part with itself would empty it, so the same object is left as it is.
        if (style != baseStyle) {
            removeSameProperties(style.getOutputPropertyMap(), baseStyle.getOutputPropertyMap());
        }
        // Also true for a part that was already empty before the comparison.
        return style.getOutputPropertyMap().isEmpty();
    }

    private static void removeSameProperties(Map properties, Map baseProperties) {
        for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object baseValue = baseProperties.get(entry.getKey());
            // Only an equal, non-null base value drops a property, e.g. color red against a base
            // red is dropped, while color blue, or a key the base lacks, stays. The map is changed
            // in place.
            if (baseValue != null && baseValue.equals(entry.getValue())) {
                iterator.remove();
            }
        }
    }
}
