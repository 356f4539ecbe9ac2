/*
 * Moves data between remote CCN devices, the equipment builder and the data model. Driver
 * parameters are uploaded from a device, and its cached element number is then checked against the
 * field value. Table discovery is run for a device. Field data is read over a connection's CCN IP
 * link and can then drive equipment builder generation. That generation step turns the model's
 * properties into logic, a view and a model name, which are wrapped as equipment builder data; a
 * generic variant does the same without any device.
 */
package com.callazo.green.ccn.util;

import com.callazo.green.ccn.CcnConnection;
import com.callazo.green.ccn.CcnCoreNodeResolver;
import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.discovery.CcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.CcnFieldData;
import com.callazo.green.ccn.discovery.equipmentbuilder.EBDiscoveryClientImpl;
import com.callazo.green.ccn.discovery.equipmentbuilder.EBGenericClientImpl;
import com.callazo.green.ccn.discovery.equipmentbuilder.GenericEquipmentBuilderClient;
import com.callazo.green.ccn.discovery.equipmentbuilder.StandardCcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.fixup.CcnElementMismatch;
import com.callazo.green.ccn.discovery.notification.CcnDiscoverySkipper;
import com.callazo.green.ccn.domain.StandardCcnDevice;
import com.callazo.green.ccn.tables.TableDiscovery;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTableDiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.ccn.exceptions.CcnDiscoveryException;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.equipmentbuilder.EquipmentBuilderDelegate;
import com.callazo.green.core.equipmentbuilder.GeneratedEngineeringFiles;
import com.callazo.green.core.field.ParameterUpload;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;

import java.io.File;
import java.util.List;

/**
 * This class collects together the CCN related routines that deal with retrieving data from remote devices
 *
 * NOT thread safe.
 */
public class CcnDeviceDataRetriever {

    CcnCoreNodeResolver resolver;

    public CcnDeviceDataRetriever() {
        // Takes the resolver from the shared CcnFactory instance.
        resolver = CcnFactory.instance().createCcnCoreNodeResolver();
    }

    public CcnDeviceDataRetriever(CcnCoreNodeResolver resolver) {
        // Lets the caller supply the resolver instead of the factory's default.
        this.resolver = resolver;
    }

    /**
     * The upload is skipped when the device is marked for memory download, but the mismatch check
     * below runs in both cases.
     */
    public void uploadDriverParameters(CoreBACnetHWDevice deviceNode) throws CJException {
        //upload parameters
        if (!deviceNode.isMarkedForMemoryDownload()) {
            CoreEquipmentNode driver = deviceNode.getDriver();
            ParameterUpload.uploadParametersManually(driver, false, true);
        }
        fixMismatch(deviceNode);
    }

    /**
     * CcnDeviceManagerUpdater updates the cached router element and reports whether the field and
     * database element numbers differed. Only on a mismatch is a fault logged with both numbers
     * and the device's session committed, and only then does this return true.
     */
    private boolean fixMismatch(CoreBACnetHWDevice deviceNode) throws CJException {
        final CcnDeviceManagerUpdater updater = new CcnDeviceManagerUpdater();
        CcnElementMismatch mismatch = updater.updateCachedRouterElement(deviceNode);
        if (mismatch.isMismatched()) {
            CoreProduct.logFault("Found and fixed a mismatch between the CCN element number in the field ("
                    + mismatch.getRealAddress().getElement() + ") and in the database ("
                    + mismatch.getCachedAddress().getElement()
                    + "), this should have already been taken care of by the change handler");
            //save the fixed element number to the database
            deviceNode.getSession().commit();
            return true;
        }
        return false;
    }

    /**
     * Discovers the tables of the device
     *
     * @param device    the device to load for
     * @param tableObserver a class to handle events in the discovery process
     * @throws CJException could not load
     */
    public void loadTables(CcnDevice device, CcnTableDiscoveryObserver tableObserver) throws CJException {
        // The cast accepts only StandardCcnDevice; any other CcnDevice implementation fails here
        // with a ClassCastException.
        CoreCcnHWDevice ccnDeviceNode = ((StandardCcnDevice)device).toDeviceNode();
        // Discovery works on the device's path within the user session of its data session, and
        // reports its progress to the observer.
        TableDiscovery discovery = new TableDiscovery(ccnDeviceNode.getSession().getUserSession(), ccnDeviceNode.getPath());
        discovery.discover(tableObserver);
    }

