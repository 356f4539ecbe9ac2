/*
 * Sends email with JavaMail from server settings and an EmailParametersImpl. sendEmail runs the
 * steps in a fixed order: it refreshes the server configuration, fills a Properties set with host,
 * port, protocol and timeout keys, and adds an authenticator when a user is configured. It then
 * opens a mail Session, builds a MimeMessage and hands it to the transport wrapper. Failures from
 * each stage are wrapped in EmailServiceException with a message naming the stage. The policy and
 * transport wrappers are passed through the constructor, so both can be replaced.
 */
package com.callazo.green.core.email;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;

public class EmailServiceImpl implements EmailService {

    private static final CJTrace trace = new CJTrace(EmailServiceImpl.class);



    private static final String MAIL = "mail.";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String BASE_64 = "base64";
    private EmailServerConfiguration emailServerConfiguration;
    private PolicyUtilsWrapper policyUtilsWrapper;
    private TransportWrapper transportWrapper;

    private boolean debug = false;

    /**
     * Both shorter constructors delegate to the three-argument one, supplying new policy and
     * transport wrappers. The no-argument form also creates a new EmailServerConfigurationImpl.
     */
    EmailServiceImpl() {
        this(new EmailServerConfigurationImpl(), new PolicyUtilsWrapper(), new TransportWrapper());
    }

    EmailServiceImpl(EmailServerConfiguration configuration) {
        this(configuration, new PolicyUtilsWrapper(), new TransportWrapper());
    }

    EmailServiceImpl(EmailServerConfiguration config, PolicyUtilsWrapper policyUtilsWrapper, TransportWrapper transportWrapper) {
        emailServerConfiguration = config;
        this.policyUtilsWrapper = policyUtilsWrapper;
        this.transportWrapper = transportWrapper;
        // Only the exact value "1" turns on JavaMail session debug output. Any other value or a
        // missing property leaves it off.
        debug = isConfiguredForDebug(CJProduct.getProperty("mail.debug.mode"));
    }


    private static boolean isConfiguredForDebug(String property) {
        return "1".equals(property);
    }

    @Override
    public void sendEmail(EmailParameters parameters) throws EmailServiceException {
        // The configuration is re-read on every send, so changed settings apply to the next
        // message without recreating the service. A failure here propagates as
        // EmailServiceException before any property is built.
        emailServerConfiguration.initialize();

        Properties emailProperties = new Properties();

        try {

            String javaMailProtocol = setupPropertiesAndProtocol(emailProperties);
            Authenticator auth = getAuthenticator(emailProperties, javaMailProtocol);

            Session mailSession = setupMailSession(emailProperties, auth, javaMailProtocol);

            Message message = createMessage(mailSession, parameters);

            // All ready to send.
            transportWrapper.send(message);

        } catch (EmailMessagingException e) {
            // A failure while building the message surfaces as EmailMessagingException. A
            // MessagingException from the send is reported as a send failure. CJDataValueException
            // can only come from decrypting the password in getAuthenticator.
            throw new EmailServiceException("failed to create message", e);
        } catch (MessagingException e) {
            throw new EmailServiceException("failed to send email", e);
        } catch (CJDataValueException e) {
            throw new EmailServiceException("failed authentication, possibly bad password in email server configuration", e);
        }
    }

    String setupPropertiesAndProtocol(Properties emailProperties) {
        String javaMailProtocol = setupBasicMailParameters(emailProperties);

        // Connection and transmission timeouts, in millis.
        setupTimeouts(emailProperties);
        return javaMailProtocol;
    }

    @NotNull
    private String setupBasicMailParameters(Properties returnedProperties) {
        String transportProtocol = emailServerConfiguration.getTransportProtocolString();
        int serverPort = emailServerConfiguration.getSmtpServerPort();

        // JavaMail needs "smtps" only for implicit TLS. STARTTLS and plain SMTP both use the
        // "smtp" transport, and STARTTLS differs only by the starttls.enable key set below.
        String javaMailProtocol = (transportProtocol.equalsIgnoreCase("SMTPS")) ? "smtps" : "smtp";

        returnedProperties.put("mail.transport.protocol", javaMailProtocol);

        // Keys are built from the chosen protocol. For example, STARTTLS with host h and port 587
        // gives mail.transport.protocol=smtp, mail.smtp.host=h, mail.smtp.port=587 and
        // mail.smtp.starttls.enable=true.
        returnedProperties.put(MAIL + javaMailProtocol + '.' + "host", emailServerConfiguration.getMailHost());
        returnedProperties.setProperty(MAIL + javaMailProtocol + '.' + "port", String.valueOf(serverPort));

        returnedProperties.put(MAIL + javaMailProtocol + '.' + "localhost", CJProduct.getHostName());

        // Send to the valid addresses even if some addresses are invalid.
        returnedProperties.put(MAIL + javaMailProtocol + '.' + "sendpartial", "true");

        // The name comes from getTransportProtocolString, which throws for an unknown key before
        // this point.
        if (transportProtocol.equalsIgnoreCase("STARTTLS")) {
            returnedProperties.put(MAIL + javaMailProtocol + ".starttls.enable", "true");
        }
        // Don't wait for the server's reply to QUIT.
        if (transportProtocol.equalsIgnoreCase("STARTTLS") || transportProtocol.equalsIgnoreCase("SMTPS")) {
            returnedProperties.put(MAIL + javaMailProtocol + ".quitwait", "false");
        }
        return javaMailProtocol;
    }

