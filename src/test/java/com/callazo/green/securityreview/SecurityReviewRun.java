package com.callazo.green.securityreview;

import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.TLSMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs in a JVM of its own whose working directory is an installation: stores web server settings
 * (HTTPS on, TLS 1.2 allowed, the keystore password given as argument), then prints the security
 * review snapshot as JSON, as the shell's "sreview json" does.
 */
public class SecurityReviewRun
{
    public static void main(String[] args) throws Exception
    {
        WebserverSettingsManager settings = new WebserverSettingsManager();
        settings.loadConfig();
        settings.setSSLMode(SSLMode.on);
        settings.setTlsMode(TLSMode.TLSv1_2);
        settings.setPasswordString(args[0]);
        settings.writeConfig();

        SecurityReviewData data = new SecurityReviewCollector().getData();
        System.out.println("REVIEW " + new ObjectMapper().writeValueAsString(data));
    }
}
