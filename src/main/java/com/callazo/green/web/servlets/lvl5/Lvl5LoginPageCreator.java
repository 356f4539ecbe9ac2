/*
 * Builds the HTML login page and writes it straight to the servlet response. createLoginPage runs
 * in a fixed order: it reads the color and layout parameters, resolves the locale and its two
 * resource bundles, then writes the head and the body. The body holds the form: product or license
 * banner, either the normal name and password fields or an administrator reset form keyed to a
 * support challenge, provider HTML, language links, extra links and the legal text. Per-request
 * state lives in instance fields that createLoginPage overwrites, and the helpers read them. The
 * extra links and the legal disclaimer are static caches that every instance shares.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.auth.WebLoginValidator;
import com.callazo.green.web.auth.WebUIOperatorProvider;
import com.callazo.green.web.browser.MobileClient;
import com.callazo.green.web.servlets.AbstractServletBase;
import com.callazo.green.web.util.FontFamilyGenerator;
import com.callazo.green.web.util.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The page creator for Level 5 login page
 */

public class Lvl5LoginPageCreator
{


    /**
     * File names published as constants for other code; nothing in this class reads them.
     */
    public static final String PRIVACY_NOTICE_HTML = "privacy_notice.html";
    public static final String PRIVACY_NOTICE_TEXT = "privacy_notice.txt";


    // parameter defaults
    private String textColor       = "A8A8A8";
    /**
     * Colors are six hex digits with no leading '#'; getPageStyles adds the '#' when it writes the
     * CSS.
     */
    private String backgroundColor = "000000";

    /**
     * Layout flags are set by getLoginParameters from request parameters and read while the form
     * is built.
     */
    private boolean displayInChildWindow = false;
    private boolean showLogo             = true;
    private boolean showFrame            = true;

    /**
     * These fields are rewritten by every createLoginPage call, so two concurrent calls on one
     * instance would see each other's locale and resources. langResource supplies UI text and
     * dbLangResource supplies database terms such as the administrator label.
     */
    private PropertyResource langResource = null;
    private PropertyResource dbLangResource = null;
    private Locale loc = null;
    /**
     * Stays null unless the request carries a "lang" parameter; when set, it is echoed back as a
     * hidden form field so the language choice survives the login post.
     */
    private String operLang = null;

    /**
     * Created per request in createLoginPage and used both for page styles and for each language
     * link's font.
     */
    private FontFamilyGenerator fontFamilyGenerator = null;

    /**
     * The links that can go at the bottom of the login JSP page
     */
    private static Properties extraLinks = null;
    /**
     * Lazily built caches, loaded at most once and then shared by all instances; an empty
     * Properties or an empty string marks "nothing to show" so the file is not checked again.
     */
    private static String legalDisclaimer = null;

    /**
     * Does no setup; all state is filled in by createLoginPage.
     */
    public Lvl5LoginPageCreator()
    {
    }

