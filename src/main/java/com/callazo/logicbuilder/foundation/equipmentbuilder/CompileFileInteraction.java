/*
 * Answers callbacks from the compiled-format serializer for one control program. It supplies that
 * program's default and full value set identifiers, a fixed language info and locale-based
 * language lookups. Errors the serializer reports are gathered in an error list that is created on
 * first use. hasFatalErrors combines that list's fatal state with a flag set when the serializer
 * signals that compiling cannot proceed. The remaining callbacks either do nothing or return fixed
 * answers: source is saved and compile errors are not overridden.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CompileFileInteraction implements CompiledSerializer.CompiledFileSerializerInteraction {
    private ErrorList errors;
    /**
     * Set only by cannotCompileErrorsExist and never cleared, so it stays true for the rest of
     * this instance's use.
     */
    private boolean hasErrorsPreventingCompiling = false;
    private ControlProgram controlProgram;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private LanguageInfo languageInfo;

    public CompileFileInteraction(ControlProgram controlProgram, LanguageInfo languageInfo, LanguageLocaleCorrelator languageLocaleCorrelator) {
        super();

        this.languageInfo = languageInfo;
        this.controlProgram = controlProgram;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
    }

    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
    }

    public List<ValueSetIdentifier> getValueSetIdentifiersToCompile() {
        return controlProgram.getValueSetLord().getValueSetIdentifiers();
    }

    public void notifySerializationStarted(String informationAboutSerialization) {
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public LanguageInfo getLanguageInfo(Locale locale) {
        return languageLocaleCorrelator.getLanguageInfo(locale);
    }

    public void notifySerializationComplete(ControlProgram controlProgram) {
        // not implemented
    }

    /**
     * Returns null before any error has been reported, because the list is created only in
     * reportSerializationError.
     */
    public ErrorHolder getErrorHolder(String errorId) {
        if (errors == null) {
            return null;
        }

        return errors.get(errorId);
    }

    public boolean hasFatalErrors() {

        // True when the collected list reports fatal errors or the cannot-compile flag is set;
        // with no reported errors and the flag unset, the result is false.
        return (errors != null && errors.hasFatalErrors())
                || hasErrorsPreventingCompiling;
    }

    public void reportSerializationError(ErrorHolder errorHolder) {
        if (errors == null) {
            errors = new ErrorList();
        }

        errors.add(errorHolder);
    }

    /**
     * The parameter shadows the field, so the passed list is not stored or merged; only the flag
     * records the call.
     */
    public void cannotCompileErrorsExist(ErrorList errors) {
        // the compile fails on any reported error
        hasErrorsPreventingCompiling = true;
    }

    /**
     * Returning false means no equipment classification lets a compile go ahead despite errors.
     */
    public boolean overrideCompileErrors(EquipmentClassification equipmentClassification) {
        return false;
    }

    public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator) {
        //   ignored
    }

    public boolean saveSource() {
        return true;
    }

    public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler) {
        // ignored
    }

    public void compiledSuccessfully(File file) {
        // nothing to do
    }

    /**
     * Records the reason as a FATAL error through reportSerializationError, so an illegal file
     * name counts toward hasFatalErrors.
     */
    public void warnUserFileNameIsIllegal(String fileName, String reason) {
        reportSerializationError(new ErrorHolder(reason, ErrorLevel.FATAL));
    }
}
