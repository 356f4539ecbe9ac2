/*
 * Wraps a File as a browsable item for a file-chooser-style view, taking its display name, icon
 * and traversability from the platform FileSystemView. Subclasses supply previews, decide whether
 * children are sorted, and create the item objects for children and parents, so listing a folder
 * or going up builds fresh subclass instances. Sorted children put containers first, each group
 * ordered by lower-cased display name.
 */
package com.callazo.green.builder.common.filechooserlike;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFileChooserLikeItem implements FileChooserLikeItem
{
    private File file;
    private String name;
    /**
     * Loaded from the file system on the first getIcon call and cached afterwards.
     */
    private Icon icon =null;

    private static FileChooserListComparator comparator = new FileChooserListComparator();


    public AbstractFileChooserLikeItem(@NotNull File file)
    {
        this.file = file;
        // Computed once here; toString and the sort comparator both use this cached value.
        this.name = generateName(file);
    }


    protected String generateName(File file)
    {
        return FileSystemView.getFileSystemView().getSystemDisplayName(file);
    }

    public Icon getIcon()
    {
        if (icon == null)
        {
            icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        }
        return icon;
    }

    public abstract BufferedImage getPreview();

    public abstract String getPreviewError();

    public boolean isContainer() {
        return FileSystemView.getFileSystemView().isTraversable(file);
    }

    public List getSubItems(FileFilter filter)
    {
        // Returns null, not an empty list, for an item that cannot be opened.
        if (!FileSystemView.getFileSystemView().isTraversable(file)) {
            return null;
        }

        List subFiles = new Vector();
        File[] files = FileSystemView.getFileSystemView().getFiles(file, false);
        for (int index = 0; index < files.length; index++)
        {
            File subFile = files[index];
            // Containers are kept whatever the filter says so the user can still navigate; a null
            // filter throws as soon as a non-container child is reached.
            if (FileSystemView.getFileSystemView().isTraversable(subFile) || filter.accept(subFile))
            {
                AbstractFileChooserLikeItem item = createNewItem(subFile);
                subFiles.add(item);
            }
        }

        if (shouldSortChildren())
        {
            Collections.sort(subFiles, comparator);
        }

        return subFiles;
    }

    protected abstract boolean shouldSortChildren();

    public FileChooserLikeItem getParentItem()
    {
        File parentFile = file.getParentFile();
        if (parentFile == null) {
            return null;
        }

        FileChooserLikeItem item = createNewItem(parentFile);
        return item;
    }

    protected abstract AbstractFileChooserLikeItem createNewItem(File aSubFile);

    public String toString()
    {
        return name;
    }

    public String getPath()
    {
        return file.getPath();
    }

     public File getFile()
    {
        return file;
    }

    /**
     * Example: a folder named Docs against a file a.txt gives -1, so the folder comes first; two
     * files Zeta and alpha compare as zeta and alpha, so alpha comes first.
     */
    private static class FileChooserListComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            AbstractFileChooserLikeItem item1 = (AbstractFileChooserLikeItem)o1;
            AbstractFileChooserLikeItem item2 = (AbstractFileChooserLikeItem)o2;
            if (item1.isContainer())
            {
                if (item2.isContainer()) return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                return -1;
            } else
            {
                if (item2.isContainer())
                {
                    return 1;
                } else
                {
                    return item1.name.toLowerCase().compareTo(item2.name.toLowerCase());
                }
            }
        }
    }
}
