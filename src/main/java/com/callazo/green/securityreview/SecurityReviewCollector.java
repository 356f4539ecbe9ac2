/*
 * Gathers a snapshot of security-related settings into a SecurityReviewData. getData first
 * prepares the web server settings, password policy and update managers, then constructData fills
 * the result from the web server settings and key store certificate, the password policy, the core
 * data tree's SMTP protocol, applied cumulative updates and operator login records. The managers,
 * key file, key store wrapper and core session are package-visible fields: a value set beforehand
 * is kept, otherwise one is obtained on demand. Key store and update lookup failures surface as
 * SecurityReviewException, while SMTP and operator lookups swallow errors and report false or
 * partial counts.
 */
package com.callazo.green.securityreview;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJKeyTool;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.webserver.SOAPMode;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.TLSMode;
import com.callazo.green.webserver.UnSignedAddon;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class SecurityReviewCollector
{
    /**
     * Display labels returned by getTLSProtocol and stored as the TLS version text.
     */
    public static final String ALLOW_TLS_11 = "TLS 1.1, 1.2 & 1.3 (insecure)";
    public static final String ALLOW_TLS_12 = "TLS 1.2 & 1.3 (less secure)";
    public static final String ALLOW_TLS_13 = "TLS 1.3";
    /**
     * Alias looked up first in the key store; if it is absent, the first alias the store
     * enumerates is used instead.
     */
    protected static final String STANDARD_CERT_ALIAS = "webctrl";

    /**
     * Sources read by the collection steps; when null, initialize or the certificate step fills
     * them, so values set beforehand take precedence.
     */
    WebserverSettingsManager settingsManager;
    PasswordPolicyManager passwordPolicyManager;
    UpdateManager updateManager;
    /**
     * When set, both core lookups use this session instead of opening a new one;
     * try-with-resources closes it after each use, so it must tolerate being closed twice.
     */
    CoreDataSession testSession;
    File keyFile;
    SecurityReviewKeyStoreWrapper keyStoreWrapper;

    /**
     * initialize must run first because every update step reads the managers it sets.
     */
    public SecurityReviewData getData()
            throws SecurityReviewException
    {
        initialize();
        return constructData();
    }

    /**
     * The settings and password policy are reloaded on every call, even when the managers were
     * supplied beforehand; only their creation is skipped.
     */
    void initialize()
            throws SecurityReviewException
    {
        if (settingsManager == null)
        {
            settingsManager = new WebserverSettingsManager();
        }
        try
        {
            settingsManager.loadConfig();
        }
        catch (AbstractSettingsManager.CJConfigurationException e)
        {
            throw new SecurityReviewException("Could not get webeserver settings", e);
        }

        if (passwordPolicyManager == null)
        {
            passwordPolicyManager = PasswordPolicyManager.getInstance();
        }
        passwordPolicyManager.loadPasswordPolicySettings();

        if (updateManager == null)
        {
            updateManager = UpdateManagerFactory.getSingletonInstance();
        }
    }

    /**
     * Steps run in a fixed order and the web server step can throw, which abandons the later steps
     * and the partly filled data.
     */
    SecurityReviewData constructData()
            throws SecurityReviewException
    {
        SecurityReviewData data = new SecurityReviewData();

        updateDataFromWebserver(data);
        updateDataFromPasswordPolicyManager(data);
        updateDataFromCore(data);
        updateDataFromUpdateManager(data);
        updateDataFromUserLogin(data);

        return data;
    }

    /**
     * Counts operators whose last login is more than 180 days ago, operators with no recorded
     * login and operators flagged exempt; each operator can add to the exempt count and to at most
     * one of the other two.
     */
    private void updateDataFromUserLogin(SecurityReviewData data)
    {
        int numOperatorsOver180Days = 0;
        int numOperatorsNeverLoggedIn = 0;
        int numOperatorsExempt = 0;
        // Read once, so every operator is measured against the same day.
        LocalDate now = LocalDate.now();
        try (CoreDataSession session = (testSession != null) ? testSession : CoreDataSession.open())
        {
            List<Operator> allOperators = Operator.getAllOperators(session);
            for (Operator operator : allOperators)
            {
                Optional<Instant> lastLoginTime = operator.getLastLoginTime(session);
                if (lastLoginTime.isPresent())
                {
                    // Converts the login instant to a calendar day in the system time zone, so the
                    // comparison counts whole days rather than 24-hour spans.
                    LocalDate instantDay = lastLoginTime.get().atZone(ZoneId.systemDefault()).toLocalDate();
                    // Example: a last login 180 days before today gives 180 and is not counted,
                    // while one at 181 days is.
                    long daysBetween = ChronoUnit.DAYS.between(instantDay, now);
                    if (daysBetween > 180)
                    {
                        ++numOperatorsOver180Days;
                    }
                }
                else
                {
                    ++numOperatorsNeverLoggedIn;
                }

                final CoreNode operatorNode = operator.getNode(session);
                // parseBoolean yields true only for the text "true" in any case; any other value,
                // including null, counts as not exempt.
                boolean exempt = Boolean.parseBoolean(operatorNode.getExpectedChild("operator_exempt").getValueString());
                if (exempt)
                {
                    ++numOperatorsExempt;
                }
            }
        }
        catch (Exception e)
        {
            // Swallow these exceptions so they do not prevent the report from running.
        }
        // Counts are written after the catch, so an error midway stores the totals reached so far,
        // and a failure before the loop stores zeros.
        data.setNumOperatorsOver180Days(numOperatorsOver180Days);
        data.setNumOperatorsNeverLoggedIn(numOperatorsNeverLoggedIn);
        data.setNumOperatorsExempt(numOperatorsExempt);
    }

    /**
     * Settings are copied before the certificate is read, so the settings fields are already
     * filled when a key store error is thrown.
     */
    void updateDataFromWebserver(SecurityReviewData data)
            throws SecurityReviewException
    {
        try
        {
            updateDataFromSettingsManager(data);
            updateDataFromCertificate(data);
        }
        catch (KeyStoreException e)
        {
            throw new SecurityReviewException("Could not retrieve certificate from key store", e);
        }
    }

    private void updateDataFromSettingsManager(SecurityReviewData data)
    {
        SSLMode sslMode = settingsManager.getSSLMode();
        data.setSslMode(sslMode.name());
        // Any mode other than off is reported as TLS in use.
        data.setTlsInUse(sslMode != SSLMode.off);
        data.setTlsVersion(getTLSProtocol());
        UnSignedAddon unSignedAddon = settingsManager.getSelectUnSignedAddon();
        data.setUnsignedAddonsAllowed(unSignedAddon == UnSignedAddon.allowunsignedaddon);
        SOAPMode soapMode = settingsManager.getSoapMode();
        data.setSoapOverHttpAllowed(soapMode == SOAPMode.allowsoapoverhttp);
        data.setForwardedClientAddress(settingsManager.getClientAddressIsForwarded());
        data.setAllowSslRedirect(settingsManager.getAllowSslRedirect());
    }

    private void updateDataFromPasswordPolicyManager(SecurityReviewData data)
    {
        data.setPasswordPolicyEnforced(passwordPolicyManager.isPasswordPolicyEnabled());
    }

    /**
     * Reads the configured email transport protocol; only enumerated value 2 counts as secure
     * SMTP, and any failure, including a missing node or a node of another type, reports false.
     */
    private void updateDataFromCore(SecurityReviewData data)
    {
        try (CoreDataSession cds = (testSession != null) ? testSession : CoreDataSession.open())
        {
            final CoreEnumeratedNode protocolNode = (CoreEnumeratedNode) cds.getRoot()
                .evalToNode("/trees/config/system/emailServerConfiguration/transportProtocol");
            data.setSecureSMTPEnabled(protocolNode.getValue() == 2);
        }
        catch (Exception e)
        {
            data.setSecureSMTPEnabled(false);
        }
    }

    /**
     * Starts by marking the certificate as custom; that flag is cleared only when an X.509
     * certificate is found, so a missing key file leaves it true and the other certificate fields
     * unset.
     */
    private void updateDataFromCertificate(SecurityReviewData data)
        throws KeyStoreException
    {
        data.setCertificateCustom(true);
        if (keyFile == null)
        {
            keyFile = CJKeyTool.KEY_FILE;
        }
        if (keyFile.exists())
        {
            // Needs settingsManager loaded, because the key store password comes from it.
            initializeKeyStoreWraper();
            String useAlias = SecurityReviewCollector.STANDARD_CERT_ALIAS;
            if (!keyStoreWrapper.containsAlias(SecurityReviewCollector.STANDARD_CERT_ALIAS))
            {
                useAlias = keyStoreWrapper.getFirstAlias();
            }
            processWebCTRLCertificate(data, useAlias);
        }
    }

    /**
     * Examines only the first X.509 certificate in the chain for the chosen alias, which is the
     * entry's own certificate when it comes first; later certificates are skipped by the break.
     */
    private void processWebCTRLCertificate(SecurityReviewData data, String firstAlias)
        throws KeyStoreException
    {
        Certificate[] certificates = keyStoreWrapper.getCertificateChain(firstAlias);
        for (Certificate certificate : certificates)
        {
            if (!(certificate instanceof X509Certificate)) continue;

            data.setCertificateCustom(false);
            X509Certificate currentCertificate = (X509Certificate)certificate;
            checkExpiration(data, currentCertificate);
            checkDefaultSelfSigned(data, currentCertificate);
            break;
        }
    }

    /**
     * The wrapper is built once and reused on later calls; the password is read each time but used
     * only when building it.
     */
    private void initializeKeyStoreWraper() throws KeyStoreException
    {
        String password = settingsManager.getPasswordString();
        if (keyStoreWrapper == null)
        {
            keyStoreWrapper = new SecurityReviewKeyStoreWrapper(keyFile, password);
        }
    }

    /**
     * Validity is checked against the current time, and exactly one of the two flags ends up true
     * for an out-of-range certificate; the not-after date is recorded in every case.
     */
    private void checkExpiration(SecurityReviewData data, X509Certificate currentCertificate)
    {
        try
        {
            currentCertificate.checkValidity(new Date());
            // valid
            data.setCertificateExpired(false);
            data.setCertificateNotYetValid(false);
        }
        catch (CertificateExpiredException e)
        {
            data.setCertificateExpired(true);
            data.setCertificateNotYetValid(false);
        }
        catch (CertificateNotYetValidException e)
        {
            data.setCertificateExpired(false);
            data.setCertificateNotYetValid(true);
        }
        data.setCertificateExpires(currentCertificate.getNotAfter());
    }

    private void checkDefaultSelfSigned(SecurityReviewData data, X509Certificate certificate)
    {
        String subjectName = certificate.getSubjectDN().getName();
        String issuerName = certificate.getIssuerDN().getName();

        // Treats the certificate as self-signed when the subject and issuer distinguished names
        // match as strings.
        data.setCertificateDefaultSelfSigned(subjectName.equals(issuerName));
        data.setCertificateIssuer(issuerName);
    }

    /**
     * Reports the cumulative update with the latest parseable applied date; with none applied, the
     * file name stays "None" and the notes stay empty.
     */
    private void updateDataFromUpdateManager(SecurityReviewData data)
            throws SecurityReviewException
    {
        String updateVersion = "None";
        String updateNotes = "";

        if (updateManager.haveAnyUpdatesBeenApplied())
        {
            List<UpdateInfo> cumulatives = getCumulatives();

            // Starts at the epoch, so any parseable applied date after it replaces the default on
            // the first match.
            Date latestDate = new Date(0);

            for (UpdateInfo cumulativeInfo : cumulatives)
            {
                Date dateApplied;
                try
                {
                    dateApplied = UpdateInfoFile.parseAppliedDate(cumulativeInfo.getDateApplied());
                }
                catch (ParseException e)
                {
                    // An unparseable applied date skips only that entry.
                    continue;
                }
                // Strictly later dates win, so of two entries with the same date the one seen
                // first in the reversed list is kept.
                if (dateApplied.after(latestDate))
                {
                    latestDate = dateApplied;
                    updateVersion = cumulativeInfo.getFileName();
                    updateNotes = cumulativeInfo.getNotes();
                    // Notes holding the literal text "null" in any case are replaced with a
                    // readable message.
                    if ("null".equalsIgnoreCase(updateNotes))
                    {
                        updateNotes = "No notes available.";
                    }
                }
            }
        }

        data.setCumulativeUpdateFilename(updateVersion);
        data.setCumulativeUpdateNotes(updateNotes);
    }

    /**
     * Keeps only patch entries whose file name ends with "Cumulative.update", a case-sensitive
     * suffix match, in the order getPatchUpdates returns them.
     */
    private List<UpdateInfo> getCumulatives()
        throws SecurityReviewException
    {
        List<UpdateInfo> patches = getPatchUpdates();

        List<UpdateInfo> cumulatives = new ArrayList<>();

        for (UpdateInfo updateInfo : patches)
        {
            if (updateInfo.getFileName().endsWith("Cumulative.update"))
            {
                cumulatives.add(updateInfo);
            }
        }
        return cumulatives;
    }

    /**
     * Returns patch updates in the reverse of the collection's sorted order, or an empty list when
     * no updates have been applied.
     */
    private List<UpdateInfo> getPatchUpdates()
            throws SecurityReviewException
    {
        List<UpdateInfo> updateData = new ArrayList<>();

        if (updateManager.haveAnyUpdatesBeenApplied())
        {
            UpdateInfoCollection updateInfoCollection = getUpdateInfoCollection(updateManager);

            List<UpdateInfo> updates = updateInfoCollection.getSortedUpdateInfoOfType(UpdateType.Patch);
            Collections.reverse(updates);
            updateData = updates;
        }

        return updateData;
    }

    /**
     * Wraps any failure from the update manager in SecurityReviewException, so callers see one
     * checked type.
     */
    @NotNull
    private UpdateInfoCollection getUpdateInfoCollection(UpdateManager manager)
            throws SecurityReviewException
    {
        try
        {
            return manager.getUpdateInfo();
        }
        catch (Exception e)
        {
            throw new SecurityReviewException("Could not get update collection", e);
        }
    }

    /**
     * Maps the configured TLS mode to a label; any mode other than 1.1 or 1.2, including null,
     * yields the TLS 1.3 label.
     */
    private String getTLSProtocol()
    {
        TLSMode tlsMode = settingsManager.getTlsMode();
        String selection;

        if (tlsMode == TLSMode.TLSv1_1)
        {
            selection = SecurityReviewCollector.ALLOW_TLS_11;
        }
        else if (tlsMode == TLSMode.TLSv1_2)
        {
            selection = SecurityReviewCollector.ALLOW_TLS_12;
        }
        else
        {
            selection = SecurityReviewCollector.ALLOW_TLS_13;
        }
        return selection;
    }

}
