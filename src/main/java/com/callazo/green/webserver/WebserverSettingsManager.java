/*
 * Keeps the webserver's stored settings (address, ports, SSL, SOAP and TLS modes, keystore
 * password, add-ons, proxy forwarding) in step with a Tomcat-style server.xml. loadConfig reads
 * the base settings and then calls loadServerXmlSettings. That calls ensureServerXml, which makes
 * sure a server.xml exists, parses it and the defaults file into shared fields, and decides
 * whether stored values can be read back from the file. writeConfig saves the settings and then
 * rewrites the two Connector elements and the RemoteIpValve in currentServerXml before writing it
 * to disk. The update methods read both documents, so ensureServerXml (through a load) must have
 * run before writeServerXmlSettings.
 */
package com.callazo.green.webserver;

import com.callazo.green.common.AbstractSettingsManager;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.XMLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.jetbrains.annotations.NotNull;

public class WebserverSettingsManager extends AbstractSettingsManager {
    /**
     * Used both when no TLS mode is stored and when the stored text is not a TLSMode name.
     */
    private static final TLSMode TLS_DEFAULT_MODE = TLSMode.TLSv1_3;
    /**
     * Relative path, so java.io.File resolves it against the process working directory and not the
     * program data directory.
     */
    private static final File HOME_DIRECTORY_PATH = new File("webserver");
    private static final File SERVER_XML_DEFAULTS_FILE = new File(HOME_DIRECTORY_PATH, "conf/defaults/server_defaults.xml");
    private static final String ADDRESS_KEY = "address";
    private static final String PORT_KEY = "port";
    private static final String SSL_PORT_KEY = "sslport";
    private static final String SSL_MODE_KEY = "sslmode";
    private static final String SSL_REDIRECT_KEY = "sslredirect";
    private static final String IP_TABLE_REDIRECT_SSL_PORT = "ipTableRedirectSslPort";
    private static final String PASSWORD_KEY = "keystorepassword";
    private static final String ENABLED_ADDONS = "enabledaddons";
    private static final String APPLICATION_SECURITY_ENABLED = "applicationsecurity";
    /**
     * Default keystore password, used when nothing is stored and when the SSL connector has no
     * keystorePass attribute.
     */
    private static final String PASSWORD_STRING = "webctrl";
    private static final String TLS_MODE = "tls_mode";
    private static final String UNSIGNED_ADDON = "UnsignedAddon";
    private static final String SSL_ENABLE_PROTOCOL = "sslEnabledProtocols";
    private static final String CIPHERS = "ciphers";
    /**
     * Each wider protocol string also lists the newer versions, so a lower mode adds versions and
     * does not replace TLSv1.3.
     */
    private static final String TLSV_13 = "TLSv1.3";
    private static final String TLSV_12 = "TLSv1.3,+TLSv1.2";
    private static final String TLSV_11 = "TLSv1.3,+TLSv1.2,+TLSv1.1";
    private static final String CLIENT_ADDR_FORWARDED = "clientAddressIsForwarded";
    /**
     * Each cipher list ends with a comma, so concatenations such as CIPHERS_TLS13 + CIPHERS_TLS12
     * stay one well-formed list; String.split drops the trailing empty token.
     */
    private static final String CIPHERS_TLS13 = "TLS_AES_256_GCM_SHA384,TLS_CHACHA20_POLY1305_SHA256,TLS_AES_128_GCM_SHA256,TLS_AES_128_CCM_8_SHA256,TLS_AES_128_CCM_SHA256,";
    private static final String CIPHERS_TLS12 = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384," +
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_DHE_RSA_WITH_AES_128_GCM_SHA256," +
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,TLS_DHE_RSA_WITH_AES_128_CBC_SHA256,TLS_DHE_RSA_WITH_AES_256_CBC_SHA256,";
    private static final String CIPHERS_TLS11 = "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_256_CBC_SHA,";
    private static final String SOAP_MODE_KEY = "soapmode";

