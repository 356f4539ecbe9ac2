/*
 * Plain data holder for an API key's fields, exchanged with REST callers; Jackson writes the
 * expiration as a string.
 */
package com.callazo.green.apikey;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDateTime;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ApiKeyRecord {

    public String refName;
    public String displayName;
    public boolean isAdmin;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime expiration;
    public List<EndpointProtectionRecord> endpoints;
}
