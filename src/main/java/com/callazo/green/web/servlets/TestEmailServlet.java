/*
 * Checks SMTP settings posted from a form by opening and closing a JavaMail transport connection,
 * without sending any message. doPost first requires that SMTP editing is enabled and that the
 * session holds functional privilege 200. It then builds a TestEmailServerConfiguration from the
 * request parameters, initializes it, fills JavaMail properties (protocol, host, port, timeouts,
 * auth), creates a Session and connects. Every outcome is reported as a JSON body holding a status
 * string and a message looked up in the operator's locale.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.email.EmailServerConfiguration;
import com.callazo.green.core.email.EmailServerConfigurationImpl;
import com.callazo.green.core.email.EmailServiceException;
import com.callazo.green.core.email.PolicyUtilsWrapper;
import com.callazo.green.core.utility.ErrorManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This servlet tests a connection with the given SMTP Server settings.
 */
public class TestEmailServlet extends HttpServlet {
    /**
     * Prefix for JavaMail property keys, for example mail.smtp.host or mail.smtps.port.
     */
    private static final String MAIL = "mail.";

    /**
     * Keeps the request values in a map until initialize copies them into the inherited fields.
     * User and password are left out of the map when null, so later lookups of those keys yield
     * null.
     */
    public class TestEmailServerConfiguration extends EmailServerConfigurationImpl {
        private Map<String, Object> settings;

        public TestEmailServerConfiguration(@NotNull String from, @NotNull String host, int port, int protocol,
                                            boolean specifyUser, String user, String password) {
            settings = new HashMap<>();

            settings.put("from", from);
            settings.put("host", host);
            settings.put("port", port);
            settings.put("protocol", protocol);
            settings.put("specifyuser", specifyUser);

            if(user != null) {
                settings.put("user", user);
            }

            if(password != null) {
                settings.put("password", password);
            }
        }

        /**
         * When emailserver.locked is true, the posted settings are ignored entirely and the
         * superclass cloud-property setup is used instead. The casts match the autoboxed Integer
         * and Boolean values stored by the constructor. User and password become null whenever
         * specifyUser is false, even if they were posted. The exception message is a resource key
         * that doPost looks up.
         */
        @Override
        public void initialize() throws EmailServiceException {
            if (CJProduct.getBooleanProperty("emailserver.locked")) {
                super.initializeFromCloudProps();
                return;
            }

            from = (String) settings.get("from");
            mailHost = (String) settings.get("host");
            smtpServerPort = (Integer) settings.get("port");
            transportProtocol = (Integer) settings.get("protocol");
            specifyUser = ((Boolean) settings.get("specifyuser"));
            user = specifyUser ? (String) settings.get("user") : null;
            password = specifyUser ? (String) settings.get("password") : null;

            if (specifyUser && (user == null || "".equals(user)))
                throw new EmailServiceException("User_must_be_specified");
        }

    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A refused caller gets only HTTP 401 with no JSON body.
        if (!isEnabledAndPrivileged(req)) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // Runs outside the try, so an invalid session surfaces as a ServletException instead of a
        // JSON reply.
        PropertyResource pr = getPropertyResource(req);

