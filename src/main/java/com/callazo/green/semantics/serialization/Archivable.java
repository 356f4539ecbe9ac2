/*
 * Lets a store give its archive entry name and report emptiness, both kept out of JSON.
 */
package com.callazo.green.semantics.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

public interface Archivable {
    @JsonIgnore
    String getArchiveName();
    @JsonIgnore
    boolean isEmpty();
}
