/*
 * Turns request parameters into a list of ColorChange objects and streams the recolored image to a
 * ColorMapOutputter. Every parameter except "url" and "cache" is read as one change, key to value.
 * The order of work is the cache header, then the content type, then the changes, the output
 * stream and the processing, with both streams closed in a finally block. Failures are logged, not
 * thrown, so the caller gets no exception.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import com.callazo.green.common.CJTrace;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ColorMapImageUpdater {

    private static final CJTrace trace = new CJTrace(ColorMapImageUpdater.class);
    
    /**
     * Parameter name to its values, in the shape a servlet request's parameter map has.
     */
    private Map<String, String[]> parameterMap;
    
    private ColorMapFileProcessorFactory colorMapFileProcessorFactory;

    public ColorMapImageUpdater(Map<String,String[]> newMap) {
        this(newMap, new ColorMapFileProcessorFactory());
    }

    public ColorMapImageUpdater(Map<String, String[]> newMap, ColorMapFileProcessorFactory factory) {
        this.parameterMap = newMap;
        colorMapFileProcessorFactory = factory;
    }

    public void updateImage(String imageFilename, FileInputStream imageStream, ColorMapOutputter outputter) {
        List colorChanges = getColorChangeList();
        processImageFile(imageFilename, imageStream, outputter, colorChanges);
    }

    /**
     * Only the first value of a repeated parameter is used; an absent key gives null.
     */
    private String getParameter(String key) {
        String retVal = null;
        String[] values = parameterMap.get(key);
        if (values != null) {
            retVal = parameterMap.get(key)[0];
        }

        return retVal;
    }

    @NotNull
    private List getColorChangeList() {
        Set<String> keys = parameterMap.keySet();
        List colorChanges = new ArrayList();
        // Changes follow the map's key order, and processors use the first change that matches a
        // palette entry, so that order can decide which replacement wins.
        for (String currentKey : keys) {
            if (currentKey.equals("url") || currentKey.equals("cache")) {
                continue;
            }

            try {
                String value = getParameter(currentKey);
                colorChanges.add(new ColorChange(currentKey, value));
            } catch (NumberFormatException e) {
                trace.error("ColorMapServlet given an invalid index or color value of: " + currentKey);
            }
        }
        return colorChanges;
    }

    private void processImageFile(String imageFilename,
                                  FileInputStream imageStream, ColorMapOutputter outputter, List<ColorChange> colorChanges) {
        try {
            setupCaching(outputter);

            // handle it depending on the type
            handleImage(colorMapFileProcessorFactory.create(imageFilename), imageStream, colorChanges, outputter);

        } catch (SocketException e) {
            // ignore these
        } catch (Exception e) {
            // Any other failure, including an unsupported file type from the factory, ends here,
            // after the no-cache header may already have been set.
            trace.error( "Error in ColorMapImageUpdater for \"" + imageFilename  + "\" : ", e);
        }
    }

    private void setupCaching(ColorMapOutputter outputter) {
        // assume dont want caching
        String cacheIt = getParameter("cache");
        // Only "yes", in any case, leaves caching alone; a missing or other value sends no-cache.
        if( cacheIt==null || !cacheIt.equalsIgnoreCase("yes") )
            outputter.setHeader( "Cache-Control", "no-cache");
    }

    private void handleImage(
            ColorMapFileProcessor processor,
            FileInputStream imageStream,
            List<ColorChange> colorChanges,
            ColorMapOutputter outputter) throws IOException
    {
        // set content type
        outputter.setContentType( processor.getContentType() );

        // send the modified content
        OutputStream outStream = null;
        try {
            processor.setColorChanges(colorChanges);

            outStream = outputter.getOutputStream();

            processor.processImage(imageStream, outStream);
        } finally {
            // ensure output stream and file stream are closed
            if (outStream != null) {
                // Both streams are closed even when processing throws, so the image stream handed
                // in must not be used again after updateImage.
                outStream.close();
            }
            if (imageStream != null) {
                imageStream.close();
            }
        }
    }
}
