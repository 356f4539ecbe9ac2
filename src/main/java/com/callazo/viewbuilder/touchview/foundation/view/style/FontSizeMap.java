/*
 * Maps each font size category to a point size and a screen pixel size; implementations fill a
 * table of FontSizeContainer entries, each of which computes its pixel size once, when it is
 * built.
 */
package com.callazo.viewbuilder.touchview.foundation.view.style;

import com.callazo.green.builder.common.PropertyHelper;

public interface FontSizeMap {

    public int getFontSize(final FontSizeType fontsizeType);

    public int getRenderedFontSize(final FontSizeType fontsizeType);

    class FontSizeContainer {
        private final int fontSize;
        private final int renderedFontSize;

        protected FontSizeContainer(final int fontSize) {
            this.fontSize = fontSize;
            // Converts points to pixels at 72 points per inch and rounds the result: at 96 DPI, 21
            // points gives 21 * 96 / 72 = 28. The DPI is read only once, when the container is
            // built.
            this.renderedFontSize = Math.round(fontSize * PropertyHelper.getScreenDPI() / 72f);
        }

        protected int getFontSize() {
            return fontSize;
        }

        protected int getRenderedFontSize() {
            return renderedFontSize;
        }
    }

}