    /**
     * Entry point: sets response headers, reads parameters and locale, then writes the head and
     * body to the response writer.
     */
    public void createLoginPage(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
    {
        // Must run before getPageStyles and getLanguageLinks, which both call the generator.
        fontFamilyGenerator = new FontFamilyGenerator(UIDetective.checkForUnicodeFont(req));

        // Headers tell browsers and proxies not to keep the page, which carries a per-session
        // login token and the session id in hidden fields.
        resp.setContentType("text/html; charset=UTF-8");
        resp.setHeader("Cache-Control", "no-cache,no-store");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("Expires", "Wed, 01 Jan 2003 12:00:00 GMT"); // Just to be safe, set an expires date

        // Must run before any HTML is built, because the styles and the form read the colors and
        // flags it sets.
        getLoginParameters(req);

        PrintWriter out = resp.getWriter();

        // The shared JSP fragment is included before anything else is written, followed by the
        // stylesheet link.
        req.getRequestDispatcher("/_common/lvl5/includes/first.jsp").include(req, resp);
        out.write("<LINK REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/skin/css/login_page_css.jsp\">\r\n");

        out.write("<html>\r\n");

          // set langResource
        loc = LanguageManager.getSystemLocale();
        String opLocale = req.getParameter("operatorlocale");
        if ( opLocale != null )   // opLocale is passed in when a language link is clicked
           loc = CoreLanguageManager.createLocaleFromString(opLocale);
        if ( req.getParameter("lang") != null ){   // lang is passed back from the hidden field of the login form
           operLang = req.getParameter("lang");
           loc = CoreLanguageManager.createLocaleFromString(operLang);
           // Normalizes the value to the Locale's own string form, so the hidden field echoes a
           // canonical value and not the raw input.
           operLang = loc.toString();
        }
        // Both bundles must be created before getLoginPageHead, which looks up the page title.
        langResource = new PropertyResource(loc, "main");
        dbLangResource = new PropertyResource(loc, "database");

        out.write(getLoginPageHead());
        // The body is printed straight to out inside getLoginPageBody; the string it returns is
        // empty.
        out.write(getLoginPageBody(req, resp, out));

        out.write("</html>");

        out.flush();
    }

    /**
     * Looks for the parameters it cares about in the given set of HTTP Parameters
     *
     * @param req the parameter list
     */
    protected void getLoginParameters(HttpServletRequest req)
    {
        boolean userParametersPresent = false;

        String strTextColor       = req.getParameter("textcolor");
        String strBackgroundColor = req.getParameter("backgroundcolor");

        if ( strTextColor != null && strBackgroundColor != null )
            userParametersPresent = true;

        textColor       = getStringValue(req.getParameter("textcolor"), "A8A8A8");
        backgroundColor = getStringValue(req.getParameter("backgroundcolor"), "000000");

        // Equal colors, compared case-insensitively, would make the text invisible, so both are
        // reset. For example, ffffff and FFFFFF become A8A8A8 and 000000.
        if ( textColor.equalsIgnoreCase(backgroundColor) )
        {
            textColor       = "A8A8A8";
            backgroundColor = "000000";
        }

        // Let the user override anyway
        displayInChildWindow = getBooleanValue(req.getParameter("childwindow"), userParametersPresent);

        // Let the user override anyway
        showLogo = getBooleanValue(req.getParameter("showlogo"), !userParametersPresent);

        // Let the user override anyway
        showFrame = getBooleanValue(req.getParameter("showframe"), !userParametersPresent);
    }

    /**
     * Creates the head of the login page
     *
     * @return the text of the login page head
     */
    private String getLoginPageHead()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("<head>\r\n<meta http-equiv=\"imagetoolbar\" content=\"no\">\r\n<link rel=\"SHORTCUT ICON\" href=\"/favicon.ico\">\r\n" +
        		"<SCRIPT>var main=window;</SCRIPT><SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/browserapi.js\"></SCRIPT>" +
        		"<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/cjmaker.js\"></SCRIPT>\r\n");

        buffer.append("\r\n<title>");
        buffer.append(langResource.lookup("Login_Page"));
        buffer.append("</title>\r\n");

        buffer.append("<SCRIPT LANGUAGE=\"JavaScript\">");
        // Opens the login page in a named window; this is used as the form action when
        // displayInChildWindow is true.
        buffer.append("  function openNewBrowserWindow() { newWindow = window.open(\"/_common/lvl5/dologin.jsp\", \"subWind\", \"statusbar,menubar,resizable\"); newWindow.focus(); }");
        buffer.append("  function getUsername() { return document.getElementById(\"nameInput\").value; } ");
        buffer.append("  function getPassword() { return document.getElementById(\"pass\").value; } ");
        // Focuses the name field when it is empty, otherwise the password field; the body's onload
        // calls it.
        buffer.append("  function setFocus() { document.getElementById('nameInput').value == \"\" ? document.getElementById(\"nameInput\").focus() : document.getElementById(\"pass\").focus(); } ");
        buffer.append("</SCRIPT>");

        buffer.append(getPageStyles());

        buffer.append("</head>\r\n");

        return buffer.toString();
    }

    /**
     * Styles for the page
     *
     * @return Styles for the page
     */
    private String getPageStyles()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("\r\n<style type=\"text/css\">\r\n<!--\r\n");
        buffer.append("td {  ");
        buffer.append(this.fontFamilyGenerator.getFamily(this.loc));
        buffer.append(" font-size: 18px; }\r\n");
        buffer.append("body { font-size:12px; vertical-align:baseline; ");
        buffer.append(this.fontFamilyGenerator.getFamily(this.loc));
        buffer.append("color:#").append(CJIO.html(textColor)).append("; ");
        buffer.append("background-color:#").append(CJIO.html(backgroundColor)).append(";");
        buffer.append("}\r\n\r\n");
        buffer.append(".normText { ").append("color:#").append(CJIO.html(textColor)).append("; ").append(" }\r\n");
        buffer.append(".normTextBold  { font-weight:bold; }\r\n");
        buffer.append(".bigText  { font-size: 30px; font-weight: bold }\r\n");
        buffer.append(".bigRedText  { font-size: 30px; color: #FF0000; font-weight: bold }\r\n");
        buffer.append(".legalTextArea { font-size:10px; color:#A8A8A8; background-color:#000000; resize:none; }\r\n");
        buffer.append(".smallText { font-size:12px }\r\n");
        buffer.append(".linkText { color:#929292; cursor:pointer; }\r\n");
        buffer.append("\r\n");
        buffer.append("-->\r\n");
        buffer.append("</style>\r\n");

