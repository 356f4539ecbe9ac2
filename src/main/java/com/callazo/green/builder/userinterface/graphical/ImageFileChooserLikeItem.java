/*
 * File-chooser-like tree item that keeps only GIF, PNG and JPEG files and can load the chosen file
 * as a preview image. keepFile and createNewItem override hooks of the base item. createNewItem
 * always builds the new item as this same class, so each child keeps the same filter. getPreview
 * stores a message when it gives no image, and getPreviewError reports that message.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.filechooserlike.AbstractFileChooserLikeItem;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.imageio.ExtensionFileFilter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ImageFileChooserLikeItem extends AbstractFileChooserLikeItem {

    /**
     * These suffixes match the ones keepFile accepts.
     */
    public static final ExtensionFileFilter DEFAULT_IMAGE_FILE_FILTER = new ExtensionFileFilter(new String[]{".gif", ".png", ".jpeg", ".jpg"});
    public static final ExtensionFileFilter IMAGE_FILE_FILTER_WITH_SVG = new ExtensionFileFilter(new String[]{".gif", ".png", ".jpeg", ".jpg", "svg"});

    private String errorMessage;

    public ImageFileChooserLikeItem(File file) {
        super(file);
    }

    /**
     * Containers never get a preview. For files, any exception thrown by ImageIO.read gives null
     * and stores "Unsupported Image Format".
     */
    public BufferedImage getPreview() {
        if (!isContainer())
        {
            try {
                return ImageIO.read(getFile());
            }
            catch(Exception ex) {
                errorMessage = "Unsupported Image Format";
                return null;
            }
        }
        else {
            errorMessage = "No Preview Available";
            return null;
        }
    }

    /**
     * Returns the message from the latest getPreview call that stored one, or null if none has.
     */
    public String getPreviewError() {
        return errorMessage;
    }

    /**
     * Case-insensitive suffix test: "LOGO.PNG" lowers to "logo.png" and is kept, while "scan.bmp"
     * is not.
     */
    protected boolean keepFile(File file) {
        String name = file.getName().toLowerCase();
        if(name.endsWith(".gif"))
            return true;
        if(name.endsWith(".png"))
            return true;
        if(name.endsWith(".jpeg"))
            return true;
        return name.endsWith(".jpg");
    }

    protected AbstractFileChooserLikeItem createNewItem(File file) {
        return new ImageFileChooserLikeItem(file);
    }

    /**
     * Children are sorted only when this item's file lies under the webroot or the systems product
     * directory.
     */
    @Override
    protected boolean shouldSortChildren() {
        return CJFileUtils.isDescendantOfFile(CJProductDirectories.getWebrootDir(),getFile()) ||
                CJFileUtils.isDescendantOfFile(CJProductDirectories.getSystemsDir(),getFile());
    }
}
