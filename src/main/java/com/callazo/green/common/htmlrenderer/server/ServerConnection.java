package com.callazo.green.common.htmlrenderer.server;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Class handles the connection to the server.
 * It contains methods to test the connection and for sending requests to the server.
 *
 */
public class ServerConnection {

    private String serverAddress;
    private URL serverUrl;
    /**
     * Only 50 ms is allowed to connect, so a slow or still-starting server counts as unreachable.
     */
    private static final int CONNECT_TIMEOUT_IN_MS = 50;

    public ServerConnection(@NotNull String serverAddress, int serverPort) {
        this.serverAddress = serverAddress;
        createServerUrl(serverPort);
    }

    public void updateServerPort(int serverPort) {
        createServerUrl(serverPort);
    }

    /**
     * If the URL is malformed, serverUrl keeps its previous value, which is null on first
     * construction.
     */
    private void createServerUrl(int serverPort){
        try {
            serverUrl = new URL(serverAddress + ":" + serverPort);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks if a connection to the server address can be established.
     * @return A boolean which is true if the connection test was successful (Status code 200).
     */
    public boolean testConnection() {
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) serverUrl.openConnection();
            httpConnection.setConnectTimeout(CONNECT_TIMEOUT_IN_MS);
            // getResponseCode performs the actual GET; any I/O failure, including the timeout, is
            // reported as false.
            int responseCode = httpConnection.getResponseCode();
            return (responseCode == HttpURLConnection.HTTP_OK);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Sends request to server.
     * @param request Request as string.
     * @return The result of the request in a string format.
     * @throws IOException If connection cannot be established or was interrupted.
     */
    public String sendRequest(@NotNull String request) throws IOException {
        StringBuffer response = new StringBuffer();

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) serverUrl.openConnection();
            httpConnection.setConnectTimeout(CONNECT_TIMEOUT_IN_MS);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            wr.write(request.getBytes("UTF-8"));
            wr.flush();
            wr.close();
            // A status other than 200 returns an empty string rather than throwing.
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader bufferedReader =
                             new BufferedReader(new InputStreamReader(
                                     httpConnection.getInputStream(), "UTF-8"))) {
                    String line;
                    // Line breaks are dropped, since lines are appended without separators.
                    while ((line = bufferedReader.readLine()) != null) {
                        response.append(line);
                    }
                }
            }
        } catch (IOException e){
            throw e;
        }
        return response.toString();
    }

}