        return buffer.toString();
    }

    /**
     * Creates the body for the login page
     *
     *
     * @param req the request
     * @param resp the response
     * @param out the output stream
     * @return the text of the body for the login page
     */
     private String getLoginPageBody(HttpServletRequest req, HttpServletResponse resp, PrintWriter out)
    {
        HttpSession session = req.getSession();
        StringBuffer buffer = new StringBuffer();

        out.print("<body onload=\"setFocus()\">\r\n");
        out.print("<table cellpadding=0 class=\"table1\">\r\n");
        if (showFrame)
        {
            out.print("  <tr class=\"row1\">\r\n" +
                    "    <td class=\"col1\">&nbsp;</td>\r\n" +
                    "    <td class=\"col2\">&nbsp;</td>\r\n" +
                    "    <td class=\"col3\">&nbsp;</td>\r\n" +
                    "  </tr>\r\n" +
                    "  <tr class=\"row2\"> \r\n" +
                    "    <td class=\"leftCol\"> \r\n" +
                    "    </td>\r\n" +
                    "    <td> \r\n");

            out.print(getLoginForm(session, req));

            out.print("    </td>\r\n" +
                    "    <td class=\"rightCol\"> \r\n" +
                    "      <span id=\"actionVbar\" class=\"actionVbar\"></span> \r\n" +
                    "    </td>\r\n" +
                    "    </tr>\r\n" +
                    "  <tr class=\"row3\"> \r\n" +
                    "    <td class=\"colA\">&nbsp;</td>\r\n" +
                    "    <td class=\"colB\">&nbsp;</td>\r\n" +
                    "    <td class=\"colC\">&nbsp;</td>\r\n" +
                    "  </tr>\r\n" +
                    "</table>");
        }
        else
        {
            out.print("<tr><td COLSPAN=\"2\">");
            out.print(getLoginForm(session, req));
            out.print("</td>\r\n" +
                    "  </tr>\r\n" +
                    "</table>\r\n");
        }
        // A failure to include the cached-images fragment is ignored so the rest of the page,
        // including the closing body tag, is still written.
        try
         {
        session.getServletContext().getRequestDispatcher("/_common/lvl5/skin/cachedimages.inc").include(req, resp);
         }
         catch (Exception e) {};	 // If exception, keep displaying page
        out.print("</body>\r\n");

        return buffer.toString();
    }

    /**
     * Returns a String containing the login form.
     *
     * @param session the session in which the operation should occur
     * @param req the request
     * @return the html form
     */
    private String getLoginForm(HttpSession session, HttpServletRequest req)
    {
       StringBuilder form      = new StringBuilder("<form method=\"post\" name='login' action=\"");
        // With a child window the form's action runs script instead of posting. Otherwise it posts
        // to the root with the language, plus "path" when the request supplied one, both
        // URL-encoded.
        if (displayInChildWindow)
            form.append("javascript:openNewBrowserWindow();\"");
        else
        {
            form.append("/?language=");
            form.append(CJIO.urlQuery(langResource.getLocale().toString()));
            String pathParam = req.getParameter("path");
            if ( pathParam != null )
                form.append("&path="+CJIO.urlQuery(pathParam));
            form.append("\"");
        }
        // On submit the button is disabled to block a second post, and the password field's value
        // is replaced by CJMaker.makeString's result before sending.
        form.append(" onsubmit=\"document.getElementById('submit').disabled = true; document.getElementById('pass').value = CJMaker.makeString(document.getElementById('pass').value);\" >\r\n");
        form.append("        ");
        if (showLogo)
        {
        	String logoImage = "";
			// If the logo path cannot be read, logoImage stays "" and the img tag is still written
			// with an empty src.
			try {
				logoImage = ImageHelper.getLogoPath();
			} catch (IOException e) {
			}
				
            form.append("<div align=\"center\"><img src=\"").append(logoImage).append("\" width=\"536\"></div>\r\n");    	
            form.append("        ");
        }
        form.append("<table border=\"0\" align=\"center\" name=\"logintable\" >\r\n");
        form.append("	      ");
        form.append(showLogo ? "<tr>\r\n" +
                "             <td colspan=\"3\">&nbsp;</td></tr>" : (""));
        form.append("<tr>");
        // When license info is hidden and this is not a developer build, the banner shows the
        // geographic tree's display name instead of license details.
        if (!CoreProduct.doesShowLicenseInfo() && !CoreProduct.isDeveloper())   // No license info, so show the system name instead
        {
        	form.append("<td colspan=3 align=\"center\"><span class=\"bigText\">");
        	form.append(getSystemName(loc)).append("</span>");
        	form.append("<br/>"+getEulaLink());
            form.append("</td>");
        }else{
        form.append(getLicenseHTML());
        appendPostLicenseHTML(form);
        }
        form.append("\r\n");
        // Recover mode is entered only when "recovermode" is exactly "true", compared
        // case-sensitively.
        if(isClearPasswordMode(req))
        {
            getClearPasswordFields(req, session, req.getRemoteHost(), form);
        }
        else
        {
            // row that is only shown when the browser reports a mobile device
            form.append("<tr id=\"should_be_mobile\" style=\"display:none;\">\r\n");
            form.append("             <td colspan=\"3\" style=\"text-align:center;\">");
            form.append("<script>\n   if(cjBrowser.isMobile()){ document.getElementById(\"should_be_mobile\").style.display='';}\n</script>");


            // For clients not recognized as supported mobile devices, let the browser flag a touch screen
            if (!MobileClient.isMobileClient(req.getHeader("user-agent")))
            {
                form.append("<input type=\"hidden\" id=\"touchscr\" name=\"touchscr\" value=\"false\" >");
                form.append("<script>\n   if(cjBrowser.isMobile()){");
                form.append("document.getElementById(\"touchscr\").value='true';}\n</script>");
            }

            String fwdUrl;
            // Use the forwarded request URI if the request was forwarded here, otherwise the fwrdurl parameter
            if (req.getAttribute("com.callazo.standardauthenticator.forwarded") != null)
                fwdUrl = (String) req.getAttribute("javax.servlet.forward.request_uri");
            else
                fwdUrl = req.getParameter("fwrdurl");

            // A URL the redirect check rejects becomes null, so no forward field is written.
            if (!AbstractServletBase.isSafeRedirectUrl(fwdUrl))
            {
                fwdUrl = null;
            }

            if(fwdUrl != null)
            {
                // The forward URL is HTML-escaped before it goes into the attribute value.
                form.append("<input type=\"hidden\" name=\"fwrdurl\" value=\"").append(CJIO.html(fwdUrl)).append("\" >");
            }
            form.append("</td></tr>");
            // Prefill the username from the session, or else from the "username" request parameter
            String initialUserName = (String) session.getAttribute("username");
            if(initialUserName == null)
                initialUserName = req.getParameter("username");
            getUserNameAndPaswordFields(session, form, initialUserName);
        }
        form.append("       </table>");

        // The active provider may add its own login markup, given the localized single sign-on
        // label.
        form.append(getProviderHtml(req, langResource.lookup("Sso_Auth_Client_Login"))+ "\r\n<br>");
        form.append("             ");
        form.append(getLanguageLinks());
        form.append(getExtraLinks());
        form.append(getLegalDisclaimer());
        // The hidden field is written only when this request carried "lang", keeping the choice on
        // the next post.
        if ( operLang != null ){
           form.append("\r\n");
           form.append("  <input type=\"hidden\" name=\"lang\" value='").append(CJIO.html(operLang)).append("' />");
        }
        form.append("</form>");

        return form.toString();

    }


    /**
     * Appends two table rows: name and password inputs, with the submit button in a cell spanning
     * both rows. Hidden fields carry the validator's login token for this session and the session
     * id. The inline scripts focus whichever field the user should fill next.
     */
    private void getUserNameAndPaswordFields(HttpSession session, StringBuilder form, String initialUserName)
    {
        form.append("          <tr> \r\n");
        form.append("            <td width=\"50%\" align=\"right\"> \r\n");
        form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
        form.append(langResource.lookup("Name"));
        form.append(":</div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"left\"> \r\n");
        form.append("                <input id=\"nameInput\" type=\"text\" name=\"name\" size=\"25\" autocomplete=\"off\" tabindex=\"1\" style=\"width:175px;\"");
        // The prefilled name is HTML-escaped; with null, no value attribute is written.
        if(initialUserName != null)
        {
            form.append("value=\"").append(CJIO.html(initialUserName));
            form.append("\"");
        }
        form.append(">\r\n");

        form.append("                <input type=\"hidden\" name=\"login-auth-tok\" value=\"" + WebLoginValidator.getLoginAuthToken(session) + "\">");
        form.append("\r\n");
        form.append("                <input type=\"hidden\" name=\"login-tracker\" value=\"" + session.getId() + "\">");
        form.append("\r\n");
        form.append("");
        form.append("              <script>\r\n");
        form.append("                 if(document.getElementById('nameInput').value == '')\r\n");
        form.append("                 {\r\n");
        form.append("                   document.getElementById('nameInput').focus();\r\n");
        form.append("                 }\r\n");
        form.append("              </script>\r\n");
        form.append("");
        form.append("              </div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <TD rowspan=\"2\" width=\"50%\" align=\"left\"> \r\n");
        form.append("              <div align=\"left\" style=\"margin-left:10px;\"> \r\n");
        form.append("                <input tabindex=\"3\" autocomplete=\"off\" type=\"submit\" id=\"submit\" name=\"Submit\" value=\"");
        form.append(langResource.lookup("Login"));
        form.append("\" tabindex=\"2\">&nbsp;&nbsp;\r\n");
        form.append("              </div>\r\n");
        form.append("            </TD>\r\n");
        form.append("          </tr>\r\n");
        form.append("          <tr> \r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
        form.append(langResource.lookup("Password"));
        form.append(":</div>\r\n");
        form.append("            </td>\r\n");
        form.append("            <td> \r\n");
        form.append("              <div align=\"left\"> \r\n");
        form.append("                <input type=\"password\" id=\"pass\" name=\"pass\"  autocomplete=\"off\" size=\"25\"  tabindex=\"2\" style=\"width:175px;  \">\r\n");

        // Focus the password field when the username is already filled in
        form.append("              <script>\r\n");
        form.append("                 if(document.getElementById('nameInput').value != '')\r\n");
        form.append("                 {\r\n");
        form.append("                   document.getElementById('pass').focus();\r\n");
        form.append("                 }\r\n");
        form.append("              </script>\r\n");
        form.append("");
        form.append("              </div>\r\n");
        form.append("            </td>\r\n");
        form.append("            </tr>\r\n");
    }

    /**
     * Adds the reset-password form to the supplied builder and always returns ""; the caller
     * ignores the result. The reset form appears only when the remote host passes the
     * physical-access check. Otherwise a warning row and the normal login fields are shown.
     */
    private String getClearPasswordFields(HttpServletRequest req, HttpSession session, String host, StringBuilder form)
    {
        if (WebUIOperatorProvider.hasPhysicalAccessToServer(host))
        {
            CoreDataSession cds = null;
            CoreOTP.DatabaseHelper dbHelper = null;
                // Opens a database session and the OTP helper; both are closed in finally, helper
                // first, whether or not the rows are built.
                try {
                    cds = CoreDataSession.open();
                    dbHelper = new CoreOTP.DatabaseHelper("susupport");
                    form.append("          <tr> \r\n");
                    form.append("            <td width=\"50%\" align=\"right\"> \r\n");
                    form.append("              <div align=\"right\" style=\"margin-right:10px;\">");
                    form.append(langResource.lookup("Name"));
                    form.append(":</div>\r\n");
                    form.append("            </td>\r\n");
                    form.append("            <td> \r\n");
                    form.append("              <div align=\"left\"> \r\n");
                    form.append("                <select id=\"nameInput\" name=\"name\" tabindex=\"1\" style=\"width:175px;\">\r\n");
                    List<Operator> operators = Operator.getAllOperators(cds);
                    // Only administrators are offered, and the built-in one is labelled with the
                    // localized administrator term; every name is HTML-escaped.
                    for (Operator operator : operators)
                    {
                        if (operator.isAdministrator())
                        {
                            if (operator.isBuiltInAdminstrator(cds))
                            {
                                form.append("<option name=\""+ CJIO.html(operator.getLoginName()) + "\" value=\"" + CJIO.html(operator.getLoginName()) + "\">" + CJIO.html(operator.getDisplayName()) + " (" + dbLangResource.lookup("Administrator") + ")" + "</option>");
                            }
                            else
                            {
                                form.append("<option name=\""+ CJIO.html(operator.getLoginName()) + "\" value=\"" + CJIO.html(operator.getLoginName()) + "\">" + CJIO.html(operator.getDisplayName()) + "</option>");
                            }
                        }
                    }
                    form.append("</select>");
                    form.append("              </div>\r\n");
                    form.append("            </td>\r\n");
                    form.append("            <TD rowspan=\"2\" width=\"50%\" align=\"left\"> \r\n");
                    form.append("              <div align=\"left\" style=\"margin-left:10px;\"> \r\n");
                    form.append("                <input type=\"submit\" id=\"submit\" name=\"Submit\" autocomplete=\"off\" style=\"background-color:#A8A8A8\" value=\"");
                    form.append(langResource.lookup("Login"));
                    form.append("\" tabindex=\"2\">&nbsp;&nbsp;\r\n");
                    form.append("              </div>\r\n");
                    form.append("            </TD>\r\n");
                    form.append("          </tr>\r\n");
                    form.append("          <tr> \r\n");
                    form.append("            <td> \r\n");
                    // The label shows the helper's challenge; the user types the matching response
                    // in challenge_response. The hidden mode field marks the post as a password
                    // reset, with pass left empty.
                    form.append("              <div align=\"right\" style=\"margin-right:10px;\">Support (" + dbHelper.getChallenge() +  "):</div>\r\n");
                    form.append("            </td>\r\n");
                    form.append("            <td> \r\n");
                    form.append("              <div align=\"left\"> \r\n");
                    form.append("                <input type=\"text\" id=\"challenge_response\" name=\"challenge_response\"  autocomplete=\"off\" size=\"25\" tabindex=\"1\" style=\"width:175px;  \"/>\r\n");
                    form.append("                <input type=\"hidden\" id=\"pass\" name=\"pass\" value=\"\"\"/>\r\n");
                    form.append("                <input type=\"hidden\" id=\"mode\" name=\"mode\" value=\"resetpw\"\"/>\r\n");
                    form.append("              </div>\r\n");
                    form.append("            </td>\r\n");
                    form.append("            </tr>\r\n");
                } catch (CoreDatabaseException | java.security.NoSuchAlgorithmException e)
                {
                    return "";
                } finally {
                    if(dbHelper != null) dbHelper.close();
                    if(cds != null) cds.close();
                }
        } else {
            String serverDate = "";
            // When CJProduct.isAOpen is true, the warning is prefixed with the server's current
            // date in yyyy-MM-dd form followed by " - ".
            if (CJProduct.isAOpen()) {
                serverDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " - ";
            }
            form.append("          </tr><tr><td colspan=\"3\" style=\"color:yellow; text-align:center;\">"+serverDate+"You must have physical access to the server to clear passwords.</td></tr>\r\n");
            // Passing null means no name is prefilled in this fallback.
            this.getUserNameAndPaswordFields(session, form, null);
        }

        return "";
    }

    private boolean isClearPasswordMode(HttpServletRequest req)
    {
        return "true".equals(req.getParameter("recovermode"));
    }

    /**
     * Delegates to whichever provider Authentication reports as active; that provider decides the
     * extra login HTML.
     */
    private String getProviderHtml(HttpServletRequest request, String translationText)
    {
        WebOperatorProvider webOperatorProvider = Authentication.getActiveProvider();
        return webOperatorProvider.addLoginHtml(request, translationText);
    }

    /**
     * Creates the license portion of the login page HTML
     *
     *@return The HTML
     */
    private String getLicenseHTML()
    {
        String licenseHTML = "";
        if (!CoreProduct.isRegistered()) {
            licenseHTML = getUnregisteredText();
        } else
        if (CoreProduct.isDeveloper()) {
            licenseHTML = getDeveloperText();
        } else
            if (CoreProduct.isEndUser()) {
            licenseHTML = getEndUserText();
            } else
                if (CoreProduct.isDealer()) {
                licenseHTML = getDealerText();
                } else
                        if (CoreProduct.isOEM()) {
            licenseHTML = getOEMText();
        } else {
                    licenseHTML = getUnknownText();
        }

        return licenseHTML;
    }

    /**
     * Appends various bits of information about the product to the display.
     * The bits will be displayed at the same horizontal position as the license
     * information in the case of the the "other" post license information and
     * vertically centered.
     *
     * @param sb the stringbuffer into which the text should be appended
     */
    private void appendPostLicenseHTML(StringBuilder sb)
    {
        if (!CoreProduct.isReleased() ) {
            sb.append("</tr><tr>");
            sb.append(getUnreleasedText());
        }

        if (CJProduct.isRemoteDebuggingEnabled()) {
            sb.append("</tr><tr>");
            sb.append(getDebuggingText());
        }

    }

    /**
     * Fixed English notice, not localized, in a three-column cell matching the license cell's
     * height.
     */
    private String getUnreleasedText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\">");
        outText.append("<span class=\"normText bigRedText\">");
        outText.append("Unreleased Copy");
        outText.append("</span><br><span class=\"normText normRedText\">");
        outText.append("This is not a released distribution of the product and is for Example Corp proprietary and confidential use only");
        outText.append("</span><br></td>");
        
        return outText.toString();
    }

    /**
     * Fixed English notice shown when remote debugging is enabled.
     */
    private String getDebuggingText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\">");
        outText.append("<span class=\"normText bigRedText\">");
        outText.append("Debug Mode");
        outText.append("</span><br><span class=\"normText normRedText\">");
        outText.append("The product is running in debug mode, which should only be used on test servers");
        outText.append("</span><br></td>");

        return outText.toString();
    }

    /**
     * Returns the "Unregistered" message
     *
     * @return "Unregistered" message
     */
    private String getUnregisteredText()
    {
        String contactName  = CoreProduct.getRegistrationName(langResource.getLanguage());
        String contactPhone = CoreProduct.getRegistrationPhone();
        String contactEmail = CoreProduct.getRegistrationEmail();

        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\"><span class=\"normText\"><span class=\"bigRedText\">");
        outText.append(langResource.lookup("Unregistered_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("Unregistered_Text"));
        outText.append("</span><br><br>");

        // Phone and email lines are added only when non-empty, and both must be non-null because
        // length() is called. For example, name N, phone "" and email E give "<br>N<br>E<br>".
        Object registrationPleaParam =  "<br>"+contactName+(contactPhone.length()>0?"<br>"+contactPhone:"")+(contactEmail.length()>0?"<br>"+contactEmail:"")+"<br>";
        outText.append(langResource.lookup("Registration_plea_message", registrationPleaParam));

        // An extra space is added between "(" and the serial number to make it easier to double-click
        // and copy the serial number. Otherwise, double-clicking also selects the "(".
        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append(getEulaLink());
        outText.append("</SPAN></td>");

        return outText.toString();
    }

    /**
     * Returns the end user message with the serial number and the EULA link
     *
     * @return end user message
     */
    private String getEndUserText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\">");

        // An   extra space is added between "(" and the serial number to make it easier to double-click
        // and copy the serial number. Otherwise, double-clicking also selects the "(".
        outText.append("<SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append(getEulaLink());
        outText.append("</SPAN></td>");

        return outText.toString();
    }

    /**
     * Returns the "Developer Copy" message
     *
     * @return "Developer Copy" message
     */
    private String getDeveloperText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\"><span class=\"normText\"><span class=\"bigRedText\">");
        outText.append(langResource.lookup("Developer_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("Developer_Text", CoreProduct.getVendorName("en")));

        // An extra space is added between "(" and the serial number to make it easier to double-click
        // and copy the serial number. Otherwise, double-clicking also selects the "(".
        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append(getEulaLink());
        outText.append("</SPAN></span></td>");

        return outText.toString();
    }

    /**
     * Returns the "Dealer Copy" message.
     *
     * @return "Dealer Copy" message
     */
    private String getDealerText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\"><span class=\"normText\"><span class=\"bigRedText\">");
        outText.append(langResource.lookup("Dealer_Copy"));
        outText.append("</span></span><br><span class=\"normText\"><span class=\"normRedText\">");
        outText.append(langResource.lookup("Dealer_Text", CoreProduct.getVendorName("en")));

        // An extra space is added between "(" and the serial number to make it easier to double-click
        // and copy the serial number. Otherwise, double-clicking also selects the "(".
        outText.append("</span><BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append(getEulaLink());
        outText.append("</SPAN></span></td>");

        return outText.toString();
    }

    /**
     * Returns the OEM message with the serial number and the EULA link
     *
     * @return OEM message
     */
    private String getOEMText()
    {
        StringBuffer outText = new StringBuffer("<td align=\"center\" colspan=3 height=\"110px\">");

        // An extra space is added between "(" and the serial number to make it easier to double-click
        // and copy the serial number. Otherwise, double-clicking also selects the "(".
        outText.append("<BR><SPAN class=\"smallText\">");
        outText.append(langResource.lookup("Serial_Number"));
        outText.append("&nbsp;(&nbsp;");
        outText.append(CoreProduct.getSerialNumber());
        outText.append("&nbsp;)</SPAN>");
        outText.append(getEulaLink());
        outText.append("</SPAN></td>");

        return outText.toString();
    }

    /**
     * Returns the message used if we don't know what kind of product we have.
     *
     * @return Unknown product message
     */
    private String getUnknownText()
    {
        return "<td align=\"center\" colspan=3 height=\"110px\"><span class=\"normText\">&nbsp;"+getEulaLink()+"</span></td>";
    }
    /**
     * Get the language links (like "English", "Francais") for the languages which
     * are available.
     *
     * @return The list of languages in which the host is supported.
     */
    private String getLanguageLinks()
    {
        List suppLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        StringBuffer outText = new StringBuffer();
        if (suppLangs.size() > 1)
        {
            Iterator iter = suppLangs.iterator();
            outText.append("<div align=\"center\">");
            while (iter.hasNext())
            {
                LanguageManager.LangInfo info = (LanguageManager.LangInfo) iter.next();
                Locale desiredLocale = CoreLanguageManager.createLocaleFromString(info.getLangExt());
                outText.append(" <a href=\"/?operatorlocale=");
                outText.append(CJIO.urlQuery(info.getLangExt()));
                outText.append("\"class=\"normText\" style=\"");
                outText.append(this.fontFamilyGenerator.getFamily(desiredLocale));
                outText.append("\">");
                outText.append(CJIO.html(info.getDisplayName(desiredLocale)));
                outText.append("</a> ");
            }
            outText.append("</div>");
        }
        return outText.toString();
    }

    /**
     * Tries to read a properties file of "extra" links that should be
     * displayed on the login page.
     *
     * @return Links block, or empty string if none or error
     */
    private String getExtraLinks()
    {
        if (extraLinks == null)
        {
            // The cache is created before the file check, so a missing file leaves an empty
            // Properties, and later calls return "" without looking again.
            extraLinks = new Properties();
            File linkFile = new File(Core.getSystemDirectory(), "extra_login_links.properties");
            if ( ! linkFile.exists() ) return "";
            try
            {
                extraLinks.load(new FileInputStream(linkFile));
            }
            catch (IOException e)
            {
                return "";
            }
        }
        else
        {
            if (extraLinks.isEmpty()) return "";
        }
        StringBuffer outText = new StringBuffer();
        outText.append("<br><div align=\"center\">");
        int linkCount = 1;
        while (true)
        {
            String nextText = (String)extraLinks.get("link"+linkCount+".text");
            String nextUrl =(String)extraLinks.get("link"+linkCount+".url");
            // Both text and URL are needed; a gap in numbering ends the list.
            if (nextText == null || nextUrl == null) break;
            outText.append("&nbsp;");
            outText.append(" <a href=\"");
            outText.append(CJIO.html(nextUrl));
            outText.append("\"class=\"normText\">");
            outText.append(CJIO.html(nextText));
            outText.append("</a> ");
            linkCount++;
        }
        outText.append("</div>");

        return outText.toString();
    }

    /**
     * Tries to read a file to add 'legal' text.
     *
     * @return Legal text, or empty string if none or error.
     */
    private String getLegalDisclaimer()
    {
        if (legalDisclaimer == null)
        {
            legalDisclaimer = "";
            File legalFile = new File(Core.getSystemDirectory(), "legal_disclaimer.txt");
            if (legalFile.exists())
            {
                StringBuffer outText = new StringBuffer();
                ByteArrayOutputStream results = new ByteArrayOutputStream();
                try
                {
                    CJIoUtils.streamCopy(new FileInputStream(legalFile), results);
                    outText.append("<br><div align=\"center\">");
                    outText.append("<textarea class=\"legalTextArea\" readonly=\"yes\" rows=\"7\" cols=\"100\">");
                    // The bytes are turned into text with the platform default charset, then
                    // HTML-escaped before embedding.
                    outText.append(CJIO.html(results.toString()));
                    outText.append("</textarea></div>");
                    legalDisclaimer = outText.toString();
                }
                catch (IOException e)
                {
                    legalDisclaimer = "";
                }
            }
        }
        return legalDisclaimer;
    }


    /** Make sure parameter strings have some value */
    private final String getStringValue(String value, String defaultValue)
    {
        String result;

        if ( value != null && value.length() > 0 )
            result = value;
        else
            result = defaultValue;

        return result;
    }

    /** converts a parameter string that may have one of 4 values to a boolean where any variation of "yes" and "true" return true and if "false" or "no" false and anything else gets the default*/
    private final boolean getBooleanValue(String boolString, boolean defaultValue)
    {
        boolean result;

        if ( boolString != null && boolString.length() != 0)
        {
            if (boolString.equalsIgnoreCase("yes") || boolString.equalsIgnoreCase("true") )
                result = true;
            else if (boolString.equalsIgnoreCase("no") || boolString.equalsIgnoreCase("false") )
                result = false;
            else
                result = defaultValue;
        }
        else
            result = defaultValue;

        return result;
    }

    /**
     * Reads the locale's display name attribute from the /trees/geographic node. It returns ""
     * when the attribute is absent or any exception occurs, and always closes the session it
     * opened.
     */
    private String getSystemName(Locale loc)
    {
    	CoreDataSession session = null;
    	String systemName = "";
    	try{
            session = CoreDataSession.open();
            CoreNode geoNode = session.getRoot().evalToNode("/trees/geographic");
            if(geoNode.getAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc)) != null)
            	systemName = geoNode.getAttribute(NodeAttribute.lookup(CoreNodeConstants.DISPLAY_NAME, loc));
    	}catch(Exception e){
            return systemName;
    	}
        finally
        {
            if(session!=null)
            	session.close();
        }

        return systemName;
    }
    // Create common EULA link so that we have it only in one place
    private String getEulaLink()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("&nbsp;&nbsp;");
        buffer.append("<span class=\"smallText\">"+langResource.lookup("EULA_Link"));
        buffer.append("&nbsp;");
        buffer.append("<span style=\"cursor:pointer;\">");
        buffer.append("<a class=\"linkText\" target=\"_eula\" href=\"/_common/lvl5/about/eula.jsp\">EULA</a>");
        buffer.append("&nbsp;/&nbsp;");
        buffer.append(getPrivacyLink());
        buffer.append("</span></span>");
        buffer.append("<br/><span class=\"smallText\"  style=\"text-align:center;\" >");
        buffer.append(langResource.lookup("Cookie_use_message"));
        buffer.append("</span>");

        return buffer.toString();
    }

    /**
     * Uses the product's configured privacy notice URL when present, else the bundled privacy
     * page; the link opens in the same named window as the EULA.
     */
    private String getPrivacyLink()
    {
        Optional<String> privacyOpt = CJProduct.getPrivacyNoticeUrl();
        String privacyLink = privacyOpt.orElse("/_common/lvl5/about/privacy.jsp");
        return "<span style=\"cursor:pointer;\"><a class=\"linkText\" target=\"_eula\" href=\""+privacyLink+"\">" + langResource.lookup("Privacy_Notice") + "</a></span></span>";
    }
}
