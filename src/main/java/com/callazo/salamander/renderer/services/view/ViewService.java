/*
 * Produces a graphic view file, or a preview image taken from it, for a ViewServiceRequest.
 * createViewFile asks the connection whether the graphic is already a stored view: if so, that
 * stored symbol is copied and resaved through ViewFileRenderer.createViewFromExisting; if not,
 * ViewFileRenderer.createView calls back into assembleViewScreen, which adds the background symbol
 * and each selected ICE's view symbol, sizes the view and embeds the equipment XML. The generator
 * getters read the request stored by run, so they need it set first. applyCompactAlgorithm is a
 * separate static helper that runs ViewSymbolCompactor over a view's entities.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewEntity;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewRendererProvider;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.requests.view.ViewServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.view.compactor.ViewSymbolCompactor;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Provides the ViewService which is responsible for running the ViewRequest is provided access to the
 * {@link ViewFileRenderer ViewFileRenderer} class in order to generate the ControlJ files that have a visual component.
 * The service passes itself to the renderer so the renderer can call back into the view generator methods.
 */
public class ViewService implements Service, ViewFileRendererGenerator {
    /**
     * Set by run for each accepted request; the renderer's callbacks into this service read it.
     */
    private ViewServiceRequest myRequest;
    private boolean busy;
    private ViewFileRenderer viewFileRenderer;
    private Service.Type myType = Service.Type.VIEW;

    public static final String GRAPHIC_PREVIEW_FILENAME = "preview";
    public static final String GRAPHIC_PREVIEW_EXTENSION = ".png";

    public ViewService(ViewFileRenderer viewFileRenderer) {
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
        observer.reportProgress(request, 0, progress.getOverallComplete());
        // True while run processes a request, including when a failure is caught and reported as a
        // result.
        busy = true;
        // Any other request type is not processed: it gets no result, and the error is sent to
        // serviceError.
        if (request instanceof ViewServiceRequest) {
            myRequest = (ViewServiceRequest) request;
            RendererResult result;
            try {
                result = createViewFile(myRequest);
            } catch (Exception e) {
                e.printStackTrace();
                result = new ServiceResult(Service.Type.VIEW, "Failed to create view", e);
            }
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the LogicService";
            RendererResult result = new ServiceResult(Service.Type.VIEW, message, exception);
            observer.serviceError(myType, result);
        }
        busy = false;
    }

