/*
 * Builds Swing open and save interactions from one Application and one error-correction
 * interaction, both given at construction. Each call creates a new interaction and reads the
 * application's current language info at that moment, so a language change between calls reaches
 * the next interaction.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.interactions;

import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.interactions.BasicNativeOutSerializerInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingOpenInteraction;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

public class SwingSerializeInteractionFactory implements SerializeInteractionFactory {
    private Application application;
    private ErrorCorrectionInteraction errorCorrectionInteraction;

    public SwingSerializeInteractionFactory(Application application, ErrorCorrectionInteraction errorCorrectionInteraction) {
        this.application = application;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
    }

    @Override @NotNull
    public NativeSerializer.NativeInSerializerInteraction createOpenInteraction() {
        // The open interaction targets the application's logic block canvas and control program
        // lord, and carries the stored error-correction interaction.
        return new SwingOpenInteraction (application, application.getInternationalizationLord().getCurrentApplicationLanguageInfo(),
                true, application.getControlProgramUI().getLogicBlockCanvas(),
                errorCorrectionInteraction, null, application.getFoundation().getControlProgramLord());
    }

    @Override @NotNull
    public NativeSerializer.NativeOutFileSerializerInteraction createSaveInteraction(ControlProgram controlProgram) {
        // The given program supplies the object to write, its logic block, and that block's logic
        // list, so the program and its logic block must both be non-null.
        return new BasicNativeOutSerializerInteraction(application,
                application.getInternationalizationLord().getCurrentApplicationLanguageInfo(),
                controlProgram, true, controlProgram.getLogicBlock(), controlProgram.getLogicBlock().getLogicList());
    }

    /**
     * Reflection equality compares the application and error-correction fields, so two factories
     * built from the same pair are equal and hash alike.
     */
    @Override public boolean equals(Object that) { return EqualsBuilder.reflectionEquals(this, that); }

    @Override public int hashCode() { return HashCodeBuilder.reflectionHashCode(this); }

    @Override public String toString() { return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE); }
}
