/*
 * Holds the result of one symbol preview: a logic or view image file, the microblocks of a logic
 * symbol and the symbol's offset, and turns image paths under the temporary folder into /temp/
 * URLs.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.common.ResourceLord;

import java.awt.Point;
import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A value object used to move preview information between presentation
 * layer and application layer.
 *
 */
public class PreviewData {
    private java.io.File logicImage;
    private java.io.File viewImage;
    /**
     * Starts empty and is only appended to, via setMicroblocks.
     */
    List<MicroblockDescriptor> microblocks = new Vector<MicroblockDescriptor>();
    
    private Point symbolOffset;

    public File getLogicImage() {
        return logicImage;
    }

    public void setLogicImage(File logicImage) {
        this.logicImage = logicImage;
    }

    public File getViewImage() {
        return viewImage;
    }

    public void setViewImage(File viewImage) {
        this.viewImage = viewImage;
    }

    public String getLogicImageUrl() {
        return getURLFromPath(logicImage.getAbsolutePath());
    }

    public void setMicroblocks(List<MicroblockDescriptor> microblocks) {
        // Adds to the existing list instead of replacing it, so calling twice keeps both sets.
        this.microblocks.addAll(microblocks);
        
    }

    public List<MicroblockDescriptor> getMicroblocks() {
        return microblocks;
    }

    /**
     * True exactly when a logic image has been set; each URL getter needs its image set.
     */
    public boolean isLogicPreview() {
        return logicImage != null;
    }

    public String getViewImageUrl() {
        return getURLFromPath(viewImage.getAbsolutePath());
    }

    public Point getSymbolOffset() {
        return symbolOffset;
    }

    public void setSymbolOffset(Point symbolOffset) {
        this.symbolOffset = symbolOffset;
    }

    private String getURLFromPath(String path) {
        if (path.startsWith("/temp")) {
            return path;
        }
        String tempFolder = ResourceLord.getTemporaryFolder();
        String tempWeb = "/temp/";
        // Strips the temporary folder and one separator; e.g. folder C:\tmp and path
        // C:\tmp\s1\a.png give /temp/s1\a.png, then /temp/s1/a.png once backslashes become
        // slashes. The path must lie under that folder.
        String url = tempWeb + path.substring(tempFolder.length() + 1, path.length());
        url = url.replaceAll("\\\\", "/");
        return url;

    }
}
