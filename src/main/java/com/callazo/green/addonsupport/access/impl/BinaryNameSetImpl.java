/*
 * Maps a boolean state to one of two names fixed at construction.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.BinaryNameSet;

import org.jetbrains.annotations.NotNull;

public class BinaryNameSetImpl implements BinaryNameSet {

    private String trueName;
    private String falseName;

    public BinaryNameSetImpl(String trueName, String falseName) {
        this.trueName = trueName;
        this.falseName = falseName;
    }

    @NotNull
    public String getName(boolean state) {
        // getName(true) returns the first constructor argument and getName(false) the second.
        return state ? trueName : falseName;
    }
}