    @NotNull
    private File getServerXmlTargetFile() {
        // The target sits under the program data directory, while the defaults sit under
        // HOME_DIRECTORY_PATH.
        return new File(CJProductDirectories.getProgramDataDir(), "webserver_base/conf/server.xml");
    }

    /**
     * Set at construction; setServerXmlFile can point it elsewhere, but only before load or write,
     * because ensureServerXml and saveXml both read this field.
     */
    private File serverXmlFile = getServerXmlTargetFile();
    public static final String CONNECTOR_ELEMENT_NAME = "Connector";

    /**
     * Null until ensureServerXml runs; it supplies connectors to clone when the current file lacks
     * them.
     */
    Document defaultServerXml;
    /**
     * The document that is edited and saved; it may hold the defaults in memory when the file on
     * disk was outdated.
     */
    Document currentServerXml;

    /**
     * Both flags are recomputed by every ensureServerXml call.
     */
    boolean customXml = false;
    boolean xmlNeedsUpdate = false;

    public WebserverSettingsManager() {
        // Passes the section name and every key this class reads or writes to the base class.
        super("webserver", new String[]{ADDRESS_KEY, PORT_KEY, SSL_PORT_KEY, SSL_MODE_KEY, SOAP_MODE_KEY, PASSWORD_KEY, ENABLED_ADDONS,
                APPLICATION_SECURITY_ENABLED, TLS_MODE, UNSIGNED_ADDON, SSL_REDIRECT_KEY, IP_TABLE_REDIRECT_SSL_PORT, CLIENT_ADDR_FORWARDED});
    }

    public boolean isApplicationSecurityEnabled() {
        // Only the exact text "true" enables it, so a missing or empty setting means disabled.
        return "true".equals(getSetting(APPLICATION_SECURITY_ENABLED, ""));
    }

    public void setApplicationSecurityEnabled(boolean enabled) {
        setSetting(APPLICATION_SECURITY_ENABLED, String.valueOf(enabled));
    }

    @NotNull
    public String getAddressString() {
        return getSetting(ADDRESS_KEY, "");
    }

    public void setAddressString(@NotNull String addressString) {
        setSetting(ADDRESS_KEY, addressString);
    }

    public int getPortNumber() {
        // Defaults to 80 here and to 443 for the SSL port when nothing is stored.
        return getIntSetting(PORT_KEY, 80);
    }

    public void setPortNumber(int portNumber) {
        setIntSetting(PORT_KEY, portNumber);
    }

    public int getSSLPortNumber() {
        return getIntSetting(SSL_PORT_KEY, 443);
    }

    public void setSSLPortNumber(int portString) {
        setIntSetting(SSL_PORT_KEY, portString);
    }

    @NotNull
   public SSLMode getSSLMode() {
        String modeStr = getSetting(SSL_MODE_KEY, SSLMode.off.toString());
        // Unlike getTlsMode, an unknown stored name makes valueOf throw IllegalArgumentException.
        return SSLMode.valueOf(modeStr);
    }

    @NotNull
    public SOAPMode getSoapMode() {
        String modeStr = getSetting(SOAP_MODE_KEY, SOAPMode.soapdefaultmode.toString());
        return SOAPMode.valueOf(modeStr);
    }
    public void setSSLMode( @NotNull  SSLMode sslMode) {
        setSetting(SSL_MODE_KEY, sslMode.toString());
    }

    public void setSoapMode( @NotNull  SOAPMode soapMode) {
        setSetting(SOAP_MODE_KEY, soapMode.toString());
    }

    public void setTlsMode(TLSMode tlsMode) {
        setSetting(TLS_MODE, tlsMode.toString());
    }

    public TLSMode getTlsMode() {
        String tlsMode = getSetting(TLS_MODE, TLS_DEFAULT_MODE.toString());
        try {
            // A stale or hand-edited value falls back to TLSv1_3 instead of failing the load.
            return TLSMode.valueOf(tlsMode);
        }catch (IllegalArgumentException ignored){
            return TLS_DEFAULT_MODE;
        }
    }


