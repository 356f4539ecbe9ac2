/*
 * Manages the .p12 keystore file of one BACnet/SC connection and the password that protects it.
 * The password is random, stored AES-encrypted in the connection node's keystore_password child,
 * and decrypted again by getPassword on every load, import, delete or CSR call, so the file and
 * that node must stay in step. createKeystore writes both, and the other keystore operations open
 * the file it leaves under the system certs directory. The distinguished name kept by setDname is
 * held in memory for the key tool and stored on the connection node for getDname. Each
 * user-visible change is written to the audit log against the connection node, and certificate
 * changes start the expiration alarm check.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnetsc.api.tools.CertficateHelper;
import com.callazo.green.comm.bacnetsc.api.tools.KeyTool;
import com.callazo.green.comm.bacnetsc.api.tools.KeyToolException;
import com.callazo.green.comm.bacnetsc.api.tools.KeyToolFactory;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreHelper;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreInfo;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreInfoDefault;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.services.ScCertificateExpirationAlarmService;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * This class holds the keystore used by a connection.  Its main purpose is to track and manage the password
 * used to protect the keystore.
 */
public class BACnetSCConnectionKeystore {
    /**
     * Fallback values for getDname, keyed by the same names as the CERT_* constants; filled once
     * at class load, so the CN default is the product name read at that moment.
     */
    private static Map<String, String> dnameDefaults = new HashMap<>();
    static {
        dnameDefaults.put("cert_cn", CoreProduct.getDistProductName());
        dnameDefaults.put("cert_ou", "N/A");
        dnameDefaults.put("cert_o", "BACnet");
        dnameDefaults.put("cert_l", "Atlanta");
        dnameDefaults.put("cert_s", "GA");
        dnameDefaults.put("cert_c", "US");
    }

    private static final String KEYSTORE_EXT = ".p12";
    /**
     * Alias of the connection's own key entry; signed operational certificates are installed under
     * it, while CA certificates get their own timestamped aliases.
     */
    private static final String CERT_ALIAS = "sccert";

    /**
     * These names serve both as map keys in getDname and as child node names under the connection
     * node.
     */
    public static final String CERT_CN = "cert_cn";
    public static final String CERT_OU = "cert_ou";
    public static final String CERT_O = "cert_o";
    public static final String CERT_L = "cert_l";
    public static final String CERT_S = "cert_s";
    public static final String CERT_C = "cert_c";

    // For developers, a product property selects a fixed keystore password.
    public static final String DEV_OVERRIDE_PASSWORD_PROP = "bacnetsc.use_dev_keystore_password";
    /**
     * Used only when the product runs in developer mode and the property above is true (default
     * false); see makePassword.
     */
    public static final String DEV_KEYSTORE_PASSWORD = "dev";

    /**
     * Node path prefix; appending connRef gives the connection node that holds the password and
     * DNAME fields.
     */
    private final static String TREES_CONFIG_CONNECTIONS = "/trees/config/connections/";

    // The "connRef" uniquely identifies the connection using the keystore.  This
    // is the name of connection node in CoreService.
    private String  connRef;
    // This is the DNAME (Distinguished Name) to use when creating the
    // key.  Something like "CN=CloudCA, OU=Admin, O=CJ, S=GA, C=US".
    // This field is initialized to null, so that any user of this
    // class needs to do a set first.
    private String dname;

