/*
 * Reads and writes appliance network settings through a management REST service on port 8080 of
 * the host named by the INSTANCEPORTAL_HOST environment variable. The constructor fetches all
 * settings once into a JSON snapshot, and each getter reads one key from that snapshot. A getter
 * returns "" when the load failed or the key is absent. Each setter sends one key with an HTTP PUT
 * and does not update the snapshot, so getters keep returning the old value until a new instance
 * is created. The password check is a separate static GET that does not use the snapshot.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class CvuSettings {

    private JSONObject initInfoSettings = null;
    private static final CJTrace trace = new CJTrace(CvuSettings.class);
    /**
     * The URL is built once when the class loads; if the variable is unset, Java string
     * concatenation puts the text "null" in place of the host.
     */
    private static final String instancePortalServiceName = "http://" + System.getenv("INSTANCEPORTAL_HOST") + ":8080/mgttool";
    private boolean fallenBackToProxy = false;

    public CvuSettings() {
        loadInitSettings();
    }

    private String getInitSetting(String key) {
        String value = "";
        if (initInfoSettings != null) {
            try {
                // org.json getString throws JSONException for a missing key; this is logged and
                // the value stays "".
                value = initInfoSettings.getString(key);
            } catch (JSONException je) {
                if (trace.on)
                    trace.error("Error retrieving value from init.info api for field: " + key, je);
            }
        }
        return value;
    }

    private void setProperty(String key, String value) {
        ClientConfig config = new ClientConfig();
        // A new JAX-RS client is built for every call.
        Client client = ClientBuilder.newClient(config);

        WebTarget target = client.target(instancePortalServiceName)
                .path("api/internal/appliance/network/config/" + key);

        Invocation.Builder invocationBuilder = target.request("application/json");
        // The body is a one-field JSON object keyed by the setting name; a null value is sent as
        // the text "null".
        String payload = new JSONObject().put(key, String.valueOf(value)).toString();
        try {
            // The response status is not checked; only a RuntimeException from the call is logged.
            invocationBuilder.put(Entity.entity(payload, "application/json"));
        } catch (RuntimeException re) {
            CJProduct.logFault("setProperty failed unexpectedly", re);
        }
    }

    private void loadInitSettings() {
        ClientConfig config = new ClientConfig();
        Client client = ClientBuilder.newClient(config);

        WebTarget target = client.target(instancePortalServiceName)
                .path("api/internal/appliance/network/config");

        Invocation.Builder invocationBuilder = target.request(MediaType.APPLICATION_JSON_TYPE);
        invocationBuilder.header("Content-Type", "application/json");
        try {

            Response response = invocationBuilder.get();

            String responsePayloadAsString = response.readEntity(String.class);

            ObjectMapper objectMapper = new ObjectMapper();
            // The reply is unwrapped through BaseServerResponse, and its body is written back to
            // JSON text so that org.json can parse it into the snapshot.
            BaseServerResponse basResponse = objectMapper.readValue(responsePayloadAsString, BaseServerResponse.class);

            String body = new ObjectMapper().writeValueAsString(basResponse.getBody());

            initInfoSettings = new JSONObject(body);

        } catch (JsonProcessingException | JSONException je) {
            // After any failure the snapshot stays null, so every getter returns "".
            CJProduct.logFault("loadInitSettings unexpected JSON error", je);
        } catch (RuntimeException re) {
            CJProduct.logFault("loadInitSettings failed unexpectedly", re);
        }

    }

    /**
     * This is for calling the REST/API for mgttool
     * /api/internal/appliance/usb/checkallowpassword
     *
     * @return true/false
     */
    public static boolean isAllowedToClearPassword() {
        String url = instancePortalServiceName + "/api/internal/appliance/usb/checkallowpassword";
        try{
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Only status 200 means allowed; any other status or any exception gives false.
            return (200 == connection.getResponseCode());
        }catch (Exception e){
            trace.error("isAllowedToClearPassword failed", e);
            return false;
        }
    }

    public String getServerIpAddress() {
        return getInitSetting("serverAddr");
    }

    public String getSubnetMask() {
        return getInitSetting("subnetMask");
    }

    public String getGatewayAddress() {
        return getInitSetting("gatewayAddr");
    }

    public String getHostname() {
        return getInitSetting("hostname");
    }

    public void setHostname(String hostname) {
        setProperty("hostname", hostname);
    }

    public String getFirmwareType() {
        return getInitSetting("firmwareType");
    }

    public void setFirmwareType(String firmwareType) {
        setProperty("firmwareType", firmwareType);
    }

    public String getDefaultIPGateway() {
        return getInitSetting("defaultGateway");
    }

    public String getDns() {
        return getInitSetting("dns");
    }

    public String getPrimaryIfname() {
        return getInitSetting("primaryIfname");
    }

    public String getMgtToolUrl() {
        return "/mgttool";
    }

    // do we have a fallback path ?
    public boolean isFallenBackToProxy(){
        return fallenBackToProxy;
    }


}
