/*
 * Builds the JAX-WS service object that hands out proxies for the SalamanderService port. A static
 * initializer turns the fixed localhost WSDL address into a URL once, keeping either the URL or
 * the wrapped failure. The constructors without a URL read that value through __getWsdlLocation,
 * while the rest take the caller's WSDL location. getSalamanderServicePort then asks the Service
 * base class for a proxy bound to the named port.
 */
package com.callazo.salamander.api.client.generated;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SalamanderServiceService", 
                  wsdlLocation = "http://localhost/SalamanderService?wsdl",
                  targetNamespace = "http://salamander.callazo.com/") 
public class SalamanderServiceService extends Service {

    private final static URL SALAMANDERSERVICESERVICE_WSDL_LOCATION;
    private final static WebServiceException SALAMANDERSERVICESERVICE_EXCEPTION;
    private final static QName SALAMANDERSERVICESERVICE_QNAME = new QName("http://salamander.callazo.com/", "SalamanderServiceService");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            // A malformed literal is not thrown here, where it would stop the class from loading;
            // it is stored and rethrown only when a default-location constructor runs.
            url = new URL("http://localhost/SalamanderService?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        SALAMANDERSERVICESERVICE_WSDL_LOCATION = url;
        SALAMANDERSERVICESERVICE_EXCEPTION = e;
    }

    /**
     * Uses the built-in localhost WSDL address; callers reaching another host pass their own URL
     * to the constructors below.
     */
    public SalamanderServiceService() {
        super(__getWsdlLocation(), SALAMANDERSERVICESERVICE_QNAME);
    }

    public SalamanderServiceService(WebServiceFeature... features) {
        super(__getWsdlLocation(), SALAMANDERSERVICESERVICE_QNAME, features);
    }

    public SalamanderServiceService(URL wsdlLocation) {
        super(wsdlLocation, SALAMANDERSERVICESERVICE_QNAME);
    }

    public SalamanderServiceService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SALAMANDERSERVICESERVICE_QNAME, features);
    }

    public SalamanderServiceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SalamanderServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns SalamanderService
     */
    @WebEndpoint(name = "SalamanderServicePort")
    public SalamanderService getSalamanderServicePort() {
        // The port QName has to match a port in the WSDL read at construction, or the Service base
        // class cannot create the proxy.
        return super.getPort(new QName("http://salamander.callazo.com/", "SalamanderServicePort"), SalamanderService.class);
    }

    /**
     *
     * @param features
     *     features to configure on the proxy
     * @return
     *     returns SalamanderService
     */
    @WebEndpoint(name = "SalamanderServicePort")
    public SalamanderService getSalamanderServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://salamander.callazo.com/", "SalamanderServicePort"), SalamanderService.class, features);
    }

    // Rethrows the failure from building the default WSDL location, if any
    private static URL __getWsdlLocation() {
        if (SALAMANDERSERVICESERVICE_EXCEPTION != null) {
            throw SALAMANDERSERVICESERVICE_EXCEPTION;
        }
        return SALAMANDERSERVICESERVICE_WSDL_LOCATION;
    }

}
