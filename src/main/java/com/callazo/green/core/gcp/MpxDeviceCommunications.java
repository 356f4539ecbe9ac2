/*
 * Communicates with a single MPX device through the generic BACnet device communications base
 * class. It supplies its own general timeout tuning property and reads or writes MPX driver
 * properties identified by fixed numeric property IDs.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.TuningProperty;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.download.api.NetworkFailureDetail;

/**
 * A MpxDeviceCommunications will manage the communication with and provide high level functions for a single BACnet device.
 */
public class MpxDeviceCommunications extends BACnetDeviceCommunications
{
    private static final CJTrace trace = new CJTrace(MpxDeviceCommunications.class);
    /**
     * Static, so every instance shares one tuning property, keyed "mpxutil.general.timeout" with a
     * default of 30000.
     */
    private static final TuningProperty generalTimeout = TuningProperty.createTimeout("mpxutil.general.timeout", 30000);

    public MpxDeviceCommunications(Connection connection) {
        super(connection);
    }

    @Override
    public TuningProperty getGeneralTimeout() {
        return generalTimeout;
    }

    private int getParFileNum(String devid, String objid) throws CJException {
        // Reads the parameter file number through the inherited unsigned driver-property read.
        return getDriverUnsignedProperty(devid, objid, 4145 /*MPX_PRP_PAR_FILENUM*/);
    }

    public String getModuleSerialNumber(String deviceID) throws CJException
    {
        return super.getModuleSerialNumber(deviceID, 4153 /*MPX_PRP_PAR_SERIAL_NUMBER*/);
    }

    /**
     * Encodes the locale as an unsigned value into a 10-byte ASN buffer and then writes it as a
     * driver property. An encoding failure is reported as an MpxInterimException with
     * CorruptParameters before anything is sent.
     */
    public void setActiveLocale(String devid, int activeLocale) throws MpxInterimException {
        ASNBuffer fileSizeBuffer = new ASNBuffer(10);
        try {
            fileSizeBuffer.encodeUnsigned(-1, activeLocale);
        } catch (CommException e) {
            throw new MpxInterimException(NetworkFailureDetail.CorruptParameters, e);
        }

        setDriverProperty(devid, "8:-1", 4152 /*MPX_PRP_PAR_LOCALE*/, fileSizeBuffer);
    }
}
