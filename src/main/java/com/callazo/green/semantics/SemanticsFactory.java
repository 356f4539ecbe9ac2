/*
 * Static access point that fetches the Semantics bean named "semantics" from the application
 * context and passes each request on to it. The private constructor prevents instances.
 */
package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class SemanticsFactory {

    private SemanticsFactory() {}

    static @NotNull Semantics getSemantics() {
        // Nothing is cached here, so every public method repeats this lookup.
        return ApplicationContextFactory.getBean(Semantics.class,"semantics");
    }

    public static @NotNull SemanticsCreator getSemanticsCreator(@NotNull HttpServletRequest req) throws SemanticException {
        return getSemantics().getSemanticsCreator(req);
    }

    public static @NotNull SemanticsCreator getSemanticsCreator(@NotNull Operator operator) throws SemanticException {
        return getSemantics().getSemanticsCreator(operator);
    }

    public static @NotNull SemanticsProvider getSemanticsProvider() throws SemanticException {
        return getSemantics().getSemanticsProvider();
    }
}
