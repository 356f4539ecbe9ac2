/*
 * Command-line action that loads a system's single sign-on configuration from its datastore and
 * prints it, either as key:value lines or as pretty-printed JSON. The constructor builds one
 * ObjectMapper and the lambda that uses it. The bean is handled as SAML or OIDC according to
 * getIsSamlConfig. The secret field of the chosen configuration is replaced with a masking notice
 * before Jackson converts the object to a map for printSsoConfig.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.config.commandline.SsoCommandsHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.security.sso.OidcConfiguration;
import com.callazo.green.security.sso.SamlConfiguration;
import com.callazo.green.security.sso.SsoConfigurationBean;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class GetSsoConfiguration {

    /**
     * Shared by the lambda, which uses it for object-to-map conversion, and by printSsoConfig,
     * which uses it for JSON writing.
     */
    private final ObjectMapper mapper;
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> ssoConfigurationLambda;

    public GetSsoConfiguration() {
        mapper = new ObjectMapper();

        ssoConfigurationLambda = (args, opts) -> {
            String system = opts.getOptionValue("system");
            boolean asJson = opts.hasOption("json");

            SsoConfigurationBean ssoConfigurationBean = SsoCommandsHelper.loadSsoConfigFromDatastore(system);
            // A missing configuration only prints a message; the command still returns null
            // instead of failing.
            if (ssoConfigurationBean == null) {
                System.out.println("SSO configuration is null.");
            }
            else {
                if (ssoConfigurationBean.getIsSamlConfig()) {
                    // The SAML private key is overwritten with the notice unconditionally, even
                    // when it was empty.
                    SamlConfiguration samlConfig = ssoConfigurationBean.asSamlConfiguration();

                    // Mask the certificate's private key before printing.
                    samlConfig.spCertPrivateKey = "****This value is not displayed for security reasons. Contact your administrator.****";

                    // convertValue turns the configuration's serializable properties into a map,
                    // so the printed keys are Jackson's property names for that class.
                    Map<String, ? extends Object> map = mapper.convertValue(samlConfig, Map.class);
                    printSsoConfig(map, asJson);
                } else {
                    OidcConfiguration oidcConfig = ssoConfigurationBean.asOidcConfigiuration();
                    // Here the secret is replaced only when it is non-null and non-empty, so an
                    // unset secret prints as null or as an empty string.
                    if (oidcConfig.clientSecret != null && !oidcConfig.clientSecret.isEmpty()) {
                        oidcConfig.clientSecret = "****This value is not displayed for security reasons. Contact your administrator.****";
                    }
                    Map<String, ? extends Object> map = mapper.convertValue(oidcConfig, Map.class);
                    printSsoConfig(map, asJson);
                }
            }
            return null;
        };
    }

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSsoConfigurationLambda() {
        return ssoConfigurationLambda;
    }

    /**
     * In JSON mode the whole map is pretty-printed as one string. Otherwise, or if JSON writing
     * throws, each entry prints on its own line as key:value using the value's toString.
     */
    private void printSsoConfig(Map<String, ? extends Object> m, boolean inJson) {
        if (inJson) {
            try {
                String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(m);
                System.out.println(json);
            } catch (JsonProcessingException e) {
                System.out.println("Json processing exception " + e);
                // At least output the properties of the values within the json map
                m.forEach((key, value) -> System.out.println(key + ":" + value));
            }
        }
        else {
            m.forEach((key, value) -> System.out.println(key + ":" + value));
        }
    }
}
