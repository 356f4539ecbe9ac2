package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An implementation of {@link WebOperatorProvider} that delegates to the standard provider of the platform.
 */
public class StandardWebOperatorProvider implements WebOperatorProvider
{
    private static final CJTrace trace = new CJTrace(StandardWebOperatorProvider.class);
    /**
     * Because this is a separate sub-interface, the type lookup in the constructor matches only
     * beans that implement Helper. It can never resolve to this class, which does not implement
     * Helper.
     */
    interface Helper extends WebOperatorProvider {}
    @NotNull private final Helper helper;
    public StandardWebOperatorProvider()
    {
        // Resolved eagerly at construction, unlike BeanReference. Creating this provider therefore
        // needs the platform context to be available.
        helper = ApplicationContextFactory.getBean(Helper.class);
    }

    @Nullable
    @Override
    public WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws ValidationException, IOException, ServletException {
        return helper.login(request, response);
    }

    @Override
    public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
        helper.loginError(ex, request, response);
    }

    @Override
    public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException, ServletException {
        helper.logout(operator, request, response);
    }

    /**
     * Validate the provided credentials against users defined by the core platform.
     * @param username user for which to validate
     * @param password the password to validate against
     * @param host     the account host
     * @return the {@link WebOperator} object corresponding to the builtin user
     * @throws ValidationException if the credentials are not valid
     */
    @NotNull
    @Override
    public WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException
    {
        // The password array is passed on as is; this method neither copies nor clears it.
        return helper.validate(username, password, host);
    }

    /**
     * Returns a builtin Operator given just the operator login. It should NOT be used to work around an
     * authentication issue.
     * @param login the login name of the operator for which to obtain a WebOperator
     * @return a {@link WebOperator} corresponding to the provided login
     * @throws InvalidCredentialsException if no operator can be obtained for the login
     */
    @NotNull
    public WebOperator getBuiltinOperator(@NotNull String login) throws InvalidCredentialsException
    {
        try {
            // Any checked exception from this lookup or from getBean falls into the second catch.
            Operator coreOperator = Operator.getOperator(login);
            return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", coreOperator);
        }
        catch(RuntimeException e){
            if(trace.on){
                trace.error("Unable to find Operator", e);
            }
            throw e;
        }
        catch (Exception e) {
            if(trace.verbose){
                trace.info("Invalid Built In Operator", e);
            }
            throw new InvalidCredentialsException();
        }
    }
}
