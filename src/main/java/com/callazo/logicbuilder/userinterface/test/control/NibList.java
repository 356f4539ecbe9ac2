/*
 * Turns a microblock's receptacle list into Nib lookups by list position, by evaluation index or
 * by short name, or wraps them all. Every lookup creates fresh Nib wrappers and returns null when
 * nothing matches.
 */
package com.callazo.logicbuilder.userinterface.test.control;

import com.callazo.logicbuilder.foundation.microblock.Receptacle;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class NibList {

    private List<Receptacle> receptacles;

    public NibList(List<Receptacle> receptacles) {
        this.receptacles = receptacles;
    }

    public Nib getNibByVisibleIndex(int index) {
        // Only the upper bound is checked: with three receptacles, index 3 gives 3 > 2 and returns
        // null, and an empty list returns null for any non-negative index.
        if(index > receptacles.size() - 1) {
            return null;
        }

        Receptacle receptacle = receptacles.get(index);
        return new Nib(receptacle);
    }

    public Nib getNibByInternalIndex(int index) {
        // The evaluation index can differ from list position; the first receptacle whose
        // definition matches wins.
        return
            receptacles.stream()
                       .filter(receptacle -> receptacle.getDefinition().getEvaluationIndex() == index)
                       .map(Nib::new)
                       .findFirst()
                       .orElse(null);
    }

    public Nib getNib(String name) {
        // Receptacles with a null short name never match, since equals is called on the given
        // name.
        return
            receptacles.stream()
                       .filter(working -> name.equals(working.getShortName()))
                       .map(Nib::new)
                       .findFirst()
                       .orElse(null);
    }

    public List<Nib> getAllNibs() {
        return
            receptacles.stream()
                       .map(Nib::new)
                       .collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