    @SuppressWarnings("WeakerAccess")
    public RendererResult createViewFile(Request viewRequest) throws Exception {
        Equipment equipment = viewRequest.getEquipment();
        // When the connection reports the graphic as an existing view, it is copied as is;
        // otherwise a new view is assembled from symbols.
        if (equipment.getConnection().isEquipmentGraphicADotView(equipment.getType(), equipment.getVersion(), viewRequest.getIdentifier())) {
            InputStream inputStream =  equipment.getConnection().getBackgroundViewSymbol(equipment.getType(), equipment.getVersion(), viewRequest.getIdentifier());
            viewFileRenderer.createViewFromExisting(inputStream, viewRequest.getDestinationFile().getName(), viewRequest.getViewType(), equipment, this);
            // Closed here because createViewFromExisting reads the stream but does not close it.
            inputStream.close();
        } else {
            viewFileRenderer.createView(this, equipment);
        }
        File viewPath = viewRequest.getDestinationFile();
        File destinationFile;
        // For a preview, the view file stays at viewPath, and the result names the file returned
        // by extractPreviewImage for the request's renderer folder instead.
        if (!viewRequest.isPreview()) {
            destinationFile = viewPath;
        } else {
            destinationFile = ViewRendererProvider.instance().provideViewRenderer().extractPreviewImage(viewPath, viewRequest.getRendererFolder());
        }
        return new ServiceResult(Service.Type.VIEW, destinationFile);
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public Request getRequest() {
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


    /**
     * Builds the view from the background symbol and the view symbols of the selected ICEs.
     * Returns true if any symbol was added to the view.
     */
    @Override
    public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {
        boolean shouldCreateView = false;
        Equipment equipment = myRequest.getEquipment();
        SalConnection connection = equipment.getConnection();
        InputStream background = connection.getBackgroundViewSymbol(equipment.getType(), equipment.getVersion(), myRequest.getIdentifier());
        // A missing background does not end assembly; the view can still be created from ICE
        // symbols.
        if (background != null) {
            viewApi.addSymbolToActiveView(background, equipment.getLocale());
            background.close();
            shouldCreateView = true;
        }
        ViewType viewType = myRequest.getViewType();

        // Sizing from the background happens only when the request asks for it and a background
        // exists; otherwise the request's size choice applies.
        if (myRequest.shouldSizeGraphicBasedOnBackground() && (background != null)){
            // reset the background.
            background.reset();
            // Size the view to match the resolution of the background.
            Dimension targetResolution = ViewRendererProvider.instance().provideViewRenderer().getTargetResolution(background);
            // The Dimension values are doubles and are cast to int, so a width of 800.0 becomes
            // 800.
            viewApi.setViewSize(viewType, (int)targetResolution.getWidth(), (int)targetResolution.getHeight());
        }else {
            // small keeps room for the navigation tree, large leaves it out, and custom uses the
            // request's width and height.
            switch (myRequest.getViewSize()) {
                case small:
                    viewApi.setViewSizeWithNavigationTree(viewType);
                    break;
                case large:
                    viewApi.setViewSizeWithoutNavigationTree(viewType);
                    break;
                case custom:
                    viewApi.setViewSize(viewType, myRequest.getWidth(), myRequest.getHeight());
                    break;
                default:
                    // leave the view size unchanged
                    break;
            }
        }

        List<ICE> selectedIces = equipment.getSelectedIces(true);
        for (ICE ice : selectedIces) {
            // ICEs without a view symbol give null and are skipped, as is any symbol that fails to
            // load, so one bad symbol does not stop the rest.
            InputStream inStream = getViewSymbol(connection, equipment, ice, myRequest.getIdentifier());
            if (inStream != null) {
                try {
                    viewApi.addSymbolToActiveView(inStream, equipment.getLocale());
                    inStream.close();
                    shouldCreateView = true;
                } catch (Exception e) {
                    // ignore, move on to next ICE
                }
            }
        }

        // The equipment XML is embedded even when nothing was added; a false result still leads
        // createView to delete the file.
        EquipmentWriter equipmentWriter = new EquipmentWriter(equipment);
        viewApi.embedEquipmentXml(equipmentWriter.createEquipmentElement());
        return shouldCreateView;
    }

    public String getSupportedVendorsString() {
        return myRequest.getSupportedVendorsString();
    }

    public String getPermissionsIdString() {
        return myRequest.getPermissionsIdString();
    }

    /**
     * Permissions set by the renderer for this service use the graphic file type.
     */
    public PermissionsFileType getPermissionsFileType() {
        return PermissionsFileType.graphic;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return myRequest.shouldSaveAsPreFiveZeroVersion();
    }

    @Override
    public boolean isViewBuilderUIVisible() {
        return myRequest.isViewBuilderUIVisible();
    }

    /**
     * Looks up the symbol by equipment type and version, the ICE's reference name, the selected
     * engineering option's reference name when the ICE has a graphic option (null otherwise), the
     * identifier and whether the ICE is global.
     */
    private InputStream getViewSymbol(SalConnection connection, Equipment equipment, ICE ice, GraphicIdentifier identifier) {
        String equipmentType = equipment.getType();
        String iceReferenceName = ice.getReferenceName();
        String optionReferenceName = null;
        if (ice.hasGraphicOption()) {
            optionReferenceName = ice.getSelectedEngineeringOption().getReferenceName();
        }
        return connection.getViewSymbol(equipmentType, equipment.getVersion(), iceReferenceName, optionReferenceName, identifier, ice.isGlobalIce());
    }


    /**
     * Independent of any request: it builds a compactor with the connection and a
     * DummyStepInteraction and runs it over the entities currently in viewAPI's view.
     */
    public static void applyCompactAlgorithm(SalConnection connection, ViewRendererAPI viewAPI) {
        ViewSymbolCompactor compactor = new ViewSymbolCompactor(connection, new ViewSymbolCompactor.DummyStepInteraction());
        List<ViewEntity> viewEntities = viewAPI.getViewEntities();
        compactor.execute(viewEntities);
    }


    /**
     * assembleViewScreen reads width and height only for the custom view size; the identifier
     * selects the background and ICE symbols and decides whether the graphic is an existing view.
     */
    public interface Request extends BaseViewRequest {
        int getWidth();
        int getHeight();
        GraphicIdentifier getIdentifier();
    }


}