    public void setAllowSslRedirect(Boolean allowSslRedirect) {
        setSetting(SSL_REDIRECT_KEY, allowSslRedirect.toString());
    }

    public boolean getAllowSslRedirect() {
        String allowSslRedirect = getSetting(SSL_REDIRECT_KEY, Boolean.FALSE.toString());
        // Any value except exactly "false" counts as enabled, so an empty or odd stored value
        // turns redirect on, the reverse of the "true" checks elsewhere.
        return !allowSslRedirect.equals(Boolean.FALSE.toString());
    }

    public int getIpTableRedirectSslPort() {
        // Read-only here; 0 when nothing is stored.
        return getIntSetting(IP_TABLE_REDIRECT_SSL_PORT, 0);
    }

    public void setSelectUnSignedAddon(UnSignedAddon unSignedAddon) {
        setSetting(UNSIGNED_ADDON, unSignedAddon.toString());
    }

    public UnSignedAddon getSelectUnSignedAddon() {
        String unSignedAddon = getSetting(UNSIGNED_ADDON, UnSignedAddon.blockunsignedaddon.toString());
        // Defaults to blocking unsigned add-ons; an unknown stored name throws from valueOf.
        return UnSignedAddon.valueOf(unSignedAddon);
    }

    @NotNull
    public String getPasswordString() {
        // Read through the encrypted-setting path, so the plain password is returned to callers
        // and to updateSSLConnector.
        return getEncryptedSetting(PASSWORD_KEY, PASSWORD_STRING);
    }

    public void setPasswordString(@NotNull String passwordString) {
        setEncryptedSetting(PASSWORD_KEY, passwordString);
    }

    @NotNull
    public List<String> getEnabledAddons() {
        String addOns = getSetting(ENABLED_ADDONS, "");
        // StringUtils.split skips empty tokens: "" gives an empty list and "a,,b" gives [a, b].
        // Arrays.asList returns a fixed-size list.
        return Arrays.asList(StringUtils.split(addOns, ","));
    }

    public void setEnabledAddons(@NotNull List<String> addOnList) {
        setSetting(ENABLED_ADDONS, StringUtils.join(addOnList, ","));
    }

    public void setEnableAddon(String addOn, boolean enable){
        // Copied because the list from getEnabledAddons is fixed-size; add or remove on it would
        // throw UnsupportedOperationException.
        List<String> enabledAddons = new ArrayList<>(getEnabledAddons());
        // Enabling an add-on already present adds no duplicate; disabling one that is absent
        // changes nothing.
        if (enable && !enabledAddons.contains(addOn)) {
            enabledAddons.add(addOn);
        }else if (!enable && enabledAddons.contains(addOn)){
            enabledAddons.remove(addOn);
        }

        // Written back even when nothing changed.
        setEnabledAddons(enabledAddons);
    }

    public boolean getClientAddressIsForwarded() {
        String setting = getSetting(CLIENT_ADDR_FORWARDED, "");
        return "true".equals(setting);
    }

    public void setClientAddressIsForwarded(boolean trueOrFalse) {
        setSetting(CLIENT_ADDR_FORWARDED, trueOrFalse?"true":"false");
    }

    public void loadConfig() throws CJConfigurationException {
        // Base settings load first so values read from server.xml, such as ports and address,
        // overwrite them.
        super.loadConfig();
        loadServerXmlSettings();
    }

    public void writeConfig() throws CJConfigurationException {
        // Settings are saved before the XML is rebuilt from them.
        super.writeConfig();
        writeServerXmlSettings();
    }

    public File getServerXmlFile() {
        return serverXmlFile;
    }

    public void setServerXmlFile(File serverXmlFile) {
        this.serverXmlFile = serverXmlFile;
    }