    /**
     * Create a new instance of the keystore helper.
     * @param connRef The name of the connection as given by the user
     *                in CoreService.
     */
    public BACnetSCConnectionKeystore(String connRef) {
        // connRef becomes both the keystore file name and the last element of the node path, so a
        // rejected name is turned into an IllegalArgumentException carrying the validator's
        // message.
        try {
            RefName.validate(connRef);
        } catch (CJDataValueException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        this.connRef = connRef;
    }

    /**
     * @return True if the underlying keystore file currently exists.
     * Note: kinda assumes that a keystore *not* existing means that
     * it also has never existed.  Otherwise, there might be certs on
     * the network that we can't find (since we lost the key)...
     */
    public boolean exists() {
        // Checks only for the file; it does not check that the stored password opens it.
        Path p = Paths.get(getConnKeystorePath());
        return p.toFile().exists();
    }

    /**
     * @return The password required to access this keystore.
     */
    public String getPassword() {
        String pw;
        // Nothing is cached: each call opens a session and decrypts again. On a database or
        // decryption failure the literal "invalid" is returned instead of an exception, so callers
        // go on with that string as the password.
        try (CoreDataSession session = CoreDataSession.open()) {
            CoreNode connNode = session.getExpectedNode(TREES_CONFIG_CONNECTIONS + connRef);
            CoreNode pwNode = connNode.getExpectedChild("keystore_password");
            pw = PolicyUtils.AESdecrypt(pwNode.getValueString(), PolicyUtils.KeyType.BACNETSC);
        } catch (CoreDatabaseException | CJDataValueException e) {
            CJProduct.logFault("unexpected failure", e);
            pw = "invalid";
        }
        return pw;
    }

    /**
     * Create and store a password for the connection keystore.
     * @return The password just created.
     */
    private String makePassword() {
        String pw;
        // The new password is committed here, before createKeystore deletes and rebuilds the file;
        // from this point any older keystore file no longer matches the stored password.
        try (CoreDataSession session = CoreDataSession.open(5)) {
            CoreNode connNode = session.getExpectedNode(TREES_CONFIG_CONNECTIONS + connRef);
            CoreNode pwNode = connNode.getExpectedChild("keystore_password");
            pw = createRandomPasswordString();
            // The random value is replaced only when both the developer flag and the property are
            // true.
            if (CJProduct.isDeveloper() && CJProduct.getBooleanProperty(DEV_OVERRIDE_PASSWORD_PROP, false)) {
                pw = DEV_KEYSTORE_PASSWORD;
            }
            // Only the ciphertext is stored; getPassword reverses this with the same key type.
            String encrypted = PolicyUtils.AESencrypt(pw, PolicyUtils.KeyType.BACNETSC);
            pwNode.setRawValueString(encrypted);
            session.commit();
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("cannot make password", e);
            throw new CJRuntimeException("unexpected database error", e);
        }
        return pw;
    }

    /**
     * Usable means the file exists, opens with the stored password, holds at least one non-CA
     * certificate, and the first such certificate verifies against the public key of some CA
     * certificate in the same store. Any exception while loading gives false, and so does a store
     * holding only a self-signed leaf with no CA.
     */
    public boolean isKeystoreUsable() {
        if (exists()) {
            try {
                Map<String, X509Certificate> certificates = loadCertificates();
                // "First" follows the iteration order of the map returned by the helper.
                Optional<X509Certificate> first = certificates.values().stream().filter(this::isOperationalCertificate).findFirst();
                if (first.isEmpty()) return false;
                X509Certificate operationalCertificate = first.get();
                return certificates.values().stream()
                        .filter(cert -> !isOperationalCertificate(cert))
                        .anyMatch(cert -> tryVerify(operationalCertificate, cert));
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * verify throws when the signature does not match this key, so the result becomes a boolean
     * and anyMatch can try each CA in turn.
     */
    private boolean tryVerify(X509Certificate operationalCertificate, X509Certificate cert) {
        try {
            operationalCertificate.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Anything the helper does not flag as a CA counts as operational.
     */
    private boolean isOperationalCertificate(X509Certificate x509Certificate) {
        CertficateHelper certficateHelper = new CertficateHelper();
        return !certficateHelper.isCA(x509Certificate);
    }

    /**
     * 32 random bytes encode to 44 Base64 characters: 11 groups of 4, the last ending in one '='
     * pad.
     */
    String createRandomPasswordString() {
        // create a random key using base 64 encoding, which avoids characters
        // such as { and }
        SecureRandom secureRandom = new SecureRandom();
        byte[] keyBytes = new byte[32];
        secureRandom.nextBytes(keyBytes);
        return Base64.getEncoder().encodeToString(keyBytes);
    }

    /**
     * Delete the disk keystore without any audit logging.  This does not
     * remove the password or anything from the policy/db.
     */
    public void deleteNoAudit() {
        // A failed delete is only logged; callers get no exception.
        String p = getConnKeystorePath();
        try {
            CJFileUtils.delete(new File(p));
        } catch (IOException e) {
            CJProduct.logFault("Cannot delete keystore '" + p + "'", e);
        }
    }

    /**
     * Get the alias of the first CA certificate of a keystore
     * @param rootStore Full path of the keyStore
     * @param password The optional password of the keyStore
     * @return the alias of the CA certificate
     * @throws KeyStoreException is thrown if anything is wrong
     */
    public String getFirstAlias(java.nio.file.Path rootStore, String password)  throws KeyStoreException{
        // Any failure while opening the store is rethrown as a KeyStoreException. The result is
        // the alias of the first CA in map iteration order, and a store with no CA throws "No
        // entries.".
        KeystoreHelper keystoreHelper = new KeystoreHelper();
        try {
            keystoreHelper.initKeyManager(rootStore.toFile().getAbsolutePath(), password);
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage(), e);
        }

        CertficateHelper certficateHelper = new CertficateHelper();
        Map<String, X509Certificate> certificates = keystoreHelper.getCertificates();
        for (Map.Entry<String, X509Certificate> entry : certificates.entrySet()) {
            X509Certificate x509Certificate = entry.getValue();
            if ( certficateHelper.isCA(x509Certificate) ) {
                return  entry.getKey();
            }
        }

        throw new KeyStoreException("No entries." );
    }


    /**
     * Auto-generate a keystore based on a provided CA in a file
     * @param rootStore the CA file
     * @param caPassword the CA file password
     * @param caAlias the CA alias in the CA keyStore
     * @throws KeyToolException is thrown if anything goes wrong
     */
    public void autoGenerate(java.nio.file.Path rootStore, String caPassword, String caAlias) throws KeyToolException
    {
        // disabled
        throw new KeyToolException("Disabled");
    }

    // keystore files are always located in the certs directory of the system
    // directory, with the keystore given the same reference (filename) as the connection.
    @NotNull String getConnKeystorePath() {
        // For example, connRef "sc1" gives "<system dir>/certs/sc1.p12".
        String filename = connRef + KEYSTORE_EXT;
        return getKeystoreItemPath(filename);
    }

    // full path for a keystore file
    @NotNull
    public static String getKeystoreItemPath(String filename) {
        // The file name is appended unchanged with a forward-slash separator.
        return Core.getSystemDirectory().getPath() + "/certs/" + filename;
    }

    @NotNull
    public static String getKeystoreDir() {
        // The same directory as getKeystoreItemPath, without the trailing slash.
        return Core.getSystemDirectory().getPath() + "/certs";
    }

    public void createKeystore(UserSession userSession) throws IOException, CertificateException, KeyStoreException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        // The password is created and stored first, so the new file is protected by the value
        // getPassword will return. Because that replaces the old password, the old file can no
        // longer be opened and is deleted next.
        String password = makePassword();

        KeystoreInfo certInfo = new KeystoreInfoDefault(getConnKeystorePath(), password, CERT_ALIAS, dname);
        // First delete, and then regenerate
        CJFileUtils.delete(new File(certInfo.getFileWithPath()));

        KeyTool keyTool = KeyToolFactory.createKeyTool(certInfo);
        keyTool.loadAndGenerateKeyStoreIfNecessary();
        logComment(userSession, "Created Keystore");
    }

    public String generateCSR() throws CertificateException, KeyStoreException, IOException, UnrecoverableKeyException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // dname is whatever setDname last put on this instance, and stays null if setDname was
        // never called on it.
        KeystoreInfo certInfo = new KeystoreInfoDefault(getConnKeystorePath(), getPassword(), CERT_ALIAS, dname);
        KeyTool keyTool = KeyToolFactory.createKeyTool(certInfo);
        keyTool.load();
        return keyTool.generateCSR();
    }

    /**
     * Normalises the PEM text, parses it, and returns false without writing if an equal
     * certificate is already in the store. A CA is added under a new alias, while a non-CA
     * certificate replaces the chain of the CERT_ALIAS key entry. The duplicate check reads the
     * file through a separate helper, so both views reflect the file before save.
     */
    private boolean importCertPem(UserSession userSession, String s) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        boolean ret = false;
        KeystoreInfo certInfo = new KeystoreInfoDefault(getConnKeystorePath(), getPassword(), CERT_ALIAS, dname);
        CertficateHelper certficateHelper = new CertficateHelper();
        KeyTool keyTool = KeyToolFactory.createKeyTool(certInfo);
        keyTool.load();

        s = certficateHelper.rebuildPemString(s);
        X509Certificate x509Certificate = certficateHelper.parsePem(s);

        Map<String, X509Certificate> certificateMap = loadCertificates();
        for (X509Certificate cert : certificateMap.values()) {
            if ( cert.equals(x509Certificate) ) return  false; // certificate already present
        }

        if ( certficateHelper.isCA(x509Certificate) ) {
            // The alias is "cert" followed by the current time in milliseconds.
            String certAlias = "cert" + System.currentTimeMillis();
            keyTool.importCert(certAlias, x509Certificate);
            ret = true;
            logComment(userSession, "Imported Certificate Authority '" + x509Certificate.getSubjectX500Principal().getName() + "'");
        }
        else {
            // The chain holds only the leaf; the tool pairs it with the existing private key under
            // CERT_ALIAS.
            X509Certificate[] chain = new X509Certificate[1];
            chain[0] = x509Certificate;
            keyTool.importSignCert(CERT_ALIAS, chain);
            ret = true;
            logComment(userSession, "Imported Signed Certificate '" + x509Certificate.getSubjectX500Principal().getName() + "'");
        }
        keyTool.save();

        return ret;
    }

    /**
     * The alarm check runs only when something was actually written.
     */
    public boolean importCert(UserSession userSession, String s) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        boolean ret = importCertPem(userSession, s);
        if (ret) {
            ScCertificateExpirationAlarmService.performCertCheck();
        }
        return ret;
    }

    /**
     * Two passes put every CA in before any non-CA certificate, so for a bundled chain the issuers
     * are already stored when the leaf is installed. Each importCertPem call reopens and saves the
     * keystore, so every certificate is a separate write.
     */
    public void importCert(UserSession userSession, File file) throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        CertficateHelper certficateHelper = new CertficateHelper();
        Collection<X509Certificate> x509Certificates = certficateHelper.loadCertificates(new FileInputStream(file));

        int nbrImported = 0;
        for (X509Certificate cert : x509Certificates) {
            if ( certficateHelper.isCA(cert) ) {
                if (importCertPem(userSession, certficateHelper.generatePem(cert))) nbrImported++;
            }
        }
        for (X509Certificate cert : x509Certificates) {
            if ( !certficateHelper.isCA(cert) ) {
                if (importCertPem(userSession, certficateHelper.generatePem(cert))) nbrImported++;
            }
        }
        // For example, a file whose two certificates are both already present leaves the count at
        // 0: this throws and no alarm check runs.
        if (nbrImported == 0) throw new CertificateException("Certificate(s) already exists");
        ScCertificateExpirationAlarmService.performCertCheck();
    }

