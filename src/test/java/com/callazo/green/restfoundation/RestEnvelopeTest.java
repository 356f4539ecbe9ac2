package com.callazo.green.restfoundation;

import com.callazo.green.restfoundation.config.BaseResourceConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ContainerResponse;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 12: the shared REST plumbing, run in memory through Jersey: every answer is wrapped in the
 * JSON envelope, exceptions are mapped to error envelopes, and the licence filter gates endpoints
 * by their LicenseRequirement once a licence property is present.
 */
class RestEnvelopeTest {

    /** Request attributes of the current (servlet) request, as the web server would set them. */
    static final Map<String, Object> attributes = new HashMap<>();
    static String requestUrl = "";

    @Path("points")
    public static class PointsResource {
        @GET
        @Path("{id}")
        @Produces(MediaType.APPLICATION_JSON)
        @LicenseRequirement(LicenseGroup.NAV_TREE)
        public Map<String, Object> get(@PathParam("id") String id) {
            if (id.equals("missing"))
                throw new NotFoundException("No point " + id);
            return Map.of("id", id);
        }

        @GET
        @Path("internal/state")
        @Produces(MediaType.APPLICATION_JSON)
        public Map<String, Object> internal() {
            return Map.of("state", "ok");
        }
    }

    private static final ObjectMapper json = new ObjectMapper();

    private final ApplicationHandler handler = new ApplicationHandler(new BaseResourceConfig() {
        {
            register(PointsResource.class);
            HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(
                    HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                    (proxy, m, args) -> switch (m.getName()) {
                        case "getAttribute" -> attributes.get((String) args[0]);
                        case "getRequestURL" -> new StringBuffer(requestUrl);
                        case "getRemoteAddr" -> "127.0.0.1";
                        default -> null;
                    });
            register(new AbstractBinder() {
                protected void configure() {
                    bind(servletRequest).to(HttpServletRequest.class);
                }
            });
        }
    });

    private JsonNode get(String path, int expectedStatus) throws Exception {
        requestUrl = "http://localhost/api/" + path;
        ContainerRequest request = new ContainerRequest(URI.create("http://localhost/api/"), URI.create(requestUrl),
                "GET", null, new MapPropertiesDelegate(), handler.getConfiguration());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ContainerResponse response = handler.apply(request, body).get();
        assertEquals(expectedStatus, response.getStatus(), body.toString());
        JsonNode envelope = json.readTree(body.toByteArray());
        assertEquals(Integer.toString(expectedStatus), envelope.get("code").asText());
        assertEquals(requestUrl, envelope.get("context").get("requestURL").asText());
        return envelope;
    }

    @Test
    void envelopeErrorsAndLicenceGate() throws Exception {
        attributes.clear();
        JsonNode ok = get("points/7", 200);
        assertTrue(ok.get("success").asBoolean());
        assertEquals("7", ok.get("payload").get("id").asText());

        JsonNode notFound = get("points/missing", 404);
        assertFalse(notFound.get("success").asBoolean());
        assertEquals("No point missing", notFound.get("messages").get(0).asText());

        // with a licence property, only endpoints naming a licensed group are served
        attributes.put("com.callazo.licenseProp", "alarm_query");
        assertFalse(get("points/7", 403).get("success").asBoolean());
        attributes.put("com.callazo.licenseProp", "system_info, nav_tree");
        assertEquals("7", get("points/7", 200).get("payload").get("id").asText());
        get("points/internal/state", 403);   // no LicenseRequirement: private endpoint
    }
}
