/*
 * A named directive that carries a list of sub-directives, each with its own arguments. The
 * composer builds these for directives that act on several files or instances. The serializer
 * writes them as an array of argument objects.
 */
package com.callazo.green.core.download.impl.gen5;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class J5DirectiveInfoGroupImpl implements J5DirectiveInfo {

    public final String name;
    /**
     * The reference is final but the list stays mutable through addSubDirective and direct access.
     */
    public final List<J5SubDirectiveInfo> j5SubDirectivesInfo;

    public J5DirectiveInfoGroupImpl(String name) {
        this(name,   new ArrayList<>());
    }

    /**
     * Stores the given list itself, so later addSubDirective calls also change the caller's list.
     */
    J5DirectiveInfoGroupImpl(String name,  List<J5SubDirectiveInfo> j5SubDirectivesInfo) {
        this.name = name;
        this.j5SubDirectivesInfo = j5SubDirectivesInfo;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public List<J5SubDirectiveInfo> getSubDirectivesInfo() {
        return j5SubDirectivesInfo;
    }

    public void addSubDirective(J5SubDirectiveInfo j5SubDirectiveInfo) {
        j5SubDirectivesInfo.add(j5SubDirectiveInfo);
    }

    /**
     * @return true if there are no subdirectives
     */
    public boolean isEmpty() { return j5SubDirectivesInfo.isEmpty(); }

    @Override
    public String toString() {
        StringBuffer toString = new StringBuffer("J5DirectiveInfoGroup{");
        // Each sub-directive is followed by ", ", including the last one, and the group name is
        // not printed.
        this.j5SubDirectivesInfo.forEach(sd -> toString.append(sd.toString() + ", "));
        toString.append('}');
        return toString.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        J5DirectiveInfoGroupImpl that = (J5DirectiveInfoGroupImpl) o;
        // Sub-directives are compared in order.
        return name.equals(that.name) && j5SubDirectivesInfo.equals(that.j5SubDirectivesInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, j5SubDirectivesInfo);
    }
}
