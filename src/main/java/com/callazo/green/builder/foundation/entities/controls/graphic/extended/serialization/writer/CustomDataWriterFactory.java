/*
 * Makes CustomDataWriter instances that all share one XmlUtility, while the ResourceDirector is
 * chosen on each call.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.serialization.writer;

import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.customdata.XmlUtility;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomDataWriterFactory {
    @NotNull
    private XmlUtility xmlUtility;

    public CustomDataWriterFactory(@NotNull XmlUtility xmlUtility) {
        this.xmlUtility = xmlUtility;
    }

    /**
     * Builds a new writer on every call, passing the director through as given.
     */
    public CustomDataWriter create(@Nullable ResourceDirector resourceDirector) {
        return new CustomDataWriter(resourceDirector, xmlUtility);
    }
}
