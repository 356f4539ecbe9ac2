package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.List;

/**
 * Discovery on a CCN network through a connection's client service: the devices on a bus, the
 * identification (device table) of a device, and the lists of its tables (standard, extended,
 * menu, language and those a backup needs), reporting progress to a
 * {@link CcnTableDiscoveryObserver}.
 * <p>
 * The layout of the device table and of the table lists is not in the source tree, so these
 * reads are refused with a {@link CcnException}; table access by type goes through
 * {@link CcnServiceHelper}.
 */
public class CcnDiscoveryHelper
{
    private final CcnClientRequestProcessor service;
    private final CcnServiceHelper serviceHelper;

    public CcnDiscoveryHelper(CcnClientRequestProcessor service)
    {
        this.service = service;
        this.serviceHelper = new CcnServiceHelper(service);
    }

    public CcnClientRequestProcessor getService()
    {
        return service;
    }

    public CcnServiceHelper getCcnServiceHelper()
    {
        return serviceHelper;
    }

    /** Reads the identification of the device (0,0 is the gateway itself). Refused. */
    public CcnDeviceTable readDeviceTable(int bus, int element) throws CJException
    {
        throw CcnClientHelper.unknownFormat("device table decoding");
    }

    /** Returns the device tables of the devices answering on the bus between the two elements. Refused. */
    public List getDeviceList(int bus, int startElement, int endElement) throws CJException
    {
        throw CcnClientHelper.unknownFormat("device scan");
    }

    /** Returns up to maxNumber tables of the device of the given types (0 for all). Refused. */
    public List getTableList(int bus, int element, int types, int maxNumber, CcnTableDiscoveryObserver observer) throws CJException
    {
        return refuseList("table list", observer);
    }

    public List getExtendedTableList(int bus, int element, int types, CcnTableDiscoveryObserver observer) throws CJException
    {
        return refuseList("extended table list", observer);
    }

    public List getMenuTableList(int bus, int element, CcnTableDiscoveryObserver observer) throws CJException
    {
        return refuseList("menu table list", observer);
    }

    public List getLanguageTableList(int bus, int element, int types, CcnTableDiscoveryObserver observer) throws CJException
    {
        return refuseList("language table list", observer);
    }

    /** Returns the tables of the device a backup saves. Refused. */
    public List<CcnTable> getBackupTableList(CcnAddress address, CcnTableDiscoveryObserver observer) throws CJException
    {
        return refuseList("backup table list", observer);
    }

    /** Returns the named table of the device. Refused: lookups by name are not known. */
    public CcnTable getTable(CcnAddress address, String name) throws CJException
    {
        return serviceHelper.getTable(address.getBus(), address.getElement(), name);
    }

    public CcnTable getPOCInstanceTable(CcnAddress address, String pocName, String dataName) throws CJException
    {
        return serviceHelper.getPOCInstanceTable(address.getBus(), address.getElement(), pocName, dataName);
    }

    private <T> List<T> refuseList(String what, CcnTableDiscoveryObserver observer) throws CcnException
    {
        CcnException e = CcnClientHelper.unknownFormat(what);
        if (observer != null)
            observer.failed(null, e.getMessage());
        throw e;
    }
}
