/*
 * Chooses the processor from the file name's ending, compared in lower case, so "A.GIF" gives the
 * GIF processor and "pic.png" the PNG one.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import com.callazo.green.web.servlets.lvl5.colormap.PNGUtils.ColorMapPngProcessor;
import com.callazo.green.web.servlets.lvl5.colormap.gifutils.ColorMapGifProcessor;

import javax.servlet.ServletException;

public class ColorMapFileProcessorFactory {
    public ColorMapFileProcessor create(String imageFilename) throws ServletException {
        // Only the last letters are checked, with no dot required, so a name ending in "gif"
        // without an extension also matches.
        if (imageFilename.toLowerCase().endsWith("gif")) {
            return new ColorMapGifProcessor();
        } else if (imageFilename.toLowerCase().endsWith("png")) {
            return new ColorMapPngProcessor();
        } else {
            // Any other ending fails here, and ColorMapImageUpdater logs the exception rather than
            // passing it on.
            throw new ServletException("ColorMap can't handle the image " + imageFilename + " it is not a gif or png");
        }
    }
}
