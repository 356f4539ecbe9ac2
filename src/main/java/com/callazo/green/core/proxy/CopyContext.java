package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.ComponentType;

import java.io.OutputStream;

/**
 * The settings and output of one copy operation (see ProxyManager.createCopyContext): the rules
 * that choose what is copied, where components (files) go, and the resulting proxy handle.
 */
public interface CopyContext
{
    public ProxyHandle getProxyHandle();

    public boolean hasSpecialMergeRule();

    public boolean hasSpecialNoCcnRule();

    public boolean hasSpecialHSGuidRule();

    public boolean hasSpecialRecordDownloadTimestampRule();

    public boolean hasIgnoreMissingDriverComponentWarnings();

    /**
     * A stream for a named entry of the given type in the library being written.
     */
    public OutputStream getInsertStream(String type, String name) throws CopyException;

    /**
     * Adds the files of a component to the library; false when some file was missing (reported
     * as a conflict).
     */
    public <E> boolean insertComponent(ComponentType<E> type, E data, ProxyObject forProxy) throws CopyException;

    /**
     * As insertComponent, without reporting missing files.
     */
    public <E> boolean insertComponentSuppressWarning(ComponentType<E> type, E data, ProxyObject forProxy) throws CopyException;

    public void addSteps(int numberOfSteps);

    /**
     * Raises the lowest server revision that can read the copy.
     */
    public void bumpMinServerRevision(int revision);
}
