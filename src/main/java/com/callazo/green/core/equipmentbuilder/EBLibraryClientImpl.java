/*
 * Gives callers library management on top of the shared EquipmentBuilderDelegate: the connection
 * methods open or close the delegate's CCN properties connection and the launcher's file
 * connection together, and addLibrary closes both around the library import, then reopens them.
 * The instance is also the status observer passed into that import, so it logs progress at detail
 * level and reports a cancel flag. Every call through the delegate getters throws
 * IllegalStateException unless the server is starting or started.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderStatusObserver;
import com.callazo.salamander.api.SalException;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnection;
import com.callazo.salamander.api.equipmentbuilder.CcnPicPropertiesConnectionFactory;

import java.util.List;
import java.util.Locale;

public class EBLibraryClientImpl implements EquipmentBuilderDelegate.LibraryClient, EquipmentBuilderStatusObserver
{
    private static final CJTrace trace = new CJTrace(EBLibraryClientImpl.class);

    private EquipmentBuilderDelegate delegate;
    protected volatile boolean hasCancelled = false;

    public EBLibraryClientImpl(EquipmentBuilderDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Opens the internal properties connection before the external file connection. If the first
     * fails, the second is not attempted, and each failure is wrapped in a CJException that names
     * which side failed.
     */
    public void openConnection() throws CJException
    {
        try
        {
            delegate.getCcnPropertiesQuery().openConnection();
        }
        catch(SalException e)
        {
            throw new CJException("Error opening EB internal connection for CCN scanning", e);
        }
        try
        {
            delegate.getCcnEquipmentBuilder().openSalFileConnection();
        }
        catch(Exception e)
        {
            throw new CJException("Error opening EB external connection for file generation", e);
        }

    }

    public void closeConnection() throws CJException
    {
        try
        {
            delegate.getCcnPropertiesQuery().closeConnection();
        }
        catch(SalException e)
        {
            throw new CJException("Error closing EB internal connection for CCN scanning", e);
        }
        try
        {
            delegate.getCcnEquipmentBuilder().closeSalFileConnection();
        }
        catch(Exception e)
        {
            throw new CJException("Error closing EB external connection for file generation", e);
        }
    }

    /**
     * Both connections stay closed for the duration of the launcher's addLibrary call and are
     * reopened afterwards. Any exception along the way, including one from the reopen, skips the
     * remaining steps and surfaces as a single CJException carrying the library path.
     */
    public boolean addLibrary(String libraryPath, Locale systemLocale, boolean overrideLatest) throws CJException
    {
        try
        {
            closeConnection();
            boolean success= delegate.getCcnEquipmentBuilder().addLibrary(libraryPath,systemLocale,overrideLatest,this);
            openConnection();
            return success;
        }
        catch(Exception e)
        {
            throw new CJException("Error adding library " + libraryPath + " to EquipmentBuilder.", e);
        }
    }

    /**
     * Builds a fresh connection from its own factory rather than using the delegate's. It returns
     * null when creation fails or yields null, so callers must handle a null list.
     */
    public List<String> getCurrentLibraries()
    {
        CcnPicPropertiesConnectionFactory factory = new CcnPicPropertiesConnectionFactory();
        CcnPicPropertiesConnection ccnPicPropertiesConnection;
        try
        {
            ccnPicPropertiesConnection = factory.create();
        }
        catch (SalException e)
        {
            return null;
        }
        if(ccnPicPropertiesConnection!=null)
            return ccnPicPropertiesConnection.getDataSources();
        return null;
    }

    // Implementing EquipmentBuilderStatusObserver
    public void receiveStatus(String message)
    {
        if(trace.detail)
            trace.info(message);
    }

    // Implementing EquipmentBuilderStatusObserver
    public boolean hasCancelled()
    {
        return hasCancelled;
    }

    // Implementing EquipmentBuilderStatusObserver
    public void operationHasBeenCanceled()
    {
        hasCancelled = false;
    }
}
