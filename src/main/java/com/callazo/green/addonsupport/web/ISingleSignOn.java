package com.callazo.green.addonsupport.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * This class represents single sign on via web server. Thus, it assumes that you are running a Web
 * Add-on deployed as a Web Add-on or using the stock "web" app.
 */
interface ISingleSignOn
{
    /**
     * This interface is package-private. Callers reach it only through the SingleSignOn static
     * methods, which resolve the platform bean.
     */
    void login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull String user, @NotNull String pass) throws LoginFailedException;

    void logout(@NotNull HttpServletRequest request);

    /**
     * This overload also receives the response, so the implementation can write to it during
     * logout.
     */
    void logout(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response);
}
