/*
 * Base for every encodable value, holding its tag context number, whether it is writable and
 * whether it is optional. With no arguments the context is -1 and the value is writable; optional
 * stays false unless the three-argument constructor sets it.
 */
package com.callazo.green.comm.objects.primitives;

public abstract class AbstractEncodable implements Encodable {
    protected int context;
    protected boolean writable;
    protected boolean optional = false;

    public AbstractEncodable() {
        writable = true;
        context = -1;
    }

    public AbstractEncodable(int context, boolean writable) {
        this.writable = writable;
        this.context = context;
    }

    public AbstractEncodable(int context, boolean writable, boolean optional) {
        this.writable = writable;
        this.context = context;
        this.optional = optional;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public int getContext() {
        return context;
    }

    @Override
    public void setContext(int context) {
        this.context = context;
    }

    @Override
    public boolean isOptional() {
        return optional;
    }
}