    public boolean isServerXmlCustom(){
        return customXml;
    }
    public boolean isServerXmlNeedingUpdate(){
        return xmlNeedsUpdate;
    }

    private boolean ensureServerXml() throws CJConfigurationException {
        boolean ok = true;
        // Copies the defaults when the file is missing or when CJProduct.isAOpen() is true,
        // overwriting any existing file in the second case.
        if (!serverXmlFile.exists() || CJProduct.isAOpen()) {
            try {
                FileUtils.copyFile(SERVER_XML_DEFAULTS_FILE, serverXmlFile);
                // A false result tells the caller to write the settings into the XML rather than
                // read them from it.
                ok = false; // Copied defaults so no need to load current settings
            } catch (IOException e) {
                throw new CJConfigurationException("Failed to find or create server.xml at " + serverXmlFile.getPath(), e);
            }
        }

        // Check if xml file is different from default.
        defaultServerXml = loadXml(SERVER_XML_DEFAULTS_FILE);
        // Both files are parsed on every call; right after a copy they hold the same content.
        currentServerXml = loadXml(serverXmlFile);

        String defaultRevision = defaultServerXml.getRootElement().getAttributeValue("revision");
        String currentRevision = currentServerXml.getRootElement().getAttributeValue("revision");
        String customValue = currentServerXml.getRootElement().getAttributeValue("custom");

        // Custom means the root has custom="true" or revision="custom".
        customXml = "true".equals(customValue) || "custom".equals(currentRevision);
        // StringUtils.equals treats two missing revisions as equal, so a file and defaults both
        // without a revision do not need an update.
        xmlNeedsUpdate = !StringUtils.equals(currentRevision, defaultRevision);

        // Example: defaults revision "5", current "4", not custom: currentServerXml becomes the
        // defaults in memory, ok is false and xmlNeedsUpdate is cleared; the file changes only
        // when the caller writes. A custom file at "4" is kept and xmlNeedsUpdate stays true.
        if (!isServerXmlCustom() && !StringUtils.equals(currentRevision, defaultRevision)) {// Not custom and an outdated revision
            currentServerXml = loadXml(SERVER_XML_DEFAULTS_FILE);
            ok = false; // Fell back to the defaults
            xmlNeedsUpdate = false;
        }
        return ok;
    }

    public void loadServerXmlSettings() throws CJConfigurationException {

        // True only when an existing file, current or custom, was read without falling back to
        // defaults.
        if (ensureServerXml()) {
            // We can just get what we have saved

            Element nosslConnector = findNoSSLConnector(currentServerXml);
            Element sslConnector = findSslConnector(currentServerXml);

            if (sslConnector != null) {
                // Integer.parseInt throws NumberFormatException if the port attribute is missing
                // or not numeric; it is not wrapped in CJConfigurationException.
                setSSLPortNumber(Integer.parseInt(sslConnector.getAttributeValue("port")));
                String address = sslConnector.getAttributeValue("address");
                if (address == null) {// yes, this should never happen, but if it does, use default
                    address = "";
                }
                // There is one address setting for both connectors, so when both exist the non-SSL
                // connector's address, set later, wins.
                setAddressString(address);

                String passwordString = sslConnector.getAttributeValue("keystorePass");
                if (passwordString == null) {// yes, this should never happen, but if it does, use default
                    passwordString = PASSWORD_STRING;
                }
                setPasswordString(passwordString);

                Attribute sslProtocols = sslConnector.getAttribute(SSL_ENABLE_PROTOCOL);
                if (sslProtocols != null) {
                    String value = sslProtocols.getValue();
                    // The lowest version mentioned decides: "TLSv1.3,+TLSv1.2" contains "v1.2" and
                    // maps to TLSv1_2. v1.1 is tested first because the v1.1 string also contains
                    // "v1.2". A missing attribute leaves the stored mode as it was.
                    if (value.contains("v1.1")) {
                        setTlsMode(TLSMode.TLSv1_1);
                    } else if (value.contains("v1.2")) {
                        setTlsMode(TLSMode.TLSv1_2);
                    } else {
                        setTlsMode(TLSMode.TLSv1_3);
                    }
                }
            }
            if (nosslConnector != null) {

                setPortNumber(Integer.parseInt(nosslConnector.getAttributeValue("port")));
                String address = nosslConnector.getAttributeValue("address");
                if (address == null) {// yes, this should never happen, but if it does, use default
                    address = "";
                }
                setAddressString(address);
            }

            // Runs even when one or both connectors are null.
            deriveSSLState(sslConnector, nosslConnector);
        } else {
            // We have modified the settings, so we need to write out the results
            writeServerXmlSettings();
        }
    }

