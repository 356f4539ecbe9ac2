package com.callazo.green.oauth.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks an OAuth 2.0 bearer token with the authorization server (the "oauthprovider" add-on of the
 * server given by its base URL), using token introspection (RFC 7662): the token is posted to
 * {@code <authUrl>/oauthprovider/introspect} and the answer must say it is active and name the
 * operator it was issued for.
 */
public class TokenChecker
{
    public static final String INTROSPECTION_PATH = "/oauthprovider/introspect";
    private static final String BEARER_PREFIX = "Bearer ";
    /**
     * Used for both the connect timeout and the read timeout, each counted on its own.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String authUrl;

    public TokenChecker(String authUrl)
    {
        this.authUrl = authUrl;
    }

    public String getAuthUrl()
    {
        return authUrl;
    }

    /**
     * @param authorizationHeader the request's Authorization header ("Bearer &lt;token&gt;")
     * @return the credentials of an active token
     * @throws InvalidTokenException when the token is missing, malformed or not active
     * @throws IOException when the authorization server cannot be asked
     */
    public AccessTokenCredentials getCredentials(String authorizationHeader) throws InvalidTokenException, IOException
    {
        String token = extractToken(authorizationHeader);
        String answer = introspect(token);
        return parseIntrospection(answer);
    }

    static String extractToken(String authorizationHeader) throws InvalidTokenException
    {
        // The prefix match is case-sensitive and needs the single space, so "bearer x" or "Bearer"
        // alone is refused with 401.
        if (authorizationHeader == null || !authorizationHeader.startsWith(BEARER_PREFIX))
            throw new InvalidTokenException(HttpServletResponse.SC_UNAUTHORIZED, "No bearer token");
        // Spaces after the prefix are ignored, so "Bearer   " counts as empty.
        String token = authorizationHeader.substring(BEARER_PREFIX.length()).trim();
        if (token.isEmpty())
            throw new InvalidTokenException(HttpServletResponse.SC_UNAUTHORIZED, "Empty bearer token");
        return token;
    }

    /**
     * Reads the introspection answer: inactive tokens and tokens naming no operator are refused with 401.
     */
    static AccessTokenCredentials parseIntrospection(String answer) throws InvalidTokenException, IOException
    {
        JSONObject json;
        try {
            // A body that is not JSON is a server failure (IOException), not a bad token, so it is
            // not answered with 401.
            json = new JSONObject(answer);
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from the authorization server", e);
        }
        // An answer without "active" counts as inactive.
        if (!json.optBoolean("active", false))
            throw new InvalidTokenException(HttpServletResponse.SC_UNAUTHORIZED, "Token is not active");
        // an expiry in the past also makes the token unusable, whatever the server said
        long exp = json.optLong("exp", 0);
        // exp is in seconds and is compared in milliseconds, so exp=60 gives 60000. A missing or
        // zero exp skips this test.
        if (exp > 0 && exp * 1000L < System.currentTimeMillis())
            throw new InvalidTokenException(HttpServletResponse.SC_UNAUTHORIZED, "Token has expired");
        // "username" wins over "sub". If neither is present, the empty result is refused below.
        String operator = json.optString("username", json.optString("sub", ""));
        if (operator.isEmpty())
            throw new InvalidTokenException(HttpServletResponse.SC_UNAUTHORIZED, "Token names no operator");
        return new AccessTokenCredentials(operator, json.optString("client_id", null), json.optString("scope", null));
    }

    /**
     * Posts the token to the introspection endpoint and returns the body of the answer.
     */
    protected String introspect(String token) throws InvalidTokenException, IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(authUrl + INTROSPECTION_PATH).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            // The token is form-encoded, so '+', '&' or '=' in it cannot break the body.
            byte[] body = ("token=" + URLEncoder.encode(token, "UTF-8") + "&token_type_hint=access_token").getBytes(StandardCharsets.UTF_8);
            // The body must be fully written and the stream closed before getResponseCode reads
            // the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Only 401 and 403 mean the token itself was refused. Every other non-200 status means
            // the server could not be asked.
            if (code == HttpServletResponse.SC_UNAUTHORIZED || code == HttpServletResponse.SC_FORBIDDEN)
                throw new InvalidTokenException(code, "Token refused by the authorization server");
            if (code != HttpServletResponse.SC_OK)
                throw new IOException("Authorization server answered " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                in.transferTo(buffer);
                // The body is decoded as UTF-8, whatever charset the answer names.
                return buffer.toString(StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}