    private void setupTimeouts(Properties returnedProperties) {
        // The defaults are 10 s to connect and 60 s to read. They are read from the smtp keys and
        // applied to both the smtp and the smtps transports.
        String connectionTimeout = CJProduct.getProperty("mail.smtp.connectiontimeout", "10000");
        returnedProperties.put("mail.smtp.connectiontimeout", connectionTimeout);
        returnedProperties.put("mail.smtps.connectiontimeout", connectionTimeout);
        String timeout = CJProduct.getProperty("mail.smtp.timeout", "60000");
        returnedProperties.put("mail.smtp.timeout", timeout);
        returnedProperties.put("mail.smtps.timeout", timeout);
    }

    /**
     * Returns null when no user is configured, which Session.getInstance accepts as no
     * authentication. Otherwise it sets the auth key for the chosen protocol and decrypts the
     * stored password once. The anonymous Authenticator captures the user and the decrypted
     * password as final locals.
     */
    Authenticator getAuthenticator(Properties returnedProperties, String javaMailProtocol) throws CJDataValueException {
        Authenticator auth = null;
        if (emailServerConfiguration.isSpecifyUser()) {
            returnedProperties.put(MAIL + javaMailProtocol + ".auth", "true");
            final String user = emailServerConfiguration.getUser();
            // A failed decryption throws CJDataValueException, which sendEmail reports as a
            // probable bad password in the server configuration.
            final String password = policyUtilsWrapper.AESdecrypt(emailServerConfiguration.getPassword(), PolicyUtils.KeyType.RA);
            auth = new Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        return auth;
    }

    Session setupMailSession(Properties props, Authenticator auth, String javaMailProtocol) {
        Session returnedSession;

        returnedSession = Session.getInstance(props, auth);

        String transportProtocol = emailServerConfiguration.getTransportProtocolString();
        // For SMTPS, internet addresses must be routed to the smtps transport, because the
        // session's default for rfc822 addresses is the smtp transport.
        if ("SMTPS".equalsIgnoreCase(transportProtocol)) {
            // route rfc822 addresses over the SMTPS transport
            returnedSession.setProtocolForAddress("rfc822", javaMailProtocol);
        }
        returnedSession.setDebug(debug);

        return returnedSession;
    }


    /**
     * The cast requires the parameters to be an EmailParametersImpl; any other implementation
     * fails with ClassCastException. Headers are set in order: from, to, cc, subject and date,
     * with the body last.
     */
    private Message createMessage(Session session, EmailParameters parameters) throws EmailMessagingException {

        EmailParametersImpl parametersToExtract = (EmailParametersImpl) parameters;

        if (trace.verbose) {trace.info("Creating the message...");}

        Message msg = new MimeMessage(session);
        setFrom(msg);
        setTo(parametersToExtract, msg);
        setCC(parametersToExtract, msg);
        setSubject(parametersToExtract, msg);
        setSentDate(msg);
        setContent(parameters, parametersToExtract, msg);
        return msg;
    }

    private void setFrom(Message msg) throws EmailMessagingException {
        try {
            msg.setFrom(new InternetAddress(emailServerConfiguration.getFrom()));
        } catch (AddressException e) {
            throw new EmailMessagingException("bad address for from in email server configuration", e);
        } catch (MessagingException e) {
            throw new EmailMessagingException("failed to set up from address", e);
        }

    }

    /**
     * Skipped when there are no to-recipients, which cannot happen for builder-made parameters.
     * The addresses are joined with commas and parsed non-strictly, so {"a@x","b@y"} becomes
     * "a@x,b@y" and then two addresses.
     */
    private void setTo(EmailParametersImpl parametersToExtract, Message msg) throws EmailMessagingException {
        if (parametersToExtract.getToRecipients() != null && parametersToExtract.getToRecipients().length > 0) {
            try {
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(safeJoin(parametersToExtract.getToRecipients()), false));
            } catch (AddressException e) {
                throw new EmailMessagingException("bad address for to in email configuration", e);
            } catch (MessagingException e) {
                throw new EmailMessagingException("failed to set up to address", e);
            }
        }
    }

