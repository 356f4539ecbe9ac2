/*
 * Changes the password of the operator logged into the current HTTP session, handling GET and POST
 * alike. handleRequest reads the user, new and current password parameters, checks the login
 * request and the current password, requires two function privileges and applies the password
 * policy. It then writes the new password and clears the temporary flag inside a CoreDataSession
 * opened under a service user session, and commits. On success it stores the encoded new password
 * in the HTTP session and redirects to the root page with the user name and language. On failure
 * handleError forwards back to the change password page with an error code.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyException;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.hierserv.HSSyncClient;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.MgtToolHelper;
import com.callazo.green.web.auth.WebLoginValidator;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ChangePasswordServlet extends HttpServlet
{
    /**
     * HTTP session attribute under which the new password, in its encoded request form, is left
     * for the page reached after the redirect.
     */
    public static final String CHANGEPASS_KEY = "changepass";
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        handleRequest(request, response);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        CoreDataSession         cds = null;
        UserSession us = null;
        String user        = null;
        //The encoded forms of the current and new password
        String curEncPass = null;
        String encPass = null;

        try
        {
            user        = AbstractServletBase.getInternationalParameter(request,"user");
            encPass = AbstractServletBase.getInternationalParameter(request,"pass");
            curEncPass = AbstractServletBase.getInternationalParameter(request,"cur_pass");
            // The encoded values are kept for the session attribute, while pass and curPass are
            // reverted with SimpleConverter before any check or write.
            String pass = encPass;
            String curPass = curEncPass;
            // Missing parameters become empty strings, so later calls never receive null.
            if (user == null)
                user = new String();
            if (pass == null)
                pass = new String();
            else
                pass = new SimpleConverter().revert(pass);
            
            if (curPass == null)
                curPass = new String();
            else
                curPass = new SimpleConverter().revert(curPass);
            
            Operator operator = null;
            String userNameStr = null;

            // getSession(false) does not create a session; with none, handleError creates one so
            // it can carry the error code.
            HttpSession session = request.getSession(false);
            if (session == null)
            {
                handleError(request, response, 3032);
                return;
            }
            
            PasswordPolicyManager ppm = PasswordPolicyManager.getInstance();
            
            if(WebLoginValidator.isValidLoginRequest(request))
            {
                // The operator comes from the session's username attribute, not from the user
                // parameter; user is used only for policy validation and the redirect.
                userNameStr = (String) session.getAttribute("username");
                operator = Operator.getOperator(userNameStr);
            }
            else
            {
                // An unauthenticated request is audited with its remote address and host, then
                // answered with 401 and no forward.
                AuditLog.logComment(null, null, "Failed to authenticate request to ChangePasswordServlet from addr=" + request.getRemoteAddr() + " host=" + request.getRemoteHost() + ". ", "");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            // The service user session and data session are both closed in finally, including on
            // every early return below.
            us = new ServiceUserSession("ChangePasswordService",operator);

            cds = CoreDataSession.open(us, 1);
            CoreNode opNode = operator.getNode(cds);
            
            //Verify the current password for the user.
            int validationErrorCode = validateCurrrentPassword(userNameStr, curPass);
            // validateCurrrentPassword returns 0 when the current password is accepted; a positive
            // code is forwarded to the form as the error.
            if(validationErrorCode > 0) {
                handleError(request, response, validationErrorCode );
                return;
            }
            
            // Both function privileges are required; lacking either, the response gets a 401
            // status with no body and nothing is written.
            if (!opNode.hasFuncPriv(1002)
                    || !opNode.hasFuncPriv(253))
            {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            
            //If the password policy is enabled, we validate the password with it.
            if(ppm.isPasswordPolicyEnabled())
            {
                // With the policy disabled, only validateIvuInstallerPassword runs; a
                // PasswordPolicyException from either sends its own error number back to the form.
                ppm.validatePassword(opNode, user, pass, false);
            }
            
            ppm.validateIvuInstallerPassword(opNode, pass.isEmpty());
            
            CoreNode password = opNode.getChild("password");

            CoreNode temporary = opNode.getChild("password_is_temporary");
            // The temporary flag and the new password stay uncommitted until cds.commit().
            temporary.setBooleanAttribute(CoreNode.VALUE, false);

            password.setValueString(pass);
            
            if (CoreProduct.doesExportCredentials())
            {
                CoreNode operatorsNode  = opNode.evalToNode("/trees/config/operators");  //NON-NLS
                MgtToolHelper.createCvuAuthFile(operatorsNode);
            }
            

            // A CJException from the operator synchronisation is ignored, so the password change
            // still commits.
            try {
                HSSyncClient tool = new HSSyncClient();
                tool.synchronize( cds, HSSyncClient.DO_OPERATORS );
            } catch (CJException e){
            }
            
            // Commit is reached only after every check has passed; a CJException anywhere earlier
            // skips it and forwards error code 1015.
            cds.commit();
        }
        catch (PasswordPolicyException e)
        {
            handleError(request, response, e.getErrorNumber());
            return;
        }
        catch (CJException ex)
        {
            handleError(request, response, 1015);
            return;
        }
        finally
        {
            if (cds != null)
                cds.close();
            if (us != null)
                us.close();
        }

        // check to see if a specific locale was requested, if so send response to this specific locale
        Locale loc = LanguageManager.getSystemLocale();
        // An operatorlocale parameter overrides the system locale, and the redirect's language
        // value is taken from the resource's locale.
        String opLocale = request.getParameter("operatorlocale");
        if (opLocale != null)
            loc = CoreLanguageManager.createLocaleFromString(opLocale);
        PropertyResource langResource = new PropertyResource(loc,"main");

        HttpSession session = request.getSession();
        session.setAttribute(CHANGEPASS_KEY,encPass);
        // The user name is URL-encoded as UTF-8, for example "a b" becomes "a+b".
        response.sendRedirect("/?name="+URLEncoder.encode(user, "UTF-8")+"&language="+langResource.getLocale().toString());        
    }

    /**
     * Creates a session if needed, stores the code as an Integer under error_code and marks the
     * session as a login session. It then forwards to changepassword.jsp, which requires that
     * nothing has been committed to the response yet.
     */
    private void handleError(HttpServletRequest request, HttpServletResponse response, int errorNumber) throws IOException, ServletException
    {
        HttpSession session = request.getSession(true);

        session.setAttribute("error_code", new Integer(errorNumber));
        
        WebLoginValidator.markLoginSession(session);
        
        // send back to the change password page
        RequestDispatcher dispatcher = request.getRequestDispatcher("/_common/lvl5/util/changepassword.jsp");
        dispatcher.forward(request,response);

    }

    /**
     * Checks for lockout first, then loads the operator and verifies the password. It returns 0 on
     * success, or the error number of whichever of the three calls threw a CJException.
     */
    private int validateCurrrentPassword(String loginName, String password) throws ServletException, IOException{
        // validate the password
        int errorCode = 0;
        try{
            Operator.assertNotLockedOut(loginName);
            Operator op = Operator.getOperator(loginName);
            op.validatePassword(password.toCharArray(), null);
            
        }catch(CJException e){
             errorCode = e.getErrorNumber();
        }
        return errorCode;
    }
}
