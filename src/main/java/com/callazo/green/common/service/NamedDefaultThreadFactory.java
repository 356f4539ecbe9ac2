/*
 * Wraps the JDK default thread factory and renames each thread it makes with the given name and a
 * running number.
 */
package com.callazo.green.common.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The default thread factory, with threads named "&lt;name&gt;-&lt;n&gt;".
 */
public class NamedDefaultThreadFactory implements ThreadFactory
{
    private final ThreadFactory factory = Executors.defaultThreadFactory();
    /**
     * Per-factory counter starting at 1, so the first thread is "name-1"; it is atomic because
     * newThread may be called from several threads.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String name;

    public NamedDefaultThreadFactory(String name)
    {
        this.name = name;
    }

    public Thread newThread(Runnable r)
    {
        Thread thread = factory.newThread(r);
        // Overwrites the name the wrapped factory assigned.
        thread.setName(name + "-" + threadNumber.getAndIncrement());
        return thread;
    }
}
