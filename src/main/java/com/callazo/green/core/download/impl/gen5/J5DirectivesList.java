/*
 * An ordered list of directives that only supports adding and iterating. The composer relies on
 * insertion order as the execution order.
 */
package com.callazo.green.core.download.impl.gen5;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * This class is an encapsulation over a List of J5DirectiveInfo objects.
 */
public class J5DirectivesList implements Iterable<J5DirectiveInfo> {

    private final List<J5DirectiveInfo> directives;

    public J5DirectivesList() {
        this.directives = new ArrayList<>();
    }

    public void addDirective(J5DirectiveInfo directiveInfo) { this.directives.add(directiveInfo); }

    @NotNull
    @Override
    public Iterator<J5DirectiveInfo> iterator() {
        // Returns the backing list's iterator, so iteration follows insertion order.
        return directives.iterator();
    }
}