    /**
     * Initial setup or error recovery - look for enabled or disabled connectors and set the net setting
     *
     * @param sslConnector
     * @param nosslConnector
     */
    private void deriveSSLState(Element sslConnector, Element nosslConnector) throws CJConfigurationException {
        // Mapping: SSL connector missing or disabled gives off, whatever the plain connector's
        // state; SSL enabled with plain enabled gives both; SSL enabled alone gives on.
        if (sslConnector == null || !isConnectorEnabled(sslConnector)) {
            // This is the default state
            setSSLMode(SSLMode.off);
        } else {
            if (nosslConnector != null && isConnectorEnabled(nosslConnector)) {
                setSSLMode(SSLMode.both);
            } else {// ssl is on
                setSSLMode(SSLMode.on);
            }
        }
    }

    public void writeServerXmlSettings() throws CJConfigurationException {
        // Connectors and valve are updated in memory before the single save.
        updateNoSSLConnector();
        updateSSLConnector();
        updateRunningBehindProxy();
        saveXml(serverXmlFile, currentServerXml);
    }

    private Document loadXml(File file) throws CJConfigurationException {
        InputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            // The stream is closed in finally whether parsing succeeds or throws.
            return XMLHelper.JDOMParse(inStream);
        } catch (JDOMException | IOException e) {
            throw new CJConfigurationException("Error reading '" + file + "'", e);
        } finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    private void updateRunningBehindProxy() throws CJConfigurationException {
        try {
            // selectSingleNode returns the first matching valve or null.
            Element existingValve = (Element) XPath.newInstance("/Server/Service/Engine/Host/Valve[@className='org.apache.catalina.valves.RemoteIpValve']").selectSingleNode(currentServerXml);

            if(getClientAddressIsForwarded()) {
                // Added only when absent, so repeated writes do not stack valves.
                if (existingValve == null) {
                    Element newValve = new Element("Valve");
                    newValve.setAttribute(new Attribute("className", "org.apache.catalina.valves.RemoteIpValve"));
                    // The new valve is appended as the last child of the first Host.
                    Element host =(Element) XPath.newInstance("/Server/Service/Engine/Host").selectSingleNode(currentServerXml);
                    host.addContent(newValve);
                }
            } else {
                // disabled
                if(existingValve != null && !isServerXmlCustom()){
                    // Reached only for non-custom files, so a custom file keeps a valve even when
                    // forwarding is off.
                    existingValve.detach();
                }
            }
        } catch (JDOMException e) {
            throw new CJConfigurationException("No Host Element in XML", e);
        }
    }
    private void updateNoSSLConnector() throws CJConfigurationException {
        Element nosslConnector = findNoSSLConnector(currentServerXml);
        Element nosslConnectorDefaults = findNoSSLConnector(defaultServerXml);


        // A custom file missing this connector is left untouched: the return comes before any
        // attribute change. Otherwise a clone of the defaults' connector is appended under
        // Service, which assumes the defaults contain one.
        if (nosslConnector == null) {
            // We cannot safely override the xml if it has been modified and still needs to parse.
            if (isServerXmlCustom()) {
                return;
            }
            Element serviceNode = findConnectorParent(currentServerXml);
            nosslConnector = (Element) nosslConnectorDefaults.clone();
            serviceNode.addContent(nosslConnector);
        }

        // Disabling is done by renaming the element; the find methods still locate it through
        // their Disabled_Connector fallback. The plain connector is active in off and both modes.
        if (getSSLMode() == SSLMode.on) {
            nosslConnector.setName("Disabled_Connector");
        } else {
            nosslConnector.setName(CONNECTOR_ELEMENT_NAME);
        }

        // The port is written even on a disabled connector, so it survives a load that reads it
        // back.
        nosslConnector.setAttribute("port", String.valueOf(getPortNumber()));
        // An empty address removes the attribute, matching load, which maps a missing attribute to
        // "".
        if (getAddressString().isEmpty()) {
            nosslConnector.removeAttribute("address");
        } else {
            nosslConnector.setAttribute("address", getAddressString());
        }
    }


