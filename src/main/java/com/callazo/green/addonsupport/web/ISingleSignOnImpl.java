/*
 * Lets add-ons log users in and out through SingleSignOnSupport. When a login fails, its
 * CJException is turned into a LoginFailedException that keeps the cause and carries a
 * LoginFailureType chosen by error number, plus a localized message.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class ISingleSignOnImpl implements ISingleSignOn {
    @Override
    public void login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp, @NotNull String user, @NotNull String pass) throws LoginFailedException{
        try {

            SingleSignOnSupport.getAccessor().login(req, user, pass);
        }
        catch (CJException e) {
            // The type is worked out first because the message lookup depends on it.
            LoginFailureType failureType = getFailureType(e);
            String message = getFailureMessage(e, failureType);

            LoginFailedException exception = new LoginFailedException(failureType, message, e);

            throw exception;
        }
    }

    /**
     * Maps the known login error numbers to their failure types; any other number, for example 42,
     * becomes DATABASE_ERROR.
     */
    private static LoginFailureType getFailureType(CJException e) {
        switch (e.getErrorNumber()) {
            case LOGIN_ERROR_NUMBER:
                return LoginFailureType.LOGIN_ERROR;
            case PASSWORD_TEMPORARY_NUMBER:
                return LoginFailureType.PASSWORD_TEMPORARY;
            case PASSWORD_POLICY_CHANGED_NUMBER:
                return LoginFailureType.PASSWORD_POLICY_CHANGED;
            case PASSWORD_EXPIRED_NUMBER:
                return LoginFailureType.PASSWORD_EXPIRED;
            case PASSWORD_LOCKEDOUT_NUMBER:
                return LoginFailureType.PASSWORD_LOCKEDOUT;
            case PASSWORD_MATCHES_LOGIN_NUMBER:
                return LoginFailureType.PASSWORD_MATCHES_LOGIN;
            default:
                return LoginFailureType.DATABASE_ERROR;
        }
    }

    /**
     * The message key is "e" + number + "_addon", looked up in the system locale with the
     * product's distribution name as argument. Example: 1020 gives "e1020_addon". Every
     * DATABASE_ERROR uses 1015, so all unrecognized numbers share one message.
     */
    private static String getFailureMessage(CJException e, LoginFailureType failureType) {
        PropertyResource errorResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");
        int errorNumber = e.getErrorNumber();
        if (failureType == LoginFailureType.DATABASE_ERROR) {
            errorNumber = DATABASE_ERROR_NUMBER;
        }
        return errorResource.lookup("e" + errorNumber + "_addon", new String[]{CoreProduct.getDistName()});
    }

    @Override
    public void logout(@NotNull HttpServletRequest req) {
        SingleSignOnSupport.getAccessor().logout(req);
    }

    @Override
    public void logout(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) {

            SingleSignOnSupport.getAuthenticator().logout(req, resp);

    }

    /**
     * Error numbers recognized by getFailureType; its case labels read these constants.
     */
    private static final int LOGIN_ERROR_NUMBER = 1017;
    private static final int PASSWORD_EXPIRED_NUMBER = 1020;
    private static final int PASSWORD_LOCKEDOUT_NUMBER = 1021;
    private static final int PASSWORD_MATCHES_LOGIN_NUMBER = 1023;
    private static final int PASSWORD_POLICY_CHANGED_NUMBER = 1018;
    private static final int PASSWORD_TEMPORARY_NUMBER = 1019;
    private static final int DATABASE_ERROR_NUMBER = 1015;        //must be different from these login error numbers

}
