package com.callazo.addonsupport.logicbuilder.symbol;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemCollection;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a logic symbol that has been inserted into a control program (from a file)
 */
public interface InsertedSymbol
{
    /**
     * Gets the file from which this logic symbol was loaded.
     *
     * @return a non-null file
     */
    @NotNull
    File getFile();

    /**
     * Checks if the drawing for this logic symbol has metric units
     *
     * @return  true if the drawing is metric; false, otherwise
     */
    boolean isMetric();

    /**
     * Gets the logic of the logic symbol. This includes everything but the embedded attachments.
     *
     * @return a non-null, live (but immutable) view the logic
     */
    @NotNull
    LogicItemCollection getLogic();

    /**
     * Gets the EquipmentClassification (LNS) from the Info microblock of the logic symbol. If there
     * is no info microblock in the original document then this returns an empty, non-null string.
     *
     * @return a non-null, possibly empty string containing the LNS
     */
    @NotNull
    String getEquipmentClassification();

    /**
     * Gets the list of microblocks in order that was originally specified in the file that this
     * logic symbol was loaded from.
     *
     * @return the correct (as specified in the original file) ordering of microblock execution
     */
    @NotNull
    List<Microblock> getEditOrder();

    /**
     * Gets the data for the named attachment
     *
     * @param name the name of the attachment
     * @return a non-null byte array or null if the attachment does not exists
     */
    @Nullable
    byte[] getData(@NotNull String name);

    /**
     * Gets the list of all attachments in the file.
     *
     * @return the names of all the attachments in this file. May be an empty list but will not
     * be <code>null</code>.
     */
    @NotNull
    List<String> getDataNames();

    /**
     * Gets the locales which this logic symbol has translations for.
     *
     * @return a possibly empty but never null set of locales
     */
    @NotNull
    Set<Locale> getExistingTranslationLocales();

    /**
     * Gets the translations for the given locale. The keys in the returned map are strings that need
     * translated and are the same keys as you would get from {@link #getEquipmentClassification()}.
     * The values are the values for the corresponding key associated with the given locale.
     *
     * @param locale the locale to get the translations for. If this is not one of the available
     *              {@link #getExistingTranslationLocales() locales} then this map is empty.
     * @return the translations keys and values for the given locale
     */
    @NotNull
    Map<String, String> getTranslations(@NotNull Locale locale);
}
