/*
 * Pairs a name with the list of SalReference entries it maps to, where each entry holds a
 * reference name and whether it should be selected. The list is stored as passed.
 */
package com.callazo.salamander.foundation.project;

import java.util.List;

public class SelectionMapping {
    private String name;
    private List<SalReference> salReferences;

    public SelectionMapping(String name, List<SalReference> salReferences) {
        this.name = name;
        this.salReferences = salReferences;
    }

    public String getName() {
        return name;
    }

    public List<SalReference> getSalReferences() {
        return salReferences;
    }
}
