package com.callazo.salamander.renderer.requests.driver;

import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;

/**
 * Built either from equipment or directly from a driver; only the driver constructor fills
 * getDriver, which returns null otherwise.
 */
public class DriverServiceRequest extends ServiceRequest implements BaseRequest {
    Driver driver;

    /**
     * Creates a DriverServiceRequest for the given equipment.
     * @param equipment equipment that corresponds to the driver
     * @param rendererObserver observer to get progress updates
     * @param destinationFile where to store the generated file
     */
    public DriverServiceRequest(Equipment equipment, RendererObserver rendererObserver, File destinationFile) {
        super(equipment.getConnection(), rendererObserver);
        this.equipment = equipment;
        this.destinationFile = destinationFile;
        // The render folder is the destination's parent, so the destination file must be non-null
        // and have a parent.
        this.rendererFolder = destinationFile.getParentFile();
    }

    /**
     * Create a DriverServiceRequest directly from a Driver object.
     * @param driver driver to render from
     * @param rendererObserver observer to get progress updates
     * @param destinationFile where to store the generated file
     */
    public DriverServiceRequest(Driver driver, RendererObserver rendererObserver, File destinationFile) {
        // No connection is passed on this path, so anything that needs the request's connection
        // gets null.
        super(null, rendererObserver);
        this.destinationFile = destinationFile;
        this.rendererFolder = destinationFile.getParentFile();
        this.driver = driver;
    }

    @Override
    public Service.Type getType() {
        return Service.Type.DRIVER;
    }

    public Driver getDriver() {
        return driver;
    }
}
