package com.callazo.green.builder.foundation.utilities.imageexport;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter for one image type, given by its extension with or without the dot (e.g.
 * "png" or ".png"); it also gives a chosen file that extension.
 */
public class ImageFileFilter extends FileFilter {
    private final String extension;

    public ImageFileFilter(String extension) {
        // Only one leading dot is removed, so "..png" keeps a dot. ".PNG" becomes "png";
        // Locale.ROOT keeps the case mapping the same in every locale.
        String plain = extension.startsWith(".") ? extension.substring(1) : extension;
        this.extension = plain.toLowerCase(Locale.ROOT);
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public boolean accept(File file) {
        // Directories always pass so the chooser can still open them; the name check ignores case.
        return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith("." + extension);
    }

    @Override
    public String getDescription() {
        // For "png" this gives "PNG (*.png)".
        return extension.toUpperCase(Locale.ROOT) + " (*." + extension + ")";
    }

    /**
     * The file with the filter's extension in lower case: "photo.PNG" becomes "photo.png" and
     * "photo" becomes "photo.png".
     */
    public File ensureFileHasCorrectExtensionAndCase(File file) {
        String name = file.getName();
        String suffix = "." + extension;
        // Only a trailing match is cut, whatever its case: with png, "photo.PNG.jpg" does not
        // match and becomes "photo.PNG.jpg.png".
        if (name.toLowerCase(Locale.ROOT).endsWith(suffix)) {
            name = name.substring(0, name.length() - suffix.length());
        }
        // For a bare name the parent is null and the result stays a bare name.
        return new File(file.getParentFile(), name + suffix);
    }
}
