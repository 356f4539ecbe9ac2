/*
 * Builds three Jackson filter providers so that one object model can serialize differently for
 * saving a touch view file, for undo/redo snapshots and for copy/paste. Each provider registers
 * the same nine filter ids, each with its own exclusion list, and all three are built once when
 * the class loads. A caller passes one of the constants to an ObjectMapper writer, and each class
 * annotated with a matching filter id then drops the properties listed for it. Every id that a
 * class refers to must be present in every provider, because SimpleFilterProvider by default
 * throws when a referenced id is not registered.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization.filter;

import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.util.Collections;

public class JsonFilter {

    /**
     * Used for saved files; it keeps per-conditional data but strips editor-only and runtime
     * references, as forTouchViewFile shows.
     */
    public static final FilterProvider FOR_TOUCH_VIEW_FILE_JSON_FILTER = forTouchViewFile();

    /**
     * emptyFilter() still excludes properties, and its rules match copyPasteFilter entry for
     * entry, so undo/redo and copy/paste write the same properties.
     */
    public static final FilterProvider FOR_UNDO_REDO_JSON_FILTER = emptyFilter();

    public static final FilterProvider FOR_COPY_PASTE_JSON_FILTER = copyPasteFilter();

    /**
     * On the touch view, drops languageValueDirector, translationResources and theme, and on the
     * two librarians drops allConditionals and allControls while keeping conditionals and
     * activeControls. The three list or state controls lose their selected-index fields, so a
     * reloaded file carries no selection. Entries built with an empty set exclude nothing; they
     * exist only so that their ids resolve.
     */
    private static SimpleFilterProvider forTouchViewFile() {
        return new SimpleFilterProvider()
                .addFilter("touchViewFilter", SimpleBeanPropertyFilter.serializeAllExcept("languageValueDirector", "translationResources", "theme"))

                .addFilter("conditionalLibrarian", SimpleBeanPropertyFilter.serializeAllExcept("allConditionals"))
                .addFilter("customHeaderButtonLibrarianFilter", SimpleBeanPropertyFilter.serializeAllExcept("allControls"))

                .addFilter("imageControlFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))
                .addFilter("conditionalImageFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))
                .addFilter("screenFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))

                .addFilter("imageListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("selectedConditionalImageIndex"))
                .addFilter("textListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("selectedConditionalValueIndex"))
                .addFilter("multiStateControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("selectedCustomDefinedStateIndex"));
    }

    /**
     * Mirrors the file rules in reverse on the librarians: conditionals and activeControls are
     * dropped and allConditionals and allControls are kept. The touch view keeps every property,
     * and each image-bearing filter drops sizedImageResourceKey.
     */
    private static SimpleFilterProvider copyPasteFilter() {

        return new SimpleFilterProvider()
                .addFilter("touchViewFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))

                .addFilter("conditionalLibrarian", SimpleBeanPropertyFilter.serializeAllExcept("conditionals"))
                .addFilter("customHeaderButtonLibrarianFilter", SimpleBeanPropertyFilter.serializeAllExcept("activeControls"))

                .addFilter("imageControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("conditionalImageFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("screenFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))

                .addFilter("imageListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("textListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))
                .addFilter("multiStateControlFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()));
    }

    private static SimpleFilterProvider emptyFilter() {
        return new SimpleFilterProvider()
                .addFilter("touchViewFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))

                .addFilter("conditionalLibrarian", SimpleBeanPropertyFilter.serializeAllExcept("conditionals"))
                .addFilter("customHeaderButtonLibrarianFilter", SimpleBeanPropertyFilter.serializeAllExcept("activeControls"))

                .addFilter("imageControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("conditionalImageFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("screenFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))

                .addFilter("imageListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept("sizedImageResourceKey"))
                .addFilter("textListControlFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()))
                .addFilter("multiStateControlFilter", SimpleBeanPropertyFilter.serializeAllExcept(Collections.<String>emptySet()));
    }
}
