package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;

import java.io.File;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Class FileChooserAssistant provides persistence within multiple instances of a particular FileChooser
 */
public class FileChooserAssistant {
    private static final String DIRECTORY_KEY = "file-chooser-assistant-directory";  //$NON-NLS$
    private static final String KEY = "file-chooser-assistant-key";  //$NON-NLS$
    private static final String COUNT = "file-chooser-assistant-count";  //$NON-NLS$

    private HashMap<FileTypeConstants, TypeInfo> fileTypeDirectoryMap =
            new HashMap<FileTypeConstants, TypeInfo>();
    private File lastVisitedDirectory;

    public class TypeInfo {
        public File directory;
        public FileFilter fileFilter;
        public TypeInfo(final File directory, final FileFilter fileFilter) {
            this.directory = directory;
            this.fileFilter = fileFilter;
        }
    }

    public FileChooserAssistant(File defaultDirectory) {
        // A null default falls back to the systems directory, so lastVisitedDirectory starts
        // non-null.
        if(defaultDirectory == null) defaultDirectory = CJProductDirectories.getSystemsDir();
        lastVisitedDirectory = defaultDirectory;
    }

    public void initializeFileChooser(JFileChooser fileChooser, FileTypeConstants fileType) {
        // this initializes the directory shown to the latest existing one we were using
        File directory = lastVisitedDirectory;
        while(directory!= null && !directory.exists()) directory = directory.getParentFile();
        fileChooser.setCurrentDirectory(directory);
    }

    public void initializeFileChooser(JFileChooser fileChooser) {
        // The filter stays null here, so getMatchingFileFilter returns null and the chooser's
        // filter is left unchanged.
        FileFilter fileFilter = null;

        // this initializes the directory shown to the latest existing one we were using
        File directory = lastVisitedDirectory;
        while(directory!= null && !directory.exists()) directory = directory.getParentFile();
        fileChooser.setCurrentDirectory(directory);

        // this pulls out the matching instance of the file filter that has been set previously
        final FileFilter realFilter = getMatchingFileFilter(fileChooser, fileFilter);
        if (realFilter != null)
        {
            fileChooser.setFileFilter(realFilter);
        }
    }

    /**
     * A helper to get the matching file filter among the chooser's choosable file filters.
     *
     * @param fileChooser    The file chooser
     * @param soughtFilter   The file filter whose instance we are trying to find
     * @return File filter    The match
     */
    private FileFilter getMatchingFileFilter
    (final JFileChooser fileChooser,
     final FileFilter soughtFilter) {
        // A null sought filter returns at once without looking at the chooser's filters.
        if (soughtFilter == null)
        {
            // null never matches; nothing to do
            return null;
        }
        final FileFilter[] choosableFileFilters = fileChooser.getChoosableFileFilters();
        FileFilter matchingFilter = null;
        // The loop stops at the first filter equal to the sought one, so the chooser's own
        // instance is returned rather than the argument.
        for (int index = 0; index < choosableFileFilters.length && (matchingFilter == null); index++)
        {
            matchingFilter = choosableFileFilters[index];
            if (!soughtFilter.equals(matchingFilter)) matchingFilter = null;
        }
        return matchingFilter;
    }

    public void setLastVisitedDirectory(FileTypeConstants fileType, File directory, FileFilter fileFilter) {
        // A null directory leaves both the last directory and the per-type entry unchanged.
        if (directory == null) return;
        // A file path is reduced to its parent so only directories are remembered.
        if (directory.isFile()) directory = directory.getParentFile();
        lastVisitedDirectory = directory;

        // The existing per-type entry is updated in place; a new one is created only on the first
        // call for that type.
        TypeInfo typeInfo = fileTypeDirectoryMap.get(fileType);
        if (typeInfo == null) {
            typeInfo = new TypeInfo(directory, fileFilter);
            fileTypeDirectoryMap.put(fileType, typeInfo);
        } else {
            typeInfo.directory = directory;
            typeInfo.fileFilter = fileFilter;
        }
    }

    /**
     *
     * @param preferences the system preference node to use to store the state
     */
    public void saveSettings(Preferences preferences) {
    }

    /**
     *
     * @param preferences the system preference node to use to retrieve the state
     */
    public void restoreSettings(Preferences preferences) {
    }
}
