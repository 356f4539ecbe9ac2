/*
 * Applies a list of palette color changes to a GIF read from one stream and writes the changed GIF
 * to another, as the GIF handler for color-map file processing. setColorChanges must run before
 * processImage. processImage reads the image, fills in any missing palette index by looking up
 * each change's old color, overwrites those palette entries, and writes the result. The
 * ColorChange objects are updated in place with the indexes found, so the caller sees them
 * afterwards.
 */
package com.callazo.green.web.servlets.lvl5.colormap.gifutils;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ui.GIFUtils.GIFImage;
import com.callazo.green.common.ui.GIFUtils.GIFInputStream;
import com.callazo.green.common.ui.GIFUtils.GIFOutputStream;
import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;
import com.callazo.green.web.servlets.lvl5.colormap.ColorMapFileProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ColorMapGifProcessor implements ColorMapFileProcessor
{
    private static final CJTrace trace = new CJTrace(ColorMapGifProcessor.class);
    /**
     * Null until setColorChanges runs; processImage reads it without a null check.
     */
    private List<ColorChange> colorChangeList;

    @Override
    public void setColorChanges(List<ColorChange> newColorChangeList)
    {
        // A null list becomes an empty one, so processImage then writes the GIF out with no
        // palette changes.
        if (newColorChangeList == null)
        {
            newColorChangeList = new ArrayList<ColorChange>(0);
        }
        colorChangeList = newColorChangeList;
    }

    @Override
    public String getContentType()
    {
        return "image/gif";
    }

    @Override
    public void processImage(InputStream in, OutputStream out) throws IOException
    {
        GIFInputStream gis = null;
        GIFOutputStream outStream = null;

        try
        {
            gis = new GIFInputStream(in);
            GIFImage gi = new GIFImage(gis, false);
            checkIndex(gi);
            makeColorChanges(gi);
            outStream = new GIFOutputStream(out);
            // fastWrite is also handed the input stream, so gis must stay open until writing ends;
            // both streams are closed only in the finally block.
            gi.fastWrite(outStream, gis);
        } finally
        {
            if (gis != null)
                gis.close();
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Only changes that lack an index get one here; a change that already carries an index keeps
     * it, even if its old color sits elsewhere in this image.
     */
    private void checkIndex(GIFImage gi)
    {
        colorChangeList.stream()
                .filter(colorChange -> !colorChange.hasIndex())
                .forEach(colorChange -> colorChange.setIndex(gi.getIndexOfColor(colorChange.getOldColor())));
    }

    private void makeColorChanges(GIFImage gi)
    {
        for (ColorChange colorChange : colorChangeList)
        {
            // Changes still without an index after checkIndex are logged and skipped instead of
            // failing the whole image. Changes are applied in list order, so a later change to the
            // same index is applied last.
            if (!colorChange.hasIndex())
            {
                trace.error("Could not find the index for the color " + colorChange.getOldColor() + " in imageFile so skipping it.");
                continue;
            }

            gi.setColorAtIndex(colorChange.getIndex(), colorChange.getNewColor());
        }
    }
}
