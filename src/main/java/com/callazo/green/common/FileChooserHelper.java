package com.callazo.green.common;

import java.io.File;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileView;

/**
 * File choosers for picking a system directory: folders that are systems show with their own
 * icon and are chosen rather than opened when double clicked.
 */
public class FileChooserHelper
{
    private FileChooserHelper()
    {
    }

    /** A file view that marks the folders the predicate takes for systems. */
    public static FileView getSystemFolderFileView(final Predicate<File> isSystem)
    {
        return new FileView()
        {
            @Override
            public Icon getIcon(File f)
            {
                // The predicate runs only for directories, and may run often while the chooser
                // draws.
                if (f != null && f.isDirectory() && isSystem.test(f))
                {
                    // The look and feel may not have this icon; the chooser then uses its own.
                    Icon icon = UIManager.getIcon("FileView.computerIcon");
                    if (icon != null)
                        return icon;
                }
                // Null lets the chooser use its default.
                return null;
            }

            @Override
            public Boolean isTraversable(File f)
            {
                if (f != null && f.isDirectory() && isSystem.test(f))
                    return Boolean.FALSE;
                return null;
            }
        };
    }

    /**
     * A chooser of directories, opened in the systems directory, with the approve button text and
     * the system folders marked.
     */
    public static JFileChooser makeSelectSystemFileChooser(String approveButtonText, Predicate<File> isSystem)
    {
        JFileChooser chooser = new JFileChooser(CJProductDirectories.getSystemsDir());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        // No "All files" filter offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(approveButtonText);
        // The approve button text also serves as the dialog title.
        chooser.setDialogTitle(approveButtonText);
        chooser.setFileView(getSystemFolderFileView(isSystem));
        return chooser;
    }
}
