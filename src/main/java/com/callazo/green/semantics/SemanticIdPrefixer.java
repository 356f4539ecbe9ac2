package com.callazo.green.semantics;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jetbrains.annotations.NotNull;

public interface SemanticIdPrefixer {
    /**
     * The identifier of a semantic creation should be unique in the scope of its entity (tag, group, rule etc.).
     * Id prefixes could help avoiding id clashes between objects of different system creators.
     * @return the prefix used for ids
     */
    @JsonIgnore
    @NotNull
    public String getIdPrefix();
}
