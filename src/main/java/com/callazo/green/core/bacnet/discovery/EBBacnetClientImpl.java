/*
 * Builds a BACnet equipment request from the system's programs, graphics, BACview, touchscreen and
 * driver directories, plus whichever current files exist. It passes the request to the delegate's
 * equipment builder and wraps the result as engineering files. The same object serves as the
 * status observer for that render call. Status lines go to the detail trace, and hasCancelled
 * reports a volatile flag.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.BacnetEquipmentRequest;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EquipmentBuilderStatusObserver;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.GeneratedEquipment;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;

public class EBBacnetClientImpl implements EquipmentBuilderDelegate.BacnetClient, EquipmentBuilderStatusObserver
{
    private static final CJTrace trace = new CJTrace(EBBacnetClientImpl.class);

    /**
     * Volatile, so a write from one thread is visible to a reader on another.
     */
    protected volatile boolean hasCancelled = false;
    protected EquipmentBuilderDelegate delegate;


    public EBBacnetClientImpl(EquipmentBuilderDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Sends a single BACnet equipment request to the equipment builder.
     *
     * @param equipmentFile current compressed equipment file or null
     * @param viewFile current view file or null
     * @param screenFile current touchscreen file or null
     * @param driverFile current driver file or null
     * @return the generated engineering files
     * @throws CJException if there was an exception
     */
    @Override
    public GeneratedEngineeringFiles updateEquipment(File equipmentFile, File viewFile, File screenFile, File driverFile) throws CJException
    {
        // Checked first, so any exception it raises ends the update before a request is built.
        delegate.checkForStartupException();

        BacnetEquipmentRequest request = new BacnetEquipmentRequest();

        request.setProgramsDirectoryPath(CoreProduct.getSystemProgramsDir().getPath());
        request.setGraphicsDirectoryPath(CoreProduct.getSystemViewsDir().getPath());
        request.setBacviewsDirectoryPath(CoreProduct.getSystemBacviewsDir().getPath());
        request.setTouchScreensDirectoryPath(CoreProduct.getSystemTouchviewsDir().getPath());
        request.setDriversDirectoryPath(CoreProduct.getSystemDriversDir().getPath());

        // A null or nonexistent file leaves the matching path unset on the request.
        if(equipmentFile != null && equipmentFile.exists()) {
            request.setEquipmentFilePath(equipmentFile.getPath());
        }
        if(viewFile != null && viewFile.exists()) {
            request.setViewFilePath(viewFile.getPath());
        }
        if(screenFile != null && screenFile.exists()) {
           request.setScreenFilePath(screenFile.getPath());
        }
        if(driverFile != null && driverFile.exists()) {
           request.setDriverFilePath(driverFile.getPath());
        }

        // Passes this object as the observer for the render, so status messages arrive in
        // receiveStatus.
        GeneratedEquipment generatedEquipment = delegate.getCcnEquipmentBuilder().render(request,this);
        return new GeneratedEngineeringFiles(generatedEquipment);
    }



    /**
     * Status text is logged only when detail tracing is on; otherwise it is dropped.
     */
    public void receiveStatus(String status) {
        if(trace.detail)
            trace.info(status);
    }

    public boolean hasCancelled() {
        return hasCancelled;
    }

    public void operationHasBeenCanceled() {
        hasCancelled = false;
    }

}