    /**
     * An unknown alias returns quietly with no save, audit entry or alarm check.
     */
    public void deleteCert(UserSession userSession, String alias) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        KeystoreInfo certInfo = new KeystoreInfoDefault(getConnKeystorePath(), getPassword(), CERT_ALIAS, dname);
        KeyTool keyTool = KeyToolFactory.createKeyTool(certInfo);
        keyTool.load();
        X509Certificate x509Certificate = (X509Certificate) keyTool.getCertificate(alias);
        if ( x509Certificate != null ) {
            keyTool.deleteCert(alias);
            keyTool.save();
            logComment(userSession, "Deleted Certificate Authority '" + x509Certificate.getSubjectX500Principal().getName() + "'");
            ScCertificateExpirationAlarmService.performCertCheck();
        }
    }

    /**
     * Each call reads the password from the database and re-reads the file.
     */
    public Map<String, X509Certificate> loadCertificates() throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        KeystoreHelper keystoreHelper = new KeystoreHelper();
        keystoreHelper.initKeyManager(getConnKeystorePath(), getPassword());
        return keystoreHelper.getCertificates();
    }

    /**
     * Returns true as soon as one certificate is both self-signed and not a CA; an empty map gives
     * false.
     */
    public boolean needsSigning(Map<String, X509Certificate> certificates) {
        CertficateHelper certficateHelper = new CertficateHelper();
        for (X509Certificate cert : certificates.values()) {
            if ( certficateHelper.isSelfSigned(cert) && isOperationalCertificate(cert) ) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Unlike deleteNoAudit, this passes IOException on, writes an audit entry and runs the alarm
     * check. The stored password stays in the database.
     */
    public void deleteKeystore(UserSession userSession) throws IOException {
        CJFileUtils.delete(new File(getConnKeystorePath()));
        logComment(userSession, "Deleted Keystore");
        ScCertificateExpirationAlarmService.performCertCheck();
    }

    /**
     * An audit failure is only logged and does not undo the caller's change.
     */
    private void logComment(UserSession user, String comment) {
        try (CoreDataSession session = CoreDataSession.open(user)) {
            CoreNode connNode = session.getExpectedNode(TREES_CONFIG_CONNECTIONS + connRef);
            AuditLog.logComment(user.getOperator(), connNode, comment);
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("unexpected failure", e);
        }
    }

    /**
     * Starts from a copy of the defaults and overrides each field with its non-blank stored value.
     * If the session fails part way, the defaults are left for the fields not yet read. A blank
     * cert_o, for example, comes back as "BACnet".
     */
    public Map<String, String> getDname(UserSession user) {
        HashMap<String, String> rval = new HashMap<>(dnameDefaults);
        try (CoreDataSession session = CoreDataSession.open(user)) {
            CoreNode connNode = session.getExpectedNode(TREES_CONFIG_CONNECTIONS + connRef);

            putItemInMap(rval, connNode, CERT_CN);
            putItemInMap(rval, connNode, CERT_OU);
            putItemInMap(rval, connNode, CERT_O);
            putItemInMap(rval, connNode, CERT_L);
            putItemInMap(rval, connNode, CERT_S);
            putItemInMap(rval, connNode, CERT_C);
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("unexpected failure loading cert params", e);
        }
        return rval;
    }

    private void putItemInMap(HashMap<String, String> rval, CoreNode connNode, String field) {
        String value = connNode.getExpectedChild(field).getValueString();
        if (value.isBlank()) value = dnameDefaults.get(field);
        rval.put(field, value);
    }

    /**
     * All six values are checked before anything changes, so bad input throws with nothing stored.
     * The in-memory dname, for example "CN=a,OU=b,O=c,L=d,S=e,C=f", is set even when the database
     * save then fails.
     */
    public void setDname(UserSession user, String cn, String ou, String o, String l, String s, String c) throws IllegalArgumentException {
        validateDnameParam(cn);
        validateDnameParam(ou);
        validateDnameParam(o);
        validateDnameParam(l);
        validateDnameParam(s);
        validateDnameParam(c);
        dname = "CN=" + cn + ",OU=" + ou + ",O=" + o + ",L=" + l + ",S=" + s + ",C=" + c;
        // The audit transaction attached to the session records the field changes under its title.
        // The commit happens only when a value really changed, so saving the same DNAME again
        // writes nothing.
        try (CoreDataSession session = CoreDataSession.open(user, 1)) {
            CoreNode connNode = session.getExpectedNode(TREES_CONFIG_CONNECTIONS + connRef);
            AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), connNode, "Certificate DNAME updated");
            session.setAuditLog(auditLog);
            connNode.getExpectedChild(CERT_CN).setValueString(cn);
            connNode.getExpectedChild(CERT_OU).setValueString(ou);
            connNode.getExpectedChild(CERT_O).setValueString(o);
            connNode.getExpectedChild(CERT_L).setValueString(l);
            connNode.getExpectedChild(CERT_S).setValueString(s);
            connNode.getExpectedChild(CERT_C).setValueString(c);
            if (session.hasModifiedNode()) session.commit();
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("unexpected failure saving cert params", e);
        }
    }

    private void validateDnameParam(String s) {
        // Rejects null or blank values and any of = ; , < > " \. For example, "Sales, East" throws
        // "Invalid character".
        if (s == null || s.isBlank()) throw new IllegalArgumentException("Missing parameter");
        // reject any character that has special meaning in a DNAME
        if (s.chars().anyMatch(ch -> "=;,<>\"\\".indexOf(ch) >= 0)) throw new IllegalArgumentException("Invalid character");
    }

    /**
     * Maps each UTF-16 unit to itself if it is a letter or digit and to '_' otherwise, so the
     * length is unchanged: "j.doe@x" becomes "j_doe_x". A character outside the BMP arrives as two
     * surrogate units, neither a letter, and so turns into two underscores.
     */
    public String cleanCsrFilename(String username) {
        StringBuilder builder = new StringBuilder(username.length());
        username.chars().forEach( i -> {
            if (Character.isLetterOrDigit(i)) {
                builder.append((char) i);
            } else {
                builder.append("_"); // all non-alphanumeric chars converted to underscore
            }
        });
        return builder.toString();
    }
}
