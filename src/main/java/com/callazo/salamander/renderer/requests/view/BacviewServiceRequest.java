/*
 * Builds a view request for the bacview2 view type. The constructor takes the vendor list,
 * permissions id and pre-5.0 save flag from the connection's info. Afterwards initialize fills in
 * the equipment, destination file and admin password that BacviewService.Request reads.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.BacviewService;

import java.io.File;

public class BacviewServiceRequest extends ViewRequest implements BacviewService.Request{
    /**
     * Null until initialize or setAdminPassword is called, and it is kept only on this subclass.
     */
    private String adminPassword;

    public BacviewServiceRequest(SalConnection connection, RendererObserver observer, boolean isViewBuilderUIVisible, String createdBy) {
        super(connection, observer, createdBy, ViewType.bacview2, connection.getConnectionInfo().getSupportedVendors(), connection.getConnectionInfo().getPermissionsId(), connection.getConnectionInfo().shouldSaveAsPreFiveZeroVersion(), isViewBuilderUIVisible);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.BACVIEW;
    }

    public void initialize(Equipment equipment, String adminPassword, File destinationFile){
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setAdminPassword(adminPassword);
    }

    @Override
    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }
}
