package com.callazo.green.datatable.generators;

import com.callazo.green.datatable.engine.Serializer;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * This interface defines the necessary methods for an extension of the DataTable Engine. The methods include the
 * Serializer, as well as methods to instantiate the table component of this type and methods to get additional
 * details.
 *
 * @param <Type> This declares the implementation of the actual table component.
 */
public interface TableComponentGeneratorDefinition<Type> {
    /**
     * The display name depends on the locale, while the reference name is the key the registry
     * looks definitions up by.
     */
    @NotNull
    String getDisplayName(@NotNull Locale locale);
    @NotNull
    String getReferenceName();
    /**
     * Makes a fresh instance of the component that this definition describes.
     */
    @NotNull
    Type createNew();
    @NotNull Serializer<Type> getSerializer();
    @NotNull TableComponentAngularInfo getAngularInfo();
}
