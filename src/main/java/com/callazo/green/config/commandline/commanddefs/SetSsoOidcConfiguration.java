/*
 * Implements the command that saves an OIDC single sign-on configuration for one system and then
 * prints it. The lambda loads the stored configuration and refuses to replace a SAML one unless
 * -override is given. It builds a new bean from the old OIDC values, overlaid with options named
 * after public OidcConfiguration fields, then writes the bean, reloads it and prints it. One
 * ObjectMapper turns configuration objects into maps and back.
 */
package com.callazo.green.config.commandline.commanddefs;

import com.callazo.green.common.CJException;
import com.callazo.green.config.commandline.SsoCommandsHelper;
import com.callazo.green.config.commandline.ThrowingFunction;
import com.callazo.green.config.commandline.optiondefs.BaseOpts;
import com.callazo.green.security.sso.OidcConfiguration;
import com.callazo.green.security.sso.SsoConfigurationBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class SetSsoOidcConfiguration {

    private final ObjectMapper mapper = new ObjectMapper();
    private final ThrowingFunction<String[], BaseOpts, Object, Exception> ssoSetOidcLambda =
            (args,opts)->{
        String system = opts.getOptionValue("system");
        boolean override = opts.hasOption("override");
        SsoConfigurationBean ssoConfigurationBean = null;
        try {
            // A CJException while loading is ignored, so an unreadable configuration is handled as
            // if none were stored.
            ssoConfigurationBean = SsoCommandsHelper.loadSsoConfigFromDatastore(system);
        } catch (CJException e) {
            // get config failed.
        }
        // Only a stored SAML configuration blocks the write; an existing OIDC configuration is
        // updated without -override.
        if (ssoConfigurationBean != null && ssoConfigurationBean.getIsSamlConfig() && !override) {
            throw new CJException("Warning: To replace the current SAML configuration with OIDC, pass the -override option.");
        }
        SsoConfigurationBean beanToStore = createOidcConfigurationBeanFromOpts(ssoConfigurationBean,opts);
        SsoCommandsHelper.writeToDataStore(system,beanToStore);
        System.out.println("Current OIDC Configuration -");
        // The output comes from a fresh load, so it shows what was stored rather than what was
        // built.
        ssoConfigurationBean = SsoCommandsHelper.loadSsoConfigFromDatastore(system);
        OidcConfiguration oidcConfig = ssoConfigurationBean.asOidcConfigiuration();
        // The secret is masked only when it is non-empty; a null or empty secret is printed
        // unchanged.
        if(oidcConfig.clientSecret != null && !oidcConfig.clientSecret.isEmpty()){
            oidcConfig.clientSecret = "****This value is not displayed for security reasons. Contact your administrator.****";
        }
        // print config
        @SuppressWarnings("unchecked") Map<String, Object> map = mapper.convertValue(oidcConfig, Map.class);
        map.forEach((key, value) -> System.out.println(key + ":" + value));
        return null;
    };

    public ThrowingFunction<String[], BaseOpts, Object, Exception> getSsoSetOidcLambda(){
        return ssoSetOidcLambda;
    }

    @SuppressWarnings("unchecked")
    private SsoConfigurationBean createOidcConfigurationBeanFromOpts(SsoConfigurationBean ssoBean, BaseOpts opts) {
        Field[] fields = OidcConfiguration.class.getFields();
        HashMap<String, Object> valuesMap = null;
        // Old values are kept only from an OIDC configuration; with none stored, or a SAML one,
        // the map starts empty.
        if (ssoBean != null && !ssoBean.getIsSamlConfig()) {
            OidcConfiguration oidcConfig = ssoBean.asOidcConfigiuration();
            valuesMap = mapper.convertValue(oidcConfig, HashMap.class);
        } else {
            valuesMap = new HashMap<String, Object>();
        }

        // A supplied option overwrites the entry of the same name; an absent option gives null and
        // keeps the old value.
        for (Field field : fields) {
            String optsName = field.getName();
            String optsValue = opts.getOptionValue(optsName);
            if (optsValue != null) {
                valuesMap.put(optsName, optsValue);
            }
        }
        // Option values are strings, and Jackson converts each into its field's type or throws if
        // it cannot.
        OidcConfiguration oidcConfig = mapper.convertValue(valuesMap, OidcConfiguration.class);
        return new SsoConfigurationBean(oidcConfig);
    }
}
