package com.callazo.green.jakarta.catalina;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.jupiter.api.Test;

import java.security.Principal;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 14: the realm of the embedded Axis web application accepts any user name with any
 * password (the web server authenticates in front of it) and gives the "tomcat" role; a missing
 * name or password is refused.
 */
class CJAxisRealmTest {

    @Test
    void acceptsAnyCredentialsButMissingOnes() {
        CJAxisRealm realm = new CJAxisRealm();
        Principal p = realm.authenticate("operator", "secret");
        assertEquals("operator", p.getName());
        assertTrue(((GenericPrincipal) p).hasRole("tomcat"));
        assertFalse(((GenericPrincipal) p).hasRole("manager"));
        // The cast to String picks the password overload of authenticate; a null password here and
        // a null name below both give no principal.
        assertNull(realm.authenticate("operator", (String) null));
        assertNull(realm.authenticate(null, "secret"));
    }
}