    private void updateSSLConnector() throws CJConfigurationException {
        Element sslConnector = findSslConnector(currentServerXml);
        Element sslConnectorDefaults = findSslConnector(defaultServerXml);

        if (sslConnector == null) {
            // We cannot safely override the xml if it has been modified and still needs to parse.
            if (isServerXmlCustom()) {
                return;
            }
            Element serviceNode = findConnectorParent(currentServerXml);
            sslConnector = (Element) sslConnectorDefaults.clone();
            serviceNode.addContent(sslConnector);
        }

        // The SSL connector is disabled only in off mode.
        if (getSSLMode() == SSLMode.off) {
            sslConnector.setName("Disabled_Connector");
        } else {
            sslConnector.setName(CONNECTOR_ELEMENT_NAME);
        }

        sslConnector.setAttribute("port", String.valueOf(getSSLPortNumber()));
        if (getAddressString().isEmpty()) {
            sslConnector.removeAttribute("address");
        } else {
            sslConnector.setAttribute("address", getAddressString());
        }
        // The decrypted password is written into the file.
        sslConnector.setAttribute("keystorePass", getPasswordString());
        // TLSv1_2 gets the 1.3 and 1.2 cipher lists together, and TLSv1_1 gets all three; a mode
        // matching none of these leaves both attributes as they were.
        if (getTlsMode() == TLSMode.TLSv1_3) {
            sslConnector.setAttribute(SSL_ENABLE_PROTOCOL, TLSV_13);
            sslConnector.setAttribute(CIPHERS, getFilteredCipherSuites(CIPHERS_TLS13));
        } else if (getTlsMode() == TLSMode.TLSv1_2) {
            sslConnector.setAttribute(SSL_ENABLE_PROTOCOL, TLSV_12);
            sslConnector.setAttribute(CIPHERS, getFilteredCipherSuites(CIPHERS_TLS13 + CIPHERS_TLS12));
        } else if (getTlsMode() == TLSMode.TLSv1_1) {
            sslConnector.setAttribute(SSL_ENABLE_PROTOCOL, TLSV_11);
            sslConnector.setAttribute(CIPHERS, getFilteredCipherSuites(CIPHERS_TLS13 + CIPHERS_TLS12 + CIPHERS_TLS11));
        }
    }

    // Keeps only the desired cipher suites that this JVM supports
    private String getFilteredCipherSuites(String desiredCiphersString) {
        // The JVM's default SSL server socket factory reports which suites this runtime can use.
        SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        final Set<String> supportedCipherSuites = Set.of(ssf.getSupportedCipherSuites());
        // Order is kept and unsupported names drop out; for example, a suite the runtime lacks
        // disappears from the result. If none are supported the result is an empty string.
        final String[] strings = Arrays.stream(desiredCiphersString.split(",")).filter(supportedCipherSuites::contains).toArray(String[]::new);
        return String.join(",", strings);
    }

    private boolean isConnectorEnabled(Element connector) throws CJConfigurationException {
        // Enabled state depends only on the element name, not on any attribute.
        return connector.getName().equals(CONNECTOR_ELEMENT_NAME);
    }

