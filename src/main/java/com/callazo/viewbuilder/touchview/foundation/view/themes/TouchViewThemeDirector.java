/*
 * Keeps the list of touch view themes: a default with no images, themes found on disk as
 * subdirectories or zip files in the program's touchview/themes resource folder, and themes
 * registered in memory by callers. loadLatestThemes rebuilds the list when it is empty, or when
 * the files on disk differ in count, name or modification time from the disk themes last loaded.
 * Each disk theme reads its images only on first use, through one of the two nested suppliers. The
 * string constants are image keys that are matched against image base names in theme lookups.
 */
package com.callazo.viewbuilder.touchview.foundation.view.themes;

import com.callazo.green.builder.userinterface.graphical.ImageFileChooserLikeItem;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class TouchViewThemeDirector {
    /**
     * Its loader returns an empty list, so it has no images and getImage returns null for every
     * key. It is also the fallback for unknown names and for image-less themes.
     */
    public static final TouchViewTheme DEFAULT_THEME = new TouchViewTheme("Default",Collections::emptyList);


    public static final String THEME_HEADER = "header_background";
    public static final String THEME_BACKGROUND = "view_background";

    public static final String THEME_BUTTON_LEFT = "button_left";
    public static final String THEME_BUTTON_CENTER = "button_center";
    public static final String THEME_BUTTON_RIGHT = "button_right";

    public static final String THEME_CHECKBOX = "checkbox";
    public static final String THEME_CHECKBOX_SELECTED = "checkbox_selected";
    public static final String THEME_CHECKBOX_EDITABLE = "checkbox_editable";
    public static final String THEME_CHECKBOX_EDITABLE_SELECTED = "checkbox_editable_selected";

    public static final String THEME_RADIO = "radio";
    public static final String THEME_RADIO_SELECTED = "radio_selected";
    public static final String THEME_RADIO_EDITABLE = "radio_editable";
    public static final String THEME_RADIO_EDITABLE_SELECTED = "radio_editable_selected";

    public static final String THEME_DROP_DOWN_ARROW = "drop_down_arrow";


    /**
     * Scroll Bars
     */
    public final static String THEME_SCROLL_BAR_VERT_TOP = "scrollbar_vertical_top";
    public final static String THEME_SCROLL_BAR_VERT_BOTTOM = "scrollbar_vertical_bottom";
    public final static String THEME_SCROLL_BAR_VERT_CENTER = "scrollbar_vertical_center";
    public final static String THEME_SCROLL_BAR_VERT_THUMB = "scrollbar_vertical_slider";

    public final static String THEME_SCROLL_BAR_HORIZ_LEFT = "scrollbar_horizontal_left";
    public final static String THEME_SCROLL_BAR_HORIZ_RIGHT = "scrollbar_horizontal_right";
    public final static String THEME_SCROLL_BAR_HORIZ_CENTER = "scrollbar_horizontal_center";
    public final static String THEME_SCROLL_BAR_HORIZ_THUMB = "scrollbar_horizontal_slider";

    /**
     * Holds the default theme first, then disk themes, then memory-only themes, in that order
     * after each rebuild.
     */
    private List<TouchViewTheme> availableThemes = new ArrayList<>();

    private List<TouchViewTheme> diskThemes = new ArrayList<>();

    /**
     * Themes added through addThemeIfMissing that were built from an image list. They are appended
     * again on every rebuild so a reload does not drop them.
     */
    private List<TouchViewTheme> memoryOnlyThemes = new ArrayList<>();//not loaded from disk

    /**
     * Source of theme files, replaceable through setThemeFileSupplier so the disk listing can be
     * swapped out.
     */
    Supplier<File[]> themeFileSupplier = this::getThemeFiles;

    public static boolean isImage(String name) {
        // Zip entry names are wrapped in a File so they go through the same filter as files on
        // disk.
        return isImage(new File(name));
        }

    public static boolean isImage(File file) {
        return ImageFileChooserLikeItem.IMAGE_FILE_FILTER_WITH_SVG.accept(file);
    }

    protected void setThemeFileSupplier(@NotNull Supplier<File[]> themeFileSupplier) {
        this.themeFileSupplier = themeFileSupplier;
    }

    public List<TouchViewTheme> loadLatestThemes() {
        // An empty list counts as not initialized, so the first call always scans the disk. After
        // that, themesHaveChanged lists the folder again on each call.
        if (!themesInitialized() || themesHaveChanged()) {
            if (themesInitialized()) {
                // A fresh list replaces the old one, so a list returned by an earlier call keeps
                // the previous themes.
                availableThemes = new ArrayList<>();
            }
            diskThemes = getThemesFromDefaultDirectory();
            availableThemes.add(DEFAULT_THEME);
            availableThemes.addAll(diskThemes);
            availableThemes.addAll(memoryOnlyThemes);//added in addThemeIfMissing
        }
        return availableThemes;
    }


    @NotNull
    public List<TouchViewTheme> getThemes() {
        return availableThemes;
    }

    private boolean themesInitialized() {
        return !availableThemes.isEmpty();
    }

    private boolean themesHaveChanged() {
        final File[] themeFiles = themeFileSupplier.get();
        // A differing count, such as a file added or removed, counts as a change without comparing
        // names.
        if (themeFiles.length != diskThemes.size()) {
            return true;
        }

        for (int i = 0; i < themeFiles.length; i++) {
            final File onDisk = themeFiles[i];
            final TouchViewTheme theme = diskThemes.get(i);
            final String baseName = FilenameUtils.getBaseName(onDisk.getName());

            // Compares the file and the theme at the same index. For example, a theme created at
            // time 1000 whose file now reports lastModified 1500 is reported as changed.
            if (!baseName.equals(theme.getThemeName()) || onDisk.lastModified() > theme.getTimestamp()) {
                return true;
            }
        }
        return false;
    }


    @NotNull
    private List<TouchViewTheme> getThemesFromDefaultDirectory() {
        final List<TouchViewTheme> themes = new ArrayList<>();
        final File[] themeFiles = themeFileSupplier.get();
        for (File themeFile : themeFiles) {
            try {
                final TouchViewTheme theme = loadTheme(themeFile);
                themes.add(theme);
            } catch (IOException e) {
                // A file that fails is logged and left out, so the returned list can be shorter
                // than the file array.
                System.err.println("Failed to load touchview theme " + themeFile + ": " + e.getMessage());
            }
        }
        return themes;
    }

    @NotNull
    private File[] getThemeFiles() {
        final File themeDirectory = getThemeDirectory();
        File[] files = themeDirectory.listFiles(file -> file.isDirectory() || file.getName().toLowerCase().endsWith(".zip"));
        // listFiles returns null when the folder does not exist or cannot be read, and the empty
        // array then means no disk themes.
        if (files == null) {
            files = new File[0];
        }
        return files;
    }


    @NotNull
    private File getThemeDirectory() {
        return new File(CJProductDirectories.getProgramResourcesDir(), "/touchview/themes");
    }


    @NotNull
    private TouchViewTheme loadTheme(File themeFile) throws IOException {
        final Supplier<List<TouchViewThemeImage>> themeImageSupplier = getImageSupplier(themeFile);
        final String name = FilenameUtils.getBaseName(themeFile.getName());
        // No images are read here; the supplier runs on the theme's first image access.
        return new TouchViewTheme(name, themeImageSupplier);
    }

    @NotNull
    private Supplier<List<TouchViewThemeImage>> getImageSupplier(File themeFile) throws IOException {
        if (themeFile.isDirectory()) {
            return new DirectoryThemeImagesSupplier(themeFile);
        } else if (themeFile.getName().toLowerCase().endsWith(".zip")) {
            return new ZipThemeImagesSupplier(themeFile);
        } else {
            throw new IOException("Not a theme file");
        }
    }

    @NotNull
    public TouchViewTheme addThemeIfMissing(@NotNull TouchViewTheme theme) {
        if (availableThemes.isEmpty()) {
            // Seeding the default makes themesInitialized true, so a later loadLatestThemes call
            // goes through the change check instead of an initial scan.
            availableThemes.add(DEFAULT_THEME);
        }
        // This call triggers the theme's lazy load. A theme with no images is never stored, and
        // the default is returned instead.
        if (theme.getThemeImages().isEmpty()) {
            return DEFAULT_THEME;
        }

        for (TouchViewTheme availableTheme : availableThemes) {
            if (availableTheme.getThemeName().equals(theme.getThemeName())) {
                // The already registered theme with the same name wins, so callers should use the
                // returned instance rather than the argument.
                return availableTheme;
            }
        }

        availableThemes.add(theme);

        //only add if not resource
        if (!theme.isResource()) {
            // Supplier-built themes are only added to the current list and are dropped when
            // loadLatestThemes rebuilds it.
            memoryOnlyThemes.add(theme);
        }

        return theme;
    }

    @NotNull
    public TouchViewTheme getTheme(@NotNull String themeName) {
        for (TouchViewTheme theme : availableThemes) {
            if (theme.getThemeName().equals(themeName)) {
                return theme;
            }
        }
        // Lookup is a linear search by exact, case-sensitive name, and an unknown name yields the
        // default theme.
        return DEFAULT_THEME;
    }

    private static class DirectoryThemeImagesSupplier implements Supplier<List<TouchViewThemeImage>> {
        File themeDirectory;

        public DirectoryThemeImagesSupplier(File directory) {
            this.themeDirectory = directory;
        }

        @Override
        @NotNull
        public List<TouchViewThemeImage> get() {
            final List<TouchViewThemeImage> images = new ArrayList<>();
            // Null when the folder is gone or unreadable, which gives an empty image list. Only
            // the folder's direct entries are examined.
            final File[] files = themeDirectory.listFiles();
            if (files == null) {
                return images;
            }
            for (File f : files) {
                try {
                    if (isImage(f)) {
                        // The constructor decodes the bytes and throws IOException for content it
                        // cannot decode, so such files are skipped by the catch below.
                        final TouchViewThemeImage image = createThemeImage(f);
                        images.add(image);
                    }

                } catch (IOException ignored) {
                    //file not valid theme image. skip it.
                }
            }
            return images;
        }

        private TouchViewThemeImage createThemeImage(File file) throws IOException {
            return new TouchViewThemeImage(file.getName(), CJIoUtils.getFileContentsAsByteArray(file));
        }
    }


    private static class ZipThemeImagesSupplier implements Supplier<List<TouchViewThemeImage>> {
        File themeZip;

        public ZipThemeImagesSupplier(File directory) {
            this.themeZip = directory;
        }

        @Override
        @NotNull
        public List<TouchViewThemeImage> get() {
            final List<TouchViewThemeImage> images = new ArrayList<>();
            // If the archive cannot be opened or read, the outer catch returns the images
            // collected so far, which may be none.
            try (ZipFile zip = new ZipFile(themeZip)) {
                Enumeration entries = zip.entries();
                while (entries.hasMoreElements()) {
                    try {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        // Entry names keep their folder path, which the theme strips when keying
                        // by base name.
                        if (isImage(entry.getName())) {
                            final TouchViewThemeImage image = createThemeImage(entry, zip);
                            images.add(image);
                        }
                    } catch (IOException ignored) {
                        //file not valid theme image. skip it.
                    }
                }
            } catch (IOException ignored) {
                //no op just return empty
            }

            return images;
        }

        private TouchViewThemeImage createThemeImage(ZipEntry entry, ZipFile zip) throws IOException {
            final String name = entry.getName();
            // Bytes are read fully here because the ZipFile is closed when get returns.
            final byte[] bytes = IOUtils.toByteArray(zip.getInputStream(entry));
            return new TouchViewThemeImage(name, bytes);
        }
    }
}
