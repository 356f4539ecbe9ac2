/*
 * Implements RemoteAuthentication by handing credentials to a web service client and turning its
 * XML reply into a Result. The client is created lazily by initialize from alc/ws.properties under
 * the working directory, the first time authenticate finds it null. The reply's root element
 * attributes fill the Result's user name, authentication type and two authorization values. An
 * empty or unparseable reply yields null instead of an exception.
 */
package com.callazo.green.common.salamander.authentication;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.api.client.SalamanderWebServiceClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SalamanderRemoteAuthenticator implements RemoteAuthentication
{
    private static final String ATTRIBUTE_USERNAME              = "username";
    private static final String ATTRIBUTE_AUTHENTICATION_TYPE   = "authentication_type";
    private static final String ATTRIBUTE_PRIVATE_AUTHORIZATION = "private_authorization";
    private static final String ATTRIBUTE_PUBLIC_AUTHORIZATION  = "public_authorization";

    private static final String WEBSERVICE     = "webservice";
    private static final String CERT_LOCATION = "certificate_location";
    /**
     * Relative to user.dir; on Unix the properties file is <user.dir>/alc/ws.properties.
     */
    private static final String RESOURCE_DIR  = "alc" + File.separator;
    private static final String WS_PROPERTIES = RESOURCE_DIR + "ws.properties";
    /**
     * Stays null until a client has been constructed; authenticate tests it to decide whether to
     * initialize.
     */
    private              SalamanderWebServiceClient webClient;


    /**
     * A missing webservice or certificate_location key passes null to the client constructor.
     */
    public void initialize() throws Exception
    {
        try
        {
            String          currentDirectory = System.getProperty("user.dir");
            File            sslProperties    = new File(currentDirectory, WS_PROPERTIES);
            Properties      properties       = new Properties();
            try (FileInputStream fileInputStream = new FileInputStream(sslProperties))
            {
                properties.load(fileInputStream);
                webClient = new SalamanderWebServiceClient(properties.getProperty(WEBSERVICE),
                                                           properties.getProperty(CERT_LOCATION));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // The message names the URL only if a client already exists, for example from an
            // earlier successful call.
            if (webClient != null)
            {
                throw new Exception("Unable to create webservice connection to url " + webClient.getURL(), e);
            } else
            {
                throw new Exception("Unable to create webClient", e);
            }
        }
    }

    @Override
    public Result authenticate(String userName, String password, String authenticationType) throws Exception
    {
        if (webClient == null)
        {
            initialize();
        }
        Result result         = null;
        String resultAsString = webClient.authenticateUser(userName, password, authenticationType);
        // A null or empty reply skips parsing and returns null.
        if (resultAsString != null && !resultAsString.isEmpty())
        {
            result = getResult(loadXMLDocumentFromString(resultAsString));
        }
        return result;
    }

    /**
     * Attributes absent from the reply become null fields in the Result.
     */
    private Result getResult(Element resultAsElement)
    {
        if (resultAsElement != null)
        {
            String userName               = resultAsElement.attributeValue(ATTRIBUTE_USERNAME);
            String authenticationType     = resultAsElement.attributeValue(ATTRIBUTE_AUTHENTICATION_TYPE);
            String privateAuthorization   = resultAsElement.attributeValue(ATTRIBUTE_PRIVATE_AUTHORIZATION);
            String publicAuthorization    = resultAsElement.attributeValue(ATTRIBUTE_PUBLIC_AUTHORIZATION);
            return new Result(userName, authenticationType,
                              privateAuthorization, publicAuthorization);
        }
        return null;
    }

    /**
     * Unlike SalamanderUtility.loadXMLDocument, parse failures are printed and swallowed here,
     * returning null so getResult yields a null Result.
     */
    private Element loadXMLDocumentFromString(String xml)
    {
        try
        {
            SAXReader xmlReader = SalamanderUtility.makeSecureReader();
            Document doc = xmlReader.read(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            return doc.getRootElement();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