        try {
            // A missing or non-numeric port or protocol makes Integer.parseInt throw
            // NumberFormatException, which falls through to the last catch and yields status
            // "500".
            EmailServerConfiguration emailServerConfiguration = new TestEmailServerConfiguration(req.getParameter("from"),
                    req.getParameter("host"), Integer.parseInt(req.getParameter("port")), Integer.parseInt(req.getParameter("protocol")),
                    Boolean.parseBoolean(req.getParameter("specifyuser")), req.getParameter("user"), req.getParameter("password"));
            emailServerConfiguration.initialize();

            PolicyUtilsWrapper policyUtilsWrapper = new PolicyUtilsWrapper();
            Properties props = new Properties();
            String javaMailProtocol = setupPropertiesAndProtocol(emailServerConfiguration, props);
            // An authenticator is built only when a user is specified, and getAuthenticator also
            // turns on the auth property for the chosen protocol.
            Authenticator authenticator = (emailServerConfiguration.isSpecifyUser()) ? getAuthenticator(emailServerConfiguration, policyUtilsWrapper, props, javaMailProtocol) : null;
            Session session = setupMailSession(emailServerConfiguration, props, authenticator, javaMailProtocol);
            Transport transport = session.getTransport(javaMailProtocol);

            // The connection is opened and closed only to prove that host, port and credentials
            // work.
            transport.connect(emailServerConfiguration.getMailHost(), emailServerConfiguration.getSmtpServerPort(), emailServerConfiguration.getUser(), emailServerConfiguration.getPassword());
            transport.close();

            // The status string travels inside the JSON body, while the HTTP status of the
            // response is left unchanged by setResponse.
            setResponse(resp, "200", pr.lookup("Success"));
        } catch (EmailServiceException e) {
            ErrorManager.logInfo(2012, "Incomplete Configuration Provided: " + e.getMessage());
            // The exception message is itself the resource key, for example
            // User_must_be_specified.
            setResponse(resp, "401", pr.lookup(e.getMessage()));
        } catch (AuthenticationFailedException e) {
            ErrorManager.logInfo(2012, "Incomplete Configuration Provided: " + e.getMessage());
            setResponse(resp, "401", pr.lookup("Authentication_failure"));
        } catch (MessagingException e) {
            ErrorManager.logInfo(2012, "Unable to connect with mail server " + e.getMessage());
            setResponse(resp, "400", pr.lookup("Connection_failure"));
        } catch (Exception e) {
            Object[] errors = new Object[1];
            errors[0] = e;
            ErrorManager.logError(2012, "Fatal Problem in Mail Server Connection ", errors);
            setResponse(resp, "500", pr.lookup("Error_State_Hover"));
        }
    }

    private boolean isEnabledAndPrivileged(HttpServletRequest req) throws ServletException {

        // The property defaults to false, so editing is allowed unless it is set.
        if(CJProduct.getBooleanProperty("disable_smtp_editing", false))
            return false;

        try {
            WebBrowserSession wbs = WebBrowserSession.verifySession(req);
            // Any other privilege set, or an invalid session, yields false.
            if (wbs.hasFunctionalPrivilege(200)) return true;
            return false;
        } catch (CJInvalidSessionException e) {
            return false;
        }
    }

    @NotNull
    private PropertyResource getPropertyResource(HttpServletRequest req) throws ServletException {

        try {

            WebBrowserSession wbs = WebBrowserSession.verifySession(req);
            // The operator's locale selects the language of the StaticText messages put in the
            // JSON replies.
            Locale userLocale = wbs.getOperator().getUserLocale();
            return new PropertyResource(userLocale, "StaticText");
        } catch (CJInvalidSessionException e) {
            throw new ServletException(e);
        }
    }

    private void setResponse(HttpServletResponse response, String statusCode, String message) {

        // Content type and encoding are set before the output stream is obtained so that they are
        // part of the response headers.
        response.setContentType("application/json");
        response.setCharacterEncoding(StandardCharsets.UTF_8.toString());

        try {
            Map<String, String> responseMap = new HashMap<>();

            responseMap.put("status", statusCode);
            responseMap.put("message", message);

            ObjectMapper objectMapper = new ObjectMapper();
            // Writes pretty-printed JSON, for example {"status" : "200", "message" : "..."},
            // straight to the output stream.
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(response.getOutputStream(), responseMap);

            response.flushBuffer();
        } catch (Exception e) {
            // A failure while writing is only logged, so the client may receive a partial or empty
            // body.
            ErrorManager.logCriticalError(3000, e.getMessage());
        }
    }

    private String setupPropertiesAndProtocol(EmailServerConfiguration emailServerConfiguration, Properties emailProperties) {
        // Basic properties that are needed.
        String javaMailProtocol = setupBasicMailParameters(emailServerConfiguration, emailProperties);

        setupTimeouts(emailProperties);

        return javaMailProtocol;
    }

