/*
 * Builds one shared glyph store on first request and, while constructing it, reads every ".xml"
 * file in the font folder under Foundation.RESOURCES_DIRECTORY and adds each resulting glyph set
 * to it.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.glyph.VectorGlyphReader;

import java.io.File;

public class GlyphLordPlus extends GlyphLord {
    /**
     * The static instance of a <code>GlyphLordPlus</code>.
     */
    private static GlyphLordPlus singletonInstance;

    public static GlyphLordPlus getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new GlyphLordPlus();
        }
        return singletonInstance;
    }

    private GlyphLordPlus() {
        super();
        // Registering this instance before initialize runs means a getInstance call made during
        // glyph loading returns this object instead of constructing a second one.
        if (singletonInstance == null)
            singletonInstance = this;
        initialize();
    }

    /**
     * Loads every glyph set XML file found in the font directory under the resources directory.
     */
    private void initialize() {
        File root = new File(Foundation.RESOURCES_DIRECTORY, "font");

        File[] glyphSetFiles = root.listFiles();
        // listFiles gives null when the folder is missing or unreadable, so no glyph sets are
        // loaded.
        if (glyphSetFiles == null)
            return;

        for (File file : glyphSetFiles) {
            // The suffix check is case-sensitive, so "Main.XML" and subfolders are skipped.
            if (file.isFile() && file.getName().endsWith(".xml")) {
                loadGlyphSet(file);
            }
        }
    }

    private void loadGlyphSet(final File glyphSetFile) {
        GlyphSet glyphSet = VectorGlyphReader.readFile(glyphSetFile);
        addGlyphSet(glyphSet);
    }
}
