/*
 * Keeps one process-wide Semantics instance that loads system and user semantics when it is built,
 * then hands out the shared SemanticsProvider and SemanticsCreator. getInstance creates the
 * instance under a static lock and replaces it whenever the current one recorded an invalid state,
 * so a failed load is retried on the next call. init reads system semantics before user semantics,
 * the latter with the new provider, and only then records validity. The creator accessors that
 * take a request or operator validate access first; those accessors and getSemanticsProvider throw
 * the stored exception while the state is invalid.
 */
package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.serialization.SemanticsFileSystemProvider;
import com.callazo.green.semantics.validation.PrivilegeDescriptor;
import com.callazo.green.semantics.validation.PrivilegeValidator;
import com.callazo.green.semantics.validation.RequestValidator;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/**
 * SemanticsImpl is a singleton implementation of Semantics.
 *
 */
public class SemanticsImpl implements Semantics {

    /**
     * Checks servlet requests and operators before the creator is handed out.
     */
    private final RequestValidator requestValidator;
    private SemanticsProvider semanticsProvider;
    private SemanticsCreator semanticsCreator;
    /**
     * Overwritten by init; getInstance reads it to decide whether to replace the singleton.
     */
    private boolean isStateValid = true;
    /**
     * Holds the exception from whichever source failed, with system semantics tested first; the
     * guarded accessors throw it.
     */
    private SemanticException semanticInvalidStateException;
    private static SemanticsImpl instance = null;
    /**
     * Guards creation and replacement of instance inside getInstance.
     */
    private static Object lock = new Object();

    // Singleton
    public static SemanticsImpl getInstance() {
        // New validators and archives are built on every call, even when an instance already
        // exists; they are used only if a new instance has to be created.
        return getInstance(new RequestValidator(new PrivilegeValidator(new PrivilegeDescriptor())),
                new SystemSemantics(new SemanticsArchive(new SemanticsFileSystemProvider(SemanticCreatorType.System))),
                new UserSemantics(new SemanticsArchive(new SemanticsFileSystemProvider(SemanticCreatorType.User))));
    }

    // Clears the singleton so that the next getInstance call creates a new instance.
    static void reset() {
        instance = null;
    }

    static SemanticsImpl getInstance(RequestValidator requestValidator, SystemSemantics systemSemantics, UserSemantics userSemantics) {
        SemanticsImpl result;
        synchronized (lock) {
            // Example: if the first load left isStateValid false, the next call drops that
            // instance and reads both sources again using the arguments just passed.
            if(SemanticsImpl.instance == null || !SemanticsImpl.instance.isStateValid) {
                SemanticsImpl.instance = new SemanticsImpl(requestValidator, systemSemantics, userSemantics);
            }
            result = SemanticsImpl.instance;
        }
        return result;
    }

    /**
     * Main method; creates the singleton instance.
     * @param args main method arguments
     */
    public static void main(String[] args) {
        getInstance();
    }

    /**
     * Constructor for the singleton.
     * @param requestValidator validates permissions.
     * @param systemSemantics represents the Semantics that define the underlying system in the building.
     * @param userSemantics represents the Semantics that users have created to add additional meaning to system objects and locations.
     */
    private SemanticsImpl(@NotNull RequestValidator requestValidator, @NotNull SystemSemantics systemSemantics,
                          @NotNull UserSemantics userSemantics) {
        this.requestValidator = requestValidator;
        init(systemSemantics, userSemantics);
    }

    // Wire the provider and creator to the given semantics, read them and determine the state validity.
    void init(SystemSemantics systemSemantics, UserSemantics userSemantics) {
        semanticsProvider = new SemanticsProviderImpl(systemSemantics, userSemantics);
        semanticsCreator = new SemanticsCreatorImpl(systemSemantics, userSemantics, semanticsProvider);
        // System semantics are read on their own; user semantics are read second, with the
        // provider that already wraps both sources.
        systemSemantics.read();
        userSemantics.read(semanticsProvider);
        // Validity is decided only after both reads, so a failure in either source marks the whole
        // instance invalid.
        determineStateValidity(systemSemantics, userSemantics);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public SemanticsCreator getSemanticsCreator() {
        // Returns the creator with no access check, whatever isStateValid holds.
        return semanticsCreator;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public SemanticsCreator getSemanticsCreator(@NotNull HttpServletRequest httpServletRequest) throws SemanticException {
        if(isStateValid) {
            // Access is checked before the creator is returned, and whatever validateRequest
            // throws reaches the caller.
            requestValidator.validateRequest(httpServletRequest);
            return semanticsCreator;
        } else {
            throw semanticInvalidStateException;
        }
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public SemanticsCreator getSemanticsCreator(@NotNull Operator operator) throws SemanticException {
        if(isStateValid) {
            requestValidator.validateRequest(operator);
            return semanticsCreator;
        } else {
            throw semanticInvalidStateException;
        }
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    public SemanticsProvider getSemanticsProvider() throws SemanticException {
        if(isStateValid) {
            return semanticsProvider;
        } else {
            throw semanticInvalidStateException;
        }
    }

    private void determineStateValidity(SystemSemantics systemSemantics, UserSemantics userSemantics) {
        // Both sources are asked; when both fail, the system exception is kept because it is
        // tested first.
        isStateValid = systemSemantics.isValidState() && userSemantics.isValidState();
        if(!isStateValid) {
            if (!systemSemantics.isValidState()) {
                semanticInvalidStateException = systemSemantics.getValidStateException();
            } else if (!userSemantics.isValidState()) {
                semanticInvalidStateException = userSemantics.getValidStateException();

            }
        }
    }
}
