/*
 * Presents a ControlProgramImpl to add-on listeners as an InsertedSymbol that can only be read.
 * Each getter forwards to the program itself or to one of its editors: equipment classification,
 * edit order, data, and translations. No state is held beyond the wrapped program.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol;

import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicItemCollection;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.microblock.Microblock;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.addonsupport.logicbuilder.symbol.InsertedSymbol;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertedSymbolImpl implements InsertedSymbol {
    /**
     * The wrapped program; every accessor reads through it on each call.
     */
    private ControlProgramImpl controlProgram;

    public InsertedSymbolImpl(ControlProgramImpl controlProgram) {
        this.controlProgram = controlProgram;
    }

    @NotNull
    @Override
    public File getFile() {
        return controlProgram.getFile();
    }

    @Override
    public boolean isMetric() {
        return controlProgram.isMetric();
    }

    @NotNull
    @Override
    public LogicItemCollection getLogic() {
        return controlProgram.getLogic();
    }

    @NotNull
    @Override
    public String getEquipmentClassification() {
        // Read from the program's equipment classification editor, not from the program directly.
        return controlProgram.getEquipmentClassificationEditor().getEquipmentClassification();
    }

    @NotNull
    @Override
    public List<Microblock> getEditOrder() {
        return controlProgram.getEditOrderEditor().getEditOrder();
    }


    @Nullable
    @Override
    public byte[] getData(@NotNull String id) {
        // Passes the id straight to the data editor; the interface marks the result nullable.
        return controlProgram.getDataEditor().getData(id);
    }

    @NotNull
    @Override
    public List<String> getDataNames() {
        return controlProgram.getDataEditor().getDataNames();
    }

    @NotNull
    @Override
    public Set<Locale> getExistingTranslationLocales() {
        // Only locales that already have translations are reported; the map for a given locale
        // comes from getTranslations below.
        return controlProgram.getTranslationEditor().getExistingTranslationLocales();
    }

    @NotNull
    @Override
    public Map<String, String> getTranslations(@NotNull Locale locale) {
        return controlProgram.getTranslationEditor().getTranslations(locale);
    }


}
