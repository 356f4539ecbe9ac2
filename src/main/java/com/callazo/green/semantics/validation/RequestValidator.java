package com.callazo.green.semantics.validation;

import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.common.auth.IOperator;
import com.callazo.green.core.data.Operator;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

/** Validates a request corresponds to an operator who has privilege to perform a CRUD operation.
 *
 */
public class RequestValidator {

    /**
     * The privilege number is passed both as an int to the core operator and as its decimal string
     * to the add-on privilege tester, so both checks stay in step only while this single constant
     * is used.
     */
    static final int REQUIRED_PRIVILEGE = 225;
    private final PrivilegeValidator privilegeValidator;

    private static final String PRINCIPAL_ERROR_MESSAGE_KEY = "principal_error";

    /** Creates a new instance of this semantic validator
     *
     */
    @SuppressWarnings({"unused"})
    public RequestValidator(@NotNull PrivilegeValidator privilegeValidator) {
        this.privilegeValidator = privilegeValidator;
    }


    /**
     * Validates the HTTP request corresponds to an operator who has privilege to perform a CRUD operation.
     * @param request an HTTP servlet request
     * @throws SemanticException if validation fails
     */
    public void validateRequest(@NotNull final HttpServletRequest request) throws SemanticException {
        // Only the outcome matters here; the resolved operator is not returned, and failure is
        // signalled solely by a SemanticException.
        getAndValidateOperator(request);
    }

    private void getAndValidateOperator(@NotNull final HttpServletRequest request) throws SemanticException {
        Operator operator = getOperator(request);
        // The check must run on the core Operator, which is why getOperator rejects any other
        // IOperator implementation.
        boolean hasRequiredPrivilege = operator.hasFunctionalPrivilege(REQUIRED_PRIVILEGE);
        privilegeValidator.validatePrivileges(hasRequiredPrivilege, REQUIRED_PRIVILEGE);
    }


    /** Validates an operator has privilege to perform a CRUD operation.
     * @param operator an operator
     * @throws SemanticException if validation fails.
     */
    public void validateRequest(@NotNull final com.callazo.green.addonsupport.access.Operator operator) throws SemanticException {
        PrivilegeTester privilegesTester = operator.getFunctionalPrivilegeTester();
        // The add-on tester takes privileges as strings, so the same number is converted, e.g. 225
        // becomes "225".
        boolean hasRequiredPrivilege = privilegesTester.hasPrivilege(Integer.toString(REQUIRED_PRIVILEGE));
        privilegeValidator.validatePrivileges(hasRequiredPrivilege, REQUIRED_PRIVILEGE);
    }


    /** Returns the operator associated with a request
     *
     * @param request an HTTP request
     * @return the operator associated with a request
     * @throws SemanticException if validation fails
     */
    @NotNull private Operator getOperator(@NotNull final HttpServletRequest request) throws SemanticException {
        // A request without an authenticated user yields a null principal, which fails the
        // instanceof test below and raises the same principal error.
        Principal principal = request.getUserPrincipal();
        if (!(principal instanceof CJPrincipal)) {
            throw new SemanticException(PRINCIPAL_ERROR_MESSAGE_KEY);
        }
        IOperator genericOperator = ((CJPrincipal) principal).getOperator();
        // Both a missing operator and a foreign IOperator implementation are reported with one
        // message key, so callers cannot tell them apart.
        if (!(genericOperator instanceof Operator)) {
            throw new SemanticException(PRINCIPAL_ERROR_MESSAGE_KEY);
        }
        return (Operator) genericOperator;
    }
}
