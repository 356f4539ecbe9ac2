/*
 * Describes an entry in a file-chooser-style browser: its display data, an optional preview, and
 * navigation to filtered children and to its parent.
 */
package com.callazo.green.builder.common.filechooserlike;

import java.awt.image.BufferedImage;
import java.io.FileFilter;
import java.util.List;

import javax.swing.Icon;

public interface FileChooserLikeItem
{
    public Icon getIcon();
    public BufferedImage getPreview();
    public String getPreviewError();

    public boolean isContainer();
    public List getSubItems(FileFilter filter);
    public FileChooserLikeItem getParentItem();

    public String toString();
    public String getPath();
}
