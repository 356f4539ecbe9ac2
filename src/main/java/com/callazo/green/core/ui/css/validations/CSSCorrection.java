/*
 * Pairs one style name with a lookup table that maps entered values to replacement values for that
 * style.
 */
package com.callazo.green.core.ui.css.validations;

import java.util.Map;

public class CSSCorrection {
    private String style;
    protected Map<String, String> corrections;

    public CSSCorrection(String style, Map<String, String> corrections) {
        this.style = style;
        this.corrections = corrections;
    }

    public String getStyle() {
        return style;
    }

    public String getCorrection(String attribute) {
        // A null table gives null, the same result as a key that is missing.
        return (corrections == null? null : corrections.get(attribute));
    }

}
