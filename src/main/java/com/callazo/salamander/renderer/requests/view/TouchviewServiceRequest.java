/*
 * Builds a view request for the equipmentTouch view type, reading the vendor list, permissions id
 * and pre-5.0 save flag from the connection's info. Unlike the bacview request it has no password,
 * so initialize sets only the equipment and destination file that getLocale and getSavePath in
 * ViewRequest depend on.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.view.TouchviewService;

import java.io.File;

public class TouchviewServiceRequest extends ViewRequest implements TouchviewService.Request {
    public TouchviewServiceRequest(SalConnection connection, RendererObserver observer, boolean isViewBuilderUIVisible, String createdBy) {
        super(connection, observer, createdBy, ViewType.equipmentTouch, connection.getConnectionInfo().getSupportedVendors(), connection.getConnectionInfo().getPermissionsId(), connection.getConnectionInfo().shouldSaveAsPreFiveZeroVersion(), isViewBuilderUIVisible);
    }

    @Override
    public Service.Type getType() {
        return Service.Type.TOUCHVIEW;
    }

    public void initialize(Equipment equipment, File destinationFile){
        setEquipment(equipment);
        setDestinationFile(destinationFile);
    }
}
