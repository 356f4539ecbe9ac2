/*
 * Authenticates a login name and password and returns a core `Operator`. Validation goes to the
 * active web operator provider when one exists, and otherwise to a shared basic core provider. The
 * password characters are wiped afterwards whatever the outcome. Validation exceptions are turned
 * into `CJException`s with codes. Operators that already wrap a core operator are unwrapped; any
 * other operator is wrapped in an `OperatorAdapter`.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.security.SecureString;

public class OperatorAuthenticator
{
    private final static BasicCoreOperatorProvider basicCoreOperatorProvider = new BasicCoreOperatorProvider();

    public static class CoreOperAuthImpl implements Operator.CoreOperAuth
    {
        /**
         * Routes authentication to appropriate implementation
         * @param name login name to validate
         * @param password to check
         * @param source the remote host (IP address)
         * @return the operator
         * @throws CJException if validation fails
         */
        @Override
        public Operator validate(String name, char[] password, String source) throws CJException
        {
            return validateCoreOperator(name, password, source);
        }
    }

    public static Operator validateCoreOperator(String username, char[] password, String host) throws CJException
    {
        try
        {
            // Invalid credentials get a fixed generic message. Excessive attempts keep the
            // provider's message under their own code, and any other validation failure keeps its
            // message without a code.
            return convertOperator(validate(username, password, host));
        }
        catch (InvalidCredentialsException e) {
            throw new CJException(1017, "Invalid password or username");
        }
        catch (ExcessiveAttemptsException e) {
            throw new CJException(1021, e.getMessage());
        }
        catch (ValidationException e) {
            throw new CJException(e.getMessage());
        }
    }

    public static com.callazo.green.addonsupport.access.Operator validate(String username, char[] password, String host) throws ValidationException
    {
        try
        {
            WebOperatorProvider operatorProvider = Authentication.getActiveProvider();
            if (operatorProvider != null)
                return operatorProvider.validate(username, password, host);
            else
                return basicCoreOperatorProvider.validate(username, password, host);
        }
        finally
        {
            // Runs in `finally`, so the caller's array is cleared even when validation throws and
            // must not be reused afterwards.
            SecureString.clearChars(password);
        }
    }

    public static Operator convertOperator(com.callazo.green.addonsupport.access.Operator operator)
    {
        // Wrapping a foreign operator may create or update its persisted node, as the
        // `OperatorAdapter` constructor does.
        return (operator instanceof OperatorInternal)
                ? ((OperatorInternal)operator).getCoreOperator()
                : new OperatorAdapter(operator);
    }
}
