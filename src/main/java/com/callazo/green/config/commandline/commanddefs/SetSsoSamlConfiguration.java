/*
 * Implements the command that saves a SAML single sign-on configuration for one system and prints
 * it. The lambda refuses to replace an OIDC configuration unless -override is given. It merges the
 * old SAML values with options named after public SamlConfiguration fields, writes the result,
 * reloads it and prints it with the private key masked. For the three certificate options, the
 * option value is a file path, and the helper reads that file so its text is stored in place of
 * the path.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.SsoCommandsHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.security.sso.SamlConfiguration;
import com.callazo.green.security.sso.SsoConfigurationBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SetSsoSamlConfiguration {

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * These names are the options whose values are file paths; every other option is stored as
     * typed.
     */
    private static final String[] SAML_CERTIFICATE_CONFIG_PARAMS = new String[]{"idpCert","spPublicCert", "spCertPrivateKey"};
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> ssoSetSamlLambda =
            (args,opts)->{
        String system = opts.getOptionValue("system");
        boolean override = opts.hasOption("override");
        SsoConfigurationBean ssoConfigurationBean = null;
        try {
            // A CJException while loading is ignored, so an unreadable configuration counts as
            // none stored.
            ssoConfigurationBean = SsoCommandsHelper.loadSsoConfigFromDatastore(system);
        } catch (CJException e) {
            // get config failed.
        }
        // This is the reverse of the OIDC command: only a stored OIDC configuration needs
        // -override, and a SAML one is merged.
        if (ssoConfigurationBean != null && !ssoConfigurationBean.getIsSamlConfig() && !override) {
            throw new CJException("Warning: To replace the current OIDC configuration with SAML, pass the -override option.");
        }
        SsoConfigurationBean beanToStore = createSamlConfigurationBeanFromOpts(ssoConfigurationBean,opts);
        SsoCommandsHelper.writeToDataStore(system,beanToStore);
        System.out.println("Current SAML Configuration -");
        ssoConfigurationBean = SsoCommandsHelper.loadSsoConfigFromDatastore(system);
        SamlConfiguration samlConfig = ssoConfigurationBean.asSamlConfiguration();
        // The private key is always replaced before printing, even when it was never set.
        samlConfig.spCertPrivateKey = "****This value is not displayed for security reasons. Contact your administrator.****";

        // print config
        @SuppressWarnings("unchecked")
        Map<String, Object> map = mapper.convertValue(samlConfig, Map.class);
        map.forEach((key, value) -> System.out.println(key + ":" + value));
        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSsoSetSamlLambda(){
        return ssoSetSamlLambda;
    }
    @SuppressWarnings("unchecked")
    private SsoConfigurationBean createSamlConfigurationBeanFromOpts(SsoConfigurationBean ssoBean, BaseOpts opts) {
        Field[] fields = SamlConfiguration.class.getFields();
        HashMap<String, Object> valuesMap = null;
        // Old values carry over only from a SAML configuration; otherwise the map starts empty and
        // drops any OIDC settings.
        if (ssoBean != null && ssoBean.getIsSamlConfig()) {
            SamlConfiguration samlConfig = ssoBean.asSamlConfiguration();
            valuesMap = mapper.convertValue(samlConfig, HashMap.class);
        } else {
            valuesMap = new HashMap<String, Object>();
        }

        for (Field field : fields) {
            String optsName = field.getName();
            String optsValue = opts.getOptionValue(optsName);
            if (optsValue != null) {
                // For example, -idpCert with a path stores the whole text of that file rather than
                // the path itself.
                if (Arrays.asList(SAML_CERTIFICATE_CONFIG_PARAMS).contains(optsName)) { // Process certificates
                    String certificateContent = getCertificateFileContents(optsValue);
                    valuesMap.put(optsName, certificateContent);
                } else {
                    valuesMap.put(optsName, optsValue);
                }
            }
        }
        // Jackson turns the string-valued map into a SamlConfiguration; a value that does not fit
        // its field makes this throw.
        SamlConfiguration samlConfig = mapper.convertValue(valuesMap, SamlConfiguration.class);
        return new SsoConfigurationBean(samlConfig);
    }

    /**
     * Reads a whole file as UTF-8 text. Any read failure throws, so the command fails instead of
     * storing an empty field.
     */
    private String getCertificateFileContents(String path) {
        try {
            // try-with-resources closes the stream before the catch below wraps any failure.
            try ( InputStream reader = new FileInputStream(path)) {
                byte[] certBytes = reader.readAllBytes();
                return new String(certBytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // The cause is kept, and its message is added so the command line shows why the read
            // failed.
            throw new IllegalArgumentException("Error: Exception while reading certificate file: " + e.getMessage(), e);
        }
    }
}
