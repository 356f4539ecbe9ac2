/*
 * Runs the Logic Builder validation service over a Control Program and turns each reported problem
 * into an API Error. validate gathers findings into a fresh ErrorList and keeps either all of them
 * or only the fatal ones. It then maps each kept ErrorHolder to an ErrorImpl with a localized
 * message and a severity. The assistant factory supplies the list, each ErrorImpl, and a per-error
 * ErrorConverter that fills in the error's sources and the logic containing them.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors;

import com.callazo.addonsupport.logicbuilder.controlprogram.ErrorSeverity;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramContext;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.validation.ValidationService;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Provides a mechanism for getting a list of errors and warnings about a Control Program.
 */
public class ControlProgramValidator
{
    private ValidationService                        validationService;
    /**
     * Locale used to render ErrorHolder messages; the two-argument constructor sets it to English.
     */
    private Locale                                   locale;
    private ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory;

    public ControlProgramValidator(ValidationService validationService,
                                   Locale locale,
                                   ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory)
    {
        this.validationService = validationService;
        this.locale = locale;
        this.controlProgramValidatorAssistantFactory = controlProgramValidatorAssistantFactory;
    }

    public ControlProgramValidator(ValidationService validationService,
                                   ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory)
    {
        this(validationService, Locale.ENGLISH, controlProgramValidatorAssistantFactory);
    }

    /**
     * Results keep the order of ErrorList.asList(). Example: one FATAL holder plus one holder of
     * another level yields one Fatal Error when fatalErrorsOnly is true. When it is false, it
     * yields two Errors, Fatal then Warning, in the list's order.
     */
    public List<com.callazo.addonsupport.logicbuilder.controlprogram.Error> validate(final ControlProgramImpl controlProgram,
                                                                                      boolean fatalErrorsOnly)
    {
        // A new list per call, so findings from an earlier validation never carry over into this
        // result.
        ErrorList validationErrorsDestination = controlProgramValidatorAssistantFactory.createErrorList();
        validationService.validateImmediately(controlProgram.getControlProgram(), validationErrorsDestination);
        List<ErrorHolder> errorHolders = weedOutUndesiredResults(validationErrorsDestination, fatalErrorsOnly);
        return convertResults(errorHolders, controlProgram.getContext());
    }

    private List<ErrorHolder> weedOutUndesiredResults(ErrorList mistakeDestinationList, boolean fatalErrorsOnly)
    {
        return mistakeDestinationList.asList().stream()
                                     .filter(errorHolder ->
                                     {
                                         ErrorLevel errorLevel = errorHolder.getErrorLevel();
                                         // With fatalErrorsOnly true this keeps only FATAL
                                         // entries; with false every entry passes, whatever its
                                         // level.
                                         return errorLevel == ErrorLevel.FATAL || !fatalErrorsOnly;
                                     })
                                     .collect(Collectors.toList());
    }

    private List<com.callazo.addonsupport.logicbuilder.controlprogram.Error> convertResults(List<ErrorHolder> errorHolders,
                                                                                             ControlProgramContext controlProgramContext)
    {
        return errorHolders.stream()
                           .map(errorHolder -> convertErrorHolder(errorHolder, controlProgramContext))
                           .collect(Collectors.toList());
    }

    private com.callazo.addonsupport.logicbuilder.controlprogram.Error convertErrorHolder(ErrorHolder errorHolder,
                                                                                           ControlProgramContext controlProgramContext)
    {
        String message = errorHolder.getMessage(locale);
        ErrorSeverity severity = getSeverity(errorHolder);
        ErrorImpl error = controlProgramValidatorAssistantFactory.createErrorImpl(message, severity);
        // A converter is created for every error and bound to this program's context. It reads the
        // holder's first SourcesInLogicBlock entry to attach the sources and the containing logic.
        ErrorConverter errorConverter = controlProgramValidatorAssistantFactory.createErrorConverter(controlProgramContext);
        errorConverter.populateSources(errorHolder, error);
        return error;
    }

    private ErrorSeverity getSeverity(ErrorHolder errorHolder)
    {
        ErrorLevel errorLevel = errorHolder.getErrorLevel();
        // Only FATAL maps to Fatal; every other level is reported as Warning.
        if (errorLevel == ErrorLevel.FATAL)
        {
            return ErrorSeverity.Fatal;
        }
        return ErrorSeverity.Warning;
    }
}
