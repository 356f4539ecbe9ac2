package com.callazo.green.addonsupport.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents single sign on via the stock web server. Thus, it assumes that you are running in the
 * "web" add-on or are deployed as a Web add-on.
 */
public class SingleSignOn {
    /**
     * The bean is resolved on first use, so this class can be loaded without the platform running.
     */
    private static final BeanReference<ISingleSignOn> IMPL = new BeanReference<>(ISingleSignOn.class);

    /**
     * Log in with the given credentials.
     *
     * @throws LoginFailedException if the provided user or password are invalid
     */
    public static void login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp, @NotNull String user, @NotNull String pass) throws LoginFailedException
    {
        IMPL.get().login(req, resp, user, pass);
    }

    public static void logout(@NotNull HttpServletRequest request)
    {
        // This form has no response to write to; use the two-argument overload when the response
        // is available.
        IMPL.get().logout(request);
    }

    public static void logout(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp)
    {
        IMPL.get().logout(req,resp);
    }

    /**
     * Static access only; the class is never instantiated.
     */
    private SingleSignOn()
    {
    }
}
