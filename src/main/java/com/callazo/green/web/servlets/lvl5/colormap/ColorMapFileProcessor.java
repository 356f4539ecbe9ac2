/*
 * Contract for format-specific recolorers: a caller sets the change list, reads getContentType for
 * the response, then calls processImage to copy input to output with the palette rewritten.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ColorMapFileProcessor {

    void processImage(InputStream in, OutputStream out)
            throws IOException;

    void setColorChanges(List<ColorChange> colorChanges);

    String getContentType();
}
