package com.callazo.green.builder.addonsupport.view;

import com.callazo.green.addonsupport.viewbuilder.view.LocalVariable;

/**
 * A local variable read from a view file: its name and type, either of which may be null when the
 * file leaves it out.
 */
public class LocalVariableImpl implements LocalVariable {
    private final String name;
    private final String type;

    /**
     * Neither argument is checked; either may be null.
     */
    public LocalVariableImpl(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // A missing part prints as "null", e.g. "count:null".
        return name + ":" + type;
    }
}