    private Element findSslConnector(Document serverXml) throws CJConfigurationException {
        try {
            // The SSL connector is the one carrying an SSLEnabled attribute, whatever its value;
            // an active Connector is preferred over a Disabled_Connector, and only the first match
            // is used.
            Element connector = (Element) XPath.newInstance("/Server/Service/Connector[@SSLEnabled]").selectSingleNode(serverXml);
            if (connector == null) {
                connector = (Element) XPath.newInstance("/Server/Service/Disabled_Connector[@SSLEnabled]").selectSingleNode(serverXml);
            }
            return connector;
        } catch (JDOMException e) {
            throw new CJConfigurationException("findSSLConnector xpath no longer valid", e);
        }
    }

    private Element findNoSSLConnector(Document serverXml) throws CJConfigurationException {
        try {
            // The non-SSL connector is the first one without SSLEnabled, again preferring the
            // active name.
            Element connector = (Element) XPath.newInstance("/Server/Service/Connector[not(@SSLEnabled)]").selectSingleNode(serverXml);
            if (connector == null) {
                connector = (Element) XPath.newInstance("/Server/Service/Disabled_Connector[not(@SSLEnabled)]").selectSingleNode(serverXml);
            }
            return connector;
        } catch (JDOMException e) {
            throw new CJConfigurationException("findNoSSLConnector xpath no longer valid", e);
        }
    }

    private Element findConnectorParent(Document currentSettings) throws CJConfigurationException {
        try {
            // Returns null if the document has no Server/Service element.
            return (Element) XPath.newInstance("/Server/Service").selectSingleNode(currentSettings);
        } catch (JDOMException e) {
            throw new CJConfigurationException("findConnector parent XPath no longer valid", e);
        }
    }

    private void saveXml(File serverXmlFile, Document document) throws CJConfigurationException {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(serverXmlFile);
            // Elements with more than five attributes, such as a full SSL connector, get one
            // attribute per line.
            XMLOutputter outputter = new OneAttributePerLineOutputter(5);
            outputter.setFormat(Format.getPrettyFormat());
            // The target file is opened for writing directly, so it is truncated before output
            // begins.
            outputter.output(document, outStream);
        } catch (IOException e) {
            throw new CJConfigurationException("Error writing output", e);
        } finally {
            IOUtils.closeQuietly(outStream);
        }
    }

    // Writes each attribute on its own line once an element has more than the threshold
    private static class OneAttributePerLineOutputter extends XMLOutputter{
        /**
         * Attribute count above which the one-per-line layout is used.
         */
        private int attribThreshold; // we're working with 5

        public OneAttributePerLineOutputter(int attribThreshold){
            this.attribThreshold = attribThreshold;
        }
        /**
         * Counts the element and every ancestor, including the Document, so a root element gives 2
         * and a Connector under Server/Service gives 4.
         */
        private int elementDepth(Parent element) {
            int result = 0;
            while (element != null) {
                result++;
                element = element.getParent();
            }
            return result ;
        }

        protected void printAttributes(Writer writer, List attribs, Element e, XMLOutputter.NamespaceStack ns) throws IOException {


            // Six or more attributes with a threshold of 5 go one per line; five or fewer print
            // inline through the parent class.
            if(attribs.size() > attribThreshold){
                int depth = elementDepth(e);

                for (Object attribObj : attribs){
                    Attribute attrib = (Attribute) attribObj;
                    // Each attribute starts on a new line indented by depth copies of the format's
                    // indent string.
                    writer.append("\n");
                    for(int i = 0; i < depth; i++){
                        writer.append(getFormat().getIndent());
                    }
                    // A one-item list makes the parent class print exactly this attribute, with
                    // its usual namespace handling.
                    List<Attribute> list = new ArrayList<Attribute>();
                    list.add(attrib);
                    super.printAttributes(writer, list, e, ns);
                }
            } else {
                super.printAttributes(writer, attribs, e, ns);
            }
        }
    }
}
