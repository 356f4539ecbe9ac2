package com.callazo.salamander.api.client;

import com.callazo.salamander.api.client.generated.SalamanderService;
import com.callazo.salamander.api.client.generated.SalamanderServiceService;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.ws.BindingProvider;

/**
 * Implementation of a client for connecting to the Salamander Webservice. For basic web service connection
 * with simple SOAP calls.
 */
public class SalamanderWebServiceClient {

    /**
     * These keys are standard JSSE and HTTP client system properties, so setting them affects
     * every connection in the JVM, not only this client.
     */
    private static final String TRUSTSTORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String TRUSTSTORE_PASS_PROPERTY = "javax.net.ssl.trustStorePassword";
    private static final String USER_AGENT_PROPERTY = "http.agent";
    private static final String USER_AGENT = "Salamander Webservice Client";

    private final SalamanderService salamanderService;
    private final URL webServiceURL;

    /**
     * Constructs a connection to the web service.
     * @param webServiceURL must be a full URL e.g. http://<hostname>/salamanderWebService
     * @param certificateLocation path on the filesystem where the external certificates file for the Salamander
     * Web Service lives.
     * @throws MalformedURLException if the <code>webServiceURL<code/> is not a well formed URL.
     */
    public SalamanderWebServiceClient(String webServiceURL, String certificateLocation) throws MalformedURLException {

        // The trust store properties are set before any URL is fetched so that fetching the WSDL
        // over HTTPS already uses the given certificates file.
        setSystemPropertiesForConnection(certificateLocation);

        this.webServiceURL = new URL(webServiceURL);

        // The WSDL is fetched from the service itself at construction, so the constructor needs
        // the service to be reachable. "/?wsdl" is appended to the address as given, so a trailing
        // slash on the address yields a double slash.
        SalamanderServiceService client = new SalamanderServiceService(new URL(webServiceURL + "/?wsdl"));
        this.salamanderService = client.getSalamanderServicePort();
        // The endpoint written inside the fetched WSDL may name a different host than the one this
        // client was given. Overriding it sends calls to the address actually passed in.
        overrideEndpointFromWsdl(webServiceURL);
    }

    /**
     * The three strings are passed positionally as arg0, arg1 and arg2 of the remote call, so
     * their order must match the service. The returned string is handed back unchanged.
     */
    public String authenticateUser(String user, String password, String authenticationType) {
        return salamanderService.validateUserPrivilege(user, password, authenticationType);
    }

    /**
     * Retrieve the full URL of the connected web service as a String.
     * @return the full URL of the web service.
     */
    public String getURL() {
        return webServiceURL.toString();
    }

    /**
     * Used to initialize the connection to the web service. The certificate location, the trust store password
     * and the user agent are set as system properties; a trust store password already given to the JVM is kept.
     * @param trustoreLocation path of the trust store holding the web service certificates
     */
    public void setSystemPropertiesForConnection(String trustoreLocation) {
        // System properties are global and last until changed, so a second client built with a
        // different location replaces the trust store for all clients.
        System.setProperty(TRUSTSTORE_PROPERTY, trustoreLocation);
        System.setProperty(TRUSTSTORE_PASS_PROPERTY, System.getProperty(TRUSTSTORE_PASS_PROPERTY, "zn"));
        System.setProperty(USER_AGENT_PROPERTY, USER_AGENT);
    }

    /**
     * Must run after the port is obtained, because the override applies to that proxy's request
     * context only.
     */
    private void overrideEndpointFromWsdl(String endpointAddress) {
        // Get BindingProvider from proxy
        BindingProvider bindingProvider = (BindingProvider) salamanderService;

        // Set the endpoint address
        bindingProvider.getRequestContext()
                .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpointAddress);

    }
}
