package com.callazo.green.web.jsp.tags.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for generating widget size attributes for input widgets.
 * <ul>
 *  <li>
 *      fixedWidth marks the widget as fixed width (set through the constructor or setFixedWidth).
 *  </li>
 *  <li>
 *      minChars sets the minimum size; a value less than 2 throws an IllegalArgumentException.
 *  </li>
 *  <li>
 *      maxChars sets the maximum size; a value less than 2 throws an IllegalArgumentException.
 *  </li>
 * </ul>
 * The default values are a minimum of 2 and a maximum of 500 characters.
 * <p>
 * getWidgetSizeAttribute returns a freestanding attribute of the form widgetsize={...}, where the value is a
 * JSON object holding fixedWidth, minChars and maxChars.
 * </p>
 * <p>
 * getStyleInfoAttribute takes the number of characters to be shown and returns a width style attribute in em.
 * Sizes below 3 get a width of 1.8em, otherwise the width is (size + 1) times the scalingFactor, which defaults
 * to 0.6.
 * </p>
 */
public class WidgetSizeHelper {
    public WidgetSizeHelper(boolean fixedWidth) {
        setFixedWidth(fixedWidth);
    }

    private boolean isFixedWidth = false;
    /**
     * These defaults match the two-character floor that setMinChars and setMaxChars enforce.
     */
    private Integer minChars = 2;
    private Integer maxChars = 500;

    public void setMinChars( int min ) {
        if ( min < 2 )
            throw new IllegalArgumentException("Minimum size for html input is 2 characters.");

        minChars = min;
    }

    /**
     * There is no check that max is at least minChars, so the JSON can hold min greater than max.
     */
    public void setMaxChars( int max ) {
        if ( max < 2 )
            throw new IllegalArgumentException("Minimum size for html input is 2 characters.");

        maxChars = max;
    }

    public void setFixedWidth( boolean fixed ) {
        isFixedWidth = fixed;
    }

    public String getWidgetSizeAttribute() {
        try {
            JSONObject json = new JSONObject();

            json.put("fixedWidth", isFixedWidth);
            json.put("minChars", minChars);
            json.put("maxChars", maxChars);

            // The leading space lets the result be appended directly after other tag text. The
            // JSON value is not quoted.
            final StringBuilder sb = new StringBuilder(" widgetsize=");
            sb.append(json.toString());
            String attr = sb.toString();
            return attr;

        } catch (JSONException e) {
            // The JSON holds only a boolean and two Integers, so this branch is not expected to
            // run in practice.
            throw new RuntimeException("Unexpected error", e);
        }
    }

    public String getStyleInfoAttribute( int size ){
        return getStyleInfoAttribute( size, 0.6f );
    }

    public String getStyleInfoAttribute(int size, float scalingFactor) {
        final StringBuilder sb = new StringBuilder("style=\"width:");
        // TODO develop a more sophisticated model
        // Small sizes get a fixed width; otherwise one extra character is added before scaling.
        sb.append( size < 3 ? "1.8" : (size + 1) * scalingFactor ).append("em\"");
        return sb.toString();
    }
}
