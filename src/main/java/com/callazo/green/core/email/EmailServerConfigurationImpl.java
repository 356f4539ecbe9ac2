/*
 * Supplies SMTP server settings: sender address, host, port, transport protocol, and an optional
 * user and password. initialize() fills the fields from one of two sources. When the product
 * property emailserver.locked is true, the values come from product properties and are also
 * written back into the config tree. Otherwise they are read from the config tree at
 * /trees/config/system/emailServerConfiguration. Until initialize runs, the fields keep their
 * defaults: empty strings, port 25, plain SMTP and no user. The protocol is stored as an int key
 * and converted to a name for the mail service.
 */
package com.callazo.green.core.email;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.ui.UserSession;


public class EmailServerConfigurationImpl implements EmailServerConfiguration {
    public static final String SMTP = "SMTP";
    public static final String SMTPS = "SMTPS";
    public static final String STARTTLS = "STARTTLS";
    /**
     * Integer codes for the protocol as stored in config, mapped to and from the names above. For
     * example, a stored 3 reads back as "STARTTLS".
     */
    private static final int SMTP_KEY = 1;
    private static final int SMTPS_KEY = 2;
    private static final int STARTTLS_KEY = 3;
    protected String from = "";
    protected String mailHost = "";
    protected int smtpServerPort = 25;
    protected int transportProtocol = SMTP_KEY;
    protected boolean specifyUser = false;
    protected String user = "";
    protected String password;

    /**
     * Both paths open a service user session and a data session and close them again in the
     * finally block. Any failure while reading, such as a missing child or a non-numeric protocol
     * string, is wrapped in EmailServiceException.
     */
    @Override
    public void initialize() throws EmailServiceException {
        if (CJProduct.getBooleanProperty("emailserver.locked")) {
            initializeFromCloudProps();
            return;
        }

        UserSession userSession = null;
        CoreDataSession coreDataSession = null;
        try {
            userSession = new ServiceUserSession("emailServer");
            coreDataSession = CoreDataSession.open(userSession);
            CoreNode emailConfigParent = coreDataSession.getRoot().evalToNode("/trees/config/system/emailServerConfiguration");

            from = emailConfigParent.getExpectedChild("from").getValueString();
            mailHost = emailConfigParent.getExpectedChild("mailhost").getValueString();
            smtpServerPort =  emailConfigParent.getExpectedChild("smtpserverport").asInteger().getValue();
            // The protocol is read as text and parsed, so a value such as "2" becomes SMTPS_KEY.
            // Non-numeric text throws and ends in the wrapped exception.
            transportProtocol = Integer.parseInt(emailConfigParent.getExpectedChild("transportprotocol").getValueString());
            specifyUser = emailConfigParent.getExpectedChild("specifyuser").asBoolean().getValue();
            user = emailConfigParent.getExpectedChild("user").getValueString();
            password = emailConfigParent.getExpectedChild("password").getValueString();
        } catch (Exception e) {
            throw new EmailServiceException("failed to get email server configuration", e);
        } finally {
            if (coreDataSession != null) {
                coreDataSession.close();
            }
            if (userSession != null) {
                userSession.close();
            }
        }
    }

    /**
     * Loads every setting from product properties first. It then overwrites the matching config
     * tree children and commits, so the tree reflects the locked values. The fields are already
     * set before the write, so even if saving fails they hold the property values when the
     * exception is thrown.
     */
    public void initializeFromCloudProps() throws EmailServiceException {
        from = CJProduct.getProperty("emailserver.from");
        mailHost = CJProduct.getProperty("emailserver.mailhost");
        smtpServerPort = CJProduct.getIntProperty("emailserver.smtpserverport");
        transportProtocol = CJProduct.getIntProperty("emailserver.transportprotocol");
        specifyUser = CJProduct.getBooleanProperty("emailserver.specifyuser");
        user = CJProduct.getProperty("emailserver.user");
        // The password property is encrypted here with the RA key type, matching the AESdecrypt
        // call with the same key type in EmailServiceImpl.getAuthenticator.
        password = PolicyUtils.AESencrypt(CJProduct.getProperty("emailserver.password"), PolicyUtils.KeyType.RA);

        UserSession userSession = null;
        CoreDataSession coreDataSession = null;
        try {
            userSession = new ServiceUserSession("emailServer");
            // This path opens the data session with an extra argument and commits, because it
            // writes rather than only reads.
            coreDataSession = CoreDataSession.open(userSession, 1);
            CoreNode emailConfigParent = coreDataSession.getRoot().evalToNode("/trees/config/system/emailServerConfiguration");

            emailConfigParent.getExpectedChild("from").setValueString(from);
            emailConfigParent.getExpectedChild("mailhost").setValueString(mailHost);
            emailConfigParent.getExpectedChild("smtpserverport").setValueString(String.valueOf(smtpServerPort));
            emailConfigParent.getExpectedChild("transportprotocol").setValueString(String.valueOf(transportProtocol));
            emailConfigParent.getExpectedChild("specifyuser").setValueString(String.valueOf(specifyUser));
            emailConfigParent.getExpectedChild("user").setValueString(user);
            emailConfigParent.getExpectedChild("password").setValueString(password);
            // Without this commit the setValueString calls above would not be saved when the
            // session closes.
            coreDataSession.commit();
        } catch (Exception e) {
            throw new EmailServiceException("failed to save email server configuration", e);
        } finally {
            if (coreDataSession != null) {
                coreDataSession.close();
            }
            if (userSession != null) {
                userSession.close();
            }
        }
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getMailHost() {
        return mailHost;
    }

    @Override
    public int getSmtpServerPort() {
        return smtpServerPort;
    }

    public int getTransportProtocol() {
        return transportProtocol;
    }

    @Override
    public boolean isSpecifyUser() {
        return specifyUser;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * Converts the stored key to the protocol name the mail service checks. A key outside 1 to 3,
     * for example 0 or 4, throws IllegalArgumentException.
     */
    @Override
    public String getTransportProtocolString() {
        switch (transportProtocol) {
            case SMTP_KEY:
                return SMTP;
            case SMTPS_KEY:
                return SMTPS;
            case STARTTLS_KEY:
                return STARTTLS;
            default:
                throw new IllegalArgumentException("Unexpected mail protocol intKey:" + transportProtocol);
        }
    }

    /**
     * Reverse of getTransportProtocolString: maps an exact, case-sensitive protocol name to its
     * key. Any other name throws IllegalArgumentException.
     */
    protected int getTransportProtocolInt(String protocol) {
        switch (protocol) {
            case SMTP:
                return SMTP_KEY;
            case SMTPS:
                return SMTPS_KEY;
            case STARTTLS:
                return STARTTLS_KEY;
            default:
                throw new IllegalArgumentException("Unexpected mail protocol intKey:" + transportProtocol);
        }

    }
}
