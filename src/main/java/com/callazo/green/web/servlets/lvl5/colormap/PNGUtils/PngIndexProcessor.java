/*
 * Rewrites no colors; on PLTE it finds where each change's old color first appears in the palette
 * and stores that position as the change's index. Since setColorChanges keeps the caller's list,
 * those ColorChange objects are updated where the caller can see them. Returning false on PLTE
 * ends processImage once that chunk is written, so the image data is never read.
 */
package com.callazo.green.web.servlets.lvl5.colormap.PNGUtils;

import com.callazo.green.web.servlets.lvl5.colormap.ColorChange;

import java.awt.Color;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class PngIndexProcessor extends ColorMapPngProcessor {

    @Override
    public boolean processChunk(PngChunk chunk)
            throws IOException
    {
        HashMap colorIndexHash;

        if (chunk.isType("IHDR")) {
            colorType = chunk.getData(9);
        } else if (chunk.isType("PLTE")) {
            if (colorType != 3) {
                throw new IOException("Can't get this png image's palette, it does not have a color palette");
            }
            colorIndexHash = new HashMap();
            int index = 0;
            for (int dataIndex = 0; dataIndex < chunk.getData().length; dataIndex += 3) {
                int red = chunk.getData(dataIndex) & 0xff;
                int green = chunk.getData(dataIndex+1) & 0xff;
                int blue = chunk.getData(dataIndex+2) & 0xff;
                Color color = new Color(red, green, blue);

                // first index with color gets to stay in table
                if(colorIndexHash.get(color.toString())==null)
                    colorIndexHash.put(
                            color.toString(),
                            new Integer( index ) );

                index++;
            }

            Iterator<ColorChange> iColorChange = colorTransforms.iterator();
            while (iColorChange.hasNext()) {
                ColorChange colorChange = iColorChange.next();
                // A change whose old color is not in the palette keeps the index it had.
                Integer i = (Integer) colorIndexHash.get(colorChange.getOldColor().toString());
                if (i != null) {
                    colorChange.setIndex(i.intValue());
                }
            }
            // done
            return false;
        }

        // IHDR and other loaded chunks let the read loop go on to PLTE.
        return true;
    }
}