    /**
     * Same handling as setTo for the optional cc list; null or empty leaves the message without a
     * CC header.
     */
    private void setCC(EmailParametersImpl parametersToExtract, Message msg) throws EmailMessagingException {
        if (parametersToExtract.getCcRecipients() != null && parametersToExtract.getCcRecipients().length > 0) {
            try {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(safeJoin(parametersToExtract.getCcRecipients()), false));
            } catch (AddressException e) {
                throw new EmailMessagingException("bad address for cc in email configuration", e);
            } catch (MessagingException e) {
                throw new EmailMessagingException("failed to set up cc address", e);
            }
        }
    }

    private void setSubject(EmailParametersImpl parametersToExtract, Message msg) throws EmailMessagingException {
        try {
            msg.setSubject(parametersToExtract.getSubject());
        } catch (MessagingException e) {
            throw new EmailMessagingException("failed to set up subject", e);
        }
    }

    private void setSentDate(Message msg) throws EmailMessagingException {
        try {
            msg.setSentDate(new Date(System.currentTimeMillis()));
        } catch (MessagingException e) {
            throw new EmailMessagingException("failed to set up sent date", e);
        }
    }

    /**
     * In plain-text mode only the contents are sent, and both the MIME type and any attachments
     * are ignored. Otherwise a multipart body is built, and an attachment with an unknown type
     * fails here.
     */
    private void setContent(EmailParameters parameters, EmailParametersImpl parametersToExtract, Message msg)
            throws EmailMessagingException {
        try {
            if (parametersToExtract.isSendAsPlainText()) {
                msg.setText(parametersToExtract.getMessageContents());
            }
            else {
                msg.setContent(createMimeMessage(parameters));
            }
        } catch (MessagingException e) {
            throw new EmailMessagingException("failed to attach message and/or attachments", e);
        }
    }

    /**
     * Returns an empty string for null or empty input. Otherwise it joins with bare commas, for
     * example {"a","b"} gives "a,b".
     */
    private String safeJoin(String[] input) {
        if (input == null || input.length == 0) {
            return "";
        }
        return String.join(",", input);
    }

    // Builds a multipart body holding the message text and its attachments.
    private Multipart createMimeMessage(EmailParameters parameters) throws MessagingException {

        EmailParametersImpl parametersToExtract = (EmailParametersImpl) parameters;

        if (debug && trace.detail) {trace.info("Sending message as a MIME attachement");}

        MimeBodyPart mbp1 = new MimeBodyPart();
        // If mime type was specified, set using mime type, otherwise just use text.
        if (parametersToExtract.getMessageMimeType() != null && !parametersToExtract.getMessageMimeType().equals("")) {
            mbp1.setContent(parametersToExtract.getMessageContents(), parametersToExtract.getMessageMimeType());
        } else {
            mbp1.setText(parametersToExtract.getMessageContents());
        }

        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);

        // The body part always comes first, followed by the attachments in the order they were
        // added.
        for (AttachmentInfo info : parametersToExtract.getAttachments()) {
            mp.addBodyPart(makeAttachment(info));
        }

        return mp;

    }

    /**
     * Maps the attachment's short type name, compared case-insensitively, to a Content-Type and
     * transfer encoding. For example, "PDF" gives application/pdf with base64, "html" gives
     * message/rfc822 with 7bit, and "xls" or "csv" gives application/vnd.ms-excel with base64.
     */
    private MimeBodyPart makeAttachment(AttachmentInfo attachmentInfo) throws MessagingException {
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setDataHandler(new DataHandler(attachmentInfo.getAttachment()));
        mbp.setFileName(attachmentInfo.getName());
        if ("pdf".equalsIgnoreCase(attachmentInfo.getMimeType())) {
            mbp.setHeader(CONTENT_TYPE, "application/pdf");
            mbp.setHeader(CONTENT_TRANSFER_ENCODING, BASE_64);
        } else if ("html".equalsIgnoreCase(attachmentInfo.getMimeType())) {
            mbp.setHeader(CONTENT_TYPE, "message/rfc822");
            mbp.setHeader(CONTENT_TRANSFER_ENCODING, "7bit");
        } else if ("xls".equalsIgnoreCase(attachmentInfo.getMimeType()) ||
                "csv".equalsIgnoreCase(attachmentInfo.getMimeType())) {
            mbp.setHeader(CONTENT_TYPE, "application/vnd.ms-excel");
            mbp.setHeader(CONTENT_TRANSFER_ENCODING, BASE_64);
        } else {
            // Any other name, including null, aborts the whole message. setContent reports it as
            // an attachment failure.
            throw new MessagingException("invalid mime-type: " + attachmentInfo.getMimeType());
        }
        // Every attachment is marked inline rather than as a separate attachment disposition.
        mbp.setDisposition("inline");
        return mbp;
    }
}
