/*
 * Produces a Bacview view file for the equipment in a Request by one of two paths, chosen by the
 * connection's supportsBacviewHtml flag. On the HTML path, run hands this service to
 * ViewFileRenderer.createView, which calls back into assembleViewScreen to fill a new view with
 * the Bacview XML, the alarm list and the equipment XML. On the other path, the base Bacview file
 * bytes fetched from the connection are written to the destination file, which the renderer then
 * reopens and resaves. The ViewFileRendererGenerator getters all read myRequest, so they need run
 * to have stored a request first; before that myRequest is null.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.permissions.PermissionsFileType;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.project.Bacview;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.view.BaseViewRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.logic.LogicService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class BacviewService implements Service, ViewFileRendererGenerator {
    private ViewFileRenderer viewFileRenderer;
    private LogicService logicService;
    /**
     * Set by run for each accepted Request and left in place afterwards; the renderer's callbacks
     * into this service read it.
     */
    private Request myRequest;
    /**
     * True while run processes a request, including when a failure is caught and turned into a
     * result.
     */
    private boolean busy;
    private Service.Type myType = Service.Type.BACVIEW;


    public BacviewService(ViewFileRenderer viewFileRenderer, LogicService logicService) {
        this.viewFileRenderer = viewFileRenderer;
        this.logicService = logicService;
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
        // Reports 0 for this request together with the overall completion carried by progress,
        // before any work starts.
        observer.reportProgress(request, 0, progress.getOverallComplete());

        // Extract boolean value recording whether the product supports Html
        final boolean shouldRenderHtml = request.getConnection().getConnectionInfo().supportsBacviewHtml();

        busy = true;
        // A request of another type is not processed: it gets no result, and the error goes to
        // serviceError instead of requestComplete.
        if (request instanceof Request) {
            myRequest = (Request) request;
            RendererResult result;
            try {
                // The flag comes from the connection's info, so the same equipment can take either
                // path depending on what the product supports.
                if (shouldRenderHtml)
                {
                    result = createBacviewFileFromHtml(myRequest);
                }
                else
                    result = createBacviewFromFile(myRequest);
            } catch (Exception e) {
                e.printStackTrace();
                result = new ServiceResult(Service.Type.BACVIEW, "Failed to create BACview", e);
            }
            request.setResult(result);
            observer.requestComplete(request);
        } else {
            Exception exception = new Exception("Class not supported " + request);
            String message = "incorrect request is being made to the LogicService";
            RendererResult result = new ServiceResult(Service.Type.BACVIEW, message, exception);
            observer.serviceError(myType, result);
        }
        busy = false;
    }

    /**
     * The renderer calls back into assembleViewScreen, which returns true here, so the new view is
     * saved rather than deleted before the result names the destination file.
     */
    private RendererResult createBacviewFileFromHtml(Request request) throws Exception {
        viewFileRenderer.createView(this, request.getEquipment());
        return new ServiceResult(Service.Type.BACVIEW, request.getDestinationFile());
    }

    /**
     * When the equipment has no Bacview file, nothing is written, but a result naming the
     * destination file is still returned.
     */
    private RendererResult createBacviewFromFile(Request request) throws Exception {
        Equipment equipment = request.getEquipment();
        if (equipment.hasBacviewFile() == true) {
            byte[] fileBytes = request.getConnection().getBacviewFile(equipment.getType(), equipment.getVersion(), BacviewFileIdentifier.base);
            // The bytes are written in full and the stream is closed before openAndResaveView
            // reopens the same path, embeds the equipment XML and saves through the request's save
            // interaction.
            OutputStream outStream = new FileOutputStream(request.getDestinationFile());
            outStream.write(fileBytes);
            outStream.close();
            viewFileRenderer.openAndResaveView(request.getDestinationFile(), request.getDestinationFile().getName(), ViewType.bacview2, equipment, this);
        }
        return new ServiceResult(Service.Type.BACVIEW, request.getDestinationFile());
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

    /**
     * Permissions set by the renderer for this service use the bacview file type.
     */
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
        return ViewType.bacview2;
    }



    /**
     * Called by ViewFileRenderer.createView right after a new view is created; returning true
     * makes the renderer save the view.
     */
    @Override
    public boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception {
        Equipment equipment = myRequest.getEquipment();
        Bacview bacview = equipment.getBacview();
        // The admin password from the request is set on the equipment's Bacview before its XML is
        // built below.
        bacview.setAdminPassword(myRequest.getAdminPassword());
        Element bacviewElement;
        // With unitary naming, input object names in the element get the _1 suffix; otherwise the
        // element from asXML is used unchanged.
        if (equipment.isUseUnitaryNaming()) {
            bacviewElement = appendProgramNumberToInputs(bacview);
        } else {
            bacviewElement = bacview.asXML();
        }
        // The element is serialized to text and encoded as UTF-8 bytes, since addContentToBacview
        // takes a stream.
        InputStream xhtmlStream = new ByteArrayInputStream(bacviewElement.asXML().getBytes("UTF-8"));
        viewApi.addContentToBacview(xhtmlStream);

        List<ViewRendererAPI.GenericBacviewAlarm> alarms = equipment.buildBacviewAlarmList();
        viewApi.addListOfAlarmsToActiveBacview(alarms);


        // The equipment XML is embedded in the view as well, just as openAndResaveView does on the
        // file path.
        EquipmentWriter equipmentWriter = new EquipmentWriter(equipment);
        viewApi.embedEquipmentXml(equipmentWriter.createEquipmentElement());

        return true;
    }

    /**
     * Builds alarms from the control program that logicService creates for the equipment: each
     * microblock whose network_visible property is "true" in any letter case and whose alarm is
     * enabled gives one BacviewAlarm with its display name, its description and the horn turned
     * off.
     */
    private List<ViewRendererAPI.GenericBacviewAlarm> getAlarms(Equipment equipment) throws Exception {
        List<ViewRendererAPI.GenericBacviewAlarm> alarms = new Vector<>();
        String supportedVendors = equipment.getConnection().getConnectionInfo().getSupportedVendors();
        String permissionsId = equipment.getConnection().getConnectionInfo().getPermissionsId();
        ControlProgramDescriptor cp = logicService.createControlProgram(equipment, "EquipmentBuilder", supportedVendors, permissionsId, false);
        List<MicroblockDescriptor> microblocks = cp.getMicroblocks();
        for (MicroblockDescriptor microblock : microblocks) {
            String gqlQuery = "network_visible";
            String netVisible = microblock.getProperty(gqlQuery);
            if ("true".equalsIgnoreCase(netVisible)) {
                // Add the alarm
                if (microblock.isAlarmEnable(null)) {
                    String alarmID = microblock.getDisplayName();
                    String description = microblock.getDescription();
                    boolean useHorn = false;
                    alarms.add(new BacviewAlarm(alarmID, description, useHorn));
                }
            }
        }
        return alarms;
    }

    // Adds the "_1" suffix to the object_name attribute of every input that doesn't already end with it.
    private Element appendProgramNumberToInputs(Bacview bacview) throws UnsupportedEncodingException {
        Element bacviewElement = bacview.asXML();
        // Matches input elements at any depth that carry an object_name attribute; inputs without
        // that attribute are left alone.
        List<Element> controls = Dom4jHelper.selectElementNodes(bacviewElement, "//input[@object_name]");
        for (Element control : controls) {
            String oldObjectName = control.attributeValue("object_name");
            // For example "zone_temp" becomes "zone_temp_1", while "zone_temp_1" is kept as it is,
            // so a second pass does not produce "zone_temp_1_1".
            if (!oldObjectName.endsWith("_1")) {
                control.addAttribute("object_name", oldObjectName + "_1");
            }
        }
        return bacviewElement;
    }

    @SuppressWarnings("unused")
    public interface Request extends BaseViewRequest {
        String getAdminPassword();
    }
}