    @NotNull
    private String setupBasicMailParameters(EmailServerConfiguration emailServerConfiguration, Properties returnedProperties) {
        // Example: STARTTLS gives javaMailProtocol smtp with mail.smtp.starttls.enable=true and
        // mail.smtp.quitwait=false. SMTPS gives smtps with mail.smtps.* keys and quitwait false
        // but no starttls key. Any other string gives plain smtp keys only.
        String transportProtocol = emailServerConfiguration.getTransportProtocolString();
        int serverPort = emailServerConfiguration.getSmtpServerPort();

        String javaMailProtocol = (transportProtocol.equalsIgnoreCase("SMTPS")) ? "smtps" : "smtp";
        returnedProperties.put("mail.transport.protocol", javaMailProtocol);
        returnedProperties.put(MAIL + javaMailProtocol + ".host", emailServerConfiguration.getMailHost());
        // The port is stored as a string through setProperty, because Properties lookups with
        // getProperty ignore non-string values.
        returnedProperties.setProperty(MAIL + javaMailProtocol + ".port", String.valueOf(serverPort));
        returnedProperties.put(MAIL + javaMailProtocol + ".localhost", CJProduct.getHostName());

        if (transportProtocol.equalsIgnoreCase("STARTTLS")) {
            returnedProperties.put(MAIL + javaMailProtocol + ".starttls.enable", "true");
        }

        if ((transportProtocol.equalsIgnoreCase("STARTTLS")) || (transportProtocol.equalsIgnoreCase("SMTPS"))) {
            returnedProperties.put(MAIL + javaMailProtocol + ".quitwait", "false");
        }

        return javaMailProtocol;
    }

    /**
     * Values are in milliseconds and can be overridden by product properties. They are read from
     * the "smtp" keys and applied to both the smtp and the smtps transports.
     */
    private void setupTimeouts(Properties returnedProperties) {
        // Timeouts, to avoid long waits
        String connectionTimeout = CJProduct.getProperty(MAIL + "smtp.connectiontimeout", "10000");    // 10 seconds
        // Both transports get the same value because the protocol is chosen elsewhere, and the
        // timeout must hold whichever one is used.
        returnedProperties.put(MAIL + "smtp.connectiontimeout", connectionTimeout);
        returnedProperties.put(MAIL + "smtps.connectiontimeout", connectionTimeout);

        String timeout = CJProduct.getProperty(MAIL + "smtp.timeout", "60000");    // one minute
        returnedProperties.put(MAIL + "smtp.timeout", timeout);
        returnedProperties.put(MAIL + "smtps.timeout", timeout);
    }

    @Nullable
    private Authenticator getAuthenticator(EmailServerConfiguration emailServerConfiguration, PolicyUtilsWrapper policyUtilsWrapper, Properties returnedProperties, String javaMailProtocol) {
        Authenticator auth = null;

        if (emailServerConfiguration.isSpecifyUser()) {
            returnedProperties.setProperty(MAIL + javaMailProtocol + ".auth", "true");
        }

        final String user = emailServerConfiguration.getUser();
        String decyptedPassword = "";
        try {
            // A CJDataValueException is taken to mean the stored password is not AES encrypted,
            // and the value is then used exactly as given.
            decyptedPassword = policyUtilsWrapper.AESdecrypt(emailServerConfiguration.getPassword(), PolicyUtils.KeyType.RA);
        } catch (CJDataValueException e) {
            decyptedPassword = emailServerConfiguration.getPassword();  // not AES encrypted, use the password as given
        }
        final String password = decyptedPassword;

        // The anonymous Authenticator captures the final user and password, and JavaMail calls it
        // when the server asks for credentials.
        auth = new javax.mail.Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        };

        return auth;
    }

    Session setupMailSession(EmailServerConfiguration emailServerConfiguration, Properties props, Authenticator auth, String javaMailProtocol) {
        // Session.getInstance builds a new unshared session each time, so these test properties do
        // not leak into other mail sessions.
        Session returnedSession = Session.getInstance(props, auth);
        String transportProtocol = emailServerConfiguration.getTransportProtocolString();

        if (transportProtocol.equalsIgnoreCase("SMTPS")) {
            // Maps the rfc822 address type to smtps so that sending through this session picks the
            // SSL transport instead of plain smtp.
            returnedSession.setProtocolForAddress("rfc822", javaMailProtocol);
        }

        return returnedSession;
    }
}
