/*
 * Entry point that supplies a creator bound to either an HTTP request or an operator, plus a
 * provider for queries. Each call may fail with SemanticException.
 */
package com.callazo.green.semantics;

import com.callazo.green.addonsupport.access.Operator;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

public interface Semantics {
    @NotNull SemanticsCreator getSemanticsCreator(@NotNull HttpServletRequest request) throws SemanticException;
    @NotNull SemanticsCreator getSemanticsCreator(@NotNull Operator operator) throws SemanticException;
    @NotNull SemanticsProvider getSemanticsProvider() throws SemanticException;
}
