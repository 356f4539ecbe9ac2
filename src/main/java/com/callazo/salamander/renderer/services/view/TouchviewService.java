/*
 * Produces an Equipment Touch view file for a Request by copying the equipment's base Equipment
 * Touch file from the connection to the destination file and having ViewFileRenderer reopen and
 * resave it with the equipment XML and, when the view builder UI is hidden, permissions. The
 * service passes itself to the renderer as the ViewFileRendererGenerator, and its getters answer
 * from the request that run stores. No content is assembled, because the view is reopened from the
 * copied file rather than built.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Provides the TouchviewService which is responsible for running the TouchviewRequest is provided access to the
 * {@link ViewFileRenderer ViewFileRenderer} class in order to generate the ControlJ files that have a visual component.
 * The service passes itself to the renderer so the renderer can call back into the view generator methods.
 */
public class TouchviewService implements Service, ViewFileRendererGenerator {
    private ViewFileRenderer viewFileRenderer;
    /**
     * Set by run for each accepted Request; the getters used by the renderer's callbacks read it,
     * so they need run to have stored a request first.
     */
    private Request myRequest;
    /**
     * True while run processes a request, including when a failure is caught and reported as a
     * result.
     */
    private boolean busy;
    private Service.Type myType = Service.Type.TOUCHVIEW;


    public TouchviewService(ViewFileRenderer viewFileRenderer) {
        this.viewFileRenderer = viewFileRenderer;
    }

    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
        viewFileRenderer.start(observer);
    }

    @Override
    public void stop(RendererObserver observer) {
        viewFileRenderer.stop(observer);
    }

    @Override
    public void run(BaseRequest request, ServiceProgress progress) {
        RendererObserver observer = request.getObserver();
        // Reports 0 for this request with the overall completion from progress, before any file is
        // fetched.
        observer.reportProgress(request, 0, progress.getOverallComplete());

        busy = true;
        // Any other request type is not processed: it gets no result, and the error goes to
        // serviceError rather than requestComplete.
        if (request instanceof Request) {
            myRequest = (Request) request;
            RendererResult result;
            try {
                result = createTouchviewFromFile(myRequest);
            } catch (Exception e) {
                e.printStackTrace();
                result = new ServiceResult(Service.Type.TOUCHVIEW, "Failed to create Equipment Touch", e);
            }
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the TouchViewService";
            RendererResult result = new ServiceResult(Service.Type.TOUCHVIEW, message, exception);
            observer.serviceError(myType, result);
        }
        busy = false;
    }

    /**
     * When the equipment has no Equipment Touch file, nothing is written, yet the result still
     * names the destination file.
     */
    private RendererResult createTouchviewFromFile(Request request) throws Exception {
        Equipment equipment = request.getEquipment();
        if (equipment.hasEquipmentTouch() == true) {
            byte[] fileBytes = request.getConnection().getEquipmentTouch(equipment.getType(), equipment.getVersion(), EquipmentTouchIdentifier.base);
            // The stream is closed before openAndResaveView so the renderer opens a fully written
            // file at the same path.
            OutputStream outStream = new FileOutputStream(request.getDestinationFile());
            outStream.write(fileBytes);
            outStream.close();
            // The renderer embeds the equipment XML, sets permissions when the builder UI is
            // hidden, then saves and closes the view.
            viewFileRenderer.openAndResaveView(request.getDestinationFile(), request.getDestinationFile().getName(), ViewType.equipmentTouch, equipment, this);
        }
        return new ServiceResult(Service.Type.TOUCHVIEW, request.getDestinationFile());
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return myRequest;
    }

    @Override
    public Service.Type getType() {
        return myType;
    }

    @Override
    public ViewCreatorInteraction getCreatorInteraction() {
        return myRequest.getCreatorInteraction();
    }

    @Override
    public ViewSaveInteraction getSaveInteraction() {
        return myRequest.getSaveInteraction();
    }

    @Override
    public File getViewFile() {
        return myRequest.getDestinationFile();
    }

    public String getSupportedVendorsString() {
        return myRequest.getSupportedVendorsString();
    }

    public String getPermissionsIdString() {
        return myRequest.getPermissionsIdString();
    }

    public PermissionsFileType getPermissionsFileType() {
        return PermissionsFileType.bacview;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return myRequest.shouldSaveAsPreFiveZeroVersion();
    }

    @Override
    public boolean isViewBuilderUIVisible() {
        return myRequest.isViewBuilderUIVisible();
    }

    public ViewType getViewType() {
        return ViewType.equipmentTouch;
    }


    /**
     * openAndResaveView, which this service uses, does not call this; under createView, true would
     * make the renderer save the new view instead of deleting it.
     */
    @Override
    public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {
        return true; // nothing to do because we recreated this view exactly as it was but we saved it in a new file
    }

    @SuppressWarnings("unused")
    public interface Request extends BaseViewRequest {
    }
}
