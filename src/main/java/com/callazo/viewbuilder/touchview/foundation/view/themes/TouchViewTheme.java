/*
 * Holds one named set of theme images, keyed by file base name, built either from a ready list or
 * from a supplier that is read lazily on first access. Every lookup goes through the synchronized
 * loadTheme, which drains the supplier once into the shared map and then drops it, so later calls
 * reuse the same map. The timestamp records construction time and the resource flag marks
 * supplier-built themes. Equality and hash use only the theme name.
 */
package com.callazo.viewbuilder.touchview.foundation.view.themes;

import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TouchViewTheme {
    private String name;
     private Map<String, TouchViewThemeImage> themeImages = new LinkedHashMap<>();
    Supplier<List<TouchViewThemeImage>> themeLoader;

    boolean resource;
    /**
     * Set at construction in both constructors and not updated when the images are later loaded.
     */
    long timestamp;

    public TouchViewTheme(@NotNull String name, @NotNull List<TouchViewThemeImage> images) {
        timestamp = System.currentTimeMillis();
        this.name = name;
        for (TouchViewThemeImage image : images) {
            // Keys drop directory and extension, so "icons/button_left.png" is stored under
            // "button_left". A later image with the same base name replaces the earlier one.
            themeImages.put(FilenameUtils.getBaseName(image.getName()), image);
        }
    }

    public TouchViewTheme(@NotNull String name, @NotNull Supplier<List<TouchViewThemeImage>> themeLoader) {
        this.name = name;
        this.themeLoader = themeLoader;
        timestamp = System.currentTimeMillis();

        resource = true;
    }

    public boolean isResource() {
        return resource;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NotNull
    public String getThemeName() {
        return name;
    }

    @NotNull
    private synchronized Map<String, TouchViewThemeImage> loadTheme() {
        if (themeLoader != null) {
            themeLoader.get().stream().forEach(image -> themeImages.put(FilenameUtils.getBaseName(image.getName()), image));
            // Clearing the supplier makes the load happen once, and synchronized keeps two threads
            // from both reading it.
            themeLoader = null;
        }
        return themeImages;
    }

    public List<TouchViewThemeImage> getThemeImages() {
        // The copy means callers cannot change the map through the returned list.
        return new ArrayList<>(loadTheme().values());
    }

    @Nullable
    public BufferedImage getImage(@NotNull String imageKey) {
        final TouchViewThemeImage image = loadTheme().get(imageKey);
        if (image == null) {
            return null;
        }
        return image.getImage();
    }

    @Nullable
    public byte[] getFileContent(@NotNull String imageKey) {
        final TouchViewThemeImage image = loadTheme().get(imageKey);
        if (image == null) {
            return null;
        }
        return image.getFileContent();
    }

    @Nullable
    public Optional<ImageResource> getImageResource(@NotNull String imageKey) {
        TouchViewThemeImage themeImage = loadTheme().get(imageKey);
        if (themeImage != null) {
            return Optional.of(new ImageResource(themeImage));
        }
        return Optional.empty();

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TouchViewTheme that = (TouchViewTheme) o;

        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
