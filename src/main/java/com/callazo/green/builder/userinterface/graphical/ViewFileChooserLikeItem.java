/*
 * Wraps one file as an item in a file-chooser-like browser. Each item gets the platform's system
 * icon and a preview image read by CJVSerializer when the file is not traversable. Its children
 * are items of this same class, and they are sorted only beneath the webroot or systems
 * directories.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.filechooserlike.AbstractFileChooserLikeItem;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class ViewFileChooserLikeItem extends AbstractFileChooserLikeItem
{
    public ViewFileChooserLikeItem(File file)
    {
        super(file);
    }

    protected Icon getNonDirectoryIcon()
    {
        return FileSystemView.getFileSystemView().getSystemIcon(getFile());
    }

    public BufferedImage getPreview()
    {
        // Traversable entries such as directories return null before any preview extraction is
        // tried.
        if (FileSystemView.getFileSystemView().isTraversable(getFile()))
        {
            return null;
        }

        return CJVSerializer.extractPreview(getFile());
    }

    public String getPreviewError()
    {
        return "";
    }

    /**
     * Children are wrapped in this class too, so every item below keeps the same icon, preview and
     * sorting rules.
     */
    protected AbstractFileChooserLikeItem createNewItem(File file)
    {
        return new ViewFileChooserLikeItem(file);
    }

    protected boolean shouldSortChildren()
    {
        // only sort the webroot/systems stuff
        return CJFileUtils.isDescendantOfFile(CJProductDirectories.getWebrootDir(), getFile())
                || CJFileUtils.isDescendantOfFile(CJProductDirectories.getSystemsDir(), getFile());
    }
}
