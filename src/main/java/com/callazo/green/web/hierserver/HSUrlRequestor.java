/*
 * Asks another server to verify an operator and return a redirect URL. requestRedirectUrl builds
 * an HTTPS address to the remote /HSVerifier endpoint, with the location fields, host, server
 * password and provider hash in the query. It then POSTs the serialized operator as the body and
 * reads the first reply line. A reply that does not parse as a URL, and each connection failure,
 * becomes an unchecked HSValidationException carrying a message key and the host.
 */
package com.callazo.green.web.hierserver;

import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDatabaseException;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.Nullable;

public class HSUrlRequestor
{
    private static final CJTrace trace = new CJTrace(HSUrlRequestor.class);

    /**
     * Writes the operator object into the POST body and can be replaced through
     * setCredentialsCommunicator.
     */
    private CredentialsCommunicator credentialsCommunicator = new CredentialsCommunicator();

    public void setCredentialsCommunicator(CredentialsCommunicator credentialsCommunicator)
    {
        this.credentialsCommunicator = credentialsCommunicator;
    }

    /**
     * Every failure building the URL or talking to the server surfaces as the unchecked
     * HSValidationException.
     */
    @Nullable
    public String requestRedirectUrl(HSServerInfo serverInfo, UrlBean location, WebOperator webOperator) throws HSValidationException{
        String redirectURL = null;
        URL url = buildHSVerifierURL(location, serverInfo);
        if(url != null){
            // The query carries the server password, so only the address part is traced
            if (trace.general) trace.info("request url=" + url.getProtocol() + "://" + url.getHost() + url.getPath());
            redirectURL=requestAndVerifyWithOtherServer(url, webOperator);
        }
        return redirectURL;
    }

    private URL buildHSVerifierURL(UrlBean location,  HSServerInfo serverInfo)  throws HSValidationException{
        try {
            // Any exception here, including a host that makes the address malformed, becomes
            // hs_unknown_problem with the cause attached.
            String urlFilePart = buildHSVerifierURLPart(location, serverInfo);
            return new URL(urlFilePart);
        } catch (Exception e) {
            throw new HSValidationException ("hs_unknown_problem", serverInfo.getServerHost(), e);
        }
    }

    private String buildHSVerifierURLPart(UrlBean  location, HSServerInfo  serverInfo) throws CJException{
        StringBuilder buffer = new StringBuilder(512);
        // Order matters, because the location part opens the query with '?' and every later
        // parameter begins with '&'.
        buffer.append(getHSVerifierUrl(serverInfo.getServerHost()));
        buffer.append(getLocationUrlParameters(location));
        buffer.append(getServerAddressParameter(serverInfo));
        buffer.append(getServerPasswordParameter(serverInfo));
        buffer.append(getProviderHashParameter(serverInfo));
        return buffer.toString();
    }

    private String getHSVerifierUrl(String destinationHost)
    {
        return "https://" + destinationHost + "/HSVerifier";
    }

    private String getLocationUrlParameters(UrlBean location)
    {
        //build tree location
        StringBuilder buffer = new StringBuilder(512);
        // The six location fields always appear in this fixed order, each value query-encoded.
        buffer.append("?path=").append(CJIO.urlQuery(location.getGqlPath()));
        buffer.append("&action-set=").append(CJIO.urlQuery(location.getActionSet()));
        buffer.append("&action=").append(CJIO.urlQuery(location.getAction()));
        buffer.append("&actioncat=").append(CJIO.urlQuery(location.getActionCategory()));
        buffer.append("&instance=").append(CJIO.urlQuery(location.getActionInstance()));
        buffer.append("&facet=").append(CJIO.urlQuery(location.getFacet()));

        return buffer.toString();
    }

    private String getServerAddressParameter(HSServerInfo serverInfo)
    {
        return "&server=" + CJIO.urlQuery(serverInfo.getServerHost());
    }

    private String getServerPasswordParameter(HSServerInfo serverInfo) throws CoreDatabaseException, CJDataValueException
    {
        // The password goes out exactly as stored in serverInfo, and since HSVerifier decrypts it
        // with the system key, it must already be encrypted that way.
        return "&spwd=" + CJIO.urlQuery(serverInfo.getServerPassword());
    }

    private String getProviderHashParameter(HSServerInfo serverInfo)
    {
        // The verifier rejects an empty hash, so an empty value here makes verification fail.
        return "&providerhash=" + CJIO.urlQuery(serverInfo.getSourceProviderHash());
    }

    /**
     * A response is valid only if it parses as a URL.
     */
    private boolean isValidResponse(String url){

        // Any reply text that is not a URL fails here, such as an error key sent back by the other
        // side.
        try{
           new URL(url);
        } catch(Exception ex){
            return false;
        }
        return true;
    }

    private String requestAndVerifyWithOtherServer (URL url, WebOperator operator) throws HSValidationException
    {
        HttpsURLConnection connection = null;
        try
        {
            // The connection is set to POST with output enabled before connecting, then the
            // operator is written and the reply is read.
            connection = getUrlConnection(url);
            connection.connect();

            sendCredentialsToOtherServer(connection, operator );

            // readLine returns null on an empty reply, and new URL(null) throws, so an empty reply
            // is also treated as an error response.
            String response = readResponseUrlFromOtherServer(connection);
            if (trace.general) trace.info("response=" + response);
            if(!isValidResponse(response))
            {
                throw new HSErrorResponseException(response, url.getHost());
            }
            return response;
        } catch (ConnectException e)
        {
            throw new HSValidationException ("hs_server_down", url.getHost());
        }  catch (UnknownHostException e)
        {
            throw new HSValidationException("hs_unknown_host", url.getHost());
        }
        catch (HSErrorResponseException e)
        {
            // It is rethrown unchanged so the generic handler below does not rewrap it as
            // hs_unknown_problem.
            throw e;
        }
        catch (NotSerializableException e)
        {
            // writeObject throws this when the operator or one of its fields is not serializable.
            throw new HSErrorResponseException("hs_operator_not_serializable", url.getHost());
        }
        catch (Exception ex)
        {
            throw new HSValidationException ("hs_unknown_problem", url.getHost(), ex);
        }
        finally
        {
            // connection stays null only when opening it failed.
            if (connection != null){
                connection.disconnect();
            }
        }
    }


    private HttpsURLConnection getUrlConnection(URL url) throws IOException
    {
        HttpsURLConnection connection = getConnectionFromUrl(url);
        connection.setRequestMethod("POST");
        // setDoOutput must be true for getOutputStream to accept a request body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }

    private void sendCredentialsToOtherServer( HttpsURLConnection connection, WebOperator webOperator )
            throws IOException
    {
        // Closing this stream ends the request body, since the communicator does not close it.
        try (OutputStream outStream = connection.getOutputStream())
        {
            credentialsCommunicator.send(webOperator , outStream);
        }
    }

    private String readResponseUrlFromOtherServer( HttpsURLConnection connection) throws IOException
    {
        // Only one line is read, and InputStreamReader decodes it with the platform default
        // charset.
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(connection.getInputStream())))
        {
            return reader.readLine();
        }
    }

    /**
     * Protected so a subclass can supply the connection; a non-HTTPS URL fails the cast, which the
     * caller maps to hs_unknown_problem.
     */
    protected HttpsURLConnection getConnectionFromUrl(URL url) throws IOException
    {
        return (HttpsURLConnection) url.openConnection();
    }

}