    public CcnFieldData fetchFieldData(CcnAddress address, CcnConnection connection) throws CcnException, ConnectionException {
        // The collector is built for the address and fills itself through the connection's CCN IP
        // connection; connection failures propagate as ConnectionException.
        CcnFieldData collector = new CcnFieldData(address);
        collector.fetchMyFields(connection.getCcnIpConnection());
        return collector;
    }

    /**
     * This returns data for a generic controller view - independent of a connected device
     * @return the generated equipment builder data
     * @throws CcnException the equipment builder is not ready or generation failed
     */
    public CcnEquipmentBuilderData fetchGenericEquipmentBuilderData() throws CcnException {
        // Readiness is checked before any generation. A builder that is not ready and a discovery
        // failure during the check both end as the same CcnException message key.
        try {
            boolean isEquipmentBuilderReady = EquipmentBuilderDelegate.instance().isReady();
            if(!isEquipmentBuilderReady) {
                throw new CcnException("Equ_Node_Cannot_Be_Added_Not_Initialized");
            }
        } catch (CcnDiscoveryException ex) {
            throw new CcnException("Equ_Node_Cannot_Be_Added_Not_Initialized", ex);
        }
        try {
            GenericEquipmentBuilderClient client = new EBGenericClientImpl(EquipmentBuilderDelegate.instance()); 
            GeneratedEngineeringFiles logicAndView = client.generateLogicAndView();
            // An empty original model is passed because no field model exists here;
            // processModelName uses it only when the generated model is "unknown".
            return createEquipmentBuilderData(logicAndView, "");
        } catch (CcnException e) {
            throw e;
        } catch (CJException e) {
            throw new CcnException("Equ_Node_Cannot_Be_Added_Not_Initialized", e);
        }
    }

    public CcnEquipmentBuilderData fetchEquipmentBuilderData(CcnFieldData fieldData, CcnConnection ccnConnection,
                                                             CcnDiscoverySkipper skipper) throws CcnException, ConnectionException {

        // The service helper is reached through the connection's discovery helper, so the client
        // talks to the same device link the field data came from.
        CcnServiceHelper ccnServiceHelper = ccnConnection.getCcnIpConnection().getDiscoveryHelper().getCcnServiceHelper();

        EBDiscoveryClientImpl client = new EBDiscoveryClientImpl(EquipmentBuilderDelegate.instance());
        // The skipper receives the client's discovery events.
        client.setObserver(skipper);
        client.setServiceHelper(ccnServiceHelper);

        try {
            // The property list for the model is requested first. It is then passed with the
            // device address to getCcnPropertiesFromField, and only afterwards used for
            // generation, so this order must be kept.
            List<CcnPicProperties> props = client.requestCcnProperties(fieldData.getModel());
            client.getCcnPropertiesFromField(fieldData.getCcnAddress(), props);
            GeneratedEngineeringFiles logicAndView = client.generateLogicAndView(fieldData.getModel(), props);
            return createEquipmentBuilderData(logicAndView, fieldData.getModel());

        } catch (CcnException e) {
            throw e;
        } catch (CJException e) {
            throw new CcnException("Failed to retrieve CCN properties from the field", e);
        }
    }

    private static CcnEquipmentBuilderData createEquipmentBuilderData(GeneratedEngineeringFiles engineeringFiles, String originalModel) throws CcnDiscoveryException {
        String modelName = processModelName(engineeringFiles, originalModel);

        String description = engineeringFiles.getEquipmentDescription();
        String equipment = engineeringFiles.getEquipment();
        ActionSetFileInfo fileInfo = engineeringFiles.getView();
        // The view file is null when the generated files carry no view.
        File view = fileInfo != null ? fileInfo.getFile() : null;
        return new StandardCcnEquipmentBuilderData(view, equipment, modelName, description);
    }

    /**
     * The generated model name wins, with two cases. A blank name such as "  " becomes "?". A name
     * equal to "unknown" in any case, with original "ABC", becomes "Unknown ( ABC ) ". Any other
     * name is returned unchanged.
     */
    private static String processModelName(GeneratedEngineeringFiles logicAndView, String originalModel) {
        String modelName = logicAndView.getEquipmentModel();
        if (modelName.trim().length() == 0) {
            modelName = "?";
        } else if (modelName.equalsIgnoreCase("unknown")) {
            modelName = modelName + " ( " + originalModel + " ) ";
        }
        return modelName;
    }
}
